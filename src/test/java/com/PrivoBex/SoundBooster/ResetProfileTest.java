/*
 * Turns the idle-RPM knob of the active profile from 50 to 75 on the equaliser, then taps the
 * reset mark. It checks that the booster's live value, the knob and the edit copy in ProfileStore
 * are all back at 50.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** The equaliser's reset mark brings back the saved values. */
@RunWith(RobolectricTestRunner.class)
public class ResetProfileTest {

    @Test
    public void resetMarkRestoresTheSavedValues() {
        Booster booster = new Booster(); // Sport: idle RPM 50
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        SaveProfileTest.turnIdleRpm(host, 50, 75);
        // The live value follows the knob at once, before anything is saved.
        assertEquals(75, booster.liveValues[8]);

        host.tap(host.activity.findViewById(R.id.profileSettings_resetButtonControl));
        host.idle(1000);
        assertEquals(50, booster.liveValues[8]);
        assertEquals(50, MasterVolumeTest.knob(host, R.id.profileSettings_knobMasterHolder).getProgress(), 0);
        // The edit copy is reset too, not only the booster and the knob.
        assertEquals(50, ProfileStore.getProfileBackup()[8]);
    }
}
