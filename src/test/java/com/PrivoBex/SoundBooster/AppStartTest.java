/*
 * Launches the app and walks the bottom navigation in a fixed order, pairing each tab id with the
 * fragment class AppDelegate must report afterwards. It then taps each of the four rows in My car
 * in position order, checks the screen that was pushed, and presses back, expecting My car again.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;


import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The app starts on Home, each bottom-navigation tab opens its screen, and My car's rows open theirs. */
@RunWith(RobolectricTestRunner.class)
public class AppStartTest {

    @Test
    public void tabsAndMyCarRowsOpenTheirScreens() {
        Host host = Host.launch();
        assertEquals(HomeFragment.class, AppDelegate.getCurrentFragment().getClass());

        // Home comes last, so the loop ends on the same screen the launch started on.
        int[] tabs = {R.id.navigation_my_car, R.id.navigation_change_profiles, R.id.navigation_more, R.id.navigation_home};
        Class<?>[] screens = {MyCarFragment.class, ProfileListFragment.class, SettingsFragment.class, HomeFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            host.openTab(tabs[i]);
            assertEquals(screens[i], AppDelegate.getCurrentFragment().getClass());
        }

        host.openTab(R.id.navigation_my_car);
        String text = host.screenText();
        assertTrue(text, text.contains("Downloads") && text.contains("Remote service"));
        Class<?>[] rows = {DiagnosticFragment.class, ManualsFragment.class, DiagnosisFragment.class, SoftwareUpdateFragment.class};
        for (int row = 0; row < rows.length; row++) {
            host.tapRow(row);
            assertEquals(rows[row], AppDelegate.getCurrentFragment().getClass());
            host.activity.onBackPressed();
            // The idle lets the back transition finish before the current fragment is read.
            host.idle(500);
            assertEquals(MyCarFragment.class, AppDelegate.getCurrentFragment().getClass());
        }
    }
}
