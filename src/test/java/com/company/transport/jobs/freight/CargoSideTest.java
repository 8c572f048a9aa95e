/*
 * Robolectric tests of the cargo-owner side: listing the company's own cargo and narrowing it by
 * status and by route, taking a listing off the shelf, and inviting capacities for a cargo order
 * the company has taken. Each test seeds the in-process backend Store under its lock through
 * signIn, Market and taken, then opens a screen and drives it with taps. It waits with settle and
 * then checks two things: the text the rows show, and the requests the backend recorded, read back
 * through last and sent.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.freight.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import backend.Store;
import com.company.transport.R;
import com.company.transport.product.SearchProductActivity;
import com.company.transport.source.*;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** D8–D9: my cargo orders and their actions, inviting capacities for a held cargo order. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class CargoSideTest {
    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }


    /** An order my company took of another's cargo (what PUT contracts/receive stores). */
    static JsonObject taken(String mobile, JsonObject product, int trains) {
        // Locking the store keeps the record from being added while a backend request is being
        // answered. The JSON is built by splicing strings and parsed leniently, with single quotes
        // and bare keys, so the spliced product fields must not contain a single quote. The record
        // is stored with status DEALED and a fresh psn serial, and the returned object's psn is
        // what d9 later expects the invite screen to receive.
        Store store = server().store();
        synchronized (store) {
            Store.User u = store.userByMobile(mobile);
            return store.orders.add(JsonParser.parseString("{serialNumber:'" + store.serial("TP_ORDER") + "',psn:'" + store.serial("TP_CONTINUE")
                    + "',productSerialNumber:'" + product.get("serialNumber").getAsString() + "',contractAttribute:1,companyId:" + u.companyId
                    + ",userId:" + u.id + ",trainNumber:" + trains + ",orderStatusCode:'DEALED',orderStatus:'已成交',startTime:'"
                    + product.get("startTime").getAsString() + "',endTime:'" + product.get("endTime").getAsString() + "',createTime:'" + Store.now() + "'}").getAsJsonObject());
        }
    }

    @Test
    public void d8_manageCargo_routeFilter_offShelf() throws Exception {
        signIn("13800008401", "卯货主有限公司", true);
        JsonObject coal = Market.product("13800008401", "烟煤", "山西", "河北");
        JsonObject lime = Market.product("13800008401", "石灰石", "河南", "湖北");
        // This edits the record the backend serves, so the two listings differ in status and the
        // status filter below can tell them apart.
        synchronized (server().store()) { lime.addProperty("orderStatusCode", "NEW"); }
        SourceManageActivity screen = open(SourceManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        // settle polls until the condition holds; passing shown(list) as the message puts the
        // visible row text in any failure.
        assertTrue(shown(list), settle(() -> count(list) == 2));
        assertTrue(shown(list), shown(list).contains("烟煤") && shown(list).contains("石灰石"));

        // the status table (dictionary 011 after 全部): one cell, then another
        tap(screen.findViewById(R.id.bn_status));
        View table = screen.findViewById(R.id.ly_table);
        // Picking this cell must send orderStatus NEW, leave only the NEW listing, and close the
        // table. Picking the first cell afterwards sends "0" and restores both rows.
        assertTrue(settle(() -> findText(table, "待发布") != null));
        tap(findText(table, "待发布"));
        assertTrue(shown(list), settle(() -> count(list) == 1 && shown(list).contains("石灰石")));
        assertTrue(last("POST", "/contracts/products/page").contains("\"orderStatus\":\"NEW\""));
        assertEquals(View.GONE, table.getVisibility());
        tap(findText(table, "全部"));
        assertTrue(shown(list), settle(() -> count(list) == 2));
        assertTrue(last("POST", "/contracts/products/page").contains("\"orderStatus\":\"0\""));

        // route picked on SearchProductActivity (result 204)
        tap(screen.findViewById(R.id.ly_search));
        // SearchProductActivity is never run. Its result, code 204 with load place 山西 and an empty
        // unload place, is fed back directly, so the list keeps only the listing loaded in 山西.
        Intent asked = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(SearchProductActivity.class.getName(), asked.getComponent().getClassName());
        Intent route = new Intent().putExtra("loadAddressName", "山西").putExtra("unloadAddressName", "");
        shadowOf(screen).receiveResult(asked, 204, route);
        assertTrue(shown(list), settle(() -> count(list) == 1));
        assertTrue(shown(list).contains("烟煤"));

        // With the route filter leaving one row, row 0 is the coal listing. After the confirm
        // dialog, the backend must flip its status to OFFLINE, receive exactly one off-shelf GET
        // for its serial, and the refreshed row must show the off-shelf label.
        tap(rows(list).get(0).findViewById(R.id.bn_offshelf));
        confirm();
        assertTrue(settle(() -> "OFFLINE".equals(coal.get("orderStatusCode").getAsString())));
        assertEquals(1, sent("GET", "/offShelf/" + coal.get("serialNumber").getAsString()).size());
        assertTrue(settle(() -> shown(list).contains("已下架")));
    }

    @Test
    public void d9_inviteCapacitiesForHeldCargo() throws Exception {
        // Three companies are set up: one publishes the ore, the next publishes one capacity on
        // the ore's route and one off it, and the last takes the ore as an order of 3 trains. The
        // manage screen therefore has exactly one row, the taken order.
        signIn("13800008402", "辰货主有限公司", true);
        JsonObject ore = Market.product("13800008402", "铁精粉", "河北", "天津");
        signIn("13800008403", "巳物流有限公司", true);
        JsonObject near = Market.capacity("13800008403", "ISSUED", "河北-天津");
        JsonObject far = Market.capacity("13800008403", "ISSUED", "山东-江苏");
        signIn("13800008404", "午物流有限公司", true);
        JsonObject order = taken("13800008404", ore, 3);

        SourceManageActivity manage = open(SourceManageActivity.class);
        RecyclerView rows = manage.findViewById(R.id.rv_content);
        assertTrue(shown(rows), settle(() -> count(rows) == 1));
        // The invite button reads companyType from MMKV. "[001]" alone must be turned away with
        // the no-permission toast, while "[001, 002]" lets the second tap open the invite screen.
        com.tencent.mmkv.MMKV.defaultMMKV().encode("companyType", "[001]");
        View row = rows(rows).get(0);
        tap(row.findViewById(R.id.bn_carInvite));
        assertEquals("您所在企业暂无运力邀约权限", toast());
        com.tencent.mmkv.MMKV.defaultMMKV().encode("companyType", "[001, 002]");
        tapAgain(row.findViewById(R.id.bn_carInvite));
        TransportInviteActivity screen;
        synchronized (server().store()) {   // the backend answers under this lock: the agreement is ticked before the list comes
            screen = next(TransportInviteActivity.class);
            tap(screen.findViewById(R.id.ic_select));
        }
        // The invite screen is keyed by the order's psn, not by its own serialNumber or the
        // product's.
        assertEquals(order.get("psn").getAsString(), screen.getIntent().getStringExtra("serialNumber"));
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) >= 2));
        assertTrue(screen.findViewById(R.id.bn_submit).isEnabled());
        View mine = null;
        // This picks the near capacity's row by its route text and its publisher. Only that row is
        // selected, so the launch body must name the near capacity and not the far one, and
        // exactly one invitation is stored under the order's psn.
        for (View r : rows(list)) if (shown(r).contains("河北,河北市,河北区|→|天津,天津市,天津区|线路最优") && shown(r).contains("巳物流有限公司")) mine = r;
        assertNotNull(shown(list), mine);

        tap(mine.findViewById(R.id.layout));
        tap(screen.findViewById(R.id.bn_submit));
        assertTrue(settle(() -> "发起邀约成功".equals(toast())));
        String body = last("POST", "/transport/compApp/v1/invitation/launch");
        assertTrue(body, body.contains(near.get("serialNumber").getAsString()) && !body.contains(far.get("serialNumber").getAsString()));
        assertEquals(1, server().store().invitations.count(x -> x.get("productSerialNumber").getAsString().equals(order.get("psn").getAsString())));
    }
}
