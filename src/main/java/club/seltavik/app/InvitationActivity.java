/*
 * Lets the user view their own invitation code and submit someone else's. onCreate fills the
 * display field from apiParams and wires the send button. sendInvitation checks the typed code's
 * length and posts it with the auth parameters. The callback from createInvitationCallback shows
 * either a server-supplied dialog or a fixed success message. The resources field is set in
 * onCreate and read in sendInvitation, so the button only works once onCreate has run, and the
 * progress indicator opened in onStart is closed in both onError and onResponse.
 */
package club.seltavik.app;

import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 * 招待コード入力画面のActivity
 *
 */
public class InvitationActivity extends BaseActivity {
    /** リソース */
    private Resources resources;

    /** 招待コード入力 */
    private EditText invitationInput = null;

    /**
     * 送信ボタン押下時の処理
     *
     */
    private void sendInvitation(View v) {
        // A new validator is built on each click from the application context.
        InputValidator inputValidator = new InputValidator(getApplicationContext());

        // 招待コード
        String invitation = invitationInput.getText().toString();
        String invitationError = "";
        // Any message returned by getLengthError is appended to the empty string, so the code
        // counts as valid only when the combined text stays empty; the bounds 1 and 1000 and the
        // label resource are passed for the check and its message.
        invitationError += inputValidator.getLengthError(invitation, 1, 1000, R.string.invitation);
        if (invitationError.length() > 0) {
            // The collected message is shown under the input_check title, and the method returns
            // before any request is built.
            showMessageDialog(resources.getString(R.string.input_check), invitationError);
            return;
        }

        /* サーバーに送信 */
        Map<String, String> params = getAuthParams();
        // getAuthParams() supplies the base request fields, and the typed code is added under
        // "invitation".
        params.put("invitation", invitation);

        // The task is configured with method, params, path and callback before start(); the
        // callback then receives onStart, onError or onResponse.
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(params);
        apiRequest.setPath("/app/api_invitation.php");
        apiRequest.setCallback(createInvitationCallback());
        apiRequest.start();
    }

    /**
     * 送信ボタンの設定
     *
     */
    public void setupSendButton() {
        LinearLayout sendButton = findViewById(R.id.send);
        // The lambda only forwards the clicked view to sendInvitation.
        sendButton.setOnClickListener(v -> sendInvitation(v));
    }

    /**
     * 招待コード送信APIのコールバック
     * invitation_error = 1 の場合はエラーダイアログを表示する
     *
     */
    public ApiCallback createInvitationCallback() {
        // Each call returns a new anonymous callback bound to this Activity's progress and dialog
        // helpers.
        return new ApiCallback() {

            @Override
            public void onStart() { showProgress(); }

            @Override
            public void onError() { dismissProgress(); }

            @Override
            public void onResponse(String jsonStr) {
                // The progress shown in onStart is dismissed first, so every path below runs
                // without it, including the error page.
                dismissProgress();

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> jsonDataMap = jsonParser.parseResponse(jsonStr);
                // connection_result is cast to Boolean; when it is false the error page opens and
                // the data section is never read.
                if(!(Boolean)jsonDataMap.get("connection_result")){
                    openErrorPage();
                    return;
                }

                // 戻り値
                Map<String, String> dataMap = JsonUtils.getStringSubMap(jsonDataMap, "data");
                // Only the exact string "1" counts as a rejection; any other value takes the
                // success branch.
                String invitationError = dataMap.get("invitation_error");
                if (invitationError.equals("1")) {
                    // 送信NG
                    Map<String, String> dialogMap = JsonUtils.getStringSubMap(jsonDataMap, "dialog");
                    // On rejection the dialog's title and text come from the response's dialog
                    // section, not from local resources.
                    showMessageDialogFromMap(dialogMap);
                } else {
                    // 送信OK
                    showMessageDialog(getResources().getString(R.string.invitation),
                            getResources().getString(R.string.invitation_success));
                }
            }

            @Override
            public void onProgress(Integer... progress) {}

        };
    }

    /**
     * 初期処理
     *
     * @see android.app.Activity#onCreate(android.os.Bundle)
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ソフトキーボードを隠す
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        // レイアウト
        setContentView(R.layout.activity_invitation);

        super.initParams();
        super.initNavigation(true, "InvitationActivity");

        /* リソース */
        resources = getResources();

        /* 自分の招待コード */
        EditText invitationMe = findViewById(R.id.invitation_me);
        // The user's own code comes from apiParams under invitation_code, not from this screen's
        // request.
        invitationMe.setText(apiParams.get("invitation_code"));

        /* 招待コード入力 */
        invitationInput = findViewById(R.id.invitation);

        /* 送信ボタン */
        setupSendButton();
    }

}
