/*
 * Finds the device position once by listening to the network and GPS location providers at the
 * same time, then reports the result through a GpsInterface callback. startGPS creates a Handler
 * on the calling thread and then starts a thread that registers one MyLocationListener per
 * provider, with callbacks delivered on the main looper. The listeners never call the caller
 * directly. They post messages to that Handler, which either reports the stored
 * mLatitude/mLongitude or, once both providers have reported themselves disabled, reports an
 * error. The Handler calls killGPS to unregister both listeners before it fires either callback.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.content.Context;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

/**
 * GpsUtils.java
 * 
 * Looks up the current position using the network and the gps provider and
 * reports the first result (or an error if both providers are disabled).
 */
public class GpsUtils {

	/**
	 * These are Bundle keys that mark a handler message as a provider-disabled error; a message
	 * with neither key counts as a found location.
	 */
	private static final String HANDLER_ERROR_NET_ID = "hen";
	private static final String HANDLER_ERROR_GPS = "heg";

	private Context mContext;
	private GpsInterface mGpsInterface;

	private LocationListener mlocListenerNetId;
	private LocationListener mlocListenerGPS;

	private LocationManager mlocManager;

	/**
	 * These hold the last fix. onLocationChanged writes them, and the Handler reads them when it
	 * handles the empty message that follows.
	 */
	private double mLatitude;
	private double mLongitude;

	private Handler mGPSHandler;
	private Thread mGPSThread;

//------------------------------
//		MyLocationListener
	public class MyLocationListener implements LocationListener {

		@Override
		public void onLocationChanged(Location loc) {

			mLatitude = loc.getLatitude();
			mLongitude = loc.getLongitude();

			// The full Location is also published to the shared GutscheinbuchSettings.MY_LOCATION
			// field for other code to read.
			GutscheinbuchSettings.MY_LOCATION = loc;

			mlocManager.removeUpdates(mlocListenerNetId);
			// An empty message carries no error key, so the Handler takes its found-location
			// branch.
			mGPSHandler.sendEmptyMessage(0);
		}

		@Override
		public void onProviderDisabled(String provider) {

			// Each disabled provider posts a message carrying only its own key, so the Handler
			// stops just that provider and marks it finished.
			if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
				Bundle b = new Bundle();
				b.putBoolean(HANDLER_ERROR_NET_ID, true);
				Message m = Message.obtain();
				m.setData(b);
				mGPSHandler.sendMessage(m);
			}

			if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
				Bundle b = new Bundle();
				b.putBoolean(HANDLER_ERROR_GPS, true);
				Message m = Message.obtain();
				m.setData(b);
				mGPSHandler.sendMessage(m);
			}
			
			
		}

		@Override
		public void onProviderEnabled(String provider) {
		}

		@Override
		public void onStatusChanged(String provider, int status, Bundle extras) {
		}
	}

//---------------------------------------------------------
	// Interface
	public interface GpsInterface {
		public void onLocationIsFound(double latitude, double longitude);
		public void onLocationError();
	}

//---------------------------------------------------------
	public GpsUtils(Context context, GpsInterface gpsInterface) {
		mGpsInterface = gpsInterface;
		mContext = context;
	}
//---------------------------------------------------------
	public void startGPS() {
		// The no-argument Handler binds to the calling thread's Looper, so startGPS must run on a
		// thread that has one. The two flags live in this Handler and start true on each startGPS
		// call.
		mGPSHandler = new Handler() {
			boolean findLocationByNetIdIsRunning = true;
			boolean findLocationByGpsIsRunning = true;

			@Override
			public void handleMessage(Message msg) {
				if (msg.getData().containsKey(HANDLER_ERROR_NET_ID)) {
					Logger.d("GPS - HANDLER_ERROR_NET_ID");
					if (mlocManager != null) {
						mlocManager.removeUpdates(mlocListenerNetId);
						findLocationByNetIdIsRunning = false;
					}
				} else if (msg.getData().containsKey(HANDLER_ERROR_GPS)) {
					Logger.d("GPS - HANDLER_ERROR_GPS");
					if (mlocManager != null) {
						mlocManager.removeUpdates(mlocListenerGPS);
						findLocationByGpsIsRunning = false;
					}
				} else {
					Logger.d("-------  GPS KOORDINATEN    Long: " + mLongitude + "    Lat: " + mLatitude);
					killGPS();
					mGpsInterface.onLocationIsFound(mLatitude, mLongitude);
				}
				// This check runs after every message. The error callback fires only when both
				// flags are false, for example after the network provider and then the GPS
				// provider have both reported disabled.
				if (!findLocationByGpsIsRunning && !findLocationByNetIdIsRunning) {
					Logger.d("GPS - mGPSThreadInterrupted");
					killGPS();
					mGpsInterface.onLocationError();
				}
			}
		};

		mGPSThread = new Thread() {
			public void run() {
				mlocManager = (LocationManager) mContext.getSystemService(Context.LOCATION_SERVICE);
				mlocListenerNetId = new MyLocationListener();
				mlocListenerGPS = new MyLocationListener();
				// Listen to both providers, the first result wins
				mlocManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 10000, 300, mlocListenerNetId, Looper.getMainLooper());
				mlocManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 10000, 300, mlocListenerGPS, Looper.getMainLooper());
			}
		};
		mGPSThread.start();
	}

//---------------------------------------------------------
	public void killGPS() {
		Logger.d("------- killGPS()");
		if (mGPSThread != null) {
			Logger.d("-------  mGPSThread.interrupt()");
			mGPSThread.interrupt();
			// The thread registers the listeners; once it is done, they are removed below.
			try {
				mGPSThread.join();
			} catch (InterruptedException e) {
			}
			// Clearing the reference makes a later killGPS call skip the interrupt and join.
			mGPSThread = null;
		}

		// mlocManager stays null until the thread has run, and it is never cleared, so repeated
		// calls just remove the listeners again.
		if (mlocManager != null) {
			mlocManager.removeUpdates(mlocListenerNetId);
			mlocManager.removeUpdates(mlocListenerGPS);

		}
	}
}
