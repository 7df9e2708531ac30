/*
 * Feeds protocol-1.0 bytes straight into BoosterProtocol.onDataReceived and reads the results back
 * from ProfileStore, with no running app or connection. The @Before sets the static current
 * activity, the protocol version and a fresh ProfileStore, so every test starts from the same
 * defaults. A block ending in 0xEF is held until 0xEE commits it, and a block without its end mark
 * is lost. Single status bytes apply at once.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Protocol 1.0: how the app reads the booster's single bytes (BoosterProtocol). */
@RunWith(RobolectricTestRunner.class)
public class LegacyProtocolRulesTest {

    @Before
    public void legacyBooster() {
        // The parser stores settings through the current activity; no app start (no scan) is needed here.
        ReflectionHelpers.setStaticField(AppDelegate.class, "currentActivity", Robolectric.buildActivity(activity_BottomNavigationBar.class).get());
        BoosterManager.setProtocolVersion(1.0f);
        // ProfileStore state is static and would otherwise carry over between tests, breaking
        // default checks such as getChangingMethod() == 0.
        ProfileStore.reset();
    }

    /**
     * Each byte is sent as its own packet, so the parser must keep its state across calls to
     * assemble a block.
     */
    private static void feed(int... bytes) {
        for (int b : bytes) BoosterProtocol.onDataReceived(new byte[] {(byte) b});
    }

    private static final int[] INIT = {0xA1, 11, 1, 1, 0, 7, 0x72, 2, 3, 80, 50, 60, 40, 0x71, 0xEF};

    @Test
    public void initBlockIsTakenOnlyWhenCommitted() {
        feed(INIT);
        // Before 0xEE the parsed block is not yet applied, so the switch still reads off.
        assertFalse(ProfileStore.isMainSwitchOn());
        feed(0xEE);
        assertTrue(ProfileStore.isMainSwitchOn());
        assertEquals(2, ProfileStore.getChMode());
        assertEquals(-2, ProfileStore.getStarterProfile());         // above 5: last used
        assertEquals(2, ProfileStore.getChangingMethod());
        assertEquals(2, ProfileStore.getActiveProfile());
        assertEquals(3, ProfileStore.getPendingProfile());
        assertEquals(1, ProfileStore.getSelectedProfile());          // car-profiles method
        byte[] v = ProfileStore.getProfileValues();
        // Compares five chosen positions of the profile values with their expected bytes.
        assertArrayEquals(new byte[] {80, 80, 50, 60, 40}, new byte[] {v[0], v[1], v[8], v[9], v[10]});
    }

    @Test
    public void blockWithoutItsEndMarkIsDropped() {
        int[] broken = Arrays.copyOf(INIT, INIT.length);
        // Replacing the final 0xEF with 0x00 leaves the block unterminated, so the later 0xEE has
        // nothing to commit.
        broken[broken.length - 1] = 0x00;
        feed(broken);
        feed(0xEE);
        assertFalse(ProfileStore.isMainSwitchOn());
        assertEquals(0, ProfileStore.getChangingMethod());
    }

    @Test
    public void statusBytes() {
        feed(0xF1);
        assertTrue(ProfileStore.isMainSwitchOn());
        feed(0xF0, 0x74, 0xC3, 0xD2, 0xDE, 55);
        assertFalse(ProfileStore.isMainSwitchOn());
        assertEquals(4, ProfileStore.getChangingMethod());
        assertEquals(3, ProfileStore.getStarterProfile());
        assertEquals(3, ProfileStore.getChMode());
        assertEquals(1, ProfileStore.getVolumeSetting());
        assertEquals(55, ProfileStore.getProfileValues()[7]);
        // Later single bytes override earlier ones: the starter profile returns to -2 and the
        // volume setting to 0.
        feed(0xC6, 0xDD);
        assertEquals(-2, ProfileStore.getStarterProfile());
        assertEquals(0, ProfileStore.getVolumeSetting());
    }

    @Test
    public void titleListsEndTheInitWhenCommitted() {
        // Each title is a length byte, its characters and a '&'; the list ends with 0xEF and is
        // committed by 0xEE.
        feed(0xA3, 3, 'E', 'c', 'o', '&', 5, 'S', 'p', 'o', 'r', 't', '&', 0xEF, 0xEE);
        assertEquals(List.of("Eco", "Sport"), ProfileStore.getChangingMethods());
        feed(0xA5, 2, 'P', '1', '&', 2, 'P', '2', '&', 0xEF);
        // The profile-title list is held like the init block; only its commit sets the paired
        // state.
        assertFalse(BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired);
        feed(0xEE);
        assertEquals(List.of("P1", "P2"), ProfileStore.getProfileTitles());
        assertEquals(BoosterManager.ConnectionState.boosterConnectionStatePaired, BoosterManager.getConnectionState());
    }
}
