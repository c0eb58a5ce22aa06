/** Stand-in for FirebaseMessagingService (Firebase is an AAR that Maven puts on no class path): a plain Service whose onMessageReceived the app overrides; nothing calls it but a test. */
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

public class FirebaseMessagingService extends Service {
    public void onMessageReceived(RemoteMessage message) {
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
