/*
 * Opens each setting that would write to the booster while the booster holds no car data. Each
 * time, the "Booster not programmed" message must appear, the screen must stay and nothing may be
 * sent. The count of received frames taken before the taps must be the same at the end.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v4.app.Fragment;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Booster;

/** Changing method, start profile, City/Highway mode, volume change and PIN change the booster only when it is paired: an empty booster gets the message instead. */
@RunWith(RobolectricTestRunner.class)
public class PairedOnlyTest {

    @Test
    public void emptyBoosterGetsMessages() {
        Booster booster = new Booster();
        // With no car names the booster is empty, which launchPairedOrEmpty accepts.
        booster.carNames.clear();
        Host host = Host.launchPairedOrEmpty(booster);
        host.openTab(R.id.navigation_more);
        // Opening More shows a dialog first; dismissing it makes the rows tappable.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        int sent = booster.received.size();

        for (int row = 1; row <= 3; row++) { // start profile, city/highway, volume: tap a list row
            host.tapRow(row);
            Fragment screen = AppDelegate.getCurrentFragment();
            // Choosing row 1 of the sub-list is the write that must be refused.
            host.tapRow(1);
            assertMessage(host);
            assertEquals(screen, AppDelegate.getCurrentFragment());
            host.activity.onBackPressed();
            host.idle(500);
        }
        host.tapRow(0); // changing method: pick another one
        host.currentView(R.id.changingMethods_control_carButtons).performClick();
        // Scrolling the picker one step is the change that would be sent.
        host.scrollPicker(host.currentView(R.id.changingMethods_picker_carButtons), 1);
        assertMessage(host);
        host.activity.onBackPressed();
        host.idle(500);
        host.tapRow(6); // PIN
        assertMessage(host);
        assertEquals(sent, booster.received.size());
    }

    private static void assertMessage(Host host) {
        String screen = host.screenText();
        assertTrue(screen, screen.endsWith("Booster not programmed\n"));
        // Waiting until the message is gone keeps the next check from passing on this message's
        // text.
        host.idle(2500); // the message goes away
    }
}
