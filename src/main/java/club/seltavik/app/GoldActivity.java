/*
 * Sells point packs through the billing client and reports each order to the app server. Startup
 * is a chain: the billing setup callback runs queryExistingPurchases, which hands one purchase
 * whose c() is 1 to acknowledgePurchase or else calls settlePendingPurchases; that settles one
 * stored order or, with none stored, calls loadSalesItems, then querySkuDetails and
 * assignProductIds to show the matching point icons. A tap runs onClickedPoint,
 * launchPurchaseFlow, the listener method c, acknowledgePurchase and settlePurchase, whose success
 * restarts the activity. Order rows in purchaseDb carry a status of "1", "2" or "3" that decides
 * what gets retried, and purchaseInProgress blocks a second launch.
 */
package club.seltavik.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import club.seltavik.app.network.ApiCallback;
import club.seltavik.app.network.ApiRequestTask;
import club.seltavik.app.network.BillingDbHelper;
import club.seltavik.app.network.Encryptor;
import club.seltavik.app.network.ErrorHandler;
import club.seltavik.app.network.JsonParser;
import club.seltavik.app.network.JsonUtils;

import com.adjust.sdk.Adjust;
import com.adjust.sdk.AdjustEvent;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.b_2;
import com.android.billingclient.api.d_2;
import com.android.billingclient.api.e_2;
import com.android.billingclient.api.f;
import com.android.billingclient.api.g;
import com.android.billingclient.api.h;
import com.android.billingclient.api.i;
import com.android.billingclient.api.j;
import com.android.billingclient.api.k;
import com.android.billingclient.api.l;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class GoldActivity extends BaseActivity implements j {

    /**
     * Built in onCreate. restartAfterPurchase and reloadActivity call its b() and then set it to
     * null, so code reached after either of them must not use it.
     */
    private b_2 billingClient;
    /**
     * Each productNId field stays null until assignProductIds finds that point value both among
     * the server products and in the returned SkuDetails; a null field keeps its icon hidden and
     * makes its tap end in the no-item dialog.
     */
    String product50Id;
    String product105Id;
    String product160Id;
    String product220Id;
    String product340Id;
    String product580Id;
    String product1180Id;
    String product2550Id;
    /**
     * Set from the data object of the sales item response, keyed by integer; each value is read
     * for its product_id and point strings.
     */
    Map<Integer, Object> productData;
    /**
     * Filled only by the querySkuDetails callback when it gets code 0 with a list; until then it
     * is null, which makes findSkuDetails show the no-item dialog.
     */
    List<SkuDetails> skuDetailsList;
    /**
     * Local order store: rows are written with status "1" once the listener of acknowledgePurchase
     * gets code 0, and settlePurchase later moves them to "2" or "3".
     */
    BillingDbHelper purchaseDb;
    ImageView point50Icon;
    ImageView point105Icon;
    ImageView point160Icon;
    ImageView point220Icon;
    ImageView point340Icon;
    ImageView point580Icon;
    ImageView point1180Icon;
    ImageView point2550Icon;
    TextView purchasedText;
    TextView canceledText;
    TextView refundedText;
    TextView itemUnavailableText;
    List<String> productIds = new ArrayList<>();

    // テストの場合はこれをtrueに設定します
    boolean testMode = false;

    /**
     * Set by launchPurchaseFlow and cleared only in handleBillingResult; a successful purchase
     * ends in a restart, and the new instance starts with the flag false.
     */
    public boolean purchaseInProgress = false;

    /**
     * Reveals the completion layout, which onClickPointRoot hides again; onCreate calls this when
     * the buy_completed extra is 1.
     */
    public void showPurchaseCompleted() {

        LinearLayout layout = findViewById(R.id.layout_root_include_point_comp);
        if (layout != null) {
            layout.setVisibility(View.VISIBLE);
        }

        if (point50Icon != null) {
            point50Icon.setVisibility(View.GONE);
        }

    }

    /**
     * Starts a purchase for one product id, at most one at a time.
     */
    public void launchPurchaseFlow(String productId) {

        if (purchaseInProgress) {
            return;
        }

        purchaseInProgress = true;

        // 商品データの存在を確認します
        SkuDetails skuDetails = findSkuDetails(productId);
        // The matched SkuDetails goes into e_2 params for billingClient.c; a code other than 0
        // from its b() goes to handleBillingResult, and 0 leads to nothing more here. When nothing
        // matched, findSkuDetails has already shown the no-item dialog.
        if (skuDetails != null) {
            e_2.a_2 paramBuilder = e_2.b();
            paramBuilder.b(skuDetails);
            final e_2 params = paramBuilder.a();
            f responseCode = billingClient.c(this, params);
            if (responseCode.b() != 0) {
                handleBillingResult(responseCode.b());
            }
        }

    }

    /**
     * This class is passed to builder.c in onCreate as the j implementation. Code 0 with a
     * non-null list sends every purchase to acknowledgePurchase; any other code, or 0 with a null
     * list, goes to handleBillingResult, where 0 only clears the flag and the status text.
     */
    @Override
    public void c(f responseCode, List<Purchase> purchases) {

        int result = responseCode.b();

        if (result == 0 && purchases != null) {
            for (Purchase purchase : purchases) {
                acknowledgePurchase(purchase);
            }
        } else {
            handleBillingResult(result);
        }

    }

    /**
     * Relaunches this activity with buy_completed set to 1 so the new instance shows the
     * completion layout; billingClient is released and nulled before finish so this instance stops
     * using it.
     */
    public void restartAfterPurchase() {

        Intent intent = new Intent(this, GoldActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("buy_completed", 1);
        startActivity(intent);

        if (billingClient != null) {
            billingClient.b();
            billingClient = null;
        }

        finish();

    }

    // 決済を待っている処理をチェックします
    public void settlePendingPurchases() {

        // 未決済のものを取得します
        ArrayList<HashMap<String, String>> result = purchaseDb.getRecordsByStatus("1");
        // Rows in status "1" (stored, but no server response was handled) and "3" (the first
        // report failed) are both candidates for another report.
        ArrayList<HashMap<String, String>> result2 = purchaseDb.getRecordsByStatus("3");

        result.addAll(result2);

        // With nothing to retry, the flow moves on to loading the product list.
        if (result.size() == 0 || result.size() <= 0) {
            loadSalesItems();
            return;
        }

        for (int i = 0; i < result.size(); i++) {

            HashMap<String, String> purchaseData = result.get(i);
            String orderId = purchaseData.get("orderId");
            String productId = purchaseData.get("sku");
            String token = purchaseData.get("token");
            // Only the first record is sent per pass, with System.nanoTime() as order_time; any
            // further rows wait for the pass run by the instance that a successful settlement
            // restarts. loadSalesItems is not called on this path.
            settlePurchase(productId, orderId, System.nanoTime(), true);
            break;

        }

    }

    /**
     * Always clears purchaseInProgress and the text_view_purchase text first. Codes -2, 2 and 3
     * open dialogs, and -2 also writes FEATURE_NOT_SUPPORTED; -1, 5, 6, 1 and 4 go to methods with
     * empty bodies; any other code, such as 0, does nothing more.
     */
    public void handleBillingResult(int result) {

        purchaseInProgress = false;
        TextView textView = findViewById(R.id.text_view_purchase);
        textView.setText("");

        // 課金ライブラリのレスポンスコードで分岐します
        switch (result) {

            case -2:
                showFeatureNotSupported();
                textView.setText("FEATURE_NOT_SUPPORTED");
                break;
            case -1:
            case 5:
            case 6:
                onBillingUnavailable();
                break;
            case 1:
            case 4:
                onUserCanceled();
                break;
            case 2:
            case 3:
                showItemUnavailable();
                break;

        }

    }

    /**
     * Compares every productData entry with every returned SkuDetails by product_id against
     * details.b(); on a match the entry's point string picks the field to fill. Example: an entry
     * with point "160" whose product_id equals some details.b() sets product160Id, while a point
     * such as "75" hits no case and is ignored, and an entry with no match leaves its field null.
     */
    public void assignProductIds(List<SkuDetails> skuDetailsList) {

        Iterator it = productData.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            Map<String, Object> productInfo = JsonUtils.getSubMapByIntKey(productData, (Integer) pair.getKey());

            Iterator it2 = skuDetailsList.iterator();

            while (it2.hasNext()) {

                SkuDetails details = (SkuDetails) it2.next();
                String productId = details.b();

                if (productInfo.get("product_id").equals(productId)) {

                    String point = (String) productInfo.get("point");

                    switch (point) {

                        case "50":
                            product50Id = (String) productInfo.get("product_id");
                            break;
                        case "105":
                            product105Id = (String) productInfo.get("product_id");
                            break;
                        case "160":
                            product160Id = (String) productInfo.get("product_id");
                            break;
                        case "220":
                            product220Id = (String) productInfo.get("product_id");
                            break;
                        case "340":
                            product340Id = (String) productInfo.get("product_id");
                            break;
                        case "580":
                            product580Id = (String) productInfo.get("product_id");
                            break;
                        case "1180":
                            product1180Id = (String) productInfo.get("product_id");
                            break;
                        case "2550":
                            product2550Id = (String) productInfo.get("product_id");
                            break;

                    }

                }

            }

        }

        final Activity activity = this;

        // The icon updates are posted with runOnUiThread, so they run on the UI thread whatever
        // thread calls this method; only icons whose id field is non-null are shown, and the rest
        // keep the GONE set in onCreate.
        new Thread(new Runnable() {
            public void run() {
                activity.runOnUiThread(new Runnable() {
                    public void run() {
                        if (product50Id != null) {
                            point50Icon.setVisibility(View.VISIBLE);
                        }
                        if (product105Id != null) {
                            point105Icon.setVisibility(View.VISIBLE);
                        }
                        if (product160Id != null) {
                            point160Icon.setVisibility(View.VISIBLE);
                        }
                        if (product220Id != null) {
                            point220Icon.setVisibility(View.VISIBLE);
                        }
                        if (product340Id != null) {
                            point340Icon.setVisibility(View.VISIBLE);
                        }
                        if (product580Id != null) {
                            point580Icon.setVisibility(View.VISIBLE);
                        }
                        if (product1180Id != null) {
                            point1180Icon.setVisibility(View.VISIBLE);
                        }
                        if (product2550Id != null) {
                            point2550Icon.setVisibility(View.VISIBLE);
                        }
                    }
                });
            }
        }).start();

    }

    /**
     * Linear search by details.b(); if several entries match, the last one wins. A null list or no
     * match shows the no-item dialog and returns null, which launchPurchaseFlow checks for.
     */
    public SkuDetails findSkuDetails(String id) {

        SkuDetails productDetails = null;

        if (skuDetailsList != null) {

            Iterator it = skuDetailsList.iterator();

            while (it.hasNext()) {

                SkuDetails details = (SkuDetails) it.next();
                String productId = details.b();

                if (productId.equals(id)) {
                    productDetails = details;
                }

            }

            if (productDetails != null) {
                return productDetails;
            }

        }

        showNoItemError();
        return productDetails;

    }

    public void showNoItemError() {

        String header = getResources().getString(R.string.buy_point);
        String body = getResources().getString(R.string.buy_no_item);
        showMessageDialog(header, body);

    }

    public void showFeatureNotSupported() {

        String header = getResources().getString(R.string.buy_point);
        String body = getResources().getString(R.string.buy_no_support);
        showMessageDialog(header, body);

    }

    /**
     * Empty body, as is onUserCanceled, so the codes routed to either of them show no message.
     */
    public void onBillingUnavailable() {
    }

    public void onUserCanceled() {
    }

    public void showItemUnavailable() {

        String header = getResources().getString(R.string.buy_point);
        String body = getResources().getString(R.string.buy_unavailable);
        showMessageDialog(header, body);

    }

    /**
     * Called from the b() method of the setup listener in onCreate; puts the buy_stop text into
     * text_view_purchase.
     */
    public void showPurchaseStopped() {

        TextView textView = findViewById(R.id.text_view_purchase);
        textView.setText(getResources().getString(R.string.buy_stop));

    }

    /**
     * Sends one query to billingClient.f with the product_id of each productData entry, plus four
     * fixed test ids when testMode is on, and type "inapp". productData must be set first, which
     * loadSalesItems does just before calling this.
     */
    public void querySkuDetails() {

        Iterator it = productData.entrySet().iterator();

        while (it.hasNext()) {

            Map.Entry pair = (Map.Entry) it.next();
            Map<String, Object> productInfo = JsonUtils.getSubMapByIntKey(productData, (Integer) pair.getKey());
            String productId = (String) productInfo.get("product_id");
            productIds.add(productId);

        }

        if (testMode) {
            productIds.add("android.test.purchased");
            productIds.add("android.test.canceled");
            productIds.add("android.test.refunded");
            productIds.add("android.test.item_unavailable");
        }

        final k.a_2 paramStringBuilder = k.c();
        paramStringBuilder.b(productIds);
        paramStringBuilder.c("inapp");
        k params = paramStringBuilder.a();

        billingClient.f(params, new l() {
            @Override
            public void a(f responseCode, List<SkuDetails> skuDetailsList) {

                int result = responseCode.b();
                responseCode.a();

                switch (result) {

                    // Code 0 with a list stores it for findSkuDetails and fills the product id
                    // fields. This switch sends 2 and 3 to onBillingUnavailable, while
                    // handleBillingResult shows the item dialog for them.
                    case 0:

                        productIds.size();

                        if (skuDetailsList == null) {
                            // 購入可能なアイテムが見つかりませんでした
                            showNoItemError();
                        } else {
                            GoldActivity.this.skuDetailsList = skuDetailsList;
                            assignProductIds(skuDetailsList);
                        }
                        break;

                    case -1:
                    case 2:
                    case 3:
                    case 4:
                    case 5:
                    case 6:
                        onBillingUnavailable();
                        break;
                    case 1:
                        onUserCanceled();
                        break;
                    case -2:
                        showFeatureNotSupported();
                        break;

                }

            }
        });

    }

    // 決済完了時の処理
    public void settlePurchase(String productId, String orderId, long timeStamp, boolean isPurchase) {

        // Reports one order to the settlement API; success restarts the activity, failure opens
        // the error activity.
        ApiRequestTask apiTask = new ApiRequestTask(getApplicationContext());
        apiTask.setMethod("POST");

        Map<String, String> apiData = getAuthParams();
        String apiKey = apiParams.get("key");
        // product_id and order_id are encrypted with the key from apiParams. order_time is sent as
        // given, so it is purchase.d() when called from acknowledgePurchase and System.nanoTime()
        // when called from settlePendingPurchases.
        apiData.put("product_id", Encryptor.encrypt(apiKey, productId));
        apiData.put("order_id", Encryptor.encrypt(apiKey, orderId));
        apiData.put("order_time", String.valueOf(timeStamp));
        apiTask.setParams(apiData);
        apiTask.setPath("/app/api_settlement.php");

        apiTask.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onResponse(String responseBody) {

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> map = jsonParser.parseResponse(responseBody);

                // testMode counts as success without reading connection_result. On success the row
                // moves to status "2", so settlePendingPurchases never picks it up again.
                if (testMode || (boolean) map.get("connection_result")) {

                    String price = "";
                    Map<String, String> responseMap = JsonUtils.getStringSubMap(map, "data");

                    // 未決済用DBの状態を更新する
                    purchaseDb.updateBillingStatus(orderId, "2");

                    // Adjustログ
                    // 実際の購入成功時のみ計測

                    if (responseMap.containsKey("point")) {
                        // price is filled only when the data map has a point key; the Adjust
                        // revenue is parsed from it as an integer and sent with JPY as the
                        // currency.
                        price += responseMap.get("price");
                    }

                    if (!testMode) {

                        AdjustEvent adjustEvent = new AdjustEvent("ADJUST_EVENT_TOKEN");
                        adjustEvent.setRevenue(Integer.valueOf(price), "JPY");
                        Adjust.appWillOpenUrl(getIntent().getData());
                        Adjust.trackEvent(adjustEvent);

                    }

                    // Runs only on success; on failure the billing client is kept and the error
                    // activity opens.
                    restartAfterPurchase();

                } else {

                    // 未決済用DBの状態を更新する
                    if (isPurchase) {
                        // Failure trace: a first report from acknowledgePurchase has isPurchase
                        // false and sets "3", so the next settlePendingPurchases retries it with
                        // isPurchase true; if that retry also fails, "2" is set and the order is
                        // not retried again.
                        purchaseDb.updateBillingStatus(orderId, "2");
                    } else {
                        purchaseDb.updateBillingStatus(orderId, "3");
                    }

                    ErrorHandler errorHandler = new ErrorHandler(getApplicationContext());
                    errorHandler.startErrorActivity(map);

                }

            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });

        apiTask.start();

    }

    /**
     * Acts only when purchase.c() is 1; other values are skipped with no message. The g params
     * carry purchase.e(), and the same value is saved in the order record.
     */
    public void acknowledgePurchase(final Purchase purchase) {

        if (purchase.c() == 1) {


            g.a_2 paramBuilder = g.b();
            paramBuilder.b(purchase.e());
            g params = paramBuilder.a();

            final h consumeListener = new h() {
                @Override
                public void a(f responseCode, String purchaseToken) {

                    int result = responseCode.b();

                    // On code 0 the order is stored with status "1" before the server call, so if
                    // the report never gets a response (onError does nothing),
                    // settlePendingPurchases finds the order on the next start. Any other code
                    // goes to handleBillingResult.
                    if (responseCode.b() == 0) {

                        // IDをDBに保存
                        purchaseDb.saveBillingRecord(purchase.g().get(0), purchase.a(), purchase.e(), "1");

                        // サーバ側に購入完了を通知します
                        settlePurchase(purchase.g().get(0), purchase.a(), purchase.d(), false);

                    } else {
                        handleBillingResult(result);
                    }

                }
            };

            // Whether the order is stored and reported depends only on the code consumeListener
            // receives.
            billingClient.a(params, consumeListener);

        }

    }

    public void onClickHeadRefresh(View view) {
        reloadActivity();
    }

    /**
     * Hides the completion layout shown after a purchase.
     */
    public void onClickPointRoot(View view) {

        LinearLayout layout = findViewById(R.id.layout_root_include_point_comp);
        if (layout != null) {
            layout.setVisibility(View.GONE);
        }

    }

    /**
     * Point views use the ids set by assignProductIds, the four test views use fixed test ids, and
     * any other view returns without launching.
     */
    public void onClickedPoint(View view) {

        String productId = "";

        switch (view.getId()) {

            case R.id.point_50:
                productId = product50Id;
                break;
            case R.id.point_105:
                productId = product105Id;
                break;
            case R.id.point_160:
                productId = product160Id;
                break;
            case R.id.point_220:
                productId = product220Id;
                break;
            case R.id.point_340:
                productId = product340Id;
                break;
            case R.id.point_580:
                productId = product580Id;
                break;
            case R.id.point_1180:
                productId = product1180Id;
                break;
            case R.id.point_2550:
                productId = product2550Id;
                break;
            case R.id.purchased:
                productId = "android.test.purchased";
                break;
            case R.id.canceled:
                productId = "android.test.canceled";
                break;
            case R.id.refunded:
                productId = "android.test.refunded";
                break;
            case R.id.item_unavailable:
                productId = "android.test.item_unavailable";
                break;
            default:
                return;

        }

        // A point id that is still null because no SkuDetails matched reaches findSkuDetails,
        // which shows the no-item dialog.
        launchPurchaseFlow(productId);

    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gold);

        super.initParams();
        super.initNavigation(true, "GoldActivity");

        Intent intent = getIntent();
        // Only restartAfterPurchase sets buy_completed to 1; the default 0 covers every other
        // launch, including reloadActivity.
        Integer purchaseCompleted = intent.getIntExtra("buy_completed", 0);

        // Runs before the icon fields are looked up, so on a new instance point50Icon is still
        // null and only the completion layout changes.
        if (purchaseCompleted == 1) {
            showPurchaseCompleted();
        }

        point50Icon = findViewById(R.id.point_50);
        point105Icon = findViewById(R.id.point_105);
        point160Icon = findViewById(R.id.point_160);
        point220Icon = findViewById(R.id.point_220);
        point340Icon = findViewById(R.id.point_340);
        point580Icon = findViewById(R.id.point_580);
        point1180Icon = findViewById(R.id.point_1180);
        point2550Icon = findViewById(R.id.point_2550);

        // All point icons start hidden; assignProductIds later shows only the ones matched to a
        // product.
        point50Icon.setVisibility(View.GONE);
        point105Icon.setVisibility(View.GONE);
        point160Icon.setVisibility(View.GONE);
        point220Icon.setVisibility(View.GONE);
        point340Icon.setVisibility(View.GONE);
        point580Icon.setVisibility(View.GONE);
        point1180Icon.setVisibility(View.GONE);
        point2550Icon.setVisibility(View.GONE);

        // テスト用アイテム
        purchasedText = findViewById(R.id.purchased);
        canceledText = findViewById(R.id.canceled);
        refundedText = findViewById(R.id.refunded);
        itemUnavailableText = findViewById(R.id.item_unavailable);

        // The four test views change here only when testMode is on; otherwise they keep the
        // visibility set in the layout.
        if (testMode) {
            purchasedText.setVisibility(View.VISIBLE);
            canceledText.setVisibility(View.VISIBLE);
            refundedText.setVisibility(View.VISIBLE);
            itemUnavailableText.setVisibility(View.VISIBLE);
        }

        // 未決済用DB
        purchaseDb = new BillingDbHelper(this.getApplicationContext());

        // this is passed to builder.c as the j implementation that the c method receives purchase
        // results through. The listener given to billingClient.g runs queryExistingPurchases from
        // a() whatever the billingResult code, and shows the stop message from b().
        b_2.a_2 builder = b_2.d(this);
        builder.b();
        builder.c(this);
        billingClient = builder.a();
        billingClient.g(new d_2() {
            @Override
            public void a(f billingResult) {
                queryExistingPurchases();
            }

            @Override
            public void b() {
                showPurchaseStopped();
            }
        });

    }

    // 商品一覧APIを呼び出します
    public void loadSalesItems() {

        // Fetches the product list and the user's point balance; a successful response hands
        // productData to querySkuDetails.
        ApiRequestTask apiTask = new ApiRequestTask(getApplicationContext());
        apiTask.setMethod("POST");
        apiTask.setParams(getAuthParams());
        apiTask.setPath("/app/api_sales_item.php");

        apiTask.setCallback(new ApiCallback() {
            @Override
            public void onStart() {
            }

            @Override
            public void onError() {
            }

            @Override
            public void onResponse(String responseBody) {

                JsonParser jsonParser = new JsonParser();
                Map<String, Object> map = jsonParser.parseResponse(responseBody);
                boolean apiResult = (boolean) map.get("connection_result");

                if (apiResult) {

                    productData = JsonUtils.getIntKeyedSubMap(map, "data");
                    querySkuDetails();
                    // The balance label is the possession_gold string plus user_point plus "G";
                    // for example, a user_point of "300" ends the label with 300G.
                    String point = (String) map.get("user_point");
                    TextView possessionGold = findViewById(R.id.possession_gold);

                    if (possessionGold != null) {
                        String text = getResources().getString(R.string.possession_gold) + point + "G";
                        possessionGold.setText(text);
                    }

                } else {

                    // A false connection_result skips the product query, so every point icon stays
                    // hidden.
                    ErrorHandler errorHandler = new ErrorHandler(getApplicationContext());
                    errorHandler.startErrorActivity(map);

                }

            }

            @Override
            public void onProgress(Integer... progress) {
            }
        });

        apiTask.start();

    }

    // 未決済商品を取得します
    void queryExistingPurchases() {

        // Lists purchases of type "inapp"; the response code is read but nothing branches on it.
        billingClient.e("inapp", new i() {
            @Override
            public void a(f responseCode, List<Purchase> purchasesList) {

                responseCode.b();

                if (purchasesList != null && purchasesList.size() != 0) {

                    Iterator it = purchasesList.iterator();

                    while (it.hasNext()) {

                        Purchase purchase = (Purchase) it.next();
                        String purchaseState = "";

                        try {

                            JSONObject jsonObject = new JSONObject(purchase.b());
                            purchaseState = jsonObject.getString("purchaseState");

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // The first purchase whose c() is 1 goes to acknowledgePurchase and the
                        // callback returns, skipping settlePendingPurchases and the product load;
                        // those run in the instance that a successful settlement restarts.
                        if (purchase.c() == 1) {
                            acknowledgePurchase(purchase);
                            return;
                        }

                    }

                }

                // Reached when the list is null or empty, or when no purchase in it has c() equal
                // to 1.
                settlePendingPurchases();

            }
        });

    }

    /**
     * Restarts the activity without the buy_completed extra, so the new instance reruns the whole
     * startup chain and keeps the completion layout hidden; billingClient is released first, as in
     * restartAfterPurchase.
     */
    public void reloadActivity() {

        Intent intent = new Intent(this, GoldActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);

        if (billingClient != null) {
            billingClient.b();
            billingClient = null;
        }

        finish();

    }

}
