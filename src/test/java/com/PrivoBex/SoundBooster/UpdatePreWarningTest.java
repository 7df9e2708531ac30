/*
 * Starts an update with booster firmware 11.2 and sound-module firmware 12, so the update screen
 * shows its pre-warning view before START. Answering Yes and tapping START runs to the end status,
 * after which the booster holds firmware 11.6 and module firmware 15.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/**
 * The firmware update with the sound-selection pass (sound-module firmware below 0x0E): the update screen warns
 * first; after "Yes" a tap on START runs the update to the end.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdatePreWarningTest {

    @Test
    public void startRunsAfterTheWarningIsAnswered() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.carDataMinor = 4; // car data up to date
        booster.firmware = 11.2f;
        booster.moduleFw = 12;
        Host host = Host.launchPaired(booster);

        host.openTab(R.id.navigation_my_car, Host.MY_CAR_SOFTWARE);
        host.activity.findViewById(R.id.software_check_update_control).performClick();
        assertTrue(host.await(() -> host.activity.findViewById(R.id.software_label_download_button).isEnabled(), 20000));
        host.activity.findViewById(R.id.software_button_download).performClick();
        // Both conditions are awaited together: the update screen must be current and its warning
        // view at alpha 1, and the wait allows 30 s for the check and download.
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment
                && host.currentView(R.id.updateView_updatePreWarningView).getAlpha() == 1f, 30000));
        host.tap(host.currentView(R.id.update_view_preWarningYesBtn));
        host.idle(3000);
        host.tap(host.currentView(R.id.updateView_progressView)); // START
        assertTrue(host.await(() -> host.text(R.id.updateView_progressStatusLabel).equals(host.activity.getString(R.string.updateView_end)), 60000));
        assertEquals(11.6f, booster.firmware, 0);
        assertEquals(15, booster.moduleFw);
    }
}
