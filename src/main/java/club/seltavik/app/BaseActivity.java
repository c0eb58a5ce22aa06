/*
 * Shared base for screens with header and footer navigation, alert and progress dialogs,
 * preference loading, keyboard hiding and result handling. initNavigation builds one
 * NavigationHandler and then attaches its listeners to the header buttons and the footer buttons.
 * setupFooterMenu uses the page name to highlight one footer icon and to swap or remove listeners.
 * The progress dialog lives in a public field, so showProgress builds at most one dialog until
 * dismissProgress clears it. Dialog buttons route to private handlers that finish this activity or
 * start GoldActivity.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.view.inputmethod.InputMethodManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;

import club.seltavik.app.network.NavigationHandler;
import club.seltavik.app.network.PreferenceStore;

import java.util.Map;

/**
 * Base for screens that share the header and footer navigation. Call initParams before getAuthParams
 * or the apiParams field is used, and call initNavigation only after the layout holding the footer
 * views is set.
 */
public abstract class BaseActivity extends AppCompatActivity {
    /**
     * Null until initNavigation assigns it; every setup method dereferences it, so none of them
     * may run before initNavigation.
     */
    private NavigationHandler navigation;
    /**
     * Both stay null until initParams runs; apiParams holds whatever getValues returned at that
     * moment.
     */
    protected PreferenceStore params;
    protected Map<String, String> apiParams;
    /**
     * 処理中ダイアログ
     */
    public ProgressDialog progressDialog = null;

