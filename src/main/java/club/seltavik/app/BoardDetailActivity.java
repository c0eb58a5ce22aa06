/*
 * Shows one entry identified by the api_key extra and lets the viewer reply with a message and an
 * optional file, or delete the entry when it is their own. onCreate reads api_key and mode and
 * finds the views, then loadBoard fetches the entry from a path chosen by mode and passes its
 * board sub-map to showBoard. showBoard fills the text and image and decides which of the reply,
 * delete and tab areas are visible. Sending a message and deleting each run their own request and
 * callback. Deletion goes through a confirm dialog, then a success dialog that returns to the
 * board list.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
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
 * 掲示板詳細
 *
 */
public class BoardDetailActivity extends UserActionActivity {
    /**
     * Defaults to "default" and is replaced only when the starting intent has a mode extra;
     * BoardListActivity passes "board". It picks the load path and is sent with each message.
     */
    private String mode = "default";
    /**
     * Key of the entry being shown, taken from the api_key extra and reused for loading, messaging
     * and deleting.
     */
    private String apiKey;

    /** メッセージ **/
    private EditText messageEdit = null;

    private LinearLayout postArea;
    private LinearLayout boardDeleteArea;
    private LinearLayout tabArea;
    private ImageView limitImage;

    /** 掲示板画像 **/
    private ImageView boardImage;

    /**
     * Set by showBoard and read by photoOnClick; it stays null until the entry has loaded, so
     * earlier taps open nothing.
     */
    private String photoKey;

    ProgressBar progressBar;

    private TextView bodyText;
    private TextView titleText;

    /**
     * Reset to the plus image after a message has been sent.
     */
    LinearLayout selectFileLayout;

    @Override
    protected void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden when the screen opens, even though a message field is on
        // it.
        this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        setContentView(R.layout.activity_board_detail);

        Intent intent = getIntent();
        apiKey = intent.getStringExtra("api_key");
        // A missing mode extra leaves the default in place.
        if (intent.getStringExtra("mode") != null) {
            mode = intent.getStringExtra("mode");
        }

        super.initParams();
        super.initNavigation(true, "BoardDetailActivity");
        super.initWithApiKey(apiKey);

        postArea = findViewById(R.id.post_area);
        boardDeleteArea = findViewById(R.id.board_delete_area);
        tabArea = findViewById(R.id.tab_area);
        limitImage     = findViewById(R.id.image_board_limit);
        boardImage  = findViewById(R.id.board_image);
        bodyText  = findViewById(R.id.board_body);
        titleText  = findViewById(R.id.board_title);
        progressBar = findViewById(R.id.progress_icon);
        messageEdit   = findViewById(R.id.edittext_message);

        selectFileLayout = findViewById(R.id.selectFile);

