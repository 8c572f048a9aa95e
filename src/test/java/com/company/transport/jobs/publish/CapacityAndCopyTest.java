/*
 * Drives three flows under Robolectric against the test server that signIn and Seed fill: copying
 * an earlier cargo source from the source list back into the publish form, filling a capacity form
 * with two route lines and saving it, and publishing a capacity straight from its preview. Each
 * test builds a real activity, acts through the TestApp and Screens helpers, and checks both what
 * the screens show and what the server store holds. mine reads that store's capacity records for
 * one company, and line builds the route-line JSON the preview test feeds in.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.publish.Screens.*;
import static org.junit.Assert.*;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import com.company.core.component.FormLabel;
import com.company.transport.R;
import com.company.transport.certification.SuccessActivity;
import com.company.transport.city.CityActivity;
import com.company.transport.component.WayItem;
import com.company.transport.publish.FreightFleetActivity;
import com.company.transport.publish.FreightPreviewActivity;
import com.company.transport.publish.FreightPublishActivity;
import com.company.transport.publish.SourceListActivity;
import com.company.transport.publish.SourcePublishActivity;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import java.util.concurrent.TimeUnit;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

/** C3 copy an earlier source, C4 publish capacity with route lines (draft save), C5 preview and publish capacity. */
@RunWith(RobolectricTestRunner.class)
public class CapacityAndCopyTest {

