/*
 * Shows a paged list of profile rows from the history API in two tabs chosen by searchType, 1 for
 * the footprint tab and 2 for the favorite tab. loadHistory posts the current window,
 * createResponseCallback appends the returned rows to items, and updateListView copies items into
 * rowAdapter; the scroll listener moves the window and calls loadHistory again when the end of the
 * list is visible. The loading and allLoaded flags hold back overlapping or needless requests, and
 * each tab handler resets the window, flags and items before loading the first page. Tapping a row
 * opens ProfileActivity for that row's apiKey.
 */
package club.seltavik.app;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;

import club.seltavik.app.adapter.BoardAdapter;
import club.seltavik.app.adapter.BoardItem;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;
import club.seltavik.app.network.TouchSwipeListener;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;

public class HistoryActivity extends BaseActivity {

    /**
     * Rows of the current tab; each tab switch replaces it with a new list, and it is what
     * updateListView refills rowAdapter from.
     */
    private ArrayList<BoardItem> items = new ArrayList<>();
    private ListView listView;

    /**
     * Request window: searchStart and searchEnd move forward by searchLimit for each page,
     * starting from 0 and 32.
     */
    private int searchStart = 0;
    private int searchEnd = 32;
    private int searchLimit = 32;
    private int searchType = 1;

    /**
     * Set in onStart and cleared in onError or once a response's rows are added, so onScroll sends
     * no second request in between.
     */
    private boolean loading = false;
    /**
     * Set when a page returns fewer than searchLimit rows; loadHistory then does nothing until a
     * tab switch clears it.
     */
    private boolean allLoaded = false;

    private LinearLayout progressArea;
    private Animation fadeInAnimation;
    private Animation fadeOutAnimation;

    /**
     * Refills rowAdapter from items and reattaches the touch, click and scroll listeners; rows
     * added to rowAdapter directly are replaced by this refill.
     */
    private void updateListView() {

        rowAdapter.clear();
        rowAdapter.addAll(items);
        rowAdapter.notifyDataSetChanged();

        TouchSwipeListener touchListener = new TouchSwipeListener();
        listView.setOnTouchListener(touchListener);

        listView.setOnItemClickListener((parent, view, position, id) -> {
            onHistoryItemClick(parent, view, position, id);
        });

        listView.setOnScrollListener(createScrollListener());

    }

    private void updateTabButtons() {

        View footButton = findViewById(R.id.tab_button_foot);
        footButton.setBackgroundResource(R.drawable.history_tab_footprint);

        View favoriteButton = findViewById(R.id.tab_button_favorite);
        favoriteButton.setBackgroundResource(R.drawable.history_tab_favorite);

    }

    /**
     * Opens ProfileActivity in default mode for the tapped row's apiKey.
     */
    private void onHistoryItemClick(AdapterView parent, View v, int position,
                                    long id) {

        ListView listView = (ListView) parent;
        BoardItem data = (BoardItem) listView.getItemAtPosition(position);

        Intent intent = new Intent(getApplicationContext(), ProfileActivity.class);
        intent.putExtra("api_key", data.apiKey);
        intent.putExtra("mode", "default");
        startActivity(intent);

    }

    public ApiCallback createResponseCallback() {

        // Rows that come back after a tab switch belong to the other tab, so they are dropped.
        final int requestType = searchType;

        return new ApiCallback() {

            @Override
            public void onStart() {

                if (progressArea != null) {
                    progressArea.setAnimation(fadeInAnimation);
                }

                loading = true;

            }

            @Override
            public void onError() {

                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnimation);
                }

                loading = false;

            }

