/*
 * Covers BoardActivity, BoardListActivity, BoardSearchActivity and BoardDetailActivity against the
 * StandInApi server object: what each screen sends, what the server then holds, and which screen
 * each button starts. Posts for the list and detail tests are made directly through api.postBoard,
 * and api.boards() is read back to check the server side.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import club.seltavik.app.adapter.BoardItem;
import club.seltavik.standin.StandInApi;

import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Board post, list, search and detail. */
@RunWith(RobolectricTestRunner.class)
public class BoardTest extends Screens {

    @Test
    public void postChecksItsFieldsAndPutsThePostOnTheBoard() throws Exception {
        StandInApi.Member me = signIn("たろう", 1);
        ActivityController<BoardActivity> screen = Robolectric.buildActivity(BoardActivity.class).setup();
        settle();
        BoardActivity board = screen.get();
        click(board, R.id.send);
        // An empty form reports both missing fields in one dialog, title first.
        assertEquals("入力の確認\nタイトルを入力して下さい。\n本文を入力して下さい。", dialogText(dialog()));
        // Thirty-one characters is one over the limit the dialog names, and with a body typed only
        // the title message remains.
        type(board, R.id.edittext_board_title, "あ".repeat(31));
        type(board, R.id.edittext_board_body, "本文");
        click(board, R.id.send);
        assertEquals("入力の確認\nタイトルは30文字以内で入力して下さい。", dialogText(dialog()).trim());
        // A rejected form sends nothing to the server.
        assertTrue(api.boards().isEmpty());

        type(board, R.id.edittext_board_title, "週末カフェ");
        ((Spinner) board.findViewById(R.id.spinner_board_limit)).setSelection(2);
        settle();
        // pickFromGallery hands a 64 by 48 PNG back to the screen, and the send then carries it as
        // the post's photo.
        pickFromGallery(screen, imageFile("cafe.png", 64, 48));
        click(board, R.id.send);
        assertEquals("掲示板\n投稿しました。", dialogText(dialog()));
        StandInApi.Board posted = api.boards().get(0);
        assertEquals("週末カフェ", posted.title);
        assertEquals(30, posted.replyLimit);
        assertNotNull(posted.photo);
        assertEquals(StandInApi.START_GOLD - StandInApi.BOARD_COST, me.gold);

        // With no gold the send asks for gold instead; its positive button opens GoldActivity and
        // the board still holds one post.
        me.gold = 0;
        type(board, R.id.edittext_board_title, "もう一件");
        type(board, R.id.edittext_board_body, "本文");
        click(board, R.id.send);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        started(GoldActivity.class);
        assertEquals(1, api.boards().size());
    }

    @Test
    public void listShowsFilteredPostsPagesAndOpensThem() {
        signIn("たろう", 1);
        // Seventy posts by members created with 2 and one by a member created with 1, so the
        // search_sex 2 extra must keep only the seventy.
        for (int i = 0; i < 70; i++) api.postBoard(other("会員" + i, 2), "投稿" + i, "本文", 0, null);
        api.postBoard(other("じろう", 1), "男性の投稿", "本文", 0, null);
        BoardListActivity list = launch(BoardListActivity.class,
                new Intent(app, BoardListActivity.class).putExtra("search_sex", 2));
        ListView rows = list.findViewById(R.id.listView1);
        // The first page holds 33 rows, newest first.
        assertEquals(33, rows.getCount());
        assertEquals("投稿69", ((BoardItem) rows.getItemAtPosition(0)).title);
        AbsListView.OnScrollListener atBottom = list.createScrollListener();
        // Reporting the bottom twice before settling still adds a single page, 33 + 32 = 65,
        // whereas two pages would need 97 rows and only 70 exist.
        atBottom.onScroll(rows, 1, 32, 33);
        atBottom.onScroll(rows, 1, 32, 33);
        settle();
        assertEquals(65, rows.getCount());
        // Scrolling to the end again brings the last 5, ending at 70.
        scrollToEnd(rows);
        assertEquals(70, rows.getCount());
        // Row 0, the newest, is the post at index 69 of api.boards(), and it opens in board mode.
        clickRow(rows, 0);
        Intent detail = started(BoardDetailActivity.class);
        assertEquals(api.boards().get(69).key, detail.getStringExtra("api_key"));
        assertEquals("board", detail.getStringExtra("mode"));
        click(list, R.id.header_board_post);
        started(BoardActivity.class);
        click(list, R.id.header_board_search);
        started(BoardSearchActivity.class);
        assertTrue(list.isFinishing());
    }

