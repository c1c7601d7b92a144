/*
 * Global mutable settings held in public static fields with no locking; the tests overwrite
 * SERVER_URL to redirect every request and reset MY_LOCATION to null.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.location.Location;

/**
 * Settings shared by the whole app.
 */
public final class GutscheinbuchSettings {

	/** The address of the voucher server; every API call is sent to SERVER_URL + its name. */
	public static String SERVER_URL = "http://127.0.0.1:8080/";

	/** The last position found; distances are measured from it. */
	public static Location MY_LOCATION;

	private GutscheinbuchSettings() {
	}
}
