/*
 * Pairs with a configured Booster and checks that Home shows its init block: the profile title,
 * the knobs, the switch and the Bluetooth icon. It then drops the link and checks the error HUD,
 * the inactive icon and the recovery to the paired state. Last it has the Booster refuse one write
 * and checks that the next write still arrives. The two helpers read a knob's progress and a
 * drawable's resource id out of the activity's views.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

import standin.Booster;

/** The app finds, connects and initialises the booster; Home shows its init block; a drop is shown and healed;
 *  a refused write holds no later ones back. */
@RunWith(RobolectricTestRunner.class)
public class ConnectTest {

    @Test
    public void homeShowsTheBoostersInitBlock() {
        Booster booster = new Booster();
        booster.titles = new java.util.ArrayList<>(List.of("Track", "City", "Race"));
        booster.currentProfile = 2;
        // Profile numbers start at 1 while profileValues is indexed from 0, so current profile 2
        // (City) takes its values from index 1.
        booster.liveValues = booster.profileValues.get(1).clone(); // volumes 50 idle / 37 dynamic
        booster.mainSwitch = false;
        Host host = Host.launchPaired(booster);
        // Two seconds lets connection and the init read finish before Home is checked.
        host.idle(2000);

        // Exactly one init read is expected, so connecting must not read the block twice.
        assertEquals(1, booster.frames(Booster.INIT, Booster.READ).size());
        assertEquals(PreferencesHelper.getDeviceId(), booster.lastDeviceId);
        assertEquals("City", ((TextView) host.activity.findViewById(R.id.home_profile_title_label)).getText().toString());
        // SeekArc progress is a float, so each knob check allows 0.5 either way.
        assertEquals(50, knob(host, R.id.home_volume_knob_holder_idle), 0.5);
        assertEquals(37, knob(host, R.id.home_volume_knob_holder_dynamic), 0.5);
        assertEquals(43, knob(host, R.id.home_volume_knob_holder_master), 0.5);
        // mainSwitch is false, so Home shows the switch_red_above image.
        assertEquals(R.drawable.switch_red_above, image(host, R.id.home_switch_image));
        assertEquals(R.drawable.bluetooth_active, image(host, R.id.bluetooth_image));

        // The booster drops the link: error HUD, inactive icon, and the app finds it again.
        booster.disconnect();
        host.idle(100);
        assertTrue(host.screenText().contains(host.activity.getString(R.string.HUDErrorBoosterConnection)));
        assertEquals(R.drawable.bluetooth_inactive, image(host, R.id.bluetooth_image));
        // After the drop the app must find the booster again and reach the paired state within ten
        // seconds.
        assertTrue(host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000));
        host.idle(500);
        assertEquals(R.drawable.bluetooth_active, image(host, R.id.bluetooth_image));

        // A write the link refuses (another GATT operation still runs) holds no later ones back.
        booster.refuseWrites(true);
        // This tap's write is refused; the next tap runs with writes allowed again.
        host.tap(host.activity.findViewById(R.id.home_switch_button));
        booster.refuseWrites(false);
        host.tap(host.activity.findViewById(R.id.home_switch_button));
        // Only one switch read is recorded and the switch ends on. The refused write reached
        // nothing, yet it did not block the second one.
        assertEquals(1, booster.frames(Booster.SWITCH, Booster.READ).size());
        assertTrue(booster.mainSwitch);
    }

    private static float knob(Host host, int holder) {
        // Expects the SeekArc to be the holder's first child, so a change to the layout order
        // breaks this lookup.
        return ((SeekArc) ((ViewGroup) host.activity.findViewById(holder)).getChildAt(0)).getProgress();
    }

    private static int image(Host host, int id) {
        // Robolectric's shadow reports the resource id the drawable was created from, which lets
        // the tests compare images by id.
        return shadowOf(((ImageView) host.activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }
}
