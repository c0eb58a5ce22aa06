/** Stand-in for the Play Billing consume params (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

public final class g {
    final String purchaseToken;

    private g(String purchaseToken) {
        this.purchaseToken = purchaseToken;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static final class a_2 {
        private String purchaseToken;

        private a_2() {
        }

        /** Purchase token. */
        public a_2 b(String purchaseToken) {
            this.purchaseToken = purchaseToken;
            return this;
        }

        public g a() {
            return new g(purchaseToken);
        }
    }
}
