/*
 * Drives My car → Remote service with a scripted booster whose diagnosis code is 42. The contact
 * button starts a dial intent, Enter code reads the code from the booster and shows it
 * zero-padded, and the PIN field checks input before the sixth digit sends the code plus the PIN.
 * Each refused PIN lowers the attempts shown and clears the field; the third returns to
 * DiagnosisFragment with the button disabled and a dialog shown.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** My car → Remote service: call, and the booster's code with six digits; three wrong codes ban it. */
@RunWith(RobolectricTestRunner.class)
public class RemoteServiceTest {

    @Test
    public void callOrEnterCodeAndBanAfterThreeWrongCodes() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        // Code 42 shows as "0042" and prefixes every PIN sent, so the frame payloads below start
        // with it.
        booster.diagCode = 42;
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_REMOTE_SERVICE);

        host.click(R.id.diagnose_description_contactButton);
        Intent call = host.startedActivity();
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+49123456789", call.getDataString());

        // The booster gives its code; the screen shows it with four digits.
        host.click(R.id.diagnose_description_EnterCodeButton);
        assertTrue(booster.got(Booster.DIAG, Booster.READ));
        assertTrue(AppDelegate.getCurrentFragment() instanceof DiagnosePinFragment);
        assertEquals("0042", host.text(R.id.diagnose_enterCode_code));

        // Digits only; Done before six digits asks for six.
        host.type(R.id.pin_enter_pinCodeField, "1a");
        assertTrue(host.screenText().contains("Only digits are allowed"));
        EditText field = AppDelegate.getCurrentFragment().getView().findViewById(R.id.pin_enter_pinCodeField);
        // Done with a single digit sends nothing; it only asks for six and leaves the digit in
        // place.
        field.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        assertTrue(host.screenText().contains("Please enter 6 digits"));
        assertEquals("1", field.getText().toString());

        // The sixth digit sends code and digits; the booster refuses them.
        host.type(R.id.pin_enter_pinCodeField, "11112");
        assertEquals("0042111112", new String(booster.frames(Booster.DIAG, Booster.READ).get(1).payload));
        host.idle(500);
        assertEquals("Attempts left: 2", host.text(R.id.diagnose_enterCode_failed_attempts));
        // A refused PIN empties the field, so the next six digits start fresh.
        assertEquals("", field.getText().toString());
        host.type(R.id.pin_enter_pinCodeField, "222222");
        host.idle(500);
        assertEquals("Attempts left: 1", host.text(R.id.diagnose_enterCode_failed_attempts));

        // The third wrong code bans remote diagnosis.
        host.type(R.id.pin_enter_pinCodeField, "333333");
        host.idle(1000);
        assertTrue(AppDelegate.getCurrentFragment() instanceof DiagnosisFragment);
        assertFalse(AppDelegate.getCurrentFragment().getView().findViewById(R.id.diagnose_description_EnterCodeButton).isEnabled());
        assertTrue(host.dialogText().contains("Too many wrong codes"));
        // Four diagnosis READ frames in all: the one code read plus the three PIN attempts.
        assertEquals(4, booster.frames(Booster.DIAG, Booster.READ).size());
    }
}
