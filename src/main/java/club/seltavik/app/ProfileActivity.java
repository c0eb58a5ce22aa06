/*
 * Shows one member's profile, picked by the api_key intent extra, and lets the user send that
 * member a message with an optional attached file. onCreate stores the key and an optional mode,
 * sets up the base screen, caches the views and calls loadProfile, whose callback fills them
 * through showProfile and, in board mode, showBoard. sendMessage and boardDeleteOnClick post
 * further requests with the same key. Every callback dismisses progress first and opens the error
 * page on a failed connection, except a send reply with code 700. showProfile stores photoKey,
 * which photoOnClick needs before it opens the photo screen.
 */
package club.seltavik.app;

import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.seltavik.app.base.UserActionActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 * Relies on UserActionActivity for the auth parameters, file selection, progress, dialogs and the
 * favorite and unlimit views it calls.
 */
public class ProfileActivity extends UserActionActivity {
    /* @var ImageView profileImage プロフィール画像 */
    private ImageView profileImage = null;
    /* @var TextView profileNameText プロフィール名 */
    private TextView profileNameText = null;
    /* @var TextView profileBoardText プロフィール - 揲示板テキスト */
    private TextView profileBoardText = null;
    /* @var TextView profileAddressText プロフィール - 都道府県 */
    private TextView profileAddressText = null;
    /* @var TextView profileAgeText プロフィール - 年齢 */
    private TextView profileAgeText = null;
    /* @var TextView profileTypeText プロフィール - 体型 */
    private TextView profileTypeText = null;
    /* @var TextView profileHeightText プロフィール - 身長 */
    private TextView profileHeightText = null;
    /* @var TextView profileJobText プロフィール - 職業 */
    private TextView profileJobText = null;
    /* @var TextView boardTitleText */
    private TextView boardTitleText = null;
    /* @var TextView boardBodyText */
    private TextView boardBodyText = null;
    /* @var ProgressBar progressIcon */
    ProgressBar progressIcon = null;
    /* @var String apiKey ユーザ固有キー */
    private String apiKey = null;
    /* @var String mode */
    private String mode = "default";
    /* @var String photoKey このプロフィールの画像のアップロードユーザ */
    private String photoKey = null;
    /* @var EditText messageInput メッセージ入力ボックス */
    private EditText messageInput =  null;

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before initWithApiKey, which receives the same key. Views are looked
        // up only after setContentView has inflated the layout that findViewById searches.
        super.onCreate(savedInstanceState);
        // キーボードがデフォルトで出ないようにする
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_profile);

        // url parameters
        Intent intent = getIntent();
        // This key identifies the profile being viewed. It is sent as "api_key" on the profile,
        // message and action requests, replacing any value getAuthParams already supplied.
        this.apiKey = intent.getStringExtra("api_key");
        // Without a mode extra the field keeps "default". Only the exact value "board" changes
        // behaviour: here it shows the board panel, in loadProfile it switches the endpoint, and
        // sendMessage forwards the mode as a parameter.
        if (intent.getStringExtra("mode") != null) {
            this.mode = intent.getStringExtra("mode");
        }

        /* パラメータ、画面下部のナビゲーションメニューを初期化する */
        super.initParams();
        super.initNavigation(true, "ProfileActivity");
        /* API Keyを付加されたユーザのプロフィールへ初期化 */
        super.initWithApiKey(this.apiKey);

        // show board view
        LinearLayout boardView = findViewById(R.id.board);
        // The board panel is only made visible here and never hidden, so outside board mode it
        // keeps the visibility the layout gives it.
        if (mode.equals("board")) {
            boardView.setVisibility(View.VISIBLE);
        }


        /*
         * 各UIエレメントの参照を取得しておく
         */
        this.boardBodyText = findViewById(R.id.board_body);
        // These lookups must run before loadProfile, because its reply callback writes into these
        // fields. showProfile and showBoard null-check the text views, so a layout without one of
        // them skips that line instead of failing.
        this.boardTitleText = findViewById(R.id.board_title);
        this.profileBoardText = findViewById(R.id.profile_board);
        this.profileNameText = findViewById(R.id.profile_name);
        this.profileAddressText = findViewById(R.id.profile_address);
        this.profileAgeText = findViewById(R.id.profile_age);
        this.profileHeightText = findViewById(R.id.profile_height);
        this.profileTypeText = findViewById(R.id.profile_type);
        this.profileJobText = findViewById(R.id.profile_job);
        this.profileImage = findViewById(R.id.profile_img);
        this.progressIcon = findViewById(R.id.progress_icon);
        this.messageInput = findViewById(R.id.edittext_message);

        // API request
        this.loadProfile();

        // ファイル選択ボタンを初期化
        initFileSelectButton();

        // 送信ボタンへバインドする
        bindSendButton();
    }

    /**
     * 送信ボタンへonClickハンドラをバインドします
     */
    public void bindSendButton() {
        // 送信ボタン
        LinearLayout sendButton = findViewById(R.id.send);
        // The file-select layout is captured so that a successful send can reset its background to
        // the plus drawable. The lambda passes it along with the clicked send button, whose window
        // token later hides the keyboard.
        LinearLayout fileSelectButton = findViewById(R.id.selectFile);
        sendButton.setOnClickListener(view -> ProfileActivity.this.sendMessage(fileSelectButton, view));
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only delegates to the base implementation; this class adds no result handling of its
        // own.
        super.onActivityResult(requestCode, resultCode, data);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handlePickedResult(int requestCode, int resultCode, Intent data) {
        super.handlePickedResult(requestCode, resultCode, data);
    }

    /**
     * APIよりプロフィール情報をロードします
     */
    public void loadProfile() {
        // The request map starts from getAuthParams and gains api_key. This reply is parsed by
        // parseProfileResponse, while the send and action replies use parseResponse.
        Map<String, String> params = super.getAuthParams();
        /* ユーザ固有キーの設定 */
        params.put("api_key", this.apiKey);

        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(params);
        String path = "/app/api_profile.php";
        // Board mode only changes the endpoint. One callback serves both, and the board text is
        // shown only when the reply also carries a "board" object.
        if (this.mode.equals("board")) {
            path = "/app/api_board_profile.php";
        }
        apiRequest.setPath(path);
        apiRequest.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Integer... values) {
            }

            @Override
            public void onResponse(String response) {
                // Progress is dismissed before parsing so it disappears on every outcome,
                // including the error-page return.
                dismissProgress();
                JsonParser jsonParser = new JsonParser();
                Map<String, Object> profileResponseMap = jsonParser.parseProfileResponse(response);

                // 接続に失敗したときはエラーページを表示する
                if (!(Boolean) profileResponseMap.get("connection_result")) {
                    openErrorPage();
                    return;
                }

                // プロファイルマップを取得
                Map<String, String> profileMap = JsonUtils.getStringSubMap(profileResponseMap, "partner");

                // プロファイルを表示
                showProfile(profileMap);

                // お気に入りを表示
                setFavoriteView(profileMap.get("favorite"));
                // 無制限機能を表示
                setUnlimitView(profileMap.get("unlimit"));

                // 掲示板のコメントを表示
                if (ProfileActivity.this.mode.equals("board") && profileResponseMap.containsKey("board")) {
                    Map<String, String> boardMap = JsonUtils.getStringSubMap(profileResponseMap, "board");
                    showBoard(boardMap);
                }
            }

            @Override
            public void onError() {
                dismissProgress();
            }
        });
        apiRequest.start();
    }

    /**
     * メッセージを送ります
     */
    private void sendMessage(LinearLayout selectFileLayout, View view) {
        // 「メッセージの」入力チェック
        InputValidator inputValidator = new InputValidator(getApplicationContext());
        String message = this.messageInput.getText().toString();
        // The message must be 1 to 150 characters. Any non-empty result from getLengthError is
        // shown in a dialog and nothing is sent, so an empty box, which fails the minimum of 1,
        // never reaches the server.
        String message_result = inputValidator.getLengthError(message, 1, 150,R.string.message);
        if (message_result.length() > 0) {
            showMessageDialog("入力の確認", message_result);
            return;
        }

        // API request
        Map<String, String> params = super.getAuthParams();
        params.put("message", message);
        params.put("api_key", this.apiKey);
        params.put("mode", this.mode);

        // パラメータ(送信ボタン)の設定
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        // FILE_POST attaches whatever getSelectedFilePath returns together with the fields; the
        // request is built the same way whether or not a file was picked.
        apiRequest.setMethod("FILE_POST");
        apiRequest.setFilePath(super.getSelectedFilePath());
        apiRequest.setParams(params);
        apiRequest.setPath("/app/api_message_post.php");
        apiRequest.setCallback(new ApiCallback() {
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
                    // A failed connection goes to the error page unless the code is "700", which
                    // falls through to the shortage dialog. Trace: connection false with "700"
                    // shows the gold shortage dialog, connection true with "710" shows the
                    // server's dialog, and any other successful reply runs the reset steps below.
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
                    // The dialog text comes from the reply's "dialog" object, and returning here
                    // keeps the typed text and chosen file for another try.
                    Map dialogMap = JsonUtils.getStringSubMap(responseMap,"dialog");
                    showMessageDialogFromMap(dialogMap);
                    return;
                }

                // 入力中の文字列をリセットします
                messageInput.setText("");
                // Clearing the chosen path and restoring the plus background together return the
                // file picker to its starting look and state.
                clearSelectedPath();
                // 選択ファイルのビュー(プラス)をデフォルトに戻します
                selectFileLayout.setBackgroundResource(R.drawable.btn_plus);

                // OKダイアログ
                showMessageDialog(getResources().getString(R.string.message),
                        getResources().getString(R.string.send_success));
                // キーボードを隠します
                InputMethodManager inputMethod = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
                // The clicked send button's window token names the window whose keyboard is
                // hidden.
                inputMethod.hideSoftInputFromWindow(view.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
            }

            @Override
            public void onError() {
                dismissProgress();
            }
        });
        apiRequest.start();
    }

    /**
     * 掲示板の文字列表示を表示します
     * @param boardMap 掲示板文字列のMap表現
     */
    public void showBoard(Map<String, String> boardMap) {
        if (boardMap.containsKey("title")) {
            // Html.fromHtml resolves markup and entities in the title, and toString keeps only the
            // plain text, so "A &amp; B" shows as "A & B".
            String title = Html.fromHtml(boardMap.get("title")).toString();
            if (this.boardTitleText != null)
                this.boardTitleText.setText(String.format("%s", title));
        }
        if (boardMap.containsKey("body")) {
            String body = boardMap.get("body");
            if (body != null) {
                String lineSeparator =System.getProperty("line.separator");
                String br = "<br/>";
                // HTML treats raw line breaks as spaces, so each separator becomes <br/> first. A
                // body Hi\nall therefore shows on two lines, since fromHtml turns <br/> back into
                // a newline that toString keeps. replaceAll reads the separator as a regular
                // expression.
                body = body.replaceAll(lineSeparator, br);
                if (this.boardBodyText != null)
                    this.boardBodyText.setText(Html.fromHtml(body).toString());
            }
        }
    }

    // 掲示板の削除ボタンが押された時
    public void boardDeleteOnClick(View view) {
        // Posts to the action endpoint for the viewed key with the action value as written.
        // createActionCallback handles the reply and refreshes the favorite view.
        Map<String, String> params = super.getAuthParams();
        params.put("api_key", this.apiKey);
        params.put("action", "favorite");

        // パラメータの設定
        ApiRequestTask apiRequest = new ApiRequestTask(getApplicationContext());
        apiRequest.setMethod("POST");
        apiRequest.setParams(params);
        apiRequest.setPath("/app/api_action.php");
        apiRequest.setCallback(createActionCallback());
        apiRequest.start();
    }

    /**
     * 取得したユーザープロフィールを表示します
     * @param profileMap プロフィールデータのMap表現
     */
    public void showProfile(Map<String, String> profileMap) {
        // 写真キーを設定
        photoKey = profileMap.get("photo_key");
        // リソースを取得
        Resources res = getResources();

        // お気に入りのビューを表示
        super.setFavoriteView(profileMap.get("favorite"));
        // 無制限のビューを表示
        super.setUnlimitView(profileMap.get("unlimit"));

        // プロフィール名を更新する
        if (profileMap.containsKey("sender_name")) {
            // Names are decoded to plain text like the board title, then written after their label
            // with two spaces, so a name X reads as the label, two spaces, then X.
            String senderName = Html.fromHtml(profileMap.get("sender_name")).toString();
            if (this.profileNameText != null) {
                this.profileNameText.setText(String.format("%s  %s", res.getString(R.string.profile_label_name), senderName));
            }
        }

        // プロフィール掲示板を更新する
        if (profileMap.containsKey("sender_board_text")) {
            // Same separator-to-<br/> conversion as showBoard, so multi-line board text keeps its
            // line breaks.
            String boardText = profileMap.get("sender_board_text");
            if (boardText != null) {
                String lineSeparator = System.getProperty("line.separator");
                String br = "<br/>";
                boardText = boardText.replaceAll(lineSeparator, br);
                if (this.profileBoardText != null)
                    this.profileBoardText.setText(Html.fromHtml(boardText).toString());
            }
        }
        // プロフィール- 住所
        if (this.profileAddressText != null && profileMap.containsKey("sender_area_name")) {
            // Each detail line is written only when its key is present, so a missing key leaves
            // the layout's own text in place. A key present with a null value prints the word null
            // after the label, because of the + "" concatenation.
            this.profileAddressText.setText(String.format("%s  %s", res.getString(R.string.profile_label_address), profileMap.get("sender_area_name") + ""));
        }
        // プロフィール- 年齢
        if (this.profileAgeText != null && profileMap.containsKey("sender_age")) {
            this.profileAgeText.setText(String.format("%s  %s", res.getString(R.string.profile_label_age), profileMap.get("sender_age") + ""));
        }
        // プロフィール- 体形
        if (this.profileTypeText != null && profileMap.containsKey("sender_type")) {
            this.profileTypeText.setText(String.format("%s  %s", res.getString(R.string.profile_label_type), profileMap.get("sender_type") + ""));
        }
        // プロフィール- 身長
        if (this.profileHeightText != null && profileMap.containsKey("sender_height")) {
            this.profileHeightText.setText(String.format("%s  %s", res.getString(R.string.profile_label_height), profileMap.get("sender_height") + ""));
        }
        // プロフィール- 仕事
        if (this.profileJobText != null && profileMap.containsKey("sender_job")) {
            this.profileJobText.setText(String.format("%s  %s", res.getString(R.string.profile_label_job), profileMap.get("sender_job") + ""));
        }



        // アイコン画像を表示する
        new ImageLoadTask(this.profileImage, this.progressIcon, this.getApplicationContext()).execute(profileMap.get("sender_profile_image_url2"));

    }

    // create action callback
    public ApiCallback createActionCallback() {
        // Builds a new callback for each request. On success it reads "value" from the reply's
        // "data" object and passes it to setFavoriteView, so the favorite display follows what the
        // server reports rather than a local toggle.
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
                Map<String, Object> responseMap = jsonParser.parseResponse(response);

                // 接続に失敗したときはエラーページを表示する
                if (!(Boolean) responseMap.get("connection_result")) {
                    openErrorPage();
                    return;
                }

                // ビューを更新する
                Map<String, Object> dataMap = JsonUtils.getSubMap(responseMap, "data");
                setFavoriteView((String) dataMap.get("value"));
            }

            @Override
            public void onError() {
                dismissProgress();
            }
        };
    }

    public void photoOnClick(View sender) {
        // Does nothing until showProfile has stored a non-empty photo key. That key, not the
        // profile's own, goes to PhotoPointActivity under the api_key extra, along with check_type
        // "2".
        if (this.photoKey != null && !photoKey.equals("")) {
            Intent intent = new Intent(getApplicationContext(), PhotoPointActivity.class);
            intent.putExtra("api_key", this.photoKey);
            intent.putExtra("check_type", "2");
            startActivity(intent);
        }
    }
}
