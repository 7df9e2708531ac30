/*
 * Removes the firmware file from the server and starts a software reset through to the update
 * screen. After START it waits for the firmware request and checks that the status still reads
 * loading. On close it expects error 1007 on the software screen and checks that nothing was sent
 * to the booster. The idles give the update screen and the failed download time to settle.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** A failed download: the firmware file is missing on the server; nothing is flashed and closing the update screen shows the error. */
@RunWith(RobolectricTestRunner.class)
public class DownloadErrorTest {

    @Test
    public void missingFirmwareShowsError() throws Exception {
        Servers.start();
        // Requests for this path are answered as missing, so the download fails.
        Servers.missing.add("/app/Maxhaust/soundbooster/firmware/firmware.bin");
        Booster booster = new Booster();
        booster.moduleFw = 15;
        Host host = Host.launchPaired(booster);

        host.openTab(R.id.navigation_my_car, Host.MY_CAR_SOFTWARE);
        host.activity.findViewById(R.id.software_button_reset).performClick();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        host.idle(3000);
        // A tap on the progress view starts the update.
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // START
        assertTrue(host.await(() -> !Servers.requestsTo("/firmware.bin").isEmpty(), 10000));
        host.idle(3000);
        // The failed download leaves the status on the upper-cased loading text, and only the
        // close below reports the error.
        assertEquals(host.activity.getString(R.string.updateView_loading).toUpperCase(), host.text(R.id.updateView_progressStatusLabel));
        host.activity.findViewById(R.id.updateView_closeButton).performClick();
        host.idle(2000);
        // non-200 gives 1008, then the empty body's size gives 1007; the newest one is kept
        assertEquals(host.activity.getString(R.string.alert_title_error) + " 1007", shadowOf(host.dialog()).getTitle().toString());
        assertTrue(AppDelegate.getCurrentFragment() instanceof SoftwareUpdateFragment);
        // No single bytes were sent, so the booster never entered the bootloader.
        assertTrue(booster.singleBytes.isEmpty()); // never entered the bootloader
    }
}
