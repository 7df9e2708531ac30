/*
 * Picks German on the More tab, then replays the restart the app asks for and checks the new
 * activity's texts. Robolectric does not start the requested activity itself, so the test takes
 * the started intent and builds a new activity from it.
 */
package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertTrue;

import android.content.Intent;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** More → Language → Deutsch restarts the screen, which then speaks German. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void switchToGerman() {
        Booster booster = new Booster();
        // Value 2 is shown as "City", which gives a translated label to look for after the switch.
        booster.cityHighway = 2;
        Host host = Host.launchPaired(booster);
        host.openTab(R.id.navigation_more);
        assertTrue(host.screenText().contains("City/Highway mode\nCity\n"));
        host.tapRow(7);
        host.tapRow(1); // Deutsch

        // The app finishes its activity and starts it again with the same intent.
        assertTrue(host.activity.isFinishing());
        Intent restart = host.startedActivity();
        host.controller.pause();
        // The old activity is paused before the new one is set up, and stopped and destroyed after
        // it, in the order Android would use.
        Host restarted = new Host(Robolectric.buildActivity(activity_BottomNavigationBar.class, restart).setup());
        host.controller.stop().destroy();
        restarted.idle(1000);

        String home = restarted.screenText();
        // The screen text is the assertion message, so a failure shows what was on screen.
        assertTrue(home, home.contains("Leerlauf") && home.contains("Mehr"));
        restarted.openTab(R.id.navigation_more);
        String more = restarted.screenText();
        assertTrue(more, more.contains("Stadt-/Autobahnmodus\nStadt\n"));
        restarted.tapRow(7);
        assertTrue(restarted.screenText().contains("Sprache\nDE\n"));
    }
}
