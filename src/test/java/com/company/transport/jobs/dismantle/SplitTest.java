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
        assertTrue(settle(() -> rv.getChildCount() == 2));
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
}
