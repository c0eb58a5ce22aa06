/** Stand-in for the Play Billing result (Play Billing is not served by any Maven registry here): a response code (0 ok, 1 user cancelled) and a debug message. */
package com.android.billingclient.api;

public final class f {
    private final int code;

    public f(int code) {
        this.code = code;
    }

    /** Debug message. */
    public String a() {
        return "";
    }

    /** Response code. */
    public int b() {
        return code;
    }
}