    /**
     * Two sources are seeded, 4 trains and then 6, so the list order and the copied value both
     * show which one was picked.
     */
    @Test
    public void copyEarlierSourceFillsThePublishForm() throws Exception {
        String mobile = "13900072301";
        com.company.transport.entity.LoginData user = signIn(mobile, "豫复制物流有限公司", true);
        Seed.publish(user, Seed.entity(1, 4, "2500"));
        Seed.publish(user, Seed.entity(1, 6, "3100"));
        SourcePublishActivity publish = Robolectric.buildActivity(SourcePublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SourcePublishActivity.class)).setup().get();
        // The list button leads from the fresh form to SourceListActivity.
        tap(publish.findViewById(R.id.bn_list));
        SourceListActivity list = next(SourceListActivity.class);
        View first = row(list, 0);
        // The 6-train source, seeded last, is expected in row 0 above the 4-train one; the failure
        // message prints the first row's texts.
        assertTrue(texts(first).toString(), texts(first).contains("6次") && texts(row(list, 1)).contains("4次"));
        // bn_more on row 0 is the copy action that reopens the publish form.
        tap(first.findViewById(R.id.bn_more));
        SourcePublishActivity copy = next(SourcePublishActivity.class);
        // The copy carries from = list in its intent, unlike the fresh form above, which was built
        // with no extras.
        assertEquals("list", copy.getIntent().getStringExtra("from"));
        // The copied train number arrives after a reply, so it is polled with settle rather than
        // read once; 6 proves that row 0 was copied and row 1 was not.
        assertTrue(settle(() -> "6".equals(((FormLabel) copy.findViewById(R.id.item_trainNumber)).getValue())));
        // The list closes itself once the copy is open.
        assertTrue(list.isFinishing());
    }

    /**
     * Fills a capacity form with an own fleet (type 0 in Seed.fleet), two route lines in opposite
     * directions and percent bespoke and break values, then saves it.
     */
    @Test
    public void publishCapacityWithTwoLinesSavesDraft() throws Exception {
        String mobile = "13900072401";
        long cid = signIn(mobile, "豫运力四物流有限公司", true).getCompanyId();
        Seed.fleet(mobile, "自有车队丙", 0, 10, 12);
        FreightPublishActivity publish = Robolectric.buildActivity(FreightPublishActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FreightPublishActivity.class)).setup().get();
        tap(publish.findViewById(R.id.item_agentId));
        FreightFleetActivity fleets = next(FreightFleetActivity.class);
        // Tapping the row's layout picks the fleet, and back hands that result to the form.
        tap(row(fleets, 0).findViewById(R.id.layout));
        back(publish, fleets);
        // With this type-0 fleet chosen, the split-profit percent field stays hidden.
        assertEquals(View.GONE, publish.findViewById(R.id.item_splitProfitPercent).getVisibility());
        type(publish.findViewById(R.id.item_bespokePercent), "5");
        type(publish.findViewById(R.id.item_breakPercent), "10");
        region(publish, 0, R.id.item_loadAddress, "河南省", "郑州市", "管城回族区");
        region(publish, 0, R.id.item_unloadAddress, "山东省", "青岛市", "黄岛区");
        type(way(publish, 0).findViewById(R.id.item_linePrice), "3");
        tap(way(publish, 0).findViewById(R.id.bn_add));
        assertTrue(settle(() -> ((LinearLayout) publish.findViewById(R.id.ly_way)).getChildCount() == 2));
        region(publish, 1, R.id.item_loadAddress, "山东省", "青岛市", "黄岛区");
        region(publish, 1, R.id.item_unloadAddress, "河南省", "郑州市", "管城回族区");
        tap(publish.findViewById(R.id.bn_save));
        assertEquals("请输入运输单价", ShadowToast.getTextOfLatestToast());
        type(way(publish, 1).findViewById(R.id.item_linePrice), "4");
        // Second save, now that every line has a price.
        tapAgain(publish.findViewById(R.id.bn_save));
        // Each poll idles the main looper by one second so delayed posts, such as the save reply,
        // run before the store is counted.
        assertTrue(settle(() -> { ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
            return mine(cid, "") == 1; }));
        // The form finishes only after the save has gone through.
        assertTrue(settle(publish::isFinishing));
        // The stored record contains 青岛市 because the route lines carry their region names.
        assertEquals(1, mine(cid, "青岛市"));
    }

    /**
     * Opens the capacity preview directly with a hand-built payload for an outside fleet (type 1)
     * with split profit, and publishes it.
     */
    @Test
    public void previewCapacityPublishesIt() throws Exception {
        String mobile = "13900072501";
        long cid = signIn(mobile, "豫运力五物流有限公司", true).getCompanyId();
        long fleet = Seed.fleet(mobile, "外协车队丁", 1, 10, 14);
        // Gson parses this lenient JSON with single quotes and bare keys; the dates come from
        // Seed.day offsets 0, 5, 7 and 9, and the two lines from line run in opposite directions.
        JsonObject data = JsonParser.parseString("{id:'',serialNumber:'',relation:'1',transportInfoVos:[{bespokeEndTime:'" + Seed.day(5) + " 10:00:00',"
                + "bespokeStartTime:'" + Seed.day(0) + " 00:00:00',transportStartTime:'" + Seed.day(7) + " 00:00:00',transportEndTime:'" + Seed.day(9) + " 23:59:59',"
                + "bespokePercent:'5',breakPercent:'10',agentId:'" + fleet + "',agentName:'外协车队丁',agentNumber:'2',totalPerson:'2',overallLoad:'24',"
                + "transportWay:1,productCategory:0,agentType:2,truckType:2,dispatchWay:0,splitProfit:{splitProfitType:'2',splitProfitPercent:'8'},"
                + "transportLines:[" + line("['河南省','郑州市','管城回族区']", "['山东省','青岛市','黄岛区']", "410000,410100,410104", "370000,370200,370211") + ","
                + line("['山东省','青岛市','黄岛区']", "['河南省','郑州市','管城回族区']", "370000,370200,370211", "410000,410100,410104") + "]}]}").getAsJsonObject();
        FreightPreviewActivity preview = Robolectric.buildActivity(FreightPreviewActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FreightPreviewActivity.class).putExtra("data", data.toString())).setup().get();
        // One child per transport line in the payload.
        assertEquals(2, ((LinearLayout) preview.findViewById(R.id.ly_container)).getChildCount());
        // The agreement row may be hidden; when it shows, submitting unticked must store nothing,
        // and ticking ic_select lets the next submit through.
        if (preview.findViewById(R.id.ly_agree).getVisibility() == View.VISIBLE) {
            tap(preview.findViewById(R.id.bn_submit));
            assertEquals(0, mine(cid, ""));
            tap(preview.findViewById(R.id.ic_select));
        }
        tapAgain(preview.findViewById(R.id.bn_submit));
        // The latest toast text is the failure message, so a refused publish shows why.
        assertTrue(String.valueOf(ShadowToast.getTextOfLatestToast()), settle(() -> mine(cid, "") == 1));
        SuccessActivity success = next(SuccessActivity.class);
        assertTrue(texts(success.getWindow().getDecorView()).contains("返回工作台"));
    }

    /**
     * Counts capacity records of companyId whose JSON text contains text; an empty text matches
     * every record of the company, and records without companyId are skipped. After the save test,
     * mine(cid, "") and mine(cid, "青岛市") are both 1.
     */
    private static int mine(long companyId, String text) {
        return server().store().capacities.count(c -> c.has("companyId") && c.get("companyId").getAsLong() == companyId && c.toString().contains(text));
    }

    /**
     * Builds one transport line as lenient JSON: the name arguments go in raw as array literals
     * and the code arguments as one quoted comma-joined string, while the coordinates, price 3 and
     * mileage 800 are fixed and breakInfo repeats the capacity's 5 and 10 percents.
     */
    private static String line(String load, String unload, String loadCodes, String unloadCodes) {
        return "{transportWay:1,loadAddress:'" + loadCodes + "',unloadAddress:'" + unloadCodes + "',loadAddressName:" + load + ",unloadAddressName:" + unload + ",loadLatitudeLongitude:'[113.7,34.7]',"
                + "unloadLatitudeLongitude:'[120.2,36.0]',linePrice:'3',yuanChe:'3',mileage:'800',breakInfo:{bespokeType:2,bespokePercent:'5',breakType:2,breakPercent:'10',bespokeCoefficient:100,breakCoefficient:100}}";
    }
}
