/** Stand-in for AndroidX AppCompatActivity (AndroidX is an AAR that Maven puts on no class path): the app calls only framework Activity members, so this is a plain Activity. */
package androidx.appcompat.app;

import android.app.Activity;

public class AppCompatActivity extends Activity {
}
