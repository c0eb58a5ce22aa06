/*
 * Collects a new member's sex, ken choice, nickname, birth date and consent, checks them in a
 * fixed order, and posts them with device identifiers to the registration endpoint.
 * setupProfileList builds a four-row list. Each row opens a choice dialog, a text dialog or a date
 * picker, and their callbacks store results in sexIndex, kenIndex, name and birthParts/birthYear,
 * which registOnClick later reads. On a successful response the returned values are saved through
 * params, this activity's own preferences are cleared, an Adjust event is sent, and TopActivity
 * replaces this screen.
 */
package club.seltavik.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.Encryptor;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.google.firebase.FirebaseApp;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class RegistActivity extends BaseActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_regist);
        FirebaseApp.initializeApp(this);
        super.initParams();
        listView = findViewById(R.id.listView1);
        invitationInput = findViewById(R.id.edittext_invitation);
        resources = getResources();
        // setupProfileList reads both listView and resources, so the two assignments above must
        // come before this call.
        setupProfileList();
    }

    /**
     * Builds an event from the fixed token string, passes the launching intent's data URI to
     * Adjust, then tracks the event; it is called only after a registration response is saved.
     */
    public void initAdjust(){
        AdjustEvent event = new AdjustEvent("ADJUST_EVENT_TOKEN");
        Adjust.appWillOpenUrl(getIntent().getData());
        Adjust.trackEvent(event);
    }


    private Resources resources;
    private ListView listView;
    /**
     * Reassigned on every sex or ken row click, so the dialog's items and the label looked up by
     * onChoiceSelected come from the same array.
     */
    private String[] choiceItems;
    String[] choiceValues;
    String fcmToken;

    String name = ""; // 缓存 EditText 输入
    /**
     * For sexIndex and kenIndex, 0 means not chosen yet; a chosen value is the dialog position
     * plus one, so the second entry gives 2.
     */
    int sexIndex = 0;
    int kenIndex = 0;
    private EditText invitationInput = null;

    /**
     * The default 1975-1-1 only seeds the date picker. birthYear stays 0 until a date is picked,
     * which is what registOnClick checks, so the default date never counts as chosen.
     */
    String[] birthParts = {"1975", "1", "1"};
    int birthYear = 0;

    // 缓存 DatePickerDialog 选择的生日
    String birthday = "";


    /**
     * Indexes the array last loaded into choiceItems; an index past its end throws
     * ArrayIndexOutOfBoundsException.
     */
    public String getChoiceItem(int index){
        return choiceItems[index];
    }

    // 隐私政策
    public void onClickPrivacy(View v){
        // SettingDetailActivity forwards the tag and id extras to the site-setting API as tag and
        // setting_id; SettingActivity's third list opens the same ids 1, 2 and 3.
        Intent intent = new Intent();
        intent.setClass(this, SettingDetailActivity.class);

        intent.putExtra("tag", "company");
        intent.putExtra("id", "3");

        startActivity(intent);
    }
    // 运营者信息
    public void onClickProvider(View v){
        Intent intent = new Intent();
        intent.setClass(this, SettingDetailActivity.class);

        intent.putExtra("tag", "company");
        intent.putExtra("id", "1");

        startActivity(intent);
    }
    // 利用规约
    public void onClickRule(View v){
        Intent intent = new Intent();
        intent.setClass(this, SettingDetailActivity.class);

        intent.putExtra("tag", "company");
        intent.putExtra("id", "2");

        startActivity(intent);
    }

    /**
     * Checks run in order: sex, ken, empty name, name length, date chosen, date valid, age,
     * agreement box. The first failure shows one dialog and returns, so nothing is sent until
     * every check passes.
     */
    public void registOnClick(View v) {
        InputValidator validator = new InputValidator(getApplicationContext());

        // Check gender
        if(sexIndex == 0){
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_choose_sex));
            return;
        }

        // Check for kenIndex
        if(kenIndex == 0){
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_choose_ken));
            return;
        }

        // 名字检查
        if(name.equals("")){
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_choose_name));
            return;
        }
        // Allows a nickname of 1 to 12 characters.
        String check = validator.getLengthError(name, 1, 12, R.string.nickname);
        // getLengthError returns an empty string when the name passes and a message otherwise.
        if(check.length() > 0){
            this.showMessageDialog("入力の確認", check);
            return;
        }

        // 检查 生年月日
        if(birthYear == 0) {
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_choose_birthday));
            return;
        }else {
            // Rebuilds the date zero-padded from birthParts, e.g. {"1990","3","7"} becomes
            // "1990-03-07".
            birthday = String.format("%d-%02d-%02d",
                    Integer.parseInt(birthParts[0]),
                    Integer.parseInt(birthParts[1]),
                    Integer.parseInt(birthParts[2])
            );
            try {

                //  SimpleDateFormat を使用
                SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.JAPANESE);
                // With lenient parsing off, a string such as "2001-02-30" throws ParseException
                // instead of rolling over into March.
                sdf.setLenient(false); // 厳密な日付チェックを行う

                // 指定された文字列を日付に変換
                sdf.parse(birthday);

            } catch (ParseException e) {
                // 日付が無効な場合のエラーハンドリング
                this.showMessageDialog("入力の確認", resources.getString(R.string.profile_check_birthday));
                return;
            }
        }

        // Uses the same three parts that were validated above; an age of 17 is rejected and 18
        // passes.
        int age = JsonUtils.calcAge(birthParts[0], birthParts[1], birthParts[2]);
        if(age < 18 ){
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_18_years_old));
            return;
        }

        CheckBox checkboxAgree = findViewById(R.id.checkboxAgree);
        if(!checkboxAgree.isChecked()){
            this.showMessageDialog("入力の確認", resources.getString(R.string.profile_choose_agree));
            return;
        }


        ///////////////////////////////////////////////登録//////////////////////////////////////////////
        ApiRequestTask api = new ApiRequestTask(getApplicationContext());
        api.setMethod("POST");
        Map<String, String> requestParams = new HashMap<>();

        // When no token is held yet, reads the one stored under FCMToken in the
        // "club.seltavik.app" preference file; a missing entry gives an empty string.
        if(fcmToken==null){

            //ショアードプレぞレんすから fcm トークンを取り出す
            SharedPreferences fcm = this.getSharedPreferences("club.seltavik.app", MODE_PRIVATE);
            fcmToken = fcm.getString("FCMToken", "");

        }


        // 创建参数，添加要 POST 的键值对
        requestParams.put("push", Encryptor.encrypt("0000", fcmToken));
        // push, device_id and android_id are each passed through Encryptor.encrypt with the same
        // value that is also sent as key; every other field goes as plain text.
        requestParams.put("device_id", Encryptor.encrypt("0000", apiParams.get("device_id")));
        requestParams.put("android_id", Encryptor.encrypt("0000", apiParams.get("android_id")));
        requestParams.put("os", "1");
        requestParams.put("key", "0000");
        requestParams.put("site_id", "2");
        requestParams.put("version_code", apiParams.get("version_code"));
        requestParams.put("carrier", apiParams.get("carrier"));
        requestParams.put("name", name);
        // sex and ken are sent as the 1-based dialog indexes, never 0, because the checks above
        // return on 0.
        requestParams.put("sex", String.valueOf(sexIndex));
        requestParams.put("ken", String.valueOf(kenIndex));
        requestParams.put("city", "00000");
        requestParams.put("invitation", invitationInput.getText().toString());
        requestParams.put("birthday", birthday);
        api.setParams(requestParams);
        api.setPath("/app/api_register.php");
        // onStart and onProgress do nothing; onError only hides the progress indicator and leaves
        // the user on the form with the entered values kept.
        api.setCallback(new ApiCallback() {
            @Override
            public void onStart() { }

            @Override
            public void onProgress(Integer... values) { }

            @Override
            public void onError() { dismissProgress(); }

            @Override
            public void onResponse(String response) {

                dismissProgress();

                JsonParser parser = new JsonParser();
                Map<String, Object> responseMap = parser.parseResponse(response);

                // A false connection_result goes straight to the error page without reading data.
                if ((Boolean) responseMap.get("connection_result")) {

                    Map<String, String> map = JsonUtils.getStringSubMap(responseMap, "data");
                    // When regist_error is "1", the server-supplied dialog map is shown and the
                    // user stays on the form to correct input.
                    if (map.get("regist_error").equals("1")) {
                        Map<String, String> dialog = JsonUtils.getStringSubMap(responseMap, "dialog");
                        showMessageDialogFromMap(dialog);
                        return;
                    }else{
                        // If saving the returned values fails, the error page opens and navigation
                        // to TopActivity is skipped.
                        if(params.savePreferences(map) == false){
                            openErrorPage();
                            return;
                        }
                        // These are this activity's own preferences, a separate file from
                        // "club.seltavik.app" where FCMToken is kept, so clearing them does not
                        // remove the token.
                        SharedPreferences shared = getPreferences(Activity.MODE_PRIVATE);
                        shared.edit().clear().apply();

                        //adjust　イベント送信
                        initAdjust();

                        // finish() follows so that Back from TopActivity does not return to the
                        // registration form.
                        Intent intent = new Intent(RegistActivity.this, TopActivity.class);
                        startActivity(intent);

                        // 現在のアクティビティを終了します。
                        finish();

                    }

                }else{
                    openErrorPage();
                }

            }
        });
        // The request runs asynchronously; registOnClick returns right after start and all further
        // work happens in the callback.
        api.start();
        //////////////////////////////////////////////////登録 end//////////////////////////////////////////////////

    }

    /**
     * content holds four values, so profile_regist_list must have at most four entries. The sex
     * and ken rows start with the "choose" placeholder; the name and birthday rows start blank.
     */
    public void setupProfileList() {
        ArrayList<SelectItem> profileItems = new ArrayList<>();
        String[] items = resources.getStringArray(R.array.profile_regist_list);
        String[] content = new String[]{ resources.getString(R.string.choose), resources.getString(R.string.choose), "", "" };
        for (int i = 0; i < items.length; i++) {
            SelectItem item = new SelectItem();
            item.label = items[i];
            item.value = content[i];
            profileItems.add(i, item);
        }

        listView.setAdapter(new SelectAdapter(getApplicationContext(), R.layout.list_select_row, profileItems));
        JsonUtils.fitListViewHeight(listView);
        listView.setOnItemClickListener((parent, view, position, id) -> onProfileItemClick(parent, view, position, id));
    }

    /**
     * Row positions map to sex (0), ken (1), nickname (2) and birth date (3). The clicked row's
     * label_selected view is passed on so the dialog callback can write the chosen value into that
     * row.
     */
    private void onProfileItemClick(AdapterView<?> parent, View view, int position, long id) {
        TextView v = view.findViewById(R.id.label_selected);
        switch (position) {
            case 0:
                choiceItems = resources.getStringArray(R.array.profile_sex_list);
                showChoiceDialog(position, v);
                break;
            case 1:
                choiceItems = resources.getStringArray(R.array.ken_list);
                showChoiceDialog(position, v);
                break;
            case 2:
                showTextInputDialog("ニックネーム", "name", v, 180);
                break;
            case 3:
                // DatePickerDialog months are 0-based while birthParts holds a 1-based month,
                // hence the minus one.
                showDatePicker(
                        Integer.parseInt(birthParts[0]),
                        Integer.parseInt(birthParts[1]) - 1,
                        Integer.parseInt(birthParts[2]), v
                );
                break;
        }
    }

    public void showDatePicker(int year, int month, int day, TextView v) {
        DatePickerDialog d = new DatePickerDialog(RegistActivity.this, (picker, year1, monthOfYear, dayOfMonth) -> onDatePicked(v, picker, year1, monthOfYear, dayOfMonth), year, month, day);
        d.show();
    }

    private void onDatePicked(TextView v, DatePicker picker, int year, int month, int day){
        // Adds one back to the month, e.g. year 1990, month 0, day 5 shows "1990-01-05".
        v.setText(String.format("%d-%02d-%02d", year, month + 1, day));

        birthday = String.format("%d-%02d-%02d", year, month + 1, day);
        // A nonzero birthYear is what marks the date as chosen for registOnClick.
        birthYear = year;
        birthParts[0] = String.valueOf(year);
        birthParts[1] = String.valueOf(month + 1);
        birthParts[2] = String.valueOf(day);
    }

    /**
     * For the name tag the field is limited to one line. OK hands the text to onNameEntered;
     * Cancel discards it and leaves name unchanged.
     */
    public void showTextInputDialog(String title, String tag, TextView v, int height) {
        final EditText et = new EditText(this);
        et.setHeight(height);
        if(tag.equals("name")){
            et.setMaxLines(1);
        }

        AlertDialog.Builder builder = new AlertDialog.Builder(this);

        builder.setTitle(title).setView(et)
                .setPositiveButton("OK", (dialog, which) -> onNameEntered(et, tag, v, dialog, which)).setNegativeButton("キャンセル", (dialog, which) -> {
                }).show();
    }

    private void onNameEntered(EditText et, String tag, TextView v, DialogInterface dialog, int which){
        String nickname = et.getText().toString();
        if(tag.equals("name")) {
            // Stored as typed, without trimming; registOnClick then applies the empty and length
            // checks to this exact string.
            name = nickname;
            v.setText(nickname);
        }
    }


    /**
     * tag is the list row position, and which is the index of the tapped item in choiceItems.
     */
    public void showChoiceDialog(int tag, TextView v) {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(choiceItems, (dialog, which) -> onChoiceSelected(tag, v, dialog, which)).show();
    }

    private void onChoiceSelected(int tag, TextView v, DialogInterface dialog, int which){
        switch(tag){
            case 0:
                // Adding one keeps 0 free to mean "not chosen", so the first sex entry is stored
                // as 1.
                sexIndex = which + 1;
                break;
            case 1:
                kenIndex = which + 1;
                break;
            case 2:
                int intValue = Integer.parseInt(choiceValues[which]);
                break;
        }

        // The row label is taken from choiceItems at the same index the user tapped.
        v.setText(getChoiceItem(which));
    }

}
