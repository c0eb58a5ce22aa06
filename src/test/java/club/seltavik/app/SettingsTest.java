package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.os.Environment;
import android.os.SystemClock;
import android.provider.MediaStore;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.base.MediaPickerActivity;
import club.seltavik.app.network.PreferenceStore;
import club.seltavik.standin.StandInApi;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.time.Duration;
import java.time.LocalDate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowSystemClock;

/** The settings menu and every screen it opens. */
@RunWith(RobolectricTestRunner.class)
public class SettingsTest extends Screens {

    @Test
    public void menuRowsOpenTheirScreensAndShowTheTakeoverState() {
        signIn("はなこ", 2);
        SettingActivity menu = launch(SettingActivity.class);
        // Row 2 of the second list shows the takeover state; a fresh sign-in has no takeover
        // registered yet.
        assertEquals("未登録", rowValue(menu.findViewById(R.id.listView2), 2));
        // Each inner array lists, in row order, the screen that a row of the matching list must
        // start; the three help detail rows open the same screen and differ only by the extra
        // checked below.
        Class<?>[][] screens = {
            {GoldActivity.class, InvitationActivity.class},
            {SettingProfileActivity.class, SettingProfileCheckActivity.class, SettingMailActivity.class,
                SettingTakeoverActivity.class, SettingOtherActivity.class},
            {SettingHelpActivity.class, SettingDetailActivity.class, SettingDetailActivity.class,
                SettingDetailActivity.class, InquiryActivity.class}};
        int[] lists = {R.id.listView1, R.id.listView2, R.id.listView3};
        for (int l = 0; l < 3; l++) {
            for (int row = 0; row < screens[l].length; row++) {
                clickRow(menu.findViewById(lists[l]), row);
                // started() takes the next started intent and fails unless it names this screen,
                // so each click must start exactly the expected screen.
                Intent opened = started((Class<? extends Activity>) screens[l][row]);
                // In the third list, rows 1 to 3 pass their own row number as the "id" extra, for
                // example row 2 passes "2".
                if (l == 2 && row > 0 && row < 4) assertEquals(String.valueOf(row), opened.getStringExtra("id"));
            }
        }
        // commit writes synchronously, so the menu launched next already reads the registered
        // state.
        prefs().edit().putString("account_takeover", "1").commit();
        assertEquals("登録済み", rowValue(launch(SettingActivity.class).findViewById(R.id.listView2), 2));
    }

    /** Help, and the detail page of the topic it opens. */
    @Test
    public void helpListsTheServersTopicsAndOpensOne() {
        signIn("はなこ", 2);
        SettingHelpActivity help = launch(SettingHelpActivity.class);
        ListView topics = help.findViewById(R.id.listView1);
        // The server supplies three topics; row 2's title is carried through to the detail page,
        // whose text is checked only in part.
        assertEquals(3, topics.getAdapter().getCount());
        assertEquals("アカウントの引き継ぎ", rowText(topics, 2, R.id.label_name));
        clickRow(topics, 2);
        SettingDetailActivity topic = follow(SettingDetailActivity.class);
        assertEquals("アカウントの引き継ぎ", text(topic, R.id.setting_title));
        assertTrue(text(topic, R.id.setting_detail).contains("メールアドレスとパスワード"));
    }

    @Test
    public void profileListRowsOpenTheProfileEditor() {
        signIn("はなこ", 2);
        SettingListActivity list = launch(SettingListActivity.class,
                new Intent(app, SettingListActivity.class).putExtra("tag", "profile"));
        clickRow(list.findViewById(R.id.listView1), 0);
        assertEquals("profile_basic", started(SettingProfileActivity.class).getStringExtra("tag"));
        clickRow(list.findViewById(R.id.listView1), 1);
        assertEquals("profile_detail", started(SettingProfileActivity.class).getStringExtra("tag"));
    }

