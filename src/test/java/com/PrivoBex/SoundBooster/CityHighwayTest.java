/*
 * Covers the City/Highway entry in More in three cases. A chosen mode is written to the booster
 * and then shown in the settings list. A booster reporting -1 gets the not-available message and
 * the app stays on the settings list. A mode value that matches no row still lets a tap set a
 * mode.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** More → City/Highway mode; a booster without it says so. */
@RunWith(RobolectricTestRunner.class)
public class CityHighwayTest {

    @Test
    public void chooseMode() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        // The first tap on row 2 opens the mode screen and the second picks its row 2. In these
        // taps the stored value is the row plus one: row 2 gives 3 and row 1 gives 2.
        host.tapRow(2);
        host.tapRow(2); // "Highway mode"
        assertEquals(3, booster.cityHighway);
        host.activity.onBackPressed();
        host.idle(500);
        assertTrue(host.screenText().contains("City/Highway mode\nHighway\n"));

        booster.cityHighway = -1;
        // sendInit pushes the changed value to the app, which then treats the booster as lacking
        // the feature.
        booster.sendInit();
        host.idle(500);
        host.tapRow(2);
        assertTrue(host.screenText().contains("This function is not available for your car"));
        assertTrue(AppDelegate.getCurrentFragment() instanceof SettingsFragment);

        // A mode that matches no row: the screen opens with no row marked, and a tap sets the mode.
        booster.cityHighway = 0;
        // Value 0 is pushed the same way before the screen is opened again.
        booster.sendInit();
        host.idle(500);
        host.tapRow(2);
        host.tapRow(1); // "City mode"
        assertEquals(2, booster.cityHighway);
    }
}
