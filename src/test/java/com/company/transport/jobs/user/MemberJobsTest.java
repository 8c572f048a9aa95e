/*
 * Robolectric tests for the company member screens. They cover the member list with its search,
 * relation and duty filters and paging, inviting a user, editing roles and car bindings, binding a
 * car, the member detail and a driver's monthly plan. Each test puts users, memberships, cars,
 * bindings and schedules straight into the server store through People and plan. It then opens an
 * activity, taps through it and checks rows, toasts and the requests found with sent.
 * freshViewModels runs before every test.
 */
package com.company.transport.jobs.user;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.user.People.*;
import static com.company.transport.jobs.user.Rows.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import backend.Json;
import com.company.transport.R;
import com.company.transport.adapter.UserAdapter;
import com.company.transport.entity.LoginData;
import com.company.transport.user.*;
import com.google.gson.JsonObject;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** F1–F6: company members, invitation, editing, cars of a member, member detail, monthly plan. */
@RunWith(RobolectricTestRunner.class)
public class MemberJobsTest {
    @org.junit.Before
    public void fresh() throws Exception {
        freshViewModels();
    }

    /** F1: the member list from the workbench, searched by name and filtered by relation and duty. */
    @Test
    public void membersSearchAndFilter() throws Exception {
        LoginData me = signIn("13810010001", "某某物流有限公司", true);
        // Three members beside the owner, with relation/role 1/7, 2/7 and 1/2, so each filter
        // below leaves exactly one row.
        member(me.getCompanyId(), "13810010002", "李四", 1, 7);
        member(me.getCompanyId(), "13810010003", "王五", 2, 7);
        member(me.getCompanyId(), "13810010004", "赵六", 1, 2);
        UserActivity screen = Robolectric.buildActivity(UserActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), UserActivity.class)).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> answered(screen.getUserModel()) && count(list) == 4));     // the duty filter's cells too

        ((EditText) screen.findViewById(R.id.et_word)).setText("王五");
        // Searching by name keeps only the matching row.
        tapAgain(screen.findViewById(R.id.tx_searct));
        assertTrue(settle(() -> count(list) == 1));
        assertTrue(texts(row(list, 0)).contains("王五"));

        // Clearing the word brings back all four rows.
        tap(screen.findViewById(R.id.ic_clearn));
        assertTrue(settle(() -> count(list) == 4));
        // The right tab opens the relation filter, where 外协 matches relation 2, the only member
        // added with it.
        tap(screen.findViewById(R.id.ly_right));
        tap(cell(screen.findViewById(R.id.vw_guanxi), "外协"));
        assertTrue(settle(() -> count(list) == 1));
        assertEquals("王五", ((UserAdapter) list.getAdapter()).getData().get(0).getName());

        tap(cell(screen.findViewById(R.id.vw_guanxi), "全部"));
        assertTrue(settle(() -> count(list) == 4));
        // The left tab opens the duty filter, where 调度员 is role 2. Only one member has that role,
        // and the last page request carries jobList=2.
        tap(screen.findViewById(R.id.ly_left));
        tap(cell(screen.findViewById(R.id.vw_zhiwu), "调度员"));
        assertTrue(settle(() -> count(list) == 1));
        assertTrue(sent("/companyUser/page").get(sent("/companyUser/page").size() - 1).contains("jobList=2"));

        // a name nobody has: the list is empty
        tapAgain(cell(screen.findViewById(R.id.vw_zhiwu), "全部"));
        assertTrue(settle(() -> count(list) == 4));
        ((EditText) screen.findViewById(R.id.et_word)).setText("不存在");
        tapAgain(screen.findViewById(R.id.tx_searct));
        assertTrue(settle(() -> count(list) == 0));
    }

    /** F1: a relation picked after the next page of members was loaded searches from the first page again. */
    @Test
    public void memberFilterAfterLoadMore() throws Exception {
        LoginData me = signIn("13810011001", "某某物流有限公司", true);
        // Eleven outsourced members (i from 10 to 20) plus the owner make twelve, so the first
        // page of ten is full.
        for (int i = 10; i <= 20; i++) member(me.getCompanyId(), "138100111" + i, "司机" + i, 2, 7);   // the owner and 11 outsourced: 12
        UserActivity screen = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> answered(screen.getUserModel()) && count(list) == 10));
        // Pulling up loads the second page, the remaining two rows.
        pullUp(screen.findViewById(R.id.ly_refresh));
        assertTrue(settle(() -> answered(screen.getUserModel()) && count(list) == 12));

        // Counts the page requests so far, so only a request made after the filter tap satisfies
        // the wait.
        int before = sent("/companyUser/page").size();
        tap(screen.findViewById(R.id.ly_right));
        tap(cell(screen.findViewById(R.id.vw_guanxi), "外协"));
        assertTrue(settle(() -> answered(screen.getUserModel()) && sent("/companyUser/page").size() > before));
        String asked = sent("/companyUser/page").get(sent("/companyUser/page").size() - 1);
        // The new request must restart at page 1 with relation=2. The '&' on both sides stops a
        // value such as page=12 from passing.
        assertTrue(asked, asked.contains("&page=1&") && asked.contains("relation=2"));
        // The shown data must equal exactly 司机10 to 司机19 in order, which shows the earlier second
        // page was dropped and not appended to.
        List<String> first = new ArrayList<>(), shown = new ArrayList<>();
        for (int i = 10; i < 20; i++) first.add("司机" + i);
        ((UserAdapter) list.getAdapter()).getData().forEach(u -> shown.add(u.getName()));
        assertEquals(first, shown);
    }

    /** F2: invite a registered user by mobile with a relation and roles; a wrong mobile is refused first. */
    @Test
    public void inviteMember() throws Exception {
        signIn("13810020001", "某某物流有限公司", true);
        // The invitee is registered but not yet a member; its id is compared with the posted body.
        int invitee = server().createUser("13810020002", "abc123");
        UserActivity list = Robolectric.buildActivity(UserActivity.class).setup().get();
        tap(list.findViewById(R.id.bt_addUser));
        AddUserActivity screen = next(AddUserActivity.class);
        EditText phone = screen.findViewById(R.id.et_phone);

        // A seven-digit number is rejected with a toast before any search.
        phone.setText("1381002");
        tapAgain(screen.findViewById(R.id.bn_search));
        assertEquals("请输入正确的手机号", ShadowToast.getTextOfLatestToast());

        phone.setText("13810020002");
        tapAgain(screen.findViewById(R.id.bn_search));
        // A valid mobile shows the result panel, and its text includes that mobile.
        assertTrue(settle(() -> screen.findViewById(R.id.ly_result).getVisibility() == View.VISIBLE));
        assertTrue(((TextView) screen.findViewById(R.id.tx_userInfo)).getText().toString().contains("13810020002"));

        tap(cell(screen.findViewById(R.id.vw_guanxi), "职员"));
        // Picking 职员 loads the role cells, so the test waits for the view model's answer and a 司机
        // cell before tapping.
        assertTrue(settle(() -> answered(screen.getAddUserModel()) && cell(screen.findViewById(R.id.vw_zhiwu), "司机") != null));
        tap(cell(screen.findViewById(R.id.vw_zhiwu), "司机"));
        tap(cell(screen.findViewById(R.id.vw_zhiwu), "调度员"));
        tap(screen.findViewById(R.id.bt_invitation));
        assertTrue(settle(() -> "邀请成功".equals(ShadowToast.getTextOfLatestToast())));
        List<String> posted = sent("/companyUser/add/push");
        assertEquals(1, posted.size());
        // A sent entry reads "METHOD path?query body", so the body is the text after the first
        // space past the '?'.
        JsonObject body = Json.parse(posted.get(0).substring(posted.get(0).indexOf(' ', posted.get(0).indexOf('?')) + 1)).getAsJsonObject();
        assertEquals(invitee, body.get("userId").getAsInt());
        // 职员 is posted as relation 1, and the two tapped roles give two roleVos.
        assertEquals(1, body.get("relation").getAsInt());
        assertEquals(2, body.getAsJsonArray("roleVos").size());
        // After a successful invite the result panel is hidden again.
        assertEquals(View.GONE, screen.findViewById(R.id.ly_result).getVisibility());
    }

    /** F3: edit a member from the list: a role more, set the other car default, unbind one, save; then remove a member. */
    @Test
    public void editMember() throws Exception {
        LoginData me = signIn("13810030001", "某某物流有限公司", true);
        int cid = me.getCompanyId();
        int li = member(cid, "13810030002", "李四", 1, 7);
        // The member has two cars: a is bound as the default and b is not.
        long a = car(cid, li, "京A30001", 1), b = car(cid, li, "京A30002", 1);
        bind(cid, li, a, 1);
        bind(cid, li, b, 0);
        member(cid, "13810030003", "王五", 2, 7);
        UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = users.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 3));
        // The owner is listed too, so the member's row is found by name among the first two rows.
        int row = ((UserAdapter) list.getAdapter()).getData().get(0).getName().equals("李四") ? 0 : 1;
        tap(row(list, row).findViewById(R.id.bt_edit));
        EditUserActivity screen = next(EditUserActivity.class);
        RecyclerView cars = screen.findViewById(R.id.rv_content);
        // The cars and the role cells load separately, so the test waits for both.
        assertTrue(settle(() -> count(cars) == 2 && cell(screen.findViewById(R.id.tl_userzhiwu), "调度员") != null));
        assertEquals("李四", ((TextView) screen.findViewById(R.id.tx_name)).getText().toString());

        // Parsed as (a || b) ? 0 : 1. Row 0 is picked when it shows the second mark or its default
        // tag is hidden, otherwise row 1, so the non-default car is chosen.
        int other = texts(row(cars, 0)).contains("京A30002") || !row(cars, 0).findViewById(R.id.tx_default).isShown() ? 0 : 1;
        tap(row(cars, other).findViewById(R.id.bn_setdefault));
        // Setting a default sends one binding update and reloads the screen; the wait covers both.
        assertTrue(settle(() -> "成功设置默认车辆".equals(ShadowToast.getTextOfLatestToast()) && answered(screen.getEditUserModel())));   // and its reload
        assertEquals(1, sent("/transportation/compApp/v1/user/update").size());

        // Unbinding the first row needs a confirm. The reload then shows one car, and the delete
        // body names transportId.
        tap(row(cars, 0).findViewById(R.id.ly_unbind));
        tap(find(R.id.confirm_button));
        assertTrue(settle(() -> answered(screen.getEditUserModel()) && count(cars) == 1));     // the reload, the role cells rebuilt too
        assertTrue(sent("/transportation/compApp/v1/user/delete").get(0).contains("\"transportId\""));

        assertTrue(cell(screen.findViewById(R.id.tl_userzhiwu), "调度员") != null);
        // The role cells survive the rebuild, and tapping 调度员 adds role 2 next to role 7.
        tap(cell(screen.findViewById(R.id.tl_userzhiwu), "调度员"));
        tap(screen.findViewById(R.id.bn_save));
        assertTrue(settle(screen::isFinishing));
        String put = sent("/companyUser/update").get(0);
        // The saved body must carry roles 7 and 2 and relation 1; the role checks are loose
        // substring matches.
        assertTrue(put, put.contains("7") && put.contains("2") && put.contains("\"relation\":1"));

        // the other member is removed after the confirm
        Robolectric.buildActivity(EditUserActivity.class, new Intent(RuntimeEnvironment.getApplication(), EditUserActivity.class)
                .putExtra("id", 0L).putExtra("userId", (long) server().store().userByMobile("13810030003").id)
                .putExtra("companyId", String.valueOf(cid))).setup();
        // No reference to this activity is kept, so its views are reached with find.
        tap(find(R.id.ly_remove));
        tap(find(R.id.confirm_button));
        // One delete request goes out, and the store's membership count for the company drops to
        // 2.
        assertTrue(settle(() -> sent("/companyUser/delete/").size() == 1 && People.memberCount(cid) == 2));
    }

    /** F4: bind one of the company's certified cars to a member from the edit screen. */
    @Test
    public void addCarToMember() throws Exception {
        LoginData me = signIn("13810040001", "某某物流有限公司", true);
        int cid = me.getCompanyId();
        int li = member(cid, "13810040002", "李四", 1, 7);
        car(cid, me.getCompanyId() == 0 ? 0 : li, "京A40001", 1);
        // Two cars in the company; the wanted one is later picked by its mark, since row order is
        // not assumed.
        long wanted = car(cid, li, "京A40002", 1);
        // Opens the edit screen straight from an intent with the member's user id and the company
        // id as a String.
        EditUserActivity edit = Robolectric.buildActivity(EditUserActivity.class, new Intent(RuntimeEnvironment.getApplication(),
                EditUserActivity.class).putExtra("id", 0L).putExtra("userId", (long) li).putExtra("companyId", String.valueOf(cid))).setup().get();
        tap(edit.findViewById(R.id.ly_bind));
        EditUserAddCarActivity screen = next(EditUserAddCarActivity.class);
        RecyclerView cars = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(cars) == 2));

        // With nothing picked, tapping add must send no request.
        tap(screen.findViewById(R.id.bn_add));          // nothing picked: nothing is sent
        assertEquals(0, sent("/transportation/compApp/v1/user/add").size());
        int pick = texts(row(cars, 0)).contains("京A40002") ? 0 : 1;
        tap(row(cars, pick).findViewById(R.id.ly_bg));
        tapAgain(screen.findViewById(R.id.bn_add));
        assertTrue(settle(screen::isFinishing));
        // The add request body names the chosen car by its transportId.
        assertTrue(sent("/transportation/compApp/v1/user/add").get(0).contains("\"transportId\":" + wanted));
    }

    /** F5: member detail from the list row: name, mobile, role chips and bound cars. */
    @Test
    public void memberDetail() throws Exception {
        LoginData me = signIn("13810050001", "某某物流有限公司", true);
        int cid = me.getCompanyId();
        // Roles 7 and 2 show as the 司机 and 调度员 chips. Two cars are bound, only one as the default.
        int li = member(cid, "13810050002", "李四", 1, 7, 2);
        bind(cid, li, car(cid, li, "京A50001", 1), 1);
        bind(cid, li, car(cid, li, "京A50002", 1), 0);
        UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = users.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 2));
        int row = ((UserAdapter) list.getAdapter()).getData().get(0).getName().equals("李四") ? 0 : 1;
        tap(row(list, row).findViewById(R.id.ly_bg));
        UserInfoActivity screen = next(UserInfoActivity.class);
        RecyclerView cars = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(cars) == 2));
        // Reads every text under the content view at once, so the checks do not depend on view
        // ids.
        List<String> shown = texts(screen.findViewById(android.R.id.content));
        assertTrue(shown.toString(), shown.contains("李四") && shown.contains("13810050002") && shown.contains("司机") && shown.contains("调度员"));
        // Either row may hold the non-default mark, so both rows' texts are joined before the
        // check.
        assertTrue(texts(row(cars, 0)).toString() + texts(row(cars, 1)), (texts(row(cars, 0)).toString() + texts(row(cars, 1))).contains("京A50002"));
    }

    /** F6: a driver's plan this month from the list's plan button, then another month from the month picker. */
    @Test
    public void transportPlan() throws Exception {
        LoginData me = signIn("13810060001", "某某物流有限公司", true);
        int li = member(me.getCompanyId(), "13810060002", "李四", 1, 7);
        // The plans fall on the 2nd and 5th of the current yyyy-MM month in the default time zone,
        // so both show when the screen opens.
        String month = new java.text.SimpleDateFormat("yyyy-MM").format(new java.util.Date());
        plan(li, month + "-02 08:00", "北京市", "天津市", 120);
        plan(li, month + "-05 09:00", "天津市", "石家庄市", 300);
        UserActivity users = Robolectric.buildActivity(UserActivity.class).setup().get();
        RecyclerView list = users.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(list) == 2));
        int row = ((UserAdapter) list.getAdapter()).getData().get(0).getName().equals("李四") ? 0 : 1;
        // The plan button in the member's row opens the plan screen for the current month.
        tap(row(list, row).findViewById(R.id.bt_plant));
        TransportPlanActivity screen = next(TransportPlanActivity.class);
        RecyclerView plans = screen.findViewById(R.id.rv_content);
        assertTrue(settle(() -> count(plans) == 2));
        assertTrue(texts(screen.findViewById(android.R.id.content)).contains("李四"));

        tap(screen.findViewById(R.id.sel_time));
        assertTrue(texts(windows().get(windows().size() - 1)).contains("2018年"));     // the month picker, its first month picked
        // Confirming requests 2018-01, where no plans were seeded, so the list empties and exactly
        // one such request is sent.
        tap(find(R.id.bn_confirm));
        assertTrue(settle(() -> sent("/transportSchedule/" + li + "/2018-01").size() == 1 && answered(screen.getTransportPlanModel())
                && count(plans) == 0));
        assertTrue(sent("/transportSchedule/" + li + "/2018-01").size() == 1);
    }

    /**
     * Adds a schedule row for the user. Start and end are the same string, and each address array
     * holds the city twice followed by a street line built from it.
     */
    private static void plan(int userId, String start, String from, String to, int km) {
        synchronized (server().store()) {
            server().store().table("transportSchedules").add(Json.obj("userId", userId, "mark", "", "expectStartTime", start,
                    "expectEndTime", start, "loadAddressName", Json.arr(List.of(from, from, from + "某路1号")),
                    "unloadAddressName", Json.arr(List.of(to, to, to + "某路2号")), "mileage", km));
        }
    }
}
