/*
 * Lists board entries in pages of 32, filtered by search values passed in from the starting
 * intent. onCreate reads the filters, attaches an empty adapter and calls loadBoards. The load
 * callback turns each returned entry into a BoardItem, adds it to the adapter and wires the click
 * and scroll listeners. Scrolling to the bottom moves the searchStart/searchEnd window forward and
 * loads the next page, guarded by the loading flag, until an empty page sets finished. Tapping an
 * item opens its detail in board mode.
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

import java.util.Iterator;
import java.util.Map;

/**
 * 掲示板一覧画面
 *
 */
public class BoardListActivity extends BaseActivity {
    /** アダプター */
    BoardAdapter boardAdapter;
    /** 掲示板データ */
    Map<Integer, Object> boardData;
    /** 表示するリスト */
    ListView listView;

    /** ローディング */
    private LinearLayout progressArea;
    /** アニメーション（フェードイン） */
    private Animation fadeInAnimation;
    /** アニメーション（フェードアウト） */
    private Animation fadeOutAnimation;

    /** 検索開始 **/
    private int searchStart = 0;
    /** 検索終了 **/
    private int searchEnd = 32;
    /** ローディング状態 **/
    private boolean loading = false;
    /** 読み込み終了 **/
    private boolean finished = false;

    /**
     * Each filter is 0 when the intent lacks its extra and is sent unchanged with every page
     * request.
     */
    int searchSex = 0;
    int searchSalary = 0;
    int searchJob = 0;
    int searchType = 0;
    int searchHeight = 0;
    int searchKen = 0;
    int searchCity = 0;
    int searchSort = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_board_list);

        Intent intent = getIntent();
        searchSex =  intent.getIntExtra("search_sex", 0);
        searchJob =  intent.getIntExtra("search_job", 0);
        searchType =  intent.getIntExtra("search_type", 0);
        searchHeight =  intent.getIntExtra("search_height", 0);
        searchSalary =  intent.getIntExtra("search_salary", 0);
        searchKen =  intent.getIntExtra("search_ken", 0);
        searchCity =  intent.getIntExtra("search_city", 0);
        searchSort =  intent.getIntExtra("search_sort", 0);

        progressArea = findViewById(R.id.progress_area);
        fadeInAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_in);

        fadeOutAnimation = AnimationUtils.loadAnimation(
                getApplicationContext(), R.anim.fade_out);

        listView = findViewById(R.id.listView1);

        // The adapter is attached before any data arrives; items are added to it page by page.
        boardAdapter = new BoardAdapter(getApplicationContext(),
                R.layout.list_board_row2);
        // アダプターを設定
        listView.setAdapter(boardAdapter);

        super.initParams();
        super.initNavigation(true, "BoardListActivity");

        loadBoards();
    }

    /**
     * 投稿画面へ遷移するイベントハンドラ
     *
     * @param view
     */
    public void postOnClick(View view) {
        Intent intent = new Intent(this, BoardActivity.class);
        startActivity(intent);
    }

    /**
     * 掲示板の詳細画面へ遷移するイベントハンドラ
     *
     * @param parent
     *            イベント発火ビュー
     * @param view
     *            タップされた行のビュー
     * @param position
     *            リスト内のポジション
     * @param id
     *            ID
     */
    private void onBoardItemClicked(AdapterView parent, View view, int position, long id) {
        // The item is read back from the list's adapter; its apiKey and mode "board" make the
        // detail screen load from the board endpoint.
        BoardItem item = (BoardItem) ((ListView) parent).getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(), BoardDetailActivity.class);
        intent.putExtra("api_key", item.apiKey);
        intent.putExtra("mode", "board");
        startActivity(intent);
    }

    /**
     * 掲示板検索画面へ遷移する
     *
     * @param view
     */
    public void searchOnClick(View view) {
        Intent intent = new Intent(this, BoardSearchActivity.class);
        startActivity(intent);
        // This list finishes as the search screen opens, so back from search does not return to
        // the old results.
        finish();
    }

    /**
     * リストのリスナーを設定する
     */
    public void setupListListeners() {
        // タップした掲示板の詳細画面へ遷移させる。
        listView.setOnItemClickListener(
            (parent, view, position, id) -> onBoardItemClicked(parent, view, position, id));

        // This runs after every connected page, so both listeners are set again each time; before
        // the first page arrives no scroll listener is attached.
        listView.setOnScrollListener(createScrollListener());
    }

    public void loadBoards() {
        // Once an empty page has set finished, later calls send no request.
        if (finished) {
            return;  // no more results
        }
        Map<String, String> params = getAuthParams();
        params.put("search_sex", String.valueOf(searchSex));
        params.put("search_salary", String.valueOf(searchSalary));
        params.put("search_job", String.valueOf(searchJob));
        params.put("search_type", String.valueOf(searchType));
        params.put("search_height", String.valueOf(searchHeight));
        params.put("search_ken", String.valueOf(searchKen));
        params.put("search_city", String.valueOf(searchCity));
        params.put("search_sort", String.valueOf(searchSort));
        params.put("search_start", String.valueOf(searchStart));
        params.put("search_end", String.valueOf(searchEnd));
        params.put("search_limit", String.valueOf(32));

        ApiRequestTask task = new ApiRequestTask(getApplicationContext());
        task.setMethod("POST");
        task.setParams(params);
        task.setPath("/app/api_board_list.php");
        task.setCallback(createLoadCallback());
        task.start();
    }

    public AbsListView.OnScrollListener createScrollListener() {
        AbsListView.OnScrollListener listener = new AbsListView.OnScrollListener() {
            @Override
            public void onScrollStateChanged(AbsListView view, int scrollState) {

            }

            @Override
            public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
                // True when the last visible row is the last loaded row. An empty list also
                // passes, since 0 == 0 + 0, but the firstVisibleItem check below blocks a request
                // while the list is at the top or fits on one screen.
                if (totalItemCount == firstVisibleItem + visibleItemCount) {
                    if (!finished) {
                        if (firstVisibleItem != 0) {
                            // The loading flag blocks a second page request while one is pending.
                            // onStart sets it, and it is cleared after a connected response has
                            // been handled or when the request is cancelled.
                            if (!loading) {
                                // Moves the window on by 32: after the first request for 0 to 32,
                                // the next asks for 33 to 64, then 65 to 96, while search_limit
                                // stays 32.
                                searchStart = searchEnd +1;
                                searchEnd = searchEnd + 32;
                                loadBoards();
                            }
                        }
                    }
                }
            }
        };
        return listener;
    }

    public ApiCallback createLoadCallback() {
        ApiCallback callback = new ApiCallback() {
            @Override
            public void onStart() {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeInAnimation);
                }
                // Set when the request starts; onError and a connected onResponse clear it again.
                loading = true;
            }

            @Override
            public void onProgress(Integer... progresses) {
            }

            @Override
            public void onError() {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnimation);
                }
                loading = false;
            }

            @Override
            public void onResponse(String result) {
                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnimation);
                }
                Map<String, Object> map = new JsonParser().parseResponse(result);
                boolean connection = (Boolean) map.get("connection_result");

                if (connection) {
                    boardData = JsonUtils.getIntKeyedSubMap(map, "data");

                    // An empty data map marks the end of the results, so later loadBoards calls
                    // return early.
                    if (boardData.size() == 0) {
                        finished = true;
                    }

                    Iterator<Map.Entry<Integer, Object>> iterator = boardData.entrySet().iterator();
                    while (iterator.hasNext()) {
                        Map.Entry<Integer, Object> entry = iterator.next();
                        BoardItem item = new BoardItem();
                        // Each entry's own sub-map fills the item, and the entry's integer key is
                        // stored as its count.
                        item.populate(JsonUtils.getSubMapByIntKey(boardData, entry.getKey()));
                        item.setLabel(apiParams.get("id"));
                        item.setSubtitle(apiParams.get("key"));
                        item.setTitle(apiParams.get("password"));
                        item.setCount(entry.getKey());
                        boardAdapter.add(item);
                    }

                    setupListListeners();
                    // The list is refreshed once per page, after all of that page's items have
                    // been added.
                    boardAdapter.notifyDataSetChanged();
                    loading = false;
                } else {
                    // A response without a connection opens the error page and adds no items.
                    openErrorPage();
                }
            }

        };
        return callback;
    }
}
