/*
 * Provides static helpers around maps parsed from JSON replies, plus age calculation, a default
 * avatar drawable and ListView height fitting. The sub-map getters read the nested map under a key
 * and copy its entries into a new top-level map. Some of them re-key it by Integer or sort it with
 * TreeMap. The nested values themselves are shared with the parsed response, not copied.
 */
package club.seltavik.app.network;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListAdapter;
import android.widget.ListView;

import club.seltavik.app.R;

import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

/**
 * データ配列・リスト形式を操作します。<br/>
 */
public class JsonUtils {

  /**
   * 年齢計算.<br/>
   */
  public static int calcAge(String birthY, String birthM, String birthD) {
    // Returns 0 if any part is empty; a non-numeric part throws NumberFormatException.
    if (birthY.length() != 0 && birthM.length() != 0 && birthD.length() != 0) {
      Calendar calendar = Calendar.getInstance();
      int Y = calendar.get(Calendar.YEAR);
      // Calendar months start at 0, so 1 is added to compare with the 1-based birthM.
      int M = calendar.get(Calendar.MONTH) + 1;
      int D = calendar.get(Calendar.DATE);
      int d = 0;
      // Subtracts one year while this year's birthday is still ahead. For example, a birth year 30
      // years back with birthM 12 and current month 6 gives 30 - 1 = 29.
      if (Integer.parseInt(birthM) > M || (Integer.parseInt(birthM) == M && Integer.parseInt(birthD) > D)) {
        d = 1;
      }
      return Y - Integer.parseInt(birthY) - d;
    }
    return 0;
  }

  /**
   * Returns the female drawable for gender "F" and the male one for any other value; avatarId must
   * still parse as an integer or the call throws NumberFormatException.
   */
  public static int getDefaultImage(String gender, String avatarId) {
    int imageId = R.drawable.profile_man_img1; // Male
    int avatarNumber = Integer.parseInt(avatarId);

    if (gender.equals("F")) {
      // Female
      imageId = R.drawable.profile_woman_img1;
    }

    return imageId;
  }

  /**
   * 多次元リストからIntegerをキーとする、サブリストを取得します.<br/>
   * @return Map データ配列を返します。<br/>
   */
  public static Map<Integer, Object> getIntKeyedSubMap(Map<String, Object> map, String key) {
    Map<Integer, Object> subMap = new HashMap<>();
    // A null map yields an empty map, but a missing key does not: subset is then null and entrySet
    // throws NullPointerException.
    if (map == null) {
      return subMap;
    }

    Map<String, Object> subset = (Map<String, Object>) map.get(key);
    Iterator<Map.Entry<String, Object>> iterator = subset.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> entry = iterator.next();
      // Every key must be a decimal integer string, such as "3" becoming 3; any other key throws
      // NumberFormatException.
      int intKey = Integer.parseInt(entry.getKey());
      Object obj = entry.getValue();
      subMap.put(intKey, obj);
    }

    // The TreeMap orders entries numerically, so key 10 comes after 2, unlike the string order of
    // the original keys.
    return new TreeMap<Integer, Object>(subMap);
  }

  /**
   * 文字列をキーとする多次元リストから、さらに多次元リストを取得します.<br/>
   * @return Map データ配列を返します。<br/>
   */
  public static Map<String, Object> getSubMap(Map<String, Object> map, String key) {
    Map<String, Object> subMap = new HashMap<>();
    if (map == null) {
      return subMap;
    }

    // The value under key must be a Map with String keys, or the cast fails when entries are read.
    Map<String, Object> subset = (Map<String, Object>) map.get(key);
    Iterator<Map.Entry<String, Object>> iterator = subset.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> entry = iterator.next();
      subMap.put(entry.getKey(), entry.getValue());
    }

    // Returned as a HashMap, so unlike getIntKeyedSubMap and getSubMapByIntKey its iteration order
    // is not defined.
    return subMap;
  }

  /**
   * 整数をキーとする多次元リストから、さらに多次元リストを取得します.<br/>
   * @return Map データ配列を返します。<br/>
   */
  public static Map<String, Object> getSubMapByIntKey(Map<Integer, Object> map, Integer key) {
    Map<String, Object> subMap = new HashMap<>();
    if (map == null) {
      return subMap;
    }

    Map<String, Object> subset = (Map<String, Object>) map.get(key);
    Iterator<Map.Entry<String, Object>> iterator = subset.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> entry = iterator.next();
      subMap.put(entry.getKey(), entry.getValue());
    }

    // Sorted by string key, so "10" comes before "2".
    return new TreeMap<String, Object>(subMap);
  }

  /**
   * 文字列をキーとする多次元リストから、対応する値が文字列の多次元リストをさらに取得します.<br/>
   * @return Map データ配列を返します。<br/>
   */
  public static Map<String, String> getStringSubMap(Map<String, Object> map, String key) {
    // map must be non-null, and every value under key must be a String, or the cast at put throws
    // ClassCastException.
    Map<String, Object> subset = (Map<String, Object>) map.get(key);
    Map<String, String> subMap = new HashMap<>();

    Iterator<Map.Entry<String, Object>> iterator = subset.entrySet().iterator();
    while (iterator.hasNext()) {
      Map.Entry<String, Object> entry = iterator.next();
      subMap.put(entry.getKey(), (String) entry.getValue());
    }

    return subMap;
  }

  /**
   * ListView の高さを調整します。<br/>
   */
  public static void fitListViewHeight(ListView listView) {
    ListAdapter adapter = listView.getAdapter();
    if (adapter == null) {
      // Adapter 設定前の場合は no-op.
      return;
    }

    // Starts from the vertical padding, adds each row's measured height, then the dividers, and
    // pins the ListView to the total. For example, 3 rows of 40 px with divider 2 and no padding
    // give 120 + 4 = 124.
    int height = listView.getPaddingTop() + listView.getPaddingBottom();
    int itemCnt = adapter.getCount();
    for (int i = 0; i < itemCnt; i++) {
      // A null convertView makes the adapter build a fresh row view just for measuring.
      View item = adapter.getView(i, null, listView);
      if (item instanceof ViewGroup) {
        item.setLayoutParams(new ViewGroup.LayoutParams(ListView.LayoutParams.WRAP_CONTENT, ListView.LayoutParams.WRAP_CONTENT));
      }
      // measure(0, 0) asks for UNSPECIFIED size in both directions, so each row reports its
      // natural height.
      item.measure(0, 0);
      height += item.getMeasuredHeight();
    }
    // Dividers sit only between rows, hence itemCnt - 1; Math.max keeps the term at 0 for an empty
    // adapter.
    height += (listView.getDividerHeight() * Math.max(0, itemCnt - 1));

    ViewGroup.LayoutParams params = listView.getLayoutParams();
    params.height = height;
    listView.setLayoutParams(params);
  }

}
