/*
 * Fetches voucher, factory-sale and offer data and their category lists from the backend for the
 * location in a DownloadDataConfig. It parses the data with JsonParser, stores the results in the
 * CacheDataManager singleton, then saves the referenced category and map icons to disk. Every
 * network method reads mConfig, so setDataConfig must be called first. The icon methods read lists
 * that the download methods have stored, so they belong after them, and downloadMapIcons also
 * writes each item's distance text. Network and JSON errors propagate out of the download methods,
 * while each icon download error is printed and skipped.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import android.os.Environment;
import android.webkit.URLUtil;

import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;
import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.io.File;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Download all voucher and partner data. Errors are not intercepted here, they
 * are passed on to the caller; the cached data stays untouched then.
 */
public class CachedVoucherPartnerItemDataLoader {

	/**
	 * Unlike downloadVouchers, this rebuilds only the voucher list and leaves the category lists
	 * as they are.
	 */
	public void refreshVouchers() throws NetConnector.ApiException, JSONException {
		// parse:
		Logger.d("Pre-parse all coupon items");
		ArrayList<VoucherPartnerItem> parsedCachedItemData = JsonParser.getVoucherPartnerItems(loadVouchers());
		Logger.d("Finished Pre-parsed all coupon items: " + parsedCachedItemData.size());

		// replace the data in the memory:
		CachedVoucherPartnerItemList cachedList = CacheDataManager.getInstance().getCachedVoucherPartnerItemList();
		// The existing list object is cleared and refilled rather than replaced, so code holding a
		// reference from getList sees the new items. Loading and parsing run first, so an
		// exception leaves the old entries intact.
		List<VoucherPartnerItem> list = cachedList.getList();
		list.clear();
		list.addAll(parsedCachedItemData);
	}

	/**
	 * Chooses the endpoint by location: a non-null postcode wins, otherwise both coordinates must
	 * be set to query by GPS. The showFactorySale and showOffer flags are passed through with the
	 * request. The response string becomes one JSONObject that callers parse for both items and
	 * categories.
	 */
	private JSONObject loadVouchers() throws NetConnector.ApiException, JSONException {
		String result = null;
		String deviceID = GutscheinbuchSecurityManager.getInstance().getDeviceID();
	        if (mConfig.postcode != null) {
        	    result = NetConnector.getDataFromPostcode(mConfig.postcode, mConfig.user, deviceID, mConfig.showFactorySale, mConfig.showOffer);
       		} else if (mConfig.longitude != null && mConfig.latitude != null) {
        	    result = NetConnector.getDataFromGps(
			mConfig.longitude.toString(),
			mConfig.latitude.toString(),
			mConfig.user,
			deviceID,
			mConfig.showFactorySale,
			mConfig.showOffer);
        	}
	        Logger.d("DownloadDataTask result: " + result);
        	Logger.d("Parse json result...");
	        JSONObject json = new JSONObject(result);
		return json;
	}

	/**
	 * Makes a single request and derives three cache entries from it: the voucher list, the
	 * free-items category list built from those vouchers, and the category list. Each entry is set
	 * as a new wrapper instead of mutating the old one, so references to an old list keep the old
	 * data.
	 */
	public void downloadVouchers() throws NetConnector.ApiException, JSONException {
		JSONObject json = loadVouchers();

		Logger.d("Pre-parse all coupon items");
		ArrayList<VoucherPartnerItem> parsedCachedItemData = JsonParser.getVoucherPartnerItems(json);
		CacheDataManager.getInstance().setCachedVoucherPartnerItemList(CachedVoucherPartnerItemList.buildFromList(parsedCachedItemData));

		Logger.d("Creating category list for free items");
		// Built from the parsed vouchers rather than from the JSON, so it has to follow the
		// voucher parse.
		CacheDataManager.getInstance().setCachedCategoryFreeItemsList(CachedCategoryFreeItemList.buildFromList(parsedCachedItemData));
		Logger.d("Finished creating category list for free items");


		Logger.d("Finished Pre-parsed all coupon items: " + parsedCachedItemData.size());

		Logger.d("Pre-parse all category items");
		// The same JSON object is read a second time for its categories, without a second request.
		ArrayList<CategoryItem> parsedCachedCategoryItemData = JsonParser.getCategoryItems(json);
		CacheDataManager.getInstance().setCachedCategoryItemsList(CachedCategoryItemList.buildFromList(parsedCachedCategoryItemData));
		Logger.d("Finished Pre-parsed all coupon items: " + parsedCachedCategoryItemData.size());
	}

