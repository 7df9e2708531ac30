/*
 * Opens My car → Diagnose against a Booster with no CAN connection, a speaker in short circuit and
 * an overheated module. It reads each status label through view tags and checks them. It then
 * follows two solutions: the speaker's button leads back to the list, and the CAN bus's button
 * leads to the downloads. The helpers build a view tag from section, item and part and read or
 * click the view with that tag.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.Booster;
import standin.Servers;

/** My car → Diagnose: the status list from the booster's diagnosis answers and the served versions. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w411dp-h891dp") // a phone on which the whole list fits
public class DiagnoseTest {

    /**
     * Section indices shared by the tag arithmetic and the header taps; a section's header row is
     * twice its index.
     */
    static final int APP = 0, BOOSTER = 1, CAN = 2, MODULE = 3, SPEAKERS = 4;

    @Test
    public void statusListAndSolutions() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.canConnection = 0;          // CAN bus not connected
        booster.moduleStatus[0] = 0x10;     // speaker 1: short circuit to the cable
        booster.moduleStatus[4] = 0x10;     // module too hot
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_DIAGNOSE);
        // Booster and CAN stay WAIT until their answers arrive, so the checks wait up to ten
        // seconds for both.
        assertTrue(host.await(() -> !"WAIT".equals(status(BOOSTER, 0)) && !"WAIT".equals(status(CAN, 0)), 10000));
        assertTrue(booster.got(Booster.DIAG_INFO, Booster.READ));

        // Served booster firmware 11.6 and car data 2.4 are newer than the booster's 11.5 and 2.3.
        assertEquals("OK", status(APP, 0));
        assertEquals("UPDATE", status(BOOSTER, 0));
        // The CAN bus is not connected, so its summary shows ERROR.
        assertEquals("ERROR", status(CAN, 0));
        // A tap on a section's header opens it.
        host.tapRow(2 * CAN);
        // Each header tap opens that section so its items' status views exist to be read.
        assertEquals("ERROR OK", status(CAN, 1) + " " + status(CAN, 2));
        host.tapRow(2 * MODULE);
        assertEquals("OK UPDATE ERROR", status(MODULE, 1) + " " + status(MODULE, 2) + " " + status(MODULE, 3));
        host.tapRow(2 * SPEAKERS);
        assertEquals("ERROR OK OK OK", status(SPEAKERS, 1) + " " + status(SPEAKERS, 2) + " " + status(SPEAKERS, 3) + " " + status(SPEAKERS, 4));

        // A speaker in error opens its solution; its button leads back to the list.
        item(host, SPEAKERS, 1);
        assertTrue(AppDelegate.getCurrentFragment() instanceof DiagnosticInfoFragment);
        assertTrue(host.text(R.id.info_infoLabel).startsWith(host.activity.getString(R.string.diagnosticInfo_solution_speaker_shortCircuitCable)));
        host.click(R.id.info_infoButton);
        assertTrue(AppDelegate.getCurrentFragment() instanceof DiagnosticFragment);

        // The CAN-bus solution's button opens the downloads.
        host.tapRow(2 * CAN);
        item(host, CAN, 1);
        assertEquals(host.activity.getString(R.string.diagnosticInfo_solution_canBus_connection), host.text(R.id.info_infoLabel));
        host.click(R.id.info_infoButton);
        assertTrue(AppDelegate.getCurrentFragment() instanceof ManualsFragment);
    }

    private static void item(Host host, int section, int item) {
        // Part 0 of an item is the clickable view; the idle lets the next screen open.
        view(section, item, 0).performClick();
        host.idle(1000);
    }

    private static String status(int section, int item) {
        View v = view(section, item, 2);
        // Returns "-" when no view carries the tag, so an item not shown reads as "-" rather than
        // failing.
        return v == null ? "-" : ((TextView) v).getText().toString();
    }

    private static View view(int section, int item, int part) {
        // Tag is (section + 1) * 100 + item * 10 + part; for example, CAN item 1's status is 3 *
        // 100 + 10 + 2 = 312. Item 0 is the section's own row, and item and part each have to stay
        // below 10.
        return AppDelegate.getCurrentFragment().getView().findViewWithTag((section + 1) * 100 + item * 10 + part);
    }
}
