/*
 * Drives the message screens end to end against the in-process test backend. Each test seeds the
 * backend's store with reminders, appeals, notices or company invitations for a freshly signed-in
 * user, then opens the screen with Robolectric. It waits through settle until the view model's
 * requests are answered and the rows are laid out, then taps through rows, dialogs and follow-on
 * screens. Assertions check what the views show and what the store or the recorded requests hold
 * afterwards. Every store read or write here is done inside a synchronized block on the store
 * object, and each test signs in with its own mobile number.
 */
package com.company.transport.jobs.wallet;

import static com.company.transport.TestApp.answered;
import static com.company.transport.TestApp.find;
import static com.company.transport.TestApp.next;
import static com.company.transport.TestApp.server;
import static com.company.transport.TestApp.settle;
import static com.company.transport.TestApp.tap;
import static com.company.transport.jobs.wallet.W.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.provider.Settings;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import androidx.lifecycle.ViewModel;
import androidx.recyclerview.widget.RecyclerView;
import backend.Store;
import backend.WalletArea;
import com.company.core.base.RefreshListActivity;
import com.company.transport.Photos;
import com.company.transport.R;
import com.company.transport.TestApp;
import com.company.transport.certification.SuccessActivity;
import com.company.transport.message.*;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/** G8–G13: the messages, entered from MessageActivity as WorkFragment opens it (no extras). */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

    /**
     * Runs before every test, so the activities a test builds get view models tied to the current
     * Application and not to one left over from an earlier test.
     */
    @org.junit.Before
    public void fresh() throws Exception { freshViewModelFactory(); }

    /**
     * Looks the user up by mobile while holding the store's lock. remind and appeal call it while
     * already holding that same lock, which Java monitors allow because they are reentrant.
     */
    private static int userId(String mobile) {
        synchronized (server().store()) { return server().store().userByMobile(mobile).id; }
    }

    /**
     * Adds a reminder of the wallet type for the user and returns the stored row, whose id tests
     * look up later. Its content is the title plus a fixed suffix, which g10 checks on the detail
     * screen.
     */
    private static JsonObject remind(String mobile, String title) {
        synchronized (server().store()) {
            return WalletArea.remind(server().store(), userId(mobile), "004", "钱包通知", title, title + "的内容", "");
        }
    }

    /**
     * Stores an appeal straight into the appeals table as new, unread and unanswered, with no
     * pictures, and returns the id the table assigned. The id is a long, while the detail screen's
     * extra is an int.
     */
    private static long appeal(String mobile, String content) {
        synchronized (server().store()) {
            JsonObject a = new JsonObject();
            a.addProperty("userId", userId(mobile));
            a.addProperty("appealType", "001");
            a.addProperty("appealTypeName", "订单问题");
            a.addProperty("content", content);
            a.addProperty("uploadPicUrl", "");
            a.addProperty("orderId", "TP20260001");
            a.addProperty("appealState", "001");
            a.addProperty("appealStateName", "待处理");
            a.addProperty("isRead", false);
            a.addProperty("receiveTime", Store.now());
            a.add("replies", new JsonArray());
            return server().store().appeals.add(a).get("id").getAsLong();
        }
    }

    /** A message list opened, once its page and count replies are handled (count rows) and laid out (rows beyond the screen have no view). */
    private static <T extends RefreshListActivity<?, ?>> T list(Class<T> type, int count) {
        // Uses an empty Intent because the opening screen passes none. setup runs create, start
        // and resume before settle starts polling.
        T a = Robolectric.buildActivity(type, new Intent()).setup().get();
        // The class name labels the assertion, so a list that never reaches count rows names the
        // screen that stalled.
        assertTrue(type.getSimpleName(), settle(() -> loaded(a, count)));
        return a;
    }

    /** Every request of the list's view model has had its reply handled, the list holds count rows, and is laid out. */
    private static boolean loaded(RefreshListActivity<?, ?> a, int count) {
        // All three conditions must hold together. A reply can be handled before the adapter is
        // filled, and rows only get child views once the RecyclerView is laid out; rows(...) and
        // getChildAt rely on those views.
        return answered((ViewModel) a.getObserveViewModel()) && a.getAdapter().getData().size() == count
                && !a.<RecyclerView>findViewById(R.id.rv_content).isLayoutRequested();
    }

    /**
     * Returns the screen's title text, which carries the unread count in brackets while any
     * messages are unread.
     */
    private static String title(android.app.Activity a) { return a.<TextView>findViewById(R.id.tx_title).getText().toString(); }

    @Test
    public void g8_remindersCountsDeleteAndReadAll() throws Exception {
        // Seeds three reminders and one appeal. The main list holds only the reminders (3 rows,
        // title count 3), and the appeal is counted on its own badge.
        String mobile = "13900012001";
        owner(mobile);
        remind(mobile, "提醒一");
        JsonObject second = remind(mobile, "提醒二");
        remind(mobile, "提醒三");
        appeal(mobile, "运费未到账");
        MessageActivity a = list(MessageActivity.class, 3);
        RecyclerView rv = a.findViewById(R.id.rv_content);
        assertEquals("我的消息(3)", title(a));
        assertEquals("1", a.<TextView>findViewById(R.id.tx_appeal).getText().toString());
        assertTrue(rows(rv).get(1).contains("提醒二"));
        // Row 1 is the middle of the three reminders in either order, so its remove button deletes
        // the reminder held in second.
        tap(rv.getChildAt(1).findViewById(R.id.im_remove));
        // Counted after the confirm dialog opens and before confirming, so sent matches only the
        // delete request that the confirmation triggers.
        int asked = asked();
        tap(find(R.id.confirm_button));
        // Waits for both the delete request and the reload down to 2 rows. Checking the request
        // alone could pass before the list refreshes.
        assertTrue(settle(() -> sent(asked, "PUT", "changeState") && loaded(a, 2)));
        synchronized (server().store()) { assertNull(server().store().reminds.get(second.get("id").getAsLong())); }
        tap(a.findViewById(R.id.tx_readAll));
        // Reading all clears every unread reminder, so the title loses its bracketed number
        // entirely.
        assertTrue(settle(() -> answered(a.getMessageViewModel()) && title(a).equals("我的消息")));
        tap(a.findViewById(R.id.bn_open));
        // The open button starts the system notification settings, not an app screen. Robolectric
        // only records that intent, and getNextStartedActivity returns it.
        Intent settings = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Settings.ACTION_APP_NOTIFICATION_SETTINGS, settings.getAction());
    }

    @Test
    public void g9_systemNotices() throws Exception {
        String mobile = "13900012002";
        owner(mobile);
        WalletArea.publishNotice(server(), "春节停运通知", "<p>春节期间停运</p>");
        WalletArea.publishNotice(server(), "费率调整", "<p>运费费率调整</p>");
        // System notices are not rows of the main list, which stays at 0 rows; they only raise the
        // system badge.
        MessageActivity m = list(MessageActivity.class, 0);
        assertEquals(View.VISIBLE, m.<TextView>findViewById(R.id.tx_system).getVisibility());
        int unread = Integer.parseInt(m.<TextView>findViewById(R.id.tx_system).getText().toString());
        // Checked as at least two rather than exactly two; the badge's number is then reused as
        // the expected count and title below.
        assertTrue(unread >= 2);
        tap(m.findViewById(R.id.bn_system));
        // The screen the tap opened is only checked for its class and then closed. A separately
        // built one is awaited below so that its load can be polled.
        next(MessageSystemActivity.class).finish();
        // The first page holds at most 10 rows. With 13 unread the list expects 10 rows while the
        // title still shows (13); with 2 it expects 2.
        MessageSystemActivity a = list(MessageSystemActivity.class, Math.min(unread, 10));
        assertEquals("系统消息(" + unread + ")", title(a));
        RecyclerView rv = a.findViewById(R.id.rv_content);
        // The notice published last comes first in the list.
        assertTrue(rows(rv).toString(), rows(rv).get(0).contains("费率调整"));
        // Row 1 is therefore the notice published before it. Its detail opens with from set to
        // messageSystem and loads that notice's title.
        tap(rv.getChildAt(1).findViewById(R.id.layout));
        MessageSystemMoreActivity more = next(MessageSystemMoreActivity.class);
        assertEquals("messageSystem", more.getIntent().getStringExtra("from"));
        assertTrue(settle(() -> answered(more.getMessageViewModel()) && more.<TextView>findViewById(R.id.tx_message_title).getText().toString().equals("春节停运通知")));
    }

    @Test
    public void g10_messageDetailIsMarkedRead() throws Exception {
        String mobile = "13900012003";
        owner(mobile);
        remind(mobile, "运单已签收");
        JsonObject r = remind(mobile, "提现已到账");
        MessageActivity a = list(MessageActivity.class, 2);
        // Row 0 is the reminder added last, so the detail shows that reminder's title and content.
        tap(((RecyclerView) a.findViewById(R.id.rv_content)).getChildAt(0).findViewById(R.id.layout));
        MessageSystemMoreActivity more = next(MessageSystemMoreActivity.class);
        assertTrue(settle(() -> answered(more.getMessageViewModel()) && more.<TextView>findViewById(R.id.tx_message_title).getText().toString().equals("提现已到账")));
        assertEquals("提现已到账的内容", more.<TextView>findViewById(R.id.tx_content).getText().toString());
        synchronized (server().store()) { assertTrue(server().store().reminds.get(r.get("id").getAsLong()).get("isRead").getAsBoolean()); }
        // A fresh list still holds both reminders, but the title counts only the one that is still
        // unread.
        MessageActivity back = list(MessageActivity.class, 2);
        assertTrue(settle(() -> title(back).equals("我的消息(1)")));
    }

    @Test
    public void g11_appealMessages() throws Exception {
        String mobile = "13900012004";
        owner(mobile);
        appeal(mobile, "货损赔付");
        long second = appeal(mobile, "司机迟到");
        // Appeals are not rows of the main list, which stays empty; the appeal button leads to the
        // appeals' own list.
        MessageActivity m = list(MessageActivity.class, 0);
        tap(m.findViewById(R.id.bn_appeal));
        next(MessageAppealActivity.class).finish();
        MessageAppealActivity a = list(MessageAppealActivity.class, 2);
        assertEquals("申诉消息(2)", title(a));
        RecyclerView rv = a.findViewById(R.id.rv_content);
        // The appeal added second heads the list.
        assertTrue(rows(rv).toString(), rows(rv).get(0).contains("司机迟到") && rows(rv).get(1).contains("货损赔付"));
        tap(rv.getChildAt(0).findViewById(R.id.layout));
        // The detail is opened with the appeal's id as an int extra named notifyId. assertEquals
        // compares it after widening it to long.
        assertEquals(second, next(MessageAppealMoreActivity.class).getIntent().getIntExtra("notifyId", 0));
    }

    @Test
    public void g12_appealThreadReplyCompleteRate() throws Exception {
        String mobile = "13900012005";
        owner(mobile);
        long id = appeal(mobile, "运费少付");
        // answerAppeal adds the first reply, which is the single reply row awaited below.
        WalletArea.answerAppeal(server(), id, "已核实，正在处理");
        // Opened directly, with the id narrowed to int as the list does it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MessageAppealMoreActivity.class).putExtra("notifyId", (int) id);
        MessageAppealMoreActivity a = Robolectric.buildActivity(MessageAppealMoreActivity.class, intent).setup().get();
        LinearLayout replies = a.findViewById(R.id.ly_reply);
        assertTrue(settle(() -> answered(a.getMessageViewModel()) && replies.getChildCount() == 1));
        assertTrue(rows(replies).get(0).contains("已核实，正在处理"));
        // Taken while the input is still empty. Tapping send then must not produce any request
        // ending in appeal/reply after this count.
        int before = asked();
        tap(a.findViewById(R.id.bn_send));
        assertTrue(settle(() -> answered(a.getMessageViewModel())));     // a reply, had it been asked for, has been sent and answered
        assertTrue(server().requests().subList(before, server().requests().size()).stream().noneMatch(r -> r.path().endsWith("appeal/reply")));
        LinearLayout attached = a.findViewById(R.id.ly_upload);
        for (String name : new String[] {"receipt", "transfer"}) {
            // Each round first waits out the double-tap guard, then goes through the permission
            // grant, the album choice and the pick.
            pause();
            tap(a.findViewById(R.id.im_upload));
            Photos.grant();
            Photos.album();
            Photos.picked(Photos.png(name));
            // n is fixed before settle polls, so each round waits for exactly one new attachment:
            // 0 to 1, then 1 to 2.
            int n = attached.getChildCount() + 1;
            assertTrue(settle(() -> attached.getChildCount() == n));
        }
        type(a.findViewById(R.id.et_input), "请尽快补付");
        tap(a.findViewById(R.id.bn_send));
        assertTrue(settle(() -> replies.getChildCount() == 2));
        assertTrue(rows(replies).get(1).contains("请尽快补付"));
        // Uploads come oldest first, so the receipt file is index 0. The reply body joins both
        // file ids with a comma in that order, and each picture in the new reply row shows the
        // matching file URL.
        List<String[]> files = uploads(mobile);
        assertTrue(W.body("appeal/reply").contains("\"uploadPicUrl\":\"" + files.get(0)[0] + "," + files.get(1)[0] + "\""));
        android.view.ViewGroup pictures = (android.view.ViewGroup) ((android.view.ViewGroup) replies.getChildAt(1).findViewById(R.id.ly_images)).getChildAt(0);
        assertTrue(shown(pictures.getChildAt(0)).contains(files.get(0)[1]));
        assertTrue(shown(pictures.getChildAt(1)).contains(files.get(1)[1]));
        // Sending clears the attachment strip.
        assertEquals(0, attached.getChildCount());
        tap(a.findViewById(R.id.bn_complete));
        // Completing shows the star layout and a rating dialog whose tag list fills in later, so
        // the test waits for more than one tag.
        assertTrue(settle(() -> a.findViewById(R.id.ly_star).getVisibility() == View.VISIBLE));
        android.view.ViewGroup tags = (android.view.ViewGroup) find(R.id.dialog_star_fl_content);
        assertTrue(settle(() -> tags.getChildCount() > 1));
        // The fourth star (index 3) gives the score of 4 checked in the store. The two tapped tags
        // give two comma-separated appraise entries.
        tap(((android.view.ViewGroup) find(R.id.star)).getChildAt(3));
        tap(tags.getChildAt(0));
        tap(tags.getChildAt(1));
        // Counted just before confirming, so only the appraise request it triggers is matched.
        int appraised = asked();
        tap(find(R.id.confirm_button));
        assertTrue(settle(() -> sent(appraised, "PUT", "appeal/appraise") && answered(a.getMessageViewModel())));
        synchronized (server().store()) {
            JsonObject stored = server().store().appeals.get(id);
            assertEquals("006", stored.get("appealState").getAsString());
            assertEquals(4, stored.get("score").getAsInt());
            assertEquals(2, stored.get("appraise").getAsString().split(",").length);
        }
        // Once the appeal is rated, the bottom bar holding send and complete is gone.
        assertEquals(View.GONE, a.findViewById(R.id.ly_bottom).getVisibility());
    }

    @Test
    public void g13_companyInvitationAcceptAndRefuse() throws Exception {
        String boss = "13900012006", driver = "13900012007", other = "13900012008";
        int company = owner(boss);
        int otherCompany = owner(other);
        // The driver signs in last, after both owners, so the screens opened below act as the
        // driver, who has no company yet.
        TestApp.signIn(driver, null, false);
        synchronized (server().store()) {
            // Gives the driver two vehicles, which the accept screen lists as choices.
            for (String mark : new String[] {"豫A12345", "豫A67890"}) {
                JsonObject car = new JsonObject();
                car.addProperty("userId", userId(driver));
                car.addProperty("mark", mark);
                car.addProperty("load", 30);
                server().store().table("vehicles").add(car);
            }
            JsonArray roles = new JsonArray();
            // The other company invites first, so its invitation is row 1 and the boss's is row 0;
            // both invitations get the same empty roles array.
            WalletArea.inviteToCompany(server().store(), otherCompany, userId(other), userId(driver), 2, roles);
            WalletArea.inviteToCompany(server().store(), company, userId(boss), userId(driver), 1, roles);
        }
        MessageActivity m = list(MessageActivity.class, 2);
        RecyclerView rv = m.findViewById(R.id.rv_content);
        tap(rv.getChildAt(1).findViewById(R.id.layout));
        BusinessInviteActivity refuse = next(BusinessInviteActivity.class);
        // Refusing leads straight to the result screen with the refusal text.
        tap(refuse.findViewById(R.id.bn_refuse));
        SuccessActivity refused = next(SuccessActivity.class);
        assertEquals("您已拒绝企业邀约", refused.getIntent().getStringExtra("content"));

        // Taps the same main list again without reopening it; row 0 is the boss's invitation.
        tap(rv.getChildAt(0).findViewById(R.id.layout));
        BusinessInviteActivity a = next(BusinessInviteActivity.class);
        LinearLayout cars = a.findViewById(R.id.ly_container);
        // Both vehicles must be listed before one can be selected.
        assertTrue(settle(() -> cars.getChildCount() == 2));
        tap(cars.getChildAt(1).findViewById(R.id.selected));
        tap(a.findViewById(R.id.bn_confirm));
        assertEquals("您已接受企业邀约", next(SuccessActivity.class).getIntent().getStringExtra("content"));
        // Accepting moved the driver into the boss's company. The two newest invite rows are the
        // refused one and then the accepted one, in the order they were sent.
        synchronized (server().store()) {
            assertEquals(company, server().store().userByMobile(driver).companyId);
            List<JsonObject> invites = server().store().table("companyInvites").all();
            assertEquals("refused", invites.get(invites.size() - 2).get("state").getAsString());
            assertEquals("accepted", invites.get(invites.size() - 1).get("state").getAsString());
        }
        // The last request to a path ending in confirm/1 carried the chosen vehicle ids.
        assertTrue(W.body("confirm/1").contains("transportationIds"));
    }
}
