/*
 * Holds one process-wide set of cached lists for voucher partners, categories, factory sales and
 * offers, plus the loader and search objects that fetch voucher partner data. Callers reach it
 * through getInstance and store or read the lists with plain setters and getters. Every list
 * except the custom voucher partner list starts out null until something sets it. The three
 * voucher partner lists (custom, search result, full) are handled together: lookups try them in
 * that order, while updates and redeemed-count resets touch each one that is set.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import org.json.JSONException;

public class CacheDataManager {

	/**
	 * Created on the first getInstance call and kept in this static field for as long as the class
	 * stays loaded.
	 */
	private static CacheDataManager mInstance = null;

	/**
	 * Full voucher partner list; null until set, and searched last in lookups.
	 */
	private CachedVoucherPartnerItemList mCachedVoucherPartnerItemList;
	/**
	 * Created empty in the constructor, so it is the only voucher partner list that is non-null
	 * from the start, unless a caller later sets it to null.
	 */
	private CachedVoucherPartnerItemList mCachedVoucherPartnerItemListCustom;
	private CachedVoucherPartnerItemList mCachedVoucherPartnerItemListSearchResult;

	private CachedCategoryItemList mCachedCategoryItemsList;
	private CachedCategoryItemList mCachedFactorySaleCategoryItemsList;
	private CachedFactorySaleItemList mCachedFactorySaleItemsList;
	private CachedOfferItemList mCachedOfferItemsList;
	private CachedCategoryItemList mCachedOfferCategoryItemsList;
	private CachedCategoryFreeItemList mCachedCategoryFreeItemsList;

	private CachedVoucherPartnerItemDataLoader mCachedVoucherPartnerLoader;
	private CachedVoucherPartnerItemDataSearch mCachedVoucherPartnerSearch;
	
	/**
	 * Private, so the only instance comes from getInstance; the loader and search created here are
	 * never replaced, since no setter exists for them.
	 */
	private CacheDataManager() {
		this.mCachedVoucherPartnerItemListCustom = new CachedVoucherPartnerItemList();
		mCachedVoucherPartnerLoader = new CachedVoucherPartnerItemDataLoader();
		mCachedVoucherPartnerSearch = new CachedVoucherPartnerItemDataSearch();
	}

	/**
	 * Synchronized on the class, so two threads making the first call at once still get one
	 * instance; the getters and setters below are not synchronized.
	 */
	synchronized public static CacheDataManager getInstance() {
		if (CacheDataManager.mInstance == null) {
			CacheDataManager.mInstance = new CacheDataManager();
		}
		return CacheDataManager.mInstance;
	}

	public CachedVoucherPartnerItemList getCachedVoucherPartnerItemList() {
		return mCachedVoucherPartnerItemList;
	}

	public void setCachedVoucherPartnerItemList(CachedVoucherPartnerItemList pCachedVoucherPartnerItemList) {
		mCachedVoucherPartnerItemList = pCachedVoucherPartnerItemList;
	}

	public CachedVoucherPartnerItemList getCachedVoucherPartnerItemListSearchResult() {
		return this.mCachedVoucherPartnerItemListSearchResult;
	}

	public void setCachedVoucherPartnerItemListSearchResult(
			CachedVoucherPartnerItemList pCachedVoucherPartnerItemListSearchResult) {
		mCachedVoucherPartnerItemListSearchResult = pCachedVoucherPartnerItemListSearchResult;
	}

	public CachedCategoryItemList getCachedCategoryItemsList() {
		return this.mCachedCategoryItemsList;
	}

	public void setCachedCategoryItemsList(CachedCategoryItemList pCachedCategoryItemsList) {
		this.mCachedCategoryItemsList = pCachedCategoryItemsList;
	}

	public CachedCategoryFreeItemList getCachedCategoryFreeItemsList() {
		return mCachedCategoryFreeItemsList;
	}

	public void setCachedCategoryFreeItemsList(CachedCategoryFreeItemList pCachedCategoryFreeItemsList) {
		this.mCachedCategoryFreeItemsList = pCachedCategoryFreeItemsList;
	}

	public CachedFactorySaleItemList getCachedFactorySaleItemsList() {
		return mCachedFactorySaleItemsList;
	}

	public void setCachedFactorySaleItemsList(CachedFactorySaleItemList factorySaleItemsList) {
		this.mCachedFactorySaleItemsList = factorySaleItemsList;
	}

	public CachedCategoryItemList getCachedFactorySaleCategoryItemsList() {
		return mCachedFactorySaleCategoryItemsList;
	}

	public void setCachedFactorySaleCategoryItemsList(CachedCategoryItemList pCachedFactorySaleCategoryItemsList) {
		this.mCachedFactorySaleCategoryItemsList = pCachedFactorySaleCategoryItemsList;
	}

	public CachedOfferItemList getCachedOfferItemsList() {
		return mCachedOfferItemsList;
	}

	public void setCachedOfferItemsList(CachedOfferItemList factorySaleItemsList) {
		this.mCachedOfferItemsList = factorySaleItemsList;
	}

	public CachedCategoryItemList getCachedOfferCategoryItemsList() {
		return mCachedOfferCategoryItemsList;
	}

	public void setCachedOfferCategoryItemsList(CachedCategoryItemList pCachedOfferCategoryItemsList) {
		this.mCachedOfferCategoryItemsList = pCachedOfferCategoryItemsList;
	}

	public CachedVoucherPartnerItemList getCachedVoucherPartnerItemListCustom() {
		return mCachedVoucherPartnerItemListCustom;
	}

	public void setCachedVoucherPartnerItemListCustom(CachedVoucherPartnerItemList pCachedVoucherPartnerItemListCustom) {
		this.mCachedVoucherPartnerItemListCustom = pCachedVoucherPartnerItemListCustom;
	}


	/*
	 * Searches the custom list, then the search results, then the full list.
	 *
	 * Returns the cached item or null.
	 */
	public VoucherPartnerItem findVoucherPartnerItemByCouponIdAndSubsidaryId(Integer couponId, Integer subsidaryId) {
		// When the same coupon and subsidiary ids appear in more than one list, the custom list's
		// copy wins, then the search result's.
		VoucherPartnerItem result = null;
		if (this.mCachedVoucherPartnerItemListCustom != null) {
			result = this.mCachedVoucherPartnerItemListCustom.findItemByCouponIdAndSubsidaryId(couponId, subsidaryId);
		}
		// A later list is consulted only while nothing has been found, and is skipped when it was
		// never set.
		if ((result == null) && (this.mCachedVoucherPartnerItemListSearchResult != null)) {
			result = this.mCachedVoucherPartnerItemListSearchResult.findItemByCouponIdAndSubsidaryId(couponId, subsidaryId);
		}
		if ((result == null) && (this.mCachedVoucherPartnerItemList != null)) {
			result = this.mCachedVoucherPartnerItemList.findItemByCouponIdAndSubsidaryId(couponId, subsidaryId);
		}

		return result;
	}


	/**
	 * Only lists that are currently set are given resultItem; how a matching entry is found is
	 * left to CachedVoucherPartnerItemList.replaceCachedItem.
	 */
	public void replaceCachedItem(VoucherPartnerItem resultItem) {
		// update the item in all cached lists
		if (this.mCachedVoucherPartnerItemListCustom != null) {
			this.mCachedVoucherPartnerItemListCustom.replaceCachedItem(resultItem);
		}
		if (this.mCachedVoucherPartnerItemListSearchResult != null) {
			this.mCachedVoucherPartnerItemListSearchResult.replaceCachedItem(resultItem);
		}
		if (this.mCachedVoucherPartnerItemList != null) {
			this.mCachedVoucherPartnerItemList.replaceCachedItem(resultItem);
		}
	}

	public CachedVoucherPartnerItemDataLoader getCachedVoucherPartnerLoader() {
		return mCachedVoucherPartnerLoader;
	}

	public CachedVoucherPartnerItemDataSearch getCachedVoucherPartnerSearch() {
		return mCachedVoucherPartnerSearch;
	}

	/**
	 * ApiException and JSONException from either refresh propagate to the caller; if the loader
	 * refresh throws, the search refresh does not run.
	 */
	public void refreshDataAfterLogin() throws NetConnector.ApiException, JSONException {
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
		// Goes through getInstance rather than the field, which yields this same object.
		CachedVoucherPartnerItemDataLoader loader = CacheDataManager.getInstance().getCachedVoucherPartnerLoader();
		CachedVoucherPartnerItemDataLoader.DownloadDataConfig config = loader.getDataConfig();
		// The user is set before the refreshes below so that both run with the user now held by
		// the security manager.
		config.user = securityManager.getUser();
		CachedVoucherPartnerItemDataSearch search = CacheDataManager.getInstance().getCachedVoucherPartnerSearch();
		CachedVoucherPartnerItemDataSearch.SearchConfig searchConfig;
		searchConfig = search.getLastSearchConfig();
		// The last search config is null when no search has been run; then only the loader gets
		// the new user, yet refreshSearch is still called.
		if (searchConfig != null) {
			searchConfig.user = securityManager.getUser();
		}
		loader.refreshVouchers();
		search.refreshSearch();
	}

	/**
	 * Sets reedemedCount to 0 on every item in each set voucher partner list; an item present in
	 * several lists is reset once per list.
	 */
	public void removeRedeemedStatus() {
		if (this.mCachedVoucherPartnerItemListCustom != null) {
			for (VoucherPartnerItem item: this.mCachedVoucherPartnerItemListCustom.getList()) {
				item.reedemedCount = 0;
			}
		}
		if (this.mCachedVoucherPartnerItemListSearchResult != null) {
			for (VoucherPartnerItem item: this.mCachedVoucherPartnerItemListSearchResult.getList()) {
				item.reedemedCount = 0;
			}
		}
		if (this.mCachedVoucherPartnerItemList != null) {
			for (VoucherPartnerItem item: this.mCachedVoucherPartnerItemList.getList()) {
				item.reedemedCount = 0;
			}
		}
	}
}
