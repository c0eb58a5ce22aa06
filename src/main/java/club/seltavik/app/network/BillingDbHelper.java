/*
 * Keeps a local SQLite record of purchases in a single table, billing_history_t, looked up by
 * orderId. saveBillingRecord inserts a row only when getBillingRecord finds an empty status for
 * the order. updateBillingStatus later changes that status, and getRecordsByStatus lists orders in
 * a given status. The write methods open the database, wrap their change in an explicit
 * BEGIN/COMMIT and close it afterwards.
 */
package club.seltavik.app.network;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;

public class BillingDbHelper extends SQLiteOpenHelper {

  private final static String DB_NAME = "app.billing.db";
  /**
   * Changing VERSION makes SQLiteOpenHelper call onUpgrade, which leaves the existing table as it
   * is.
   */
  private final static int VERSION = 1;
  private SQLiteDatabase database;

  public BillingDbHelper(final Context context) {
    super(context, DB_NAME, null, VERSION);
  }

  /**
   * Returns a map whose sku, status and token keys are always present, each "" when no row
   * matches; saveBillingRecord relies on this to detect an unknown order.
   */
  public HashMap getBillingRecord(String orderId) {
    this.database = getWritableDatabase();
    String sku = "";
    String status = "";
    String token = "";

    // orderId is passed as a bound selection argument, not spliced into the SQL text.
    Cursor c = database.query("billing_history_t", new String[]{"status", "sku", "token"}, "orderId=?", new String[]{orderId}, null, null, null);
    if (c.moveToFirst()) {
      for (int i = 0; i < c.getCount(); i++) {
        status = c.getString(0);
        sku = c.getString(1);
        token = c.getString(2);
      }
    }
    c.close();
    this.database.close();
    HashMap<String, String> data = new HashMap<>();
    data.put("sku", sku);
    data.put("status", status);
    data.put("token", token);
    return data;
  }

  /**
   * Each matching row becomes a map with orderId, status and sku; the list is empty when no row
   * matches.
   */
  public ArrayList getRecordsByStatus(String status) {
    this.database = getWritableDatabase();
    Cursor c = database.query("billing_history_t", new String[]{"orderId", "status", "sku"}, "status=?", new String[]{status}, null, null, null);
    ArrayList<HashMap> datas = new ArrayList<>();
    if (c.moveToFirst()) {
      for (int i = 0; i < c.getCount(); i++) {
        String oId = c.getString(0);
        String state = c.getString(1);
        String sku = c.getString(2);

        // 取得したレコードをリストに追加
        HashMap<String, String> data = new HashMap<>();
        data.put("orderId", oId);
        data.put("status", state);
        data.put("sku", sku);
        datas.add(data);
        c.moveToNext();
      }
    }
    return datas;
  }

  public void saveBillingRecord(String sku, String orderId, String token, String status) {
    // 存在チェック
    HashMap data = getBillingRecord(orderId);
    String storedStatus = (String) data.get("status");
    if (!storedStatus.equals("")) {
      return;
    }

    try {
      this.database = getWritableDatabase();
      // On any exception the catch issues ROLLBACK; when the rollback itself succeeds, the close
      // after the try still runs.
      database.execSQL("BEGIN TRANSACTION");

      ContentValues values = new ContentValues();
      // Concatenating "" turns a null argument into the text "null" in these three columns, while
      // status is stored as given.
      values.put("orderId", orderId + "");
      values.put("sku", sku + "");
      values.put("status", status);
      values.put("token", token + "");

      database.insert("billing_history_t", null, values);

      database.execSQL("COMMIT TRANSACTION");
    } catch (Exception e) {
      database.execSQL("ROLLBACK TRANSACTION");
    }
    this.database.close();
  }

  public void updateBillingStatus(String orderId, String status) {
    try {
      this.database = getWritableDatabase();
      database.execSQL("BEGIN TRANSACTION");

      ContentValues values = new ContentValues();
      values.put("status", status);
      // Changes every row with this orderId and adds none when no row matches.
      database.update("billing_history_t", values, "orderId = ?", new String[] {orderId});

      database.execSQL("COMMIT TRANSACTION");
    } catch (Exception e) {
      database.execSQL("ROLLBACK TRANSACTION");
    }
    this.database.close();
  }

  @Override
  public void onCreate(SQLiteDatabase db) {
    String createTable = "CREATE TABLE billing_history_t (";
    // SQLite fills created_at with local time at insert; no code shown writes it.
    createTable += "id INTEGER PRIMARY KEY, orderId TEXT, sku TEXT, status TEXT, token TEXT, created_at TEXT DEFAULT (DATETIME('now', 'localtime'))";
    createTable += ")";
    db.execSQL(createTable);
  }

  @Override
  public void onUpgrade(SQLiteDatabase db, int oldVer, int currentVer) {}
}
