/*
 * Runs the startup sequence. onCreate requests an FCM token asynchronously, stops with a toast
 * when offline, then tries to start an su process. If starting it throws, requestLogin sends
 * encrypted credentials to the login API; if it starts, a dialog says the device cannot be used.
 * saveFcmToken and requestLogin use the same private preferences file and key, so a token reaches
 * the login only after the token callback has stored it. The login callback routes to
 * NoticeActivity for forced notices or required updates, to RegistActivity when no user exists, or
 * to TopActivity after saving the returned data.
 */
package club.seltavik.app;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.Window;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.Encryptor;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.PreferenceStore;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.messaging.FirebaseMessaging;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

/**
* 起動時のログイン処理を行うActivity
*
*/
public class MainActivity extends BaseActivity {
    // ユーザセッション管理クラス
    private PreferenceStore userSession;
    // FCMトークン
    private String fcmToken;

    /**
    * ログインAPI接続
    *
    */
    private void requestLogin() {
        // ユーザー情報取得
        userSession = new PreferenceStore(getApplicationContext());
        // The stored user values are only a source here; the request sends a separate map built
        // below, not this one.
        Map<String, String> params = userSession.getValues();
        // ログインAPIでFCMトークンを送る
        if (fcmToken != null && !fcmToken.isEmpty()) {
            params.put("gcm_reg_id", fcmToken);
        }
        // When the field is empty, the token stored by saveFcmToken is read with "" as default; if
        // getToken has not completed yet, push is sent as an encryption of "".
        if (fcmToken == null || fcmToken.isEmpty()) {
            String key = "club.seltavik.app";
            String name = "FCMToken";
            SharedPreferences pref = getSharedPreferences(key, MODE_PRIVATE);
            fcmToken = pref.getString(name, "");
        }
        // プッシュ通知トークン
        String push = fcmToken;
        // ログイン時に必要なユーザ情報
        String id = params.get("id");
        String password = params.get("password");

        // 暗号化
        String apiKey = params.get("key");
        // Only these fields are sent: push, device_id, android_id, id and password are encrypted
        // with the stored key, while key, version_code and the fixed os and site_id values go as
        // plain text.
        Map<String, String> requestParams = new HashMap<>();
        requestParams.put("push", Encryptor.encrypt(apiKey, push));
        requestParams.put("device_id", Encryptor.encrypt(apiKey, params.get("device_id")));
        requestParams.put("android_id", Encryptor.encrypt(apiKey, params.get("android_id")));
        requestParams.put("id", Encryptor.encrypt(apiKey, id));
        requestParams.put("password", Encryptor.encrypt(apiKey, password));
        requestParams.put("os", "1");
        requestParams.put("site_id", "2");
        requestParams.put("key", apiKey);
        requestParams.put("version_code", params.get("version_code"));

        // 設定
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(requestParams);
        apiRequest.setPath("/app/api_login.php");
        apiRequest.setCallback(createLoginCallback());
        apiRequest.start();
    }

    /**
    * FCMトークン保存処理
    *
    * @param task FirebaseMessaging.getToken() の結果
    */
    private void saveFcmToken(Task<String> task) {
        // A failed token fetch returns without writing, so any previously stored token stays in
        // place.
        if (!task.isSuccessful()) {
            return;
        }
        // fcmToken取得
        String token = task.getResult();
        String key = "club.seltavik.app";
        String name = "FCMToken";
        SharedPreferences pref = getSharedPreferences(key, MODE_PRIVATE);
        SharedPreferences.Editor editor = pref.edit();
        editor.putString(name, token);
        // apply() writes asynchronously, so a login that reads the preference immediately
        // afterwards may still see the old value.
        editor.apply();
    }

    /**
    * Root未検出時：ログインへ進む
    */
    private void onRootCheckFailed() {
        // This is the path taken when the su process cannot be started, and it is the only path in
        // onCreate that leads to login.
        requestLogin();
    }

