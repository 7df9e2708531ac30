package com.PrivoBex.SoundBooster;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.maxhaust.maxhaust.maxhaust.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Booster;

/** Job 24: More → Language → Deutsch restarts the screen, which then speaks German. */
@RunWith(RobolectricTestRunner.class)
public class LanguageTest {

    @Test
    public void switchToGerman() {
        Booster booster = new Booster();
        booster.cityHighway = 2;
        Host host = MoreTab.open(booster);
        assertTrue(host.screenText().contains("City/Highway mode\nCity\n"));
        MoreTab.tapRow(host, 7);
        MoreTab.tapRow(host, 1); // Deutsch

        // The app finishes its activity and starts it again with the same intent.
        assertTrue(host.activity.isFinishing());
        Intent restart = shadowOf(host.activity).getNextStartedActivity();
        host.controller.pause();
        Host restarted = new Host(Robolectric.buildActivity(activity_BottomNavigationBar.class, restart).setup());
        host.controller.stop().destroy();
        restarted.idle(1000);

        String home = restarted.screenText();
        assertTrue(home, home.contains("Leerlauf") && home.contains("Mehr"));
        restarted.activity.findViewById(R.id.navigation_more).performClick();
        restarted.idle(500);
        String more = restarted.screenText();
        assertTrue(more, more.contains("Stadt-/Autobahnmodus\nStadt\n"));
        MoreTab.tapRow(restarted, 7);
        assertTrue(restarted.screenText().contains("Sprache\nDE\n"));
    }
}
