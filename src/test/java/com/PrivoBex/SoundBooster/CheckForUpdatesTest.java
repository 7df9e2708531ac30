/*
 * Runs the whole Software screen flow against the local servers and a paired booster. It first
 * reads the version labels the booster reported. It then checks that the update check needs a
 * network and, once online, which server paths it requests and in what order, and how it colours
 * each version. After opening the update info and one revision text it goes back, makes the
 * booster report a changed ECU block, and checks the download: disabled until a new check, refused
 * while offline, and opening the update screen once online again.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v7.widget.RecyclerView;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.stream.Collectors;

import standin.Booster;
import standin.Servers;

/** My car → Software shows the versions; the check asks the servers and marks what is newer. */
@RunWith(RobolectricTestRunner.class)
public class CheckForUpdatesTest {

    @Test
    public void checkShowsWhatTheServersOffer() {
        Servers.start();
        Booster booster = new Booster();
        Host host = Host.launchPaired(booster);

        host.activity.findViewById(R.id.navigation_my_car).performClick();
        host.idle(500);
        tapRow(host, Host.MY_CAR_SOFTWARE);
        assertTrue(AppDelegate.getCurrentFragment() instanceof SoftwareUpdateFragment);
        assertEquals("v1.0", label(host, R.id.software_versionApp).getText().toString());
        assertEquals("v11.5", label(host, R.id.software_versionSoundBoosterFW).getText().toString());
        assertEquals("v3.2", label(host, R.id.software_versionSoundBoosterHW).getText().toString());
        assertEquals("v3.0", label(host, R.id.software_versionBLE).getText().toString());
        assertEquals("v2.3", label(host, R.id.software_versionCarSW).getText().toString());
        assertEquals("MAXHAUST  HW:3 SW:14", label(host, R.id.software_versionSoundModule).getText().toString());
        assertEquals("Audi A4", label(host, R.id.software_label_car_name_1).getText().toString());
        assertEquals("B8 (-) 2.0 TDI", label(host, R.id.software_label_car_name_2).getText().toString());

        // No network: the check refuses with the no-internet message and asks nothing.
        ConnectivityManager cm = (ConnectivityManager) host.activity.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo network = cm.getActiveNetworkInfo();
        // A null active network is how the shadow reports having no connection; the saved info is
        // put back later.
        shadowOf(cm).setActiveNetworkInfo(null);
        host.activity.findViewById(R.id.software_check_update_control).performClick();
        host.idle(100);
        assertTrue(host.screenText().contains("No internet connection"));
        assertTrue(Servers.requests.isEmpty());

        shadowOf(cm).setActiveNetworkInfo(network);
        // The idle gives the app time to see the network return before the next tap.
        host.idle(3000);
        host.activity.findViewById(R.id.software_check_update_control).performClick();
        // The sound-module revision is the last request in the list below, so waiting for it means
        // the check has sent everything.
        assertTrue(host.await(() -> !Servers.requestsTo("v3.8/revision.txt").isEmpty(), 20000));
        host.idle(2500);
        // The order is fixed: app info, then the booster firmware revision, the car data file
        // twice, and the sound-module revision last.
        assertEquals("[/app.php, /app/Maxhaust/soundbooster/firmware//revision.txt, /car_data/Data.csv, /car_data/Data.csv, "
                + "/app/Maxhaust/soundmodule/firmware/v3.8/revision.txt]", Servers.requests.stream().map(r -> r.path).collect(Collectors.toList()).toString());
        int green = host.activity.getResources().getColor(R.color.software_update_green);
        // The app version stays green, while booster firmware, car software and sound module turn
        // red, and the check control's background turns red as well.
        assertEquals(green, label(host, R.id.software_versionApp).getCurrentTextColor());
        assertEquals(Color.RED, label(host, R.id.software_versionSoundBoosterFW).getCurrentTextColor());
        assertEquals(Color.RED, label(host, R.id.software_versionCarSW).getCurrentTextColor());
        assertEquals(Color.RED, label(host, R.id.software_versionSoundModule).getCurrentTextColor());
        assertEquals(Color.RED, ((ColorDrawable) host.activity.findViewById(R.id.software_check_update_control).getBackground()).getColor());

        // Info: one row per update, its first "___" part; a row opens the whole text.
        host.activity.findViewById(R.id.software_button_update_info).performClick();
        host.idle(1000);
        assertTrue(AppDelegate.getCurrentFragment() instanceof UpdateInfoFragment);
        assertTrue(host.screenText().contains("Booster firmware\nv11.6:\nCar software\nSound module\nv15:\n"));
        tapRow(host, 0);
        // The revision screen shows the whole text of the first row, not just the part the list
        // showed.
        assertEquals("v11.6:\n- faster start\n- fixes the volume knob", label(host, R.id.softwareUpdate_textView_Revision).getText().toString());

        // A booster report (here its ECU block) greys the download out again; a tap then starts nothing.
        host.activity.onBackPressed();
        // Two backs: from the revision text to the info list, then from the list to the Software
        // screen.
        host.activity.onBackPressed();
        host.idle(1000);
        assertTrue(AppDelegate.getCurrentFragment() instanceof SoftwareUpdateFragment);
        booster.ecuChanged();
        host.idle(500);
        assertFalse(label(host, R.id.software_label_download_button).isEnabled());
        host.activity.findViewById(R.id.software_button_download).performClick();
        // A full 8-second wait with no update screen shows that the greyed-out button really
        // starts nothing.
        assertFalse(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 8000));

        // After a new check, a tap without internet starts nothing; back online, the next tap opens the update screen.
        host.activity.findViewById(R.id.software_check_update_control).performClick();
        // The new check re-enables the download label; the wait of up to 20 s covers its server
        // round trip.
        assertTrue(host.await(() -> label(host, R.id.software_label_download_button).isEnabled(), 20000));
        shadowOf(cm).setActiveNetworkInfo(null);
        host.activity.findViewById(R.id.software_button_download).performClick();
        host.idle(100);
        assertTrue(host.screenText().contains("No internet connection"));
        shadowOf(cm).setActiveNetworkInfo(network);
        host.idle(3000);
        host.activity.findViewById(R.id.software_button_download).performClick();
        assertTrue(host.await(() -> AppDelegate.getCurrentFragment() instanceof UpdateFragment, 8000));
    }

    private static TextView label(Host host, int id) {
        return host.activity.findViewById(id);
    }

    private static void tapRow(Host host, int position) {
        // Finds the holder by adapter position, so the row must already be laid out; its body view
        // is the one clicked.
        RecyclerView list = AppDelegate.getCurrentFragment().getView().findViewById(R.id.recycler_view_general_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.recycler_view_item_body).performClick();
        host.idle(1000);
    }
}
