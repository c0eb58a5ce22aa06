/** Stand-in for AndroidX FileProvider (AndroidX is an AAR that Maven puts on no class path): only the member this app calls. It names the file in a content:// Uri of the given authority; nothing in this app serves that Uri. */
package androidx.core.content;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import java.io.File;

public final class FileProvider {
    private FileProvider() {
    }

    public static Uri getUriForFile(Context context, String authority, File file) {
        return new Uri.Builder()
                .scheme(ContentResolver.SCHEME_CONTENT)
                .authority(authority)
                .path(file.getAbsolutePath())
                .build();
    }
}