    /**
     * 処理中ダイアログを閉じる
     */
    public void dismissProgress() {
        // The field is cleared only after a showing dialog is dismissed, which lets the next
        // showProgress build a new dialog instead of returning early.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * アラート「OK」押下時の処理
     * @param dialog ダイアログ情報
     * @param which アラートボタンの ID
     */
    private void onOkFinish(DialogInterface dialog, int which) {
        // Positive-button handler for showAlert, so acknowledging any alert shown through it also
        // closes the screen.
        finish();
    }

    /**
     *  YES押下時の処理
     * @param dialog ダイアログ情報
     * @param which アラートボタンの ID
     */
    private void openGoldPage(DialogInterface dialog, int which) {
        // This activity is not finished, so it stays under GoldActivity.
        Intent intent = new Intent(getApplicationContext(), GoldActivity.class);
        startActivity(intent);
    }
    /**
     * Unlike openGoldPage, it adds FLAG_ACTIVITY_NEW_TASK and finishes this activity after
     * starting GoldActivity.
     */
    private void openGoldPageAndFinish(DialogInterface dialog, int which) {
        Intent intent = new Intent(getApplicationContext(), GoldActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);
        finish();
    }

    /**
     * 初期化処理に利用。ヘッダーとフッターのナビゲーションを定義する
     * @param finishOnLaunch ナビゲーションに渡すフラグ
     * @param currentPage 現在のページ名称を指定
     */
    public void initNavigation(boolean finishOnLaunch,String currentPage ) {
        // The handler must exist before the setup calls, because each of them reads its listeners.
        // Each header setup returns quietly when its view is missing, while setupFooterMenu looks
        // its views up without null checks.
        navigation = new NavigationHandler(BaseActivity.this);
        navigation.setFinishOnLaunch(finishOnLaunch);
        setupRefreshButton();
        setupSettingButton();
        setupBackButton();

        setupFooterMenu(currentPage);
    }

    /**
     * Preference 読み込み
     */
    public void initParams() {
        params = new PreferenceStore(getApplicationContext());
        apiParams = params.getValues();
    }

    /**
     * 認証情報を取得する
     * @return 認証情報
     */
    public Map<String, String> getAuthParams() {
        return params.getAuthParams();
    }


    /**
     * アラートメッセージ表示
     * @param title タイトル
     * @param message メッセージ
     */
    public void showAlert(String title,String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        // Concatenating with an empty string turns a null title or message into the text "null"
        // instead of failing.
        builder.setTitle(""+ title);
        builder.setMessage(""+ message);
        // Because the dialog is cancelable, cancelling it closes only the dialog, while OK also
        // finishes the activity.
        builder.setPositiveButton("OK", (dialog, which) -> onOkFinish(dialog, which));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * フッターのメニューボタンをセット
     * @param currentPage 現在のページ名称。アクティブ状態にするため利用
     */
    public void setupFooterMenu(String currentPage) {
        // findViewById returns null for a missing id, so all five footer views must be in the
        // layout or the next setOnClickListener throws. Each first gets its default listener, and
        // the switch below overrides some of them per page.
        LinearLayout footerHomeView =  findViewById(R.id.footer_menu_home);
        footerHomeView.setOnClickListener(navigation.topListener());
        LinearLayout footerSnipeView =  findViewById(R.id.footer_menu_snipe);
        footerSnipeView.setOnClickListener(navigation.snipeListener());
        LinearLayout footerBoardListView =  findViewById(R.id.footer_menu_board);
        footerBoardListView.setOnClickListener(navigation.boardListListener());
        LinearLayout footerRandomView =  findViewById(R.id.footer_menu_random);
        footerRandomView.setOnClickListener(navigation.randomListener());
        LinearLayout footerGoldView =  findViewById(R.id.footer_menu_gold);
        footerGoldView.setOnClickListener(navigation.goldListener());
        // currentPage must not be null, since switching on a null String throws
        // NullPointerException, and a name matching no case keeps the defaults. The current page's
        // own button gets a null listener, so tapping it does nothing.
        switch (currentPage) {
            case "TopActivity":
                ImageView homeImage = findViewById(R.id.footer_menu_home_img);
                homeImage.setImageResource(R.drawable.footer_home_on);
                footerHomeView.setOnClickListener(null);
                break;
            case "RandomActivity":
                footerHomeView.setOnClickListener(navigation.closeListener());
                ImageView randomImage = findViewById(R.id.footer_menu_random_img);
                randomImage.setImageResource(R.drawable.footer_random_on);
                footerRandomView.setOnClickListener(null);
                footerBoardListView.setOnClickListener(navigation.boardListClearListener());
                footerSnipeView.setOnClickListener(navigation.snipeClearListener());
                footerGoldView.setOnClickListener(navigation.goldClearListener());
                break;
            case "BoardActivity":
                ImageView boardImage = findViewById(R.id.footer_menu_board_img);
                boardImage.setImageResource(R.drawable.footer_board_on);
                footerHomeView.setOnClickListener(navigation.closeListener());
                footerBoardListView.setOnClickListener(null);
                footerSnipeView.setOnClickListener(navigation.snipeClearListener());
                footerRandomView.setOnClickListener(navigation.randomClearListener());
                footerGoldView.setOnClickListener(navigation.goldClearListener());
                break;
            // These cases have no break: after highlighting the board icon they run on into the
            // timeline cases and also get closeListener on home.
            case "BoardSearchActivity":
            case "BoardListActivity":
            case "BoardDetailActivity":
                ImageView boardSubImage = findViewById(R.id.footer_menu_board_img);
                boardSubImage.setImageResource(R.drawable.footer_board_on);
            case "TimeLineActivity":
            case "TimeLineInfoActivity":
                footerHomeView.setOnClickListener(navigation.closeListener());
                break;
            case "GoldActivity":
                footerHomeView.setOnClickListener(navigation.closeListener());
                ImageView goldImage = findViewById(R.id.footer_menu_gold_img);
                goldImage.setImageResource(R.drawable.footer_gold_on);
                footerGoldView.setOnClickListener(null);
                footerBoardListView.setOnClickListener(navigation.boardListClearListener());
                footerSnipeView.setOnClickListener(navigation.snipeClearListener());
                footerRandomView.setOnClickListener(navigation.randomClearListener());
                break;
            // No break here, so the snipe page also runs the History case and its board, random
            // and gold buttons get the Clear listeners.
            case "SnipeActivity":
                footerHomeView.setOnClickListener(navigation.closeListener());
                ImageView snipeImage = findViewById(R.id.footer_menu_snipe_img);
                snipeImage.setImageResource(R.drawable.footer_aim_on);
                footerSnipeView.setOnClickListener(null);
            case "HistoryActivity":
                footerBoardListView.setOnClickListener(navigation.boardListClearListener());
                footerRandomView.setOnClickListener(navigation.randomClearListener());
                footerGoldView.setOnClickListener(navigation.goldClearListener());
                break;
            // These pages change only the home button and highlight no icon.
            case "SettingActivity":
            case "SettingOtherActivity":
            case "SettingTakeoverActivity":
            case "InvitationActivity":
            case "SettingHelpActivity":
            case "InquiryActivity":
            case "SettingListActivity":
            case "SettingDetailActivity":
            case "SettingMailActivity":
            case "SettingProfileActivity":
            case "ProfileActivity":
                footerHomeView.setOnClickListener(navigation.topClearListener());
                break;
        }
    }


    /**
     * ヘッダーの戻るボタンをセット
     */
    public void setupBackButton() {
        LinearLayout backButton = findViewById(R.id.header_menu_back);
        // A layout without a back button is allowed.
        if (backButton == null)
            return;
        backButton.setOnClickListener(navigation.closeListener());
    }

    /**
     * ヘッダーの更新ボタンをセット
     */
    public void setupRefreshButton() {
        // 画面遷移アニメーションを無効化
        overridePendingTransition(0, 0);

        LinearLayout refreshButton = findViewById(R.id.header_menu_refresh);
        // The transition override above runs even when there is no refresh button.
        if (refreshButton == null)
            return;
        refreshButton.setOnClickListener(navigation.restartListener());
    }

    /**
     * ヘッダーの設定ボタンをセット
     */
    public void setupSettingButton() {
        LinearLayout settingButton = findViewById(R.id.header_menu_setting);
        if (settingButton == null)
            return;
        settingButton.setOnClickListener(navigation.settingListener());
    }

    /**
     * ソフトキーボードを閉じる
     */
    public void hideKeyboard() {
        // Without a focused view there is no window token to pass.
        if (getCurrentFocus() == null) {
            return;
        }
        InputMethodManager manager=
                (InputMethodManager)getSystemService(
                        INPUT_METHOD_SERVICE);
        manager.hideSoftInputFromWindow(
                getCurrentFocus().getWindowToken(),
                InputMethodManager.HIDE_NOT_ALWAYS);
    }

    /**
     * ゴールドを購入するかどうかのダイアログ
     */
    public void showPointShortageGoldDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(R.string.alert_message_point_shortage);
        // Only a positive button is set, so the user either opens GoldActivity and keeps this
        // screen, or cancels.
        builder.setPositiveButton(R.string.gold_buy,
                (dialog, which) -> openGoldPage(dialog, which));
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Same title as the point-shortage dialog, but it cannot be cancelled: the one button is the
     * only way out, and it opens GoldActivity and finishes this activity.
     */
    public void showSettingGoldDialog() {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(R.string.alert_message_point_shortage);
        builder.setPositiveButton(R.string.setting_gold,
                (dialog, which) -> openGoldPageAndFinish(dialog, which));
        builder.setCancelable(false);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * アクティビティの結果を処理
     * @param resultCode アクティビティの戻り値
     */
    public void handleNavigationResult(int resultCode) {
        // Only codes 4 and 3 start anything, and every other code returns without side effects.
        // Code 4 finishes this instance and starts the intent that launched it, so the screen is
        // rebuilt with the same extras. Code 3 starts MainActivity with NEW_TASK and CLEAR_TOP,
        // which removes activities above an existing MainActivity in its task.
        Intent intent;
        switch (resultCode) {
            case 4: // 再起動
                finish();
                intent = getIntent();
                break;
            case 3: // メイン画面へ戻る
                intent = new Intent(this, MainActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK |
                        Intent.FLAG_ACTIVITY_CLEAR_TOP);
                break;
            default:
                return;
        }
        startActivity(intent);
    }

    /**
     * メッセージダイアログを表示
     * @param title タイトル
     * @param message メッセージ
     */
    public void showMessageDialog(String title,String message) {
        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(""+ title);
        builder.setMessage(""+ message);
        // The empty handler only closes the dialog, so unlike showAlert the activity stays open.
        builder.setPositiveButton("OK", (dialog, which) -> {
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }
    /**
     * Shows nothing unless the map has both a "title" key and a "message" key. Unlike
     * showMessageDialog, it passes the values on without concatenating them.
     */
    public void showMessageDialogFromMap(Map<String, String> data) {
        String title,comment;
        if (!data.containsKey("title")) {
            return;
        }
        title = data.get("title");
        if (!data.containsKey("message")) {
            return;
        }
        comment = data.get("message");

        AlertDialog.Builder builder = new AlertDialog.Builder(BaseActivity.this);
        builder.setTitle(title);
        builder.setMessage(comment);
        builder.setPositiveButton("OK", (dialog, which) -> {
        });
        builder.setCancelable(true);
        AlertDialog alert = builder.create();
        alert.show();
    }

    /**
     * 処理中ダイアログ表示
     */
    public void showProgress() {
        // Repeated calls return at once while the field is set.
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setMessage(getString(R.string.loading));
            progressDialog.setIndeterminate(false);
            progressDialog.setCanceledOnTouchOutside(false);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            // 検索キーと戻るキーを無効化
            progressDialog.setOnKeyListener((dialog, keyCode, event) -> {
                if (KeyEvent.KEYCODE_SEARCH == keyCode) {
                    return true;
                }
                if (KeyEvent.KEYCODE_BACK == keyCode) {
                    return true;
                }
                return false;
            });
            // The key listener above and setCanceledOnTouchOutside(false) leave the user no way to
            // close this dialog, so it stays until dismissProgress or other code dismisses it.
            progressDialog.show();
        }
    }

    /**
     * エラーページ表示
     */
    public void openErrorPage() {
        // Finishing after the start removes this screen from the back stack, so going back from
        // the error page skips it.
        Intent intent = new Intent(this, ErrorActivity.class);
        startActivity(intent);
        finish();
    }
}
