package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import standin.Booster;

/**
 * The init block as the app parses it, and the reassembly of device
 * frames from FFE2 notifications (split frames, several frames or a frame's end and the next
 * frame's start in one notification, leftovers that are no frame).
 */
@RunWith(RobolectricTestRunner.class)
public class FramingAndInitBlockTest {

    @Test
    public void initBlockAndFramesFromNotifications() {
        Booster booster = new Booster();
        booster.carNames = new ArrayList<>(List.of("BMW", "3er", "F30", "330d"));
        booster.carDataMajor = 3;
        booster.carDataMinor = 1;
        booster.firmware = 12.25f;
        booster.hardware = 3.3f;
        booster.cityHighway = 3;
        booster.volumeSetting = 1;
        booster.starterProfile = 2;
        booster.changingMethod = 1;
        booster.kickdownProfile = 3;
        booster.kickdownTimer = 6;
        booster.profileCount = 3;
        booster.currentProfile = 3;
        // Live values equal profile 3's stored values, found at index 2 because the list is
        // zero-based while profile numbers start at 1.
        booster.liveValues = booster.profileValues.get(2).clone();
        booster.order = new ArrayList<>(List.of(3, 1, 2));
        booster.speakerMask = 0x0D;
        Host host = Host.launchPaired(booster);
        host.idle(2000);

        // Init block: B2 globals, B5 profile values, B9 counts, B1 car and versions, B3/B6/B7 titles, B4 order, B8 ECU.
        assertTrue(ProfileStore.isMainSwitchOn());
        assertEquals(List.of(3, 1, 2, 1, 3, 6), List.of(ProfileStore.getChMode(), ProfileStore.getVolumeSetting(),
                ProfileStore.getStarterProfile(), ProfileStore.getChangingMethod(), ProfileStore.getKickdownProfile(), ProfileStore.getKickdownTimer()));
        assertArrayEquals(booster.profileValues.get(2), ProfileStore.getProfileData());
        assertEquals(List.of(3, 3, 1), List.of(ProfileStore.getActiveProfile(), ProfileStore.getPendingProfile(), ProfileStore.getSelectedProfile()));
        assertEquals(booster.carNames, BoosterManager.getCarNames());
        // Car-data major 3 and minor 1 come back as the single version 3.1.
        assertEquals(3.1f, BoosterManager.getCarDataVersion(), 0.001f);
        assertEquals(12.25f, BoosterManager.getFirmwareVersion(), 0.001f);
        assertEquals(3.3f, BoosterManager.getHardwareVersion(), 0.001f);
        assertEquals(booster.titles, ProfileStore.getProfileTitles());
        assertEquals(booster.methodTitles, ProfileStore.getChangingMethods());
        assertEquals(booster.order, ProfileStore.getProfilesOrder());
        assertEquals("MAXHAUST  ", EcuSoundConfig.getCurrentEcu());
        // The mask 0x0D is binary 1101, with bits 0, 2 and 3 set, which come back as speakers 1, 3
        // and 4.
        assertEquals(List.of(1, 3, 4), EcuSoundConfig.getSpeakers());
        assertEquals(List.of("xR07", "xS03", "xU02"), EcuSoundConfig.getSoundTitles());
        assertEquals(14, EcuSoundConfig.getSoftwareVersion());

        // A 30-byte frame in three notifications counts only once complete.
        byte[] values = booster.profileValues.get(0);
        // The payload is the profile number 1 followed by the profile's values; with the 5-byte
        // header this frame is 30 bytes, so the values take 24.
        byte[] profile = frame(Booster.PROFILE_DATA, Booster.WRITE, cat(new byte[]{1}, values));
        notify(host, booster, Arrays.copyOfRange(profile, 0, 3));
        notify(host, booster, Arrays.copyOfRange(profile, 3, 20));
        // After 20 of 30 bytes nothing has been applied, and the pending profile is still the 3
        // from the init block.
        assertEquals(3, ProfileStore.getPendingProfile());
        notify(host, booster, Arrays.copyOfRange(profile, 20, 30));
        assertEquals(1, ProfileStore.getPendingProfile());
        assertArrayEquals(values, ProfileStore.getProfileData());

        // Two whole frames in one notification.
        notify(host, booster, cat(frame(Booster.SWITCH, Booster.WRITE, 0), frame(Booster.STARTER_PROFILE, Booster.WRITE, 1)));
        assertFalse(ProfileStore.isMainSwitchOn());
        assertEquals(1, ProfileStore.getStarterProfile());

        // One frame's end and the next frame's start in one notification.
        byte[] both = cat(frame(Booster.CITY_HIGHWAY, Booster.WRITE, 2), frame(Booster.KICKDOWN, Booster.WRITE, 2, 4));
        notify(host, booster, Arrays.copyOfRange(both, 0, 3));
        notify(host, booster, Arrays.copyOfRange(both, 3, 10));
        notify(host, booster, Arrays.copyOfRange(both, 10, both.length));
        assertEquals(2, ProfileStore.getChMode());
        assertEquals(List.of(2, 4), List.of(ProfileStore.getKickdownProfile(), ProfileStore.getKickdownTimer()));

        // Bytes after a frame that start no frame are dropped; the next frame is read as usual.
        notify(host, booster, cat(frame(Booster.VOLUME_SETTING, Booster.WRITE, 0), new byte[]{0x00, 0x05, 0x11}));
        notify(host, booster, frame(Booster.SWITCH, Booster.WRITE, 1));
        assertEquals(0, ProfileStore.getVolumeSetting());
        assertTrue(ProfileStore.isMainSwitchOn());
    }

    private static void notify(Host host, Booster booster, byte[] value) {
        booster.notifyRaw(value);
        host.idle(50);
    }

    /**
     * Narrows each int to its low byte, so values such as 0xF8 fit even though Java bytes are
     * signed.
     */
    private static byte[] frame(int type, int op, int... payload) {
        byte[] data = new byte[payload.length];
        for (int i = 0; i < data.length; i++) data[i] = (byte) payload[i];
        return frame(type, op, data);
    }

    private static byte[] frame(int type, int op, byte[] payload) {
        // The length is written little-endian over two bytes, so a 25-byte payload gives 0x19,
        // 0x00.
        return cat(new byte[]{(byte) 0xF8, (byte) payload.length, (byte) (payload.length >> 8), (byte) type, (byte) op}, payload);
    }

    /**
     * Joins the arrays in argument order; the ByteArrayOutputStream write used here throws no
     * checked exception.
     */
    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] p : parts) out.write(p, 0, p.length);
        return out.toByteArray();
    }
}
