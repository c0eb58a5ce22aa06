/*
 * Shows a fixed list of profile sections from a string-array resource when launched with tag
 * profile. The first two rows open SettingProfileActivity with tag profile_basic or
 * profile_detail. With any other tag the list stays empty, and a missing tag extra makes
 * tag.equals throw NullPointerException.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;

import java.util.ArrayList;

public class SettingListActivity extends BaseActivity {
    private ListView listView;
    private ArrayList<SelectItem> profileItems = new ArrayList<>();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_list);

        super.initParams();
        super.initNavigation(true, "SettingListActivity");

        listView = findViewById(R.id.listView1);

        Intent intent = getIntent();
        String tag = intent.getStringExtra("tag");
        if(tag.equals("profile")){
            setupProfileList();
        }
    }

    public void setupProfileList() {
        String[] items = getResources().getStringArray(R.array.setting_list_profile);

        for (int i = 0; i < items.length; i++) {
            SelectItem item = new SelectItem();
            item.label = items[i];
            profileItems.add(i, item);
        }

        listView.setAdapter(new SelectAdapter(getApplicationContext(), R.layout.list_select_row, profileItems));
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            // One Intent belongs to the listener and is reused on every click; setClass and
            // putExtra overwrite the earlier values because the class and key are the same each
            // time.
            Intent intent = new Intent();

            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Only positions 0 and 1 start an activity; other rows do nothing.
                switch (position){
                    case 0:
                        // 基本情報
                        intent.setClass(getApplicationContext(), SettingProfileActivity.class);
                        intent.putExtra("tag", "profile_basic");
                        startActivity(intent);
                        break;
                    case 1:
                        // 詳細プロフィール
                        intent.setClass(getApplicationContext(), SettingProfileActivity.class);
                        intent.putExtra("tag", "profile_detail");
                        startActivity(intent);
                        break;
                }
            }
        });
    }

}
