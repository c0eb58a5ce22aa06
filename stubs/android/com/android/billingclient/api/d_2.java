/** Stand-in for the Play Billing connection-state listener (Play Billing is not served by any Maven registry here). */
package com.android.billingclient.api;

public interface d_2 {
    /** Setup finished. */
    void a(f result);

    /** Service disconnected. */
    void b();
}
