/*
 * Each public method names one server operation and lists its form fields as alternating
 * name/value strings. call drops null values, URL-encodes the rest and posts them, and fetch does
 * the HTTP exchange and returns the raw bytes, which the callers decode as UTF-8. getContent and
 * saveRemoteImageToDisk reuse fetch for absolute URLs without a form, so they send GETs. No state
 * is kept between calls apart from the SERVER_URL setting that is read on each one.
 */
package de.renvonia.apps.gutscheinbuch.util.net;

import android.os.Environment;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;
import de.renvonia.apps.gutscheinbuch.util.Logger;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

/**
 * The client of the voucher server. Every call is a form POST to GutscheinbuchSettings.SERVER_URL
 * plus the call's name, and returns the server's JSON answer. Any failure becomes an
 * ApiException.
 */
public final class NetConnector {

	/**
	 * Used for both the connect timeout and the read timeout, each on its own, so a stalled
	 * request gives up after 15000 ms at the connect step or at any single read.
	 */
	private static final int TIMEOUT_MS = 15000;

	/**
	 * Thrown by every public method except saveRemoteImageToDisk, which lets its IOException
	 * through; the IOException that caused it is kept as the cause.
	 */
	public static class ApiException extends Exception {

		public ApiException(String message) {
			super(message);
		}

		public ApiException(String message, Throwable cause) {
			super(message, cause);
		}
	}

	private NetConnector() {
	}

	public static String login(String email, String password, String deviceID) throws ApiException {
		return call("login", "email", email, "password", password, "deviceID", deviceID);
	}

	public static int requestPassword(String email, String deviceID) throws ApiException {
		String body = call("requestPassword", "email", email, "deviceID", deviceID);
		// The reply is read as a registration status first; only when that status equals 9999 is
		// the login status parsed from the same body and returned instead.
		int status = JsonParser.getRegistrationStatus(body);
		return status == 9999 ? JsonParser.getLoginStatus(body) : status;
	}

	public static String register(String firstName, String lastName, String salutation, String email, String newsletter,
			String deviceId, boolean addInitialBalance) throws ApiException {
		// The boolean is sent as the text "true" or "false"; as with every method here, a null
		// string argument is left out of the form rather than sent empty.
		return call("register", "firstName", firstName, "lastName", lastName, "salutation", salutation, "email", email,
				"newsletter", newsletter, "deviceId", deviceId, "addInitialBalance", String.valueOf(addInitialBalance));
	}

	public static String logout(String email, String deviceID) throws ApiException {
		return call("logout", "email", email, "deviceID", deviceID);
	}

	public static String newsletter(String email, String deviceID, String newsletterGSB) throws ApiException {
		return call("newsletter", "email", email, "deviceID", deviceID, "newsletterGSB", newsletterGSB);
	}

	public static String updateProfile(String email, String password, String firstName, String lastName, String street,
			String birthDate, String city, String zip, String country, String salutation, String newsletterGSB,
			String updatePassword, String deviceID) throws ApiException {
		return call("updateProfile", "email", email, "password", password, "firstName", firstName, "lastName", lastName,
				"street", street, "birthDate", birthDate, "city", city, "zip", zip, "country", country, "salutation",
				salutation, "newsletterGSB", newsletterGSB, "updatePassword", updatePassword, "deviceID", deviceID);
	}

	public static String checkSerialNumber(String user, String serialNumber, String deviceID) throws ApiException {
		return call("checkSerialNumber", "user", user, "serialNumber", serialNumber, "deviceID", deviceID);
	}

	public static String getBooksAndWhere(String user, String deviceID) throws ApiException {
		return call("getBooksAndWhere", "user", user, "deviceID", deviceID);
	}

	public static String registerSerialNumber(String user, String serialNumber, String deviceID, String bookEditionID,
			String whereFrom) throws ApiException {
		return call("registerSerialNumber", "user", user, "serialNumber", serialNumber, "deviceID", deviceID,
				"bookEditionID", bookEditionID, "whereFrom", whereFrom);
	}

