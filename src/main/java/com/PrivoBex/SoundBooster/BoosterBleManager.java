/*
 * Finds, connects to and talks with the booster over Bluetooth Low Energy, through static state
 * shared by the callbacks below. checkScanRequirements must pass before setScanning starts an LE
 * scan, and it also loads bluetoothAdapter. A matching advertisement goes to connectToDevice,
 * which opens the GATT link. On connection, service discovery enables notifications and reads the
 * software revision, and onCharacteristicRead then picks the protocol version and sends the first
 * packet through BoosterManager. Outgoing packets pass through sendBlePacket one write at a time,
 * with a queue drained from the write callback, and disconnectDevice tears it all down and
 * restarts scanning.
 */
package com.PrivoBex.SoundBooster;

import android.Manifest;
import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.IntentSender;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Handler;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.text.Html;
import android.text.Spanned;
import android.view.ContextThemeWrapper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.ResultCallback;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.location.LocationSettingsRequest;
import com.google.android.gms.location.LocationSettingsResult;
import com.google.android.gms.location.LocationSettingsStatusCodes;
import com.maxhaust.maxhaust.maxhaust.R;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

class BoosterBleManager {
    /**
     * Chooses the write characteristic and framing in sendBlePacket. Single mode writes only the
     * first byte to singleWriteUuid. Packet mode writes the whole array to packetWriteUuid.
     */
    public enum BleVersion {
        bleVersionSingle,
        bleVersionPacket
    }

    /**
     * Set by initBluetoothAdapter. While it is null, setScanning does nothing and the state
     * receiver runs checkScanRequirements instead of scanning.
     */
    private static BluetoothAdapter bluetoothAdapter;
    /**
     * The one open GATT connection. It is set in connectToDevice and cleared only by
     * disconnectDevice.
     */
    private static BluetoothGatt gatt;
    /**
     * Non-null from the moment a device is chosen until disconnectDevice. In between, it blocks
     * new scans and further connect attempts.
     */
    private static BluetoothDevice device;
    private static final UUID serviceUuid = UUID.fromString("0000ffe0-0000-1000-8000-00805f9b34fb");
    private static final UUID deviceInfoServiceUuid = UUID.fromString("0000180a-0000-1000-8000-00805f9b34fb");
    private static final UUID softwareRevisionUuid = UUID.fromString("00002a28-0000-1000-8000-00805f9b34fb");
    private static final UUID singleWriteUuid = UUID.fromString("0000FFE1-0000-1000-8000-00805f9b34fb");
    private static final UUID packetWriteUuid = UUID.fromString("0000FFF3-0000-1000-8000-00805f9b34fb");
    private static final UUID notifyUuid = UUID.fromString("0000FFE2-0000-1000-8000-00805f9b34fb");
    private static Handler scanTimeoutHandler = new Handler();
    /**
     * Write queue. While writePending is true, sendBlePacket appends packets here instead of
     * writing, and setWritePending(false) sends the oldest entry.
     */
    private static ArrayList<byte[]> pendingPackets = new ArrayList<byte[]>();
    private static boolean writePending = false;
    /**
     * Static, so the rationale dialog appears at most once per process. Later permission failures
     * get a toast instead.
     */
    private static boolean locationRationaleShown;
    private static Handler versionHandler = new Handler();
    private static Handler rssiHandler = new Handler();
    /**
     * Latest value from onReadRemoteRssi, stored before the rssi broadcast is sent.
     */
    private static int rssi = 0;

    //region BluetoothAdapter.LeScanCallback
    private static BluetoothAdapter.LeScanCallback scanCallback = new BluetoothAdapter.LeScanCallback() {
        public void onLeScan(BluetoothDevice foundDevice, int rssi, byte[] scanRecord) {
            // A device matches when its scan record is longer than 18 bytes and hex characters 10
            // to 17 equal the fixed pattern. Failing that, it matches when its advertised name
            // equals the fixed name below.
            if (scanRecord.length > 18 && BoosterUtils.toHexString(scanRecord).substring(10, 10 + 8).equals("0000E0FF")) {
                BoosterBleManager.connectToDevice(foundDevice);
            } else if (foundDevice.getName() != null &&
                       !foundDevice.getName().isEmpty() &&
                       !foundDevice.getName().equals("null") &&
                       foundDevice.getName().equals("MAXHAUST")) {
                BoosterBleManager.connectToDevice(foundDevice);
            }
        }
    };
    //endregion

