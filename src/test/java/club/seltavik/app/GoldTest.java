/*
 * Checks GoldActivity together with BillingDbHelper, the local table of orders. A purchase is
 * passed in through deliverPurchase on b_2.latest(), and the tests then read the member's gold on
 * the server object and each order's status in the table. Going by these tests, status 2 marks a
 * settled order and status 3 one still waiting to be settled.
 */
package club.seltavik.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import club.seltavik.app.network.BillingDbHelper;
import club.seltavik.standin.StandInApi;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.b_2;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Gold purchase: the items and balance, the purchase flow, settling a bought or pending order. */
@RunWith(RobolectricTestRunner.class)
public class GoldTest extends Screens {

    @Test
    public void itemsShowWithTheBalanceAndTheFlowEndsUnpaid() {
        StandInApi.Member member = signIn("はなこ", 2);
        GoldActivity gold = launch(GoldActivity.class);
        assertEquals("所持ゴールド：" + StandInApi.START_GOLD + "G", text(gold, R.id.possession_gold));
        for (int id : new int[]{R.id.point_50, R.id.point_105, R.id.point_580, R.id.point_2550}) {
            assertTrue(shown(gold, id));
        }
        click(gold, R.id.point_105);
        // Clicking an item with nothing delivered leaves no purchase in progress and starts no
        // screen; it neither pays gold nor settles a record.
        assertFalse(gold.purchaseInProgress);
        assertNull(shadowOf(app).getNextStartedActivity());
        assertEquals(StandInApi.START_GOLD, member.gold);
        assertEquals(0, new BillingDbHelper(app).getRecordsByStatus("2").size());
    }

    @Test
    public void aDeliveredPurchaseIsConsumedKeptSettledAndShownCompleted() {
        StandInApi.Member member = signIn("はなこ", 2);
        launch(GoldActivity.class);
        // A purchase of the 105 gold product; settling it adds 105 gold, stores status 2 and
        // reopens GoldActivity with the completed panel.
        b_2.latest().deliverPurchase(new Purchase("{\"orderId\":\"GPA.1\",\"productId\":"
                + "\"club.seltavik.app.gold105\",\"purchaseTime\":123,\"purchaseState\":1,\"purchaseToken\":\"tok\"}"));
        settle();
        GoldActivity done = follow(GoldActivity.class);
        assertTrue(shown(done, R.id.layout_root_include_point_comp));
        assertEquals(StandInApi.START_GOLD + 105, member.gold);
        assertEquals("2", new BillingDbHelper(app).getBillingRecord("GPA.1").get("status"));
        assertEquals("所持ゴールド：" + member.gold + "G", text(done, R.id.possession_gold));
    }

    @Test
    public void aPendingOrderIsSettledAtTheNextOpening() {
        StandInApi.Member member = signIn("はなこ", 2);
        // An order saved with status 3 before the screen opens is settled when it opens, which
        // adds the 50 gold.
        new BillingDbHelper(app).saveBillingRecord("club.seltavik.app.gold50", "GPA.7", "tok7", "3");
        launch(GoldActivity.class);
        GoldActivity done = follow(GoldActivity.class);
        assertTrue(shown(done, R.id.layout_root_include_point_comp));
        assertEquals(StandInApi.START_GOLD + 50, member.gold);
        assertEquals("2", new BillingDbHelper(app).getBillingRecord("GPA.7").get("status"));
    }

    @Test
    public void aRefusedSettlementLeavesTheOrderPendingOnTheErrorPage() {
        StandInApi.Member member = signIn("はなこ", 2);
        launch(GoldActivity.class);
        // The server refuses to settle this product, so the error screen opens, the order stays at
        // 3 and no gold is paid.
        b_2.latest().deliverPurchase(new Purchase("{\"orderId\":\"GPA.2\",\"productId\":"
                + "\"club.seltavik.app.gold999\",\"purchaseTime\":123,\"purchaseState\":1,\"purchaseToken\":\"t2\"}"));
        settle();
        follow(ErrorActivity.class);
        assertEquals("3", new BillingDbHelper(app).getBillingRecord("GPA.2").get("status"));
        assertEquals(StandInApi.START_GOLD, member.gold);
    }

    @Test
    public void billingRecordsKeepOneRowPerOrderAndMoveBetweenStatuses() {
        BillingDbHelper db = new BillingDbHelper(app);
        // A second save under the same order id is ignored: one row remains, with the first sku
        // and status 1.
        db.saveBillingRecord("club.seltavik.app.gold50", "GPA.5", "tok", "1");
        db.saveBillingRecord("club.seltavik.app.gold105", "GPA.5", "tok2", "3");
        assertEquals(1, db.getRecordsByStatus("1").size());
        assertEquals(0, db.getRecordsByStatus("3").size());
        assertEquals("club.seltavik.app.gold50", db.getBillingRecord("GPA.5").get("sku"));
        // updateBillingStatus moves the row from status 1 to 2.
        db.updateBillingStatus("GPA.5", "2");
        assertEquals(0, db.getRecordsByStatus("1").size());
        assertEquals("GPA.5", ((java.util.Map<?, ?>) db.getRecordsByStatus("2").get(0)).get("orderId"));
        // getBillingRecord returns a map even for an order id it does not hold.
        assertEquals("", db.getBillingRecord("GPA.none").get("status"));
    }
}
