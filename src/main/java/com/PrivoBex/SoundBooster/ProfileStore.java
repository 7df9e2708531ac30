/*
 * Keeps the booster's state in static memory: an 8-byte global settings block, a 24-byte profile
 * block with a backup copy, the selected, active and pending profile numbers, a gas pedal value,
 * and lazily loaded lists of profile titles, changing methods and profile order. Setters take raw
 * byte blocks, and the layout they expect depends on BoosterManager's protocol version. Getters
 * read single bytes back as signed ints. The lists load from PreferenceStorage on first read and
 * fall back to built-in defaults when nothing is stored. They are written back only when a setter
 * is called with store set.
 */
package com.PrivoBex.SoundBooster;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * Every member is static, so all callers share one copy of this state.
 */
public final class ProfileStore {

    //region Variables
    private static boolean initialized = false;

    //0 - switch
    //1 - CH mode
    //2 - volume setting
    //3 - starter profile
    //4 - Changing method
    //5 - Kickdown Profile
    //6 - KickdownTimer
    private static byte[] globalValues = new byte[8];

    /**
     * Profile block layout: bytes 0 to 7 hold volume, and setProfileVolume fills all eight of
     * them. In the 1.0 layout, bytes 8 to 10 hold idle, dynamic and starter. Byte 23 holds the
     * profile limit.
     */
    private static byte[] profileValues = new byte[24];
    /**
     * Copy of the profile block; outside protocol 1.0, setProfileValues refreshes it so it starts
     * equal to the values just received.
     */
    private static byte[] profileBackup = new byte[24];
    private static int selectedProfile = 0;
    private static int activeProfile = 0;
    private static int pendingProfile = 0;
    /**
     * These list caches stay null until their first getter call, and are then kept until a setter
     * replaces them.
     */
    private static ArrayList<String> profileTitles;
    private static ArrayList<String> changingMethods;
    private static ArrayList<String> shortChangingMethods;
    private static ArrayList<Integer> profilesOrder;
    private static int gasPedalInfo = 0;
    //endregion

    static void reset()
    {
        // The cached title, method and order lists are not cleared here, so they keep their
        // contents across a reset.
        initialized = false;
        selectedProfile = 0;
        activeProfile = 0;
        pendingProfile = 0;
        Arrays.fill(profileValues, (byte) 0);
        Arrays.fill(globalValues, (byte) 0);
        Arrays.fill(profileBackup, (byte) 0);
        gasPedalInfo = 0;
    }

    //region Getter
    static boolean isMainSwitchOn()
    {
        return globalValues[0] != 0;
    }

    static int getChMode()
    {
        // Bytes are signed, so a stored 0xC8 comes back as -56 here and in the other byte getters.
        return globalValues[1];
    }

    static int getVolumeSetting()
    {
        return globalValues[2];
    }

    static int getStarterProfile()
    {
        return globalValues[3];
    }

    static int getChangingMethod()
    {
        return globalValues[4];
    }

    static int getKickdownProfile()
    {
        return globalValues[5];
    }

    static int getKickdownTimer()
    {
        return globalValues[6];
    }

    static int getProfileLimit()
    {
        // Byte 23 of the profile block; the sounds list writes the chosen sound number here when a
        // row is clicked.
        return profileValues[23];
    }

    static int getSelectedProfile() {
        return selectedProfile;
    }

    static int getActiveProfile() {
        return activeProfile;
    }

    static int getPendingProfile() {
        return pendingProfile;
    }

    static ArrayList<String> getProfileTitles(){

        if(profileTitles == null) {
            // Loads the stored list once. An empty result installs three default titles instead,
            // and these are not saved until setProfileTitles is called with store.
            profileTitles = new ArrayList<>(PreferenceStorage.loadStringList("titles"));

            if(profileTitles.size() < 1){
                profileTitles = new ArrayList<>();
                profileTitles.add("Pro. 1");
                profileTitles.add("Pro. 2");
                profileTitles.add("Pro. 3");
            }
        }

        return profileTitles;
    }

