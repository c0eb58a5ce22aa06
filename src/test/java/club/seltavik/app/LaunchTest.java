/*
 * Drives the app's launch path in Robolectric against the shared api object and server, where
 * MainActivity ends on the error screen, registration, a notice or TopActivity. Each test checks
 * the screen that follows, plus what reached the stored preferences or the server's members.
 * Registration tests build their form through fillRegistration, which walks the four list rows and
 * their dialogs in order before the send button is pressed. The last test reaches the error screen
 * from a photo request instead, to check the message and code taken from the reply.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.ListView;

import club.seltavik.standin.StandInApi;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Launch and login, registration, the notice screen and the error screen. */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest extends Screens {

    @Test
    public void withoutServerTheLaunchEndsOnTheErrorPage() {
        // Stopping the server before launch makes the first request fail, which shows the default
        // error text rather than one named by a reply.
        server.stop();
        launch(MainActivity.class);
        ErrorActivity error = follow(ErrorActivity.class);
        assertEquals(app.getString(R.string.error_default), text(error, R.id.error_message));
    }

    @Test
    public void freshInstallOpensRegistration() {
        launch(MainActivity.class);
        follow(RegistActivity.class);
    }

    @Test
    public void registeredMemberLandsOnTopWithTheServersValues() {
        StandInApi.Member member = signIn("はなこ", 2);
        // The member is changed on the server after sign-in, so matching preferences show that
        // launch re-read these values from the server.
        member.name = "はなこ改";
        member.height = 4;
        launch(MainActivity.class);
        follow(TopActivity.class);
        assertEquals("はなこ改", prefs().getString("profile_name", null));
        assertEquals("4", prefs().getString("profile_height", null));
        assertEquals(member.key, prefs().getString("key", null));
    }

    @Test
    public void forcedNoticeOpensTheNoticeScreenWithItsText() {
        // Notice type "2" with version 0: the started intent is checked first, then the notice
        // screen is opened from that same intent.
        api.forceNotice("2", 0);
        launch(MainActivity.class);
        Intent notice = started(NoticeActivity.class);
        assertEquals("2", notice.getStringExtra("type"));
        NoticeActivity screen = launch(NoticeActivity.class, notice);
        assertTrue(text(screen, R.id.text_view).contains("メンテナンス"));
    }

    @Test
    public void versionNoticeOnlyWhenTheServerHasANewerVersion() {
        // Version 10 leads to registration as on a fresh install, while 11 opens the notice, so
        // only the second counts as newer.
        api.forceNotice("1", 10);
        launch(MainActivity.class);
        follow(RegistActivity.class);

        api.forceNotice("1", 11);
        launch(MainActivity.class);
        NoticeActivity screen = follow(NoticeActivity.class);
        assertTrue(text(screen, R.id.text_view).contains("新しいバージョン"));
    }

    @Test
    public void registrationCreatesTheMemberAndOpensTop() {
        RegistActivity regist = fillRegistration("1990", "");
        click(regist, R.id.button_regist);
        follow(TopActivity.class);
        StandInApi.Member member = api.member("たろう");
        assertNotNull(member);
        // Picks 0 and 12 in fillRegistration come back as sex 1 and ken 13, each one above its row
        // index.
        assertEquals(1, member.sex);
        assertEquals(13, member.ken);
        assertEquals("1990-04-15", member.birthday);
        assertEquals(member.key, prefs().getString("key", null));
    }

    @Test
    public void registrationChecksStopTheSend() {
        // Birth year now minus 17 with an April 15 birthday gives an age of 16 or 17 depending on
        // today, under 18 either way, so the send stops at a dialog and no member is created.
        RegistActivity regist = fillRegistration(String.valueOf(java.time.LocalDate.now().getYear() - 17), "");
        click(regist, R.id.button_regist);
        assertEquals(app.getString(R.string.profile_18_years_old), String.valueOf(
                org.robolectric.Shadows.shadowOf(dialog()).getMessage()));
        assertNull(api.member("たろう"));
    }

    @Test
    public void refusedInvitationCodeShowsTheServersDialog() {
        RegistActivity regist = fillRegistration("1990", "NOSUCHCODE");
        click(regist, R.id.button_regist);
        // The dialog joins the server's title and message with a newline; after the refusal no
        // member exists and no screen was started.
        assertEquals("招待コード\n招待コードが正しくありません。", dialogText(dialog()));
        assertNull(api.member("たろう"));
        assertNull(org.robolectric.Shadows.shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void companyLinksOpenTheServersPages() {
        RegistActivity regist = launch(RegistActivity.class);
        click(regist, R.id.link_rule);
        SettingDetailActivity page = follow(SettingDetailActivity.class);
        assertEquals("利用規約", text(page, R.id.setting_title));
        assertTrue(text(page, R.id.setting_detail).contains("18歳未満"));
    }

    @Test
    public void errorScreenShowsTheMessageTheReplyNames() {
        signIn("じろう", 1);
        // A photo key the server doesn't know brings a 404 reply, shown as the 404 message with
        // the code the reply carried.
        Intent photo = new Intent(app, PhotoActivity.class).putExtra("api_key", "pnosuchphoto");
        launch(PhotoActivity.class, photo);
        ErrorActivity error = follow(ErrorActivity.class);
        assertEquals(app.getString(R.string.error_api_404), text(error, R.id.error_message));
        assertEquals("photo-0001", text(error, R.id.error_code));
    }

    /** Sex 男性, 東京都, nickname たろう, a birthday on 04-15 of the given year, terms ticked. */
    private RegistActivity fillRegistration(String year, String invitation) {
        launch(MainActivity.class);
        RegistActivity regist = follow(RegistActivity.class);
        ListView rows = regist.findViewById(R.id.listView1);
        clickRow(rows, 0);
        pick(dialog(), 0);
        clickRow(rows, 1);
        pick(dialog(), 12);
        clickRow(rows, 2);
        answer(dialog(), "たろう");
        clickRow(rows, 3);
        DatePickerDialog date = (DatePickerDialog) dialog();
        // DatePickerDialog months count from 0, so 3 sets April and the stored birthday reads
        // 04-15.
        date.updateDate(Integer.parseInt(year), 3, 15);
        press(date, AlertDialog.BUTTON_POSITIVE);
        type(regist, R.id.edittext_invitation, invitation);
        ((CheckBox) regist.findViewById(R.id.checkboxAgree)).setChecked(true);
        return regist;
    }
}
