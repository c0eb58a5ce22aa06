/** Stand-in for AndroidX ExifInterface (AndroidX is an AAR that Maven puts on no class path): only the members this app calls, handing the work to the framework's ExifInterface. */
package a.i.a;

import android.media.ExifInterface;

import java.io.IOException;

public class a_2 {
    private final ExifInterface exif;

    public a_2(String path) throws IOException {
        exif = new ExifInterface(path);
    }

    /** The tag's value as an int, or defaultValue. */
    public int c(String tag, int defaultValue) {
        return exif.getAttributeInt(tag, defaultValue);
    }
}