    static ArrayList<String> getChangingMethods(){
        if(changingMethods == null) {
            changingMethods = new ArrayList<>(PreferenceStorage.loadStringList("changingMethodsList"));

            if(changingMethods.size() < 1){
                changingMethods = new ArrayList<>();
                changingMethods.add("Car Profiles");
                changingMethods.add("ESP Button");
                changingMethods.add("E/S/M Button");
                changingMethods.add("Reset Cruise Control 2x");
                // The last default entry is a localized string read through the current activity's
                // resources.
                changingMethods.add(AppDelegate.getCurrentActivity().getResources().getString(R.string.changingProfiles_not_from_the_car));
            }
        }

        return changingMethods;
    }

    static ArrayList<Integer> getProfilesOrder(){
        if(profilesOrder == null) {
            ArrayList<String> storedOrder = new ArrayList<>(PreferenceStorage.loadStringList("profilesOrder"));

            // Stored entries are text, so they are parsed back to integers before use.
            profilesOrder = new ArrayList<>(BoosterUtils.parseIntegerList(storedOrder));

            if(profilesOrder.size() < 1){
                profilesOrder = new ArrayList<>();
                profilesOrder.add(1);
                profilesOrder.add(2);
                profilesOrder.add(3);
            }
        }

        return profilesOrder;
    }

    static byte[] getProfileData() {
        // Returns the live array, not a copy. Writes by the caller change the stored block until a
        // non-1.0 setProfileValues call replaces the array.
        return profileValues;
    }

    static boolean isChangingProfile()
    {
        // True only when the byte at index 4 is nonzero and equals the selected profile number: 2
        // and 2 gives true, while 0 and 0 gives false.
        return globalValues[4] != 0 && globalValues[4] == selectedProfile;
    }

    static boolean isInitialized()
    {
        return initialized;
    }

    static byte[] getProfileValues() {
        return profileValues;
    }

    static byte[] getProfileBackup() {
        return profileBackup;
    }

    static int getGasPedalInfo() {
        return gasPedalInfo;
    }

    //endregion

    //region Setter

    static void setMainSwitch(boolean mainSwitch)
    {
        globalValues[0] = (byte) (mainSwitch ? 1: 0);
    }

    static void setChMode(int mode)
    {
        // The (byte) cast keeps only the low 8 bits, so 300 is stored as 44; the other int setters
        // behave the same way.
        globalValues[1] = (byte) mode;
    }

    static void setVolumeSetting(boolean volumeSetting)
    {
        globalValues[2] = (byte) (volumeSetting ? 1: 0);
    }

    static void setStarterProfile(int profile)
    {
        globalValues[3] = (byte) profile;
    }

    static void setKickdownProfile(int profile)
    {
        globalValues[5] = (byte) profile;
    }

    static void setKickdownTimer(int time)
    {
        globalValues[6] = (byte) time;
    }

    static void setChangingMethod(int method){
        globalValues[4] = (byte) method;
    }

    static void setProfileVolume(int volume)
    {
        // Writes the same volume into bytes 0 to 7 and leaves the rest of the block untouched.
        Arrays.fill(profileValues, 0, 8, (byte) volume);
    }

    static void setProfileLimit(int limit)
    {
        profileValues[23] = (byte) limit;
    }

    static void setSelectedProfile(int profile) {
        selectedProfile = profile;
    }

    static void setActiveProfile(int profile) {
        activeProfile = profile;
    }

    static void setPendingProfile(int profile) {
        pendingProfile = profile;
    }

    static void setProfileTitles(ArrayList<String> names, boolean store)
    {
        // Copies the list so later edits to names do not change the cache. The saved copy and the
        // log still use the caller's list.
        profileTitles = new ArrayList<>(names);
        if(store)
            PreferenceStorage.saveStringList(names, "titles");
        ProgressHelper.logInfo("profiles titles: "+names);
    }

    static void setChangingMethods(ArrayList<String> names, boolean store)
    {
        changingMethods = new ArrayList<>(names);
        if(store)
            PreferenceStorage.saveStringList(names, "changingMethodsList");
        ProgressHelper.logInfo("ChangingMethodsList: "+names);
    }

    static void setShortChangingMethods(ArrayList<String> names, boolean store)
    {
        shortChangingMethods = new ArrayList<>(names);
        if(store)
            PreferenceStorage.saveStringList(names, "shortChangingMethodsList");
        ProgressHelper.logInfo("shortChangingMethodsList: "+names);
    }

