/*
 * Walks the car selection with no booster connected. A tap on the specific mounting row and OK on
 * its dialog open the car list, served as Data.csv, and the first row is tapped on each of four
 * levels. The chosen path Audi, A4, B8 (-), 2.0 TDI is kept by BoosterManager as the offline car
 * and confirmed by a dialog that returns to MyCarFragment.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Servers;

/**
 * Choosing a car without a booster: My car → Downloads asks for a car; the car list (served Data.csv) leads
 * from brand to engine, and the chosen car is kept as the offline car ("completed offline").
 */
@RunWith(RobolectricTestRunner.class)
public class SelectCarTest {

    @Test
    public void choosesCarOffline() throws Exception {
        Servers.start();
        Host host = Host.launch();
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_DOWNLOADS);
        host.activity.findViewById(R.id.downloads_specific_mounting).performClick();
        host.idle(500);
        host.tapDialog(DialogInterface.BUTTON_POSITIVE); // select car

        String[][] levels = {{"Audi", "BMW", "VW"}, {"A4"}, {"B8 (-)"}, {"2.0 TDI", "3.0 TDI"}};
        for (String[] names : levels) {
            // Each level is awaited by its last expected name, so the whole list is shown before
            // row 0, its first name, is tapped to extend the chosen path.
            assertTrue(host.await(() -> host.screenText().contains(names[names.length - 1]), 10000));
            host.tapRow(0);
        }
        assertTrue(host.await(() -> host.dialog() != null, 5000));
        assertEquals(host.activity.getString(R.string.programming_completed_offline_car), shadowOf(host.dialog()).getMessage().toString());
        assertEquals(List.of("Audi", "A4", "B8 (-)", "2.0 TDI"), BoosterManager.getOfflineCars());
        host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(AppDelegate.getCurrentFragment() instanceof MyCarFragment);
        assertTrue(Servers.requestsTo("/car_data/Data.csv").size() > 0);
    }
}
