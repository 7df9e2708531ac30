/*
 * Walks the equaliser's sound list through an install from the server, two deletes and a failed
 * server list, using one Booster and the started Servers. await polls a condition up to a time
 * limit, since downloads and uploads run in the background. The install ends on the update screen,
 * whose progress view is tapped once to start and once to close.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.file.Files;
import java.util.Map;

import standin.Booster;
import standin.Servers;

/**
 * Equaliser → sound: the server offers new sounds (content.php); installing one uploads it
 * to the booster, whose new sound list is shown; deleting one names the sound that takes its place
 * and keeps at least one.
 */
@RunWith(RobolectricTestRunner.class)
public class ManageSoundsTest {

    @Test
    public void installsAndDeletesSounds() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.firmware = 11.6f; // booster and module up to date: the sound alone
        booster.moduleFw = 15;
        // Removing slots 2 and 3 leaves xR07 in slot 1, so the install finds slot 2 free and the
        // later deletes reach the one-sound minimum.
        booster.sounds.remove(2);
        booster.sounds.remove(3);
        Host host = Host.launchPaired(booster);

        host.activity.findViewById(R.id.home_equaliser).performClick();
        host.idle(1000);
        host.tap(host.activity.findViewById(R.id.profileSettings_soundControl));
        // Opening the sound control first shows a dialog offering the server's new sounds; its
        // positive button opens the list.
        assertTrue(host.await(() -> host.dialog() != null, 10000)); // new sounds on the server
        host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> host.screenText().contains("Sport#12"), 10000));
        // Row 2 is a server sound here; on such a row this button installs rather than deletes.
        host.tapRow(2, R.id.recycler_view_item_delete_button); // install xS12
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 10000));
        host.idle(3000);
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // START
        assertTrue(host.await(() -> host.text(R.id.updateView_progressStatusLabel).equals(host.activity.getString(R.string.updateView_end)), 60000));
        // The upload must match the file the server offers byte for byte.
        byte[] file = Files.readAllBytes(Servers.data.resolve("app/Maxhaust/soundmodule/sounds/xS12/xS12.bin"));
        assertArrayEquals(file, booster.uploadedSounds.get("xS12"));
        // The new sound lands in the freed slot 2, and liveValues[23] then holds that slot.
        assertEquals(Map.of(1, "xR07", 2, "xS12"), booster.sounds);
        assertEquals(2, booster.liveValues[23]); // the new sound is selected
        host.tap(host.activity.findViewById(R.id.updateView_progressView)); // END closes
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof SoundsListFragment, 5000));

        host.tapRow(0, R.id.recycler_view_item_delete_button); // delete Race#07
        // The dialog ends with the replacement sentence: the remaining Sport#12 takes the place of
        // Race#07.
        assertTrue(host.dialogText().endsWith("Sport#12 " + host.activity.getString(R.string.sound_remove_replacement) + " Race#07"));
        host.tapDialog(DialogInterface.BUTTON_POSITIVE);
        assertTrue(host.await(() -> !host.currentText().contains("Race#07"), 5000));
        assertEquals(Map.of(2, "xS12"), booster.sounds);
        host.tapRow(0, R.id.recycler_view_item_delete_button); // the last one stays
        // With one sound left, the delete is refused with the minimum message and the map stays
        // unchanged.
        assertTrue(host.screenText().contains(host.activity.getString(R.string.soundList_minimum_reached)));
        assertTrue(host.currentText().contains("Sport#12"));
        assertEquals(Map.of(2, "xS12"), booster.sounds);

        // Edit mode again while the server fails: the prepare status ends with an error.
        Servers.missing.add("/app/Maxhaust/soundmodule/sounds/content.php");
        // Leaving and re-entering edit mode makes the screen fetch the server list again.
        host.click(R.id.toolbar_edit_button); // done
        host.click(R.id.toolbar_edit_button); // edit
        assertTrue(host.await(() -> host.screenText().contains(host.activity.getString(R.string.alertError_body)), 10000));
        // After the error the prepare status must be gone, not left on screen.
        assertFalse(host.screenText().contains(host.activity.getString(R.string.HUDPrepareStatus)));
    }
}
