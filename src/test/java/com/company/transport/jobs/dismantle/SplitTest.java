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

/** E1–E5: the splittable inventory, the split form, the assignee, the preview and the sub-orders. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class SplitTest {

    @Before
    public void session() throws Exception {
        Orders.freshViewModels();
    }


    /** A company that has taken two orders of another's sources; the taker is left signed in. */
    static JsonObject[] twoOrders(String owner, String taker) throws Exception {
        LoginData o = signIn(owner, "甲货主物流有限公司", true);
        String p1 = Orders.publish(o.getToken(), 4, 100, "朝阳区");
        String p2 = Orders.publish(o.getToken(), 2, 60, "海淀区");
        LoginData t = signIn(taker, "乙承运物流有限公司", true);
        return new JsonObject[]{Orders.take(t.getToken(), p1), Orders.take(t.getToken(), p2)};
    }

    static <T extends android.app.Activity> T open(Class<T> type) {
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup().get();
    }

    @Test
    public void e1InventoryListsTakenOrdersWithCountdownAndNoPayDeadline() throws Exception {
        twoOrders("13900090101", "13900090102");
        DismantleListActivity list = open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        View first = rv.getChildAt(0);
        List<String> shown = texts(first);
        assertTrue(shown.toString(), shown.contains("海淀区"));
        assertTrue(shown.toString(), shown.contains("2车"));
        assertTrue(shown.toString(), shown.contains("未拆分"));
        assertEquals(View.VISIBLE, first.findViewById(R.id.ly_times).getVisibility());
        assertTrue(texts(first.findViewById(R.id.ly_times)).get(0).startsWith("距签约时限还有"));
        assertEquals(View.GONE, first.findViewById(R.id.item_payDeadline).getVisibility());
        assertTrue(texts(rv.getChildAt(1)).contains("4车"));
        // no capacity-invite right without company type 002
        tap(first.findViewById(R.id.tv_docking));
        assertEquals("您所在企业暂无运力邀约权限", ShadowToast.getTextOfLatestToast());
    }

    private static void type(android.app.Activity a, int id, String text) {
        ((FormLabel) a.findViewById(id)).getEditText().setText(text);
        settle(() -> false);
    }

    /** From the inventory's 剩余拆分 of the newest order (2 trains left) into the form, filled as a user fills it. */
    private static DismantleActivity splitForm(String owner, String taker, String trains, String price) throws Exception {
        twoOrders(owner, taker);
        DismantleListActivity list = open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        tap(rv.getChildAt(0).findViewById(R.id.tv_split));
        DismantleActivity form = next(DismantleActivity.class);
        assertTrue(settle(() -> texts(form.findViewById(R.id.item_bespokeCash)).contains("2车")));
        tap(form.findViewById(R.id.bn_save));
        assertEquals("请输入邀约车次数", ShadowToast.getTextOfLatestToast());
        type(form, R.id.item_trainNumber, trains);
        type(form, R.id.item_linePrice, price);
        type(form, R.id.item_bespokeCash_2, "200");
        type(form, R.id.item_breakCash_2, "500");
        tap(form.findViewById(R.id.item_orderDeadline));
        tap(find(R.id.bn_confirm));
        settle(() -> false);
        return form;
    }

    private static JsonObject splitOf(String taker) {
        for (JsonObject p : server().store().products.all())
            if (p.get("psn").getAsString().startsWith("TP_CONTINUE") && p.get("userId").getAsInt() == server().store().userByMobile(taker).id) return p;
        return null;
    }

    @Test
    public void e2SplitFormSavesADraftOfTheTrainsLeft() throws Exception {
        DismantleActivity form = splitForm("13900090201", "13900090202", "1", "300");
        tap(form.findViewById(R.id.bn_save));
        assertTrue(settle(() -> "保存成功".equals(ShadowToast.getTextOfLatestToast())));
        assertTrue(form.isFinishing());
        JsonObject split = splitOf("13900090202");
        assertEquals("NEW", split.get("orderStatusCode").getAsString());
        assertEquals(1, split.get("totalTrainNum").getAsInt());
        assertEquals(300, split.get("linePrice").getAsInt());
        assertEquals(200, split.get("bespokeCash").getAsInt());
    }

    @Test
    public void e4PreviewNeedsTheAgreementThenPublishesTheSplit() throws Exception {
        DismantleActivity form = splitForm("13900090401", "13900090402", "2", "330");
        tap(form.findViewById(R.id.bn_submit));
        DismantlePreviewActivity preview = next(DismantlePreviewActivity.class);
        List<String> shown = texts(preview.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("2车") && shown.contains("330") && shown.contains("我已阅读并同意《货代协议A》"));
        assertFalse(preview.findViewById(R.id.bn_submit).isEnabled());
        tap(preview.findViewById(R.id.ic_select));
        assertTrue(preview.findViewById(R.id.bn_submit).isEnabled());
        tap(preview.findViewById(R.id.bn_submit));
        SuccessActivity done = next(SuccessActivity.class);
        assertTrue(texts(done.getWindow().getDecorView()).contains("已提交成功，请等待审核"));
        JsonObject split = splitOf("13900090402");
        assertEquals("ISSUED", split.get("orderStatusCode").getAsString());
        assertEquals(2, split.get("totalTrainNum").getAsInt());
        assertEquals("公开直摘", split.get("issueWayName").getAsString());
    }

    @Test
    public void e3AssigneeDriversRestoreTheEarlierPickAndRefuseAMismatchedCar() throws Exception {
        int d1 = server().createUser("13900090303", "abc123"), d2 = server().createUser("13900090304", "abc123");
        LoginData t = signIn("13900090302", "丙承运物流有限公司", true);
        for (int d : new int[]{d1, d2})
            Orders.call(t.getToken(), "POST", "/company/compApp/v1/companyUser/add/push?userId=" + d + "&relation=1&companyId=" + t.getCompanyId(), "{\"roleVos\":[7]}");
        for (String m : new String[]{"13900090303", "13900090304"})
            Orders.call(Orders.login(m), "POST", "/company/compApp/v1/companyUser/add/confirm/1?companyId=" + t.getCompanyId(), "{}");
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignActivity.class)
                .putExtra("data", "{\"agentType\":1,\"agentIds\":[" + d1 + "]}")
                .putExtra("transports", "{\"trainNumber\":\"\",\"vehicleTypeName\":[\"厢式货车\"],\"vehicleVarietyName\":[\"2轴-4.2米厢车\"]}")
                .putExtra("remainTrainNum", 2).putExtra("isDismantle", true);
        AssignActivity assign = Robolectric.buildActivity(AssignActivity.class, intent).setup().get();
        tap(assign.findViewById(R.id.tx_person));
        RecyclerView rv = assign.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        AssignDriverAdapter drivers = (AssignDriverAdapter) rv.getAdapter();
        int picked = drivers.getData().get(0).getUserId() == d1 ? 0 : 1;
        assertTrue(drivers.getData().get(picked).getSelected());
        tap(rv.getChildAt(1 - picked).findViewById(R.id.layout));
        assertEquals("所选司机车辆类型不匹配", ShadowToast.getTextOfLatestToast());
        tap(assign.findViewById(R.id.bn_submit));
        assertEquals(206, shadowOf(assign).getResultCode());
        JsonObject entity = com.google.gson.JsonParser.parseString(shadowOf(assign).getResultIntent().getStringExtra("entity")).getAsJsonObject();
        assertEquals(1, entity.get("agentType").getAsInt());
        assertEquals("[" + d1 + "]", entity.get("agentIds").toString());
        assertEquals(1, entity.get("agentName").getAsInt());
    }

    @Test
    public void e5SubOrdersOfASplitOrder() throws Exception {
        JsonObject[] o = twoOrders("13900090501", "13900090502");
        String token = Orders.login("13900090502");
        String product = o[0].get("productSerialNumber").getAsString(), psn = o[0].get("psn").getAsString();
        Orders.split(token, product, psn, 1);
        Orders.split(token, product, psn, 2);
        DismantleListActivity list = open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        View split = texts(rv.getChildAt(0)).contains("已拆分") ? rv.getChildAt(0) : rv.getChildAt(1);
        assertTrue(texts(split).toString(), texts(split).contains("1车"));
        tap(split.findViewById(R.id.layout));
        UnDismantleListActivity subs = next(UnDismantleListActivity.class);
        RecyclerView srv = subs.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> srv.getChildCount() == 2));
        assertTrue(texts(subs.getWindow().getDecorView()).toString(), texts(subs.getWindow().getDecorView()).contains("1车"));
    }
}
