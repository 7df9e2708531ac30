/*
 * Static helpers used by the booster screens: they turn bytes into ints and hex text, scale dp to
 * pixels, parse string lists into integers and pack an int into little-endian bytes. They also
 * copy the changing-method titles from ProfileStore and translate them word by word when the
 * device language is German. None of the methods keeps state, so they can be called in any order.
 */
package com.PrivoBex.SoundBooster;

import android.content.res.Resources;

import java.util.ArrayList;
import java.util.Locale;

public class BoosterUtils {
    /**
     * Masks the byte to 0..255, so a negative byte such as (byte)0xF0, which is -16 when signed,
     * comes back as 240.
     */
    static int unsignedByte(byte b) {
        return b & 0xFF;
    }

    /**
     * Multiplies by the system display density and truncates toward zero; 10 dp at density 2.75
     * gives 27.5, which is returned as 27.
     */
    static int dpToPx(int iDp) {
        return (int) (iDp * Resources.getSystem().getDisplayMetrics().density);
    }

    /**
     * Each byte becomes two uppercase hex digits, high nibble first, so {0x1F, 0xA0} yields
     * "1FA0"; an empty array yields an empty string.
     */
    static String toHexString(byte[] bytes) {
        char[] hexChars = new char[bytes.length*2];

        for ( int j = 0; j < bytes.length; j++ ) {
            // Masking stops sign extension, so v >>> 4 is the high nibble in 0..15.
            int v = bytes[j] & 0xFF;
            hexChars[j * 2] = "0123456789ABCDEF".toCharArray()[v >>> 4];
            hexChars[j * 2 + 1] = "0123456789ABCDEF".toCharArray()[v & 0x0F];
        }
        return new String(hexChars);
    }

    static String formatHexByte(byte b) {
        // Produces two uppercase digits and a trailing space, so 0x0A gives "0A " and (byte)-1
        // gives "FF ", and repeated calls can be joined into a spaced dump.
        return String.format("%02X ", b);
    }

    static ArrayList<String> getLocalizedTitles() {
        String language = Locale.getDefault().getLanguage();
        // Copies the stored list into a new ArrayList, so the German replacements below change
        // only the returned titles; any other language returns the English titles unchanged.
        ArrayList<String> titles = new ArrayList<>(ProfileStore.getChangingMethods());
        if (language.equals("de")) {
            for (int i = 0; i < titles.size(); i++) {
                String title = titles.get(i);
                // The replacements are plain substring swaps applied in this order, so "Cruise
                // Control" must come before "Cruise" (otherwise it becomes "Tempomat Control") and
                // "without" before "with" (otherwise it becomes "mitout").
                title = title.replace("Profiles", "Profile")
                        .replace("Button", "Taste")
                        .replace("Car", "Auto")
                        .replace("Exhaust", "Auspuff")
                        .replace("Cruise Control", "Tempomat")
                        .replace("Cruise", "Tempomat")
                        .replace("On", "Ein")
                        .replace("Off", "Aus")
                        .replace("without", "ohne")
                        .replace("with", "mit")
                        .replace("new CC", "neu Tempomat")
                        .replace("Right", "Rechts")
                        .replace("Left", "Links")
                        .replace("Paddle Shift", "Schaltwippe")
                        .replace("Hand-Brake", "Handbremse")
                        .replace("Not from the car", "Nicht über das Fahrzeug");
                titles.set(i, title);
            }
        }

        return titles;
    }

    /**
     * Converts each entry with Integer.valueOf and keeps the order; an empty input gives a new
     * empty list, and a non-numeric entry throws NumberFormatException.
     */
    static ArrayList<Integer> parseIntegerList(ArrayList<String> list) {
        if (list.size() < 1) {
            return new ArrayList<Integer>();
        }

        ArrayList<Integer> intList = new ArrayList<Integer>();
        for (int i = 0; i < list.size(); i++) {
            intList.add(Integer.valueOf(list.get(i)));
        }

        return intList;
    }

    /**
     * Writes the lowest byte first, so 0x1234 with length 2 gives {0x34, 0x12}; with length 1 only
     * the low byte remains, so 3 gives {0x03}.
     */
    static byte[] toLittleEndianBytes(int value, int length) {
        byte[] answer = new byte[length];

        for (int i = 0; i < length; i++) {
            answer[i] = (byte)(value >> i * 8);
        }
        return answer;
    }
}
