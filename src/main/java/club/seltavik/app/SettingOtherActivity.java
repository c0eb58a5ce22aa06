/*
 * Edits two numeric settings, a random-denial choice and a board choice, in a two-row list. The
 * label of each row comes from the setting_other array, and its value is the option string at the
 * stored index. Tapping a row points currentOptions at that row's option array and opens a picker.
 * The chosen position becomes the new index, and the row's text is updated through getOptionLabel.
 * saveOnClick posts both indices to the profile update endpoint, and the callback writes the same
 * indices to preferences only after a successful connection.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.base.MediaPickerActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingOtherActivity extends MediaPickerActivity {
    /**
     * Positions in denialOptions and boardOptions. The default 1 is replaced in onCreate from
     * apiParams, and these are the exact numbers sent to the server.
     */
    private int denialIndex = 1;
    private int boardIndex = 1;
    String[] denialOptions;
    String[] boardOptions;
    private Resources resources;
    private ListView listView;
    /**
     * Holds whichever option array was last opened. onItemSelected sets it before the dialog
     * shows, and onOptionChosen reads it back through getOptionLabel.
     */
    private String[] currentOptions;

    public void populateList() {
        ArrayList<SelectItem> arraylist = new ArrayList<SelectItem>();
        // Labels and values are paired by position, so setting_other may have at most two entries,
        // the size of values.
        final String[] items = resources.getStringArray(R.array.setting_other);
        final String[] values = new String[] {
            denialOptions[denialIndex],
            boardOptions[boardIndex]
        };

        SelectItem data;
        for (int i = 0; i < items.length; i++) {
            data = new SelectItem();
            data.label = items[i];
            data.value = values[i];
            arraylist.add(i, data);
        }
        SelectAdapter adapter = new SelectAdapter(getApplicationContext(),
                R.layout.list_select_row, arraylist);
        listView.setAdapter(adapter);
        JsonUtils.fitListViewHeight(listView);

        listView.setOnItemClickListener(
        (AdapterView<?> parent, final View view, int position,
         long id) -> onItemSelected(parent, view, position, id));
    }

    private void onItemSelected(AdapterView<?> parent, final View view,
                                int position, long id) {
        // The row's value view is passed along so the picked option's text can be written straight
        // into it.
        TextView label = view.findViewById(R.id.label_selected);

        // Row 0 is the denial setting and row 1 is the board setting. Any other position opens
        // nothing.
        switch (position) {
        case (0):
            currentOptions = denialOptions;
            break;
        case (1):
            currentOptions = boardOptions;
            break;
        default:
            return;
        }
        showOptionDialog(position, label);
    }

    /**
     * The index must lie within currentOptions. It is always a dialog position taken from that
     * same array.
     */
    public String getOptionLabel(int index) {
        return currentOptions[index];
    }

    public void showOptionDialog(int which, final TextView label) {
        new AlertDialog.Builder(this)
        .setItems(currentOptions, (dialog, whichButton) -> onOptionChosen(
                      which, label, dialog, whichButton)).show();
    }

    /**
     * which is the tapped row and whichButton is the picked option. For example, tapping row 1 and
     * then the third entry sets boardIndex to 2 and the label to boardOptions[2].
     */
    private void onOptionChosen(int which, final TextView label,
                                DialogInterface dialog, int whichButton) {
        switch (which) {
        case (0):
            denialIndex = whichButton;
            break;
        case (1):
            boardIndex = whichButton;
            break;
        }
        label.setText(getOptionLabel(whichButton));
    }

    /**
     * Both indices are sent every time, including one the user did not change.
     */
    public void saveOnClick(View v) {
        Map<String, String> params = this.getAuthParams();
        params.put("setting_random_denial", String.valueOf(denialIndex));
        params.put("setting_board", String.valueOf(boardIndex));

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);
        task.setPath("/app/api_profile_update.php");
        task.setCallback(createSaveCallback());
        task.start();
    }

    public ApiCallback createSaveCallback() {
        return new ApiCallback() {

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String result) {
                dismissProgress();
                JsonParser parser = new JsonParser();
                Map<String, Object> response = parser.parseResponse(result);
                Boolean connectionResult = (Boolean) response.get("connection_result");

                if (!connectionResult) {
                    openErrorPage();

                } else {
                    // Storing the same indices that were posted keeps the local values in line
                    // with what the server accepted.
                    Map<String, String> putParams = new HashMap<>();
                    putParams.put("setting_random_denial", String.valueOf(denialIndex));
                    putParams.put("setting_board", String.valueOf(boardIndex));
                    params.savePreferences(putParams);
                    showMessageDialog(getResources().getString(R.string.profile),
                                      getResources().getString(R.string.setting_success));
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }

            @Override
            public void onStart() {
            }
        };
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_setting_other);
        super.initParams();
        super.initNavigation(true, "SettingOtherActivity");

        resources = getResources();
        listView = findViewById(R.id.listView1);
        // Both stored values must parse as integers. They must also be valid positions in their
        // arrays, since populateList indexes the arrays with them.
        denialIndex = Integer.parseInt(apiParams.get("setting_random_denial"));
        boardIndex = Integer.parseInt(apiParams.get("setting_board"));
        denialOptions = resources.getStringArray(R.array.setting_denial_list);
        boardOptions = resources.getStringArray(R.array.setting_board);
        // This runs last because it needs both indices and both option arrays to be set.
        populateList();
    }
}
