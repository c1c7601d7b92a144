/*
 * Robolectric tests for the logged-in user's screens: profile, edit profile, credit details with
 * transactions and serial numbers, the info pages and the offers switch. Most tests get a profile
 * through profileOf, which runs pending async tasks after each step so that login and profile
 * loading have finished before any check. Results are checked on screen through Screen.texts and
 * view state, in the server's user records, and in the app's preferences through Harness.prefs.
 * Several tests call NetConnector directly to change server data before opening a screen, so the
 * screen must show what the server now holds.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.List;

import standin.VoucherServer;

/** Profile, edit profile, credit details, info pages and settings. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    /**
     * Gives tests the users' server records and the base url used in expected links.
     */
    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        // Runs before every test and replaces the field with the server that Harness.freshServer
        // returns.
        server = Harness.freshServer();
    }

    /** The user is remembered, so the start logs in; then the profile loads itself. */
    private static ActivityProfile profileOf(String email, String password) throws Exception {
        // The credentials must be remembered before the dashboard is built. The first
        // drainAsyncTasks finishes the login, and the second finishes the profile's own load, so
        // callers get a filled-in screen.
        Harness.remember(email, password);
        StartTest.dashboard("80331");
        Harness.drainAsyncTasks();
        ActivityProfile profile = Harness.launch(ActivityProfile.class);
        Harness.drainAsyncTasks();
        return profile;
    }

    private static TextView text(Activity activity, int id) {
        return activity.findViewById(id);
    }

    @Test
    public void profileShowsCreditInGreenAndZeroInRed() throws Exception {
        ActivityProfile max = profileOf("max@example.org", "geheim1");
        // Max has a positive credit of 12,50 €, shown in the green of rgb(0, 128, 0).
        assertEquals("12,50 €", text(max, R.id.TextViewProfileCredit).getText().toString());
        assertEquals(Color.rgb(0, 128, 0), text(max, R.id.TextViewProfileCredit).getCurrentTextColor());
        assertTrue(Screen.texts(max).toString(), Screen.texts(max).toString().contains("Hauptstr. 1"));

        Harness.freshServer();
        ActivityProfile erika = profileOf("erika@example.org", "geheim2");
        // Erika's credit is zero, which turns the text red instead of green; her credit code reads
        // 1.
        assertEquals("0,00 €", text(erika, R.id.TextViewProfileCredit).getText().toString());
        assertEquals(Color.RED, text(erika, R.id.TextViewProfileCredit).getCurrentTextColor());
        assertEquals("1", text(erika, R.id.TextViewProfileCreditCode).getText().toString());
    }

    @Test
    public void newsletterRememberAndLogout() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        // For a subscribed user the tap brings up a dialog containing abbestellt. The server's
        // newsletterGSB flag turns false in the background, hence the wait.
        profile.findViewById(R.id.ButtonProfileNewsletterCheckbox).performClick();
        Harness.awaitDialog("abbestellt");
        Harness.await(() -> !server.user("max@example.org").getBoolean("newsletterGSB"));

        // One tap on the remember box stores remlog as false. The default of true makes the check
        // fail if the key is missing.
        profile.findViewById(R.id.ButtonProfileRememberCheckbox).performClick();
        assertFalse(Harness.prefs().getBoolean("remlog", true));

        // Logout clears the security manager's user and the stored logusr preference.
        profile.findViewById(R.id.ButtonProfileLogout).performClick();
        Harness.await(() -> GutscheinbuchSecurityManager.getInstance().getUser() == null);
        assertNull(Harness.prefs().getString("logusr", null));
    }

    @Test
    public void passedLoginIsShownOnceAndTheNextResumeShowsTheChange() throws Exception {
        Harness.remember("max@example.org", "geheim1");
        StartTest.dashboard("80331");
        Harness.drainAsyncTasks();
        Harness.setClockToNow();
        // Here the profile gets a login response in the json extra instead of loading its own.
        ActivityController<ActivityProfile> controller = Robolectric.buildActivity(ActivityProfile.class,
                Harness.intent(ActivityProfile.class).putExtra("json", NetConnector.login("max@example.org", "geheim1", null))).setup();
        controller.get().findViewById(R.id.ButtonProfileNewsletterCheckbox).performClick();
        // Unlike the previous test, this one confirms the dialog with its positive button before
        // waiting for the server change.
        Harness.clickButton(Harness.awaitDialog("abbestellt"), DialogInterface.BUTTON_POSITIVE);
        Harness.await(() -> !server.user("max@example.org").getBoolean("newsletterGSB"));
        // Pausing and resuming must reload the profile from the server. The next tap then offers
        // to subscribe (abonniert) instead of unsubscribing again, so the passed login counts for
        // the first display only.
        controller.pause().resume();
        Harness.drainAsyncTasks();
        controller.get().findViewById(R.id.ButtonProfileNewsletterCheckbox).performClick();
        Harness.awaitDialog("abonniert");
    }

    @Test
    public void profileButtonsAndMenuOpenTheirScreens() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        // Each button is checked by the intent it starts. Recommend starts a send, top-up opens
        // the server's page/topup.html, enter code carries the userProfile extra, and credit
        // passes the formatted credit string.
        assertEquals(Intent.ACTION_SEND, Harness.click(profile, R.id.ButtonProfileRecommendApp).getAction());
        assertTrue(Harness.click(profile, R.id.ButtonProfileChargeAccount).getDataString().startsWith(server.url() + "page/topup.html"));
        assertTrue(Harness.click(profile, R.id.ButtonProfileEnterCode).hasExtra("userProfile"));
        assertEquals("12,50 €", Harness.click(profile, R.id.ButtonProfileCredit).getStringExtra("ProfileCredit"));
        shadowOf(profile).clickMenuItem(R.id.menuItemChangeProfile);
        assertEquals(ActivityEditProfile.class.getName(), Harness.awaitStarted(profile).getComponent().getClassName());
        shadowOf(profile).clickMenuItem(R.id.menuItemFavorites);
        assertEquals(ActivityLeaflet.class.getName(), Harness.awaitStarted(profile).getComponent().getClassName());
    }

    /** The leaflet and current-position entries that the profile, edit and code screens share with the dashboard. */
    @Test
    public void sharedMenuEntriesOpenTheLeafletAndTheCurrentPosition() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        // ActivityRegistration16_3 is the screen that the enter-code button opens; its menu also
        // offers the leaflet.
        ActivityRegistration16_3 codes = Harness.launch(Harness.click(profile, R.id.ButtonProfileEnterCode));
        shadowOf(codes).clickMenuItem(R.id.menuItemFavorites);
        assertEquals(ActivityLeaflet.class.getName(), Harness.awaitStarted(codes).getComponent().getClassName());
        // The current-position entry starts an intent with ecp set to true, and from the edit
        // screen that intent targets ActivityMap.
        shadowOf(profile).clickMenuItem(R.id.menuItemCurrentPosition);
        assertTrue(Harness.awaitStarted(profile).getBooleanExtra("ecp", false));
        shadowOf(profile).clickMenuItem(R.id.menuItemChangeProfile);
        ActivityEditProfile edit = Harness.launch(Harness.awaitStarted(profile));
        shadowOf(edit).clickMenuItem(R.id.menuItemFavorites);
        assertEquals(ActivityLeaflet.class.getName(), Harness.awaitStarted(edit).getComponent().getClassName());
        shadowOf(edit).clickMenuItem(R.id.menuItemCurrentPosition);
        Intent map = Harness.awaitStarted(edit);
        assertEquals(ActivityMap.class.getName(), map.getComponent().getClassName());
        assertTrue(map.getBooleanExtra("ecp", false));
    }

    /** The edit screen as the profile's menu opens it. */
    private static ActivityEditProfile editProfile() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        shadowOf(profile).clickMenuItem(R.id.menuItemChangeProfile);
        return Harness.launch(Harness.awaitStarted(profile));
    }

    @Test
    public void editProfileStoresChangesAndANewPasswordThatWorksAtTheNextLogin() throws Exception {
        ActivityEditProfile edit = editProfile();
        // The fields start from the server's profile: first name Max and salutation index 0.
        assertEquals("Max", ((EditText) edit.findViewById(R.id.EditTextEditProfileFirstName)).getText().toString());
        assertEquals(0, ((Spinner) edit.findViewById(R.id.SpinnerEditProfileSalutation)).getSelectedItemPosition());
        Harness.type(edit, R.id.EditTextEditProfileStreet, "Neue Str. 2");
        ((Spinner) edit.findViewById(R.id.SpinnerEditProfileSelectCountry)).setSelection(1);
        Harness.type(edit, R.id.EditTextEditProfileEnterPassword, "neues1");
        Harness.type(edit, R.id.EditTextEditProfileReenterPassword, "neues1");
        // A send with valid fields leads to ActivityProfile_19_2, and by then the server record
        // already holds the new street and country.
        ActivityProfile_19_2 saved = Harness.launch(Harness.click(edit, R.id.ButtonEditProfileSend));
        assertEquals("Neue Str. 2", server.user("max@example.org").getString("street"));
        assertEquals("AT", server.user("max@example.org").getString("country"));
        // The birth date was not edited, yet it must reach the server unchanged as
        // 1980-03-07T00:00:00Z.
        assertEquals("1980-03-07T00:00:00Z", server.user("max@example.org").getString("birthDate"));
        // The password the security manager holds after the send must log in with status 0, so the
        // new password reached both the server and the app.
        String stored = GutscheinbuchSecurityManager.getInstance().getPassword();
        assertEquals(0, de.renvonia.apps.gutscheinbuch.util.net.JsonParser.getLoginStatus(NetConnector.login("max@example.org", stored, null)));
        // GO on the saved screen leads to the category screen.
        assertEquals(ActivityCategory.class.getName(), Harness.click(saved, R.id.ButtonProfile_19_2ButtonGO).getComponent().getClassName());
    }

    @Test
    public void editProfileChecksItsFields() throws Exception {
        ActivityEditProfile edit = editProfile();
        // The checks fire in order: an empty required field, then a password shorter than five
        // characters, then two passwords that differ. Each correction lets the next check be
        // reached.
        Harness.type(edit, R.id.EditTextEditProfileStreet, "");
        edit.findViewById(R.id.ButtonEditProfileSend).performClick();
        Harness.awaitDialog("Pflichtfelder");
        Harness.type(edit, R.id.EditTextEditProfileStreet, "Hauptstr. 1");
        Harness.type(edit, R.id.EditTextEditProfileEnterPassword, "abc");
        edit.findViewById(R.id.ButtonEditProfileSend).performClick();
        Harness.awaitDialog("mindestens 5 Zeichen");
        Harness.type(edit, R.id.EditTextEditProfileEnterPassword, "neues1");
        Harness.type(edit, R.id.EditTextEditProfileReenterPassword, "neues2");
        edit.findViewById(R.id.ButtonEditProfileSend).performClick();
        Harness.awaitDialog("nicht identisch");
        Harness.type(edit, R.id.EditTextEditProfileEnterPassword, "geheim1");
        // Changes the password on the server directly to anders1 before the send; the app's send
        // then answers with a dialog containing überprüfen.
        NetConnector.updateProfile("max@example.org", "anders1", "Max", "Muster", "Hauptstr. 1", "1980-3-7", "München", "80331", "DE",
                "HERR", "true", "1", null);
        edit.findViewById(R.id.ButtonEditProfileSend).performClick();
        Harness.awaitDialog("überprüfen");
    }

    @Test
    public void transactionsShowCreditAndRedeemedVouchersByYear() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        // Two coupons are redeemed directly through NetConnector before the screens open, so the
        // list must reflect them.
        NetConnector.redeemCoupon("max@example.org", "1004", "505", null);
        NetConnector.redeemCoupon("max@example.org", "1002", "503", null);
        ActivityProfileDetails details = Harness.launch(Harness.click(profile, R.id.ButtonProfileCredit));
        ActivityTransactions transactions = Harness.launch(Harness.click(details, R.id.ButtonProfileDetailsTransactions));
        assertEquals("12,50 €", text(transactions, R.id.TextViewTransactionsCredits).getText().toString());
        ListView list = Harness.view(transactions, R.id.ListViewTransactions);
        // The list fills in the background. It must reach three rows: a header with the current
        // year, then the two vouchers with the later redemption first.
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 3);
        List<String> rows = Harness.rows(list);
        assertTrue(rows.toString(), rows.get(0).contains(new java.text.SimpleDateFormat("yyyy").format(new java.util.Date())));
        assertTrue(rows.toString(), rows.get(1).startsWith("Café Luitpold"));
        assertTrue(rows.toString(), rows.get(2).startsWith("Bad und Sauna Isar"));
        // Tapping a voucher row opens ActivityVoucher.
        Harness.clickRow(list, 2);
        assertEquals(ActivityVoucher.class.getName(), Harness.awaitStarted(transactions).getComponent().getClassName());
    }

    @Test
    public void serialNumbersListBooksCodesAndDeposits() throws Exception {
        ActivityProfile profile = profileOf("max@example.org", "geheim1");
        // The code AKTION2013 is registered directly, and it appears as an Aktionscode row ahead
        // of the Einzahlung of 10,00 €.
        NetConnector.registerSerialNumber("max@example.org", "AKTION2013", null, null, null);
        ActivityProfileDetails details = Harness.launch(Harness.click(profile, R.id.ButtonProfileCredit));
        ActivityMySerialNumbers numbers = Harness.launch(Harness.click(details, R.id.ButtonProfileDetailsSerialNumbers));
        ListView list = Harness.view(numbers, R.id.ListViewMySerialNumbers);
        Harness.await(() -> list.getAdapter() != null && list.getAdapter().getCount() == 2);
        List<String> rows = Harness.rows(list);
        assertTrue(rows.toString(), rows.get(0).startsWith("Aktionscode") && rows.get(0).contains("AKTION2013"));
        assertTrue(rows.toString(), rows.get(1).startsWith("Einzahlung") && rows.get(1).contains("10,00 €"));
    }

    /** A failed request for the next page leaves the list as it was; asked again, the page comes. */
    private static void secondPageComesOnTheRetry(ListView list, String rowStart) throws Exception {
        // No adapter, or a dialog still showing, means the first load has not ended; after it
        // ends, exactly 100 rows must match.
        Harness.await(() -> list.getAdapter() != null && Screen.dialog() == null);
        assertEquals(100, Harness.rows(list).stream().filter(row -> row.startsWith(rowStart)).count());
        String url = Harness.offline();
        // Attempt 0 runs offline and must fail, leaving the list unchanged. Restoring SERVER_URL
        // after it lets attempt 1 fetch the next page, adding 5 rows for 105 in total. The
        // load-more button is found in a fresh view built for the last row.
        for (int attempt = 0; attempt < 2; attempt++) {
            list.getAdapter().getView(list.getAdapter().getCount() - 1, null, list).findViewById(R.id.ButtonLoadMore).performClick();
            Harness.await(() -> Screen.dialog() == null);
            GutscheinbuchSettings.SERVER_URL = url;
        }
        assertEquals(105, Harness.rows(list).stream().filter(row -> row.startsWith(rowStart)).count());
    }

    @Test
    public void furtherPagesOfTransactionsAndSerialNumbersLoadAfterAFailedTry() throws Exception {
        // Vera's account has more than 100 entries in both lists, so both need a second page.
        ActivityProfile profile = profileOf("vera@example.org", "geheim4");
        ActivityProfileDetails details = Harness.launch(Harness.click(profile, R.id.ButtonProfileCredit));
        ActivityTransactions transactions = Harness.launch(Harness.click(details, R.id.ButtonProfileDetailsTransactions));
        secondPageComesOnTheRetry(Harness.view(transactions, R.id.ListViewTransactions), "Pizzeria Roma");
        ActivityMySerialNumbers numbers = Harness.launch(Harness.click(details, R.id.ButtonProfileDetailsSerialNumbers));
        secondPageComesOnTheRetry(Harness.view(numbers, R.id.ListViewMySerialNumbers), "Einzahlung");
    }

    @Test
    public void infoPagesContactAndSwitches() throws Exception {
        StartTest.dashboard("80331");
        ActivityMoreAbout about = Harness.launch(ActivityMoreAbout.class);
        String[][] pages = {{"Impressum", "Impressum"}, {"AGB", "AGB"}, {"FAQ", "FAQ"}};
        int[] buttons = {R.id.ButtonMoreAboutImpressum, R.id.ButtonMoreAboutAGB, R.id.ButtonMoreAboutFAQ};
        for (int i = 0; i < buttons.length; i++) {
            // Impressum, AGB and FAQ all open ActivityMehrOpt_21, and the pages are told apart
            // only by their header text.
            ActivityMehrOpt_21 page = Harness.launch(Harness.click(about, buttons[i]));
            assertEquals(pages[i][1], text(page, R.id.TextViewMehrOpt21Header).getText().toString());
        }
        // The withdrawal page is opened by an intent with typ wiederruf, and its header reads
        // Widerrufsbelehrung.
        ActivityMehrOpt_21 withdrawal = Harness.launch(new Intent(RuntimeEnvironment.getApplication(), ActivityMehrOpt_21.class)
                .putExtra("typ", "wiederruf"));
        assertEquals("Widerrufsbelehrung", text(withdrawal, R.id.TextViewMehrOpt21Header).getText().toString());
        assertEquals("Anfrage über Android-App", Harness.click(about, R.id.ButtonMoreAboutContact).getStringExtra(Intent.EXTRA_SUBJECT));

        // Turning offers off asks for a restart. After confirming, showOffer is stored as the
        // string 0, and a newly built dashboard has no Angebote row.
        about.findViewById(R.id.ButtonMoreAboutOffersCheckbox).performClick();
        Harness.clickButton(Harness.awaitDialog("Neustart"), DialogInterface.BUTTON_POSITIVE);
        assertEquals("0", Harness.prefs().getString("showOffer", null));
        List<String> categories = Harness.rows(Harness.<ListView>view(StartTest.dashboard("80331"), R.id.ListViewCategory));
        assertFalse(categories.toString(), categories.stream().anyMatch(row -> row.startsWith("Angebote")));
    }
}