	/**
	 * Returns without any request unless showFactorySale is exactly "1". Otherwise the postcode,
	 * or failing that the coordinates, selects the endpoint, as in loadVouchers. Items and
	 * categories from one response replace the factory-sale cache entries.
	 */
	public void downloadFactorySales() throws NetConnector.ApiException, JSONException {
		String result = null;
		String deviceID = GutscheinbuchSecurityManager.getInstance().getDeviceID();
		if (!mConfig.showFactorySale.equals("1"))
			return;
		if (mConfig.postcode != null) {
			result = NetConnector.getFactorySalesFromPostcode(mConfig.postcode,
							mConfig.user,
							deviceID);
		}
		else if (mConfig.longitude != null && mConfig.latitude != null) {
			result = NetConnector.getFactorySalesFromGPS(
						mConfig.longitude.toString(),
						mConfig.latitude.toString(),
						mConfig.user,
						deviceID);
		}
		Logger.d("Parse json result...");
		JSONObject json = new JSONObject(result);

		Logger.d("Pre-parse all factory sales items");
		ArrayList<FactorySaleItem> parsedCachedItemData = JsonParser.getFactorySaleItems(json);
		CacheDataManager.getInstance().setCachedFactorySaleItemsList(CachedFactorySaleItemList.buildFromList(parsedCachedItemData));
		Logger.d("Finished Pre-parsed all factory sales items: " + parsedCachedItemData.size());

		Logger.d("Pre-parse all factory sales category items");
		// Kept in a category slot apart from the voucher categories; downloadCategoryIcons reads
		// it only when the same flag is "1".
		ArrayList<CategoryItem> parsedCachedCategoryItemData = JsonParser.getCategoryItems(json);
		CacheDataManager.getInstance().setCachedFactorySaleCategoryItemsList(CachedCategoryItemList.buildFromList(parsedCachedCategoryItemData));
		Logger.d("Finished Pre-parsed all factory sales items: " + parsedCachedCategoryItemData.size());
	}

	/**
	 * Follows the same pattern as downloadFactorySales for offers: nothing is fetched unless
	 * showOffer is "1", and the offer items and offer categories from one response replace their
	 * cache entries.
	 */
	public void downloadOffers() throws NetConnector.ApiException, JSONException {
		String result = null;
		String deviceID = GutscheinbuchSecurityManager.getInstance().getDeviceID();
		if (!mConfig.showOffer.equals("1"))
			return;
		if (mConfig.postcode != null) {
			result = NetConnector.getOffersFromPostcode(mConfig.postcode,
							mConfig.user,
							deviceID);
		}
		else if (mConfig.longitude != null && mConfig.latitude != null) {
			result = NetConnector.getOffersFromGPS(
					mConfig.longitude.toString(),
					mConfig.latitude.toString(),
					mConfig.user,
					deviceID);
		}
		Logger.d("Parse json result...");
		JSONObject json = new JSONObject(result);

		Logger.d("Pre-parse all offer items");
		ArrayList<Offer> parsedCachedItemData = JsonParser.getOffers(json);
		CacheDataManager.getInstance().setCachedOfferItemsList(CachedOfferItemList.buildFromList(parsedCachedItemData));
		Logger.d("Finished Pre-parsed offer items: " + parsedCachedItemData.size());

		Logger.d("Pre-parse all offer category items");
		ArrayList<CategoryItem> parsedCachedCategoryItemData = JsonParser.getCategoryItems(json);
		CacheDataManager.getInstance().setCachedOfferCategoryItemsList(CachedCategoryItemList.buildFromList(parsedCachedCategoryItemData));
		Logger.d("Finished Pre-parsed all offer items: " + parsedCachedCategoryItemData.size());
	}

