/*
 * Manages a single booster session over BLE. Outgoing commands are framed with a five-byte header
 * and split into short length-prefixed chunks. Incoming chunks are reassembled in a shared receive
 * buffer and decoded by packet type and opcode. The decoded data goes into ProfileStore,
 * EcuSoundConfig and UI broadcasts and dialogs. All state is static and shared by every caller.
 * When protocolVersion equals 1, both directions are handed to BoosterProtocol, and none of the
 * framing or dispatch here runs.
 */
package com.PrivoBex.SoundBooster;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.ContextThemeWrapper;

import com.maxhaust.maxhaust.maxhaust.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * Connection, version and car data live in static fields, so there is exactly one booster session
 * per process; reset() clears the version and car data between sessions but leaves
 * connectionState, bannedCars and pendingCarList untouched.
 */
public final class BoosterManager {

    /**
     * Set from outside; handlePairingResponse appends it to the pending list and cancelPairing
     * adds it to bannedCars.
     */
    private static String currentCarName;

    /**
     * Compared with exactly 1 to choose BoosterProtocol; any other value, including the default 0,
     * selects the framing and parsing in this class.
     */
    private static float protocolVersion;
    private static float firmwareVersion;
    private static float hardwareVersion;
    /**
     * Zero means the booster holds no car data: checkConnection keeps retrying while it is zero
     * and the 0xBF marker picks the empty-booster path. It is filled from the 0xB1 block, or
     * forced to 0.1 by checkFirmwareVersion.
     */
    private static float carDataVersion;

    /**
     * May be null; every listener call in the pairing, diagnosis and raw-data paths checks for
     * null first, except the branch guarded by isSimulated, which never runs.
     */
    private static PacketListener listener;
    /**
     * Replaced with a new list rather than mutated, so a list returned earlier by getCarNames
     * keeps its old contents after an update.
     */
    private static ArrayList<String> carNames = new ArrayList<>();
    private static ArrayList<String> bannedCars = new ArrayList<>();
    /**
     * Set from the pairing response; cancelPairing reads its first entry and then sets it to null.
     */
    private static ArrayList<String> pendingCarList = new ArrayList<>();

    interface PacketListener {
        void onPacket(byte[] data);
        void onNack();
        void onDiagRead();
        void onInitRequest();
    }

    /**
     * Capacity of receiveBuffer and of the scratch block in unpackInitData; a frame whose declared
     * length plus the 5 header bytes exceeds it is dropped.
     */
    static int maxBufferSize = 4096;
    /**
     * Collects BLE chunks until a whole frame is present; position() is the number of buffered
     * bytes and index 0 is the start byte of the frame being assembled.
     */
    private static ByteBuffer receiveBuffer = ByteBuffer.allocate(maxBufferSize);

    /**
     * Decoded five-byte frame header: start byte, payload length as low and high bytes, type and
     * opcode.
     */
    static class PacketHeader
    {
        int firstByte;
        int lengthLow;
        int lengthHigh;
        PacketType type;
        Opcode opcode;
    }

    /**
     * The wire type byte is this ordinal plus one, in both sendPacket and dispatchPacket, so the
     * order of the constants fixes the protocol values; for example sendPacketTypInit (ordinal 1)
     * travels as 2, and a received type byte of 0 is rejected.
     */
    enum PacketType
    {
        sendPacketTypFlash,                 //0
        sendPacketTypInit,                  //1
        sendPacketTypPairing,               //2
        sendPacketTypProfileTitles,         //3
        sendPacketTypKnobControl,           //4
        sendPacketTypSettings,              //5
        sendPacketTypSettingSwitch,         //6
        sendPacketTypProfileData,           //7
        sendPacketTypSwitch,                //8
        sendPacketTypChangingMethod,        //9
        sendPacketTypActiveProfiles,        //10
        sendPacketTypStarterProfile,        //11
        sendPacketTypCityHighwayMode,       //12
        sendPacketTypVolumeSetting,         //13
        sendPacketTypDemoMode,              //14
        sendPacketTypBtV1,                  //15
        sendPacketTypECU,                   //16
        sendPacketTypDiag,                  //17
        sendPacketTypAlert,                 //18
        sendPacketTypFunctionUnlock,        //19
        sendPacketTypResend,                //20
        sendPacketTypKickdownProfile,       //21
        sendPacketTypDiagInfo,              //22
        sendPacketTypSoundModuleSound       //23
    }

    /**
     * The ordinal is sent unchanged as the opcode byte (0 to 3); a received opcode of 4 or more
     * makes dispatchPacket drop the frame.
     */
    enum Opcode
    {
        sendOpcodeRead,
        sendOpcodeWrite,
        sendOpcodeAck,
        sendOpcodeNack
    }

    /**
     * Every change except to the connected state is logged and broadcast by setConnectionState.
     */
    enum ConnectionState
    {
        boosterConnectionStateReady,
        boosterConnectionStateConneced,
        boosterConnectionStatePaired,
        boosterConnectionStateEmptyBooster,
        boosterConnectionStatePasscodePending,
        boosterConnectionStateBannedBooster
    }

    /**
     * Null until setConnectionState is first called.
     */
    private static ConnectionState connectionState;

    /**
     * While the diagnose process screen is showing, processIncoming passes raw chunks to the
     * listener instead of parsing them, and checkConnection stops retrying.
     */
    static boolean isInSpecialScreen() {
        return (AppDelegate.getCurrentFragment() instanceof DiagnoseProcessFragment);
    }

    /**
     * Used to avoid reopening the PIN entry screen, and to route a pairing NACK to the listener,
     * while that screen is already shown.
     */
    static boolean isOnPairingScreen() {
        return (AppDelegate.getCurrentFragment() instanceof PinCodeEnterFragment);
    }

