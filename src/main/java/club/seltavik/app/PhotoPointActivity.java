/*
 * Shows a photo only after a point check. onCreate stores api_key and check_type, then
 * requestPointCheck posts them with the auth parameters and keeps the map in requestParams. On
 * success the callback reuses that same map for the ParamBitmapTask download, so the photo request
 * also carries check_type. A "700" response opens the gold dialog instead, and both back paths
 * return RESULT_OK.
 */
package club.seltavik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.ParamBitmapTask;

import java.util.Map;

/**
 * 写真画像画面のActivity
 *
 */
public class PhotoPointActivity extends BaseActivity {
    /** 写真画像ImageView */
    private ImageView photoView;
    /** ローディングProgressBar */
    private ProgressBar progressBar;

    /** APIキー */
    private String apiKey;
    /** チェック種別 */
    private String checkType;

    /**
     * Backボタンを押下
     *
     */
    private void onBackClick(View v) {
        // RESULT_OK with an empty intent is returned whether or not the photo was shown.
        setResult(Activity.RESULT_OK, new Intent());
        finish();
    }

    /**
     * 戻るボタンの設定
     *
     * @see club.seltavik.app.PhotoActivity#setupBackButton()
     */
    @Override
    public void setupBackButton() {
        // 戻るボタン
        LinearLayout backButton = findViewById(R.id.header_menu_back);
        // A layout without the header back view leaves the button unset.
        if (backButton == null) {
            return;
        }
        backButton.setOnClickListener(v -> onBackClick(v));
    }

    /**
     * 画像表示前チェック・画像取得で使うリクエストパラメータ
     *
     */
    Map<String, String> requestParams;
    /**
     * ポイントチェック
     *
     */
    public void requestPointCheck() {
        // Each call replaces the map, and the download later uses whichever map was stored last.
        requestParams = getAuthParams();
        requestParams.put("api_key", apiKey);
        requestParams.put("check_type", checkType);

        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(requestParams);
        apiRequest.setPath("/app/api_point_check.php");
        apiRequest.setCallback(createPointCheckCallback());
        apiRequest.start();
    }

    /**
     * 初期処理
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // レイアウト
        setContentView(R.layout.activity_photo);

        // initParams runs before requestPointCheck calls getAuthParams().
        super.initParams();
        // The back button is wired before the intent extras are read and the check starts.
        setupBackButton();

        Intent intent = getIntent();
        apiKey = intent.getStringExtra("api_key");
        checkType = intent.getStringExtra("check_type");

        photoView = findViewById(R.id.photo);
        progressBar = findViewById(R.id.progress_icon);

        // The check starts after photoView and progressBar are assigned, because the callback
        // hands both to the download task.
        requestPointCheck();
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            setResult(Activity.RESULT_OK, new Intent());
            finish();
            // The back key finishes with RESULT_OK and returns false without calling super.
            return false;
        }
        return super.onKeyDown(keyCode, event);
    }

    public ApiCallback createPointCheckCallback() {
        return new ApiCallback() {
            @Override
            public void onStart() { showProgress(); }

            @Override
            public void onError() { dismissProgress(); }

            @Override
            public void onResponse(String jsonStr) {
                dismissProgress();

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> jsonDataMap = jsonParser.parseResponse(jsonStr);
                // The error page opens only when the connection failed and the code is not "700";
                // a "700" response continues to the gold dialog.
                if(!(Boolean)jsonDataMap.get("connection_result") && !jsonDataMap.get("request_responce").equals("700")){
                    openErrorPage();
                    return;
                }

                if (jsonDataMap.get("request_responce").equals("700")) {
                    // 所持ポイントがない
                    showSettingGoldDialog();
                } else {
                    // AsyncTaskの開始:画像表示
                    ParamBitmapTask downloader = new ParamBitmapTask(photoView, progressBar, getApplicationContext(), requestParams);
                    // URL渡せ
                    downloader.execute("https://service.example/app/api_photo.php");
                }
            }

            @Override
            public void onProgress(Integer... progress) {}

        };
    }

}