    @Test
    public void searchPicksFiltersAndACityFromThePrefecture() {
        signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        hanako.city = 13103;
        api.postBoard(hanako, "港区の投稿", "本文", 0, null);
        api.postBoard(other("ゆみ", 2), "ほかの投稿", "本文", 0, null);
        BoardSearchActivity search = launch(BoardSearchActivity.class);
        // Row 0 of the first list picks the sex, and 2 is chosen from its dialog.
        clickRow(search.findViewById(R.id.listView1), 0);
        pick(dialog(), 2);
        ListView area = search.findViewById(R.id.listView2);
        // Area row 0 picks the prefecture, and row 1 then lists that prefecture's cities; choosing
        // index 2 gives city 13103, the code set on hanako.
        clickRow(area, 0);
        pick(dialog(), 13);
        clickRow(area, 1);
        assertEquals("港区", String.valueOf(dialog().getListView().getAdapter().getItem(2)));
        pick(dialog(), 2);
        click(search, R.id.button_search_start);
        Intent filters = started(BoardListActivity.class);
        assertEquals(2, filters.getIntExtra("search_sex", 0));
        assertEquals(13, filters.getIntExtra("search_ken", 0));
        assertEquals(13103, filters.getIntExtra("search_city", 0));
        ListView rows = launch(BoardListActivity.class, filters).findViewById(R.id.listView1);
        assertEquals(1, rows.getCount());
        assertEquals("港区の投稿", ((BoardItem) rows.getItemAtPosition(0)).title);

        // Picking the prefecture again after a city clears the city, so search_city goes out as 0.
        search = launch(BoardSearchActivity.class);
        area = search.findViewById(R.id.listView2);
        clickRow(area, 0);
        pick(dialog(), 13);
        clickRow(area, 1);
        pick(dialog(), 2);
        clickRow(area, 0);
        pick(dialog(), 1);
        click(search, R.id.button_search_start);
        assertEquals(0, started(BoardListActivity.class).getIntExtra("search_city", -1));
    }

    @Test
    public void detailShowsThePostTakesARepliesAndOpensThePhoto() throws Exception {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        // The photo is uploaded as hanako's media and attached to the post, so the detail image
        // has a drawable and opens PhotoPointActivity with the media key.
        StandInApi.Media photo = api.upload(hanako, Files.readAllBytes(imageFile("cafe.png", 40, 30).toPath()), "image/png");
        StandInApi.Board board = api.postBoard(hanako, "週末カフェ", "一緒に\n行きませんか", 0, photo);
        BoardDetailActivity detail = openDetail(board);
        assertEquals("週末カフェ", text(detail, R.id.board_title));
        assertEquals("一緒に\n行きませんか", text(detail, R.id.board_body));
        assertNotNull(((ImageView) detail.findViewById(R.id.board_image)).getDrawable());
        click(detail, R.id.board_image);
        assertEquals(photo.key, started(PhotoPointActivity.class).getStringExtra("api_key"));

        type(detail, R.id.edittext_message, "行きたいです");
        click(detail, R.id.send);
        assertEquals("メッセージ\n送信しました。", dialogText(dialog()));
        assertEquals("行きたいです", api.conversation(me, hanako).messages.get(0).body);
        // A sent reply lands in the conversation between me and hanako and counts one against the
        // post.
        assertEquals(1, board.replies);

        // At the reply limit the post area hides and the limit image shows instead.
        board.replies = board.replyLimit;
        detail = openDetail(board);
        assertFalse(shown(detail, R.id.post_area));
        assertTrue(shown(detail, R.id.image_board_limit));
    }

    @Test
    public void ownerDeletesThePostAndMovieOpensItsPage() {
        StandInApi.Member hanako = signIn("はなこ", 2);
        StandInApi.Media movie = api.upload(hanako, new byte[]{0, 0, 0, 24}, "video/mp4");
        StandInApi.Board board = api.postBoard(hanako, "動画です", "見てね", 0, movie);
        BoardDetailActivity detail = openDetail(board);
        // The owner sees neither the reply area nor the tabs.
        assertFalse(shown(detail, R.id.post_area));
        assertFalse(shown(detail, R.id.tab_area));
        click(detail, R.id.board_image);
        Intent moviePage = started(MoviePointActivity.class);
        assertEquals(movie.key, moviePage.getStringExtra("api_key"));
        // A video post opens MoviePointActivity rather than the photo page, with check_type 11.
        assertEquals("11", moviePage.getStringExtra("check_type"));

        click(detail, R.id.button_board_delete);
        // Delete is confirmed and removes the post on the server; the result dialog's button then
        // goes to the list and ends the detail screen.
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        assertTrue(api.boards().isEmpty());
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        started(BoardListActivity.class);
        assertTrue(detail.isFinishing());
    }

    private BoardDetailActivity openDetail(StandInApi.Board board) {
        return launch(BoardDetailActivity.class, new Intent(app, BoardDetailActivity.class)
                .putExtra("api_key", board.key).putExtra("mode", "board"));
    }
}
