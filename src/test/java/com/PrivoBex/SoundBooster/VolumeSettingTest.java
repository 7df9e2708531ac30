package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** More → Volume change on; a booster without it says so. */
@RunWith(RobolectricTestRunner.class)
public class VolumeSettingTest {

    @Test
    public void switchVolumeChangeOn() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        host.tapRow(3);
        host.tapRow(1); // "On"
        assertEquals(1, booster.volumeSetting);
        host.activity.onBackPressed();
        host.idle(500);
        assertTrue(host.screenText().contains("Volume change\nOn\n"));

        // The B2 volume byte of the init block carries this -1, so after sendInit the app treats
        // the setting as absent, and tapping the row must leave SettingsFragment on top.
        booster.volumeSetting = -1;
        booster.sendInit();
        host.idle(500);
        host.tapRow(3);
        assertTrue(host.screenText().contains("This function is not available for your car"));
        assertTrue(AppDelegate.getCurrentFragment() instanceof SettingsFragment);

        // A setting that matches no row: the screen opens with no row marked, and a tap sets it.
        booster.volumeSetting = 2;
        booster.sendInit();
        host.idle(500);
        host.tapRow(3);
        host.tapRow(0); // "Off"
        assertEquals(0, booster.volumeSetting);
    }
}
