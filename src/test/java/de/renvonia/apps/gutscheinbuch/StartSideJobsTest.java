/*
 * Robolectric tests for work ActivityStart does besides loading: logging in with remembered
 * credentials, reporting a first install, conversion tracking and the rating prompt. Each test
 * launches the start screen, then runs pending async tasks or waits for a dialog before it checks
 * the security manager, preferences, logs or the server's records.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.DialogInterface;
import android.content.Intent;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import standin.VoucherServer;

/** What the start does besides loading: auto-login, install reports, the rating prompt. */
@RunWith(RobolectricTestRunner.class)
public class StartSideJobsTest {

    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
    }

    @Test
    public void rememberedCredentialsLogIn() throws Exception {
        Harness.remember("max@example.org", "geheim1");
        Harness.launch(ActivityStart.class);
        Harness.drainAsyncTasks();
        assertTrue(GutscheinbuchSecurityManager.getInstance().isLoggedIn());
    }

    @Test
    public void wrongRememberedCredentialsStayLoggedOut() throws Exception {
        Harness.remember("max@example.org", "falsch");
        Harness.launch(ActivityStart.class);
        Harness.drainAsyncTasks();
        assertFalse(GutscheinbuchSecurityManager.getInstance().isLoggedIn());
    }

    @Test
    public void firstInstallIsReportedUntilTheServerTakesIt() throws Exception {
        // With the server stopped the report fails, so logfirstinstall stays true. Because the
        // default is true, a missing key passes this check too.
        server.stop();
        Harness.launch(ActivityStart.class);
        Harness.drainAsyncTasks();
        assertTrue(Harness.prefs().getBoolean("logfirstinstall", true));

        // On the next start against a new server the report goes through: one advertisement is
        // recorded and the flag turns false.
        server = Harness.freshServer();
        Harness.launch(ActivityStart.class);
        Harness.drainAsyncTasks();
        assertEquals(1, server.advertisements().size());
        assertFalse(Harness.prefs().getBoolean("logfirstinstall", true));
    }

    @Test
    public void conversionTrackingFailsQuietlyAndSponsorPayReadsTheOfferId() throws Exception {
        // Clears earlier log entries so that the MELNOVIO count covers only this start.
        ShadowLog.clear();
        Harness.launch(ActivityStart.class);
        Harness.drainAsyncTasks();
        assertFalse(Harness.prefs().getBoolean("finsttm", true));
        java.util.List<ShadowLog.LogItem> tracking = ShadowLog.getLogsForTag("MELNOVIO");
        // Tracking must be logged exactly once, with an IOException attached, while finsttm is
        // still stored as false.
        assertTrue(tracking.toString(), tracking.size() == 1 && tracking.get(0).throwable instanceof java.io.IOException);
        Harness.awaitDialog("Standort");
        // The SponsorPay entry is read once the location dialog is up, and its message must
        // contain 1234.
        assertTrue(ShadowLog.getLogsForTag("SponsorPay").get(0).msg.contains("1234"));
    }

    @Test
    public void tenthStartAsksForARatingNow() throws Exception {
        // Storing a start count of 9 beforehand makes this launch reach the rating prompt.
        Harness.prefs().edit().putInt("start", 9).commit();
        ActivityStart start = Harness.launch(ActivityStart.class);
        // Accepting opens the store page for the app's package and stores lograting as true.
        Harness.clickButton(Harness.awaitDialog("bewerten"), DialogInterface.BUTTON_POSITIVE);
        Intent store = Harness.awaitStarted(start);
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("id=de.renvonia.apps.gutscheinbuch"));
        assertTrue(Harness.prefs().getBoolean("lograting", false));
    }

    @Test
    public void ratingLaterResetsTheCountAndAsksForThePosition() throws Exception {
        Harness.prefs().edit().putInt("start", 9).commit();
        Harness.launch(ActivityStart.class);
        // Declining resets the start count to 0, and the start then goes on to the location
        // dialog.
        Harness.clickButton(Harness.awaitDialog("bewerten"), DialogInterface.BUTTON_NEGATIVE);
        Harness.awaitDialog("Standort");
        assertEquals(0, Harness.prefs().getInt("start", -1));
    }
}
