package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Map;

import standin.Booster;
import standin.Servers;

/** On the PIN entry screen of a PIN-protected booster, "Forgot PIN" asks the server to mail the PIN. */
@RunWith(RobolectricTestRunner.class)
public class ForgotPinTest {

    @Test
    public void forgotPinSendsTheRecoveryMail() {
        Servers.start();
        Booster booster = new Booster();
        booster.pin = "4711";
        booster.email = "driver@mail.example";
        Host host = Host.launch();
        booster.advertise();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment, 10000));
        host.idle(500);

        host.activity.findViewById(R.id.pinCodeEnter_button_forgotPin).performClick();
        host.idle(1000);
        assertTrue(AppDelegate.getCurrentFragment() instanceof PinCodeRecoveryFragment);
        assertEquals("driver@mail.example", ((TextView) host.activity.findViewById(R.id.pinCodeRecovery_emailAddress)).getText().toString());

        host.activity.findViewById(R.id.pinCodeRecovery_button_receiveEmail).performClick();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment, 10000));
        // The recorded form carries the PIN itself as "pass", and the booster's car name alongside
        // the address.
        Map<String, String> form = Servers.pinRecoveries.get(0);
        assertEquals("driver@mail.example", form.get("email"));
        assertEquals("4711", form.get("pass"));
        assertEquals("Audi A4 B8 (-) 2.0 TDI", form.get("carName"));
        assertEquals("support@vendor.example", form.get("sender"));
        assertTrue(AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment);
        assertTrue(host.screenText().contains("The PIN code was sent to your e-mail address"));

        // The server refuses: the code's error 5001.
        Servers.failPinRecovery = true;
        host.idle(3000);
        host.activity.findViewById(R.id.pinCodeEnter_button_forgotPin).performClick();
        host.idle(1000);
        host.activity.findViewById(R.id.pinCodeRecovery_button_receiveEmail).performClick();
        assertTrue(host.await(() -> host.dialog() != null, 10000));
        // The refused request is still recorded, so two forms have reached the server.
        assertEquals(2, Servers.pinRecoveries.size());
        assertEquals("Error 5001", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        // After the refusal the screen stays on recovery, which is why the next attempt below taps
        // the receive button directly.
        assertTrue(AppDelegate.getCurrentFragment() instanceof PinCodeRecoveryFragment);

        // A slow server: the tap returns at once, and the answer closes the screen when it comes.
        Servers.failPinRecovery = false;
        Servers.answerDelay = 3000;
        // Wall-clock time, since idle only moves the app's clock; a tap that waited for the
        // three-second answer would take more than one second.
        long tapped = System.currentTimeMillis();
        host.activity.findViewById(R.id.pinCodeRecovery_button_receiveEmail).performClick();
        assertTrue(System.currentTimeMillis() - tapped < 1000);
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment, 10000));
    }
}
