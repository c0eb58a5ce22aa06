/** Stand-in for the Play Billing consume listener (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

public interface h {
    void a(f result, String purchaseToken);
}
