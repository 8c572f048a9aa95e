/*
 * Drives the assignee and sub-order screens against the backend replacement and checks what they
 * show and hand back. Each test builds its own data through the server and direct endpoint calls,
 * then opens an activity with extras built here. It taps through the screen and reads its rows,
 * toasts and result intent. The two assignee tests pass an earlier pick in the "data" extra and
 * the order's car type in "transports", then expect result code 206 with the final pick as JSON in
 * the "entity" extra. The sub-order test splits one order twice and follows the split row to its
 * sub-order list.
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
import com.company.transport.adapter.FleetAdapter;
import com.company.transport.entity.Fleet;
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

/** E3 and E5: picking the assignee drivers, and the sub-orders of a split order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class AssignSubOrdersTest {

    /**
     * Runs before every test, ahead of any activity the test builds.
     */
    @Before
    public void session() throws Exception {
        Orders.freshViewModels();
    }

    @Test
    public void e3AssigneeDriversRestoreTheEarlierPickAndRefuseAMismatchedCar() throws Exception {
        // Both new users' ids are passed below as userId, which makes them the two drivers the
        // carrier can pick.
        int d1 = server().createUser("13900090303", "abc123"), d2 = server().createUser("13900090304", "abc123");
        // The carrier doing the assigning, signed in with a certified company that holds a road
        // transport permit; its token and company id authorise the calls below.
        LoginData t = signIn("13900090302", "丙承运物流有限公司", true);
        // Each driver is pushed into the carrier's company with role list [7]. This must come
        // before the confirm loop, which needs a pending push to accept.
        for (int d : new int[]{d1, d2})
            Orders.call(t.getToken(), "POST", "/company/compApp/v1/companyUser/add/push?userId=" + d + "&relation=1&companyId=" + t.getCompanyId(), "{\"roleVos\":[7]}");
        // Each driver accepts with their own login, so both are company members before
        // AssignActivity asks for its drivers.
        for (String m : new String[]{"13900090303", "13900090304"})
            Orders.call(Orders.login(m), "POST", "/company/compApp/v1/companyUser/add/confirm/1?companyId=" + t.getCompanyId(), "{}");
        // The earlier pick is agentType 1 with d1 alone. The order wants one box-truck variety and
        // has 2 trains left.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignActivity.class)
                .putExtra("data", "{\"agentType\":1,\"agentIds\":[" + d1 + "]}")
                .putExtra("transports", "{\"trainNumber\":\"\",\"vehicleTypeName\":[\"厢式货车\"],\"vehicleVarietyName\":[\"2轴-4.2米厢车\"]}")
                .putExtra("remainTrainNum", 2).putExtra("isDismantle", true);
        AssignActivity assign = Robolectric.buildActivity(AssignActivity.class, intent).setup().get();
        tap(assign.findViewById(R.id.tx_person));
        RecyclerView rv = assign.findViewById(R.id.rv_content);
        // Tapping tx_person loads the drivers; both members must show as rows.
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        AssignDriverAdapter drivers = (AssignDriverAdapter) rv.getAdapter();
        // Row order is not fixed, so d1's row is found by user id. It must come back selected,
        // restored from the data extra.
        int picked = drivers.getData().get(0).getUserId() == d1 ? 0 : 1;
        assertTrue(drivers.getData().get(picked).getSelected());
        // Tapping the other driver is refused with a car-type toast. The result below still names
        // only d1, so the refusal left the pick unchanged.
        tap(rv.getChildAt(1 - picked).findViewById(R.id.layout));
        assertEquals("所选司机车辆类型不匹配", ShadowToast.getTextOfLatestToast());
        // Submitting answers 206 with the pick as JSON: agentType 1, agentIds [d1] and agentName
        // 1.
        tap(assign.findViewById(R.id.bn_submit));
        assertEquals(206, shadowOf(assign).getResultCode());
        JsonObject entity = com.google.gson.JsonParser.parseString(shadowOf(assign).getResultIntent().getStringExtra("entity")).getAsJsonObject();
        assertEquals(1, entity.get("agentType").getAsInt());
        assertEquals("[" + d1 + "]", entity.get("agentIds").toString());
        assertEquals(1, entity.get("agentName").getAsInt());
    }

    @Test
    public void e3AssigneeFleetRestoresTheEarlierPickShowsItsDriversAndTakesAnother() throws Exception {
        signIn("13900090311", "丁承运物流有限公司", true);
        // Of the three fleets, the second is built with 11 where the others have 1; the result
        // later reports 11 as its number. The third is flat-bed, which a box-truck order refuses.
        long own = Orders.fleet("13900090311", "自有车队甲", 0, "厢式货车", 1, "136031100");
        long outside = Orders.fleet("13900090311", "外协车队乙", 1, "厢式货车", 11, "136031200");
        long flat = Orders.fleet("13900090311", "平板车队丙", 0, "平板货车", 1, "136031300");
        // The earlier pick is agentType 2 with the own fleet, and 12 trains are left.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AssignActivity.class)
                .putExtra("data", "{\"agentType\":2,\"agentIds\":[" + own + "]}")
                .putExtra("transports", "{\"trainNumber\":\"\",\"vehicleTypeName\":[\"厢式货车\"],\"vehicleVarietyName\":[\"2轴-4.2米厢车\"]}")
                .putExtra("remainTrainNum", 12).putExtra("isDismantle", true);
        AssignActivity assign = Robolectric.buildActivity(AssignActivity.class, intent).setup().get();
        RecyclerView rv = assign.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 3));
        FleetAdapter fleets = (FleetAdapter) rv.getAdapter();
        // Rows come in no fixed order, so each is placed by fleet id: slot 0 own, 1 outside, 2
        // flat-bed. Only the own fleet may come back selected.
        View[] row = new View[3];
        for (int i = 0; i < 3; i++) {
            Fleet f = fleets.getData().get(i);
            row[f.getId() == own ? 0 : f.getId() == outside ? 1 : 2] = rv.getChildAt(i);
            assertEquals(f.getName(), f.getId() == own, f.getSelected());
        }
        tap(row[2].findViewById(R.id.layout));
        assertEquals("所选车队车辆类型不匹配", ShadowToast.getTextOfLatestToast());
        // the outside fleet's drivers, a page at a time
        tap(row[1].findViewById(R.id.bn_more));
        // bn_more opens a window of drivers. find searches the top-most window first, so this
        // rv_content is that window's list, not the activity's.
        RecyclerView drivers = (RecyclerView) find(R.id.rv_content);
        // The first load holds 10 of the outside fleet's 11 drivers. Pulling up brings the 11th,
        // and the backend recorded a team/info request with that fleet's id in its path.
        assertTrue(Orders.until(() -> drivers.getAdapter().getItemCount() == 10));
        Orders.pullUp(drivers, 2400);
        assertTrue(Orders.until(() -> drivers.getAdapter().getItemCount() == 11));
        assertTrue(server().requests().stream().anyMatch(r -> r.path().equals("/company/compApp/v1/team/info/" + outside + "/0/2/10")));
        tap(find(R.id.line_close));
        Orders.tapGuard();
        // The outside fleet's box trucks match, so this pick is taken. Submitting reports its id,
        // name, number 11 and relation 2.
        tap(row[1].findViewById(R.id.layout));
        tap(assign.findViewById(R.id.bn_submit));
        assertEquals(206, shadowOf(assign).getResultCode());
        JsonObject entity = com.google.gson.JsonParser.parseString(shadowOf(assign).getResultIntent().getStringExtra("entity")).getAsJsonObject();
        assertEquals(2, entity.get("agentType").getAsInt());
        assertEquals("[" + outside + "]", entity.get("agentIds").toString());
        assertEquals("外协车队乙", entity.get("name").getAsString());
        assertEquals(11, entity.get("number").getAsInt());
        assertEquals(2, entity.get("relation").getAsInt());
    }

    @Test
    public void e5SubOrdersOfASplitOrder() throws Exception {
        // The second mobile's token does the splitting below.
        JsonObject[] o = SplitTest.twoOrders("13900090501", "13900090502");
        String token = Orders.login("13900090502");
        String product = o[0].get("productSerialNumber").getAsString(), psn = o[0].get("psn").getAsString();
        // The first order is split twice under its psn, 1 train then 2. That leaves 4 − 1 − 2 = 1
        // train, hence 1车 on the split row.
        Orders.split(token, product, psn, 1);
        Orders.split(token, product, psn, 2);
        DismantleListActivity list = SplitTest.open(DismantleListActivity.class);
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // The split row is told apart by its 已拆分 label, since row order is not fixed.
        View split = texts(rv.getChildAt(0)).contains("已拆分") ? rv.getChildAt(0) : rv.getChildAt(1);
        assertTrue(texts(split).toString(), texts(split).contains("1车"));
        // Tapping the split row opens UnDismantleListActivity, which must list both sub-orders.
        tap(split.findViewById(R.id.layout));
        UnDismantleListActivity subs = next(UnDismantleListActivity.class);
        RecyclerView srv = subs.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> srv.getChildCount() == 2));
        assertTrue(texts(subs.getWindow().getDecorView()).toString(), texts(subs.getWindow().getDecorView()).contains("1车"));
    }
}
