/*
 * Single host activity for the app. Bottom-navigation tabs swap root fragments through
 * AppDelegate, and the activity registers itself as current with AppDelegate and Logger.
 * Bluetooth-enable, location-service and location-permission results restart BLE scanning when the
 * scan requirements are met. onPause defers fragment pops and stops scanning. onResume registers
 * the activity again, lifts the deferral, resumes scanning unless a passcode is pending, and then
 * processes any pop queued while paused. Back is blocked while flashing; otherwise the activity
 * calls onResume on the fragment tagged with the new back-stack depth.
 */
package com.PrivoBex.SoundBooster;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.design.widget.BottomNavigationView;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;

import com.maxhaust.maxhaust.maxhaust.R;

public class activity_BottomNavigationBar extends AppCompatActivity {

    @Override
    protected void attachBaseContext(Context newBase) {

        // The base context comes from AppDelegate.updateLocale; newBase itself is not passed on.
        super.attachBaseContext(AppDelegate.updateLocale());
    }

    @Override
    public boolean onSupportNavigateUp() {

        Logger.log("onSupportNavigateUp");
        // The toolbar up arrow goes through the same back handling, including the flashing block.
        onBackPressed();
        return true;
    }

    void selectFirstNavigationItem() {

        BottomNavigationView bottomNavigationView = (BottomNavigationView) findViewById(R.id.navigation);
        // Selecting the first item fires the navigation listener, which loads its fragment unless
        // that fragment's class is already current.
        bottomNavigationView.setSelectedItemId(bottomNavigationView.getMenu().getItem(0).getItemId());
    }

    // results of the bluetooth and location service enable requests
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        switch(requestCode) {

            // Request code whose result is logged as the Bluetooth enable request.
            case 1:

                if (resultCode == Activity.RESULT_OK) {

                    Logger.log("Bluetooth enable request granted");

                    // A granted request is not enough on its own; scanning restarts only if every
                    // scan requirement now holds.
                    if (BoosterBleManager.checkScanRequirements()) {

                        BoosterBleManager.setScanning(true);
                    }
                }
                else {

                    Logger.log("Bluetooth enable request denied");
                }

                break;

            // Request code whose result is logged as the location service enable request.
            case 100:

                if (resultCode == Activity.RESULT_OK) {

                    Logger.log("location service enable request granted");

                    if (BoosterBleManager.checkScanRequirements()) {

                        BoosterBleManager.setScanning(true);
                    }
                }
                else {

                    Logger.log("location service enable request denied");
                }

                break;
        }
    }

    @Override
    public void onBackPressed() {

        // override back button to block when flashing
        if (AppDelegate.getCurrentFragment() instanceof UpdateFragment && UpdateManager.getInstance().isFlashing()) {

            return;
        }

        // The stack is popped first, so the count read next reflects the screen now showing.
        super.onBackPressed();

        // notify the fragment tagged with the current back stack count that it is shown again
        FragmentActivity fragmentActivity = (FragmentActivity) AppDelegate.getCurrentActivity();
        FragmentManager supportFragmentManager = fragmentActivity.getSupportFragmentManager();

        // Fragments are found by a tag equal to the back-stack depth; popping from 2 entries to 1
        // looks up tag "1" and calls its onResume directly.
        int number = supportFragmentManager.getBackStackEntryCount();
        Fragment fragment = supportFragmentManager.findFragmentByTag(String.valueOf(number));

        if (fragment != null) {

            fragment.onResume();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_bottom_navigation_bar);

        // finish if this instance is not the root of its task, so the app does not run twice
        if (!isTaskRoot()) {

            // A second launch finishes before registering itself, so AppDelegate and Logger keep
            // the first instance.
            finish();
            return;
        }

        AppDelegate.setCurrentActivity(this);
        Logger.setActivity(this);

        // Device settings are initialised and saved flags migrated before any fragment is loaded.
        PreferencesHelper.initDeviceAndSettings();
        PreferencesHelper.migrateSaveFlags();
        AppDelegate.setStatusBarColor(AppDelegate.getCurrentActivity().getResources().getColor(R.color.black));

        BottomNavigationView navigation = (BottomNavigationView) findViewById(R.id.navigation);
        navigation.setOnNavigationItemSelectedListener(new BottomNavigationView.OnNavigationItemSelectedListener() {

            @Override
            public boolean onNavigationItemSelected(MenuItem item) {

                Fragment fragment = null;

                switch (item.getItemId()) {

                    case R.id.navigation_home:

                        fragment = new HomeFragment();
                        break;

                    case R.id.navigation_my_car:

                        fragment = new MyCarFragment();
                        break;

                    case R.id.navigation_change_profiles:

                        fragment = new ProfileListFragment();
                        break;

                    case R.id.navigation_more:

                        fragment = new SettingsFragment();
                        break;
                }

                // Unknown item ids return false, so the item is not shown as selected.
                if (fragment == null) {

                    return false;
                }

                // to avoid reloading the same fragment and loading fragments multiple times, check if we already have the fragment otherwise send fragment to be loaded
                if (AppDelegate.getCurrentFragment() == null || AppDelegate.getCurrentFragment().getClass() != fragment.getClass()) {

                    AppDelegate.switchFragment(fragment, null, false, null);
                    return true;
                }

                return false;
            }
        });

        // load home fragment at app start and set first navigation item as initially selected
        if(savedInstanceState == null) {

            AppDelegate.switchFragment(new HomeFragment(), null, false, null);
            navigation.setSelectedItemId(navigation.getMenu().getItem(0).getItemId());
        }

        // log the reference the activity was started with
        String reference = getIntent().getStringExtra("reference");

        // The extra is logged only when it names LanguageFragment.
        if (reference != null && reference.equals(LanguageFragment.class.getSimpleName())) {

            Logger.log("reference " + reference);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Every options item, including the toolbar home item, acts as back.
        onBackPressed();
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pops requested while paused are deferred; onResume lifts the deferral and then processes
        // the pending pop.
        AppDelegate.setPopDeferred(true);
        BoosterBleManager.scheduleScanTimeout(true);
        // Scanning is stopped whenever the activity is paused and restarted in onResume when
        // allowed.
        BoosterBleManager.setScanning(false);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {

        switch (requestCode) {

            case 2: {

                // The marker is saved whether permission was granted or denied.
                PreferenceStorage.saveString("firstPermissionRequested", "LocationService");

                // An empty result array, such as from a cancelled request, counts as a denial.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    Logger.log("Location access granted");

                    if (BoosterBleManager.checkScanRequirements()) {

                        BoosterBleManager.setScanning(true);
                    }
                }
                else {

                    Logger.log("Location access denied");
                }
            }

            break;
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        // Registers again only when another activity has replaced this one as current.
        if (AppDelegate.getCurrentActivity() != this) {

            AppDelegate.setCurrentActivity(this);
            Logger.setActivity(this);
        }

        AppDelegate.setPopDeferred(false);
        BoosterBleManager.scheduleScanTimeout(false);

        // While a passcode is pending, scanning is not restarted here; PinCodeEnterFragment
        // restarts it after a correct PIN.
        if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {

            // Short-circuit order means the Bluetooth adapter is initialised only when location
            // permission is already held.
            if (BoosterBleManager.hasLocationPermission() && BoosterBleManager.initBluetoothAdapter()) {

                BoosterBleManager.setScanning(true);
            }
        }

        // Runs last, after the deferral is lifted and scanning is set up, so queued pops take
        // effect now.
        AppDelegate.processPendingPop();
    }
}
