/*
 * Collects name, salutation and e-mail for a new account, sends them through NetConnector.register
 * in RegisterTask, and routes on the status parsed from the reply. In onCreate the launching
 * intent's extras pick a Mode. After a status 0 reply that mode decides whether the user goes to a
 * top-up URL, a serial number registration, a books-and-origins fetch, or the completion screen.
 * Credentials are stored in the GutscheinbuchSecurityManager singleton before any follow-up
 * request, and the follow-up tasks read the user and device ID back from it. Dialogs use the
 * managed showDialog and onCreateDialog pair, keyed by the DIALOG_ constants.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.datatypes.BooksWhereFroms;
import de.renvonia.apps.gutscheinbuch.datatypes.Profile;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.json.JSONException;

public class ActivityRegistration extends Activity {

	/**
	 * Ids passed to showDialog and matched in onCreateDialog; each must be distinct, since the id
	 * alone selects which dialog is built.
	 */
	private final static int DIALOG_USER_EXISTS = 0;
	private final static int DIALOG_PRIVACY = 1;
	private final static int DIALOG_INVALID_EMAIL = 2;
	private final static int DIALOG_TERMS = 3;
	private final static int DIALOG_RESTART_APP = 4;
	private final static int DIALOG_SERIALNUMBER_REG_ERROR = 5;

	/**
	 * Chosen once in onCreate from the launching intent's extras, then read by RegisterTask and by
	 * the routing after a successful registration.
	 */
	public enum Mode {
		MODE_STANDALONE, MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION, //
		MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION, //
		MODE_REGISTER_SERIAL_NUMBER_AFTER_REGISTRATION, //
		MODE_SEND_BOOKS_WHERE_FROMS_AFTER_REGISTRATION
	}

	/**
	 * Stays MODE_STANDALONE when the intent has no extras or none of the known keys, which leads
	 * to the completion screen after success.
	 */
	private Mode mode = Mode.MODE_STANDALONE;

	private Spinner mSpinnerSalutation;
	private EditText mEditTextRegistrationFirstName;
	private EditText mEditTextRegistrationLastName;
	private EditText mEditTextRegistrationEmail;
	private TextView mTextViewRegistrationAcceptAGB;
	private Button mButtonSend;
	private CheckBox mCheckBoxAcceptTerms;
	private CheckBox mCheckBoxNewsletter;

	private CheckBox mCheckBoxRememberLogin;
	private ArrayAdapter<?> mArrayAdapterSpinnerSalutation;
	/**
	 * Filled only in the two serial number modes, from the serialNumber extra; in every other mode
	 * it stays null.
	 */
	private String mSerialNumber;

	private Intent mIntent;

	/**
	 * Read once in onCreate and sent as the last registration parameter.
	 */
	private String mDeviceID;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration);

		// The key checks run in sequence with no else, so when several keys are present the last
		// matching one wins: extras holding both extchacc and esnnbr end in
		// MODE_REGISTER_SERIAL_NUMBER_AFTER_REGISTRATION.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("extchacc")) {
				mode = Mode.MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION;
			}
			if (b.containsKey("initalbal")) {
				mode = Mode.MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION;
			}

			if (b.containsKey("esnbr")) {
				mode = Mode.MODE_SEND_BOOKS_WHERE_FROMS_AFTER_REGISTRATION;
				mSerialNumber = b.getString("serialNumber");
				Logger.d("ActivityRegistration MODE_SEND_BOOKS_WHERE_FROMS_AFTER_REGISTRATION" + "    SERIALNUMBER: " + mSerialNumber);
			}
			if (b.containsKey("esnnbr")) {
				mode = Mode.MODE_REGISTER_SERIAL_NUMBER_AFTER_REGISTRATION;
				mSerialNumber = b.getString("serialNumber");
				Logger.d("ActivityRegistration MODE_REGISTER_SERIAL_NUMBER_AFTER_REGISTRATION" + "    SERIALNUMBER: " + mSerialNumber);
			}

		}

		mSpinnerSalutation = (Spinner) findViewById(R.id.SpinnerRegistrationSalutation);
		// Create an ArrayAdapter using the string array and a default spinner layout
		mArrayAdapterSpinnerSalutation = ArrayAdapter.createFromResource(this, R.array.salutation, android.R.layout.simple_spinner_item);
		// Specify the layout to use when the list of choices appears
		mArrayAdapterSpinnerSalutation.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		// Apply the adapter to the spinner
		mSpinnerSalutation.setAdapter(mArrayAdapterSpinnerSalutation);

		// The device ID is taken from the telephony service here, while the follow-up tasks later
		// take theirs from the security manager instead.
		TelephonyManager mTelephonyMgr = (TelephonyManager) this.getSystemService(Context.TELEPHONY_SERVICE);
		mDeviceID = mTelephonyMgr.getDeviceId();
		Logger.d("mTelephonyMgr.getDeviceId(): " + mTelephonyMgr.getDeviceId());

		mButtonSend = (Button) findViewById(R.id.ButtonRegistration);
		mEditTextRegistrationFirstName = (EditText) findViewById(R.id.EditTextRegistrationFirstName);
		mEditTextRegistrationLastName = (EditText) findViewById(R.id.EditTextRegistrationLastName);
		mEditTextRegistrationEmail = (EditText) findViewById(R.id.EditTextRegistrationEmail);
		mCheckBoxAcceptTerms = (CheckBox) findViewById(R.id.CheckBoxRegistrationAGB);

		mTextViewRegistrationAcceptAGB = (TextView) findViewById(R.id.TextViewRegistrationAcceptAGB);

		SpannableString text = new SpannableString(getResources().getString(R.string.ich_akzeptiere_agb));

		ClickableSpan clickableSpanAGB = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				gotoActivityMehrOpt_21("agb");
			}
		};
		ClickableSpan clickableSpanWiderruf = new ClickableSpan() {
			@Override
			public void onClick(View view) {
				gotoActivityMehrOpt_21("wiederruf");
			}
		};
		// The offsets are character positions in the resource string, with the end exclusive, so
		// they must match its wording or the links and colour land on the wrong characters. Each
		// range gets both a click span, which opens the matching info page, and a black colour
		// span.
		text.setSpan(clickableSpanAGB, 19, 22, 0);
		text.setSpan(clickableSpanWiderruf, 36, 54, 0);
		text.setSpan(new ForegroundColorSpan(Color.BLACK), 19, 22, 0);
		text.setSpan(new ForegroundColorSpan(Color.BLACK), 36, 54, 0);

		// Without LinkMovementMethod the ClickableSpans would be drawn but would not react to
		// taps.
		mTextViewRegistrationAcceptAGB.setMovementMethod(LinkMovementMethod.getInstance());
		mTextViewRegistrationAcceptAGB.setText(text, TextView.BufferType.SPANNABLE);

		mCheckBoxNewsletter = (CheckBox) findViewById(R.id.CheckBoxRegistrationNewsletter);

		// bleibt immer auf true
		mCheckBoxRememberLogin = (CheckBox) findViewById(R.id.CheckBoxRegistrationRemeberLogin);
		mCheckBoxRememberLogin.setChecked(true);

		mButtonSend.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonSend");

				// The cleaned values are written back into the fields before being read, so the
				// user sees exactly what is sent.
				mEditTextRegistrationFirstName.setText(cleanOneLineText(mEditTextRegistrationFirstName.getText().toString()));
				mEditTextRegistrationLastName.setText(cleanOneLineText(mEditTextRegistrationLastName.getText().toString()));
				mEditTextRegistrationEmail.setText(cleanOneLineEmailText(mEditTextRegistrationEmail.getText().toString()));

				String firstName = mEditTextRegistrationFirstName.getText().toString();
				String lastName = mEditTextRegistrationLastName.getText().toString();
				String email = mEditTextRegistrationEmail.getText().toString();

				// Any empty field ends the click silently, with no dialog or message.
				if (firstName.length() == 0)
					return;
				if (lastName.length() == 0)
					return;
				if (email.length() == 0)
					return;

				if (mCheckBoxAcceptTerms.isChecked()) {
					String salutation = "";
					// Position 0 of the salutation array maps to Herr, and every other position
					// maps to Frau.
					if (mSpinnerSalutation.getSelectedItemPosition() == 0) {
						salutation = "Herr";
					} else {
						salutation = "Frau";
					}

					// The array order must match the indices read in RegisterTask.doInBackground:
					// first name, last name, salutation, e-mail, newsletter flag as "true" or
					// "false", then device ID.
					new RegisterTask().execute(//
							new String[] { //
							firstName, //
									lastName, //
									salutation, //
									email, //
									Boolean.toString(mCheckBoxNewsletter.isChecked()),
									mDeviceID });
				} else {

					showDialog(DIALOG_TERMS);
				}

			}
		});
		// Shown on every onCreate, before the user can send the form.
		showDialog(DIALOG_PRIVACY);
	}

	/**
	 * Replaces line breaks with spaces. CRLF is replaced first so that it becomes one space:
	 * "a\r\nb" gives "a b", whereas handling \n first would leave "a  b". Null input gives the
	 * empty string.
	 */
	private String cleanOneLineText(String pOneLineText) {
		if (pOneLineText == null) {
			return ("");
		}
		String lOneLineText = pOneLineText.replaceAll("\r\n", " ");
		lOneLineText = lOneLineText.replaceAll("\n", " ");
		lOneLineText = lOneLineText.replaceAll("\r", " ");

		return (lOneLineText);
	}

	private String cleanOneLineEmailText(String pOneLineEmailText) {
		String lOneLineEmailText = cleanOneLineText(pOneLineEmailText);
		lOneLineEmailText = lOneLineEmailText.replaceAll(" ", "");
		return (lOneLineEmailText);
	}

	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		startActivity(intent);
	}

	private void gotoMoreAbout() {
		mIntent = new Intent(this, ActivityMoreAbout.class);
		startActivity(mIntent);
	}

	/**
	 * In charge mode the given URL is opened with ACTION_VIEW; every other mode ignores the
	 * argument and opens ActivityRegistration_17_1. Both paths finish this activity, so going back
	 * skips the form.
	 */
	private void gotoActivityRegistrationComplete(String pTopUpAccountUrl) {
		switch (mode) {
		case MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION:
			// Aufladen des Accounts steht direkt an - die Aufladeseite wird direkt geoeffnet
			Uri uri = Uri.parse(pTopUpAccountUrl);
			Intent intent = new Intent(Intent.ACTION_VIEW, uri);
			startActivity(intent);
			finish();
			break;

		default:
			Intent lIntent = new Intent(this, ActivityRegistration_17_1.class);
			startActivity(lIntent);
			finish();
			break;
		}
	}

	/**
	 * The typ extra selects the content shown; the spans in onCreate pass agb and wiederruf.
	 */
	private void gotoActivityMehrOpt_21(String typ) {
		Intent intent = new Intent(this, ActivityMehrOpt_21.class);
		intent.putExtra("typ", typ);
		startActivity(intent);
	}

	/**
	 * Stores the e-mail from the form as the remembered user before starting the next screen. It
	 * then passes on the parsed data and the serial number taken from the intent extras.
	 */
	private void gotoActivityRegistration_16_3b(BooksWhereFroms pBooksWhereFroms, String pSerialNumber) {
		GutscheinbuchSecurityManager lSecurityManager = GutscheinbuchSecurityManager.getInstance();
		lSecurityManager.setUser(mEditTextRegistrationEmail.getText().toString());
		lSecurityManager.setRememberCredentials(true);
		lSecurityManager.saveCredentials(this);

		Intent intent = new Intent(this, ActivityRegistration16_3_b.class);
		intent.putExtra("booksWhereFroms", pBooksWhereFroms);
		intent.putExtra("serialNumber", pSerialNumber);

		startActivity(intent);
		finish();
	}

	private void gotoActivityRegistration_17_2() {

		Intent intent = new Intent(this, ActivityRegistration_17_2.class);
		startActivity(intent);
		finish();
	}

	/**
	 * Favorites only logs; unknown ids return false so the item is not consumed here.
	 */
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuItemFavorites:
			Logger.d("onOptionsItemSelected pos: menuItemFavorites");
			return (true);
		case R.id.menuItemMap:
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			gotoMaps();
			return (true);
		case R.id.menuItemSearch:
			Logger.d("onOptionsItemSelected pos: menuItemSearch");
			mIntent = new Intent(this, ActivitySearch.class);
			startActivity(mIntent);

			return (true);
		case R.id.menuItemMore:
			Logger.d("onOptionsItemSelected pos: menuItemMore");
			gotoMoreAbout();
			return (true);
		}
		return (false);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_login, menu);
		return true;
	}

	/**
	 * Called through showDialog. DIALOG_RESTART_APP is the only dialog whose OK button finishes
	 * the activity; the other OK handlers dismiss or do nothing. DIALOG_SERIALNUMBER_REG_ERROR
	 * cannot be cancelled with back. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		AlertDialog.Builder builder = null;
		switch (id) {
		case DIALOG_PRIVACY:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.behandlung_persoenliche_daten);
			builder.setTitle(R.string.hinweis);
			builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					dialog.dismiss();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_USER_EXISTS:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.ein_benutzer_mit_dieser_email_existiert_bereits).setTitle(R.string.benutzer_bereits_vorhanden).setIcon(R.drawable.ic_dialog_warning)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {

						}
					});
			dialog = builder.create();
			break;
		case DIALOG_INVALID_EMAIL:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.eingegebene_email_ungueltig).setTitle(R.string.ungueltige_email)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_TERMS:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.sie_muessen_die_agb_akzeptieren).setTitle(R.string.agb_und_widerrufsbelehrung)
					.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							dialog.dismiss();
						}
					});
			dialog = builder.create();
			break;
		case DIALOG_RESTART_APP:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.neustart_erforderlich);
			builder.setMessage(R.string.neustart_der_applikation).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {
					finish();
				}
			});
			dialog = builder.create();
			break;
		case DIALOG_SERIALNUMBER_REG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.dialog_serialnumber_registration_error));
			builder.setTitle(getResources().getString(R.string.dialog_serialnumber_title));
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int id) {

				}
			});
			dialog = builder.create();
			break;
		default:
			dialog = null;
		}
		return dialog;
	}

	/**
	 * Takes the six-string array built by the send button. Only in
	 * MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION does register get true as its last argument.
	 */
	private class RegisterTask extends UserTask<String, String, String> {
		@Override
		public String doInBackground(String... params) {

			String firstName = params[0];
			String lastName = params[1];
			String salutation = params[2];
			String email = params[3];
			String newsletter = params[4];
			String deviceId = params[5];
			String res = "";

			try {
				if (mode == Mode.MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION) {
					res = NetConnector.register(firstName, lastName, salutation, email, newsletter, deviceId, true);
				} else {
					res = NetConnector.register(firstName, lastName, salutation, email, newsletter, deviceId, false);
				}
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}

			Logger.d("RegisterTask result: " + res);
			return res;
		}

		@Override
		public void onPostExecute(String result) {
			handleServerReponseRegistration(result);
		}

	}

	/**
	 * Parses the status and the profile from the same raw response string, then dispatches on the
	 * status.
	 */
	private void handleServerReponseRegistration(String pServerResponse) {
		int nLoginResponse = JsonParser.getRegistrationStatus(pServerResponse);
		Profile p = JsonParser.getProfile(pServerResponse);
		Logger.d("Profile Data");

		// Only status 0 uses the parsed profile. 104 and 121 each open a dialog, and any other
		// status, including the one parsed from the empty string a failed request returns, keeps
		// the screen and says that the request failed.
		switch (nLoginResponse) {
		case 0:
			// Saves the server's e-mail and password as remembered, logged-in credentials before
			// branching, so the follow-up tasks can read the user and device ID back from the
			// manager.
			GutscheinbuchSecurityManager lSecurityManager = GutscheinbuchSecurityManager.getInstance();

			lSecurityManager.setUser(p.email);
			lSecurityManager.setPassword(p.password);
			lSecurityManager.setRememberCredentials(true);
			lSecurityManager.setLoggedIn(true);
			lSecurityManager.saveCredentials(this);

			// MODE_STANDALONE and MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION fall to default and
			// reach the completion screen with a null URL, which that path does not use.
			switch (mode) {
			case MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION:
				Logger.d("Server response: SERVER_RESPONSE_OK" + "     topUpAccountUrl: " + p.topUpAccountUrl);
				gotoActivityRegistrationComplete(p.topUpAccountUrl);
				break;

			case MODE_REGISTER_SERIAL_NUMBER_AFTER_REGISTRATION:

				// Sends the serial number from the intent extras together with the stored user and
				// the device ID held by the security manager.
				new RegisterSerialNumberNoBookTask().execute(new String[] { //
						lSecurityManager.getUser(), // USERNAME
								mSerialNumber, // SERIENNUMMER
								lSecurityManager.getDeviceID() //
						});
				break;

			case MODE_SEND_BOOKS_WHERE_FROMS_AFTER_REGISTRATION:

				// The books-and-origins fetch uses only the stored user and device ID; the serial
				// number is handed on later, when the next screen opens.
				new GetBooksAndWhereTask().execute(new String[] { //
						lSecurityManager.getUser(), // USERNAME
								lSecurityManager.getDeviceID() });
				break;

			default:
				gotoActivityRegistrationComplete(null);
				break;
			}
			break;

		// In both dialog cases the form keeps its contents, so the user can correct them and send
		// again.
		case 104:
			Logger.d("Server response: SERVER_RESPONSE_USER_EXISTS");

			showDialog(DIALOG_USER_EXISTS);
			break;
		case 121:
			Logger.d("Server response: SERVER_RESPONSE_USER_EXISTS");

			showDialog(DIALOG_INVALID_EMAIL);
			break;
		// A toast reports the failure, and the form stays open for another try.
		default:
			Toast.makeText(this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
			break;
		}
	}

	/**
	 * Fetches the books-and-origins data for the stored user and device. On ApiException it
	 * returns the empty string, which the handler then tries to parse.
	 */
	protected class GetBooksAndWhereTask extends UserTask<String, String, String> {
		@Override
		public String doInBackground(String... params) {
			String requestUser = params[0];
			String requestDeviceID = params[1];

			String lGetBooksAndWhereResponse = "";
			try {
				lGetBooksAndWhereResponse = NetConnector.getBooksAndWhere(requestUser, requestDeviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}
			Logger.d("GetBooksAndWhereTask result: " + lGetBooksAndWhereResponse);
			return (lGetBooksAndWhereResponse);
		}

		@Override
		public void onPostExecute(String parsedText) {
			handleServerReponseGetBooksAndWhere(parsedText);
		}

		protected void handleServerReponseGetBooksAndWhere(final String parsedTextGetBooksAndWhere) {

			Logger.d("Server response: " + parsedTextGetBooksAndWhere);

			try {
				// If parsing throws JSONException, nothing is opened and the user stays on this
				// screen, told that the request failed.
				BooksWhereFroms tempBooksWhereFroms = new BooksWhereFroms();
				// The freshly built object is replaced by the parser's result.
				tempBooksWhereFroms = JsonParser.getBooksWhereFroms(parsedTextGetBooksAndWhere);

				// In this mode mSerialNumber was filled in onCreate from the serialNumber extra.
				gotoActivityRegistration_16_3b(tempBooksWhereFroms, mSerialNumber);
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(ActivityRegistration.this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
			}
		}
	}

	/**
	 * Registers the serial number from the intent for the newly created user, passing null for the
	 * last two arguments.
	 */
	protected class RegisterSerialNumberNoBookTask extends UserTask<String, String, String> {
		@Override
		public String doInBackground(String... params) {
			String requestUser = params[0];
			String requestSerialNumber = params[1];
			String requestDeviceID = params[2];

			// Stays the empty string if the request throws ApiException.
			String lRegisterSerialNumberResponse = "";
			try {
				lRegisterSerialNumberResponse = NetConnector.registerSerialNumber(requestUser, requestSerialNumber, requestDeviceID, null, null);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}

			Logger.d("RegisterSerialNumberTask result: " + lRegisterSerialNumberResponse);
			return (lRegisterSerialNumberResponse);
		}

		@Override
		public void onPostExecute(String parsedText) {
			handleServerReponseRegisterSerialNumberNoBook(parsedText);
		}

		private void handleServerReponseRegisterSerialNumberNoBook(String parsedTextRegisterSerialNumber) {
			Logger.d("Server response: " + parsedTextRegisterSerialNumber);

			// Success is only the status serialNumberRegistered, compared ignoring case. Any other
			// value shows the error dialog and keeps this screen open.
			String lVoucherStatus = JsonParser.getVoucherStatus(parsedTextRegisterSerialNumber);

			if (lVoucherStatus.equalsIgnoreCase("serialNumberRegistered")) {
				gotoActivityRegistration_17_2();

			} else {
				showDialog(DIALOG_SERIALNUMBER_REG_ERROR);

			}
		}
	}
}
