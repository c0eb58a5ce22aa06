/** Stand-in for AndroidX ContextCompat (AndroidX is an AAR that Maven puts on no class path): only the members this app calls, handing the work to the framework. */
package androidx.core.content;

import android.content.Context;

public final class ContextCompat {
    private ContextCompat() {
    }

    public static int checkSelfPermission(Context context, String permission) {
        return context.checkSelfPermission(permission);
    }
}
