package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeSet;

import standin.Booster;

/** Every knob of the equaliser's simple and advanced pages reaches the booster. */
@RunWith(RobolectricTestRunner.class)
public class EqualiserKnobsTest {

    @Test
    public void eachKnobIsSentWithItsTagAndValue() {
        Booster booster = new Booster(); // speakers 1 and 2
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        host.idle(1000);
        // A set, so a tag reached from more than one page is counted once.
        Set<Integer> tags = new TreeSet<>();
        for (int page : new int[]{R.id.profileSettings_button_volume, R.id.profileSettings_button_rpm, R.id.profileSettings_button_maxhaust}) {
            host.tap(host.activity.findViewById(page));
            tags.addAll(turnEachKnob(host, booster));
        }
        assertEquals(Set.of(0, 1, 8, 9, 10, 18), tags);
        booster.volumesChanged(new byte[]{30, 20, 30, 20, 0, 0, 0, 0}); // changed in the car: the idle volume shows
        host.idle(1000);
        assertEquals(30, MasterVolumeTest.knob(host, R.id.profileSettings_knobMasterHolder).getProgress(), 0);

        // Closing shows a dialog, the latest one Robolectric recorded, and its negative button is
        // tapped before the equaliser is opened again with advanced settings.
        host.tap(host.activity.findViewById(R.id.prodileSettings_button_close));
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick(); // discard
        host.idle(1000);
        PreferencesHelper.setAdvancedSettings(true); // as the More screen's switch does
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        host.idle(1000);
        tags.clear();
        // Each tap changes what shownKnobs finds, because only knobs lying horizontally inside the
        // window are collected; page_2 follows both the volume and the maxhaust page.
        for (int page : new int[]{R.id.profileSettings_button_volume, R.id.page_2, R.id.profileSettings_button_rpm,
                R.id.profileSettings_button_extras, R.id.profileSettings_button_maxhaust, R.id.page_2}) {
            host.tap(host.activity.findViewById(page));
            tags.addAll(turnEachKnob(host, booster));
        }
        assertEquals(Set.of(0, 1, 2, 3, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19), tags);
    }

    /** Selects each knob shown, turns the master knob by 10 and checks what the booster got. */
    private static List<Integer> turnEachKnob(Host host, Booster booster) {
        SeekArc master = MasterVolumeTest.knob(host, R.id.profileSettings_knobMasterHolder);
        List<Integer> tags = new ArrayList<>();
        for (SeekArc knob : shownKnobs(host.activity.findViewById(R.id.profileSettings_settingsContainerScrollView), new ArrayList<>())) {
            host.tap(knob);
            // The step goes towards the middle so the new value stays in 0..100: 40 becomes 50, 50
            // becomes 60, 80 becomes 70.
            float from = knob.getProgress(), to = from > 50 ? from - 10 : from + 10;
            // Selecting a knob must load its value into the master knob, which is the knob that
            // then gets turned.
            assertEquals(from, master.getProgress(), 0);
            host.turn(master, from, to);
            // Takes the most recent knob write, the one for the final position; writes sent during
            // the turn may come before it.
            List<Booster.Frame> frames = booster.frames(Booster.KNOB, Booster.WRITE);
            byte[] sent = frames.get(frames.size() - 1).payload;
            int tag = (int) knob.getTag();
            // A two-byte payload is tag then value; otherwise the payload has one byte per tag and
            // the value sits at index tag, e.g. tag 1 turned to 30 means sent[1] == 30.
            if (sent.length == 2) assertEquals(tag, sent[0]); // else simple volume: 8 bytes
            assertEquals("knob " + tag, (int) to, sent.length == 2 ? sent[1] : sent[tag]);
            assertEquals(to, knob.getProgress(), 0);
            tags.add(tag);
        }
        return tags;
    }

    /**
     * Depth-first walk that adds every shown SeekArc whose left edge lies from 0 up to the root's
     * width, so knobs paged or scrolled sideways out of the window are skipped; found is filled
     * and returned.
     */
    private static List<SeekArc> shownKnobs(View view, List<SeekArc> found) {
        int[] at = new int[2];
        view.getLocationInWindow(at);
        if (view instanceof SeekArc && view.isShown() && at[0] >= 0 && at[0] < view.getRootView().getWidth()) {
            found.add((SeekArc) view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) shownKnobs(((ViewGroup) view).getChildAt(i), found);
        }
        return found;
    }
}
