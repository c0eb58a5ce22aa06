/*
 * Checks the screens that show a member's photo or movie after a gold check, and the ImageLoadTask
 * beneath them, against uploads held by the shared api object. Each paid case runs twice: once
 * with enough gold, where the cost is taken and the media shown, and once one gold short, where a
 * shortage dialog appears, nothing is shown and no gold moves. The helpers build the opening
 * intent from a media key and check type, read back a view's bitmap, and encode blank PNGs of a
 * chosen size.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.VideoView;

import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.PreferenceStore;
import club.seltavik.standin.StandInApi;

import java.io.ByteArrayOutputStream;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Photos and movies behind a gold check, the photo screen, and the image loader they rest on. */
@RunWith(RobolectricTestRunner.class)
public class MediaTest extends Screens {

    @Test
    public void photoWithGoldCheckSpendsGoldAndShowsThePhoto() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        StandInApi.Media photo = api.upload(partner, png(120, 80), "image/png");
        // Check type "1" sends the photo through the gold check; the plain photo screen test
        // passes null instead.
        PhotoPointActivity screen = launch(PhotoPointActivity.class, open(PhotoPointActivity.class, photo, "1"));
        assertEquals(StandInApi.START_GOLD - StandInApi.PHOTO_COST, me.gold);
        assertEquals(120, bitmap(screen.findViewById(R.id.photo)).getWidth());
        assertEquals(View.GONE, screen.findViewById(R.id.progress_icon).getVisibility());

        // One gold below the cost is the smallest shortfall, so the edge is tested rather than an
        // empty balance.
        me.gold = StandInApi.PHOTO_COST - 1;
        StandInApi.Media next = api.upload(partner, png(120, 80), "image/png");
        screen = launch(PhotoPointActivity.class, open(PhotoPointActivity.class, next, "1"));
        AlertDialog gold = dialog();
        assertEquals(app.getString(R.string.alert_message_point_shortage), String.valueOf(shadowOf(gold).getTitle()));
        assertNull(((ImageView) screen.findViewById(R.id.photo)).getDrawable());
        // Before the dialog is answered the screen shows no image, starts no other screen and
        // leaves the balance untouched.
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(StandInApi.PHOTO_COST - 1, me.gold);
        // The positive button opens the gold screen and finishes this one.
        press(gold, AlertDialog.BUTTON_POSITIVE);
        started(GoldActivity.class);
        assertTrue(screen.isFinishing());
    }

    @Test
    public void photoScreenShowsTheImageItIsOpenedWith() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Media photo = api.upload(me, png(64, 48), "image/png");
        PhotoActivity screen = launch(PhotoActivity.class, open(PhotoActivity.class, photo, null));
        assertEquals(48, bitmap(screen.findViewById(R.id.photo)).getHeight());
    }

    @Test
    public void movieWithGoldCheckHandsTheServersUrlToThePlayer() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Member partner = other("けんじ", 1);
        StandInApi.Media movie = api.upload(partner, new byte[]{0, 0, 0, 24}, "video/mp4");
        MoviePointActivity screen = launch(MoviePointActivity.class, open(MoviePointActivity.class, movie, "11"));
        VideoView video = screen.findViewById(R.id.video);
        // The player receives a URL built from the movie key, checked by its exact string.
        assertEquals("https://service.example/app/api_movie.php?api_key=" + movie.key, shadowOf(video).getVideoURIString());
        assertEquals(StandInApi.START_GOLD - StandInApi.MOVIE_COST, me.gold);

        me.gold = StandInApi.MOVIE_COST - 1;
        StandInApi.Media next = api.upload(partner, new byte[]{0, 0, 0, 24}, "video/mp4");
        screen = launch(MoviePointActivity.class, open(MoviePointActivity.class, next, "11"));
        assertEquals(app.getString(R.string.alert_message_point_shortage), String.valueOf(shadowOf(dialog()).getTitle()));
        // On a shortage the video view never gets a URI.
        assertNull(shadowOf((VideoView) screen.findViewById(R.id.video)).getVideoURIString());
        assertEquals(StandInApi.MOVIE_COST - 1, me.gold);
    }

    @Test
    public void imageLoaderShowsCachesAndSendsAShortOfGoldReplyToTheGoldScreen() {
        StandInApi.Member me = signIn("みさき", 2);
        StandInApi.Media photo = api.upload(other("けんじ", 1), png(120, 80), "image/png");
        me.gold = 0;
        // The URL carries the stored auth params appended as query pairs, as a signed-in request
        // does, while the balance is 0.
        StringBuilder locked = new StringBuilder("https://service.example/app/api_photo.php?api_key=" + photo.key);
        for (Map.Entry<String, String> e : new PreferenceStore(app).getAuthParams().entrySet()) {
            locked.append('&').append(e.getKey()).append('=').append(e.getValue());
        }
        ImageView view = new ImageView(app);
        ProgressBar progress = new ProgressBar(app);
        new ImageLoadTask(view, progress, app).execute(locked.toString());
        settle();
        // The loader holds only the application context, and Android needs FLAG_ACTIVITY_NEW_TASK
        // to start a screen from outside an activity; the image stays empty and the progress bar
        // keeps showing.
        assertTrue((started(GoldActivity.class).getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK) != 0);
        assertNull(view.getDrawable());
        assertEquals(View.VISIBLE, progress.getVisibility());

        // An unknown key fails without opening any screen, so only the gold reply leads to the
        // gold screen.
        new ImageLoadTask(view, progress, app).execute("https://service.example/app/image.php?key=pnosuchphoto");
        settle();
        assertNull(view.getDrawable());
        assertNull(shadowOf(app).getNextStartedActivity());

        String url = "https://service.example/app/image.php?key=" + photo.key;
        new ImageLoadTask(view, progress, app).execute(url);
        settle();
        assertEquals(120, bitmap(view).getWidth());
        assertEquals(View.GONE, progress.getVisibility());
        // With the server stopped, a fresh view loading the same URL still gets a bitmap, now 160
        // by 160 instead of 120 by 80, and a null progress bar is accepted.
        server.stop();
        ImageView again = new ImageView(app);
        new ImageLoadTask(again, null, app).execute(url);
        settle();
        assertEquals(160, bitmap(again).getWidth());
        assertEquals(160, bitmap(again).getHeight());
    }

    private Intent open(Class<? extends Activity> screen, StandInApi.Media item, String checkType) {
        return new Intent(app, screen).putExtra("api_key", item.key).putExtra("check_type", checkType);
    }

    /**
     * Throws if the view holds no BitmapDrawable, so call it only where an image is expected.
     */
    private static Bitmap bitmap(View image) {
        return ((BitmapDrawable) ((ImageView) image).getDrawable()).getBitmap();
    }

    private static byte[] png(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // PNG is lossless, so the quality of 100 is ignored; the bitmap is blank and only its size
        // matters.
        Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }
}
