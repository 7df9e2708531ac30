/*
 * Opens the new-PIN flow from More and feeds bad input to the PIN and e-mail fields, checking each
 * message. The PIN field takes one digit per append, and the DONE action submits what is there.
 * The e-mail screen keeps the user on it when the address is rejected.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** The checks of the new-PIN and e-mail screens: digits only, one at a time, 4 digits, a valid e-mail. */
@RunWith(RobolectricTestRunner.class)
public class PinInputChecksTest {

    @Test
    public void refusesWhatIsNoPinOrEmail() {
        Host host = Host.launchPaired(new Booster());
        host.openTab(R.id.navigation_more);
        host.tapRow(6);
        host.currentView(R.id.pinSwitch).performClick();
        host.idle(500);
        EditText pin = host.currentView(R.id.pinCodeEnter_textField);

        pin.append("a");
        host.idle(100);
        assertTrue(host.screenText().contains("Only digits are allowed"));
        pin.append("12"); // pasted: refused, as on the other PIN screens
        // An append of four digits at once is refused just as "12" is, so the field stays empty.
        pin.append("1234");
        assertEquals("", pin.getText().toString());
        // An empty digit box shows a dash.
        assertEquals("–", ((TextView) host.currentView(R.id.pinCodeEnter_digit_1)).getText().toString());
        pin.append("1");
        // DONE with one digit asks for four.
        pin.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        assertTrue(host.screenText().contains("Please enter 4 digits"));

        // The three remaining digits complete "1234", which moves on to the e-mail screen.
        PinTest.type(host, "234");
        EditText email = host.currentView(R.id.PinCodeEmail_emailField);
        Object emailScreen = AppDelegate.getCurrentFragment();
        email.setText("me@mail");
        email.onEditorAction(EditorInfo.IME_ACTION_DONE);
        host.idle(100);
        assertTrue(host.screenText().contains("Invalid e-mail address"));
        // The rejected address keeps the same screen instance current.
        assertSame(emailScreen, AppDelegate.getCurrentFragment());
    }
}