	public static String getDataFromPostcode(String postcode, String user, String deviceID, String showFactorySale,
			String showOffer) throws ApiException {
		return call("getDataFromPostcode", "postcode", postcode, "user", user, "deviceID", deviceID, "showFactorySale",
				showFactorySale, "showOffer", showOffer);
	}

	public static String getDataFromGps(String longitude, String latitude, String user, String deviceID,
			String showFactorySale, String showOffer) throws ApiException {
		return call("getDataFromGps", "longitude", longitude, "latitude", latitude, "user", user, "deviceID", deviceID,
				"showFactorySale", showFactorySale, "showOffer", showOffer);
	}

	public static String getFactorySalesFromPostcode(String postcode, String user, String deviceID) throws ApiException {
		return call("getFactorySalesFromPostcode", "postcode", postcode, "user", user, "deviceID", deviceID);
	}

	public static String getFactorySalesFromGPS(String longitude, String latitude, String user, String deviceID)
			throws ApiException {
		return call("getFactorySalesFromGPS", "longitude", longitude, "latitude", latitude, "user", user, "deviceID",
				deviceID);
	}

	public static String getOffersFromPostcode(String postcode, String user, String deviceID) throws ApiException {
		return call("getOffersFromPostcode", "postcode", postcode, "user", user, "deviceID", deviceID);
	}

	public static String getOffersFromGPS(String longitude, String latitude, String user, String deviceID)
			throws ApiException {
		return call("getOffersFromGPS", "longitude", longitude, "latitude", latitude, "user", user, "deviceID", deviceID);
	}

	public static String search(String user, String deviceID, String location, String longitude, String latitude,
			String query, String distance, String category, String zipCode, String showOnline, String showGratis)
			throws ApiException {
		return call("search", "user", user, "deviceID", deviceID, "location", location, "longitude", longitude,
				"latitude", latitude, "query", query, "distance", distance, "category", category, "zipCode", zipCode,
				"showOnline", showOnline, "showGratis", showGratis);
	}

	public static String addToLeaflet(String user, String deviceID, int couponID, int subsidiaryID) throws ApiException {
		// The coupon ID is always sent. The branch goes through subsidiary, so Integer.MIN_VALUE
		// is posted as an empty value and is not left out.
		return call("addToLeaflet", "user", user, "deviceID", deviceID, "couponID", String.valueOf(couponID),
				"subsidiaryID", subsidiary(subsidiaryID));
	}

	public static String removeFromLeaflet(String user, String deviceID, int couponID, int subsidiaryID)
			throws ApiException {
		return call("removeFromLeaflet", "user", user, "deviceID", deviceID, "couponID", String.valueOf(couponID),
				"subsidiaryID", subsidiary(subsidiaryID));
	}

	public static String listLeaflet(String user, String deviceID) throws ApiException {
		return call("listLeaflet", "user", user, "deviceID", deviceID);
	}

	public static String redeemCoupon(String user, String couponID, String subsidiaryID, String deviceID)
			throws ApiException {
		return call("redeemCoupon", "user", user, "couponID", couponID, "subsidiaryID", subsidiaryID, "deviceID", deviceID);
	}

	public static String getRedeemedVouchers(String user, String deviceID, int startIndex, int endIndex)
			throws ApiException {
		// The range is sent exactly as given, with no check here; for example 0 and 19 become
		// startIndex=0 and endIndex=19 in the form.
		return call("getRedeemedVouchers", "user", user, "deviceID", deviceID, "startIndex", String.valueOf(startIndex),
				"endIndex", String.valueOf(endIndex));
	}

	public static String getTransactionsList(String user, String deviceID, int offset, int limit) throws ApiException {
		return call("getTransactionsList", "user", user, "deviceID", deviceID, "offset", String.valueOf(offset), "limit",
				String.valueOf(limit));
	}

	public static String addAdvertisement(String deviceId, String userAgent) throws ApiException {
		return call("addAdvertisement", "deviceId", deviceId, "userAgent", userAgent);
	}

