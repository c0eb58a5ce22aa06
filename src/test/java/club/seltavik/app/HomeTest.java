/*
 * Exercises TopActivity's home list over messages held by the StandInApi server object, and
 * TouchSwipeListener on its own. The swipe helper presses, optionally drags and then lifts a
 * finger on a row through the list's dispatchTouchEvent, then lets the main looper run, so the
 * tests see what a real gesture does: a tap opens a conversation and a leftward drag shows the
 * row's menu. Each menu action is clicked through the row's own views.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.MessageItem;
import club.seltavik.app.network.TouchSwipeListener;
import club.seltavik.standin.StandInApi;

import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The home list, its tabs, paging and dialogs, the swipe menu on its rows. */
@RunWith(RobolectricTestRunner.class)
public class HomeTest extends Screens {

    @Test
    public void homeListShowsTheNewestFirstPagesOnScrollAndFiltersByTab() {
        StandInApi.Member me = signIn("みさき", 2);
        for (int i = 1; i <= 70; i++) {
            // Messages 1 to 4 go out with type 1 and the rest with 2, and the random tab later
            // shows exactly those four.
            api.sendMessage(other("相手" + i, 1), me, "本文" + i, null, i <= 4 ? "1" : "2");
        }
        me.unlimits.add(api.member("相手10"));
        TopActivity top = launch(TopActivity.class);
        ListView list = top.findViewById(R.id.listView1);
        // The first page is 33 rows, newest sender first.
        assertEquals(33, list.getCount());
        assertEquals("相手70", item(list, 0).senderName);
        assertEquals("本文69", item(list, 1).body);

        // Each scroll to the end loads one more page, giving 64 and then the rest up to 70, with
        // the 運営事務局 row last.
        scrollToEnd(list);
        assertEquals(64, list.getCount());
        scrollToEnd(list);
        assertEquals(70, list.getCount());
        assertEquals("運営事務局", item(list, 69).senderName);

        // The tabs split the same rows: 4 random + 65 chat + 1 info = 70, the count under the all
        // tab.
        click(top, R.id.tab_button_random);
        assertEquals(4, list.getCount());
        assertEquals("相手4", item(list, 0).senderName);
        click(top, R.id.tab_button_chat);
        assertEquals(65, list.getCount());
        click(top, R.id.tab_button_info);
        assertEquals(1, list.getCount());
        // The info tab's one row has action type 3.
        assertEquals("3", item(list, 0).actionType);
        click(top, R.id.tab_button_all);
        assertEquals(70, list.getCount());
    }

    @Test
    public void loginBonusAndTheServersDialogShowOnArrival() {
        signIn("みさき", 2);
        api.announce("お知らせ", "メンテナンスは終了しました。");
        launch(MainActivity.class);
        follow(TopActivity.class);
        AlertDialog announced = dialog();
        // The server's dialog shows before the login bonus, and a second opening of the home
        // screen shows neither.
        assertEquals("お知らせ\nメンテナンスは終了しました。", dialogText(announced));
        press(announced, AlertDialog.BUTTON_POSITIVE);
        AlertDialog bonus = dialog();
        assertEquals("ログインボーナス\n" + StandInApi.LOGIN_BONUS + "ゴールドをゲットしました。", dialogText(bonus));
        press(bonus, AlertDialog.BUTTON_POSITIVE);

        launch(TopActivity.class);
        assertNoDialog();
    }

    @Test
    public void swipeOpensTheRowMenuAndATapOpensTheConversation() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        api.sendMessage(partner, me, "こんにちは");
        TopActivity top = launch(TopActivity.class);
        ListView list = top.findViewById(R.id.listView1);

        // A dx of 0 is a tap: row 0 opens its partner's timeline, and row 1, the service row,
        // opens TimelineInfoActivity.
        swipe(list, 0, 0);
        assertEquals(partner.apiKey, started(TimelineActivity.class).getStringExtra("api_key"));
        swipe(list, 1, 0);
        assertEquals(api.service.apiKey, started(TimelineInfoActivity.class).getStringExtra("api_key"));

