package club.seltavik.app.network;

public class BitmapCache {

  /**
   * Shared by the whole process with no eviction. A stored bitmap stays until its key is
   * overwritten.
   */
  private static java.util.HashMap<java.lang.String, android.graphics.Bitmap> bitmaps = new java.util.HashMap<>();

  public static android.graphics.Bitmap getBitmap(java.lang.String key) {
    if (bitmaps.containsKey(key)) {
      return bitmaps.get(key);
    }
    return null;
  }

  public static void putBitmap(java.lang.String key, android.graphics.Bitmap image) {
    // 160x160 に拡縮して保存
    int widthTmp = 160;
    int heightTmp = 160;
    // Every image becomes 160x160 with filtering, so other aspect ratios are stretched.
    android.graphics.Bitmap im = android.graphics.Bitmap.createScaledBitmap(image, widthTmp, heightTmp, true);
    bitmaps.put(key, im);
  }

}
