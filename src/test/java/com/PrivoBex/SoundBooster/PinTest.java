/*
 * Runs the PIN lifecycle from More row 6 on one Booster: set a PIN with an e-mail, change it,
 * remove it. After each commit it checks the booster's pin and email fields. Once a PIN is set,
 * the row asks for it before showing the management screen, so each later step types the current
 * PIN first.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.Switch;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import standin.Booster;

/** More → PIN code: set a PIN with e-mail, change it, remove it. */
@RunWith(RobolectricTestRunner.class)
public class PinTest {

    @Test
    public void setChangeAndRemovePin() {
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);

        host.tapRow(6); // no PIN yet: straight to the management screen, switch off
        Switch pinSwitch = host.currentView(R.id.pinSwitch);
        assertFalse(pinSwitch.isChecked());
        // Turning the switch on starts the new-PIN entry; the e-mail screen follows the PIN.
        pinSwitch.performClick();
        host.idle(500);
        type(host, "1234");
        EditText email = host.currentView(R.id.PinCodeEmail_emailField);
        email.setText("me@mail.example");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(500);
        // The summary shows the e-mail before anything is sent to the booster.
        assertTrue(host.screenText().contains("E-mail: me@mail.example"));
        host.currentView(R.id.cancelButton).performClick(); // "Set PIN"
        host.idle(500);
        assertEquals("1234", booster.pin);
        assertEquals("me@mail.example", booster.email);
        assertTrue(host.screenText().contains("PIN set successfully"));

        host.tapRow(6); // the PIN is asked first
        type(host, "1234");
        // The right PIN opens the management screen with the switch on.
        assertTrue(((Switch) host.currentView(R.id.pinSwitch)).isChecked());
        host.currentView(R.id.pincodeChangeRow).performClick();
        host.idle(500);
        type(host, "5678");
        email = host.currentView(R.id.PinCodeEmail_emailField);
        // The change keeps the e-mail already stored on the booster.
        assertEquals("me@mail.example", email.getText().toString()); // from the booster
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(500);
        host.currentView(R.id.cancelButton).performClick();
        host.idle(500);
        assertEquals("5678", booster.pin);

        host.tapRow(6);
        type(host, "5678");
        // Turning the switch off asks for confirmation; only the positive button removes the PIN.
        host.currentView(R.id.pinSwitch).performClick();
        host.idle(100);
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        host.idle(500);
        // Removal leaves the booster with a null PIN.
        assertNull(booster.pin);
        assertFalse(((Switch) host.currentView(R.id.pinSwitch)).isChecked());
    }

    /** Types the digits one by one into the PIN field of the current screen. */
    static void type(Host host, String digits) {
        EditText field = host.currentView(R.id.pinCodeEnter_textField);
        // One digit per append, since the PIN field refuses multi-character appends; the idle lets
        // the screen react to the last digit.
        for (char c : digits.toCharArray()) field.append(String.valueOf(c));
        host.idle(500);
    }
}
