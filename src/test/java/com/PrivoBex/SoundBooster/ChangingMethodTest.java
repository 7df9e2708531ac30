/*
 * Opens the first More row on a paired booster and checks what each picker writes. The car-button
 * picker sets the booster's changing method and its label. The kickdown pickers send kickdown
 * frames only once a profile has been chosen. Moving the car picker back to car profiles must
 * reset the kickdown label and make the kickdown control refuse.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.widget.NumberPicker;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Booster;

/** More → Changing method: the car-button method and the kickdown profile and timer. */
@RunWith(RobolectricTestRunner.class)
public class ChangingMethodTest {

    @Test
    public void pickMethodAndKickdown() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        host.tapRow(0);
        NumberPicker car = host.currentView(R.id.changingMethods_picker_carButtons);
        NumberPicker profile = host.currentView(R.id.changingMethods_picker_kickdownProfile);
        NumberPicker timer = host.currentView(R.id.changingMethods_picker_kickdownTime);
        TextView carLabel = host.currentView(R.id.changingMethods_label_carButtons);
        TextView kickdownLabel = host.currentView(R.id.changingMethods_label_kickdown);

        host.currentView(R.id.changingMethods_control_carButtons).performClick();
        host.scrollPicker(car, 1);
        assertEquals(3, booster.changingMethod);
        assertEquals("Drive Select", carLabel.getText().toString());

        // The idle lets the kickdown pickers become usable before they are scrolled.
        host.currentView(R.id.changingMethods_control_kickdown).performClick();
        host.idle(500);
        host.scrollPicker(timer, 2); // no profile yet: the timer goes back to "never"
        assertTrue(host.screenText().contains("Please select a profile first"));
        assertEquals(0, timer.getValue());
        // The refused timer change sends no kickdown frame at all.
        assertTrue(booster.frames(Booster.KICKDOWN, Booster.READ).isEmpty());

        host.scrollPicker(profile, 1);
        host.scrollPicker(timer, 3);
        // Picking the profile sends the first frame on its own, before any timer is set; the timer
        // scroll then sends the second frame.
        List<Booster.Frame> sent = booster.frames(Booster.KICKDOWN, Booster.READ);
        assertArrayEquals(new byte[]{1, -2}, sent.get(0).payload); // profile 1, back never
        assertArrayEquals(new byte[]{1, 2}, sent.get(1).payload);  // profile 1, back after 20 s
        assertEquals(2, booster.kickdownTimer);
        // The label names the profile by its title, Sport for profile 1, followed by the timer
        // text.
        assertEquals("Sport back after 20s", kickdownLabel.getText().toString());

        host.scrollPicker(car, -2); // car profiles: no kickdown
        assertEquals(1, booster.changingMethod);
        // Returning to car profiles replaces the kickdown summary with the method name.
        assertEquals("Car profiles", kickdownLabel.getText().toString());
        host.currentView(R.id.changingMethods_control_kickdown).performClick();
        host.idle(100);
        assertTrue(host.screenText().contains("Kickdown is not possible with car profiles"));
    }
}
