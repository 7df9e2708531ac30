/*
 * Reads and writes small app settings. Most are kept in SharedPreferences, each in its own file
 * named after its single key and reached through the current activity. They cover a device ID
 * taken from the first-run time in seconds and an advanced-settings flag (0 unset, 1 off, 2 on).
 * They also cover a developer mode with a duration in hours and a start timestamp that expires, a
 * one-time wipe of older saved lists, detection of a changed app version, the UI language code and
 * a network check.
 */
package com.PrivoBex.SoundBooster;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.util.Locale;

class PreferencesHelper {
    static void initDeviceAndSettings() {
        // Read before anything is written, so a 0 here means no ID exists yet; it decides both the
        // default advanced setting and whether a new ID is made.
        int deviceId = AppDelegate.getCurrentActivity().getSharedPreferences("deviceId", 0).getInt("deviceId", 0);

        int advancedSettingsState = AppDelegate.getCurrentActivity().getSharedPreferences("advancedSettings", 0).getInt("advancedSettings", 0);
        if (advancedSettingsState == 0) {
            // A device without an ID gets advanced settings off (1); one that already has an ID
            // but no stored flag gets them on (2).
            int state = deviceId == 0 ? 1 : 2;
            AppDelegate.getCurrentActivity().getSharedPreferences("advancedSettings", 0)
                    .edit().putInt("advancedSettings", state).apply();
        }

        if (deviceId == 0) {
            // Stores whole seconds since the epoch, cast to int, as the ID and logs it.
            int timestamp = (int) (System.currentTimeMillis() / 1000);
            AppDelegate.getCurrentActivity().getSharedPreferences("deviceId", 0)
                    .edit().putInt("deviceId", timestamp).apply();
            ProgressHelper.logInfo("new device ID generated: " + timestamp);
        }
    }

    /**
     * Zero hours turns developer mode off by removing all three keys; any other value stores the
     * hours, the current time in seconds and state 2, which checkDeveloperMode later reads.
     */
    static void setDeveloperMode(int hoursUnlocked) {
        if (hoursUnlocked == 0) {
            PreferencesHelper.updateDeveloperModeState(0);
        } else {
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeHours", 0)
                    .edit().putInt("developerModeHours", hoursUnlocked).apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeTimestamp", 0)
                    .edit().putInt("developerModeTimestamp", (int) (System.currentTimeMillis() / 1000)).apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeState", 0)
                    .edit().putInt("developerModeState", 2).apply();
        }
    }

    static void setAdvancedSettings(boolean enabledAdvancedSetting) {
        // true stores 2 and false stores 1, so this method never writes back the unset value 0.
        int state = enabledAdvancedSetting ? 2 : 1;
        AppDelegate.getCurrentActivity().getSharedPreferences("advancedSettings", 0)
                .edit().putInt("advancedSettings", state).apply();
    }

    static int getDeviceId() {
        return AppDelegate.getCurrentActivity().getSharedPreferences("deviceId", 0)
                .getInt("deviceId", 0);
    }

    /**
     * State 0 removes hours, timestamp and state, so checkDeveloperMode then returns 0 at its
     * first check; any other state overwrites only the state key and keeps the hours and
     * timestamp.
     */
    static void updateDeveloperModeState(int state) {
        if (state == 0) {
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeHours", 0)
                    .edit().remove("developerModeHours").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeTimestamp", 0)
                    .edit().remove("developerModeTimestamp").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeState", 0)
                    .edit().remove("developerModeState").apply();
        } else {
            AppDelegate.getCurrentActivity().getSharedPreferences("developerModeState", 0)
                    .edit().putInt("developerModeState", state).apply();
        }
    }

    static boolean isAdvancedSettingsEnabled() {
        int advancedSettingsState = AppDelegate.getCurrentActivity().getSharedPreferences("advancedSettings", 0)
                .getInt("advancedSettings", 0);
        return advancedSettingsState == 2;
    }

    static boolean isNetworkAvailable() {
        ConnectivityManager cm = (ConnectivityManager) AppDelegate.getCurrentActivity()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network returns false; a network that is still connecting also counts as
        // available.
        NetworkInfo activeNetworkInfo = cm.getActiveNetworkInfo();
        if (activeNetworkInfo == null) {
            return false;
        }
        return activeNetworkInfo.isConnectedOrConnecting();
    }

