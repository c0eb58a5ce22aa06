/*
 * Handles profile-menu actions against one other user, identified by apiKey: block, report,
 * favorite and unlimit request. The tap handlers for block, report and unlimit first show a yes/no
 * AlertDialog whose yes button calls the matching send method. Favorite sends at once. Each send
 * method builds a POST ApiRequestTask from getAuthParams plus api_key and an action name. Its
 * callback parses the reply with JsonParser and checks connection_result before updating the
 * screen. initWithApiKey must run after the layout is set and before any tap, because it fills
 * apiKey and looks up the tab views that the setters redraw.
 */
package club.seltavik.app.base;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.seltavik.app.ProfileActivity;
import club.seltavik.app.R;
import club.seltavik.app.TopActivity;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.Map;

/**
 * ユーザに対するアクションを扱う Activity.<br/>
 */
public class UserActionActivity extends MediaPickerActivity {

  /**
   * Sent as api_key in every request and passed on to ProfileActivity; stays null until
   * initWithApiKey sets it.
   */
  private String apiKey = null;

  /**
   * お気に入りリストボタン UI.
   */
  private TextView favoriteText;
  /**
   * Its background switches between gray and pink drawables with the favorite state; null until
   * initWithApiKey, and setFavoriteView does nothing while it is null.
   */
  private LinearLayout favoriteTab;

  /**
   * 解除申請ボタン UI.
   */
  private TextView unlimitText;
  /**
   * Plays the same role for the unlimit button; while it is null, setUnlimitView returns before
   * recording any state.
   */
  private LinearLayout unlimitTab;

  /**
   * Last state accepted by setUnlimitView, "0" meaning not requested and "1" requested;
   * tabUnlimitOnClick ignores taps while it is "1", and the "0" start lets the first tap reach the
   * confirmation.
   */
  private String unlimitState = "0";

  /**
   * Yes handler of the block-complete dialog; the dialog arguments are not used.
   */
  private void onBlockCompleteOk(DialogInterface dialog, int dialogID) {
    goToTop();
  }

  /**
   * Yes handler of the confirmation opened by tabBlockOnClick.
   */
  private void confirmBlock(DialogInterface dialog, int dialogID) {
    sendBlockRequest();
  }

  /**
   * Yes handler of the confirmation opened by tabReportOnClick.
   */
  private void confirmReport(DialogInterface dialog, int dialogID) {
    sendReport();
  }

  /**
   * Yes handler of the confirmation opened by tabUnlimitOnClick, which only opens while
   * unlimitState is not "1".
   */
  private void confirmUnlimit(DialogInterface dialog, int dialogID) {
    sendUnlimit();
  }

