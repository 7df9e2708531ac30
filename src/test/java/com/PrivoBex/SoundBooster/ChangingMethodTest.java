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

/** Job 17: More → Changing method: the car-button method and the kickdown profile and timer. */
@RunWith(RobolectricTestRunner.class)
public class ChangingMethodTest {

    @Test
    public void pickMethodAndKickdown() {
        Booster booster = new Booster();
        Host host = MoreTab.open(booster);
        MoreTab.tapRow(host, 0);
        NumberPicker car = MoreTab.view(host, R.id.changingMethods_picker_carButtons);
        NumberPicker profile = MoreTab.view(host, R.id.changingMethods_picker_kickdownProfile);
        NumberPicker timer = MoreTab.view(host, R.id.changingMethods_picker_kickdownTime);
        TextView carLabel = MoreTab.view(host, R.id.changingMethods_label_carButtons);
        TextView kickdownLabel = MoreTab.view(host, R.id.changingMethods_label_kickdown);

        MoreTab.view(host, R.id.changingMethods_control_carButtons).performClick();
        MoreTab.scrollPicker(host, car, 1);
        assertEquals(3, booster.changingMethod);
        assertEquals("Drive Select", carLabel.getText().toString());

        MoreTab.view(host, R.id.changingMethods_control_kickdown).performClick();
        host.idle(500);
        MoreTab.scrollPicker(host, timer, 2); // no profile yet: the timer goes back to "never"
        assertTrue(host.screenText().contains("Please select a profile first"));
        assertEquals(0, timer.getValue());
        assertTrue(booster.frames(Booster.KICKDOWN, Booster.READ).isEmpty());

        MoreTab.scrollPicker(host, profile, 1);
        MoreTab.scrollPicker(host, timer, 3);
        List<Booster.Frame> sent = booster.frames(Booster.KICKDOWN, Booster.READ);
        assertArrayEquals(new byte[]{1, -2}, sent.get(0).payload); // profile 1, back never
        assertArrayEquals(new byte[]{1, 2}, sent.get(1).payload);  // profile 1, back after 20 s
        assertEquals(2, booster.kickdownTimer);
        assertEquals("Sport back after 20s", kickdownLabel.getText().toString());

        MoreTab.scrollPicker(host, car, -2); // car profiles: no kickdown
        assertEquals(1, booster.changingMethod);
        assertEquals("Car profiles", kickdownLabel.getText().toString());
        MoreTab.view(host, R.id.changingMethods_control_kickdown).performClick();
        host.idle(100);
        assertTrue(host.screenText().contains("Kickdown is not possible with car profiles"));
    }
}