    static float getProtocolVersion() {
        return protocolVersion;
    }

    static float getHardwareVersion() {
        return hardwareVersion;
    }

    static ArrayList<String> getCarNames() {
        return carNames;
    }

    /**
     * Reads the list stored under the "offlineCar" key; saveOfflineCars writes to the same key.
     */
    static ArrayList<String> getOfflineCars() {
        return PreferenceStorage.loadStringList("offlineCar");
    }

    static float getFirmwareVersion() {
        return firmwareVersion;
    }

    static void setCurrentCarName(String name) {
        currentCarName = name;
    }

    static String getCurrentCarName() {
        return currentCarName;
    }

    static float getCarDataVersion() {
        return carDataVersion;
    }

    /**
     * Always returns a copy. The live car list is used only when it has exactly four entries; for
     * example, with three received names the stored offline list is returned instead.
     */
    static ArrayList<String> getCarNamesOrOffline() {
        ArrayList<String> arrayList = new ArrayList<>(carNames);
        if (arrayList.size() != 4) {
            arrayList = new ArrayList<>(getOfflineCars());
        }
        return arrayList;
    }

    /**
     * Only stores and logs the flag; nothing in this class reads it except isDiagnosisBanned.
     */
    static void setDiagnosisBanned(boolean val) {
        ProgressHelper.logInfo("setDiagnosisFunctionBanned" + val);
        diagnosisBanned = val;
    }

    /**
     * Called with null from the 0xBF marker once a booster with car data is paired.
     */
    static void saveOfflineCars(ArrayList<String> arrayList) {
        PreferenceStorage.saveStringList(arrayList, "offlineCar");
    }

    /**
     * Stores the caller's list itself, not a copy.
     */
    static void setPendingCarList(ArrayList<String> list) {
        pendingCarList = list;
    }

    static ArrayList<String> getPendingCarList() {
        return pendingCarList;
    }

    static ConnectionState getConnectionState() {
        return connectionState;
    }

    static boolean isDiagnosisBanned() {
        ProgressHelper.logInfo("isDiagnosisFunctionBanned " + diagnosisBanned);
        return diagnosisBanned;
    }

    /**
     * Recreates the list when it is null, so the lookup always has a list to search; the list is
     * filled only by cancelPairing.
     */
    static boolean isCarBanned(String carName) {
        if (bannedCars == null) {
            bannedCars = new ArrayList<>();
        }
        return bannedCars.contains(carName);
    }

    static int getDiagRequestCode() {
        return diagRequestCode;
    }

    static int getDiagStatus() {
        return diagStatus;
    }

    static int getDiagResult() { return diagResult; }

    /**
     * Firmware from 10 to 30 inclusive passes. Outside that range, for example 31 or 9.5, the
     * update alert is shown and carDataVersion becomes 0.1, which is nonzero, so checkConnection
     * stops retrying. Returning true makes unpackInitData abandon the rest of the payload.
     */
    private static boolean checkFirmwareVersion(float version) {
        if (version > 30 || version < 10) {
            carDataVersion = 0.1f;
            showFirmwareUpdateAlert();
            return true;
        }
        return false;
    }

    /**
     * Constant false, so an init read request is always answered with a real init packet rather
     * than through listener.onInitRequest.
     */
    private static boolean isSimulated() {
        return false;
    }

    static void setListener(PacketListener listener) {
        BoosterManager.listener = listener;
    }

    /**
     * The state is stored before the early return, so getConnectionState reports the connected
     * state even though that state is never broadcast. Any other state is broadcast every time it
     * is set, even when it is unchanged.
     */
    static void setConnectionState(ConnectionState state) {
        connectionState = state;

        if (state == ConnectionState.boosterConnectionStateConneced) {
            return;
        }

        ProgressHelper.logInfo("boosterConnectionStateChanged Booster Delegate " + connectionState);
        AppDelegate.broadcastAction("boosterConnectionStateChanged");
    }

    static void setProtocolVersion(float version) {
        protocolVersion = version;
    }

    /**
     * Also zeroes reconnectAttempts, so the next checkConnection sequence gets its full number of
     * attempts.
     */
    static void reset() {
        ProfileStore.reset();
        protocolVersion = 0;
        hardwareVersion = 0;
        firmwareVersion = 0;
        carNames = new ArrayList<>();
        carDataVersion = 0;
        EcuSoundConfig.setEcu(null,0);
        reconnectAttempts = 0;
    }

    /**
     * A null payload is sent as an empty one. The frame is 0xF8, the payload length low then high
     * byte, the type ordinal plus one, the opcode, and the payload. The frame is then sent in
     * chunks of at most 19 bytes, each preceded by its own length byte. Example: a 30-byte payload
     * makes a 35-byte frame, sent as chunks of 19 and 16 bytes, which go out as 20 and 17 bytes.
     */
    static void sendPacket(PacketType type, Opcode opcode, byte[] data) {
        if (data == null) {
            data = new byte[0];
        }

        if (protocolVersion == 1) {
            BoosterProtocol.sendPacket(type, opcode, data);
            return;
        }

        ByteBuffer byteBuffer = ByteBuffer.allocate(5 + data.length);
        byteBuffer.put((byte) 0xF8);
        byteBuffer.put((byte) data.length);
        byteBuffer.put((byte) (data.length >> 8));
        // Plus one to match the minus one applied when dispatchPacket decodes the type.
        byteBuffer.put((byte) (type.ordinal()+1));
        byteBuffer.put((byte) opcode.ordinal());
        byteBuffer.put(data);

        // split into chunks of at most 19 bytes, each prefixed with its length
        int position = 0;
        // The frame buffer was allocated to exactly its final size, so position() equals the frame
        // length here.
        while(position < byteBuffer.position()) {

            int packetSize = 19;
            // The last chunk takes whatever is left, e.g. 16 of 35 bytes after the first 19.
            packetSize = Math.min(packetSize,byteBuffer.position()-position);

            ByteBuffer sendBuffer = ByteBuffer.allocate(1 + packetSize);
            sendBuffer.put((byte) packetSize);
            sendBuffer.put(Arrays.copyOfRange(byteBuffer.array(), position, position + packetSize));

            BoosterBleManager.sendBlePacket(sendBuffer.array(), BoosterBleManager.BleVersion.bleVersionPacket);

            position += packetSize;
        }
    }