    @Test
    public void profileEditSendsTheValuesAndARotatedPhotoAndStoresThem() throws IOException {
        StandInApi.Member member = signIn("はなこ", 2);
        // The value is changed on the server member and the login values are saved again, so the
        // install's stored values match before the editor reads them.
        member.ken = 1;
        new PreferenceStore(app).savePreferences(api.loginValues(member));
        ActivityController<SettingProfileActivity> screen = openProfileEditor();
        SettingProfileActivity edit = screen.get();
        ListView basic = edit.findViewById(R.id.listView1);
        ListView detail = edit.findViewById(R.id.listView2);
        assertEquals("はなこ", rowValue(basic, 0));
        // The sex row shows as fixed, and the birthday shows the value used at registration.
        assertEquals("女性[固定]", rowValue(detail, 0));
        assertEquals("1990-04-15", rowValue(detail, 1));

        clickRow(basic, 0);
        answer(dialog(), "はなこ改");
        clickRow(basic, 1);
        answer(dialog(), "よろしくお願いします");
        clickRow(detail, 1);
        DatePickerDialog date = (DatePickerDialog) dialog();
        // DatePicker months count from zero, so month 5 is June, which is why the birthday sent is
        // 1991-06-20.
        date.updateDate(1991, 5, 20);
        press(date, AlertDialog.BUTTON_POSITIVE);
        // Rows 2 to 6 pick item row % 6: items 2, 3, 4 and 5 for height, salary, type and job, and
        // item 0 for row 6, which the asserts show is sent as city 1201 and labelled 札幌市.
        for (int row = 2; row <= 6; row++) {
            clickRow(detail, row);
            pick(dialog(), row % 6);
        }
        assertEquals("札幌市", rowValue(detail, 6));
        clickRow(edit.findViewById(R.id.listView3), 0);
        // The 40x20 picture carries EXIF orientation 6; after saving, the server holds 20x40, so
        // the editor turns the photo upright before upload.
        pickAfterAsking(screen, wideJpeg(new File(app.getCacheDir(), "wide.jpg")));
        click(edit, R.id.button_save);

        assertEquals("プロフィール\n設定を保存しました。", dialogText(dialog()));
        assertEquals("はなこ改", member.name);
        assertEquals("よろしくお願いします", member.boardText);
        assertEquals("1991-06-20", member.birthday);
        assertEquals(2, member.height);
        assertEquals(3, member.salary);
        assertEquals(4, member.type);
        assertEquals(5, member.job);
        assertEquals(1201, member.city);
        Bitmap photo = BitmapFactory.decodeByteArray(member.photo.bytes, 0, member.photo.bytes.length);
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
        assertEquals("はなこ改", prefs().getString("profile_name", null));
        assertEquals("5", prefs().getString("profile_job", null));
        assertEquals("1201", prefs().getString("profile_city", null));
        assertEquals("1991-06-20", prefs().getString("profile_birthday", null));
        // A freshly opened editor shows the new city, so the label comes from the stored value and
        // not from this screen's state.
        assertEquals("札幌市", rowValue(openProfileEditor().get().findViewById(R.id.listView2), 6));
    }

    @Test
    public void profileEditStopsUnder18ForABadNicknameAndRefusesANonImage() throws IOException {
        StandInApi.Member member = signIn("はなこ", 2);
        ActivityController<SettingProfileActivity> screen = openProfileEditor();
        SettingProfileActivity edit = screen.get();
        ListView basic = edit.findViewById(R.id.listView1);
        clickRow(basic, 0);
        // An empty nickname is checked on save, not when the dialog closes.
        answer(dialog(), "");
        click(edit, R.id.button_save);
        assertEquals("入力の確認\nニックネームを入力して下さい。", dialogText(dialog()));

        clickRow(edit.findViewById(R.id.listView2), 1);
        DatePickerDialog date = (DatePickerDialog) dialog();
        // January 1 of the year 17 years back makes the member 17 on any day of this year, below
        // the 18-year rule.
        date.updateDate(LocalDate.now().getYear() - 17, 0, 1);
        press(date, AlertDialog.BUTTON_POSITIVE);
        click(edit, R.id.button_save);
        assertEquals("入力の確認\n" + app.getString(R.string.profile_18_years_old), dialogText(dialog()));
        // Neither refused save reached the server, since the name is unchanged.
        assertEquals("はなこ", member.name);

        File movie = new File(app.getCacheDir(), "clip.mp4");
        // The file holds plain text under a video name, so it is refused as not being an image.
        java.nio.file.Files.write(movie.toPath(), "a movie, not a photo".getBytes());
        clickRow(edit.findViewById(R.id.listView3), 0);
        pickAfterAsking(screen, movie);
        assertEquals("プロフィール画像\n" + app.getString(R.string.prof_photo_only_image), dialogText(dialog()));
        assertNull(edit.getSelectedFilePath());
    }

    @Test
    public void profileCheckShowsMyOwnProfile() {
        StandInApi.Member member = signIn("はなこ", 2);
        member.height = 4;
        member.job = 8;
        member.boardText = "はじめまして";
        SettingProfileCheckActivity check = launch(SettingProfileCheckActivity.class);
        assertEquals("ニックネーム  はなこ", text(check, R.id.profile_name));
        // The area value 13, given at registration, shows as 東京都; the height and job codes set
        // above show as their labels.
        assertEquals("地域  東京都", text(check, R.id.profile_address));
        assertEquals("身長  160〜164cm", text(check, R.id.profile_height));
        assertEquals("職業  IT関係", text(check, R.id.profile_job));
        assertEquals("はじめまして", text(check, R.id.profile_board));
    }

