/*
 * Login screen that checks the entered email and password, sends them with the device ID to the
 * server on a background task, and turns the server's numeric status into either a warning dialog
 * or a finished login. A successful login stores the credentials in the shared
 * GutscheinbuchSecurityManager singleton, refreshes the cached data and starts the intent passed
 * in under the "intent" extra before closing. The info icon starts a lost-password flow that asks
 * for confirmation and then sends the email field to the server on a second task. Every dialog is
 * built lazily in onCreateDialog, keyed by the DIALOG_ constants. mProgressDialog is opened by the
 * login button and closed by handleServerReponseLogin.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector.ApiException;

public class ActivityLogin extends Activity {

    /**
     * Dialog ids passed to showDialog and matched by the switch in onCreateDialog; each id gets
     * its own dialog.
     */
    private static final int DIALOG_LOST_PASSWORD = 0;
    private static final int DIALOG_USER_NOT_FOUND = 1;
    private static final int DIALOG_ALL_FIELDS_REQUIRED = 2;
    private static final int DIALOG_WRONG_PASSWORD = 3;
    private static final int DIALOG_PASSWORD_TOO_SHORT = 4;
    private static final int DIALOG_ACCOUNT_NOT_ACTIVATED = 5;
    private static final int DIALOG_PASSWORD_SENT = 6;
    private static final int DIALOG_INVALID_EMAIL_ADDRESS = 7;
    private static final int DIALOG_RESTART_APP = 8;

    private EditText mEditTextEmail;
    private EditText mEditTextPassword;
    private CheckBox mCheckBoxRememberLogin;
    private Button mButtonLogin;
    private Button mButtonLoginRegister;

    private ImageView mImageViewInfoIcon;

    /**
     * Read once in onCreate and sent with both the login request and the lost-password request.
     */
    private String mDeviceID;

    /**
     * Intent to start after a successful login, read from the launching intent's extras; stays
     * null when no extras were given, in which case a successful login just finishes this
     * activity.
     */
    private Intent mTargetIntent;

    /**
     * Shown by the login click handler and dismissed at the end of handleServerReponseLogin, after
     * the LoginTask result arrives.
     */
    private ProgressDialog mProgressDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_login);

        TelephonyManager mTelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // TelephonyManager.getDeviceId needs the phone-state permission and can return null on
        // devices without telephony; the value is passed through unchanged to the network calls.
        mDeviceID = mTelephonyMgr.getDeviceId();

        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            // Parcelable stored under the key "intent" by whoever launches this screen.
            mTargetIntent = bundle.getParcelable("intent");

        }
        Logger.d("Target after Login: " + mTargetIntent);

        mImageViewInfoIcon = (ImageView) findViewById(R.id.ImageViewLoginIconInfo);
        mEditTextEmail = (EditText) findViewById(R.id.EditTextLoginEmail);
        mEditTextPassword = (EditText) findViewById(R.id.EditTextLoginPassword);
        mCheckBoxRememberLogin = (CheckBox) findViewById(R.id.CheckBoxLoginRememberLogin);
        mButtonLogin = (Button) findViewById(R.id.ButtonLogin);
        mButtonLoginRegister = (Button) findViewById(R.id.ButtonLoginRegister);

        final GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();

        // Prefills both fields only when the remember option was saved by an earlier writeSettings
        // call.
        if (securityManager.isRememberCredentials()) {
            mEditTextEmail.setText(securityManager.getUser());
            mEditTextPassword.setText(securityManager.getPassword());
        }

        mImageViewInfoIcon.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.d("OnClickListener(): mImageViewInfoIcon");

                showDialog(DIALOG_LOST_PASSWORD);

            }
        });

        mButtonLogin.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {

                // Password length is checked first, so an empty email with an empty password shows
                // the too-short dialog rather than the missing-input one. Only an empty email with
                // a password of 5 or more characters reaches DIALOG_ALL_FIELDS_REQUIRED, because
                // the password length test in the next branch is always true by then.
                if (mEditTextPassword.getText().length() < 5) {
                    showDialog(DIALOG_PASSWORD_TOO_SHORT);
                } else if (mEditTextEmail.getText().length() > 0 && mEditTextPassword.getText().length() > 0) {

                    // Indeterminate progress dialog that stays up until handleServerReponseLogin
                    // dismisses it, blocking further input while the request runs.
                    mProgressDialog = ProgressDialog.show(ActivityLogin.this, "",
                            "Lade Daten. Bitte warten...", true);

                    // Argument order (email, password, device ID) must match the params indexes
                    // read in LoginTask.doInBackground.
                    new LoginTask().execute(mEditTextEmail.getText().toString(), mEditTextPassword
                            .getText().toString(), mDeviceID);

                } else {
                    // Email oder Passwort nicht ausgefüllt
                    showDialog(DIALOG_ALL_FIELDS_REQUIRED);
                }
            }
        });

        mButtonLoginRegister.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                Logger.d("OnClickListener(): mButtonLoginRegister");
                // Starts registration and finishes this screen, so Back from registration does not
                // return here.
                gotoRegistration();
                finish();
            }
        });

    }

    /**
     * Maps the integer from NetConnector.requestPassword to a dialog: 0 means the password was
     * sent, and 100, 102 and 105 are errors. Any other value, including the 9999 returned by
     * ForgotPasswordTask on ApiException, falls through to default and shows nothing.
     */
    private void handleServerReponseForgotPassword(final int response) {
        Logger.d("handleServerReponseForgotPassword response: " + response);
        switch (response) {
        case 0:
            this.showDialog(DIALOG_PASSWORD_SENT);
            break;
        case 100:
            this.showDialog(DIALOG_USER_NOT_FOUND);
            break;
        case 102:
            this.showDialog(DIALOG_WRONG_PASSWORD);
            break;
        case 105:
            this.showDialog(DIALOG_ACCOUNT_NOT_ACTIVATED);
            break;
        default:
            break;
        }
    }

    /**
     * Runs on the UI thread with the raw server string, which is empty when the request threw
     * ApiException. JsonParser.getLoginStatus extracts the status code, with 0 meaning success and
     * 100, 102 and 105 sharing the same meanings as in the lost-password handler.
     */
    private void handleServerReponseLogin(final String response) {

        Logger.d("Server response: " + response);

        int loginResponse = JsonParser.getLoginStatus(response);

        switch (loginResponse) {

        case 0:
            // Credentials are persisted before the cache refresh. Any exception from
            // refreshDataAfterLogin is only printed, so navigation to the target intent still
            // happens.
            writeSettings();

            try {
                CacheDataManager.getInstance().refreshDataAfterLogin();
            } catch (Exception e) {
                e.printStackTrace();
            }

            gotoTargetIntent();
            finish();
            break;
        case 100:
            this.showDialog(DIALOG_USER_NOT_FOUND);
            break;
        case 102:
            this.showDialog(DIALOG_WRONG_PASSWORD);
            break;
        case 105:
            this.showDialog(DIALOG_ACCOUNT_NOT_ACTIVATED);
            break;
        default:

            break;
        }
        // Runs for every status code, including unknown ones that show no dialog, so the progress
        // dialog never stays open after a response. In the success case it runs after finish(),
        // which only schedules the close.
        mProgressDialog.dismiss();

    }

    /**
     * Marks the user as logged in and copies the remember checkbox, email and password into the
     * security manager before saveCredentials persists them. The password is set even when the
     * checkbox is unchecked; the checkbox state is only stored as a flag.
     */
    private void writeSettings() {

        final GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
        securityManager.setLoggedIn(true);
        securityManager.setRememberCredentials(mCheckBoxRememberLogin.isChecked());
        securityManager.setUser(mEditTextEmail.getText().toString());
        securityManager.setPassword(mEditTextPassword.getText().toString());

        securityManager.saveCredentials(this);
    }

    /**
     * Called by the framework the first time showDialog is used with an id; the returned dialog is
     * kept and reused for later calls with the same id. An id without a case returns null.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);

        Dialog dialog = null;

        switch (id) {
        // Cannot be dismissed with Back; its only button closes this activity.
        case -123:
            // Non cancelable user does not exist dialog, closes the activity
            AlertDialog.Builder builderExistUser = new AlertDialog.Builder(this);
            builderExistUser.setTitle(R.string.benutzer_existiert_nicht);
            builderExistUser.setMessage(R.string.kein_benutzer_mit_dieser_email);

            builderExistUser.setCancelable(false).setPositiveButton(
                    getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });

            dialog = builderExistUser.create();

            break;

        case DIALOG_LOST_PASSWORD:
            // Modal message dialog confirm lost password
            AlertDialog.Builder builder0 = new AlertDialog.Builder(this);
            builder0.setMessage(R.string.passwort_vergessen_haben);
            builder0.setTitle(R.string.passwort_vergessen);
            builder0.setIcon(R.drawable.ic_dialog_warning);
            builder0.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            // The lost-password request uses whatever is in the email field. Any
                            // non-empty text is sent without a format check, and only an empty
                            // field shows the invalid-email dialog.
                            if (mEditTextEmail.getText().length() > 0) {
                                new ForgotPasswordTask().execute(mEditTextEmail.getText().toString(),
                                        mDeviceID);
                            } else {
                                // Closes the confirmation dialog before the invalid-email dialog
                                // is shown, so the two are not stacked.
                                dialog.cancel();
                                showDialog(DIALOG_INVALID_EMAIL_ADDRESS);
                            }
                        }
                    }).setNegativeButton(getResources().getString(R.string.abbrechen),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builder0.create();
            break;

        case DIALOG_USER_NOT_FOUND:

            // Modal user does not exist dialog
            AlertDialog.Builder builderUserNotExist = new AlertDialog.Builder(this);
            builderUserNotExist.setTitle(R.string.benutzer_existiert_nicht);
            builderUserNotExist.setMessage(R.string.kein_benutzer_mit_dieser_email);
            builderUserNotExist.setIcon(R.drawable.ic_dialog_warning);

            builderUserNotExist.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {

                            dialog.cancel();
                        }
                    });

            dialog = builderUserNotExist.create();
            break;

        case DIALOG_WRONG_PASSWORD:

            // Modal wrong password dialog
            AlertDialog.Builder builderWrongPassword = new AlertDialog.Builder(this);
            builderWrongPassword.setTitle(R.string.ungueltiges_passwort);
            builderWrongPassword.setMessage(R.string.eingegebenes_passwort_ist_ungueltig);
            builderWrongPassword.setIcon(R.drawable.ic_dialog_warning);

            builderWrongPassword.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builderWrongPassword.create();
            break;

        case DIALOG_ALL_FIELDS_REQUIRED:

            // Modal missing input dialog
            AlertDialog.Builder builderFieldsRequired = new AlertDialog.Builder(this);
            builderFieldsRequired.setTitle(R.string.fehlende_eingabe);
            builderFieldsRequired.setMessage(R.string.bitte_fuellen_sie_alle_felder_aus);
            builderFieldsRequired.setIcon(R.drawable.ic_dialog_warning);

            builderFieldsRequired.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builderFieldsRequired.create();
            break;

        case DIALOG_PASSWORD_TOO_SHORT:

            // Modal password too short dialog
            AlertDialog.Builder builderPasswordTooShort = new AlertDialog.Builder(this);
            builderPasswordTooShort.setTitle(R.string.passwort_zu_kurz);
            builderPasswordTooShort.setMessage(R.string.passwort_min_laenge);
            builderPasswordTooShort.setIcon(R.drawable.ic_dialog_warning);

            builderPasswordTooShort.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builderPasswordTooShort.create();
            break;

        case DIALOG_ACCOUNT_NOT_ACTIVATED:

            // Modal message dialog account not activated
            AlertDialog.Builder builderAccountNotActivated = new AlertDialog.Builder(this);
            builderAccountNotActivated.setTitle(R.string.konto_nicht_aktiviert);
            builderAccountNotActivated.setMessage(R.string.bitte_aktivieren_sie_ihr_konto);
            builderAccountNotActivated.setIcon(R.drawable.ic_dialog_warning);

            builderAccountNotActivated.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builderAccountNotActivated.create();
            break;

        case DIALOG_PASSWORD_SENT:

            // Modal message dialog password sent
            AlertDialog.Builder builderPasswordSent = new AlertDialog.Builder(this);
            builderPasswordSent.setTitle(R.string.passwort_vergessen2);
            builderPasswordSent.setMessage(R.string.ihr_passwort_wurde_verschickt);
            builderPasswordSent.setIcon(R.drawable.ic_dialog_warning);

            builderPasswordSent.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });

            dialog = builderPasswordSent.create();
            break;

        case DIALOG_INVALID_EMAIL_ADDRESS:
            // Modal invalid email address
            AlertDialog.Builder builderInvalidEmailAddress = new AlertDialog.Builder(this);
            builderInvalidEmailAddress.setTitle(R.string.ungueltige_email);
            builderInvalidEmailAddress.setMessage(R.string.sie_haben_eine_ungueltige_email_adresse_eingegeben);
            builderInvalidEmailAddress.setIcon(R.drawable.ic_dialog_warning);

            builderInvalidEmailAddress.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            dialog.cancel();
                        }
                    });
            dialog = builderInvalidEmailAddress.create();
            break;

        // Unlike case -123, this dialog is cancelable, so Back dismisses it without finishing;
        // only OK closes the activity.
        case DIALOG_RESTART_APP:
            // Modal restart required dialog, closes the activity
            AlertDialog.Builder builderRestart = new AlertDialog.Builder(this);
            builderRestart.setTitle(R.string.neustart_erforderlich);
            builderRestart.setMessage(R.string.neustart_der_applikation);

            builderRestart.setPositiveButton(getResources().getString(R.string.ok),
                    new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int id) {
                            finish();
                        }
                    });
            dialog = builderRestart.create();
            break;
        }

        return dialog;
    }

    private void gotoRegistration() {
        Intent intent = new Intent(this, ActivityRegistration16_3.class);
        startActivity(intent);
    }

    private void gotoTargetIntent() {
        // With no target intent nothing is started, and the finish() after this call returns to
        // whatever activity is below on the stack.
        if (mTargetIntent != null) {
            startActivity(mTargetIntent);
        }
    }

    /**
     * AsyncTask runs doInBackground on a worker thread and onPostExecute on the UI thread, which
     * is why the response handler can touch views and dialogs.
     */
    private class LoginTask extends AsyncTask<String, String, String> {
        @Override
        protected String doInBackground(String... params) {
            final String email = params[0];
            final String password = params[1];
            final String deviceID = params[2];
            // Stays empty when NetConnector.login throws ApiException, and that empty string is
            // what the response handler then parses.
            String result = "";

            try {
                result = NetConnector.login(email, password, deviceID);
            } catch (ApiException e) {
                e.printStackTrace();
            }

            Logger.d("LoginTask result: " + result);

            return result;
        }

        @Override
        protected void onPostExecute(String parsedText) {
            handleServerReponseLogin(parsedText);
        }
    }

    /**
     * Returns the server's integer status, with 9999 used when requestPassword throws
     * ApiException. No case matches 9999, so the user sees no dialog in that situation.
     */
    private class ForgotPasswordTask extends UserTask<String, String, Integer> {
        @Override
        public Integer doInBackground(String... params) {
            final String email = params[0];
            final String deviceID = params[1];
            int result = 9999;

            try {
                result = NetConnector.requestPassword(email, deviceID);

            } catch (ApiException e) {
                e.printStackTrace();
            }

            Logger.d("LoginTask result: " + result);

            return result;
        }

        @Override
        public void onPostExecute(Integer parsedText) {
            // The Integer is unboxed for the handler; doInBackground always returns a boxed int,
            // so it is not null here.
            handleServerReponseForgotPassword(parsedText);
        }

    }
}
