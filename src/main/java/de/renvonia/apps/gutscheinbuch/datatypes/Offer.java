/*
 * Data record for one offer: IDs, coordinates, vendor links, address, validity as strings and
 * Dates, PDF page range, images and a list of sub-items. getDistance fills the distance field from
 * the coordinates and the shared MY_LOCATION. The inner OfferItem type carries the details of each
 * item and is created through getNewOfferItem.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import android.location.Location;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class Offer {

	public int offerID;
	public int vendorID;
	public int subsidiaryID;

	public Double latitude;
	public Double longitude;

	public String title;
	public String companyName;
	public String category;
	public String categoryItem;
	public String categoryID;
	public String vendorUrl;
	public String vendorMenuUrl;
	public String vendorUPUrl;
	public String vendorOpeningHoursUrl;
	public String videoUrl;
	public String trackingUrl;
	public String streetHint;
	public String email;
	public String tel;
	public String tel2;
	public String street;
	public String houseNumber;
	public String zip;
	public String city;
	public String country;
	public String address;
	public String addressOneLine;
	public String distance;
	public String mapIcon;
	public String image_small;

	public String validFrom;
	public Date validFromDate;
	public String validTo;
	public String validPeriodOfTimeStr;
	/**
	 * Validity is kept twice, as raw text and as Date, plus a combined period string. Nothing here
	 * keeps the two in step.
	 */
	public Date validToDate;

	public boolean hasMultiple;

	public String item_trackingUrl;

	public int pdfFirstPage;
	public int pdfLastPage;
	public String pdfUrl;
	
	//Pictures
	public List<String> images;

	/**
	 * Starts null; it must be assigned before items are added.
	 */
	public List<OfferItem> offerItems;

	DecimalFormat df = new DecimalFormat("0.00");

	public static Offer buildItemWithDefaultValues() {
		Offer item = new Offer();
		// Only subsidiaryID gets a non-default start value, Integer.MIN_VALUE instead of 0.
		// Callers can test for it to tell an unassigned subsidiary from a real one.
		item.subsidiaryID = Integer.MIN_VALUE;

		return item;
	}

	/**
	 * Works like the factory sale version: metres divided by 1000, two decimals, the dot swapped
	 * for a comma and "km" appended. For example, 820 m becomes "0,82km". The distance field is
	 * overwritten on every call.
	 */
	public CharSequence getDistance() {
		String result;

		if(GutscheinbuchSettings.MY_LOCATION != null && latitude!= null && longitude!= null) {
			Location offerLocation = new Location("API");
			offerLocation.setLatitude(latitude);
			offerLocation.setLongitude(longitude);
			distance = (df.format((offerLocation.distanceTo(GutscheinbuchSettings.MY_LOCATION) / 1000)) + "km");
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

	/**
	 * OfferItem is a non-static inner class, so it needs an enclosing Offer. This method supplies
	 * that instance, which outside code would otherwise have to write as offer.new OfferItem().
	 */
	public OfferItem getNewOfferItem() {
		return new OfferItem();
	}
	
	/**
	 * Per-item texts, prices kept as strings, validity as text and Date, and the item's page in
	 * the offer PDF.
	 */
	public class OfferItem {

		public String title;
		public String subtitle;
		public String description;

		public String longDescription;
		public String priceOffer;
		public String priceOriginal;
		public String trackingUrl;
		public String info;


		public String image_small;
		public String validFrom;
		public Date validFromDate;
		public String validTo;
		public String validPeriodOfTimeStr;
		public Date validToDate;

		public int pageInPdf;
		
		//Pictures
		public List<String> images;
		
	}
}
