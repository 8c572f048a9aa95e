/*
 * Tests the app's start, deep links, update download, main-screen navigation, invite banner, share
 * caching and push banner under Robolectric. Consent lives in MMKV under "showWarmTips": 0 means a
 * first run with the privacy popup, and the installed version code means consent was given. Tests
 * count windows() to tell whether a popup or banner is showing, and use settle or the looper clock
 * to wait for replies and posted work. The update test restores the published version in finally,
 * so later tests see no update.
 */
package com.company.transport.jobs.home;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;
import backend.Backend;
import com.company.core.util.InstallUtils;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.LaunchActivity;
import com.company.transport.MainActivity;
import com.company.transport.R;
import com.company.transport.freight.FreightMoreActivity;
import com.company.transport.home.TradeFragment;
import com.company.transport.home.WorkFragment;
import com.company.transport.login.LoginActivity;
import com.company.transport.product.SourceMoreActivity;
import com.google.gson.JsonObject;
import java.time.Duration;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A1–A7: the start, deep links, the update, the main screen's tabs, banner, share cache and push. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class ShellTest {

    /**
     * The Robolectric application, used for the package manager, files and broadcasts.
     */
    private static Context app() { return RuntimeEnvironment.getApplication(); }

    @Test
    public void a1FirstRunAsksConsentLaterStartsGoStraightToMain() {
        server();
        // On a first run the privacy popup opens as an extra window.
        Robolectric.buildActivity(LaunchActivity.class).setup();
        assertTrue(settle(() -> windows().size() > 1));
        assertTrue(String.join("", texts(find(R.id.tv_content_info).getRootView())).contains("隐私协议"));
        // Agreeing stores the current version code and goes on to the main screen.
        find(R.id.tv_sure).performClick();
        next(MainActivity.class);
        assertEquals(InstallUtils.INSTANCE.getVersionCode(), com.tencent.mmkv.MMKV.defaultMMKV().decodeInt("showWarmTips", 0));

        int before = windows().size();
        // With consent stored, only the launch screen's own window is added.
        LaunchActivity later = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertEquals(before + 1, windows().size());   // no popup this time
        assertNotNull(next(MainActivity.class));
        assertTrue(later.isFinishing());

        com.tencent.mmkv.MMKV.defaultMMKV().encode("showWarmTips", 0);   // a first run again: disagree closes all
        int open = windows().size();
        // The popup appears again, so two windows are added.
        LaunchActivity first = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(settle(() -> windows().size() > open + 1));
        // Disagreeing finishes the launch screen and leaves the key at 0.
        find(R.id.tv_cancel).performClick();
        assertTrue(first.isFinishing());
        assertEquals(0, com.tencent.mmkv.MMKV.defaultMMKV().decodeInt("showWarmTips", 0));
    }

    @Test
    public void a2DeepLinkOpensTheNamedDetailsOverMain() {
        server();
        // Storing the version code skips the popup, so the link is handled at once.
        com.tencent.mmkv.MMKV.defaultMMKV().encode("showWarmTips", InstallUtils.INSTANCE.getVersionCode());
        // The link's path names both detail screens and its orderId becomes each screen's
        // serialNumber.
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse("transport://app/openOrderDetail/openCapacityDetail?orderId=TP_PRODUCT42"));
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class, link).setup().get();
        assertTrue(launch.isFinishing());
        // Runs the starts the launch screen posted within 600 ms of looper time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        java.util.List<String> started = new java.util.ArrayList<>();
        Intent i;
        // Drains every start from the application's queue, recording class and serial.
        while ((i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null) {
            started.add(i.getComponent().getShortClassName() + ":" + i.getStringExtra("serialNumber"));
        }
        assertEquals(java.util.Arrays.asList(".freight.FreightMoreActivity:TP_PRODUCT42", ".product.SourceMoreActivity:TP_PRODUCT42",
                ".MainActivity:null", ".MainActivity:null"), started);   // newest first

        // A link naming only the capacity detail opens just that screen.
        Intent only = new Intent(Intent.ACTION_VIEW, Uri.parse("transport://app/openCapacityDetail?orderId=TP_TRANSPORT7"));
        Robolectric.buildActivity(LaunchActivity.class, only).setup();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(600));
        FreightMoreActivity detail = next(FreightMoreActivity.class);
        assertEquals("TP_TRANSPORT7", detail.getIntent().getStringExtra("serialNumber"));
        // The serial must show up in some request's path, query or body, and the detail's view
        // model must have answered.
        assertTrue(settle(() -> server().requests().stream().anyMatch(r -> (r.path() + r.query() + r.body()).contains("TP_TRANSPORT7"))
                && answered(detail.getProductViewModel())));
    }

    @Test
    public void a3UpdatePopupDownloadsAndInstalls() throws Exception {
        Backend server = server();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        // A newer version is published so the update dialog opens.
        server.publishVersion("9.9.9", 1);
        try {
            // Registers an installer that handles APK view intents, so the install start resolves.
            android.content.ComponentName installer = new android.content.ComponentName("com.android.packageinstaller", "Installer");
            shadowOf(app().getPackageManager()).addActivityIfNotPresent(installer);
            android.content.IntentFilter filter = new android.content.IntentFilter(Intent.ACTION_VIEW);
            filter.addDataType("application/vnd.android.package-archive");
            shadowOf(app().getPackageManager()).addIntentFilterForActivity(installer, filter);
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            // The update dialog is an extra window over the main screen.
            assertTrue(settle(() -> windows().size() > 1));
            assertEquals("明天运企业端", ((TextView) find(R.id.tv_title)).getText().toString());
            assertTrue(((TextView) find(R.id.tv_update_info)).getText().toString().contains("修复已知问题\n2."));
            assertEquals(View.VISIBLE, find(R.id.ll_close).getVisibility());
            View ok = find(R.id.btn_ok), bar = find(R.id.npb);
            // Tapping update hides the button and shows the progress bar while the download runs.
            ok.performClick();
            assertEquals(View.GONE, ok.getVisibility());
            assertEquals(View.VISIBLE, bar.getVisibility());
            // A one-slot array lets the lambda store the intent it finds, since lambdas can only
            // capture effectively final locals.
            Intent[] install = new Intent[1];
            assertTrue(settle(() -> (install[0] = shadowOf(main).getNextStartedActivity()) != null));
            assertEquals(Intent.ACTION_VIEW, install[0].getAction());
            assertEquals("application/vnd.android.package-archive", install[0].getType());
            // The download is written under the app's files dir at transport/transport.apk.
            java.io.File apk = new java.io.File(app().getFilesDir(), "transport/transport.apk");
            assertTrue(apk.length() > 0);
            assertEquals(100, ((com.company.transport.util.numberProgress.NumberProgressBar) bar).getProgress());
            assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/file/transport_1.0.1.apk")));
            main.finish();
        } finally {
            // Publishing "0" again keeps later tests free of the update dialog, even when an
            // assertion fails.
            server.publishVersion("0", 0);
        }
    }

    @Test
    public void a4TabsFlagBackAndBottomBar() throws Exception {
        server();
        // The controller is kept so a new intent can be delivered later.
        org.robolectric.android.controller.ActivityController<MainActivity> shown = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = shown.get();
        HomeTabsTest.tradeLoaded(main);   // the trade hall's first loads land before the tab is switched away from it
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof TradeFragment);
        main.findViewById(R.id.mine_button).performClick();
        // Unsigned, my page starts login and the hall stays in place.
        assertEquals(LoginActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());

        signIn("13500000041", null, false);
        main.findViewById(R.id.mine_button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof com.company.transport.home.MineFragment);
        // A new intent with flag 2 switches to the workbench.
        shown.newIntent(new Intent().putExtra("flag", 2));
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view) instanceof WorkFragment);

        main.setMenuVisible(View.GONE);
        // Advances two seconds of looper time, so a delayed hide has run before the check.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertEquals(View.GONE, main.findViewById(R.id.layout_bottom).getVisibility());

        // The clock is not advanced between presses, so the second one falls within the exit
        // window and finishes.
        main.onBackPressed();
        assertEquals("再按一次退出程序", ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        main.onBackPressed();
        assertTrue(main.isFinishing());
    }

    @Test
    public void a5InviteBannerShowsThePendingInvitations() throws Exception {
        Backend server = server();
        // Two pending invitations go to the signed-in company.
        int company = signIn("13500000051", "五号物流", true).getCompanyId();
        synchronized (server.store()) {
            for (String capacity : new String[] {"TP_TRANSPORT51", "TP_TRANSPORT52"}) {
                JsonObject invitation = new JsonObject();
                invitation.addProperty("capacitySerialNumber", capacity);
                invitation.addProperty("toCompanyId", company);
                invitation.addProperty("state", "pending");
                server.store().invitations.add(invitation);
            }
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        TextView banner = main.findViewById(R.id.tx_transportInviteCount);
        // The banner's parent turns visible once the home data reply has landed.
        assertTrue(settle(() -> ((View) banner.getParent()).getVisibility() == View.VISIBLE));
        assertEquals("有新的邀约订单 2", banner.getText().toString());
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/product/compApp/v1/home/data")));
    }

    @Test
    public void a6ShareInfoCachedOnResume() {
        server();
        // Share info is read back from the app's preferences after the main screen resumes.
        SharedPreferencesUtils preferences = new SharedPreferencesUtils(app());
        Robolectric.buildActivity(MainActivity.class).setup();
        // The fields are written by a reply, so the wait is for a non-empty URL.
        assertTrue(settle(() -> !preferences.getShareUrl().isEmpty()));
        assertEquals("https://app-download.company.example/", preferences.getShareUrl());
        assertEquals("明天运企业端", preferences.getTitle());
        assertEquals("货源运力一站找，扫码下载明天运企业端", preferences.getContent());
    }

    @Test
    public void a7PushNotificationShowsTheBanner() {
        server();
        // The main screen must exist before a notification can show its banner.
        Robolectric.buildActivity(MainActivity.class).setup();
        int before = windows().size();
        // The broadcast is limited to the app's package and carries a title and alert text.
        app().sendBroadcast(new Intent(cn.jpush.android.api.JPushInterface.ACTION_NOTIFICATION_RECEIVED)
                .setPackage(app().getPackageName())
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_NOTIFICATION_TITLE, "新订单")
                .putExtra(cn.jpush.android.api.JPushInterface.EXTRA_ALERT, "您有一条新的邀约"));
        assertTrue(settle(() -> windows().size() > before));
        // The newest window is the banner, showing the title and then the alert.
        View banner = windows().get(windows().size() - 1);
        assertEquals(java.util.Arrays.asList("新订单", "您有一条新的邀约"), texts(banner));

        // the banner leaves after 3 s, and the thread that showed it ends with it
        Thread shower = Thread.getAllStackTraces().entrySet().stream().filter(t -> java.util.Arrays.stream(t.getValue())
                .anyMatch(f -> f.getClassName().startsWith("com.company.core.jpush.JPushReceiver"))).findFirst().get().getKey();
        // Up to 100 rounds, each advancing 100 ms of looper time and waiting 20 ms of real time
        // for the thread. That gives the 3 s banner up to 10 s of clock to leave.
        for (int i = 0; i < 100 && shower.isAlive(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(100));
            try { shower.join(20); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
        // The banner's window is gone, back to the count before the broadcast.
        assertEquals(before, windows().size());
        assertFalse(shower.isAlive());
    }
}
