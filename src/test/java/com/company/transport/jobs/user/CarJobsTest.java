/*
 * Drives the vehicle screens under Robolectric against the test server. Each test signs in with
 * its own mobile and seeds vehicles straight into the store through car(...). It then waits with
 * settle until the list or the view models have answered. Assertions look at both the adapter's
 * data and the stored vehicles table or the request bodies sent.
 */
package com.company.transport.jobs.user;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.user.People.*;
import static com.company.transport.jobs.user.Rows.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Json;
import com.company.transport.MainActivity;
import com.company.transport.Photos;
import com.company.transport.R;
import com.company.transport.adapter.CarManagerAdapter;
import com.company.transport.car.*;
import com.company.transport.entity.LoginData;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** F7–F10: the company's vehicles: list with filters, create with licence OCR, detail and delete, result page. */
@RunWith(RobolectricTestRunner.class)
public class CarJobsTest {
    /**
     * Each test starts with fresh view models, so data loaded by one test does not carry into the
     * next.
     */
    @Before
    public void fresh() throws Exception {
        freshViewModels();
    }

    /** F7: the vehicle list searched by plate, filtered by ownership, a row deleted from the list (the list reloads). */
    @Test
    public void vehicleListFiltersAndDelete() throws Exception {
        LoginData me = signIn("13810070001", "某某物流有限公司", true);
        // The last car(...) argument is the ownership: 1 own, 2 outsourced, matching relation 2 in
        // the filter test.
        int cid = me.getCompanyId(), uid = server().store().userByMobile("13810070001").id;
        car(cid, uid, "京C70001", 1);
        car(cid, uid, "京C70002", 2);
        car(cid, uid, "津C70003", 1);
        CarActivity screen = Robolectric.buildActivity(CarActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 3));

        ((EditText) screen.findViewById(R.id.et_word)).setText("京C");
        // Searching "京C" keeps the two 京C plates and drops 津C70003.
        tap(screen.findViewById(R.id.tx_searct));
        assertTrue(settle(() -> count(list) == 2));
        tap(screen.findViewById(R.id.ly_right));
        tap(cell(screen.findViewById(R.id.vw_belong), "外协"));
        // The search and the 外协 ownership filter combine, leaving only the outsourced 京C70002.
        assertTrue(settle(() -> count(list) == 1));
        assertEquals("京C70002", ((CarManagerAdapter) list.getAdapter()).getData().get(0).getMark());