    //region Runnable scanTimeoutTask
    private static final Runnable scanTimeoutTask = new Runnable() {
        public void run() {
            // The task acts only while AppDelegate.isPopDeferred() is true and the state is not
            // Ready. Ready is the state disconnectDevice leaves behind.
            if (!AppDelegate.isPopDeferred()) {
                return;
            }

            if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStateReady) {
                return;
            }

            // During flashing the link is kept, and the check is retried every 10 seconds until
            // flashing ends.
            if (UpdateManager.getInstance().isFlashing()) {
                Logger.logInfo("programming process is running");
                scanTimeoutHandler.postDelayed(this, 10000);
                return;
            }

            Logger.logInfo("Disconnected in background");

            // disconnectDevice will not restart scanning here as long as isPopDeferred() stays
            // true.
            if (gatt != null) {
                disconnectDevice();
            }

        }
    };
    //endregion

    //region BroadcastReceiver locationReceiver
    private static BroadcastReceiver locationReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(LocationManager.PROVIDERS_CHANGED_ACTION)) {
                return;
            }

            try {
                // Settings.Secure.getInt throws SettingNotFoundException when the setting is
                // missing, and that is caught below. Any mode other than off starts scanning if
                // checkScanRequirements passes; an unlisted value does nothing.
                int locationMode = Settings.Secure.getInt(context.getContentResolver(), Settings.Secure.LOCATION_MODE);
                switch (locationMode) {
                    case Settings.Secure.LOCATION_MODE_BATTERY_SAVING:
                    case Settings.Secure.LOCATION_MODE_HIGH_ACCURACY:
                    case Settings.Secure.LOCATION_MODE_SENSORS_ONLY:
                        if (checkScanRequirements()) {
                            setScanning(true);
                        }
                        break;
                    case Settings.Secure.LOCATION_MODE_OFF:
                        Logger.logInfo("LOCATION_MODE_OFF");
                        break;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    };
    //endregion

    //region BroadcastReceiver stateReceiver
    private static final BroadcastReceiver stateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!action.equals(BluetoothAdapter.ACTION_STATE_CHANGED)) {
                return;
            }

            // With no adapter yet, checkScanRequirements loads it, or asks the user to enable
            // Bluetooth, before any scan can start.
            if (bluetoothAdapter == null) {
                if (checkScanRequirements()) {
                    setScanning(true);
                }
                return;
            }

            // Only STATE_ON starts scanning. The off, turning-on and turning-off states do nothing
            // here.
            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_OFF) {
                return;
            }

            if (bluetoothAdapter.getState() == BluetoothAdapter.STATE_ON) {
                if (checkScanRequirements()) {
                    setScanning(true);
                }
            }
        }
    };
    //endregion

    //region BluetoothGattCallback gattCallback
    private static final BluetoothGattCallback gattCallback = new BluetoothGattCallback() {

        // BLE Callbacks
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            // device is already set by connectToDevice at this point. Scanning stops, the address
            // becomes the current car name, and one RSSI read is scheduled 1 second later;
            // rssiTask is posted only here.
            if (newState == BluetoothProfile.STATE_CONNECTED) {
                Logger.logInfo("BLE Device is Connected.");
                BoosterBleManager.setScanning(false);
                BoosterManager.setCurrentCarName(device.getAddress());
                BoosterBleManager.gatt.discoverServices();
                rssiHandler.postDelayed(rssiTask, 1000);
            } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                Logger.logInfo("BLE Device is Disconnected. state " + status + " new " + newState);
                // Comparing with the stored connection means a late callback from a closed
                // connection cannot tear down a newer link.
                if (BoosterBleManager.gatt != null && gatt == BoosterBleManager.gatt) {
                    disconnectDevice();
                }
            }
        }

        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            // Notifications are enabled and the software revision is read, in service order (a
            // read refused behind the descriptor write is repeated in onDescriptorWrite). That
            // read drives the handshake in onCharacteristicRead.
            for (BluetoothGattService service : gatt.getServices()) {
                if (service.getUuid().equals(serviceUuid)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().equals(notifyUuid)) {
                            gatt.setCharacteristicNotification(characteristic, true);
                            UUID uuid = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
                            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(uuid);
                            descriptor.setValue(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
                            gatt.writeDescriptor(descriptor);
                        }
                    }
                } else if (service.getUuid().equals(deviceInfoServiceUuid)) {
                    for (BluetoothGattCharacteristic characteristic : service.getCharacteristics()) {
                        if (characteristic.getUuid().equals(softwareRevisionUuid)) {
                            gatt.readCharacteristic(characteristic);
                        }
                    }
                }
            }
        }

        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            byte[] value = characteristic.getValue();
            // The bytes of every notification go unchanged to BoosterManager.processIncoming.
            BoosterManager.processIncoming(value);
        }

        public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            // Status is not checked. Any completion, failed or not, frees the link and sends the
            // next queued packet.
            setWritePending(false);
        }

        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
            // The link runs one GATT operation at a time: a revision read issued while this write
            // was outstanding was refused, so it is issued again now.
            BluetoothGattService service = gatt.getService(deviceInfoServiceUuid);
            if (service != null && service.getCharacteristic(softwareRevisionUuid) != null) {
                gatt.readCharacteristic(service.getCharacteristic(softwareRevisionUuid));
            }
        }

        public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
            if (!characteristic.getUuid().equals(softwareRevisionUuid)) {
                return;
            }

            // Once a version is set, further revision reads are ignored, including the repeat from
            // onDescriptorWrite. An unrecognised string sets 0 below, so a later read is processed
            // again.
            if (BoosterManager.getProtocolVersion() != 0) {
                return;
            }

            final String version = new String(characteristic.getValue());
            // Marks the link connected unless a pairing passcode is waiting. In that case the
            // pending state is kept for the pairing branch below.
            if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {
                BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStateConneced);
            }

            // This literal selects protocol 1.0 and a one-byte init packet, and returns before any
            // delayed state refresh is scheduled.
            if (version.equals("Software Revision")) {
                BoosterManager.setProtocolVersion(1.0f);
                byte[] packetData = BoosterUtils.toLittleEndianBytes(-96, 1);
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypInit, BoosterManager.Opcode.sendOpcodeRead, packetData);
                Logger.logInfo("bluetooth Software Version: " + BoosterManager.getProtocolVersion());
                return;
            }

            // Any earlier refresh is cancelled, so overlapping reads give one refreshBoosterState
            // call 2 seconds after the latest. It is scheduled even when the version turns out to
            // be unrecognised.
            versionHandler.removeCallbacksAndMessages(null);
            versionHandler.postDelayed(new Runnable() {
                public void run() {
                    refreshBoosterState();
                }
            }, 2000);

            if (version.equals("v2.0") || version.equals("v3.0")) {
                // Characters 1 to 3 hold the number, e.g. "v3.0" gives "3.0" and so 3.0f.
                BoosterManager.setProtocolVersion(Float.valueOf(version.substring(1,4)));
                Logger.logInfo("bluetooth Software Version: " + BoosterManager.getProtocolVersion());
            } else {
                BoosterManager.setProtocolVersion(0.0f);
                return;
            }

            // On the special screen the state becomes Paired at once, and a diag packet carries
            // the requested code as one byte.
            if (BoosterManager.isInSpecialScreen()) {
                Logger.logInfo("diagnose!");
                int requestedDiag = BoosterManager.getDiagRequestCode();
                BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStatePaired);
                byte[] packetData = BoosterUtils.toLittleEndianBytes(requestedDiag, 1);
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypDiag, BoosterManager.Opcode.sendOpcodeAck, packetData);
            } else if (BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {
                Logger.logInfo("boosterConnectionStatePasscodePending!");
                // The pairing payload is 8 bytes: the passcode bytes, then the device id as 4
                // little-endian bytes. The passcode must be at most 4 bytes for the id to fit. A
                // 4-byte passcode fills bytes 0 to 3 and the id fills 4 to 7; a shorter one leaves
                // zero bytes at the end.
                String passcode = BoosterManager.getPendingCarList().get(1);
                ByteBuffer packetBuffer = ByteBuffer.allocate(8);
                packetBuffer.put(passcode.getBytes());
                byte[] packetData = BoosterUtils.toLittleEndianBytes(PreferencesHelper.getDeviceId(), 4);
                packetBuffer.put(packetData);
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypPairing, BoosterManager.Opcode.sendOpcodeRead, packetBuffer.array());
            } else {
                // The init payload is 5 bytes: the device id as 4 little-endian bytes, followed by
                // a single byte 1.
                ByteBuffer packetBuffer = ByteBuffer.allocate(5);
                byte[] packetData = BoosterUtils.toLittleEndianBytes(PreferencesHelper.getDeviceId(), 4);
                packetBuffer.put(packetData);
                packetBuffer.put(BoosterUtils.toLittleEndianBytes(1, 1));
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypInit, BoosterManager.Opcode.sendOpcodeRead, packetBuffer.array());
            }
        }

        public void onReadRemoteRssi(BluetoothGatt gatt, int rssic, int status) {
            rssi = rssic;
            AppDelegate.broadcastAction("broadcast-rssi");
        }

    };
    //endregion

    //region Runnable rssiTask
    private static final Runnable rssiTask = new Runnable() {
        public void run() {
            // gatt is checked because the task can run after disconnectDevice. The result arrives
            // in onReadRemoteRssi.
            if (gatt != null) {
                gatt.readRemoteRssi();
            }
        }
    };

    /**
     * Starting is skipped while a device is bound, so scanning resumes only after disconnectDevice
     * clears it. Stopping always goes through.
     */
    static void setScanning(boolean isScanning){
        if (bluetoothAdapter == null) {
            return;
        }

        if (isScanning) {
            if (device != null) {
                return;
            }

            bluetoothAdapter.startLeScan(scanCallback);
            Logger.logInfo("Scan started");
        } else {
            bluetoothAdapter.stopLeScan(scanCallback);
            Logger.logInfo("Scan stopped");
        }
    }

    /**
     * Only one GATT write is outstanding at a time. A packet that arrives while one is in flight
     * is queued unchanged, and setWritePending picks its version again when it is sent.
     */
    static void sendBlePacket(byte[] packet, BleVersion bleVersion) {
        UUID writeUuid;

        if (writePending) {
            pendingPackets.add(packet);
            return;
        }
        writeUuid = bleVersion == BleVersion.bleVersionSingle ? singleWriteUuid : packetWriteUuid;
        // Single mode keeps only the first byte, e.g. {5, 7} becomes {5}.
        packet = bleVersion == BleVersion.bleVersionSingle ? Arrays.copyOf(packet, 1) : packet;

        BoosterManager.ConnectionState state = BoosterManager.getConnectionState();
        // disconnectDevice sets Ready after teardown, so packets are dropped in that state as well
        // as with no connection. A dropped packet is not queued.
        if (gatt == null || state == BoosterManager.ConnectionState.boosterConnectionStateReady) {
            Logger.logInfo("No Connection");
        } else {
            BluetoothGattService service = gatt.getService(serviceUuid);
            if (service == null) {
                Logger.logInfo("Service not found");
                return;
            }

            BluetoothGattCharacteristic characteristic = service.getCharacteristic(writeUuid);
            // The default (acknowledged) write is used above 20 bytes, write-without-response for 20
            // bytes or fewer.
            if (packet.length > 20) {
                if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);
                }
            } else {
                if (characteristic.getWriteType() != BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE) {
                    characteristic.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE);
                }
            }

            // In packet mode a lone byte is sent with a leading 1, e.g. {9} is written as {1, 9}.
            if (bleVersion == BleVersion.bleVersionPacket && packet.length == 1) {
                byte[] typePacket = new byte[]{1, packet[0]};
                Logger.logInfo("Btv2 1 byte ");
                characteristic.setValue(typePacket);
            } else {
                characteristic.setValue(packet);
            }

            // The flag is set before the write, so a packet requested meanwhile is queued rather
            // than written over this one.
            setWritePending(true);

            boolean status = gatt.writeCharacteristic(characteristic);
            if (!status) {
                // A refused write gets no callback, so the flag is cleared here; the packet is lost.
                writePending = false;
                Logger.logInfo("Failed to wirte "+BoosterUtils.toHexString(packet)+" to bluetooth "+bleVersion);
            } else {
                Logger.logInfo("Sent: "+BoosterUtils.toHexString(packet)+" to bleVersion "+bleVersion);
            }
        }
    }
    //endregion

    //region other
    static boolean checkScanRequirements() {
        // Checks run in a fixed order, and the first failure returns false after its own prompt,
        // so one call raises at most one request. The result is true only when every check passes.
        // The adapter check comes last and also stores bluetoothAdapter for setScanning.
        if (!hasBleFeature()) {
            AppDelegate.showToast(AppDelegate.getAppContext().getResources().getString(R.string.device_bluetooth_version_is_old));
            return false;
        }

        // Scanning is only set up while activity_BottomNavigationBar is current. Any other
        // activity fails with just a log line.
        if (!(AppDelegate.getCurrentActivity() instanceof activity_BottomNavigationBar)) {
            Logger.logInfo("checkScanRequirements Scan Problem!");
            return false;
        }

        if (!hasLocationPermission()) {
            String location = PreferenceStorage.loadString("LocationService");
            // Until the stored LocationService value reads firstPermissionRequested, the
            // permission is requested straight away.
            if (!location.equals("firstPermissionRequested")) {
                //First call request permission
                requestLocationPermission();
                return false;
            }

            if (ActivityCompat.shouldShowRequestPermissionRationale(AppDelegate.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION)) {
                //Call request permission is "Nicht Erneut Anzeigen" was not clicked
                requestLocationPermission();
                return false;
            }

            // Past that point, the settings dialog appears once per process, and every later
            // failure shows a toast.
            if (!locationRationaleShown) {
                showLocationRationaleDialog();
                locationRationaleShown = true;
                return false;
            }

            AppDelegate.showToast(AppDelegate.getAppContext().getResources().getString(R.string.enable_location_app_settings_toast));
            return false;
        }

        // Only the network provider is checked, so GPS alone fails this test and triggers the
        // settings request.
        if (!isNetworkLocationEnabled()) {
            requestLocationSettings();
            return false;
        }

        // Fails when there is no adapter or it is off, and then asks the user to turn Bluetooth
        // on.
        if (!initBluetoothAdapter()) {
            requestEnableBluetooth();
            return false;
        }

        return true;
    }

    private static void connectToDevice(final BluetoothDevice foundDevice) {
        // Addresses for which isCarBanned is true are skipped. While a passcode is pending, only
        // the address at index 3 of the pending list is accepted.
        if (BoosterManager.isCarBanned(foundDevice.getAddress())){
            Logger.logInfo("booster was banned to connect");
            return;
        } else if(BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePasscodePending){
            if(!foundDevice.getAddress().equals(BoosterManager.getPendingCarList().get(3)))
                return;
        }

        // Only the first acceptable device is taken. Later advertisements are ignored until
        // disconnectDevice clears device.
        if (device != null) {
            return;
        }

        device = foundDevice;
        Logger.logInfo("discovered Booster. " + foundDevice.getAddress());
        // A new connection is opened on the UI thread unless a connection exists in the Conneced
        // state. In that case the existing link is disconnected instead, and its disconnect
        // callback runs disconnectDevice.
        if (!foundDevice.getAddress().equals(device.getAddress()) || gatt == null || BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStateConneced) {
            Logger.logInfo("try to connect to new device");
            AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
                public void run() {
                    // autoConnect is false, so this is a direct connection attempt.
                    gatt = foundDevice.connectGatt(AppDelegate.getAppContext(), false, gattCallback);
                    if (!BoosterManager.isInSpecialScreen()) {
                        Logger.showProgressStatus(AppDelegate.getAppContext().getResources().getString(R.string.connecting_status));
                    }
                }
            });
        } else {
            // Reconnect
            Logger.logInfo("Previous device found!!(reconnecting)");
            Logger.showProgressStatus(AppDelegate.getAppContext().getResources().getString(R.string.reconnecting_status));
            gatt.disconnect();
        }
    }

    static void scheduleScanTimeout(boolean reschedule) {
        // true posts scanTimeoutTask 10 seconds ahead; false removes every pending callback on
        // that handler. Posting twice without a cancel runs the task twice.
        if (reschedule) {
            scanTimeoutHandler.postDelayed(scanTimeoutTask, 10 * 1000);
        } else if (scanTimeoutHandler != null) {
            scanTimeoutHandler.removeCallbacksAndMessages(null);
        }
    }

    static boolean hasLocationPermission() {
        int permission = ContextCompat.checkSelfPermission(AppDelegate.getCurrentActivity(), Manifest.permission.ACCESS_FINE_LOCATION);
        return permission == PackageManager.PERMISSION_GRANTED;
    }

    /**
     * Calls must pair, because unregistering a receiver that is not registered makes Android throw
     * IllegalArgumentException.
     */
    static void registerReceivers(boolean isRegistering) {
        if (isRegistering) {
            AppDelegate.getAppContext().registerReceiver(stateReceiver, new IntentFilter(BluetoothAdapter.ACTION_STATE_CHANGED));
            AppDelegate.getAppContext().registerReceiver(locationReceiver, new IntentFilter(LocationManager.PROVIDERS_CHANGED_ACTION));
        } else {
            AppDelegate.getAppContext().unregisterReceiver(stateReceiver);
            AppDelegate.getAppContext().unregisterReceiver(locationReceiver);
        }
    }

    static boolean initBluetoothAdapter() {
        BluetoothManager bluetoothManager = (BluetoothManager)AppDelegate.getCurrentActivity().getSystemService(Context.BLUETOOTH_SERVICE);
        // The adapter is stored even when disabled, so setScanning can use it once Bluetooth turns
        // on.
        bluetoothAdapter = bluetoothManager.getAdapter();
        if (bluetoothAdapter == null || !bluetoothAdapter.isEnabled()) {
            return false;
        }

        return true;
    }

    static void requestEnableBluetooth() {
        Intent intent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
        AppDelegate.getCurrentActivity().startActivityForResult(intent, 1);
    }


    static void disconnectDevice() {
        Logger.logInfo("disconnectDevice");
        // With no connection, only the manager resets and the state, scan and UI steps below run.
        if (gatt != null) {
            // Clears the link, the device binding, the pending RSSI read and the write queue, so
            // the next connection starts with nothing in flight.
            gatt.close();
            gatt.disconnect();
            gatt = null;
            device = null;
            rssiHandler.removeCallbacks(rssiTask);
            pendingPackets = new ArrayList<byte[]>();
            writePending = false;
        }

        // The state checks below run after BoosterManager.reset(), so they see whatever state that
        // call leaves.
        BoosterManager.reset();
        UpdateManager.getInstance().resetState();

        // Unless a passcode is pending, the state becomes Ready, scanning restarts when
        // isPopDeferred() is false, and the connection error is shown. With a passcode pending,
        // none of these happen.
        if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {
            BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStateReady);
        }

        if (!AppDelegate.isPopDeferred() && BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {
            setScanning(true);
        }

        AppDelegate.dismissDialog();
        if (BoosterManager.getConnectionState() != BoosterManager.ConnectionState.boosterConnectionStatePasscodePending) {
            Logger.showError(AppDelegate.getAppContext().getResources().getString(R.string.HUDErrorBoosterConnection));
        }
    }

    private static void setWritePending(boolean isWritePending) {
        writePending = isWritePending;
        // One packet is drained per completed write. E.g. with [A, B] queued, a finished write
        // sends A and sets the flag again, and the next completion sends B.
        if (!writePending && pendingPackets.size() > 0) {
            byte[] data = pendingPackets.get(0);
            BleVersion version = BleVersion.bleVersionPacket;
            // A one-byte 0xFB packet goes through the single-write characteristic except during
            // flashing. Everything else is sent as a packet.
            if (data.length == 1 && BoosterUtils.unsignedByte(data[0]) == 0xFB) {
                if (!UpdateManager.getInstance().isFlashing()) {
                    version = BleVersion.bleVersionSingle;
                }
            }
            // sendBlePacket sees writePending false here, so it writes rather than re-queues, and
            // the head is removed only afterwards. If that write is refused, the rest of the queue
            // waits for the next completed write.
            sendBlePacket(pendingPackets.get(0), version);
            pendingPackets.remove(0);
        }
    }

    private static void requestLocationSettings() {
        GoogleApiClient googleApiClient = new GoogleApiClient.Builder(AppDelegate.getAppContext()).addApi(LocationServices.API).build();
        // The check is issued right after connect() without waiting, and the client is
        // disconnected in the result callback.
        googleApiClient.connect();
        LocationRequest locationRequest = LocationRequest.create();

        LocationSettingsRequest.Builder builder = new LocationSettingsRequest.Builder().addLocationRequest(locationRequest);
        builder.setAlwaysShow(true);
        // setNeedBle asks that BLE scanning be enabled as part of the location settings.
        builder.setNeedBle(true);

        PendingResult<LocationSettingsResult> requestResult = LocationServices.SettingsApi.checkLocationSettings(googleApiClient, builder.build());

        //Result
        requestResult.setResultCallback(new ResultCallback<LocationSettingsResult>() {
            public void onResult(LocationSettingsResult result) {
                googleApiClient.disconnect();
                final Status status = result.getStatus();

                // Only RESOLUTION_REQUIRED prompts the user, with request code 100. The other
                // codes just log.
                switch (status.getStatusCode()) {
                    case LocationSettingsStatusCodes.SUCCESS:
                        Logger.logInfo("All location settings are satisfied.");
                        break;
                    case LocationSettingsStatusCodes.RESOLUTION_REQUIRED:
                        Logger.logInfo("Location settings are not satisfied. Show the user a dialog to upgrade location settings ");
                        try {
                            // Show the dialog by calling startResolutionForResult().
                            status.startResolutionForResult(AppDelegate.getCurrentActivity(), 100);
                        } catch (IntentSender.SendIntentException e) {
                            Logger.logInfo("PendingIntent unable to execute request.");
                        }
                        break;
                    case LocationSettingsStatusCodes.SETTINGS_CHANGE_UNAVAILABLE:
                        String errorMessage = "Location settings are inadequate, and cannot be fixed here. Dialog not created.";
                        Logger.logInfo(errorMessage);
                        break;
                }
            }
        });
    }

    private static boolean hasBleFeature() {
        return AppDelegate.getCurrentActivity().getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE);
    }

    private static void requestLocationPermission() {
        // Request code 2; the answer goes to the current activity's permission result callback.
        ActivityCompat.requestPermissions(AppDelegate.getCurrentActivity(), new String[]{Manifest.permission.ACCESS_FINE_LOCATION}, 2);
    }

    private static boolean isNetworkLocationEnabled() {
        LocationManager locationManager = (LocationManager)AppDelegate.getCurrentActivity().getSystemService(Context.LOCATION_SERVICE);
        return locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER);
    }

    private static void showLocationRationaleDialog() {
        // Built and shown on the UI thread. The message is two string resources joined and parsed
        // as HTML.
        AppDelegate.getCurrentActivity().runOnUiThread(new Runnable() {
            public void run() {
                Logger.hideProgressStatus();

                ContextThemeWrapper ctx = new ContextThemeWrapper(AppDelegate.getCurrentActivity(), R.style.DialogCustom);
                AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
                Spanned messageText = Html.fromHtml(AppDelegate.getCurrentActivity().getResources().getString(R.string.android_need_net_location_for_ble) +
                        AppDelegate.getCurrentActivity().getResources().getString(R.string.link_android_need_net_location_for_ble));
                builder.setTitle(R.string.title_android_need_net_location_for_ble)
                        .setMessage(messageText)
                        .setCancelable(true)
                        .setNegativeButton(R.string.cancel_in_alert, null)
                        .setPositiveButton(R.string.android_settings_to_aktive_location, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int which) {
                                // Opens the system details page for this app's package, where
                                // location permission can be granted.
                                AppDelegate.getCurrentActivity().startActivity(
                                        new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, Uri.parse("package:com.maxhaust.maxhaust.maxhaust")));
                            }
                        });
                AppDelegate.showDialog(builder);

            }
        });
    }

    private static void refreshBoosterState() {
        // Runs through versionHandler 2 seconds after a revision read, unless that read matched
        // the 1.0 literal.
        BoosterManager.checkConnection();
    }
    //endregion
}
