/*
 * Shows the home message list, loaded from the top endpoint in windows of 32 entries and kept in
 * allItems. filterItems rebuilds the adapter from allItems for the current tab, and each new page
 * is filtered again by tabIndex. Scrolling to the last row requests the next window until a short
 * page sets reachedEnd. A tap opens TimelineInfoActivity for actionType "3" and TimelineActivity
 * otherwise, while a swipe plays a slide animation. onRestart finishes and relaunches the
 * activity, so returning to it starts again from the first window.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import club.seltavik.app.adapter.MessageItem;
import club.seltavik.app.adapter.MessageAdapter;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.TouchSwipeListener;

import java.util.ArrayList;
import java.util.Map;

public class TopActivity extends BaseActivity {
	MessageAdapter listAdapter;
	/**
	 * Holds only the most recent page, keyed by integer; allItems keeps every page.
	 */
	Map<Integer, Object> topItemsById;
	private Animation fadeInAnimation;
	private Animation fadeOutAnimation;
	private Animation listMessageFadeIn;
	private Animation listMessageSlideLeft;
	private Animation listMessageSlideRight;
	/**
	 * Every item loaded so far, across pages; the source filterItems reads for each tab.
	 */
	private ArrayList<MessageItem> allItems = new ArrayList<MessageItem>();
	private ListView listView;
	/**
	 * The first request asks for 0 to 32; each later one for the next 32, such as 33 to 64.
	 */
	private int searchStart = 0;
	private int searchEnd = 32;
	/**
	 * Set while a page request is running so that scroll events don't start a second one.
	 */
	private boolean loading = false;
	private boolean reachedEnd = false;
	/**
	 * The selected tab, 0 all, 1 random, 2 chat and 3 info, applied again when each page arrives.
	 */
	private int tabIndex = 0;
	private LinearLayout progressArea;
	/**
	 * The last row clicked; the slide animation's end listener reads its menu and row views.
	 */
	public View selectedView;

	/**
	 * Rebuilds the adapter from allItems. Tab 0 shows items with unlimit 0. Tabs 1 and 2 show
	 * items whose actionType equals the tab number. Tab 3 shows actionType "3" or "4". Items with
	 * non-zero unlimit, and deleted items, never appear. Listeners are attached again on every
	 * call.
	 */
	private void filterItems(int position) {
		listAdapter.clear();
		switch (position) {
			case 0:
				for (int i = 0; i < allItems.size(); i++) {
					if (allItems.get(i).unlimit.equals("0") && allItems.get(i).deleted == 0) {
						listAdapter.add(allItems.get(i));
					} else {
						listAdapter.remove(allItems.get(i));
					}
				}

				break;
			case 1:
			case 2:
				for (int i = 0; i < allItems.size(); i++) {
					if (allItems.get(i).actionType.equals(String.valueOf(position))
							&& allItems.get(i).unlimit.equals("0") && allItems.get(i).deleted == 0) {
						listAdapter.add(allItems.get(i));
					} else {
						listAdapter.remove(allItems.get(i));
					}
				}

				break;
			case 3:
				for (int i = 0; i < allItems.size(); i++) {
					if ((allItems.get(i).actionType.equals("3"))
							|| (allItems.get(i).actionType.equals("4"))) {
						if (allItems.get(i).unlimit.equals("0") && allItems.get(i).deleted == 0) {
							listAdapter.add(allItems.get(i));
						} else {
							listAdapter.remove(allItems.get(i));
						}
					} else {
						listAdapter.remove(allItems.get(i));
					}
				}

				break;
		}
		// A new TouchSwipeListener is made on every filter; the touch and click listeners share
		// it, so a click can tell whether it ended a swipe.
		listAdapter.notifyDataSetChanged();
		final TouchSwipeListener touchListener = new TouchSwipeListener();
		listView.setOnTouchListener(touchListener);
		listView.setOnItemClickListener((parent, view, position1, id) ->
				onItemClick(touchListener, parent, view, position1, id));
		listView.setOnScrollListener(createScrollListener());
	}

	/**
	 * Puts all four tab buttons back to their off images; each tab handler then lights its own
	 * button.
	 */
	private void resetTabButtons() {
		findViewById(R.id.tab_button_all).setBackgroundResource(R.drawable.home_tab_all);
		findViewById(R.id.tab_button_random).setBackgroundResource(R.drawable.home_tab_random);
		findViewById(R.id.tab_button_chat).setBackgroundResource(R.drawable.home_tab_individual);
		findViewById(R.id.tab_button_info).setBackgroundResource(R.drawable.home_tab_notice);
	}

	/**
	 * A click that ends a swipe animates the row; any other click opens the item's timeline.
	 */
	private void onItemClick(TouchSwipeListener touchListener, AdapterView<?> parent, View view, int position, long id) {
		selectedView = view;
		ListView listVw = (ListView) parent;
		boolean swiping = touchListener.isSwiping();
		if (swiping) {
			// Animations are cleared on every visible row so only the swiped row animates.
			for (int i = 0; i < listVw.getChildCount(); i++) {
				listVw.getChildAt(i).clearAnimation();
			}
			// A left swipe plays the slide-right animation and a right swipe slide-left; only
			// slide-left has the end listener that reveals the row menu.
			if (touchListener.getSwipeDirection() == TouchSwipeListener.directionLeft()) {
				view.startAnimation(listMessageSlideRight);
			} else if (touchListener.getSwipeDirection() == TouchSwipeListener.directionRight()) {
				view.startAnimation(listMessageSlideLeft);
			}
		} else {
			// The item is taken by adapter position, so it matches the filtered list being shown.
			MessageItem selItem = (MessageItem) (listVw.getItemAtPosition(position));
			Intent intent;
			if (selItem.actionType.equals("3")) {
				intent = new Intent(TopActivity.this, TimelineInfoActivity.class);
			} else {
				intent = new Intent(TopActivity.this, TimelineActivity.class);
			}
			intent.putExtra("api_key", selItem.apiKey);
			startActivity(intent);
		}
	}

	public AbsListView.OnScrollListener createScrollListener() {

		return new AbsListView.OnScrollListener() {
			@Override
			public void onScroll(AbsListView view, int firstVisibleItem,
								 int visibleItemCount, int totalItemCount) {
				// Fires when the last row is visible: 32 items with first 25 and 7 visible gives
				// 32. The firstVisibleItem != 0 check keeps a list that fits on one screen from
				// loading more.
				if (totalItemCount == (firstVisibleItem + visibleItemCount)) {
					if (!TopActivity.this.reachedEnd) {
						if (firstVisibleItem != 0) {
							if (!TopActivity.this.loading) {
								// Moves the window forward: start 0 and end 32 become 33 and 64.
								TopActivity.this.searchStart = TopActivity.this.searchEnd + 1;
								TopActivity.this.searchEnd = TopActivity.this.searchEnd + 32;
								loadTopList();
							}
						}
					}
				}

			}

			@Override
			public void onScrollStateChanged(AbsListView view, int scrollState) {
			}
		};
	}

	/**
	 * When the slide ends, the row's menu is shown with a fade-in and the row itself is hidden.
	 */
	public Animation.AnimationListener createAnimationEndListener() {
		return new Animation.AnimationListener() {
			public void onAnimationStart(Animation animation) {
			}

			public void onAnimationRepeat(Animation animation) {
			}

			public void onAnimationEnd(Animation animation) {
				selectedView.findViewById(R.id.list_message_menu).setVisibility(View.VISIBLE);
				selectedView.findViewById(R.id.list_message_menu)
						.startAnimation(listMessageFadeIn);
				selectedView.findViewById(R.id.list_message_row)
						.clearAnimation();
				selectedView.findViewById(R.id.list_message_row)
						.setVisibility(View.GONE);
			}
		};

	}

	public void showLoginBonus(String loginPoint) {
		AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this);
		alertDialogBuilder.setTitle("ログインボーナス");
		alertDialogBuilder.setMessage(loginPoint + "ゴールドをゲットしました。");
		alertDialogBuilder.setPositiveButton("OK", (dialog, id) -> {
		});
		alertDialogBuilder.setCancelable(true);
		alertDialogBuilder.create().show();
	}

	public ApiCallback createTopCallback() {
		return new ApiCallback() {

			@Override
			public void onStart() {
				if (progressArea != null) {
					progressArea.setAnimation(fadeInAnimation);
				}
				// Cleared in onResponse after the items are added, and in onError.
				loading = true;
			}

			@Override
			public void onProgress(Integer... progress) {
			}

			@Override
			public void onResponse(String response) {
				if (progressArea != null) {
					progressArea.setAnimation(fadeOutAnimation);
				}
				Map<String, Object> root = new JsonParser().parseResponse(response);
				Boolean connection_result = (Boolean) root.get("connection_result");
				if (!connection_result) {
					openErrorPage();
				} else {
					topItemsById = JsonUtils.getIntKeyedSubMap(root, "data");
					// A page of fewer than 32 entries sets reachedEnd; a full window after the first
					// (33 to 64, 65 to 96) holds 32. After that, loadTopList returns without sending a
					// request.
					if ((topItemsById.size() == 0) || (topItemsById.size() < 32)) {
						reachedEnd = true;
					}
					for (Map.Entry<Integer, Object> entry : topItemsById.entrySet()) {
						MessageItem topItem = new MessageItem();
						topItem.populate(JsonUtils.getSubMapByIntKey(topItemsById, entry.getKey()));
						// Subtitle, title and label are the same for every item, taken from
						// apiParams id, key and password.
						topItem.setSubtitle(apiParams.get("id"));
						topItem.setTitle(apiParams.get("key"));
						topItem.setLabel(apiParams.get("password"));
						// The item's count is its integer key in the page map.
						topItem.setCount(entry.getKey());
						listAdapter.add(topItem);
						allItems.add(topItem);
					}
					// Rebuilds the adapter from allItems for the current tab, so the new page
					// shows only if it matches that tab.
					filterItems(tabIndex);
					loading = false;
					// A login_point of "0" means no bonus dialog is shown.
					String loginBonus = (String) root.get("login_point");
					if (!loginBonus.equals("0")) {
						showLoginBonus(loginBonus);
					}
					if (root.get("dialog") != null) {
						Map<String, String> alert = JsonUtils.getStringSubMap(root, "dialog");
						showMessageDialogFromMap(alert);
					}
				}
			}

			@Override
			public void onError() {
				if (progressArea != null) {
					progressArea.setAnimation(fadeOutAnimation);
				}
				loading = false;
			}
		};
	}

	@Override
	public void handleNavigationResult(int request_code) {
		// Code 3 returns to MainActivity, clearing activities above it.
		if (request_code == 3) {
			Intent intent = new Intent(this, MainActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
		}
	}

	public void historyOnClick(View v) {
		Intent intent = new Intent(getApplicationContext(), HistoryActivity.class);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_top);
		int request_code = getIntent().getIntExtra("request_code", 0);
		if (request_code != 0) {
			handleNavigationResult(request_code);
		}
		listView = findViewById(R.id.listView1);
		progressArea = findViewById(R.id.progress_area);
		fadeInAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_in);
		fadeOutAnimation = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.fade_out);
		listMessageFadeIn = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.list_message_fadein);
		listMessageSlideLeft = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.list_message_slide_left);
		// Only slide-left gets the end listener; slide-right just plays.
		listMessageSlideLeft.setAnimationListener(createAnimationEndListener());
		listMessageSlideRight = AnimationUtils.loadAnimation(
				getApplicationContext(), R.anim.list_message_slide_right);
		listAdapter = new MessageAdapter(getApplicationContext(),
				R.layout.list_message_row);
		listView.setAdapter(listAdapter);
		// initParams runs before loadTopList, which builds its request from getAuthParams().
		super.initParams();
		super.initNavigation(false, "TopActivity");
		loadTopList();
	}

	@Override
	public void onRestart() {
		super.onRestart();
		finish();
		startActivity(getIntent());
	}

	public void onResume() {
		// Each resume lights the All button and shows tab 0; tabIndex is not changed here, so the
		// next page is filtered by tabIndex.
		super.onResume();
		findViewById(R.id.tab_button_all).setBackgroundResource(R.drawable.home_tab_all_on);
		filterItems(0);
	}

	/**
	 * Opens BoardActivity; unlike the tab handlers it does not filter the list.
	 */
	public void randomOnClick(View v) {
		Intent intent = new Intent(getApplicationContext(), BoardActivity.class);
		startActivity(intent);
	}

	public void tabAllOnClick(View v) {
		resetTabButtons();
		tabIndex = 0;
		filterItems(0);
		v.setBackgroundResource(R.drawable.home_tab_all_on);
	}

	public void tabChatOnClick(View v) {
		resetTabButtons();
		tabIndex = 2;
		filterItems(2);
		v.setBackgroundResource(R.drawable.home_tab_individual_on);
	}

	public void tabInfoOnClick(View v) {
		resetTabButtons();
		tabIndex = 3;
		filterItems(3);
		v.setBackgroundResource(R.drawable.home_tab_notice_on);
	}

	public void tabRandomOnClick(View v) {
		resetTabButtons();
		tabIndex = 1;
		filterItems(1);
		v.setBackgroundResource(R.drawable.home_tab_random_on);
	}

	/**
	 * Sends nothing once reachedEnd is set; otherwise it requests the current window with a limit
	 * of 32.
	 */
	public void loadTopList() {
		if (reachedEnd) {
			return;
		}
		Map<String, String> params = getAuthParams();
		params.put("search_start", String.valueOf(searchStart));
		params.put("search_end", String.valueOf(searchEnd));
		params.put("search_limit", String.valueOf(32));
		ApiRequestTask task = new ApiRequestTask(getApplicationContext());
		task.setMethod("POST");
		task.setParams(params);
		task.setPath("/app/api_top.php");
		task.setCallback(createTopCallback());
		task.start();
	}
}
