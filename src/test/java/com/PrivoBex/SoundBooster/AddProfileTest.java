/*
 * Drives the profile list in edit mode on a paired booster whose profiles are Sport, Comfort and
 * Race. The toolbar "+" opens the profile settings, where the suggested title comes from the
 * booster. Saving through the confirmation dialog must both append the title on the booster and
 * make the new profile active: it appears on Home and is highlighted as the fourth row of the
 * list.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Booster;

/** Adding a profile from the Change profiles edit mode. */
@RunWith(RobolectricTestRunner.class)
public class AddProfileTest {

    @Test
    public void newProfileGetsItsTitleOnTheBoosterAndBecomesActive() {
        Booster booster = new Booster(); // Sport, Comfort, Race
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.navigation_change_profiles));
        host.tap(host.activity.findViewById(R.id.toolbar_edit_button));
        host.tap(host.activity.findViewById(R.id.toolbar).findViewWithTag("imageView")); // "+"
        // Gives the booster exchange time to fill in the suggested title before it is read.
        host.idle(1000);
        EditText title = host.activity.findViewById(R.id.profileSettings_TextEdit_profileTitle);
        assertEquals("Profile 4", title.getText().toString()); // offered by the booster

        title.setText("Track");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.tap(host.activity.findViewById(R.id.prodileSettings_button_close));
        // Confirms the dialog raised by closing; the idle that follows gives the booster writes
        // time to land before the titles are compared.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(2000);
        assertEquals(List.of("Sport", "Comfort", "Race", "Track"), booster.titles);
        assertEquals("Track", ((TextView) host.activity.findViewById(R.id.home_profile_title_label)).getText().toString());

        host.tap(host.activity.findViewById(R.id.navigation_change_profiles));
        RecyclerView list = host.activity.findViewById(R.id.recycler_view_general_view);
        assertEquals(4, list.getAdapter().getItemCount());
        assertEquals("Track", SwitchProfileTest.row(list, 3).labelTitle.getText().toString());
        // Row 3, the fourth row, must carry the same highlight colour that SwitchProfileTest
        // expects of the active row.
        assertEquals(SwitchProfileTest.highlight(host), SwitchProfileTest.rowColor(list, 3));
    }
}
