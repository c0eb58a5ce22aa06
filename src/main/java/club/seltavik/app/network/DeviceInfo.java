/*
 * Reads device facts through the stored Context: the Android ID, a carrier code derived from the
 * SIM operator, and the app's version code.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;

/**
 * デバイス情報を取得・操作します。<br/>
 */
public class DeviceInfo {

  private Context context;
  private TelephonyManager telephonyManager;

  public DeviceInfo(Context sysContext) {
    setContext(sysContext);
    // Fetched once at construction, so a later setContext does not change the TelephonyManager
    // that getCarrierCode uses.
    telephonyManager = (TelephonyManager) getContext().getSystemService(Context.TELEPHONY_SERVICE);
  }

  /**
   * デバイス固有の Android IDを取得します。<br/>
   * @return String 本デバイスのAndroidIDを返します。<br>
   */
  public String getAndroidId() {
    return Settings.Secure.getString(getContext().getContentResolver(), Settings.Secure.ANDROID_ID);
  }

  /**
   * キャリアコードを取得します。<br/>
   * @return String 本端末の使用している回線によって０～３のキャリア種別を返します。<br/>
   */
  public String getCarrierCode() {
    String plmn = telephonyManager.getSimOperator();
    // getSimOperator returns the operator code as a string; each code listed below maps to a fixed
    // digit, and any other value, including an unrecognised operator, falls through to "0".
    switch (plmn) {
      case "44010":
        // ドコモ
        return "1";
      case "44020":
        // Softbank
        return "3";
      case "44050":
      case "44070":
        // au
        return "2";
    }
    return "0";
  }

  public Context getContext() {
    return context;
  }

  public String getPushToken() {
    return null;
  }

  /**
   * アプリバージョンコード.<br/>
   */
  public int getVersionCode() {
    // Returns 0 when getPackageInfo throws NameNotFoundException, after printing the stack trace.
    PackageManager packageManager = context.getPackageManager();
    int versionCode = 0;
    try {
      String packageName = context.getPackageName();
      PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
      versionCode = packageInfo.versionCode;
    } catch (PackageManager.NameNotFoundException e) {
      e.printStackTrace();
    }
    return  versionCode;
  }

  public void setContext(Context context) {
    this.context = context;
  }
}
