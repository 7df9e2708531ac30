/*
 * Calls UpdateManager's private parsing and ordering methods through Robolectric's
 * ReflectionHelpers, with a plain Application so the app does not start. The @Before step puts a
 * context and an activity into AppDelegate's static fields. BoosterManager's carDataVersion and
 * firmwareVersion are set straight into its statics before each call, so each check rests on the
 * value set just before it.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.app.Application;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/** The rules the updates rest on: version parsing, Data.csv parsing, the car-data comparison, update order, sound names. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class) // no app start: AppDelegate only lends its context for the log
public class UpdateRulesTest {

    /**
     * One manager serves each test; carDataUpdate writes its carIdentifier field before each call.
     */
    private final UpdateManager manager = new UpdateManager();

    @Before
    public void context() {
        ReflectionHelpers.setStaticField(AppDelegate.class, "appContext", RuntimeEnvironment.getApplication());
        ReflectionHelpers.setStaticField(AppDelegate.class, "currentActivity", Robolectric.buildActivity(Activity.class).setup().get());
    }

    /**
     * Wraps the private parseVersion(String); the returned value is unboxed to float.
     */
    private float parseVersion(String text) {
        return ReflectionHelpers.callInstanceMethod(manager, "parseVersion", ClassParameter.from(String.class, text));
    }

    @Test
    public void versionsDropTheDotsAfterTheFirst() {
        // Every dot after the first is dropped: "3.9.1" → "3.91" → 3.91f, and "2.3.4.5.6" →
        // 2.3456f.
        assertEquals(1.0f, parseVersion("1.0"), 0f);
        assertEquals(3.91f, parseVersion("3.9.1"), 0f);
        assertEquals(1.234f, parseVersion("1.2.3.4"), 0f);
        assertEquals(2.3456f, parseVersion("2.3.4.5.6"), 0f);
    }

    @Test
    public void carListParsesIntoLevelsAndDataRowsAndComparesCarData() {
        // The first line is skipped. Lines with six fields build the brand → model → generation →
        // engine levels and a car id per engine; lines whose second field is a car id hold that
        // car's data.
        String csv = "Header line, ignored\r\nMaxhaust,Audi,A4,B8 (-),2.0 TDI,AU1\r\nMaxhaust,Audi,A4,B8 (-),3.0 TDI,AU2\r\n"
                + "Maxhaust,BMW,3er,F30,330d,BM1\r\nMaxhaust,AU1,EDC17,CAN,2,4,___- new,64,32\r\nMaxhaust,BM1,DDE,CAN,3,1,___- fix,70,35\r\n";
        HashMap<String, ArrayList> cars = ReflectionHelpers.callInstanceMethod(manager, "parseCarList",
                ClassParameter.from(byte[].class, csv.getBytes(StandardCharsets.UTF_8)));
        // Keys join the path so far with spaces, so "Audi A4" lists generations; the key for an
        // engine's car id is prefixed with "Car Brands".
        assertEquals(Arrays.asList("Audi", "BMW"), cars.get("Car Brands"));
        assertEquals(Arrays.asList("A4"), cars.get("Audi"));
        assertEquals(Arrays.asList("B8 (-)"), cars.get("Audi A4"));
        assertEquals(Arrays.asList("2.0 TDI", "3.0 TDI"), cars.get("Audi A4 B8 (-)"));
        assertEquals(Arrays.asList("AU1"), cars.get("Car Brands Audi A4 B8 (-) 2.0 TDI"));
        // A data row is kept from its first comma on, without the leading field.
        assertEquals(Arrays.asList(",AU1,EDC17,CAN,2,4,___- new,64,32"), cars.get("AU1"));

        List<String> audi = Arrays.asList("Audi", "A4", "B8 (-)", "2.0 TDI");
        // AU1's row has 2 and 4 in its version fields: the booster's 2.3 is older, so the row's
        // note "___- new" is returned, while 2.4 equals it and gives null.
        ReflectionHelpers.setStaticField(BoosterManager.class, "carDataVersion", 2.3f);
        assertEquals("___- new", carDataUpdate(audi, cars));
        ReflectionHelpers.setStaticField(BoosterManager.class, "carDataVersion", 2.4f);
        assertNull(carDataUpdate(audi, cars));
        // A car without a data row, and a booster without a car, have no update.
        assertNull(carDataUpdate(Arrays.asList("Audi", "A4", "B8 (-)", "3.0 TDI"), cars));
        assertNull(carDataUpdate(new ArrayList<>(), cars));
    }

    private String carDataUpdate(List<String> car, HashMap<String, ArrayList> cars) {
        // The car is both set in the field and passed as the argument, each time as a fresh copy,
        // so the call cannot change the caller's list.
        ReflectionHelpers.setField(manager, "carIdentifier", new ArrayList<>(car));
        return ReflectionHelpers.callInstanceMethod(manager, "checkSoftwareVersion",
                ClassParameter.from(ArrayList.class, new ArrayList<>(car)), ClassParameter.from(HashMap.class, cars));
    }

    /**
     * These are the keys the order results are compared with; a sound address is passed in among
     * them like any other key.
     */
    private static final String reset = UpdateManager.soundBoosterResetUpdateUrlKey, firmware = UpdateManager.soundBoosterUpdateUrlKey,
            carList = UpdateManager.carListUpdateUrlKey, module = UpdateManager.soundModuleUpdateUrlKey;

    private List<String> order(float boosterFirmware, String... keys) {
        // sortUpdateOrder is called only after BoosterManager.firmwareVersion is set, so each
        // result matches the firmware passed in.
        ReflectionHelpers.setStaticField(BoosterManager.class, "firmwareVersion", boosterFirmware);
        return ReflectionHelpers.callInstanceMethod(manager, "sortUpdateOrder", ClassParameter.from(ArrayList.class, new ArrayList<>(Arrays.asList(keys))));
    }

    @Test
    public void updateOrderIsResetFirmwareCarDataModuleThenSounds() {
        String sound = "https://sm.updates.example/app/Maxhaust/soundmodule/sounds/xS12/xS12.bin";
        // Whatever the input order, the result is reset, firmware, car list, module, then the
        // sound address.
        assertEquals(List.of(reset, firmware, carList, module, sound), order(11.5f, module, carList, sound, firmware, reset));
        // firmware between 7.0 and 8.7 without car data: reset and car data instead of the firmware
        assertEquals(List.of(reset, carList), order(8.0f, firmware));
        // With the car list also asked for, the firmware stays and no reset is added; at 8.7 the
        // firmware alone stays as it is.
        assertEquals(List.of(firmware, carList), order(8.0f, carList, firmware));
        assertEquals(List.of(firmware), order(8.7f, firmware));
    }

    @Test
    public void oldSoundModuleGetsNumberedSounds() {
        // A 15-byte block: ten bytes of text, then bytes 10 to 13 set by hand and byte 14 left at
        // zero.
        byte[] ecu = Arrays.copyOf("MAXHAUST  ".getBytes(StandardCharsets.US_ASCII), 15);
        ecu[10] = 1;
        ecu[11] = (byte) 0xA3;
        ecu[12] = 5; // firmware below 7 keeps no list: AA 00
        ecu[13] = (byte) 0xAA;
        EcuSoundConfig.setEcu(ecu, ecu.length);
        // Six numbered titles, "Sound_1" to "Sound_6", come back for this block.
        assertEquals(List.of("Sound_1", "Sound_2", "Sound_3", "Sound_4", "Sound_5", "Sound_6"), EcuSoundConfig.getSoundTitles());
    }
}
