/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): the entry points this app calls; measures nothing. */
package com.adjust.sdk;

import android.net.Uri;

public final class e_2 {
    private e_2() {
    }

    /** App opened from this Uri. */
    public static void a(Uri url) {
    }

    /** Track the event. */
    public static void f(h event) {
    }
}
