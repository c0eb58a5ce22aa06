/*
 * Edits the user's profile across three lists: basic text fields, detail choices and a photo row.
 * onCreate loads the stored profile from apiParams into fields, fills the option arrays, builds
 * the basic and file lists, and calls loadCities. The detail list is built only in the loadCities
 * response, once city names and ids exist. Row taps open text dialogs, a date picker or option
 * pickers that write back into the shared fields and the tapped row's label. currentOptions links
 * each picker to getOptionLabel. saveOnClick validates the fields, posts them together with any
 * picked image, and the callback copies the saved values into preferences.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.format.Time;
import android.view.View;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.base.MediaPickerActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class SettingProfileActivity extends MediaPickerActivity {
    String nickname = "";
    String boardText = "";
    String birthday = "";
    String cityName = "";
    /**
     * The raw city id from the stored profile, used to find the matching city name when the city
     * list arrives.
     */
    String selectedCityId = "";
    /**
     * cityNames and cityIds are parallel arrays filled by loadCities, where the same index names
     * and identifies one city.
     */
    String[] cityNames;
    String[] cityIds;
    String[] sexOptions;
    String[] heightOptions;
    String[] salaryOptions;
    String[] typeOptions;
    String[] jobOptions;
    /**
     * Most codes are positions in their option arrays. sexCode is one-based (sexOptions[sexCode -
     * 1]), and cityCode is a city id rather than a position.
     */
    int kenCode = 0;
    int cityCode = 0;
    int jobCode = 0;
    int typeCode = 0;
    int heightCode = 0;
    int salaryCode = 0;
    int avatarCode = 0;
    int sexCode = 0;
    /**
     * Year, month (one-based) and day as unpadded strings. They seed the date picker and the age
     * calculation, and keep these defaults when no birthday is stored.
     */
    String[] birthParts = new String[]{"1975", "1", "1"};
    /**
     * Starts at 1 and changes only when a date is picked. saveOnClick compares it with the current
     * year.
     */
    int birthYear = 1;
    private Resources resources;
    private ListView basicList;
    private ListView detailList;
    private ListView fileList;
    private String[] currentOptions;

    public void populateBasicList() {
        ArrayList<SelectItem> arraylist = new ArrayList<SelectItem>();
        final String[] items = resources.getStringArray(R.array.setting_profile_basic);
        // Order matters: the row labels from setting_profile_basic must match nickname and then
        // board text, with at most two entries.
        final String[] values = new String[] {nickname, boardText};
        SelectItem data;

        for (int i = 0; i < items.length; i++) {
            data = new SelectItem();
            data.label = items[i];
            data.value = values[i];
            arraylist.add(i, data);
        }

        SelectAdapter adapter = new SelectAdapter(getApplicationContext(),
                R.layout.list_select_row, arraylist);
        basicList.setAdapter(adapter);
        JsonUtils.fitListViewHeight(basicList);

        basicList.setOnItemClickListener(
        (AdapterView<?> parent, final View view, int position,
         long id) -> onBasicItemSelected(parent, view, position, id));
    }

    private void onBasicItemSelected(final AdapterView<?> parent,
                                     final View view, int position, long id) {
        TextView label = view.findViewById(R.id.label_selected);
        String value, title, key;
        int height;

        // Row 0 edits the nickname in a 180-high box under key "name". Row 1 edits the
        // self-introduction in a 360-high box under key "board". The key decides which field
        // onTextEntered writes.
        switch (position) {
        case 0:
            height = 180;
            value = nickname;
            title = "ニックネーム";
            key = "name";
            break;

        case 1:
            height = 360;
            value = boardText;
            title = "自己紹介";
            key = "board";
            break;

        default:
            return;
        }

        showTextInput(title, key, label, height, value);
    }

    public void populateDetailList() {
        ArrayList<SelectItem> arraylist = new ArrayList<SelectItem>();
        final String[] items = resources.getStringArray(R.array.setting_profile_detail);
        // The order must match setting_profile_detail: sex, birthday, height, salary, type, job,
        // city. The sex entry is marked fixed, and row 0 has no case in onDetailItemSelected, so
        // it cannot be changed here.
        final String[] values = new String[] {
            sexOptions[sexCode - 1] + "[固定]",
            birthday,
            heightOptions[heightCode],
            salaryOptions[salaryCode],
            typeOptions[typeCode],
            jobOptions[jobCode],
            cityName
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
        detailList.setAdapter(adapter);
        JsonUtils.fitListViewHeight(detailList);

        detailList.setOnItemClickListener(
        (AdapterView<?> parent, final View view, int position,
         long id) -> onDetailItemSelected(parent, view, position, id));
    }

    private void onDetailItemSelected(AdapterView<?> parent, final View view,
                                      int position, long id) {
        TextView label = view.findViewById(R.id.label_selected);

        switch (position) {
        // The stored month is one-based, while DatePickerDialog counts months from 0, so 1 is
        // subtracted. For example, "1990-03-07" opens at month index 2.
        case (1):
            showDatePicker(Integer.parseInt(birthParts[0]), Integer.parseInt(birthParts[1]) - 1,
                           Integer.parseInt(birthParts[2]), label);
            return;
        // Rows 2 to 5 reload the same resource arrays used to build the row values, so a picked
        // position matches the shown text.
        case (2):
            currentOptions = resources.getStringArray(R.array.profile_height_list);
            break;
        case (3):
            currentOptions = resources.getStringArray(R.array.profile_salary_list);
            break;
        case (4):
            currentOptions = resources.getStringArray(R.array.profile_type_list);
            break;
        case (5):
            currentOptions = resources.getStringArray(R.array.profile_job_list);
            break;
        // cityNames exists only after loadCities succeeded, and the detail list is built only at
        // that point.
        case (6):
            currentOptions = cityNames;
            break;
        default:
            return;
        }

        showOptionDialog(position, label);
    }

    public void populateFileList() {
        ArrayList<SelectItem> arraylist = new ArrayList<SelectItem>();
        // These rows carry labels only, with no value text.
        final String[] items = resources.getStringArray(R.array.setting_profile_file);

        SelectItem data;
        for (int i = 0; i < items.length; i++) {
            data = new SelectItem();
            data.label = items[i];
            arraylist.add(i, data);
        }

        SelectAdapter adapter = new SelectAdapter(getApplicationContext(),
                R.layout.list_select_row, arraylist);
        fileList.setAdapter(adapter);
        JsonUtils.fitListViewHeight(fileList);

        fileList.setOnItemClickListener(
        (AdapterView<?> parent, final View view, int position,
         long id) -> onFileItemSelected(parent, view, position, id));
    }

    private void onFileItemSelected(AdapterView<?> parent, final View view,
                                    int position, long id) {
        TextView label = view.findViewById(R.id.label_selected);

        switch (position) {
        // Only the first row acts, handing its label to pickImage. Other rows do nothing.
        case (0):
            pickImage(label);
            break;
        default:
            break;
        }
    }

    public String getOptionLabel(int index) {
        return currentOptions[index];
    }

    /**
     * Requests the city list for one prefecture code. On success it builds names and ids in the
     * order the data map is iterated, resolves cityName for the stored city, and then builds the
     * detail list. A failed connection goes to ErrorHandler with the whole response instead of
     * openErrorPage.
     */
    public void loadCities(int ken_code) {
        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");

        Map<String, String> requestParams = getAuthParams();
        requestParams.put("tag", "city");
        requestParams.put("setting_id", String.valueOf(ken_code));
        task.setParams(requestParams);
        task.setPath("/app/api_site_setting.php");
        task.setCallback(new ApiCallback() {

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
                    ErrorHandler errorHandler = new ErrorHandler(getApplicationContext());
                    errorHandler.startErrorActivity(response);

                } else {
                    Map<Integer, Object> data = JsonUtils.getIntKeyedSubMap(response, "data");
                    // Both arrays are sized to the number of entries. The shared counter i keeps
                    // each name at the same index as its id.
                    String[] cities = new String[data.size()];
                    String[] cityIds = new String[data.size()];
                    Map<String, Object> item;
                    int i = 0;

                    for (Map.Entry<Integer, Object> entry : data.entrySet()) {
                        item = JsonUtils.getSubMapByIntKey(data, entry.getKey());
                        cities[i] = (String) item.get("city_name");
                        cityIds[i] = (String) item.get("id");

                        // Only an exact string match on the id sets cityName. With no match,
                        // cityName keeps its earlier value, which is "" on first load.
                        if (((String) item.get("id")).equals(selectedCityId)) {
                            cityName = (String) item.get("city_name");
                        }

                        ++i;
                    }

                    // The qualified names are needed because the local cityIds shadows the field.
                    SettingProfileActivity.this.cityIds = cityIds;
                    SettingProfileActivity.this.cityNames = cities;
                    populateDetailList();
                }
            }

            @Override
            public void onProgress(Integer... progress) {
            }

            @Override
            public void onStart() {
            }
        });

        task.start();
    }

    public void showDatePicker(int year, int month, int day,
                               final TextView label) {
        DatePickerDialog datepicker = new DatePickerDialog(this,
        (DatePicker view, int year_set, int month_set,
         int day_set) -> onBirthdaySet(label, view, year_set, month_set,
                                       day_set), year, month, day);
        datepicker.show();
    }

    /**
     * The label and the birthday field get the same yyyy-MM-dd text, with the zero-based month
     * shifted by one. For example, 1990, month 0, day 5 gives "1990-01-05" and birthParts {"1990",
     * "1", "5"}.
     */
    private void onBirthdaySet(final TextView label, DatePicker datePicker,
                               int year, int month, int day) {
        label.setText(String.format("%d-%02d-%02d", year, month + 1, day));
        birthday = String.format("%d-%02d-%02d", year, month + 1, day);
        birthYear = year;
        this.birthParts[0] = String.valueOf(year);
        this.birthParts[1] = String.valueOf(month + 1);
        this.birthParts[2] = String.valueOf(day);
    }

    public void showTextInput(String title, final String dataKey,
                              final TextView label, int height, String value) {
        final EditText edit = new EditText(this);
        edit.setHeight(height);
        edit.setText(value);
        // Cancel does nothing, so the field keeps its old value.
        new AlertDialog.Builder(this).setTitle(title)
        .setView(edit)
        .setPositiveButton("OK",
        (dialog, whichButton) -> onTextEntered(edit, dataKey, label, dialog,
                                               whichButton))
        .setNegativeButton("キャンセル",
        (dialog, whichButton) -> {})
        .show();
    }

    private void onTextEntered(final EditText edit, final String dataKey,
                               final TextView label, DialogInterface dialog,
                               int whichButton) {
        String str = edit.getText().toString();

        // A nickname updates both the field and its row label. Board text updates only the field,
        // and its row keeps the earlier text until the list is rebuilt.
        if (dataKey.equals("name")) {
            nickname = str;
            label.setText(str);

        } else if (dataKey.equals("board")) {
            boardText = str;
        }
    }

    public void showOptionDialog(int which, final TextView label) {
        new AlertDialog.Builder(this)
        .setItems(currentOptions, (dialog, whichButton) -> onOptionPicked(
                      which, label, dialog, whichButton)).show();
    }

    private void onOptionPicked(int which, final TextView label,
                                DialogInterface dialog, int whichButton) {
        // which is the detail row and whichButton the picked position. Rows 2 to 5 store the
        // position itself. Row 6 stores the parsed city id, so picking the third city gives
        // cityCode = Integer.parseInt(cityIds[2]) and cityName = cityNames[2].
        switch (which) {
        case (2):
            heightCode = whichButton;
            break;
        case (3):
            salaryCode = whichButton;
            break;
        case (4):
            typeCode = whichButton;
            break;
        case (5):
            jobCode = whichButton;
            break;
        case (6):
            cityCode = Integer.parseInt(cityIds[whichButton]);
            cityName = cityNames[whichButton];
            break;
        default:
            break;
        }

        // currentOptions still holds the array opened for this row, so the label gets the picked
        // text.
        label.setText(getOptionLabel(whichButton));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
    }

    @Override
    protected void handlePickedResult(int requestCode, int resultCode,
                                      Intent intent) {
        // The base handling runs first, and the selected path and media type are read after it.
        super.handlePickedResult(requestCode, resultCode, intent);

        switch (requestCode) {
        // Only request code 1 is handled. A null path leaves everything unchanged.
        case 1: {
            String file_path = getSelectedFilePath();

            if (file_path == null) {
                return;
            }

            // A non-image selection is cleared, so it is not uploaded by saveOnClick.
            if (!getSelectedMediaType().equals("image")) {
                // imageではないファイルが選択された場合
                clearSelectedPath();
                showMessageDialog(getResources().getString(R.string.prof_photo_title),
                                  getResources().getString(R.string.prof_photo_only_image));
            }
        }
        }
    }

    public void saveOnClick(View v) {
        InputValidator inputValidator = new InputValidator(this.getApplicationContext());
        // The nickname must be 1 to 12 characters. Later messages are appended to the same string.
        String err_str = inputValidator.getLengthError(nickname, 1, 12, R.string.nickname);

        if (birthYear != 0) {
            // 年齢判定は日本時間基準
            Time today = new Time("Asia/Tokyo");
            today.setToNow();

            // A birth year after the current Tokyo year adds a message. It is appended with no
            // separator and is shown only if the later checks pass.
            if (birthYear > today.year) {
                err_str += "年齢を確認して下さい。";
            }
        }

        // When this check applies, it stops the method before the age check and the accumulated
        // messages are shown.
        if (birthYear == 0) {
            showMessageDialog("入力の確認", resources.getString(R.string.profile_check_birthday));

            return;
        }

        // Age comes from birthParts, not birthday. With no stored or picked birthday, the 1975-1-1
        // defaults are used.
        int age = JsonUtils.calcAge(birthParts[0], birthParts[1],
                                    birthParts[2]);

        // Users under 18 are stopped here, before the nickname and year messages would appear.
        if (age < 18) {
            showMessageDialog("入力の確認",
                              resources.getString(R.string.profile_18_years_old));
            return;
        }

        if (err_str.length() > 0) {
            showMessageDialog("入力の確認", err_str);
            return;
        }

        Map<String, String> requestParams = this.getAuthParams();
        requestParams.put("profile_name", nickname);
        requestParams.put("profile_board", boardText);
        requestParams.put("profile_job", String.valueOf(jobCode));
        requestParams.put("profile_type", String.valueOf(typeCode));
        requestParams.put("profile_height", String.valueOf(heightCode));
        requestParams.put("profile_salary", String.valueOf(salaryCode));
        // kenCode is sent as loaded, because no control in this screen changes it.
        requestParams.put("profile_ken", String.valueOf(kenCode));
        requestParams.put("profile_city", String.valueOf(cityCode));
        requestParams.put("profile_avatar", String.valueOf(avatarCode));

        // The "未設定" placeholder means unset and is never sent as a date.
        if (!birthday.equals("") && birthday != null && !birthday.equals("未設定")) {
            requestParams.put("profile_birthday", birthday);
        }

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        // The picked image path travels with the fields. It may be null when no image was chosen
        // or a non-image was cleared.
        task.setMethod("FILE_POST");
        task.setFilePath(getSelectedFilePath());
        task.setParams(requestParams);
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
                    // Several preference keys differ from the request keys: job, type, height and
                    // salary get a _code suffix, and profile_ken is not stored.
                    Map<String, String> putParams = new HashMap<>();
                    putParams.put("profile_name", nickname);
                    putParams.put("profile_board", boardText);
                    putParams.put("profile_job_code", String.valueOf(jobCode));
                    putParams.put("profile_type_code", String.valueOf(typeCode));
                    putParams.put("profile_height_code", String.valueOf(heightCode));
                    putParams.put("profile_salary_code", String.valueOf(salaryCode));
                    putParams.put("profile_city", String.valueOf(cityCode));
                    putParams.put("profile_avatar", String.valueOf(avatarCode));

                    if (!birthday.equals("") && birthday != null && !birthday.equals("未設定")) {
                        putParams.put("profile_birthday", birthday);
                    }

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
        setContentView(R.layout.activity_setting_profile);
        super.initParams();
        super.initNavigation(true, "SettingProfileActivity");

        resources = getResources();

        basicList = findViewById(R.id.listView1);
        detailList = findViewById(R.id.listView2);
        fileList = findViewById(R.id.listView3);

        birthday = apiParams.get("profile_birthday");

        // An empty value or "未設定" becomes the placeholder. Any other value is split on "-" into
        // year, month and day for birthParts.
        if (birthday.equals("") || birthday == null || birthday.equals("未設定")) {
            birthday = "未設定";

        } else {
            birthParts = birthday.split("-");
        }

        nickname = apiParams.get("profile_name");
        boardText = apiParams.get("profile_board");
        // Each stored code must parse as an integer, or onCreate fails here.
        jobCode = Integer.parseInt(apiParams.get("profile_job"));
        typeCode = Integer.parseInt(apiParams.get("profile_type"));
        heightCode = Integer.parseInt(apiParams.get("profile_height"));
        salaryCode = Integer.parseInt(apiParams.get("profile_salary"));
        kenCode = Integer.parseInt(apiParams.get("profile_ken"));
        cityCode = Integer.parseInt(apiParams.get("profile_city"));
        // Kept as the raw string so it can be compared with the string ids in the city response.
        selectedCityId = apiParams.get("profile_city");
        avatarCode = Integer.parseInt(apiParams.get("profile_avatar"));
        sexCode = Integer.parseInt(apiParams.get("profile_sex"));
        sexOptions = resources.getStringArray(R.array.profile_sex_list);
        heightOptions = resources.getStringArray(R.array.profile_height_list);
        salaryOptions = resources.getStringArray(R.array.profile_salary_list);
        typeOptions = resources.getStringArray(R.array.profile_type_list);
        jobOptions = resources.getStringArray(R.array.profile_job_list);
        // The request completes asynchronously, so the detail list appears only later, while the
        // basic and file lists are built right away.
        loadCities(kenCode);
        populateBasicList();
        populateFileList();
    }
}
