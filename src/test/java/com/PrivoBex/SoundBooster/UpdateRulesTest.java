package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.util.ReflectionHelpers.ClassParameter.from;
import static org.robolectric.util.ReflectionHelpers.callInstanceMethod;
import static org.robolectric.util.ReflectionHelpers.setField;
import static org.robolectric.util.ReflectionHelpers.setStaticField;

import android.app.Activity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import standin.Servers;

/** Rules the updates rest on: update order, car-data version check, default sound names of old modules. */
@RunWith(RobolectricTestRunner.class)
public class UpdateRulesTest {

    private static final String reset = UpdateManager.soundBoosterResetUpdateUrlKey, firmware = UpdateManager.soundBoosterUpdateUrlKey,
            carList = UpdateManager.carListUpdateUrlKey, module = UpdateManager.soundModuleUpdateUrlKey;

    @Before
    public void screen() { // an activity for the app's helpers (and AppDelegate.onTerminate) to use; the app is not launched
        setStaticField(AppDelegate.class, "currentActivity", Robolectric.buildActivity(Activity.class).setup().get());
    }

    private static List<String> order(float boosterFirmware, String... keys) {
        setStaticField(BoosterManager.class, "firmwareVersion", boosterFirmware);
        return callInstanceMethod(new UpdateManager(), "sortUpdateOrder", from(ArrayList.class, new ArrayList<>(Arrays.asList(keys))));
    }

    @Test
    public void updateOrderIsResetFirmwareCarDataModuleThenSounds() {
        String sound = "https://sm.updates.example/app/Maxhaust/soundmodule/sounds/xS12/xS12.bin";
        assertEquals(List.of(reset, firmware, carList, module, sound), order(11.5f, module, carList, sound, firmware, reset));
        // firmware between 7.0 and 8.7 without car data: reset and car data instead of the firmware
        assertEquals(List.of(reset, carList), order(8.0f, firmware));
        assertEquals(List.of(firmware, carList), order(8.0f, carList, firmware));
        assertEquals(List.of(firmware), order(8.7f, firmware));
    }

    @Test
    public void carDataUpdateWhenTheListHasANewerVersion() throws Exception {
        UpdateManager manager = new UpdateManager();
        byte[] csv = Files.readAllBytes(Servers.data.resolve("car_data/Data.csv"));
        HashMap<String, ArrayList> list = callInstanceMethod(manager, "parseCarList", from(byte[].class, csv));
        ArrayList<String> car = new ArrayList<>(List.of("Audi", "A4", "B8 (-)", "2.0 TDI"));
        setField(manager, "carIdentifier", car);
        setStaticField(BoosterManager.class, "carDataVersion", 2.3f);
        assertEquals("___- new idle sound___- louder launch",
                callInstanceMethod(manager, "checkSoftwareVersion", from(ArrayList.class, car), from(HashMap.class, list)));
        setStaticField(BoosterManager.class, "carDataVersion", 2.4f);
        assertNull(callInstanceMethod(manager, "checkSoftwareVersion", from(ArrayList.class, car), from(HashMap.class, list)));
    }

    @Test
    public void oldSoundModuleGetsNumberedSounds() {
        byte[] ecu = Arrays.copyOf("MAXHAUST  ".getBytes(StandardCharsets.US_ASCII), 15);
        ecu[10] = 1;
        ecu[11] = (byte) 0xA3;
        ecu[12] = 5; // firmware below 7 keeps no list: AA 00
        ecu[13] = (byte) 0xAA;
        EcuSoundConfig.setEcu(ecu, ecu.length);
        assertEquals(List.of("Sound_1", "Sound_2", "Sound_3", "Sound_4", "Sound_5", "Sound_6"), EcuSoundConfig.getSoundTitles());
    }
}
