/*
 * Holds bitmaps in a static in-memory map, each scaled to 160x160 before it is stored.
 */
package club.seltavik.app.network;

import android.graphics.Bitmap;

import java.util.HashMap;

public class BitmapCache {

  /**
   * Static, so entries last as long as the process; putting an existing key replaces the earlier
   * bitmap.
   */
  private static HashMap<String, Bitmap> bitmaps = new HashMap<>();

  public static Bitmap getBitmap(String key) {
    if (bitmaps.containsKey(key)) {
      return bitmaps.get(key);
    }
    return null;
  }

  public static void putBitmap(String key, Bitmap image) {
    // 160x160 に拡縮して保存
    int widthTmp = 160;
    int heightTmp = 160;
    // Scaling ignores the source aspect ratio, and the true flag turns on filtering.
    Bitmap im = Bitmap.createScaledBitmap(image, widthTmp, heightTmp, true);
    bitmaps.put(key, im);
  }

}
