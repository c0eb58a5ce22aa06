/*
 * Builds the settings screen from three lists. Each list is filled from a string-array resource,
 * and row clicks open another activity chosen only by the row's position. onCreate must call
 * initParams before reading account_takeover from apiParams. takeoverOptions must be loaded before
 * setupCategory2 uses it to fill a row value. Because routing is by position, reordering a
 * resource array changes which screen each row opens.
 */
package club.seltavik.app;

import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import club.seltavik.app.adapter.SettingAdapter;
import club.seltavik.app.adapter.SettingItem;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;

public class SettingActivity extends BaseActivity {

    private Resources resources;

    String[] takeoverOptions;
    /**
     * Parsed from the account_takeover string in apiParams. A non-numeric value throws
     * NumberFormatException, and an index past takeoverOptions throws when setupCategory2 reads
     * it.
     */
    private int takeoverIndex;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting);

        super.initParams();
        super.initNavigation(false, "SettingActivity");

        resources = getResources();

        // For example, an account_takeover of "1" selects the second entry of
        // setting_register_list.
        takeoverIndex = Integer.parseInt(apiParams.get("account_takeover"));
        // Must be loaded before setupCategory2 runs, since that method indexes this array.
        takeoverOptions = resources.getStringArray(R.array.setting_register_list);

        setupCategory1();
        setupCategory2();
        setupCategory3();
    }

    // Setup menu item list
    public void setupCategory1() {
        // Rows in this list carry only a title and no value text.
        ArrayList<SettingItem> menuItems = new ArrayList<>();
        String[] itemsList = resources.getStringArray(R.array.setting_category_1);

        for (int i = 0; i < itemsList.length; i++) {
            SettingItem item = new SettingItem();
            item.title = itemsList[i];
            menuItems.add(i, item);
        }

        ListView listView = findViewById(R.id.listView1);
        listView.setAdapter(new SettingAdapter(getApplicationContext(), R.layout.list_setting_row, menuItems));
        JsonUtils.fitListViewHeight(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onCategory1Click(parent, view, position, id));
    }

    /**
     * Only positions 0 and 1 are handled; any other row builds an intent but starts nothing.
     */
    private void onCategory1Click(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        switch (position){
            case 0:
                intent.setClass(this.getApplicationContext(), GoldActivity.class);
                startActivity(intent);
                break;

            case 1:
                intent.setClass(this.getApplicationContext(), InvitationActivity.class);
                startActivity(intent);
                break;
        }
    }

    // Setup menu item list
    public void setupCategory2() {
        ArrayList<SettingItem> menuItems = new ArrayList<>();
        String[] itemsList = resources.getStringArray(R.array.setting_category_2);
        // Five values cover at most five rows. The row at index 2 shows the takeover option label,
        // the other rows show blank values, and a sixth entry in setting_category_2 would throw.
        String[] infoList = new String[]{ "", "", takeoverOptions[takeoverIndex], "", "" };
        for(int i = 0; i < itemsList.length; i++){
            SettingItem item = new SettingItem();
            item.title = itemsList[i];
            item.value = infoList[i];
            menuItems.add(i, item);
        }

        ListView listView = findViewById(R.id.listView2);
        listView.setAdapter(new SettingAdapter(getApplicationContext(), R.layout.list_setting_row, menuItems));
        JsonUtils.fitListViewHeight(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onCategory2Click(parent, view, position, id));
    }


    /**
     * Each of the five positions opens a different settings screen; the intent is created per
     * click, so no extras carry over.
     */
    private void onCategory2Click(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        switch (position){
            case 0:
                intent.setClass(this.getApplicationContext(), SettingProfileActivity.class);
                startActivity(intent);
                break;

            case 1:
                intent.setClass(this.getApplicationContext(), SettingProfileCheckActivity.class);
                startActivity(intent);
                break;

            case 2:
                intent.setClass(this.getApplicationContext(), SettingMailActivity.class);
                startActivity(intent);
                break;

            case 3:
                intent.setClass(this.getApplicationContext(), SettingTakeoverActivity.class);
                startActivity(intent);
                break;

            case 4:
                intent.setClass(this.getApplicationContext(), SettingOtherActivity.class);
                startActivity(intent);
                break;
        }
    }

    // Setup menu item list
    public void setupCategory3() {
        ArrayList<SettingItem> menuItems = new ArrayList<>();
        String[] itemsList = resources.getStringArray(R.array.setting_category_3);

        for (int i = 0; i < itemsList.length; i++) {
            SettingItem item = new SettingItem();
            item.title = itemsList[i];
            menuItems.add(i, item);
        }

        ListView listView = findViewById(R.id.listView3);
        listView.setAdapter(new SettingAdapter(getApplicationContext(), R.layout.list_setting_row, menuItems));
        JsonUtils.fitListViewHeight(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onCategory3Click(parent, view, position, id));
    }

    /**
     * Position 0 opens the help list with tag help. Positions 1 to 3 open SettingDetailActivity
     * with tag company and ids 1, 2 and 3, the same ids RegistActivity uses for provider, rules
     * and privacy. Position 4 opens the inquiry screen.
     */
    private void onCategory3Click(AdapterView<?> parent, View view, int position, long id) {
        Intent intent = new Intent();

        switch (position){
            case 0:
                intent.setClass(this.getApplicationContext(), SettingHelpActivity.class);
                intent.putExtra("tag", "help");
                startActivity(intent);
                break;
            case 1:
                intent.setClass(this.getApplicationContext(), SettingDetailActivity.class);
                intent.putExtra("tag", "company");
                intent.putExtra("id", "1");
                startActivity(intent);
                break;

            case 2:
                intent.setClass(this.getApplicationContext(), SettingDetailActivity.class);
                intent.putExtra("tag", "company");
                intent.putExtra("id", "2");
                startActivity(intent);
                break;

            case 3:
                intent.setClass(this.getApplicationContext(), SettingDetailActivity.class);
                intent.putExtra("tag", "company");
                intent.putExtra("id", "3");
                startActivity(intent);
                break;

            case 4:
                intent.setClass(this.getApplicationContext(), InquiryActivity.class);
                startActivity(intent);
                break;
        }
    }

}
