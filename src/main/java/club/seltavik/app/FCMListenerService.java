/*
 * Turns Firebase data messages into a notification whose tap opens an activity chosen by the
 * message's type field. Type "1" opens the timeline and type "2" opens the timeline info, both
 * with the api_key extra; any other type opens MainActivity, and a message with no type is
 * dropped. On Android 8 and later the channel is registered again before each notify call.
 */
package club.seltavik.app;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public class FCMListenerService extends FirebaseMessagingService {

    /**
     * プッシュ通知を受信した時の処理
     */
    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        Map<String, String> data = remoteMessage.getData();
        String message = data.get("message");
        String title = data.get("title");
        String apiKey = data.get("api_key");
        String notifyType = data.get("type");

        // A message without a type posts no notification.
        if (notifyType == null) {
            return;
        }

        Intent intent;

        switch (notifyType) {
            case "1":
                intent = new Intent(getApplicationContext(), TimelineActivity.class);
                intent.putExtra("api_key", apiKey);
                break;
            case "2":
                intent = new Intent(getApplicationContext(), TimelineInfoActivity.class);
                intent.putExtra("api_key", apiKey);
                break;
            default:
                intent = new Intent(getApplicationContext(), MainActivity.class);
        }

        // NEW_TASK is needed because the activity is started from a service context rather than
        // from an activity.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Android 12 and later require a mutability flag on every PendingIntent. UPDATE_CURRENT
        // puts this intent's extras into the PendingIntent that an earlier notification made.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent,
                PendingIntent.FLAG_MUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);

        // The builder and the channel below share one channel id, which ties the notification to
        // that channel on Android 8 and later.
        NotificationCompat.Builder builder = new NotificationCompat.Builder(this, "channel_id");
        builder.setSmallIcon(R.drawable.ic_notification);
        builder.setLargeIcon(BitmapFactory.decodeResource(getResources(), R.drawable.ic_launcher));
        builder.setAutoCancel(true);
        builder.setContentTitle(title);
        builder.setContentText(message);
        builder.setDefaults(Notification.DEFAULT_ALL);
        // Priority only applies before Android 8; on later versions the channel's importance is
        // used instead.
        builder.setPriority(Notification.PRIORITY_HIGH);
        builder.setContentIntent(pendingIntent);

        NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            builder.setChannelId("channel_id");
        }

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Creating a channel whose id already exists does not add a second one, so repeating
            // this for each message is harmless.
            NotificationChannel channel = new NotificationChannel("channel_id", "プッシュ通知", NotificationManager.IMPORTANCE_DEFAULT);
            channel.setLockscreenVisibility(Notification.VISIBILITY_PRIVATE);
            if (notificationManager != null) {
                // マネージャーにチャンネルを登録
                notificationManager.createNotificationChannel(channel);
            }
        }

        // The fixed id 0 makes each new notification replace the one shown before.
        notificationManager.notify(0, builder.build());
    }
}
