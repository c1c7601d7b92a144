/*
 * Runs the start screen. It picks a location for the voucher search, downloads vouchers, partners
 * and icons through the shared cached loader, and then moves on to the category screen. onCreate
 * sends tracking events and, if credentials are saved, logs in on a background task. It then opens
 * one of three dialogs: the rating prompt after ten or more starts, the GPS prompt when a location
 * provider is on, or postcode entry otherwise. The dialogs hand off to one another until a GPS fix
 * (through the GpsInterface callbacks) or a valid postcode or place name starts DownloadDataTask.
 * On first install an advertisement report is sent, and the first-install flag is cleared only
 * after that report succeeds.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.LocationManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;

import com.apsalar.sdk.Apsalar;
import com.sponsorpay.sdk.android.advertiser.SponsorPayAdvertiser;
import com.melnovio.tracking.MelnovioAdvertiser;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.cache.CachedVoucherPartnerItemDataLoader;
import de.renvonia.apps.gutscheinbuch.util.GpsUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;

/**
 * Downloads all vouchers / partners from the server. Additionally the user will have to enter a
 * post code OR allow to use the GPS location.
 */
public class ActivityStart extends Activity implements GpsUtils.GpsInterface {
	/**
	 * DownloadDataTask returns this string when a download fails and an empty string when it
	 * succeeds; onPostExecute compares against it to choose between the error dialog and the
	 * categories.
	 */
	private static final String ASYNC_TASK_ERROR = "error";
	public static final boolean SKIP_DIALOGS = false;

	/** Progress bar to indicate the work */
	private ProgressBar mProgressBar;

	/**
	 * Consecutive ids from 0 to 7 are passed to showDialog and dispatched in onCreateDialog, so
	 * each must stay distinct.
	 */
	private static final int DIALOG_ENTER_POSTCODE = 0;
	private static final int DIALOG_ALLOW_GPS = DIALOG_ENTER_POSTCODE + 1;
	private static final int DIALOG_ERROR = DIALOG_ALLOW_GPS + 1;
	private static final int DIALOG_ACQUIRING_POSITION = DIALOG_ERROR + 1;
	private static final int DIALOG_WRONG_PLZ = DIALOG_ACQUIRING_POSITION + 1;
	private static final int DIALOG_ERROR_SLOW_CONNECTION = DIALOG_WRONG_PLZ + 1;
	private static final int DIALOG_SUGGEST_RATING = DIALOG_ERROR_SLOW_CONNECTION + 1;
	private static final int DIALOG_NO_POSITION_FOUND = DIALOG_SUGGEST_RATING + 1;

	// login
	private String mUser;
	private String mDeviceID;

	/** User preferences */
	private SharedPreferences mPrefs;

	/**
	 * Both default to "1" when no preference is stored and are passed unchanged into every
	 * DownloadDataConfig.
	 */
	private String mShowFactorySale;
	private String mShowOffer;

	/**
	 * Location manager is required to determine android device (location) capabilities
	 */
	private LocationManager mlocManager;

