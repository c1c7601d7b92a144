/*
 * Keeps login state, remembered credentials and usage counters in one lazily created app-wide
 * instance, and moves them to and from the private SharedPreferences file "gutscheinbuch".
 * loadCredentials must run before the getters return stored values. It reads the remembered login,
 * resets the logged-in flag, increments and persists the start counter, stamps the install time on
 * first use and reads the device ID. The save and forget methods each write one group of keys back
 * with a synchronous commit. The plain setters change memory only, except setNumberOfStarts, which
 * also persists its value.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import com.apsalar.sdk.Apsalar;

import java.util.Date;

/**
 * GutscheinbuchSecurityManager.java
 * User authentication or credentials
 */

public class GutscheinbuchSecurityManager {

	/**
	 * These are preference keys in the "gutscheinbuch" file; the start counter uses the literal
	 * key "start" instead.
	 */
	public static final String PREFS_REMEMBER_LOGIN = "remlog";
	public static final String PREFS_USER_LOGIN = "logusr";
	public static final String PREFS_USER_PASSWORD = "logpwd";
	public static final String PREFS_USER_INSTALLED_IN = "loginstin";
	public static final String PREFS_WAS_RATING_SUGGESTED = "lograting";
	public static final String PREFS_REMEMBER_LOGIN_ONCE = "remlogonce";
	public static final String PREFS_FIRST_INSTALL = "logfirstinstall";

//------------------------------
	private GutscheinbuchSecurityManager() {
	}
//------------------------------ 
	public static synchronized GutscheinbuchSecurityManager getInstance(Activity act) {
		// The Apsalar session starts only when this call creates the instance and an Activity is
		// given. If getInstance() without arguments created the instance first, no session is
		// started here.
		if (mInstance == null) {
			if(act != null){
				Apsalar.startSession(act, "Gutscheinbuch", "YOUR_APSALAR_SECRET");
			}
			mInstance = new GutscheinbuchSecurityManager();
		}
		return mInstance;
	}
//------------------------------ 
	public static synchronized GutscheinbuchSecurityManager getInstance() {
		if (mInstance == null) {
			mInstance = new GutscheinbuchSecurityManager();
		}
		return mInstance;
	}
//------------------------------- 
	private static GutscheinbuchSecurityManager mInstance;
//------------------------------- 
	private boolean mLoggedIn;
	private boolean mRememberCredentials;
	/**
	 * This flag is only set through setGpsMode and is never loaded or saved, so a new instance
	 * starts with false.
	 */
	private boolean mGpsMode;
	private String mUser;
	private String mPassword;
	private String mDeviceID;
	/**
	 * The value stays 0 until loadCredentials reads or stamps it; 0 means no install time is
	 * stored yet.
	 */
	private long mInstallDateInMillisecond;
	private boolean mWasRatingDialogShown;
	private boolean mFirstInstall;
	private int mNumberOfStarts;
//-------------------------------

	/**
	 * Loads the auth data fom shared preferences.
	 * @param pContext
	 * void
	 */
	
	public void loadCredentials(Context pContext) {
		SharedPreferences preferences = pContext.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);

		setRememberCredentials(preferences.getBoolean(PREFS_REMEMBER_LOGIN, false));
		// When remembering is off, saveCredentials removes only the password key. A login name
		// stored earlier can therefore still load here while the password comes back null.
		setUser(preferences.getString(PREFS_USER_LOGIN, null));
		setPassword(preferences.getString(PREFS_USER_PASSWORD, null));
		// Loading never restores a session, so the caller has to log in again and call
		// setLoggedIn(true).
		setLoggedIn(false);
		
		// Each load counts one start: a stored 4 becomes 5 and is written back at once. A missing
		// key starts from 0, so the first load yields 1.
		mNumberOfStarts = preferences.getInt("start", 0);
		mNumberOfStarts++;
		setNumberOfStarts(pContext, mNumberOfStarts);

		// The current field value serves as the default. On a fresh instance it is 0, which
		// triggers the stamp below, so the current time is stored once and read back on later
		// loads.
		mInstallDateInMillisecond = preferences.getLong(PREFS_USER_INSTALLED_IN, mInstallDateInMillisecond);
		if (mInstallDateInMillisecond == 0) {
			SharedPreferences.Editor editor = preferences.edit();
			setInstallDateInMillisecond(new Date().getTime());
			editor.putLong(PREFS_USER_INSTALLED_IN, mInstallDateInMillisecond);
			editor.commit();
		}
		// This stays true until saveFirstInstall writes false.
		mFirstInstall = preferences.getBoolean(PREFS_FIRST_INSTALL, true);
		setWasRatingDialogShown(preferences.getBoolean(PREFS_WAS_RATING_SUGGESTED, false));
		
