/*
 * Row view that shows a single thumbnail: after inflation it finds the image view, and bind fills
 * it from a ThumbItem.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;

import club.seltavik.app.R;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.JsonUtils;

public class ListThumbRow extends LinearLayout {
    ImageView thumbIcon;
    Context context;

    public ListThumbRow(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.context = context;
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        bindViews();
    }

    public void bindViews() {
        this.thumbIcon = findViewById(R.id.label_thumb);
    }

    public void bind(ThumbItem item) {
        try {
            // photoFlg "0" picks a bundled drawable from sex and avatar id; any other value passes
            // profileImageUrl to ImageLoadTask with no progress view. Exceptions, such as a null
            // photoFlg or a missing thumbnail view, are printed and the image is left as it was.
            if (item.photoFlg.equals("0")) {
                int imageId = JsonUtils.getDefaultImage(item.senderSex, item.avatarId);
                thumbIcon.setImageResource(imageId);
            } else {
                /* アイコンを取得して設定 */
                new ImageLoadTask(thumbIcon, null, context).execute(item.profileImageUrl);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
