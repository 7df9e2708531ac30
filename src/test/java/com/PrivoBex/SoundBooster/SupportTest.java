/*
 * Checks More → Support: the contact rows shown and the privacy policy address the app opens. The
 * app checks its own policy with a HEAD request and opens it when it is found. When the served
 * file is missing or the request gets no answer, it opens the default app's policy instead.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.Servers;

/** More → Support shows the contact rows; the privacy policy opens in the browser. */
@RunWith(RobolectricTestRunner.class)
public class SupportTest {

    @Test
    public void contactAndPrivacyPolicy() {
        Servers.start();
        Host host = Host.launch();
        host.openTab(R.id.navigation_more);
        // The Support row is picked by index in the More list.
        host.tapRow(9);
        String screen = host.screenText();
        assertTrue(screen, screen.contains("Example Street 1") && screen.contains("+49 123 456789")
                && screen.contains("support@vendor.example") && screen.contains("www.vendor.example"));

        String policy = "/app/Maxhaust/privacy/privacy.pdf";
        assertEquals("https://docs.example" + policy, privacyPolicy(host));
        // The last request the servers saw must be the HEAD check for this app's policy.
        assertEquals("HEAD https://docs.example" + policy, Servers.requests.get(Servers.requests.size() - 1).toString());

        // Servers.missing and Servers.unanswered change how the servers answer that one path;
        // missing is cleared before unanswered is used, so each case is tested alone.
        Servers.missing.add(policy); // no policy for this app: the default app's one
        assertEquals("https://docs.example/app/DefaultApp/privacy/privacy.pdf", privacyPolicy(host));
        Servers.missing.clear();
        Servers.unanswered.add(policy); // the check gets no answer: the default app's one too
        assertEquals("https://docs.example/app/DefaultApp/privacy/privacy.pdf", privacyPolicy(host));
    }

    /** Taps "Privacy policy" and returns the address the browser is asked to open. */
    private static String privacyPolicy(Host host) {
        host.currentView(R.id.contact_privacy_policy).performClick();
        // A one-element array lets the lambda keep the intent it found, since captured locals must
        // be effectively final.
        Intent[] browser = new Intent[1];
        host.await(() -> (browser[0] = host.startedActivity()) != null, 10000);
        assertEquals(Intent.ACTION_VIEW, browser[0].getAction());
        return browser[0].getDataString();
    }
}
