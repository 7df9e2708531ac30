/*
 * Sets the server to grant three hours and the Booster to answer diagnosis with 1. It then enters
 * the Booster's PIN from My car's remote service and checks four results: the validation POST, the
 * activation message, that no remote diagnosis session starts, and the stored hours. Next it
 * checks that More gains the developer row. Finally it runs the software reset, whose firmware
 * address check fails with error 1005.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** The booster's answer 1 to the right code unlocks developer mode for the hours the server grants. */
@RunWith(RobolectricTestRunner.class)
public class DeveloperModeTest {

    @Test
    public void rightCodeWithResultOneUnlocksDeveloperMode() throws Exception {
        Servers.start();
        // The granted hours come back through the app's shared preferences, checked below.
        Servers.developerHours = 3;
        Booster booster = new Booster();
        booster.diagResult = 1;
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        // Row 6 is scrolled into view so the developer row would be visible in the screen text if
        // it were there.
        host.scrollToRow(6);
        assertFalse(host.screenText().contains("Developer mode"));

        host.openTab(R.id.navigation_my_car, Host.MY_CAR_REMOTE_SERVICE);
        host.click(R.id.diagnose_description_EnterCodeButton);
        host.type(R.id.pin_enter_pinCodeField, booster.diagPin);
        // Entering the code ends on the diagnosis screen, which the await allows ten seconds to
        // reach.
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof DiagnosisFragment, 10000));
        assertEquals("POST", Servers.requestsTo("developer_mode_validation.php").get(0).method);
        assertTrue(host.screenText().contains("Developer mode activated"));
        // Unlocking must not open a remote session, so no DIAG write may reach the booster.
        assertFalse(booster.got(Booster.DIAG, Booster.WRITE));   // no remote session
        // Default 0 stands for no value, so reading 3 proves the server's hours were stored.
        assertEquals(3, host.activity.getSharedPreferences("developerModeHours", 0).getInt("developerModeHours", 0));

        // More now shows the developer mode row.
        host.idle(2500);
        // After 2.5 seconds the activation message has gone.
        assertFalse(host.screenText().contains("Developer mode activated"));
        host.openTab(R.id.navigation_more);
        host.scrollToRow(6);
        assertTrue(host.screenText().contains("Developer mode"));

        // Its sound-module firmware address does not parse: the reset's check of it ends in the
        // download error.
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_SOFTWARE);
        host.activity.findViewById(R.id.software_button_reset).performClick();
        // The error dialog comes from the reset's address check, so the await waits for any dialog
        // and the title then names the code.
        assertTrue(host.await(() -> host.dialog() != null, 10000));
        assertEquals(host.activity.getString(R.string.alert_title_error) + " 1005", shadowOf(host.dialog()).getTitle().toString());
    }
}
