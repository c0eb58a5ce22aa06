/** Stand-in for the Play Billing purchase-flow params (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

public final class e_2 {
    final SkuDetails details;

    private e_2(SkuDetails details) {
        this.details = details;
    }

    public static a_2 b() {
        return new a_2();
    }

    public static final class a_2 {
        private SkuDetails details;

        private a_2() {
        }

        /** The product to buy. */
        public a_2 b(SkuDetails details) {
            this.details = details;
            return this;
        }

        public e_2 a() {
            return new e_2(details);
        }
    }
}
