/*
 * Shows one user in a list row: once inflation finishes, findViews looks up the child views, then
 * bind fills them from a UserItem. The icon is a built-in image when photoFlg is "0", and
 * otherwise profileImageUrl is loaded asynchronously.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.text.Html;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import club.seltavik.app.R;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.JsonUtils;

public class ListUserRow extends LinearLayout {

	Context context;
	TextView nameView;
	TextView dateView;
	TextView bodyView;
	ImageView iconView;
	ProgressBar progressView;

	public ListUserRow(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public void findViews() {
		nameView = findViewById(R.id.label_sender_name);
		dateView = findViewById(R.id.label_sender_date);
		bodyView = findViewById(R.id.label_sender_body);
		iconView = findViewById(R.id.sender_icon);
		progressView = findViewById(R.id.progress_icon);
	}

	/**
	 * Failures in the icon step, such as a null photoFlg, are printed and swallowed, so the name,
	 * date and body are still filled.
	 */
	public void bind(UserItem item) {

		try {

			if (item.photoFlg.equals("0")) {
				int imgResId = JsonUtils.getDefaultImage(item.senderSex, item.avatarId);
				iconView.setImageResource(imgResId);
			} else {
				new ImageLoadTask(iconView, progressView, context).execute(item.profileImageUrl);
			}

		} catch (Exception e) {
				e.printStackTrace();
		}

		String fromName = item.senderName;
		if(fromName != null){
			fromName = Html.fromHtml(fromName).toString();
			if (nameView != null) nameView.setText(fromName);
		}
		if (dateView != null) {
			if (item.lastAccess != null) dateView.setText(item.lastAccess);
		}

		String body = item.boardText;
		if(body != null){
			body = Html.fromHtml(body).toString();
		} else{
			body = "";
		}

		// The body text is the area name, a newline, then the decoded board text, e.g. "Osaka" and
		// "hi" give "Osaka\nhi"; bodyView has no null check, so the layout must contain
		// label_sender_body.
		bodyView.setText(String.format("%s"+"\n"+"%s",item.areaName, body));

	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		findViews();
	}

}
