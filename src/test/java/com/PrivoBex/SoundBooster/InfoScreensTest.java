package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.view.View;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;
import standin.Servers;

/** The info screens for kickdown, car profiles and sound change, and their buttons. */
@RunWith(RobolectricTestRunner.class)
public class InfoScreensTest {

    @Test
    public void infoScreensAndTheirButtons() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.changingMethod = 2;     // ESP button; method 1 means "car profiles"
        booster.kickdownProfile = 0;    // kickdown needs the firmware's description
        booster.ecuId = null;           // no sound module
        Host host = Host.launchPaired(booster);

        // More → Changing method → kickdown: its info; "check update" finds car data 2.4 and firmware 11.6.
        host.openTab(R.id.navigation_more);
        host.tapRow(0);
        host.click(R.id.changingMethods_control_kickdown);
        // click runs the listener and then idles half a second, enough for the info screen to be
        // on top.
        assertTrue(AppDelegate.getCurrentFragment() instanceof InfoFragment);
        assertEquals(host.activity.getString(R.string.info_view_gas_pedal_text), host.text(R.id.infoView_infoLabel));
        host.click(R.id.infoView_infoButton);
        assertTrue(host.await(() -> host.dialog() != null, 10000));
        assertTrue(host.dialogText().contains("A firmware update is required"));
        host.tapDialog(AlertDialog.BUTTON_NEGATIVE);
        host.click(R.id.infoView_closeButton);
        assertTrue(AppDelegate.getCurrentFragment() instanceof ChangingMethodsFragment);

        // The car's own buttons now change the profiles: a profile tap explains that, its button opens the picker.
        booster.changingMethod = 1;
        booster.send(Booster.CHANGING_METHOD, Booster.WRITE, (byte) 1);
        host.openTab(R.id.navigation_change_profiles);
        host.tapRow(1);
        assertEquals("Profiles are currently changed by \"Car Profiles\" in the car.", host.text(R.id.infoView_infoLabel));
        host.click(R.id.infoView_infoButton);
        assertTrue(AppDelegate.getCurrentFragment() instanceof ChangingMethodsFragment);
        assertEquals(View.GONE, AppDelegate.getCurrentFragment().getView().findViewById(R.id.changingMethods_kickdownArea).getVisibility());

        // Without the sound module the equaliser's sound control explains that and links to the shop.
        host.openTab(R.id.navigation_home);
        host.click(R.id.home_equaliser);
        host.idle(1000);
        // The sound control gets a touch through the window rather than a click, the route
        // Host.tap provides for views that react to touches.
        host.tap(host.currentView(R.id.profileSettings_soundControl));
        host.idle(1000);
        assertTrue(host.text(R.id.infoView_infoLabel).startsWith("Sounds can only be changed"));
        host.click(R.id.infoView_infoButton);
        // startedActivity skips permission requests, so this is the first other activity the app
        // started.
        assertEquals("https://www.shop.example/", host.startedActivity().getDataString());
    }
}
