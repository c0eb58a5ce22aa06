/*
 * Row view for board list entries. After inflation it looks up its child views once, and bind
 * fills them from a BoardItem. Image work comes first, inside a try block: it picks a placeholder
 * drawable or hands a URL to ImageLoadTask for the attachment and the sender icon. Text work
 * follows outside the try, and every text view is optional, so one class can back layouts that
 * omit the title, area, reply or label views.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.seltavik.app.R;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.JsonUtils;

public class ListBoardRow extends LinearLayout {
    /**
     * Filled by bindViews; a field stays null when the inflated layout has no view with that id.
     */
    TextView senderName;
    TextView senderDate;
    TextView senderBody;
    TextView senderAreaLabel;
    TextView senderTitle;
    TextView replyLabel;
    TextView favoriteLabel;
    TextView unlimitLabel;
    ImageView senderIcon;
    ImageView photoIcon;
    ProgressBar progressIcon;
    Context context;

    public ListBoardRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void bind(BoardItem item) {
        // Any exception here, such as a null flag reaching equals or a missing image view, is
        // printed and swallowed so the text views below still get filled.
        try {
            /* 写真表示 */
            if (!item.photoFlg.equals("0")) {
                // Reached when photoFlg is not "0": a photoDelete of "0" loads photoUrl with no
                // progress view, and any other value shows the deleted placeholder.
                if (item.photoDelete.equals("0")) {
                    new ImageLoadTask(photoIcon, null, context).execute(item.photoUrl);
                }
                else {
                    photoIcon.setImageResource(R.drawable.delete_image);
                }
            }
            // This check runs after the photo check and writes the same photoIcon, so when both
            // flags are set the movie drawable is set last.
            if (!item.movieFlg.equals("0")) {
                    if (item.movieDelete.equals("0")) {
                        photoIcon.setImageResource(R.drawable.video_icon);
                    }
                    else{
                        photoIcon.setImageResource(R.drawable.delete_movie);
                    }
            }
            // A flag of "0" picks a bundled drawable from sex and avatar id and hides the spinner
            // at once; otherwise ImageLoadTask gets both views and the profile URL.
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
        String title = null;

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
            // Line separators become <br/> before decoding, because Html.fromHtml treats raw
            // newlines as spaces: "hi\nyou" becomes "hi<br/>you" and decodes back to two lines.
            body = html(item.body.replaceAll(System.getProperty("line.separator"), "<br/>"));
        } else {
            body = "";
        }

        // Body
        if (this.senderAreaLabel != null) {
            this.senderAreaLabel.setText(item.senderAreaName);

            if (this.senderBody != null)
                this.senderBody.setText(body);
        } else if (this.senderBody != null) {
            // Without an area view, the area name heads the body on its own line: area "North" and
            // body "hi" give "North\nhi", and a null area prints as "null".
            this.senderBody.setText(String.format("%s\n%s", item.senderAreaName, body));
        }

        // コメント
        if (this.replyLabel != null) {
            this.replyLabel.setText("コメント　" + String.format("%s件",item.reply));
        }
        if (item.title != null){
            title = html(item.title);
        } else {
            title = "";
        }

        //タイトル
        if (this.senderTitle != null) {
            this.senderTitle.setText(title);
        }

        //フェイバリットフラグ
        if (this.favoriteLabel != null) {
            // Only "1" shows the label. These checks sit outside the try block, so favorite and
            // unlimit must be non-null whenever their labels exist.
            if (item.favorite.equals("1")) {
                favoriteLabel.setVisibility(View.VISIBLE);
            } else {
                favoriteLabel.setVisibility(View.GONE);
            }
        }
        //絶対通知フラグ
        if (this.unlimitLabel != null) {
            if (item.unlimit.equals("1")) {
                unlimitLabel.setVisibility(View.VISIBLE);
            } else {
                unlimitLabel.setVisibility(View.GONE);
            }
        }

    }

    public void bindViews() {
        // メインコンテンツ
        this.senderName = findViewById(R.id.label_sender_name);
        this.senderDate = findViewById(R.id.label_sender_date);
        this.senderBody = findViewById(R.id.label_sender_body);
        this.senderTitle = findViewById(R.id.label_sender_title);
        this.senderAreaLabel = findViewById(R.id.label_sender_area);
        this.replyLabel = findViewById(R.id.label_reply);

        favoriteLabel = findViewById(R.id.label_favorite);
        unlimitLabel = findViewById(R.id.label_unlimit);

        this.senderIcon = findViewById(R.id.sender_icon);
        this.progressIcon = findViewById(R.id.progress_icon);

        photoIcon = findViewById(R.id.photo_icon);
    }

    /**
     * Decodes entities and strips tags to plain text, e.g. "&amp;" becomes "&".
     */
    private String html(String str) {
        // Every caller passes a non-null string.
        return Html.fromHtml(str).toString();
    }
}