            @Override
            public void onResponse(String responseBody) {

                if (requestType != searchType) {
                    return;
                }

                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnimation);
                }

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> map = jsonParser.parseResponse(responseBody);
                boolean apiResult = (boolean) map.get("connection_result");

                if (!apiResult) {
                    openErrorPage();
                    return;
                }

                // Page example with searchLimit 32: a page of 20 rows sets allLoaded, a page of 32
                // leaves it false, and an empty page also sets it.
                historyData = JsonUtils.getIntKeyedSubMap(map, "data");

                if (historyData.size() == 0) {
                    allLoaded = true;
                } else {

                    if (historyData.size() < searchLimit) {
                        allLoaded = true;
                    }

                }

                Iterator it = historyData.entrySet().iterator();

                while (it.hasNext()) {

                    Map.Entry pair = (Map.Entry) it.next();
                    BoardItem item = new BoardItem();
                    item.populate(JsonUtils.getSubMapByIntKey(historyData, (Integer) pair.getKey()));
                    // Each row gets the id, key and password from apiParams as its label, subtitle
                    // and title, and its own map key as its count.
                    item.setLabel(apiParams.get("id"));
                    item.setSubtitle(apiParams.get("key"));
                    item.setTitle(apiParams.get("password"));
                    item.setCount((Integer) pair.getKey());
                    rowAdapter.add(item);
                    items.add(item);

                }

                // updateListView copies items into the adapter, so items decides what the list
                // shows.
                updateListView();
                loading = false;

                // An optional dialog object in the response is shown after the rows are added.
                if (map.get("dialog") != null) {

                    Map<String, String> dialogMap = JsonUtils.getStringSubMap(map, "dialog");
                    showMessageDialogFromMap(dialogMap);

                }

            }

            @Override
            public void onProgress(Integer... progress) {
            }

        };

    }

    Map<Integer, Object> historyData;
    BoardAdapter rowAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_history);

        listView = findViewById(R.id.listView1);
        progressArea = findViewById(R.id.progress_area);
        fadeInAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);
        fadeOutAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);

        rowAdapter = new BoardAdapter(getApplicationContext(), R.layout.list_board_row);
        listView.setAdapter(rowAdapter);

        super.initParams();
        super.initNavigation(true, "HistoryActivity");

        // The first page loads with the default window and searchType 1.
        loadHistory();

    }

    /**
     * Resets both tab backgrounds, then marks the one for the current searchType as on.
     */
    @Override
    public void onResume() {

        super.onResume();
        updateTabButtons();

        if (searchType == 2) {
            findViewById(R.id.tab_button_favorite).setBackgroundResource(R.drawable.history_tab_favorite_on);
        } else {
            View footButton = findViewById(R.id.tab_button_foot);
            footButton.setBackgroundResource(R.drawable.history_tab_footprint_on);
        }

        updateListView();

    }

    /**
     * Switching to favorites resets the window to 0 and 32, clears allLoaded and starts a new
     * items list, so the next response fills the list from scratch.
     */
    public void tabFavoriteOnClick(View view) {

        updateTabButtons();
        updateListView();
        view.setBackgroundResource(R.drawable.history_tab_favorite_on);
        rowAdapter.clear();

        searchStart = 0;
        searchEnd = 32;
        searchLimit = 32;
        searchType = 2;
        allLoaded = false;
        items = new ArrayList<>();

        loadHistory();

    }

    /**
     * Same reset as tabFavoriteOnClick, with searchType 1.
     */
    public void tabFootOnClick(View view) {

        updateTabButtons();
        view.setBackgroundResource(R.drawable.history_tab_footprint_on);
        rowAdapter.clear();

        searchStart = 0;
        searchEnd = 32;
        searchLimit = 32;
        searchType = 1;
        allLoaded = false;
        items = new ArrayList<>();

        loadHistory();

    }

    public void loadHistory() {

        if (allLoaded) {
            return;
        }

        Map<String, String> apiData = getAuthParams();
        apiData.put("search_start", String.valueOf(searchStart));
        apiData.put("search_end", String.valueOf(searchEnd));
        // search_limit is always sent as 32, the same value searchLimit gets everywhere in this
        // class.
        apiData.put("search_limit", String.valueOf(32));
        apiData.put("search_type", String.valueOf(searchType));

        ApiRequestTask apiTask = new ApiRequestTask(getApplicationContext());
        apiTask.setMethod("POST");
        apiTask.setParams(apiData);
        apiTask.setPath("/app/api_history.php");
        apiTask.setCallback(createResponseCallback());
        apiTask.start();

    }

    public AbsListView.OnScrollListener createScrollListener() {

        return new AbsListView.OnScrollListener() {

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {

                // Fires when the last item is visible. Example: 32 rows with firstVisibleItem 25
                // and 7 visible add up to 32, so with no request in flight the window moves from 0
                // and 32 to 33 and 64, then to 65 and 96.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {

                    // A firstVisibleItem of 0 means the whole list fits on screen or is empty, so
                    // no further page is requested then.
                    if (!allLoaded && firstVisibleItem != 0) {

                        if (!loading) {

                            searchStart = searchEnd + 1;
                            searchEnd = searchEnd + searchLimit;
                            loadHistory();

                        }

                    }

                }

            }

            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {
            }

        };

    }

}
