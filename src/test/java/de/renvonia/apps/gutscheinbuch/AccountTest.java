/*
 * Drives the account screens through Harness against a freshly started VoucherServer, then checks
 * both what the screens show or start and what the server holds afterwards. setUp gives each test
 * a new server and reset singletons. The private helpers fill in and submit the login,
 * registration and code forms and return the screen, so the caller can await the intent it starts
 * or the dialog it shows. Dialogs are matched by German substrings of their text, so changing a
 * message's wording breaks the assertion that matches it.
 */
package de.renvonia.apps.gutscheinbuch;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

import standin.VoucherServer;

/** Login, forgotten password, registration, serial numbers and action codes. */
@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * Set anew by setUp for every test; the tests read accounts and code records back from it to
     * check what the app sent.
     */
    private VoucherServer server;

    @Before
    public void setUp() throws Exception {
        // freshServer has to come first because it points SERVER_URL at the new server and resets
        // the singletons; StartTest.dashboard("80331") then runs against that fresh state.
        server = Harness.freshServer();
        StartTest.dashboard("80331");
    }

    /** The login screen that LoginHelper opens on the way to the profile. */
    private static ActivityLogin login(String email, String password) throws Exception {
        // The "intent" extra holds the ActivityProfile intent that a successful login is expected
        // to start, which loginStoresTheCredentialsAndOpensTheTarget checks.
        ActivityLogin login = Harness.launch(Harness.intent(ActivityLogin.class).putExtra("intent", Harness.intent(ActivityProfile.class)));
        Harness.type(login, R.id.EditTextLoginEmail, email);
        Harness.type(login, R.id.EditTextLoginPassword, password);
        ((CheckBox) login.findViewById(R.id.CheckBoxLoginRememberLogin)).setChecked(true);
        // Remember-login is ticked on the line above, which is why the stored "logusr" preference
        // can be checked afterwards.
        login.findViewById(R.id.ButtonLogin).performClick();
        return login;
    }

    /** Fills the registration form of the given mode and sends it. */
    private static ActivityRegistration register(Intent intent, String email, boolean acceptTerms) throws Exception {
        ActivityRegistration registration = Harness.launch(intent);
        // Every launch first shows a dialog containing "vertraulich", which is confirmed with its
        // positive button before the form is filled in.
        Harness.clickButton(Harness.awaitDialog("vertraulich"), DialogInterface.BUTTON_POSITIVE);
        ((Spinner) registration.findViewById(R.id.SpinnerRegistrationSalutation)).setSelection(1);
        Harness.type(registration, R.id.EditTextRegistrationFirstName, "Erna");
        Harness.type(registration, R.id.EditTextRegistrationLastName, "Neumann");
        Harness.type(registration, R.id.EditTextRegistrationEmail, email);
        ((CheckBox) registration.findViewById(R.id.CheckBoxRegistrationAGB)).setChecked(acceptTerms);
        // Salutation entry 1 is chosen above and the terms box follows acceptTerms, so passing
        // false lets a test reach the "AGB akzeptieren" dialog.
        registration.findViewById(R.id.ButtonRegistration).performClick();
        return registration;
    }

    /** Enters the number on the serial-number / action-code screen. */
    private static ActivityKonto_16_3_a enterCode(boolean inRegistration, String code) throws Exception {
        // The "irp" extra carries inRegistration and "eser" is always true; this is the same pair
        // that the chooser's serial button is checked to send.
        ActivityKonto_16_3_a konto = Harness.launch(Harness.intent(ActivityKonto_16_3_a.class).putExtra("irp", inRegistration).putExtra("eser", true));
        Harness.type(konto, R.id.EditTextKontoSerialEdit, code);
        konto.findViewById(R.id.ButtonKontoNext).performClick();
        return konto;
    }

    // ---------------------------------------------------------------------------------------
    // Login

    @Test
    public void loginStoresTheCredentialsAndOpensTheTarget() throws Exception {
        ActivityLogin login = login("max@example.org", "geheim1");
        // awaitStarted idles the main looper until the login screen starts its next activity,
        // which has to be the ActivityProfile passed in.
        assertEquals(ActivityProfile.class.getName(), Harness.awaitStarted(login).getComponent().getClassName());
        assertTrue(GutscheinbuchSecurityManager.getInstance().isLoggedIn());
        assertEquals("max@example.org", Harness.prefs().getString("logusr", null));
        // After handing over, the login screen is expected to finish itself.
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginErrorsShowTheirDialogs() throws Exception {
        // Each call opens a fresh login screen. The cases cover an unknown address, a wrong
        // password, an account that gets the "aktivieren" dialog, a 4-character password against
        // the 5-character minimum, and an empty email.
        login("nobody@example.org", "geheim1");
        Harness.awaitDialog("keinen Benutzer");
        login("max@example.org", "falsch1");
        Harness.awaitDialog("Passwort ist ungültig");
        login("neu@example.org", "geheim3");
        Harness.awaitDialog("aktivieren");
        login("max@example.org", "kurz");
        Harness.awaitDialog("mindestens 5 Zeichen");
        login("", "geheim1");
        Harness.awaitDialog("alle Felder");
    }

    @Test
    public void forgottenPasswordIsRequestedAndTheAnswerDecides() throws Exception {
        ActivityLogin login = Harness.launch(ActivityLogin.class);
        Harness.type(login, R.id.EditTextLoginEmail, "max@example.org");
        // The info icon asks for a new password; the positive button of the "Neues Passwort"
        // dialog sends the request for the address typed in.
        login.findViewById(R.id.ImageViewLoginIconInfo).performClick();
        Harness.clickButton(Harness.awaitDialog("Neues Passwort"), DialogInterface.BUTTON_POSITIVE);
        Harness.awaitDialog("per E-Mail verschickt");

        // The same flow with an address that is expected to be unknown, which has to end in the
        // "keinen Benutzer" dialog instead.
        ActivityLogin unknown = Harness.launch(ActivityLogin.class);
        Harness.type(unknown, R.id.EditTextLoginEmail, "nobody@example.org");
        unknown.findViewById(R.id.ImageViewLoginIconInfo).performClick();
        Harness.clickButton(Harness.awaitDialog("Neues Passwort"), DialogInterface.BUTTON_POSITIVE);
        Harness.awaitDialog("keinen Benutzer");
    }

    @Test
    public void failedPasswordRequestDoesNotClaimTheMailWasSent() throws Exception {
        ActivityLogin login = Harness.launch(ActivityLogin.class);
        Harness.type(login, R.id.EditTextLoginEmail, "max@example.org");
        login.findViewById(R.id.ImageViewLoginIconInfo).performClick();
        // The server is stopped after the confirmation dialog is open but before it is confirmed,
        // so the request itself fails.
        server.stop();
        Harness.clickButton(Harness.awaitDialog("Neues Passwort"), DialogInterface.BUTTON_POSITIVE);
        // The log line under the app's tag shows that the handler has run; only after that does it
        // mean anything that no dialog says "verschickt".
        Harness.await(() -> ShadowLog.getLogsForTag("Gutscheinbuch").stream()
                .anyMatch(line -> line.msg.startsWith("handleServerReponseForgotPassword")));
        assertFalse(Screen.dialog() != null && Harness.contains(Screen.dialog().getWindow().getDecorView(), "verschickt"));
    }

    // ---------------------------------------------------------------------------------------
    // Registration

    @Test
    public void registrationCreatesTheAccountAndTheDoneScreenRefreshes() throws Exception {
        ActivityRegistration registration = register(Harness.intent(ActivityRegistration.class), "erna@example.org", true);
        // The done screen is launched from the intent the registration started, so that its button
        // can be tested.
        ActivityRegistration_17_1 done = Harness.launch(Harness.awaitStarted(registration));
        assertEquals("Neumann", server.user("erna@example.org").getString("lastName"));
        // This is the password the server stored for the new account, and the app has to hold the
        // same one afterwards.
        String password = server.user("erna@example.org").getString("password");
        assertEquals(password, GutscheinbuchSecurityManager.getInstance().getPassword());
        done.findViewById(R.id.ButtonRegistration_17ButtonGO).performClick();
        Harness.await(done::isFinishing);
    }

    @Test
    public void registrationByTopUpOrInitialCredit() throws Exception {
        // With "extchacc", the registration is expected to open a view intent whose data contains
        // "topup", rather than an app screen.
        Intent topUp = Harness.awaitStarted(register(Harness.intent(ActivityRegistration.class).putExtra("extchacc", true), "otto@example.org", true));
        assertEquals(Intent.ACTION_VIEW, topUp.getAction());
        assertTrue(topUp.getDataString().contains("topup"));
        // With "initalbal", the account has to end with a credit of 5.0 on the server, compared
        // with a tolerance of 1e-9.
        Harness.awaitStarted(register(Harness.intent(ActivityRegistration.class).putExtra("initalbal", true), "ida@example.org", true));
        assertEquals(5.0, server.user("ida@example.org").getDouble("credit"), 1e-9);
    }

    @Test
    public void registrationWithAnActionCodeRegistersIt() throws Exception {
        // Entered during registration, "AKTION2013" has to lead to the registration form with the
        // "esnnbr" extra, and registering then marks the code as used by the new account.
        ActivityKonto_16_3_a konto = enterCode(true, "AKTION2013");
        Intent registration = Harness.awaitStarted(konto);
        assertTrue(registration.hasExtra("esnnbr"));
        Intent done = Harness.awaitStarted(register(registration, "karl@example.org", true));
        assertEquals(ActivityRegistration_17_2.class.getName(), done.getComponent().getClassName());
        assertEquals("karl@example.org", server.serialNumber("AKTION2013").getString("usedBy"));
    }

    @Test
    public void registrationWithABookAsksForTheEdition() throws Exception {
        // The book number "987654321" yields the "esnbr" extra instead, and after registering the
        // edition screen appears; choosing spinner entry 1 and then Next registers the number.
        Intent registration = Harness.awaitStarted(enterCode(true, "987654321"));
        assertTrue(registration.hasExtra("esnbr"));
        ActivityRegistration16_3_b book = Harness.launch(Harness.awaitStarted(register(registration, "lena@example.org", true)));
        ((Spinner) book.findViewById(R.id.SpinnerRegistration_16_3_b_Book)).setSelection(1);
        book.findViewById(R.id.ButtonRegistration_16_3_b_Next).performClick();
        assertEquals(ActivityRegistration_17_2.class.getName(), Harness.awaitStarted(book).getComponent().getClassName());
        assertEquals("lena@example.org", server.serialNumber("987654321").getString("usedBy"));
    }

    @Test
    public void registrationErrorsShowTheirDialogs() throws Exception {
        // Three failing sends: an existing address, an address with no dot after the @, and terms
        // not accepted. The last assert shows that the address used in the last two sends never
        // became an account.
        register(Harness.intent(ActivityRegistration.class), "max@example.org", true);
        Harness.awaitDialog("existiert bereits");
        register(Harness.intent(ActivityRegistration.class), "erna@example", true);
        Harness.awaitDialog("ungültig");
        register(Harness.intent(ActivityRegistration.class), "erna@example.org", false);
        Harness.awaitDialog("AGB akzeptieren");
        assertNull(server.user("erna@example.org"));
    }

    @Test
    public void failedRequestsOfTheRegistrationSaySo() throws Exception {
        // offline returns the working address, so it can be restored once the first failure has
        // shown its toast.
        String url = Harness.offline();
        register(Harness.intent(ActivityRegistration.class), "erna@example.org", true);
        Harness.await(() -> "Fehler beim Herunterladen der Daten.".equals(ShadowToast.getTextOfLatestToast()));

        GutscheinbuchSettings.SERVER_URL = url;
        // Resetting the toasts keeps the next wait from matching the toast left over from the
        // first failure.
        ShadowToast.reset();
        register(Harness.awaitStarted(enterCode(true, "987654321")), "lena@example.org", true);
        // Polls the server directly for at most 15000 ms, sleeping without idling the main looper;
        // reaching the deadline does not by itself fail the test.
        for (long end = System.currentTimeMillis() + 15000; server.user("lena@example.org") == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        // The account exists; the book list that the registration asks for next fails.
        Harness.offline();
        Harness.await(() -> "Fehler beim Herunterladen der Daten.".equals(ShadowToast.getTextOfLatestToast()));
    }

    @Test
    public void chooserLeadsToEachWay() throws Exception {
        ActivityRegistration16_3 chooser = Harness.launch(ActivityRegistration16_3.class);
        // awaitStarted takes one started intent at a time, so the checks of the two buttons each
        // see their own intent.
        chooser.findViewById(R.id.ButtonRegistrationRegisterSerial).performClick();
        Intent serial = Harness.awaitStarted(chooser);
        assertTrue(serial.getBooleanExtra("irp", false) && serial.getBooleanExtra("eser", false));
        chooser.findViewById(R.id.ButtonRegistrationSaveInitialCredit).performClick();
        assertTrue(Harness.awaitStarted(chooser).hasExtra("initalbal"));
    }

    // ---------------------------------------------------------------------------------------
    // Serial numbers and action codes of a logged-in user

    private void loggedIn() throws Exception {
        // Logs in the account that the login tests use and waits until the target screen has
        // started.
        Harness.awaitStarted(login("max@example.org", "geheim1"));
    }

    @Test
    public void codeStatusesShowTheirDialogs() throws Exception {
        loggedIn();
        // Each input is paired with a text its dialog has to contain: first empty input, then
        // numbers the server data is expected to hold as not found, expired and already used.
        String[][] cases = {{"", "Bitte geben Sie eine Seriennummer ein."}, {"000000000", "nicht gefunden"},
                {"111111111", "abgelaufen"}, {"222222222", "bereits verwendet"}};
        for (String[] c : cases) {
            enterCode(false, c[0]);
            Harness.awaitDialog(c[1]);
        }
    }

    @Test
    public void codeWithoutBookIsRegisteredAtOnce() throws Exception {
        loggedIn();
        // A code without a book goes straight to ActivityRegistration_17_2 and is already
        // registered to the logged-in account when that screen starts.
        ActivityRegistration_17_2 done = Harness.launch(Harness.awaitStarted(enterCode(false, "555555555")));
        assertEquals("max@example.org", server.serialNumber("555555555").getString("usedBy"));
        done.findViewById(R.id.ButtonRegistration_17ButtonGO).performClick();
        Harness.await(done::isFinishing);
    }

    @Test
    public void bookNumberIsRegisteredWithEditionAndWhereFrom() throws Exception {
        loggedIn();
        // A book number opens the edition screen. Entry 2 of the where-from spinner is chosen
        // before Next, and the number then has to be used by the logged-in account.
        ActivityRegistration16_3_b book = Harness.launch(Harness.awaitStarted(enterCode(false, "123456789")));
        ((Spinner) book.findViewById(R.id.SpinnerRegistration_16_3_b_Book_From)).setSelection(2);
        book.findViewById(R.id.ButtonRegistration_16_3_b_Next).performClick();
        Harness.awaitStarted(book);
        assertEquals("max@example.org", server.serialNumber("123456789").getString("usedBy"));
    }
}
