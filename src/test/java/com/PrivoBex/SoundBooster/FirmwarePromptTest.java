package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** A booster with firmware below 10 brings the firmware prompt; "Install" starts reset + car data, in that order. */
@RunWith(RobolectricTestRunner.class)
public class FirmwarePromptTest {

    @Test
    public void oldFirmwarePromptsInstall() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.firmware = 9.5f;
        booster.carNames.clear(); // an empty booster: the car data cannot be built (error 1002)
        Host host = Host.launch();
        booster.advertise();
        // Polls for up to ten seconds of real time, idling the app between checks, until a showing
        // dialog exists.
        assertTrue(host.await(() -> host.dialog() != null, 10000));
        assertEquals(host.activity.getString(R.string.firmware_update_alert_title), shadowOf(host.dialog()).getTitle().toString());
        assertEquals(host.activity.getString(R.string.alert_msg_update_firmware_new_app), shadowOf(host.dialog()).getMessage().toString());

        host.tapDialog(DialogInterface.BUTTON_POSITIVE); // Install
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        // Gives the update screen three seconds of app time to fill its rows before their text is
        // read.
        host.idle(3000);
        String rows = host.currentText();
        int reset = rows.indexOf(host.activity.getString(R.string.update_soundBooster_reset));
        // indexOf gives -1 for a missing car-update row, and a found reset row is never below
        // that, so this also requires the car-update row to exist.
        assertTrue(rows, reset >= 0 && reset < rows.indexOf(host.activity.getString(R.string.update_carSoftware_update)));
        assertTrue(rows.contains(host.activity.getString(R.string.reset_alert_msg)));

        // The items flash in order once downloaded: the reset first.
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // START
        // The first boot-log entry only appears after the downloads, hence the longer wait.
        assertTrue(host.await(() -> !booster.bootLog.isEmpty(), 20000));
        assertEquals("erase all", booster.bootLog.get(0));
    }
}
