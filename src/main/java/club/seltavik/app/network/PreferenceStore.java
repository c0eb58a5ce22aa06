/*
 * Keeps the app's user, settings and profile values in one private SharedPreferences file and
 * hands them out as string maps. The constructor reads every stored entry, fills defaults for
 * missing ones, and adds device details from DeviceInfo into a cached snapshot. getAuthParams
 * builds request parameters from that snapshot by passing the stored id and password through
 * Encryptor.decrypt with the stored key. savePreferences writes back only the entries its argument
 * holds, encrypting ids and password. It leaves the snapshot untouched, so saved values appear
 * only in a later instance.
 */
package club.seltavik.app.network;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

public class PreferenceStore {

    private Context context;
    /**
     * Snapshot taken once at construction; nothing here reloads it after a save.
     */
    private Map<String,String> values;

    /**
     * Reads preferences right away, so the context must be usable at construction time.
     */
    public PreferenceStore(Context context){
        this.context = context;
        loadValues();
    }

    /**
     * Fills a local map and assigns it at the end, so values is only set once every entry is
     * present.
     */
    private void loadValues() {
        Map<String, String> tmpValues = new HashMap<>();

        SharedPreferences pref = context.getSharedPreferences("club.seltavik.app", Context.MODE_PRIVATE);

        //ここでプリファレンスからデータが取れなかったらデフォルト値を表示する

        //ユーザープリファレンス
        tmpValues.put("id", pref.getString("user_id", "0"));
        // Holds whatever savePreferences stored, which is the Encryptor.encrypt output, not plain
        // text.
        tmpValues.put("password", pref.getString("password", "0000"));

        //暗号化用キー
        tmpValues.put("key", pref.getString("key", "0000"));

        //端末情報
        DeviceInfo info = new DeviceInfo(this.context);
        // These four come from DeviceInfo on every load and are never written by savePreferences.
        tmpValues.put("version_code", String.valueOf(info.getVersionCode()));
        tmpValues.put("android_id", info.getAndroidId());
        tmpValues.put("device_id", info.getPushToken());
        tmpValues.put("carrier", info.getCarrierCode());

        //設定関係
        tmpValues.put("invitation_code", pref.getString("invitation_code", "0000"));
        tmpValues.put("setting_random_denial", pref.getString("setting_random_denial", "0"));
        tmpValues.put("setting_board", pref.getString("setting_board", "1"));

        //アカウント譲渡
        tmpValues.put("account_takeover", pref.getString("account_takeover", "0"));

        //プロフィール情報
        tmpValues.put("profile_name", pref.getString("profile_name", ""));
        tmpValues.put("profile_board", pref.getString("profile_board", "1"));
        tmpValues.put("profile_sex", pref.getString("profile_sex", "1"));
        tmpValues.put("profile_job", pref.getString("profile_job", "0"));
        tmpValues.put("profile_type", pref.getString("profile_type", "0"));
        tmpValues.put("profile_height", pref.getString("profile_height", "0"));
        tmpValues.put("profile_salary", pref.getString("profile_salary", "0"));
        tmpValues.put("profile_birthday", pref.getString("profile_birthday", "1970-01-01"));
        tmpValues.put("profile_ken", pref.getString("profile_ken", "00"));
        tmpValues.put("profile_city", pref.getString("profile_city", "00000"));
        tmpValues.put("profile_avatar", pref.getString("profile_avatar", "00000"));

        this.values = tmpValues;

    }

    /**
     * The key is sent as stored, while id and password go through Encryptor.decrypt with that same
     * key. os and site_id are fixed strings added to every call.
     */
    public Map<String,String> getAuthParams(){

        String key = values.get("key");
        String id = values.get("id");

        Map<String, String> params = new HashMap<>();

        params.put("id", Encryptor.decrypt(key, id));
        params.put("password",Encryptor.decrypt(key, values.get("password")));
        params.put("key",key);
        params.put("os", "1");
        params.put("site_id","2");
        return params;
    }

    /**
     * Returns the internal map itself, so a caller's edits change what getAuthParams later reads.
     */
    public Map<String, String> getValues() {
        return values;
    }

    /**
     * Input names differ from stored names for several entries, e.g. profile_sex_code is saved as
     * profile_sex. The result is true in every case.
     */
    public boolean savePreferences(Map<String,String> values){

        boolean success = true;

        SharedPreferences pref = context.getSharedPreferences("club.seltavik.app", Context.MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();

        // Like every other value the key is written only when the map holds it; it encrypts the ids below.
        String key = values.get("key");
        if (values.containsKey("key"))editor.putString("key",key);

        if (values.containsKey("invitation_code"))editor.putString("invitation_code",values.get("invitation_code"));
        if (values.containsKey("setting_random_denial"))editor.putString("setting_random_denial",values.get("setting_random_denial"));
        if (values.containsKey("setting_board"))editor.putString("setting_board",values.get("setting_board"));
        // new_id, profile_id and takeover_id all target user_id, and the editor keeps the last
        // put. A map holding both new_id and takeover_id therefore stores the encrypted
        // takeover_id.
        if (values.containsKey("new_id"))editor.putString("user_id",Encryptor.encrypt(key,values.get("new_id")));
        if (values.containsKey("profile_id"))editor.putString("user_id",Encryptor.encrypt(key,values.get("profile_id")));
        if (values.containsKey("takeover_id"))editor.putString("user_id",Encryptor.encrypt(key,values.get("takeover_id")));
        if (values.containsKey("password"))editor.putString("password",Encryptor.encrypt(key,values.get("password")));
        if (values.containsKey("account_takeover"))editor.putString("account_takeover",values.get("account_takeover"));
        if (values.containsKey("profile_name"))editor.putString("profile_name",values.get("profile_name"));
        if (values.containsKey("profile_board"))editor.putString("profile_board",values.get("profile_board"));
        if (values.containsKey("profile_ken"))editor.putString("profile_ken",values.get("profile_ken"));
        if (values.containsKey("profile_city"))editor.putString("profile_city",values.get("profile_city"));
        if (values.containsKey("profile_sex_code"))editor.putString("profile_sex",values.get("profile_sex_code"));
        if (values.containsKey("profile_job_code"))editor.putString("profile_job",values.get("profile_job_code"));
        if (values.containsKey("profile_type_code"))editor.putString("profile_type",values.get("profile_type_code"));
        if (values.containsKey("profile_height_code"))editor.putString("profile_height",values.get("profile_height_code"));
        if (values.containsKey("profile_salary_code"))editor.putString("profile_salary",values.get("profile_salary_code"));
        if (values.containsKey("profile_avatar_code"))editor.putString("profile_avatar",values.get("profile_avatar_code"));

        // A birthday given as the text "null" is skipped. The earlier stored date, or the
        // "1970-01-01" default on load, stays.
        if (values.containsKey("profile_birthday") && !values.get("profile_birthday").equals("null"))editor.putString("profile_birthday",values.get("profile_birthday"));

        // apply queues the write asynchronously and does not update the values snapshot.
        editor.apply();
        return success;
    }
}
