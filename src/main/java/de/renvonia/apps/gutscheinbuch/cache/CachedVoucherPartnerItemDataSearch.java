/*
 * Runs a voucher search against the backend with the parameters of a SearchConfig. It parses the
 * result, fills in each item's distance text, sorts the items by distance and stores them as the
 * search-result list in CacheDataManager. The config of the last successful search is kept so
 * refreshSearch can repeat it and refill the stored results in place. Network and JSON errors
 * propagate to the caller.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Search the backend for voucher partner items. Errors are not intercepted
 * here, they are passed on to the caller.
 */
public class CachedVoucherPartnerItemDataSearch {

	/**
	 * mLastSearchConfig is assigned only after loadSearchResult returns, so a failing search keeps
	 * both the previous config and the previous results.
	 */
	public void search(SearchConfig pSearchConfig) throws NetConnector.ApiException, JSONException {
		ArrayList<VoucherPartnerItem> parsedCachedItemData = loadSearchResult(pSearchConfig);

		// Apply the search results:
		CacheDataManager.getInstance().setCachedVoucherPartnerItemListSearchResult(
				CachedVoucherPartnerItemList.buildFromList(parsedCachedItemData));

		// Remember the search config, for the next update actions:
		mLastSearchConfig = pSearchConfig;
	}

	private ArrayList<VoucherPartnerItem> loadSearchResult(SearchConfig pSearchConfig) throws NetConnector.ApiException, JSONException {
		String result = NetConnector.search(
				pSearchConfig.user, pSearchConfig.deviceID, pSearchConfig.location, pSearchConfig.longitude, pSearchConfig.latitude,
				pSearchConfig.query, pSearchConfig.distance, pSearchConfig.category, pSearchConfig.zipCode, pSearchConfig.showOnline,
				pSearchConfig.showGratis);
		Logger.d("Search result: " + result);
		Logger.d("Parse json result...");
		JSONObject json = new JSONObject(result);

		Logger.d("Pre-parse all coupon items");
		ArrayList<VoucherPartnerItem> parsedCachedItemData = JsonParser.getVoucherPartnerItems(json);
		// Distance text is filled in before sorting, so every returned item carries it.
		for (VoucherPartnerItem item : parsedCachedItemData) {
			// Compute and add the cached data:
			item.distance = item.getDistance().toString();
		}
		CalculationUtils.sortByDistance(parsedCachedItemData);
		Logger.d("Finished Pre-parsed all coupon items: " + parsedCachedItemData.size());
		return parsedCachedItemData;
	}

	/**
	 * Run the last search again.
	 */
	public void refreshSearch() throws NetConnector.ApiException, JSONException {
		// Does nothing unless a search has succeeded before. Otherwise the existing result list
		// object is cleared and refilled, so holders of that list see the new data. An exception
		// while loading leaves the old results in place.
		if (mLastSearchConfig != null) {
			List<VoucherPartnerItem> parsedCachedItemData = loadSearchResult(mLastSearchConfig);

			// replace the data in the memory:
			CachedVoucherPartnerItemList cachedList = CacheDataManager.getInstance().getCachedVoucherPartnerItemListSearchResult();
			List<VoucherPartnerItem> list = cachedList.getList();
			list.clear();
			list.addAll(parsedCachedItemData);
		}
	}

	public SearchConfig getLastSearchConfig() {return mLastSearchConfig; }

	/*
	 * The config for the search:
	 */
	public static class SearchConfig {
		/**
		 * Every field is a string handed to NetConnector.search as it stands.
		 */
		public String user;
		public String deviceID;
		public String location;
		public String longitude;
		public String latitude;
		public String query;
		public String distance;
		public String category;
		public String postcode;
		public String zipCode;
		public String showOnline;
		public String showGratis;
	}

	private SearchConfig mLastSearchConfig;
}
