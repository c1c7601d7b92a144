/*
 * Caches offers in which one offer id can appear several times, once per subsidiary. Lookups and
 * filters match on offerID and subsidiaryID, and filterItems can first collapse the list to one
 * entry per offer id.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.Offer;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

public class CachedOfferItemList {

	private List<Offer> mCachedOfferList;

	/**
	 * Unlike the other cached list classes, the constructor is public and starts with an empty
	 * list, so a new instance is usable before buildFromList replaces that list.
	 */
	public CachedOfferItemList() {
		this.mCachedOfferList = new ArrayList<Offer>();
	}

	public static CachedOfferItemList buildFromList(List<Offer> offerItems) {
		if (offerItems == null) {
			throw new NullPointerException("Null list given");
		}
		CachedOfferItemList cachedItemList = new CachedOfferItemList();
		cachedItemList.mCachedOfferList = offerItems;
		return cachedItemList;
	}


	public List<Offer> getList() {
		return mCachedOfferList;
	}

	
	public List<Offer> filterItems(String categoryId, Integer subsidiaryId, boolean removeSubsidaries) {
		List<Offer> data = this.mCachedOfferList;
		if (removeSubsidaries) {
			// Deduplication runs before the subsidiary filter: with offers (1,A), (1,B), (2,A) and
			// subsidiary B, only (1,A) and (2,A) remain after it, so the result is empty.
			data = removeSubsidariesFromItems();
		}

		List<Offer> result = new ArrayList<Offer>();
		for (Offer item : data) {
			// "alle" stands for every category, so it skips only the category check.
			if (categoryId != null && !categoryId.equals("alle")) {

				if (!categoryId.equalsIgnoreCase(item.categoryID)) {
					continue;
				}
			}
			// A null subsidiaryId accepts every subsidiary.
			if ((subsidiaryId != null) && (!subsidiaryId.equals(item.subsidiaryID))) {
				continue;
			}
			result.add(item);
		}
		return result;
	}

	/**
	 * @return a new list with only the first item per offer id
	 */
	public List<Offer> removeSubsidariesFromItems() {
		List<Offer> data = this.mCachedOfferList;
		List<Offer> result = new ArrayList<Offer>();
		HashSet<Integer> couponIds = new HashSet<Integer>();
		for (Offer item : data) {
			// HashSet.add returns false for an id already seen, so later subsidiaries of the same
			// offer are dropped while list order is kept.
			if (couponIds.add(item.offerID)) {
				result.add(item);
			}
		}
		return result;
	}

	/**
	 * Compares the argument with offerID and returns the first match, whichever subsidiary that
	 * is.
	 */
	public Offer findItemByCouponId(Integer couponId) {
		for (Offer item : mCachedOfferList) {
			if (couponId.equals(item.offerID)) {
				return item;
			}
		}
		return null;
	}

	public Offer findItemByOfferIdAndSubsidaryId(Integer offerId, Integer subsidaryId) {
		for (Offer item : mCachedOfferList) {
			// Both arguments must be non-null, since equals is called on each.
			if (offerId.equals(item.offerID) && (subsidaryId.equals(item.subsidiaryID))) {
				return item;
			}
		}
		return null;
	}

	/*
	 * @return a list with all items for the given offer id, empty if none is found
	 */
	public List<Offer> findItemListByCouponId(Integer couponId) {
		ArrayList<Offer> result = new ArrayList<Offer>();
		for (Offer item : mCachedOfferList) {
			if (couponId.equals(item.offerID)) {
				result.add(item);
			}
		}
		return result;
	}

}
