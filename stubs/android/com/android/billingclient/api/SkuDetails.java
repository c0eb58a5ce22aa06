/** Stand-in for the Play Billing SkuDetails (Play Billing is not served by any Maven registry here): a product the client knows by its id. */
package com.android.billingclient.api;

public final class SkuDetails {
    private final String productId;

    SkuDetails(String productId) {
        this.productId = productId;
    }

    /** Product id. */
    public String b() {
        return productId;
    }
}
