/*
 * Search screen that lists users both as a thumbnail grid and as a list. It fetches results from
 * the user-search endpoint one page at a time. Search and sort conditions are chosen as indexes
 * through selection dialogs, then sent as request parameters. Each reply appends the same users to
 * both adapters, so the grid and list tabs only swap visibility. A scroll listener on the visible
 * view asks for the next page when the last row shows. The loading and reachedEnd flags stop it
 * from sending overlapping requests or asking past the last page. boardStartOnClick clears the
 * adapters and the page window to begin a new search.
 */
package club.seltavik.app;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ScrollView;
import android.widget.TextView;

import club.seltavik.app.adapter.SelectAdapter;
import club.seltavik.app.adapter.SelectItem;
import club.seltavik.app.adapter.ThumbAdapter;
import club.seltavik.app.adapter.ThumbItem;
import club.seltavik.app.adapter.UserAdapter;
import club.seltavik.app.adapter.UserItem;
import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import java.util.ArrayList;
import java.util.Map;

public class SnipeActivity extends BaseActivity {

    /**
     * searchStart and searchEnd bound the page that is requested next. They start at 0 and 32, and
     * each scroll page moves them by searchLimit: 0–32, then 33–64, then 65–96.
     */
    private int searchStart = 0;
    private int searchEnd = 32;
    private int searchLimit = 32;
    /**
     * Only the scroll listener checks this flag. onStart sets it and a successful onResponse or
     * onError clears it, so only one page request is pending at a time.
     */
    private boolean loading = false;
    /**
     * Set once a page comes back empty. After that loadSearchResults returns at once and the
     * scroll listener stops asking, until boardStartOnClick clears the flag.
     */
    private boolean reachedEnd = false;
    
    private GridView gridView;
    private ListView listView;
    private ScrollView searchArea;
    private LinearLayout progressArea;
    
    /**
     * Each holds the index chosen in its selection dialog and stays 0 until the user picks
     * something. searchPrefecture and searchCity are sent with every request, but nothing in this
     * screen changes them.
     */
    int searchSex = 0;
    int searchSalary = 0;
    int searchJob = 0;
    int searchType = 0;
    int searchHeight = 0;
    int searchPrefecture = 0;
    int searchCity = 0;
    int searchSort = 0;

    /**
     * Both adapters receive one item per user from every reply, so switching between grid and list
     * needs no new request.
     */
    UserAdapter userAdapter;
    ThumbAdapter thumbAdapter;

    /**
     * Loaded in onCreate and set on progressArea when a request starts and when it ends.
     */
    Animation fadeOutAnim;
    Animation fadeInAnim;

    /** ソート項目一覧用 */
    private ListView sortListView;
    
    /** 選択画面用 */
    private String[] selectionItems;
    
    /**
     * Latest page from the server, keyed by integers that become each item's count.
     */
    Map<Integer,Object> searchResults;

    /**
     * Holds 0 for the grid and 1 for the list. The search tab does not change it, so a reply
     * always brings back one of the two result views.
     */
    private int currentTab = 0;
    
    /**
     * Set in onCreate before setupSearchList and setupSortList run, because they and the selection
     * dialogs read string arrays from it.
     */
    private Resources resources;
    
    /**
     * Opens ProfileActivity in default mode for the tapped thumbnail, identified by its apiKey.
     */
    private void openGridProfile(AdapterView parent, View view, int position, long id) {
        ThumbItem item = (ThumbItem) ((GridView)parent).getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
        intent.putExtra("api_key", item.apiKey);
        intent.putExtra("mode", "default");
        startActivity(intent);
    }

    /**
     * Opens ProfileActivity for the tapped list row in the same way as the grid.
     */
    private void openListProfile(AdapterView parent, View view, int position, long id) {
        UserItem item = (UserItem) ((ListView)parent).getItemAtPosition(position);
        Intent intent = new Intent(getApplicationContext(),ProfileActivity.class);
        intent.putExtra("api_key", item.apiKey);
        intent.putExtra("mode", "default");
        startActivity(intent);
    }
	
