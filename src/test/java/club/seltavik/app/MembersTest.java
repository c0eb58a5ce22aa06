/*
 * Exercises member search, profiles and history against members placed on the shared api object,
 * reading results back through the grid and list adapters. Search loads its results in windows as
 * the view reaches its end, then narrows them with filter and sort dialogs; opening a result hands
 * the member's key to the profile screen. The profile test checks what is shown, the footprint the
 * visit leaves, and the message send with its photo, gold cost, shortage and block cases in that
 * order, since each step changes the member state the next one depends on.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.AbsListView;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.ListView;

import club.seltavik.app.adapter.BoardItem;
import club.seltavik.app.adapter.UserItem;
import club.seltavik.standin.StandInApi;

import java.nio.file.Files;
import java.time.Duration;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Member search, profiles and history. */
@RunWith(RobolectricTestRunner.class)
public class MembersTest extends Screens {

    @Test
    public void searchShowsMembersFiltersSortsAndPages() {
        signIn("たろう", 1);
        // Seventy men plus はなこ and ゆみ make 72 members besides the signed-in one, enough for three
        // windows.
        for (int i = 0; i < 70; i++) other("会員" + i, 1);
        StandInApi.Member hanako = other("はなこ", 2);
        hanako.salary = 3; hanako.job = 2; hanako.type = 4; hanako.height = 5;
        other("ゆみ", 2).salary = 3;

        SnipeActivity snipe = launch(SnipeActivity.class);
        GridView grid = snipe.findViewById(R.id.grid_view1);
        // The first window holds 33; reaching the end adds 32 for 65, and the last scroll adds the
        // remaining 7 for 72.
        assertEquals(33, grid.getCount());
        AbsListView.OnScrollListener atBottom = snipe.createScrollListener();
        // The same end-of-list event twice still loads one window, so a repeated scroll event must
        // not fetch twice.
        atBottom.onScroll(grid, 1, 32, 33);
        atBottom.onScroll(grid, 1, 32, 33);
        settle();
        assertEquals(65, grid.getCount());
        // Jumping to row 60 and letting the main looper run shows the new rows are laid out, not
        // just counted.
        grid.setSelection(60);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        assertTrue(grid.getLastVisiblePosition() >= 60);
        scrollToEnd(grid);
        assertEquals(72, grid.getCount());

        click(snipe, R.id.tab_button_search);
        ListView filters = snipe.findViewById(R.id.listView2);
        clickRow(filters, 0);
        // The first two filter picks leave only はなこ and ゆみ, the two who differ from the seventy.
        pick(dialog(), 2);
        clickRow(filters, 1);
        pick(dialog(), 3);
        clickRow(snipe.findViewById(R.id.listview_search_sort), 0);
        // The sort pick puts はなこ ahead of ゆみ in the list tab, which shares the grid's results.
        pick(dialog(), 2);
        click(snipe, R.id.button_search_start);
        assertEquals(2, grid.getCount());
        click(snipe, R.id.tab_button_list);
        ListView list = snipe.findViewById(R.id.listView1);
        assertEquals("はなこ", ((UserItem) list.getItemAtPosition(0)).senderName);
        assertEquals("ゆみ", ((UserItem) list.getItemAtPosition(1)).senderName);

        click(snipe, R.id.tab_button_search);
        // picks is indexed by row, so only entries 2 to 4 are read; 2, 4 and 5 line up with はなこ's
        // job, type and height, which ゆみ doesn't share, leaving one result.
        int[] picks = {0, 0, 2, 4, 5};
        for (int row = 2; row < 5; row++) {
            clickRow(filters, row);
            pick(dialog(), picks[row]);
        }
        click(snipe, R.id.button_search_start);
        assertEquals(1, grid.getCount());
        grid.performItemClick(grid.getChildAt(0), 0, 0);
        Intent profile = started(ProfileActivity.class);
        assertEquals(hanako.apiKey, profile.getStringExtra("api_key"));
    }