        // loadBoard works asynchronously and its callback fills the views, so every view must be
        // found before it starts.
        loadBoard();
        initFileSelectButton();
        bindSendButton();
    }

    /**
     * 掲示板詳細を表示する
     *
     * @param map
     */
    public void showBoard(Map<String, String> map) {
        photoKey = map.get("photo_key");

        if (map.containsKey("title")) {
            // Html.fromHtml turns tags and entities in the server text into plain display text.
            String title = Html.fromHtml(map.get("title")).toString();
            if (titleText != null) {
                titleText.setText(String.format("%s", title));
            }
        }

        if (map.containsKey("body")) {
            // Raw line separators become <br/> first because fromHtml treats them as plain
            // whitespace; for example "a\nb" becomes "a<br/>b" and shows on two lines again.
            String body = Html.fromHtml(map.get("body").replaceAll(System.getProperty("line.separator"), "<br/>")).toString();
            if (bodyText != null) {
                bodyText.setText(String.format("%s", body));
            }
        }

        // Flags are compared with the string "1"; any other value, such as "0", skips the block.
        if (map.get("photo_flg").equals("1")) {
            if (progressBar != null) {
                progressBar.setVisibility(View.VISIBLE);
            }
            // The progress bar is made visible before the task starts and is handed to it together
            // with the target image view.
            ImageLoadTask task = new ImageLoadTask(boardImage, progressBar, getApplicationContext());
            task.execute(map.get("photo_url"));
        }

        // A movie puts the video icon behind the image, and taps open the movie page only when a
        // movie_key is present.
        if (map.get("movie_flg").equals("1")) {
            boardImage.setBackgroundResource(R.drawable.video_icon);
            if (map.containsKey("movie_key")) {
            	boardImage.setOnClickListener(createMovieClickListener(map.get("movie_key")));
            }
        }

        // reply and reply_limit are parsed as integers; they decide below whether replying is
        // still allowed.
        int reply = Integer.parseInt(map.get("reply"));
        int limit = Integer.parseInt(map.get("reply_limit"));

        // The owner's own entry always hides the reply form and the tabs and shows the delete
        // area, whatever the counts. For someone else's entry with reply 5 and reply_limit 5 the
        // reply form is hidden and the limit image shown; with reply 4 it stays open.
        if (map.get("my_post_flg").equals("1")) {
            if (postArea != null) {
                postArea.setVisibility(LinearLayout.GONE);
            }
            if (boardDeleteArea != null) {
                boardDeleteArea.setVisibility(LinearLayout.VISIBLE);
            }
            if (tabArea != null) {
                tabArea.setVisibility(LinearLayout.GONE);
            }
        } else if (reply >= limit) {
            if (postArea != null) {
                postArea.setVisibility(LinearLayout.GONE);
            }
            if (limitImage != null) {
                limitImage.setVisibility(ImageView.VISIBLE);
            }
        }
    }

    /**
     * ムービーXPページへ遷移するリスナーを作成する
     *
     * @param movieKey
     */
    public View.OnClickListener createMovieClickListener(final String movieKey) {
        View.OnClickListener listener = new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                openMoviePoint(movieKey, v);
            }

        };

        return listener;
    }

    /**
     * 掲示板を読み込む
     */
    public void loadBoard() {
        Map<String, String> params = getAuthParams();
        params.put("api_key", apiKey);

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);

        String path = "/app/api_profile.php";

        // Only mode "board" loads from the board profile endpoint; every other mode uses the
        // profile endpoint.
        if (mode.equals("board")) {
            path = "/app/api_board_profile.php";
        }

        task.setPath(path);
        task.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Integer... progresses) {
            }

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String result) {
                dismissProgress();
                Map<String, Object> map = new JsonParser().parseProfileResponse(result);
                boolean connection = (Boolean) map.get("connection_result");

                if (connection) {
                    // The partner sub-map drives the favorite and unlimit views, and the board
                    // sub-map goes to showBoard.
                    Map partnerMap = JsonUtils.getStringSubMap(map, "partner");
                    setFavoriteView((String) partnerMap.get("favorite"));
                    setUnlimitView((String) partnerMap.get("unlimit"));

                    Map boardMap = JsonUtils.getStringSubMap(map, "board");

                    showBoard(boardMap);
                } else {
                    openErrorPage();
                }
            }

        });
        task.start();
    }

    /**
     * 送信ボタンにメッセージ送信処理を設定する
     */
    public void bindSendButton() {
        LinearLayout sendBtn = findViewById(R.id.send);
        sendBtn.setOnClickListener(view -> submitMessage(view));
    }

    /**
     * メッセージを投稿するイベントハンドラ
     *
     * @param view
     */
    private void submitMessage(View view) {
        InputValidator validator = new InputValidator(getApplicationContext());
        String message = messageEdit.getText().toString();
        // A message must be 1 to 150 characters; an empty string from the validator means it may
        // be sent.
        String errorMessage = validator.getLengthError(message, 1, 150, R.string.message);

        if (errorMessage.length() > 0) {
            showMessageDialog("入力の確認",
                    errorMessage);
        } else {
            Map<String, String> params = getAuthParams();
            params.put("message", message);
            params.put("api_key", apiKey);
            // mode is sent along with the key; it is the same value that chose the load path.
            params.put("mode", mode);

            ApiRequestTask task = new ApiRequestTask(getApplicationContext());
            task.setMethod("FILE_POST");
            task.setParams(params);
            // Any file chosen through the base class picker is uploaded with the message.
            task.setFilePath(getSelectedFilePath());
            task.setPath("/app/api_message_post.php");

            task.setCallback(createMessageCallback());

            task.start();
        }
    }

    public ApiCallback createMessageCallback() {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onStart() {

            }

            @Override
            public void onProgress(Integer... progresses) {
            }

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String result) {
                dismissProgress();
                Map<String, Object> map = new JsonParser().parseResponse(result);
                boolean connection = (Boolean) map.get("connection_result");

                // As when posting, a 700 response shows the point-shortage dialog even without
                // connection_result, 710 shows the server's dialog sub-map, and any other
                // connected response counts as success.
                if (connection || map.get("request_responce").equals("700")) {
                    if (map.get("request_responce").equals("700")) { // ゴールドSHOW
                        showPointShortageGoldDialog();
                    } else if (map.get("request_responce").equals("710")) {
                        Map subMap = JsonUtils.getStringSubMap(map, "dialog");
                        showMessageDialogFromMap(subMap);
                    } else {
                        // On success the text, the selected file and the file button image are all
                        // reset, so the next message starts empty.
                        messageEdit.setText("");
                        // ファイルパスクリア。
                        clearSelectedPath();
                        selectFileLayout.setBackgroundResource(R.drawable.btn_plus);
                        showMessageDialog(getResources().getString(R.string.message),
                                getResources().getString(R.string.send_success));

                        // The keyboard is hidden after the success dialog has been requested.
                        hideKeyboard();
                    }
                } else {
                    openErrorPage();
                }
            }

        };

        return callback;
    }

    /**
     * 掲示板写真拡大ページへ遷移する
     *
     * @param view
     */
    public void photoOnClick(View view) {
        // Both a null and an empty key are ignored, so nothing opens for an entry without a photo
        // or before loading has finished.
        if ((photoKey != null) && (!photoKey.equals(""))) {
            Intent intent = new Intent(getApplicationContext(), PhotoPointActivity.class);
            intent.putExtra("api_key", photoKey);
            // Board photos send check_type "2", while the movie page gets "11".
            intent.putExtra("check_type", "2");
            startActivity(intent);
        }
    }

    /**
     * 掲示板を削除する
     */
    public void deleteBoard() {
        // Only api_key identifies what is deleted; the other values are the shared parameters from
        // getAuthParams.
        Map<String, String> params = super.getAuthParams();
        params.put("api_key", apiKey);

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);
        task.setPath("/app/api_board_delete.php");
        task.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onProgress(Integer... progresses) {
            }

            @Override
            public void onError() {
                dismissProgress();
            }

            @Override
            public void onResponse(String result) {
                dismissProgress();
                Map<String, Object> map = new JsonParser().parseResponse(result);
                boolean connection = (Boolean) map.get("connection_result");

                // The success dialog appears only after a connected response; otherwise the error
                // page opens.
                if (connection) {
                    showDeleteSuccess();
                } else {
                    openErrorPage();
                }
            }

        });
        task.start();
    }

    /**
     * 削除確認ダイアログを表示する
     *
     * @param view
     */
    public void boardDeleteOnClick(View view) {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.alert_message_point_shortage);
        alert.setTitle(getResources().getString(R.string.board));

        alert.setMessage(getResources().getString(R.string.delete_confirm));
        // Yes runs deleteBoard; No closes the dialog without sending a request.
        alert.setPositiveButton(getResources().getString(R.string.yes), (dialog, which) -> onDeleteConfirmed(dialog, which));
        alert.setNeutralButton(getResources().getString(R.string.no), (dialog, which) -> { });

        // The dialog cannot be closed by back or by tapping outside it, so one of the two buttons
        // must be chosen.
        alert.setCancelable(false);
        alert.create().show();
    }

    private void onDeleteConfirmed(DialogInterface dialog, int which) {
        deleteBoard();
    }

    /**
     * 削除成功ダイアログを出す
     */
    public void showDeleteSuccess() {
        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.alert_message_point_shortage);
        alert.setTitle(getResources().getString(R.string.board));

        alert.setMessage(getResources().getString(R.string.delete_success));
        // OK is the only way out, since this dialog is not cancelable either.
        alert.setPositiveButton("OK", (dialog, which) -> returnToBoardList(dialog, which));

        alert.setCancelable(false);
        alert.create().show();
    }

    /**
     * Starts the board list and finishes this screen, so back does not return to the deleted
     * entry.
     */
    private void returnToBoardList(DialogInterface dialog, int which) {
        Intent intent = new Intent(getApplicationContext(), BoardListActivity.class);
        startActivity(intent);
        finish();
    }

    private void openMoviePoint(String movieKey, View v) {
        Intent moviePointIntent = new Intent(getApplicationContext(), MoviePointActivity.class);
        // The intent is built from the application context, and the new-task flag is added before
        // it starts with the movie key and check_type "11".
        moviePointIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        moviePointIntent
                .putExtra("api_key", movieKey);
        moviePointIntent.putExtra("check_type", "11");
        startActivity(moviePointIntent);
    }
}
