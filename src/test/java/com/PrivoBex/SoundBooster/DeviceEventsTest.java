/*
 * Triggers, one after another, events the Booster starts by itself and checks how the app answers
 * each. An alert's text is shown in a dialog. An ECU change swaps the module image or, with no
 * speaker, shows an alert. An init request makes the app read the init block again. A 1F frame
 * gets a single-byte reply. A PIN request shows a dialog that only its buttons close.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.widget.ImageView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Booster;

/** What the booster starts by itself: alert text, ECU change, no speaker, init request, 1F, PIN request. */
@RunWith(RobolectricTestRunner.class)
public class DeviceEventsTest {

    @Test
    public void appAnswersWhatTheBoosterStarts() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        // Events are sent only after the two-second idle, once connection and the first init read
        // are done.
        host.idle(2000);

        booster.alert("Service due soon");
        host.idle(100);
        assertEquals("Service due soon", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        booster.ecuId = "4G0071953A";
        booster.ecuChanged();
        host.idle(100);
        ImageView module = host.activity.findViewById(R.id.home_sound_title_image_view);
        // This ECU id gives the stage-1 sound-module image on Home.
        assertEquals(R.drawable.soundmodule_stage1, shadowOf(module.getDrawable()).getCreatedFromResId());

        booster.ecuId = "MAXHAUST  ";
        // A speaker mask of 0 together with the new ECU id makes the app show the no-speaker alert
        // instead.
        booster.speakerMask = 0;
        booster.ecuChanged();
        host.idle(100);
        assertEquals(host.activity.getString(R.string.soundmodule_noSpeaker_alert_msg),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());

        // Init request: the app reads the init block again and shows it.
        booster.titles.set(0, "Track");
        // The title is changed first so the second init read can be seen on Home. Two INIT reads
        // are counted: the one at connection and this one.
        booster.requestInit();
        host.idle(500);
        assertEquals(2, booster.frames(Booster.INIT, Booster.READ).size());
        assertEquals("Track", ((TextView) host.activity.findViewById(R.id.home_profile_title_label)).getText().toString());

        booster.send1F();
        host.idle(100);
        // The app answers 1F with the single byte 0xFB, which the Booster records in singleBytes.
        assertTrue(booster.singleBytes.contains(0xFB));

        // PIN request: a dialog that only its buttons close; Cancel answers Pairing/Write [], Set PIN opens the set screen.
        booster.requestPin();
        host.idle(100);
        AlertDialog pin = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.pincode_updated_title), shadowOf(pin).getTitle().toString());
        // Not cancelable, so back or an outside tap cannot close the PIN dialog.
        assertFalse(shadowOf(pin).isCancelable());
        pin.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        // Cancel answers with a Pairing write whose payload is empty.
        assertEquals(0, booster.frames(Booster.PAIRING, Booster.WRITE).get(0).payload.length);
        // A second request brings a new dialog, so that Set PIN can be tried.
        booster.requestPin();
        host.idle(100);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(500);
        assertTrue(AppDelegate.getCurrentFragment() instanceof PinCodeSetFragment);
    }
}
