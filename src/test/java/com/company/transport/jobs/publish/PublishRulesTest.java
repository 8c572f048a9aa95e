/*
 * Builds DialogTimes pickers on a Robolectric activity and checks the year → month → day → hour
 * tree that initTimes builds, for a date-only start and for a start given to the hour.
 */
package com.company.transport.jobs.publish;

import static org.junit.Assert.*;

import android.app.Activity;
import com.company.transport.component.DialogTimes;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** Rules the publish jobs and their callers rest on. */
@RunWith(RobolectricTestRunner.class)
public class PublishRulesTest {

    @Test
    public void timePickerTakesADateOnlyOrAnHourlyStart() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        DialogTimes wallet = new DialogTimes(activity, "blue");
        wallet.hideTime();
        // The range ends in June 2000, so year 2000 holds month 06 but no 07, while the first
        // year, 1990, is present.
        wallet.initTimes("1990-01-01", "2000-06-30 10");   // the wallet's validity pickers
        assertTrue(wallet.getTimeArray().has("1990"));
        assertTrue(wallet.getTimeArray().getAsJsonObject("2000").has("06"));
        assertFalse(wallet.getTimeArray().getAsJsonObject("2000").has("07"));
        DialogTimes split = new DialogTimes(activity, "blue");
        // The start is 08 on the first day, so day 01 begins at hour 08 and holds no 07, while day
        // 02 runs up to the end hour 09.
        split.initTimes("2030-01-01 08", "2030-01-02 09");   // the split form's hourly order deadline
        assertTrue(split.getTimeArray().getAsJsonObject("2030").getAsJsonObject("01").getAsJsonObject("02").has("09"));
        assertFalse(split.getTimeArray().getAsJsonObject("2030").getAsJsonObject("01").getAsJsonObject("01").has("07"));
    }
}
