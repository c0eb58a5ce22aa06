/** Stand-in for FirebaseMessaging (Firebase is an AAR that Maven puts on no class path): only the members this app calls. The push service is not reachable here, so the token task completes as not successful. */
package com.google.firebase.messaging;

import com.google.android.gms.tasks.Task;

public final class FirebaseMessaging {
    private static final FirebaseMessaging INSTANCE = new FirebaseMessaging();

    private FirebaseMessaging() {
    }

    public static FirebaseMessaging getInstance() {
        return INSTANCE;
    }

    public Task<String> getToken() {
        return new Task<String>() {
            @Override
            public boolean isSuccessful() {
                return false;
            }

            @Override
            public String getResult() {
                throw new IllegalStateException("no token: the push service is not reachable");
            }
        };
    }
}
