/*
 * Launches the app with no booster paired and lets two PIN-protected Boosters advertise one after
 * the other. The first is used for the PIN field checks and then cancelled; it must stay
 * unconnected even after the app scans again. The second gets a wrong PIN and then the right one,
 * after which the app is paired and the device id is stored on the booster. Connection state is
 * read from BoosterManager between the steps.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;

import standin.Booster;

/** PIN-protected boosters: input checks, Cancel bans the booster, a wrong PIN counts, the right one pairs. */
@RunWith(RobolectricTestRunner.class)
public class PinPairingTest {

    @Test
    public void pairsWithTheRightPinAndBansOnCancel() {
        Booster first = new Booster("C4:BE:84:10:20:31");
        first.pin = "1234";
        first.email = "owner@mail.example";
        Host host = Host.launch();
        first.advertise();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment, 10000));
        host.idle(500);
        assertEquals(BoosterManager.ConnectionState.boosterConnectionStatePasscodePending, BoosterManager.getConnectionState());
        // While the PIN is pending, the booster itself is not yet connected.
        assertFalse(first.connected());
        // The PIN screen shows the car name that comes from the advertising booster.
        assertEquals("Audi A4 B8 (-) 2.0 TDI", text(host, R.id.pinCodeEnter_carNameTextView));

        // Digits only, one at a time, and four of them.
        EditText pin = host.activity.findViewById(R.id.pinCodeEnter_textField);
        pin.append("1");
        pin.append("a");
        host.idle(100);
        // A letter after a digit brings up the digits-only message.
        assertTrue(host.screenText().contains(host.activity.getString(R.string.pincodeField_a_digit)));
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        // DONE with one digit brings up the four-digits message.
        assertTrue(host.screenText().contains(host.activity.getString(R.string.pincodeField_digits)));
        pin.append("23");
        // The multi-character append is refused, so the field keeps "1".
        assertEquals("1", pin.getText().toString());

        // Cancel: "PIN protected" dialog; after OK the app scans again but leaves this booster alone.
        host.activity.findViewById(R.id.pinCodeEnter_button_cancel).performClick();
        host.idle(500);
        AlertDialog failed = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.pincode_failed_title), shadowOf(failed).getTitle().toString());
        failed.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The 3 s give the app time to scan again; the booster must still be unconnected and the
        // state back at Ready.
        host.idle(3000);
        assertFalse(first.connected());
        assertEquals(BoosterManager.ConnectionState.boosterConnectionStateReady, BoosterManager.getConnectionState());

        // Another PIN-protected booster: a wrong PIN counts down the attempts, the right one pairs.
        Booster second = new Booster("C4:BE:84:10:20:32");
        second.pin = "4711";
        second.email = "owner@mail.example";
        second.advertise();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment, 10000));
        host.idle(500);
        EditText pin2 = host.activity.findViewById(R.id.pinCodeEnter_textField);
        // Four single-digit appends submit the PIN without a DONE action.
        for (char c : "4712".toCharArray()) pin2.append(String.valueOf(c));
        // The label is the attempts text with the count appended; after one wrong PIN it reads 2.
        assertEquals(host.activity.getString(R.string.attempts_left) + 2, text(host, R.id.pinCodeEnter_failed_attemptsTextView));
        for (char c : "4711".toCharArray()) pin2.append(String.valueOf(c));
        assertTrue(host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000));
        host.idle(100);
        // The paired status shows briefly before home opens.
        assertTrue(host.screenText().contains(host.activity.getString(R.string.devicePaired_status)));
        host.idle(1000);
        assertTrue(AppDelegate.getCurrentFragment() instanceof HomeFragment);
        // The first PAIRING frame the booster got starts with the PIN as four ASCII bytes.
        byte[] pairing = second.frames(Booster.PAIRING, Booster.READ).get(0).payload;
        assertEquals("4711", new String(pairing, 0, 4, StandardCharsets.US_ASCII));
        // The booster keeps this device's id among its paired ids.
        assertTrue(second.pairedIds.contains(PreferencesHelper.getDeviceId()));
        // The cancelled booster stays unconnected after the second pairing.
        assertFalse(first.connected());
    }

    /**
     * Reads the text of a TextView found in the activity.
     */
    private static String text(Host host, int id) {
        return ((TextView) host.activity.findViewById(id)).getText().toString();
    }
}