	/** Fetches an absolute URL, e.g. an offer's tracking URL. */
	public static String getContent(String url) throws ApiException {
		try {
			// A null form makes fetch send a GET; the body is decoded as UTF-8 whatever charset
			// the server declares.
			return new String(fetch(new URL(url), null), "UTF-8");
		} catch (IOException e) {
			throw new ApiException("request failed: " + url, e);
		}
	}

	/** Stores the image behind the URL in the app's folder on external storage. */
	public static void saveRemoteImageToDisk(URL url, String filename) throws IOException {
		// The folder is created when needed, and the result of mkdirs is not checked, so a folder
		// that already exists causes no error.
		File folder = new File(Environment.getExternalStorageDirectory() + "/Gutscheinbuch");
		folder.mkdirs();
		// The image is downloaded in full before the file is opened, so a failed fetch creates or
		// truncates no file; an existing file with the same name is overwritten.
		byte[] data = fetch(url, null);
		OutputStream out = new FileOutputStream(new File(folder, filename));
		try {
			out.write(data);
		} finally {
			// Closing in finally releases the file even when the write fails.
			out.close();
		}
	}

	/** Integer.MIN_VALUE stands for "no branch". */
	private static String subsidiary(int subsidiaryID) {
		// For example, 42 becomes "42", while Integer.MIN_VALUE becomes an empty string, which
		// call still posts as "subsidiaryID=" because it drops only null values.
		return subsidiaryID == Integer.MIN_VALUE ? "" : String.valueOf(subsidiaryID);
	}

	/** Posts the name/value pairs, leaving out null values, and returns the answer. */
	private static String call(String method, String... namesAndValues) throws ApiException {
		try {
			StringBuilder form = new StringBuilder();
			// namesAndValues must alternate name and value; an odd count makes namesAndValues[i +
			// 1] run past the end of the array and throw.
			for (int i = 0; i < namesAndValues.length; i += 2) {
				if (namesAndValues[i + 1] != null) {
					// Only values are URL-encoded, and names are appended as given; for example
					// ("query", "pizza ofen", "zipCode", null) yields query=pizza+ofen, and a call
					// whose values are all null posts an empty body.
					form.append(form.length() == 0 ? "" : "&").append(namesAndValues[i]).append('=')
							.append(URLEncoder.encode(namesAndValues[i + 1], "UTF-8"));
				}
			}
			Logger.d("NetConnector." + method);
			// SERVER_URL is read on every call, so a change applies to the next request. The
			// method name is appended directly, so the base URL needs its trailing slash. The form
			// string is never null here, so every API call is a POST.
			return new String(fetch(new URL(GutscheinbuchSettings.SERVER_URL + method), form.toString()), "UTF-8");
		} catch (IOException e) {
			// Malformed URLs, encoding errors, timeouts and non-200 answers all end up here, since
			// all of them are IOExceptions.
			throw new ApiException(method + " failed", e);
		}
	}

	/** A GET, or a form POST when form is not null. */
	private static byte[] fetch(URL url, String form) throws IOException {
		HttpURLConnection connection = (HttpURLConnection) url.openConnection();
		try {
			connection.setConnectTimeout(TIMEOUT_MS);
			connection.setReadTimeout(TIMEOUT_MS);
			// Only a form turns the request into a POST; setDoOutput has to come before
			// getOutputStream, which also sends the request.
			if (form != null) {
				connection.setDoOutput(true);
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
				OutputStream out = connection.getOutputStream();
				out.write(form.getBytes("UTF-8"));
				out.close();
			}
			// Any status other than 200 counts as failure, other 2xx codes included, and becomes
			// an IOException that carries the code and the URL.
			if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
				throw new IOException("HTTP " + connection.getResponseCode() + " from " + url);
			}
			InputStream in = connection.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			// Copies the body in 8192-byte chunks until read signals the end of the stream.
			for (int n; (n = in.read(buffer)) > 0;) {
				body.write(buffer, 0, n);
			}
			in.close();
			return body.toByteArray();
		} finally {
			// Runs whether the exchange worked or threw, so the connection is released on every
			// path.
			connection.disconnect();
		}
	}
}
