package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CachedVoucherPartnerItemList {

	/**
	 * Wrap the list of partner items in a list, which can be cached.
	 * 
	 * @param pPartnerItems The list of partner items to be wrapped.
	 * @return The cached list.
	 */
	public static CachedVoucherPartnerItemList buildFromList(List<VoucherPartnerItem> pPartnerItems) {
		// The given list is stored, not copied. Later changes through either reference show in
		// both.
		if (pPartnerItems == null) throw new NullPointerException("Null list given");
		CachedVoucherPartnerItemList cachedItemList = new CachedVoucherPartnerItemList();
		cachedItemList.mCachedVoucherPartnerItemList = pPartnerItems;
		return cachedItemList;
	}

	/**
	 * Get the list of partner items.
	 */
	public List<VoucherPartnerItem> getList() {
		return mCachedVoucherPartnerItemList;
	}

	/**
	 * Filter the product list, by category and subsidary.
	 * @param removeSubsidaries keep only the first item of each coupon ID
	 */
	public List<VoucherPartnerItem> filterItems(String pCategoryID, Integer pSubsidaryID, boolean removeSubsidaries) {
		List<VoucherPartnerItem> filteredList = new ArrayList<VoucherPartnerItem>();
		List<VoucherPartnerItem> tempData = mCachedVoucherPartnerItemList;
		
		if (removeSubsidaries) {
			tempData = removeSubsidariesFromItems();
		}		
		
		for (VoucherPartnerItem item : tempData) {
			// "alle" stands for every category, so it skips only the category check.
			if (pCategoryID != null && !pCategoryID.equals("alle")) {
				if (!pCategoryID.equalsIgnoreCase(item.categoryID)) {
					continue;
				}
			}
			if ((pSubsidaryID != null) && (!pSubsidaryID.equals(item.subsidaryId))) {
				continue;
			}
			item.distance = item.getDistance().toString();
			filteredList.add(item);
		}
		return filteredList;
	}
	
	/**
	 * Keeps the first item per coupon ID in list order. Add returns false for an ID already seen;
	 * all items with a null ID count as one.
	 */
	public List<VoucherPartnerItem> removeSubsidariesFromItems() {
		List<VoucherPartnerItem> result = new ArrayList<VoucherPartnerItem>();
		
		HashSet<Integer> previousIDs = new HashSet<Integer>();
		
		for (VoucherPartnerItem item : mCachedVoucherPartnerItemList) {
			if (previousIDs.add(item.couponId)) {
				result.add(item);
			} 
		}
		return result;
	}

	/**
	 * Find a single item for the given coupon ID.
	 */
	public VoucherPartnerItem findItemByCouponId(Integer couponId) {
		// couponId must not be null. The first match in list order is returned.
		for (VoucherPartnerItem i : mCachedVoucherPartnerItemList) {
			if (couponId.equals(i.couponId)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Find a single item for the given coupon ID and the subsidary ID.
	 */
    public VoucherPartnerItem findItemByCouponIdAndSubsidaryId(Integer couponId, Integer subsidaryId) {
		for (VoucherPartnerItem i : mCachedVoucherPartnerItemList) {
			if (couponId.equals(i.couponId) && subsidaryId.equals(i.subsidaryId)) {
				return i;
			}
		}
		return null;
	}

	/**
	 * Find all coupons for the given ID.
	 * 
	 * The result is sorted by the coupons order in the list.
	 */
    public List<VoucherPartnerItem> findItemListByCouponId(Integer couponId) {
		List<VoucherPartnerItem> items = new ArrayList<VoucherPartnerItem>();
		for (VoucherPartnerItem i : mCachedVoucherPartnerItemList) {
			if (couponId.equals(i.couponId)) {
				items.add(i);
			}
		}
		return items;
	}

	/**
	 * Put the new data into the list, replacing the current one.
	 * 
	 * This method does nothing, if the item is the same as the old one.
	 */
	public boolean replaceCachedItem(VoucherPartnerItem pItem) {
		boolean inserted = false;
		// Items are keyed by coupon ID together with subsidary ID.
		VoucherPartnerItem oldItem = findItemByCouponIdAndSubsidaryId(pItem.couponId, pItem.subsidaryId);
		if (oldItem != null) {
			// Compares by identity: passing the cached object itself changes nothing but still
			// reports true.
			if (pItem != oldItem) {
				mCachedVoucherPartnerItemList.set(mCachedVoucherPartnerItemList.indexOf(oldItem), pItem);
			}
			inserted = true;
		}
		return inserted;
	}
	
	/**
	 * Put the new data into the list.
	 * 
	 * This method override any existing data.
	 */
	public void putCachedItem(VoucherPartnerItem pItem) {
		// Appends at the end only when no item with the same coupon and subsidary ID exists.
		if (!replaceCachedItem(pItem)) {
			mCachedVoucherPartnerItemList.add(pItem);
		}
	}

	private List<VoucherPartnerItem> mCachedVoucherPartnerItemList = new ArrayList<VoucherPartnerItem>();
}