    /**
     * The checks run in a fixed order: protocol 1 delegation, then the diagnose screen, then
     * bootloader responses while flashing, then a lone 0x1F byte, then frame parsing. A chunk is
     * therefore never parsed as a frame while a diagnose screen is shown or flashing is under way.
     */
    static void processIncoming(byte[] data) {

        if (protocolVersion == 1) {
            BoosterProtocol.onDataReceived(data);
            return;
        }

        if (isInSpecialScreen()) {
            if (listener != null) {
                listener.onPacket(data);
            }
        } else if (UpdateManager.getInstance().isFlashing()) {
            UpdateManager.getInstance().handleBootloaderResponse(data);
        } else if (data.length == 1 && BoosterUtils.unsignedByte(data[0]) == 0x1F) {
            // A one-byte 0x1F chunk is answered with 0xFB, encoded by toLittleEndianBytes and sent
            // in single-packet BLE mode, instead of being buffered.
            BoosterBleManager.sendBlePacket(BoosterUtils.toLittleEndianBytes(0xfb,1), BoosterBleManager.BleVersion.bleVersionSingle);
        } else {
            handleStream(data);
        }
    }

    // bytes are collected until a marker byte tells what the collected block holds
    private static void unpackInitData(byte[] sourceArray, int length, boolean dialogShow) {

        // The payload must start with 0xB0 and is read up to the declared length from the header,
        // not up to the array length. Every non-marker byte is appended to blockBytes, and each
        // marker consumes the block collected so far. As a result, a marker value can never appear
        // as data inside a block.
        ProgressHelper.logInfo("unpack init Data ");

        if (length == 0) return;

        int sourceIndex = 1;
        if(sourceArray[0] != (byte) 0xB0) return;

        // Valid init data ends the retry count that checkConnection keeps.
        reconnectAttempts = 0;

        int bufferIndex = 0;
        // A new block array for each call, so bytes not closed by a marker are dropped when the
        // payload ends.
        byte[] blockBytes = new byte[maxBufferSize];

        while (sourceIndex < length) {

            switch (sourceArray[sourceIndex])
            {
                case (byte) 0xB2:

                // 0xB2 closes a block of global values and 0xB5 a block of profile values; copyOf
                // trims each to the bytes actually collected.
                case (byte) 0xB5:
{
                    if (sourceArray[sourceIndex] == (byte) 0xB2) {
                        ProfileStore.setGlobalValues(Arrays.copyOf(blockBytes,bufferIndex));
                    } else if (sourceArray[sourceIndex] == (byte) 0xB5) {
                        ProfileStore.setProfileValues(Arrays.copyOf(blockBytes,bufferIndex));
                    }
                    // Clearing to zero matters for blocks read at fixed indexes: a later 0xB9
                    // block shorter than three bytes reads zeros for the missing ones.
                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex = 0;

                } break;
                case (byte) 0xB9:
{
                    // The 0xB9 block is three bytes: active, pending and selected profile, in that
                    // order.
                    ProfileStore.setActiveProfile(blockBytes[0]);
                    ProfileStore.setPendingProfile(blockBytes[1]);
                    ProfileStore.setSelectedProfile(blockBytes[2]);
                    ProfileStore.saveLastActiveProfiles();

                    ProgressHelper.logInfo("current profile: " +  blockBytes[1] + " car profiles: " + blockBytes[0] + "carProfiles index " + blockBytes[2]);
                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex = 0;
                } break;
                case (byte) 0xB1:
{

                    // The 0xB1 block is text split on "~" into at least five fields: car names
                    // joined by "%", car data major, car data minor, firmware and hardware.
                    // Example: "A%B%C%D~2~3~15~1" gives four car names, carDataVersion (2*10+3)/10
                    // = 2.3 and firmware 15. A field that is not a number makes Float.valueOf
                    // throw NumberFormatException out of the parser.
                    String versionInfo = new String(blockBytes,0,bufferIndex);
                    ArrayList<String> stringArrayList = new ArrayList<>(Arrays.asList(versionInfo.split("~")));
                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex = 0;
                    // With fewer than five fields, the versions and car names keep their previous
                    // values.
                    if (stringArrayList.size() < 5) {
                        break;
                    }
                    carNames = new ArrayList<>(Arrays.asList(stringArrayList.get(0).split("%")));
                    carDataVersion = ((Float.valueOf(stringArrayList.get(1))*10)+Float.valueOf(stringArrayList.get(2)))/10;
                    firmwareVersion = Float.valueOf(stringArrayList.get(3));
                    hardwareVersion = Float.valueOf(stringArrayList.get(4));

                    ProgressHelper.logInfo("versions: \nCarName " + carNames + "\nCarData " + carDataVersion + "\nFirmware " + firmwareVersion + "\nHardware " + hardwareVersion);

                    // Returns from the whole method, so later markers in the same payload,
                    // including 0xBF, are not handled: no paired or empty-booster state is set and
                    // no knob read is sent.
                    if (checkFirmwareVersion(firmwareVersion)) return;

                } break;
                case (byte) 0xB7:

                case (byte) 0xB6:

                // Blocks closed by 0xB7, 0xB6 and 0xB3 are "~"-separated title lists. String.split
                // already drops trailing empty strings, and the loop removes inner empty ones; i--
                // keeps the element after a removed one from being skipped. Example: "a~~b~"
                // becomes ["a","b"].
                case (byte) 0xB3: {
                    String titlesString = new String(blockBytes,0,bufferIndex);
                    ArrayList<String> titles = new ArrayList<>(Arrays.asList(titlesString.split("~")));
                    for (int i = 0; i < titles.size(); i++) {
                        if (titles.get(i).length() < 1) {
                            titles.remove(i--);
                        }
                    }
                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex = 0;
                    // A list with only empty entries stores nothing, and the previous titles stay
                    // in place.
                    if (titles.size() < 1) {
                        break;
                    }
                    if (sourceArray[sourceIndex] == (byte)0xB6) {
                        ProfileStore.setChangingMethods(titles, true);

                    } else if (sourceArray[sourceIndex] == (byte)0xB7) {
                        ProfileStore.setShortChangingMethods(titles, true);

                    } else if (sourceArray[sourceIndex] == (byte)0xB3) {
                        ProfileStore.setProfileTitles(titles, true);

                    }

                } break;
                case (byte) 0xB4: {
                    ArrayList<Integer> profilesOrder = new ArrayList<>();
                    // Each byte is read as an unsigned order value, so 0xFF becomes 255 rather
                    // than -1.
                    for (int i = 0; i < bufferIndex; i++) {

                        profilesOrder.add(BoosterUtils.unsignedByte(blockBytes[i]));
                    }
                    ProfileStore.setProfilesOrder(profilesOrder, true);
                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex = 0;

                } break;
                case (byte) 0xB8: {

                    // The raw block and its collected length go to EcuSoundConfig; reset() clears
                    // the same store with (null, 0).
                    EcuSoundConfig.setEcu(blockBytes, bufferIndex);

                    Arrays.fill(blockBytes, (byte) 0);
                    bufferIndex=0;

                } break;
                // 0xBF ends the init data and does not consume the block. If no car data was
                // received, the booster is marked empty and an alert is shown unless a saved
                // update exists. Otherwise the stored offline cars are cleared and the state
                // becomes paired. Either way, a knob-control read with 0x0D is sent; its reply is
                // handled in dispatchPacket's knob-control read branch.
                case (byte) 0xbf:{
                    if(dialogShow){
                        if(carDataVersion == 0){
                            setConnectionState(ConnectionState.boosterConnectionStateEmptyBooster);
                            if (!UpdateManager.getInstance().hasSavedUpdate()) {
                                showEmptyBoosterAlert();
                            }
                        }else{
                            saveOfflineCars(null);
                            setConnectionState(ConnectionState.boosterConnectionStatePaired);
                        }
                    }
                    byte[] sendByte = new byte[1];
                    sendByte[0] = (byte) 0x0d;
                    sendPacket(PacketType.sendPacketTypKnobControl, Opcode.sendOpcodeRead, sendByte);


                } break;
                default:
                    // No bound check against maxBufferSize is made here; the frame size limit in
                    // handleStream is what keeps payloads within it.
                    blockBytes[bufferIndex] = sourceArray[sourceIndex];
                    bufferIndex++;
                    break;
            }

            sourceIndex++;
        }
    }

