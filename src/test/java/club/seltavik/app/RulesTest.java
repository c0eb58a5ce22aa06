package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import club.seltavik.app.network.InputValidator;
import club.seltavik.standin.StandInApi;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

/** The rules the jobs rest on: input lengths and the checks on a picked file. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest extends Screens {

    @Test
    public void lengthCheckTakesItsBoundsAndRefusesEmptyLookingValues() {
        InputValidator check = new InputValidator(app);
        // An empty string, a lone newline and a lone "1" all give this missing-title message,
        // while "12" passes, so the check refuses more than zero-length input.
        String empty = "タイトルを入力して下さい。";
        assertEquals(empty, check.getLengthError("", 1, 30, R.string.title));
        assertEquals("", check.getLengthError("あ", 1, 30, R.string.title));
        // Thirty characters sits exactly on the upper bound and passes; 31 characters gives the
        // over-length message, which names 30.
        assertEquals("", check.getLengthError("あ".repeat(30), 1, 30, R.string.title));
        assertEquals("タイトルは30文字以内で入力して下さい。", check.getLengthError("あ".repeat(31), 1, 30, R.string.title));
        assertEquals(empty, check.getLengthError("\n", 1, 30, R.string.title));
        assertEquals(empty, check.getLengthError("1", 1, 30, R.string.title));
        assertEquals("", check.getLengthError("12", 1, 30, R.string.title));
    }

    @Test
    public void pickedFileOfAnotherTypeOrOverSixMegabytesIsNotSent() throws Exception {
        StandInApi.Member me = signIn("たろう", 1);
        StandInApi.Member hanako = other("はなこ", 2);
        ActivityController<RandomActivity> screen = Robolectric.buildActivity(RandomActivity.class).setup();
        settle();
        RandomActivity random = screen.get();
        String refused = app.getString(R.string.error_file_size);

        pickFromGallery(screen, file("notes.txt", 100));
        assertEquals(refused, String.valueOf(shadowOf(dialog()).getMessage()));
        assertNull(random.getSelectedFilePath());
        // 0x600001 is 6,291,457 bytes, one byte over the 0x600000 (6 MiB) that the last pick shows
        // is accepted.
        pickFromGallery(screen, file("clip.mp4", 0x600001));
        assertEquals(refused, String.valueOf(shadowOf(dialog()).getMessage()));
        type(random, R.id.edittext_board_body, "こんにちは");
        click(random, R.id.send);
        // The text still goes out after both refusals, but with no photo attached.
        assertNull(api.conversation(me, hanako).messages.get(0).photo);

        File fits = file("fits.mp4", 0x600000);
        pickFromGallery(screen, fits);
        assertEquals(fits.getPath(), random.getSelectedFilePath());
    }

    private File file(String name, long size) throws IOException {
        File file = new File(app.getCacheDir(), name);
        // setLength gives the file the requested size without writing content, so picks differ
        // only in size and in the name's extension.
        try (RandomAccessFile out = new RandomAccessFile(file, "rw")) {
            out.setLength(size);
        }
        return file;
    }
}
