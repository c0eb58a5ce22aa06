/*
 * Walks a table of screen and button pairs, checking for each the screen that opens, its exact
 * intent flags and whether the pressed screen finishes. Then it sends push messages through
 * FCMListenerService and follows the notification each one posts.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Footer and header buttons on the screens that carry them, and the push notification. */
@RunWith(RobolectricTestRunner.class)
public class NavigationTest extends Screens {
    /**
     * Flags are compared for equality, so a start that set both would match neither constant.
     */
    private static final int NEW = Intent.FLAG_ACTIVITY_NEW_TASK;
    private static final int CLEAR = Intent.FLAG_ACTIVITY_CLEAR_TOP;

    @Test
    public void footerAndHeaderGoWhereTheirScreenSays() {
        signIn("みさき", 2);
        // Home on the top screen opens nothing and leaves it open, while refresh restarts
        // TopActivity and finishes the old one.
        goes(TopActivity.class, R.id.footer_menu_home, null, 0, false);
        goes(TopActivity.class, R.id.footer_menu_snipe, SnipeActivity.class, NEW, false);
        goes(TopActivity.class, R.id.footer_menu_board, BoardListActivity.class, NEW, false);
        goes(TopActivity.class, R.id.footer_menu_random, RandomActivity.class, NEW, false);
        goes(TopActivity.class, R.id.footer_menu_gold, GoldActivity.class, NEW, false);
        goes(TopActivity.class, R.id.header_menu_setting, SettingActivity.class, 0, false);
        goes(TopActivity.class, R.id.header_menu_refresh, TopActivity.class, 0, true);

        // The same button differs per screen: on TimelineActivity home only finishes, while on
        // HistoryActivity it starts TopActivity in a new task.
        goes(TimelineActivity.class, R.id.footer_menu_home, null, 0, true);
        goes(TimelineActivity.class, R.id.header_menu_back, null, 0, true);
        goes(TimelineActivity.class, R.id.footer_menu_board, BoardListActivity.class, NEW, true);

        goes(HistoryActivity.class, R.id.footer_menu_home, TopActivity.class, NEW, true);
        goes(HistoryActivity.class, R.id.footer_menu_snipe, SnipeActivity.class, NEW, true);
        // HistoryActivity mixes new-task and clear-top starts, so each button's flag is pinned
        // separately.
        goes(HistoryActivity.class, R.id.footer_menu_board, BoardListActivity.class, CLEAR, true);
        goes(HistoryActivity.class, R.id.footer_menu_random, RandomActivity.class, CLEAR, true);
        goes(HistoryActivity.class, R.id.footer_menu_gold, GoldActivity.class, CLEAR, true);

        goes(SnipeActivity.class, R.id.footer_menu_snipe, null, 0, false);
        goes(SnipeActivity.class, R.id.footer_menu_home, null, 0, true);
        goes(SnipeActivity.class, R.id.footer_menu_gold, GoldActivity.class, CLEAR, true);
        goes(SettingActivity.class, R.id.footer_menu_home, TopActivity.class, CLEAR, true);
        goes(SettingActivity.class, R.id.footer_menu_random, RandomActivity.class, NEW, false);
    }

    @Test
    public void pushPostsANotificationThatOpensItsScreen() throws Exception {
        FCMListenerService service = Robolectric.buildService(FCMListenerService.class).create().get();
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Each pair gives a type value and the screen its notification should open; type 5 opens
        // MainActivity without the partner's key.
        Object[][] types = {{"1", TimelineActivity.class}, {"2", TimelineInfoActivity.class}, {"5", MainActivity.class}};
        for (Object[] type : types) {
            service.onMessageReceived(new RemoteMessage(Map.of(
                    "type", (String) type[0], "api_key", "mpartner", "title", "新着メッセージ", "message", "けんじさんから")));
            // Notifications are read at id 0 and cancelled after each round, so each message is
            // checked on its own.
            Notification posted = shadowOf(notifications).getNotification(0);
            assertEquals("新着メッセージ", shadowOf(posted).getContentTitle());
            assertEquals("けんじさんから", shadowOf(posted).getContentText());
            posted.contentIntent.send();
            Intent opened = started((Class<? extends Activity>) type[1]);
            assertEquals(type[1] == MainActivity.class ? null : "mpartner", opened.getStringExtra("api_key"));
            notifications.cancelAll();
        }
        // A message without a type posts nothing.
        service.onMessageReceived(new RemoteMessage(Map.of("api_key", "mpartner", "message", "けんじさんから")));
        assertEquals(0, shadowOf(notifications).size());

        // A second partner key must reach TimelineActivity, so the tap carries the newest
        // message's key and not the earlier mpartner.
        service.onMessageReceived(new RemoteMessage(Map.of("type", "1", "api_key", "mmasato", "message", "まさとさんから")));
        shadowOf(notifications).getNotification(0).contentIntent.send();
        assertEquals("mmasato", started(TimelineActivity.class).getStringExtra("api_key"));
    }

    /** Opens a screen, presses one of its buttons and checks what opens (null: nothing) and whether it closes. */
    private void goes(Class<? extends Activity> screen, int button, Class<?> target, int flags, boolean closes) {
        // Every call creates another member to supply the key, so each screen opens on a partner.
        Intent intent = new Intent(app, screen).putExtra("api_key", other("けんじ", 1).apiKey);
        Activity shown = launch(screen, intent);
        while (shadowOf(app).getNextStartedActivity() != null) continue;
        shown.findViewById(button).performClick();
        settle();
        Intent next = shadowOf(app).getNextStartedActivity();
        String where = screen.getSimpleName() + " " + app.getResources().getResourceEntryName(button);
        // Class names make a readable failure, labelled by screen and button resource name.
        assertEquals(where, target == null ? null : target.getName(), next == null ? null : next.getComponent().getClassName());
        // Flags are checked only when something opened.
        if (next != null) assertEquals(where, flags, next.getFlags());
        assertEquals(where, closes, shown.isFinishing());
    }
}
