/*
 * Robolectric tests that drive the fleet screens against the in-process server. Each test puts
 * fleets, members, cars and bindings straight into the server store, starts an activity and taps
 * its views. It then checks both the rows on screen and the requests the server recorded. fleet
 * and driverIn build the fleet rows, and the People helpers add members, cars and bindings.
 * freshViewModels runs before every test.
 */
package com.company.transport.jobs.user;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.user.People.*;
import static com.company.transport.jobs.user.Rows.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Json;
import com.company.transport.R;
import com.company.transport.adapter.FleetListAdapter;
import com.company.transport.entity.LoginData;
import com.company.transport.fleet.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.scwang.smartrefresh.layout.SmartRefreshLayout;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** F11–F14: fleets: list and search, create, detail (rename, drivers, dissolve), add a driver and switch a driver's car. */
@RunWith(RobolectricTestRunner.class)
public class FleetJobsTest {
    @Before
    public void fresh() throws Exception {
        freshViewModels();
    }

    /**
     * Adds a fleet row for the company and returns the id the store assigned, or 0 if the row has
     * none. The serial is "TD" plus the name's hashCode, which the list test rebuilds the same way
     * to predict the shown text. isVirtual 0 is listed as 自有车队 and 1 as 外协车队. The members array
     * starts empty for driverIn to fill.
     */
    static long fleet(int companyId, String name, int isVirtual) {
        // Takes the same lock as the People helpers, so this insert does not interleave with other
        // code synchronizing on the store.
        synchronized (server().store()) {
            return (long) Json.num(server().store().table("fleets").add(Json.obj("companyId", companyId, "name", name,
                    "serialNumber", "TD" + name.hashCode(), "isVirtual", isVirtual, "members", new JsonArray())), "id", 0);
        }
    }

    /**
     * Appends a user/car pair to the members array of a fleet that must already exist, so call
     * fleet first.
     */
    static void driverIn(long fleetId, int userId, long carId) {
        synchronized (server().store()) {
            server().store().table("fleets").get(fleetId).getAsJsonArray("members").add(Json.obj("userId", userId, "transportationId", carId));
        }
    }

    /** F11 + F12: the fleet list searched by name; a new fleet created from it (an empty name refused first) shows on return. */
    @Test
    public void fleetListSearchAndCreate() throws Exception {
        LoginData me = signIn("13810110001", "某某物流有限公司", true);
        // Two fleets, and only the first gets a driver with an 8.5-ton car from car, so only its
        // row shows a load and a count.
        long one = fleet(me.getCompanyId(), "一队", 0);
        fleet(me.getCompanyId(), "二队", 1);
        int driver = member(me.getCompanyId(), "13810110002", "赵六", 1, 7);
        long truck = car(me.getCompanyId(), driver, "京F11001", 1);
        bind(me.getCompanyId(), driver, truck, 1);
        driverIn(one, driver, truck);
        org.robolectric.android.controller.ActivityController<FleetListActivity> c = Robolectric.buildActivity(FleetListActivity.class).setup();
        FleetListActivity screen = c.get();
        RecyclerView list = screen.findViewById(R.id.rv_content);
        // Row order is not assumed, so each row's texts are joined with '|' and the two rows are
        // told apart by the leading name.
        assertTrue(settle(() -> count(list) == 2));
        String first = String.join("|", texts(row(list, 0))), second = String.join("|", texts(row(list, 1)));
        // own is one of the two String references, so the identity check picks the other row as
        // the outsourced one.
        String own = first.startsWith("一队|") ? first : second, outsourced = own == first ? second : first;
        // The own fleet sums its single car, giving 8.5吨, 厢式货车 and 1辆; the empty fleet shows 0吨,
        // 暂无 and 0辆.
        assertEquals(own, "一队|自有车队|TD" + "一队".hashCode() + "|总载重|8.5吨|车辆类型|厢式货车|车辆数|1辆", own);
        assertEquals(outsourced, "二队|外协车队|TD" + "二队".hashCode() + "|总载重|0吨|车辆类型|暂无|车辆数|0辆", outsourced);
        ((EditText) screen.findViewById(R.id.et_search)).setText("二");
        // Searching for "二" leaves only the second fleet, which is checked through the adapter
        // data rather than the row text.
        tap(screen.findViewById(R.id.bn_search));
        assertTrue(settle(() -> count(list) == 1));
        assertEquals("二队", ((FleetListAdapter) list.getAdapter()).getData().get(0).getName());

        tap(screen.findViewById(R.id.bn_create));
        FleetCreateActivity create = next(FleetCreateActivity.class);
        // An empty name must be refused with a toast before any fleet is created.
        tap(create.findViewById(R.id.bn_create));
        assertEquals("请输入车队名称", ShadowToast.getTextOfLatestToast());
        ((EditText) create.findViewById(R.id.item_teamName).findViewById(R.id.et_content)).setText("三队");
        tapAgain(create.findViewById(R.id.bn_create));
        // Once a named fleet is saved the create screen finishes, and the store holds a row with
        // that name.
        assertTrue(settle(create::isFinishing));
        assertEquals("三队", Json.str(server().store().table("fleets").find("name", "三队"), "name"));

        tapAgain(screen.findViewById(R.id.bn_search));          // the search field emptied: everything again
        // The first repeated search still carries "二", so the view model is waited on before the
        // field is cleared.
        assertTrue(settle(() -> answered(screen.getFleetViewModel())));
        ((EditText) screen.findViewById(R.id.et_search)).setText("");
        tapAgain(screen.findViewById(R.id.bn_search));
        // An empty search lists every fleet: the two seeded plus the one just created, three in
        // all.
        assertTrue(settle(() -> answered(screen.getFleetViewModel()) && count(list) == 3));
    }

