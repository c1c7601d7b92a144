/*
 * Data record for one factory sale, with company, contact, address, category, media and image
 * fields. getDistance derives a display distance from the item's coordinates and the shared
 * location in GutscheinbuchSettings. It also writes that result into the public distance field,
 * which sorting can read afterwards.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import android.location.Location;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import java.text.DecimalFormat;
import java.util.List;

public class FactorySaleItem {

	public int id;

	public Double latitude;
	public Double longitude;

	public String companyName;
	public String companyName2;
	public String description;
	public String category;
	public String categoryItem;
	public String categoryID;
	public String url;
	public String videoUrl;
	public String email;
	public String tel;
	public String street;
	public String houseNumber;
	public String zip;
	public String city;
	public String country;
	public String address;
	public String addressOneLine;
	public String distance;
	public String mapIcon;

	//other data
	public String userTopUpAccountUrl;
	public String userName;
	public String factorySaleOpeningHoursUrl;
	
	//Pictures
	public List<String> images;
	
	
	/**
	 * Per-instance formatter that always writes two decimals, so 1.5342 becomes 1.53.
	 */
	DecimalFormat df = new DecimalFormat("0.00");

	public static FactorySaleItem buildItemWithDefaultValues() {
		FactorySaleItem item = new FactorySaleItem();

		return item;
	}
	
	/**
	 * Has a side effect: each call overwrites the distance field, so the field is only current
	 * after this method has run.
	 */
	public CharSequence getDistance() {
		String result;
		
		// All three values are needed: the shared MY_LOCATION and both coordinates. If any is
		// null, the else branch runs.
		if(GutscheinbuchSettings.MY_LOCATION != null && latitude!= null && longitude!= null) {
			Location factorySaleLocation = new Location("API");
			factorySaleLocation.setLatitude(latitude);
			factorySaleLocation.setLongitude(longitude);
			// distanceTo returns metres, so dividing by 1000 gives kilometres. For example, 1534.2
			// m becomes 1.5342, is formatted as 1.53 and ends as "1,53km" after the separator
			// swap.
			distance = (df.format((factorySaleLocation.distanceTo(GutscheinbuchSettings.MY_LOCATION) / 1000)) + "km");
			if(distance != null)
				distance = distance.replace(".", ",");
			result = distance;
		} else {
			// the field keeps "0km" for sorting, the display value stays empty
			distance = "0km";
			result = "";
		}
		return result;
	}
}
