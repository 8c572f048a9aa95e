/*
 * Drives the trade hall, workbench and my-page tabs of a fully set-up MainActivity against the
 * test backend. Each test seeds the store while holding its lock, builds the activity and waits
 * with settle until the view models have answered before tapping. started() reads the activities
 * those taps launch. tradeLoaded is also called from ShellTest and has to pass before any tab
 * switch, because the hall's replies need its view. pause() clears the time-based tap guards
 * before a repeated or picker tap.
 */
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
import com.company.transport.Photos;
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

    /**
     * The Robolectric application, used as the context for preferences.
     */
    private static Context app() { return RuntimeEnvironment.getApplication(); }

    /**
     * Takes the next activity started from this screen and skips overlay-permission requests. Each
     * call consumes what it reads.
     */
    private static String started(android.app.Activity from) {
        Intent i = shadowOf(from).getNextStartedActivity();
        while (i != null && "android.settings.action.MANAGE_OVERLAY_PERMISSION".equals(i.getAction())) i = shadowOf(from).getNextStartedActivity();
        // Gives null when nothing was started, the short class name for an explicit start, or
        // action plus data otherwise, e.g. "android.intent.action.DIAL tel:400-0000000".
        return i == null ? null : i.getComponent() != null ? i.getComponent().getShortClassName() : i.getAction() + " " + i.getData();
    }

    /**
     * A JSON array of place names, shaped like the records' loadAddressName and unloadAddressName.
     */
    private static JsonArray places(String... names) {
        JsonArray out = new JsonArray();
        for (String n : names) out.add(n);
        return out;
    }

    private static MainActivity main() {
        // setup() runs create, start, resume and visible, so the first tab's fragment is attached
        // on return.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    /** The trade hall's first loads (goods, notices, user) have landed: its callbacks need its view, so tabs switch after them. */
    static void tradeLoaded(MainActivity main) {
        // Right after setup the container holds the trade hall.
        TradeFragment trade = (TradeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        View hall = trade.getView();
        // Waits for both view models to answer and for the notice line to be selected. The goods
        // list must also have rows, or the empty-list image must show, so an empty store still
        // passes.
        assertTrue(settle(() -> answered(trade.getViewModel()) && answered(trade.getMineViewModel())
                && hall.findViewById(R.id.tx_today).isSelected()
                && (trade.productAdapter.getData().size() > 0 || hall.findViewById(R.id.img_nothing_product).getVisibility() == View.VISIBLE)));
    }

    /** The app ignores a second tap within 1 s (real time) on the same view, and PictureSelector a call within 600 ms (clock) of its last. */
    private static void pause() throws Exception {
        // Real time is used here because the app's one-second guard reads the wall clock, not the
        // looper.
        long t = System.currentTimeMillis();
        // Busy-waits until just over 1.1 s of real time has passed.
        settle(() -> System.currentTimeMillis() > t + 1100);
        // Advances the looper clock by one second, beyond PictureSelector's 600 ms window.
        org.robolectric.shadows.ShadowLooper.idleMainLooper(1, java.util.concurrent.TimeUnit.SECONDS);
        // lastClickTime is a static field, so it is set with a null target.
        java.lang.reflect.Field last = com.luck.picture.lib.utils.DoubleUtils.class.getDeclaredField("lastClickTime");
        last.setAccessible(true);
        // Zero makes the picker treat the next call as the first.
        last.setLong(null, 0L);
    }

    @Test
    public void a8TradeHallPagesGoodsShowsCapacityAndNotices() {
        Backend server = server();
        synchronized (server.store()) {
            // The concatenation gives serials TP_PRODUCT81 to TP_PRODUCT812, added in that order.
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
        // Only the first page of 10 loads, and the last one added comes first.
        assertTrue(settle(() -> trade.productAdapter.getData().size() == 10));
        assertEquals("TP_PRODUCT812", trade.productAdapter.getData().get(0).getSerialNumber());
        // Loading more fetches the remaining two, so the twelfth row is the oldest, TP_PRODUCT81.
        trade.onLoadMore(trade.getView().findViewById(R.id.ly_refresh));
        assertTrue(settle(() -> trade.productAdapter.getData().size() >= 12));
        assertEquals("TP_PRODUCT81", trade.productAdapter.getData().get(11).getSerialNumber());
        TextView notices = trade.getView().findViewById(R.id.tx_today);
        // Notices come newest first, joined by four spaces.
        assertTrue(settle(() -> notices.getText().toString().contains("李四发布了运力    张三接了一单煤炭")));

        // The freight tab swaps the hall's list to capacities.
        tap(trade.getView().findViewById(R.id.freight_button));
        assertTrue(settle(() -> trade.transportAdapter.getData().size() > 0));
        assertEquals("TP_TRANSPORT81", trade.transportAdapter.getData().get(0).getSerialNumber());

        tap(trade.getView().findViewById(R.id.tx_search));   // not signed in: the login screen instead
        assertEquals(".login.LoginActivity", started(main));
    }

    @Test
    public void a9WorkbenchShowsTheCountsAndOpensMessages() throws Exception {
        Backend server = server();
        // The sign-in result supplies the company id that receives the invitations below.
        int company = signIn("13500000091", "九号物流", true).getCompanyId();
        int uid = server.store().userByMobile("13500000091").id;
        synchronized (server.store()) {
            // Two reminders for this user, which should show as the message bubble's 2.
            for (int i = 0; i < 2; i++) {
                JsonObject m = new JsonObject();
                m.addProperty("userId", uid);
                server.store().reminds.add(m);
            }
            // Three pending invitations over two distinct capacities.
            for (String capacity : new String[] {"TP_TRANSPORT91", "TP_TRANSPORT91", "TP_TRANSPORT92"}) {
                JsonObject invitation = new JsonObject();
                invitation.addProperty("capacitySerialNumber", capacity);
                invitation.addProperty("toCompanyId", company);
                invitation.addProperty("state", "pending");
                server.store().invitations.add(invitation);
            }
        }
        MainActivity main = main();
        tradeLoaded(main);
        // The tap commits a fragment transaction, which only runs once the main looper is idled.
        main.findViewById(R.id.work_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        View work = main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view).getView();
        TextView companyName = work.findViewById(R.id.tx_companyName);
        TextView messages = work.findViewById(R.id.im_message).findViewById(R.id.tx_bubble);
        TextView capacities = work.findViewById(R.id.bn_freight).findViewById(R.id.tx_bubble);
        assertTrue(settle(() -> "九号物流".equals(companyName.getText().toString())
                && messages.getVisibility() == View.VISIBLE && capacities.getVisibility() == View.VISIBLE
                && answered(main.getWorkViewModel())));   // the main screen's invitation count too
        assertEquals("2", messages.getText().toString());
        // The bubble counts capacities, not invitations.
        assertEquals("2", capacities.getText().toString());   // two capacities with pending invitations
        // The main screen's banner counts every invitation: 3.
        assertEquals("有新的邀约订单 3", ((TextView) main.findViewById(R.id.tx_transportInviteCount)).getText().toString());
        // The real-name prompt stays hidden for this signed-in user.
        assertEquals(View.GONE, work.findViewById(R.id.ly_realname).getVisibility());

        tap(work.findViewById(R.id.im_message));
        assertEquals(".message.MessageActivity", started(main));
    }

    @Test
    public void a10MinePageShowsUserAndContactDials() throws Exception {
        Backend server = server();
        // Storage and camera are granted up front, so no permission prompt sits in front of the
        // dialogs.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        signIn("13500000101", "十号物流", false);
        MainActivity main = main();
        tradeLoaded(main);
        main.findViewById(R.id.mine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = (MineFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        TextView name = mine.getView().findViewById(R.id.tx_username);
        assertTrue(settle(() -> answered(mine.getViewModel()) && !name.getText().toString().isEmpty()));   // its own user reply, not only the hall's

        tap(mine.getView().findViewById(R.id.bn_contact));
        // The contact button opens a dialog showing the number, and confirming it dials.
        assertEquals("400-0000000", ((TextView) find(R.id.tx_number)).getText().toString());
        tap(find(R.id.confirm_button));
        assertEquals("android.intent.action.DIAL tel:400-0000000", started(main));

        // Each tap here starts one activity, which started() consumes in turn.
        tap(mine.getView().findViewById(R.id.bn_package_center));   // a certified company: the package centre opens
        assertEquals(".packagecenter.PackageCenterActivity", started(main));
        tap(mine.getView().findViewById(R.id.bn_wallet));
        assertEquals(".wallet.WalletActivity", started(main));

        tap(mine.getView().findViewById(R.id.bn_share));
        // The share dialog's image is filled in asynchronously, hence the settle.
        android.widget.ImageView code = (android.widget.ImageView) find(R.id.im_code);
        assertTrue(settle(() -> code.getDrawable() != null));
        assertTrue(code.isShown());
    }

    @Test
    public void a10MinePageChangesTheAvatarAndGatesAnUncertifiedUser() throws Exception {
        Backend server = server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE,
                android.Manifest.permission.READ_EXTERNAL_STORAGE, android.Manifest.permission.CAMERA);
        signIn("13500000102", null, false);
        MainActivity main = main();
        tradeLoaded(main);
        main.findViewById(R.id.mine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        MineFragment mine = (MineFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        View page = mine.getView();
        // The page must have answered before its gate dialogs can be checked.
        assertTrue(settle(() -> answered(mine.getViewModel()) && page.findViewById(R.id.ly_realname).getVisibility() == View.VISIBLE));   // not real-name certified

        // The package centre is gated: a hint dialog appears, and confirming it goes to
        // certification.
        tap(page.findViewById(R.id.bn_package_center));
        assertEquals("您当前身份尚未认证，请先进行实名认证", ((TextView) find(R.id.tx_hint_tip)).getText().toString());
        tap(find(R.id.confirm_button));
        assertEquals(".certification.CertificationActivity", started(main));
        // The wallet shows its own certification dialog, and cancelling it starts nothing.
        tap(page.findViewById(R.id.bn_wallet));
        assertEquals("实名认证", ((TextView) find(R.id.tx_hint)).getText().toString());
        tap(find(R.id.cancel_button));
        assertNull(started(main));   // no wallet for an uncertified user

        // Clears the tap guards before the avatar flow reaches the picker.
        pause();
        tap(page.findViewById(R.id.im_head));
        assertEquals("上传头像", ((TextView) find(R.id.title)).getText().toString());
        tap(find(R.id.bn_album));
        Photos.picked(Photos.png("head"));   // the picker's answer goes to the listener given to forResult
        backend.Store.User me = server.store().userByMobile("13500000102");
        // Waits until the upload has stored a non-empty URL on the user record that matches the
        // one saved in preferences.
        assertTrue(settle(() -> !me.headPortraitUrl.isEmpty()
                && me.headPortraitUrl.equals(new com.company.core.util.SharedPreferencesUtils(app()).getHeadPortraitUrl())));
        // The avatar URL points at the test backend.
        assertTrue(me.headPortraitUrl.startsWith(server.url()));
        // The profile update is a PUT whose path ends in the user's stored headPortrait value.
        assertTrue(server.requests().stream().anyMatch(r -> r.method().equals("PUT") && r.path().equals("/user/compApp/v1/update/" + me.headPortrait)));
    }
}
