/*
 * Lets the user take over an existing account by entering a mail address and password.
 * setupListeners wires the send button to submitTakeover. That method checks the length of both
 * fields, encrypts each one with the "key" value from apiParams and posts them to the profile
 * takeover endpoint. The callback then reads the parsed response. It shows the server's dialog
 * when takeover_error is "1", stores account_takeover = 1 and reports success for any other value,
 * and opens the error page when the connection fails or the flag is absent.
 */
package club.seltavik.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.Encryptor;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.HashMap;
import java.util.Map;

public class SettingMailActivity extends BaseActivity {
    /**
     * Both inputs are bound in onCreate before setupListeners runs, so submitTakeover can read
     * them whenever the button is tapped.
     */
    private EditText mailInput = null;

    private EditText passwordInput = null;
    private Resources resources;

    public void setupListeners() {
        LinearLayout sendButton = findViewById(R.id.send);
        sendButton.setOnClickListener((View v) -> submitTakeover(v));
    }

    private void submitTakeover(View v) {
        InputValidator inputValidator = new InputValidator(this.getApplicationContext());
        String mail_address = mailInput.getText().toString();
        String password = passwordInput.getText().toString();
        // Each field must be 1 to 1000 characters long. A newline is added only when the mail
        // check produced a message, so two failures show as "mail message\npassword message" and
        // one failure has no stray line break.
        String err_str = inputValidator.getLengthError(mail_address, 1, 1000, R.string.mailaddress);
        if (err_str.length() > 0) {
            err_str += "\n";
        }

        err_str += inputValidator.getLengthError(password, 1, 1000, R.string.password);
        // Any accumulated message stops the method here, before the parameters are built or a
        // request is started.
        if (err_str.length() > 0) {
            showMessageDialog(resources.getString(R.string.input_check),
                              err_str);
            return;
        }

        // Credentials are sent encrypted with the stored key
        Map<String, String> params = this.getAuthParams();
        // The same key encrypts both credentials.
        String key = apiParams.get("key");
        params.put("account_mailaddress", Encryptor.encrypt(key, mail_address));
        params.put("account_password", Encryptor.encrypt(key, password));

        ApiRequestTask task = new ApiRequestTask(this.getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);
        task.setPath("/app/api_profile_takeover.php");
        task.setCallback(createCallback());
        task.start();
    }

    public ApiCallback createCallback() {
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
                    // アカウント継承のエラーメッセージ
                    // 何かエラーが発生していれば表示して終了
                    Map<String, String> data = JsonUtils.getStringSubMap(response, "data");
                    // A missing takeover_error key is treated like a failed connection. A value of
                    // "1" shows the server-supplied dialog, and any other value counts as success.
                    if (data.containsKey("takeover_error")) {
                        if (data.get("takeover_error").equals("1")) {
                            Map<String, String> dialog = JsonUtils.getStringSubMap(response, "dialog");
                            showMessageDialogFromMap(dialog);

                        } else {
                            // アカウント継承成功したので、パラメータをセット
                            Map<String, String> putParams = new HashMap<>();
                            putParams.put("account_takeover", "1");
                            // The flag goes into preferences only on the success branch.
                            params.savePreferences(putParams);
                            showMessageDialog(getResources().getString(R.string.profile),
                                              getResources().getString(R.string.setting_success));
                        }

                    } else {
                        openErrorPage();
                    }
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
        setContentView(R.layout.activity_setting_mail);
        // initParams runs before any later step reads apiParams.
        super.initParams();
        super.initNavigation(true, "SettingMailActivity");

        resources = getResources();

        mailInput = findViewById(R.id.edittext_mail);
        passwordInput = findViewById(R.id.edittext_pass);

        setupListeners();
    }
}
