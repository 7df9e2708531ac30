/*
 * Starts the local servers and a paired booster whose sound module is already current, so pressing
 * Reset on the Software screen leads to the update screen with only the booster reset to do. After
 * START the test waits up to a minute for the end label, then compares the booster's boot log and
 * flash with the image the servers offer.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

import standin.Booster;
import standin.Servers;

/** My car → Software → Reset re-flashes the served firmware over the whole flash. */
@RunWith(RobolectricTestRunner.class)
public class BoosterResetTest {

    @Test
    public void resetReflashesFirmware() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.moduleFw = 15; // sound module up to date: the reset alone
        Host host = Host.launchPaired(booster);

        host.openTab(R.id.navigation_my_car, Host.MY_CAR_SOFTWARE);
        host.activity.findViewById(R.id.software_button_reset).performClick();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        host.idle(3000);
        assertTrue(host.screenText().contains(host.activity.getString(R.string.update_soundBooster_reset)));
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // START
        assertTrue(host.await(() -> host.text(R.id.updateView_progressStatusLabel).equals(host.activity.getString(R.string.updateView_end)), 60000));

        // mass erase, then the served image block by block from 0x08000000; after the reset it runs
        byte[] image = Files.readAllBytes(Servers.data.resolve("app/Maxhaust/soundbooster/firmware/firmware.bin"));
        assertEquals("erase all", booster.bootLog.get(0));
        // 0x700 is 7 × 256. With the erase as entry 0, this is the eighth block, which fits one
        // log line per 256-byte block written in address order.
        assertEquals("write 08000700 256", booster.bootLog.get(8));
        assertArrayEquals(image, Arrays.copyOf(booster.flash, image.length));
        assertEquals(11.6f, booster.firmware, 0);
        // The reset leaves the booster with no car names, and after closing, the empty-booster
        // dialog is the one shown.
        assertTrue(booster.carNames.isEmpty());

        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // END closes
        host.idle(2000);
        assertEquals(host.activity.getString(R.string.empty_booster_alert_title), shadowOf(host.dialog()).getTitle().toString());
        assertTrue(host.screenText().contains("v11.6"));
    }
}
