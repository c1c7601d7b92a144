/*
 * Builds a category list restricted to free (isGratis) voucher partners. The first entry, "alle",
 * carries the total count of free items, and one entry follows for each category name with its own
 * count.
 */
package de.renvonia.apps.gutscheinbuch.cache;

import android.webkit.URLUtil;

import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.Logger;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

public class CachedCategoryFreeItemList {

	private List<CategoryItem> mCachedCategoryFreeItemList;

	private CachedCategoryFreeItemList() {
	}

	public List<CategoryItem> getList() {
		return mCachedCategoryFreeItemList;
	}

	public static CachedCategoryFreeItemList buildFromList(ArrayList<VoucherPartnerItem> vouchersList) {

		if (vouchersList == null) {
			throw new NullPointerException("Null list given");
		}
		ArrayList<CategoryItem> catFreeList = new ArrayList<CategoryItem>();
		HashMap<String, CategoryItem> map = new HashMap<String, CategoryItem>();

		// Counts every free item, including those with a null category, which get no entry of
		// their own; for example, three free items, two in one category and one with null, give
		// "alle" 3 and that category 2.
		int catAnz = 0;
		for (VoucherPartnerItem item : vouchersList) {
			if (item.isGratis) {
				// Keyed by category name, not categoryID; a null name is never stored, so
				// containsKey is false for it and such items are skipped each time.
				if (map.containsKey(item.category)){
					map.get(item.category).categoryAmount++;
				} else {
					if (item.category != null) {
						map.put(item.category, new CategoryItem(item.categoryID, item.category, 1, item.categoryItem,URLUtil.guessFileName(item.categoryItem, null, null)));
					}
				}
				catAnz++;
			}
		}
		catFreeList.add(new CategoryItem("alle", "Alle Kategorien", catAnz, null,null));

		// HashMap key order is unspecified, so the category entries after "alle" come in no fixed
		// order.
		Set<String> keys = map.keySet();
		for (String key:keys){
			Logger.d("ADDING "+key+"    "+map.get(key).categoryAmount+ "   "+map.get(key).categoryIconFileName);
			catFreeList.add(map.get(key));
		}
		catFreeList.trimToSize();

		CachedCategoryFreeItemList cachedItemList = new CachedCategoryFreeItemList();
		cachedItemList.mCachedCategoryFreeItemList = catFreeList;
		return cachedItemList;
	}
}
