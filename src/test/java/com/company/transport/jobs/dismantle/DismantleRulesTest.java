/*
 * Checks rules behind the split and waybill screens end to end: unsubscribing an order, capping a
 * split at the trains left, rating a waybill once, and saving an edited split with its assignee.
 * Each test builds two orders through SplitTest and drives the app's activities by taps and form
 * input. It then checks both the rows on screen and the backend's recorded requests and stored
 * tables. The worked counts below start from an order of 4 trains.
 */
package com.company.transport.jobs.dismantle;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.company.core.component.FormLabel;
import com.company.transport.R;
import com.company.transport.carry.CarryActivity;
import com.company.transport.dismantle.DismantleActivity;
import com.company.transport.dismantle.DismantleListActivity;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** The rules the split and waybill jobs rest on: unsubscribing, the remaining-trains cap, rating once. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class DismantleRulesTest {

    /**
     * Runs before every test, ahead of any activity the test builds.
     */
    @Before
    public void session() throws Exception {
        Orders.freshViewModels();
    }

    @Test
    public void unsubscribeFromInventoryGivesTheTrainsBackAndDropsTheRow() throws Exception {
        JsonObject[] o = SplitTest.twoOrders("13900091001", "13900091002");
        DismantleListActivity list = SplitTest.open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // Cancelling a row asks for confirmation in a dialog; confirm_button sends the
        // unsubscribe.
        tap(rv.getChildAt(0).findViewById(R.id.tv_cancle));
        tap(find(R.id.confirm_button));
        // One row stays, still showing 4车. The recorded unsubscribe request carried the second
        // order's product serial number.
        assertTrue(Orders.until(() -> rv.getChildCount() == 1));
        assertTrue(texts(rv.getChildAt(0)).contains("4车"));
        String product = o[1].get("productSerialNumber").getAsString();
        assertTrue(server().requests().stream().anyMatch(r -> r.path().endsWith("/contracts/unsubscribe") && r.query().contains("serialNumber=" + product)));
        // Afterwards the store holds 2 remaining trains for that product, and that order's status
        // is back to UNSOLD.
        JsonObject p = server().store().products.find("serialNumber", product);
        assertEquals(2, p.get("remainTrainNum").getAsInt());
        assertEquals("UNSOLD", server().store().orders.find("serialNumber", o[1].get("serialNumber").getAsString()).get("orderStatusCode").getAsString());
    }

    @Test
    public void splitsAreCappedAtTheTrainsLeft() throws Exception {
        JsonObject[] o = SplitTest.twoOrders("13900091101", "13900091102");
        String token = Orders.login("13900091102");
        String product = o[0].get("productSerialNumber").getAsString(), key = o[0].get("psn").getAsString();
        // Splitting 3 of 4 trains leaves 1, so the split of 2 below exceeds it.
        Orders.split(token, product, key, 3);
        // fail throws an AssertionError, which this catch also takes. Its message lacks the
        // refusal text, though, so the contains check still fails the test when the split goes
        // through.
        try {
            Orders.split(token, product, key, 2);
            fail("a split over the trains left is refused");
        } catch (AssertionError refused) {
            assertTrue(refused.getMessage(), refused.getMessage().contains("拆分车次不能超过剩余车次（1车）"));
        }
        DismantleListActivity list = SplitTest.open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        View row = texts(rv.getChildAt(0)).contains("已拆分") ? rv.getChildAt(0) : rv.getChildAt(1);
        assertTrue(texts(row).contains("1车"));
        // tv_split opens the split form, whose bespoke-cash item shows the 1 train left once its
        // data arrives.
        tap(row.findViewById(R.id.tv_split));
        DismantleActivity form = next(DismantleActivity.class);
        assertTrue(settle(() -> texts(form.findViewById(R.id.item_bespokeCash)).contains("1车")));
        ((FormLabel) form.findViewById(R.id.item_trainNumber)).getEditText().setText("2");
        // Typing 2 starts work in the form's view model. Once that work ends, the field shows its
        // range error and submit is not clickable.
        assertTrue(settle(() -> answered(form.getViewModel())));
        assertTrue(texts(form.findViewById(R.id.item_trainNumber)).contains("邀约车次必须小于剩余车次并且大于0"));
        assertFalse(form.findViewById(R.id.bn_submit).isClickable());
    }

    @Test
    public void cancellingTheRatingGivesFiveStarsAndARatingIsTakenOnce() throws Exception {
        JsonObject[] o = SplitTest.twoOrders("13900091201", "13900091202");
        String sn = o[0].get("serialNumber").getAsString();
        // Two waybills of the first order go straight into the store. TD_121 is complete with a
        // shipping time; TD_122 is open with an empty one.
        for (int i = 1; i <= 2; i++) {
            JsonObject w = new JsonObject();
            w.addProperty("executeDriverSn", "TD_12" + i);
            w.addProperty("originSn", sn);
            w.addProperty("executeDriver", "司机" + i);
            w.addProperty("mobile", "1370000120" + i);
            w.addProperty("plateNumber", "京B1200" + i);
            w.addProperty("realNumber", 25);
            w.addProperty("realAmount", 25);
            w.addProperty("expectedShippingTime", "2026-12-23 08:00:00");
            w.addProperty("shippingTime", i == 1 ? "2026-12-23 09:00:00" : "");
            w.addProperty("isComplete", i == 1 ? 1 : 0);
            server().store().table("waybills").add(w);
        }
        CarryActivity list = SplitTest.open(CarryActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // Rows are matched by waybill number. The open one shows 未完成 and hides its rating button.
        View done = texts(rv.getChildAt(0)).contains("TD_121") ? rv.getChildAt(0) : rv.getChildAt(1);
        View open = done == rv.getChildAt(0) ? rv.getChildAt(1) : rv.getChildAt(0);
        assertTrue(texts(open).contains("未完成"));
        assertNotEquals(View.VISIBLE, open.findViewById(R.id.bn_appraise).getVisibility());
        // Cancelling the rating dialog still sends a rating. The store gets score 5 with empty
        // content.
        tap(done.findViewById(R.id.bn_appraise));
        tap(find(R.id.cancel_button));
        JsonObject w = server().store().table("waybills").find("executeDriverSn", "TD_121");
        assertTrue(Orders.until(() -> w.has("score") && rated(rv, "TD_121")));   // stored, and its reply marks the row
        assertEquals(5, w.get("score").getAsInt());
        assertEquals("", w.get("content").getAsString());
        // A second rating of TD_121, posted directly as the second user, is refused with 该运单已评价.
        JsonObject again = Orders.call(Orders.login("13900091202"), "POST", "/product/compApp/v1/contracts/product/comment",
                "{\"serialNumber\":\"TD_121\",\"score\":3,\"content\":\"\"}");
        assertEquals("该运单已评价", again.getAsJsonObject("success").get("message").getAsString());
        // findFirst takes the app's request, which the wait above put ahead of the direct post;
        // its body carries score 5.
        Backend.Recorded rate = server().requests().stream().filter(r -> r.path().endsWith("/comment") && r.body().contains("TD_121")).findFirst().get();
        assertTrue(rate.body(), rate.body().contains("\"score\":5"));
    }

    /** The list's row of the waybill shows it rated. */
    private static boolean rated(RecyclerView rv, String waybill) {
        for (int i = 0; i < rv.getChildCount(); i++)
            if (texts(rv.getChildAt(i)).contains(waybill)) return rv.getChildAt(i).findViewById(R.id.bn_hasAppraise).getVisibility() == View.VISIBLE;
        return false;
    }

    @Test
    public void anAssignedSplitEditedFromManageSavesWithItsLoadedAssignee() throws Exception {
        JsonObject[] o = SplitTest.twoOrders("13900091301", "13900091302");
        String token = Orders.login("13900091302");
        String product = o[0].get("productSerialNumber").getAsString(), key = o[0].get("psn").getAsString();
        JsonObject assign = com.google.gson.JsonParser.parseString("{\"agentType\":1,\"agentIds\":[77],\"names\":[\"周七\"],"
                + "\"agentName\":1,\"relation\":1,\"type\":1,\"wayType\":\"2\"}").getAsJsonObject();
        // The split is made with a fixed assignee, agentType 1 and id 77, through the contract
        // endpoint with operationType=1.
        Orders.split(token, product, key, 1, assign, "/product/compApp/v1/contract?operationType=1");
        // The split's own serial number: the first product whose psn matches, in the order newest
        // returns them.
        String split = server().store().products.newest(p -> key.equals(p.get("psn").getAsString())).get(0).get("serialNumber").getAsString();
        android.content.Intent edit = new android.content.Intent(org.robolectric.RuntimeEnvironment.getApplication(), DismantleActivity.class)
                .putExtra("isEdit", true).putExtra("from", "manage").putExtra("serialNumber", split).putExtra("psn", key).putExtra("issueWay", 3);
        // Opened as an edit from manage with issueWay 3, the form reloads the split; 固定指派 shows
        // once its assignee is loaded.
        DismantleActivity form = org.robolectric.Robolectric.buildActivity(DismantleActivity.class, edit).setup().get();
        assertTrue(settle(() -> texts(form.findViewById(R.id.item_issueWay)).contains("固定指派")));
        // asked by the split's number alone (no psn for issueWay 3): the trains its order has left, 4 − 1
        Backend.Recorded asked = server().requests().stream().filter(r -> r.path().equals("/product/compApp/v1/contract/detail")).reduce((a, b) -> b).get();
        assertTrue(asked.query(), asked.query().contains("serialNumber=" + split) && asked.query().endsWith("psn="));
        assertTrue(texts(form.findViewById(R.id.item_bespokeCash)).toString(), texts(form.findViewById(R.id.item_bespokeCash)).contains("3车"));
        assertTrue(settle(() -> answered(form.getViewModel())));   // the fees the refilled form asked for
        // Saving must toast 保存成功. The last contract request body still carries agentIds [77] and
        // the split's number, so the loaded assignee is kept.
        tap(form.findViewById(R.id.bn_save));
        assertTrue(settle(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        Backend.Recorded saved = server().requests().stream().filter(r -> r.path().equals("/product/compApp/v1/contract")).reduce((a, b) -> b).get();
        assertTrue(saved.body(), saved.body().contains("\"agentIds\":[77]") && saved.body().contains(split));
    }
}
