/*
 * Row view for message list entries. It shows a MessageItem and carries an action menu with
 * delete, favourite and return buttons. bind stores the item and wires those buttons, so each
 * click acts on the item from the latest bind. Delete and favourite post an action to the server
 * through ApiRequestTask, using the stored auth values plus the item's api_key. They show the
 * loading view from onStart and update the row in onResponse. Return only animates the row back
 * over the menu.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.seltavik.app.R;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.PreferenceStore;

import java.util.Map;

public class ListMessageRow extends LinearLayout {

    TextView senderName;
    TextView senderDate;
    TextView senderBody;
    TextView favoriteLabel;
    TextView unreadLabel;
    TextView unlimitLabel;
    ImageView senderIcon;
    ImageView fileIcon;
    ProgressBar progressIcon;
    LinearLayout deleteButton;
    LinearLayout returnButton;
    LinearLayout favoriteButton;
    TextView favoriteText;

    LinearLayout rowLayout;
    LinearLayout menuLayout;
    LinearLayout rootLayout;
    LinearLayout loadingLayout;

    Context context;
    /**
     * Set by bind and read by every click handler; it is null until the first bind.
     */
    MessageItem item;
    /**
     * Built once per row; each delete or favourite click calls getAuthParams on it.
     */
    PreferenceStore params;

    public ListMessageRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
        this.params = new PreferenceStore(context);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    /**
     * 一覧コンテンツをバインド.
     */
    public void bind(MessageItem item) {
        // Stored first so the listeners attached below act on this item, not on an earlier one.
        this.item = item;

        // Image setup errors are printed and ignored so the text views still get filled.
        try {
            if (item.senderPhotoFlg.equals("0")) {
                int imageId = JsonUtils.getDefaultImage(item.senderSex, item.senderAvatarId);
                senderIcon.setImageResource(imageId);
                progressIcon.setVisibility(GONE);
            } else {
                /* アイコンを取得して設定 */
                new ImageLoadTask(senderIcon, progressIcon, context).execute(item.senderProfileImageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        String name = null;
        String body = null;

        if (item.senderName != null) {
            name = html(item.senderName);

            if (senderName != null) {
                senderName.setText(name);
            }
        }

        if (senderDate != null && item.formatDate != null) {
            senderDate.setText(item.formatDate);
        }

        if (item.body != null) {
            // The body is decoded as it is; Html.fromHtml treats any raw newlines in it as spaces.
            body = html(item.body);
        } else {
            body = "";
        }

        // Body
        if (this.senderBody != null) {
            // The area name always heads the text on its own line, so a null area prints as
            // "null".
            this.senderBody.setText(String.format("%s\n%s", item.senderAreaName, body));
        }

        //保存・返答・削除ボタン系
        if (deleteButton != null)
            deleteButton.setOnClickListener(getDeleteListener());
        // Each bind installs new listeners that replace the earlier ones.
        if (returnButton != null)
            returnButton.setOnClickListener(getReturnListener());
        if (favoriteButton != null)
            favoriteButton.setOnClickListener(getFavoriteListener());


        // favorite, unlimit and hasMedia show their view on "1", while the unread label shows on
        // readFlg "0". A null flag throws here, because these checks are outside the try block.
        if (favoriteLabel != null) {
            // Only the favourite case writes favoriteText; the other branch leaves it as it was,
            // and toggleFavorite later sets either label from the server reply.
            if (item.favorite.equals("1")) {
                favoriteLabel.setVisibility(View.VISIBLE);
                if (favoriteText != null) {
                    favoriteText.setText(R.string.favorite_release2);
                }
            } else {
                favoriteLabel.setVisibility(View.GONE);
            }
        }

        if (unlimitLabel != null) {
            if (item.unlimit.equals("1")) {
                unlimitLabel.setVisibility(View.VISIBLE);
            } else {
                unlimitLabel.setVisibility(View.GONE);
            }
        }

        if (unreadLabel != null) {
            if (item.readFlg.equals("0")) {
                unreadLabel.setVisibility(View.VISIBLE);
            } else {
                unreadLabel.setVisibility(View.GONE);
            }
        }

        if (fileIcon != null) {
            if (item.hasMedia.equals("1")) {
                fileIcon.setVisibility(View.VISIBLE);
            } else {
                fileIcon.setVisibility(View.GONE);
            }
        }

    }

    /**
     * バインディングされるビューの追加はここでする
     */
    public void bindViews() {
        // メインコンテンツ
        this.senderName = findViewById(R.id.label_sender_name);
        this.senderDate = findViewById(R.id.label_sender_date);
        this.senderBody = findViewById(R.id.label_sender_body);
        this.senderIcon = findViewById(R.id.sender_icon);
        this.fileIcon = findViewById(R.id.file_icon);
        this.progressIcon = findViewById(R.id.progress_icon);
        unreadLabel = findViewById(R.id.label_unread);
        favoriteLabel = findViewById(R.id.label_favorite);
        unlimitLabel = findViewById(R.id.label_unlimit);

        // rowLayout and menuLayout are the two layers the menu handlers swap, rootLayout is
        // emptied on delete, and loadingLayout shows during requests.
        rowLayout = findViewById(R.id.list_message_row);
        menuLayout = findViewById(R.id.list_message_menu);
        rootLayout = findViewById(R.id.list_message_root);
        loadingLayout = findViewById(R.id.list_message_menu_lodingt);

        //保存・返答・削除ボタン系
        favoriteText = findViewById(R.id.label_list_message_menu_favorite);
        deleteButton = findViewById(R.id.list_message_menu_delete);
        returnButton = findViewById(R.id.list_message_menu_return);
        favoriteButton = findViewById(R.id.list_message_menu_favorite);

    }

    /**
     * HTMLエンコーディングを解除
     */
    private String html(String str) {
        return Html.fromHtml(str).toString();
    }

    /**
     * Each getter returns a new listener that passes the clicked view to a private handler; the
     * handlers ignore the view and use the item field.
     */
    public OnClickListener getDeleteListener() {
        return v -> deleteMessage(v);
    }

    public OnClickListener getFavoriteListener() {
        return v -> toggleFavorite(v);
    }

    public OnClickListener getReturnListener() {
        return v -> slideBack(v);
    }

    private void deleteMessage(View view) {
        ApiRequestTask request = new ApiRequestTask(context);
        request.setMethod("POST");
        // The local map shadows the params field, and api_key and action are added to the map that
        // getAuthParams returned.
        Map<String, String> params = this.params.getAuthParams();
        params.put("api_key", item.apiKey);
        params.put("action", "message_delete");
        request.setParams(params);
        request.setPath("/app/api_action.php");

        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                loadingLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError() {
                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
            }
            @Override
            public void onResponse(String response) {
                Map<String, Object> result = new JsonParser().parseResponse(response);

                // connection_result must be present as a Boolean, because the cast and
                // auto-unboxing throw on anything else, including a missing key. A false value
                // passes the whole result to ErrorHandler and returns before the loading view is
                // hidden.
                Boolean connection_result = (Boolean)result.get("connection_result");

                if (!connection_result) {
                    new ErrorHandler(context).startErrorActivity(result);
                    return;
                }

                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);

                // On success the negative padding and removeAllViews collapse the row's content,
                // and item.deleted marks the item as removed.
                rootLayout.setPadding(-10, -10, -10, -10);
                rootLayout.removeAllViews();
                item.deleted = 1;
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });

        request.start();
    }

    private void toggleFavorite(View view) {
        ApiRequestTask request = new ApiRequestTask(context);
        request.setMethod("POST");
        Map<String, String> params = this.params.getAuthParams();
        params.put("api_key", item.apiKey);
        params.put("action", "favorite");
        request.setParams(params);
        request.setPath("/app/api_action.php");

        request.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
                if (loadingLayout != null) loadingLayout.setVisibility(View.VISIBLE);
            }
            @Override
            public void onError() {
                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
            }
            @Override
            public void onResponse(String response) {
                Map<String, Object> result = new JsonParser().parseResponse(response);

                Boolean connection_result = (Boolean)result.get("connection_result");

                if (!connection_result) {
                    new ErrorHandler(context).startErrorActivity(result);
                    return;
                }

                // The server reports the resulting state, so the row does not flip its own flag. A
                // value of "1" means favourite now and shows the release label and badge; any
                // other value, or none, shows the add label and hides the badge.
                String value = JsonUtils.getStringSubMap(result, "data").get("value");

                if (value != null && value.equals("1")) {
                    if (favoriteText != null) favoriteText.setText(R.string.favorite_release2);
                    if (favoriteLabel != null) favoriteLabel.setVisibility(View.VISIBLE);
                }
                else {
                    if (favoriteText != null) favoriteText.setText(R.string.favorite);
                    if (favoriteLabel != null) favoriteLabel.setVisibility(View.GONE);
                }

                if (loadingLayout != null) loadingLayout.setVisibility(View.GONE);
                rowLayout.setVisibility(View.VISIBLE);
                // INVISIBLE hides the menu but keeps its space in the layout, unlike GONE.
                menuLayout.setVisibility(View.INVISIBLE);
            }

            @Override
            public void onProgress(Integer... values) {
            }
        });

        request.start();
    }

    private void slideBack(View view) {
        Animation returnAnimate = AnimationUtils.loadAnimation(context, R.anim.list_message_slide_return);
        // setFillAfter keeps the row at the animation's end position, and clearAnimation stops any
        // animation still attached to the menu before it is hidden.
        returnAnimate.setFillAfter(true);
        rowLayout.setVisibility(View.VISIBLE);
        rowLayout.startAnimation(returnAnimate);
        menuLayout.clearAnimation();
        menuLayout.setVisibility(View.INVISIBLE);
    }
}