        // A rightward drag on the service row leaves its menu hidden, while a leftward one on a
        // member row swaps the row for its menu; neither drag starts a screen.
        View notice = swipe(list, 1, 200);
        assertEquals(View.INVISIBLE, notice.findViewById(R.id.list_message_menu).getVisibility());
        assertEquals(View.VISIBLE, notice.findViewById(R.id.list_message_row).getVisibility());
        View row = swipe(list, 0, -200);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_message_menu).getVisibility());
        assertEquals(View.GONE, row.findViewById(R.id.list_message_row).getVisibility());
        assertNull(shadowOf(app).getNextStartedActivity());
        click(top, R.id.button_history);
        started(HistoryActivity.class);
    }

    @Test
    public void rowMenuFavouritesSlidesBackAndDeletesTheConversation() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        api.sendMessage(partner, me, "こんにちは");
        TopActivity top = launch(TopActivity.class);
        ListView list = top.findViewById(R.id.listView1);

        View row = swipe(list, 0, -200);
        // Favouriting from the menu adds the partner on the server, shows the label, changes the
        // button text to favorite_release2 and slides the row back.
        click(row, R.id.list_message_menu_favorite);
        assertTrue(me.favorites.contains(partner));
        assertEquals(View.VISIBLE, row.findViewById(R.id.label_favorite).getVisibility());
        assertEquals(app.getString(R.string.favorite_release2), label(row));
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_message_row).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_message_menu).getVisibility());

        row = swipe(list, 0, -200);
        // The same button pressed again removes the favourite and restores the favorite text.
        click(row, R.id.list_message_menu_favorite);
        assertFalse(me.favorites.contains(partner));
        assertEquals(View.GONE, row.findViewById(R.id.label_favorite).getVisibility());
        assertEquals(app.getString(R.string.favorite), label(row));

        row = swipe(list, 0, -200);
        // The return button only slides the row back.
        click(row, R.id.list_message_menu_return);
        assertEquals(View.VISIBLE, row.findViewById(R.id.list_message_row).getVisibility());
        assertEquals(View.INVISIBLE, row.findViewById(R.id.list_message_menu).getVisibility());

        row = swipe(list, 0, -200);
        // Delete empties the row's root, and both reselecting the tab and relaunching leave only
        // the info row.
        click(row, R.id.list_message_menu_delete);
        assertEquals(0, ((android.view.ViewGroup) row.findViewById(R.id.list_message_root)).getChildCount());
        click(top, R.id.tab_button_all);
        assertEquals(1, list.getCount());
        ListView again = launch(TopActivity.class).findViewById(R.id.listView1);
        assertEquals(1, again.getCount());
        assertEquals("3", item(again, 0).actionType);
    }

    @Test
    public void swipeDirectionsFollowTheDrag() {
        TouchSwipeListener swipe = new TouchSwipeListener();
        View view = new View(app);
        // A move of 90 by 100 is consumed but is no swipe, while a move of 101 along either axis
        // is one.
        assertTrue(drag(swipe, view, 90, 100));
        assertFalse(swipe.isSwiping());
        // 101 to the right reports directionLeft() and 101 to the left reports directionRight().
        assertTrue(drag(swipe, view, 101, 0));
        assertEquals(TouchSwipeListener.directionLeft(), swipe.getSwipeDirection());
        assertTrue(drag(swipe, view, -101, 300));
        assertEquals(TouchSwipeListener.directionRight(), swipe.getSwipeDirection());
        // Vertical moves are not consumed and give directions 3 for down and 4 for up.
        assertFalse(drag(swipe, view, 0, 101));
        assertEquals(3, swipe.getSwipeDirection());
        assertFalse(drag(swipe, view, 50, -101));
        assertEquals(4, swipe.getSwipeDirection());
        assertTrue(swipe.isSwiping());
        // A new press clears the swiping flag left by the last move.
        swipe.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 0, 0, 0));
        assertFalse(swipe.isSwiping());
    }

    /** A press at (200, 300) moved by dx and dy; what the listener answers for the move. */
    private boolean drag(TouchSwipeListener swipe, View view, float dx, float dy) {
        // Each press must come back unconsumed.
        assertFalse(swipe.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 200, 300, 0)));
        return swipe.onTouch(view, MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 200 + dx, 300 + dy, 0));
    }

    /** A finger put on a row, moved by dx and lifted (a tap when dx is 0); then a second passes. */
    private View swipe(ListView list, int position, float dx) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        View row = list.getChildAt(position - list.getFirstVisiblePosition());
        // The drag is centred on the list, running from (width − dx) / 2 to (width + dx) / 2; with
        // width 480 and dx −200 it goes from 340 to 140.
        float x = (list.getWidth() - dx) / 2f;
        float y = row.getTop() + row.getHeight() / 2f;
        touch(list, MotionEvent.ACTION_DOWN, x, y);
        if (dx != 0) touch(list, MotionEvent.ACTION_MOVE, x + dx, y);
        touch(list, MotionEvent.ACTION_UP, x + dx, y);
        // Runs whatever was posted to the main looper within the next second before the caller
        // reads the views.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        settle();
        return row;
    }

    private void touch(View v, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Down time and event time are both the current uptime, so each call sends one fresh
        // event.
        v.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    /**
     * Clicks a view found inside the given row, then settles.
     */
    private void click(View row, int id) {
        row.findViewById(id).performClick();
        settle();
    }

    private String label(View row) {
        return ((TextView) row.findViewById(R.id.label_list_message_menu_favorite)).getText().toString();
    }

    private static MessageItem item(ListView list, int position) {
        return (MessageItem) list.getItemAtPosition(position);
    }

    private void assertNoDialog() {
        for (android.app.Dialog d : org.robolectric.shadows.ShadowDialog.getShownDialogs()) {
            // Progress dialogs are ignored, and any other AlertDialog still showing fails the
            // test.
            assertFalse(d instanceof AlertDialog && !(d instanceof android.app.ProgressDialog) && d.isShowing());
        }
    }
}
