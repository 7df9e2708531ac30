/*
 * Checks servers for newer app, firmware, car-data and sound versions, downloads the chosen items
 * and streams them to a connected booster one item at a time. startUpdate orders the selected keys
 * and shows an UpdateFragment, first running an optional per-profile sound survey through
 * handleSoundSelection when a sound module update needs it. prepareDownloads fills firmwareData in
 * the same order as updateArray, and checkAllDownloaded arms the start button, which calls
 * startUpdateItem(0). Device replies then go to handleBootloaderResponse, which either runs a
 * numbered handshake or hands sound items to handleFlashPacket; both paths finish each item in
 * advanceToNextItem. Progress is saved per car name in savedUpdates so an interrupted run can be
 * offered again through resumeSavedUpdate. All of this shares the singleton's mutable fields, and
 * currentIndex goes back to zero only in resetState.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Handler;
import android.text.TextUtils;
import android.view.ContextThemeWrapper;

import com.maxhaust.maxhaust.maxhaust.R;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public class UpdateManager {

    /**
     * These keys act both as update codes passed to requestUrl and as entries in updateArray;
     * sound items in updateArray are full URLs instead of keys.
     */
    static String appUpdateUrlKey = "updateUrlApp";
    static String soundBoosterUpdateUrlKey = "updateUrlSoundBooster";
    static String soundModuleUpdateUrlKey = "updateUrlSoundModule";
    static String carListUpdateUrlKey = "updateUrlCarList";
    static String soundBoosterResetUpdateUrlKey = "updateUrlSoundBoosterReset";

    // Singleton
    private static UpdateManager instance;
    /**
     * Lazily creates the single shared instance on first call, so every caller works on the same
     * update state.
     */
    static UpdateManager getInstance() {
        if(instance == null) {
            instance = new UpdateManager();
        }
        return instance;
    }

    // Car List
    private ArrayList<String> carIdentifier;

    // Corrupted Booster Updates
    HashMap<String, HashMap> savedUpdates;

    // Flashing
    private boolean isNewHardware;

    // Downloads
    private ArrayList<String> updateArray;          // which items should be flashed?
    /**
     * Downloaded payloads, one stream per updateArray entry at the same index; the car-list entry
     * holds a request string built locally instead of downloaded bytes.
     */
    private ArrayList<ByteArrayOutputStream> firmwareData;
    /**
     * Used twice per run: during downloads it sums expected sizes, and after the start button is
     * pressed transferredBytes is zeroed and counts flashed bytes against it for the overall
     * progress bar.
     */
    private int totalBytes;
    private int transferredBytes;
    /**
     * Incremented once per finished download; checkAllDownloaded compares it with
     * updateArray.size().
     */
    private int downloadedCount;

    // Progress
    private UpdateState updateState;
    /**
     * The on-screen update list; many flashing methods dereference it, so they are only valid
     * while an update screen exists.
     */
    private UpdateFragment progressView;

    // Update Step
    private int currentIndex;

    // Bootloader protocol step, 0 while no item is being flashed
    private int flashStep;
    /**
     * Set per item in startUpdateItem, changed for car data on new hardware in step 4 and advanced
     * after every written block in step 7.
     */
    private int flashAddress; // where should we flash?

    // Receive Buffer
    private ByteBuffer receiveBuffer;

    // Start time for sound upload
    private Long startTime;

    // Writing
    private int sentOffset;

    // Sound Selection
    private int stepCount;
    /**
     * True between the first handleSoundSelection call and the call that reaches the last profile;
     * callers use isSelectingSounds to route device replies back into handleSoundSelection.
     */
    private boolean selectingSounds;
    /**
     * Maps profile number to the sound title read from that profile; null outside a survey, which
     * sendSoundSlotMap uses to choose the single-sound path.
     */
    private HashMap<Integer, String> soundSlotNames;



    /**
     * Receives the resolved address; it may be called synchronously or from a DownloadTask result,
     * depending on the code.
     */
    interface UrlCallback {
        void onUrlReady(String url);
    }

    interface DictionaryCallback {
        void onDictionaryLoaded(HashMap<String, ArrayList> dictionary);
    }

    /**
     * Resolves a download or version-check address for a code. App and car-list codes return fixed
     * addresses at once; firmware codes are built from the app name and the file name chosen by
     * urlType; any other code, such as a sound URL, passes through unchanged. For app names other
     * than the default one, a probe request decides whether to keep the app-specific folder or
     * fall back to the default folder name.
     */
    private void requestUrl(final String code, final UrlType urlType, final UrlCallback callback) {

        if(code.equals(appUpdateUrlKey)) {

            String url = "http://www.versions.example/app.php?online_version=android&app_name=" + AppDelegate.getAppName().toLowerCase();
            callback.onUrlReady(url);
            return;

        } else if(code.equals(carListUpdateUrlKey)) {

            // Developer mode level 2 switches the car list to the test path.
            String url = PreferencesHelper.checkDeveloperMode() == 2 ? "https://sm.updates.example/car_data/test/Data.csv" : "https://sm.updates.example/car_data/Data.csv";
            callback.onUrlReady(url);
            return;
        }

        // A one-element array so the anonymous listener below can replace the address after the
        // probe.
        final String[] urls = {code};
        final String appName = AppDelegate.getAppName();

        // Firmware
        String extension = urlType == UrlType.urlTypeCheckUpdate ? "revision.txt" : "firmware.bin";

        // Hardware type is refreshed only while no item is flashing, so the value detected in
        // handshake step 2 is not overwritten mid-run.
        if (flashStep == 0) {
            isNewHardware = (Float.compare(BoosterManager.getHardwareVersion(), 3.3f) == 0);
        }

        ProgressHelper.logInfo("HW version " + isNewHardware);

        if(code.equals(soundBoosterUpdateUrlKey) || code.equals(soundBoosterResetUpdateUrlKey)){

            urls[0] = "https://sm.updates.example/app/" + appName + "/soundbooster/firmware/" + (isNewHardware ? "" : "") + "/" + extension;

        } else if(code.equals(soundModuleUpdateUrlKey)){

            urls[0] = "https://sm.updates.example/app/" + appName + "/soundmodule/firmware/v3.8/" + extension;

        }

        if(PreferencesHelper.checkDeveloperMode() == 2) {
            urls[0] = urls[0].replace("", "test");
            urls[0] = urls[0].replace("", "test");
        }

        // The default app needs no probe, so the callback runs synchronously here.
        if(appName.equals("Maxhaust")) {
            callback.onUrlReady(urls[0]);
            return;
        }

        // Fall back to the default app folder if the URL does not exist
        DownloadTask task = new DownloadTask(urls[0], new DownloadTask.ResultListener() {
            // On a failed probe the app name in the address is replaced with the default folder
            // name before the callback runs.
            @Override
            public void onResult(boolean success) {
                if (!success) {
                    urls[0] = urls[0].replace(appName, "Maxhaust");
                }
                callback.onUrlReady(urls[0]);
            }
        });
        task.execute();

    }

    /**
     * Shorthand for requestUrl with the firmware file name; used for every download, including
     * sound files, whose URLs pass through unchanged.
     */
    void downloadUrl(String code, UrlCallback callback) {
        requestUrl(code, UrlType.urlTypeDownload, callback);
    }


    /**
     * Checks run in a fixed order and only the first matching condition supplies the message; null
     * means nothing blocks the update. The firmware-version check is skipped for the booster
     * firmware and reset codes, so those can still be flashed when the reported firmware version
     * is 0.
     */
    private String getBlockingMessage(String code) {
        String errorMessage = null;
        if(BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {
            errorMessage = getResources().getString(R.string.HUDErrorBoosterConnection);
        } else if(BoosterManager.getProtocolVersion() == 1.0f) {
            errorMessage = getResources().getString(R.string.HUDErrortBLE);
        } else if(!PreferencesHelper.isNetworkAvailable()) {
            errorMessage = getResources().getString(R.string.HUDErrorInternet);
        } else if(!code.equalsIgnoreCase(soundBoosterUpdateUrlKey) && !code.equalsIgnoreCase(soundBoosterResetUpdateUrlKey) && BoosterManager.getFirmwareVersion() == 0.0f) {
            errorMessage = getResources().getString(R.string.HUDErrorFirmwareVersion);
        }
        return errorMessage;
    }

    /**
     * Returns the same message getBlockingMessage finds, additionally showing it in the progress
     * HUD when showIfExists is set.
     */
    String getErrorMessageOrLog(String code, boolean showIfExists) {
        String message = getBlockingMessage(code);
        if(showIfExists && message != null) {
            ProgressHelper.showProgressMessage(message);
        }
        return message;
    }



    // Update

    private String getConfirmMessage(ArrayList<String> items) {
        // A reset in the list takes precedence over the firmware notice; lists with neither reset
        // nor firmware keys get null, which UpdateFragment receives as-is.
        String confirmMessage = null;
        if(items.contains(soundBoosterResetUpdateUrlKey)) {
            confirmMessage = getResources().getString(R.string.reset_alert_msg);
        } else if(items.contains(soundBoosterUpdateUrlKey) || items.contains(soundModuleUpdateUrlKey)){
            confirmMessage = getResources().getString(R.string.update_soundChangeInfo);
        }
        return confirmMessage;
    }

    /**
     * Builds the row title shown for one updateArray entry. Any entry that is not one of the four
     * keys is treated as a sound file.
     */
    private String getUpdateTitle(String code) {
        String entry = "";
        if(code.equals(soundBoosterUpdateUrlKey)) {
            entry = getResources().getString(R.string.update_soundBooster_firmware);
        } else if (code.equals(soundModuleUpdateUrlKey)) {
            entry = getResources().getString(R.string.update_soundModule_firmware);
        } else if (code.equals(soundBoosterResetUpdateUrlKey)) {
            entry = getResources().getString(R.string.update_soundBooster_reset);
        } else if(code.equals(carListUpdateUrlKey)) {
            // The car-data title differs depending on whether the target car names equal the names
            // the booster currently reports.
            if(carIdentifier.equals(BoosterManager.getCarNames())) {
                entry = getResources().getString(R.string.update_carSoftware_update);
            } else {
                entry = getResources().getString(R.string.update_carSoftware_new);
            }
        } else {
            // When a sound survey is needed each sound row is numbered; stepCount persists across
            // calls, so titles depend on call order and on stepCount having been reset.
            if(isSoundSelectionNeeded()) {
                stepCount++;
                entry = getResources().getString(R.string.step) + " " + stepCount;
            } else{
                entry = getResources().getString(R.string.update_soundModule_newSound);
            }
        }
        return entry;
    }

    /**
     * Starts a run for the checked keys, using currentCarNames when given or the booster's current
     * car names. The order of keys is normalised by sortUpdateOrder first. If a sound survey is
     * needed the screen is shown later by handleSoundSelection instead of here.
     */
    void startUpdate(ArrayList<String> checkedItems, ArrayList<String> currentCarNames) {

        if(!PreferencesHelper.isNetworkAvailable()) {
            String message = getResources().getString(R.string.HUDErrorInternet);
            ProgressHelper.showProgressMessage(message);
            return;
        }

        // Same refresh rule as in requestUrl: hardware type is only re-read while nothing is
        // flashing.
        if(flashStep == 0) {
            isNewHardware = (Float.compare(BoosterManager.getHardwareVersion(), 3.3f) == 0);
        }

        // sortUpdateOrder may replace the booster firmware key with a reset plus car data, so
        // updateArray can differ from checkedItems.
        updateArray = new ArrayList<>(sortUpdateOrder(checkedItems));
        if(currentCarNames != null) {
            carIdentifier = new ArrayList<>(currentCarNames);
        } else {
            carIdentifier = new ArrayList<>(BoosterManager.getCarNames());
        }

        ProgressHelper.logInfo("updates for car: " + TextUtils.join(" ", carIdentifier) + "\n " + checkedItems);


        // Refuses to start while an UpdateFragment is already on screen, showing error 1010.
        if(AppDelegate.getCurrentFragment() instanceof UpdateFragment) {
            AppDelegate.showErrorDialog(1010);
            return;
        }

        // Titles are built here even when the survey runs next; handleSoundSelection resets
        // stepCount and rebuilds the titles once sound URLs are added.
        ArrayList<String> items = new ArrayList<>();
        for(int i = 0; i < updateArray.size(); i++){
            items.add(getUpdateTitle(updateArray.get(i)));
        }

        if(isSoundSelectionNeeded()) {
            handleSoundSelection(null);
            return;
        }

        // The confirm message is computed from the ordered updateArray, so a substituted reset key
        // yields the reset warning.
        progressView = UpdateFragment.newInstance(items, getConfirmMessage(updateArray));
        AppDelegate.switchFragment(progressView, AppDelegate.AnimationType.animationTypeUpDown, true, null);
    }



    /**
     * Sums a rough time figure per item: 1 for booster firmware or reset, 2 for the sound module,
     * and for each sound file (size / 2000) / 60 + 1 using integer division. Car data adds
     * nothing. Each sound file costs a blocking HEAD request.
     */
    int estimateUpdateTime() {
        int totalTime = 0;
        for(int i = 0; i < updateArray.size(); i++){
            if(updateArray.get(i).equals(soundBoosterResetUpdateUrlKey) || updateArray.get(i).equals(soundBoosterUpdateUrlKey)) {
                totalTime += 1;
            } else if(updateArray.get(i).equals(soundModuleUpdateUrlKey)) {
                totalTime += 2;
            } else if(getInstance().isSoundFile(updateArray.get(i))) {
                try {
                    AsyncTask<String, Void, Integer> downloadSizeTask = new DownloadSizeTask();

                    // execute().get() waits on the calling thread until the background HEAD
                    // request returns.
                    int result = downloadSizeTask.execute(updateArray.get(i)).get();

                    // For example a 600,000-byte file gives 600000 / 2000 = 300, 300 / 60 = 5,
                    // plus 1 = 6; a size of 0 or -1 still adds 1.
                    totalTime += (result / 2000) / 60 + 1;
                }catch (Exception e) {
                    ProgressHelper.logInfo("downloadWithURL Exception: " + e);
                    AppDelegate.showErrorDialog(1005);
                }
                ProgressHelper.logInfo("estimated time is: " + totalTime);
            }
        }
        return totalTime;
    }

    private float parseVersion(String string) {

        // remove other dots
        StringBuilder sb = new StringBuilder(string);
        int cnt = 0;
        for(int i = 0; i < string.length(); i++) {
            // After each deletion the builder is shorter than the original string, so the index is
            // shifted left by the number of dots already removed (cnt - 2).
            if(string.charAt(i) == '.' && (++cnt > 1)) {
                sb.deleteCharAt(i - (cnt - 2));
            }
        }

        return Float.valueOf(sb.toString());
    }

    /**
     * Resources come from the current activity, so these lookups need an activity to be present.
     */
    private static Resources getResources() {
        return AppDelegate.getCurrentActivity().getResources();
    }

    /**
     * Returns a reordered copy; the input list is never modified.
     */
    private ArrayList<String> sortUpdateOrder(ArrayList<String> input) {

        // New order:
        // 1. Booster Reset
        // 2. Booster Firmware
        // 3. Car Data
        // 4. Sound Module Firmware

        ArrayList<String> inputCopy = new ArrayList<>(input);

        // Firmware between 7.0 and 8.7 gets a reset followed by the car data instead of the firmware update
        if(inputCopy.contains(soundBoosterUpdateUrlKey)) {
            // Only firmware strictly between 7.0 and 8.7 is affected, and only when car data is
            // not already selected; 7.0 and 8.7 themselves keep the normal firmware update.
            float softwareVersion = BoosterManager.getFirmwareVersion();
            if((softwareVersion > 7.0f) && (softwareVersion < 8.7f) && !inputCopy.contains(carListUpdateUrlKey)) {
                // swap key
                inputCopy.remove(soundBoosterUpdateUrlKey);
                inputCopy.add(soundBoosterResetUpdateUrlKey);
                inputCopy.add(carListUpdateUrlKey);
            }
        }

        // Each known key found is swapped into the next front slot, so present keys end up in the
        // order reset, firmware, car data, sound module. For example [module, carList, firmware]
        // becomes [firmware, carList, module]. Sound URLs are moved back by the swaps but stay
        // behind these keys.
        int swapCnt = 0;

        if(inputCopy.contains(soundBoosterResetUpdateUrlKey)){
            Collections.swap(inputCopy, swapCnt++, inputCopy.indexOf(soundBoosterResetUpdateUrlKey));
        }

        if(inputCopy.contains(soundBoosterUpdateUrlKey)){
            Collections.swap(inputCopy, swapCnt++, inputCopy.indexOf(soundBoosterUpdateUrlKey));
        }

        if(inputCopy.contains(carListUpdateUrlKey)){
            Collections.swap(inputCopy, swapCnt++, inputCopy.indexOf(carListUpdateUrlKey));
        }

        if(inputCopy.contains(soundModuleUpdateUrlKey)){
            // No increment is needed because the module key is the last one placed.
            Collections.swap(inputCopy, swapCnt, inputCopy.indexOf(soundModuleUpdateUrlKey));
        }

        return inputCopy;
    }


    // Version check

    interface VersionCallback {
        void onVersionChecked(String result);
    }

    /**
     * Car data is checked with HEAD and everything else with GET; the result string is null when
     * no update is found.
     */
    void checkUpdateAvailable(String code, VersionCallback callback) {
        checkForUpdate(code, code.equals(carListUpdateUrlKey) ? "HEAD" : "GET", callback);
    }

    /**
     * Resolves the revision address, fetches it and interprets the reply per code. The callback
     * receives "YES" for an app update, the full server reply for firmware updates, or the
     * car-data file column for car data; null means no update or an error.
     */
    private void checkForUpdate(final String code, final String method, final VersionCallback callback) {
        requestUrl(code, UrlType.urlTypeCheckUpdate, new UrlCallback() {
            @Override
            public void onUrlReady(final String url) {
                DownloadTask task = new DownloadTask(url, method);
                task.execute(new DownloadTask.DownloadListener() {
                    @Override
                    public void onStart(HttpURLConnection connection, int tag) {
                    }

                    @Override
                    public void onProgress(HttpURLConnection connection, byte[] data, int tag) {

                    }

                    @Override
                    public void onFinish(HttpURLConnection connection, byte[] data, int tag) {

                        if(code.equals(appUpdateUrlKey)) {

                            String updateAvailable = null;

                            if(data != null && data.length != 0) {

                                // Both server and installed versions pass through parseVersion, so
                                // "2.1.3" compares as 2.13.
                                float updateVersion = parseVersion(new String(data));

                                float currentAppVersion = 0;

                                try {
                                    // If the package lookup fails the current version stays 0, so
                                    // any positive server version reports an update.
                                    currentAppVersion = parseVersion(AppDelegate.getCurrentActivity().getPackageManager().getPackageInfo(AppDelegate.getCurrentActivity().getPackageName(), 0).versionName);
                                } catch (PackageManager.NameNotFoundException e) {
                                    e.printStackTrace();
                                }

                                if(updateVersion > currentAppVersion) {
                                    updateAvailable = "YES";
                                }

                                ProgressHelper.logInfo("updateAvailableApp check server: " + updateVersion + " current: " + currentAppVersion + " result: " + updateAvailable);
                            } else {
                                AppDelegate.showErrorDialog(1009);
                            }

                            if(callback != null) {
                                callback.onVersionChecked(updateAvailable);
                            }

                        } else if(code.equals(soundBoosterUpdateUrlKey) || code.equals(soundModuleUpdateUrlKey)) {

                            String updateAvailable = null;

                            if(data == null || data.length == 0) {
                                AppDelegate.showErrorDialog(1009);
                            } else {

                                // The sound module check is only answered for one ECU type; others
                                // get null without parsing the reply.
                                if(code.equals(soundModuleUpdateUrlKey) && !EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.maxhaustEcu)){
                                    if(callback != null) {
                                        callback.onVersionChecked(null);
                                    }
                                    return;
                                }

                                String dataString = new String(data);
                                // Takes the text between the first character and the first colon;
                                // for example a reply "v9.1:abc" gives "9.1". A reply without a
                                // colon uses the whole string after its first character.
                                String cmpString = dataString.substring(1, TextUtils.split(dataString, ":")[0].length());
                                float serverVersion = Float.valueOf(cmpString);

                                float softwareVersion;
                                if(code.equals(soundBoosterUpdateUrlKey)) {
                                    softwareVersion = BoosterManager.getFirmwareVersion();
                                } else {
                                    softwareVersion = EcuSoundConfig.getSoftwareVersion();
                                }

                                // The whole reply string, not just the version, is passed back
                                // when the server version is higher.
                                if(serverVersion > softwareVersion) {
                                    updateAvailable = dataString;
                                }

                                ProgressHelper.logInfo((code.equals(soundBoosterUpdateUrlKey) ? "Sound Booster": "Sound Module") + " firmware check result: server firmware: " + serverVersion +" current firmware: " + softwareVersion);
                            }

                            if(callback != null) {
                                callback.onVersionChecked(updateAvailable);
                            }

                        } else if(code.equals(carListUpdateUrlKey)) {
                            // The HEAD reply is not examined here; the decision comes from
                            // comparing the car list with the booster's car-data version.
                            loadLatestCarList(new DictionaryCallback() {
                                @Override
                                public void onDictionaryLoaded(HashMap<String, ArrayList> newDictionary) {
                                    // When no run has set carIdentifier yet, the booster's current
                                    // car names are used and kept in the field.
                                    if (carIdentifier == null) {
                                        carIdentifier = new ArrayList<>(BoosterManager.getCarNames());
                                    }
                                    if (callback != null) {
                                        callback.onVersionChecked(checkSoftwareVersion(carIdentifier, newDictionary));
                                    }
                                }
                            });
                        } else {
                            AppDelegate.showErrorDialog(1012);
                            if(callback != null) {
                                callback.onVersionChecked(null);
                            }
                        }

                    }
                });
            }
        });
    }

    /**
     * Finds the CSV row for the car and compares its version columns with the booster's car-data
     * version; fewer than four car names or a missing row gives null.
     */
    private String checkSoftwareVersion(ArrayList<String> carIdentifier, HashMap<String, ArrayList> newDictionary){

        if(carIdentifier.size() < 4) {
            return null;
        }

        String carString = lookupCarEntry(carIdentifier, newDictionary);

        String updateAvailable = null;
        if(carString == null) {
            // if we have no data
            return null;
        }

        // fill data per row
        final String[] data = carString.split(",", -1);
        // Rows with fewer than two fields are rejected here; the version and file columns below
        // need at least seven fields.
        if(data.length < 2) {
            ProgressHelper.logInfo("Error. car name does not exist");
            return null;
        }

        // check for version
        String majorMinorCSVVersion = data[4] + "." + data[5];

        // Columns 4 and 5 form major and minor, so fields "3" and "2" give 3.2.
        float latestCSVVersion = Float.parseFloat(majorMinorCSVVersion);
        float currentSoftwareVersion = BoosterManager.getCarDataVersion();
        // compare
        if(latestCSVVersion > currentSoftwareVersion) {
            // Column 6 is returned as the update result, so callers get that column's text rather
            // than a flag.
            updateAvailable = data[6];
        }

        ProgressHelper.logInfo("Software check result: latest software: " + latestCSVVersion +" current software: " + currentSoftwareVersion + " result: " + updateAvailable);

        return updateAvailable;
    }

    /**
     * Looks up the car's row key under "<brand key> <names>", for example "Car Brands A B C D" for
     * names A, B, C, D, then returns the row stored under that key. The size check shows error
     * 1002 and advances the flash to the next item.
     */
    private String lookupCarEntry(ArrayList<String> carIdentifier, HashMap<String, ArrayList> newDictionary) {
        if(this.carIdentifier.size() < 4) {
            AppDelegate.showErrorDialog(1002);
            advanceToNextItem();
            return null;
        }



        String carNamesString = TextUtils.join(" ", carIdentifier);
        ArrayList locationArray = newDictionary.get(getBrandKey() + " " + carNamesString);

        String carData = null;

        // The stored value is a list, so String.valueOf yields its bracketed text form;
        // checkSoftwareVersion splits that text by comma.
        if(locationArray != null) {
            // return the complete string of the car
            carData = String.valueOf(newDictionary.get("" + locationArray.get(0)));
        }

        return carData;
    }

    // Car List Dictionary

    private HashMap<String, ArrayList> loadDictionary(PreferenceStorage.MapCallback listener) {
        // Delegates to PreferenceStorage; getCarListRequestBytes and prepareDownloads pass null
        // and use the return value, while loadLatestCarList uses the callback.
        return PreferenceStorage.loadHashMap("", listener);
    }

    /**
     * Delivers a car dictionary, preferring the saved one. With no saved brand list a GET is
     * parsed directly; otherwise a HEAD checks the server's last-modified time and a second GET
     * follows only when the saved list is older.
     */
    void loadLatestCarList(final DictionaryCallback callback) {
        loadDictionary(new PreferenceStorage.MapCallback() {
            @Override
            public void onMapLoaded(final HashMap<String, ArrayList> savedDictionary) {
                // only the header is requested when a car list was saved before
                final String method = savedDictionary == null || savedDictionary.get(getBrandKey()) == null ? "GET" : "HEAD";
                downloadUrl(carListUpdateUrlKey, new UrlCallback() {
                    @Override
                    public void onUrlReady(final String url) {
                        DownloadTask task = new DownloadTask(url, method);
                        task.execute(new DownloadTask.DownloadListener() {
                            @Override
                            public void onStart(HttpURLConnection connection, int tag) {
                            }

                            @Override
                            public void onProgress(HttpURLConnection connection, byte[] data, int tag) {
                            }

                            @Override
                            public void onFinish(HttpURLConnection connection, byte[] data, int tag) {
                                ProgressHelper.logInfo("loadLatestCarListWithCompletion didComplete");
                                // The saved list wins when it exists and its save time is later
                                // than the server's last-modified time.
                                if(savedDictionary != null && savedDictionary.get(getBrandKey()) != null && isCarListUpToDate(connection, savedDictionary)) {
                                    callback.onDictionaryLoaded(savedDictionary);
                                    return;
                                }
                                // A GET already carries the body, so it is parsed without a second
                                // request.
                                if(method.equals("GET")) {
                                    callback.onDictionaryLoaded(parseCarList(data));
                                    return;
                                }
                                // saved list is outdated, download the complete list
                                DownloadTask getTask = new DownloadTask(url, "GET");
                                // Reached only after a HEAD showed the saved list is stale; the
                                // fresh body replaces it via parseCarList, which also saves it.
                                getTask.execute(new DownloadTask.DownloadListener() {
                                    @Override
                                    public void onStart(HttpURLConnection connection, int tag) {
                                    }

                                    @Override
                                    public void onProgress(HttpURLConnection connection, byte[] data, int tag) {
                                    }

                                    @Override
                                    public void onFinish(HttpURLConnection getConnection, byte[] listData, int getTag) {
                                        callback.onDictionaryLoaded(parseCarList(listData));
                                    }
                                });
                            }
                        });
                    }
                });
            }
        });
    }

    /**
     * Appends value to the list under key, creating the list on first use; duplicates are kept.
     */
    private void addToDictionary(HashMap<String, ArrayList> dictionary, String key, String value) {
        ArrayList list = dictionary.get(key);
        if(list == null) {
            list = new ArrayList<>();
        }
        list.add(value);
        dictionary.put(key, list);
    }

    /**
     * Parses the car CSV into a lookup map, saves it and returns it. Short rows build a brand,
     * model, type and engine tree plus a row key per engine; long rows are stored whole under
     * their second field. A "lastModified" entry records the parse time for isCarListUpToDate.
     */
    private HashMap<String, ArrayList> parseCarList(byte[] data) {
        HashMap<String, ArrayList> dictionary = new HashMap<>();
        // Line breaks are removed and rows are split on the app's marker word, so each row must
        // start with it; the element before the first marker is skipped by starting at index 1.
        String[] rows = new String(data).replaceAll("[\n\r]", "").split("Maxhaust");
        // Every row is expected to have at least six fields; a shorter one throws
        // ArrayIndexOutOfBoundsException.
        for(int i = 1; i <= rows.length - 1; i++) {
            String[] columns = rows[i].split(",", -1);
            // Rows with fewer than seven fields are hierarchy rows; rows with seven or more are
            // full car data rows.
            if(columns.length < 7) {
                // car hierarchy row
                String brand = columns[1];
                // Column 0 is the text between the row marker and the first comma and is not
                // stored.
                String model = columns[2];
                String type = columns[3];
                String engine = columns[4];
                String rowKey = columns[5];
                // Each level is added to its parent only the first time: the child's own key is
                // created right after, so a repeated brand A with model X only adds a new type or
                // engine further down.
                if(dictionary.get(brand) == null) {
                    addToDictionary(dictionary, "Car Brands", brand);
                }
                if(dictionary.get(brand + " " + model) == null) {
                    addToDictionary(dictionary, brand, model);
                }
                if(dictionary.get(brand + " " + model + " " + type) == null) {
                    addToDictionary(dictionary, brand + " " + model, type);
                }
                if(dictionary.get(brand + " " + model + " " + type + " " + engine) == null) {
                    addToDictionary(dictionary, brand + " " + model + " " + type, engine);
                }
                addToDictionary(dictionary, "Car Brands " + brand + " " + model + " " + type + " " + engine, rowKey);
            } else {
                // complete car data row
                addToDictionary(dictionary, columns[1], rows[i]);
            }
        }
        // The parse time, not the server's time, is stored; isCarListUpToDate compares it against
        // the server header.
        addToDictionary(dictionary, "lastModified", String.valueOf(Calendar.getInstance().getTimeInMillis()));
        // The whole map, including the timestamp, is persisted so later runs can use HEAD.
        PreferenceStorage.saveHashMap(dictionary, "");
        ProgressHelper.logInfo("new dictionary saved");
        return dictionary;
    }

    // Compare Date

    private boolean isCarListUpToDate(URLConnection connection, HashMap<String, ArrayList> dictionary) {

        // getLastModified returns 0 when the server sends no Last-Modified header, which forces a
        // fresh download.
        long lastModified = connection.getLastModified();

        if(lastModified == 0) return false;

        // get document date from the dictionary
        boolean isUpToDate = false;
        ArrayList arrayList = dictionary.get("lastModified");
        if(arrayList == null || arrayList.size() == 0) {
            ProgressHelper.logInfo("list wasn't saved.");
            return isUpToDate;
        }

        // The first stored entry is the millisecond time written by parseCarList.
        long dictionaryLastModified = Long.valueOf((String) arrayList.get(0));
        String serverListDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(lastModified));
        String dictionaryDate = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(dictionaryLastModified);

        // Strictly later counts as up to date; equal times trigger a download.
        isUpToDate = dictionaryLastModified > lastModified;

        ProgressHelper.logInfo("isCarListUpToDate result: server list:" + serverListDate + " saved list: " + dictionaryDate + " result: " + isUpToDate);

        return isUpToDate;
    }






    //  Flashing Processes

    private void startUpdateItem(int index) {

        // Car data uses a different target address than all other items.
        flashAddress = updateArray.get(index).equals(carListUpdateUrlKey) ? 134311936 : 134217728;
        // Resetting the offset and starting at step 1 prepares the handshake or packet stream for
        // this item.
        sentOffset = 0;
        flashStep = 1;
        updateState = UpdateState.updateStateRunning;

        progressView.animateRowState(updateState, index, null);

        // Sound module firmware starts with a 4-byte little-endian size packet; the device's
        // replies then drive handleFlashPacket.
        if(updateArray.get(index).equals(soundModuleUpdateUrlKey)) {
            byte[] data = BoosterUtils.toLittleEndianBytes(firmwareData.get(currentIndex).size(), 4);
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypFlash, BoosterManager.Opcode.sendOpcodeWrite, data);
        }
        else if(isSoundFile(updateArray.get(index))) {
            // Sound files send size (4 bytes), a zero byte and the sound type in one write packet.
            try {
                // sound file size
                ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
                outputStream.write(BoosterUtils.toLittleEndianBytes(firmwareData.get(currentIndex).size(), 4));
                outputStream.write(0);
                // sound type
                outputStream.write(getSoundType(updateArray.get(index)));

                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypFlash, BoosterManager.Opcode.sendOpcodeWrite, outputStream.toByteArray());

            }catch (Exception e) {
                ProgressHelper.logInfo("dataa error " + e);
            }
        } else{
            // Other items start the handshake with a single-byte packet, then send the step-1
            // request after 200 ms unless a reply has already moved flashStep on.
            BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(0xfa, 1), BoosterBleManager.BleVersion.bleVersionSingle);

            // new Handler() binds to the calling thread's Looper, so this method must run on a
            // thread that has one.
            new Handler().postDelayed(
                    new Runnable() {
                        public void run() {
                            if(flashStep == 1) {
                                BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(0x7f01, 2), BoosterBleManager.BleVersion.bleVersionPacket);
                            }
                        }
                    },
                    200);
        }
    }

    /**
     * Clears all run state, including sound survey state, and dismisses the update screen when it
     * is the current fragment. progressView is nulled only after the dismiss animation; otherwise
     * it stays set.
     */
    void resetState() {

        // Flashing
        isNewHardware = false;
        // Downloads
        updateArray = null;
        firmwareData = null;
        totalBytes = 0;
        transferredBytes = 0;
        downloadedCount = 0;

        // Update Step
        currentIndex = 0;
        sentOffset = 0;
        flashStep = 0;
        flashAddress = 0;

        // Receive Buffer
        receiveBuffer = null;

        // App State
        updateState = UpdateState.updateStateInit;

        // Sound Selection
        soundSlotNames = null;
        selectingSounds = false;
        stepCount = 0;

        // Dismiss
        if(!(AppDelegate.getCurrentFragment() instanceof UpdateFragment)  || progressView == null) {
            // When the update screen is not on top, progressView is left as it was.
            return;
        }

        // progressView is nulled only once the dismiss callback runs.
        progressView.dismiss(new Runnable() {
            @Override
            public void run() {
                if(progressView != null) {
                    progressView = null;
                }
            }
        });
    }

    /**
     * Shows an error dialog on the UI thread; tapping OK runs resetState, so the run is discarded
     * only after the user confirms.
     */
    private void showFlashAbortDialog() {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper
                        (AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                alert.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.alert_title_error))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.alert_msg_flash_abort))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                resetState();
                            }
                        });
                AppDelegate.showDialog(alert);
            }
        });
    }

    /**
     * Builds the car-data payload: car names joined with "%" followed by the first value stored
     * under the car's row key, which is the complete CSV row saved by parseCarList. For names A,
     * B, C, D and row text R the bytes are "A%B%C%DR". Errors show a dialog and return null.
     */
    private byte[] getCarListRequestBytes() {
        int errorCode;
        // Fewer than four car names cannot form a lookup key and gives error 1002.
        if(carIdentifier.size() < 4) {
            errorCode = 1002;
        } else {
            String carNamesString = TextUtils.join(" ", carIdentifier);
            HashMap<String, ArrayList> newDictionary = loadDictionary(null);
            ArrayList locationArray = newDictionary.get(getBrandKey() + " " + carNamesString);
            // A car missing from the dictionary returns null without a dialog and without skipping
            // the item.
            if(locationArray == null || locationArray.size() < 1) {
                return null;
            }
            ArrayList valueArray = newDictionary.get("" + locationArray.get(0));
            String fileName = null;
            if (valueArray != null) {
                fileName = String.valueOf(valueArray.get(0));
            }
            ProgressHelper.logInfo("" + fileName);

            if (fileName == null || fileName.length() < 1) {
                errorCode = 1003;
            } else {
                // do we have a valid fileName at this point?
                carNamesString = TextUtils.join("%", carIdentifier);
                // The row text is appended directly after the last name, without a separator.
                carNamesString += fileName;
                // return the string as CSV with package name conventions ("%" instead of blank space)
                return carNamesString.getBytes();
            }
        }
        // 1002 covers too few names and 1003 covers an empty stored value.
        AppDelegate.showErrorDialog(errorCode);
        // Skipping to the next item starts flashing it, which must not begin while the downloads
        // are prepared.
        if(updateState != UpdateState.updateStateDownloading) {
            advanceToNextItem();
        }
        return null;
    }

    /**
     * Ignored while flashStep is non-zero; otherwise dismisses the screen, then either returns to
     * the previous screen after a completed run or shows a pending dialog, and resets state last.
     */
    void finishUpdate() {
        if(isFlashing()) {
            return;
        }
        progressView.dismiss(new Runnable() {
            @Override
            public void run() {
                if(progressView != null) {
                    progressView = null;
                }

                // resetState runs inside the dismiss callback, so updateState is read here before
                // it is cleared.
                if(updateState == UpdateState.updateStateDone) {
                    returnToPrevious();
                } else if(AppDelegate.getPendingDialogBuilder() != null) {
                    AppDelegate.showDialog(AppDelegate.getPendingDialogBuilder());
                }

                resetState();
            }
        });
    }

    /**
     * From the car list the app pops to its root before showing any pending dialog; elsewhere the
     * pending dialog is shown where the user is.
     */
    private void returnToPrevious() {

        if(AppDelegate.getCurrentFragment() instanceof CarListFragment) {
            // switch to root
            AppDelegate.popToRootFragment();
            if(AppDelegate.getPendingDialogBuilder() != null) {
                AppDelegate.showDialog(AppDelegate.getPendingDialogBuilder());
            }
        }
        else if(AppDelegate.getPendingDialogBuilder() != null) {
            AppDelegate.showDialog(AppDelegate.getPendingDialogBuilder());
        }
    }

    /**
     * flashStep is set to 1 when an item starts and set back to 0 after the last item or in
     * resetState.
     */
    boolean isFlashing() {
        return flashStep != 0;
    }


    // Handle sound selection

    void handleSoundSelection(byte[] data) {

        // A reply's first byte is the profile it describes; with no data the profile starts at 0
        // and is decided below.
        byte currentProfile  = 0;

        if(data != null && data.length != 0) {
            currentProfile = data[0];
        }

        // The first call starts the survey: it needs the progress HUD showing, so without it the
        // HUD is shown and the call repeats after 500 ms. It sends a changing-method packet with
        // the profile count, then records the pending profile's sound slot when that profile is 1.
        if(!selectingSounds)
        {
            if(!ProgressHelper.isProgressShowing()) {
                ProgressHelper.showProgressStatus(getResources().getString(R.string.HUDPrepareStatus));
                new Handler().postDelayed(new Runnable() {
                    public void run() {
                        handleSoundSelection(null);
                    }
                }, 500);
                return;
            }
            // Setting the flag before any packet is sent makes later replies take the else branch.
            selectingSounds = true;
            stepCount = 0;
            soundSlotNames = new HashMap<>();

            // The profile count is sent as one byte, so counts above 255 do not fit.
            int profileCount = ProfileStore.getProfilesOrder().size();
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypChangingMethod, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(profileCount, 1));

            try {
                // Fixed 500 ms waits block the calling thread to give the device time to apply the
                // packet.
                Thread.sleep(500);
            } catch (Exception e) {
                ProgressHelper.logInfo("sleep error " + e.toString());
            }

            // pending profile is profile 1
            if(ProfileStore.getPendingProfile() == 1) {

                // Byte 23 of the profile values holds the sound slot for profile 1; the name is
                // recorded only when the slot is a known sound index.
                byte soundSlot = ProfileStore.getProfileValues()[23];
                // Saving sound slot and name (first element)
                if(EcuSoundConfig.getSoundIndexes().contains((int)soundSlot)) {
                    int index = EcuSoundConfig.getSoundIndexes().indexOf((int)soundSlot);
                    String name = EcuSoundConfig.getSoundTitles().get(index);
                    soundSlotNames.put(1, name);
                }
                currentProfile = 1;
            } else {
                currentProfile = 0;
            }
        }
        else {
            // Later calls take the slot from the last byte of the reply; null data leaves slot 0.
            byte soundSlot  = 0;
            if(data != null) {
                soundSlot = data[data.length -1];
            }
            // saving sound slot and name
            if(EcuSoundConfig.getSoundIndexes().contains((int)soundSlot)) {
                int index = EcuSoundConfig.getSoundIndexes().indexOf((int)soundSlot);
                String name = EcuSoundConfig.getSoundTitles().get(index);
                soundSlotNames.put((int)currentProfile, name);
            }
        }

        // The next profile is requested one by one; for example with three profiles the survey
        // records 1, 2 and 3 and ends when the reply for profile 3 arrives.
        int nextProfile = currentProfile + 1;

        // Once the last profile is reached the changing method is restored, the HUD is dismissed
        // and the recorded sounds become download items.
        if(currentProfile == ProfileStore.getProfilesOrder().size()) {
            // Selection finished
            selectingSounds = false;
            // After the survey the pending profile is the one requested below, but only when no
            // profile change is in progress.
            nextProfile = ProfileStore.getPendingProfile();
            // Reset
            int changingMethod = ProfileStore.getChangingMethod();
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypChangingMethod, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(changingMethod, 1));
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
                ProgressHelper.logInfo("sleep error " + e.toString());
            }

            ProgressHelper.dismissProgress();

            // Check Download
            for(int i = 0; i < soundSlotNames.values().size(); i++) {
                // add sound url into array if not exists
                String url = getSoundUrl((new ArrayList<>(soundSlotNames.values())).get(i));
                // Profiles sharing a sound produce the same URL, and the contains check keeps only
                // one entry.
                if(!updateArray.contains(url)) {
                    try {
                        AsyncTask<String, Void, Boolean> urlExistenceChecker = new UrlExistenceChecker();

                        // Each new sound URL is checked with a blocking HEAD request and added
                        // only when the server answers 200.
                        boolean result = urlExistenceChecker.execute(url).get();
                        if(result) {
                            updateArray.add(url);
                        }
                    }catch (Exception e) {
                        ProgressHelper.logInfo("downloadWithURL Exception: " + e);
                        AppDelegate.showErrorDialog(1005);
                    }
                }
            }

            ProgressHelper.logInfo(soundSlotNames.toString());
            ProgressHelper.logInfo("new update array " + updateArray);

            // Titles are rebuilt because the list now includes sound URLs; stepCount was reset
            // when the survey began, so sounds are numbered from 1.
            ArrayList<String> titleList = new ArrayList<String>();

            for(int i = 0; i < updateArray.size(); i++){
                titleList.add(getUpdateTitle(updateArray.get(i)));
            }

            progressView = UpdateFragment.newInstance(titleList, getConfirmMessage(updateArray));
            AppDelegate.switchFragment(progressView, AppDelegate.AnimationType.animationTypeUpDown, true, null);

        }

        // During the survey the next profile is always requested; afterwards only when no profile
        // change is in progress.
        if(!ProfileStore.isChangingProfile() || selectingSounds) {
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypProfileData, BoosterManager.Opcode.sendOpcodeWrite, BoosterUtils.toLittleEndianBytes(nextProfile, 1));

            try {
                Thread.sleep(500);
            } catch (Exception e) {
                ProgressHelper.logInfo("sleep error " + e.toString());
            }
        }
    }

    boolean isSelectingSounds() {
        return selectingSounds;
    }

    // Corrupted Booster Updates

    boolean hasSavedUpdate() {

        // The saved map is read from the app's private file once and cached; a missing or
        // unreadable file leaves an empty map and returns false.
        if(savedUpdates == null) {
            try (FileInputStream fis = AppDelegate.getAppContext().openFileInput("corruptedBoosters");
                 ObjectInputStream is = new ObjectInputStream(fis)) {
                savedUpdates = (HashMap) is.readObject();
            } catch(Exception e) {
                ProgressHelper.logInfo("loadHashMap Error " + e.toString());
            }
            if(savedUpdates == null) {
                savedUpdates = new HashMap<>();
                return false;
            }
        }

        // A saved entry exists only for the car name the booster currently reports.
        return savedUpdates.keySet().contains(BoosterManager.getCurrentCarName());
    }

    /**
     * Offers to resume a saved run for the current car. Items that shouldSkipUpdate judges already
     * done are dropped first; if none remain, the saved entry is cleared instead of asking.
     */
    void resumeSavedUpdate() {

        if(savedUpdates == null) return;

        HashMap currentMap = savedUpdates.get(BoosterManager.getCurrentCarName());

        if(currentMap == null) {
            return;
        }

        // The list obtained here is the object stored in savedUpdates, so removeAll below also
        // changes the cached entry.
        ArrayList<String> updateArray = (ArrayList<String>)currentMap.get("updateArray");

        if(updateArray == null) {
            // Item doesn't exist in map
            return;
        }

        // Remove completed update items
        ArrayList<String> removeArray = new ArrayList<>();
        for (String string : updateArray) {
            if(shouldSkipUpdate(string)) {
                removeArray.add(string);
            }
        }
        updateArray.removeAll(removeArray);
        // With nothing left, the Done state removes and persists the car's entry.
        if(updateArray.size() == 0) {
            setUpdateState(UpdateState.updateStateDone);
            return;
        }


        // Present UI to let user choose

        ArrayList<String> carNames = (ArrayList<String>) currentMap.get("");

        // The dialog restarts the run with the remaining items and the stored car names.
        showResumeDialog(updateArray, carNames);

    }

    /**
     * Mirrors run progress into savedUpdates for the current car name and persists the whole map.
     * It relies on hasSavedUpdate having created savedUpdates.
     */
    private void setUpdateState(UpdateState state) {

        HashMap stateMap = savedUpdates.get(BoosterManager.getCurrentCarName());

        // Init writes a full snapshot, Running drops the first item, Done removes the car's entry,
        // and other states change nothing before saving.
        switch (state) {
            case updateStateInit: {
                stateMap = new HashMap();
                stateMap.put("", carIdentifier);
                stateMap.put("updateArray", new ArrayList<>(updateArray));
                savedUpdates.put(BoosterManager.getCurrentCarName(), stateMap);
                break;
            }


            case updateStateRunning: {
                ArrayList updateArray = (ArrayList<String>) stateMap.get("updateArray");
                // Items finish in list order, so after each completed item the first saved entry
                // is the one just flashed; Running needs an entry written by Init first.
                updateArray.remove(0);
                stateMap.put("updateArray", updateArray);
                savedUpdates.put(BoosterManager.getCurrentCarName(), stateMap);
                break;
            }

            case updateStateDone: {
                savedUpdates.remove(BoosterManager.getCurrentCarName());
                break;
            }

            default:
                break;
        }


        // Every call, including the no-op default, rewrites the whole map.
        PreferenceStorage.saveHashMap(savedUpdates, "corruptedBoosters");
    }

    /**
     * An item counts as done when its version reading is non-zero again, or, for a sound file,
     * when its base name is already in the module's sound titles.
     */
    private boolean shouldSkipUpdate(String updateUrlKey) {

        if(updateUrlKey.equals(soundBoosterResetUpdateUrlKey) && BoosterManager.getFirmwareVersion() != 0.0f) {
            return true;
        } else if(updateUrlKey.equals(soundBoosterUpdateUrlKey) && BoosterManager.getFirmwareVersion() != 0.0f) {
            // Skip if firmware update done
            return true;
        } else if(updateUrlKey.equals(soundModuleUpdateUrlKey) && EcuSoundConfig.getSoftwareVersion() != 0) {
            // Skip if sound module updated
            return true;
        } else if(updateUrlKey.equals(carListUpdateUrlKey) && BoosterManager.getCarDataVersion() != 0.0f) {
            // Skip if car list updated
            return true;
        } else if(isSoundFile(updateUrlKey)) {
            // The base name of the URL is compared with the titles, so a sound already on the
            // module is skipped.
            ArrayList<String> soundTitles = EcuSoundConfig.getSoundTitles();
            String compareValue = getFileBaseName(updateUrlKey);
            return soundTitles.contains(compareValue);
        }
        return false;
    }

    /**
     * Cancel clears the saved entry; OK calls startUpdate with the remaining items and stored car
     * names.
     */
    private void showResumeDialog(final ArrayList<String> updateArray, final ArrayList<String> carIdentifier) {

        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                AlertDialog.Builder alert = new AlertDialog.Builder(new ContextThemeWrapper
                        (AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                alert.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.status_udpate))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.updatePending_resume))
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Dropping the entry here means the resume offer does not appear
                                // again for this car.
                                setUpdateState(UpdateState.updateStateDone);
                            }
                        })
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                startUpdate(updateArray, carIdentifier);

                            }
                        });
                AppDelegate.showDialog(alert);
            }
        });
    }

    // Handle Booster responses

    void handleBootloaderResponse(byte[] data) {

        // Sound module firmware and sound files use the packet protocol in handleFlashPacket; all
        // other items go through the numbered steps below.
        if(updateArray.get(currentIndex).equals(soundModuleUpdateUrlKey) || isSoundFile(updateArray.get(currentIndex))) {
            handleFlashPacket(data);
            return;
        }

        // With null data the response stays 0, so the current step resends its request; recursive
        // calls with null use this to issue the next step's request.
        byte response = 0x0;

        if(data != null) {
            response = data[0];
            ProgressHelper.logInfo("Update Flash Data: " + BoosterUtils.toHexString(data));
        }

        byte[] message = null;

        // Each case sends its request whenever the reply byte is not 0x79, and on 0x79 increments
        // flashStep and recurses with null so the next case sends its own request. Cases that
        // break share the single send at the end; cases that return send their own packets.
        switch(flashStep) {

            case 1: {
                if(response != 0x79) {
                    int command = 0x007F01;
                    message = BoosterUtils.toLittleEndianBytes(command, 2);
                }else {
                    // success with busy indicator message
                    flashStep++;
                    handleBootloaderResponse(null);
                    return;
                }
                break;
            }


            case 2:
            {
                if(response != 0x79) {
                    int command = 16581122;
                    message = BoosterUtils.toLittleEndianBytes(command, 3);
                } else {
                    // Only a five-byte reply counts as success here; any other length returns
                    // without sending anything.
                    if(data.length == 5) {

                        boolean wasNewHardware = isNewHardware;

                        // get HW information
                        isNewHardware = data[3] == 0x21;

                        // Different HW
                        if(!wasNewHardware && isNewHardware) {
                            // Different HW: restart the flash steps and download the files again

                            flashStep = 1;
                            // A switch from old to new hardware restarts at step 1 and downloads
                            // everything again, since the files differ per hardware type.
                            downloadedCount = 0;

                            // The list is re-sorted before downloading again so its order matches
                            // the rules in sortUpdateOrder.
                            updateArray = new ArrayList<>(sortUpdateOrder(updateArray));

                            prepareDownloads();

                            return;
                        }

                        // success
                        flashStep++;
                        handleBootloaderResponse(null);
                    }
                    return;
                }
                break;
            }


            case 3: {
                if(response != 0x79) {
                    // For one ECU type the step-3 request is resent after 8000 ms instead of at
                    // once; the Handler is created inside runOnUiThread so it posts to the main
                    // thread.
                    if(EcuSoundConfig.getCurrentEcu().equals(EcuSoundConfig.ecuMaseratiN)) {
                        // wait for 8 secs;
                        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                            @Override
                            public void run() {

                                new Handler().postDelayed(new Runnable() {
                                    public void run() {
                                        BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(isNewHardware ? 12272642 : 12337922, 3), BoosterBleManager.BleVersion.bleVersionPacket);
                                    }
                                }, 8000);
                            }
                        });

                        return;
                    }
                    // The step-3 request differs by hardware type.
                    message = BoosterUtils.toLittleEndianBytes(isNewHardware ? 12272642 : 12337922, 3);
                } else {
                    // success
                    flashStep++;
                    handleBootloaderResponse(null);
                    return;
                }
                break;
            }


            case 4:
            {
                if(response != 0x79) {
                    // Step 4 depends on the item: reset, firmware and car data each send their own
                    // request, and any other key sends nothing.
                    if(updateArray.get(currentIndex).equals(soundBoosterResetUpdateUrlKey)) {
                        BoosterBleManager.sendBlePacket(isNewHardware ? BoosterUtils.toLittleEndianBytes(16776963, 4) : BoosterUtils.toLittleEndianBytes(65282, 3), BoosterBleManager.BleVersion.bleVersionPacket);
                        return;
                    }
                    if(updateArray.get(currentIndex).equals(soundBoosterUpdateUrlKey)) {
                        if(isNewHardware) {
                            ByteBuffer buffer = ByteBuffer.allocate(256);
                            buffer.put(new byte[]{});
                            BoosterBleManager.sendBlePacket(Arrays.copyOf(buffer.array(), buffer.position()), BoosterBleManager.BleVersion.bleVersionPacket);
                            return;
                        }
                        // Old-hardware firmware frame: 34, 31, bytes 0 to 31, then a checksum
                        // starting at 31 and XORed with each byte. XOR of 0 to 31 is 0, so the
                        // final checksum byte is 31.
                        ByteBuffer buffer = ByteBuffer.allocate(256);
                        buffer.put((byte) 34);
                        int checksum = 31;
                        buffer.put((byte) 31);
                        for(int i = 0; i < 32; i++) {
                            checksum ^= i;
                            buffer.put((byte) i);
                        }
                        buffer.put((byte) checksum);
                        BoosterBleManager.sendBlePacket(Arrays.copyOf(buffer.array(), buffer.position()), BoosterBleManager.BleVersion.bleVersionPacket);
                        return;
                    }
                    // On new hardware the car data target address is changed here, before step 6
                    // sends it.
                    if(updateArray.get(currentIndex).equals(carListUpdateUrlKey)) {
                        if(isNewHardware) {
                            flashAddress = 134479872;
                            ByteBuffer buffer = ByteBuffer.allocate(256);
                            buffer.put(new byte[]{});
                            BoosterBleManager.sendBlePacket(Arrays.copyOf(buffer.array(), buffer.position()), BoosterBleManager.BleVersion.bleVersionPacket);
                            return;
                        }
                        // Seven values are sent when the target car names match the booster's
                        // current ones, eight otherwise. With count 8 the frame is 10, 7, bytes 46
                        // to 53, then checksum 7 (7 XOR 0); with count 7 it is 9, 6, bytes 46 to
                        // 52, then 51.
                        int count = 8;
                        if(carIdentifier.equals(BoosterManager.getCarNames())) {
                            count = 7;
                        }
                        ByteBuffer buffer = ByteBuffer.allocate(count + 3);
                        buffer.put((byte) (count + 2));
                        int checksum = count - 1;
                        buffer.put((byte) checksum);
                        for(int i = 46; i < 46 + count; i++) {
                            checksum ^= i;
                            buffer.put((byte) i);
                        }
                        buffer.put((byte) checksum);
                        BoosterBleManager.sendBlePacket(Arrays.copyOf(buffer.array(), buffer.position()), BoosterBleManager.BleVersion.bleVersionPacket);
                        return;
                    }
                    return;
                }else {
                    // success
                    flashStep++;
                    handleBootloaderResponse(null);
                    return;
                }
            }


            case 5:
            {
                // Step 5 sends a fixed request; it is repeated before every 256-byte block.
                if(response != 0x79) {
                    message = BoosterUtils.toLittleEndianBytes(13512962, 3);
                }else {
                    // success
                    flashStep++;
                    handleBootloaderResponse(null);
                    return;
                }
                break;
            }


            // Step 6 sends 0x05, the four address bytes most significant first, and an XOR of all
            // four; for little-endian bytes a0 a1 a2 a3 the frame is 5, a3, a2, a1, a0,
            // a0^a1^a2^a3.
            case 6: {
                if(response != 0x79) {
                    ByteBuffer buffer = ByteBuffer.allocate(256);
                    buffer.put((byte)0x05);
                    byte[] addressArray = BoosterUtils.toLittleEndianBytes(flashAddress, 4);
                    // Starting from byte 0 and skipping it in the loop still gives the XOR of all
                    // four bytes.
                    byte crc = addressArray[0]; // start computing the checksum
                    for (int i = 3; i >= 0; --i) {
                        buffer.put(addressArray[i]);
                        if (i > 0)
                            crc ^= addressArray[i];
                    }
                    buffer.put(crc);
                    message = Arrays.copyOf(buffer.array(), buffer.position());
                }else {
                    // success
                    flashStep++;
                    handleBootloaderResponse(null);
                    return;
                }
                break;
            }


            case 7: {
                if(response != 0x79) {
                    // write up to 16 chunks of 16 bytes, framed by length and checksum
                    int checksum = 255;
                    // A block holds at most 256 bytes; a full block uses 255 as first byte and 16
                    // chunks of 16.
                    int remaining = firmwareData.get(currentIndex).size() - sentOffset;
                    int chunkSize = 16;
                    int chunkCount;
                    // For a short final block the first byte is the remaining size minus one and
                    // the chunk count is rounded up; for example 40 remaining bytes give 39 and
                    // three chunks of 16, 16 and 8.
                    if(remaining < 256) {
                        checksum = firmwareData.get(currentIndex).size() - sentOffset - 1;
                        chunkCount = (firmwareData.get(currentIndex).size() - sentOffset) / 16;
                        if((firmwareData.get(currentIndex).size() - sentOffset) % 16 != 0) {
                            chunkCount++;
                        }
                    } else {
                        chunkCount = 16;
                    }
                    // The first byte sent is the length-minus-one value, which also seeds the
                    // checksum.
                    BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(checksum, 1), BoosterBleManager.BleVersion.bleVersionPacket);
                    for(int i = 0; i < chunkCount; i++) {
                        // Only the final chunk shrinks, to whatever is left of the payload.
                        if(chunkSize >= firmwareData.get(currentIndex).size() - sentOffset) {
                            chunkSize = firmwareData.get(currentIndex).size() - sentOffset;
                        }
                        byte[] chunk = Arrays.copyOfRange(firmwareData.get(currentIndex).toByteArray(), sentOffset, sentOffset + chunkSize);
                        // Both the item offset and the run-wide flashed total advance for each
                        // chunk.
                        sentOffset += chunkSize;
                        transferredBytes += chunkSize;
                        ByteBuffer buffer = ByteBuffer.allocate(chunk.length + 1);
                        buffer.put((byte) chunkSize);
                        buffer.put(chunk);
                        BoosterBleManager.sendBlePacket(Arrays.copyOf(buffer.array(), buffer.position()), BoosterBleManager.BleVersion.bleVersionPacket);
                        // Row detail shows this item's percentage and the bar shows progress over
                        // all items.
                        float progress = (float) sentOffset / firmwareData.get(currentIndex).size();
                        progressView.setRowDetail(String.format(Locale.getDefault(), "", progress * 100) + "%", currentIndex);
                        progressView.updateProgress((float) transferredBytes / totalBytes);
                        for(int j = 0; j < chunkSize; j++) {
                            checksum ^= chunk[j];
                        }
                    }
                    // The closing byte is the seed XORed with every data byte; the per-chunk
                    // length bytes are not included.
                    BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(checksum, 1), BoosterBleManager.BleVersion.bleVersionPacket);
                    // A full block moves the address by 16 × 16 = 256, which the next pass through
                    // step 6 sends.
                    flashAddress += chunkSize * chunkCount;
                    return;
                }else {
                    // success
                    if(sentOffset < firmwareData.get(currentIndex).size()) {
                        // success - go back steps, write another chunk
                        flashStep = 5;
                        // Going back to step 5 and recursing with null resends the step-5 request,
                        // so every block repeats steps 5, 6 and 7.
                        handleBootloaderResponse(null);

                        ProgressHelper.logInfo("Sent data: "+ sentOffset +" out of: " + firmwareData.get(currentIndex).size() );
                    } else {
                        // continue with the next item
                        advanceToNextItem();
                    }
                    return;
                }
            }

            default: {
                return;
            }
        }

        // Reached only by cases that break, each of which has set message.
        BoosterBleManager.sendBlePacket(message, BoosterBleManager.BleVersion.bleVersionPacket);
    }

    /**
     * Assembles device packets for sound uploads in receiveBuffer until a whole packet is present,
     * then acts on its type and opcode. Write replies report progress or the finished sound list;
     * ACKs choose the next slice to send; NACK aborts; READ ends the item.
     */
    private void handleFlashPacket(byte[] data) {

        // The buffer is created on first use and reused across packets; clear() empties it after
        // each handled packet.
        if(receiveBuffer == null) {
            receiveBuffer = ByteBuffer.allocate(BoosterManager.maxBufferSize);
        }

        // Partial data stays in the buffer between calls, so one packet may arrive in several
        // calls.
        receiveBuffer.put(data);

        // Bytes 1 and 2 are the little-endian payload length; for example 0x03, 0x00 gives 3, and
        // the packet is complete once 3 + 5 header bytes have arrived.
        int payloadLength = BoosterUtils.unsignedByte(receiveBuffer.get(2)) << 8 | BoosterUtils.unsignedByte(receiveBuffer.get(1));

        // check if the packet is complete
        if(receiveBuffer.position() < payloadLength + 5) {
            return;
        }

        ProgressHelper.logInfo("received Flash Packet: " + BoosterUtils.toHexString(Arrays.copyOf(receiveBuffer.array(), payloadLength + 5)));

        BoosterManager.PacketHeader packet = new BoosterManager.PacketHeader();
        packet.firstByte = BoosterUtils.unsignedByte(receiveBuffer.get(0));
        packet.lengthLow = BoosterUtils.unsignedByte(receiveBuffer.get(1));
        packet.lengthHigh = BoosterUtils.unsignedByte(receiveBuffer.get(2));
        // The type byte is one-based and the opcode byte is a zero-based ordinal; values outside
        // the enums throw ArrayIndexOutOfBoundsException.
        packet.type = BoosterManager.PacketType.values()[receiveBuffer.get(3) - 1];
        packet.opcode = BoosterManager.Opcode.values()[receiveBuffer.get(4)];


        // Init packets are only acknowledged by clearing the buffer.
        if(packet.type == BoosterManager.PacketType.sendPacketTypInit) {

            receiveBuffer.clear();
            // we started, no need to do anything here

        } else if((packet.type == BoosterManager.PacketType.sendPacketTypFlash) && (packet.opcode == BoosterManager.Opcode.sendOpcodeWrite)) {

            // check if 2 bytes or one
            if(payloadLength == 1) {
                // not finished, return percentage
                int bytePercent = BoosterUtils.unsignedByte(receiveBuffer.get(5));
                // clear() resets position and limit only, so the byte already read stays valid.
                receiveBuffer.clear();

                // The one-byte progress is scaled from 0–255 to percent; 128 gives about 50.2%.
                float percentage = (float)bytePercent / 255.0f * 100;

                progressView.setRowDetail(String.format(Locale.getDefault(), "", percentage) + "%", currentIndex);

            } else {
                // finished, read the array of sound lengths here
                EcuSoundConfig.loadSoundsList(Arrays.copyOfRange(receiveBuffer.array(), 5, receiveBuffer.position()));
                receiveBuffer.clear();
                AppDelegate.broadcastAction("soundModuleSoundsListUpdated");

                // The sound list is loaded before sendSoundSlotMap, which needs the new sound's
                // title in it.
                sendSoundSlotMap();

                ProgressHelper.logInfo("flash time in booster: " + ((System.currentTimeMillis() / 1000) - startTime));

                // continue with the next item
                advanceToNextItem();
            }

        } else {
            // The length is saved before clear(); absolute reads below still see the received
            // bytes because clear() does not erase the array.
            int receivedLength = receiveBuffer.position();
            receiveBuffer.clear();

            if(packet.opcode == BoosterManager.Opcode.sendOpcodeNack) {
                // abort flashing and inform the user
                showFlashAbortDialog();
            } else if(packet.opcode == BoosterManager.Opcode.sendOpcodeRead) {
                ProgressHelper.logInfo("flash time in booster: " + ((System.currentTimeMillis() / 1000) - startTime));
                // continue with the next item
                advanceToNextItem();
            }else if (packet.opcode == BoosterManager.Opcode.sendOpcodeAck) {
                //ACK
                int packetNumber = BoosterUtils.unsignedByte(receiveBuffer.get(5));

                // A one-byte payload is the packet number itself; a two-byte payload is
                // little-endian in bytes 5 and 6.
                if(payloadLength > 1) {
                    packetNumber = BoosterUtils.unsignedByte(receiveBuffer.get(6)) << 8;
                    packetNumber |= BoosterUtils.unsignedByte(receiveBuffer.get(5));
                }

                ProgressHelper.logInfo("packet number: "+packetNumber);
                // send the correct next packet

                int packetSize = 260;
                // Sound module firmware is sent in 261-byte slices and sound files in 260-byte
                // slices.
                if(updateArray.get(currentIndex).equals(soundModuleUpdateUrlKey)) {
                    packetSize = 261;
                }
                // The device's number picks the slice, so a repeated number resends the same data;
                // for example packet 3 of a sound file starts at 3 × 260 = 780.
                sentOffset = packetSize * packetNumber;

                if(sentOffset < firmwareData.get(currentIndex).size()) {
                    // The first slice starts the timer used by the duration logs.
                    if(sentOffset == 0) {
                        startTime = (System.currentTimeMillis() / 1000);
                    }
                    // The final slice carries only what remains; an ACK pointing past the end
                    // sends nothing.
                    int size = Math.min(firmwareData.get(currentIndex).size() - sentOffset, packetSize);
                    byte[] subData = Arrays.copyOfRange(firmwareData.get(currentIndex).toByteArray(), sentOffset, sentOffset + size);
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypFlash, BoosterManager.Opcode.sendOpcodeWrite, subData);

                    sentOffset += size;

                    transferredBytes += size;
                    float progress = (float)sentOffset / (float)firmwareData.get(currentIndex).size();
                    progressView.setRowDetail(String.format(Locale.getDefault(), "", progress * 100) + "%", currentIndex);
                    progressView.updateProgress((float)transferredBytes / (float)totalBytes);

                    ProgressHelper.logInfo("sent data "+ sentOffset +""+firmwareData.get(currentIndex).size());

                    if(firmwareData.get(currentIndex).size() == sentOffset) {
                        ProgressHelper.logInfo("time to send was: " + ((System.currentTimeMillis() / 1000) - startTime ));
                    }
                }
            }
            else {
                if (packet.type == BoosterManager.PacketType.sendPacketTypECU) {
                    // An ECU packet updates the ECU config from its payload; every unmatched
                    // packet is also logged as an error.
                    EcuSoundConfig.setEcu(Arrays.copyOfRange(receiveBuffer.array(), 5, receivedLength), payloadLength);
                }
                ProgressHelper.logInfo("errrror");
            }

        }
    }


    /**
     * Returns the last path segment without ".bin"; for a URL from getSoundUrl("abc") this gives
     * "abc" again.
     */
    private String getFileBaseName(String url) {

        ArrayList<String> pathComponents = new ArrayList<String>(Arrays.asList(url.split("/")));
        return pathComponents.get(pathComponents.size() - 1).replace(".bin","");
    }


    /**
     * Starts all downloads for updateArray at once; completions may arrive in any order, and
     * checkAllDownloaded fires once every item is counted and the byte totals match.
     */
    void prepareDownloads() {
        firmwareData = new ArrayList<>();
        totalBytes = 0;
        transferredBytes = 0;
        downloadedCount = 0;
        updateState = UpdateState.updateStateDownloading;

        ProgressHelper.logInfo("updateArray is " + updateArray);

        for(int i = 0; i < updateArray.size(); i++) {

            // A placeholder is added first so each download can write to firmwareData at its own
            // index, passed to DownloadTask as the tag.
            firmwareData.add(new ByteArrayOutputStream());
            final String key = updateArray.get(i);

            // check if dictionary exists
            if(key.equals(carListUpdateUrlKey)) {

                // The car list needs no download when a saved dictionary exists; without one it
                // falls through to a normal download of the car-data address.
                HashMap<String, ArrayList> newDictionary = loadDictionary(null);

                if (newDictionary != null) {

                    // A null payload, from a car-data lookup failure, still counts as downloaded
                    // with an empty stream.
                    byte[] data = getCarListRequestBytes();

                    if(data != null && data.length != 0) {
                        // the only package which is not url is the updateUrlCarList package
                        ByteArrayOutputStream dataStream = new ByteArrayOutputStream(data.length);
                        dataStream.write(data, 0, data.length);
                        firmwareData.set(i, dataStream);

                        // Adding the length to both totals keeps transferredBytes equal to
                        // totalBytes for this item.
                        totalBytes += data.length;
                        transferredBytes += data.length;
                    }

                    progressView.animateRowState(UpdateState.updateStateDownloaded, i, null);

                    downloadedCount++;
                    checkAllDownloaded();

                    continue;
                }
            }

            // A final copy of the loop index for the listener.
            final int index = i;

            downloadUrl(key, new UrlCallback() {
                @Override
                public void onUrlReady(final String url) {

                // The index tag lets the shared listener route each callback to its own stream.
                DownloadTask task = new DownloadTask(url, "GET", index);

                task.execute(new DownloadTask.DownloadListener() {

                    @Override
                    public void onStart(HttpURLConnection connection, int tag) {
                        try {
                            // A non-200 response or a failure reading it shows an error and leaves
                            // the item uncounted, so the start button never arms.
                            if(connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                                AppDelegate.showErrorDialog(1008);
                                ProgressHelper.logInfo("HttpURLConnection ERROR");
                                return;
                            }
                        } catch (Exception e) {
                            ProgressHelper.logInfo("doInBackground Exception: " + connection.getURL().toString() + " " + e);
                            AppDelegate.showErrorDialog(1005);
                            return;
                        }

                        firmwareData.set(tag, new ByteArrayOutputStream());
                        // The expected size is added only when the response starts;
                        // getContentLength returns -1 when the size is unknown, which then fails
                        // the size check on finish.
                        totalBytes += connection.getContentLength();

                        if(progressView != null) {
                            progressView.animateRowState(UpdateState.updateStateDownloading, tag, null);
                        }
                    }

                    @Override
                    public void onProgress(HttpURLConnection connection, byte[] data, int tag) {
                        // Each chunk is appended to this item's stream and counted toward the
                        // download total.
                        firmwareData.get(tag).write(data, 0, data.length);
                        transferredBytes += data.length;
                    }

                    @Override
                    public void onFinish(HttpURLConnection connection, byte[] data, int tag) {
                        // Check if download successful
                        if(firmwareData.get(tag).size() != connection.getContentLength()) {
                            // A size mismatch shows error 1007 and leaves downloadedCount
                            // unchanged, so the run cannot start.
                            AppDelegate.showErrorDialog(1007);
                            return;
                        }
                        // Calculation if all downloads are finished
                        progressView.animateRowState(UpdateState.updateStateDownloaded, tag, null);
                        // Counting happens only after the size check passes.
                        downloadedCount++;
                        ProgressHelper.logInfo("Download file did Complete " + connection.getURL().toString() + " size: " + connection.getContentLength());
                        checkAllDownloaded();
                    }
                });
                }
            });
        }
    }

    /**
     * Marks the current row done, drops it from the saved run, optionally resets the booster, and
     * starts the next item. On the last item it marks the run done and clears flashStep and the
     * saved entry, then returns without advancing.
     */
    private void advanceToNextItem() {

        progressView.animateRowState(UpdateState.updateStateDone, currentIndex, null);
        // Removes the first saved item, which is the one just finished.
        setUpdateState(UpdateState.updateStateRunning);

        ProgressHelper.logInfo("NEXT ONE with Reset "+shouldResetAfterItem());

        // flashStep is cleared so isFlashing turns false and finishUpdate can proceed.
        if(currentIndex == updateArray.size() - 1) {

            ProgressHelper.logInfo("FLASH FINISHED");
            updateState = UpdateState.updateStateDone;
            flashStep = 0;
            progressView.changeStartButtonState(UpdateState.updateStateDone, null);
            setUpdateState(UpdateState.updateStateDone);

        }

        // The reset command is followed by a blocking 500 ms pause before the next item starts.
        if(shouldResetAfterItem()) {
            BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(0xfb, 1), BoosterBleManager.BleVersion.bleVersionSingle);
            try {
                Thread.sleep(500);
            }
            catch (Exception e) {
                ProgressHelper.logInfo("sleep error " + e.toString());
            }
        }


        if(currentIndex == updateArray.size() - 1) {
            return;
        } else {
            currentIndex++;
            startUpdateItem(currentIndex);
        }
    }

    /**
     * Decides whether the booster is reset after the current item.
     */
    private boolean shouldResetAfterItem() {

        // The last item resets unless the whole run is one sound file, so a single sound upload
        // leaves the booster running.
        if(updateArray.size() != 0 && currentIndex == updateArray.size() - 1) {
            // the last item resets unless it is the only one and a sound file
            return updateArray.size() != 1 || !isSoundFile(updateArray.get(0));
        }

        // reset after each update
        if(updateArray.get(currentIndex).equals(carListUpdateUrlKey)) {
            return true;
        } else if(updateArray.get(currentIndex).equals(soundBoosterUpdateUrlKey) || updateArray.get(currentIndex).equals(soundBoosterResetUpdateUrlKey)) {
            // no reset when the car data follows
            if(updateArray.contains(carListUpdateUrlKey)) {
                // When car data is also in the list, booster firmware or reset items skip the
                // reset because the car data flash follows.
                return false;
            }
            return true;
        } else if(isSoundFile(updateArray.get(currentIndex))) {
            // by flash sound, dont reset
            return false;
        } else if(updateArray.get(currentIndex).equals(soundModuleUpdateUrlKey)) {

            return true;
        } else {
            // An unrecognised entry shows error 1001 and still resets.
            AppDelegate.showErrorDialog(1001);
            return true;
        }
    }

    /**
     * Proceeds only when all bytes have arrived and every item is counted; for example with three
     * items and two finished the count is 2 and nothing happens.
     */
    private void checkAllDownloaded() {
        if ((transferredBytes != totalBytes) || (downloadedCount != updateArray.size())) {
            return;
        }
        updateState = UpdateState.updateStateDownloaded;
        // The start button runs the flash; downloading and flashing are separate user-visible
        // phases.
        progressView.changeStartButtonState(UpdateState.updateStateRunning, new Runnable() {
            @Override
            public void run() {
                // The byte counter is reused for flashing progress, so it starts again at zero.
                transferredBytes = 0;
                startUpdateItem(0);
                // The saved snapshot is written after item 0 starts, so it lists every item until
                // the first one finishes.
                setUpdateState(UpdateState.updateStateInit);
            }
        });
    }


    // Profile Manager Messages

    String getSoundUrl(String fileName) {
        // Sound files live in a folder named after the sound, for example "abc" maps to
        // "<base>/abc/abc.bin".
        return getBaseUrl() + "/" + fileName + "/" + fileName + ".bin";
    }


    // Helpers

    private int getSoundType(String url) {
        // For the sounds folder the type is byte 44 of the downloaded file, so the file must
        // already be in firmwareData; the DSG folder uses a fixed 0x04 and anything else logs an
        // error and returns 0.
        if(url.contains("soundmodule/sounds")) {
            return firmwareData.get(currentIndex).toByteArray()[44];
        } else if (url.contains("soundmodule/DSG")) {
            return 0x04;
        }
        ProgressHelper.logInfo("SOUND TYPE ERROR");
        return 0x00;
    }

    /**
     * Sound items are recognised only by these folder names in their URL.
     */
    private boolean isSoundFile(String url) {
        if(url.contains("soundmodule/sounds")) {
            return true;
        } else if (url.contains("soundmodule/DSG")) {
            return true;
        }
        return false;
    }

    /**
     * Developer mode level 2 points sound URLs at the test folder.
     */
    String getBaseUrl() {

        if(PreferencesHelper.checkDeveloperMode() == 2) {
            return "https://sm.updates.example/app/" + AppDelegate.getAppName() + "/soundmodule/sounds/test";
        }

        return "https://sm.updates.example/app/" + AppDelegate.getAppName() + "/soundmodule/sounds";
    }


    /**
     * Top-level dictionary key holding all brands; parseCarList writes the same literal, so both
     * must stay equal.
     */
    String getBrandKey() {
        return "Car Brands";
    }


    boolean isSoundSelectionNeeded() {

            // Skip Sound Selection in these cases:
            // * sound module update not needed
            // * sound module software version == 0
            // * sound module software version at or above the threshold
            // * no profiles available

            if (updateArray == null || !updateArray.contains(soundModuleUpdateUrlKey)) {
                return false;
            }
            if (EcuSoundConfig.getSoftwareVersion() == 0) {
                return false;
            }

            if (EcuSoundConfig.getSoftwareVersion() >= EcuSoundConfig.versionThresholdHigh) {
                return false;
            }
            // Otherwise the survey is needed only when at least one profile exists.
            return ProfileStore.getProfilesOrder().size() != 0;
    }

    /**
     * Run with execute().get(), which blocks the caller until the HEAD request finishes.
     */
    public static class UrlExistenceChecker extends AsyncTask<String, Void, Boolean> {
        protected Boolean doInBackground(String... urls) {
            return checkUrlExists(urls);
        }

        protected Boolean checkUrlExists(String... urlString) {
            URL url;
            try {
                url = new URL(urlString[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                ProgressHelper.logInfo("UrlExistence " + connection.getURL().toString());
                connection.connect();
                // Only HTTP 200 counts as existing; redirects or other codes give false, and
                // IOExceptions are logged and give false.
                return connection.getResponseCode() == HttpURLConnection.HTTP_OK;
            } catch (IOException e) {
                e.printStackTrace();
                ProgressHelper.logInfo("doInBackground Exception: " + e);
                return false;
            }
        }
    }

    /**
     * Returns the size reported by a HEAD request: 0 when the request fails and -1 when the server
     * sends no length.
     */
    public static class DownloadSizeTask extends AsyncTask<String, Void, Integer> {
        protected Integer doInBackground(String... urls) {
            return fetchDownloadSize(urls);
        }

        protected Integer fetchDownloadSize(String... urlString) {
            int result = 0;
            URL url;
            try {
                url = new URL(urlString[0]);
                HttpURLConnection connection = (HttpURLConnection)url.openConnection();
                connection.setRequestMethod("HEAD");
                connection.setUseCaches(false);
                connection.setDefaultUseCaches(false);
                ProgressHelper.logInfo("DownloadSize " + connection.getURL().toString());
                connection.connect();
                result = connection.getContentLength();
                connection.disconnect();
            } catch (IOException e) {
                e.printStackTrace();
                ProgressHelper.logInfo("doInBackground Exception: " + e);
                AppDelegate.showErrorDialog(1005);
            }
            return result;
        }
    }

    /**
     * Tells the module which slots play the sound just uploaded. Without a survey it selects the
     * sound directly and sets the profile limit; after a survey it sends one slot and sound-ID
     * pair for each profile that had this sound.
     */
    private void sendSoundSlotMap(){

        // get current Item from ArrayList
        String soundTitle = getFileBaseName(updateArray.get(currentIndex));

        // get id of the sound
        int soundTitleIndex = EcuSoundConfig.getSoundTitles().indexOf(soundTitle);
        // The sound's base name must be among the titles loaded just before; indexOf returns -1
        // otherwise and the get call throws.
        int soundTitleID = EcuSoundConfig.getSoundIndexes().get(soundTitleIndex);

        if(soundSlotNames == null) {
            int inputSlot = 0;
            int inputSound = soundTitleID;
            int inputType = 0x17;
            int soundSlot = inputSlot << 24;
            int soundNumber = inputSound << 8;
            int soundType = inputType;
            // With slot 0 and type 0x17 the value is sound ID shifted left by 8 plus 0x17; for
            // example sound 5 gives 0x0517.
            int soundValue = soundSlot | soundNumber | soundType;
            // select the uploaded sound
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypKnobControl, BoosterManager.Opcode.sendOpcodeWrite, BoosterUtils.toLittleEndianBytes(soundValue, 2));
            ProfileStore.setProfileLimit(soundTitleID);

            return;
        }

        ArrayList<Integer> profileArray = new ArrayList<>();
        for (Map.Entry<Integer, String> pair : soundSlotNames.entrySet()) {
            if(pair.getValue().equals(soundTitle)) {
                profileArray.add(pair.getKey());
            }
        }

        // prepare data [{Slot1}{sound1},{Slot2}{sound1}...]
        ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

        // For example profiles 1 and 3 that had sound 5 give the bytes 1, 5, 3, 5; each write
        // keeps only the low byte.
        for(int i = 0; i < profileArray.size(); i++) {
            outputStream.write(profileArray.get(i));
            outputStream.write(soundTitleID);
        }

        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypSoundModuleSound, BoosterManager.Opcode.sendOpcodeWrite, outputStream.toByteArray());
        try {
            // A 1000 ms blocking pause follows the packet; the next item starts when this method
            // returns.
            Thread.sleep(1000);
        } catch (Exception e) {
            ProgressHelper.logInfo("sleep error " + e.toString());
        }
    }
}
