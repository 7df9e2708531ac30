/*
 * Opens My car → Downloads before any booster is paired and checks three paths. With no car known,
 * the app asks for one and opens the car list. After pairing, the general manual opens in the
 * browser. The car's mounting manual is checked with HEAD and opened, and the missing operating
 * manual leads to an offer of an e-mail to support.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Intent;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** My car → Downloads: manuals checked on the server and opened in the browser. */
@RunWith(RobolectricTestRunner.class)
public class DownloadsTest {

    @Test
    public void manualsOpenInBrowserOrAskForCarOrMail() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        // Launched without pairing; the Booster exists but is not yet advertised, so no car is
        // known.
        Host host = Host.launch();
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_DOWNLOADS);
        assertTrue(AppDelegate.getCurrentFragment() instanceof ManualsFragment);

        // No booster yet and no car chosen offline: the app asks for the car and opens the car list.
        host.click(R.id.downloads_specific_mounting);
        assertTrue(host.dialogText().contains("Please select your car first."));
        host.tapDialog(AlertDialog.BUTTON_POSITIVE);
        assertTrue(AppDelegate.getCurrentFragment() instanceof CarListFragment);
        // Back returns from the car list to the downloads before the booster is advertised.
        AppDelegate.handleBack();
        host.idle(500);

        // Advertising lets the app connect and pair, which gives it the car.
        booster.advertise();
        assertTrue(host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000));

        host.click(R.id.downloads_general_mountingHelp);
        // The general manual opens at once, from a fixed path under the en folder.
        assertEquals("https://manuals.vendor.example/app/Maxhaust/manuals/general/en/general_mounting.pdf",
                host.startedActivity().getDataString());

        // The car's mounting manual is on the server: HEAD check, then the browser.
        String manual = "https://manuals.vendor.example/app/Maxhaust/manuals/specific/audi/a4_b8/2.0_tdi/en/MountingManual.pdf";
        host.click(R.id.downloads_specific_mounting);
        // A one-element array lets the lambda store the intent it finds, because a lambda can only
        // use effectively final locals.
        Intent[] browser = new Intent[1];
        assertTrue(host.await(() -> (browser[0] = host.startedActivity()) != null, 10000));
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        assertEquals(manual, browser[0].getDataString());
        // The app checks that the manual exists with a HEAD request before opening the browser.
        assertEquals("HEAD", Servers.requestsTo("MountingManual.pdf").get(0).method);

        // Its operating manual is missing: the app offers an e-mail to support.
        host.click(R.id.downloads_specific_operation);
        assertTrue(host.await(() -> host.dialog() != null && host.dialogText().contains("Manual not available"), 10000));
        host.tapDialog(AlertDialog.BUTTON_POSITIVE);
        // The app starts a chooser, whose EXTRA_INTENT carries the mail intent.
        Intent mail = host.startedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertNotNull(mail);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertEquals("support@vendor.example", mail.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
        // The subject is built from the car's make, model, bracketed part and engine.
        assertEquals("Operating manual Audi A4 B8 (-) 2.0 TDI", mail.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