        // Clearing removes both the word and the filter, so all three return.
        tap(screen.findViewById(R.id.ic_clearn));
        assertTrue(settle(() -> count(list) == 3));
        // Takes whichever plate the list shows first rather than assuming an order.
        String gone = ((CarManagerAdapter) list.getAdapter()).getData().get(0).getMark();
        tap(row(list, 0).findViewById(R.id.ly_unbind));
        assertTrue(settle(() -> count(list) == 2));
        // The unbind deleted the vehicle on the server, not just the row.
        assertNull(server().store().table("vehicles").find("mark", gone));
    }

    /** F7: a filter picked after the next page was loaded searches from the first page again. */
    @Test
    public void vehicleFilterAfterLoadMore() throws Exception {
        LoginData me = signIn("13810071001", "某某物流有限公司", true);
        int cid = me.getCompanyId(), uid = server().store().userByMobile("13810071001").id;
        // Plates 京H71010 to 京H71020 make 11 outsourced cars. With the own car that makes 12, so
        // the first page of 10 leaves 2 for the next.
        for (int i = 10; i <= 20; i++) car(cid, uid, "京H710" + i, 2);     // 11 outsourced, then an own car: 12, a page is 10
        car(cid, uid, "京H71099", 1);
        CarActivity screen = Robolectric.buildActivity(CarActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> answered(screen.getCarModel()) && count(list) == 10));
        // Loading more appends the second page, giving 12 rows.
        pullUp(screen.findViewById(R.id.ly_refresh));
        assertTrue(settle(() -> answered(screen.getCarModel()) && count(list) == 12));

        String path = "/transportation/compApp/v1/query/page";
        // Counts page queries before the filter so a new one can be told apart.
        int before = sent(path).size();
        tap(screen.findViewById(R.id.ly_right));
        tap(cell(screen.findViewById(R.id.vw_belong), "外协"));
        assertTrue(settle(() -> answered(screen.getCarModel()) && sent(path).size() > before));
        String asked = sent(path).get(sent(path).size() - 1);
        // The filtered query starts again at page 1 and asks for relation 2 only.
        assertTrue(asked, asked.contains("\"page\":1,") && asked.contains("\"relation\":2"));
        List<String> first = new ArrayList<>(), shown = new ArrayList<>();
        // The expected first page is 京H71020 down to 京H71011: ten plates, with the own car 京H71099
        // excluded.
        for (int i = 20; i > 10; i--) first.add("京H710" + i);                // newest first
        ((CarManagerAdapter) list.getAdapter()).getData().forEach(c -> shown.add(c.getMark()));
        // An exact match shows the list was replaced, not appended to the twelve rows.
        assertEquals(first, shown);
    }

    /** F8 + F10: register a vehicle: type, category, load, licence front read by OCR; the result page; a missing photo refused first. */
    @Test
    public void createVehicleWithLicenceOcr() throws Exception {
        signIn("13810080001", "某某物流有限公司", true);
        CarActivity list = Robolectric.buildActivity(CarActivity.class).setup().get();
        tap(list.findViewById(R.id.bt_addcar));
        CarEditActivity screen = next(CarEditActivity.class);
        assertTrue(settle(() -> answered(screen.getCarViewModel())));      // the vehicle types and categories the dialogs offer

        // The type dialog is confirmed without a pick, and the save body below shows it as 001.
        tap(screen.findViewById(R.id.item_vehicleType));
        tap(find(R.id.bn_confirm));
        tap(screen.findViewById(R.id.item_vehicleVariety));
        // The category tile is looked up in the newest window by title start, then its clickable
        // R.id.layout ancestor is tapped.
        tap(parentWithId(titled(windows().get(windows().size() - 1), "2轴-6.8米高栏"), R.id.layout));
        tap(find(R.id.bn_confirm));
        ((EditText) screen.findViewById(R.id.item_averageCargo).findViewById(R.id.et_content)).setText("18");

        tap(screen.findViewById(R.id.bn_save));
        // Saving without the licence photo only toasts; no result screen opens.
        assertEquals("请上传机动车行驶证主副页", ShadowToast.getTextOfLatestToast());

        Photos.grant();
        tap(screen.findViewById(R.id.ic_driverfront1));
        Photos.album();
        // The picked PNG carries the plate, owner and other fields as key=value text for the OCR
        // reply.
        Photos.picked(Photos.png("licence-front", "plate_num=京D80001", "owner=某某物流有限公司", "overall_dimension=9600x2400x3000mm",
                "vin=LZZ1234567890", "issue_date=2020-05-01"));
        // Saving waits for one vehicle OCR call, an object storage metadata request, and both
        // models answered, so the form holds the OCR values.
        assertTrue(settle(() -> sent("/datacenter/ocr/vehicle").size() == 1 && !sent("/oss/metadata/").isEmpty()
                && answered(screen.getObsModel()) && answered(screen.getOcrModel())));
        tapAgain(screen.findViewById(R.id.bn_save));
        CarResultActivity result = next(CarResultActivity.class);
        assertEquals("新增车辆", ((TextView) result.findViewById(R.id.tx_navtext)).getText().toString());
        String saved = sent("/transportation/compApp/v1/save").get(0);
        // The 2轴-6.8米高栏 tile is sent as category 202, and the plate comes from OCR.
        assertTrue(saved, saved.contains("\"category\":\"202\"") && saved.contains("\"type\":\"001\"") && saved.contains("京D80001"));
        JsonObject car = server().store().table("vehicles").find("mark", "京D80001");
        // The stored holder is the owner read from the licence.
        assertEquals("某某物流有限公司", Json.str(car, "holder"));

        tap(result.findViewById(R.id.bn_back));
        Intent home = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), home.getComponent().getClassName());
        // Going back opens MainActivity with flag 2.
        assertEquals(2, home.getIntExtra("flag", 0));
    }

    /** F9: a vehicle's detail from the list row, then deleted after the confirm. */
    @Test
    public void vehicleDetailAndDelete() throws Exception {
        LoginData me = signIn("13810090001", "某某物流有限公司", true);
        int uid = server().store().userByMobile("13810090001").id;
        car(me.getCompanyId(), uid, "京E90001", 1);
        car(me.getCompanyId(), uid, "京E90002", 2);
        CarActivity list = Robolectric.buildActivity(CarActivity.class).setup().get();
        RecyclerView rows = list.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(rows) == 2));
        // Rows may come in either order, so the index of 京E90001 is looked up.
        int at = ((CarManagerAdapter) rows.getAdapter()).getData().get(0).getMark().equals("京E90001") ? 0 : 1;
        tap(row(rows, at).findViewById(R.id.ly_bg));
        CarInfoActivity screen = next(CarInfoActivity.class);
        assertTrue(settle(() -> "京E90001".equals(((TextView) screen.findViewById(R.id.tx_carlicece)).getText().toString())));
        List<String> shown = texts(screen.findViewById(android.R.id.content));
        // The detail shows load, type and category as the seeded car holds them.
        assertTrue(shown.toString(), shown.contains("8.5吨") && shown.contains("厢式货车") && shown.contains("2轴-4.2米厢车"));

        int before = sent("/transportation/compApp/v1/delete").size();
        tap(screen.findViewById(R.id.ly_remove));
        tap(find(R.id.cancel_button));
        // Cancelling the confirm sends no delete.
        assertEquals(before, sent("/transportation/compApp/v1/delete").size());
        tapAgain(screen.findViewById(R.id.ly_remove));
        tap(find(R.id.confirm_button));
        // The confirmed delete closes the detail screen.
        assertTrue(settle(screen::isFinishing));
        assertNull(server().store().table("vehicles").find("mark", "京E90001"));
    }

    /** The text view whose text starts so (a category tile's title ends with its drive line). */
    static View titled(View root, String start) {
        // Searches depth-first in child order and returns the first TextView whose text starts
        // with start, or null if none does.
        if (root instanceof TextView && ((TextView) root).getText().toString().startsWith(start)) return root;
        if (root instanceof android.view.ViewGroup) {
            android.view.ViewGroup g = (android.view.ViewGroup) root;
            for (int i = 0; i < g.getChildCount(); i++) {
                View t = titled(g.getChildAt(i), start);
                if (t != null) return t;
            }
        }
        return null;
    }

    /**
     * Climbs from v through its parents to the first view with the id, returning v itself if it
     * already has it.
     */
    static View parentWithId(View v, int id) {
        while (v != null && v.getId() != id) v = (View) v.getParent();
        return v;
    }
}
