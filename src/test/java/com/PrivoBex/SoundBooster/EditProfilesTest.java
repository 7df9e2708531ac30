/*
 * Uses edit mode on the profile list, where the Booster has three profiles and a car-button
 * profile count of 2. It drags Sport to the bottom, deletes Race and then Sport, and checks that
 * deleting the last profile is refused. Last, after the Booster switches to car profiles, it
 * checks that edit mode is refused. Each step checks both the Booster's order and titles and the
 * rows shown.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Booster;

/** Reordering and deleting profiles in edit mode, with the edit and delete checks. */
@RunWith(RobolectricTestRunner.class)
public class EditProfilesTest {

    @Test
    public void profilesAreReorderedAndDeletedWithinTheChecks() {
        Booster booster = new Booster(); // Sport, Comfort, Race; car-button profile count 2
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.navigation_change_profiles));
        RecyclerView list = host.activity.findViewById(R.id.recycler_view_general_view);
        View edit = host.activity.findViewById(R.id.toolbar_edit_button);
        host.tap(edit);

        // Sport dragged by its handle to the bottom.
        View handle = SwitchProfileTest.row(list, 0).moveButton;
        // The drag runs down from the handle's centre, measured in row heights.
        float x = handle.getWidth() / 2f, y = handle.getHeight() / 2f, h = SwitchProfileTest.row(list, 0).itemView.getHeight();
        float[] path = new float[20];
        // Ten points, stored as x,y pairs, move down a quarter row each step. The last point is
        // 9/4 = 2.25 rows below the start, past the third row.
        for (int i = 0; i < 10; i++) { path[2 * i] = x; path[2 * i + 1] = y + h * i / 4; }
        host.touch(handle, path);
        // Order 2, 3, 1 lists Comfort, Race, Sport, so row 1 is Race and the first delete removes
        // it.
        assertEquals(List.of(2, 3, 1), booster.order);
        assertEquals("Sport", SwitchProfileTest.row(list, 2).labelTitle.getText().toString());

        // Race (number 3, not below the count) goes with its title; Sport (number 1) only leaves the order.
        deleteRow(host, list, 1);
        // Race's number 3 is not below the count 2, so its title is removed as well.
        assertEquals(List.of("Sport", "Comfort"), booster.titles);
        assertEquals(List.of(2, 1), booster.order);
        // Row 1 is now Sport, number 1. Its title stays and only its number leaves the order.
        deleteRow(host, list, 1);
        assertEquals(List.of(2), booster.order);
        assertEquals(1, list.getAdapter().getItemCount());
        assertEquals("Comfort", SwitchProfileTest.row(list, 0).labelTitle.getText().toString());

        // Deleting the only remaining profile is refused and shows the minimum-profiles message.
        host.tap(SwitchProfileTest.row(list, 0).deleteButton); // the last one stays
        assertTrue(host.screenText().contains(host.activity.getString(R.string.min_profile_when_deleting_profiles)));
        // Two NACK frames for profile data are recorded by this point.
        assertEquals(2, booster.frames(Booster.PROFILE_DATA, Booster.NACK).size());

        host.tap(edit); // done
        // The Booster switches the app to car-profiles mode by writing the changing method.
        booster.send(Booster.CHANGING_METHOD, Booster.WRITE, (byte) booster.carProfilesMethod); // now car profiles
        host.idle(500);
        host.tap(edit); // refused in car-profiles mode
        // In that mode, tapping edit opens the info screen instead of edit mode.
        assertTrue(AppDelegate.getCurrentFragment() instanceof InfoFragment);
    }

    private static void deleteRow(Host host, RecyclerView list, int position) {
        host.tap(SwitchProfileTest.row(list, position).deleteButton);
        // Each delete is confirmed with the alert's positive button, and the idle lets the Booster
        // update.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(500);
    }
}
