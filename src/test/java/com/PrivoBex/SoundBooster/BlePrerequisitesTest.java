/*
 * Follows the app's scan prerequisites from a cold start, with Bluetooth switched off and a
 * booster advertising. Each step changes one input the app reads: the permission rationale flag,
 * the permission grant, the network location provider or the adapter state. The state broadcast is
 * then resent so the app rechecks, and the started activities and toasts show what it did. No LE
 * scan may start before all the conditions hold, and the test ends only when the booster reaches
 * the paired state.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.TextView;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLocationManager;
import org.robolectric.shadows.ShadowToast;

import standin.Booster;

/** Location prompt denied (again, rationale dialog, toast), then allowed; Bluetooth enable request. */
@RunWith(RobolectricTestRunner.class)
public class BlePrerequisitesTest {

    @Test
    public void scansOnlyOnceLocationAndBluetoothAreAllowed() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        Booster booster = new Booster();
        booster.advertise();
        Host host = Host.start();
        // The first location prompt has already been requested during start; from here on, every
        // recheck meets a disabled adapter.
        shadowOf(adapter).setEnabled(false);
        String permission = Manifest.permission.ACCESS_FINE_LOCATION;
        ShadowActivity.PermissionsRequest first = shadowOf(host.activity).getLastRequestedPermission();
        assertEquals(permission, first.requestedPermissions[0]);

        // Denied once: the next check asks again; denied for good: the app's own dialog, then a toast.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, true);
        host.denyPermissionPrompt();
        bluetoothStateChanged(host);
        // assertNotSame only proves that a fresh request object exists, meaning the app asked
        // again instead of showing its own dialog.
        assertNotSame(first, shadowOf(host.activity).getLastRequestedPermission());
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setShouldShowRequestPermissionRationale(permission, false);
        host.denyPermissionPrompt();
        bluetoothStateChanged(host);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(host.activity.getString(R.string.title_android_need_net_location_for_ble),
                shadowOf(dialog).getTitle().toString());
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        host.idle(100);
        Intent settings = started(host, Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        assertEquals("package:com.maxhaust.maxhaust.maxhaust", settings.getDataString());
        // Back from the settings with the permission still denied, the recheck now shows the red
        // toast instead of another dialog.
        bluetoothStateChanged(host);
        assertEquals(host.activity.getString(R.string.enable_location_app_settings_toast),
                ShadowToast.getTextOfLatestToast());
        TextView toastText = ShadowToast.getLatestToast().getView().findViewById(android.R.id.message);
        assertEquals(Color.RED, toastText.getCurrentTextColor());
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());

        // Allowed in the settings, but network location is off: no Bluetooth request yet (the location
        // settings dialog needs Google Play services, which the host lacks).
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(permission);
        ShadowLocationManager location = shadowOf((LocationManager) host.activity.getSystemService(Context.LOCATION_SERVICE));
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, false);
        bluetoothStateChanged(host);
        // started() drains the queue up to a matching intent, so this null also means every
        // earlier entry has been consumed.
        assertNull(started(host, BluetoothAdapter.ACTION_REQUEST_ENABLE));
        // Location on: the app asks to enable Bluetooth; the user allows (the result comes back under request code 1).
        location.setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
        // No broadcast is sent at this step; the provider change plus the idle is enough for the
        // app to ask for Bluetooth.
        host.idle(100);
        Intent enable = started(host, BluetoothAdapter.ACTION_REQUEST_ENABLE);
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
        shadowOf(adapter).setEnabled(true);
        // The adapter is enabled before the result arrives, so the app finds Bluetooth on when it
        // handles RESULT_OK.
        shadowOf(host.activity).receiveResult(enable, Activity.RESULT_OK, null);
        assertTrue(host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000));
    }

    /** The next activity the app started with this action (the permission prompts are started activities too). */
    private static Intent started(Host host, String action) {
        // Takes started activities one at a time and discards those with other actions. It returns
        // null once the queue is empty, and the skipped entries are no longer there for later
        // calls.
        Intent next;
        do {
            next = shadowOf(host.activity).getNextStartedActivity();
        } while (next != null && !action.equals(next.getAction()));
        return next;
    }

    /** The system's broadcast when Bluetooth is switched; the app rechecks its scan requirements. */
    private static void bluetoothStateChanged(Host host) {
        host.activity.sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED));
        host.idle(100);
    }
}