    /**
    * ログインAPIのコールバック
    *
    */
    public ApiCallback createLoginCallback() {
        return new ApiCallback() {
            @Override
            public void onStart() {}

            @Override
            public void onError() {}

            @Override
            public void onResponse(String jsonStr) {
                JsonParser jsonParser = new JsonParser();
                Map<String, Object> jsonDataMap = jsonParser.parseResponse(jsonStr);
                // A false connection_result opens the error page before any routing happens.
                if(!(Boolean)jsonDataMap.get("connection_result")){
                    openErrorPage();
                    return;
                }

                Map<String, String> dataMap = JsonUtils.getStringSubMap(jsonDataMap, "data");
                String forceNotifi = dataMap.get("force_notifi");
                String userNone = dataMap.get("user_none");

                // 強制お知らせチェック
                if ((forceNotifi != null) && forceNotifi.equals("1")) {
                    String force_type = dataMap.get("force_type");
                    if (!force_type.equals("1")) {
                        Intent intentNotice = new Intent(MainActivity.this, NoticeActivity.class);
                        intentNotice.putExtra("type", force_type);
                        startActivity(intentNotice);
                        finish();
                        return;
                    } else {
                        PackageManager pacMan;
                        PackageInfo pacInfo = null;
                        pacMan = getPackageManager();
                        try {
                            pacInfo = pacMan.getPackageInfo(getPackageName(), PackageManager.GET_META_DATA);
                        } catch (PackageManager.NameNotFoundException e) {
                            e.printStackTrace();
                        }
                        // バージョンチェック
                        Integer versionCode = Integer.parseInt(dataMap.get("version_code"));
                        if (pacInfo.versionCode < versionCode) {
                            // バージョンアップが必要
                            Intent intentNotice = new Intent(MainActivity.this, NoticeActivity.class);
                            intentNotice.putExtra("type", force_type);
                            startActivity(intentNotice);
                            // finish() removes this startup screen, so going back from the notice
                            // does not return here.
                            finish();
                            return;
                        }
                    }
                }

                // user_none "1" sends the user to registration without saving anything; any other
                // value treats the user as registered.
                if (userNone.equals("1")) {
                    // ユーザー登録なし
                    Intent intent = new Intent(MainActivity.this, RegistActivity.class);
                    startActivity(intent);
                    finish();
                } else {
                    // ユーザー登録済み
                    boolean res = userSession.savePreferences(dataMap);
                    if (!res) {
                        openErrorPage();
                        return;
                    }
                    Intent intent = new Intent(MainActivity.this, TopActivity.class);
                    startActivity(intent);
                    finish();
                }
            }

            @Override
            public void onProgress(Integer... progress) {}

        };
    }

    /**
    * 初期化処理
    *
    * @see android.app.Activity#onCreate(android.os.Bundle)
    */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // タイトルメニューを非表示
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // レイアウト
        setContentView(R.layout.activity_main);

        // FCMトークン取得
        FirebaseApp.initializeApp(this);
        FirebaseMessaging firebaseMessaging = FirebaseMessaging.getInstance();
        // The listener runs later, and onCreate continues to the network and su checks without
        // waiting for the token.
        firebaseMessaging.getToken().addOnCompleteListener(task -> saveFcmToken(task));

        /* ネットワークチェック：エラー */
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        // When offline, onCreate returns after the toast, so neither the su check nor the login
        // runs.
        if (!apiRequest.isOnline()) {
            ErrorHandler errorHandler = new ErrorHandler(this);
            errorHandler.showToast(R.string.error_net_001);
            return;
        }

        // Rootチェック
        try {
            // Rootコマンド
            String command = "su";
            // Only whether start() throws matters; the process is destroyed and its stream closed
            // straight away without reading output.
            ProcessBuilder processBuilder = new ProcessBuilder(command);
            // エラー出力を標準出力にまとめる
            processBuilder.redirectErrorStream(true);
            Process process = processBuilder.start();
            InputStream inputStream = process.getInputStream();
            process.destroy();
            inputStream.close();
        } catch (IOException e) {
            // Both catch blocks do the same thing, so any exception from starting su leads to
            // login.
            onRootCheckFailed();
            return;
        } catch (Exception e) {
            onRootCheckFailed();
            return;
        }

        // Root端末：利用不可のお知らせ表示
        showMessageDialog("重要なお知らせ。", "お使いの端末はご利用できません。");
    }

}
