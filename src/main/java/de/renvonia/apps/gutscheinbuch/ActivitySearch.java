/*
 * Runs a voucher search screen: it collects the zip code, free-text query, perimeter, category and
 * the online-only and free-only flags into a SearchConfig, then runs DownloadDataTask, which hands
 * the config to the cached partner search and opens the partner list on success. When no zip is
 * entered and online-only is off, it first asks for the device position: startGPS registers a
 * listener on the network provider, and if that provider is disabled the handler moves the
 * listener to GPS. The listener reports back through mGPSHandler, which adds the coordinates when
 * a fix arrives and then calls continueSearch. search() must run first, since it creates the
 * mSearchConfig that continueSearch and the handler fill in.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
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

import com.apsalar.sdk.Apsalar;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.cache.CachedVoucherPartnerItemDataSearch;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

/**
 * Diese Activity erlaubt die Suche nach Gutscheinen, sie stellt
 * die entsprechenden GUI-Komponenten bereit.
 */
public class ActivitySearch extends Activity {
	
	/**
	 * Ids for the managed dialogs built in onCreateDialog. The two strings are Bundle keys that
	 * MyLocationListener puts into handler messages to say which provider was disabled.
	 */
	private static final int DIALOG_ERROR = 0;
	private static final int DIALOG_NO_RESULTS = 1;
	private static final int DIALOG_ACQUIRING_POSITION = 3;
	private static final String HANDLER_ERROR_NET_ID = "hen";
	private static final String HANDLER_ERROR_GPS = "heg";
	
	/**
	 * Set in search() and by each registration, and read by killGPS and the handler to remove the
	 * listener again.
	 */
	private LocationManager mlocManager;
	/**
	 * Holds the listener registered most recently; the handler replaces it when it switches from
	 * the network provider to GPS.
	 */
	private LocationListener mlocListener;
	private Handler mGPSHandler;
	private Thread mGPSThread;
	/**
	 * Written by onLocationChanged and read by the handler when the fix message arrives.
	 */
	private double mLatitude;
	private double mLongitude;
	
	
	
	private EditText mEditTextPlz;
	private EditText mEditTextQuery;
	private Spinner mSpinnerPerimeter;
	private ArrayAdapter<?> mArrayAdapterSpinnerPerimeter;
	private Button mButtonSearch;
	private Spinner mSpinnerCategory;
	private ArrayAdapter<?> mArrayAdapterSpinnerCategory;
	private CheckBox mCheckBoxOnlyOnline;
	private CheckBox mCheckBoxOnlyFreebies;
	private TextView mTextViewPerimeter;
	
	private ProgressDialog mProgressDialog;
	/**
	 * Kept so onDestroy can cancel a search that is still running.
	 */
	private UserTask<Void, Integer, String> mDownloadDataTask;
	/**
	 * A new object for each search() call, completed by continueSearch and, when a fix arrives, by
	 * the handler.
	 */
	private CachedVoucherPartnerItemDataSearch.SearchConfig mSearchConfig; 
	
	/**
	 * Results of DownloadDataTask.doInBackground; any other value, the empty string, means
	 * success.
	 */
	private static final String ASYNC_TASK_ERROR = "error";
	private static final String ASYNC_TASK_NETWORK_ERROR = "networkError";
	
	/**
	 * Values for setMode.
	 */
	private static final int MODE_SEARCH_ALL = 0;
	private static final int MODE_SEARCH_ONLY_ONLINE = 1;
	
	@Override
	public void onCreate(final Bundle pSavedInstanceState) {
		super.onCreate(pSavedInstanceState);
		
		// Window features must be requested before setContentView adds content, so this call has
		// to come first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		
	    setContentView(R.layout.activity_search);
	    // Needs the views from the layout set just above.
	    setupWidgets();
	}
	