    /** F13: fleet detail from the list: header and drivers, rename; removing an idle driver asks for a confirm. */
    @Test
    public void fleetDetail() throws Exception {
        LoginData me = signIn("13810130001", "某某物流有限公司", true);
        int cid = me.getCompanyId();
        // One fleet with two drivers, each bound to their own car, so the detail lists two rows
        // and the header reads 2人.
        long id = fleet(cid, "四队", 0);
        int a = member(cid, "13810130002", "李四", 1, 7), b = member(cid, "13810130003", "王五", 1, 7);
        long ca = car(cid, a, "京F13001", 1), cb = car(cid, b, "京F13002", 1);
        bind(cid, a, ca, 1);
        bind(cid, b, cb, 1);
        driverIn(id, a, ca);
        driverIn(id, b, cb);
        FleetListActivity fleets = Robolectric.buildActivity(FleetListActivity.class).setup().get();
        RecyclerView rows = fleets.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(rows) == 1));
        tap(row(rows, 0).findViewById(R.id.layout));
        FleetMoreActivity screen = next(FleetMoreActivity.class);
        RecyclerView drivers = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(drivers) == 2));
        assertEquals("四队", ((TextView) screen.findViewById(R.id.tx_name)).getText().toString());
        assertEquals("车队司机(2人)", ((TextView) screen.findViewById(R.id.tx_userNumber)).getText().toString());

        // The edit dialog is reached with find; confirming the new name must update the header
        // text.
        tap(screen.findViewById(R.id.bn_edit));
        ((EditText) find(R.id.responsible)).setText("五队");
        tap(find(R.id.confirm_button));
        assertTrue(settle(() -> "五队".equals(((TextView) screen.findViewById(R.id.tx_name)).getText().toString())));

        // Keeps the first driver's name so the check after removal shows that row, and not the
        // other, was dropped.
        String gone = ((com.company.transport.adapter.FleetUserAdapter) drivers.getAdapter()).getData().get(0).getName();
        tap(row(drivers, 0).findViewById(R.id.img_remove));
        // The newest window must be the confirm dialog, and nothing is removed until its confirm
        // button is tapped.
        assertTrue(texts(windows().get(windows().size() - 1)).contains("确认是否移除该司机?"));
        tapAgain(find(R.id.confirm_button));
        assertTrue(settle(() -> count(drivers) == 1));
        // Exactly one delete request for this fleet must reach the server.
        assertEquals(1, sent("/team/user/del/" + id + "/").size());
        assertNotEquals(gone, ((com.company.transport.adapter.FleetUserAdapter) drivers.getAdapter()).getData().get(0).getName());

        // Dissolving also needs a confirm. Afterwards the screen finishes, the success toast shows
        // and the fleet is gone from the store.
        tap(screen.findViewById(R.id.bn_dissolution));
        assertTrue(texts(windows().get(windows().size() - 1)).contains("请确认是否解散车队?"));
        tapAgain(find(R.id.confirm_button));
        assertTrue(settle(screen::isFinishing));
        assertEquals("解散车队成功", ShadowToast.getTextOfLatestToast());
        assertNull(server().store().table("fleets").get(id));
    }

    /** F14: add a driver (picked in the user sheet, which also pages) with a car; then switch a driver's car from the detail. */
    @Test
    public void addAndSwitchDriver() throws Exception {
        LoginData me = signIn("13810140001", "某某物流有限公司", true);
        int cid = me.getCompanyId();
        long id = fleet(cid, "六队", 0);
        // One driver with two cars, only the first bound. Ten more members fill the user sheet
        // past one page.
        int li = member(cid, "13810140002", "李四", 1, 7);
        long c1 = car(cid, li, "京G14001", 1), c2 = car(cid, li, "京G14002", 1);
        bind(cid, li, c1, 1);
        for (int i = 0; i < 10; i++) member(cid, "138101401" + (10 + i), "司机" + i, 1, 7);
        // The intent carries only the fleet id, so the screen opens for adding a driver.
        Intent add = new Intent(RuntimeEnvironment.getApplication(), FleetAddUserActivity.class).putExtra("id", id);
        FleetAddUserActivity screen = Robolectric.buildActivity(FleetAddUserActivity.class, add).setup().get();
        // Adding with no user chosen must be refused with a toast.
        tap(screen.findViewById(R.id.bn_add));
        assertEquals("请选择用户", ShadowToast.getTextOfLatestToast());

        tap(screen.findViewById(R.id.item_userName));
        RecyclerView users = (RecyclerView) find(R.id.rv_content);
        // The sheet shows ten users on its first page. Pulling up on the refresh layout that is
        // the list's direct parent loads one more, eleven in all.
        assertTrue(settle(() -> count(users) == 10));
        SmartRefreshLayout more = (SmartRefreshLayout) users.getParent();
        pullUp(more);
        assertTrue(settle(() -> count(users) == 11));
        ((EditText) find(R.id.et_search)).setText("李四");
        tap(find(R.id.bn_search));
        assertTrue(settle(() -> count(users) == 1));
        tap(row(users, 0).findViewById(R.id.layout));
        RecyclerView cars = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(cars) == 2));
        // The first car row is expected to be c1, which the add request path checks as
        // fleet/user/car.
        tap(row(cars, 0).findViewById(R.id.ly_bg));
        tapAgain(screen.findViewById(R.id.bn_add));
        assertTrue(settle(screen::isFinishing));
        assertTrue(sent("/team/user/add/" + id + "/" + li + "/" + c1).size() == 1);

        // With the current mark, user details and fleet id, the same activity opens in switch
        // mode, titled 切换车辆.
        Intent sw = new Intent(RuntimeEnvironment.getApplication(), FleetAddUserActivity.class).putExtra("mark", "京G14001")
                .putExtra("userId", (long) li).putExtra("head", "").putExtra("name", "李四").putExtra("phone", "13810140002").putExtra("id", id);
        FleetAddUserActivity change = Robolectric.buildActivity(FleetAddUserActivity.class, sw).setup().get();
        RecyclerView list = change.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 2));
        assertEquals("切换车辆", ((TextView) change.findViewById(R.id.tx_title)).getText().toString());
        // Row order is not assumed, so the row holding the other mark, 京G14002, is picked.
        int other = texts(row(list, 0)).contains("京G14002") ? 0 : 1;
        tap(row(list, other).findViewById(R.id.ly_bg));
        tap(change.findViewById(R.id.bn_add));
        assertTrue(settle(change::isFinishing));
        // The switch is sent as an update naming the fleet, the driver and the new car c2.
        assertTrue(sent("/team/user/update/" + id + "/" + li + "/" + c2).size() == 1);
    }
}