    static void migrateSaveFlags() {
        float flagVersion = AppDelegate.getCurrentActivity().getSharedPreferences("saveFlagVersion", 0)
                .getFloat("saveFlagVersion", 0);

        // Runs whenever the saved version is below 3.0, including when none is saved and it reads
        // as 0; after removing the five stored lists it records 3.0, so later calls skip this
        // block.
        if (flagVersion == 0 || flagVersion < 3.0f) {
            AppDelegate.getCurrentActivity().getSharedPreferences("titles", 0)
                    .edit().remove("titles").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("profilesOrder", 0)
                    .edit().remove("profilesOrder").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("lastActiveProfiles", 0)
                    .edit().remove("lastActiveProfiles").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("changingMethodsList", 0)
                    .edit().remove("changingMethodsList").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("corruptedBoosters", 0)
                    .edit().remove("corruptedBoosters").apply();
            AppDelegate.getCurrentActivity().getSharedPreferences("saveFlagVersion", 0)
                    .edit().putFloat("saveFlagVersion", 3.0f).apply();
        }
    }

    /**
     * Returns true only on the first call after versionName differs from the stored name; the new
     * name is saved at once, so a second call returns false, and any exception is logged and
     * treated as not updated.
     */
    static boolean checkAppUpdated() {
        try {
            String lastVersion = AppDelegate.getCurrentActivity().getSharedPreferences("lastAppVersion", 0)
                    .getString("lastAppVersion", "");

            PackageInfo pInfo = AppDelegate.getCurrentActivity().getPackageManager()
                    .getPackageInfo(AppDelegate.getCurrentActivity().getPackageName(), 0);
            String currentVersion = pInfo.versionName;

            if (!lastVersion.equals(currentVersion)) {
                AppDelegate.getCurrentActivity().getSharedPreferences("lastAppVersion", 0)
                        .edit().putString("lastAppVersion", currentVersion).apply();
                return true;
            }
        } catch (Exception e) {
            ProgressHelper.logInfo("isAppUpdated Error " + e);
        }

        return false;
    }

    static String getLanguageCode() {
        // A stored language wins; when none is stored, a German device locale gives "de" and any
        // other gives "en".
        String code = PreferenceStorage.loadString("language");

        if (code == null || code.isEmpty()) {
            code = Locale.getDefault().getLanguage().equalsIgnoreCase("de") ? "de" : "en";
        }

        return code;
    }

    /**
     * Returns the stored state only while developer mode has not expired; a missing state, hours
     * or timestamp gives 0.
     */
    static int checkDeveloperMode() {
        int state = AppDelegate.getCurrentActivity().getSharedPreferences("developerModeState", 0)
                .getInt("developerModeState", 0);

        if (state == 0) {
            return 0;
        } else {
            int developerModeHoursUnlocked = AppDelegate.getCurrentActivity().getSharedPreferences("developerModeHours", 0)
                    .getInt("developerModeHours", 0);
            int developerModeActivationTimestamp = AppDelegate.getCurrentActivity().getSharedPreferences("developerModeTimestamp", 0)
                    .getInt("developerModeTimestamp", 0);

            if (developerModeHoursUnlocked != 0 && developerModeActivationTimestamp != 0) {
                int currentTimestamp = (int) (System.currentTimeMillis() / 1000);
                // Expiry is the start time plus hours times 3600 seconds: started at second 1000
                // with 2 hours, it expires at 8200, and a check at 8201 clears the mode.
                int expirationTime = developerModeActivationTimestamp + (developerModeHoursUnlocked * 3600);

                // The logged minutes count down to expiry and turn negative once it has passed.
                ProgressHelper.logInfo((Object) ("current: " + currentTimestamp + " timestamp: " + developerModeActivationTimestamp + " expirationTime Minutes: " + ((expirationTime - currentTimestamp) / 60)));
                if (currentTimestamp > expirationTime) {
                    PreferencesHelper.updateDeveloperModeState(0);
                    return 0;
                }

                // Before expiry the stored state is returned as it is, 2 after setDeveloperMode or
                // whatever updateDeveloperModeState last wrote.
                return state;
            } else {
                return 0;
            }
        }
    }
}