  /**
   * Reached only after a block reply with connection_result true; being cancelable, closing it
   * with the back key skips goToTop and the user stays on this screen.
   */
  public void showBlockCompleteDialog() {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.alert_block);
    builder.setMessage(R.string.alert_block_comp);
    builder.setPositiveButton(R.string.yes, (dialog, dialogID) -> onBlockCompleteOk(dialog, dialogID));
    builder.setCancelable(true);
    builder.create().show();
  }

  /**
   * finish after startActivity removes this screen, so back from TopActivity does not return to
   * the blocked user.
   */
  public void goToTop() {
    Intent intent = new Intent(getApplicationContext(), TopActivity.class);
    startActivity(intent);
    finish();
  }

  public void sendBlockRequest() {
    // Hides the profile menu overlay that tabProfMenuOnClick opened; the null check lets this run
    // in a layout without that overlay.
    LinearLayout rootMenu = findViewById(R.id.layout_root_include_profile_menu);
    if (rootMenu != null) {
      rootMenu.setVisibility(LinearLayout.GONE);
    }

    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
    task.setMethod("POST");
    // The shared fields come from getAuthParams, then api_key and action are added. Map.put replaces a
    // key that map already holds.
    Map<String, String> params = getAuthParams();
    params.put("api_key", apiKey);
    params.put("action", "block");
    task.setParams(params);
    task.setPath("/app/api_user_block.php");

    task.setCallback(new ApiCallback() {
      @Override
      public void onError() {
        openErrorPage();
      }

      @Override
      public void onStart() {

      }

      @Override
      public void onResponse(String response) {
        // Runs before the result check, so the progress indicator is dismissed on both the success
        // and the error path.
        dismissProgress();

        JsonParser parser = new JsonParser();
        Map<String, Object> blockResponse = parser.parseResponse(response);

        // The parsed map must hold connection_result as a Boolean; unboxing a missing value throws
        // NullPointerException.
        if (!(boolean) blockResponse.get("connection_result")) {
          openErrorPage();
        } else {
          // ブロック完了ダイアログを表示
          showBlockCompleteDialog();
        }
      }

      @Override
      public void onProgress(Integer... progress) {

      }
    });

    task.start();
  }

  /**
   * お気に入りボタンの UI を制御します。<br/>
   * @param buttonLevel 「0」の場合は「お気に入り登録」、「1」の場合は「お気に入り解除」とします。<br/>
   */
  public void setFavoriteView(String buttonLevel) {
    // Before initWithApiKey the tab views are null, so the call is ignored.
    if (favoriteTab == null) {
      return;
    }

    // Any value other than "0", not just "1", selects the pink release look; a null buttonLevel
    // throws NullPointerException here.
    if (buttonLevel.equals("0")) {
      // 表示を「お気に入りリスト登録する」ボタンに変更
      favoriteTab.setBackgroundResource(R.drawable.border_right_gray);
      favoriteText.setText(R.string.favorite_regist);
    } else {
      // 表示を「お気に入りリスト解除する」ボタンに変更
      favoriteTab.setBackgroundResource(R.drawable.border_right_pink);
      favoriteText.setText(R.string.favorite_release);
    }
  }

  /**
   * 解除希望ボタンの UI を制御します。<br/>
   * @param buttonLevel 「0」の場合は「解除希望する」、「1」の場合は「解除希望解除(取り消し)」とします。<br/>
   */
  public void setUnlimitView(String buttonLevel) {
    if (unlimitTab == null) {
      return;
    }

    // Stored only after the null check, so the guard in tabUnlimitOnClick matches what the tab
    // actually shows.
    unlimitState = buttonLevel;

    // As in setFavoriteView, every value except "0" is drawn as already requested.
    if (buttonLevel.equals("0")) {
      // 表示を「解除希望する」ボタンに変更
      unlimitTab.setBackgroundResource(R.drawable.border_right_gray);
      unlimitText.setText(R.string.unlimit_regist);
    } else {
      // 表示を「解除希望解除(取り消し)」ボタンに変更
      unlimitTab.setBackgroundResource(R.drawable.border_right_pink);
      unlimitText.setText(R.string.unlimit_release);
    }
  }

  /**
   * Builds the same kind of request as sendBlockRequest but posts action=report to api_action.php;
   * a failed connection opens the generic error page rather than ErrorHandler.
   */
  public void sendReport() {
    LinearLayout rootMenu = findViewById(R.id.layout_root_include_profile_menu);
    if (rootMenu != null) {
      rootMenu.setVisibility(LinearLayout.GONE);
    }

    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
    task.setMethod("POST");
    Map<String, String> params = super.getAuthParams();
    params.put("api_key", apiKey);
    params.put("action", "report");
    task.setParams(params);
    task.setPath("/app/api_action.php");

    task.setCallback(new ApiCallback() {
      @Override
      public void onError() {
        openErrorPage();
      }

      @Override
      public void onStart() {

      }

      @Override
      public void onResponse(String response) {
        // Only a connected response shows the report-complete message.
        dismissProgress();
        if (!(boolean) new JsonParser().parseResponse(response).get("connection_result")) {
          openErrorPage();
          return;
        }
        Resources resources = getResources();
        showMessageDialog(resources.getString(R.string.alert_report), resources.getString(R.string.alert_report_comp));
      }

      @Override
      public void onProgress(Integer... progress) {

      }
    });

    task.start();
  }

  /**
   * Call only after the content view is set, since findViewById looks up the tab views here;
   * calling it before any send method keeps apiKey from being null when params are built.
   */
  public void initWithApiKey(String key) {
    this.apiKey = key;

    // お気に入りボタン
    favoriteText = findViewById(R.id.tab_text_favorite);
    favoriteTab = findViewById(R.id.tab_favorite);

    // 解除申請ボタン
    unlimitText = findViewById(R.id.tab_text_unlimit);
    unlimitTab = findViewById(R.id.tab_unlimit);
  }

  /**
   * Unlike block and report, this leaves the profile menu overlay as it is.
   */
  public void sendUnlimit() {
    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
    task.setMethod("POST");
    Map<String, String> params = super.getAuthParams();
    params.put("api_key", apiKey);
    params.put("action", "unlimit");
    task.setParams(params);
    task.setPath("/app/api_action.php");

    task.setCallback(new ApiCallback() {
      @Override
      public void onError() {
        openErrorPage();
      }

      @Override
      public void onStart() {

      }

      @Override
      public void onResponse(String response) {
        dismissProgress();

        JsonParser parser = new JsonParser();
        Map<String, Object> unlimitResponse = parser.parseResponse(response);

        // The error screen opens only when the connection failed and request_responce is not
        // "700". A "700" shows the gold settings dialog whether connection_result is true or
        // false, and any other connected reply counts as success. For example, false with "700"
        // gives the gold dialog, and true with any other code gives the completion dialog plus
        // setUnlimitView("1"). request_responce must be present whenever it is compared, or equals
        // throws NullPointerException.
        if (!(boolean) unlimitResponse.get("connection_result") && !unlimitResponse.get("request_responce").equals("700")) {
          new ErrorHandler(getApplicationContext()).startErrorActivity(unlimitResponse);
        } else {
          if (unlimitResponse.get("request_responce").equals("700")) {
            showSettingGoldDialog();
          } else {
            // 解除完了ダイアログを表示
            Resources resources = getResources();
            showMessageDialog(resources.getString(R.string.alert_unlimit), resources.getString(R.string.alert_unlimit_comp));

            // 表示を「解除希望解除(取り消し)」ボタンに変更させる | デフォルトは「解除申請ボタン」
            setUnlimitView("1");
          }
        }
      }

      @Override
      public void onProgress(Integer... progress) {
        // 進行度表示は使用しない
      }
    });

    task.start();
  }

  /**
   * Tapping the overlay's background closes the menu, the same hide step the block and report
   * senders perform.
   */
  public void onClickProfileMenuRoot(View view) {
    LinearLayout rootMenu = findViewById(R.id.layout_root_include_profile_menu);
    if (rootMenu != null) {
      rootMenu.setVisibility(LinearLayout.GONE);
    }
  }

  /**
   * Only the yes button sends; no, back and cancel just close the dialog.
   */
  public void tabBlockOnClick(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.alert_check);
    builder.setMessage(R.string.alert_block_question);
    builder.setPositiveButton(R.string.yes, (dialog, dialogID) -> confirmBlock(dialog, dialogID));
    builder.setNeutralButton(R.string.no, (dialog, dialogID) -> {});
    builder.setCancelable(true);
    builder.create().show();
  }

  /**
   * Sends without asking; the tab then shows whatever state the reply returns in data.value,
   * rather than flipping locally.
   */
  public void tabFavoriteOnClick(View view) {
    // お気に入りリストを送信します。
    ApiRequestTask task = new ApiRequestTask(getApplicationContext());
    task.setMethod("POST");
    Map<String, String> params = super.getAuthParams();
    params.put("api_key", apiKey);
    params.put("action", "favorite");
    task.setParams(params);
    task.setPath("/app/api_action.php");

    task.setCallback(new ApiCallback() {
      @Override
      public void onError() {
        openErrorPage();
      }

      @Override
      public void onStart() {

      }

      @Override
      public void onResponse(String response) {
        dismissProgress();

        JsonParser parser = new JsonParser();
        Map<String, Object> favoriteResponse = parser.parseResponse(response);

        if (!(boolean) favoriteResponse.get("connection_result")) {
          new ErrorHandler(getApplicationContext()).startErrorActivity(favoriteResponse);
        } else {
          // getSubMap iterates the sub-map without a null check, so the reply must contain data,
          // and data must contain value.
          Map<String, Object> data = JsonUtils.getSubMap(favoriteResponse, "data");
          String favoriteLevel = (String) data.get("value"); // 「0」の場合は「お気に入り登録」、「1」の場合は「お気に入り解除」とします。
          // お気に入りリスト設定のボタン表示を更新
          setFavoriteView(favoriteLevel);
        }
      }

      @Override
      public void onProgress(Integer... progress) {
        // 進行度表示は使用しない
      }
    });

    task.start();
  }

  /**
   * Opens the overlay that sendBlockRequest, sendReport and onClickProfileMenuRoot hide again.
   */
  public void tabProfMenuOnClick(View view) {
    LinearLayout rootMenu = findViewById(R.id.layout_root_include_profile_menu);
    if (rootMenu != null) {
      rootMenu.setVisibility(LinearLayout.VISIBLE);
    }
  }

  /**
   * プロフィールで対象ユーザの情報を参照します。<br/>
   */
  public void tabProfileOnClick(View view) {
    // Forwards the same api_key so the profile screen refers to the user this screen acts on.
    Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
    intent.putExtra("api_key", apiKey);
    startActivity(intent);
  }

  /**
   * Same confirm-then-send pattern as tabBlockOnClick, with the report texts.
   */
  public void tabReportOnClick(View view) {
    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.alert_check);
    builder.setMessage(R.string.alert_report_question);
    builder.setPositiveButton(R.string.yes, (dialog, dialogID) -> confirmReport(dialog, dialogID));
    builder.setNeutralButton(R.string.no, (dialog, dialogID) -> {});
    builder.setCancelable(true);
    builder.create().show();
  }

  /**
   * 解除希望を送信するか確認します。<br/>
   */
  public void tabUnlimitOnClick(View view) {
    // After a successful sendUnlimit calls setUnlimitView("1"), every further tap returns here
    // until the state is set back to "0".
    if (unlimitState.equals("1")) {
      // 解除希望済みであれば処理を中断
      return;
    }

    AlertDialog.Builder builder = new AlertDialog.Builder(this);
    builder.setTitle(R.string.alert_check);
    builder.setMessage(R.string.alert_unlimit_question);
    builder.setPositiveButton(R.string.yes, (dialog, dialogID) -> confirmUnlimit(dialog, dialogID));
    builder.setNeutralButton(R.string.no, (dialog, dialogID) -> {});
    builder.setCancelable(true);
    builder.create().show();
  }

}
