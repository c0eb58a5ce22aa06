/** Stand-in for the Play Billing product-query params (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.List;

public final class k {
    final List<String> productIds;
    final String type;

    private k(List<String> productIds, String type) {
        this.productIds = productIds;
        this.type = type;
    }

    public static a_2 c() {
        return new a_2();
    }

    public static final class a_2 {
        private List<String> productIds = new ArrayList<>();
        private String type;

        private a_2() {
        }

        /** Product ids. */
        public a_2 b(List<String> productIds) {
            this.productIds = new ArrayList<>(productIds);
            return this;
        }

        /** Product type, e.g. "inapp". */
        public a_2 c(String type) {
            this.type = type;
            return this;
        }

        public k a() {
            return new k(productIds, type);
        }
    }
}
