/*
 * Collects board search filters from two lists and then opens BoardListActivity with them as
 * intent extras. Each row of the item list opens a dialog that stores the picked index in a search
 * field. In the area list, choosing a prefecture posts a city setting, and the reply fills
 * cityNames and cityIds for the city row. currentOptions is shared state: each dialog sets it
 * before it opens, and getOptionText reads it when an entry is picked. onPause finishes the
 * activity, so choices last only while the screen is in front.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

public class BoardSearchActivity extends BaseActivity {

    /**
     * Each filter holds the index picked in its dialog, and 0 means no pick yet; searchCity
     * instead holds a city id from the server.
     */
    int searchSex = 0;
    int searchSalary = 0;
    int searchJob = 0;
    int searchType = 0;
    int searchHeight = 0;
    int searchPrefecture = 0;
    int searchCity = 0;
    int searchSort = 0;
    /**
     * cityNames and cityIds are parallel arrays that createCityCallback fills; cityIds stays null
     * until the first successful reply.
     */
    String[] cityNames;
    String[] cityIds;

    ListView itemListView;
    ListView areaListView;

    /**
     * The array shown by the most recently opened dialog, so an index passed to getOptionText must
     * come from that same dialog.
     */
    private String[] currentOptions;
    private Resources resources;

    /**
     * 選択アイテムのクリック
     */
    private void showOptionDialog(final AdapterView<?> parent, final View view, final int position, final long id) {
        // The row's label is captured here so the dialog callback can later show the chosen text
        // in it.
        final TextView label = view.findViewById(R.id.label_selected);
        // Positions 0 to 4 match the rows of board_search_items; any other position leaves
        // currentOptions as the previous dialog set it.
        switch (position) {
            case 0:
                currentOptions = resources.getStringArray(R.array.board_search_items_sex);
                break;
            case 1:
                currentOptions = resources.getStringArray(R.array.profile_salary_list);
                break;
            case 2:
                currentOptions = resources.getStringArray(R.array.profile_job_list);
                break;
            case 3:
                currentOptions = resources.getStringArray(R.array.profile_type_list);
                break;
            case 4:
                currentOptions = resources.getStringArray(R.array.profile_height_list);
                break;
        }
        new AlertDialog.Builder(this).setItems(currentOptions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                switch (position) {
                    case 0:
                        searchSex = which;
                        break;
                    case 1:
                        searchSalary = which;
                        break;
                    case 2:
                        searchJob = which;
                        break;
                    case 3:
                        searchType = which;
                        break;
                    case 4:
                        searchHeight = which;
                        break;
                }
                // Example: picking entry 2 in the salary dialog sets searchSalary to 2 and shows
                // profile_salary_list[2] on the row.
                label.setText(getOptionText(which));
            }
        }).show();
    }

    /**
     * エリア項目の選択結果
     */
    private void onOptionPicked(int position, TextView label, DialogInterface dialog, int which) {
        switch (position) {
            case 0:
                // searchPrefecture is an index into ken_list2. The same index is posted as the
                // city setting so the server returns that prefecture's cities. A city picked for
                // the previous prefecture no longer applies.
                searchPrefecture = which;
                searchCity = 0;
                saveCitySetting(which);
                break;
            case 1:
                // 市区町村がまだ読み込まれていない場合は何もしない
                if (cityIds != null && which < cityIds.length) {
                    // The id from the server is stored, not the list index: with cityIds
                    // {"13","27"}, picking entry 1 stores 27.
                    searchCity = Integer.parseInt(cityIds[which]);
                }
                break;
        }
        // Before any cities load, currentOptions is the one-entry prompt list, so the label shows
        // the prompt again.
        label.setText(getOptionText(which));
    }

    public void boardStartOnClick(View v) {
        Intent intent = new Intent(getApplicationContext(), BoardListActivity.class);
        // search_ken carries the prefecture list index, while search_city carries the server city
        // id.
        intent.putExtra("search_sex", searchSex);
        intent.putExtra("search_salary", searchSalary);
        intent.putExtra("search_job", searchJob);
        intent.putExtra("search_type", searchType);
        intent.putExtra("search_height", searchHeight);
        intent.putExtra("search_ken", searchPrefecture);
        intent.putExtra("search_city", searchCity);
        intent.putExtra("search_sort", searchSort);
        startActivity(intent);
        // finish() takes this screen off the back stack, so Back from the list does not return
        // here.
        finish();
    }

    /**
     * エリアリストのセットアップ
     */
    public void setupAreaList() {
        String[] options = resources.getStringArray(R.array.board_search_area);
        ArrayList<SelectItem> selectList = new ArrayList<>();
        // Every row starts with the same placeholder value, which the label shows until an option
        // is picked.
        for (int i = 0; i < options.length; i++) {
            SelectItem item = new SelectItem();
            item.label = options[i];
            item.value = "指定しない";
            selectList.add(i, item);
        }
        SelectAdapter adapter = new SelectAdapter(getApplicationContext(), R.layout.list_select_row, selectList);
        areaListView.setAdapter(adapter);
        JsonUtils.fitListViewHeight(areaListView);
        areaListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, final int position, long id) {
                final TextView label = view.findViewById(R.id.label_selected);
                // Row 0 lists the prefectures and row 1 lists the loaded cities; other rows open
                // no dialog.
                switch (position) {
                    case 0:
                        currentOptions = resources.getStringArray(R.array.ken_list2);
                        break;
                    case 1:
                        // Until a reply arrives, this is the single prompt entry set in onCreate.
                        currentOptions = cityNames;
                        break;
                    default:
                        return;
                }
                showCityDialog(position, label);
            }
        });
    }

    /**
     * 選択リストのセットアップ
     */
    public void setupItemList() {
        String[] options = resources.getStringArray(R.array.board_search_items);
        ArrayList<SelectItem> selectList = new ArrayList<>();
        for (int i = 0; i < options.length; i++) {
            SelectItem item = new SelectItem();
            item.label = options[i];
            item.value = "指定しない";
            selectList.add(i, item);
        }
        SelectAdapter adapter = new SelectAdapter(getApplicationContext(), R.layout.list_select_row, selectList);
        itemListView.setAdapter(adapter);
        JsonUtils.fitListViewHeight(itemListView);
        // Each tap goes to showOptionDialog, which chooses the option array from the tapped row's
        // position.
        itemListView.setOnItemClickListener((parent, view, position, id) -> showOptionDialog(parent, view, position, id));
    }

    /**
     * 項目のテキストを返す
     */
    public String getOptionText(int which) {
        // Throws ArrayIndexOutOfBoundsException if which is not valid for the current array.
        return currentOptions[which];
    }

    /**
     * 作成
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_search);
        super.initParams();
        super.initNavigation(true, "BoardSearchActivity");
        resources = this.getResources();
        itemListView = findViewById(R.id.listView1);
        areaListView = findViewById(R.id.listView2);
        // Gives the city dialog one entry to show before any prefecture has been picked.
        cityNames = new String[]{"県を選択して下さい"};
        setupItemList();
        setupAreaList();
    }

    @Override
    public void onPause() {
        super.onPause();
        finish();
    }

    /**
     * サイト設定変更のリクエスト
     */
    public void saveCitySetting(int which) {
        // setting_id is the prefecture index; createCityCallback handles the reply asynchronously.
        Map<String, String> params = getAuthParams();
        params.put("tag", "city");
        params.put("setting_id", String.valueOf(which));
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);
        task.setPath("/app/api_site_setting.php");
        task.setCallback(createCityCallback());
        task.start();
    }

    /**
     * エリア項目の選択ダイアログ
     */
    public void showCityDialog(int position, TextView label) {
        // The lambda passes the row position and its label through, so onOptionPicked knows which
        // field to update.
        new AlertDialog.Builder(this)
                .setItems(currentOptions, (dialog, which) -> onOptionPicked(position, label, dialog, which))
                .show();
    }

    /**
     * Builds the handler for the city-setting reply: on success it turns the data map into city
     * names and ids, and on failure it opens the error screen.
     */
    public ApiCallback createCityCallback() {
        return new ApiCallback() {
            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onStart() {
            }

            @Override
            public void onResponse(String responseBody) {
                dismissProgress();
                Map<String, Object> response = new JsonParser().parseResponse(responseBody);
                // Unboxing throws if connection_result is missing or is not a Boolean.
                boolean result = (boolean) response.get("connection_result");
                if (!result) {
                    new ErrorHandler(getApplicationContext()).startErrorActivity(response);
                } else {
                    Map<Integer, Object> results = JsonUtils.getIntKeyedSubMap(response, "data");
                    String[] cityNames = new String[results.size()];
                    String[] cityIds = new String[results.size()];
                    // i keeps names and ids at the same position, and entries follow the map's
                    // iteration order.
                    int i = 0;
                    for (Map.Entry<Integer, Object> entry : results.entrySet()) {
                        Map<String, Object> city = JsonUtils.getSubMapByIntKey(results, entry.getKey());
                        cityNames[i] = (String) city.get("city_name");
                        cityIds[i] = (String) city.get("id");
                        i++;
                    }
                    // Both fields are replaced only after the whole reply is parsed, so the two
                    // arrays always have the same length.
                    BoardSearchActivity.this.cityIds = cityIds;
                    BoardSearchActivity.this.cityNames = cityNames;
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }
        };
    }
}