    @Test
    public void mailAndPasswordAreRegisteredOnTheServer() {
        StandInApi.Member member = signIn("はなこ", 2);
        SettingMailActivity mail = launch(SettingMailActivity.class);
        click(mail, R.id.send);
        // With both fields empty, one dialog lists both missing values, and nothing reaches the
        // server.
        assertEquals("入力の確認\nメールアドレスを入力して下さい。\nパスワードを入力して下さい。", dialogText(dialog()));
        assertNull(member.mail);
        type(mail, R.id.edittext_mail, "hanako@example.jp");
        type(mail, R.id.edittext_pass, "secret1");
        click(mail, R.id.send);
        assertEquals("hanako@example.jp", member.mail);
        assertEquals("secret1", member.mailPassword);
        // After registration the takeover state is stored as "1", and the install keeps its own
        // member key.
        assertEquals("1", prefs().getString("account_takeover", null));
        assertEquals(member.key, prefs().getString("key", null));
    }

    @Test
    public void takeoverOnASecondInstallRestartsAsTheExistingMember() {
        StandInApi.Member hanako = signIn("はなこ", 2);
        hanako.mail = "hanako@example.jp";
        hanako.mailPassword = "secret1";
        // Clearing the preferences and signing in again makes this install a different member, as
        // a second device would be.
        prefs().edit().clear().commit();
        signIn("新しい端末", 2);
        SettingTakeoverActivity takeover = launch(SettingTakeoverActivity.class);
        type(takeover, R.id.edittext_mail, "hanako@example.jp");
        type(takeover, R.id.edittext_pass, "wrong");
        click(takeover, R.id.send);
        assertEquals("アカウント引き継ぎ\nメールアドレスまたはパスワードが正しくありません。", dialogText(dialog()));
        type(takeover, R.id.edittext_pass, "secret1");
        click(takeover, R.id.send);
        // A correct mail and password replace the stored values with the existing member's.
        assertEquals("はなこ", prefs().getString("profile_name", null));
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        // Pressing OK restarts the app: top screen, main screen, then top again, and the existing
        // member gets exactly one login bonus along the way.
        follow(TopActivity.class);
        follow(MainActivity.class);
        follow(TopActivity.class);
        assertEquals(StandInApi.START_GOLD + StandInApi.LOGIN_BONUS, hanako.gold);
    }

    @Test
    public void otherSettingsAreSentStoredAndTheMemberStaysSignedIn() {
        StandInApi.Member member = signIn("はなこ", 2);
        SettingOtherActivity other = launch(SettingOtherActivity.class);
        ListView rows = other.findViewById(R.id.listView1);
        clickRow(rows, 0);
        // Row 0 is set to item 1 and row 1 to item 0, which are sent and stored as "1" and "0".
        pick(dialog(), 1);
        clickRow(rows, 1);
        pick(dialog(), 0);
        click(other, R.id.button_save);
        assertEquals("1", member.randomDenial);
        assertEquals("0", member.settingBoard);
        assertEquals("1", prefs().getString("setting_random_denial", null));
        assertEquals("0", prefs().getString("setting_board", null));
        // The profile check still shows the member's name, so saving these settings keeps the
        // sign-in.
        SettingProfileCheckActivity check = launch(SettingProfileCheckActivity.class);
        assertEquals("ニックネーム  はなこ", text(check, R.id.profile_name));
    }

    @Test
    public void invitationShowsMyCodeAndAnotherMembersCodeGrantsGold() {
        StandInApi.Member me = signIn("はなこ", 2);
        StandInApi.Member friend = other("ともこ", 2);
        InvitationActivity invitation = launch(InvitationActivity.class);
        assertEquals(me.invitationCode, text(invitation, R.id.invitation_me));
        type(invitation, R.id.invitation, "NOSUCHCODE");
        // An unknown code is refused with a dialog and grants no gold.
        click(invitation, R.id.send);
        assertEquals("招待コード\n招待コードが正しくありません。", dialogText(dialog()));
        type(invitation, R.id.invitation, friend.invitationCode);
        click(invitation, R.id.send);
        assertEquals("招待コード\n招待コードを登録しました。", dialogText(dialog()));
        // A valid code grants the invitation bonus to both the one who enters it and its owner.
        assertEquals(StandInApi.START_GOLD + StandInApi.INVITATION_BONUS, me.gold);
        assertEquals(StandInApi.START_GOLD + StandInApi.INVITATION_BONUS, friend.gold);
    }

