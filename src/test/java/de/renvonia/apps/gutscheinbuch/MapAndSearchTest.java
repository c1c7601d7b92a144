/*
 * Checks the map screen from each place that starts it and the search form that produces partner
 * lists. Map tests launch ActivityMap with extras such as "cat", "coupid"/"subsid", "factorySale",
 * "ecp" or "searchRes" and count its overlays. They tap a position the way MapView passes taps to
 * overlays, then click the bubble that appears to see which screen it starts. Location-dependent
 * tests wait until the app has asked the shadowed LocationManager for updates, then feed it a
 * position. The static helpers are also used by MoreTest to check one offer branch.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.renvonia.apps.gutscheinbuch.util.GpsUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.VoucherServer;

/** The map from every place that opens it, and the search. */
@RunWith(RobolectricTestRunner.class)
public class MapAndSearchTest {

    /**
     * Obtained anew before each test so the partners, offers and search hits counted below come
     * from a known data set.
     */
    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
        // Turns the network provider on for every test; position requests and the simulated fixes
        // below go through it.
        shadowOf(locations()).setProviderEnabled(LocationManager.NETWORK_PROVIDER, true);
    }

    private static Intent map() {
        return new Intent(RuntimeEnvironment.getApplication(), ActivityMap.class);
    }

    /**
     * Every overlay counts, so once the position marker is added the count is partners plus one.
     */
    static List<Overlay> markers(ActivityMap map) {
        return ((MapView) map.findViewById(R.id.mapview)).getOverlays();
    }

    /** Taps the map at the position, as MapView hands a tap to its overlays, top first. */
    static void tapAt(ActivityMap map, double latitude, double longitude) throws Exception {
        MapView view = map.findViewById(R.id.mapview);
        // GeoPoint takes integer microdegrees; the cast truncates, so 48.1402 becomes about
        // 48,140,200 rather than a rounded value.
        GeoPoint point = new GeoPoint((int) (latitude * 1E6), (int) (longitude * 1E6));
        List<Overlay> overlays = view.getOverlays();
        // Walks the overlays from last to first and stops at the first one whose onTap returns
        // true, so a lower overlay never sees a tap already taken.
        for (int i = overlays.size() - 1; i >= 0 && !overlays.get(i).onTap(point, view); i--) {
        }
        // A handled tap adds the bubble as the map's single child, which tapBubble then clicks at
        // index 0.
        Harness.await(() -> view.getChildCount() == 1);
    }

    static Intent tapBubble(ActivityMap map) throws Exception {
        ((MapView) map.findViewById(R.id.mapview)).getChildAt(0).performClick();
        // Returns the intent the bubble's click started, for the caller to inspect or launch.
        return Harness.awaitStarted(map);
    }

    /** The map of offer 401 at its second branch: one marker, at Bahnhofplatz, and the route there. */
    static void showsTheBahnhofplatzBranch(ActivityMap map) throws Exception {
        assertEquals(1, markers(map).size());
        shadowOf(map).clickMenuItem(R.id.menuItemRoute);
        // The route intent's data must carry the branch position as destination, written as
        // "daddr=48.1402,11.56&".
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity().getDataString().contains("daddr=48.1402,11.56&"));
        tapAt(map, 48.1402, 11.5600);
        // The bubble at Bahnhofplatz belongs to branch 702 and passes it on as "subsid".
        assertEquals(702, tapBubble(map).getIntExtra("subsid", 0));
    }

    private static LocationManager locations() {
        return (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
    }

    private static void reportPosition(String provider, double latitude, double longitude) throws Exception {
        // A simulated location only reaches listeners already registered, so this waits for the
        // app's request on that provider before sending the position.
        Harness.await(() -> !shadowOf(locations()).getLocationRequests(provider).isEmpty());
        Location position = new Location(provider);
        position.setLatitude(latitude);
        position.setLongitude(longitude);
        shadowOf(locations()).simulateLocation(position);
    }

    // ---------------------------------------------------------------------------------------
    // Map

    @Test
    public void mapShowsAllVoucherPartnersOrACategoryAndABubbleOpensTheVoucher() throws Exception {
        ActivityCategory dashboard = StartTest.dashboard("80331");
        shadowOf(dashboard).clickMenuItem(R.id.menuItemMap);
        ActivityMap all = Harness.launch(Harness.awaitStarted(dashboard));
        // The unfiltered map shows every voucher partner, eight here, while the "gastro" category
        // map below keeps three.
        assertEquals(8, markers(all).size());
        assertEquals(3, markers(Harness.launch(map().putExtra("cat", "gastro"))).size());
        // Tapping at 48.1290, 11.5900 hits the marker of coupon 1004, branch 505, whose bubble
        // then opens that voucher.
        tapAt(all, 48.1290, 11.5900);
        Intent voucher = tapBubble(all);
        assertEquals(ActivityVoucher.class.getName(), voucher.getComponent().getClassName());
        assertEquals(1004, voucher.getIntExtra("coupid", 0));
        assertEquals(505, voucher.getIntExtra("subsid", 0));
    }

    @Test
    public void mapOfOneVoucherOffersTheRoute() throws Exception {
        StartTest.dashboard("80331");
        ActivityMap one = Harness.launch(map().putExtra("coupid", 1004).putExtra("subsid", 505));
        // Given one coupon and branch, the map shows a single marker, and the route menu starts a
        // view intent towards its coordinates.
        assertEquals(1, markers(one).size());
        shadowOf(one).clickMenuItem(R.id.menuItemRoute);
        Intent route = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        assertTrue(route.getDataString().contains("daddr=48.129,11.59"));
    }

    @Test
    public void mapOfFactorySalesOpensAFactorySale() throws Exception {
        StartTest.dashboard("80331");
        ActivityMap sales = Harness.launch(map().putExtra("factorySale", true));
        // The factory-sale map has two markers, and a bubble here opens the factory-sale screen,
        // not a voucher.
        assertEquals(2, markers(sales).size());
        tapAt(sales, 48.0600, 11.6600);
        Intent sale = tapBubble(sales);
        assertEquals(ActivityFactorySale.class.getName(), sale.getComponent().getClassName());
        assertEquals(301, sale.getIntExtra("coupid", 0));
    }

    @Test
    public void offerDashboardMapShowsOffersAndABubbleOpensTheOffer() throws Exception {
        // Opens the offers dashboard by tapping its "Angebote" row; its map shows three offer
        // markers.
        ActivityCategory offers = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Angebote"));
        shadowOf(offers).clickMenuItem(R.id.menuItemMap);
        ActivityMap map = Harness.launch(Harness.awaitStarted(offers));
        assertEquals(3, markers(map).size());
        tapAt(map, 48.1402, 11.5600);
        // A bubble on the offer map leads to the offer screen, whose header and texts name the
        // branch at Bahnhofplatz.
        ActivityOffer offer = Harness.launch(tapBubble(map));
        assertEquals("Markt Nord", ((android.widget.TextView) offer.findViewById(R.id.TextViewOfferHeader)).getText());
        assertTrue(Screen.texts(offer).toString().contains("Bahnhofplatz"));
    }

    @Test
    public void currentPositionAddsItsMarkerInGpsMode() throws Exception {
        StartTest.dashboardAt(48.1372, 11.5755);
        ActivityMap map = Harness.launch(map().putExtra("ecp", true));
        // The count before any fix arrives is the partner markers alone.
        int partners = markers(map).size();
        reportPosition(LocationManager.NETWORK_PROVIDER, 48.1372, 11.5755);
        // Waits, rather than asserting at once, because the position marker is added only after
        // the reported fix has been handled.
        Harness.await(() -> markers(map).size() == partners + 1);
    }

    @Test
    public void disabledGpsDropsNoPositionMarker() throws Exception {
        StartTest.dashboardAt(48.1372, 11.5755);
        ActivityMap map = Harness.launch(map().putExtra("ecp", true));
        int partners = markers(map).size();
        // The location service tells the map's listener that GPS is off.
        map.new MyLocationListener().onProviderDisabled(LocationManager.GPS_PROVIDER);
        // Runs anything the listener posted to the main thread before the count is checked.
        org.robolectric.shadows.ShadowLooper.idleMainLooper();
        // A provider-disabled report leaves the overlay count unchanged.
        assertEquals(partners, markers(map).size());
    }

    // ---------------------------------------------------------------------------------------
    // Search

    /** Fills the search form and runs it; returns the search screen. */
    private static ActivitySearch search(String query, int category, int perimeter, String postcode, boolean online, boolean free) {
        ActivitySearch search = Harness.launch(ActivitySearch.class);
        ((EditText) search.findViewById(R.id.EditTextSearchQuery)).setText(query);
        ((Spinner) search.findViewById(R.id.SpinnerSearchCategory)).setSelection(category);
        ((Spinner) search.findViewById(R.id.SpinnerSearchPerimeter)).setSelection(perimeter);
        ((EditText) search.findViewById(R.id.EditTextSearchPlz)).setText(postcode);
        if (online) {
            // performClick toggles the box and runs its click listener, unlike the setChecked call
            // used for the free-only box.
            search.findViewById(R.id.CheckBoxSearchOnlyOnline).performClick();
        }
        ((CheckBox) search.findViewById(R.id.CheckBoxSearchOnlyFreebies)).setChecked(free);
        // The search then continues in the background and ends in a started result screen or a
        // dialog.
        search.findViewById(R.id.ButtonSerach).performClick();
        return search;
    }

    private static List<String> results(Activity search) throws Exception {
        ActivityVoucherPartners list = Harness.launch(Harness.awaitStarted(search));
        return Harness.firstTexts(Harness.view(list, R.id.ListViewVoucherPartners));
    }

    @Test
    public void searchByQueryCategoryPerimeterAndPostcode() throws Exception {
        StartTest.dashboard("80331");
        ActivitySearch pizza = search("pizza", 1, 0, "80331", false, false);
        ActivityVoucherPartners list = Harness.launch(Harness.awaitStarted(pizza));
        assertEquals(List.of("Pizzeria Roma"), Harness.firstTexts(Harness.view(list, R.id.ListViewVoucherPartners)));
        Harness.clickRow(Harness.view(list, R.id.ListViewVoucherPartners), 0);
        // Clicking the single hit opens a further list that holds two Pizzeria Roma rows.
        assertEquals(List.of("Pizzeria Roma", "Pizzeria Roma"), results(list));
        // A place name in the postcode field still yields hits, here three partners in that
        // category within the chosen perimeter.
        assertEquals(List.of("Kino am Platz", "Kletterhalle Nord", "Buchladen am Dom"), results(search("", 2, 3, "München", false, false)));
    }

    @Test
    public void searchWithoutPostcodeUsesThePosition() throws Exception {
        StartTest.dashboard("80331");
        // With no postcode the search waits for a position; the fix reported next decides that
        // only Wellness Oase lies within perimeter position 1.
        ActivitySearch search = search("", 0, 1, "", false, false);
        reportPosition(LocationManager.NETWORK_PROVIDER, 48.3668, 10.8986);
        assertEquals(List.of("Wellness Oase"), results(search));
    }

    @Test
    public void leavingTheSearchWhileThePositionIsSoughtStopsIt() throws Exception {
        StartTest.dashboard("80331");
        Harness.setClockToNow();
        // Built through a controller so the test can drive the screen to destroy while the
        // position search is still running.
        ActivityController<ActivitySearch> search = Robolectric.buildActivity(ActivitySearch.class).setup();
        search.get().findViewById(R.id.ButtonSerach).performClick();
        // Waits until the position request is really registered; otherwise the empty check below
        // would pass trivially.
        Harness.await(() -> !shadowOf(locations()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        // Leaving the screen must remove the pending location request.
        search.pause().stop().destroy();
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
    }

    @Test
    public void positionSearchStoppedRightAfterItsStartKeepsNoListener() throws Exception {
        // Used directly, with no screen, to check start followed at once by kill.
        GpsUtils gps = new GpsUtils(RuntimeEnvironment.getApplication(), null);
        gps.startGPS();
        gps.killGPS();
        // Gives any delayed registration time to happen before both providers are checked for
        // leftover requests.
        Thread.sleep(300);
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.NETWORK_PROVIDER).isEmpty());
        assertTrue(shadowOf(locations()).getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty());
    }

    @Test
    public void onlineAndFreeOnlySearches() throws Exception {
        StartTest.dashboard("80331");
        // Only-online keeps just the mail-order partner, with no postcode or perimeter needed.
        assertEquals(List.of("Modeversand Online"), results(search("", 0, 0, "", true, false)));
        // Free-only within perimeter position 3 around 80331 leaves a single partner.
        assertEquals(List.of("Café Luitpold"), results(search("", 0, 3, "80331", false, true)));
    }

    @Test
    public void searchWithoutHitsSaysSo() throws Exception {
        StartTest.dashboard("80331");
        search("Zahnarzt", 0, 3, "80331", false, false);
        // A query with no hits ends in a dialog rather than a result list.
        Harness.awaitDialog("keine Gutscheine gefunden");
    }

    @Test
    public void resultMapAndSearchMenu() throws Exception {
        StartTest.dashboard("80331");
        ActivitySearch search = search("roma", 0, 3, "80331", false, false);
        ActivityVoucherPartners list = Harness.launch(Harness.awaitStarted(search));
        shadowOf(list).clickMenuItem(R.id.menuItemMap);
        Intent mapIntent = Harness.awaitStarted(list);
        // The result list passes "searchRes" to the map, which then shows the two hits for "roma"
        // as markers.
        assertTrue(mapIntent.getBooleanExtra("searchRes", false));
        assertEquals(2, markers(Harness.launch(mapIntent)).size());

        // The two arrays are read in pairs by index: each search menu item must start the screen
        // at the same position.
        int[] items = {R.id.menuItemSearchProfile, R.id.menuItemSearchFavorites, R.id.menuItemSearchMore};
        Class<?>[] screens = {ActivityLogin.class, ActivityLeaflet.class, ActivityMoreAbout.class};
        for (int i = 0; i < items.length; i++) {
            // The menu is clicked on the search screen, not on the result list, and each item is
            // checked by the screen it starts.
            shadowOf(search).clickMenuItem(items[i]);
            assertEquals(screens[i].getName(), Harness.awaitStarted(search).getComponent().getClassName());
        }
    }
}
