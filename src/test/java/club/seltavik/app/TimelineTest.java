package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.network.PreferenceStore;
import club.seltavik.standin.StandInApi;

import java.io.IOException;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The chat timeline (load, send with a picked photo, 700, 710, locked files) and the notice timeline. */
@RunWith(RobolectricTestRunner.class)
public class TimelineTest extends Screens {
    /**
     * Controller of the timeline open() opened last; pickPhoto and comeBack drive this screen.
     */
    private ActivityController<TimelineActivity> shown;

    @Test
    public void timelineShowsBothSidesAndSendsTextWithAPickedPhoto() throws IOException {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        api.sendMessage(partner, me, "こんにちは");
        api.sendMessage(me, partner, "はじめまして");
        TimelineActivity chat = open(partner);
        ListView list = chat.findViewById(R.id.listView1);
        assertEquals(2, list.getCount());
        assertEquals("けんじ", text(row(list, 0), R.id.label_sender_name));
        assertEquals("こんにちは", text(row(list, 0), R.id.label_body));
        assertEquals("はじめまして", text(row(list, 1), R.id.label_body));
        // The partner's row shows a sender name; the member's own row has no such view at all.
        assertNull(row(list, 1).findViewById(R.id.label_sender_name));

        pickPhoto(chat);
        type(chat, R.id.edittext_message, "写真です");
        click(chat, R.id.send);
        assertEquals(3, list.getCount());
        assertEquals("写真です", text(row(list, 2), R.id.label_body));
        ImageView photo = row(list, 2).findViewById(R.id.photo_icon);
        // The row shows the sent picture at its picked width of 300.
        assertEquals(300, ((BitmapDrawable) photo.getDrawable()).getBitmap().getWidth());
        assertEquals("", text(chat, R.id.edittext_message));

        type(chat, R.id.edittext_message, "追伸");
        click(chat, R.id.send);
        assertEquals(4, list.getCount());
        // Two sends cost two message fees whether or not a photo was attached.
        assertEquals(StandInApi.START_GOLD - 2 * StandInApi.MESSAGE_COST, me.gold);

        // Saving the partner's login values switches this install to the partner, whose top list
        // shows the newest message from the conversation.
        new PreferenceStore(app).savePreferences(api.loginValues(partner));
        ListView home = launch(TopActivity.class).findViewById(R.id.listView1);
        View first = row(home, 0);
        assertEquals("みさき", text(first, R.id.label_sender_name));
        assertTrue(text(first, R.id.label_sender_body).endsWith("追伸"));
        // The last message has no file, so the row's file icon is gone.
        assertEquals(View.GONE, first.findViewById(R.id.file_icon).getVisibility());
    }

    @Test
    public void shortGoldKeepsTheTextAndARefusalShowsTheServersDialog() throws IOException {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        // One below the message fee makes the send fail for short gold.
        me.gold = StandInApi.MESSAGE_COST - 1;
        TimelineActivity chat = open(partner);
        ListView list = chat.findViewById(R.id.listView1);
        pickPhoto(chat);
        type(chat, R.id.edittext_message, "こんにちは");
        click(chat, R.id.send);
        assertEquals(app.getString(R.string.alert_message_point_shortage), String.valueOf(shadowOf(dialog()).getTitle()));
        // The text is kept for another try, but the picked photo is dropped, and nothing reaches
        // the server, not even an empty conversation.
        assertEquals("こんにちは", text(chat, R.id.edittext_message));
        assertNull(chat.getSelectedFilePath());
        assertEquals(0, list.getCount());
        assertNull(api.conversation(me, partner));

        me.gold = StandInApi.START_GOLD;
        partner.blocks.add(me);
        click(chat, R.id.send);
        // With gold restored but the partner blocking, the server refuses, and its message is
        // shown in a dialog.
        assertEquals("メッセージ\n相手の設定によりメッセージをお届けできませんでした。", dialogText(dialog()));
        // The refused message still appears as a row, the field is cleared and no gold is taken.
        assertEquals(1, list.getCount());
        assertEquals("", text(chat, R.id.edittext_message));
        assertEquals(StandInApi.START_GOLD, me.gold);
    }

    @Test
    public void lockedPhotoAndMovieAskToUnlockAndTheTimelineRestartsOnReturn() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        StandInApi.Media photo = api.upload(partner, new byte[]{1, 2, 3}, "image/png");
        StandInApi.Media movie = api.upload(partner, new byte[]{4, 5, 6}, "video/mp4");
        // Both files are sent with the same value "2" and show locked to the receiving member.
        api.sendMessage(partner, me, "写真", photo, "2");
        api.sendMessage(partner, me, "動画", movie, "2");
        TimelineActivity chat = open(partner);
        ListView list = chat.findViewById(R.id.listView1);

