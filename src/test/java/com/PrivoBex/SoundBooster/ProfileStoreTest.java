/*
 * Checks ProfileStore's static state directly, without launching the app. It covers the 24-byte
 * profile block and its separate edit copy, the profile order read from shared preferences before
 * any booster sends one, and which changing method counts as car-profiles mode for each selected
 * profile. Each test writes through the static setters and reads back through the getters, so all
 * tests share class-level state that a later test may find already set.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.List;

/** Rules of the profile store that the home, profile list and equaliser screens rest on (no app launch). */
@RunWith(RobolectricTestRunner.class)
public class ProfileStoreTest {

    @Before
    public void currentActivity() {
        // Not the app's: only so that AppDelegate.onTerminate, which Robolectric runs after each test, finds one.
        ReflectionHelpers.setStaticField(AppDelegate.class, "currentActivity", Robolectric.setupActivity(Activity.class));
    }

    @Test
    public void profileBlockIsKeptAt24BytesWithAnEditCopyOfItsOwn() {
        // A 3-byte block is padded with zeros to 24, so the expected array is the same three bytes
        // copied into a 24-byte array.
        ProfileStore.setProfileValues(new byte[]{80, 60, 1});
        assertArrayEquals(Arrays.copyOf(new byte[]{80, 60, 1}, 24), ProfileStore.getProfileValues());
        // The backup is edited and stored on its own: after the edit, values[0] stays 80 while
        // backup[0] becomes 90, so the two arrays are not shared.
        byte[] edit = ProfileStore.getProfileBackup();
        edit[0] = 90;
        ProfileStore.setProfileBackup(edit);
        assertEquals(80, ProfileStore.getProfileValues()[0]); // editing leaves the saved values
        assertEquals(90, ProfileStore.getProfileBackup()[0]);

        // A 30-byte block is cut to 24, and the backup is reset to equal the new values, dropping
        // the 90 written above.
        ProfileStore.setProfileValues(new byte[30]); // a new block from the booster ends the edit
        assertEquals(24, ProfileStore.getProfileValues().length);
        assertArrayEquals(ProfileStore.getProfileValues(), ProfileStore.getProfileBackup());
    }

    @Test
    public void storedProfileOrderIsUsedBeforeTheBoosterSendsOne() {
        // The preference is written before the first read, so the order comes from the
        // "profilesOrder" file and key as a comma-separated list, "3,1,2" → [3, 1, 2].
        RuntimeEnvironment.getApplication().getSharedPreferences("profilesOrder", 0).edit()
                .putString("profilesOrder", "3,1,2").commit(); // as saved in an earlier session
        assertEquals(List.of(3, 1, 2), ProfileStore.getProfilesOrder());
    }

    @Test
    public void carProfilesModeIsTheChangingMethodThatMeansCarProfiles() {
        // The same method number means different things per selected profile: with profile 1,
        // method 2 is not car-profiles mode and method 1 is; with profile 0, method 0 is not.
        ProfileStore.setSelectedProfile(1); // init block B9: method 1 means car profiles
        ProfileStore.setChangingMethod(2);
        assertFalse(ProfileStore.isChangingProfile());
        ProfileStore.setChangingMethod(1);
        assertTrue(ProfileStore.isChangingProfile());
        ProfileStore.setSelectedProfile(0); // no method means car profiles
        ProfileStore.setChangingMethod(0);
        assertFalse(ProfileStore.isChangingProfile());
    }
}
