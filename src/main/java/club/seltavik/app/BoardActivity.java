/*
 * Lets a member write a board post with a title, a body, a reply-limit choice and an optional file
 * picked through the MediaPickerActivity base class. onCreate finds the views and wires the limit
 * spinner, the file picker button and the send button. Tapping send checks the field lengths, then
 * sends the fields and the chosen file path as one FILE_POST request. The response callback shows
 * a point-shortage dialog or a server dialog, or on success clears the form and the selected file.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;

import club.seltavik.app.base.MediaPickerActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 *
 * 掲示板投稿画面
 *
 */
public class BoardActivity extends MediaPickerActivity {
    /** カテゴリ */
    private int category = 0;
    /** 制限 */
    private int limit    = 0;

    /** タイトル */
    private EditText titleEdit   = null;
    /** 内容  */
    private EditText bodyEdit = null;

    /**
     * Kept as a field so the post callback can reset its background to the plus image after a
     * successful post.
     */
    LinearLayout selectFileLayout;

    /**
     * 掲示板に投稿するイベントハンドラ
     *
     * @param view
     */
    private void submitPost(View view) {
        // The title must be 1 to 30 characters and the body 1 to 150; an empty string from
        // getLengthError is treated as a passed check.
        InputValidator validator = new InputValidator(getApplicationContext());
        String title    = titleEdit.getText().toString();
        String body = bodyEdit.getText().toString();
        String errorMessage = validator.getLengthError(title, 1, 30, R.string.title);
        // The newline is added only when the title failed, so a body-only error starts without a
        // blank line and a double failure shows both messages on separate lines.
        if (errorMessage.length() > 0) {
            errorMessage += "\n";
        }
        errorMessage += validator.getLengthError(body, 1, 150, R.string.body);

        // Any non-empty combined message blocks sending and is shown in a dialog; no request is
        // made until both fields pass.
        if (errorMessage.length() > 0) {
            showMessageDialog(getResources().getString(R.string.input_check),
                    errorMessage);
        } else {
            // The board fields are added on top of the shared request parameters from getAuthParams.
            Map<String, String> params = getAuthParams();
            params.put("board_title", title);
            params.put("board_body", body);
            // category is private and never reassigned here, so it is always sent as 0; limit is
            // the spinner position, a zero-based index into the board_liit array.
            params.put("board_category", String.valueOf(category));
            params.put("board_limit", String.valueOf(limit));

            ApiRequestTask task = new ApiRequestTask(getApplicationContext());
            task.setMethod("FILE_POST");
            task.setParams(params);
            // The path of the file chosen through the base class picker goes with the form fields
            // in the same request.
            task.setFilePath(getSelectedFilePath());
            task.setPath("/app/api_board_post.php");
            task.setCallback(createPostCallback());
            task.start();
        }
    }

    /**
     * 送信ボタンに投稿処理を設定する
     */
    public void bindSendButton() {
        LinearLayout sendBtn = findViewById(R.id.send);
        sendBtn.setOnClickListener(view -> submitPost(view));
    }

    /**
     * 掲示板回数のプルダウンをセットアップする
     */
    public void setupLimitSpinner() {
        // 掲示板回数
        ArrayAdapter<CharSequence> boardLimitAdapter = ArrayAdapter
                .createFromResource(this, R.array.board_liit,
                        android.R.layout.simple_spinner_item);
        boardLimitAdapter
                .setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        Spinner boardLimitSpinner = findViewById(R.id.spinner_board_limit);
        boardLimitSpinner.setAdapter(boardLimitAdapter);
        boardLimitSpinner
                .setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

                    @Override
                    public void onItemSelected(AdapterView<?> parent,
                                               View view, int position, long id) {
                        Spinner spinner = (Spinner) parent;
                        // Stores the zero-based position, not the item text; choosing the first
                        // entry sends limit 0, the third sends 2.
                        limit = spinner.getSelectedItemPosition();
                    }

                    @Override
                    public void onNothingSelected(AdapterView<?> parent) {
                    }
                });
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board);

        super.initParams();
        super.initNavigation(true, "BoardActivity");

        // The views are looked up only after setContentView has inflated activity_board; earlier
        // lookups would return null.
        titleEdit = findViewById(R.id.edittext_board_title);
        bodyEdit = findViewById(R.id.edittext_board_body);

        selectFileLayout = findViewById(R.id.selectFile);
        setupLimitSpinner();
        initFileSelectButton();
        bindSendButton();
    }

    @Override
    protected void handlePickedResult(int requestCode, int resultCode, Intent data) {
        super.handlePickedResult(requestCode, resultCode, data);
    }

    /**
     * 掲示板投稿のコールバックを作成する
     *
     * @return ApiCallback
     */
    public ApiCallback createPostCallback() {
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

                // A 700 response is handled even when connection_result is false, so the
                // point-shortage dialog still appears; any other response without a connection
                // opens the error page.
                if (connection || map.get("request_responce").equals("700")) {
                    if (map.get("request_responce").equals("700")) { // ゴールドSHOW
                        showPointShortageGoldDialog();
                    } else if (map.get("request_responce").equals("710")) {
                        Map subMap = JsonUtils.getStringSubMap(map, "dialog");
                        showMessageDialogFromMap(subMap);
                    } else {
                        // ファイルパスクリア。
                        clearSelectedPath();
                        // On success the selected file path is cleared first so the next post does
                        // not send the same file again, then the text fields and the file button
                        // image are reset.
                        showMessageDialog(getResources().getString(R.string.board),
                                getResources().getString(R.string.post_success));

                        titleEdit.setText("");
                        bodyEdit.setText("");

                        selectFileLayout.setBackgroundResource(R.drawable.btn_plus);
                    }
                } else {
                    openErrorPage();
                }
            }

        };

        return callback;
    }

    /**
     * 掲示板検索画面を開く
     *
     * @param view
     */
    public void boardSearchOnClick(View view) {
        // Opens the search screen without finishing this one, so back returns to the post form.
        Intent intent = new Intent(getApplicationContext(), BoardSearchActivity.class);
        startActivity(intent);
    }
}
