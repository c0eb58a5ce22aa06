/*
 * Shows a notice text supplied by the server. onCreate reads the type extra, which MainActivity
 * sets from force_type, and posts it with a fixed site_id and tag to the site setting API. The
 * callback writes data.detail into the TextView, so the view is looked up before the request
 * starts.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.HashMap;
import java.util.Map;

/**
* お知らせ表示画面のActivity
*
*/
public class NoticeActivity extends BaseActivity {
    /** お知らせ内容表示TextView */
    private TextView detailText;

    /**
    * Backボタン
    *
    */
    public void clickBack(View view) {
        // Only finishes the screen; no result is set for the caller.
        finish();
    }

    /**
    * お知らせ取得APIのコールバック
    *
    * data
    * detail   = [お知らせ内容表示]
    *
    */
    public ApiCallback createNoticeCallback() {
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
                // A "700" response passes this check even when the connection failed, and the data
                // section is then read as usual.
                if(!(Boolean)jsonDataMap.get("connection_result") && !jsonDataMap.get("request_responce").equals("700")){
                    openErrorPage();
                    return;
                }

                // サーバーから返されたデータ
                Map<String, String> dataMap = JsonUtils.getStringSubMap(jsonDataMap, "data");
                // 戻り値:お知らせ内容
                String detail = dataMap.get("detail");
                // The returned detail replaces whatever the TextView held.
                detailText.setText(detail);

            }

            @Override
            public void onProgress(Integer... progress) {}

        };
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
        setContentView(R.layout.activity_notice);

        Intent intent = getIntent();
        // The type extra is passed to the request as it is, including null when the intent has no
        // such extra.
        String type = intent.getStringExtra("type");

        /* お知らせ内容 */
        detailText = findViewById(R.id.text_view);

        // 新しいお知らせを取得してくる
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        // This screen builds its own params instead of calling getAuthParams(), sending only site_id,
        // tag and type.
        Map<String, String> params = new HashMap<String, String>();
        params.put("site_id", "2");
        params.put("tag", "notifi");
        params.put("type", type);
        apiRequest.setParams(params);
        apiRequest.setPath("/app/api_site_setting.php");
        apiRequest.setCallback(createNoticeCallback());
        apiRequest.start();

    }

}
