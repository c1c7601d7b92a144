/*
 * Lets the user edit a Profile that arrives in the launching Intent, then sends the changes to the
 * server with NetConnector.updateProfile. onCreate must parse the stored birthdate into
 * mTimeBirthday before fillInProfileData runs, because that method formats it. The send button
 * cleans and checks the form, picks one of two update requests, and passes 13 strings to
 * UpdateProfileTask. The task's reply goes to handleServerReponseUpdateProfile. On status 0 that
 * method stores the credentials and opens ActivityProfile_19_2; otherwise it shows a toast or a
 * dialog. Dialogs are requested by the integer IDs below and built in onCreateDialog.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.text.format.Time;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.datatypes.Profile;
import de.renvonia.apps.gutscheinbuch.util.GotoActivity;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

public class ActivityEditProfile extends Activity {
	private static final int DIALOG_BIRTHDAY = 1;
	private static final int DIALOG_FILLOUT_FORMS = 2;
	private static final int DIALOG_CHECK_PASSWORD = 3;
	private static final int DIALOG_PASSWORD_TOO_SHORT = 4;
	private static final int DIALOG_CHECK_DATA = 5;

	private Profile mProfile;

	private TextView mTextViewEmail;

	private EditText mEditTextFirstName;
	private EditText mEditTextLastName;
	private EditText mEditTextStreet;
	private EditText mEditTextCity;
	private EditText mEditTextZipCode;

	private EditText mEditTextPassword;
	private EditText mEditTextPasswordRepeat;

	private CheckBox mCheckBoxRememberLogin;
	private CheckBox mCheckBoxNewsletter;

	private ArrayAdapter<?> mArrayAdapterSpinnerSalutation;
	private ArrayAdapter<?> mArrayAdapterSpinnerCountry;
	private Spinner mSpinnerSalutation;
	private Spinner mSpinnerCountry;

	private TextView mTextViewBirthday;

	private Button mButtonSend;
	private Button mButtonBirthday;

	/**
	 * Holds the birthday being edited, with Time's zero-based month. The date picker writes to it
	 * and the send button reads it when clicked, so a newly picked date is what gets sent.
	 */
	private Time mTimeBirthday;

	/**
	 * Updates mTimeBirthday in place and redraws the label with the same "%d.%m.%y" pattern
	 * fillInProfileData uses. For example, 7 March 1980 shows as 07.03.80.
	 */
	private DatePickerDialog.OnDateSetListener mDateSetListener = new DatePickerDialog.OnDateSetListener() {
		public void onDateSet(DatePicker view, int year, int monthOfYear,
				int dayOfMonth) {
			mTimeBirthday.year = year;
			mTimeBirthday.month = monthOfYear;
			mTimeBirthday.monthDay = dayOfMonth;
			mTextViewBirthday.setText(mTimeBirthday.format("%d.%m.%y"));
		}
	};

	/**
	 * Read from R.array.country_iso639 but indexed by the position of the country spinner, whose
	 * entries come from R.array.country. The two arrays must therefore have the same length and
	 * order.
	 */
	private String[] countryCodes;
	private String[] salutations;

	/**
	 * Taken from GutscheinbuchSecurityManager once in onCreate and sent as the last parameter of
	 * every update request.
	 */
	private String mDeviceID;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_edit_profile);

		Bundle bundle = getIntent().getExtras();
		// The Intent must carry extras holding a Profile under "userProfile". Without extras,
		// getExtras returns null and this line throws.
		mProfile = (Profile) bundle.getSerializable("userProfile");
		mDeviceID = GutscheinbuchSecurityManager.getInstance().getDeviceID();

		mTimeBirthday = new Time();
		// Time.parse3339 expects an RFC 3339 date. A value it cannot parse throws
		// TimeFormatException here, and onCreate stops before any widget is set up.
		mTimeBirthday.parse3339(mProfile.birthdate);

		countryCodes = getResources().getStringArray(R.array.country_iso639);
		salutations = getResources().getStringArray(R.array.salutation);

		// Must run before fillInProfileData, which writes into the widget fields that this call
		// looks up.
		setupWidgets();

		fillInProfileData();
	}

	@Override
	protected void onPause() {
		super.onPause();
	}

	/**
	 * Looks up every view, binds the two spinners to their string-array adapters, and attaches the
	 * click handlers.
	 */
	private void setupWidgets() {

		mEditTextFirstName = (EditText) findViewById(R.id.EditTextEditProfileFirstName);
		mEditTextLastName = (EditText) findViewById(R.id.EditTextEditProfileLastName);
		mEditTextStreet = (EditText) findViewById(R.id.EditTextEditProfileStreet);
		mEditTextZipCode = (EditText) findViewById(R.id.EditTextEditProfileZip);
		mEditTextCity = (EditText) findViewById(R.id.EditTextEditProfileCity);

		mEditTextPassword = (EditText) findViewById(R.id.EditTextEditProfileEnterPassword);
		mEditTextPasswordRepeat = (EditText) findViewById(R.id.EditTextEditProfileReenterPassword);

		mCheckBoxRememberLogin = (CheckBox) findViewById(R.id.CheckBoxEditProfileRememberLogin);
		mCheckBoxNewsletter = (CheckBox) findViewById(R.id.CheckBoxEditProfileNewsletter);

		mSpinnerSalutation = (Spinner) findViewById(R.id.SpinnerEditProfileSalutation);
		mSpinnerCountry = (Spinner) findViewById(R.id.SpinnerEditProfileSelectCountry);

		mTextViewBirthday = (TextView) findViewById(R.id.TextViewEditProfileBirthday);
		mTextViewEmail = (TextView) findViewById(R.id.TextViewEditProfileEmail);

		mArrayAdapterSpinnerSalutation = ArrayAdapter.createFromResource(this,
				R.array.salutation, android.R.layout.simple_spinner_item);
		mArrayAdapterSpinnerSalutation
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerSalutation.setAdapter(mArrayAdapterSpinnerSalutation);

		mArrayAdapterSpinnerCountry = ArrayAdapter.createFromResource(this,
				R.array.country, android.R.layout.simple_spinner_item);
		mArrayAdapterSpinnerCountry
				.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		mSpinnerCountry.setAdapter(mArrayAdapterSpinnerCountry);

		mButtonSend = (Button) findViewById(R.id.ButtonEditProfileSend);
		mButtonBirthday = (Button) findViewById(R.id.ButtonEditProfileBirthday);

		mButtonSend.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonSend");

				// Each one-line field is cleaned and written back before it is read below. This
				// way the form shows exactly what is sent.
				mEditTextFirstName.setText(cleanOneLineText(mEditTextFirstName
						.getText().toString()));
				mEditTextLastName.setText(cleanOneLineText(mEditTextLastName
						.getText().toString()));
				mEditTextStreet.setText(cleanOneLineText(mEditTextStreet
						.getText().toString()));
				mEditTextCity.setText(cleanOneLineText(mEditTextCity.getText()
						.toString()));
				mEditTextZipCode.setText(cleanOneLineText(mEditTextZipCode
						.getText().toString()));

				String firstName = mEditTextFirstName.getText().toString();
				String lastName = mEditTextLastName.getText().toString();
				String street = mEditTextStreet.getText().toString();

				String password = mEditTextPassword.getText().toString();
				String zipCode = mEditTextZipCode.getText().toString();
				String city = mEditTextCity.getText().toString();

				// Builds year-month-day without zero padding and turns the zero-based month into a
				// calendar month. For example, year 1980, month 2, day 7 gives "1980-3-7".
				String birthdateString = mTimeBirthday.year
						+ "-"
						+ (mTimeBirthday.month + 1)
						+
						"-" + mTimeBirthday.monthDay;

				// Only first name, last name, street and zip code are required, and city is not. A
				// field holding only spaces counts as filled, because cleaning only replaces line
				// breaks.
				if (firstName.length() != 0 && lastName.length() != 0
						&& street.length() != 0 && zipCode.length() != 0) {
					// If the entered password equals the stored one, the request keeps the stored
					// password and sends an empty update flag. Otherwise three checks run in turn.
					// Fewer than 5 characters shows the too-short dialog; for example, stored
					// "geheim1" and entered "abc". A repeat field that differs shows the
					// check-password dialog. Anything else goes to the request below.
					if (password.compareTo(mProfile.password) == 0) {


						// The 13 values must stay in the order that
						// UpdateProfileTask.doInBackground reads them.
						new UpdateProfileTask()
								.execute(new String[] {
										mProfile.email,
										mProfile.password,
										firstName,
										lastName,
										street,
										birthdateString,
										city,
										zipCode,
										countryCodes[mSpinnerCountry
												.getSelectedItemPosition()],
										salutations[mSpinnerSalutation
												.getSelectedItemPosition()]
												.toUpperCase(),
										Boolean.toString(mCheckBoxNewsletter
												.isChecked()), "",
										mDeviceID, });

					} else if (mEditTextPassword.length() < 5)
						showDialog(DIALOG_PASSWORD_TOO_SHORT);
					else if (password.compareTo(mEditTextPasswordRepeat
							.getText().toString()) != 0)
						showDialog(DIALOG_CHECK_PASSWORD);
					else {


						// Same parameters as the request above, except that index 1 is the new
						// password and index 11 is "1", which marks a password change.
						new UpdateProfileTask()
								.execute(new String[] {
										mProfile.email,
										password,
										firstName,
										lastName,
										street,
										birthdateString,
										city,
										zipCode,
										countryCodes[mSpinnerCountry
												.getSelectedItemPosition()],
										salutations[mSpinnerSalutation
												.getSelectedItemPosition()]
												.toUpperCase(),
										Boolean.toString(mCheckBoxNewsletter
												.isChecked()), "1", mDeviceID });

					}
				} else
					showDialog(DIALOG_FILLOUT_FORMS);
			}

		});

		mButtonBirthday.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonBirthday");
				showDialog(DIALOG_BIRTHDAY);
			}

		});

	}

	/**
	 * Replaces "\r\n" first, so a Windows line break becomes one space rather than two. For
	 * example, "a\r\nb" gives "a b". Lone "\n" or "\r" characters then become single spaces. Null
	 * gives an empty string.
	 */
	private String cleanOneLineText(String pOneLineText) {
		if (pOneLineText == null) {
			return "";
		}
		String cleanedText = pOneLineText.replaceAll("\r\n", " ");
		cleanedText = cleanedText.replaceAll("\n", " ");
		cleanedText = cleanedText.replaceAll("\r", " ");
		return cleanedText;
	}

	/**
	 * Copies the Profile into the form. The password field is filled with the stored password and
	 * the repeat field is left empty, so the user can send without retyping a password they have
	 * not changed.
	 */
	private void fillInProfileData() {
		mEditTextFirstName.setText(mProfile.firstName);
		mEditTextLastName.setText(mProfile.lastName);
		mEditTextStreet.setText(mProfile.street);
		mEditTextZipCode.setText(mProfile.zipCode);
		mEditTextCity.setText(mProfile.city);

		mEditTextPassword.setText(mProfile.password);
		mEditTextPasswordRepeat.setText("");

		// Always checked when the form opens; its state at the time of a successful reply decides
		// whether the credentials are remembered.
		mCheckBoxRememberLogin.setChecked(true);
		mCheckBoxNewsletter.setChecked(mProfile.newsletterGSB);
		mTextViewEmail.setText(mProfile.email);

		// Selects the first salutation equal to the profile's value, ignoring case. This also
		// matches the upper-cased value that the send button transmits. If nothing matches, the
		// spinner's selection stays as it was.
		String[] salutations = getResources().getStringArray(
				R.array.salutation);
		int salutationsLength = salutations.length;
		for (int i = 0; i < salutationsLength; i++) {
			if (salutations[i].compareToIgnoreCase(mProfile.salutation) == 0) {
				mSpinnerSalutation.setSelection(i);
				break;
			}
		}
		
		// Looks up the country spinner position by matching the profile's code against the code
		// array, ignoring case. If no code matches, the selection is unchanged.
		String[] countrycodes = getResources().getStringArray(R.array.country_iso639);
		int countrycodesLength = countrycodes.length;
		for (int i = 0; i < countrycodesLength; i++) {
			if (countrycodes[i].compareToIgnoreCase(mProfile.country) == 0) {
				mSpinnerCountry.setSelection(i);
				break;
			}
		}

		mTextViewBirthday.setText(mTimeBirthday.format("%d.%m.%y"));
	}

	/**
	 * Despite its name, opens ActivityRegistration; the menuItemChangeProfile entry uses it.
	 */
	private void gotoEditProfile() {
		Intent intent = new Intent(this, ActivityRegistration.class);
		startActivity(intent);
	}

	private void gotoMoreAbout() {
		Intent intent = new Intent(this, ActivityMoreAbout.class);
		startActivity(intent);
	}

	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		startActivity(intent);
	}

	private void gotoSearch() {
		Intent intent = new Intent(this, ActivitySearch.class);
		startActivity(intent);
	}

	private void gotoActivityProfile_19_2() {
		Intent intent = new Intent(this, ActivityProfile_19_2.class);
		startActivity(intent);
	}

	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	/**
	 * Returns true for each menu ID handled here and false for any other. Returning false leaves
	 * the item to the framework's default handling.
	 */
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		case R.id.menuItemFavorites:
			Logger.d("onOptionsItemSelected pos: menuItemFavorites");
			new GotoActivity(this).leaflet();
			return true;
		case R.id.menuItemMap:
			gotoMaps();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			return true;
		case R.id.menuItemCurrentPosition:
			Logger.d("onOptionsItemSelected pos: menuItemCurrentPosition");
			new GotoActivity(this).maps(null, true);
			return true;
		case R.id.menuItemSearch:
			Logger.d("onOptionsItemSelected pos: menuItemSearch");
			gotoSearch();
			return true;
		case R.id.menuItemMore:
			Logger.d("onOptionsItemSelected pos: menuItemMore");
			gotoMoreAbout();
			return true;
		case R.id.menuItemChangeProfile:
			Logger.d("onOptionsItemSelected pos: menuItemChangeProfile");
			gotoEditProfile();
			return true;
		default:
			return false;
		}
	}

	/**
	 * Uses the managed-dialog API: showDialog calls this the first time an ID is requested and
	 * reuses that dialog afterwards. For that reason, the date picker starts at the birthday as it
	 * was when the picker was first opened.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		AlertDialog.Builder builder;
		AlertDialog alert;

		switch (id) {

		case DIALOG_BIRTHDAY:
			return new DatePickerDialog(this, mDateSetListener,
					mTimeBirthday.year, mTimeBirthday.month,
					mTimeBirthday.monthDay);

		case DIALOG_FILLOUT_FORMS:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hinweis);
			builder.setMessage(R.string.pflichtfelder_ausfuellen);
			builder.setIcon(R.drawable.ic_dialog_warning);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alert = builder.create();
			return alert;

		case DIALOG_CHECK_PASSWORD:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.hinweis);
			builder.setMessage(R.string.passwoerter_nicht_identisch);
			builder.setIcon(R.drawable.ic_dialog_warning);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alert = builder.create();
			return alert;

		case DIALOG_PASSWORD_TOO_SHORT:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.passwort_zu_kurz);
			builder.setMessage(R.string.passwort_min_laenge);
			builder.setIcon(R.drawable.ic_dialog_warning);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alert = builder.create();
			return alert;

		case DIALOG_CHECK_DATA:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.fehler);
			builder.setMessage(R.string.bitte_daten_ueberpruefen);
			builder.setIcon(R.drawable.ic_dialog_warning);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int id) {
							dialog.cancel();
						}
					});

			alert = builder.create();
			return alert;

		default:
		}
		// Reached only for an ID with no case above; in that case no dialog is created.
		return null;
	}

	/**
	 * Reads the status code from the reply with JsonParser.getRegistrationStatus and branches on
	 * it.
	 */
	private void handleServerReponseUpdateProfile(String response) {
		Logger.d("Server response: " + response);
		int loginResponse = JsonParser.getRegistrationStatus(response);

		Logger.d("handleServerReponseUpdateProfile  loginResponse: "
				+ loginResponse);

		// Only status 0 counts as success. An empty reply means the request failed; every other
		// value shows the check-data dialog.
		switch (loginResponse) {
		case 0:
			Logger.d("handleServerReponseUpdateProfile  loginResponse: "
					+ loginResponse);

			GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager
					.getInstance();
			// The remember flag, user and password are set first and saveCredentials(this) runs
			// last, so the saved data includes all three. The password is the current field text,
			// which in the unchanged-password path equals mProfile.password.
			securityManager
					.setRememberCredentials(mCheckBoxRememberLogin.isChecked());
			securityManager.setUser(mProfile.email);
			securityManager.setPassword(mEditTextPassword.getText().toString());
			securityManager.saveCredentials(this);

			gotoActivityProfile_19_2();
			break;

		default:
			// An empty response is what UpdateProfileTask returns when NetConnector.ApiException
			// is caught, so that case gets a download-error toast instead of the dialog.
			if (response.length() == 0)
				Toast.makeText(this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
			else
				ActivityEditProfile.this.showDialog(DIALOG_CHECK_DATA);
			break;
		}

	}

	/**
	 * Unpacks the 13 positional strings and makes the network call. It then hands the resulting
	 * text to handleServerReponseUpdateProfile in onPostExecute. A shorter array would throw
	 * ArrayIndexOutOfBoundsException while the parameters are being unpacked.
	 */
	private class UpdateProfileTask extends UserTask<String, String, String> {
		@Override
		public String doInBackground(final String... params) {
			String email = params[0];
			String password = params[1];
			String firstName = params[2];
			String lastName = params[3];
			String street = params[4];
			String birthDate = params[5];
			String city = params[6];
			String zip = params[7];
			String country = params[8];
			String salutation = params[9];
			String newsletterGSB = params[10];
			String updatepassword = params[11];
			String deviceID = params[12];

			// Stays empty if updateProfile throws ApiException; the response handler uses that
			// empty value to tell a failed request from a server reply.
			String result = "";
			try {
				result = NetConnector.updateProfile(email, password, firstName,
						lastName, street, birthDate, city, zip, country,
						salutation, newsletterGSB, updatepassword, deviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}
			Logger.d("LoginTask result: " + result);
			return result;
		}

		@Override
		public void onPostExecute(final String result) {
			handleServerReponseUpdateProfile(result);
		}
	}

}
