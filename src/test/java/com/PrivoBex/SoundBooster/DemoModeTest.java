/*
 * Turns on demo mode from the More switch on row 4 and checks that the booster is told and that
 * the app lands on Home with the demo image. A tap on Home's switch button then goes to the
 * booster as a settings frame, not as a switch change.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** More → Demo mode on: the booster is told, Home shows the demo switch, which toggles through the settings frame. */
@RunWith(RobolectricTestRunner.class)
public class DemoModeTest {

    @Test
    public void demoModeOn() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        // The row switch is clicked directly rather than tapped, and the idle gives the write and
        // the move to Home time to finish.
        host.rowSwitch(4).performClick();
        host.idle(500);
        assertEquals(1, booster.demoMode);
        assertTrue(AppDelegate.getCurrentFragment() instanceof HomeFragment);
        // The image view is kept, so the later check sees the same view after the tap.
        ImageView switchImage = host.currentView(R.id.home_switch_image);
        assertEquals(R.drawable.demo_blue_front, shadowOf(switchImage.getDrawable()).getCreatedFromResId());

        host.tap(host.currentView(R.id.home_switch_button));
        // In demo mode the switch button sends a one-byte SETTINGS frame. mainSwitch stays false
        // and the image does not change.
        assertArrayEquals(new byte[]{(byte) 0xF0}, booster.frames(Booster.SETTINGS, Booster.READ).get(0).payload);
        assertFalse(booster.mainSwitch);
        assertEquals(R.drawable.demo_blue_front, shadowOf(switchImage.getDrawable()).getCreatedFromResId());
    }
}
