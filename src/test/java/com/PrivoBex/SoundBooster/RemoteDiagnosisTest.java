/*
 * Runs a full remote-diagnosis session against a local relay and a scripted booster. The booster's
 * diagnosis answer carries the relay's port, the served diagnostics request (a POST) supplies the
 * host, and the app links the two. The four LEDs of DiagnoseProcessFragment are read through
 * Robolectric's drawable shadow to follow internet, booster, server and data state. The test
 * passes one frame each way, drops the relay link to see the app connect again, and then closes
 * the screen.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;

import standin.Booster;
import standin.Relay;
import standin.Servers;

/** Remote diagnosis: the booster's port and the served host lead to the relay; bytes go both ways. */
@RunWith(RobolectricTestRunner.class)
public class RemoteDiagnosisTest {

    @Test
    public void sessionRelaysBothWaysAndCloses() throws Exception {
        Servers.start();
        // Port 0 lets the relay take any free port; the real number is read back with port() and
        // given to the booster as its diagnosis result.
        Relay relay = new Relay(0);
        Booster booster = new Booster();
        booster.diagResult = relay.port();
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_REMOTE_SERVICE);
        host.click(R.id.diagnose_description_EnterCodeButton);
        // The delay is set after the PIN screen is open, so only the later address request waits 6
        // s; the under-3-second check below shows the process screen does not wait for it.
        Servers.answerDelay = 6000; // the screen opens without waiting for the relay's address
        long start = System.currentTimeMillis();
        host.type(R.id.pin_enter_pinCodeField, booster.diagPin);

        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof DiagnoseProcessFragment, 10000));
        assertTrue(System.currentTimeMillis() - start < 3000);
        // Exactly one diagnosis WRITE frame reached the booster once the PIN was typed.
        assertEquals(1, booster.frames(Booster.DIAG, Booster.WRITE).size());
        assertTrue(relay.awaitConnection(15000));
        assertEquals("POST", Servers.requestsTo("diagnostics.php").get(0).method);
        assertTrue(host.await(() -> led(R.id.led3) == R.drawable.led_green, 5000));  // server
        assertEquals(R.drawable.led_green, led(R.id.led1));                         // internet
        assertEquals(R.drawable.led_green, led(R.id.led2));                         // booster

        // The technician's frame goes to the booster, the booster's answer back to the technician.
        assertEquals(R.drawable.led_red, led(R.id.led4));                           // no data yet
        // The expected reply depends on the switch state read now: its last byte is 0 when the
        // switch was on and 1 when it was off.
        boolean switchWas = booster.mainSwitch;
        // The frame is sent raw from the relay side; only the first answer.length bytes of
        // received() are compared, because more bytes may follow the booster's reply.
        relay.send(new byte[] {(byte) 0xF8, 0, 0, Booster.SWITCH, Booster.READ});
        byte[] answer = {(byte) 0xF8, 1, 0, Booster.SWITCH, Booster.WRITE, (byte) (switchWas ? 0 : 1)};
        assertTrue(host.await(() -> relay.received().length >= answer.length, 10000));
        assertArrayEquals(answer, Arrays.copyOf(relay.received(), answer.length));
        assertTrue(host.await(() -> led(R.id.led4) == R.drawable.led_green, 5000));  // data

        // The relay drops the link: the server LED turns red and the app connects again 5 s later.
        relay.disconnect();
        assertTrue(host.await(() -> led(R.id.led3) == R.drawable.led_red, 5000));
        // Idling 5 s lets the app's reconnect delay run out, after which the relay counts a second
        // connection.
        host.idle(5000);
        assertTrue(host.await(() -> relay.connections() == 2 && led(R.id.led3) == R.drawable.led_green, 10000));

        host.click(R.id.diagnose_process_button_close);
        assertTrue(AppDelegate.getCurrentFragment() instanceof HomeFragment);
        // Closing must send the single byte 0xFB to the booster and drop the relay link.
        assertTrue(booster.singleBytes.contains(0xFB));
        assertTrue(host.await(() -> !relay.isConnected(), 5000));
        relay.close();
    }

    /**
     * Returns the resource id the LED's drawable was built from, or 0 when it has none, so LED
     * states compare as R.drawable ids.
     */
    private static int led(int id) {
        ImageView led = AppDelegate.getCurrentFragment().getView().findViewById(id);
        return led.getDrawable() == null ? 0 : shadowOf(led.getDrawable()).getCreatedFromResId();
    }
}