	/**
	 * Download images for the category items.
	 */
	public void downloadCategoryIcons() {
		// A set, so an icon URL shared by several categories is downloaded only once.
		HashSet<String> mCategoryIcons = new HashSet<String>();
		for (CategoryItem i : CacheDataManager.getInstance().getCachedCategoryItemsList().getList()) {
			if (i.categoryIconHttp != null) {
				mCategoryIcons.add(i.categoryIconHttp);
			}
		}
		// The offer and factory-sale category lists are read only when their flag is "1", which
		// matches the condition under which the download methods fill them.
		if (mConfig.showOffer.equals("1")) {
			for (CategoryItem i : CacheDataManager.getInstance().getCachedOfferCategoryItemsList().getList()) {
				if (i.categoryIconHttp != null) {
					mCategoryIcons.add(i.categoryIconHttp);
				}
			}
		}
		if (mConfig.showFactorySale.equals("1")) {
			for (CategoryItem i : CacheDataManager.getInstance().getCachedFactorySaleCategoryItemsList().getList()) {
				if (i.categoryIconHttp != null) {
					mCategoryIcons.add(i.categoryIconHttp);
				}
			}
		}
		Iterator<String> it = mCategoryIcons.iterator();
		// Makes sure the Gutscheinbuch folder exists on external storage before any image is
		// saved.
		File icond = new File(Environment.getExternalStorageDirectory() + "/Gutscheinbuch/");
		if (!icond.exists()) {
			icond.mkdirs();
		}
		while (it.hasNext()) {
			String url = it.next();
			// URLUtil derives the name from the URL alone. For example, a URL ending in
			// /icons/food.png gives food.png, so two URLs with the same last segment get the same
			// file name.
			String filename = URLUtil.guessFileName(url, null, null);
			// Errors are caught per URL, so a malformed address or a failed download skips only
			// that image and the loop goes on.
			try {
				NetConnector.saveRemoteImageToDisk(new URL(url), filename);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Download images for the map items.
	 */
	public void downloadMapIcons() {
		// Deduplicates map icon URLs across vouchers, offers and factory sales, so each is fetched
		// once.
		HashSet<String> mMapIcons = new HashSet<String>();
		List<VoucherPartnerItem> vouchers = CacheDataManager.getInstance().getCachedVoucherPartnerItemList().getList();
		// Besides collecting icons, this loop stores each voucher's distance as text in its
		// distance field. It relies on the voucher list already being in the cache.
		for (VoucherPartnerItem item : vouchers) {
			// Compute and add the cached data:
			item.distance = item.getDistance().toString();
			if (item.mapIcon != null) {
				mMapIcons.add(item.mapIcon);
			}	
		}
		// Offers and factory sales are processed only when their flag is "1", since only then have
		// their lists been downloaded.
		if (mConfig.showOffer.equals("1")) {
			List<Offer> offers = CacheDataManager.getInstance().getCachedOfferItemsList().getList();
			for (Offer item : offers) {
				// Compute and add the cached data:
				item.distance = item.getDistance().toString();
				if (item.mapIcon != null) {
					mMapIcons.add(item.mapIcon);
				}
			}
		}
		if (mConfig.showFactorySale.equals("1")) {
			List<FactorySaleItem> factorysales = CacheDataManager.getInstance().getCachedFactorySaleItemsList().getList();
			for (FactorySaleItem item : factorysales) {
				// Compute and add the cached data:
				item.distance = item.getDistance().toString();
				if (item.mapIcon != null) {
					mMapIcons.add(item.mapIcon);
				}
			}
		}
		Iterator<String> it = mMapIcons.iterator();
		while (it.hasNext()) {
			String url = it.next();
			String filename = URLUtil.guessFileName(url, null, null);
			try {
				Logger.d("mMapIcons url: " + url);
				NetConnector.saveRemoteImageToDisk(new URL(url), filename);
			} catch (MalformedURLException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Must run before any download or icon method. The config is held by reference, so later
	 * changes to its public fields affect the following calls.
	 */
	public void setDataConfig(DownloadDataConfig pConfig) {
		mConfig = pConfig;
	}

	public DownloadDataConfig getDataConfig() {
		return mConfig;
	}

	/*
	 * The configuration for downloading data:
	 */
	public static class DownloadDataConfig {

		public Double longitude = null;
		public Double latitude = null;
		public String postcode;
		public String user;
		public String showFactorySale;
		public String showOffer;

		/**
		 * Location by coordinates; postcode stays null, so the loaders use the GPS endpoints.
		 */
		public DownloadDataConfig(Double longitude, Double latitude, String user,
				String showFactorySale, String showOffer) {
			this.longitude = longitude;
			this.latitude = latitude;
			this.user = user;
			this.showFactorySale = showFactorySale;
			this.showOffer = showOffer;
		}

		/**
		 * Location by postcode; the coordinates stay null, and the loaders prefer a non-null
		 * postcode in any case.
		 */
		public DownloadDataConfig(String postcode, String user,
				String showFactorySale, String showOffer) {
			this.user = user;
			this.postcode = postcode;
			this.showFactorySale = showFactorySale;
			this.showOffer = showOffer;
		}
	}

	private DownloadDataConfig mConfig;
}
