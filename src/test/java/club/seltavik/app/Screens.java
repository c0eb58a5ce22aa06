package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.view.View;
import android.widget.AbsListView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.network.PreferenceStore;
import club.seltavik.standin.StandInApi;
import club.seltavik.standin.StandInServer;

import com.android.billingclient.api.b_2;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/**
 * Shared steps for the screen tests: a fresh stand-in server for every test, waiting for the app's
 * requests, following the screens it starts, and working its dialogs as a user would.
 */
public abstract class Screens {
    protected StandInServer server;
    protected StandInApi api;
    protected Application app;

    @Before
    public void startServer() throws Exception {
        server = StandInServer.start();
        api = server.api();
        app = RuntimeEnvironment.getApplication();
        b_2.reset();
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Waits until the requests the app started have answered and their callbacks have run. */
    protected static void settle() {
        for (int i = 0; i < 6; i++) {
            CountDownLatch done = new CountDownLatch(1);
            AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
            try {
                done.await(20, TimeUnit.SECONDS);
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    /** A member registered on the server whose values this install keeps, as after a login. */
    protected StandInApi.Member signIn(String name, int sex) {
        StandInApi.Member member = api.register(name, sex, 13, "1990-04-15");
        new PreferenceStore(app).savePreferences(api.loginValues(member));
        return member;
    }

    protected StandInApi.Member other(String name, int sex) {
        return api.register(name, sex, 13, "1992-06-01");
    }

    protected <T extends Activity> T launch(Class<T> screen) {
        return launch(screen, new Intent(app, screen));
    }

    protected <T extends Activity> T launch(Class<T> screen, Intent intent) {
        T activity = Robolectric.buildActivity(screen, intent).setup().get();
        settle();
        return activity;
    }

    /** The screen the app started last, checked and then opened as the app would open it. */
    protected <T extends Activity> T follow(Class<T> screen) {
        return launch(screen, started(screen));
    }

    protected Intent started(Class<? extends Activity> screen) {
        Intent intent = shadowOf(app).getNextStartedActivity();
        assertNotNull("no screen started, expected " + screen.getSimpleName(), intent);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        return intent;
    }

    /** The newest dialog still showing, other than the progress spinner. */
    protected AlertDialog dialog() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (int i = shown.size() - 1; i >= 0; i--) {
            Dialog d = shown.get(i);
            if (d instanceof AlertDialog && !(d instanceof ProgressDialog) && d.isShowing()) {
                return (AlertDialog) d;
            }
        }
        throw new AssertionError("no dialog showing");
    }

    protected String dialogText(AlertDialog d) {
        return shadowOf(d).getTitle() + "\n" + shadowOf(d).getMessage();
    }

    protected void press(AlertDialog d, int button) {
        d.getButton(button).performClick();
        settle();
    }

    protected void pick(AlertDialog d, int item) {
        shadowOf(d).clickOnItem(item);
        settle();
    }

    /** Types into the text field a dialog holds and presses OK. */
    protected void answer(AlertDialog d, String text) {
        ((EditText) shadowOf(d).getView()).setText(text);
        press(d, AlertDialog.BUTTON_POSITIVE);
    }

    protected void click(Activity a, int id) {
        a.findViewById(id).performClick();
        settle();
    }

    protected void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    protected String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    protected void clickRow(ListView list, int position) {
        shadowOf(list).performItemClick(position);
        settle();
    }

    /** The preferences the app keeps its member's values in. */
    protected SharedPreferences prefs() {
        return app.getSharedPreferences("club.seltavik.app", Context.MODE_PRIVATE);
    }

    protected boolean shown(Activity a, int id) {
        View v = a.findViewById(id);
        return v != null && v.getVisibility() == View.VISIBLE;
    }

    /** Drags the list up, as a finger would, until its last row is on screen. */
    protected void scrollToEnd(AbsListView list) {
        for (int i = 0; i < 60 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            list.scrollListBy(list.getHeight() / 2);
            shadowOf(Looper.getMainLooper()).idle();
        }
        settle();
    }

    /** A real PNG image of the given size, written to a file. */
    protected File imageFile(String name, int width, int height) throws IOException {
        File file = new File(app.getCacheDir(), name);
        try (FileOutputStream out = new FileOutputStream(file)) {
            Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** Picks a file from the gallery on a picker screen: the file button, then "gallery". */
    protected void pickFromGallery(ActivityController<? extends Activity> screen, File file) {
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        click(screen.get(), R.id.selectFile);
        press(dialog(), AlertDialog.BUTTON_POSITIVE);
        answerGallery(screen, file);
    }

    /**
     * The gallery's answer to the pick the screen started: a content Uri whose DATA column names
     * the file; then the screen resumes.
     */
    protected void answerGallery(ActivityController<? extends Activity> screen, File file) {
        Intent pick = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Robolectric.setupContentProvider(Gallery.class, "gallery");
        shadowOf(screen.get()).receiveResult(pick, Activity.RESULT_OK,
                new Intent().setData(Uri.parse("content://gallery" + file.getPath())));
        screen.pause().resume().postResume();
        settle();
    }

    /** The gallery app's provider: the DATA column of a picked item is the file path its Uri names. */
    public static class Gallery extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] columns, String where, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(columns);
            cursor.addRow(new Object[]{uri.getPath()});
            return cursor;
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues values) { return null; }
        @Override public int delete(Uri uri, String where, String[] args) { return 0; }
        @Override public int update(Uri uri, ContentValues values, String where, String[] args) { return 0; }
    }
}
