/*
 * Runs the app's launcher screen once against a VoucherServer on port 8080, prints its texts and
 * writes a screenshot; native graphics mode lets Screen.shoot draw real pixels.
 */
package de.renvonia.apps.gutscheinbuch;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import standin.VoucherServer;

/**
 * Starts the app as Android would: the stand-in voucher server on SERVER_URL's port, then the
 * launcher activity. Prints what is on screen and writes target/screens/start.png.
 * Run with: mvn -q test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        VoucherServer server = VoucherServer.start(8080);
        // SERVER_URL is set before the activity is built so that its first requests go to this
        // server.
        GutscheinbuchSettings.SERVER_URL = server.url();
        Harness.setClockToNow();
        ActivityStart activity = Robolectric.buildActivity(ActivityStart.class).setup().get();
        System.out.println("On screen:");
        for (String text : Screen.texts(activity)) {
            System.out.println("  " + text);
        }
        System.out.println("Screenshot: " + Screen.shoot(activity, "start").getAbsolutePath());
        server.stop();
    }
}
