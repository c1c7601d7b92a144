/*
 * Serializable record for one voucher partner coupon: coordinates, deal and price text, codes,
 * validity, vendor links and status flags. Instances can only be created through
 * buildItemWithDefaultValues. getDistance and getPrice turn the raw fields into comma-decimal
 * display strings, and getDistance also stores its result in the distance field.
 */
package de.renvonia.apps.gutscheinbuch.datatypes;

import android.location.Location;

import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;

import java.io.Serializable;
import java.text.DecimalFormat;
import java.util.Date;
import java.util.List;

public class VoucherPartnerItem implements Serializable {

	private static final long serialVersionUID = -553686574904494372L;

	/**
	 * Possible values of the type field below. Nothing in this class checks that type holds one of
	 * them.
	 */
	public static final int TYPE_SERIAL_NUMBER = 0;
	public static final int TYPE_CODE = 1;
	public static final int TYPE_DEBIT = 2;
	public static final int TYPE_GRATIS = 3;

	public int type;
	
	public Double latitude;
	public Double longitude;

	public String dateStr;
	public Date date;

	public String partnerName;
	public String deal;
	public String price;
	public String category;
	public String categoryItem;
	public String categoryID;
	public String couponRuleUrl;
	public String shortDescription;
	public String longDescription;
	public String validUntil;
	public String address;
	public String distance;
	public int couponId;
	
	public String mapIcon;
	public String vendorUPUrl;
	public String vendorMenuUrl;
	public String mail;
	public String tel;
	
	public int subsidaryId;	
	public String imageURL;
	
	public String barcodeImage;
	public String code;
	public String completeCode;
	public String amount;
	public String couponValidFrom;
	public String couponValidTo;
	
	//other data
	public String userTopUpAccountUrl;
	public String userName;
	public String codeImage;
	
	public List<String> vendorImages;
	public String videoUrl;
	
	public String availability;
	public int reedemedCount;
	public String redeemedDateTime;
	public boolean isNew;
	public boolean isLastMinute;
	public boolean isTip;
	public boolean isGratis;
	public boolean isRedeemable;
	public boolean alreadyOnLeaflet;
	public boolean hasMultiple;
	public boolean hasValidCoupon;
	
	public String subtitle;
	
	DecimalFormat df = new DecimalFormat("0.00");

	/**
	 * Private, so buildItemWithDefaultValues is the only way to create an instance, and every item
	 * starts with its defaults.
	 */
	private VoucherPartnerItem() {
		
	}
	
	public static VoucherPartnerItem buildItemWithDefaultValues() {
		VoucherPartnerItem item = new VoucherPartnerItem();
		item.isGratis = false;
		item.isLastMinute = false;
		// Integer.MIN_VALUE instead of the int default 0 marks the subsidiary as not yet assigned.
		// The two false assignments above only restate the boolean defaults.
		item.subsidaryId = Integer.MIN_VALUE;

		return item;
	}
	
	/**
	 * Unlike Offer and FactorySaleItem, this returns "0km" rather than an empty string when the
	 * location or coordinates are missing. The display therefore shows the same value that
	 * sortByDistance compares. For example, 2345 m becomes "2,35km".
	 */
	public CharSequence getDistance() {
		
		if(GutscheinbuchSettings.MY_LOCATION != null && latitude!= null && longitude!= null) {
			Location voucherPartnerLocation = new Location("API");
			voucherPartnerLocation.setLatitude(latitude);
			voucherPartnerLocation.setLongitude(longitude);
			distance = (df.format((voucherPartnerLocation.distanceTo(GutscheinbuchSettings.MY_LOCATION) / 1000)) + "km");
			if(distance != null)
				distance = distance.replace(".", ",");
		} else {
			distance = "0km";
		}
		return distance;
	}
	
	/**
	 * A null or empty price gives "0,00 €". Otherwise the text is kept as is, apart from swapping
	 * dots for commas: "4.5" gives "4,5 €" with no padding to two decimals.
	 */
	public String getPrice() {
		String tempPrice = "0,00 €";
		
		if(price != null && price.length() > 0) {

			tempPrice = price.replace(".", ",") + " €"; 
			
		}
		return tempPrice;
	}
}
