/*
 * Taps the main switch on the home screen and then on the equaliser screen against one Booster.
 * After each tap it checks the booster's switch state and the drawable each image was created
 * from. Both screens show the same switch state, so the equaliser opens red after the home tap,
 * and its save button turns the booster back on.
 */
package com.PrivoBex.SoundBooster;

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

/** The main switch on the home screen and on the equaliser screen. */
@RunWith(RobolectricTestRunner.class)
public class MainSwitchTest {

    @Test
    public void switchTogglesTheBoosterAndItsImageFollows() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        ImageView homeImage = host.activity.findViewById(R.id.home_switch_image);
        // A new booster starts switched on, shown by the blue image.
        assertEquals(R.drawable.switch_blue_above, shadowOf(homeImage.getDrawable()).getCreatedFromResId());

        host.tap(host.activity.findViewById(R.id.home_switch_button));
        // The tap must have sent a SWITCH frame of the READ kind.
        assertTrue(booster.got(Booster.SWITCH, Booster.READ));
        assertFalse(booster.mainSwitch);
        assertEquals(R.drawable.switch_red_above, shadowOf(homeImage.getDrawable()).getCreatedFromResId());

        host.tap(host.activity.findViewById(R.id.home_equaliser));
        host.idle(1000);
        ImageView eqImage = host.activity.findViewById(R.id.profileSettings_saveImage);
        assertEquals(R.drawable.profile_settings_switch_red_above, shadowOf(eqImage.getDrawable()).getCreatedFromResId());
        // On this screen the save button acts as the switch.
        host.tap(host.activity.findViewById(R.id.profileSettings_save_button));
        assertTrue(booster.mainSwitch);
        assertEquals(R.drawable.profile_settings_switch_blue_above, shadowOf(eqImage.getDrawable()).getCreatedFromResId());
    }
}
