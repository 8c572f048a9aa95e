/*
 * Robolectric tests of a carrier's capacity screens: the manage list with its route and status
 * filters, one capacity's detail with follow, edit, publish and delete, the invitations to a
 * capacity, and an accepted contract with unsubscribe and breach. Each test seeds data through
 * Market (capacities, owner products, invitations) for users made by signIn. The owner signs in
 * first and the carrier last, so the screens open in the carrier's session. The JsonObjects that
 * Market returns are read again after the app acts, and the assertions expect them to carry the
 * status changes caused by the app's requests.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.freight.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import com.company.transport.R;
import com.company.transport.freight.*;
import com.company.transport.publish.FreightPreviewActivity;
import com.company.transport.publish.FreightPublishActivity;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** D1–D4: my capacity orders, one of them, invitations to it, its accepted contract. */
@RunWith(RobolectricTestRunner.class)
@org.robolectric.annotation.Config(qualifiers = "w400dp-h2400dp")
public class CapacitySideTest {
    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }


    @Test
    public void d1_manageCapacities_filterByStatus_delete() throws Exception {
        signIn("13800008101", "甲物流有限公司", true);
        // Seeds a NEW draft with one route and an ISSUED capacity with two routes; both must be
        // listed.
        JsonObject draft = Market.capacity("13800008101", "NEW", "北京-天津");
        Market.capacity("13800008101", "ISSUED", "河北-山西", "河北-山东");
        FreightManageActivity screen = open(FreightManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) == 2));
        assertTrue(shown(list).contains(draft.get("serialNumber").getAsString()));

        // an issued capacity without invitations: "查看邀约(0)" only tells so
        View issued = rows(list).get(0);
        tap(issued.findViewById(R.id.bn_invitationNum));
        assertEquals("当前暂无邀约", toast());

        // a route picked on SearchProductActivity (result 204), then cleared
        tap(screen.findViewById(R.id.ly_search));
        // The route search is started for a result. Answering it with code 204 and these address
        // extras replays picking 北京 to 天津 on that screen.
        Intent asked = org.robolectric.Shadows.shadowOf(screen).getNextStartedActivityForResult().intent;
        org.robolectric.Shadows.shadowOf(screen).receiveResult(asked, 204, new Intent().putExtra("loadAddressName", "北京")
                .putExtra("unloadAddressName", "天津").putExtra("loadAddress", "北京").putExtra("unloadAddress", "天津"));
        // Only the draft's route matches, and the filter goes out in the page request body as
        // loadAddress.
        assertTrue(shown(list), settle(() -> count(list) == 1 && shown(list).contains(draft.get("serialNumber").getAsString())));
        assertTrue(last("POST", "/contracts/transports/page").contains("\"loadAddress\":\"北京\""));
        tap(screen.findViewById(R.id.bn_clear));
        assertTrue(shown(list), settle(() -> count(list) == 2));

        // status 已发布 from the table
        tap(screen.findViewById(R.id.bn_status));
        // findText locates the table cell by its label.
        TextView cell = Screens.findText(screen.findViewById(R.id.ly_table), "已发布");
        tap(cell);
        assertTrue(shown(list), settle(() -> count(list) == 1));
        // The status filter travels in the page request body as orderStatus.
        assertTrue(last("POST", "/contracts/transports/page").contains("\"orderStatus\":\"ISSUED\""));

        // Uses tapAgain because bn_status was tapped moments ago and the app ignores a quick
        // repeat tap on the same view.
        tapAgain(screen.findViewById(R.id.bn_status));
        cell = Screens.findText(screen.findViewById(R.id.ly_table), "全部");
        tap(cell);
        assertTrue(shown(list), settle(() -> count(list) == 2));
        // With 全部 restored, row 1 is the draft. Deleting it through the confirm dialog sends one
        // DELETE with its serial number and removes it from the store.
        tap(rows(list).get(1).findViewById(R.id.ly_delete));
        confirm();
        assertTrue(shown(list), settle(() -> count(list) == 1));
        assertEquals(1, sent("DELETE", "/transportCapacity/" + draft.get("serialNumber").getAsString()).size());
        assertNull(server().store().capacities.find("serialNumber", draft.get("serialNumber").getAsString()));
    }

    @Test
    public void d2_oneCapacity_followEditPublishDelete() throws Exception {
        signIn("13800008102", "乙物流有限公司", true);
        JsonObject c = Market.capacity("13800008102", "NEW", "北京-天津", "天津-河北");
        String sn = c.get("serialNumber").getAsString();
        FreightManageActivity manage = open(FreightManageActivity.class);
        RecyclerView list = manage.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) == 1));
        tap(rows(list).get(0).findViewById(R.id.layout));
        // Opening the row leads to the detail screen of this NEW capacity.
        FreightMoreActivity screen = next(FreightMoreActivity.class);
        assertTrue(settle(() -> shown(screen.getWindow().getDecorView()).contains(sn)));
        String shown = shown(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("天津") && shown.contains("河北"));

        tap(screen.findViewById(R.id.bn_attent));
        assertTrue(settle(() -> "关注成功".equals(toast())));
        // Following writes exactly one follow record for this serial number.
        assertEquals(1, server().store().table("follows").count(f -> sn.equals(f.get("serialNumber").getAsString())));

        // 编辑: the publish form on this capacity, filled from its detail
        tap(screen.findViewById(R.id.bn_edit));
        FreightPublishActivity form = next(FreightPublishActivity.class);
        // The edit form receives the serial number and from=manage, and fills both routes from the
        // detail.
        assertEquals(sn, form.getIntent().getStringExtra("serialNumber"));
        assertEquals("manage", form.getIntent().getStringExtra("from"));
        android.widget.LinearLayout ways = form.findViewById(R.id.ly_way);
        assertTrue(shown(ways), settle(() -> ways.getChildCount() == 2 && shown(ways).contains("河北")));

        // 发布: the preview of this capacity as it would be published
        tap(screen.findViewById(R.id.bn_publish));
        FreightPreviewActivity preview = next(FreightPreviewActivity.class);
        // The preview receives the capacity as JSON in the data extra and shows one line per
        // route.
        JsonObject entity = com.google.gson.JsonParser.parseString(preview.getIntent().getStringExtra("data")).getAsJsonObject();
        assertEquals(sn, entity.get("serialNumber").getAsString());
        android.widget.LinearLayout lines = preview.findViewById(R.id.ly_container);
        assertEquals(2, lines.getChildCount());
        assertTrue(shown(lines), shown(lines).contains("天津") && shown(lines).contains("河北"));

        // These taps go to the detail screen again, not to the form or preview started from it.
        // Deleting finishes the detail screen and removes the capacity from the store.
        tap(screen.findViewById(R.id.bn_delete));
        confirm();
        assertTrue(settle(screen::isFinishing));
        assertNull(server().store().capacities.find("serialNumber", sn));
    }

    @Test
    public void d2_dealtCapacity_unsubscribeFromItsDetail() throws Exception {
        signIn("13800008108", "庚货主有限公司", false);
        JsonObject coal = Market.product("13800008108", "褐煤", "山西", "天津");
        signIn("13800008107", "辛物流有限公司", true);
        JsonObject c = Market.capacity("13800008107", "ISSUED", "山西-天津");
        String sn = c.get("serialNumber").getAsString();
        // Creates an invitation of 2 trains from the coal source to this capacity, and the carrier
        // then accepts it.
        Market.invitation(coal, c, 2);
        acceptTheInvitation(sn);

        // the capacity detail as the openCapacityDetail link opens it (LaunchActivity: serialNumber only)
        FreightMoreActivity screen = open(FreightMoreActivity.class, "serialNumber", sn);
        assertTrue(settle(() -> texts(screen.getWindow().getDecorView()).contains(sn)));
        // A dealt capacity offers unsubscribe, but neither contract nor delete.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.bn_unsubscribe).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bn_contract).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.bn_delete).getVisibility());

        tap(screen.findViewById(R.id.bn_unsubscribe));
        confirm();
        assertTrue(settle(() -> "退订成功".equals(toast())));
        // Exactly one unsubscribe request names this serial number, sent as a GET with it in the
        // query.
        assertEquals(1, sent("GET", "/contracts/unsubscribe").stream().filter(r -> r.query().contains(sn)).count());
        // Unsubscribing returns the capacity to UNSOLD, and the coal source's remaining train
        // count then reads 4.
        assertEquals("UNSOLD", c.get("orderStatusCode").getAsString());
        assertEquals(4, coal.get("remainTrainNum").getAsInt());
    }

    @Test
    public void d3_answerInvitations_acceptOne() throws Exception {
        signIn("13800008104", "丁货主有限公司", false);
        JsonObject coal = Market.product("13800008104", "动力煤", "山西", "河北");
        JsonObject ore = Market.product("13800008104", "铁矿石", "河北", "天津");
        signIn("13800008103", "丙物流有限公司", true);
        JsonObject c = Market.capacity("13800008103", "ISSUED", "山西-河北");
        // Two invitations, coal for 2 trains and ore for 3, so the manage row must show 查看邀约(2).
        Market.invitation(coal, c, 2);
        Market.invitation(ore, c, 3);
        String sn = c.get("serialNumber").getAsString();

        FreightManageActivity manage = open(FreightManageActivity.class);
        RecyclerView rows = manage.findViewById(R.id.rv_content);
        assertTrue(shown(rows), settle(() -> count(rows) == 1));
        assertTrue(shown(rows), shown(rows).contains("查看邀约(2)"));
        tap(rows(rows).get(0).findViewById(R.id.bn_invitationNum));
        FreightInviteActivity screen = next(FreightInviteActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) == 2));
        String shown = shown(list);
        assertTrue(shown, shown.contains("山西市山西区1号") && shown.contains("河北市河北区1号"));

        // Submitting with nothing selected is refused with a toast.
        tap(screen.findViewById(R.id.bn_submit));
        assertEquals("请先选择被邀约信息", toast());

        // Row 0 of the invitations is the ore one. It is selected, then submitted with tapAgain
        // because bn_submit was tapped just before.
        View iron = rows(list).get(0);
        tap(iron.findViewById(R.id.layout));
        tapAgain(screen.findViewById(R.id.bn_submit));
        assertTrue(settle(screen::isFinishing));
        assertEquals("接受邀约成功", toast());
        String body = last("POST", "/invitation/accept");
        // The accept body must name the ore source and not the coal one.
        assertTrue(body, body.contains(ore.get("serialNumber").getAsString()) && !body.contains(coal.get("serialNumber").getAsString()));
        // Accepting marks the capacity DEALED and sets isAvailable to 1.
        assertEquals("DEALED", c.get("orderStatusCode").getAsString());
        assertEquals(1, c.get("isAvailable").getAsInt());
    }

    @Test
    public void d4_acceptedContract_unsubscribe() throws Exception {
        signIn("13800008106", "己货主有限公司", false);
        JsonObject coal = Market.product("13800008106", "焦煤", "山西", "山东");
        signIn("13800008105", "戊物流有限公司", true);
        JsonObject c = Market.capacity("13800008105", "ISSUED", "山西-山东");
        Market.invitation(coal, c, 2);
        acceptTheInvitation(c.get("serialNumber").getAsString());

        FreightManageActivity manage = open(FreightManageActivity.class);
        RecyclerView rows = manage.findViewById(R.id.rv_content);
        assertTrue(shown(rows), settle(() -> count(rows) == 1));
        tap(rows(rows).get(0).findViewById(R.id.layout));
        FreightMoreInviteActivity screen = next(FreightMoreInviteActivity.class);
        View root = screen.getWindow().getDecorView();
        // Waits for the 已成交 status before reading the contract's product, train count and
        // acceptance.
        assertTrue(settle(() -> texts(root).contains("已成交")));
        String shown = shown(root);
        assertTrue(shown, shown.contains("焦煤") && shown.contains("2车") && shown.contains("接受邀约"));

        // the server answers an error page (HTTP 500): the app stays up and the contract stays
        com.sun.net.httpserver.HttpServer down = com.sun.net.httpserver.HttpServer.create(
                new java.net.InetSocketAddress(java.net.InetAddress.getLoopbackAddress(), 0), 0);
        // Counted down once the error page has been sent, so the test waits for the app's request
        // rather than for a fixed time.
        java.util.concurrent.CountDownLatch answered = new java.util.concurrent.CountDownLatch(1);
        // Every path gets the same HTML body with status 500.
        down.createContext("/", ex -> {
            byte[] page = "<html><body>500 Internal Server Error</body></html>".getBytes();
            ex.sendResponseHeaders(500, page.length);
            ex.getResponseBody().write(page);
            ex.close();
            answered.countDown();
        });
        down.start();
        // Uncaught exceptions from any thread are collected instead of ending the run, so a crash
        // while handling the reply shows up in crashes.
        List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.UncaughtExceptionHandler handler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crashes.add(e));
        try {
            // This property points the app at the failing server for the first unsubscribe.
            System.setProperty("transport.server", "http://127.0.0.1:" + down.getAddress().getPort());
            tap(screen.findViewById(R.id.bn_unsubscribe));
            confirm();
            // Waits up to 10 s for the request, then sleeps 500 ms so the app can handle the reply
            // before crashes are checked.
            assertTrue(answered.await(10, java.util.concurrent.TimeUnit.SECONDS));
            Thread.sleep(500);
            assertTrue(crashes.toString(), crashes.isEmpty());
        } finally {
            // Runs even when an assertion fails: it restores the handler and stops the server, and
            // server() is called before the requests below, which must reach the test backend
            // again.
            Thread.setDefaultUncaughtExceptionHandler(handler);
            down.stop(0);
            server();
        }
        // The failed call must leave the contract DEALED.
        assertEquals("DEALED", c.get("orderStatusCode").getAsString());

        // Uses tapAgain because the same button was tapped moments ago. This time the unsubscribe
        // reaches the store and the capacity becomes UNSOLD.
        tapAgain(screen.findViewById(R.id.bn_unsubscribe));
        confirm();
        assertTrue(settle(() -> "退订成功".equals(toast())));
        assertEquals("UNSOLD", c.get("orderStatusCode").getAsString());
    }

    @Test
    public void d5_signedContract_breachFromItsDetail() throws Exception {
        signIn("13800008110", "壬货主有限公司", false);
        JsonObject coal = Market.product("13800008110", "焦煤", "山西", "山东");
        signIn("13800008109", "癸物流有限公司", true);
        JsonObject c = Market.capacity("13800008109", "ISSUED", "山西-山东");
        Market.invitation(coal, c, 2);
        acceptTheInvitation(c.get("serialNumber").getAsString());
        // The contract is set to SIGNED directly in the store, so the detail shows the breach
        // (bn_contract) button.
        c.addProperty("orderStatusCode", "SIGNED");

        FreightManageActivity manage = open(FreightManageActivity.class);
        RecyclerView rows = manage.findViewById(R.id.rv_content);
        assertTrue(shown(rows), settle(() -> count(rows) == 1));
        tap(rows(rows).get(0).findViewById(R.id.layout));
        FreightMoreInviteActivity screen = next(FreightMoreInviteActivity.class);
        assertTrue(settle(() -> screen.findViewById(R.id.bn_contract).getVisibility() == View.VISIBLE));

        tap(screen.findViewById(R.id.bn_contract));
        confirm();
        assertTrue(settle(() -> "违约成功".equals(toast())));
        // Breaching, after the confirm dialog, sets the capacity to COMPENSATE.
        assertEquals("COMPENSATE", c.get("orderStatusCode").getAsString());
    }
}
