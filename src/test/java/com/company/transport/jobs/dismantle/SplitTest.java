/*
 * Robolectric tests of the split inventory, the split form and its preview, run against the test
 * backend. twoOrders signs in an owner who publishes a 4-train source and a 2-train source, then
 * signs in a taker who takes both, and leaves the taker's session for the screens; PickupCarryTest
 * reuses it for its own seed data. splitForm opens the inventory, enters the split form from the
 * first row and fills it the way a user would. e2 and e4 then save or submit the form and check
 * the resulting TP_CONTINUE product in the store through splitOf.
 */
package com.company.transport.jobs.dismantle;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.company.transport.R;
import com.company.transport.dismantle.DismantleListActivity;
import com.company.transport.entity.LoginData;
import com.google.gson.JsonObject;
import java.util.List;
import com.company.core.component.FormLabel;
import com.company.transport.adapter.AssignDriverAdapter;
import com.company.transport.certification.SuccessActivity;
import com.company.transport.dismantle.AssignActivity;
import com.company.transport.dismantle.DismantleActivity;
import com.company.transport.dismantle.DismantlePreviewActivity;
import com.company.transport.dismantle.UnDismantleListActivity;
import static org.robolectric.Shadows.shadowOf;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** E1, E2, E4: the splittable inventory, the split form and its preview. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SplitTest {

    @Before
    public void session() throws Exception {
        // Clears the cached view models before each test, so no earlier test's session leaks into
        // this one.
        Orders.freshViewModels();
    }


    /** A company that has taken two orders of another's sources; the taker is left signed in. */
    static JsonObject[] twoOrders(String owner, String taker) throws Exception {
        // The owner signs in and publishes first. The taker signs in last, so the taker's session
        // is the one the opened screens use.
        LoginData o = signIn(owner, "甲货主物流有限公司", true);
        String p1 = Orders.publish(o.getToken(), 4, 100, "朝阳区");
        String p2 = Orders.publish(o.getToken(), 2, 60, "海淀区");
        LoginData t = signIn(taker, "乙承运物流有限公司", true);
        return new JsonObject[]{Orders.take(t.getToken(), p1), Orders.take(t.getToken(), p2)};
    }

    static <T extends android.app.Activity> T open(Class<T> type) {
        // Builds and sets up the activity and returns only the instance, for tests that need no
        // lifecycle control.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void e1InventoryListsTakenOrdersWithCountdownAndNoPayDeadline() throws Exception {
        twoOrders("13900090101", "13900090102");
        DismantleListActivity list = open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // The newest order, the 2-train source to 海淀区, is listed first; the 4-train source is
        // second.
        View first = rv.getChildAt(0);
        List<String> shown = texts(first);
        assertTrue(shown.toString(), shown.contains("海淀区"));
        assertTrue(shown.toString(), shown.contains("2车"));
        assertTrue(shown.toString(), shown.contains("未拆分"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ly_times).getVisibility());
        // Before any split, the row shows the countdown to the sign deadline and hides the pay
        // deadline.
        assertTrue(texts(first.findViewById(R.id.ly_times)).get(0).startsWith("距签约时限还有"));
        assertEquals(View.GONE, first.findViewById(R.id.item_payDeadline).getVisibility());
        assertTrue(texts(rv.getChildAt(1)).contains("4车"));
        // no capacity-invite right without company type 002
        tap(first.findViewById(R.id.tv_docking));
        assertEquals("您所在企业暂无运力邀约权限", ShadowToast.getTextOfLatestToast());
    }

    /** Types into the form's field and waits for the fees it asks the server for. */
    private static void type(DismantleActivity form, int id, String text) {
        ((FormLabel) form.findViewById(id)).getEditText().setText(text);
        // Each field change asks the server for fees, so the helper waits for the view model's
        // answer before the next field is typed.
        assertTrue(settle(() -> answered(form.getViewModel())));
    }

    /** From the inventory's 剩余拆分 of the newest order (2 trains left) into the form, filled as a user fills it. */
    private static DismantleActivity splitForm(String owner, String taker, String trains, String price) throws Exception {
        // Seeds the two orders, then fills the form through the overload below.
        twoOrders(owner, taker);
        return splitForm(trains, price);
    }

    private static DismantleActivity splitForm(String trains, String price) throws Exception {
        DismantleListActivity list = open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // Row 0 is the newest order, the one with 2 trains left.
        tap(rv.getChildAt(0).findViewById(R.id.tv_split));
        DismantleActivity form = next(DismantleActivity.class);
        // 2车 in the bespoke section shows that the form has loaded that order.
        assertTrue(settle(() -> texts(form.findViewById(R.id.item_bespokeCash)).contains("2车")));
        // Saving an empty form must stop at the train count first. This tap also starts the
        // one-second tap guard, which is why e2 saves with tapAgain.
        tap(form.findViewById(R.id.bn_save));
        assertEquals("请输入邀约车次数", ShadowToast.getTextOfLatestToast());
        type(form, R.id.item_trainNumber, trains);
        type(form, R.id.item_linePrice, price);
        type(form, R.id.item_bespokeCash_2, "200");
        type(form, R.id.item_breakCash_2, "500");
        // Opens the order-deadline picker and confirms whatever value it shows.
        tap(form.findViewById(R.id.item_orderDeadline));
        tap(find(R.id.bn_confirm));
        assertTrue(settle(() -> answered(form.getViewModel())));
        return form;
    }

    /**
     * Returns the first stored product whose psn starts with TP_CONTINUE and whose owner is the
     * taker, that is, the split. It returns null when there is none, and looks up the taker's id
     * again for each product.
     */
    private static JsonObject splitOf(String taker) {
        for (JsonObject p : server().store().products.all())
            if (p.get("psn").getAsString().startsWith("TP_CONTINUE") && p.get("userId").getAsInt() == server().store().userByMobile(taker).id) return p;
        return null;
    }

    @Test
    public void e2SplitFormSavesADraftOfTheTrainsLeft() throws Exception {
        JsonObject[] orders = twoOrders("13900090201", "13900090202");
        String sign = null;                                // the sources sign by 23:00 of their day
        for (JsonObject order : orders) {
            // Rewrites each source's stored signDeadline to 23:00 of its own date. sign keeps the
            // last value written, from the second order, which is the one split.
            JsonObject issue = server().store().products.find("serialNumber", order.get("productSerialNumber").getAsString())
                    .getAsJsonArray("contractInfoVo").get(0).getAsJsonObject().getAsJsonObject("issue");
            sign = issue.get("signDeadline").getAsString().substring(0, 10) + " 23:00:00";
            issue.addProperty("signDeadline", sign);
        }
        DismantleActivity form = splitForm("1", "300");
        tapAgain(form.findViewById(R.id.bn_save));   // its first tap (the empty form) was just now
        assertTrue(settle(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(form.isFinishing());
        // The newest POST to /contract holds the saved draft, and it must carry that sign deadline
        // unchanged.
        String saved = server().requests().stream().filter(r -> r.path().equals("/product/compApp/v1/contract")).reduce((a, b) -> b).get().body();
        assertTrue(saved, saved.contains("\"signDeadline\":\"" + sign + "\""));
        JsonObject split = splitOf("13900090202");
        // A saved draft stays NEW and holds the form's values: 1 train, price 300 and bespoke cash
        // 200.
        assertEquals("NEW", split.get("orderStatusCode").getAsString());
        assertEquals(1, split.get("totalTrainNum").getAsInt());
        assertEquals(300, split.get("linePrice").getAsInt());
        assertEquals(200, split.get("bespokeCash").getAsInt());
    }

    @Test
    public void e4PreviewNeedsTheAgreementThenPublishesTheSplit() throws Exception {
        // The form is filled for 2 trains at 330.
        DismantleActivity form = splitForm("13900090401", "13900090402", "2", "330");
        tap(form.findViewById(R.id.bn_submit));
        DismantlePreviewActivity preview = next(DismantlePreviewActivity.class);
        List<String> shown = texts(preview.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("2车") && shown.contains("330") && shown.contains("我已阅读并同意《货代协议A》"));
        // Submit stays disabled until the agreement box is ticked.
        assertFalse(preview.findViewById(R.id.bn_submit).isEnabled());
        tap(preview.findViewById(R.id.ic_select));
        assertTrue(preview.findViewById(R.id.bn_submit).isEnabled());
        tap(preview.findViewById(R.id.bn_submit));
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(texts(done.getWindow().getDecorView()).contains("已提交成功，请等待审核"));
        JsonObject split = splitOf("13900090402");
        // Publishing makes the split ISSUED, as a 公开直摘 source of the 2 trains chosen.
        assertEquals("ISSUED", split.get("orderStatusCode").getAsString());
        assertEquals(2, split.get("totalTrainNum").getAsInt());
        assertEquals("公开直摘", split.get("issueWayName").getAsString());
    }

}
