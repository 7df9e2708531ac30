/*
 * Edits the active profile on the equaliser screen in two rounds against a scripted booster. The
 * first round tries an empty title and a title with a bad character, both refused while edit mode
 * stays on, then renames the profile to Street, turns idle RPM 50 → 70 and confirms saving. The
 * second round turns it 70 → 40 and declines, which must leave the booster's stored and live
 * values as saved. turnIdleRpm is shared with ResetProfileTest.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Booster;

/** Renaming (with the title check), saving and discarding a profile's changes. */
@RunWith(RobolectricTestRunner.class)
public class SaveProfileTest {

    @Test
    public void renamedAndChangedProfileIsSavedAndLaterChangesDiscarded() {
        Booster booster = new Booster();
        byte[] saved = booster.profileValues.get(0).clone();
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        EditText title = host.activity.findViewById(R.id.profileSettings_TextEdit_profileTitle);
        assertEquals("Sport", title.getText().toString());

        host.tap(host.activity.findViewById(R.id.profileSettings_button_profileTitleEdit));
        String refused = host.activity.getString(R.string.invalid_character_title);
        // Both titles must bring the same refusal text, and the edit button stays selected, so the
        // title is not accepted.
        for (String bad : new String[]{"", "Sp~rt"}) {
            title.setText(bad);
            title.onEditorAction(EditorInfo.IME_ACTION_DONE);
            host.idle(300);
            assertTrue(bad, host.screenText().contains(refused));
            assertTrue(host.activity.findViewById(R.id.profileSettings_button_profileTitleEdit).isSelected()); // still editing
            host.idle(2500);
        }
        title.setText("Street");
        title.onEditorAction(EditorInfo.IME_ACTION_DONE);
        turnIdleRpm(host, 50, 70);

        host.tap(host.activity.findViewById(R.id.prodileSettings_button_close));
        // BUTTON_POSITIVE on the close dialog saves: the title and idle RPM reach the booster's
        // stored profile 0 and the home label.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(1000);
        assertEquals("Street", booster.titles.get(0));
        assertEquals(70, booster.profileValues.get(0)[8]);
        assertEquals("Street", ((TextView) host.activity.findViewById(R.id.home_profile_title_label)).getText().toString());

        // Taken again after the save, so the discard round compares with the stored 70 rather than
        // the first values.
        saved = booster.profileValues.get(0).clone();
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        turnIdleRpm(host, 70, 40);
        host.tap(host.activity.findViewById(R.id.prodileSettings_button_close));
        // BUTTON_NEGATIVE discards: the stored block and the live values must both equal the copy
        // taken after the save.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        host.idle(1000);
        assertArrayEquals(saved, booster.profileValues.get(0));
        assertArrayEquals(saved, booster.liveValues);
        assertTrue(AppDelegate.getCurrentFragment() instanceof HomeFragment);
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        host.tap(host.activity.findViewById(R.id.profileSettings_button_rpm));
        // Reopening shows 70 on the knob, so the discarded 40 is gone from the app's values as
        // well.
        assertEquals(70, MasterVolumeTest.knob(host, R.id.profileSettings_knobMasterHolder).getProgress(), 0);
    }

    /** On the equaliser: the RPM page, its first (idle RPM) knob, turned with the master knob. */
    static void turnIdleRpm(Host host, float from, float to) {
        // Opening the RPM page puts the master knob on idle RPM; the check on from stops the test
        // when the knob is not where the caller expects, for example 70 in the second round.
        host.tap(host.activity.findViewById(R.id.profileSettings_button_rpm));
        SeekArc master = MasterVolumeTest.knob(host, R.id.profileSettings_knobMasterHolder);
        assertEquals(from, master.getProgress(), 0);
        host.turn(master, from, to);
    }
}
