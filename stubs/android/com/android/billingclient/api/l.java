/** Stand-in for the Play Billing product-details listener (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

import java.util.List;

public interface l {
    void a(f result, List<SkuDetails> details);
}
