/*
 * Checks the fleet picker used in capacity publishing: with two fleets seeded for the signed-in
 * company, it lists them, shows one fleet's drivers and returns the chosen fleet to its caller as
 * JSON.
 */
package com.company.transport.jobs.publish;

import static com.company.transport.TestApp.*;
import static com.company.transport.jobs.publish.Screens.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.LinearLayout;
import com.company.core.component.FormLabel;
import com.company.core.util.SharedPreferencesUtils;
import com.company.transport.R;
import com.company.transport.certification.SuccessActivity;
import com.company.transport.city.CityActivity;
import com.company.transport.component.WayItem;
import com.company.transport.publish.FreightFleetActivity;
import com.company.transport.publish.FreightPreviewActivity;
import com.company.transport.publish.FreightPublishActivity;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** C4–C6: publishing transport capacity with its route lines, its preview, the fleet to carry it. */
@RunWith(RobolectricTestRunner.class)
public class CapacityPublishTest {

    /**
     * The outside fleet, seeded second, is expected in the first row, and that row shows its type
     * label as well as its name.
     */
    @Test
    public void chooseFleetShowsFleetsAndTheirDrivers() throws Exception {
        signIn("13900070601", "豫运力三物流有限公司", true);
        Seed.fleet("13900070601", "自有车队甲", 0, 10);
        Seed.fleet("13900070601", "外协车队乙", 1, 12, 18);
        FreightFleetActivity fleets = Robolectric.buildActivity(FreightFleetActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), FreightFleetActivity.class)).setup().get();
        View first = row(fleets, 0), second = row(fleets, 1);
        assertTrue(texts(first).toString(), texts(first).contains("外协车队乙") && texts(first).contains("外协车队"));
        assertTrue(texts(second).toString(), texts(second).contains("自有车队甲"));
        // bn_more fills rv_content with the fleet's drivers, reached through find rather than
        // through the row; the count is polled because the list fills after a reply, and two
        // entries are expected for this fleet.
        tap(first.findViewById(R.id.bn_more));
        assertTrue(settle(() -> ((androidx.recyclerview.widget.RecyclerView) find(R.id.rv_content)).getAdapter().getItemCount() == 2));
        // line_close dismisses the driver list before the next pick.
        tap(find(R.id.line_close));
        // Picking row 1 finishes the screen with result code 206 and the fleet as JSON in the data
        // extra, whose name must be the own fleet's.
        tap(row(fleets, 1).findViewById(R.id.layout));
        assertEquals(206, shadowOf(fleets).getResultCode());
        assertEquals("自有车队甲", JsonParser.parseString(shadowOf(fleets).getResultIntent().getStringExtra("data")).getAsJsonObject().get("name").getAsString());
    }
}
