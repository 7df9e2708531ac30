/*
 * Connects to a Booster with no car data and checks the empty-booster alert. Cancel closes it and
 * leaves Home in place. After the link drops and comes back the alert appears again, and its
 * Select car button opens the car list loaded from the server.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;

import standin.Booster;
import standin.Servers;

/** A booster without car data gives the empty-booster alert; Cancel closes it, Select car opens the car list. */
@RunWith(RobolectricTestRunner.class)
public class EmptyBoosterTest {

    @Test
    public void emptyBoosterAlertLeadsToTheCarList() {
        Servers.start();
        Booster booster = new Booster();
        // An empty car list puts the app into the empty-booster state on connection.
        booster.carNames = new ArrayList<>();
        // Launched unpaired, so the alert comes from the connection started by advertising.
        Host host = Host.launch();
        booster.advertise();
        assertTrue(host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateEmptyBooster, 10000));
        host.idle(500);

        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.empty_booster_alert_title), shadowOf(alert).getTitle().toString());
        assertEquals(host.activity.getString(R.string.cancel_in_alert), alert.getButton(AlertDialog.BUTTON_NEGATIVE).getText().toString());
        alert.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        host.idle(100);
        // Cancel only closes the alert and does not change the screen.
        assertFalse(alert.isShowing());
        assertTrue(AppDelegate.getCurrentFragment() instanceof HomeFragment);

        // On the next connection the alert comes again; Select car opens the car list.
        booster.disconnect();
        // A different dialog object, and one that is showing, proves that the reconnection raised
        // the alert anew.
        assertTrue(host.await(() -> ShadowAlertDialog.getLatestAlertDialog() != alert
                && ShadowAlertDialog.getLatestAlertDialog().isShowing(), 10000));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.select_car_btn_in_alert), again.getButton(AlertDialog.BUTTON_NEUTRAL).getText().toString());
        again.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        // The car list arrives from the server, so the check waits until one of its makes is on
        // screen.
        assertTrue(host.await(() -> host.screenText().contains("BMW"), 10000));
        assertTrue(AppDelegate.getCurrentFragment() instanceof CarListFragment);
        // The makes show one per line in this order.
        assertTrue(host.screenText().contains("Audi\nBMW\nVW"));
    }
}
