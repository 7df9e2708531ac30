/*
 * Seeds developer mode in shared preferences before launch, then checks the More list. While the
 * mode is live the list has 11 rows: row 5 toggles advanced settings and row 6 toggles developer
 * mode. Once the stored window has expired, the list drops to 10 rows and the developer row is
 * gone. Reopening More by way of Home rebuilds the list, so the switch states are read again.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.widget.Switch;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** More → the advanced-settings switch, and the developer-mode row while developer mode lasts. */
@RunWith(RobolectricTestRunner.class)
public class AdvancedSettingsTest {

    @Test
    public void advancedAndDeveloperSwitches() {
        unlockDeveloperMode(System.currentTimeMillis() / 1000 - 3600); // 2 h from an hour ago
        Host host = Host.launch();
        host.openTab(R.id.navigation_more);
        assertEquals(11, host.currentList().getAdapter().getItemCount());
        Switch advanced = host.rowSwitch(5);
        assertFalse(advanced.isChecked());
        advanced.performClick();
        assertTrue(PreferencesHelper.isAdvancedSettingsEnabled());

        Switch developer = host.rowSwitch(6);
        assertTrue(host.screenText().contains("Developer mode"));
        assertTrue(developer.isChecked());
        developer.performClick();
        reopenMore(host);
        assertTrue(host.rowSwitch(5).isChecked());
        assertFalse(host.rowSwitch(6).isChecked()); // off, but the row stays

        // Three hours ago plus the 2 stored hours means the window ended an hour ago.
        unlockDeveloperMode(System.currentTimeMillis() / 1000 - 3 * 3600); // expired
        reopenMore(host);
        assertEquals(10, host.currentList().getAdapter().getItemCount());
        // Scrolls to the last row so that a developer row, had it remained, would be laid out and
        // its text would reach screenText.
        host.currentList().scrollToPosition(9);
        host.idle(100);
        assertFalse(host.screenText().contains("Developer mode"));
    }

    /** Developer mode as it stores it: 2 hours from the given time. */
    private static void unlockDeveloperMode(long since) {
        Context app = RuntimeEnvironment.getApplication();
        app.getSharedPreferences("developerModeHours", 0).edit().putInt("developerModeHours", 2).apply();
        // The time is stored as seconds cast to int, with one preference file per key and the key
        // reused as the file name.
        app.getSharedPreferences("developerModeTimestamp", 0).edit().putInt("developerModeTimestamp", (int) since).apply();
        app.getSharedPreferences("developerModeState", 0).edit().putInt("developerModeState", 2).apply();
    }

    private static void reopenMore(Host host) {
        host.openTab(R.id.navigation_home);
        host.openTab(R.id.navigation_more);
    }
}
