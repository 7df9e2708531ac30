/*
 * Encodes app commands into single-byte BLE packets and decodes the booster's byte stream with one
 * shared static state machine. sendPacket maps each packet type and argument to a byte by fixed
 * offsets, with knob packets gated by the profile the booster last announced. onDataReceived
 * handles one byte per call: block markers -95 to -91 start a block, a -95 settings block ends by
 * requesting the -93 text block, -93 leads to -92 and, while fewer than five profile titles are
 * stored, to -91, after which the connection is marked paired. Bytes outside a block are single
 * status updates written to ProfileStore.
 */
package com.PrivoBex.SoundBooster;

import com.maxhaust.maxhaust.maxhaust.R;

import java.util.ArrayList;
import java.util.Arrays;

final class BoosterProtocol {

    /**
     * One buffer shared by every block type and reused for each new block.
     */
    private static byte[] receiveBuffer = new byte[BoosterManager.maxBufferSize];

    /**
     * Marker byte of the block being read, or 0 when single status bytes are expected.
     */
    private static int parseState;
    private static int byteIndex;

    /**
     * Characters of the name being received, collected until '&'.
     */
    private static String pendingText;

    /**
     * Names from the current text block, handed to ProfileStore when the block ends with -18.
     */
    private static ArrayList<String> profileTitles = new ArrayList<>();

    /**
     * Profile the booster last announced (value minus 200 for bytes 201 to 207), 255 after a -17
     * in a text block, 0 after a mismatching knob send; knob data only goes out while it matches.
     */
    private static int selectedProfile;


    /**
     * Tags 0 and 1 give 1, tags 8, 9 and 10 give 2, 3 and 4. Any other tag opens the info screen
     * unless it is already shown and returns 0, which makes sendPacket drop the packet.
     */
    private static int resolveAckCode(int knobTag) {
        if (knobTag < 2) {
            return 1;
        }
        if (knobTag == 8) {
            return 2;
        }
        if (knobTag == 9) {
            return 3;
        }
        if (knobTag == 10) {
            return 4;
        }
        if (!InfoFragment.isShown()) {
            AppDelegate.switchFragment(InfoFragment.newInstance(InfoFragment.InfoType.infoTypeBlev1), AppDelegate.AnimationType.animationTypeUpDown, true, null);
        }
        return 0;
    }

    /**
     * Most types replace data with one byte equal to an offset plus the argument; the default case
     * sends data unchanged. Example: a profile data read with pending profile 3 sends 103.
     */
    static void sendPacket(BoosterManager.PacketType type, BoosterManager.Opcode opcode, byte[] data) {
        int code;

        switch (type) {
            case sendPacketTypProfileData:
                if (opcode == BoosterManager.Opcode.sendOpcodeRead) {
                    code = ProfileStore.getPendingProfile() + 100;
                } else {
                    code = BoosterUtils.unsignedByte(data[0]) + 100;
                }
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypSettings:
                // The first byte always goes out alone; only 250 is followed, after a 50 ms pause
                // of the calling thread, by the pending profile byte, every other value returns
                // here.
                BoosterBleManager.sendBlePacket(Arrays.copyOfRange(data, 0, 1), BoosterBleManager.BleVersion.bleVersionSingle);
                if (BoosterUtils.unsignedByte(data[0]) == 250) {
                    try {
                        Thread.sleep(50);
                    } catch (Exception e) {
                        ProgressHelper.logInfo("sleep error " + e.toString());
                    }
                    code = 100 + ProfileStore.getPendingProfile();
                    data = BoosterUtils.toLittleEndianBytes(code, 1);
                } else {
                    return;
                }
                break;
            case sendPacketTypSwitch:
                code = 153;
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypChangingMethod:
                // Method 2 becomes 114; the receive side decodes 113 to 117 back as value minus
                // 112.
                code = BoosterUtils.unsignedByte(data[0]) + 112;
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypStarterProfile:
                // 254 means disabled and becomes 6 - 64 = -58; any other argument is shifted the
                // same way, so 3 becomes -61.
                if (BoosterUtils.unsignedByte(data[0]) == 254) {
                    code = 6;
                    code = code - 64; // disable
                } else {
                    code = BoosterUtils.unsignedByte(data[0]);
                    code = code - 64;
                }
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypCityHighwayMode:
                // Mode 1 becomes 208; received 208 to 210 decode back as value minus 208 plus 1.
                code = BoosterUtils.unsignedByte(data[0]) + 208 - 1;
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypVolumeSetting:
                // 0 becomes 221 and 1 becomes 222, the two values the receive side reads as volume
                // off and on.
                code = BoosterUtils.unsignedByte(data[0]) + 221;
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypDemoMode:
                code = BoosterUtils.unsignedByte(data[0]) + 236;
                data = BoosterUtils.toLittleEndianBytes(code, 1);
                break;
            case sendPacketTypKnobControl:
                // Packets longer than two bytes count as profile 1. Example: tag 8 gives 2; if the
                // booster announced 2, only the second byte is sent; if it announced 5, 202 is
                // sent to select profile 2 and selectedProfile drops to 0, so later knob packets
                // are dropped until the booster announces a profile again. After a text block
                // selectedProfile is 255, so the first knob packet always sends a select.
                code = data.length > 2 ? 1 : resolveAckCode(BoosterUtils.unsignedByte(data[0]));
                if (code == 0) {
                    return;
                }
                if (BoosterProtocol.selectedProfile == 0) {
                    return;
                }
                if (selectedProfile != code) {
                    selectedProfile = 0;
                    code += 200;
                    data = BoosterUtils.toLittleEndianBytes(code, 1);
                    BoosterBleManager.sendBlePacket(data, BoosterBleManager.BleVersion.bleVersionSingle);
                    return;
                }
                data = Arrays.copyOfRange(data, 1, 2);
                break;
            default:
                break;
        }

        BoosterBleManager.sendBlePacket(data, BoosterBleManager.BleVersion.bleVersionSingle);
    }

