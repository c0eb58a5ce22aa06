/*
 * Shows one chat message: once inflation finishes, findViews looks up the child views, and bind
 * fills the date, time and body, then branches on logType. Partner messages also get the sender
 * name, the avatar and a photo or movie attachment with deleted and locked states; other messages
 * get only the attachment. Clicks on a locked attachment call openPhoto or openMovie on the bound
 * ChatMessage, while unlocked ones start PhotoPointActivity or MoviePointActivity with the
 * attachment's api_key.
 */
package club.seltavik.app.adapter;

import android.content.Context;
import android.content.Intent;
import android.text.Html;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import club.seltavik.app.MoviePointActivity;
import club.seltavik.app.PhotoPointActivity;
import club.seltavik.app.R;
import club.seltavik.app.network.ImageLoadTask;
import club.seltavik.app.network.ParamBitmapTask;

public class TimelineRow extends LinearLayout {

	/**
	 * The message from the latest bind call; the lock listeners read it when clicked, not when
	 * they are created.
	 */
	private ChatMessage item;
	private Context context;

	private ImageView iconView;
	private ImageView photoIconView;
	private TextView nameView;
	private TextView dateView;
	private TextView timeView;
	private TextView bodyView;
	private ProgressBar progressView;

	private RelativeLayout fileLayout;

	public TimelineRow(Context context, AttributeSet attrs) {

		super(context, attrs);
		this.context = context;
	}

	// ロック中の動画アイコン
	public OnClickListener openMovieListener() {
		return v -> onOpenMovieClick(v);
	}

	// ロック中の動画アイコン
	private void onOpenMovieClick(View v) {

		item.openMovie();
	}

	// 動画アイコン
	public OnClickListener movieListener(String movieKey) {
		final String key = movieKey;
		return v -> startMovie(key,v);
	}

	// 動画アイコン
	private void startMovie(String movieKey,View v) {
		Intent intent = new Intent(context, MoviePointActivity.class);
		// FLAG_ACTIVITY_NEW_TASK lets startActivity work when context is not an Activity.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Both movie paths send check_type "11", while startPhotoPoint sends "1".
		intent.putExtra("check_type", "11"); // チェックタイプ
		intent.putExtra("api_key", movieKey); // api_key
		context.startActivity(intent);

	}

	// ロック中の画像アイコン
	public OnClickListener openListener() {
		return v -> onOpenClick(v);
	}

	private void onOpenClick(View v) {

		item.openPhoto();
	}

	// 相手の動画アイコン
	public OnClickListener partnerMovieListener(String movieKey) {
		final String key = movieKey;
		return v -> startPartnerMovie(key,v);
	}

