/*
 * Drives the start screen in Robolectric against a VoucherServer that is replaced before each
 * test. A place is given in one of two ways: after refusing the position, as a postcode or town
 * typed into the dialog; or, after allowing it, as a simulated GPS fix. The category rows of the
 * resulting dashboard are then compared. The static helpers enterPlace, dashboard and dashboardAt
 * are also used by VoucherTest, so their dialog titles and order of steps set the starting state
 * of those tests. Two error paths are checked: the invalid-postcode dialog, and the download error
 * that finishes the start screen.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.ListView;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.List;

import standin.VoucherServer;

/** The start: choosing a place, loading the vouchers for it, and the dashboard that follows. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

    /**
     * Both the postcode 80331 and the town "München" must yield exactly these rows in this order,
     * so any change to the vouchers near that place breaks both tests.
     */
    static final List<String> MUNICH_CATEGORIES = Arrays.asList("Alle Kategorien | (9)", "Gastronomie | (4)",
            "Freizeit | (3)", "Wellness | (1)", "Shopping | (1)", "Last Minute | (1)", "Gratis-Gutscheine | (1)", "Fabrikverkauf | (2)",
            "Angebote | (3)", "Online-Shops | (1)");

    private VoucherServer server;

    /**
     * The server is kept in a field so that a test can stop it; a fresh one before every test
     * keeps one test's stop from reaching the next.
     */
    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
    }

    /** Refuses the position, then enters the text in the postcode dialog. */
    static ActivityStart enterPlace(String place) throws Exception {
        ActivityStart start = Harness.launch(ActivityStart.class);
        // Refusing the position is what makes the start ask for a postcode instead of waiting for
        // a location.
        Harness.clickButton(Harness.awaitDialog("Standort"), DialogInterface.BUTTON_NEGATIVE);
        Dialog dialog = Harness.awaitDialog("Gutscheine laden");
        ((EditText) dialog.findViewById(R.id.EditTextDialogEnterPostcode)).setText(place);
        dialog.findViewById(R.id.ButtonGetVouchers).performClick();
        return start;
    }

    /** Loads the vouchers around the place and opens the dashboard that the start opens. */
    static ActivityCategory dashboard(String place) throws Exception {
        // Robolectric records the intent the start screen sends instead of running it, so the
        // helper checks that it targets the dashboard and then launches it explicitly.
        Intent next = Harness.awaitStarted(enterPlace(place));
        assertEquals(ActivityCategory.class.getName(), next.getComponent().getClassName());
        return Harness.launch(next);
    }

    @Test
    public void startAsksForThePosition() throws Exception {
        ActivityStart start = Harness.launch(ActivityStart.class);
        assertTrue(Screen.texts(start).contains("Soll Ihr Standort ermittelt werden?"));
    }

    @Test
    public void postcodeLoadsTheCategoriesWithCounts() throws Exception {
        ActivityCategory dashboard = dashboard("80331");
        assertEquals(MUNICH_CATEGORIES, Harness.rows(Harness.<ListView>view(dashboard, R.id.ListViewCategory)));
    }

    @Test
    public void townWithUmlautLoadsTheSamePlace() throws Exception {
        ActivityCategory dashboard = dashboard("München");
        assertEquals(MUNICH_CATEGORIES, Harness.rows(Harness.<ListView>view(dashboard, R.id.ListViewCategory)));
    }

    /** Allows the position, which the location service then reports; returns the dashboard. */
    static ActivityCategory dashboardAt(double latitude, double longitude) throws Exception {
        ActivityStart start = Harness.launch(ActivityStart.class);
        Harness.clickButton(Harness.awaitDialog("Standort"), DialogInterface.BUTTON_POSITIVE);
        // The service is fetched from the same application the activity uses, so the shadow below
        // sees the app's own location requests.
        LocationManager locations = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
        // A location simulated before the app has registered for GPS updates would reach no
        // listener, so the helper waits for a request first.
        Harness.await(() -> !shadowOf(locations).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
        Location position = new Location(LocationManager.GPS_PROVIDER);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        shadowOf(locations).simulateLocation(position);
        return Harness.launch(Harness.awaitStarted(start));
    }

    @Test
    public void positionLoadsTheVouchersAroundIt() throws Exception {
        // These coordinates must give exactly the three rows below, which differ from the Munich
        // rows, so the fix and not a postcode chose the vouchers.
        ActivityCategory dashboard = dashboardAt(48.3668, 10.8986);
        assertEquals(Arrays.asList("Alle Kategorien | (1)", "Wellness | (1)", "Online-Shops | (1)"),
                Harness.rows(Harness.<ListView>view(dashboard, R.id.ListViewCategory)));
        // The reported fix is also expected to be kept in GutscheinbuchSettings.MY_LOCATION; the
        // 1e-9 tolerance only allows for double rounding.
        assertEquals(48.3668, GutscheinbuchSettings.MY_LOCATION.getLatitude(), 1e-9);
    }

    @Test
    public void wrongEntriesShowTheWrongPostcodeDialog() throws Exception {
        // The entries are too short, contain a letter, and are all zeros; each pass launches a new
        // start screen and expects the invalid-postcode dialog.
        for (String entry : new String[] {"12", "abc1", "00000"}) {
            enterPlace(entry);
            Harness.awaitDialog("gültige PLZ");
        }
    }

    @Test
    public void serverDownShowsTheDownloadError() throws Exception {
        // Stopping the server before the postcode is sent makes the download fail; confirming the
        // error dialog must then finish the start screen.
        server.stop();
        ActivityStart start = enterPlace("80331");
        Harness.clickButton(Harness.awaitDialog("Fehler beim Herunterladen"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(start.isFinishing());
    }
}
