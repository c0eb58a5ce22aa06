/** Stand-in for Adjust (ads measurement; its SDK is an AAR that Maven puts on no class path): only the members this app calls; measures nothing. */
package com.adjust.sdk;

import android.net.Uri;

public final class Adjust {
    private Adjust() {
    }

    public static void appWillOpenUrl(Uri url) {
    }

    public static void trackEvent(AdjustEvent event) {
    }
}
