/*
 * Runs a firmware update that is cut off and resumed, against a scripted booster and local
 * servers. The booster reports car data up to date and sound-module firmware 14, so the check
 * offers booster firmware 11.6 and module firmware 15. The first START is cut off when the booster
 * drops the link after two block writes. On reconnecting the resume dialog appears, a second START
 * completes both parts, and the booster's flash, boot log, firmware and module image are compared
 * with the served files.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Arrays;

import standin.Booster;
import standin.Servers;

/**
 * My car → Software → check → download installs the newer booster firmware; the link drops
 * during the flash, and on reconnecting the app offers to resume (file corruptedBoosters) and finishes.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateFirmwareTest {

    @Test
    public void downloadsFlashesAndResumes() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.carDataMinor = 4; // car data up to date: booster firmware 11.6 and sound-module firmware 15
        booster.moduleFw = 14;
        booster.dropLinkAfterWrites = 2; // the link drops after two of the eight blocks
        Host host = Host.launchPaired(booster);

        host.openTab(R.id.navigation_my_car, Host.MY_CAR_SOFTWARE);
        host.activity.findViewById(R.id.software_check_update_control).performClick();
        // The download button is enabled only once the check has found updates; the wait allows up
        // to 20 s for it.
        assertTrue(host.await(() -> host.activity.findViewById(R.id.software_label_download_button).isEnabled(), 20000));
        host.activity.findViewById(R.id.software_button_download).performClick();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        // The idle gives the update screen time to list both parts before its texts are checked.
        host.idle(3000);
        assertTrue(host.currentText().contains(host.activity.getString(R.string.update_soundBooster_firmware)));
        assertTrue(host.currentText().contains(host.activity.getString(R.string.update_soundModule_firmware)));
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // START

        // The next dialog comes after the link drop and the reconnect; its message must be the
        // resume offer.
        assertTrue(host.await(() -> host.dialog() != null, 20000));
        assertEquals(host.activity.getString(R.string.updatePending_resume), shadowOf(host.dialog()).getMessage().toString());
        host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        host.idle(3000);
        host.tap(host.activity.findViewById(R.id.updateView_progressView));
        assertTrue(host.await(() -> host.text(R.id.updateView_progressStatusLabel).equals(host.activity.getString(R.string.updateView_end)), 60000));

        byte[] image = Files.readAllBytes(Servers.data.resolve("app/Maxhaust/soundbooster/firmware/firmware.bin"));
        // The erase of 0-31 must be the fourth step the booster logged.
        assertEquals("erase 0-31", booster.bootLog.get(3));
        // Only the image's length is compared, so flash bytes past the image are not checked.
        assertArrayEquals(image, Arrays.copyOf(booster.flash, image.length));
        assertEquals(11.6f, booster.firmware, 0);
        assertArrayEquals(Files.readAllBytes(Servers.data.resolve("app/Maxhaust/soundmodule/firmware/v3.8/firmware.bin")), booster.moduleImage);
        // The app's own versions are awaited after the end status rather than read at once.
        assertTrue(host.await(() -> BoosterManager.getFirmwareVersion() == 11.6f && EcuSoundConfig.getSoftwareVersion() == 15, 5000));
    }
}