    @Test
    public void profileShowsTheMemberTakesAMessageAndOpensThePhoto() throws Exception {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        hanako.boardText = "よろしく\nお願いします";
        hanako.height = 5;
        hanako.photo = api.upload(hanako, Files.readAllBytes(imageFile("face.png", 40, 30).toPath()), "image/png");

        ActivityController<ProfileActivity> screen = Robolectric.buildActivity(ProfileActivity.class,
                new Intent(app, ProfileActivity.class).putExtra("api_key", hanako.apiKey)).setup();
        settle();
        ProfileActivity profile = screen.get();
        assertEquals("ニックネーム  はなこ", text(profile, R.id.profile_name));
        assertEquals("地域  東京都", text(profile, R.id.profile_address));
        // Height code 5 shows as 165〜169cm.
        assertEquals("身長  165〜169cm", text(profile, R.id.profile_height));
        assertEquals("よろしく\nお願いします", text(profile, R.id.profile_board));
        assertNotNull(((ImageView) profile.findViewById(R.id.profile_img)).getDrawable());
        // Opening the profile leaves a footprint on はなこ keyed by the visitor.
        assertTrue(hanako.footprints.containsKey(me));

        pickFromGallery(screen, imageFile("pick.png", 64, 48));
        type(profile, R.id.edittext_message, "はじめまして");
        click(profile, R.id.send);
        assertEquals("メッセージ\n送信しました。", dialogText(dialog()));
        StandInApi.Message sent = api.conversation(me, hanako).messages.get(0);
        assertEquals("はじめまして", sent.body);
        assertNotNull(sent.photo);
        // One message with a photo takes MESSAGE_COST from the starting gold.
        assertEquals(StandInApi.START_GOLD - StandInApi.MESSAGE_COST, me.gold);

        me.gold = 0;
        type(profile, R.id.edittext_message, "もう一通");
        click(profile, R.id.send);
        // With 0 gold the send stops at a dialog whose positive button opens the gold screen.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        started(GoldActivity.class);

        me.gold = StandInApi.START_GOLD;
        hanako.blocks.add(me);
        click(profile, R.id.send);
        // A block by the receiver is reported in the dialog, and the typed text stays in the
        // field.
        assertEquals("メッセージ\n相手の設定によりメッセージをお届けできませんでした。", dialogText(dialog()));
        assertEquals("もう一通", text(profile, R.id.edittext_message));

        // Tapping the profile image opens the paid photo screen with the photo's key, not the
        // member's.
        click(profile, R.id.profile_img);
        Intent photo = started(PhotoPointActivity.class);
        assertEquals(hanako.photo.key, photo.getStringExtra("api_key"));
    }

    @Test
    public void boardModeProfileShowsTheMembersPost() {
        signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        // The title arrives HTML-escaped and is shown unescaped; the newline in the body survives
        // as it is.
        api.postBoard(hanako, "週末 &amp; カフェ", "一緒に\n行きませんか", 0, null);
        ProfileActivity profile = launch(ProfileActivity.class, new Intent(app, ProfileActivity.class)
                .putExtra("api_key", hanako.apiKey).putExtra("mode", "board"));
        assertTrue(shown(profile, R.id.board));
        assertEquals("週末 & カフェ", text(profile, R.id.board_title));
        assertEquals("一緒に\n行きませんか", text(profile, R.id.board_body));
    }

    @Test
    public void historyShowsFootprintsAndFavouritesAndOpensTheProfile() {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        StandInApi.Member yumi = other("ゆみ", 2);
        me.footprints.put(hanako, System.currentTimeMillis());
        me.favorites.add(yumi);

        HistoryActivity history = launch(HistoryActivity.class);
        ListView list = history.findViewById(R.id.listView1);
        // The footprint tab comes first with one row; the favourite tab swaps the same list to its
        // own single row.
        assertEquals(1, list.getCount());
        assertEquals("はなこ", ((BoardItem) list.getItemAtPosition(0)).senderName);
        click(history, R.id.tab_button_favorite);
        assertEquals(1, list.getCount());
        clickRow(list, 0);
        assertEquals(yumi.apiKey, started(ProfileActivity.class).getStringExtra("api_key"));
    }

    @Test
    public void historyPagesThroughEveryWindow() {
        StandInApi.Member me = signIn("たろう", 1);
        for (int i = 0; i < 70; i++) me.favorites.add(other("会員" + i, 2));
        HistoryActivity history = launch(HistoryActivity.class);
        click(history, R.id.tab_button_favorite);
        ListView list = history.findViewById(R.id.listView1);
        assertEquals(33, list.getCount());
        // Two scrolls to the end load the rest: 33, then 65, then all 70.
        scrollToEnd(list);
        scrollToEnd(list);
        assertEquals(70, list.getCount());
    }
}
