/*
 * Tests the rules the freight screens rest on. Refusing an invitation removes it from the list,
 * and accepting one the backend already marked expired fails without changing the capacity. The
 * actions a capacity row offers depend on its status. Following can be toggled off again, and a
 * company cannot invite its own capacity. Each test seeds the backend through Market, opens a
 * screen and then checks both the toasts and the stored records.
 */
package com.company.transport.jobs.freight;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.freight.Screens.*;
import static org.junit.Assert.*;

import android.view.View;
import androidx.recyclerview.widget.RecyclerView;
import com.company.transport.R;
import com.company.transport.freight.*;
import com.google.gson.JsonObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Rules the freight jobs rest on: refusing and stale invitations, row actions by status, follow toggling, refused invites. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2400dp")
public class FreightRulesTest {

    @Before
    public void fresh() throws Exception { freshViewModelFactory(); }

    @Test
    public void invitations_refuseOne_staleOneIsRefusedByServer() throws Exception {
        signIn("13800008502", "申货主有限公司", false);
        JsonObject a = Market.product("13800008502", "原煤", "山西", "河南");
        JsonObject b = Market.product("13800008502", "洗煤", "山西", "湖北");
        signIn("13800008501", "未物流有限公司", true);
        JsonObject c = Market.capacity("13800008501", "ISSUED", "山西-河南");
        // Two invitations reach the same capacity, one from each product. Row 0 of the list is b's
        // invitation, as the refused state on toB confirms.
        JsonObject toA = Market.invitation(a, c, 1), toB = Market.invitation(b, c, 1);
        String sn = c.get("serialNumber").getAsString();

        FreightInviteActivity screen = open(FreightInviteActivity.class, "from", "manage", "serialNumber", sn);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 2));
        tap(rows(list).get(0).findViewById(R.id.layout));     // the newest: b
        // Refusing sends event 0 to the accept endpoint, marks toB refused and closes the screen.
        // Reopening the screen lists only toA.
        tap(screen.findViewById(R.id.bn_refuse));
        assertTrue(settle(screen::isFinishing));
        assertEquals("拒绝邀约成功", toast());
        assertTrue(last("POST", "/invitation/accept").contains("\"event\":0"));
        assertEquals("refused", toB.get("state").getAsString());

        FreightInviteActivity again = open(FreightInviteActivity.class, "from", "manage", "serialNumber", sn);
        RecyclerView rest = again.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(rest) == 1));
        toA.addProperty("state", "expired");                   // answered meanwhile elsewhere
        tap(rows(rest).get(0).findViewById(R.id.layout));
        // toA was made expired in the store before this submit, so the backend rejects the accept.
        // The screen stays open with the failure toast, and the capacity keeps status ISSUED.
        tap(again.findViewById(R.id.bn_submit));
        assertTrue(settle(() -> "接受邀约失败".equals(toast())));
        assertFalse(again.isFinishing());
        assertEquals("ISSUED", c.get("orderStatusCode").getAsString());
    }

    @Test
    public void capacityRows_actionsFollowStatus_unsubscribeAndBreach() throws Exception {
        signIn("13800008503", "酉物流有限公司", true);
        JsonObject signed = Market.capacity("13800008503", "SIGNED", "北京-河北");
        JsonObject dealed = Market.capacity("13800008503", "DEALED", "天津-山东");
        FreightManageActivity screen = open(FreightManageActivity.class);
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 2));
        // The status changes below show the DEALED capacity in row 0, with the sign action and no
        // breach action, and the SIGNED one in row 1, with breach but no delete.
        View first = rows(list).get(0), second = rows(list).get(1);
        assertEquals(View.VISIBLE, first.findViewById(R.id.ly_sign).getVisibility());
        assertEquals(View.GONE, first.findViewById(R.id.ly_breach).getVisibility());
        assertEquals(View.VISIBLE, second.findViewById(R.id.ly_breach).getVisibility());
        assertEquals(View.GONE, second.findViewById(R.id.ly_delete).getVisibility());

        // On the DEALED row this action unsubscribes, turning the capacity UNSOLD. After the
        // reload, row 0 shows the unsold label and gains a delete action, so rows are fetched
        // again instead of reusing first and second.
        tap(first.findViewById(R.id.ly_sign));
        confirm();
        assertTrue(settle(() -> "退订成功".equals(toast())));
        assertEquals("UNSOLD", dealed.get("orderStatusCode").getAsString());
        assertTrue(settle(() -> shown(list).contains("未成交")));       // the list reloads
        assertEquals(View.VISIBLE, rows(list).get(0).findViewById(R.id.ly_delete).getVisibility());

        // Breach on the SIGNED row turns it COMPENSATE.
        tap(rows(list).get(1).findViewById(R.id.ly_breach));
        confirm();
        assertTrue(settle(() -> "违约成功".equals(toast())));
        assertEquals("COMPENSATE", signed.get("orderStatusCode").getAsString());
    }

    @Test
    public void hallOffer_followTogglesBack_invitingOwnCapacityIsRefused() throws Exception {
        signIn("13800008504", "戌物流有限公司", true);
        JsonObject c = Market.capacity("13800008504", "ISSUED", "河南-湖北");
        // The company also publishes matching cargo, so the empty list on the invite screen comes
        // from the own-capacity refusal, not from a lack of cargo.
        Market.product("13800008504", "精煤", "河南", "湖北");
        String sn = c.get("serialNumber").getAsString();
        TransportMoreActivity screen = open(TransportMoreActivity.class, "serialNumber", sn, "tlId", Market.tlId(c, 0), "from", "freight");
        assertTrue(settle(() -> shown(screen.getWindow().getDecorView()).contains("戌物流有限公司")));
        tap(screen.findViewById(R.id.bn_attent));
        assertTrue(settle(() -> "关注成功".equals(toast())));
        // A second tap unfollows, leaving no follow record for this serial.
        tapAgain(screen.findViewById(R.id.bn_attent));
        assertTrue(settle(() -> "取消关注成功".equals(toast())));
        assertEquals(0, server().store().table("follows").count(f -> sn.equals(f.get("serialNumber").getAsString())));

        SourceInviteActivity invite = open(SourceInviteActivity.class, "serialNumber", sn, "tlId", Market.tlId(c, 0));
        assertTrue(settle(() -> "不能邀约本企业发布的运力".equals(toast())));
        assertEquals(0, count(invite.findViewById(R.id.rv_content)));
    }
}
