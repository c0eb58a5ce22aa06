/*
 * Tests PreferenceStore, Encryptor and JsonUtils.calcAge directly, reading the app's preferences
 * file to compare what a save wrote with what getAuthParams returns. The first test runs two saves
 * in order, because the second checks which earlier values survive.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.SharedPreferences;

import club.seltavik.app.network.Encryptor;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.PreferenceStore;

import java.time.LocalDate;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The rules the member's stored values rest on: what a save writes, the cipher, the age. */
@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {
    private final Context app = RuntimeEnvironment.getApplication();

    @Test
    public void savedValuesFollowTheStoreRules() {
        Map<String, String> values = new HashMap<>();
        values.put("key", "k1");
        values.put("new_id", "1");
        values.put("profile_id", "2");
        values.put("takeover_id", "3");
        values.put("password", "pw");
        values.put("profile_height_code", "4");
        values.put("profile_birthday", "1990-04-15");
        new PreferenceStore(app).savePreferences(values);
        Map<String, String> auth = new PreferenceStore(app).getAuthParams();
        // Of the three id values, takeover_id becomes the auth id, and the password is read back
        // in plain form though stored ciphered.
        assertEquals("3", auth.get("id"));
        assertEquals("pw", auth.get("password"));
        assertEquals("k1", auth.get("key"));
        assertNotEquals("pw", prefs().getString("password", null));
        // profile_height_code is saved under profile_height.
        assertEquals("4", prefs().getString("profile_height", null));

        Map<String, String> later = new HashMap<>();
        later.put("profile_birthday", "null");
        later.put("profile_name", "はなこ");
        new PreferenceStore(app).savePreferences(later);
        // The string "null" leaves the saved birthday in place, and keys absent from a later save
        // keep their values.
        assertEquals("1990-04-15", prefs().getString("profile_birthday", null));
        assertEquals("k1", prefs().getString("key", null));
        assertEquals("pw", new PreferenceStore(app).getAuthParams().get("password"));
    }

    @Test
    public void encryptionRoundTripsInHexAndLeavesForeignTextAlone() {
        String secret = Encryptor.encrypt("key", "メール a&b=c");
        // Cipher text is lowercase hex and decrypts back to the original, multibyte text and the &
        // and = characters included.
        assertTrue(secret.matches("[0-9a-f]+"));
        assertEquals("メール a&b=c", Encryptor.decrypt("key", secret));
        assertEquals("", Encryptor.decrypt("key", Encryptor.encrypt("key", null)));
        assertEquals("0000", Encryptor.decrypt("0000", "0000"));
    }

    @Test
    public void ageCountsABirthdayFromItsDay() {
        LocalDate born = LocalDate.now().minusYears(20);
        assertEquals(20, age(born));
        // A birth date one day after twenty years ago has its birthday still to come this year,
        // giving 19.
        assertEquals(19, age(born.plusDays(1)));
        // An empty month gives 0 rather than an exception.
        assertEquals(0, JsonUtils.calcAge("1990", "", "15"));
    }

    private static int age(LocalDate born) {
        return JsonUtils.calcAge(String.valueOf(born.getYear()), String.valueOf(born.getMonthValue()),
                String.valueOf(born.getDayOfMonth()));
    }

    private SharedPreferences prefs() {
        return app.getSharedPreferences("club.seltavik.app", Context.MODE_PRIVATE);
    }
}
