/*
 * Covers the screens after the start: the category dashboard and its menu, the voucher lists with
 * their sort tabs and filter dialog, and the voucher screen with redeeming, mail, call and the
 * leaflet. Each test first loads vouchers for a place through StartTest's helpers. The redeeming
 * tests also log Max in through loggedInAtMunich, and then read credit and leaflet back from the
 * server. Robolectric records started activities instead of running them, so each step waits for
 * the recorded intent and launches it itself. The fresh server per test resets Max's credit: a
 * free voucher leaves 12,50, and a 6,00 voucher leaves 6,50.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.ListView;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.List;

import standin.VoucherServer;

/** The voucher dashboard, the voucher lists and the voucher screen with redeeming and the leaflet. */
@RunWith(RobolectricTestRunner.class)
public class VoucherTest {

    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        server = Harness.freshServer();
    }

    /**
     * Reduces each row to the text before its first " | " and after its last one, joined by a
     * space; for example, "Pizzeria Roma | … | 4,50 €" becomes "Pizzeria Roma 4,50 €". A row
     * without any " | " would make indexOf return -1 and substring throw.
     */
    private static List<String> names(ActivityVoucherPartners list) {
        List<String> names = new ArrayList<String>();
        for (String row : Harness.rows(Harness.<ListView>view(list, R.id.ListViewVoucherPartners))) {
            names.add(row.substring(0, row.indexOf(" | ")) + " " + row.substring(row.lastIndexOf(" | ") + 3));
        }
        return names;
    }

    /**
     * The voucher screen is chosen by coupon and subsidiary together; the list test expects subsid
     * 503 on the intent its first row starts.
     */
    private static Intent voucherIntent(int couponId, int subsidiaryId) {
        return new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityVoucher.class)
                .putExtra("coupid", couponId).putExtra("subsid", subsidiaryId);
    }

    /** Max is remembered, so the start loads his flags and logs him in. */
    private static void loggedInAtMunich() throws Exception {
        Harness.rememberMax();
        StartTest.dashboard("80331");
        // Pending background work is run before the login is checked, since the dashboard helper
        // returns before the remembered user's flags are loaded.
        Harness.drainAsyncTasks();
        assertTrue(GutscheinbuchSecurityManager.getInstance().isLoggedIn());
    }

    /** Taps the redeem button and confirms the dialog whose text holds the given words. */
    private static ActivityVoucher redeem(int couponId, int subsidiaryId, String dialogText) throws Exception {
        ActivityVoucher voucher = Harness.launch(voucherIntent(couponId, subsidiaryId));
        voucher.findViewById(R.id.ButtonVoucherRedeem).performClick();
        // Harness.launch does not wait for the tap, so the dialog is awaited by its text before
        // its positive button is pressed.
        Harness.clickButton(Harness.awaitDialog(dialogText), DialogInterface.BUTTON_POSITIVE);
        return voucher;
    }

    // ---------------------------------------------------------------------------------------
    // Dashboard

    @Test
    public void dashboardOpensThePseudoCategoriesAndAsksBeforeQuitting() throws Exception {
        ActivityCategory dashboard = StartTest.dashboard("80331");
        // Each pseudo category opens the list with its own marker extra; only Online-Shops goes to
        // the search screen, with the string "true" rather than a boolean.
        assertTrue(Harness.tapRow(dashboard, R.id.ListViewCategory, "Fabrikverkauf").hasExtra("factorySale"));
        assertTrue(Harness.tapRow(dashboard, R.id.ListViewCategory, "Angebote").hasExtra("offers"));
        assertTrue(Harness.tapRow(dashboard, R.id.ListViewCategory, "Gratis-Gutscheine").hasExtra("freebies"));
        Intent shops = Harness.tapRow(dashboard, R.id.ListViewCategory, "Online-Shops");
        assertEquals(ActivitySearch.class.getName(), shops.getComponent().getClassName());
        assertEquals("true", shops.getStringExtra("online"));

        // Back on the dashboard asks first; only confirming the question finishes the activity.
        dashboard.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        Harness.clickButton(Harness.awaitDialog("Sind Sie sicher?"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(dashboard.isFinishing());
    }

    @Test
    public void dashboardWithNothingCachedCloses() throws Exception {
        // Opened without loading a place first, the dashboard has nothing to show and must finish
        // at once.
        assertTrue(Harness.launch(ActivityCategory.class).isFinishing());
    }

    @Test
    public void dashboardMenuReachesEachScreen() throws Exception {
        ActivityCategory dashboard = StartTest.dashboard("80331");
        int[] items = {R.id.menuItemProfile, R.id.menuItemSearch, R.id.menuItemMap, R.id.menuItemFavorites, R.id.menuItemMore};
        // Items and screens pair by index; Profile and Favorites both expect the login screen
        // because this test does not log anyone in.
        Class<?>[] screens = {ActivityLogin.class, ActivitySearch.class, ActivityMap.class, ActivityLogin.class, ActivityMoreAbout.class};
        for (int i = 0; i < items.length; i++) {
            assertTrue(shadowOf(dashboard).clickMenuItem(items[i]));
            assertEquals(screens[i].getName(), Harness.awaitStarted(dashboard).getComponent().getClassName());
        }
    }

    @Test
    public void placeWithOnlyOnlineShopsSaysSo() throws Exception {
        // The dashboard helper still succeeds for this place, and the no-vouchers message appears
        // on top of it.
        StartTest.dashboard("20095");
        Harness.awaitDialog("keine Gutscheine vorhanden");
    }

    // ---------------------------------------------------------------------------------------
    // Voucher lists

    @Test
    public void categoryListSortsByNameAndPriceAndOpensVoucherOrBranches() throws Exception {
        ActivityVoucherPartners list = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Gastronomie"));
        list.findViewById(R.id.ImageViewVoucherPartnersTab2).performClick();
        // For these three vouchers the name order and the price order coincide, so tab 2 and tab 4
        // expect the same list.
        assertEquals(List.of("Café Luitpold 0,00 €", "Pizzeria Roma 4,50 €", "Pizzeria Roma 25,00 €"), names(list));
        list.findViewById(R.id.ImageViewVoucherPartnersTab4).performClick();
        assertEquals(List.of("Café Luitpold 0,00 €", "Pizzeria Roma 4,50 €", "Pizzeria Roma 25,00 €"), names(list));

        ListView rows = Harness.view(list, R.id.ListViewVoucherPartners);
        // Row 0 opens the voucher screen directly, while row 1 opens a further list of branches:
        // two Pizzeria Roma rows at 4,50 €.
        Harness.clickRow(rows, 0);
        Intent voucher = Harness.awaitStarted(list);
        assertEquals(ActivityVoucher.class.getName(), voucher.getComponent().getClassName());
        assertEquals(503, voucher.getIntExtra("subsid", 0));
        Harness.clickRow(rows, 1);
        ActivityVoucherPartners branches = Harness.launch(Harness.awaitStarted(list));
        assertEquals(List.of("Pizzeria Roma 4,50 €", "Pizzeria Roma 4,50 €"), names(branches));
    }

    @Test
    public void distanceTabSortsTheShownListInGpsMode() throws Exception {
        Intent all = Harness.tapRow(StartTest.dashboardAt(48.1800, 11.5800), R.id.ListViewCategory, "Alle Kategorien");
        ActivityVoucherPartners list = Harness.launch(all);
        // Only with a GPS position is the first tab labelled km; tapping it sorts the shown list
        // by distance from the simulated fix.
        assertEquals("km", ((TextView) list.findViewById(R.id.TextViewVoucherPartnersTab1)).getText().toString());
        list.findViewById(R.id.ImageViewVoucherPartnersTab1).performClick();
        List<String> names = names(list);
        assertEquals("Kletterhalle Nord 3,00 €", names.get(0));
        assertEquals("Bad und Sauna Isar 6,00 €", names.get(names.size() - 1));
    }

    @Test
    public void filterDialogKeepsTipsNewOrLastMinute() throws Exception {
        ActivityVoucherPartners list = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Alle Kategorien"));
        String[] filters = {"Gutschein-Tipps", "Neue Gutscheine", "Last Minute"};
        List<List<String>> expected = List.of(List.of("Pizzeria Roma 4,50 €", "Bad und Sauna Isar 6,00 €"),
                List.of("Café Luitpold 0,00 €", "Kletterhalle Nord 3,00 €"), List.of("Kino am Platz 2,00 €"));
        // Each pass reopens the dialog through tab 3 and picks item i + 1. The three expected
        // lists share no voucher, so each filter is applied to the full list and not to the result
        // of the previous one.
        for (int i = 0; i < filters.length; i++) {
            list.findViewById(R.id.ImageViewVoucherPartnersTab3).performClick();
            AlertDialog dialog = (AlertDialog) Harness.awaitDialog(filters[i]);
            shadowOf(dialog).clickOnItem(i + 1);
            Harness.clickButton(dialog, DialogInterface.BUTTON_POSITIVE);
            assertEquals(expected.get(i), names(list));
        }
    }

    @Test
    public void lastMinuteAndFreeListsKeepOnlyTheirVouchers() throws Exception {
        ActivityVoucherPartners lastMinute = Harness.launch(Harness.tapRow(StartTest.dashboard("80331"), R.id.ListViewCategory, "Last Minute"));
        assertEquals(List.of("Kino am Platz 2,00 €"), names(lastMinute));
        String row = Harness.rows(Harness.view(lastMinute, R.id.ListViewVoucherPartners)).get(0);
        // The row shows the remaining time with two spaces before the bar and zero-padded hours.
        // The voucher screen adds minutes that depend on the clock, so only their two digits are
        // matched.
        assertTrue(row, row.contains("gilt noch  | 02 Std. |"));
        Harness.clickRow(Harness.view(lastMinute, R.id.ListViewVoucherPartners), 0);
        List<String> voucher = Screen.texts(Harness.launch(Harness.awaitStarted(lastMinute)));
        assertTrue(voucher.toString(), voucher.stream().anyMatch(t -> t.matches("Restzeit:\\nnoch 02 Std\\. \\d\\d Min\\.")));
        android.content.Context app = org.robolectric.RuntimeEnvironment.getApplication();
        // Opened directly for gastro with the freebies marker. Picking item 0 in the filter must
        // still keep only the free voucher, so the filter does not undo the freebies restriction.
        ActivityVoucherPartners free = Harness.launch(new Intent(app, ActivityVoucherPartners.class).putExtra("cat", "gastro")
                .putExtra("freebies", true));
        assertEquals(List.of("Café Luitpold 0,00 €"), names(free));
        free.findViewById(R.id.ImageViewVoucherPartnersTab3).performClick();
        AlertDialog filter = (AlertDialog) Harness.awaitDialog("Alle Gutscheine");
        shadowOf(filter).clickOnItem(0);
        Harness.clickButton(filter, DialogInterface.BUTTON_POSITIVE);
        assertEquals(List.of("Café Luitpold 0,00 €"), names(free));
    }

    @Test
    public void categoryWithoutVouchersAroundSaysSo() throws Exception {
        // The dashboard loads for 86150, but the gastro list launched there must report that no
        // vouchers are present.
        StartTest.dashboard("86150");
        Harness.launch(new Intent(org.robolectric.RuntimeEnvironment.getApplication(), ActivityVoucherPartners.class).putExtra("cat", "gastro"));
        Harness.awaitDialog("Keine Gutscheine vorhanden.");
    }

    @Test
    public void timeLeftCountsTheDaysAcrossMonths() {
        Harness.setClockToNow();
        java.text.SimpleDateFormat berlin = new java.text.SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss'Z'");
        berlin.setTimeZone(java.util.TimeZone.getTimeZone("Europe/Berlin"));
        // The end lies 40 days, 5 hours and 1 minute ahead. The L keeps 965 × 3600000 = 3474000000
        // in long, beyond the int range. The extra minute keeps the hours at 05 while the test
        // runs. The text is formatted as Berlin time with a literal Z, so "05" comes out only if
        // calculateTimeLeft reads it as Berlin time.
        String validTo = berlin.format(new java.util.Date(System.currentTimeMillis() + (40 * 24 + 5) * 3600000L + 60000));
        assertEquals("40 Tage 05 Std.", CalculationUtils.calculateTimeLeft(validTo, "Tage", false));
    }

    // ---------------------------------------------------------------------------------------
    // Voucher screen

    @Test
    public void voucherShowsItsDataAndStartsMailAndCall() throws Exception {
        StartTest.dashboard("80331");
        // Coupon 1004 at subsidiary 505 is Bad und Sauna Isar at 6,00 €, the same voucher that the
        // redeeming tests debit.
        ActivityVoucher voucher = Harness.launch(voucherIntent(1004, 505));
        List<String> texts = Screen.texts(voucher);
        assertTrue(texts.toString(), texts.containsAll(List.of("Bad und Sauna Isar", "Saunatag zum halben Preis")));
        assertTrue(texts.toString(), texts.contains("Einlösen (6,00 € )"));
        voucher.findViewById(R.id.ImageViewVoucherMail).performClick();
        // Mail and call only start ACTION_SEND and ACTION_DIAL intents; Robolectric records them
        // without running them.
        assertEquals(Intent.ACTION_SEND, Harness.awaitStarted(voucher).getAction());
        voucher.findViewById(R.id.ImageViewVoucherPhoneCall).performClick();
        assertEquals(Intent.ACTION_DIAL, Harness.awaitStarted(voucher).getAction());
    }

    @Test
    public void paidVoucherIsDebitedAndShowsItsCode() throws Exception {
        loggedInAtMunich();
        ActivityVoucher voucher = redeem(1004, 505, "kostet nur 6,00 Euro");
        Intent redeemed = Harness.awaitStarted(voucher);
        assertTrue(redeemed.getBooleanExtra("showredeemed", false));
        // 12,50 starting credit minus the 6,00 price leaves 6,50.
        assertEquals(6.50, server.user("max@example.org").getDouble("credit"), 1e-9);
        List<String> texts = Screen.texts(Harness.launch(redeemed));
        assertTrue(texts.toString(), texts.contains("für Max Muster"));
        assertTrue(texts.toString(), texts.stream().anyMatch(t -> t.startsWith("Nr. GB-1004-")));
        String validTo = texts.stream().filter(t -> t.startsWith("Gültig bis: ")).findFirst().get();
        // "Gültig bis: " is 12 characters long, so characters 12 to 30 hold the 18-character
        // "dd.MM.yyyy | HH:mm" date.
        java.time.LocalDateTime shown = java.time.LocalDateTime.parse(validTo.substring(12, 30),
                java.time.format.DateTimeFormatter.ofPattern("dd.MM.yyyy | HH:mm"));
        long minutes = java.time.Duration.between(java.time.LocalDateTime.now(java.time.ZoneId.of("Europe/Berlin")), shown).toMinutes();
        // The code stays valid about four hours; 238 to 240 minutes allows for the shown time
        // being cut to the minute and for time passing during the test.
        assertTrue(validTo, minutes >= 238 && minutes <= 240);
    }

    @Test
    public void stillValidVoucherIsShownAgainWithoutANewDebit() throws Exception {
        loggedInAtMunich();
        Harness.awaitStarted(redeem(1004, 505, "kostet nur"));
        ActivityVoucher again = Harness.launch(voucherIntent(1004, 505));
        // While the first code is still valid, the button reads "Zum Gutschein", the dialog speaks
        // of the remaining time, and confirming shows the code again; the credit stays at 6,50
        // from the first debit.
        assertTrue(Screen.texts(again).contains("Zum Gutschein"));
        again.findViewById(R.id.ButtonVoucherRedeem).performClick();
        Harness.clickButton(Harness.awaitDialog("Restlaufzeit"), DialogInterface.BUTTON_POSITIVE);
        assertTrue(Harness.awaitStarted(again).getBooleanExtra("showredeemed", false));
        assertEquals(6.50, server.user("max@example.org").getDouble("credit"), 1e-9);
    }

    @Test
    public void freeVoucherCostsNothing() throws Exception {
        loggedInAtMunich();
        ActivityVoucher voucher = redeem(1002, 503, "kostenlosen");
        Harness.awaitStarted(voucher);
        // Redeeming the free voucher leaves the credit at the 12,50 it started with.
        assertEquals(12.50, server.user("max@example.org").getDouble("credit"), 1e-9);
    }

    @Test
    public void tooLittleCreditOffersTheTopUp() throws Exception {
        loggedInAtMunich();
        // A price of 25,00 exceeds Max's 12,50 credit, so the price dialog is followed by the
        // shortage dialog.
        ActivityVoucher voucher = redeem(1009, 501, "kostet nur 25,00 Euro");
        Harness.clickButton(Harness.awaitDialog("reicht nicht aus"), DialogInterface.BUTTON_POSITIVE);
        Intent topUp = Harness.awaitStarted(voucher);
        assertEquals(Intent.ACTION_VIEW, topUp.getAction());
        // Confirming the shortage opens a VIEW intent to the server's top-up page; only the prefix
        // is checked, since query parameters may follow.
        assertTrue(topUp.getDataString().startsWith(server.url() + "page/topup.html"));
    }

    @Test
    public void failedRedemptionShowsTheErrorAndNoLogin() throws Exception {
        loggedInAtMunich();
        // The connection is cut only after login, so redeeming fails on the network; the error
        // dialog must not mention access data, which would mistake that failure for a login
        // failure.
        Harness.offline();
        redeem(1004, 505, "kostet nur");
        assertFalse(Harness.contains(Harness.awaitDialog("Fehler").getWindow().getDecorView(), "Zugangsdaten"));
    }

    @Test
    public void notRedeemableVoucherSaysSo() throws Exception {
        loggedInAtMunich();
        redeem(1010, 507, "kostet nur");
        Harness.awaitDialog("kann nicht eingelöst werden");
    }

    @Test
    public void unknownCredentialsLeadToTheLogin() throws Exception {
        loggedInAtMunich();
        // A user the server does not know makes the redemption fail on credentials; confirming the
        // dialog must lead to the login screen.
        GutscheinbuchSecurityManager.getInstance().setUser("ghost@example.org");
        ActivityVoucher voucher = redeem(1004, 505, "kostet nur");
        Harness.clickButton(Harness.awaitDialog("Zugangsdaten"), DialogInterface.BUTTON_POSITIVE);
        assertEquals(ActivityLogin.class.getName(), Harness.awaitStarted(voucher).getComponent().getClassName());
    }

    @Test
    public void menuAddsTheVoucherToTheLeafletAndRemovesIt() throws Exception {
        loggedInAtMunich();
        ActivityVoucher voucher = Harness.launch(voucherIntent(1004, 505));
        // The same menu item toggles: the first tap stores "1004:505" (coupon:subsidiary) on the
        // server, and the second removes it again.
        shadowOf(voucher).clickMenuItem(R.id.menuItemFavorites);
        Dialog added = Harness.awaitDialog("Merkliste hinzugefügt");
        assertEquals(List.of("1004:505"), server.leaflet("max@example.org"));
        Harness.clickButton(added, DialogInterface.BUTTON_POSITIVE);
        shadowOf(voucher).clickMenuItem(R.id.menuItemFavorites);
        Harness.awaitDialog("Der Gutschein wurde gelöscht.");
        assertEquals(List.of(), server.leaflet("max@example.org"));
    }

    @Test
    public void leafletWishFromTheLoginIsNotRepeatedWhenTheScreenIsRecreated() throws Exception {
        loggedInAtMunich();
        Harness.setClockToNow();
        ActivityController<ActivityVoucher> voucher = Robolectric.buildActivity(ActivityVoucher.class,
                voucherIntent(1004, 505).putExtra("addleaf", true)).setup();
        Harness.awaitDialog("Merkliste hinzugefügt");
        voucher.recreate();
        // The pause and the looper idle give a repeated request time to reach the server before
        // the leaflet is read, and it must still hold exactly one entry.
        Thread.sleep(500);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertEquals(List.of("1004:505"), server.leaflet("max@example.org"));
    }
}
