/** Stand-in for the Play Billing Purchase (Play Billing is not served by any Maven registry here): read from its JSON text. Only tests build one. */
package com.android.billingclient.api;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

public final class Purchase {
    private final String json;
    private final JSONObject fields;

    public Purchase(String json) {
        this.json = json;
        try {
            fields = new JSONObject(json);
        } catch (JSONException e) {
            throw new IllegalArgumentException("not a purchase's JSON: " + json, e);
        }
    }

    /** Order id. */
    public String a() {
        return fields.optString("orderId");
    }

    /** The JSON text. */
    public String b() {
        return json;
    }

    /** Purchase state (1 = purchased). */
    public int c() {
        return fields.optInt("purchaseState");
    }

    /** Purchase time. */
    public long d() {
        return fields.optLong("purchaseTime");
    }

    /** Purchase token. */
    public String e() {
        return fields.optString("purchaseToken");
    }

    /** Product ids. */
    public List<String> g() {
        List<String> ids = new ArrayList<>();
        if (fields.has("productId")) {
            ids.add(fields.optString("productId"));
        }
        return ids;
    }
}
