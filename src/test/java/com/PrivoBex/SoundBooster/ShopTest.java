package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 25: More → Shop opens the shop address in the browser. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    @Test
    public void openShop() {
        Host host = MoreTab.open(null);
        MoreTab.tapRow(host, 8);
        Intent browser = shadowOf(host.activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals("https://www.shop.example/", browser.getDataString());
    }
}