	/**
	 * Searches the current position and reports back to this activity. The user can click an
	 * 'abort'-button to stop searching.
	 */
	private GpsUtils mGpsUtils;
	/**
	 * This singleton holds the saved credentials, start count, rating flag, GPS mode and
	 * first-install flag that this activity reads and updates.
	 */
	private GutscheinbuchSecurityManager mSecurityManager;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);


		mPrefs = getSharedPreferences("gutscheinbuch", MODE_PRIVATE);
		SponsorPayAdvertiser.register(getApplicationContext());

		Logger.d("(mPrefs.getBoolean(GutscheinbuchSettings.PREFS_FIRST_INSTALL_FOR_TRACKING, false) = " + mPrefs.getBoolean("finsttm", false));
		// The default is true, so a fresh install sends the tracking call once; commit then stores
		// false so later starts skip it.
		if (mPrefs.getBoolean("finsttm", true)) {
			Logger.d("Firstinstall - MelnovioAdvertiser send");
			MelnovioAdvertiser.track(this, "YOUR_MELNOVIO_APP_ID");
			SharedPreferences.Editor editor = mPrefs.edit();
			editor.putBoolean("finsttm", false);
			editor.commit();
		}



		// Credentials must be loaded before any getter is read. Login runs asynchronously, so
		// mUser holds the stored user whether or not that login succeeds.
		mSecurityManager = GutscheinbuchSecurityManager.getInstance(this);
		mSecurityManager.loadCredentials(this);
		if (mSecurityManager.isRememberCredentials()) {
			new LoginTask().execute(mSecurityManager.getUser(), mSecurityManager.getPassword(), mSecurityManager.getDeviceID());
		}

		mUser = mSecurityManager.getUser();
		mDeviceID = mSecurityManager.getDeviceID();


		mShowFactorySale = mPrefs.getString("showFactory", "1");
		mShowOffer = mPrefs.getString("showOffer", "1");

		// The layout must be set before findViewById, or the progress bar lookup returns null.
		setContentView(R.layout.activity_start);

		// get progress bar for uses while downloading data
		mProgressBar = (ProgressBar) findViewById(R.id.ProgressBarStart);

		// With ten or more starts and no earlier rating prompt, only the rating dialog opens; its
		// "later" button then continues to the GPS dialog.
		if (mSecurityManager.getNumberOfStarts() >= 10 && !mSecurityManager.isWasRatingDialogShown()) {
			showDialog(DIALOG_SUGGEST_RATING);
		} else {
			mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			// Either the GPS or the network provider is enough to offer location search; with both
			// off, postcode entry is the only path.
			if ((mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER))) {
				showDialog(DIALOG_ALLOW_GPS);
			} else {
				showDialog(DIALOG_ENTER_POSTCODE);
			}
		}

		if (mSecurityManager.isFirstInstall()) {
			// report advertisement data until it was sent successfully
			WebView wv = new WebView(this);
			String userAgent = wv.getSettings().getUserAgentString();
			new AdvertisementTask().execute(mDeviceID, userAgent);
		}
	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	protected void onPause() {
		// GPS is stopped before finishing. Because finish runs on every pause, leaving this
		// screen, for example for the store page, ends the activity.
		if (mGpsUtils != null) {
			mGpsUtils.killGPS();
		}
		finish();
		super.onPause();
	}

	/**
	 * GpsUtils reports back through onLocationIsFound or onLocationError, while the acquiring
	 * dialog offers an abort button in the meantime.
	 */
	private void startGPS() {
		Logger.d("ActivityStart - startGPS()");
		mGpsUtils = new GpsUtils(this, this);
		mGpsUtils.startGPS();
		showDialog(DIALOG_ACQUIRING_POSITION);
	}

	@Override
	public void onLocationError() {
		Logger.d("ActivityStart - onLocationError()");
		// removeDialog discards the cached dialog, so the next showDialog builds it anew.
		removeDialog(DIALOG_ACQUIRING_POSITION);
		showDialog(DIALOG_NO_POSITION_FOUND);
	}

	@Override
	public void onLocationIsFound(double latitude, double longitude) {
		Logger.d("ActivityStart - onLocationIsFound(double latitude, double longitude): " + latitude + " " + longitude);
		removeDialog(DIALOG_ACQUIRING_POSITION);
		// The bar goes to 20 after a fix. The download then adds 30 to each published value: 40,
		// 50, 60, 65 and 70 become 70, 80, 90, 95 and 100.
		mProgressBar.setProgress(20);
		// This constructor takes longitude before latitude, the reverse of the callback's
		// parameter order.
		new DownloadDataTask(new CachedVoucherPartnerItemDataLoader.DownloadDataConfig(Double.valueOf(longitude), Double.valueOf(latitude), mUser, mShowFactorySale, mShowOffer)).execute();
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		// An unknown id falls through the switch and returns null.
		AlertDialog alertDialog = null;
		switch (id) {
			case DIALOG_ENTER_POSTCODE:
				LayoutInflater inflater = LayoutInflater.from(this);
				AlertDialog.Builder builder = new AlertDialog.Builder(this);
				// Without cancel, the back key cannot close the dialog, so the user must submit an
				// entry.
				builder.setCancelable(false);
				View view = inflater.inflate(R.layout.dialog_enter_postcode, null);
				final EditText txtEntry = (EditText) view.findViewById(R.id.EditTextDialogEnterPostcode);
				Button buttonGetVouchers = (Button) view.findViewById(R.id.ButtonGetVouchers);
				txtEntry.setHint(R.string.plz_ort);
				builder.setView(view);
				builder.setTitle(getResources().getString(R.string.ort_angeben));

				buttonGetVouchers.setOnClickListener(new View.OnClickListener() {

					public void onClick(View v) {
						String input = txtEntry.getText().toString().trim();
						// input is either a german post code or a place name
						Pattern pPLZ = Pattern.compile("^(?:(?:0[1-46-9])|(?:[1-357-9]\\d{1})|(?:4[0-24-9])|(?:6[013-9]))\\d{3}$");
						// Letters only, including umlauts and ß, with no spaces or hyphens, so
						// "Bad Homburg" is rejected.
						Pattern pAZ = Pattern.compile("^[a-zA-Z\u00e4\u00c4\u00f6\u00d6\u00fc\u00dc\u00df]+$");

						Matcher mPLZ = pPLZ.matcher(input);
						Matcher mAZ = pAZ.matcher(input);

						Boolean isValidPLZ = mPLZ.matches();
						Boolean isValidAZ = mAZ.matches();

						// Both patterns and the three-character minimum apply to the trimmed input.
						if (input.length() >= 3 && (isValidPLZ || isValidAZ)) {
							mProgressBar.setProgress(10);
							removeDialog(DIALOG_ENTER_POSTCODE);
							String zipCode = input;
							// The same config type carries the postcode or place name in place of
							// coordinates.
							new DownloadDataTask(new CachedVoucherPartnerItemDataLoader.DownloadDataConfig(zipCode, mUser, mShowFactorySale, mShowOffer)).execute();
						} else {
							// The error dialog opens over the postcode dialog, which stays open so
							// the user can correct the entry; OK only closes the error.
							showDialog(DIALOG_WRONG_PLZ);
						}
					}
				});
				
				alertDialog = builder.create();

				break;
			case DIALOG_ALLOW_GPS:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.dialog_gps);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						mProgressBar.setProgress(10);
						// The chosen location mode is stored before GPS starts; the negative
						// button stores false.
						mSecurityManager.setGpsMode(true);
						startGPS();
					}
				}).setNegativeButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						mSecurityManager.setGpsMode(false);
						showDialog(DIALOG_ENTER_POSTCODE);
					}
				});

				alertDialog = builder.create();
				break;
			case DIALOG_ERROR:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.fehler_beim_herunterladen);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// This closes the activity with no retry path.
						ActivityStart.this.finish();
					}
				});

				alertDialog = builder.create();
				break;
			case DIALOG_ACQUIRING_POSITION:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.position_wird_ermittelt);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// Aborting stops location updates and falls back to postcode entry.
						mGpsUtils.killGPS();
						showDialog(DIALOG_ENTER_POSTCODE);
					}
				});

				alertDialog = builder.create();
				break;
			case DIALOG_WRONG_PLZ:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.wrong_plz);
				builder.setTitle((getResources().getString(R.string.wrong_plz_title)));
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
					}
				});


				alertDialog = builder.create();
				break;
			case DIALOG_ERROR_SLOW_CONNECTION:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.verbindung_zu_lange);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// The acquiring dialog is dismissed and GPS is stopped before postcode
						// entry opens, so neither stays active behind it.
						dismissDialog(DIALOG_ACQUIRING_POSITION);
						// stop getting the location via GPS
						mGpsUtils.killGPS();
						showDialog(DIALOG_ENTER_POSTCODE);
					}
				});

				alertDialog = builder.create();
				break;
			case DIALOG_SUGGEST_RATING:
				builder = new AlertDialog.Builder(this);

				builder.setMessage(R.string.suggest_rating);
				builder.setTitle(R.string.suggest_rating_title);

				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.suggest_rating_button_now), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Setting and saving the flag makes onCreate skip the rating prompt on
						// later starts. This button opens the store page and does not continue to
						// the location dialogs.
						mSecurityManager.setWasRatingDialogShown(true);
						mSecurityManager.saveRatingDialogShown(getApplicationContext());

						Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://market.android.com/details?id=de.renvonia.apps.gutscheinbuch"));
						startActivity(i);
					}
				}).setNegativeButton(getResources().getString(R.string.suggest_rating_button_later), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						dialog.cancel();
						// Resetting the count to 0 makes the "10 or more" check in onCreate fail
						// until the count rises again; the location flow then continues.
						mSecurityManager.setNumberOfStarts(ActivityStart.this, 0);
						showDialog(DIALOG_ALLOW_GPS);
					}
				});

				alertDialog = builder.create();
				break;
			case DIALOG_NO_POSITION_FOUND:
				builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.position_nicht_ermittelt);
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int id) {
						// A failed fix falls back to postcode entry.
						showDialog(DIALOG_ENTER_POSTCODE);
					}
				});

				alertDialog = builder.create();
				break;
		}
		return alertDialog;
	}

	/**
	 * Will skip further screens if the activity was invoked by {@link ActivityCategory} directly
	 * (using a flag attached to the calling intent). If this flag isn't present this method will
	 * invoke a new {@link ActivityCategory}.
	 */
	private void gotoCategories() {
		Intent intent = getIntent();
		// With "fac" set to true, this activity just finishes and returns to its caller. Otherwise
		// it opens ActivityCategory and finishes, so back does not return here.
		boolean callOff = intent.getBooleanExtra("fac", false);
		if (callOff) {
			finish();
		} else {
			Intent myIntent = new Intent(this, ActivityCategory.class);
			startActivity(myIntent);
			finish();
		}
	}

	/**
	 * Does the actual downloading of the vouchers/partners.
	 */
	private class DownloadDataTask extends UserTask<Void, Integer, String> {
		/**
		 * The config decides whether the loader searches by coordinates or by postcode or place
		 * name.
		 */
		private CachedVoucherPartnerItemDataLoader.DownloadDataConfig mDataConfig;

		public DownloadDataTask(CachedVoucherPartnerItemDataLoader.DownloadDataConfig dataConfig) {
			mDataConfig = dataConfig;
		}

		public String doInBackground(Void... params) {
			// An empty string signals success to onPostExecute.
			String result = "";
			Apsalar.event("xx_contentLoad");
			// The shared loader from CacheDataManager is configured with this task's location
			// before any download starts.
			CachedVoucherPartnerItemDataLoader dataLoader = CacheDataManager.getInstance().getCachedVoucherPartnerLoader();
			dataLoader.setDataConfig(mDataConfig);

			try {
				// The downloads run in this fixed order. An ApiException or JSONException stops
				// the remaining steps, and the progress already reached stays on the bar.
				dataLoader.downloadVouchers();
				publishProgress(40);
				dataLoader.downloadFactorySales();
				publishProgress(50);
				dataLoader.downloadOffers();
				publishProgress(60);
				dataLoader.downloadCategoryIcons();
				publishProgress(65);
				dataLoader.downloadMapIcons();
				publishProgress(70);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
				result = ASYNC_TASK_ERROR;
			} catch (JSONException e) {
				e.printStackTrace();
				result = ASYNC_TASK_ERROR;
			}

			return result;
		}

		public void onProgressUpdate(Integer... progress) {
			// The 30 offset lines up with the 20 set after a GPS fix, so the last step, 70, lands
			// at 100.
			mProgressBar.setProgress(30 + progress[0]);
		}

		public void onPostExecute(String result) {
			// compareTo returns 0 only for the error sentinel; the empty success string moves on
			// to the categories.
			if (result.compareTo(ASYNC_TASK_ERROR) == 0) {
				showDialog(DIALOG_ERROR);
			} else {
				gotoCategories();
			}
		}
	}

	/** Get login status in own thread */
	private class LoginTask extends AsyncTask<String, String, String> {
		@Override
		protected String doInBackground(String... params) {
			// If the request throws, the empty string is passed on to JsonParser.getLoginStatus.
			String result = "";

			String email = params[0];
			String password = params[1];
			String deviceID = params[2];

			try {
				result = NetConnector.login(email, password, deviceID);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
			}

			return result;
		}

		@Override
		protected void onPostExecute(String parsedText) {
			int loginResponse = JsonParser.getLoginStatus(parsedText);

			// Only status 0 marks the user as logged in; any other value is just logged.
			if (loginResponse == 0) {
				// There was no login error
				GutscheinbuchSecurityManager.getInstance().setLoggedIn(true);
				Logger.d("Successful login with saved credentials");
			} else {
				// There was an error with the login
				Logger.d("Login failed with saved credentials");
			}
		}
	}

	/** Send advertisement data in own thread */
	private class AdvertisementTask extends AsyncTask<String, String, Boolean> {
		@Override
		protected Boolean doInBackground(String... params) {
			// The result stays false unless addAdvertisement returns without throwing.
			Boolean result = false;

			String deviceId = params[0];
			String userAgent = params[1];

			try {
				NetConnector.addAdvertisement(deviceId, userAgent);
				result = true;
			} catch (NetConnector.ApiException e) {
				Logger.e(e.toString());
				result = false;
			}

			return result;
		}

		@Override
		public void onPostExecute(Boolean result) {
			// The first-install flag is cleared and saved only after a successful report, so a
			// failed report is attempted again on the next start.
			if (result) {
				// only report once after a successful transfer
				mSecurityManager.setFirstInstall(false);
				mSecurityManager.saveFirstInstall(getApplicationContext());
			}
		}
	}

}
