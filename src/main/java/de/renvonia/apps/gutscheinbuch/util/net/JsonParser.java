/*
 * Converts JSON server responses, given as strings or JSONObject trees, into the app's data
 * objects: login, registration and voucher status values, user profiles, voucher partner coupons,
 * factory sales, offers with their sub-items, category lists, transaction histories and book
 * edition lists. Public get methods parse the outer structure and walk its arrays. They hand each
 * element to fill methods, which copy fields onto a new or passed-in item: vendor, coupon or offer
 * data first and user data last. Every method is static, and no state is kept between calls; date
 * formatters are built inside each call. The status and profile parsers catch JSON errors and
 * return fallback values, while the list parsers let JSONException reach the caller.
 */
package de.renvonia.apps.gutscheinbuch.util.net;

import android.webkit.URLUtil;

import de.renvonia.apps.gutscheinbuch.datatypes.BooksWhereFroms;
import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;
import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.datatypes.Profile;
import de.renvonia.apps.gutscheinbuch.datatypes.TransactionItem;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.Logger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Holds only static methods and no fields; each parsing call works on its own arguments and on
 * objects it creates itself.
 */
public class JsonParser {

	/**
	 * Reads statusCode from the nested user object. Returns 9999 when the JSON is malformed, when
	 * user is missing (getJSONObject throws and the exception is caught here) or when statusCode
	 * is absent or not numeric.
	 */
	public static int getLoginStatus(String jsonData) {
		int statusCode = 9999;
		Logger.d("getLoginStatus :" + jsonData);
		// try parse the string to a JSON object
		try {
			JSONObject jObj = new JSONObject(jsonData);
			statusCode = jObj.getJSONObject("user").optInt("statusCode", 9999);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return statusCode;
	}

	/**
	 * Like getLoginStatus, but reads statusCode from the top level; 9999 again stands for
	 * malformed input or a missing or non-numeric code.
	 */
	public static int getRegistrationStatus(String jsonData) {
		int statusCode = 9999;
		Logger.d("getRegistrationStatus :" + jsonData);
		// try parse the string to a JSON object
		try {
			JSONObject jObj = new JSONObject(jsonData);
			statusCode = jObj.optInt("statusCode", 9999);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return statusCode;
	}

	/**
	 * Returns the top-level status string, or "error" when parsing fails or the key is absent;
	 * both the raw response and the result are logged.
	 */
	public static String getVoucherStatus(String jsonData) {
		String attributeValue = "error";
		Logger.d("getVoucherStatus :" + jsonData);
		// try parse the string to a JSON object
		try {
			JSONObject jObj = new JSONObject(jsonData);
			attributeValue = jObj.optString("status", "error");
		} catch (JSONException e) {
			e.printStackTrace();
		}
		Logger.d("getVoucherStatus :" + attributeValue);
		return attributeValue;
	}

	/**
	 * Parses the response and fills a new Profile from its user object. On malformed JSON or a
	 * missing user object the exception is only printed, fillProfileItem never runs, and the
	 * Profile is returned as constructed.
	 */
	public static Profile getProfile(String jsonData) {
		Profile returnProfile = new Profile();
		// the profile data contains the password, so it is not logged
		Logger.d("getProfile");
		try {
			JSONObject jObj = new JSONObject(jsonData);
			JSONObject userObject = jObj.getJSONObject("user");
			fillProfileItem(returnProfile, userObject);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return returnProfile;
	}

	/**
	 * Copies the profile fields one by one. JSON keys do not always match field names, e.g. zip
	 * goes to zipCode, Guthaben to credits and SerienNr to serialNo. Missing string keys become
	 * empty strings, missing booleans false and a missing SerienNr 0, overwriting whatever
	 * returnProfile held. A null profile leaves the object untouched.
	 */
	public static void fillProfileItem(Profile returnProfile,
			JSONObject profile) {
		if (profile != null) {
			returnProfile.lastName = profile.optString("lastName");
			returnProfile.zipCode = profile.optString("zip");
			returnProfile.street = profile.optString("street");
			returnProfile.topUpAccountUrl = profile.optString("topUpAccountUrl");
			returnProfile.city = profile.optString("city");
			returnProfile.email = profile.optString("email");
			returnProfile.newsletterGSB = profile.optBoolean("newsletterGSB");
			returnProfile.credits = profile.optString("Guthaben");
			returnProfile.firstName = profile.optString("firstName");
			returnProfile.serialNo = profile.optInt("SerienNr");
			returnProfile.hasMadeDeposit = profile.optBoolean("hasMadeDeposit");
			returnProfile.isPremiumAccount = profile.optBoolean("isPremiumAccount");
			returnProfile.country = profile.optString("country");
			returnProfile.birthdate = profile.optString("birthDate");
			returnProfile.salutation = profile.optString("salutation");
			returnProfile.password = profile.optString("password");
		}
	}

	/**
	 * Convenience overload that parses jsonData first; malformed text throws JSONException to the
	 * caller.
	 */
	public static VoucherPartnerItem getVoucherPartnerItemRedeemedVoucher(
			String jsonData, VoucherPartnerItem originalVoucher)
			throws JSONException {
		return getVoucherPartnerItemRedeemedVoucher((new JSONObject(jsonData)), originalVoucher);
	}
	
	/**
	 * Updates the given voucher in place and returns the same reference, not a copy. Coupon fields
	 * are applied first, then the top-level user object, so a response without user keeps the
	 * voucher's earlier user values. json must contain couponID, since the voucher fill reads it
	 * with getInt and throws otherwise.
	 */
	public static VoucherPartnerItem getVoucherPartnerItemRedeemedVoucher(
			JSONObject json, VoucherPartnerItem originalVoucher)
			throws JSONException {
		VoucherPartnerItem item = originalVoucher;
		fillVoucherPartnerItemWithVoucherData(item, json);
		JSONObject user = json.optJSONObject("user");
		fillVoucherPartnerItemWithUserData(item, user);
		return item;
	}
	
	/**
	 * Parses jsonData and delegates to the JSONObject overload.
	 */
	public static ArrayList<VoucherPartnerItem> getVoucherPartnerItems(
			String jsonData) throws JSONException {
		return getVoucherPartnerItems( (new JSONObject(jsonData)) );
	}

	/**
	 * Builds one VoucherPartnerItem per entry of the required coupons array. Each entry must
	 * contain a vendor object, while the top-level user object is optional and applied to every
	 * item. After the list is built, items that share a couponId are flagged with hasMultiple.
	 */
	public static ArrayList<VoucherPartnerItem> getVoucherPartnerItems(
			JSONObject json) throws JSONException {
		ArrayList<VoucherPartnerItem> voucherPartners = new ArrayList<VoucherPartnerItem>();

		// get the array of coupons
		JSONArray couponsArray = json.getJSONArray("coupons");
		int couponsArraylength = couponsArray.length();
		for (int i = 0; i < couponsArraylength; i++) {
			JSONObject coupon = couponsArray.getJSONObject(i);
			// Now we have each coupon separately
			JSONObject vendor = coupon.getJSONObject("vendor");
			// The user object comes from the outer json, not from the coupon, so every item
			// receives the same user data.
			JSONObject user = json.optJSONObject("user");

			// Each item starts from buildItemWithDefaultValues; most opt lookups in the fill steps
			// fall back to those starting values when a key is missing.
			VoucherPartnerItem item = VoucherPartnerItem
					.buildItemWithDefaultValues();

			// prepare fields who need a conversion
			if(vendor.has("latitude")) {
				// Coordinates may arrive with a decimal comma; replacing it with a dot lets
				// Double.valueOf parse them, so "48,137" becomes 48.137. An empty or unparsable
				// value sets 0.0, and an absent key keeps the item's starting coordinate.
				String tempLatitude = vendor.optString("latitude");
				if (tempLatitude != null) {
					tempLatitude = tempLatitude.replace(",", ".");
				}
				try {
					item.latitude = Double.valueOf(tempLatitude);
				} catch (NumberFormatException e) {
					item.latitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for latitude: " + e);
				}
			}
			if(vendor.has("longitude")) {
				String tempLongitude = vendor.optString("longitude");
				if (tempLongitude != null) {
					tempLongitude = tempLongitude.replace(",", ".");
				}
				try {
					item.longitude = Double.valueOf(tempLongitude);
				} catch (NumberFormatException e) {
					item.longitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for longitude: " + e);
				}
			}
			
			// Runs after both coordinates are set and before the vendor and coupon fill. The
			// coupon step later replaces distance only if it is null, and price only if the coupon
			// carries a price key.
			item.distance = item.getDistance().toString();
			item.price = item.getPrice();

			fillVoucherPartnerItem(item, vendor, coupon, user);

			voucherPartners.add(item);
		}
		voucherPartners.trimToSize();

		// test multi-coupons
		VoucherPartnerItem oldValue;
		// HashMap.put returns the item stored before under the same couponId, so each repeated id
		// flags both the earlier and the current item. With three items sharing one id, the second
		// put flags the first and second, the third put flags the second and third, and all three
		// end up with hasMultiple true. Items with unique ids keep their starting flag.
		HashMap<Integer, VoucherPartnerItem> couponIds = new HashMap<Integer, VoucherPartnerItem>(
				voucherPartners.size());
		for (VoucherPartnerItem item : voucherPartners) {
			oldValue = couponIds.put(item.couponId, item);
			if (oldValue != null) {
				item.hasMultiple = true;
				oldValue.hasMultiple = true;
			}
		}

		// return the list of all found coupons
		return voucherPartners;
	}

	/**
	 * Vendor data is applied first, then coupon data, then user data, so the coupon step's
	 * diagnostic logs can already show partnerName and subsidaryId from the vendor step.
	 */
	public static void fillVoucherPartnerItem(VoucherPartnerItem item,
			JSONObject vendor, JSONObject coupon, JSONObject user)
			throws JSONException {
		fillVoucherPartnerItemWithVendorData(item, vendor);
		fillVoucherPartnerItemWithVoucherData(item, coupon);
		fillVoucherPartnerItemWithUserData(item, user);
	}

	/**
	 * Builds userName as firstName, a space and lastName when either key exists; a missing half
	 * becomes an empty string, so a lone first name ends with a trailing space. topUpAccountUrl
	 * keeps the item's current value when absent, and a null user changes nothing.
	 */
	public static void fillVoucherPartnerItemWithUserData(
			VoucherPartnerItem item, JSONObject user) {
		if (user != null) {
			if (user.has("lastName") || user.has("firstName")) {
				item.userName = user.optString("firstName") + " "
						+ user.optString("lastName");
			}
			item.userTopUpAccountUrl = user.optString("topUpAccountUrl",
					item.userTopUpAccountUrl);
		}

	}

	/**
	 * Internal Helper which fill VoucherPartnerItem with vendor data from json.
	 * 
	 * @param item
	 * @param vendor
	 * @throws JSONException
	 */
	private static void fillVoucherPartnerItemWithVendorData(
			VoucherPartnerItem item, JSONObject vendor) throws JSONException {

		// companyName falls back to an empty string, but subsidiaryID, tel and email fall back to
		// the item's current values.
		if (vendor != null) {
			item.partnerName = vendor.optString("companyName", "");
			item.subsidaryId = vendor.optInt("subsidiaryID",
					item.subsidaryId);
			item.tel = vendor.optString("tel", item.tel);
			if (vendor.has("street") || vendor.has("zip")) {
				// The two-line address has street and house number on the first line and zip and
				// city on the second. It is rebuilt only when street or zip is present, and any
				// missing part becomes an empty string.
				item.address = vendor.optString("street") + " "
						+ vendor.optString("houseNumber") + "\n"
						+ vendor.optString("zip") + " "
						+ vendor.optString("city");
			}
			item.mail = vendor.optString("email", item.mail);

			// Same comma-to-dot coordinate parsing as in getVoucherPartnerItems, applied again
			// from the vendor object: 0.0 on a parse failure, unchanged when the key is absent.
			if(vendor.has("latitude")) {
				String tempLatitude = vendor.optString("latitude");
				if (tempLatitude != null) {
					tempLatitude = tempLatitude.replace(",", ".");
				}
				try {
					item.latitude = Double.valueOf(tempLatitude);
				} catch (NumberFormatException e) {
					item.latitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for latitude: " + e);
				}
			}

			if(vendor.has("longitude")) {
				String tempLongitude = vendor.optString("longitude");
				if (tempLongitude != null) {
					tempLongitude = tempLongitude.replace(",", ".");
				}
				try {
					item.longitude = Double.valueOf(tempLongitude);
				} catch (NumberFormatException e) {
					item.longitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for longitude: " + e);
				}
			}
			// When images is present, the list is replaced, not appended to. Every element must be
			// an object with a url string, otherwise getJSONObject or getString throws and aborts
			// the whole parse.
			if(vendor.has("images")) {
				JSONArray imagesArray = vendor.getJSONArray("images");
				int imagesArraylength = imagesArray.length();
				item.vendorImages = new ArrayList<String>();
				for(int j = 0; j < imagesArraylength ; j++) {
					item.vendorImages.add(imagesArray.getJSONObject(j).getString("url"));
				}
			}
		}
	}

	/**
	 * Copies coupon fields onto item, mostly keeping the item's current value when a key is
	 * missing. The formatters are created per call, so no SimpleDateFormat instance is shared
	 * between calls. A null coupon leaves the item unchanged.
	 */
	public static void fillVoucherPartnerItemWithVoucherData(
			VoucherPartnerItem item, JSONObject coupon) throws JSONException {
		SimpleDateFormat jsonDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");

		if (coupon != null) {

			// default values
			item.code = "";
			// code and amount are cleared first, so values from an earlier fill do not survive
			// when the coupon carries neither a code nor a redemption amount.
			item.amount = "";

			// actual parsing ..
			item.couponId = coupon.getInt("couponID");

			// couponID is read with getInt just before this line, so a coupon without it throws
			// JSONException; a missing categoryID becomes alle.
			item.categoryID = coupon.optString("categoryID", "alle");

			// Both deal here and shortDescription below are taken from the title key.
			item.deal = coupon.optString("title", item.deal);

			// distance gets a "0km" default only while it is still null, so a value computed
			// before this call is kept.
			item.distance = item.distance == null ? "0km" : item.distance;

			item.price = coupon.optString("price", item.price);

			item.isTip = coupon.optBoolean("isTip", item.isTip);
			item.isNew = coupon.optBoolean("isNew", item.isNew);
			item.isLastMinute = coupon.optBoolean("isLastMinute",
					item.isLastMinute);
			item.hasValidCoupon = coupon.optBoolean("hasValidCoupon",
					item.hasValidCoupon);
			item.imageURL = coupon.optString("image_small",
					item.imageURL);

			// fill the remaining items
			item.isRedeemable = coupon.optBoolean("isRedeemable",
					item.isRedeemable);

			item.subtitle = coupon.optString("subtitle", item.subtitle);
			item.categoryItem = coupon.optString("categoryItem",
					item.categoryItem);

			// Each bullet operator character U+2219 in availability is replaced with the bullet
			// U+2022.
			item.availability = coupon.optString("availability",
					item.availability)
					.replaceAll("\u2219", "\u2022");
			item.shortDescription = coupon.optString("title",
					item.shortDescription);
			// The Java regex class \p{Cc} covers every control character, including newline and
			// tab, so those are turned into the Euro sign as well.
			if (coupon.optString("longDescription", item.longDescription) != null) {
				// Replace control characters with the Euro sign
				item.longDescription = coupon.optString("longDescription",
						item.longDescription).replaceAll("\\p{Cc}", "\u20ac");
			}
			item.isGratis = coupon.optBoolean("isGratis", item.isGratis);
			item.reedemedCount = coupon.optInt("reedemedCount",
					item.reedemedCount);
			item.alreadyOnLeaflet = coupon.optBoolean("alreadyOnLeaflet",
					item.alreadyOnLeaflet);
			item.completeCode = coupon.optString("completeCode",
					item.completeCode);
			item.couponValidFrom = coupon.optString("couponValidFrom",
					item.couponValidFrom);
			item.couponValidTo = coupon.optString("couponValidTo",
					item.couponValidTo);
			item.validUntil = coupon.optString("validUntil", item.validUntil);
			item.couponRuleUrl = coupon.optString("couponRuleUrl",
					item.couponRuleUrl);
			item.code = coupon.optString("code", item.code);
			item.codeImage = coupon.optString("codeImage", item.codeImage);
			item.barcodeImage = coupon.optString("barcodeImage",
					item.barcodeImage);
			item.category = coupon.optString("category",
					item.category);
			item.vendorMenuUrl = coupon.optString("vendorMenuUrl",
					item.vendorMenuUrl);
			item.videoUrl = coupon.optString("videoUrl",
					item.videoUrl);
			
			item.mapIcon = coupon.optString("mapIcon",
					item.mapIcon);
			item.vendorUPUrl = coupon.optString("vendorUPUrl",
					item.vendorUPUrl);

			// One redemption kind is recorded, checked in a fixed order: serial number book, then
			// code, then debit, then gratis. The first non-empty key sets type and either code or
			// amount. If all four are empty or missing, type keeps its current value. Gratis
			// records amount "0,00" whatever the key's value.
			if (!"".equals(coupon.optString("redeemedUsingSerialNumberBook"))) {
				item.type = VoucherPartnerItem.TYPE_SERIAL_NUMBER;
				item.code = coupon.optString("redeemedUsingSerialNumberBook");
			} else if (!"".equals(coupon.optString("redeemedUsingCode"))) {
				item.type = VoucherPartnerItem.TYPE_CODE;
				item.code = coupon.optString("redeemedUsingCode");
			} else if (!"".equals(coupon.optString("redeemedUsingDebit"))) {
				item.type = VoucherPartnerItem.TYPE_DEBIT;
				item.amount = coupon.optString("redeemedUsingDebit");
			} else if (!"".equals(coupon.optString("redeemedUsingGratis"))) {
				item.type = VoucherPartnerItem.TYPE_GRATIS;
				item.amount = "0,00";
			}

			// A missing redeemedDateTime becomes an empty string, which skips the date parsing
			// below and leaves date and dateStr unchanged.
			item.redeemedDateTime = coupon.optString("redeemedDateTime");
			if (!"".equals(item.redeemedDateTime)) {
				try {
					// The last character of the timestamp is cut off before it is parsed with
					// yyyy-MM-dd'T'HH:mm:ss, and the date is then shown as dd.MM.yyyy. A
					// ParseException is only printed, leaving date and dateStr as they were.
					item.date = jsonDateFormat
							.parse(item.redeemedDateTime.substring(0,
									item.redeemedDateTime.length() - 1));
					item.dateStr = displayDateFormat.format(item.date);
				} catch (ParseException e) {
					e.printStackTrace();
				}
			}
			if (item.categoryID == "alle") {
				Logger.d("FOUND NO CATEGORY   " + item.partnerName);
			}

			// Only logs a diagnostic when a non-gratis coupon has a zero price in either decimal
			// style; the item is not changed.
			if (!item.isGratis && (item.price.equals("0,00") || item.price.equals("0.00"))) {
				Logger.d("fillVoucherPartnerItemWithVoucherData FOUND INVALID COMBINATION !!!!");
				Logger.d("CouponID: " + item.couponId + "    subsudairyID: " + item.subsidaryId + "    item.isGratis: " + item.isGratis + "   item.price: " + item.price);
			}

		}

	}

	/**
	 * Builds one FactorySaleItem per factorySaleArray entry that has a categoryID; entries without
	 * it are skipped. Items start from the plain constructor, and the top-level user object is
	 * applied to each.
	 */
	public static ArrayList<FactorySaleItem> getFactorySaleItems(
			JSONObject json) throws JSONException {
		ArrayList<FactorySaleItem> factorySaleItems = new ArrayList<FactorySaleItem>();
		JSONArray couponsArray = json.getJSONArray("factorySaleArray");
		int couponsArraylength = couponsArray.length();
		for (int i = 0; i < couponsArraylength; i++) {

			if (couponsArray.getJSONObject(i).has("categoryID")) {
				JSONObject coupon = couponsArray.getJSONObject(i);

				JSONObject user = json.optJSONObject("user");

				FactorySaleItem item = new FactorySaleItem();

				fillFactorySaleItem(item, coupon, user);

				factorySaleItems.add(item);
			}
		}

		factorySaleItems.trimToSize();

		// return the list of all found coupons
		return factorySaleItems;
	}

	/**
	 * Factory data first, then user data; the user step only sets userName and
	 * userTopUpAccountUrl.
	 */
	public static void fillFactorySaleItem(FactorySaleItem item,
			JSONObject coupon, JSONObject user) throws JSONException {
		fillFactorySaleItemWithFactoryData(item, coupon);
		fillFactorySaleItemWithUserData(item, user);
	}

	/**
	 * Same user handling as for vouchers: first and last name joined by a space when either
	 * exists, and the top-up URL replaced only when its key is present.
	 */
	public static void fillFactorySaleItemWithUserData(FactorySaleItem item,
			JSONObject user) {
		if (user != null) {
			if (user.has("lastName") || user.has("firstName")) {
				item.userName = user.optString("firstName") + " "
						+ user.optString("lastName");
			}
			item.userTopUpAccountUrl = user.optString("topUpAccountUrl",
					item.userTopUpAccountUrl);
		}

	}

	/**
	 * Almost every field here is overwritten with an empty string when its key is missing, or with
	 * 0 in the case of id; videoUrl keeps the previous value, and distance stays unless it is
	 * null.
	 */
	public static void fillFactorySaleItemWithFactoryData(
			FactorySaleItem item, JSONObject coupon) throws JSONException {
		if (coupon != null) {
			
			item.id = coupon.optInt("id");
			
			item.zip = coupon.optString("zip");
			item.categoryID = coupon.optString("categoryID");
			item.tel = coupon.optString("tel");
			item.street = coupon.optString("street");
			item.mapIcon = coupon.optString("mapIcon");
			item.houseNumber = coupon.optString("houseNumber");
			item.companyName = coupon.optString("companyName");
			item.url = coupon.optString("url");
			item.city = coupon.optString("city");
			item.country = coupon.optString("country");
			item.category = coupon.optString("category");
			item.factorySaleOpeningHoursUrl = coupon.optString("factorySaleOpeningHoursUrl");
			item.categoryItem = coupon.optString("categoryItem");
			item.description = coupon.optString("description");
			item.companyName2 = coupon.optString("companyName2");
			item.videoUrl = coupon.optString("videoUrl",
					item.videoUrl);

			
			// Latitude is parsed even when the key is absent: the empty string then makes
			// Double.valueOf throw and the coordinate becomes 0.0. Commas are replaced by dots
			// first, so "9,99" parses as 9.99.
			String tempLatitude = coupon.optString("latitude");
			Logger.d("fillFactorySaleItemWithFactoryData tempLatitude" + tempLatitude);
			if(tempLatitude.length() > 0) {
				tempLatitude = tempLatitude.replace(",", ".");
			}
			try {
				item.latitude = Double.valueOf(tempLatitude);
			} catch (NumberFormatException e) {
				item.latitude = 0.0;
				Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for latitude: " + e);
			}

			String tempLongitude = coupon.optString("longitude");
			Logger.d("fillFactorySaleItemWithFactoryData tempLongitude" + tempLongitude);
			if(tempLongitude.length() > 0) {
				tempLongitude = tempLongitude.replace(",", ".");
			}
			try {
				item.longitude = Double.valueOf(tempLongitude);
			} catch (NumberFormatException e) {
				item.longitude = 0.0;
				Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for longitude: " + e);
			}
			item.distance = item.distance == null ? "0km" : item.distance;

			item.email = coupon.optString("email");
			
			// construct the addresses
			if (coupon.has("street") || coupon.has("zip")) {
				// Two forms of the same address are built: address with a line break between house
				// number and zip, and addressOneLine with a comma and a space in its place.
				item.address = coupon.optString("street") + " "
						+ coupon.optString("houseNumber") + "\n"
						+ coupon.optString("zip") + " "
						+ coupon.optString("city");
				item.addressOneLine = coupon.optString("street") + " "
						+ coupon.optString("houseNumber") + ", "
						+ coupon.optString("zip") + " "
						+ coupon.optString("city");
			}
			// Replaces images with the url of each array element; an element without a url string
			// throws JSONException.
			if(coupon.has("images")) {
				JSONArray imagesArray = coupon.getJSONArray("images");
				int imagesArraylength = imagesArray.length();
				item.images = new ArrayList<String>();
				for(int j = 0; j < imagesArraylength ; j++) {
					item.images.add(imagesArray.getJSONObject(j).getString("url"));
				}
			}

		}
	}

	/**
	 * Builds one Offer per offerArray entry that has a categoryID, each starting from
	 * buildItemWithDefaultValues. Every kept entry needs a vendor object and an itemArray,
	 * otherwise JSONException aborts the whole list.
	 */
	public static ArrayList<Offer> getOffers(
			JSONObject json) throws JSONException {
		ArrayList<Offer> offers = new ArrayList<Offer>();
		JSONArray offerArray = json.getJSONArray("offerArray");
		int offerArraylength = offerArray.length();
		for (int i = 0; i < offerArraylength; i++) {

			if (offerArray.getJSONObject(i).has("categoryID")) {
				JSONObject offer = offerArray.getJSONObject(i);
				JSONObject vendor = offer.getJSONObject("vendor");
				JSONObject user = json.optJSONObject("user");

				Offer item = Offer.buildItemWithDefaultValues();

				fillOffer(item, vendor, offer, user);
				
				offers.add(item);
			}
		}

		offers.trimToSize();

		// test multi-offers
		Offer oldValue;
		// Offers with the same offerID are flagged the same way vouchers are flagged by couponId:
		// each put that replaces an entry marks both the old and the new offer.
		HashMap<Integer, Offer> couponIds = new HashMap<Integer, Offer>(
				offers.size());
		for (Offer item : offers) {
			oldValue = couponIds.put(item.offerID, item);
			if (oldValue != null) {
				item.hasMultiple = true;
				oldValue.hasMultiple = true;
			}
		}
		
		// return the list of all found offers
		return offers;
	}



	/**
	 * Vendor data is applied before the offer data and its sub-items.
	 */
	public static void fillOffer(Offer item,
			JSONObject vendor, JSONObject offer,
			JSONObject user) throws JSONException {
		fillOfferWithVendorData(item,vendor);
		fillOfferWithOfferData(item,offer);
	}

	
	/**
	 * Internal Helper which fill Offer with vendor data from the json.
	 * @param item
	 * @param vendor
	 * @throws JSONException
	 */
	private static void fillOfferWithVendorData(Offer item, JSONObject vendor) throws JSONException {
		if (vendor != null) {
			// Each vendor field keeps the offer's current value when its key is missing.
			item.zip = vendor.optString("zip", item.zip);
			item.vendorID = vendor.optInt("vendorID", item.vendorID);
			item.street = vendor.optString("street", item.street);
			item.tel = vendor.optString("tel", item.tel);
			item.houseNumber = vendor.optString("houseNumber", item.houseNumber);
			item.companyName = vendor.optString("companyName", item.companyName);
			item.city = vendor.optString("city", item.city);
			item.country = vendor.optString("country", item.country);
			item.tel2 = vendor.optString("tel2", item.tel2);
			item.subsidiaryID = vendor.optInt("subsidiaryID", item.subsidiaryID);
			item.email = vendor.optString("email", item.email);
			// construct the addresses
			if (vendor.has("street") || vendor.has("zip")) {
				// Same two address forms as for factory sales, built only when street or zip
				// exists.
				item.address = vendor.optString("street") + " "
						+ vendor.optString("houseNumber") + "\n"
						+ vendor.optString("zip") + " "
						+ vendor.optString("city");
				item.addressOneLine = vendor.optString("street") + " "
						+ vendor.optString("houseNumber") + ", "
						+ vendor.optString("zip") + " "
						+ vendor.optString("city");
			}			
			// Comma-to-dot coordinate parsing again: an absent key keeps the starting value, and
			// an unparsable value gives 0.0.
			if(vendor.has("latitude")) {
				String tempLatitude = vendor.optString("latitude");
				if (tempLatitude != null) {
					tempLatitude = tempLatitude.replace(",", ".");
				}
				try {
					item.latitude = Double.valueOf(tempLatitude);
				} catch (NumberFormatException e) {
					item.latitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for latitude: " + e);
				}
			}

			if(vendor.has("longitude")) {
				String tempLongitude = vendor.optString("longitude");
				if (tempLongitude != null) {
					tempLongitude = tempLongitude.replace(",", ".");
				}
				try {
					item.longitude = Double.valueOf(tempLongitude);
				} catch (NumberFormatException e) {
					item.longitude = 0.0;
					Logger.d("fillFactorySaleItemWithFactoryData - NumberFormatException for longitude: " + e);
				}
			}
			// When images exists, the list is replaced with the url of each element, and every
			// element must carry one.
			if(vendor.has("images")) {
				JSONArray imagesArray = vendor.getJSONArray("images");
				int imagesArraylength = imagesArray.length();
				item.images = new ArrayList<String>();
				for(int j = 0; j < imagesArraylength ; j++) {
					item.images.add(imagesArray.getJSONObject(j).getString("url"));
				}
			}

		}
	}
	
	/**
	 * Fills the offer-level fields, builds the validity text, then replaces item.offerItems with
	 * one OfferItem per itemArray entry. itemArray and categoryID are required and throw
	 * JSONException when missing.
	 */
	private static void fillOfferWithOfferData(Offer item, JSONObject offer) throws JSONException { 
		JSONArray offerItems = offer.getJSONArray("itemArray");
		SimpleDateFormat jsonDateFormat = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");
		
		if (item != null) {
			// remaining fields of Offer
			item.categoryID = offer.getString("categoryID");
			item.distance = item.distance == null ? "0km" : item.distance;
			item.pdfFirstPage = offer.optInt("pdfFirstPage", item.pdfFirstPage);

			item.offerID = offer.optInt("offerID", item.offerID);
			item.pdfLastPage = offer.optInt("pdfLastPage",
					item.pdfLastPage);
			item.vendorUPUrl = offer.optString("vendorUPUrl",
					item.vendorUPUrl);
			item.image_small = offer.optString("image_small",
					item.image_small);
			item.mapIcon = offer.optString("mapIcon",
					item.mapIcon);
			item.pdfUrl = offer.optString("pdfUrl", item.pdfUrl);
			item.validTo = offer.optString("validTo", item.validTo);
			item.category = offer
					.optString("category", item.category);
			item.title = offer.optString("title", item.title);
			item.trackingUrl = offer.optString("trackingUrl",
					item.trackingUrl);
			item.categoryItem = offer.optString("categoryItem",
					item.categoryItem);
			item.validFrom = offer.optString("validFrom",
					item.validFrom);
			item.vendorOpeningHoursUrl = offer
					.optString("vendorOpeningHoursUrl",
							item.vendorOpeningHoursUrl);
			item.vendorMenuUrl = offer.optString("vendorMenuUrl",
					item.vendorMenuUrl);
			item.videoUrl = offer.optString("videoUrl",
					item.videoUrl);
			// validTo and validFrom each lose their last character before being parsed with
			// yyyy-MM-dd'T'HH:mm:ss. The text reads "Angebot vom", a line break, then both dates
			// as dd.MM.yyyy joined by " - ". A ParseException is printed and the remaining
			// assignments are skipped. Both strings need at least one character, since substring
			// on an empty string throws StringIndexOutOfBoundsException, which this handler does
			// not catch.
			try {
				item.validToDate = jsonDateFormat.parse(item.validTo.substring(0, item.validTo
						.length() - 1));

				item.validFromDate = jsonDateFormat.parse(item.validFrom.substring(0,
						item.validFrom.length() - 1));

				item.validPeriodOfTimeStr = "Angebot vom\n"
						+ displayDateFormat.format(item.validFromDate) + " - "
						+ displayDateFormat.format(item.validToDate);

			} catch (ParseException e) {
				e.printStackTrace();
			}
				

			// now parse all underlying offerItems
			int offerArraylength = offerItems.length();
			// A new list is created on every call, so earlier offerItems are discarded rather than
			// merged.
			item.offerItems = new ArrayList<Offer.OfferItem>();
			for(int i = 0; i < offerArraylength ; i++) {
				
				JSONObject offerItem = offerItems.getJSONObject(i);
				
				// create an OfferItem object from json and user overridden values
				Offer.OfferItem tempItem = item.getNewOfferItem();
				
				// getNewOfferItem supplies the starting values; each offerItem key replaces its
				// field only when present.
				tempItem.priceOriginal = offerItem.optString("priceOriginal", tempItem.priceOriginal);
				tempItem.title = offerItem.optString("title", tempItem.title);
				tempItem.trackingUrl = offerItem.optString("trackingUrl", tempItem.trackingUrl);
				tempItem.description = offerItem.optString("description", tempItem.description);
				if (offerItem.optString("longDescription", tempItem.longDescription) != null) {
					// Replace control characters with the Euro sign
					tempItem.longDescription = offerItem.optString("longDescription", tempItem.longDescription)
							.replaceAll("\\p{Cc}", "\u20ac");
				}
				tempItem.priceOffer = offerItem.optString("priceOffer", tempItem.priceOffer);
				tempItem.subtitle = offerItem.optString("subtitle", tempItem.subtitle);
				tempItem.pageInPdf = offerItem.optInt("pageInPdf", tempItem.pageInPdf);
				tempItem.info = offerItem.optString("info", tempItem.info);
				// image_small and the validity strings come from the parent offer JSON, not from
				// the offer item, and fall back to the parent item's values, so every sub-item
				// shares the offer's period.
				tempItem.image_small = offer.optString("image_small",item.image_small);
				tempItem.validFrom = offer.optString("validFrom",item.validFrom);
				tempItem.validTo = offer.optString("validTo", item.validTo);
				
				// Same date handling as for the parent offer, but the text begins with "Angebot
				// von" rather than "Angebot vom".
				try {
					tempItem.validToDate = jsonDateFormat.parse(tempItem.validTo.substring(0,
							tempItem.validTo.length() - 1));

					tempItem.validFromDate = jsonDateFormat.parse(tempItem.validFrom.substring(0,
							tempItem.validFrom.length() - 1));

					tempItem.validPeriodOfTimeStr = "Angebot von\n"
							+ displayDateFormat.format(tempItem.validFromDate) + " - "
							+ displayDateFormat.format(tempItem.validToDate);

				} catch (ParseException e) {
					e.printStackTrace();
				}
					if(offerItem.has("images")) {
						JSONArray imagesArray = offerItem.getJSONArray("images");
						int imagesArraylength = imagesArray.length();
						tempItem.images = new ArrayList<String>();
						for(int j = 0; j < imagesArraylength ; j++) {
							tempItem.images.add(imagesArray.getJSONObject(j).getString("url"));
						}
					}
					item.offerItems.add(tempItem);
			}
		}
	}

	/**
	 * Parses jsonData and delegates to the JSONObject overload.
	 */
	public static ArrayList<CategoryItem> getCategoryItems(
			String jsonData) throws JSONException {
		return getCategoryItems( (new JSONObject(jsonData)) );
	}
	
	/**
	 * Builds the category list from one of three arrays, chosen by which key exists first:
	 * categoryArray, then factorySaleCategoryArray, otherwise offerCategoryArray, which must then
	 * be present. Entries of an optional pseudoCategoryArray are appended afterwards. The mode
	 * decides the final step: normal mode may drop a duplicated all-category entry, while factory
	 * sales and offers get an 'Alle Kategorien' entry at the front.
	 */
	public static ArrayList<CategoryItem> getCategoryItems(
			JSONObject json) throws JSONException {
		int MODE_NORMAL = 1;
		int MODE_FACTORY_SALES = 2;
		int MODE_OFFERS = 3;
		JSONArray categoryArray;
		int mode;

		int totalCount = 0;

		ArrayList<CategoryItem> categories = new ArrayList<CategoryItem>();
		int couponCount = 0;

		if (json.has("categoryArray")) {
			categoryArray = json.optJSONArray("categoryArray");
			mode = MODE_NORMAL;
		} else if (json.has("factorySaleCategoryArray")) {
			categoryArray = json.optJSONArray("factorySaleCategoryArray");
			mode = MODE_FACTORY_SALES;
		} else {
			categoryArray = json.optJSONArray("offerCategoryArray");
			mode = MODE_OFFERS;
		}

		// Every entry must have categoryItem and name; getString throws otherwise, already inside
		// the log call.
		for (int i = 0; i < categoryArray.length(); i++) {
			Logger.d(
					"i: " + i
							+ "   categoryItem: "
							+ categoryArray.getJSONObject(i)
									.getString("categoryItem"));

			// count, when present, wins over couponCount: couponCount 4 with count 7 gives 7. With
			// neither key the count is 0, and the entry is skipped.
			couponCount = categoryArray.getJSONObject(i).optInt("couponCount");
			couponCount = categoryArray.getJSONObject(i).optInt("count",
					couponCount);

			if (couponCount > 0) {
				// The last constructor argument is the file name URLUtil.guessFileName derives
				// from the categoryItem URL, with no content disposition or MIME type to consult.
				categories.add(new CategoryItem(categoryArray.getJSONObject(i)
						.optString("categoryID", "alle"), categoryArray
						.getJSONObject(i).getString("name"),
						couponCount, categoryArray.getJSONObject(i)
								.getString("categoryItem"),
						URLUtil.guessFileName(
								categoryArray.getJSONObject(i)
										.getString("categoryItem"),
								null, null)));
				// Only counts from the main array are summed; pseudo categories below do not add
				// to totalCount.
				totalCount += couponCount;
			}

		}

		// if present, create category items for pseudo categories
		if (json.has("pseudoCategoryArray")) {
			// Pseudo categories follow the same count rule and come after the regular ones in the
			// list.
			categoryArray = json.getJSONArray("pseudoCategoryArray");
			for (int i = 0; i < categoryArray.length(); i++) {

				couponCount = categoryArray.getJSONObject(i).optInt(
						"couponCount");
				couponCount = categoryArray.getJSONObject(i).optInt("count",
						couponCount);

				if (couponCount > 0) {
					categories.add(new CategoryItem(categoryArray.getJSONObject(
							i).optString("categoryID", "alle"), categoryArray
							.getJSONObject(i).getString("name"),
							couponCount, categoryArray.getJSONObject(i)
									.getString("categoryItem"),
							URLUtil.guessFileName(
									categoryArray.getJSONObject(i)
											.getString("categoryItem"), null, null)));
				}
			}
		}

		// If no pseudo categories are on the top, we assume, that the category
		//'alle' is included twice in the category list.
		if (mode == MODE_NORMAL && categories.size() == 2
				&& categories.get(0).categoryAmount == categories.get(1).categoryAmount) {
			// In normal mode, exactly two entries with equal amounts are taken to be the all
			// category twice, and the first is removed. For example, amounts 15 and 15 leave one
			// entry, while 15 and 9 leave both.
			categories.remove(0);
		}

		// Add categoryItem 'Alle Kategorien' where needed
		if (mode == MODE_FACTORY_SALES || mode == MODE_OFFERS) {
			
			// The added entry uses categoryID alle, the summed totalCount and null for both image
			// fields; main-array counts 3 and 5 give 8.
			categories.add(0, new CategoryItem("alle", "Alle Kategorien",
					totalCount, null, null));
		}

		categories.trimToSize();

		return categories;
	}

	/**
	 * Groups the parsed vouchers by the calendar year of each item's date, which the voucher fill
	 * sets from redeemedDateTime. Items keep their list order within a year. Calendar.getInstance
	 * uses the default time zone, so the year follows local time.
	 */
	public static Map<Integer, List<VoucherPartnerItem>> getPartnerItemsGrouped(
			JSONObject json) throws JSONException {

		// Integer keys are the years of the groups, the values are Lists with
		// the items per group..
		Map<Integer, List<VoucherPartnerItem>> voucherPartnersMap = new HashMap<Integer, List<VoucherPartnerItem>>();

		List<VoucherPartnerItem> voucherPartners = JsonParser
				.getVoucherPartnerItems(json);
		for (int i = 0; i < voucherPartners.size(); i++) {

			VoucherPartnerItem item = voucherPartners.get(i);

			// A Calendar turns item.date into its year; item.date must be set, since setTime needs
			// a Date.
			Calendar transactionCalendar = Calendar.getInstance();
			transactionCalendar.setTime(item.date);
			int year = transactionCalendar.get(Calendar.YEAR);

			List<VoucherPartnerItem> voucherPartnersList = voucherPartnersMap
					.get(year);
			// The first item of a year creates and stores that year's list.
			if (voucherPartnersList == null) {
				voucherPartnersList = new ArrayList<VoucherPartnerItem>();
				voucherPartnersMap.put(year, voucherPartnersList);
			}

			voucherPartnersList.add(item);
		}

		return voucherPartnersMap;
	}

	/**
	 * Turns each element of the required items array into a TransactionItem. Date ParseExceptions
	 * are not caught here and end the whole call. Which keys are required depends on the
	 * transaction type.
	 */
	public static List<TransactionItem> getTransactionItems(JSONObject jsonObject)
			throws JSONException, ParseException {
		JSONArray transactionsArray = jsonObject.getJSONArray("items");

		SimpleDateFormat jsonDateFormat = new SimpleDateFormat(
				"yyyy-MM-dd'T'HH:mm:ss");
		SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");

		List<TransactionItem> transactionsList = new ArrayList<TransactionItem>();
		int type;
		for (int i = 0; i < transactionsArray.length(); i++) {

			JSONObject currentJson = transactionsArray.getJSONObject(i);

			// The date string loses its last character before parsing, and only its dd.MM.yyyy
			// form is passed on.
			String transactionDateStr = currentJson.getString("date");
			Date transactionDate = jsonDateFormat.parse(transactionDateStr
					.substring(0, transactionDateStr.length() - 1));
			String transactionTypeStr = currentJson.getString("type");

			// Type codes: serialNumberCode gives 1, deposit gives 2, and any other type string is
			// treated as a book with 0.
			type = 0; // book
			if (transactionTypeStr.equals("serialNumberCode")) { // code
				type = 1;
			} else if (transactionTypeStr.equals("deposit")) { // deposit
				type = 2;
			}
			
			// safe check the amount
			Double depositAmount = 0.0;
			
			// fetch the unique ID
			String uniqueID;
			// Books and codes take their id from the required code key. Deposits need a numeric
			// depositAmount and use depositTransactionNumber, or an empty string, as their id.
			// Non-deposits keep amount 0.0.
			if(type == 0 || type == 1) {
				uniqueID = currentJson.getString("code");
			}
			else {
				depositAmount = currentJson.getDouble("depositAmount");
				uniqueID = currentJson.optString("depositTransactionNumber");
			}
			
			String title = "";

			String validTo = "";
			boolean couponMaxDownloadUnlimited = false;
			// Only books read bookEditionTitle. Books and codes also need the boolean
			// couponMaxDownloadUnlimited, while a missing validTo becomes empty. Deposits keep an
			// empty title, empty validTo and false.
			if (type == 0) { // book
				title = currentJson.getString("bookEditionTitle");
			}

			if (type == 0 || type == 1) { // book or code
				validTo = currentJson.optString("validTo");
				couponMaxDownloadUnlimited = currentJson
						.getBoolean("couponMaxDownloadUnlimited");

			}

			TransactionItem transactionItem = new TransactionItem(title,
					validTo, couponMaxDownloadUnlimited,
					displayDateFormat.format(transactionDate), type, uniqueID, depositAmount);
			transactionsList.add(transactionItem);
		}
		return transactionsList;

	}
	
	/**
	 * Collects book edition names and where-from entries. The three collections are set to fresh
	 * empty containers first, so the result holds them even when both arrays are empty.
	 * bookEditions and whereFroms are both required keys.
	 */
	public static BooksWhereFroms getBooksWhereFroms(String jsonData) throws JSONException {
		BooksWhereFroms booksWhereFroms = new BooksWhereFroms();
		booksWhereFroms.setBooksEditions(new HashMap<String, String>());
		booksWhereFroms.setJustBooks(new ArrayList<String>());
		booksWhereFroms.setWhereFroms(new ArrayList<String>());
		
		// first part -> parse the book editions
		JSONObject json = new JSONObject(jsonData);
		JSONArray bookEditionsArray = json.getJSONArray("bookEditions");
		int bookEditionsArrayLength = bookEditionsArray.length();
		for(int i = 0; i < bookEditionsArrayLength; i++) {
			
			String bookEditionID = ""; 
			String name = "";
			
			// An edition without a name is left out of justBooks; one with a name but no
			// bookEditionID is listed there but gets no map entry.
			if(bookEditionsArray.getJSONObject(i).has("bookEditionID")) {
				bookEditionID = bookEditionsArray.getJSONObject(i).getString("bookEditionID");
			}
			
			if(bookEditionsArray.getJSONObject(i).has("name")) {
				name = bookEditionsArray.getJSONObject(i).getString("name");
				// store in justBooks data structure
				booksWhereFroms.addJustBooksEntry(name);
			}
			// The map entry is keyed by the edition name, with its id as the value.
			if( bookEditionID.length() > 0  &&  name.length() > 0) {
				booksWhereFroms.putBookEditionsEntry(name, bookEditionID);
			}
			
		}
		// second part -> parse the whereFroms part
		JSONArray whereFromsArray = json.getJSONArray("whereFroms");
		int whereFromsArrayLength = whereFromsArray.length();
		for(int i = 0; i < whereFromsArrayLength; i++) {
			String whereFrom = whereFromsArray.getString(i);
			
			// Empty where-from strings are skipped.
			if(whereFrom.length() > 0) {
				booksWhereFroms.addWhereFromsEntry(whereFrom);
			}
		}
		
		return booksWhereFroms;
	}

}