	/**
	 * Initialisiert die GUI-Komponenten
	 */
	private void setupWidgets() {
		 mCheckBoxOnlyOnline = (CheckBox) this.findViewById(R.id.CheckBoxSearchOnlyOnline);
		 mCheckBoxOnlyFreebies = (CheckBox) this.findViewById(R.id.CheckBoxSearchOnlyFreebies);
		 mEditTextPlz = (EditText) this.findViewById(R.id.EditTextSearchPlz);
		 mEditTextQuery = (EditText) this.findViewById(R.id.EditTextSearchQuery);
		 mButtonSearch = (Button) this.findViewById(R.id.ButtonSerach);
		 mSpinnerPerimeter = (Spinner) this.findViewById(R.id.SpinnerSearchPerimeter);
		 mSpinnerCategory = (Spinner) this.findViewById(R.id.SpinnerSearchCategory);
		 mTextViewPerimeter = (TextView) this.findViewById(R.id.TextViewSearchPerimeter);
		 
		 // The display entries are matched by position to search_perimeter_server_values in
		 // continueSearch. For example, picking entry 2 sends element 2 of that array, so both
		 // arrays need the same length and order.
		 mArrayAdapterSpinnerPerimeter = ArrayAdapter.createFromResource(
		            this, R.array.search_perimeter, android.R.layout.simple_spinner_item);
		 mArrayAdapterSpinnerPerimeter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 mSpinnerPerimeter.setAdapter(mArrayAdapterSpinnerPerimeter);
		 
		 // Parallel to search_categories_server_values in the same way as the perimeter arrays.
		 mArrayAdapterSpinnerCategory = ArrayAdapter.createFromResource(
		            this, R.array.search_categories, android.R.layout.simple_spinner_item);
		 mArrayAdapterSpinnerCategory.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		 mSpinnerCategory.setAdapter(mArrayAdapterSpinnerCategory);
		 
		 
		 mButtonSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View pV) {
				Logger.d("OnClickListener(): ButtonSearch " + mEditTextQuery.getText().toString());
				search();
			}
		});
		 
		mCheckBoxOnlyOnline.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View pV) {
				Logger.d("OnClickListener(): mCheckBoxSearchOnlyOnline");
				if (mCheckBoxOnlyOnline.isChecked()) {
					setMode(MODE_SEARCH_ONLY_ONLINE);
				} else {
					setMode(MODE_SEARCH_ALL);
				}
			}
		});
		
		// Only logs; continueSearch reads the box's state when a search starts.
		mCheckBoxOnlyFreebies.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View pV) {
				Logger.d("OnClickListener(): mCheckBoxSearchOnlyFreebies");
			}
		});
		
		
		// Only the presence of the "online" key is checked, so the screen opens in online-only
		// mode whatever its value is.
		Bundle b = getIntent().getExtras();
		if (b != null) {
			if (b.containsKey("online")) {
				mCheckBoxOnlyOnline.setChecked(true);
				setMode(MODE_SEARCH_ONLY_ONLINE);
			}
		}
	}
	
	/**
	 * Konfiguriert die GUI-Komponenten (hide/show)
	 * @param pMode - (siehe Default-Config in den 'final'-Variablen)
	 */
	private void setMode(final int pMode) {
		
		// Online-only hides the zip field, the perimeter spinner and its label; GONE also takes
		// them out of the layout. Any other mode value changes nothing.
		switch (pMode) {
		case MODE_SEARCH_ALL:  {
			mEditTextPlz.setVisibility(View.VISIBLE);
			mSpinnerPerimeter.setVisibility(View.VISIBLE);
			mTextViewPerimeter.setVisibility(View.VISIBLE);
			break;
			}
		case MODE_SEARCH_ONLY_ONLINE: {
			mEditTextPlz.setVisibility(View.GONE);
			mSpinnerPerimeter.setVisibility(View.GONE);
			mTextViewPerimeter.setVisibility(View.GONE);
			break;
			}
		default:  				{ break; }
		}
	}
	
	/**
	 * Kostruiert zuerst hier <code>SerachConfig</code> abhaengig
	 * vom Modi und von den Eingaben des Benutzers
	 */
	private void search() {
		Apsalar.event("xx_searchSubmit");
		// The zip field is read below even while it is hidden, so text typed before switching to
		// online-only still goes into the config.
		mSearchConfig = new CachedVoucherPartnerItemDataSearch.SearchConfig();
		
		/*
		 * PLZ
		 */
		final String plz = mEditTextPlz.getText().toString();
		// Picks the location path. With a zip it searches at once. Without a zip and with
		// online-only off, it waits for a position if either provider is enabled, and otherwise
		// searches without coordinates. With online-only on it searches at once.
		if (plz.length() != 0) {
			mSearchConfig.zipCode = plz;
			continueSearch();
		} else if (!mCheckBoxOnlyOnline.isChecked()) {
			/*
			 * Wenn nicht ONLINE         ud keine PLZ gemacht wurde
			 */
			mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
			if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER) || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
				// Asynchronous; continueSearch is called later from mGPSHandler, not here.
				startGPS();
			} else {
				continueSearch();
			}
		} else {
			continueSearch();
		}
	}
	
	/**
	 * Vervollstaendigt die Suchkonfiguration und startet den Download der Suchergebnisse
	 */
	private void continueSearch() {
		// Indeterminate dialog with an empty title. It is kept in a field so onPostExecute and
		// onDestroy can dismiss it.
		mProgressDialog = ProgressDialog.show(this, "", "Lade Daten. Bitte warten...", true);
		final String[] distance_for_server = getResources().getStringArray(R.array.search_perimeter_server_values);
		final String[] category_for_server = getResources().getStringArray(R.array.search_categories_server_values);
		
		// Uses the spinner's position as the index into the server-value array; the perimeter is
		// read even in online-only mode, where its spinner is hidden.
		mSearchConfig.category = category_for_server[mSpinnerCategory.getSelectedItemPosition()];
		mSearchConfig.distance = distance_for_server[mSpinnerPerimeter.getSelectedItemPosition()];
		if (mCheckBoxOnlyOnline.isChecked()) {
			mSearchConfig.showOnline = "1";
		} else {
			mSearchConfig.showOnline = "0";
		}
		if (mCheckBoxOnlyFreebies.isChecked()) {
			mSearchConfig.showGratis = "1";
		} else {
			mSearchConfig.showGratis = "0";
		}
		
		/*
		 * Query
		 */
		final String query = mEditTextQuery.getText().toString(); 
		// An empty query leaves mSearchConfig.query at whatever SearchConfig starts with.
		if (query.length() != 0) {
			mSearchConfig.query = query;
		}
		
		// User and device id come from the security manager singleton at the moment the search is
		// started.
		final GutscheinbuchSecurityManager gsm = GutscheinbuchSecurityManager.getInstance();
		mSearchConfig.user = gsm.getUser();
		mSearchConfig.deviceID = gsm.getDeviceID();
		
		// The config is passed to the task's constructor, so the task keeps this object.
		mDownloadDataTask = new DownloadDataTask(mSearchConfig).execute();
	}

	@Override
	protected void onDestroy() {
		// A search under way ends with the screen: no more position updates, no result for it,
		// no dialog left on its window.
		killGPS();
		// Null until a search has reached continueSearch.
		if (mDownloadDataTask != null) {
			mDownloadDataTask.cancel(true);
		}
		if (mProgressDialog != null) {
			mProgressDialog.dismiss();
		}
		super.onDestroy();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.menu_search, menu);
		return true;
	}
	
	
	@Override
	public boolean onOptionsItemSelected(MenuItem pMenuItem) {
		boolean ret = true;
		// Unknown ids return false so the framework can handle them.
		switch (pMenuItem.getItemId()) {
			case R.id.menuItemSearchMap		:  { gotoMaps(); Logger.d("onOptionsItemSelected pos: menuItemSearchMap"); break;  }
			case R.id.menuItemSearchProfile	:  { gotoProfile(); Logger.d("onOptionsItemSelected pos: menuItemSearchProfile"); break; }  
			// The favorites item opens the leaflet screen.
			case R.id.menuItemSearchFavorites: { Logger.d("onOptionsItemSelected pos: menuItemSearchFavorites"); gotoLeaflet();	break; }
			case R.id.menuItemSearchMore	:  { gotoMoreAbout(); Logger.d("onOptionsItemSelected pos: menuItemSearchMore"); break;   }
			default: ret = false; break;
		}
		return ret;
	}
	
	private void gotoMaps() {
		final Intent i = new Intent(this, ActivityMap.class);
		startActivity(i);
	}
	
	/**
	 * Called by DownloadDataTask on success. It starts the partner list with the boolean extra
	 * searchRes set to true.
	 */
	public void gotoVoucherPartners() {
		final Intent i = new Intent(this, ActivityVoucherPartners.class);
		i.putExtra("searchRes", true);
		startActivity(i);
	}
	
	private void gotoLeaflet() {
		final Intent i = new Intent(this, ActivityLeaflet.class);
		startActivity(i);
	}
	
	
	private void gotoProfile() {
		final Intent i = new Intent(this, ActivityProfile.class);
		// Hands the intent to LoginHelper and calls checkLogin instead of starting the profile
		// screen directly.
		final LoginHelper lh = new LoginHelper(this, i, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		lh.checkLogin();
	}
	
	private void gotoMoreAbout() {
		final Intent i = new Intent(this, ActivityMoreAbout.class);
		startActivity(i);
	}
	
	@Override
	protected Dialog onCreateDialog(final int id) {
		Dialog dialog = null;
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		
		// An id without a case returns null.
		switch(id) {
		
			case DIALOG_ERROR: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string.fehler_beim_herunterladen);
				// Cannot be dismissed with the back key; OK closes the whole search screen.
				builder.setCancelable(false)
	                .setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface pDialog, final int pId) {
				                ActivitySearch.this.finish();
				           }
				       });
				dialog = builder.create();
				break;
			}
			case DIALOG_NO_RESULTS: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string.keine_gutscheine_gefunden);
				builder.setTitle(R.string.es_tut_uns_leid);
				builder.setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					
					public void onClick(final DialogInterface pDialog, final int pID) {
						// Only closes the dialog, so the form stays open for another try.
						pDialog.dismiss();				
					}
				});
				dialog = builder.create();
				break;
			}
			
			case DIALOG_ACQUIRING_POSITION: {
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				
				builder.setMessage(R.string.position_wird_ermittelt);
				// Cancel stops the position request through killGPS, and continueSearch is not
				// called, so no search runs.
				builder.setCancelable(false)
	                .setPositiveButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
				           public void onClick(final DialogInterface pDialog, final int pId) {
				        	   killGPS();
				           }
				       });
				
				dialog = builder.create();
				break;
			} 
		}
		
		return dialog;
	}
	
	/**
	 * Startet die Positionsermittlung zuerst ueber den NETZWERK-Provider; ist dieser
	 * deaktiviert, wird auf den GPS-Dienst gewechselt.
	 * Attribut <code>mlocListener</code> enthaelt immer den nun aktuell gueltigen 
	 * <code>LocationListener</code>.
	 */
	private void startGPS() {
		// Created on the thread that calls startGPS, so handleMessage runs there. Messages
		// carrying HANDLER_ERROR_NET_ID move the listener from the network provider to GPS.
		// Messages carrying HANDLER_ERROR_GPS search without coordinates. Any other message is the
		// empty one sent on a fix.
		mGPSHandler = new Handler() {
			@Override
			public void handleMessage(final Message msg) {
				
				
				if (msg.getData().containsKey(HANDLER_ERROR_NET_ID)) {
					
					// removeDialog is used rather than dismissDialog, so showDialog builds a new
					// dialog for the next search.
					removeDialog(DIALOG_ACQUIRING_POSITION);
					
					if (mGPSThread != null) {
						Logger.d("-------  mGPSThread.interrupt()");
						mGPSThread.interrupt();
					}
					if (mlocManager != null) {
						// Drops the network listener before a new one replaces it in mlocListener.
						mlocManager.removeUpdates(mlocListener);
					}
					
					mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
					mlocListener = new MyLocationListener();
					// Minimum time 0 and distance 0 ask for updates as often as the provider gives
					// them; the main looper makes the callbacks run on the main thread.
					mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
				} else if (msg.getData().containsKey(HANDLER_ERROR_GPS)) {
					removeDialog(DIALOG_ACQUIRING_POSITION);
					killGPS();
					continueSearch();
				}else {
					Logger.d("-------  GPS KOORDINATEN    Long: " + mLongitude + "    Lat: " + mLatitude);
					removeDialog(DIALOG_ACQUIRING_POSITION);
					
					// The coordinates go into the config as strings, so a latitude of 52.5 becomes
					// "52.5".
					mSearchConfig.latitude = Double.toString(mLatitude);
					mSearchConfig.longitude = Double.toString(mLongitude);
					continueSearch();
				}
			}
		};
		
		// Only registers the network listener. Because the main looper is given, the callbacks do
		// not depend on this thread, which ends right after registering.
		mGPSThread = new Thread() {
			@Override
			public void run() {
				Logger.d("mGPSThread run()");
				mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
			    mlocListener = new MyLocationListener();
			    mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, mlocListener, Looper.getMainLooper());
			}
		};
		
		// The dialog is shown before the thread starts, so it is already up when a callback
		// removes it.
		showDialog(DIALOG_ACQUIRING_POSITION);
		mGPSThread.start();
	}
	
	private void killGPS() {
		if (mGPSThread != null) {
			Logger.d("-------  mGPSThread.interrupt()");
			mGPSThread.interrupt();
			// The thread registers the listener; once it is done, it is removed below.
			try {
				// Waits until the thread has registered its listener, so the removeUpdates below
				// covers it. An interruption during the wait is ignored.
				mGPSThread.join();
			} catch (InterruptedException e) {
			}
		}
		if (mlocManager != null) {
			mlocManager.removeUpdates(mlocListener);
		}
	}

	
	private class DownloadDataTask extends UserTask<Void, Integer, String> {
		
		/**
		 * The config given at construction; it is the same object as mSearchConfig.
		 */
		private CachedVoucherPartnerItemDataSearch.SearchConfig mConfig;
		
		public DownloadDataTask(final CachedVoucherPartnerItemDataSearch.SearchConfig pConfig) {
			mConfig = pConfig;
		}
		
		@Override
		public String doInBackground(Void... pParameter) {
			// An empty string means success. A failed request becomes ASYNC_TASK_NETWORK_ERROR,
			// which onPostExecute shows as the error dialog; any other exception from the search
			// becomes ASYNC_TASK_ERROR, shown as the "no vouchers found" dialog.
			String ret = "";
			try {
				CachedVoucherPartnerItemDataSearch cvpids = CacheDataManager.getInstance().getCachedVoucherPartnerSearch();
				cvpids.search(mConfig);
			} catch (NetConnector.ApiException e) {
				e.printStackTrace();
				ret = ASYNC_TASK_NETWORK_ERROR;
			} catch (Exception e) {
				e.printStackTrace();
				ret = ASYNC_TASK_ERROR;
			}
			
			return ret;
		}
		
		@Override
		public void onPostExecute(String pResult) {
			// Runs for every result, so the progress dialog from continueSearch is closed before
			// any following dialog or screen.
			mProgressDialog.dismiss();
			Logger.d("onPostExecute result:" + pResult);
			// compareTo equal to 0 is string equality here; the empty success string falls through
			// to the last branch.
			if (pResult.compareTo(ASYNC_TASK_NETWORK_ERROR) == 0) {
				showDialog(DIALOG_ERROR);
			} else if (pResult.compareTo(ASYNC_TASK_ERROR) == 0) {
				Logger.d("onPostExecute result (result.compareTo(ASYNC_TASK_ERROR) == 0)");
				showDialog(DIALOG_NO_RESULTS);
			} else {
				gotoVoucherPartners();
			}
		}
	}

	public class MyLocationListener implements LocationListener {
		@Override
		public void onLocationChanged(Location loc) {
			// Stores the fix for the handler, which reads these fields when the empty message
			// arrives.
			mLatitude=loc.getLatitude();  
			mLongitude=loc.getLongitude();  
			
			// Also publishes the location through the static GutscheinbuchSettings.MY_LOCATION
			// field.
			GutscheinbuchSettings.MY_LOCATION = loc;
			
			// Removing the listener after the first fix means only one position is used for each
			// search.
			mlocManager.removeUpdates(mlocListener);
			
			// An empty message with no Bundle keys, which the handler's last branch treats as a
			// fix.
			mGPSHandler.sendEmptyMessage(0);
		}
		public void onProviderDisabled(String provider){
			// Only the network and GPS providers send a message; a disabled provider of another
			// name is ignored.
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				Bundle b = new Bundle();
				b.putBoolean(HANDLER_ERROR_NET_ID, true);
				final Message m = Message.obtain();
				m.setData(b);
				mGPSHandler.sendMessage(m);
			} 
			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
				Bundle b = new Bundle();
				b.putBoolean(HANDLER_ERROR_GPS, true);
				final Message m = Message.obtain();
				m.setData(b);
				mGPSHandler.sendMessage(m);
			} 
		}    
		/**
		 * Enabling a provider or a status change triggers nothing.
		 */
		public void onProviderEnabled(String provider){}
		public void onStatusChanged(String provider, int status, Bundle extras){}
	}
	

}
