/*
 * Holds the given factory sale category list as is, without copying; buildFromList is the only way
 * to get an instance and throws NullPointerException for null.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;

import java.util.List;

public class CachedFactorySaleCategoryItemList {

	private List<CategoryItem> mCachedFactorySaleCategoryItemList;

	private CachedFactorySaleCategoryItemList() {
	}

	public static CachedFactorySaleCategoryItemList buildFromList(List<CategoryItem> categoryItems) {
		if (categoryItems == null) {
			throw new NullPointerException("Null list given");
		}
		CachedFactorySaleCategoryItemList cachedItemList = new CachedFactorySaleCategoryItemList();
		cachedItemList.mCachedFactorySaleCategoryItemList = categoryItems;
		return cachedItemList;
	}

	public List<CategoryItem> getList() {
		return mCachedFactorySaleCategoryItemList;
	}

}
