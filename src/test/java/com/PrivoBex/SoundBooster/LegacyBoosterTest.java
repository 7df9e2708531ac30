/*
 * Runs one session against a Booster of the V1 revision: home volume and switch, profile
 * selection, a starter-profile setting, then the features that only show the BLE-v1 info. All
 * steps share one launched app and one booster, so each starts from the screen and state the
 * previous step left. Servers is started before launch.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.widget.ImageView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import standin.Booster;
import standin.Servers;

/** A protocol-1.0 booster: home, profiles and settings work; PIN, editing and remote service show the BLE-v1 info. */
@RunWith(RobolectricTestRunner.class)
public class LegacyBoosterTest {

    @Test
    public void legacyBoosterWorksAndRefusesWhatItCannot() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        booster.revision = Booster.V1;
        booster.titles = new ArrayList<>(List.of("Sport", "Comfort", "Race", "Track", "Silent"));
        while (booster.profileValues.size() < 5) booster.profileValues.add(booster.profileValues.get(0).clone());
        // Profile numbers count from 1: profile 2 is the second title, "Comfort", and selecting
        // profile 1 later shows "Sport".
        booster.currentProfile = 2;
        booster.starterProfile = 1;
        Host host = Host.launchPaired(booster);
        host.idle(1000);
        assertEquals("Comfort", host.text(R.id.home_profile_title_label));

        // Master volume: 1.0 selects the knob (C9), then sends its volume.
        host.turn(MasterVolumeTest.knob(host, R.id.home_volume_knob_holder_master), 80, 90);
        // The booster's first live value must equal the knob's end position, 90.
        assertEquals(90, booster.liveValues[0]);

        // Home switch: 0x99, the booster answers F0 (off).
        host.tap(host.currentView(R.id.home_switch_button));
        host.idle(1000);
        assertEquals(false, booster.mainSwitch);
        // The red image is the off state, the same one MainSwitchTest checks after its tap.
        assertEquals(R.drawable.switch_red_above, image(R.id.home_switch_image));

        // Profiles: a tap selects profile 1 (101), the booster sends its values (A2 ...).
        host.openTab(R.id.navigation_change_profiles);
        host.tapRow(0);
        assertEquals(1, booster.currentProfile);

        // Editing profiles is refused with the BLE-v1 info.
        host.click(R.id.toolbar_edit_button);
        assertEquals(host.activity.getString(R.string.info_view_blev1_text), host.text(R.id.infoView_infoLabel));
        host.click(R.id.infoView_closeButton);
        host.openTab(R.id.navigation_home);
        assertEquals("Sport", host.text(R.id.home_profile_title_label));

        // Settings: starter profile "last used" (C6).
        host.openTab(R.id.navigation_more);
        host.tapRow(1);
        host.tapRow(5);
        assertEquals(-2, booster.starterProfile);
        // handleBack closes the starter-profile screen; the idle lets it settle before the next
        // tab opens.
        AppDelegate.handleBack();
        host.idle(500);

        // Remote service and PIN: refused with the BLE-v1 info, whose button leads to the upgrade in the shop.
        host.openTab(R.id.navigation_my_car, Host.MY_CAR_REMOTE_SERVICE);
        host.click(R.id.diagnose_description_EnterCodeButton);
        assertEquals(host.activity.getString(R.string.info_view_blev1_text), host.text(R.id.infoView_infoLabel));
        host.openTab(R.id.navigation_more);
        host.tapRow(6);
        assertEquals(host.activity.getString(R.string.info_view_blev1_text), host.text(R.id.infoView_infoLabel));
        host.click(R.id.infoView_infoButton);
        // The info button opens the upgrade page through a started intent, whose data string is
        // compared.
        assertEquals("https://www.shop.example/bluetooth-upgrade-soundbooster.html", host.startedActivity().getDataString());
    }

    /**
     * Returns the drawable resource that the image with this id in the current fragment was
     * created from; the current fragment must have a view.
     */
    private static int image(int id) {
        ImageView v = AppDelegate.getCurrentFragment().getView().findViewById(id);
        return shadowOf(v.getDrawable()).getCreatedFromResId();
    }
}
