/*
 * Starts the local servers and a booster, then launches the app before the booster advertises so
 * that the app's search finds it. It waits up to 10 s for the paired state and 3 s more for the
 * screens, then prints the screen text and saves a picture.
 */
package com.PrivoBex.SoundBooster;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;

import standin.Booster;
import standin.Servers;

/**
 * The start example: runs the app under Robolectric with the stand-ins of stubs/ (servers and a
 * booster), lets it find and connect the booster, prints what the screen shows and saves a
 * screenshot to target/start.png. Run with: mvn -B test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Servers.start();
        Booster booster = new Booster();
        Host host = Host.launch();
        booster.advertise();
        // The await result is not checked, so a failed pairing still prints and saves the screen
        // as it is.
        host.await(() -> BoosterManager.getConnectionState() == BoosterManager.ConnectionState.boosterConnectionStatePaired, 10000);
        host.idle(3000);
        System.out.println("=== screen ===\n" + host.screenText() + "==============");
        host.screenshot(new File("target/start.png"));
    }
}
