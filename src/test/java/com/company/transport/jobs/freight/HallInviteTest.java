/*
 * Tests the capacity offer page opened from the hall. The tests cover following and sharing one
 * capacity line, the permission gate before inviting, inviting with one of my cargo listings, and
 * the invitation-sent page with its way home. Permission comes from the transport state kept in
 * SharedPreferences, and the backend's answers are checked through its recorded requests and Store
 * tables.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.freight.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.freight.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;

/** D5–D7: a capacity offer in the hall, inviting it with my cargo, the invitation-sent page. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class HallInviteTest {
    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }


    /**
     * Writes the transport state the invite buttons check: 0 must be refused with the
     * no-permission toast, and 1 lets the invite go ahead.
     */
    private static void transportState(int state) {
        new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setTransportState(state);
    }

    @Test
    public void d5_capacityOffer_followShareAndInvite() throws Exception {
        signIn("13800008201", "庚物流有限公司", true);
        // The capacity has two lines; tlId(c, 1) picks the second one, which is why the page must
        // show its places.
        JsonObject c = Market.capacity("13800008201", "ISSUED", "北京-天津", "天津-河北");
        signIn("13800008202", "辛货主有限公司", true);
        long tlId = Market.tlId(c, 1);
        String sn = c.get("serialNumber").getAsString();
        // as a hall row (TransportAdapter) opens it
        TransportMoreActivity screen = open(TransportMoreActivity.class, "serialNumber", sn, "tlId", tlId, "from", "freight");
        View root = screen.getWindow().getDecorView();
        assertTrue(settle(() -> shown(root).contains("庚物流有限公司")));
        assertTrue(shown(root), shown(root).contains("天津") && shown(root).contains("河北"));

        tap(screen.findViewById(R.id.bn_attent));
        assertTrue(settle(() -> "关注成功".equals(toast())));
        // The follow record is keyed by both the serial and the line's tlId.
        assertEquals(1, server().store().table("follows").count(f -> sn.equals(f.get("serialNumber").getAsString()) && f.get("tlId").getAsLong() == tlId));

        // 分享: the WeChat dialog with a link to this capacity line; the SDK call is where it ends with no WeChat app
        tap(screen.findViewById(R.id.bn_share));
        View friends = find(R.id.bn_hy);
        assertTrue(friends.isShown());
        // Clearing the log first means only log lines from this share tap are counted. The share
        // link logged under "shuju" must carry both orderId and tlId, and the SDK must log exactly
        // one failed send.
        ShadowLog.clear();
        tap(friends);
        assertTrue(ShadowLog.getLogsForTag("shuju").stream().anyMatch(l -> l.msg.contains("orderId=" + sn + "&tlId=" + tlId)));
        assertEquals(1, ShadowLog.getLogsForTag("MicroMsg.SDK.WXApiImplV10").stream()
                .filter(l -> l.msg.contains("sendReq failed for wechat app signature check failed")).count());

        transportState(0);
        tap(screen.findViewById(R.id.bn_submit));
        assertEquals("您所在企业暂无运力邀约权限", toast());
        transportState(1);
        tapAgain(screen.findViewById(R.id.bn_submit));
        // The invite screen opened from the offer must carry the same tlId the offer page was
        // opened with.
        SourceInviteActivity invite = next(SourceInviteActivity.class);
        assertEquals(tlId, invite.getIntent().getLongExtra("tlId", 0));
    }

    @Test
    public void d6_inviteCapacityWithMyCargo() throws Exception {
        signIn("13800008203", "壬物流有限公司", true);
        JsonObject c = Market.capacity("13800008203", "ISSUED", "山西-河北");
        signIn("13800008204", "癸货主有限公司", true);
        transportState(1);
        JsonObject coal = Market.product("13800008204", "无烟煤", "山西", "河北");
        // Only coal shares the capacity's route. It is row 1 of the list, as the launch body
        // naming coal and not coke shows.
        JsonObject coke = Market.product("13800008204", "焦炭", "山西", "天津");
        SourceInviteActivity screen;
        synchronized (server().store()) {   // the backend answers under this lock: the agreement is ticked before the list comes
            screen = open(SourceInviteActivity.class, "serialNumber", c.get("serialNumber").getAsString(), "tlId", Market.tlId(c, 0));
            tap(screen.findViewById(R.id.ic_select));
        }
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(shown(list), settle(() -> count(list) == 2));
        assertTrue(shown(list), shown(list).contains("山西市山西区1号") && shown(list).contains("天津市天津区2号"));

        assertTrue(screen.findViewById(R.id.bn_submit).isEnabled());
        // The submit button is enabled once the agreement is ticked, but with no row chosen it
        // only shows the choose-cargo toast.
        tap(screen.findViewById(R.id.bn_submit));
        assertEquals("请选择匹配的货源", toast());
        View coalRow = rows(list).get(1);
        tap(coalRow.findViewById(R.id.layout));
        tapAgain(screen.findViewById(R.id.bn_submit));
        // The confirm dialog's text must include 450 before the invitation is sent. After sending,
        // exactly one invitation is stored for the capacity, and the success page shows the load
        // place.
        assertTrue(shown(find(R.id.confirm_button).getRootView()).contains("450"));
        confirm();
        FreightSuccessActivity done = next(FreightSuccessActivity.class);
        String body = last("POST", "/hall/invitation/launch");
        assertTrue(body, body.contains(coal.get("serialNumber").getAsString()) && !body.contains(coke.get("serialNumber").getAsString()));
        assertEquals(1, server().store().invitations.count(x -> x.get("capacitySerialNumber").getAsString().equals(c.get("serialNumber").getAsString())));
        assertTrue(shown(done.getWindow().getDecorView()).contains("山西"));
    }

    @Test
    public void d7_invitationSent_backHome() throws Exception {
        signIn("13800008205", "子物流有限公司", true);
        // the transportVo SourceInviteActivity passes on
        JsonObject vo = new JsonObject();
        JsonArray from = new JsonArray(), to = new JsonArray();
        for (String x : new String[]{"山东", "济南市", "历下区"}) from.add(x);
        for (String x : new String[]{"江苏", "南京市", "鼓楼区"}) to.add(x);
        vo.add("loadAddressName", from);
        vo.add("unloadAddressName", to);
        vo.addProperty("mileage", 620);
        vo.addProperty("transportStartTime", "2027-01-02 00:00:00");
        vo.addProperty("transportEndTime", "2027-01-09 23:59:59");
        FreightSuccessActivity screen = open(FreightSuccessActivity.class, "data", vo.toString());
        String shown = shown(screen.getWindow().getDecorView());
        assertTrue(shown, shown.contains("历下区") && shown.contains("山东 济南市") && shown.contains("江苏 南京市") && shown.contains("620")
                && shown.contains("2027-01-02~2027-01-09"));
        // Going home finishes this screen and starts MainActivity.
        tap(screen.findViewById(R.id.bn_home));
        assertTrue(screen.isFinishing());
        next(MainActivity.class);
    }
}
