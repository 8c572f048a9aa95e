package com.company.transport;

import static org.junit.Assert.assertTrue;

import android.view.View;
import com.company.transport.home.TradeFragment;
import java.io.File;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start: the app as a user meets it here. The backend replacement runs, TransportApplication
 * starts, LaunchActivity shows the privacy popup on a first run, "同意" opens MainActivity on the
 * trade hall. Each screen's texts are printed and its picture saved under target/screens/.
 * Run: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class Start {

    @Test
    public void start() throws Exception {
        System.out.println("backend replacement at " + TestApp.server().url());
        LaunchActivity launch = Robolectric.buildActivity(LaunchActivity.class).setup().get();
        assertTrue(TestApp.settle(() -> TestApp.windows().size() > 1));
        show("1-launch");

        TestApp.find(R.id.tv_sure).performClick();
        MainActivity main = TestApp.next(MainActivity.class);
        TradeFragment trade = (TradeFragment) main.getSupportFragmentManager().findFragmentById(R.id.fragment_container_view);
        assertTrue(TestApp.settle(() -> TestApp.answered(main.getWorkViewModel())   // the main screen's and the trade hall's first replies
                && TestApp.answered(trade.getViewModel()) && TestApp.answered(trade.getMineViewModel())));
        show("2-main");
        main.finish();
        launch.finish();
    }

    private static void show(String name) throws Exception {
        File png = TestApp.screenshot(name);
        System.out.println("== " + name + " (" + png.getPath() + ")");
        for (View window : TestApp.windows()) System.out.println("   " + String.join(" | ", TestApp.texts(window)));
    }
}
