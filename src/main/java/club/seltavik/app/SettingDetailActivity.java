/*
 * Shows one title and body text fetched from the site-setting endpoint, chosen by the tag and id
 * extras of the launching intent. onCreate sends the request at once, and the callback fills the
 * two text views when the response arrives.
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

import java.util.Map;

public class SettingDetailActivity extends BaseActivity {

    private TextView titleView;
    private TextView detailView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_detail);
        super.initParams();

        titleView = findViewById(R.id.setting_title);
        detailView = findViewById(R.id.setting_detail);

        Intent intent = getIntent();
        String tag = intent.getStringExtra("tag");
        String settingId = intent.getStringExtra("id");

        // The extras are added to the map returned by getAuthParams, so the request carries the
        // auth values together with setting_id and tag.
        Map<String, String> params = getAuthParams();
        // The extras are sent as setting_id and tag together with whatever getAuthParams returns.
        params.put("setting_id", settingId);
        params.put("tag", tag);

        ApiRequestTask api = new ApiRequestTask(getApplicationContext());
        api.setMethod("POST");
        api.setParams(params);
        api.setPath("/app/api_site_setting.php");
        api.setCallback(createDetailCallback());
        api.start();
    }

    public void clickBack(View v) {
        this.finish();
    }

    public ApiCallback createDetailCallback() {
        return new ApiCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onProgress(Integer... values) { }

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String response) {
                dismissProgress();

                JsonParser parser = new JsonParser();
                Map<String, Object> responseMap = parser.parseResponse(response);
                // The error page opens only when the connection failed and request_responce is not
                // "700". With a "700" code, or any successful connection, the data map is still
                // read and shown.
                if (!(Boolean) responseMap.get("connection_result") && !responseMap.get("request_responce").equals("700")) {
                    openErrorPage();
                    return;
                }

                // Only the title and detail keys of the data sub-map are used.
                Map<String, String> map = JsonUtils.getStringSubMap(responseMap, "data");
                titleView.setText(map.get("title"));
                detailView.setText(map.get("detail"));
            }
        };
    }
}
