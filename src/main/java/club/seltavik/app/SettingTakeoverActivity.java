/*
 * Takes a mail address and password from a form and checks that each is 1 to 1000 characters long.
 * It then posts them with device identifiers to the takeover endpoint. The credentials and three
 * of the identifiers are encrypted with the key from apiParams before they are sent. The reply
 * callback opens the error page when the connection fails, and shows the server's own dialog when
 * takeover_error is "1". Otherwise it saves the returned data and shows a restart dialog whose
 * single button leads to TopActivity.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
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

import java.util.Map;

public class SettingTakeoverActivity extends BaseActivity {

	/**
	 * Bound in onCreate before the send listener is set, so submitTakeover can always read them.
	 */
	private EditText mailEdit = null;
	private EditText passEdit = null;

	/**
	 * 引継ぎ情報の入力チェックと送信
	 */
	private void submitTakeover(View v) {

	    // ログイン情報入力チェック中
		InputValidator inputValidator = new InputValidator(getApplicationContext());
		String mailAddr = mailEdit.getText().toString();
		String password = passEdit.getText().toString();
		String errorMessage = "";

		// Each check adds text only when it fails. The newline is added only when the mail check
		// produced text, so two messages appear on separate lines and a single message has no
		// stray break.
		errorMessage += inputValidator.getLengthError(mailAddr, 1, 1000, R.string.mailaddress);
		if (errorMessage.length() > 0) {
		    errorMessage += "\n";
        }
        errorMessage += inputValidator.getLengthError(password, 1, 1000, R.string.password);

        // エラーが存在する場合はダイアログボックスを表示
        if (errorMessage.length() > 0) {
            // When validation fails a dialog lists the problems and no request is sent.
            String title = getResources().getString(R.string.input_check);
            showMessageDialog(title, errorMessage);
            return;
        }
        
        // 暗号化キーの取得
		Map<String,String> postData = getAuthParams();
        // The same key encrypts the credentials, push id, android_id and device_id. The carrier
        // and version_code values go unencrypted.
        String key = apiParams.get("key");
        
        // 暗号化したログイン情報と追加情報を引数にセット
		postData.put("account_mailaddress", Encryptor.encrypt(key, mailAddr));
        postData.put("account_password", Encryptor.encrypt(key, password));
        postData.put("carrier", apiParams.get("carrier"));
        // The push registration id is sent under the name "push".
        postData.put("push", Encryptor.encrypt(key, apiParams.get("gcm_reg_id")));
        postData.put("android_id", Encryptor.encrypt(key, apiParams.get("android_id")));
        postData.put("device_id", Encryptor.encrypt(key, apiParams.get("device_id")));
        postData.put("version_code", apiParams.get("version_code"));

		// APIアクセス
		ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext());
		// The request goes out only after the inputs pass validation.
		requestTask.setMethod("POST");
		requestTask.setParams(postData);
		requestTask.setPath("/app/api_takeover.php");
		requestTask.setCallback(createTakeoverCallback());
		requestTask.start();
	}

    /**
     * 再起動ダイアログ表示後の処理
     */
    private void onRestartConfirmed(DialogInterface dialog, int which) {
        // Both dialog arguments are ignored, so confirming always moves to the top screen.
        openTopActivity();
    }
    
    /**
     * アクティビティの切り替え
     */
    public void openTopActivity() {
        Intent intent = new Intent(this, TopActivity.class);
        // request_code 3 is handed to TopActivity, and finish() takes this form off the back stack
        // so Back does not return to it.
        intent.putExtra("request_code", 3);
        startActivity(intent);
        finish();
    }

	/**
	 * 送信ボタンのクリックイベントをセットします.
	 */
	public void setSendClickListener() {
		LinearLayout sendButton = findViewById(R.id.send);
        // The clicked view is passed through to submitTakeover.
        sendButton.setOnClickListener(v -> submitTakeover(v));
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_setting_takeover);

		super.initParams();
        super.initNavigation(true, "SettingTakeoverActivity");

		mailEdit = findViewById(R.id.edittext_mail);
        passEdit = findViewById(R.id.edittext_pass);

		setSendClickListener();
	}

	/**
	 * アプリ再起動を促すダイアログの表示.
	 */
    public void showSuccessDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(R.string.setting_success);
        builder.setMessage(R.string.alert_restart);
        builder.setPositiveButton("OK", (dialog, which) -> onRestartConfirmed(dialog, which));
        // The dialog cannot be cancelled, so OK is the only way to close it and the app always
        // goes on to TopActivity.
        builder.setCancelable(false);
        builder.create().show();
    }

    /**
     * 引き継ぎ完了後に呼び出されるコールバックの作成.
     */
    public ApiCallback createTakeoverCallback() {
        return new ApiCallback() {
            @Override
            public void onProgress(Integer... progress) {}
            
            @Override
            public void onResponse(String response) {

                dismissProgress();
                
                // jsonに変換
                JsonParser jsonParser = new JsonParser();
                // The reply is parsed into a map whose connection_result entry decides between the
                // error page and the takeover result.
                Map<String,Object> responseMap = jsonParser.parseResponse(response);
                
                // 通信エラー
                if (!(Boolean) responseMap.get("connection_result")) {
                    openErrorPage();
                    return;
                }

                // dataタグ内のjson取得
                Map<String, String> dataMap = JsonUtils.getStringSubMap(responseMap, "data");
                
                // 引き継ぎエラー
                if (dataMap.get("takeover_error").equals("1")) {
                    // On a takeover error the server supplies the dialog contents under "dialog".
                    // Nothing is saved, and the form stays open for another attempt.
                    Map<String, String> dialogMap = JsonUtils.getStringSubMap(responseMap, "dialog");
                    showMessageDialogFromMap(dialogMap);
                    return;
                }
                
                // 取得したデータを保存
                params.savePreferences(dataMap);

                // アプリ再起動を促す表示
                showSuccessDialog();
            }
            
            @Override
            public void onError() {
                // An error only hides the progress indicator; no error page is opened here.
                dismissProgress();
            }

            @Override
            public void onStart() {}
        };
    }
}
