/*
 * Shows a read-only timeline for the api_key from the intent, loaded with one POST to the timeline
 * info endpoint. The response callback adds every message to timelineItemsList with the partner
 * fields and sets a new adapter on the list. There is no send form, no unlock listener on items
 * and no scroll to the end.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.Window;
import android.widget.ListView;

import club.seltavik.app.adapter.ChatMessage;
import club.seltavik.app.adapter.ChatMessageAdapter;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

public class TimelineInfoActivity extends BaseActivity {
	private ArrayList<ChatMessage> timelineItemsList = new ArrayList<ChatMessage>();
	private ChatMessageAdapter timelineAdapter;
	private String apiKey = null;
	private ListView listView;
	private Map<String, String> partnerInfo;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before content is set, so this line
		// must stay above setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_timeline_info);
		Intent intent = this.getIntent();
		apiKey = intent.getStringExtra("api_key");
		// initParams runs before loadTimeline, which builds its request from getAuthParams().
		super.initParams();
		super.initNavigation(true, "TimeLineInfoActivity");
		loadTimeline();
	}

	private void loadTimeline() {
		Map<String, String> params = getAuthParams();
		params.put("api_key", apiKey);
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("POST");
		task.setParams(params);
		task.setPath("/app/api_timeline_info.php");
		task.setCallback(createTimelineCallback());
		task.start();

	}

	public ApiCallback createTimelineCallback() {
		return new ApiCallback() {

			@Override
			public void onStart() {
				showProgress();
			}

			@Override
			public void onResponse(String response) {
				dismissProgress();
				Map<String, Object> root = new JsonParser().parseMessageResponse(response);
				// A false connection_result opens the error page and leaves the list empty.
				if (!((Boolean) root.get("connection_result"))) {
					openErrorPage();
				} else {
					Map<Integer, Object> msgList = JsonUtils.getIntKeyedSubMap(root, "message");
					partnerInfo = JsonUtils.getStringSubMap(root, "partner");

					for (Map.Entry<Integer, Object> entry : msgList.entrySet()) {
						ChatMessage timelineItem = new ChatMessage();
						timelineItem.applyLogFields(JsonUtils.getSubMapByIntKey(msgList, entry.getKey()));
						timelineItem.applySenderFields(partnerInfo);
						// No listener is set, so these items cannot open unlock dialogs.
						timelineItemsList.add(timelineItem);
					}
					TimelineInfoActivity.this.listView = findViewById(R.id.listView1);
					TimelineInfoActivity.this.timelineAdapter = new ChatMessageAdapter(getApplicationContext(), R.layout.timeline_row_me, R.layout.timeline_row_you, timelineItemsList);
					// setSelection is not called, so the list opens at its first item.
					TimelineInfoActivity.this.listView.setAdapter(TimelineInfoActivity.this.timelineAdapter);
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

}
