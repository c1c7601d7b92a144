/*
 * Shows the logged-in user's profile (credit, serial number, address, name) and lets the user
 * switch the newsletter and remember-login settings, log out, recommend the app and open other
 * screens. Profile data comes from one of two places. It is either a login JSON response passed in
 * the intent under "json", used on the first resume only, or a LoginTask that logs in with the
 * stored credentials. In both cases handleServerReponseLogin parses the response, stores mProfile
 * and calls fillInProfileData. Logout and newsletter requests run as background tasks whose
 * onPostExecute passes the response to the matching handle method. mProgressDialog is shared: it
 * is shown before a request and dismissed by the response handler. The actions that read mProfile
 * depend on a successful login response having been handled first.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.Profile;
import de.renvonia.apps.gutscheinbuch.util.GotoActivity;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

public class ActivityProfile extends Activity {

	/**
	 * Intent extras captured in onCreate. onResume uses them once and then sets this to null, so a
	 * null value means the profile has to be fetched by logging in.
	 */
	private Bundle mExtras;
	/**
	 * Raw login response taken from the extras. It is only stored here and passed straight on.
	 */
	private String mJsonLoginString;
	/**
	 * Parsed profile. It stays null until a login response with status 0 is handled, and the
	 * charge, details and edit-profile actions read it.
	 */
	private Profile mProfile;

	/**
	 * One dialog field serves both the login and the newsletter requests. Each request assigns its
	 * own dialog here, so the response handler dismisses whichever dialog was shown last.
	 */
	private ProgressDialog mProgressDialog;

	private GutscheinbuchSecurityManager mSecurityManager;

	// Views
	private TextView mTextViewCredits, mTextViewSerialNo, mTextViewAddress,
			mTextViewName;
	private Button mButtonProfileChargeAccount, mButtonProfileNewsletter,
			mButtonProfileNewsletterCheckBox, mButtonRememberLogin,
			mButtonRememberLoginCheckBox, mButtonRecommendApp,
			mButtonProfileDetails, mButtonEnterCode, mButtonLogout;
	/**
	 * Local newsletter flag. fillInProfileData loads it from the profile, and
	 * setCheckboxNewsletter flips it before the server has answered.
	 */
	private boolean mNewsletter = false;

	// ******************************************************************
	// Override methods
	// ******************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires this call before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile);

		// Set SecurityManager-Instance
		mSecurityManager = GutscheinbuchSecurityManager.getInstance();

		// Initialize Views
		mTextViewCredits = (TextView) findViewById(R.id.TextViewProfileCredit);
		mTextViewSerialNo = (TextView) findViewById(R.id.TextViewProfileCreditCode);
		mTextViewAddress = (TextView) findViewById(R.id.TextViewProfileAdressStreet);
		mTextViewName = (TextView) findViewById(R.id.TextViewProfileAdressName);

		Logger.d("ActivityProfile  mRememberLogin : "
				+ mSecurityManager.isRememberCredentials());

		// Receive Intent, to check if Profile-Data is already available
		// or server has to be asked
		Intent receivedIntent = getIntent();
		// getExtras can return null when the activity starts without extras. onResume treats null
		// as "log in and fetch".
		mExtras = receivedIntent.getExtras();

		// ******************************************************************
		// Set Listener to xmlButtons
		// ******************************************************************
		mButtonProfileChargeAccount = (Button) findViewById(R.id.ButtonProfileChargeAccount);
		mButtonProfileChargeAccount.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonProfileChargeAccount");
				gotoChargeAccount();
			}
		});

		mButtonProfileNewsletter = (Button) findViewById(R.id.ButtonProfileNewsletter);
		mButtonProfileNewsletter.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The label button and the checkbox button both toggle the same newsletter
				// setting.
				setCheckboxNewsletter();
			}
		});

		mButtonProfileNewsletterCheckBox = (Button) findViewById(R.id.ButtonProfileNewsletterCheckbox);
		mButtonProfileNewsletterCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				setCheckboxNewsletter();
			}
		});

		mButtonRememberLogin = (Button) findViewById(R.id.ButtonProfileRememberLogin);
		mButtonRememberLogin.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// Passing null means a plain toggle of the current remember-login state.
				toggleCheckboxRememberLogin(null);
			}
		});

		mButtonRememberLoginCheckBox = (Button) findViewById(R.id.ButtonProfileRememberCheckbox);
		mButtonRememberLoginCheckBox.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				toggleCheckboxRememberLogin(null);
			}
		});

		mButtonRecommendApp = (Button) findViewById(R.id.ButtonProfileRecommendApp);
		mButtonRecommendApp.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Apsalar.event("xx_recommend");
				sendEmail();
			}
		});

		mButtonProfileDetails = (Button) findViewById(R.id.ButtonProfileCredit);
		mButtonProfileDetails.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonProfileDetails");
				gotoProfileDetails();
			}
		});

		mButtonEnterCode = (Button) findViewById(R.id.ButtonProfileEnterCode);
		mButtonEnterCode.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Apsalar.event("xx_chargeCode");
				Logger.d("OnClickListener(): mButtonProfileDetails");
				gotoActivityRegistration16_3();
			}
		});

		mButtonLogout = (Button) findViewById(R.id.ButtonProfileLogout);
		mButtonLogout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mButtonLogout");

				// Forget credentials
				GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager
						.getInstance();
				// The user and device ID are read before forgetCredentials runs, so the logout
				// request gets the values that were held before.
				String user = securityManager.getUser();
				String deviceID = securityManager.getDeviceID();

				securityManager.forgetCredentials(ActivityProfile.this);

				// Log out at the server
				new LogoutTask().execute(user, deviceID);

				// Remove redeemed-status
				CacheDataManager.getInstance().removeRedeemedStatus();

				finish();
			}
		});
	}

	@Override
	protected void onResume() {

		// If user was to enter profile from another screen, he/she is logged in
		// and we already have some data
		if (mExtras != null) {
			// The passed response fills the views on the first resume only. It is dropped then,
			// so that later resumes log in again and show what the user has changed since.
			if (mExtras.containsKey("json")) {
				mJsonLoginString = mExtras.getString("json");
				handleServerReponseLogin(mJsonLoginString);
			}
			mExtras = null;
		} // else log in at the server to fetch the profile
		else {
			// This dialog stays up until handleServerReponseLogin dismisses it.
			mProgressDialog = ProgressDialog.show(this, "",
					"Lade Daten. Bitte warten...", true);
			// The argument order (user, password, device ID) must match params[0..2] in
			// LoginTask.doInBackground.
			new LoginTask().execute(mSecurityManager.getUser(),
					mSecurityManager.getPassword(),
					mSecurityManager.getDeviceID());
		}

		super.onResume();
	}

	/**
	 * Populate views with profile data
	 */
	private void fillInProfileData() {

		mTextViewCredits.setText(mProfile.getFullCredits());

		// Turns the displayed credit into a parseable number. For example, "12,50 €" becomes
		// "12.50", parses to 12.5 and is shown green. "0,00 €" gives 0.0 and is shown red, as is
		// an empty string.
		String tempCredit = mProfile.getFullCredits().replace(" €", "")
				.replace(",", ".");
		// The length check runs first, so Double.valueOf is never called on an empty string, which
		// would throw NumberFormatException.
		if (tempCredit.length() > 0 && Double.valueOf(tempCredit) > 0) {
			mTextViewCredits.setTextColor(getResources().getColor(
					R.color.credit_green));
		} else {
			mTextViewCredits.setTextColor(getResources().getColor(R.color.red));
		}

		// serialNo is an int, so it is converted to text before display.
		mTextViewSerialNo.setText(Integer.toString(mProfile.serialNo));
		mTextViewAddress.setText(mProfile.getFullAddress());
		mTextViewName.setText(mProfile.getFullName());

		// Set checkbox states
		mNewsletter = mProfile.newsletterGSB;
		// The remember-login state comes from the security manager, not from the server profile.
		if (mSecurityManager.isRememberCredentials()) {
			mButtonRememberLoginCheckBox
					.setBackgroundResource(R.drawable.checkbox_checked);
		} else {
			mButtonRememberLoginCheckBox
					.setBackgroundResource(R.drawable.checkbox_unchecked);
		}

		if (mNewsletter) {
			mButtonProfileNewsletterCheckBox
					.setBackgroundResource(R.drawable.checkbox_checked);
		} else {
			mButtonProfileNewsletterCheckBox
					.setBackgroundResource(R.drawable.checkbox_unchecked);
		}
	}

	/**
	 * Flips mNewsletter and the checkbox image at once. It then sends "0" (off) or "1" (on)
	 * through NewsletterTask while showing a progress dialog, and shows the confirmation dialog
	 * straight away without waiting for the server. The response handler only dismisses the
	 * progress dialog.
	 */
	private void setCheckboxNewsletter() {

		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager
				.getInstance();

		if (mNewsletter) {
			Apsalar.event("xx_settingsNewsletter", "Status", "Off");
			mNewsletter = false;
			mButtonProfileNewsletterCheckBox
					.setBackgroundResource(R.drawable.checkbox_unchecked);
			// Show progress dialog
			mProgressDialog = ProgressDialog.show(ActivityProfile.this, "",
					"Lade Daten. Bitte warten...", true);
			// The third argument becomes params[2] in NewsletterTask, here "0" for unsubscribe.
			new NewsletterTask().execute(securityManager.getUser(),
					securityManager.getDeviceID(), "0");
			// showDialog uses the managed dialogs built in onCreateDialog for this id.
			showDialog(DIALOG_NEWSLETTER_UNSIGNED);
		} else {
			Apsalar.event("xx_settingsNewsletter", "Status", "On");
			mNewsletter = true;
			mButtonProfileNewsletterCheckBox
					.setBackgroundResource(R.drawable.checkbox_checked);
			mProgressDialog = ProgressDialog.show(ActivityProfile.this, "",
					"Lade Daten. Bitte warten...", true);
			new NewsletterTask().execute(securityManager.getUser(),
					securityManager.getDeviceID(), "1");
			showDialog(DIALOG_NEWSLETTER_SIGNED);

		}
	}

	/**
	 * When setToBoolean is null, this inverts the stored remember-login flag. Otherwise it forces
	 * the flag to that value: for example, true presets false, and the toggle below then sets true
	 * and shows the checked image. Every call ends by persisting the flag through saveCredentials.
	 */
	private void toggleCheckboxRememberLogin(Boolean setToBoolean) {
		// Preset the inverse state so that the toggle below ends at setToBoolean
		if (setToBoolean != null) {
			mSecurityManager.setRememberCredentials(!setToBoolean);
		}

		if (mSecurityManager.isRememberCredentials()) {
			mSecurityManager.setRememberCredentials(false);
			mButtonRememberLoginCheckBox
					.setBackgroundResource(R.drawable.checkbox_unchecked);
		} else {
			mSecurityManager.setRememberCredentials(true);
			mButtonRememberLoginCheckBox
					.setBackgroundResource(R.drawable.checkbox_checked);
		}

		// Save settings
		mSecurityManager.saveCredentials(this);
	}

	/**
	 * Hands a text/plain ACTION_SEND intent, with subject and body taken from string resources, to
	 * whatever app the system picks.
	 */
	private void sendEmail() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.putExtra(Intent.EXTRA_SUBJECT, getResources().getString(
				R.string.gutscheinbuch_auf_dem_handy));
		intent.putExtra(Intent.EXTRA_TEXT,
				getResources().getString(R.string.inhalt_email));
		intent.setType("text/plain");
		startActivity(intent);
	}

	// ******************************************************************
	// Handle menu
	// ******************************************************************
	private void gotoEditProfile() {
		Intent intent = new Intent(this, ActivityEditProfile.class);
		// The edit screen receives the whole profile object, including the password copied in by
		// handleServerReponseLogin.
		intent.putExtra("userProfile", mProfile);
		startActivity(intent);
	}

	private void gotoMoreAbout() {
		Intent intent = new Intent(this, ActivityMoreAbout.class);
		startActivity(intent);
	}

	private void gotoActivityRegistration16_3() {
		Intent intent = new Intent(this, ActivityRegistration16_3.class);
		// Same key as in gotoEditProfile, but here the value is a boolean flag, not a profile.
		intent.putExtra("userProfile", true);
		startActivity(intent);
	}

	private void gotoProfileDetails() {
		Intent intent = new Intent(this, ActivityProfileDetails.class);
		// Passes the formatted credit string, which ActivityProfileDetails forwards to
		// ActivityTransactions.
		intent.putExtra("ProfileCredit", mProfile.getFullCredits());
		startActivity(intent);
	}

	private void gotoChargeAccount() {
		Apsalar.event("xx_chargePayment");
		// Open the top-up page in the browser
		String url = mProfile.topUpAccountUrl;
		Uri uri = Uri.parse(url);
		Intent intent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(intent);
	}

	private void gotoLeaflet() {

		Intent intent = new Intent(this, ActivityLeaflet.class);

		// ActivityLeaflet is started through LoginHelper.checkLogin in USER_LOGIN_KNOWN mode, not
		// directly.
		LoginHelper loginHelper = new LoginHelper(this, intent,
				LoginHelper.Mode.USER_LOGIN_KNOWN);

		loginHelper.checkLogin();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile, menu);
		return true;
	}

	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		startActivity(intent);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem msg_item) {
		// Unknown item ids return false, so the framework can handle them.
		boolean returnVal = true;

		switch (msg_item.getItemId()) {
		case R.id.menuItemFavorites:
			Logger.d("onOptionsItemSelected pos: menuItemFavorites");
			gotoLeaflet();
			break;
		case R.id.menuItemMap:
			gotoMaps();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			break;
		case R.id.menuItemCurrentPosition:
			Logger.d("onOptionsItemSelected pos: menuItemCurrentPosition");
			new GotoActivity(this).maps(null, true);
			break;
		case R.id.menuItemSearch:
			Logger.d("onOptionsItemSelected pos: menuItemSearch");
			Intent intent = new Intent(this, ActivitySearch.class);
			startActivity(intent);
			break;
		case R.id.menuItemMore:
			Logger.d("onOptionsItemSelected pos: menuItemMore");
			gotoMoreAbout();
			break;
		case R.id.menuItemChangeProfile:
			Logger.d("onOptionsItemSelected pos: menuItemChangeProfile");
			gotoEditProfile();
			break;
		default:
			returnVal = false;
		}
		return returnVal;
	}

	// ==========================================================================
	// Dialog related
	// ==========================================================================
	private static final int DIALOG_RESTART_APP = 0;
	private static final int DIALOG_NEWSLETTER_SIGNED = 1;
	private static final int DIALOG_NEWSLETTER_UNSIGNED = 2;

	/**
	 * With managed dialogs, this is called for an id the first time it is shown, and the dialog is
	 * reused after that. Unknown ids return null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {

		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);

		switch (id) {
		case DIALOG_RESTART_APP: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.neustart_erforderlich);
			builder.setMessage(R.string.neustart_der_applikation);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
							// Confirming the restart notice closes this screen.
							finish();
						}
					});

			AlertDialog alertDialog = builder.create();
			return alertDialog;
		}
		case DIALOG_NEWSLETTER_SIGNED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.newsletter);
			builder.setMessage(R.string.newsletter_signed);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertDialog = builder.create();
			return alertDialog;
		}
		case DIALOG_NEWSLETTER_UNSIGNED: {
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setTitle(R.string.newsletter);
			builder.setMessage(R.string.newsletter_unsigned);
			builder.setPositiveButton(getResources().getString(R.string.ok),
					new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int id) {
						}
					});

			AlertDialog alertDialog = builder.create();
			return alertDialog;
		}
		default:
			return null;

		}
	}

	// ==========================================================================
	// Server related
	// ==========================================================================
	private void handleServerReponseLogin(String response) {

		Logger.d("Server response: " + response);

		// No progress dialog is shown when the profile came with the intent
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// Status 0 means success and fills the views. Any other status opens the login screen, and
		// this activity stays underneath it.
		int loginResponse = JsonParser.getLoginStatus(response);

		switch (loginResponse) {
		case 0:
			mProfile = JsonParser.getProfile(response);
			// The password is not taken from the response. It is copied from the security manager,
			// so the profile handed to the edit screen carries it.
			mProfile.password = mSecurityManager.getPassword();
			fillInProfileData();
			break;
		default:
			Intent intent = new Intent(this, ActivityLogin.class);
			startActivity(intent);
			break;
		}
	}

	private void handleServerReponseLogout(String response) {

		Logger.d("Server response: " + response);

		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}

		// The status is parsed, but nothing is done with the result.
		JsonParser.getLoginStatus(response);
	}

	private void handleServerReponseNewsletter(String response) {

		Logger.d("Server response: " + response);

		// Dismisses without a null check, relying on setCheckboxNewsletter having shown the dialog
		// before starting the task.
		mProgressDialog.dismiss();
	}

	// ******************************************************************
	// Inner helper classes
	// ******************************************************************
	/**
	 * Logs in at the server to fetch the profile
	 */
	private class LoginTask extends AsyncTask<String, String, String> {

		@Override
		protected String doInBackground(String... params) {

			String email = params[0];
			String password = params[1];
			String deviceID = params[2];

			String result = "";
			try {
				result = NetConnector.login(email, password, deviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}
			Logger.d("LoginTask result: " + result);
			return result;
		}

		@Override
		protected void onPostExecute(String parsedText) {
			// AsyncTask runs onPostExecute on the UI thread, so the handler can update views and
			// dialogs.
			handleServerReponseLogin(parsedText);
		}
	}

	/**
	 * Follows the same pattern as LoginTask, with params user and device ID. An ApiException
	 * leaves the result as an empty string.
	 */
	private class LogoutTask extends UserTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {

			String email = params[0];
			String deviceID = params[1];

			String result = "";
			try {
				result = NetConnector.logout(email, deviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}
			Logger.d("LoginTask result: " + result);
			return result;
		}

		@Override
		public void onPostExecute(String parsedText) {
			handleServerReponseLogout(parsedText);
		}
	}

	/**
	 * params are user, device ID and the newsletter flag "0" or "1". The response handler only
	 * dismisses the progress dialog.
	 */
	private class NewsletterTask extends UserTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {

			String email = params[0];
			String deviceID = params[1];
			String newsletterGSB = params[2];

			String result = "";
			try {
				result = NetConnector.newsletter(email, deviceID, newsletterGSB);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}
			Logger.d("LoginTask result: " + result);
			return result;
		}

		@Override
		public void onPostExecute(String parsedText) {
			handleServerReponseNewsletter(parsedText);
		}
	}
}
