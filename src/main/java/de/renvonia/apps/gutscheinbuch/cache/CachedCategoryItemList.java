/*
 * Wraps a given category list without copying it, so later changes to that list show through
 * getList.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;

import java.util.List;

public class CachedCategoryItemList {

	private List<CategoryItem> mCachedCategoryItemList;

	private CachedCategoryItemList() {
	}

	/**
	 * This is the only way to get an instance, since the constructor is private; null input throws
	 * NullPointerException.
	 */
	public static CachedCategoryItemList buildFromList(List<CategoryItem> categoryItems) {
		if (categoryItems == null) {
			throw new NullPointerException("Null list given");
		}
		CachedCategoryItemList cachedItemList = new CachedCategoryItemList();
		cachedItemList.mCachedCategoryItemList = categoryItems;
		return cachedItemList;
	}

	public List<CategoryItem> getList() {
		return mCachedCategoryItemList;
	}


}
