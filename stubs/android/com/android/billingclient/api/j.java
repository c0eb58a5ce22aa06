/** Stand-in for the Play Billing purchases-updated listener (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

import java.util.List;

public interface j {
    void c(f result, List<Purchase> purchases);
}
