/*
 * A thin static wrapper over android.util.Log; String.valueOf turns a null message into the text
 * "null", so Log never receives null.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.util.Log;

import de.renvonia.apps.gutscheinbuch.BuildConfig;

/**
 * The app's log: everything under one tag. Debug lines are written only in debug builds.
 */
public final class Logger {

	/**
	 * The tests filter ShadowLog by this literal tag, so renaming it breaks their waits.
	 */
	private static final String TAG = "Gutscheinbuch";

	private Logger() {
	}

	public static void d(String message) {
		if (BuildConfig.DEBUG) {
			Log.d(TAG, String.valueOf(message));
		}
	}

	public static void e(String message) {
		Log.e(TAG, String.valueOf(message));
	}
}