	private void onSearchItemSelected(AdapterView parent, View view, final int position, long id) {
	    // The tapped row's label view is captured so the dialog can write the chosen text back
	    // into that row.
	    final TextView labelView = view.findViewById(R.id.label_selected);

        // 選択するアイテムのリストを決定
        switch (position) {
            // The row position picks the array the dialog offers: positions 0 to 4 map to sex,
            // salary, job, type and height.
            case 0:
                selectionItems = resources.getStringArray(R.array.board_search_items_sex);
                break;
            case 1:
                selectionItems = resources.getStringArray(R.array.profile_salary_list);
                break;
            case 2:
                selectionItems = resources.getStringArray(R.array.profile_job_list);
                break;
            case 3:
                selectionItems = resources.getStringArray(R.array.profile_type_list);
                break;
            case 4:
                selectionItems = resources.getStringArray(R.array.profile_height_list);
                break;
        }

        // アイテムを選択するためのダイアログ表示
        AlertDialog.Builder selectionDialog = new AlertDialog.Builder(this);
        selectionDialog.setItems(selectionItems, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                // The same position decides which filter field stores the chosen index; for
                // example, row 2 then choice 3 sets searchJob to 3.
                switch (position) {
                    case 0:
                        searchSex = selection; break;
                    case 1: 
                        searchSalary = selection; break;
                    case 2:
                        searchJob = selection; break;
                    case 3:
                        searchType = selection; break;
                    case 4:
                        searchHeight = selection; break;
                }
                // getSelectionLabel reads selectionItems, which still holds the array this dialog
                // was built from.
                labelView.setText(getSelectionLabel(selection));
            }
        });
        selectionDialog.show();
    }
    
    private void onSortItemSelected(AdapterView parent, View view, final int position, long id) {
        // Works like onSearchItemSelected but has a single row, so the choice always goes to
        // searchSort.
        final TextView labelView = view.findViewById(R.id.label_selected);
        
        switch (position) {
            case 0:
                selectionItems = resources.getStringArray(R.array.board_search_items_sort);
                break;
        }
        
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setItems(selectionItems, new DialogInterface.OnClickListener() {
            
            @Override
            public void onClick(DialogInterface dialog, int selection) {
                switch (position) {
                    case 0:
                        searchSort = selection; break;
                }
                labelView.setText(getSelectionLabel(selection));
            }
        });
        builder.show();
    }
	
    private void switchTab(int tabIndex){
        // Only indexes 0, 1 and 3 are handled, and any other index changes nothing. Each case
        // shows one of the grid, list or search area and hides the other two. The grid and list
        // get their click and scroll listeners again each time they are shown.
        switch(tabIndex) {
        case 0: // サムネイルタブがクリックされた
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.VISIBLE);
            searchArea.setVisibility(View.GONE);
            setupGridListener(); //グリッドリスナーセット
            break;

        case 1: // リストタブがクリックされた
            listView.setVisibility(View.VISIBLE);
            gridView.setVisibility(View.GONE);
            searchArea.setVisibility(View.GONE);
            setupListListener(); //リストリスナーセット
            break;

        case 3: // 検索タブがクリックされた
            listView.setVisibility(View.GONE);
            gridView.setVisibility(View.GONE);
            searchArea.setVisibility(View.VISIBLE);
            break;
        }
    }

    /**
     * Sets all three tab buttons back to their off images; each caller then sets the tapped button
     * to its on image.
     */
    private void resetTabButtons() {
        findViewById(R.id.tab_button_thumb).setBackgroundResource(R.drawable.aim_tab_thumbnail);
        findViewById(R.id.tab_button_list).setBackgroundResource(R.drawable.aim_tab_list);
        findViewById(R.id.tab_button_search).setBackgroundResource(R.drawable.aim_tab_search);
    }

    public void setupGridListener(){
        gridView.setOnItemClickListener((parent,view,position,id) -> openGridProfile(parent,view,position,id));
        // The scroll listener goes on whichever view is shown, so paging follows the visible tab.
        gridView.setOnScrollListener(createScrollListener());
    }
    
    public void setupListListener(){
        listView.setOnItemClickListener((parent,view,position,id) -> openListProfile(parent,view,position,id));
        listView.setOnScrollListener(createScrollListener());
    }

    /**
     * アイテム選択リストの作成（検索用）
     */
    public void setupSearchList() {

        // リソースからセレクター用のデータを取得
        ArrayList<SelectItem> selectionArray = new ArrayList<SelectItem>();
        final String[] searchItems = resources.getStringArray(R.array.board_search_items);

        // Each search row starts with the value 指定しない until a dialog choice replaces the label
        // text.
        for (int i = 0; i < searchItems.length; i++) {
            SelectItem item = new SelectItem();
            item.label = searchItems[i];
            item.value = "指定しない";
            selectionArray.add(i, item);
        }

        // 選択リストにデータをセット
        ListView searchList = findViewById(R.id.listView2);
        SelectAdapter selectAdapter = new SelectAdapter(getApplicationContext(), R.layout.list_select_row, selectionArray);
        searchList.setAdapter(selectAdapter);

        JsonUtils.fitListViewHeight(searchList);
        
        // リスナーセット
        searchList.setOnItemClickListener((parent,view,position,id) -> onSearchItemSelected(parent,view,position,id));
    }

    /**
     * アイテム選択リストの作成（ソート用）
     */
    public void setupSortList() {

        // 選択リストの作成
        String[] sortItems = resources.getStringArray(R.array.board_search_sort);
        ArrayList<SelectItem> selectItemList = new ArrayList<SelectItem>();

        for (int i = 0; i < sortItems.length; i++) {
            SelectItem item = new SelectItem();
            item.label = sortItems[i];
            item.value = "指定しない";
            selectItemList.add(i, item);
        }

        // 選択リストにデータをセット
        SelectAdapter selectAdapter = new SelectAdapter(getApplicationContext(), R.layout.list_select_row, selectItemList);
        sortListView.setAdapter(selectAdapter);

        JsonUtils.fitListViewHeight(sortListView);
        
        // リスナーセット
        sortListView.setOnItemClickListener((parent,view,position,id) -> onSortItemSelected(parent,view,position,id));
    }
    
    /**
     * 選択された項目のラベルを返す
     */
    public String getSelectionLabel(int selection) {
        
        // selectionItems is shared by the search and sort dialogs and holds whichever array was
        // loaded last.
        return selectionItems[selection];
    }
    
    /**
     * 検索条件をAPIにPOST.
     */
    public void loadSearchResults() {
	    
	    // 終端に到達している場合は何もしない
        if (reachedEnd) return;

        // The page window comes from searchStart and searchEnd, and all eight filters are sent as
        // their selected indexes.
        Map<String,String> postData = getAuthParams();
        
        postData.put("search_sex", String.valueOf(searchSex));
        postData.put("search_salary", String.valueOf(searchSalary));
        postData.put("search_job", String.valueOf(searchJob));
        postData.put("search_type", String.valueOf(searchType));
        postData.put("search_height", String.valueOf(searchHeight));
        postData.put("search_ken", String.valueOf(searchPrefecture));
        postData.put("search_city", String.valueOf(searchCity));
        postData.put("search_sort", String.valueOf(searchSort));
        postData.put("search_start", String.valueOf(searchStart));
        postData.put("search_end", String.valueOf(searchEnd));
        postData.put("search_limit", String.valueOf(32));

        ApiRequestTask requestTask = new ApiRequestTask(getApplicationContext());
        requestTask.setMethod("POST");
        requestTask.setParams(postData);
        requestTask.setPath("/app/api_access_user.php");
        requestTask.setCallback(createSearchCallback());
        requestTask.start();
	}
    
    /**
     * 検索開始ボタンの処理.
     */
    public void boardStartOnClick(View view) {

        // アダプタのリセット
        userAdapter = new UserAdapter(getApplicationContext(), R.layout.list_user_row);
        // New adapters drop the previous results before the new search fills them.
        listView.setAdapter(userAdapter);
        thumbAdapter = new ThumbAdapter(getApplicationContext(), R.layout.list_thumb_row);
        gridView.setAdapter(thumbAdapter);

        // 変数の初期化
        searchStart = 0; searchEnd = 32; searchLimit = 32;
        // reachedEnd is cleared so loadSearchResults does not return early. currentTab 0 makes the
        // reply show the grid, matching the thumbnail button set just below.
        reachedEnd = false;
        currentTab = 0;
        resetTabButtons();
        findViewById(R.id.tab_button_thumb).setBackgroundResource(R.drawable.aim_tab_thumbnail_on);

        // 検索APIの呼び出し
        loadSearchResults();
    }

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		// 初期化系の処理
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_snipe);

        // The views and adapters are set up before the first request, because its reply fills
        // these adapters.
        listView = findViewById(R.id.listView1);
        gridView = findViewById(R.id.grid_view1);
        progressArea = findViewById(R.id.progress_area);

        // アニメーションのロード
        fadeOutAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_out);
        fadeInAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.fade_in);

        // アダプタを準備して表示
		userAdapter = new UserAdapter(getApplicationContext(), R.layout.list_user_row);
        listView.setAdapter(userAdapter);
		thumbAdapter = new ThumbAdapter(getApplicationContext(), R.layout.list_thumb_row);
        gridView.setAdapter(thumbAdapter);
        searchArea = findViewById(R.id.search_area);
		sortListView = findViewById(R.id.listview_search_sort);

        // Needed by setupSearchList and setupSortList below.
        resources = getResources();
        // Runs before loadSearchResults, which builds its request from getAuthParams(). The callback
        // also reads apiParams.
        super.initParams();
        super.initNavigation(true, "SnipeActivity");

        // 検索と検索条件の設定
        loadSearchResults();
        // The option lists are built after the first request has gone out. That request used every
        // filter at 0 and the window 0 to 32.
        setupSearchList();
        setupSortList();
	}
	
	/**
	 * リストタブがクリックされた時の処理.
	 * @param view
	 */
    public void tabListOnClick(View view) {
        // currentTab is recorded so later pages keep the list visible.
        switchTab(1);
        currentTab = 1;
        
        resetTabButtons();
        view.setBackgroundResource(R.drawable.aim_tab_list_on);
    }

    /**
     * 検索タブがクリックされた時の処理.
     * @param view
     */
    public void tabSearchOnClick(View view) {
        // The search tab leaves currentTab alone, so a reply that arrives while it is open
        // switches back to the last results view.
        switchTab(3);
        
        resetTabButtons();
        view.setBackgroundResource(R.drawable.aim_tab_search_on);
    }

    /**
     * サムネイルタブがクリックされた時の処理（初期値）.
     * @param view
     */
    public void tabThumbOnClick(View view) {
        switchTab(0);
        currentTab = 0;
        
        resetTabButtons();
        view.setBackgroundResource(R.drawable.aim_tab_thumbnail_on);
    }
	
	/**
	 * スクロール位置に応じて追加読み込みするリスナーの作成
	 */
    public AbsListView.OnScrollListener createScrollListener() {
      return new AbsListView.OnScrollListener() {
          
          @Override
          public void onScrollStateChanged(AbsListView view, int scrollState) {}
          
          @Override
          public void onScroll(AbsListView listView, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
              
              // 最下部までスクロールした場合新しい分のアイテムを取得
              if(totalItemCount == firstVisibleItem + visibleItemCount && !reachedEnd && firstVisibleItem != 0) {
                  
                  // The window moves only when no request is pending. With 32 items loaded,
                  // firstVisibleItem 24 and 8 visible, 32 equals 24 + 8, so the next page asks for
                  // 33 to 64. Requiring firstVisibleItem != 0 keeps a page that fits on one screen
                  // from triggering another load.
                  if (!loading) {
                      searchStart = searchEnd + 1;
                      searchEnd += searchLimit;
                      loadSearchResults();
                  }
              }
          }
      };
    }
    
    /**
     * ユーザー検索データ取得後に呼び出されるコールバックの作成.
     */
	public ApiCallback createSearchCallback() {

		return new ApiCallback() {
            @Override
            public void onProgress(Integer... progress) {}
            
            @Override
            public void onError() {
                // Failure hides the progress area and clears loading, so a later scroll can try
                // again.
                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnim);
                }
                loading = false;
            }

            @Override
            public void onStart() {
                // Setting loading here stops scroll-triggered requests until the response has
                // been handled.
                if (progressArea != null) {
                    progressArea.setAnimation(fadeInAnim);
                }
                loading = true;
            }

            @SuppressWarnings("unchecked")
            @Override
            public void onResponse(String response) {
                
                // プログレスバー（ローディングアニメ）を非表示にする
                if (progressArea != null) {
                    progressArea.setAnimation(fadeOutAnim);
                }
                
                JsonParser jsonParser = new JsonParser();
                Map<String,Object> responseMap = jsonParser.parseResponse(response);

                // 通信エラー
                if (!(Boolean) responseMap.get("connection_result")) {
                    openErrorPage();
                    return;
                }
                // The "data" sub-map of the reply holds one entry per user, keyed by integer.
                searchResults = JsonUtils.getIntKeyedSubMap(responseMap,"data");
                
                // 取得したアイテムが0の場合、終端フラグを立てる
                if (searchResults.size() == 0) {
                    // An empty page marks the end, and no more pages are requested until a new
                    // search starts.
                    reachedEnd = true;
                }
                
                // アイテムにMapから取り出したデータをセット
                for(Map.Entry<Integer, Object> entry : searchResults.entrySet()){
                    
                    UserItem listItem = new UserItem();
                    ThumbItem thumbItem = new ThumbItem();
                    
                    // Each entry fills one list item and one thumbnail item from the same sub-map,
                    // and the entry's key becomes each item's count.
                    listItem.populate(JsonUtils.getSubMapByIntKey(searchResults,entry.getKey()));
                    listItem.setLabel(apiParams.get("id"));
                    listItem.setSubtitle(apiParams.get("key"));
                    listItem.setTitle(apiParams.get("password"));
                    listItem.setCount(entry.getKey());

                    thumbItem.populate(JsonUtils.getSubMapByIntKey(searchResults,entry.getKey()));
                    thumbItem.setLabel(apiParams.get("id"));
                    thumbItem.setSubtitle(apiParams.get("key"));
                    thumbItem.setTitle(apiParams.get("password"));
                    thumbItem.setCount(entry.getKey());

                    // アイテムをアダプタに追加
                    userAdapter.add(listItem);
                    // Items are appended, so each page adds to the results already shown.
                    thumbAdapter.add(thumbItem);
                }
                
                // アダプタへの置き換えとコンテントの更新
                switchTab(currentTab);

                // switchTab has just shown the grid or list again, and these calls redraw both
                // with the appended items.
                userAdapter.notifyDataSetChanged();
                thumbAdapter.notifyDataSetChanged();

                // ロック解除
                loading = false;
            }
        };
	}
}
