/*
 * Sends a random message from the signed-in member with area and sex filters and a gallery photo,
 * and checks which members received it. It then signs in as the receiver to find the message on
 * the top screen's random tab. A blank send comes first to show the input check.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.widget.ListView;

import club.seltavik.app.adapter.MessageItem;
import club.seltavik.app.network.PreferenceStore;
import club.seltavik.standin.StandInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** Random messages. */
@RunWith(RobolectricTestRunner.class)
public class RandomTest extends Screens {

    @Test
    public void randomMessageReachesMatchingMembersAsARandomConversation() throws Exception {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        StandInApi.Member osaka = other("ゆみ", 2);
        // ゆみ is moved to ken 27 and じろう is sex 1, so the neighbourhood and woman filters leave
        // only はなこ.
        osaka.ken = 27;
        StandInApi.Member jiro = other("じろう", 1);
        ActivityController<RandomActivity> screen = Robolectric.buildActivity(RandomActivity.class).setup();
        settle();
        RandomActivity random = screen.get();
        click(random, R.id.send);
        // Sending with an empty body stops at the input check dialog.
        assertEquals("入力の確認\n本文を入力して下さい。", dialogText(dialog()));

        click(random, R.id.button_neighborhood);
        click(random, R.id.button_woman);
        type(random, R.id.edittext_board_body, "近くの方、話しませんか");
        pickFromGallery(screen, imageFile("me.png", 64, 48));
        click(random, R.id.send);
        assertEquals("ランダムメッセージ\n送信しました。", dialogText(dialog()));
        assertEquals(StandInApi.START_GOLD - StandInApi.RANDOM_COST, me.gold);
        assertNotNull(api.conversation(me, hanako).messages.get(0).photo);
        assertNull(api.conversation(me, osaka));
        assertNull(api.conversation(me, jiro));

        // Saving はなこ's login values switches the app's member, so the top screen loads her side.
        new PreferenceStore(app).savePreferences(api.loginValues(hanako));
        TopActivity top = launch(TopActivity.class);
        click(top, R.id.tab_button_random);
        ListView list = top.findViewById(R.id.listView1);
        assertEquals(1, list.getCount());
        MessageItem item = (MessageItem) list.getItemAtPosition(0);
        // actionType "1" and the sender's apiKey mark the row as the random message from the first
        // member.
        assertEquals("1", item.actionType);
        assertEquals(me.apiKey, item.apiKey);
        assertEquals("近くの方、話しませんか", item.body);
    }
}