    /**
     * Reassembles frames from BLE chunks in receiveBuffer and dispatches each complete frame. It
     * can dispatch several frames from one call when they arrive back to back.
     */
    private static void handleStream(byte[] data) {
        ProgressHelper.logInfo("received data: " + BoosterUtils.toHexString(data));

        if (data.length == 0) {
            return;
        }

        // A chunk is accepted only if a frame is already being assembled or the chunk itself
        // starts a frame; anything else is dropped.
        if (receiveBuffer.get(0) != (byte)0xf8 && data[0] != (byte) 0xf8) {
            return;
        }

        // On overflow, both the buffered bytes and the new chunk are discarded and assembly starts
        // again from the next 0xF8.
        if (data.length > receiveBuffer.remaining()) {
            receiveBuffer.clear();
            return;
        }

        receiveBuffer.put(data);

        // Declared payload length, little-endian in bytes 1 and 2, plus the 5 header bytes.
        // Example: 0x10, 0x00 gives 16 + 5 = 21 bytes in total.
        int packetSize = (BoosterUtils.unsignedByte(receiveBuffer.get(2)) << 8) | BoosterUtils.unsignedByte(receiveBuffer.get(1));
        packetSize+=5;
        if (packetSize > receiveBuffer.capacity()) {
            receiveBuffer.clear();
            return;
        }
        // Incomplete frame: wait for the following chunks.
        if (receiveBuffer.position() < packetSize) {
            return;
        }

        while (receiveBuffer.position() >= packetSize) {

            int extraDataSize = 0;

            // Bytes after a frame are kept only when they start with 0xF8. Example: with 30 bytes
            // buffered, a 21-byte frame and 0xF8 at index 21, 9 bytes are carried over; otherwise
            // the remainder is dropped.
            if (receiveBuffer.position() > packetSize && receiveBuffer.get(packetSize) == (byte) 0xf8) {
                extraDataSize = receiveBuffer.position() - packetSize;
            }

            byte[] packetData = Arrays.copyOfRange(receiveBuffer.array(), 0, packetSize);

            dispatchPacket(packetData);

            // position then compact moves everything after the frame to index 0. Setting the
            // position to extraDataSize afterwards keeps only the carried-over bytes, or none.
            receiveBuffer.position(packetSize);
            receiveBuffer.compact();
            receiveBuffer.position(extraDataSize);

            // The next frame's length is read from the moved bytes; the loop dispatches it only if
            // it is already complete, otherwise more chunks are awaited.
            if (receiveBuffer.get(0) == (byte) 0xf8) {
                packetSize = (BoosterUtils.unsignedByte(receiveBuffer.get(2)) << 8) | BoosterUtils.unsignedByte(receiveBuffer.get(1));
                packetSize += 5;
            } else {
                break;
            }
        }
    }