    static void setProfilesOrder(ArrayList<Integer> order, boolean store)
    {
        profilesOrder = new ArrayList<>(order);
        if(store)
            PreferenceStorage.saveStringList(order, "profilesOrder");
        ProgressHelper.logInfo("profiles order: "+order);
    }

    static void setProfileValues(byte[] values) {

        String logString;

        // This is an exact float comparison, so only a version of exactly 1.0 takes the four-byte
        // layout path.
        if(BoosterManager.getProtocolVersion() == 1.0f) {
            // Fills the array in place, so arrays handed out earlier see the new values. In this
            // path, values must hold at least four bytes.
            Arrays.fill(profileValues, 0, 24, (byte) 0); //clear all values

            // The single volume byte is copied into both byte 0 and byte 1.
            profileValues[0] = values[0];
            profileValues[1] = values[0];

            profileValues[8] = values[1];
            profileValues[9] = values[2];
            profileValues[10] = values[3];

            logString = "profile values = (" +
                    "\nvolume: " + profileValues[0] +
                    "\nidle: " + profileValues[8] +
                    "\ndynamic: " + profileValues[9] +
                    "\nstarter: " + profileValues[10];
        }else {
            // Replaces the array: a shorter input is padded with zeros up to 24 bytes and a longer
            // one is cut to 24. Arrays returned earlier keep their old contents.
            profileValues = Arrays.copyOf(values, 24);
            // The backup is taken from the new values, so both blocks start out equal.
            profileBackup = Arrays.copyOf(profileValues, 24);

            EcuSoundConfig.getSoundIndex(true);
            logString = "profile values = " + BoosterUtils.toHexString(values);
        }

        ProgressHelper.logInfo(logString);
    }

    static void setProfileBackup(byte[] values) {

        if(BoosterManager.getProtocolVersion() == 1.0f) {
            profileBackup = new byte[24]; // a new block: values may be the old backup itself

            profileBackup[0] = values[0];
            profileBackup[1] = values[0];

            profileBackup[8] = values[1];
            profileBackup[9] = values[2];
            profileBackup[10] = values[3];
        }else {
            profileBackup = Arrays.copyOf(values, 24);
            return;
        }

        profileBackup = Arrays.copyOf(profileValues, 24);

        String logString = "profile values = (" +
                "\nvolume: " + profileValues[0] +
                "\nidle: " + profileValues[8] +
                "\ndynamic: " + profileValues[9] +
                "\nstarter: " + profileValues[10];

        ProgressHelper.logInfo(logString);
    }

    static void setInitialized(boolean init)
    {
        initialized = init;
    }

    static void saveLastActiveProfiles(){
        // Saves the active profile number as text while isChangingProfile() holds; otherwise it
        // saves the literal string activeProfiles. Either way it uses the key lastActiveProfiles.
        PreferenceStorage.saveString(isChangingProfile() ? String.valueOf(activeProfile) : "activeProfiles", "lastActiveProfiles");
    }

    static void setGasPedalInfo(int info) {
        gasPedalInfo = info;
        ProgressHelper.logInfo("gas pedal info : " + gasPedalInfo);
    }

    static void setGlobalValues(byte[] values){
        // copyOf pads to 8 bytes with zeros, so a 5-byte input leaves the kickdown profile and
        // kickdown timer at 0.
        globalValues = Arrays.copyOf(values, 8);

        ProgressHelper.logInfo("Global values = (\n" +
                "main switch " + BoosterUtils.formatHexByte(globalValues[0]) +
                "\nCH mode: " + BoosterUtils.formatHexByte(globalValues[1]) +
                "\nvolume setting: " + BoosterUtils.formatHexByte(globalValues[2]) +
                "\nstarter profile: " + BoosterUtils.formatHexByte(globalValues[3]) +
                "\nChanging method: " + BoosterUtils.formatHexByte(globalValues[4]) +
                "\nKickdown Profile: " + BoosterUtils.formatHexByte(globalValues[5]) +
                "\nKickdownTimer: " + BoosterUtils.formatHexByte(globalValues[6]));
    }
    //endregion

}
