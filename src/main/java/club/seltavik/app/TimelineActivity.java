/*
 * Shows the chat timeline with one partner, identified by the api_key extra, and lets the user
 * send a new message with an optional selected file. loadTimeline posts to the timeline endpoint
 * and its callback fills timelineItemsList and partnerInfo, then builds a new adapter. sendMessage
 * posts the text and file, and on success appends the returned item to the same list. Loaded items
 * carry a listener that opens the photo or movie unlock dialog. Confirming starts a point activity
 * with request code 3, and handlePickedResult relaunches this activity for that code so the
 * timeline is loaded again.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;

import club.seltavik.app.adapter.ChatMessage;
import club.seltavik.app.adapter.ChatMessageAdapter;
import club.seltavik.app.base.UserActionActivity;
import club.seltavik.app.listener.ResultListener;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.InputValidator;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;

import java.util.ArrayList;
import java.util.Map;

public class TimelineActivity extends UserActionActivity {
	private EditText editText = null;
	/**
	 * Holds the loaded messages and any sent ones; each change builds a new adapter over this same
	 * list.
	 */
	private ArrayList<ChatMessage> timelineItemsList = new ArrayList<ChatMessage>();
	private ChatMessageAdapter timelineAdapter;
	private String apiKey = null;
	private ListView listView;
	/**
	 * Partner fields from the timeline response, applied to loaded items and to items appended
	 * after a send; null until that response arrives.
	 */
	private Map<String, String> partnerInfo;

	/**
	 * Validates the typed text, posts it with the selected file path, and on success resets the
	 * input and file button (selectFile) and appends the returned message.
	 */
	private void sendMessage(LinearLayout selectFile, View v) {
		InputValidator inputValidator = new InputValidator(getApplicationContext());
		String message = editText.getText().toString();
		// A non-empty result is treated as an error: it is shown in a dialog and nothing is sent.
		String validateMessage = inputValidator.getLengthError(message, 1, 150, R.string.message);
		if (validateMessage.length() > 0) {
			showMessageDialog("入力の確認", validateMessage);
			return;
		}
		// Starts from the base class auth parameters; message and the partner api_key are added to
		// them.
		Map<String, String> params = getAuthParams();
		params.put("message", message);
		params.put("api_key", apiKey);
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("FILE_POST");
		task.setFilePath(getSelectedFilePath());
		task.setParams(params);
		task.setPath("/app/api_message_post.php");
		task.setCallback(new ApiCallback() {

			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onProgress(Integer... progress) {
			}

			@Override
			public void onResponse(String response) {
				dismissProgress();
				// The result code is read from request_responce and compared as a string.
				Map<String, Object> root = new JsonParser().parseResponse(response);
				Boolean connection_result = (Boolean) root.get("connection_result");
				// Code "700" gets its own branch even when connection_result is false. It shows
				// the gold shortage dialog, clears the selected file path and keeps the typed
				// text. Any other failed response opens the error page.
				if (!connection_result && !root.get("request_responce").equals("700")) {
					openErrorPage();
				} else {
					if (root.get("request_responce").equals("700")) {
						showPointShortageGoldDialog();
						clearSelectedPath();
					} else {

						// Code 710 shows the server's dialog first, then still takes the normal
						// success path below, so the text is cleared and the item appended.
						if (root.get("request_responce").equals("710")) {
							Map<String, String> alert = JsonUtils.getStringSubMap(root, "dialog");
							showMessageDialogFromMap(alert);
						}
						// These four steps clear the text and the file selection and put the file
						// button back to its plus image.
						editText.setText("");
						initFileSelectButton();
						clearSelectedPath();
						selectFile.setBackgroundResource(R.drawable.btn_plus);
						// The item comes from the response's data sub-map and, unlike items from
						// loadTimeline, gets no unlock listener.
						Map<String, Object> newTimelineItem = JsonUtils.getSubMap(root, "data");
						appendTimelineItem(newTimelineItem);

						hideKeyboard();

					}

				}

			}
			@Override
			public void onError() {
				dismissProgress();
			}
		});
		task.start();
	}

	/**
	 * Opens the movie point screen with check_type 11 and request code 3; handlePickedResult
	 * reloads this screen when code 3 comes back.
	 */
	private void openMoviePoint(String api_key, DialogInterface dialog, int id) {
		Intent switchActivityIntent = new Intent(getApplicationContext(), MoviePointActivity.class);
		switchActivityIntent.putExtra("api_key", api_key);
		switchActivityIntent.putExtra("check_type", "11");
		startActivityForResult(switchActivityIntent, 3);
	}

	/**
	 * Same as openMoviePoint but for photos, with check_type 1 and the same request code 3.
	 */
	private void openPhotoPoint(String api_key, DialogInterface dialog, int id) {
		Intent switchActivityIntent = new Intent(getApplicationContext(), PhotoPointActivity.class);
		switchActivityIntent.putExtra("api_key", api_key);
		switchActivityIntent.putExtra("check_type", "1");
		startActivityForResult(switchActivityIntent, 3);
	}

	/**
	 * Only builds and starts the request; the list and partnerInfo are filled in
	 * createTimelineCallback's response handler.
	 */
	public void loadTimeline() {
		Map<String, String> params = getAuthParams();
		params.put("api_key", apiKey);
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("POST");
		task.setParams(params);
		task.setPath("/app/api_timeline.php");
		task.setCallback(createTimelineCallback());
		task.start();
	}

	/**
	 * Adds one item using the current partnerInfo, rebuilds the adapter and selects position size
	 * (for five items, 5, one past the last index) to move to the bottom.
	 */
	public void appendTimelineItem(Map<String, Object> appendTimelineItem) {
		ChatMessage timelineItem = new ChatMessage();
		timelineItem.applyLogFields(appendTimelineItem);
		timelineItem.applySenderFields(partnerInfo);
		timelineItemsList.add(timelineItem);
		timelineAdapter = new ChatMessageAdapter(getApplicationContext(), R.layout.timeline_row_me, R.layout.timeline_row_you, timelineItemsList);
		listView.setAdapter(timelineAdapter);
		int i = this.timelineItemsList.size();
		listView.setSelection(i);
	}

	public void setupSendButton() {
		final LinearLayout selectFile = findViewById(R.id.selectFile);
		LinearLayout send = findViewById(R.id.send);
		send.setOnClickListener(v -> sendMessage(selectFile, v));
	}

	/**
	 * Yes opens the movie point screen for the given api_key; No does nothing, and the dialog can
	 * also be cancelled.
	 */
	public void confirmMovieUnlock(final String api_key) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.alert_message_unlock_movie);
		alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, id) -> openMoviePoint(api_key, dialog, id));
		alertDialogBuilder.setNeutralButton(R.string.no, (dialog, id) -> {
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		this.setContentView(R.layout.activity_timeline);
		Intent intent = getIntent();
		// A non-zero request_code extra is passed to the base class handler before anything else
		// is set up.
		int request_code = intent.getIntExtra("request_code", 0);
		if (request_code != 0) {
			handleNavigationResult(request_code);
		}
		this.apiKey = intent.getStringExtra("api_key");
		Intent i = getIntent();
		Bundle extras = i.getExtras();
		if (extras != null) {
			// Reads the same api_key extra again through the Bundle; if there are no extras,
			// apiKey keeps the value from getStringExtra.
			this.apiKey = extras.getString("api_key");
		}
		// This runs before loadTimeline, which builds its request from getAuthParams().
		super.initParams();
		super.initNavigation(true, "TimeLineActivity");
		// apiKey must be read from the intent before this call and before loadTimeline, which puts
		// it in the request.
		super.initWithApiKey(apiKey);
		editText = findViewById(R.id.edittext_message);
		listView = findViewById(R.id.listView1);
		loadTimeline();
		initFileSelectButton();
		setupSendButton();
	}

	public void confirmPhotoUnlock(final String api_key) {
		final AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle(R.string.alert_message_unlock_photo);
		alertDialogBuilder.setPositiveButton(R.string.yes, (dialog, id) -> openPhotoPoint(api_key, dialog, id));
		alertDialogBuilder.setNeutralButton(R.string.no, (dialog, id) -> {
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();
	}

	/**
	 * The response handler appends every message to timelineItemsList, applies partner data and
	 * flags, then shows the list scrolled to the end.
	 */
	public ApiCallback createTimelineCallback() {
		return new ApiCallback() {

			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResponse(String response) {
				dismissProgress();
				// The timeline uses parseMessageResponse, while the send response uses
				// parseResponse.
				Map<String, Object> root = new JsonParser().parseMessageResponse(response);
				Boolean connection_result = (Boolean) root.get("connection_result");
				if (!connection_result) {
					openErrorPage();
				} else {
					Map<Integer, Object> msgList = JsonUtils.getIntKeyedSubMap(root, "message");
					partnerInfo = JsonUtils.getStringSubMap(root, "partner");
					// Favorite and unlimit flags come from the partner sub-map.
					setFavoriteView(partnerInfo.get("favorite"));
					setUnlimitView(partnerInfo.get("unlimit"));

					for (Map.Entry<Integer, Object> entry : msgList.entrySet()) {
						ChatMessage timelineItem = new ChatMessage();
						timelineItem.applyLogFields(JsonUtils.getSubMapByIntKey(msgList, entry.getKey()));
						timelineItem.applySenderFields(partnerInfo);
						// onSuccess opens the photo unlock dialog and onFailure the movie one; the
						// value passed in becomes the api_key sent to the point screen.
						timelineItem.setListener(new ResultListener() {
							@Override
							public void onSuccess(String value) {
								confirmPhotoUnlock(value);
							}

							@Override
							public void onFailure(String value) {
								confirmMovieUnlock(value);
							}
						});
						// Items are added to the existing list without clearing it; a fresh list
						// comes from relaunching the activity.
						timelineItemsList.add(timelineItem);
					}

					TimelineActivity.this.listView = findViewById(R.id.listView1);
					TimelineActivity.this.timelineAdapter = new ChatMessageAdapter(getApplicationContext(), R.layout.timeline_row_me, R.layout.timeline_row_you, timelineItemsList);
					TimelineActivity.this.listView.setAdapter(TimelineActivity.this.timelineAdapter);
					int i = TimelineActivity.this.timelineItemsList.size();
					TimelineActivity.this.listView.setSelection(i);
					// A dialog sub-map in the response is shown only when present.
					if (root.get("dialog") != null) {
						Map<String, String> alert = JsonUtils.getStringSubMap(root, "dialog");
						showMessageDialogFromMap(alert);
					}
				}
			}

			@Override
			public void onError() {
				dismissProgress();
			}

			@Override
			public void onProgress(Integer... progress) {
			}
		};
	}

	@Override
	protected void handlePickedResult(int requestCode, int resultCode, Intent data) {
		super.handlePickedResult(requestCode, resultCode, data);
		switch (requestCode) {
			case 3:
				finish();
				startActivity(getIntent());
				break;
		}
	}

}
