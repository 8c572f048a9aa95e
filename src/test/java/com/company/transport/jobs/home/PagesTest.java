/*
 * Covers the package centre, the two web screens and the appeal form. The package test seeds paid
 * packages through the backend and checks the pager tabs, the in-use list and the refetch on
 * resume. It then checks the buy entry and rules entry, each of which opens a web screen. The web
 * test loads URL and HTML intents and closes a page through its JavaScript bridge. The appeal test
 * shows the type dialog toggling the order field, then uploads photos one by one and submits, with
 * the saved record checked in the store.
 */
package com.company.transport.jobs.home;

import static com.company.transport.TestApp.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.TextView;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;
import backend.Backend;
import com.company.transport.Photos;
import com.company.transport.R;
import com.company.transport.appeal.AppealActivity;
import com.company.transport.packagecenter.PackageCenterActivity;
import com.company.transport.web.AndroidInterface;
import com.company.transport.web.Web2Activity;
import com.company.transport.web.WebActivity;
import com.google.gson.JsonObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** A11–A13: the package centre, the web pages and the appeal form. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class PagesTest {

    /**
     * The Robolectric application, used to build the web intents.
     */
    private static Context app() { return RuntimeEnvironment.getApplication(); }

    @Test
    public void a11PackageCentreTabsPurchasesBuyPageAndRules() throws Exception {
        Backend server = server();
        // The sign-in token has to appear in the buy page's URL checked below.
        String token = signIn("13500000111", "十一物流", false).getToken();
        // Two paid packages are seeded, and the in-use tab is expected to list one.
        backend.PackagePayments.markPackagePaid(server, "13500000111", "P001");
        backend.PackagePayments.markPackagePaid(server, "13500000111", "P002");
        // The controller is kept so the activity can be paused and resumed later.
        ActivityController<PackageCenterActivity> shown = Robolectric.buildActivity(PackageCenterActivity.class).setup();
        PackageCenterActivity centre = shown.get();
        ViewPager pager = centre.findViewById(R.id.view_pager_home);
        // The tabs arrive from a server reply, so both the adapter and its count are awaited.
        assertTrue(settle(() -> pager.getAdapter() != null && pager.getAdapter().getCount() == 3));
        assertEquals("使用中", pager.getAdapter().getPageTitle(0).toString());
        androidx.fragment.app.Fragment inUse = ((androidx.fragment.app.FragmentPagerAdapter) pager.getAdapter()).getItem(0);
        // The wait result is kept apart, so the failure message can show the tab's texts and the
        // stored package orders.
        boolean listed = settle(() -> inUse.getView() != null
                && ((RecyclerView) inUse.getView().findViewById(R.id.rv_tc)).getAdapter().getItemCount() == 1);
        assertTrue(inUse.getView() == null ? "no view" : texts(inUse.getView()) + " " + server.store().packageOrders.all(), listed);
        assertTrue(texts(inUse.getView()).containsAll(java.util.Arrays.asList("基础套餐", "使用中", "20/20单")));
        // Counts the state requests made so far, so the refetch on resume can be told apart.
        long asked = server.requests().stream().filter(r -> r.path().contains("mb_user_package_state")).count();
        shown.pause().resume();   // the tabs are fetched again: still three pages
        // The count must grow and the view model must answer again before the page count is
        // rechecked.
        assertTrue(settle(() -> server.requests().stream().filter(r -> r.path().contains("mb_user_package_state")).count() > asked
                && answered(centre.getViewModel())));
        assertEquals(3, pager.getAdapter().getCount());

        TextView buy = centre.findViewById(R.id.tv_buy_package);   // 购买套餐 is the layout's text too: the reply wires the entry's click
        assertTrue(settle(() -> answered(centre.getViewModel()) && "购买套餐".equals(buy.getText().toString())));
        // The click goes to the surrounding entry, which the reply wired.
        centre.findViewById(R.id.ll_buy_package).performClick();
        Web2Activity web = next(Web2Activity.class);
        // The URL is the backend's address plus /h5/package?token= and the signed-in token.
        assertEquals(server.url() + "/h5/package?token=" + token, web.getIntent().getStringExtra("webUrl"));

        long bought = System.currentTimeMillis();   // the centre ignores a second tap within 600 ms (real time) of the last
        settle(() -> System.currentTimeMillis() > bought + 700);
        // The rules entry opens a text page titled and filled from the activityRules reply.
        centre.findViewById(R.id.iv_bug_pkg_desc).performClick();
        WebActivity rules = next(WebActivity.class);
        assertEquals("套餐购买说明", rules.getIntent().getStringExtra("navTitle"));
        assertTrue(rules.getIntent().getStringExtra("webContent").contains("套餐购买说明"));
        assertTrue(server.requests().stream().anyMatch(r -> r.path().equals("/member-mall/compApp/v1/userPackage/activityRules")));
    }

    @Test
    public void a12WebPagesShowUrlHtmlAndBridge() {
        // Called for the test backend's setup; no request is checked here.
        server();
        Intent page = new Intent(app(), Web2Activity.class).putExtra("webUrl", "http://127.0.0.1/h5/package?token=t").putExtra("navTitle", "购买套餐");
        Web2Activity web2 = Robolectric.buildActivity(Web2Activity.class, page).setup().get();
        assertEquals("购买套餐", ((TextView) web2.findViewById(R.id.tx_navtext)).getText().toString());
        // The page's WebView is reached through the activity's agent field.
        WebView view = web2.mAgentWeb.getWebCreator().getWebView();
        assertEquals("http://127.0.0.1/h5/package?token=t", shadowOf(view).getLastLoadedUrl());
        // The page registers its bridge as "injectedObject", and closePage finishes the activity.
        AndroidInterface bridge = (AndroidInterface) shadowOf(view).getJavascriptInterface("injectedObject");
        bridge.closePage();
        // The finish only shows after the main looper has run.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(web2.isFinishing());

        // With webContent the HTML goes through loadDataWithBaseURL into view_web_text; with
        // webUrl the URL loads into view_web.
        Intent html = new Intent(app(), WebActivity.class).putExtra("navTitle", "套餐购买说明").putExtra("webContent", "<p>一单一扣</p>");
        WebActivity text = Robolectric.buildActivity(WebActivity.class, html).setup().get();
        assertEquals("套餐购买说明", ((TextView) text.findViewById(R.id.tx_navtext)).getText().toString());
        assertTrue(shadowOf((WebView) text.findViewById(R.id.view_web_text)).getLastLoadDataWithBaseURL().data.contains("<p>一单一扣</p>"));
        Intent url = new Intent(app(), WebActivity.class).putExtra("navTitle", "隐私协议").putExtra("webUrl", "https://contract.example/privacy.html");
        WebActivity privacy = Robolectric.buildActivity(WebActivity.class, url).setup().get();
        assertEquals("https://contract.example/privacy.html", shadowOf((WebView) privacy.findViewById(R.id.view_web)).getLastLoadedUrl());
    }

    @Test
    public void a13AppealWithTypeTextAndPhotos() throws Exception {
        Backend server = server();
        signIn("13500000131", null, false);
        AppealActivity appeal = Robolectric.buildActivity(AppealActivity.class).setup().get();
        View submit = appeal.findViewById(R.id.bn_submit);
        // Submit stays disabled until a type and some text are given.
        assertFalse(submit.isEnabled());
        tap(appeal.findViewById(R.id.item_appealType));
        // Type "005" shows the order id row and "002" hides it again.
        appeal.typeDialog.setValue("005");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.VISIBLE, appeal.findViewById(R.id.item_orderId).getVisibility());
        appeal.typeDialog.setValue("002");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, appeal.findViewById(R.id.item_orderId).getVisibility());
        ((EditText) appeal.findViewById(R.id.et_input)).setText("发布货源后列表不刷新");
        // Setting the text alone enables submit once a type is chosen.
        assertTrue(submit.isEnabled());

        View photos = appeal.findViewById(R.id.ly_photos);
        for (String name : new String[] {"a", "b", "c"}) {   // one photo at a time, as the picker hands them on
            // Each upload adds one id and one tile: after the first there is 1 id and 2 children,
            // counting the upload tile.
            int before = appeal.getIds().size();
            appeal.obsViewModel.upload(Photos.png(name).getPath());
            assertTrue(settle(() -> appeal.getIds().size() == before + 1 && ((android.view.ViewGroup) photos).getChildCount() == before + 2));
        }
        float dp = appeal.getResources().getDisplayMetrics().density;   // three photos and the upload tile: two rows of 80dp, three 16dp gaps
        // Under the xhdpi qualifier the density is 2, so the wait is for 320 + 3 × 32 = 416 px.
        assertTrue(settle(() -> photos.getHeight() == Math.round(160 * dp) + 3 * Math.round(16 * dp)));
        tap(submit);
        assertTrue(settle(appeal::isFinishing));
        assertEquals("提交成功", ShadowToast.getTextOfLatestToast());
        // The appeal just submitted is the last record in the store.
        JsonObject saved = server.store().appeals.all().get(server.store().appeals.all().size() - 1);
        assertEquals("发布货源后列表不刷新", saved.get("content").getAsString());
        // The saved picture field is the uploaded ids joined by commas, in upload order.
        assertEquals(String.join(",", appeal.getIds()), saved.get("uploadPicUrl").getAsString());
    }
}