	// 相手の動画アイコン
	private void startPartnerMovie(String movieKey,View v) {
		Intent intent = new Intent(context, MoviePointActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("api_key", movieKey); // api_key
		intent.putExtra("check_type", "11"); // チェックタイプ



		context.startActivity(intent);



	}

	// 画像アイコン
	public OnClickListener photoListener(String photoKey) {
		final String key = photoKey;
		return v -> startPhotoPoint(key,v);
	}

	// 画像アイコン
	private void startPhotoPoint(String photoKey,View v) {
		Intent intent = new Intent(context, PhotoPointActivity.class);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		intent.putExtra("api_key", photoKey); // api_key
		intent.putExtra("check_type", "1"); // チェックタイプ
		context.startActivity(intent);

	}

	public void findViews() {
		dateView = findViewById(R.id.label_date);
		timeView = findViewById(R.id.label_time);
		bodyView = findViewById(R.id.label_body);
		nameView = findViewById(R.id.label_sender_name);
		iconView = findViewById(R.id.sender_icon);
		photoIconView = findViewById(R.id.photo_icon);
		progressView = findViewById(R.id.progress_icon);
		fileLayout = findViewById(R.id.label_file);
	}

	public void bind(ChatMessage item) {

		this.item = item;

		if (dateView != null && item.date != null) {
			dateView.setText(item.date);
		}

		if (timeView != null && item.time != null) {
			timeView.setText(item.time);
		}

		String body = item.body;
		if (body != null) {

			// change new line to <br> for html parser
			body = body.replaceAll(System.getProperty("line.separator"), "<br/>");
			// fromHtml turns the <br/> tags back into newlines and decodes entities, so "a\nb"
			// survives as two lines and "&amp;" becomes "&"; raw newlines would be collapsed to
			// spaces.
			body = Html.fromHtml(body).toString();

		} else {
			body = "";
		}

		if (bodyView != null) {
			bodyView.setText(body);
		}

		// logType must be non-null, because this check sits outside any try block.
		if (item.logType.equals("partner")) {

			String fromName = item.senderName;

			if (fromName != null) {
				fromName = Html.fromHtml(fromName).toString();
				if (nameView != null) nameView.setText(fromName);
			}

			try {

				// Any exception here, such as a null flag or a missing view, is printed and skips
				// the remaining steps, including the avatar load.
				if (!item.photoFlag.equals("0")) {

					if (fileLayout != null) fileLayout.setVisibility(VISIBLE);
					// 削除された場合
					if (item.photoDelete.equals("1")) {
						if (photoIconView != null) photoIconView.setImageResource(R.drawable.delete_image);
					} else {
						// ロックがかかっている場合
						if (item.photoLock.equals("1")) {
							// A locked photo shows a placeholder, and its click calls openPhoto on
							// the bound message instead of opening the photo.
							photoIconView.setImageResource(R.drawable.camera_icon);
							fileLayout.setOnClickListener(openListener());
						} else {

							new ParamBitmapTask(photoIconView, progressView, context, null).execute(item.photoUrl);
							fileLayout.setOnClickListener(photoListener(item.photoKey));
						}
					}
				}

				// The movie check runs after the photo check and uses the same icon and click
				// area, so when both flags are set, the movie's icon and listener win.
				if (!item.movieFlag.equals("0")) {
					if (fileLayout != null) fileLayout.setVisibility(VISIBLE);

					// 削除された場合
					if (item.movieDelete.equals("1")) {
						if (photoIconView != null) photoIconView.setImageResource(R.drawable.delete_movie);
					} else {
						// ロックがかかっている場合
						if (item.movieLock.equals("1")) {
							photoIconView.setImageResource(R.drawable.video_lock_icon);
							fileLayout.setOnClickListener(openMovieListener());
						} else {
							photoIconView.setImageResource(R.drawable.video_icon);

							fileLayout.setOnClickListener(partnerMovieListener(item.movieKey));
						}
					}
				}

				// The sender avatar is loaded only for partner messages.
				new ImageLoadTask(
					iconView,
					progressView,
					context)
					.execute(item.senderProfileImageUrl);

			} catch (Exception e) {
				e.printStackTrace();
			}

		} else {

			// photoFlag, movieFlag and both delete flags must be non-null here. Unlike the partner
			// branch, nothing is caught.
			if (!item.photoFlag.equals("0")) {
				if (fileLayout != null) fileLayout.setVisibility(VISIBLE);
				// Only "0" loads the photo; any other delete value shows the deleted image, and
				// the progress bar is hidden because no load starts.
				if (item.photoDelete.equals("0")) {
					new ParamBitmapTask(photoIconView, progressView, context, null).execute(item.photoUrl);
				} else {
					progressView.setVisibility(GONE);
					photoIconView.setImageResource(R.drawable.delete_image);
				}
			}

			if (!item.movieFlag.equals("0")) {
				fileLayout.setVisibility(VISIBLE);

				// No image is downloaded for movies, so the progress bar is hidden before the icon
				// is set.
				progressView.setVisibility(View.GONE);
				if (item.movieDelete.equals("0")) {
					photoIconView.setImageResource(R.drawable.video_icon);
					// Own movies have no lock state, so the click opens MoviePointActivity
					// directly.
					fileLayout.setOnClickListener(movieListener(item.movieKey));
				} else {
					photoIconView.setImageResource(R.drawable.delete_movie);
				}
			}

		}
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		// LayoutInflater finishes inflation before inflate returns, so a row obtained from inflate
		// already has its views found and is ready for bind.
		findViews();
	}

}
