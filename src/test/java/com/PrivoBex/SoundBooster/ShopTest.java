/*
 * Opens the More tab, taps its shop row and checks that a VIEW intent for the shop address is
 * started.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;

import android.content.Intent;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More → Shop opens the shop address in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void openShop() {
        Host host = Host.launch();
        host.openTab(R.id.navigation_more);
        // The row is picked by index, so a change in the More list's order changes which row this
        // is.
        host.tapRow(8);
        Intent browser = host.startedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/", browser.getDataString());
    }
}
