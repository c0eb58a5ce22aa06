/** Stand-in for FirebaseApp (Firebase is an AAR that Maven puts on no class path): only the member this app calls; there is nothing to set up. */
package com.google.firebase;

import android.content.Context;

public final class FirebaseApp {
    private FirebaseApp() {
    }

    public static void initializeApp(Context context) {
    }
}
