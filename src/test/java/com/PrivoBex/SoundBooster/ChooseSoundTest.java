/*
 * Walks from Home's equaliser to the profile settings and checks the sound title there. It then
 * opens the sound list, dismisses the server's new-sounds question and picks another sound. It
 * checks the frame written to the booster, the booster's stored value, which row is highlighted,
 * and the title shown after going back. Row lookup and highlight colour come from
 * SwitchProfileTest, so any change to those helpers changes what is compared here.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;

import standin.Booster;
import standin.Servers;

/** Choosing the exhaust sound from the equaliser. */
@RunWith(RobolectricTestRunner.class)
public class ChooseSoundTest {

    @Test
    public void chosenSoundIsSentAndShown() throws Exception {
        // The server is started because opening the sound list makes the app ask it for new
        // sounds, which produces the dialog dismissed below.
        Servers.start();
        Booster booster = new Booster(); // sounds 1 xR07, 2 xS03, 3 xU02; Sport uses 1
        Host host = Host.launchPaired(booster);
        host.tap(host.activity.findViewById(R.id.home_equaliser));
        TextView sound = host.activity.findViewById(R.id.profileSettings_soundTitleLabel);
        // The active profile uses sound 1, whose code is xR07 according to the Booster's comment,
        // so the label reads Race#07.
        assertEquals("Race#07", sound.getText().toString());

        host.tap(host.activity.findViewById(R.id.profileSettings_soundControl));
        // The await's result is not asserted, so if no dialog appears within 5000 ms the failure
        // shows up on the next line when getButton is called on null.
        host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != null, 5000); // new sounds on the server: not now
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        RecyclerView list = host.activity.findViewById(R.id.recycler_view_general_view);
        // Row 0 holds sound 1, the sound in use, so it carries the highlight before anything is
        // picked.
        assertEquals(SwitchProfileTest.highlight(host), SwitchProfileTest.rowColor(list, 0));
        host.tap(SwitchProfileTest.row(list, 1).labelTitle); // Sport#03
        List<Booster.Frame> sent = booster.frames(Booster.KNOB, Booster.WRITE);
        // Only the newest knob write is checked, because earlier knob writes may already be in the
        // list. Its first byte 0x17 is 23, the same index read from liveValues next, and 2 is the
        // picked sound.
        assertArrayEquals(new byte[]{0x17, 2}, sent.get(sent.size() - 1).payload);
        assertEquals(2, booster.liveValues[23]);
        assertEquals(SwitchProfileTest.highlight(host), SwitchProfileTest.rowColor(list, 1));
        // A row that loses the mark goes back to colour 0 rather than keeping its old highlight.
        assertEquals(0, SwitchProfileTest.rowColor(list, 0));

        host.activity.onBackPressed();
        host.idle(1000);
        // The label is looked up again so the check reads the view shown now, not the reference
        // taken before the sound list opened.
        sound = host.activity.findViewById(R.id.profileSettings_soundTitleLabel);
        assertEquals("Sport#03", sound.getText().toString());
    }
}
