package com.company.transport.jobs.home;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import backend.Backend;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.home.MineFragment;
import com.company.transport.home.TradeFragment;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A8–A10: the trade hall, the workbench and my page inside MainActivity. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class HomeTabsTest {

    private static Context app() { return RuntimeEnvironment.getApplication(); }

    private static String started(android.app.Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && "android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(i.getAction())) i = shadowOf(from).getNextStartedActivity();
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    private static JsonArray places(String... names) {
        JsonArray out = new JsonArray();
        for (String n : names) out.add(n);
        return out;
    }

    private static MainActivity main() {
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @Test
    public void a8TradeHallPagesGoodsShowsCapacityAndNotices() {
        Backend server = server();
        synchronized (server.store()) {
            for (int i = 1; i <= 12; i++) {
                JsonObject p = new JsonObject();
                p.addProperty("serialNumber", "TP_PRODUCT8" + i);
                p.addProperty("orderStatusCode", "ISSUED");
                p.addProperty("productNameName", "煤炭" + i);
                p.add("loadAddressName", places("山西省", "太原市", "小店区"));
                p.add("unloadAddressName", places("河北省", "石家庄市"));
                server.store().products.add(p);
            }
            JsonObject c = new JsonObject();
            c.addProperty("serialNumber", "TP_TRANSPORT81");
            c.addProperty("orderStatusCode", "ISSUED");
            c.add("loadAddressName", places("山西省", "太原市", "小店区"));
            c.add("unloadAddressName", places("河北省", "石家庄市", "长安区"));
            server.store().capacities.add(c);
            for (String text : new String[] {"张三接了一单煤炭", "李四发布了运力"}) {
                JsonObject f = new JsonObject();
                f.addProperty("content", text);
                server.store().orderFeed.add(f);
            }
        }
        MainActivity main = main();
        TradeFragment trade = (TradeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        assertTrue(settle(() -> trade.productAdapter.getData().size() == 10));
        assertEquals("TP_PRODUCT812", trade.productAdapter.getData().get(0).getSerialNumber());
        trade.onLoadMore(trade.getView().findViewById(R.id.ly_refresh));
        assertTrue(settle(() -> trade.productAdapter.getData().size() >= 12));
        assertEquals("TP_PRODUCT81", trade.productAdapter.getData().get(11).getSerialNumber());
        TextView notices = trade.getView().findViewById(R.id.tx_today);
        assertTrue(settle(() -> notices.getText().toString().contains("李四发布了运力    张三接了一单煤炭")));

        tap(trade.getView().findViewById(R.id.freight_button));
        assertTrue(settle(() -> trade.transportAdapter.getData().size() > 0));
        assertEquals("TP_TRANSPORT81", trade.transportAdapter.getData().get(0).getSerialNumber());

        tap(trade.getView().findViewById(R.id.tx_search));   // not signed in: the login screen instead
        assertEquals(".login.LoginActivity", started(main));
    }

    @Test
    public void a10MinePageShowsUserAndContactDials() throws Exception {
        Backend server = server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        signIn("13500000101", "十号物流", false);
        MainActivity main = main();
        main.findViewById(R.id.mine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = (MineFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        TextView name = mine.getView().findViewById(R.id.tx_username);
        assertTrue(settle(() -> !name.getText().toString().isEmpty()));

        tap(mine.getView().findViewById(R.id.bn_contact));
        assertEquals("400-0000000", ((TextView) find(R.id.tx_number)).getText().toString());
        tap(find(R.id.confirm_button));
        assertEquals("android.intent.action.DIAL tel:400-0000000", started(main));
    }
}
