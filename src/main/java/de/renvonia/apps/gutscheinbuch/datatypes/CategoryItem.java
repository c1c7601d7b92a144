/*
 * Plain holder for one category. The constructor sets all of it once: ID, name, an integer amount,
 * an HTTP link to the icon and the icon's file name.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

public class CategoryItem {

	public String categoryId;
	public String categoryName;
	public int categoryAmount;
	public String categoryIconHttp;
	public String categoryIconFileName;

	public CategoryItem(String id, String name, int amount,
			String httpLinkToIcon, String iconFileName) {
		categoryId = id;
		categoryName = name;
		categoryAmount = amount;
		categoryIconHttp = httpLinkToIcon;
		categoryIconFileName = iconFileName;
	}
}
