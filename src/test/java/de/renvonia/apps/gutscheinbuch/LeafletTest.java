/*
 * Drives the leaflet screen and the redeemed-vouchers screen of a logged-in user under
 * Robolectric, against a VoucherServer obtained anew before every test. Each leaflet test first
 * builds a dashboard at a position and seeds that user's leaflet on the server through
 * NetConnector. It then opens the leaflet from the dashboard menu and waits for the loading dialog
 * to close. Edit mode is entered with the edit button, and rows are marked by clicking them.
 * Results are checked both on the screen's list and in the server's stored entries, which read as
 * "coupid:subsid" strings.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.List;

import standin.VoucherServer;

/** The leaflet screen and the redeemed vouchers of a logged-in user. */
@RunWith(RobolectricTestRunner.class)
public class LeafletTest {

    /**
     * Account every seeding call and every server-side check uses, so what NetConnector writes and
     * what server.leaflet reads refer to the same leaflet.
     */
    private static final String MAX = "max@example.org";

    /**
     * Replaced in setUp before every test, so leaflet entries and redemptions seeded by one test
     * never show up in another.
     */
    private VoucherServer server;
    private ActivityCategory dashboard;

    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
    }

    /**
     * Order matters: the dashboard is built and its background tasks drained before seeding, and
     * the leaflet is opened only afterwards, so the screen's fetch already sees every pair. Each
     * pair is {coupid, subsid}; an empty array leaves the leaflet empty.
     */
    private void loggedInAt(double latitude, double longitude, int[][] onLeaflet) throws Exception {
        Harness.rememberMax();
        dashboard = StartTest.dashboardAt(latitude, longitude);
        Harness.drainAsyncTasks();
        for (int[] pair : onLeaflet) {
            NetConnector.addToLeaflet(MAX, null, pair[0], pair[1]);
        }
    }

    /** Opens the leaflet from the dashboard's menu and waits for the server's list. */
    private ActivityLeaflet openLeaflet() throws Exception {
        // Sets the field dashboard through loggedInAt first; calling this without it would click
        // the menu of a null activity.
        shadowOf(dashboard).clickMenuItem(R.id.menuItemFavorites);
        ActivityLeaflet leaflet = Harness.launch(Harness.awaitStarted(dashboard));
        // The list is filled once the loading dialog has gone, so asserting before this point
        // could see an empty list.
        Harness.await(() -> Screen.dialog() == null);
        return leaflet;
    }

    /**
     * Returns the first text of each row, which for these lists is the partner name, in screen
     * order.
     */
    private static List<String> names(ActivityLeaflet leaflet) {
        return Harness.firstTexts(Harness.view(leaflet, R.id.ListViewLeaflet));
    }

    private static void click(ActivityLeaflet leaflet, int id) {
        leaflet.findViewById(id).performClick();
    }

    @Test
    public void leafletListsWhatTheServerHoldsAndOpensAVoucher() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}});
        ActivityLeaflet leaflet = openLeaflet();
        // Outside edit mode the delete and cancel bars stay hidden.
        assertEquals(View.GONE, leaflet.findViewById(R.id.FrameLayoutLeafletButtonDelete).getVisibility());
        assertEquals(View.GONE, leaflet.findViewById(R.id.FrameLayoutLeafletButtonCancel).getVisibility());
        // Rows keep the seeding order: 1004 was added first and sits in row 0, 1002 in row 1.
        assertEquals(List.of("Bad und Sauna Isar", "Café Luitpold"), names(leaflet));
        Harness.clickRow(Harness.view(leaflet, R.id.ListViewLeaflet), 1);
        Intent voucher = Harness.awaitStarted(leaflet);
        assertEquals(ActivityVoucher.class.getName(), voucher.getComponent().getClassName());
        // Row 1 was seeded as {1002, 503}, so the voucher screen is asked for coupon 1002.
        assertEquals(1002, voucher.getIntExtra("coupid", 0));
    }

    @Test
    public void emptyLeafletSaysSo() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[0][]);
        ActivityLeaflet leaflet = openLeaflet();
        // With nothing seeded, the list gives way to the empty-leaflet text.
        assertEquals(View.VISIBLE, leaflet.findViewById(R.id.TextViewLeafletIsEmpty1).getVisibility());
    }

    @Test
    public void deleteRemovesTheMarkedVoucherOnly() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}, {1006, 507}});
        ActivityLeaflet leaflet = openLeaflet();
        click(leaflet, R.id.ButtonLeafletEdit);
        // Marks only the middle entry, {1002, 503}, of three.
        Harness.clickRow(Harness.view(leaflet, R.id.ListViewLeaflet), 1);
        click(leaflet, R.id.ButtonLeafletDelete);
        Harness.awaitDialog("Der Gutschein wurde gelöscht.");
        // The server loses exactly the marked pair, 1002:503, and keeps its neighbours in their
        // order; the list then drops the middle name.
        assertEquals(List.of("1004:505", "1006:507"), server.leaflet(MAX));
        assertEquals(List.of("Bad und Sauna Isar", "Buchladen am Dom"), names(leaflet));
    }

    @Test
    public void cancelClearsTheMarks() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}});
        ActivityLeaflet leaflet = openLeaflet();
        click(leaflet, R.id.ButtonLeafletEdit);
        Harness.clickRow(Harness.view(leaflet, R.id.ListViewLeaflet), 0);
        click(leaflet, R.id.ButtonLeafletCancel);
        click(leaflet, R.id.ButtonLeafletEdit);
        // Delete with no marks asks about removing everything instead of deleting quietly, so this
        // dialog proves that cancel cleared the mark set at row 0.
        click(leaflet, R.id.ButtonLeafletDelete);
        Harness.clickButton(Harness.awaitDialog("Alle Gutscheine von der Merkliste löschen?"), DialogInterface.BUTTON_NEGATIVE);
        // Answering no to the delete-all question leaves both server entries untouched.
        assertEquals(List.of("1004:505", "1002:503"), server.leaflet(MAX));
    }

    @Test
    public void markStaysShownWhenTheRowIsDrawnAgain() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}});
        ActivityLeaflet leaflet = openLeaflet();
        click(leaflet, R.id.ButtonLeafletEdit);
        ListView list = Harness.view(leaflet, R.id.ListViewLeaflet);
        Harness.clickRow(list, 0);
        // Builds the row with a null convertView, so the checked image must come from the
        // adapter's own record of marks, not from a reused view.
        ImageView checkBox = list.getAdapter().getView(0, null, list).findViewById(R.id.ImageViewEditLeafletListCheckBox);
        assertEquals(R.drawable.checkbox_small_checked, shadowOf(checkBox.getDrawable()).getCreatedFromResId());
    }

    @Test
    public void failedDeleteDropsTheMarks() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}});
        ActivityLeaflet leaflet = openLeaflet();
        click(leaflet, R.id.ButtonLeafletEdit);
        Harness.clickRow(Harness.view(leaflet, R.id.ListViewLeaflet), 0);
        // From here on requests cannot reach the server; the value returned is put back later so
        // the second delete attempt can get through.
        String url = Harness.offline();
        click(leaflet, R.id.ButtonLeafletDelete);
        Harness.clickButton(Harness.awaitDialog("Fehler beim Herunterladen"), DialogInterface.BUTTON_POSITIVE);
        // Restores the server address saved at the offline call before retrying.
        GutscheinbuchSettings.SERVER_URL = url;
        click(leaflet, R.id.ButtonLeafletEdit);
        // No row is clicked again, yet the delete-all question appears, which shows the failed
        // delete dropped the earlier mark.
        click(leaflet, R.id.ButtonLeafletDelete);
        Harness.clickButton(Harness.awaitDialog("Alle Gutscheine von der Merkliste löschen?"), DialogInterface.BUTTON_NEGATIVE);
        assertEquals(List.of("1004:505", "1002:503"), server.leaflet(MAX));
    }

    @Test
    public void deleteWithNothingMarkedRemovesAllAfterAsking() throws Exception {
        loggedInAt(48.1372, 11.5755, new int[][] {{1004, 505}, {1002, 503}});
        ActivityLeaflet leaflet = openLeaflet();
        click(leaflet, R.id.ButtonLeafletEdit);
        // With no row marked, delete asks first; only the positive answer removes every entry and
        // shows the plural success message.
        click(leaflet, R.id.ButtonLeafletDelete);
        Harness.clickButton(Harness.awaitDialog("Alle Gutscheine von der Merkliste löschen?"), DialogInterface.BUTTON_POSITIVE);
        Harness.awaitDialog("Die Gutscheine wurden gelöscht.");
        assertEquals(List.of(), server.leaflet(MAX));
    }

    @Test
    public void leafletNeedsALogin() throws Exception {
        // A dashboard chosen by postcode has no logged-in user, so the leaflet menu leads to the
        // login screen instead.
        dashboard = StartTest.dashboard("80331");
        shadowOf(dashboard).clickMenuItem(R.id.menuItemFavorites);
        assertEquals(ActivityLogin.class.getName(), Harness.awaitStarted(dashboard).getComponent().getClassName());
    }

    @Test
    public void redeemedVouchersAreListedAndSortedByDistanceOrName() throws Exception {
        // The position chosen here decides the km ordering checked below; the leaflet stays empty
        // because only redemptions matter.
        loggedInAt(48.1800, 11.5800, new int[0][]);
        NetConnector.redeemCoupon(MAX, "1004", "505", null);
        NetConnector.redeemCoupon(MAX, "1002", "503", null);
        NetConnector.redeemCoupon(MAX, "1005", "506", null);
        ActivityMoreAbout more = Harness.launch(ActivityMoreAbout.class);
        more.findViewById(R.id.ButtonMoreAboutRedeemedVouchers).performClick();
        Intent intent = Harness.awaitStarted(more);
        Harness.setClockToNow();
        // Builds the screen from the intent the More screen started, through a controller so the
        // test can later pause and resume it.
        ActivityController<ActivityRedeemedVouchers> controller = Robolectric.buildActivity(ActivityRedeemedVouchers.class, intent).setup();
        ActivityRedeemedVouchers redeemed = controller.get();
        Harness.await(() -> Screen.dialog() == null);
        ListView list = Harness.view(redeemed, R.id.ListViewRedeemedVouchers);
        // Today's date is formatted in the Berlin time zone as dd.MM.yyyy, the form the first row
        // is expected to end with.
        java.text.SimpleDateFormat german = new java.text.SimpleDateFormat("dd.MM.yyyy");
        german.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        String today = german.format(new java.util.Date());
        // The first tab is labelled "km" and holds the distance ordering.
        assertEquals("km", ((android.widget.TextView) redeemed.findViewById(R.id.TextViewRedeemedVouchersTab1)).getText().toString());
        assertTrue(Harness.rows(list).get(0).endsWith(today));
        redeemed.findViewById(R.id.ImageViewRedeemedVouchersTab2).performClick();
        // The second tab sorts the three partners alphabetically by name.
        assertEquals(List.of("Bad und Sauna Isar", "Café Luitpold", "Kletterhalle Nord"), Harness.firstTexts(list));
        redeemed.findViewById(R.id.ImageViewRedeemedVouchersTab1).performClick();
        // Back on the distance tab, the order from the position 48.18, 11.58 puts Kletterhalle
        // Nord nearest and Bad und Sauna Isar farthest.
        assertEquals(List.of("Kletterhalle Nord", "Café Luitpold", "Bad und Sauna Isar"), Harness.firstTexts(list));
        // Coming back starts a new fetch; until it arrives the list still shows what it had.
        controller.pause().resume();
        assertEquals(List.of("Kletterhalle Nord", "Café Luitpold", "Bad und Sauna Isar"), Harness.firstTexts(list));
        // Row 0, the nearest partner, opens its voucher screen.
        Harness.clickRow(list, 0);
        assertEquals(ActivityVoucher.class.getName(), Harness.awaitStarted(redeemed).getComponent().getClassName());
    }
}
