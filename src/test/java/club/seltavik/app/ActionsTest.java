/*
 * Drives ProfileActivity, BoardDetailActivity and TimelineActivity against the StandInApi server
 * object and checks both the screen and the server's member state after favourite, report, block
 * and unlimit actions. Each test signs in as one member, creates partners with other, and launches
 * the screen with the partner's or post's key in the api_key extra. A confirm dialog is answered
 * with its positive button, and the dialog that follows carries the result as title and message.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.ListView;

import club.seltavik.app.adapter.MessageItem;
import club.seltavik.standin.StandInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** Actions on a member from the profile, a board post and the timeline. */
@RunWith(RobolectricTestRunner.class)
public class ActionsTest extends Screens {

    @Test
    public void favouriteFollowsTheServerAndReportIsFiled() {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        api.sendMessage(hanako, me, "こんにちは");
        TimelineActivity timeline = launch(TimelineActivity.class,
                new Intent(app, TimelineActivity.class).putExtra("api_key", hanako.apiKey));
        click(timeline, R.id.tab_favorite);
        assertEquals("お気に入り解除", text(timeline, R.id.tab_text_favorite));
        assertTrue(me.favorites.contains(hanako));
        // Removing and re-adding leaves hanako a favourite, so the second click has to turn the
        // favourite off again, both on screen and on the server.
        me.favorites.remove(hanako);
        me.favorites.add(hanako);
        click(timeline, R.id.tab_favorite);
        assertEquals("お気に入り登録", text(timeline, R.id.tab_text_favorite));
        assertFalse(me.favorites.contains(hanako));

        click(timeline, R.id.tab_menu);
        click(timeline, R.id.profile_menu_report);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("通報\n通報しました。", dialogText(dialog()));
        // Reports are recorded as the reporter's id, a '>', then the reported member's id.
        assertEquals(me.id + ">" + hanako.id, api.reports.get(0));
        // Filing the report also closes the profile menu.
        assertFalse(shown(timeline, R.id.layout_root_include_profile_menu));
    }

    @Test
    public void blockFromABoardPostHidesTheMemberAndReturnsHome() {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        api.sendMessage(hanako, me, "こんにちは");
        StandInApi.Board board = api.postBoard(hanako, "週末", "カフェ", 0, null);
        BoardDetailActivity detail = launch(BoardDetailActivity.class, new Intent(app, BoardDetailActivity.class)
                .putExtra("api_key", board.key).putExtra("mode", "board"));
        click(detail, R.id.tab_menu);
        assertTrue(shown(detail, R.id.layout_root_include_profile_menu));
        click(detail, R.id.profile_menu_close);
        assertFalse(shown(detail, R.id.layout_root_include_profile_menu));
        click(detail, R.id.tab_menu);
        click(detail, R.id.profile_menu_block);
        // The first press confirms the block, and the second dismisses the result dialog, which
        // ends the detail screen and leads to TopActivity.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("ブロック\nブロックしました。", dialogText(dialog()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(detail.isFinishing());
        TopActivity top = follow(TopActivity.class);
        ListView list = top.findViewById(R.id.listView1);
        // Only the service's own row stays, so the blocked member's conversation is gone from the
        // home list.
        assertEquals(1, list.getCount());
        assertEquals(api.service.apiKey, ((MessageItem) list.getItemAtPosition(0)).apiKey);
    }

    @Test
    public void unlimitSpendsGoldOnceAndAsksForGoldWhenShort() {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        StandInApi.Member yumi = other("ゆみ", 2);
        ProfileActivity profile = launch(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("api_key", hanako.apiKey));
        click(profile, R.id.tab_unlimit);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("解除希望\n解除希望を送りました。", dialogText(dialog()));
        assertEquals("解除希望済み", text(profile, R.id.tab_text_unlimit));
        assertEquals(StandInApi.START_GOLD - StandInApi.UNLIMIT_COST, me.gold);
        // Once a request is sent, a second click on the tab shows no dialog at all, counted
        // through the shadow's list of shown dialogs.
        int dialogs = ShadowDialog.getShownDialogs().size();
        click(profile, R.id.tab_unlimit);
        assertEquals(dialogs, ShadowDialog.getShownDialogs().size());

        ProfileActivity other = launch(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("api_key", yumi.apiKey));
        // The first request spent UNLIMIT_COST, so asking for yumi finds the balance short;
        // confirming that dialog opens GoldActivity and finishes the profile without recording the
        // request.
        click(other, R.id.tab_unlimit);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertEquals("ゴールドが不足しています。", String.valueOf(org.robolectric.Shadows.shadowOf(dialog()).getTitle()));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        started(GoldActivity.class);
        assertTrue(other.isFinishing());
        assertFalse(me.unlimits.contains(yumi));
    }
}