        View locked = row(list, 0).findViewById(R.id.label_file);
        assertEquals(R.drawable.camera_icon, icon(locked));
        locked.performClick();
        AlertDialog ask = dialog();
        assertEquals(app.getString(R.string.alert_message_unlock_photo), String.valueOf(shadowOf(ask).getTitle()));
        press(ask, AlertDialog.BUTTON_POSITIVE);
        Intent point = started(PhotoPointActivity.class);
        assertEquals(photo.key, point.getStringExtra("api_key"));
        // The photo unlock passes check type "1" with the media key; the movie unlock below passes
        // "11".
        assertEquals("1", point.getStringExtra("check_type"));

        locked = row(list, 1).findViewById(R.id.label_file);
        assertEquals(R.drawable.video_lock_icon, icon(locked));
        locked.performClick();
        assertEquals(app.getString(R.string.alert_message_unlock_movie), String.valueOf(shadowOf(dialog()).getTitle()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        point = started(MoviePointActivity.class);
        assertEquals(movie.key, point.getStringExtra("api_key"));
        assertEquals("11", point.getStringExtra("check_type"));
        // Asking to unlock takes no gold on the timeline itself.
        assertEquals(StandInApi.START_GOLD, me.gold);

        shadowOf(chat).receiveResult(point, Activity.RESULT_OK, new Intent());
        comeBack();
        // After an OK result and a return, the timeline finishes and starts itself again for the
        // same partner, so it reloads.
        assertTrue(chat.isFinishing());
        assertEquals(partner.apiKey, started(TimelineActivity.class).getStringExtra("api_key"));

        StandInApi.Media gone = api.upload(me, new byte[]{7, 8, 9}, "video/mp4");
        gone.deleted = true;
        api.sendMessage(me, partner, "消えた動画", gone, "2");
        // The list now holds the photo, the movie and this message, so row 2 is the deleted movie.
        list = open(partner).findViewById(R.id.listView1);
        View mine = row(list, 2).findViewById(R.id.label_file);
        assertEquals(R.drawable.delete_movie, icon(mine));
        mine.performClick();
        // A deleted file shows its own icon, and tapping it starts no screen.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void sendingWithoutAConnectionOpensTheErrorPage() {
        signIn("みさき", 2);
        TimelineActivity chat = open(other("けんじ", 1));
        // Stopping the server makes the next request fail to connect.
        server.stop();
        type(chat, R.id.edittext_message, "こんにちは");
        click(chat, R.id.send);
        started(ErrorActivity.class);
        // A failed connection opens the error page and closes the timeline.
        assertTrue(chat.isFinishing());
    }

    @Test
    public void noticeTimelineShowsTheServicesMessagesReadOnly() {
        StandInApi.Member me = signIn("みさき", 2);
        Intent intent = new Intent(app, TimelineInfoActivity.class).putExtra("api_key", api.service.apiKey);
        TimelineInfoActivity notice = launch(TimelineInfoActivity.class, intent);
        ListView list = notice.findViewById(R.id.listView1);
        // The service member's welcome message is the only row.
        assertEquals(1, list.getCount());
        assertEquals("運営事務局", text(row(list, 0), R.id.label_sender_name));
        assertTrue(text(row(list, 0), R.id.label_body).startsWith("ご登録ありがとうございます"));
        // The notice screen has no send button or input field.
        assertNull(notice.findViewById(R.id.send));
        assertNull(notice.findViewById(R.id.edittext_message));
        // Opening the notice timeline marks its message as read on the server.
        assertTrue(api.conversation(api.service, me).messages.get(0).read);
    }

    /** Opens the file dialog, chooses the gallery and picks a 300x200 picture there. */
    private void pickPhoto(TimelineActivity chat) throws IOException {
        // Relies on shown, so open() must have built this timeline.
        pickFromGallery(shown, imageFile("IMG_0001.png", 300, 200));
        assertNotNull(chat.getSelectedFilePath());
    }

    private TimelineActivity open(StandInApi.Member partner) {
        Intent intent = new Intent(app, TimelineActivity.class).putExtra("api_key", partner.apiKey);
        // Kept in shown so later picks and returns act on this screen.
        shown = Robolectric.buildActivity(TimelineActivity.class, intent).setup();
        settle();
        return shown.get();
    }

    /** The timeline goes to the background and comes back, as when another screen closes over it. */
    private void comeBack() {
        // Pausing and resuming lets the screen act on a result delivered while it was covered.
        shown.pause().resume().postResume();
        settle();
    }

    /** The row at a position once the list has been laid out and the row's images loaded. */
    private View row(ListView list, int position) {
        // Lets the list lay out and image loads finish before a row is read; the index is shifted
        // by the first visible position because children are only the rows on screen.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        settle();
        return list.getChildAt(position - list.getFirstVisiblePosition());
    }

    private static String text(View view, int id) {
        return ((TextView) view.findViewById(id)).getText().toString();
    }

    private static int icon(View file) {
        // Returns the drawable's source resource id, so rows can be compared against R.drawable
        // constants.
        return shadowOf(((ImageView) file.findViewById(R.id.photo_icon)).getDrawable()).getCreatedFromResId();
    }
}
