/*
 * Sets the booster's start profile from More → Start profile, where the rows follow the booster's
 * profile order (3, 1, 2) and end with Last used profile. The chosen row is sent to the booster
 * and shown on the More screen after going back. A later init block whose order lacks the start
 * profile still lets a row be chosen.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Booster;

/** More → Start profile: a profile in the booster's order, or "last used". */
@RunWith(RobolectricTestRunner.class)
public class StarterProfileTest {

    @Test
    public void chooseStarterProfile() {
        Booster booster = new Booster();
        booster.order = new ArrayList<>(List.of(3, 1, 2));
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        host.tapRow(1);
        host.tapRow(0); // "Race", first in the order
        assertEquals(3, booster.starterProfile);
        host.activity.onBackPressed();
        host.idle(500);
        assertTrue(host.screenText().contains("Start profile\nRace\n"));

        host.tapRow(1);
        host.tapRow(3); // "Last used profile"
        List<Booster.Frame> sent = booster.frames(Booster.STARTER_PROFILE, Booster.READ);
        // Last used is sent as the single byte 0xFE, and the booster then holds -2.
        assertArrayEquals(new byte[]{(byte) 0xFE}, sent.get(sent.size() - 1).payload);
        assertEquals(-2, booster.starterProfile);
        host.activity.onBackPressed();
        host.idle(500);
        assertTrue(host.screenText().contains("Start profile\nLast used profile\n"));

        // The start profile is not among the active ones: no row is marked, and a tap still sets it.
        booster.order = new ArrayList<>(List.of(1, 2));
        booster.starterProfile = 3;
        // sendInit pushes the new order and start profile 3 to the app; 3 is not in [1, 2], so no
        // row matches it.
        booster.sendInit();
        host.idle(500);
        host.tapRow(1);
        // With the order [1, 2], row 0 is profile 1.
        host.tapRow(0); // "Sport"
        assertEquals(1, booster.starterProfile);
    }
}