    @Test
    public void inquiryTextReachesTheServer() {
        StandInApi.Member member = signIn("はなこ", 2);
        InquiryActivity inquiry = launch(InquiryActivity.class);
        click(inquiry, R.id.button_inquiry);
        assertEquals("入力の確認\n本文を入力して下さい。", dialogText(dialog()));
        assertTrue(api.inquiries.isEmpty());
        type(inquiry, R.id.inquiry, "Q&Aの「1+1=2」について");
        click(inquiry, R.id.button_inquiry);
        // The server records each inquiry as the member id, a colon and the text; symbols and
        // full-width brackets pass through unchanged, and the field is cleared after sending.
        assertEquals(member.id + ":Q&Aの「1+1=2」について", api.inquiries.get(0));
        assertEquals("", text(inquiry, R.id.inquiry));
    }

    /** The profile editor offers no camera (it has no file button): the board screen does. */
    @Test
    public void cameraPhotoIsRotatedAndPostedWithABoard() throws IOException {
        signIn("はなこ", 2);
        BoardActivity board = takePhoto();
        type(board, R.id.edittext_board_title, "写真");
        type(board, R.id.edittext_board_body, "撮りました");
        click(board, R.id.send);
        StandInApi.Board posted = api.boards().get(0);
        Bitmap photo = BitmapFactory.decodeByteArray(posted.photo.bytes, 0, posted.photo.bytes.length);
        // The 40x20 camera picture arrives as 20x40, turned by its EXIF orientation as the gallery
        // photo was.
        assertEquals(20, photo.getWidth());
        assertEquals(40, photo.getHeight());
    }

    /** Plays the camera app on the board screen: a photo written where asked. */
    private BoardActivity takePhoto() throws IOException {
        ActivityController<BoardActivity> screen = Robolectric.buildActivity(BoardActivity.class).setup();
        settle();
        BoardActivity board = screen.get();
        click(board, R.id.selectFile);
        // The neutral button chooses the camera; the screen then asks for two permissions in turn,
        // each granted before the capture intent starts.
        press(dialog(), AlertDialog.BUTTON_NEUTRAL);
        grantLastRequest(board);
        grantLastRequest(board);
        Intent capture = shadowOf(board).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        // The photo is written where the screen is checked to read it, under the app's external
        // pictures directory, before the result is delivered.
        wideJpeg(new File(app.getExternalFilesDir(Environment.DIRECTORY_PICTURES), "IMG/tmp.jpg"));
        shadowOf(board).receiveResult(capture, Activity.RESULT_OK, new Intent());
        // Pausing and resuming lets the screen handle the delivered result as it would when
        // returning from the camera app.
        screen.pause().resume().postResume();
        return board;
    }

    /** The editor reads this year from the device's clock, which Robolectric starts in 1970: set it to now. */
    private ActivityController<SettingProfileActivity> openProfileEditor() {
        // Advancing by wall time minus uptime brings the shadow clock to about the present, so the
        // editor's year agrees with LocalDate.now used for the age test.
        ShadowSystemClock.advanceBy(Duration.ofMillis(System.currentTimeMillis() - SystemClock.uptimeMillis()));
        ActivityController<SettingProfileActivity> screen = Robolectric.buildActivity(SettingProfileActivity.class).setup();
        settle();
        return screen;
    }

    /** Answers the screen's two permission questions, then plays the gallery. */
    private void pickAfterAsking(ActivityController<? extends MediaPickerActivity> screen, File file) {
        // The screen asks twice, so each request is answered as granted in turn before the gallery
        // pick starts.
        grantLastRequest(screen.get());
        grantLastRequest(screen.get());
        answerGallery(screen, file);
    }

    private void grantLastRequest(Activity activity) {
        // Grants the permissions on the shadow application, then calls the activity's result
        // callback as the system would, with one granted entry.
        ShadowActivity.PermissionsRequest asked = shadowOf(activity).getLastRequestedPermission();
        shadowOf(app).grantPermissions(asked.requestedPermissions);
        activity.onRequestPermissionsResult(asked.requestCode, asked.requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED});
    }

    /** A 40x20 JPEG whose EXIF says to turn it a quarter right, as a phone held upright writes it. */
    private static File wideJpeg(File file) throws IOException {
        // The camera path has a subdirectory that may not exist yet.
        file.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(40, 20, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        ExifInterface exif = new ExifInterface(file.getPath());
        // Compression writes no EXIF, so the orientation tag is added afterwards and
        // saveAttributes rewrites the file.
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        return file;
    }

    private String rowValue(ListView list, int position) {
        return rowText(list, position, R.id.label_selected);
    }

    private String rowText(ListView list, int position, int id) {
        // getChildAt counts visible children, so the position equals a child index only while the
        // list starts at its first row.
        return ((TextView) list.getChildAt(position).findViewById(id)).getText().toString();
    }
}
