/*
 * Drives the More tab's changing-methods screen against a Booster whose kickdown status and
 * firmware change during the test. It checks, in order, the label, the tap message, the disabled
 * picker, the firmware dialog and the info screen. Each phase sets booster fields and calls
 * sendInit so the app reads the new status. The later phases reuse the screen the first one left
 * open.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Booster;

/** The kickdown status checks: not available (-1); needs an update (0/-3): firmware dialog below 10.5, else the info screen. */
@RunWith(RobolectricTestRunner.class)
public class KickdownChecksTest {

    @Test
    public void kickdownNotAvailableOrNeedsUpdate() {
        Booster booster = new Booster();
        // -1 is the not-available case; the label, the tap message and the disabled picker are all
        // checked from it.
        booster.kickdownProfile = -1;
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        host.tapRow(0);
        assertEquals("Not available", ((TextView) host.currentView(R.id.changingMethods_label_kickdown)).getText().toString());
        host.currentView(R.id.changingMethods_control_kickdown).performClick();
        host.idle(100);
        assertTrue(host.screenText().contains("This function is not available for your car"));
        assertFalse(host.currentView(R.id.changingMethods_picker_kickdownProfile).isEnabled());

        booster.kickdownProfile = 0;
        booster.firmware = 10.2f;
        // Fields changed after launch reach the app only through a new init; the 500 ms idle lets
        // it be parsed before the next tap.
        booster.sendInit();
        host.idle(500);
        host.currentView(R.id.changingMethods_control_kickdown).performClick();
        host.idle(100);
        AlertDialog update = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("A firmware update is required for this function.", shadowOf(update).getMessage().toString());
        // Dismissing with the negative button clears the dialog, so the next tap is checked on the
        // screen itself.
        update.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();

        booster.firmware = 11.5f;
        booster.sendInit();
        host.idle(500);
        host.currentView(R.id.changingMethods_control_kickdown).performClick();
        host.idle(500);
        assertTrue(AppDelegate.getCurrentFragment() instanceof InfoFragment);
    }
}
