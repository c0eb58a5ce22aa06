/*
 * Lists help topics fetched from the site-setting endpoint with tag help and opens the chosen
 * topic in SettingDetailActivity. loadHelpList sends the request from onCreate. The callback turns
 * each entry of the integer-keyed data map into a SelectItem holding the title as label and the id
 * as code, binds the items to the list and wires clicks. The click handler reads the code back
 * from the adapter and passes it as the id extra, which SettingDetailActivity sends as setting_id.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

public class SettingHelpActivity extends BaseActivity {

    private ListView listView;
    /**
     * Items are appended here by the callback; this class never clears the list.
     */
    private ArrayList<SelectItem> helpItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);

        super.initParams();
        super.initNavigation(true, "SettingHelpActivity");

        listView = findViewById(R.id.listView1);
        TextView title = findViewById(R.id.setting_title);
        title.setText(R.string.help);

        loadHelpList(); // fetch from API
    }

    public void loadHelpList() {
        Map<String, String> params = getAuthParams();

        params.put("tag", "help");

        ApiRequestTask api = new ApiRequestTask(getApplicationContext());
        api.setMethod("POST");
        api.setParams(params);
        api.setPath("/app/api_site_setting.php");
        api.setCallback(createHelpCallback());
        api.start();
    }

    public ApiCallback createHelpCallback() {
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

                // Uses the same "700" rule as the detail screen, but a failure is handed to
                // ErrorHandler with the whole response map instead of openErrorPage.
                if (!(Boolean) responseMap.get("connection_result")) {

                    if(!responseMap.get("request_responce").equals("700")) {
                        ErrorHandler errorHandler = new ErrorHandler(getApplicationContext());
                        errorHandler.startErrorActivity(responseMap);
                        return;
                    }

                }

                // Rows appear in the order entrySet yields the entries.
                Map<Integer, Object> map = JsonUtils.getIntKeyedSubMap(responseMap, "data");
                int i = 0;
                for (Map.Entry<Integer, Object> entry : map.entrySet()) {
                    SelectItem item = new SelectItem();
                    // Each value is cast unchecked to a string map and must contain title and id
                    // keys.
                    Map<String, String> obj = (Map<String, String>) map.get(entry.getKey());
                    item.label = obj.get("title");
                    item.code = obj.get("id");
                    // With i counting up from 0 on an empty list, add(i, item) appends in
                    // iteration order.
                    helpItems.add(i, item);
                    i++;
                }

                // This local view and the listView field are both looked up by R.id.listView1, so
                // sizing the field's list affects the list just given its adapter.
                ListView listView = findViewById(R.id.listView1);
                listView.setAdapter(new SelectAdapter(getApplicationContext(), R.layout.list_select_row, helpItems));
                JsonUtils.fitListViewHeight(SettingHelpActivity.this.listView);
                listView.setOnItemClickListener((parent, view, position, id) -> onHelpItemClick(parent, view, position, id));
            }
        };
    }

    private void onHelpItemClick(AdapterView<?> parent, View view, int position, long id){
        ListView l = (ListView)parent;
        // The adapter returns the same SelectItem built in the callback, so its code is the help
        // entry's id.
        SelectItem item = (SelectItem) l.getItemAtPosition(position);
        Intent intent = new Intent(this.getApplicationContext(), SettingDetailActivity.class);
        intent.putExtra("tag", "help");
        intent.putExtra("id", item.code);

        startActivity(intent);
    }
}
