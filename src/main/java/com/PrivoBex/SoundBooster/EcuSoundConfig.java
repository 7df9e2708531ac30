/*
 * Holds, in static fields, what the app knows about the connected sound module, parsed from an ID
 * frame by setEcu. setEcu stores the 10-character ID. When that ID equals maxhaustEcu, it also
 * reads the speaker mask and the hardware and firmware bytes, and passes any trailing bytes to
 * loadSoundsList, which fills the parallel soundIndexes and soundTitles lists. The other methods
 * map the stored ID to a title or drawable, or look up the stored profile limit among the sound
 * indexes. getSoundIndex and getSoundTitle call equals on currentEcu, so setEcu must have run
 * first. Two of the three dialogs are posted to the UI thread.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.ContextThemeWrapper;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.Arrays;

final class EcuSoundConfig {

    private static String currentEcu;
    private static int softwareVersion, hardwareVersion;
    private static ArrayList<String> soundTitles;
    private static ArrayList<Integer> soundIndexes;
    private static ArrayList<Integer> speakers;

    // ECU values
    static String ecuMaseratiN = "MASERATI_N";
    /**
     * IDs are compared as exact 10-character strings, so several values are padded with trailing
     * spaces to reach ecuIdLength.
     */
    static String notFoundEcu = "Not found ";
    static String maxhaustEcu = "MAXHAUST  ";

    private static String stage1EcuIdA = "4G0071953A";
    private static String stage1EcuIdB = "4G0907160B";
    private static String stage1EcuIdC = "4G0907160E";

    private static String stage2EcuIdA = "4G0071953B";
    private static String stage2EcuIdB = "4G0071953E";

    private static String sq5EcuIdA = "8R0907160 ";
    private static String sq5EcuIdB = "8R0907160A";

    private static String sq7EcuId = "4M0907160 ";
    private static String a4A5EcuId = "8T0071953A";

    private static String vwEcuId = "5G0907160 ";
    private static String macanSEcuId = "8R0907160C";
    private static String maseratiEcuId = "MASERATI  ";

    static String[] soundNames = {"Sound 1", "Sound 2", "Sound 3", "Sound 4", "Sound 5", "Sound 6"};

    //* Length of the "ECU ID" character array in bytes
    static int ecuIdLength = 10;

    // Firmware version thresholds; below versionThresholdLow the sound list is not read from the ECU
    static float versionThresholdLow = 0x07;

    static float versionThresholdMid = 0x0C;
    static float versionThresholdHigh = 0x0E;

    // Bytes(begin from 0) positions in frame:
    //  [0-9]   : ECU fw name
    //  [10]    : speakers
    //  [11]    : hw version board
    //  [12]    : fw version
    private static int speakerByteIndex = 10;
    private static int hardwareByteIndex = 11;
    private static int softwareByteIndex = 12;

    static int getSoundIndex(boolean showAlert)
    {
        // Any ID other than maxhaustEcu returns 0.
        if (!currentEcu.equals(maxhaustEcu)) {
            return 0;
        }

        // Older firmware has no sound list, so the stored profile limit itself is returned as the
        // index.
        if (softwareVersion < versionThresholdLow) {
            return ProfileStore.getProfileLimit();
        }

        if (!soundIndexes.contains(ProfileStore.getProfileLimit())) {
            if (showAlert) {
                showNoSoundDialog();
            }
            return -1;
        }

        // Returns the position in the list, not the sound number: with indexes [3, 5, 7] and limit
        // 5, the result is 1.
        return soundIndexes.indexOf(ProfileStore.getProfileLimit());
    }

    static String getCurrentEcu() {
        return currentEcu;
    }

    static String getSoundTitle(int index) {
        if (currentEcu.equals(notFoundEcu)) {
            return getString(R.string.soundmodule_no_sound);
        }

        if (currentEcu.equals(maxhaustEcu)) {
            // Older firmware gets generated names, so index 2 becomes "Sound_3".
            if (softwareVersion < versionThresholdLow) {
                return "Sound_" + (index + 1);
            }
            // Out-of-range indexes, including -1 from getSoundIndex, fall back to the no-sound
            // text.
            if ((index < 0) || (index >= soundTitles.size())) {
                return getString(R.string.soundmodule_no_sound);
            }
            return formatProfileName(soundTitles.get(index));
        }

        // Each remaining known ID maps to a fixed title; an unknown ID falls through to the
        // no-sound text.
        if (currentEcu.equals(maseratiEcuId) || currentEcu.equals(ecuMaseratiN)) {
            return getString(R.string.soundmodule_stage3);
        }
        if (currentEcu.equals(stage1EcuIdA) || currentEcu.equals(stage1EcuIdB) || currentEcu.equals(stage1EcuIdC)) {
            return getString(R.string.soundmodule_stage1);
        }
        if (currentEcu.equals(stage2EcuIdA) || currentEcu.equals(stage2EcuIdB)) {
            return getString(R.string.soundmodule_stage2);
        }
        if (currentEcu.equals(sq5EcuIdA) || currentEcu.equals(sq5EcuIdB)) {
            return getString(R.string.soundmodule_sq5);
        }
        if (currentEcu.equals(vwEcuId)) {
            return getString(R.string.soundmodule_vw);
        }
        if (currentEcu.equals(sq7EcuId)) {
            return getString(R.string.soundmodule_sq7);
        }
        if (currentEcu.equals(a4A5EcuId)) {
            return getString(R.string.soundmodule_a4_a5);
        }
        if (currentEcu.equals(macanSEcuId)) {
            return getString(R.string.soundmodule_macan_s);
        }

        return getString(R.string.soundmodule_no_sound);
    }

    static String formatProfileName(String profileName) {
        // The second character picks a mode word and characters 2 and 3 become a suffix, so "xR01"
        // turns into "Race#01". A name shorter than 2 characters throws here, and one shorter than
        // 4 characters with a known mode letter throws at the final substring.
        String mode = profileName.substring(1, 2);
        if (mode == null) {
            mode = "Comfort";
        } else if (mode.equalsIgnoreCase("r")) {
            mode = "Race";
        } else if (mode.equalsIgnoreCase("s")) {
            mode = "Sport";
        } else if (mode.equalsIgnoreCase("b")) {
            mode = "Beast";
        } else if (mode.equalsIgnoreCase("u")) {
            mode = "Urban";
        } else if (mode.equalsIgnoreCase("0")) {
            mode = "Beta";
        } else if (mode.equalsIgnoreCase("m")) {
            mode = "Massive";
        } else {
            // An unknown mode letter leaves the name unchanged.
            return profileName;
        }

        return mode + "#" + profileName.substring(2, 4);
    }

    static void loadSoundsList(byte[] bytes) {
        soundTitles = new ArrayList<>();
        soundIndexes = new ArrayList<>();

        // An optional header is 0xAA followed by a record count; without the header, every full
        // 5-byte record is read.
        boolean hasHeader = bytes.length > 1 && BoosterUtils.unsignedByte(bytes[0]) == 0xAA;
        int offset = hasHeader ? 2 : 0;
        int available = (bytes.length - offset) / 5;
        // The header count is capped at the records actually present. With a header, 12 bytes and
        // count 3 give min(3, (12 - 2) / 5) = 2 records. Without a header, 11 bytes give 2 records
        // and the last byte is ignored.
        int count = hasHeader ? Math.min(bytes[1], available) : available;

        // Create the default list
        if (count == 0) {
            if (softwareVersion < versionThresholdLow) {
                // For older firmware, six placeholder entries are built; getSoundTitle yields
                // "Sound_1" to "Sound_6" here because setEcu has already stored currentEcu.
                for (int i = 0; i < 6; ++i) {
                    soundTitles.add(getSoundTitle(i));
                    soundIndexes.add(i);
                }
            } else {
                showNoSoundDialog();
            }
            return;
        }

        for (int i = 0; i < count; ++i) {
            // Each record is one sound-number byte, taken as a signed value, followed by four
            // title bytes decoded with the platform default charset.
            soundIndexes.add((int) bytes[offset + i * 5]);
            String name = new String(Arrays.copyOfRange(bytes, offset + i * 5 + 1, offset + (i + 1) * 5));
            soundTitles.add(name);
        }

        Logger.logInfo("sounds titles: " + soundTitles);
        Logger.logInfo("sounds indexes: " + soundIndexes);

        if (soundIndexes.size() != soundTitles.size()) {
            AppDelegate.showErrorDialog(3002);
            Logger.logInfo("setSoundsList ERROR");
        }

        // Checks the stored profile limit against the new list and prompts the user if it is
        // missing.
        getSoundIndex(true);
    }

    static void setEcu(byte[] bytes, int length)
    {
        // The ID is the first ecuIdLength bytes decoded with the default charset; a null frame
        // means no module was found.
        currentEcu = (bytes == null) ? notFoundEcu : new String(bytes, 0, ecuIdLength);
        // Both versions reset first, so any ID other than maxhaustEcu reports 0 for each.
        softwareVersion = hardwareVersion = 0;

        // Without a speaker byte, the mask stays 1, which selects speaker 1 alone.
        int speakerMask = 1;

        if (currentEcu.equals(maxhaustEcu) && bytes != null) {
            speakerMask = bytes[speakerByteIndex];
            // The hardware byte is offset by 0xA0 and floored at 0: 0xA3 gives 3, and anything at
            // or below 0xA0 gives 0.
            hardwareVersion = Math.max(0, BoosterUtils.unsignedByte(bytes[hardwareByteIndex]) - 0xA0);
            softwareVersion = BoosterUtils.unsignedByte(bytes[softwareByteIndex]);
            // A firmware byte above 0xC0 is logged as bootloader and stored as 0. That sends the
            // sound-list code down its older-firmware path and keeps checkFirmwareUpdate from
            // prompting.
            if (softwareVersion > 0xC0) {
                Logger.logInfo("bootloader is active");
                softwareVersion = 0;
            }

            soundTitles = new ArrayList<>();
            soundIndexes = new ArrayList<>();

            // Sound records start after the first 13 bytes; length, not bytes.length, sets where
            // the copied range ends.
            if (length > 13) {
                loadSoundsList(Arrays.copyOfRange(bytes, 13, length));
            }

            checkFirmwareUpdate();
        } else if (currentEcu.equals(notFoundEcu)) {
            // When no module is found, the lists are cleared in place, so references obtained
            // earlier from the getters see them empty; any other ID leaves the previous lists as
            // they were.
            if (soundTitles != null) {
                soundTitles.clear();
            }
            if (soundIndexes != null) {
                soundIndexes.clear();
            }
        }

        setSpeakers(speakerMask);

        Logger.logInfo("Current ECU: " + currentEcu + " hardwareVersion: " + hardwareVersion + " softwareVersion: " + softwareVersion);

        // Update views
        AppDelegate.broadcastAction("carECUChanged");
    }

    static int getSoftwareVersion() {
        return softwareVersion;
    }

    private static void setSpeakers(int speakerMask) {
        speakers = new ArrayList<>();

        // A zero mask shows a warning and falls back to speaker 1.
        if (speakerMask == 0) {
            showNoSpeakerDialog();
            speakerMask = 1;
        }

        // Bits 0 to 3 map to speakers 1 to 4, so mask 0x05 gives [1, 3]. A mask with only higher
        // bits set gives an empty list, with no warning.
        if ((speakerMask & 0x01) == 0x01) {
            speakers.add(1);
        }
        if ((speakerMask & 0x02) == 0x02) {
            speakers.add(2);
        }
        if (( speakerMask & 0x04) == 0x04) {
            speakers.add(3);
        }
        if (( speakerMask & 0x08) == 0x08) {
            speakers.add(4);
        }

        Logger.logInfo("speakers: " + speakers);
    }

    static int getHardwareVersion() {
        return hardwareVersion;
    }

    private static String getString(int id) {
        // Needs a current activity, since strings are read through its resources.
        return AppDelegate.getCurrentActivity().getResources().getString(id);
    }

    static int getEcuDrawable() {
        // A missing ID, the not-found value, maxhaustEcu and any unknown ID all share the same
        // default drawable.
        if (currentEcu == null || currentEcu.isEmpty()) {
            return R.drawable.soundmodule_maxhaust;
        }
        if (currentEcu.equals(notFoundEcu)) {
            return R.drawable.soundmodule_maxhaust;
        }
        if (currentEcu.equals(maxhaustEcu)) {
            return R.drawable.soundmodule_maxhaust;
        }
        if (currentEcu.equals(maseratiEcuId) || currentEcu.equals(ecuMaseratiN)) {
            return R.drawable.soundmodule_stage3;
        }
        if (currentEcu.equals(stage1EcuIdA) || currentEcu.equals(stage1EcuIdB) || currentEcu.equals(stage1EcuIdC)) {
            return R.drawable.soundmodule_stage1;
        }
        if (currentEcu.equals(stage2EcuIdA) || currentEcu.equals(stage2EcuIdB)) {
            return R.drawable.soundmodule_stage2;
        }
        if (currentEcu.equals(sq5EcuIdA) || currentEcu.equals(sq5EcuIdB)) {
            return R.drawable.soundmodule_sq5;
        }
        if (currentEcu.equals(vwEcuId)) {
            return R.drawable.soundmodule_vw;
        }
        if (currentEcu.equals(sq7EcuId)) {
            return R.drawable.soundmodule_sq7;
        }
        if (currentEcu.equals(a4A5EcuId)) {
            return R.drawable.soundmodule_a4_a5;
        }
        if (currentEcu.equals(macanSEcuId)) {
            return R.drawable.soundmodule_macan_s;
        }

        return R.drawable.soundmodule_maxhaust;
    }

    static ArrayList<Integer> getSpeakers() {
        // Before any setEcu call, one speaker is assumed.
        if (speakers == null) {
            speakers = new ArrayList<>();
            speakers.add(1);
        }

        return speakers;
    }

    static ArrayList<String> getSoundTitles() {
        // The list is created lazily. setEcu and loadSoundsList replace these lists, so a
        // reference kept from before a replacement still points at the old list.
        if (soundTitles == null) {
            soundTitles = new ArrayList<>();
        }

        return soundTitles;
    }

    static ArrayList<Integer> getSoundIndexes() {
        if (soundIndexes == null) {
            soundIndexes = new ArrayList<>();
        }

        return soundIndexes;
    }

    private static void checkFirmwareUpdate() {
        // The update prompt appears only for firmware 1 to 4 and only when a non-empty value is
        // stored under "savedVersion"; 0 (no module, or bootloader) is excluded.
        if ((softwareVersion > 0) && (softwareVersion < 5) && !PreferenceStorage.loadString("savedVersion").isEmpty()) {
            showFirmwareUpdateDialog();
        }
    }

    private static void showNoSoundDialog() {
        // Posted through runOnUiThread, so it can be triggered from any thread.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                alertDialog.setMessage(AppDelegate.getAppContext().getResources().getString(R.string.noSoundIsSelected))
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null)
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.soundSelectonBtnLabel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        android.support.v4.app.Fragment fragment;
                        AppDelegate.AnimationType animationType;

                        // From the profile settings screen, the sounds list slides in sideways;
                        // from any other screen, the sound-selection settings screen opens
                        // vertically.
                        if ((AppDelegate.getCurrentFragment() instanceof ProfileSettingsFragment)) {
                            fragment = new SoundsListFragment();
                            animationType = AppDelegate.AnimationType.animationTypeLeftRight;
                        } else {
                            fragment = ProfileSettingsFragment.newSoundSelectionInstance();
                            animationType = AppDelegate.AnimationType.animationTypeUpDown;
                        }

                        AppDelegate.switchFragment(fragment, animationType, true, null);
                    }
                });

                AppDelegate.showDialog(alertDialog);
            }
        });
    }

    private static void showFirmwareUpdateDialog() {
        // Unlike the other two dialogs, this one is built and shown on the calling thread rather
        // than posted.
        Context context = new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom);
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

        alertDialog.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.soundmodule_update_alert_msg))
                .setCancelable(true)
                .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.download_center_install_button), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int id) {
                // A non-null error for the reset update stops the install before anything is
                // queued.
                if (UpdateManager.getInstance().getErrorMessageOrLog(UpdateManager.soundBoosterResetUpdateUrlKey, true) != null) {
                    return;
                }

                // Creates the list of updates
                ArrayList<String> updateList = new ArrayList<>();
                updateList.add(UpdateManager.soundModuleUpdateUrlKey);
                updateList.add(UpdateManager.soundBoosterResetUpdateUrlKey);
                updateList.add(UpdateManager.carListUpdateUrlKey);

                UpdateManager.getInstance().startUpdate(updateList, null);
            }
        })
                .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null)
                .show();
    }

    private static void showNoSpeakerDialog() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Context context = new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom);

                AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);

                alertDialog.setMessage(AppDelegate.getAppContext().getResources().getString(R.string.soundmodule_noSpeaker_alert_msg))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), null);

                AppDelegate.showDialog(alertDialog);
            }
        });
    }
}
