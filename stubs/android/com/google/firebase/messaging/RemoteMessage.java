/** Stand-in for RemoteMessage (Firebase is an AAR that Maven puts on no class path): a message's data map. Tests build one to play the push service's part. */
package com.google.firebase.messaging;

import java.util.Map;

public final class RemoteMessage {
    private final Map<String, String> data;

    public RemoteMessage(Map<String, String> data) {
        this.data = data;
    }

    public Map<String, String> getData() {
        return data;
    }
}
