/*
 * Keeps the given factory sale list as is and offers a lookup by id and filtering by category id
 * over it.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;

import java.util.ArrayList;
import java.util.List;

public class CachedFactorySaleItemList {

	private List<FactorySaleItem> mCachedFactorySaleItemList;

	private CachedFactorySaleItemList() {
	}

	public static CachedFactorySaleItemList buildFromList(List<FactorySaleItem> factorySaleItems) {
		if (factorySaleItems == null) {
			throw new NullPointerException("Null list given");
		}
		CachedFactorySaleItemList cachedItemList = new CachedFactorySaleItemList();
		cachedItemList.mCachedFactorySaleItemList = factorySaleItems;
		return cachedItemList;
	}

	public List<FactorySaleItem> getList() {
		return mCachedFactorySaleItemList;
	}

	/**
	 * Returns the first item whose id equals the argument, or null if none does; id must be
	 * non-null, since equals is called on it.
	 */
	public FactorySaleItem findItemById(Integer id) {
		for (FactorySaleItem item : mCachedFactorySaleItemList) {
			if (id.equals(item.id)) {
				return item;
			}
		}
		return null;
	}
	/**
	 * 
	 * @param categoryId
	 * @return a new list with the items of the given category, or all items if categoryId is null
	 */
	public List<FactorySaleItem> filterItems(String categoryId) {
		// Category ids are compared ignoring case, and the result is a fresh list, so callers can
		// change it without touching the cache.
		List<FactorySaleItem> data = this.mCachedFactorySaleItemList;
		List<FactorySaleItem> result = new ArrayList<FactorySaleItem>();
		for (FactorySaleItem item : data) {
			if ((categoryId == null) || (categoryId.equalsIgnoreCase(item.categoryID))) {
				result.add(item);
			}
		}
		return result;
	}
}