    /**
     * A saved update takes priority and is resumed at once. Otherwise retries run only in the
     * connected state while no car data has arrived. Each attempt sends an init read made of the
     * 4-byte device id and a 1-byte value of 1, then schedules itself again 1500 ms later. Because
     * the count is incremented first, calls 1 and 2 send, and call 3 gives up with the
     * empty-booster alert.
     */
    static void checkConnection() {

        if (UpdateManager.getInstance().hasSavedUpdate()) {
            setConnectionState(ConnectionState.boosterConnectionStateEmptyBooster);
            UpdateManager.getInstance().resumeSavedUpdate();
            return;
        }

        if (isInSpecialScreen()) return;

        if (connectionState != ConnectionState.boosterConnectionStateConneced) return;
        if (carDataVersion != 0) return;

        reconnectAttempts++;

        if (reconnectAttempts < 3) {
            // The status is only replaced when it differs, so repeated attempts do not reset a
            // progress display that is already showing.
            if (!ProgressHelper.getProgressText().equals(AppDelegate.getCurrentActivity().getResources().getString(R.string.connecting_status))) {
                ProgressHelper.showProgressStatus(AppDelegate.getCurrentActivity().getResources().getString(R.string.connecting_status));
            }
            PreferencesHelper.getDeviceId();

            ByteBuffer bufferDev = ByteBuffer.allocate(5);
            bufferDev.put(BoosterUtils.toLittleEndianBytes(PreferencesHelper.getDeviceId(), 4));
            bufferDev.put(BoosterUtils.toLittleEndianBytes(1, 1));

            sendPacket(PacketType.sendPacketTypInit, Opcode.sendOpcodeRead, bufferDev.array());

            // The Handler is created inside runOnUiThread so it binds to the main looper; the
            // delayed retry therefore runs on the UI thread.
            AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    new android.os.Handler().postDelayed(
                            new Runnable() {
                                public void run() {
                                    checkConnection();
                                }
                            },
                            1500);
                }
            });

            return;
        }

        ProgressHelper.dismissProgress();
        setConnectionState(ConnectionState.boosterConnectionStateEmptyBooster);
        showEmptyBoosterAlert();
    }

    /**
     * Built and shown on the UI thread because it can be triggered from BLE callbacks. With
     * restartScan, pressing OK turns scanning back on.
     */
    private static void showPincodeFailed(final String carName, final boolean restartScan) {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.pincode_failed_title))
                        .setMessage(carName + AppDelegate.getAppContext().getResources().getString(R.string.pincode_failed_msg))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                if (restartScan) BoosterBleManager.setScanning(true);
                            }
                        });

                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * The dialog cannot be dismissed without a choice. Set opens the passcode screen, while Cancel
     * sends a pairing write with an empty payload to the booster.
     */
    private static void showPinUpdateDialog() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.pincode_updated_title))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.pincode_warning_msg));
                builder.setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.set_passcode_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppDelegate.switchFragment(new PinCodeSetFragment(), AppDelegate.AnimationType.animationTypeUpDown, true, "PinSet");
                    }
                }).setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        BoosterManager.sendPacket(PacketType.sendPacketTypPairing,Opcode.sendOpcodeWrite, null);
                    }
                }).setCancelable(false);

                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * Shows text sent by the booster in an alert packet, with a single OK button.
     */
    private static void showAlert(final String message) {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builderAlert = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builderAlert.setMessage(message).setPositiveButton(R.string.ok,null);

                AppDelegate.showDialog(builderAlert);
            }
        });
    }

    /**
     * Skipped while the software update screen is showing. The Cancel and Select-car buttons are
     * always present, and a third button appears only when offline cars are stored.
     */
    private static void showEmptyBoosterAlert() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                if (AppDelegate.getCurrentFragment() instanceof SoftwareUpdateFragment) {
                    return;
                }

                AlertDialog.Builder builderAlert = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));

                builderAlert.setTitle(R.string.empty_booster_alert_title)
                        .setMessage(R.string.empty_booster_alert_msg)
                        .setNegativeButton(R.string.cancel_in_alert, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                ProgressHelper.logInfo("Cancel btn pressed");
                            }
                        }).setNeutralButton(R.string.select_car_btn_in_alert, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        AppDelegate.switchFragment(CarListFragment.newInstance(true, null, null), AppDelegate.AnimationType.animationTypeUpDown, true, null);
                        ProgressHelper.logInfo("select car pressed");
                    }
                }
                );

                final ArrayList<String> offline = getOfflineCars();

                if (offline.size() > 0) {

                    // The button label joins the first two stored entries.
                    builderAlert.setPositiveButton(offline.get(0) + " " + offline.get(1), new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            final UpdateManager updateManager = UpdateManager.getInstance();

                            // A non-null error from getErrorMessageOrLog stops the flow before any
                            // update check.
                            String error = updateManager.getErrorMessageOrLog(UpdateManager.soundBoosterUpdateUrlKey, true);
                            if (error != null) return;

                            // The offline data must hold exactly four entries, the same size
                            // getCarNamesOrOffline expects, before it is restored as car names.
                            if (offline.size() != 4) {
                                ProgressHelper.logInfo("Error. car name in null");
                                return;
                            }

                            updateManager.checkUpdateAvailable(UpdateManager.soundBoosterUpdateUrlKey, new UpdateManager.VersionCallback() {
                                @Override
                                public void onVersionChecked(String version) {
                                    // The car list update is always included; the booster update
                                    // is added only when the version check returned a version.
                                    final ArrayList<String> range = new ArrayList<>();
                                    range.add(UpdateManager.carListUpdateUrlKey);

                                    if (version != null) {
                                        range.add(UpdateManager.soundBoosterUpdateUrlKey);
                                    }

                                    // carNames is restored from the offline list before
                                    // startUpdate runs, and both steps run on the UI thread.
                                    AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            setCarNames(getOfflineCars());
                                            updateManager.startUpdate(range, null);
                                        }
                                    });
                                }
                            });
                        }

                    });
                }

                AppDelegate.showDialog(builderAlert);
            }
        });
    }

    /**
     * Copies the argument, so later changes to the caller's list do not reach carNames.
     */
    static void setCarNames(ArrayList<String> arrayList) {
        carNames = new ArrayList<>(arrayList);
    }

    /**
     * Shown when checkFirmwareVersion rejects the reported firmware. Install starts the reset
     * update together with the car list update, unless getErrorMessageOrLog returns an error.
     */
    private static void showFirmwareUpdateAlert() {
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            @Override
            public void run() {
                AlertDialog.Builder builder = new AlertDialog.Builder(
                        new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom));
                builder.setTitle(AppDelegate.getAppContext().getResources().getString(R.string.firmware_update_alert_title))
                        .setMessage(AppDelegate.getAppContext().getResources().getString(R.string.alert_msg_update_firmware_new_app))
                        .setPositiveButton(AppDelegate.getAppContext().getResources().getString(R.string.download_center_install_button), new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                final UpdateManager updateManager = UpdateManager.getInstance();
                                final String error = updateManager.getErrorMessageOrLog(UpdateManager.soundBoosterResetUpdateUrlKey, true);
                                if (error != null) {
                                    return;
                                }

                                ArrayList<String> range = new ArrayList<>();
                                range.add(UpdateManager.soundBoosterResetUpdateUrlKey);
                                range.add(UpdateManager.carListUpdateUrlKey);

                                updateManager.startUpdate(range, null);
                            }
                        })
                        .setNegativeButton(AppDelegate.getAppContext().getResources().getString(R.string.cancel_in_alert), null);

                AppDelegate.showDialog(builder);
            }
        });
    }

    /**
     * Set only through setDiagnosisBanned and read back through isDiagnosisBanned.
     */
    private static boolean diagnosisBanned;
    private static int diagRequestCode;
    /**
     * diagStatus comes from a diagnosis write and diagResult from a diagnosis read; both are
     * 16-bit little-endian values from payload bytes 0 and 1.
     */
    private static int diagStatus;
    private static int diagResult;

    /**
     * Requires pendingCarList to be non-null and non-empty, since its first entry names the car in
     * the failure dialog. The current car is banned, the state returns to ready, and the pending
     * list becomes null until the next pairing response.
     */
    static void cancelPairing() {
        bannedCars.add(currentCarName);

        showPincodeFailed(pendingCarList.get(0), true);
        setConnectionState(ConnectionState.boosterConnectionStateReady);

        pendingCarList = null;

    }

    /**
     * The whole payload is read as text and split on ",", and the current car name is appended.
     * Any "%" in the first entry becomes a space. Example: "My%Car,x" with current car "C" gives
     * ["My Car","x","C"], which PinCodeEnterFragment is opened to use.
     */
    private static void handlePairingResponse(byte[] bytes, int length, boolean checkPinCode) {
        final String response = new String(bytes);
        ArrayList<String> carName = new ArrayList<>(Arrays.asList(response.split(",")));
        carName.add(currentCarName);

        carName.set(0, String.valueOf(carName.get(0)).replaceAll("%", " "));
        setPendingCarList(carName);
        ProgressHelper.dismissProgress();
        AppDelegate.switchFragment(PinCodeEnterFragment.newInstance(checkPinCode), AppDelegate.AnimationType.animationTypeUpDown, true, null);
    }

    /**
     * Frames always have at least the 5 header bytes, because handleStream only cuts frames of
     * declared length plus 5. The type byte minus one and the opcode byte index the enums. Each
     * case then reads its payload from offset 5.
     */
    private static void dispatchPacket(byte[] allPacket) {

        PacketHeader header = new PacketHeader();
        header.firstByte = BoosterUtils.unsignedByte(allPacket[0]);
        header.lengthLow = BoosterUtils.unsignedByte(allPacket[1]);
        header.lengthHigh = BoosterUtils.unsignedByte(allPacket[2]);
        int typeIndex = BoosterUtils.unsignedByte(allPacket[3]) - 1;
        int opcodeIndex = BoosterUtils.unsignedByte(allPacket[4]);
        // Unknown values drop the frame silently. Example: type byte 0 gives -1, and type byte 25
        // gives 24, which is past the 24 defined types.
        if (typeIndex < 0 || typeIndex >= PacketType.values().length
                || opcodeIndex >= Opcode.values().length) {
            return;
        }
        header.type = PacketType.values()[typeIndex];
        header.opcode = Opcode.values()[opcodeIndex];

        // Declared payload length; unpackInitData uses it as the bound on how much payload to
        // read.
        int lenght = header.lengthHigh << 8 | header.lengthLow;
        switch (header.type)
        {
            case sendPacketTypFlash:
            {

                if(header.opcode == Opcode.sendOpcodeWrite)
                {

                    // A flash write carries the sound list, which is loaded and then announced
                    // with a broadcast.
                    byte[] encodedArray = Arrays.copyOfRange(allPacket,5,allPacket.length);

                    EcuSoundConfig.loadSoundsList(encodedArray);

                    AppDelegate.broadcastAction("soundModuleSoundsListUpdated");
                }

            } break;
            case sendPacketTypInit:
            {

                // Any init packet ends the progress display, including the answer to a
                // checkConnection attempt.
                ProgressHelper.dismissProgress();

                // The booster asks for init: the same device-id packet that checkConnection sends
                // is returned 50 ms later on the main looper.
                if(header.opcode == Opcode.sendOpcodeRead)
                {
                    ProgressHelper.logInfo("Init read request received");
                    AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            new android.os.Handler().postDelayed(
                                new Runnable() {
                                    @Override
                                    public void run() {
                                        if(isSimulated())
                                        {
                                            listener.onInitRequest();
                                        }
                                        else
                                        {
                                            ByteBuffer byteBuffer = ByteBuffer.allocate(5);
                                            byteBuffer.put(BoosterUtils.toLittleEndianBytes(PreferencesHelper.getDeviceId(), 4));
                                            byteBuffer.put(BoosterUtils.toLittleEndianBytes(1, 1));

                                            sendPacket(PacketType.sendPacketTypInit, Opcode.sendOpcodeRead, byteBuffer.array());
                                        }
                                    }
                                },
                            50);
                        }
                    });
                }

                if (header.opcode == Opcode.sendOpcodeWrite) {

                    // On the passcode screen, success is reported only while a pairing list is
                    // pending; on the PIN entry screen, the screen and any dialog are closed.
                    if ((AppDelegate.getCurrentFragment() instanceof PinCodeFragment)) {

                        if (pendingCarList != null && pendingCarList.size() != 0) {
                            ProgressHelper.showProgressInfo(AppDelegate.getAppContext().getResources().getString(R.string.set_successfully));
                        }

                    } else if (isOnPairingScreen()) {
                        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {

                            @Override
                            public void run() {
                                ProgressHelper.showProgressInfo(AppDelegate.getAppContext().getResources().getString(R.string.devicePaired_status));
                                AppDelegate.handleBack();
                                AppDelegate.dismissDialog();
                            }
                        });
                    }

                    byte[] data = Arrays.copyOfRange(allPacket,5,allPacket.length);
                    unpackInitData(data, lenght, true);
                }
            } break;

            case sendPacketTypPairing:
            {

                // A pairing read marks the session paired and asks the user to set a new passcode.
                if(header.opcode == Opcode.sendOpcodeRead)
                {

                    setConnectionState(ConnectionState.boosterConnectionStatePaired);
                    showPinUpdateDialog();
                    return;
                }

                // Outside the PIN entry screen, a NACK opens that screen without a PIN check,
                // marks the passcode as pending and disconnects.
                if(header.opcode == Opcode.sendOpcodeNack )
                {
                    if (isOnPairingScreen()) {
                        if (listener != null) {
                            listener.onNack();
                        }
                        return;
                    }

                    byte[] data = Arrays.copyOfRange(allPacket,5,allPacket.length);
                    handlePairingResponse(data, lenght, false);
                    setConnectionState(ConnectionState.boosterConnectionStatePasscodePending);
                    BoosterBleManager.disconnectDevice();
                    return;
                }

                if(header.opcode == Opcode.sendOpcodeAck)
                {
                    // An ACK with an empty payload means the entered passcode was accepted;
                    // pendingCarList must be non-null here.
                    if(lenght == 0)
                    {
                        pendingCarList.clear();
                        AppDelegate.broadcastAction("passcodeWasCorrect");
                        return;
                        
                    }

                    if (isOnPairingScreen()) return;
                    byte[] data = Arrays.copyOfRange(allPacket,5,allPacket.length);
                    // An ACK with a payload opens the PIN entry screen with checking, unless that
                    // screen is already showing.
                    handlePairingResponse(data, lenght, true);
                    return;

                }

            } break;

            case sendPacketTypSwitch:
            {
                if(header.opcode == Opcode.sendOpcodeWrite) {
                    if (allPacket.length < 6) break;
                    // Only the value 1 means on; any other byte turns the switch off.
                    final boolean mainSwitch = allPacket[5] == 1;

                    ProfileStore.setMainSwitch(mainSwitch);

                    AppDelegate.broadcastAction("boosterDelegateSwitchStateChanged");
                }
            } break;

            case sendPacketTypProfileData:
            {

                if(header.opcode == Opcode.sendOpcodeWrite)
                {

                    // While sounds are being selected, the whole payload goes to UpdateManager and
                    // is not treated as profile data.
                    if (UpdateManager.getInstance().isSelectingSounds()) {

                        UpdateManager.getInstance().handleSoundSelection(Arrays.copyOfRange(allPacket,5,allPacket.length));

                        break;
                    }

                    if (allPacket.length < 6) break;
                    // Byte 5 is the pending profile and the remaining bytes are the profile
                    // values.
                    ProfileStore.setPendingProfile(allPacket[5]);
                    ProfileStore.setProfileValues(Arrays.copyOfRange(allPacket,6,allPacket.length));
                    AppDelegate.broadcastAction("boosterProfileChanged");
                }

                if(header.opcode == Opcode.sendOpcodeAck)
                {
                    if (allPacket.length < 6) break;
                    ProfileStore.setProfileValues(Arrays.copyOfRange(allPacket,6,allPacket.length));
                    AppDelegate.broadcastAction("boosterDelegateDataSaved");
                }

                if(header.opcode == Opcode.sendOpcodeNack)
                {
                    // A NACK needs at least 23 bytes: a 16-byte title at offsets 7 to 22, with
                    // profile values after it. Offsets 5 and 6 are not read.
                    if (allPacket.length < 23) break;
                    byte[] titleBuffer =  Arrays.copyOfRange(allPacket,7,23);
                    // Keeps only printable ASCII (0x20 to 0x7E), which removes padding such as
                    // zero bytes from the fixed-size title.
                    String title = new String(titleBuffer).replaceAll("[^\\x20-\\x7e]", "");
                    ProfileSettingsFragment fragment = ProfileSettingsFragment.newInstanceWithTitle(true, title);

                    ProfileStore.setProfileValues(Arrays.copyOfRange(allPacket,23, allPacket.length));

                    AppDelegate.switchFragment(fragment,AppDelegate.AnimationType.animationTypeUpDown,true,null);
                }

            } break;

            case sendPacketTypKnobControl:
            {
                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    // A knob write broadcasts its raw payload as the "volumes" extra.
                    Intent volumesIntent = new Intent("volumeSettingUpdate");
                    byte[] volumes = Arrays.copyOfRange(allPacket,5,allPacket.length);
                    volumesIntent.putExtra("volumes",volumes);
                    AppDelegate.sendLocalBroadcast(volumesIntent);
                    return;
                }

                if(header.opcode == Opcode.sendOpcodeRead)
                {
                    // This is the reply to the 0x0D read sent after the 0xBF marker; byte 6 holds
                    // the gas pedal info.
                    if(allPacket.length > 6 && allPacket[5] == 0x0D)
                    {
                        ProfileStore.setGasPedalInfo(allPacket[6]);
                        return;
                    }
                }
            } break;

            case sendPacketTypChangingMethod:
            {
                if(header.opcode == Opcode.sendOpcodeWrite)
                {

                    // Ignored while sounds are being selected, just like profile data writes.
                    if (UpdateManager.getInstance().isSelectingSounds()) {
                        break;
                    }

                    if (allPacket.length < 6) break;
                    ProfileStore.setChangingMethod(allPacket[5]);
                }
            } break;

            case sendPacketTypStarterProfile:
            {
                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    if (allPacket.length < 6) break;
                    ProfileStore.setStarterProfile(allPacket[5]);
                }
            } break;

            case sendPacketTypCityHighwayMode:
            {
                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    if (allPacket.length < 6) break;
                    ProfileStore.setChMode(allPacket[5]);
                }
            } break;

            case sendPacketTypVolumeSetting:
            {

                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    if (allPacket.length < 6) break;
                    final boolean volumeSetting = allPacket[5] == 1;

                    ProfileStore.setVolumeSetting(volumeSetting);

                }
            } break;

            case sendPacketTypKickdownProfile:
            {

                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    // Two bytes: the kickdown profile at offset 5 and its timer at offset 6.
                    if (allPacket.length < 7) break;
                    ProfileStore.setKickdownProfile(allPacket[5]);
                    ProfileStore.setKickdownTimer(allPacket[6]);

                }
            } break;

            case sendPacketTypECU:

            {

                // ECU data is stored for any opcode, together with the declared length.
                byte[] data = Arrays.copyOfRange(allPacket,5,allPacket.length);

                EcuSoundConfig.setEcu(data, lenght);
            } break;

            case sendPacketTypDiag:
            {

                if(header.opcode == Opcode.sendOpcodeWrite)
                {
                    if (allPacket.length < 7) return;
                    // 16-bit little-endian status. Example: bytes 0x02, 0x01 give 0x0102 = 258.
                    // The diagnose PIN screen is then opened.
                    diagStatus = ((allPacket[5] & 0xff) | ((allPacket[6] & 0xff) << 8));
                    showDiagScreen(diagStatus);
                    return;
                }

                if(header.opcode == Opcode.sendOpcodeNack)
                {
                    if (listener != null) {
                        listener.onNack();
                    }
                    return;
                }

                if(header.opcode == Opcode.sendOpcodeRead)
                {
                    if (allPacket.length < 7) return;
                    diagResult = ((allPacket[5] & 0xff) | ((allPacket[6] & 0xff) << 8));

                    // Any result other than 1 sends the request code back as a one-byte diagnosis
                    // write; the listener is notified in both cases.
                    if (diagResult != 1) {
                        sendPacket(PacketType.sendPacketTypDiag, Opcode.sendOpcodeWrite, BoosterUtils.toLittleEndianBytes(diagRequestCode, 1));
                    }

                    if (listener != null) {
                        listener.onDiagRead();
                    }
                    return;
                }
            } break;

            case sendPacketTypDiagInfo:
            {
                Intent diagInfoIntent = new Intent("diagInfoReceived");
                String extra = "diagInfoSoundModule";
                // A leading 0xF7 payload byte selects the booster extra key; the attached data
                // still includes that first byte.
                if (allPacket.length > 5 && allPacket[5] == (byte) 0xf7) {
                    extra = "diagInfoSoundBooster";
                }
                byte[] data = Arrays.copyOfRange(allPacket,5,allPacket.length);
                diagInfoIntent.putExtra(extra, data);
                AppDelegate.sendLocalBroadcast(diagInfoIntent);
            } break;

            case sendPacketTypAlert:
            {
                showAlert(new String(Arrays.copyOfRange(allPacket,5,allPacket.length)));
            } break;

            // Other types, such as settings or demo mode, are received without any effect.
            default:

                break;
        }
    }

    /**
     * Callers have already stored the status; the screen reads it through getDiagStatus.
     */
    private static void showDiagScreen(final int status) {
        diagStatus = status;

        AppDelegate.switchFragment(new DiagnosePinFragment(), AppDelegate.AnimationType.animationTypeLeftRight, true, null);
    }

    /**
     * Counts checkConnection attempts; set back to zero by reset() and whenever init data starting
     * with 0xB0 arrives.
     */
    private static int reconnectAttempts;

}