		TelephonyManager mTelephonyMgr = (TelephonyManager)pContext.getSystemService(Context.TELEPHONY_SERVICE);
		// The device ID is fetched from TelephonyManager on every load and is never written to the
		// preferences.
		mDeviceID = mTelephonyMgr.getDeviceId();
	}

	/**
	 * Stores the auth data into shared preferences.
	 * @param pContext
	 * void
	 */
	public void saveCredentials(Context pContext) {
		SharedPreferences preferences = pContext.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// The remember flag is written on every save, so loadCredentials sees false after a save
		// with remembering turned off.
		editor.putBoolean(PREFS_REMEMBER_LOGIN, isRememberCredentials());
		if (isRememberCredentials()) {
			editor.putString(PREFS_USER_LOGIN, getUser());
			editor.putString(PREFS_USER_PASSWORD, getPassword());
		} else {
			editor.remove(PREFS_USER_PASSWORD);
		}
		editor.commit();
	}
	
	/**
	 * Stores whether the rating dialog was shown into shared preferences.
	 * @param pContext
	 * void
	 */
	public void saveRatingDialogShown(Context pContext) {
		SharedPreferences preferences = pContext.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// This writes the in-memory flag, so setWasRatingDialogShown(true) must be called first
		// for the next load to see the dialog as shown.
		editor.putBoolean(PREFS_WAS_RATING_SUGGESTED, isWasRatingDialogShown());
		editor.commit();
	}
	
	/**
	 * Stores the first install flag into shared preferences.
	 * @param pContext
	 * void
	 */
	public void saveFirstInstall(Context pContext) {
		SharedPreferences preferences = pContext.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		// Call setFirstInstall(false) before this for later loads to report false; until the key
		// exists, loads default to true.
		editor.putBoolean(PREFS_FIRST_INSTALL, isFirstInstall());
		editor.commit();
	}
//-------------------------------
	/**
	 * Removes the auth data from shared preferences.
	 * @param pContext
	 * void
	 */
	public void forgetCredentials(Context pContext) {
		// Only the login keys and the in-memory login state are cleared. The install time, start
		// count, rating flag and first-install flag remain.
		mUser = null;
		mPassword = null;
		mLoggedIn = false;
		SharedPreferences preferences = pContext.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.remove(PREFS_REMEMBER_LOGIN);
		editor.remove(PREFS_USER_LOGIN);
		editor.remove(PREFS_USER_PASSWORD);
		editor.commit();
	}
//-------------------------------
	public boolean getGpsMode() {
		return mGpsMode;
	}
//-------------------------------
	public void setGpsMode(boolean pGpsMode) {
		mGpsMode = pGpsMode;
	}
//-------------------------------
	public boolean isLoggedIn() {
		return mLoggedIn;
	}
//-------------------------------
	public String getUser() {
		return mUser;
	}
//-------------------------------
	public String getPassword() {
		return mPassword;
	}
//-------------------------------
	public boolean isRememberCredentials() {
		return mRememberCredentials;
	}
//-------------------------------
	public void setUser(String pUser) {
		mUser = pUser;
	}
//-------------------------------
	public void setPassword(String pPassword) {
		mPassword = pPassword;
	}
//-------------------------------
	public void setLoggedIn(boolean pLoggedIn) {
		mLoggedIn = pLoggedIn;
	}
//-------------------------------
	public void setRememberCredentials(boolean pRememberCredentials) {
		mRememberCredentials = pRememberCredentials;
	}
//-------------------------------
	public String getDeviceID() {
		return mDeviceID;
	}
//-------------------------------
	public long getInstallDateInMillisecond() {
		return mInstallDateInMillisecond;
	}
//-------------------------------
	public void setInstallDateInMillisecond(long mInstallDateInMillisecond) {
		this.mInstallDateInMillisecond = mInstallDateInMillisecond;
	}
//-------------------------------
	public boolean isWasRatingDialogShown() {
		return mWasRatingDialogShown;
	}
//-------------------------------
	public void setWasRatingDialogShown(boolean mWasRatingDialogShown) {
		this.mWasRatingDialogShown = mWasRatingDialogShown;
	}
//-------------------------------
	public boolean isFirstInstall() {
		return mFirstInstall;
	}
//-------------------------------
	public int getNumberOfStarts() {
		Logger.d("NumberofStarts: "+mNumberOfStarts);
		return mNumberOfStarts;
	}
//-------------------------------
	public void setNumberOfStarts(Context context, int starts) {
		// Unlike the other setters, this writes to the "start" key at once, which is how
		// loadCredentials persists the incremented count.
		mNumberOfStarts = starts;
		SharedPreferences preferences = context.getSharedPreferences("gutscheinbuch", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt("start", mNumberOfStarts);
		editor.commit();
	}
//-------------------------------
	public void setFirstInstall(boolean mFirstInstall) {
		this.mFirstInstall = mFirstInstall;
	}
//-------------------------------
}
