/** Stand-in for the Play Billing existing-purchases listener (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

import java.util.List;

public interface i {
    void a(f result, List<Purchase> purchases);
}
