/*
 * Robolectric tests of the pickup-note and carrier-waybill screens, run against the in-process
 * test backend. Each test seeds two taken orders through SplitTest.twoOrders and then writes
 * waybill records straight into the store's waybills table. It then opens a list activity and
 * waits on the RecyclerView and on the backend's recorded requests. The tag given to orders() ends
 * each waybill number and plate, so tag 8 yields TD_81 and 京A10008, which is what the assertions
 * look for. The tall window qualifier lets every row of these short lists be laid out as a child,
 * so child counts equal item counts.
 */
package com.company.transport.jobs.dismantle;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import androidx.recyclerview.widget.RecyclerView;
import backend.Backend;
import com.company.transport.R;
import com.company.transport.adapter.PickupAdapter;
import com.company.transport.carry.CarryActivity;
import com.company.transport.carry.CarryMoreActivity;
import com.company.transport.pickup.PickupActivity;
import com.company.transport.pickup.PickupMoreActivity;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;
import static org.robolectric.Shadows.shadowOf;

/** E6–E9: pickup notes and carrier waybills of the orders my company took (waybills come from the drivers' side). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp")
public class PickupCarryTest {

    @Before
    public void session() throws Exception {
        // Runs before every test, so a view model built on an earlier test's Application and
        // session is not reused here.
        Orders.freshViewModels();
    }


    /**
     * Writes a waybill straight into the store, without going through the app. realNumber and
     * realAmount both get tons. expectedShippingTime is 08:00 six days ahead, the first day of the
     * published transport window. shippingTime is set to 09:00 that day only when complete is 1
     * and is left empty otherwise.
     */
    private static void waybill(String originSn, String sn, String driver, String mobile, String plate, double tons, int complete) {
        JsonObject w = new JsonObject();
        w.addProperty("executeDriverSn", sn);
        w.addProperty("originSn", originSn);
        w.addProperty("executeDriver", driver);
        w.addProperty("mobile", mobile);
        w.addProperty("plateNumber", plate);
        w.addProperty("transportationCategory", "重型厢式货车");
        w.addProperty("realNumber", tons);
        w.addProperty("realAmount", tons);
        w.addProperty("expectedShippingTime", Orders.day(6).substring(0, 10) + " 08:00:00");
        w.addProperty("shippingTime", complete == 1 ? Orders.day(6).substring(0, 10) + " 09:00:00" : "");
        w.addProperty("isComplete", complete);
        w.addProperty("isComment", false);
        server().store().table("waybills").add(w);
    }

    /** Two taken orders with three waybills: two on the first order (one done), one on the second. */
    private static String[] orders(String owner, String taker, String tag) throws Exception {
        // twoOrders returns the orders in publish order: a is the 4-train source to 朝阳区 and b is
        // the 2-train source to 海淀区.
        JsonObject[] o = SplitTest.twoOrders(owner, taker);
        String a = o[0].get("serialNumber").getAsString(), b = o[1].get("serialNumber").getAsString();
        // Order a gets a finished 25 t waybill and an open 24.5 t one, and the pickup screens are
        // expected to show 49.5, their sum. Order b gets a single finished 30 t waybill.
        waybill(a, "TD_" + tag + "1", "王一", "13700000001", "京A1000" + tag, 25, 1);
        waybill(a, "TD_" + tag + "2", "李二", "13700000002", "京A2000" + tag, 24.5, 0);
        waybill(b, "TD_" + tag + "3", "赵三", "13700000003", "京A3000" + tag, 30, 1);
        return new String[]{a, b};
    }

    private static <T extends android.app.Activity> ActivityController<T> start(Class<T> type) {
        // Builds the activity from an explicit intent and runs setup (create, start, resume,
        // visible). It returns the controller so a test can pause and resume the screen later.
        return Robolectric.buildActivity(type, new Intent(RuntimeEnvironment.getApplication(), type)).setup();
    }

    /**
     * Fills the search box and fires the keyboard's search action on it, the way a user submits a
     * query.
     */
    private static void search(android.app.Activity a, String text) {
        EditText box = a.findViewById(R.id.et_search);
        box.setText(text);
        box.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
    }

    /**
     * Returns the newest recorded request to exactly this path, scanning the request log from its
     * end. It fails the test if no such request was made.
     */
    private static Backend.Recorded last(String path) {
        List<Backend.Recorded> all = server().requests();
        for (int i = all.size() - 1; i >= 0; i--) if (all.get(i).path().equals(path)) return all.get(i);
        throw new AssertionError("no request to " + path);
    }

    @Test
    public void e6PickupListSearchesByOrderNumberAndKeepsTheQuery() throws Exception {
        String[] sn = orders("13900090601", "13900090602", "6");
        ActivityController<PickupActivity> c = start(PickupActivity.class);
        RecyclerView rv = c.get().findViewById(R.id.rv_content);
        // Waits for the adapter and both taken orders to be shown before searching.
        assertTrue(Orders.until(() -> rv.getAdapter() != null && rv.getChildCount() == 2));
        search(c.get(), "NO_SUCH_ORDER");
        // An unmatched number empties the adapter data. settle is enough here because the data is
        // read without needing a layout pass.
        assertTrue(settle(() -> ((PickupAdapter) rv.getAdapter()).getData().isEmpty()));
        // The clear button sits in the first child of the result bar. Clearing drops the query and
        // reloads both orders.
        tap(((ViewGroup) c.get().findViewById(R.id.ly_result)).getChildAt(0).findViewById(R.id.bn_clear));
        assertTrue(Orders.until(() -> answered(c.get().getPickupViewModel()) && rv.getChildCount() == 2));
        search(c.get(), sn[0]);
        assertTrue(Orders.until(() -> answered(c.get().getPickupViewModel()) && rv.getChildCount() == 1));
        assertTrue(texts(rv.getChildAt(0)).contains(sn[0]));
        assertTrue(texts(rv.getChildAt(0)).toString(), texts(rv.getChildAt(0)).contains("49.5"));
        // Takes the request count before the reload, so the wait below passes only on a new
        // request and not on the earlier search's answer.
        int asked = server().requests().size();
        c.pause().resume();     // a reload (as on coming back) asks again for the typed number
        assertTrue(Orders.until(() -> server().requests().size() > asked && answered(c.get().getPickupViewModel())));
        // The reload must repeat the typed number in the pickUpGoods query instead of fetching the
        // unfiltered list.
        assertTrue(last("/product/compApp/v1/contracts/product/pickUpGoods").query().contains("serialNumber=" + sn[0]));
        assertTrue(Orders.until(() -> rv.getChildCount() == 1));
    }

    @Test
    public void e7PickupDetailShowsEachDriverAndSavesPicture() throws Exception {
        String[] sn = orders("13900090701", "13900090702", "7");
        // The two marks are the plates of 王一 and 李二 under tag 7. Their types differ, so the detail
        // must pair each driver with that driver's own vehicle.
        synchronized (server().store()) {   // the drivers' vehicles, by plate
            server().store().table("vehicles").add(backend.Json.obj("mark", "京A10007", "transportationType", "厢式货车"));
            server().store().table("vehicles").add(backend.Json.obj("mark", "京A20007", "transportationType", "平板货车"));
        }
        PickupActivity list = start(PickupActivity.class).get();
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 2));
        // Picks the row of order a: child 0 if it has no tag and shows a's number, otherwise child
        // 1.
        View row = rv.getChildAt(0).getTag() == null && texts(rv.getChildAt(0)).contains(sn[0]) ? rv.getChildAt(0) : rv.getChildAt(1);
        tap(row.findViewById(R.id.layout));
        PickupMoreActivity more = next(PickupMoreActivity.class);
        ViewGroup users = more.findViewById(R.id.ly_users);
        // Order a has two waybills, so the detail shows two driver blocks.
        assertTrue(settle(() -> users.getChildCount() == 2));
        List<String> shown = texts(more.getWindow().getDecorView());
        assertTrue(shown.toString(), shown.contains("订单号 " + sn[0]));
        assertTrue(shown.toString(), shown.contains("北京市东城区一号库"));
        assertTrue(shown.toString(), shown.contains("49.5"));
        assertTrue(shown.toString(), shown.contains("王一") && shown.contains("李二") && shown.contains("京A2000" + "7"));
        // Each 车型 value is the text right after the first 车型 label that follows the driver's name.
        // For example, if 王一 is text 10 and 车型 is three texts later, subList gives 3, so the label
        // is at 13 and the value at 14.
        int one = shown.indexOf("王一"), two = shown.indexOf("李二");
        assertEquals("厢式货车", shown.get(shown.subList(one, shown.size()).indexOf("车型") + one + 1));
        assertEquals("平板货车", shown.get(shown.subList(two, shown.size()).indexOf("车型") + two + 1));
        // The download button only shows the picture preview; tapping the preview is what saves
        // it.
        tap(more.findViewById(R.id.bn_download));
        assertEquals(View.VISIBLE, find(R.id.im_download).getVisibility());
        // the host has no gallery (MediaStore provider): the picture the app inserts is caught where a gallery would keep it
        java.io.ByteArrayOutputStream gallery = new java.io.ByteArrayOutputStream();
        // Robolectric's ContentResolver shadow routes writes on this Uri into the stream, so the
        // JPEG bytes can be decoded below.
        shadowOf(RuntimeEnvironment.getApplication().getContentResolver())
                .registerOutputStream(android.net.Uri.parse(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI + "/1"), gallery);
        // Reads the width before saving, because the saved bitmap must be as wide as the scrolled
        // content.
        int width = find(R.id.ly_scroll).getWidth();
        tap(find(R.id.im_download));
        assertEquals("保存成功", ShadowToast.getTextOfLatestToast());
        android.graphics.Bitmap saved = android.graphics.BitmapFactory.decodeByteArray(gallery.toByteArray(), 0, gallery.size());
        assertNotNull("a JPEG was written", saved);
        assertEquals(width, saved.getWidth());
        // Once saved, no window may still show the preview.
        assertTrue(windows().stream().noneMatch(w -> w.findViewById(R.id.im_download) != null && w.isShown()));
    }

    @Test
    public void e8CarryListSearchesAndRatesACompletedWaybill() throws Exception {
        orders("13900090801", "13900090802", "8");
        ActivityController<CarryActivity> c = start(CarryActivity.class);
        RecyclerView rv = c.get().findViewById(R.id.rv_content);
        // The list shows three waybills in all: two on order a and one on b.
        assertTrue(Orders.until(() -> rv.getChildCount() == 3));
        search(c.get(), "王一");
        // Searching a driver's name keeps only that driver's waybill, TD_81.
        assertTrue(Orders.until(() -> answered(c.get().getCarryViewModel()) && rv.getChildCount() == 1));
        View row = rv.getChildAt(0);
        assertTrue(texts(row).contains("TD_81"));
        int asked = server().requests().size();
        c.pause().resume();
        assertTrue(Orders.until(() -> server().requests().size() > asked && answered(c.get().getCarryViewModel())));
        // Unlike the pickup list, the carriers list sends its query in the request body, as
        // querySearch.
        assertTrue(last("/product/compApp/v1/contracts/product/carriers").body().contains("\"querySearch\":\"王一\""));
        assertTrue(Orders.until(() -> rv.getChildCount() == 1));
        // confirming without a star sends nothing
        int before = server().requests().size();
        tap(rv.getChildAt(0).findViewById(R.id.bn_appraise));
        // Waits until the dialog's tag options are filled before confirming.
        assertTrue(settle(() -> ((ViewGroup) find(R.id.dialog_star_fl_content)).getChildCount() > 0));
        tap(find(R.id.confirm_button));
        // Waits out the app's one-second repeat-tap guard, so the next tap on bn_appraise opens
        // the dialog again.
        Orders.tapGuard();
        // Only requests made since the empty confirm are checked for a comment call.
        assertTrue(server().requests().subList(before, server().requests().size()).stream().noneMatch(r -> r.path().endsWith("/comment")));
        tap(rv.getChildAt(0).findViewById(R.id.bn_appraise));
        // The fourth star (index 3) gives score 4. The tags at indexes 0 and 2 are stored as
        // 001,003, as read back from the store below.
        tap(((ViewGroup) find(R.id.star)).getChildAt(3));
        tap(((ViewGroup) find(R.id.dialog_star_fl_content)).getChildAt(0));
        tap(((ViewGroup) find(R.id.dialog_star_fl_content)).getChildAt(2));
        tap(find(R.id.confirm_button));
        // Once the comment is answered, the row swaps the rate button for the rated one.
        assertTrue(settle(() -> rv.getChildAt(0).findViewById(R.id.bn_hasAppraise).getVisibility() == View.VISIBLE));
        assertEquals(View.GONE, rv.getChildAt(0).findViewById(R.id.bn_appraise).getVisibility());
        JsonObject w = server().store().table("waybills").find("executeDriverSn", "TD_81");
        assertEquals(4, w.get("score").getAsInt());
        assertEquals("001,003", w.get("content").getAsString());
    }

    @Test
    public void e9WaybillDetailShowsPriceSplitAndParties() throws Exception {
        orders("13900090901", "13900090902", "9");
        CarryActivity list = start(CarryActivity.class).get();
        RecyclerView rv = list.findViewById(R.id.rv_content);
        assertTrue(Orders.until(() -> rv.getChildCount() == 3));
        View row = null;
        // Finds, among the three rows, the one holding TD_93, the only waybill on order b.
        for (int i = 0; i < 3; i++) if (texts(rv.getChildAt(i)).contains("TD_93")) row = rv.getChildAt(i);
        tap(row.findViewById(R.id.layout));
        CarryMoreActivity more = next(CarryMoreActivity.class);
        // Uses the driver's name as the sign that the detail has loaded before its values are
        // read.
        assertTrue(settle(() -> texts(more.getWindow().getDecorView()).contains("赵三")));
        List<String> shown = texts(more.getWindow().getDecorView());
        // Each value is the text right after its label. 300 and 5小时 match the published linePrice
        // and timeCost.
        assertEquals("300", shown.get(shown.indexOf("货物单价") + 1));
        assertEquals("3", shown.get(shown.indexOf("运费单价") + 1));
        assertEquals("5小时", shown.get(shown.indexOf("发货时效") + 1));
        // The owner's company name shown is the one given when twoOrders signs the owner in.
        assertTrue(shown.toString(), shown.contains("甲货主物流有限公司"));
        assertTrue(shown.toString(), shown.contains("京A30009"));
        assertTrue(shown.toString(), shown.contains("TD_93"));
    }
}
