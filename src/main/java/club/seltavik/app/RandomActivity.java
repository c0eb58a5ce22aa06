/*
 * Posts a message to the random post endpoint with an optional picked file, filtered by a search
 * term and a sex choice. The tab handlers at the end keep each three-button group showing one
 * active button and store the choice in searchTerms or searchSex. The send handler reads those
 * fields when it builds the request. Sending validates the text and posts it with the file through
 * ApiRequestTask, and createPostCallback chooses from the reply between the error page, a shortage
 * dialog, a server dialog or resetting the form.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;

import club.seltavik.app.base.MediaPickerActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 * ランダムマッチングのアクティビティです
 */
public class RandomActivity extends MediaPickerActivity {
    /* @var EditText messageInput 入力ボックス */
    private EditText messageInput = null;

    /**
     * 検索タームです
     *     1 => 近隣
     *     2 => アクセス
     *     3 => 登録
     */
    private int searchTerms = 0;
    /**
     * 検索条件の性別です
     *     0 => 全て
     *     1 => 男限定
     *     2 => 女限定
     */
    private int searchSex = 0;

    // 検索条件用ボタン
    private Button neighborhoodButton;
    private Button accessButton;
    private Button registButton;
    private Button manButton;
    private Button womanButton;
    private Button bothButton;
    /**
     * Kept as a field so the post callback can restore its plus background after a successful
     * send.
     */
    LinearLayout selectFileLayout;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_random);

        // パラメータ、画面下部のナビゲーションメニューを初期化
        super.initParams();
        super.initNavigation(true, "RandomActivity");

        /* 各UIエレメントの参照を取得しておく */
        this.messageInput = findViewById(R.id.edittext_board_body);
        // The search fields are not set here, so with no tab tapped both search_terms and
        // search_sex are sent as 0.
        this.neighborhoodButton = findViewById(R.id.button_neighborhood);
        this.accessButton = findViewById(R.id.button_access);
        this.registButton = findViewById(R.id.button_regist);
        this.manButton = findViewById(R.id.button_man);
        this.womanButton = findViewById(R.id.button_woman);
        this.bothButton = findViewById(R.id.button_both);
        this.selectFileLayout = findViewById(R.id.selectFile);

        // ファイル選択ボタンを初期化
        initFileSelectButton();

        // メッセージ送信ボタンへ、ハンドラをバインド
        bindSendButton();
    }

    /**
     * 送信ボタンがクリックされた時の動作です
     */
    public void bindSendButton() {
        LinearLayout sendButton;

        // 送信ボタン
        sendButton = findViewById(R.id.send);
        // The listener is a lambda, so this.messageInput refers to the activity's field.
        sendButton.setOnClickListener((View view) -> {
            // メッセージの初期化チェック
            String message = "";

            // メッセージの入力チェック
            InputValidator inputValidator = new InputValidator(getApplicationContext());
            // Errors are gathered into message, and here only the 1-to-150 length check adds text.
            // Any error shows the input-check dialog and stops before a request is made.
            String message_result = inputValidator.getLengthError(this.messageInput.getText().toString(), 1, 150, R.string.body);
            if (message_result.length() > 0)
                message += message_result;

            if (message.length() > 0) {
                String dialog_title = getResources().getString(R.string.input_check);
                showMessageDialog(dialog_title, message);
                return;
            }

            /* 入力された文字列を設定する */
            Map<String, String> params = RandomActivity.this.getAuthParams();
            // The box is read again for the request, and both choices go as decimal strings: the
            // woman tab gives search_sex "2", and the access tab gives search_terms "2".
            params.put("message", RandomActivity.this.messageInput.getText().toString());
            /* 性別を設定する */
            params.put("search_sex", String.valueOf(searchSex));
            // 検索条件 - ターム
            params.put("search_terms", String.valueOf(searchTerms));

            // API request
            ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
            // FILE_POST sends the selected file path with the fields, and each send gets a fresh
            // callback from createPostCallback.
            apiRequest.setMethod("FILE_POST");
            apiRequest.setFilePath(getSelectedFilePath());
            apiRequest.setParams(params);
            apiRequest.setPath("/app/api_random_post.php");
            apiRequest.setCallback(createPostCallback());
            apiRequest.start();
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Both result hooks only delegate to MediaPickerActivity; this class adds no handling.
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void handlePickedResult(int requestCode, int resultCode, Intent data) {
        super.handlePickedResult(requestCode, resultCode, data);
    }

    // 投稿アクティビティ用コールバック
    public ApiCallback createPostCallback() {
        // Reply handling matches the profile message send. A failed connection opens the error
        // page unless the code is "700", which shows the gold shortage dialog instead; "710" shows
        // the reply's dialog; any other reply counts as a success.
        return new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(String response) {
                dismissProgress();
                JsonParser jsonParser = new JsonParser();
                Map responseMap = jsonParser.parseResponse(response);

                // 接続に失敗したときはエラーページを表示する
                if (!(Boolean) responseMap.get("connection_result")) {
                    if (!responseMap.get("request_responce").equals("700")) {
                        openErrorPage();
                        return;
                    }
                }
                if (responseMap.get("request_responce").equals("700")) {
                    // ゴールド不足のダイアログを表示する
                    showPointShortageGoldDialog();
                    return;
                }

                // 取得結果に応じたメッセージダイアログを取得する
                if (responseMap.get("request_responce").equals("710")) {
                    Map dialogMap = JsonUtils.getStringSubMap(responseMap,"dialog");
                    showMessageDialogFromMap(dialogMap);
                    return;
                }

                // The reset runs only after the code checks, so a rejected post leaves the text
                // and file in place for another try.
                clearSelectedPath();

                // OKダイアログ
                showMessageDialog(getResources().getString(R.string.random_message),
                        getResources().getString(R.string.send_success));

                // 入力内容をリセットさせる
                messageInput.setText("");
                selectFileLayout.setBackgroundResource(R.drawable.btn_plus);

                hideKeyboard();
            }

            @Override
            public void onError() {
                dismissProgress();
            }
        };
    }

    // search terms radio button
    public void neighborhoodOnClick(View view) {
        // Each tab handler gives its own button the active drawable and the other two their plain
        // left, centre or right drawables, so after a tap one button per group looks active. The
        // public single-View signature fits a layout onClick attribute.
        neighborhoodButton.setBackgroundResource(R.drawable.tab_button_l_active);
        accessButton.setBackgroundResource(R.drawable.tab_button_c);
        registButton.setBackgroundResource(R.drawable.tab_button_r);
        searchTerms = 1;
    }
    public void accessOnClick(View view) {
        neighborhoodButton.setBackgroundResource(R.drawable.tab_button_l);
        accessButton.setBackgroundResource(R.drawable.tab_button_c_active);
        registButton.setBackgroundResource(R.drawable.tab_button_r);
        searchTerms = 2;
    }
    public void registOnClick(View view) {
        neighborhoodButton.setBackgroundResource(R.drawable.tab_button_l);
        accessButton.setBackgroundResource(R.drawable.tab_button_c);
        registButton.setBackgroundResource(R.drawable.tab_button_r_active);
        searchTerms = 3;
    }
    /**
     * The sex group reuses the same three tab drawables; bothOnClick stores 0, the value for all,
     * rather than a fourth code.
     */
    public void manOnClick(View view) {
        manButton.setBackgroundResource(R.drawable.tab_button_l_active);
        womanButton.setBackgroundResource(R.drawable.tab_button_c);
        bothButton.setBackgroundResource(R.drawable.tab_button_r);
        searchSex = 1;
    }
    public void womanOnClick(View view) {
        manButton.setBackgroundResource(R.drawable.tab_button_l);
        womanButton.setBackgroundResource(R.drawable.tab_button_c_active);
        bothButton.setBackgroundResource(R.drawable.tab_button_r);
        searchSex = 2;
    }
    public void bothOnClick(View view) {
        manButton.setBackgroundResource(R.drawable.tab_button_l);
        womanButton.setBackgroundResource(R.drawable.tab_button_c);
        bothButton.setBackgroundResource(R.drawable.tab_button_r_active);
        searchSex = 0;
    }

    /**
     * Opens the board search screen without passing anything from this form.
     */
    public void boardSearchOnClick(View view) {
        startActivity(new Intent(getApplicationContext(),BoardSearchActivity.class));
    }
}
