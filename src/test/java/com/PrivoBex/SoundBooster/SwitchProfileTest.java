/*
 * Switches profiles on the Change profiles tab. The active profile's row has the app colour,
 * tapping it again sends nothing, and tapping the second row makes profile 2 active on the
 * booster, moves the colour and shows its title on home. The static helpers reach
 * ItemListAdapter's view holders by adapter position.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;

import android.graphics.drawable.ColorDrawable;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** Switching the active profile on the Change profiles tab. */
@RunWith(RobolectricTestRunner.class)
public class SwitchProfileTest {

    @Test
    public void tappedProfileBecomesActiveOnTheBoosterTheListAndHome() {
        Booster booster = new Booster(); // Sport, Comfort, Race; Sport active
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.navigation_change_profiles));
        host.idle(1000);
        RecyclerView list = host.activity.findViewById(R.id.recycler_view_general_view);
        assertEquals(highlight(host), rowColor(list, 0));

        // Nothing being sent is checked by counting PROFILE_DATA WRITE frames, which must stay at
        // 0.
        host.tap(row(list, 0).labelTitle); // already active: nothing is sent
        assertEquals(0, booster.frames(Booster.PROFILE_DATA, Booster.WRITE).size());
        host.tap(row(list, 1).labelTitle);
        host.idle(1000);
        // Row 1, Comfort, is the booster's profile 2.
        assertEquals(2, booster.currentProfile);
        assertEquals(highlight(host), rowColor(list, 1));
        // The old row still has a ColorDrawable, now with colour 0.
        assertEquals(0, rowColor(list, 0));

        host.tap(host.activity.findViewById(R.id.navigation_home));
        host.idle(1000);
        assertEquals("Comfort", ((TextView) host.activity.findViewById(R.id.home_profile_title_label)).getText().toString());
    }

    static ItemListAdapter.ItemViewHolder row(RecyclerView list, int position) {
        // Gives null when no holder is bound at that position, and the cast and field reads in the
        // callers then fail.
        return (ItemListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(position);
    }

    static int rowColor(RecyclerView list, int position) {
        return ((ColorDrawable) row(list, position).bodyView.getBackground()).getColor();
    }

    static int highlight(Host host) {
        return host.activity.getResources().getColor(R.color.appColor);
    }
}
