/*
 * STAND-IN for the sound booster. It is not part of the app. The booster is a hardware device that
 * cannot be rebuilt here, so the tests and the start example run this plain stand-in instead: it
 * sits on Robolectric's Bluetooth LE shadows, keeps the booster's state in public fields (car,
 * versions, settings, profiles, PIN, ECU block and sound list) and answers the app's frames from
 * that state. It uses none of the app's classes.
 * It also keeps a flash memory that the STM32 bootloader exchange erases and writes, and takes
 * sound-module firmware and sound uploads; after a reset it runs what was written.
 * Protocol 1.0: set revision = V1.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothStatusCodes;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Booster {

    // Frame types (PacketType ordinal + 1) and opcodes of the v2/v3 framing.
    public static final int FLASH = 0x01, INIT = 0x02, PAIRING = 0x03, KNOB = 0x05, SETTINGS = 0x06,
            PROFILE_DATA = 0x08, SWITCH = 0x09, CHANGING_METHOD = 0x0A, ACTIVE_PROFILES = 0x0B,
            STARTER_PROFILE = 0x0C, CITY_HIGHWAY = 0x0D, VOLUME_SETTING = 0x0E, DEMO_MODE = 0x0F,
            ECU = 0x11, DIAG = 0x12, ALERT = 0x13, KICKDOWN = 0x16, DIAG_INFO = 0x17;
    public static final int READ = 0, WRITE = 1, ACK = 2, NACK = 3;

    static final UUID SERVICE = uuid("ffe0"), SINGLE = uuid("ffe1"), PACKET = uuid("fff3"),
            NOTIFY = uuid("ffe2"), CCCD = uuid("2902"), DEVICE_INFO = uuid("180a"), REVISION = uuid("2a28");

    /** One frame the app sent: type, opcode, payload. */
    public static final class Frame {
        public final int type, opcode;
        public final byte[] payload;
        Frame(int type, int opcode, byte[] payload) { this.type = type; this.opcode = opcode; this.payload = payload; }
        @Override public String toString() { return String.format("%02X/%d %s", type, opcode, hex(payload)); }
    }

    // ---- State (configure before advertise(); tests may read and change it at any time) ----
    public final String mac;
    public String name = "MAXHAUST";
    public int rssi = -60;
    /** "v3.0", "v2.0" or V1 = "Software Revision" (protocol 1.0). */
    public String revision = "v3.0";
    /** brand, model, type, engine; empty = empty booster (car-data version 0). */
    public List<String> carNames = new ArrayList<>(List.of("Audi", "A4", "B8 (-)", "2.0 TDI"));
    public int carDataMajor = 2, carDataMinor = 3;
    public float firmware = 11.5f, hardware = 3.2f;
    public boolean mainSwitch = true;
    /** B2 globals: 1 off/2 city/3 highway (-1 n/a); 0/1 (-1 n/a); profile no. or -2 last used; 1-based
     *  method; kickdown profile (-1 n/a, 0/-3 needs update, -2 inactive) and timer (-2 never, n x 10 s). */
    public int cityHighway = 1, volumeSetting = 0, starterProfile = -2, changingMethod = 2,
            kickdownProfile = -2, kickdownTimer = -2;
    public int demoMode = 0;
    /** B9: number of car-button profiles, current profile no. (1-based), "car profiles" method no. */
    public int profileCount = 2, currentProfile = 1, carProfilesMethod = 1;
    /** Profile no. n is titles.get(n-1) / profileValues.get(n-1) (24 bytes each, saved values). */
    public List<String> titles = new ArrayList<>(List.of("Sport", "Comfort", "Race"));
    public List<byte[]> profileValues = new ArrayList<>(List.of(profile(80, 1), profile(50, 2), profile(100, 3)));
    public List<Integer> order = new ArrayList<>(List.of(1, 2, 3));
    /** The current profile's live values: knob writes change them, a save stores them. */
    public byte[] liveValues = profileValues.get(0).clone();
    public List<String> methodTitles = new ArrayList<>(List.of("Car Profiles", "ESP Button", "Drive Select"));
    public List<String> methodShortTitles = new ArrayList<>(List.of("CP", "ESP", "DS"));
    /** null = no PIN. */
    public String pin = null, email = null;
    /** App device ids that paired (Pairing/Read with the right PIN, or set the PIN). */
    public Set<Integer> pairedIds = new HashSet<>();
    public int gasPedalInfo = 1;
    /** ECU block: 10-char id (null = no ECU block, "Not found"), speaker bits, module HW/FW, sounds. */
    public String ecuId = "MAXHAUST  ";
    public int speakerMask = 0x03, moduleHw = 3, moduleFw = 0x0E;
    public Map<Integer, String> sounds = new LinkedHashMap<>();
    /** Remote service: code shown to the user, expected 6-digit pin, result (1 = developer mode, else TCP port). */
    public int diagCode = 42;
    public String diagPin = "123456";
    public int diagResult = 2121;
    /** DiagInfo: CAN connection and RPM signal (1 OK, 0 error); module status bytes 2..7. */
    public int canConnection = 1, rpmSignal = 1;
    public byte[] moduleStatus = new byte[6];

    // ---- What the app sent ----
    public final List<Frame> received = new CopyOnWriteArrayList<>();
    public final List<Integer> singleBytes = new CopyOnWriteArrayList<>();
    /** Device id of the last Init/Read. */
    public int lastDeviceId;

    // ---- Link ----
    private final Handler main = new Handler(Looper.getMainLooper());
    private final BluetoothDevice device;
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifyChar;
    private final ByteArrayOutputStream rx = new ByteArrayOutputStream();
    private boolean advertising;

    public Booster() { this("C4:BE:84:10:20:30"); }

    public Booster(String mac) {
        this.mac = mac;
        sounds.put(1, "xR07");
        sounds.put(2, "xS03");
        sounds.put(3, "xU02");
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(mac); // cached: the app gets this one
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::onConnectGatt);
    }

    // ---- Advertising and the GATT link ----

    /** Starts advertising: while not connected, every LE scan the app runs gets this device once a second. */
    public void advertise() {
        shadowOf(device).setName(name);
        if (!advertising) { advertising = true; main.post(this::advert); }
    }

    public void stopAdvertising() { advertising = false; }

    private void advert() {
        if (!advertising) return;
        if (!connected()) {
            for (BluetoothAdapter.LeScanCallback cb : new ArrayList<>(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks())) {
                cb.onLeScan(device, rssi, scanRecord());
            }
        }
        main.postDelayed(this::advert, 1000);
    }

    /** Flags, 16-bit service UUIDs 0000 and FFE0 (bytes 5..8 = 00 00 E0 FF), complete name; 31 bytes. */
    private byte[] scanRecord() {
        byte[] n = name.getBytes(StandardCharsets.US_ASCII);
        byte[] r = new byte[31];
        byte[] head = {0x02, 0x01, 0x06, 0x05, 0x02, 0x00, 0x00, (byte) 0xE0, (byte) 0xFF, (byte) (n.length + 1), 0x09};
        System.arraycopy(head, 0, r, 0, head.length);
        System.arraycopy(n, 0, r, head.length, Math.min(n.length, 31 - head.length));
        return r;
    }

    public boolean connected() {
        return gatt != null && shadowOf(gatt).isConnected() && !shadowOf(gatt).isClosed();
    }

    /** The device drops the link (out of range, power off). */
    public void disconnect() {
        BluetoothGatt g = gatt;
        if (g != null) main.post(() -> shadowOf(g).notifyDisconnection(mac));
    }

    /** While on, the link refuses the app's writes, as Android does while another GATT operation runs. */
    public void refuseWrites(boolean refuse) {
        if (gatt != null) shadowOf(gatt).setWriteCharacteristicResult(refuse ? BluetoothStatusCodes.ERROR_GATT_WRITE_REQUEST_BUSY : BluetoothStatusCodes.SUCCESS);
    }

    private void onConnectGatt(BluetoothGatt g) {
        ShadowBluetoothGatt sg = shadowOf(g);
        gatt = g;
        app = sg.getGattCallback();
        rx.reset();
        bootState = 0; upload = null; // a dropped link ends the bootloader's sync and any upload
        // Device Information first, so the revision read is the app's first GATT op;
        // the shadow keeps services in a HashSet, so it gets an ordered one.
        try { ReflectionHelpers.setField(sg, "discoverableServices", new LinkedHashSet<BluetoothGattService>()); } catch (RuntimeException ignored) { }
        BluetoothGattService info = new BluetoothGattService(DEVICE_INFO, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        BluetoothGattCharacteristic rev = new BluetoothGattCharacteristic(REVISION,
                BluetoothGattCharacteristic.PROPERTY_READ, BluetoothGattCharacteristic.PERMISSION_READ);
        rev.setValue(revision.getBytes(StandardCharsets.US_ASCII));
        info.addCharacteristic(rev);
        BluetoothGattService svc = new BluetoothGattService(SERVICE, BluetoothGattService.SERVICE_TYPE_PRIMARY);
        int w = BluetoothGattCharacteristic.PROPERTY_WRITE | BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE;
        svc.addCharacteristic(new BluetoothGattCharacteristic(SINGLE, w, BluetoothGattCharacteristic.PERMISSION_WRITE));
        svc.addCharacteristic(new BluetoothGattCharacteristic(PACKET, w, BluetoothGattCharacteristic.PERMISSION_WRITE));
        notifyChar = new BluetoothGattCharacteristic(NOTIFY, BluetoothGattCharacteristic.PROPERTY_NOTIFY, 0);
        notifyChar.addDescriptor(new BluetoothGattDescriptor(CCCD,
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        svc.addCharacteristic(notifyChar);
        sg.addDiscoverableService(info);
        sg.addDiscoverableService(svc);
        sg.allowCharacteristicNotification(notifyChar);
        sg.setGattCallback(new Tap(app));
        // connectGatt has not returned yet (the app stores the gatt from its result): connect later.
        main.post(() -> sg.notifyConnection(mac));
    }

    /** Sees the app's writes and reads (the shadow calls these synchronously), then passes them on. */
    private final class Tap extends BluetoothGattCallback {
        final BluetoothGattCallback to;
        Tap(BluetoothGattCallback to) { this.to = to; }

        @Override public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] v = c.getValue() == null ? new byte[0] : c.getValue();
            if (c.getUuid().equals(SINGLE) && v.length > 0) onSingle(v[0] & 0xFF);
            else if (c.getUuid().equals(PACKET)) onPacketWrite(v);
            to.onCharacteristicWrite(g, c, status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, byte[] v, int status) {
            if (c.getUuid().equals(REVISION)) { v = revision.getBytes(StandardCharsets.US_ASCII); c.setValue(v); }
            to.onCharacteristicRead(g, c, v, status);
        }
        @Override public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (c.getUuid().equals(REVISION)) c.setValue(revision.getBytes(StandardCharsets.US_ASCII));
            to.onCharacteristicRead(g, c, status);
        }
        @Override public void onConnectionStateChange(BluetoothGatt g, int s, int n) { to.onConnectionStateChange(g, s, n); }
        @Override public void onServicesDiscovered(BluetoothGatt g, int s) { to.onServicesDiscovered(g, s); }
        @Override public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int s) { to.onDescriptorWrite(g, d, s); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s, byte[] v) { to.onDescriptorRead(g, d, s, v); }
        @Override public void onDescriptorRead(BluetoothGatt g, BluetoothGattDescriptor d, int s) { to.onDescriptorRead(g, d, s); }
        @Override public void onReadRemoteRssi(BluetoothGatt g, int r, int s) { to.onReadRemoteRssi(g, r, s); }
        @Override public void onMtuChanged(BluetoothGatt g, int m, int s) { to.onMtuChanged(g, m, s); }
        @Override public void onPhyUpdate(BluetoothGatt g, int tx, int rx, int s) { to.onPhyUpdate(g, tx, rx, s); }
        @Override public void onPhyRead(BluetoothGatt g, int tx, int rx, int s) { to.onPhyRead(g, tx, rx, s); }
    }

    // ---- Device -> app ----

    /** Sends a frame F8 lenLo lenHi type opcode payload, in notifications of at most 20 bytes. */
    public void send(int type, int opcode, byte... payload) {
        byte[] f = new byte[payload.length + 5];
        f[0] = (byte) 0xF8; f[1] = (byte) payload.length; f[2] = (byte) (payload.length >> 8);
        f[3] = (byte) type; f[4] = (byte) opcode;
        System.arraycopy(payload, 0, f, 5, payload.length);
        for (int p = 0; p < f.length; p += 20) notifyRaw(Arrays.copyOfRange(f, p, Math.min(f.length, p + 20)));
    }

    /** One FFE2 notification, delivered on the main looper through the app's onCharacteristicChanged. */
    public void notifyRaw(byte... value) {
        BluetoothGatt g = gatt;
        BluetoothGattCallback cb = app;
        BluetoothGattCharacteristic c = notifyChar;
        main.post(() -> {
            if (g != gatt || !connected()) return;
            c.setValue(value);
            cb.onCharacteristicChanged(g, c);
        });
    }

    public void alert(String text) { send(ALERT, WRITE, ascii(text)); }
    public void ecuChanged() { send(ECU, WRITE, ecuBlock()); }
    public void requestInit() { send(INIT, READ); }
    /** Pairing/Read: asks the user to set a PIN. */
    public void requestPin() { send(PAIRING, READ); }
    /** A lone 1F: the app answers FB on FFE1. */
    public void send1F() { notifyRaw((byte) 0x1F); }
    /** The car's own volume control moved the current profile's volumes: the booster reports them (KnobControl/Write). */
    public void volumesChanged(byte... volumes) {
        System.arraycopy(volumes, 0, liveValues, 0, 8);
        send(KNOB, WRITE, Arrays.copyOf(liveValues, 8));
    }

    // ---- App -> device ----

    /** FFE1 single bytes: FA enter bootloader, FB reset (onBootSingle), recorded; with revision V1 all commands of protocol 1.0. */
    private void onSingle(int b) {
        singleBytes.add(b);
        if (V1.equals(revision)) onV1Byte(b);
        onBootSingle(b);
    }

    /** FFF3 writes are [pieceLen] piece; the pieces make up F8 frames (in bootloader mode: onBootBytes). */
    private void onPacketWrite(byte[] v) {
        if (bootloader) { onBootBytes(v); return; }
        if (v.length < 2) return;
        rx.write(v, 1, Math.min(v[0] & 0xFF, v.length - 1));
        byte[] b = rx.toByteArray();
        int p = 0;
        while (b.length - p >= 5) {
            if (b[p] != (byte) 0xF8) { p = b.length; break; } // not a frame start: drop, resync on the next
            int len = (b[p + 1] & 0xFF) | (b[p + 2] & 0xFF) << 8;
            if (b.length - p < len + 5) break;
            Frame f = new Frame(b[p + 3] & 0xFF, b[p + 4] & 0xFF, Arrays.copyOfRange(b, p + 5, p + 5 + len));
            p += len + 5;
            received.add(f);
            onFrame(f.type, f.opcode, f.payload);
        }
        rx.reset();
        rx.write(b, p, b.length - p);
    }

    private void onFrame(int type, int op, byte[] d) {
        int d0 = d.length > 0 ? d[0] : 0;
        switch (type) {
            case INIT:
                if (op != READ) break;
                if (d.length >= 4) lastDeviceId = le(d, 0, 4);
                if (pin != null && !pairedIds.contains(lastDeviceId)) send(PAIRING, NACK, ascii(pinInfo()));
                else sendInit();
                break;
            case PAIRING:
                if (op == READ && d.length >= 8) {
                    String given = new String(d, 0, 4, StandardCharsets.US_ASCII);
                    if (pin == null || pin.equals(given)) { pairedIds.add(le(d, 4, 4)); sendInit(); }
                    else send(PAIRING, NACK, ascii(pinInfo()));
                } else if (op == ACK) {
                    send(PAIRING, ACK, pin == null ? new byte[0] : ascii(pinInfo()));
                } else if (op == WRITE && d.length == 0) {
                    pin = null; email = null;
                } else if (op == WRITE) { // join("%", carNames) + "," + pin + "," + email (PinCodeFragment)
                    String[] s = new String(d, StandardCharsets.UTF_8).split(",", -1);
                    pin = s.length > 1 ? s[1] : "";
                    email = s.length > 2 ? s[2] : "";
                    pairedIds.clear();
                    pairedIds.add(lastDeviceId);
                    sendInit();
                }
                break;
            case SWITCH:
                if (op == READ) toggleSwitch();
                break;
            case SETTINGS:
                if (op != READ || d.length == 0) break;
                if ((d0 & 0xFF) == 0xF0) toggleSwitch();
                else if ((d0 & 0xFF) == 0xFA) { // save, optional new title
                    if (d.length > 1) titles.set(currentProfile - 1, new String(d, 1, d.length - 1, StandardCharsets.UTF_8));
                    profileValues.set(currentProfile - 1, liveValues.clone());
                    send(PROFILE_DATA, ACK, cat(new byte[]{(byte) currentProfile}, liveValues));
                }
                break;
            case KNOB:
                if (op == READ && d0 == 0x0D) send(KNOB, READ, (byte) 0x0D, (byte) gasPedalInfo);
                else if (op == WRITE && d.length == 8) System.arraycopy(d, 0, liveValues, 0, 8);
                else if (op == WRITE && d.length == 2 && d0 >= 0 && d0 < 24) liveValues[d0] = d[1];
                break;
            case PROFILE_DATA:
                if (op == WRITE && d0 >= 1 && d0 <= titles.size()) {
                    currentProfile = d0;
                    liveValues = profileValues.get(d0 - 1).clone();
                    sendProfile();
                } else if (op == READ) {
                    liveValues = profileValues.get(currentProfile - 1).clone();
                    sendProfile();
                } else if (op == ACK && d.length == 0) { // new profile: offer a title and start values
                    liveValues = profileValues.get(currentProfile - 1).clone();
                    byte[] title = Arrays.copyOf(ascii("Profile " + (titles.size() + 1)), 16);
                    send(PROFILE_DATA, NACK, cat(new byte[]{(byte) (titles.size() + 1), (byte) currentProfile}, title, liveValues));
                } else if (op == ACK) { // save the new profile under this title
                    titles.add(new String(d, StandardCharsets.UTF_8));
                    profileValues.add(liveValues.clone());
                    order.add(titles.size());
                    currentProfile = titles.size();
                    sendInit();
                } else if (op == NACK && d0 >= 1) { // delete, then tell the app its (maybe new) current profile
                    deleteProfile(d0);
                    sendProfile();
                }
                break;
            case ACTIVE_PROFILES:
                if (op == WRITE) { order.clear(); for (byte x : d) order.add(x & 0xFF); }
                break;
            case CHANGING_METHOD:
                if (op == READ && d.length > 0) { changingMethod = d0; send(type, WRITE, (byte) d0); }
                break;
            case STARTER_PROFILE:
                if (op == READ && d.length > 0) { starterProfile = d0; send(type, WRITE, (byte) d0); }
                break;
            case CITY_HIGHWAY:
                if (op == READ && d.length > 0) { cityHighway = d0; send(type, WRITE, (byte) d0); }
                break;
            case VOLUME_SETTING:
                if (op == READ && d.length > 0) { volumeSetting = d0; send(type, WRITE, (byte) d0); }
                break;
            case KICKDOWN:
                if (op == READ && d.length > 1) {
                    kickdownProfile = d0; kickdownTimer = d[1];
                    send(type, WRITE, (byte) kickdownProfile, (byte) kickdownTimer);
                }
                break;
            case DEMO_MODE:
                if (op == READ && d.length > 0) demoMode = d0;
                break;
            case DIAG:
                if (op == READ && d.length == 0) send(DIAG, WRITE, (byte) diagCode, (byte) (diagCode >> 8));
                else if (op == READ && d.length == 10) {
                    String code = String.format("%04d", diagCode);
                    String given = new String(d, StandardCharsets.US_ASCII);
                    if (!given.equals(code + diagPin)) send(DIAG, NACK);
                    else send(DIAG, READ, (byte) diagResult, (byte) (diagResult >> 8));
                }
                break;
            case DIAG_INFO:
                if (op == READ && d0 == 1) send(DIAG_INFO, WRITE, (byte) 0xF7, (byte) canConnection, (byte) rpmSignal);
                else if (op == READ && d0 == 2) send(DIAG_INFO, WRITE, cat(new byte[]{0, (byte) moduleFw}, moduleStatus));
                break;
            case FLASH: // delete a sound, or an upload
                if (op == WRITE && upload == null && d.length == 6 && le(d, 0, 4) == 4 && d[4] == 1) {
                    sounds.remove((int) d[5]);
                    send(FLASH, WRITE, soundList());
                } else if (op == WRITE) onUpload(d);
                break;
            default:
                break;
        }
    }

    private void toggleSwitch() {
        mainSwitch = !mainSwitch;
        send(SWITCH, WRITE, (byte) (mainSwitch ? 1 : 0));
    }

    private void sendProfile() { send(PROFILE_DATA, WRITE, cat(new byte[]{(byte) currentProfile}, liveValues)); }

    /** As the app renumbers: numbers from the car-button count on are removed, lower ones only leave the order. */
    private void deleteProfile(int no) {
        if (no > titles.size()) return;
        order.remove(Integer.valueOf(no));
        if (no >= profileCount) {
            titles.remove(no - 1);
            profileValues.remove(no - 1);
            order.replaceAll(x -> x > no ? x - 1 : x);
            if (currentProfile > no) currentProfile--;
        }
        if (currentProfile == no || currentProfile > titles.size()) {
            currentProfile = order.isEmpty() ? 1 : order.get(0);
            liveValues = profileValues.get(currentProfile - 1).clone();
        }
    }

    /** "brand%model%type%engine,PIN,email" as the app's handlePairingResponse splits it. */
    private String pinInfo() {
        return String.join("%", carNames) + "," + pin + "," + (email == null ? "" : email);
    }

    // ---- Protocol 1.0: single bytes on FFE1, one byte per notification back ----

    /** The revision of a protocol-1.0 booster. */
    public static final String V1 = "Software Revision";
    /** Acks the app owes for the block just sent, in order; when the last one came, EE commits the block. */
    private final List<Integer> v1Acks = new ArrayList<>();
    /** Knob the app chose with 200+code (1 volume, 2 idle, 3 dynamic, 4 starter); value bytes 0..100 set it. */
    private int v1Knob;

    private void onV1Byte(int b) {
        if (!v1Acks.isEmpty() && b == v1Acks.get(0)) {
            v1Acks.remove(0);
            if (v1Acks.isEmpty()) v1Notify(0xEE);
            return;
        }
        v1Acks.clear();
        if (b == 0xA0) v1Block();
        else if (b == 0xA3) v1Titles(0xA3, methodTitles);
        else if (b == 0xA4) v1Titles(0xA4, methodShortTitles);
        else if (b == 0xA5) v1Titles(0xA5, titles);
        else if (b > 100 && b <= 100 + titles.size()) { // select or read back a profile
            currentProfile = b - 100;
            liveValues = profileValues.get(currentProfile - 1).clone();
            v1Notify(0xA2, currentProfile, liveValues[0], liveValues[8], liveValues[9], liveValues[10]);
        } else if (b == 0x99 || b == 0xF0) { mainSwitch = !mainSwitch; v1Notify(mainSwitch ? 0xF1 : 0xF0); }
        else if (b == 0xFA) profileValues.set(currentProfile - 1, liveValues.clone());
        else if (b > 0x70 && b < 0x76) { changingMethod = b - 0x70; v1Notify(b); }
        else if (b > 0xC0 && b < 0xC7) { starterProfile = b == 0xC6 ? -2 : b - 0xC0; v1Notify(b); }
        else if (b > 0xC8 && b < 0xD0) { v1Knob = b - 0xC8; v1Notify(b); }
        else if (b >= 0xD0 && b <= 0xD2) { cityHighway = b - 0xCF; v1Notify(b); }
        else if (b == 0xDD || b == 0xDE) { volumeSetting = b - 0xDD; v1Notify(b); }
        else if (b == 0xEC || b == 0xED) demoMode = b - 0xEC;
        else if (b <= 100 && v1Knob == 1) Arrays.fill(liveValues, 0, 8, (byte) b);
        else if (b <= 100 && v1Knob > 1 && v1Knob < 5) liveValues[6 + v1Knob] = (byte) b;
    }

    /** A1 L b1..b12 EF: switch, ch mode-1, volume, starter (6 = last used), method+112, profile count,
     *  current profile, its volume/idle/dynamic/starter, car-profiles method+112; the app acks L. */
    private void v1Block() {
        byte[] v = liveValues;
        byte[] d = {(byte) (mainSwitch ? 1 : 0), (byte) (cityHighway - 1), (byte) volumeSetting,
                (byte) (starterProfile < 1 ? 6 : starterProfile), (byte) (changingMethod + 112), (byte) profileCount,
                (byte) currentProfile, v[0], v[8], v[9], v[10], (byte) (carProfilesMethod + 112)};
        v1Notify(0xA1, d.length - 1);
        for (byte x : d) notifyRaw(x);
        v1Notify(0xEF);
        v1Acks.add(d.length - 1);
    }

    /** start, then per title its length, chars and '&' (the app acks the length), EF (the app acks the count). */
    private void v1Titles(int start, List<String> list) {
        v1Notify(start);
        for (String t : list) {
            byte[] a = ascii(t);
            notifyRaw((byte) a.length);
            for (byte x : a) notifyRaw(x);
            v1Notify('&');
            v1Acks.add(a.length);
        }
        v1Notify(0xEF);
        v1Acks.add(list.size());
    }

    private void v1Notify(int... bytes) { for (int x : bytes) notifyRaw((byte) x); }

    // ---- Init block ----

    public byte[] initBlock() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xB0);
        put(o, 0xB2, (byte) (mainSwitch ? 1 : 0), (byte) cityHighway, (byte) volumeSetting, (byte) starterProfile,
                (byte) changingMethod, (byte) kickdownProfile, (byte) kickdownTimer, (byte) 0);
        put(o, 0xB5, liveValues);
        put(o, 0xB9, (byte) profileCount, (byte) currentProfile, (byte) carProfilesMethod);
        boolean empty = carNames.isEmpty();
        put(o, 0xB1, ascii(String.join("%", carNames) + "~" + (empty ? 0 : carDataMajor) + "~" + (empty ? 0 : carDataMinor)
                + "~" + firmware + "~" + hardware));
        put(o, 0xB3, ascii(String.join("~", titles)));
        byte[] ord = new byte[order.size()];
        for (int i = 0; i < ord.length; i++) ord[i] = (byte) (int) order.get(i);
        put(o, 0xB4, ord);
        put(o, 0xB6, ascii(String.join("~", methodTitles)));
        put(o, 0xB7, ascii(String.join("~", methodShortTitles)));
        if (ecuId != null) put(o, 0xB8, ecuBlock());
        o.write(0xBF);
        return o.toByteArray();
    }

    public void sendInit() { send(INIT, WRITE, initBlock()); }

    /** id(10) speakers 0xA0+HW FW, then AA count and 5-byte records (index, 4-char name). */
    public byte[] ecuBlock() {
        byte[] id = Arrays.copyOf(ascii(ecuId == null ? "Not found " : ecuId), 10);
        return cat(id, new byte[]{(byte) speakerMask, (byte) (0xA0 + moduleHw), (byte) moduleFw}, soundList());
    }

    public byte[] soundList() {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.write(0xAA);
        o.write(sounds.size());
        for (Map.Entry<Integer, String> s : sounds.entrySet()) {
            o.write(s.getKey());
            o.write(Arrays.copyOf(ascii(s.getValue()), 4), 0, 4);
        }
        return o.toByteArray();
    }

    // ---- Flash memory, STM32 bootloader and uploads ----

    /** Flash from 0x08000000 in 2 KB pages (0xFF = erased); firmware from offset 0, car data from CAR_DATA. */
    public static final int FLASH_BASE = 0x08000000, CAR_DATA = 0x17000;
    private static final int PAGE = 2048, CAR_DATA_NEW_HW = 0x40000;
    public final byte[] flash = filled(512 * 1024);
    /** Between FA and FB the FFF3 bytes go to the bootloader; what it did: "erase all", "erase 0-31", "write 08000000 256". */
    public boolean bootloader;
    /** The link drops (power loss) after this many written blocks; 0 = never. */
    public int dropLinkAfterWrites;
    public final List<String> bootLog = new CopyOnWriteArrayList<>();
    /** Uploaded sound files by name, and the last sound-module firmware. */
    public final Map<String, byte[]> uploadedSounds = new LinkedHashMap<>();
    public byte[] moduleImage;
    private final ByteArrayOutputStream boot = new ByteArrayOutputStream();
    private int bootState, writeAddress; // 0 wait for sync, 1 command, 0x43/0x44 erase args, 0x31 address, 2 data
    private boolean fwTouched, carTouched, restart;
    private ByteArrayOutputStream upload;
    private int uploadSize, uploadPiece, uploadType;

    private int carDataOffset() { return hardware == 3.3f ? CAR_DATA_NEW_HW : CAR_DATA; }

    /** FA enters the bootloader; FB resets: after a flash or module upload the booster runs what was written and asks for init. */
    private void onBootSingle(int b) {
        if (!revision.startsWith("v")) return; // protocol 1.0 uses these bytes otherwise
        if (b == 0xFA) { bootloader = true; bootState = 0; boot.reset(); }
        if (b != 0xFB) return;
        bootloader = false;
        if (!restart) return;
        if (fwTouched) firmware = version(Arrays.copyOf(flash, 16));
        if (carTouched) {
            String[] c = text(carDataOffset()).split(",", -1);
            carNames = c[0].isEmpty() ? new ArrayList<>() : new ArrayList<>(Arrays.asList(c[0].split("%")));
            carDataMajor = c.length > 5 ? Integer.parseInt(c[4].trim()) : 0;
            carDataMinor = c.length > 5 ? Integer.parseInt(c[5].trim()) : 0;
        }
        fwTouched = carTouched = restart = false;
        requestInit();
    }

    private void onBootBytes(byte[] v) {
        if (v.length < 1) return;
        boot.write(v, 1, Math.min(v[0] & 0xFF, v.length - 1));
        byte[] b = boot.toByteArray();
        if (bootState == 0) { // waits for the lone sync byte 7F, ignores anything else
            boot.reset();
            if (b.length == 1 && b[0] == 0x7F) { bootState = 1; notifyRaw((byte) 0x79); }
            return;
        }
        int used = bootStep(b);
        if (used == 0) return;
        boot.reset();
        boot.write(b, used, b.length - used);
    }

    /** One step of the STM32 bootloader (AN3155) over the bytes so far; returns the bytes used, 0 = needs more. */
    private int bootStep(byte[] b) {
        int n = b.length;
        if (n == 0) return 0;
        if (bootState == 1) { // command, ~command
            if (n < 2) return 0;
            int cmd = b[0] & 0xFF;
            boolean known = cmd == 0x02 || cmd == 0x43 || cmd == 0x44 || cmd == 0x31;
            // Only Get ID, Erase, Extended Erase and Write Memory are accepted. Other AN3155
            // commands, such as Get, Get Version, Read Memory and Go, which an STM32 bootloader
            // answers, get a NACK here. This accepts both erase commands, where a real bootloader
            // offers only one of the two.
            if ((cmd ^ (b[1] & 0xFF)) != 0xFF || !known) return reply(2, false);
            if (cmd == 0x02) { // Get ID: PID 0x0414 (old hardware) or 0x0421 (new hardware 3.3)
                notifyRaw((byte) 0x79, (byte) 0x01, (byte) 0x04, (byte) (hardware == 3.3f ? 0x21 : 0x14), (byte) 0x79);
                return 2;
            }
            bootState = cmd;
            return reply(2, true);
        }
        if (bootState == 0x43 || bootState == 0x44) { // N-1, N page numbers (1 or 2 bytes, MSB first), xor; FF 00 / FF FF 00 = all
            int w = bootState == 0x43 ? 1 : 2;
            if (n < w + 1) return 0;
            int count = (w == 1 ? b[0] & 0xFF : be2(b, 0)) + 1;
            // Any Extended Erase code from FFF0 up counts here as a mass erase and needs checksum
            // 00. Under AN3155 only FFFF is a mass erase; FFFE and FFFD each erase one bank, with
            // checksums 01 and 02, so this refuses them.
            boolean all = count > (w == 1 ? 0xFF : 0xFFF0);
            int len = all ? w + 1 : w + count * w + 1;
            if (n < len) return 0;
            bootState = 1;
            if (all ? b[w] != 0 : xor(b, len) != 0) return reply(len, false);
            if (all) {
                Arrays.fill(flash, (byte) 0xFF);
                fwTouched = carTouched = restart = true;
                bootLog.add("erase all");
                return reply(len, true);
            }
            int first = -1, page = -1;
            for (int i = 0; i < count; i++) {
                page = w == 1 ? b[1 + i] & 0xFF : be2(b, 2 + 2 * i);
                if ((page + 1) * PAGE > flash.length) return reply(len, false);
                Arrays.fill(flash, page * PAGE, (page + 1) * PAGE, (byte) 0xFF);
                touch(page * PAGE);
                if (first < 0) first = page;
            }
            bootLog.add("erase " + first + "-" + page);
            return reply(len, true);
        }
        if (bootState == 0x31) { // address MSB first, xor
            if (n < 5) return 0;
            writeAddress = (b[0] & 0xFF) << 24 | (b[1] & 0xFF) << 16 | (b[2] & 0xFF) << 8 | (b[3] & 0xFF);
            boolean ok = xor(b, 5) == 0 && writeAddress - FLASH_BASE >= 0 && writeAddress - FLASH_BASE < flash.length;
            bootState = ok ? 2 : 1;
            return reply(5, ok);
        }
        // data: N-1, N bytes, xor of all of them; only erased flash takes data
        int count = (b[0] & 0xFF) + 1, at = writeAddress - FLASH_BASE;
        if (n < count + 2) return 0;
        bootState = 1;
        // The data length need not be a multiple of four here, unlike AN3155 Write Memory, which
        // asks for N+1 to be one.
        boolean ok = xor(b, count + 2) == 0 && at + count <= flash.length;
        for (int i = 0; ok && i < count; i++) ok = flash[at + i] == (byte) 0xFF;
        if (!ok) return reply(count + 2, false);
        System.arraycopy(b, 1, flash, at, count);
        touch(at);
        bootLog.add(String.format("write %08X %d", writeAddress, count));
        if (--dropLinkAfterWrites == 0) { disconnect(); return count + 2; }
        return reply(count + 2, true);
    }

    private int reply(int used, boolean ack) {
        notifyRaw((byte) (ack ? 0x79 : 0x1F));
        return used;
    }

    private void touch(int offset) {
        if (offset < carDataOffset()) fwTouched = true; else carTouched = true;
        restart = true;
    }

    /** Flash/Write [size LE4] (module firmware, 261-byte packets) or [size LE4, 00, type] (sound, 260): the device asks for each packet. */
    private void onUpload(byte[] d) {
        if (upload == null) {
            if (d.length != 4 && !(d.length == 6 && d[4] == 0)) return;
            upload = new ByteArrayOutputStream();
            uploadSize = le(d, 0, 4);
            uploadPiece = d.length == 4 ? 261 : 260;
            uploadType = d.length == 4 ? -1 : d[5];
            askPacket(0);
            return;
        }
        if (d.length != Math.min(uploadPiece, uploadSize - upload.size())) { upload = null; send(FLASH, NACK); return; }
        upload.write(d, 0, d.length);
        send(FLASH, WRITE, (byte) (upload.size() * 255L / uploadSize));
        if (upload.size() < uploadSize) { askPacket(upload.size() / uploadPiece); return; }
        byte[] data = upload.toByteArray();
        upload = null;
        if (uploadType < 0) { // module firmware: runs after the upload, done = Flash/Read
            moduleImage = data;
            moduleFw = (int) version(Arrays.copyOf(data, 16));
            restart = true;
            send(FLASH, READ, (byte) 0);
        } else if (data.length >= 49 && data[44] == uploadType) { // sound: name after the type byte
            String title = new String(data, 45, 4, StandardCharsets.US_ASCII);
            uploadedSounds.put(title, data);
            int index = 1;
            for (int k : sounds.keySet()) index = Math.max(index, k + 1);
            sounds.put(index, title);
            send(FLASH, WRITE, soundList());
        } else send(FLASH, NACK);
    }

    private void askPacket(int no) { send(FLASH, ACK, no < 256 ? new byte[]{(byte) no} : new byte[]{(byte) no, (byte) (no >> 8)}); }

    /** The text written from this flash offset up to the first erased byte. */
    private String text(int offset) {
        int end = offset;
        while (end < flash.length && flash[end] != (byte) 0xFF) end++;
        return new String(flash, offset, end - offset, StandardCharsets.UTF_8);
    }

    /** "SB-FW v11.6 #00" gives 11.6; 0 if the image names no version. */
    private static float version(byte[] head) {
        Matcher m = Pattern.compile("v(\\d+(\\.\\d+)?)").matcher(new String(head, StandardCharsets.ISO_8859_1));
        return m.find() ? Float.parseFloat(m.group(1)) : 0;
    }

    private static int xor(byte[] b, int n) {
        int x = 0;
        for (int i = 0; i < n; i++) x ^= b[i] & 0xFF;
        return x;
    }

    private static int be2(byte[] b, int off) { return (b[off] & 0xFF) << 8 | (b[off + 1] & 0xFF); }

    private static byte[] filled(int n) {
        byte[] b = new byte[n];
        Arrays.fill(b, (byte) 0xFF);
        return b;
    }

    // ---- Inspection helpers ----

    /** Frames of this type and opcode the app sent, oldest first. */
    public List<Frame> frames(int type, int opcode) {
        List<Frame> r = new ArrayList<>();
        for (Frame f : received) if (f.type == type && f.opcode == opcode) r.add(f);
        return r;
    }

    public boolean got(int type, int opcode) { return !frames(type, opcode).isEmpty(); }

    // ---- Bytes ----

    /** 24 profile values: volumes, RPMs, tone, backfire, sound index 1. */
    static byte[] profile(int volume, int variant) {
        byte[] v = new byte[24];
        for (int i = 0; i < 8; i++) v[i] = (byte) (i % 2 == 0 ? volume : volume * 3 / 4);
        byte[] rest = {50, 60, 40, 30, 1, 1, 50, 50, 50, 2, 3, 0, 0, 0, 0, 1};
        System.arraycopy(rest, 0, v, 8, 16);
        v[9] = (byte) (50 + variant * 10);
        return v;
    }

    private static void put(ByteArrayOutputStream o, int marker, byte... data) { o.write(data, 0, data.length); o.write(marker); }

    private static byte[] cat(byte[]... parts) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        for (byte[] p : parts) o.write(p, 0, p.length);
        return o.toByteArray();
    }

    private static byte[] ascii(String s) { return s.getBytes(StandardCharsets.UTF_8); }

    private static int le(byte[] b, int off, int n) {
        int v = 0;
        for (int i = n - 1; i >= 0; i--) v = v << 8 | (b[off + i] & 0xFF);
        return v;
    }

    static String hex(byte[] b) {
        StringBuilder s = new StringBuilder();
        for (byte x : b) s.append(String.format("%02X ", x));
        return s.toString().trim();
    }

    private static UUID uuid(String short16) { return UUID.fromString("0000" + short16 + "-0000-1000-8000-00805f9b34fb"); }
}