    /**
     * Only data[0] is parsed; the rest of the array appears only in the log line.
     */
    static void onDataReceived(byte[] data) {
        int value;

        byte byteValue = data[0];
        ProgressHelper.logInfo("received data: " + BoosterUtils.toHexString(data));
        // initializing of data received
        if (byteValue == -95 || byteValue == -94 || byteValue == -93 || byteValue == -92 || byteValue == -91) {

            if(byteValue == -95) {
                ProgressHelper.showProgressStatus(AppDelegate.getAppContext().getResources().getString(R.string.loadingWhenInit));
            }
            // A marker restarts parsing even mid-block, discarding any partial name and collected
            // titles.
            parseState = byteValue;
            byteIndex = 0;
            // init variables
            pendingText = "";
            profileTitles.clear();
            return;
        }

        switch (parseState) {
        // Layout is a length byte L at index 0 followed by L + 1 more bytes, then -17 or -18. With
        // L = 11, indexes 0 to 12 are stored, byteIndex stops at 13, and a -17 then gets reply 11.
        case -95: {
            if (byteIndex < receiveBuffer.length) {
                receiveBuffer[byteIndex] = byteValue;
            }

            // receiveBuffer[0] was just written at index 0, so the limit is known from the first
            // byte on.
            if(byteIndex <= receiveBuffer[0] + 1) {
                if (byteIndex >= receiveBuffer.length) {
                    // send nok
                    parseState = 0;
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-96, 1));
                    return;
                }
                receiveBuffer[byteIndex] = byteValue;
                byteIndex++;
                return;
            }
            // -17 asks for the count received; byteIndex is not advanced, so repeated -17 bytes
            // get the same reply.
            if (byteValue == -17) {
                // send ok
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(byteIndex - 2, 1));
                return;
            }
            // Anything other than -17 or -18 after the data aborts the block and answers -96.
            if (byteValue != -18) {
                // send nok
                parseState = 0;
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-96, 1));
                return;
            }
            parseState = 0;

            // booster power state
            ProfileStore.setMainSwitch(receiveBuffer[1] != 0);
            // channel mode
            ProfileStore.setChMode(receiveBuffer[2] + 1);
            // volume
            ProfileStore.setVolumeSetting(receiveBuffer[3] != 0);
            // set starter profile
            int tempStarterProfile;
            // Values above 5 map to -2, the disabled starter profile.
            if (receiveBuffer[4] > 5) {
                // disable starter profile
                tempStarterProfile = -2;
            } else {
                tempStarterProfile = receiveBuffer[4];
            }
            ProfileStore.setStarterProfile(tempStarterProfile);
            // car changing methods
            ProfileStore.setChangingMethod(receiveBuffer[5] - 112);

            // total profiles count
            ProfileStore.setActiveProfile(receiveBuffer[6]);
            // current profile
            ProfileStore.setPendingProfile(receiveBuffer[7]);

            ProfileStore.setProfileValues(Arrays.copyOfRange(receiveBuffer, 8, 12));

            ProgressHelper.logInfo("car profiles total: " + receiveBuffer[6] + " current profile: " + receiveBuffer[7] + " ChangingMethodCarProfile " + (receiveBuffer[12] - 112));
            ProfileStore.setSelectedProfile(receiveBuffer[12] - 112);

            // The profile order is reset to 1 to 5 whatever the booster sent.
            ArrayList<Integer> result = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                result.add(i + 1);
            }
            ProfileStore.setProfilesOrder(result, true);
            ProfileStore.saveLastActiveProfiles();
            // Asks for the -93 text block, starting the chain that ends in the paired state.
            BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-93, 1));
            break;
        }
        // Fixed five bytes with no length byte or terminator: pending profile, then four profile
        // values.
        case -94:
            if (byteIndex >= receiveBuffer.length) {
                parseState = 0;
                return;
            }
            receiveBuffer[byteIndex] = byteValue;
            byteIndex++;
            if (byteIndex != 5) {
                return;
            }
            parseState = 0;
            // booster update data
            ProfileStore.setPendingProfile(receiveBuffer[0]);
            ProfileStore.setProfileValues(Arrays.copyOfRange(receiveBuffer, 1, 5));
            AppDelegate.broadcastAction("boosterProfileChanged");
            break;
        case -93:
        case -92:
        // Each name arrives as a length byte L, then its characters, then '&'. Example: bytes 3,
        // 'a', 'b', 'c', '&' add "abc" and reply 3; a shorter name such as 5, 'a', 'b', '&' is
        // accepted and replies 2, because '&' is checked before the length.
        case -91: {
            char charValue; // either profile name or method name
            if (byteIndex < receiveBuffer.length) {
                receiveBuffer[byteIndex] = byteValue;
            }
            if(byteValue == -17) {
                // -17 is answered with the number of names collected so far in this block.
                selectedProfile = 255;
                // number of methods
                value = profileTitles.size();
                BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(value, 1));
            } else if (byteValue == -18) {
                switch (parseState) {
                case -93:
                    // setting methods
                    ProfileStore.setChangingMethods(profileTitles, true);
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-92, 1));
                    break;
                case -92:

                    ProfileStore.setShortChangingMethods(profileTitles, true);
                    // Profile titles from an earlier connection skip the -91 request once five or
                    // more are stored.
                    if (ProfileStore.getProfileTitles().size() < 5) {
                        BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-91, 1));
                        return;
                    }
                    ProgressHelper.logInfo("profiles titles existed: " + Arrays.toString(ProfileStore.getProfileTitles().toArray()));
                    BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStatePaired);
                    ProgressHelper.dismissProgress(); // init finished
                    break;
                case -91:
                    // profile names
                    ProfileStore.setProfileTitles(profileTitles, true);
                    BoosterManager.setConnectionState(BoosterManager.ConnectionState.boosterConnectionStatePaired);
                    ProgressHelper.dismissProgress(); // init finished

                    break;
                default:
                    break;
                }
                parseState = 0;
                return;
            } else {
                charValue = (char) byteValue;
                if (charValue == '&') {
                    ProgressHelper.logInfo("Received Method: " + pendingText);
                    profileTitles.add(pendingText);

                    pendingText = "";
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(byteIndex-1, 1));
                    byteIndex = 0;
                    return;
                }
                if ((byte)byteIndex == -93 || (byte)byteIndex == -92) {
                    ProgressHelper.logInfo("Restart Request from sound booster received");
                    pendingText = "";
                    byteIndex = 0;
                } else if(byteIndex > receiveBuffer[0] || byteIndex >= receiveBuffer.length) {
                    parseState = 0;
                    BoosterManager.sendPacket(BoosterManager.PacketType.sendPacketTypBtV1, BoosterManager.Opcode.sendOpcodeRead, BoosterUtils.toLittleEndianBytes(-93, 1));
                    return;
                } else {
                    receiveBuffer[byteIndex] = byteValue;

                    // Index 0 is the length byte, so it is stored but not added to the name.
                    if (byteIndex > 0) {
                        pendingText += charValue; // name of changing method character
                    }
                    byteIndex++;
                }
            }
            break;
        }
        default:
            // Status bytes are compared unsigned, so -16 and -15 are 240 and 241 here.
            value = BoosterUtils.unsignedByte(byteValue);

            // 201 to 207 announce profiles 1 to 7 for the knob check in sendPacket.
            if (value > 200 && value < 208) { // set received selectedProfile
                BoosterProtocol.selectedProfile = value - 200;
                return;
            }

            if (byteValue == -16 || byteValue == -15) {
                // changing power state
                ProfileStore.setMainSwitch(byteValue != -16);
                AppDelegate.broadcastAction("boosterDelegateSwitchStateChanged");
                return;
            }
            // 224 to 229 are only logged.
            if (value >= 224 && value < 230) { // profile inactive or active
                ProgressHelper.logInfo("active profile :" + (value == 224? "removed" : "added"));
                return;
            }
            // 113 to 117 give changing methods 1 to 5 and are saved with the active profiles.
            if (value > 112 && value < 118) { // R Changing Method
                ProfileStore.setChangingMethod(value - 112);
                ProfileStore.saveLastActiveProfiles();
                return;
            } else if (value > 192 && value < 199) { // R starter profile
                int tempStarterProfile;
                // 198 gives -2, the disabled starter profile.
                if (value - 192 > 5) {
                    tempStarterProfile = -2;
                } else {
                    tempStarterProfile = value + 64;
                }
                ProfileStore.setStarterProfile(tempStarterProfile);
                return;
            } else if (value > 207 && value < 211) { // R ChannelMode
                ProfileStore.setChMode(value - 208 + 1);
                return;
            } else if (value == 221 || value == 222) { // R update volume
                ProfileStore.setVolumeSetting(value != 221);
                return;
            } else if (value <= 100) { // profile volumes

                ProfileStore.setProfileVolume(value);
            }
            break;
        }
    }
}
