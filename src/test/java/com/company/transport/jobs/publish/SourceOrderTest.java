/*
 * Runs Robolectric tests that each publish a cargo as one certified company through Seed and then
 * sign in as a second company. They open SourceMoreActivity with the extras the hall passes and
 * act on the source. The order-receiving state in shared preferences decides whether submit
 * proceeds. Taking and joining both go through SourceConfirmActivity and a confirm dialog, then
 * SourceSuccessActivity, and each test checks the server's store as well as the screens.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.R;
import com.company.transport.product.SourceConfirmActivity;
import com.company.transport.product.SourceMoreActivity;
import com.company.transport.product.SourceSuccessActivity;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** C11–C13: a cargo source seen from the hall, taken or joined, the success screen and its share card. */
@RunWith(RobolectricTestRunner.class)
public class SourceOrderTest {

    /** The hall's row tap: SourceMoreActivity with from=source, serialNumber, psn. */
    private static SourceMoreActivity open(String sn) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SourceMoreActivity.class)
                .putExtra("from", "source").putExtra("serialNumber", sn).putExtra("psn", "");
        SourceMoreActivity more = Robolectric.buildActivity(SourceMoreActivity.class, intent).setup().get();
        // The detail has loaded once the load address appears, either as a whole text or inside a
        // longer one.
        assertTrue(settle(() -> texts(more.getWindow().getDecorView()).contains("郑州国际陆港") || texts(more.getWindow().getDecorView()).stream().anyMatch(t -> t.contains("郑州国际陆港"))));
        return more;
    }

    /**
     * Writes the state the submit button reads: 0 yields the refusal toast, 1 lets the order go
     * on.
     */
    private static void receiving(int state) {
        new SharedPreferencesUtils(RuntimeEnvironment.getApplication()).setOrderReceivingState(state);
    }

    @Test
    public void viewSourceFollowAndRefuseTakingWithoutPermission() throws Exception {
        // issueWay 1 with 5 trains at a line price of 2400.
        String sn = Seed.publish("13900070101", "豫货主物流有限公司", Seed.entity(1, 5, "2400"));
        signIn("13900070102", "鲁承运物流有限公司", true);
        SourceMoreActivity more = open(sn);
        List<String> shown = texts(more.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.stream().anyMatch(t -> t.contains("青岛前湾港")));
        assertTrue(shown.toString(), shown.contains(sn));
        tap(more.findViewById(R.id.bn_attent));
        assertTrue(settle(() -> "关注成功".equals(ShadowToast.getTextOfLatestToast())));   // the reply, not only the stored follow
        // Exactly one follow is stored for this serial number, so the tap did not record it twice.
        assertEquals(1, server().store().table("follows").count(f -> sn.equals(f.get("serialNumber").getAsString())));
        receiving(0);
        tap(more.findViewById(R.id.bn_submit));
        assertEquals("您所在企业无权限接单", ShadowToast.getTextOfLatestToast());
        // The refusal opens no screen.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void takeOrderThenSuccessOpensTheTakenOrder() throws Exception {
        String sn = Seed.publish("13900070201", "豫货主二物流有限公司", Seed.entity(1, 4, "2400"));
        signIn("13900070202", "鲁承运二物流有限公司", true);
        receiving(1);
        SourceMoreActivity more = open(sn);
        tap(more.findViewById(R.id.bn_submit));
        SourceConfirmActivity confirm = next(SourceConfirmActivity.class);
        tap(confirm.findViewById(R.id.bn_confirm));
        tap(find(R.id.confirm_button));
        // The order request must reach the server before the success screen is expected.
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> r.path().endsWith("contracts/receive"))));
        SourceSuccessActivity success = next(SourceSuccessActivity.class);
        // The store holds exactly one order for the product.
        assertEquals(1, server().store().orders.count(o -> sn.equals(o.get("productSerialNumber").getAsString())));
        List<String> shown = texts(success.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("接单成功") && shown.contains("河南省 郑州市") && shown.contains("山东省 青岛市"));
        tap(success.findViewById(R.id.bn_more));
        SourceMoreActivity order = next(SourceMoreActivity.class);
        assertTrue(settle(() -> texts(order.getWindow().getDecorView()).contains(sn)));
    }

    /**
     * Gives a ShadowApplication so getNextStartedActivity can be read.
     */
    private static org.robolectric.shadows.ShadowApplication shadowOf(android.app.Application a) {
        return org.robolectric.Shadows.shadowOf(a);
    }

    @Test
    public void joinGroupOrderAsksForCarsThenOpensTheOrder() throws Exception {
        // issueWay 2 is the group order: 6 trains at line price 3000.
        String sn = Seed.publish("13900070301", "豫货主三物流有限公司", Seed.entity(2, 6, "3000"));
        signIn("13900070302", "鲁承运三物流有限公司", true);
        receiving(1);
        SourceMoreActivity more = open(sn);
        tap(more.findViewById(R.id.bn_submit));
        SourceConfirmActivity confirm = next(SourceConfirmActivity.class);
        tap(confirm.findViewById(R.id.bn_confirm));
        // Confirming with no car count is refused before any dialog.
        assertEquals("请输入运输车次", ShadowToast.getTextOfLatestToast());
        ((EditText) confirm.findViewById(R.id.item_car).findViewById(R.id.et_content)).setText("2");
        tapAgain(confirm.findViewById(R.id.bn_confirm));
        tap(find(R.id.confirm_button));
        SourceSuccessActivity success = next(SourceSuccessActivity.class);
        JsonObject product = server().store().products.find("serialNumber", sn);
        // 6 trains minus the 2 joined leave 4.
        assertEquals(4, product.get("remainTrainNum").getAsInt());
        assertTrue(texts(success.getWindow().getDecorView()).contains("参团成功"));
        // the share card: 3000 × 120 t = 360000 元 shown as 36万元
        tap(success.findViewById(R.id.bn_share));
        // 6 trains × 20 t give the 120 t behind the card's amount.
        assertTrue(texts(find(R.id.ly_container)).toString(), texts(find(R.id.ly_container)).contains("36万元"));
        tap(success.findViewById(R.id.bn_more));
        SourceMoreActivity order = next(SourceMoreActivity.class);
        assertTrue(settle(() -> texts(order.getWindow().getDecorView()).contains(sn)));
    }
}
