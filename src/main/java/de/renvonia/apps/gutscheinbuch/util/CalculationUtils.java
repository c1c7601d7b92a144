package de.renvonia.apps.gutscheinbuch.util;

import android.text.format.Time;

import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class CalculationUtils {
	/**
	 * Empty strings or strings without "km" count as 0, so they sort with the nearest items. A
	 * null argument throws NullPointerException.
	 */
	public static int compareAndExtractDoubles(String v1, String v2) {
        // Get the numbers, ignoring the trailing "km".
        Double result1;
        Double result2;
 
        if(!v1.equals("") && v1.contains("km")) {
                result1 = convertToDouble(v1);
        } else {
                result1 = 0.0;
        }
 
        if(!v2.equals("") && v2.contains("km")) {
                result2 = convertToDouble(v2);
        } else {
                result2 = 0.0;
        }
 
        return result1.compareTo(result2);
	}
 
	private static Double convertToDouble(String v1) {
	        String num;
	        Double result1 = 0.0;
	 
	        try {
	                // Drops the last two characters, expecting a "km" suffix. For example,
	                // "12,34km" becomes "12.34" and then 12.34.
	                num = v1.substring(0, v1.length() - 2);
	                num = num.replace(",", ".");
	                num = num.trim();
	                result1 = Double.valueOf(num);
	        }
	        catch(NumberFormatException e) {
	        		// An unparsable number counts as 0 instead of aborting the sort.
	        		result1 =  0.0;
	        		Logger.e("ActivityVoucherPartner - sortByDistance: " + e);
	        }
	        return result1;
	}
 
	/**
	 * Sorts in place, nearest first, by the distance strings. getDistance must have filled them
	 * beforehand, or a null distance throws.
	 */
	public static void sortByDistance(List<VoucherPartnerItem> listToSort)
	{
	       Collections.sort(listToSort,
	                new Comparator<VoucherPartnerItem>() {
	                        public int compare(VoucherPartnerItem object1,
	                                        VoucherPartnerItem object2) {
	                                String v1 = object1.distance;
	                                String v2 = object2.distance;
	                                int result = compareAndExtractDoubles(v1, v2);
	                                return result;
	                        }
	                });
	}
	
	/**
	 * calculates the time left for activation or expiry
	 */
	public static String calculateTimeLeft(String couponValidTo, String days, boolean showMinutes) {
		
		Logger.d(" calculateTimeLeft(): couponValidTo = " + couponValidTo);

		//1. Get the date when the coupon will expire
		Time mTimeValidTo = new Time(Time.TIMEZONE_UTC);
		// couponValidTo must be RFC 3339 text. Parsing starts in UTC and is then shown in CET.
		mTimeValidTo.parse3339(couponValidTo);
		
		mTimeValidTo.switchTimezone("CET");
		mTimeValidTo.normalize(false);
		
		//2. Get the time right now in CET and subtract from the couponValidTo time
		Logger.d(" calculateTimeLeft()");
		Time mTimeNow = new Time("CET");
		mTimeNow.setToNow();
		mTimeNow.normalize(false);

		// For an expired coupon, "now" is moved to 4 hours (14400000 ms) before expiry, so the
		// displayed time left is never negative.
		if ((mTimeValidTo.toMillis(false) - mTimeNow.toMillis(false)) < 0) {
			mTimeNow.set(mTimeValidTo.toMillis(false) - 14400000);
		}

		Time mTimeLeft = new Time("CET");
		// The difference in milliseconds is stored as an epoch instant, so its date fields are
		// read as days and hours.
		mTimeLeft.set(mTimeValidTo.toMillis(false) - mTimeNow.toMillis(false));
		mTimeLeft.normalize(false);
		
		//every day is now 24 hours again, subtract the timezone offset hours
		if(mTimeValidTo.isDst == 0)
			mTimeLeft.hour -= 2;
		else
			mTimeLeft.hour -= 3;
		
		mTimeLeft.normalize(false);
		
		
		/*
		 *  strange behavior:
		 *  the date will shift (and the month) these are hours, minutes, seconds and milliseconds after the actual start date
		 *  so --d if date is >= 1 - this does not look really nicer :|
		 */
		Logger.d("mTimeLeft: " + mTimeLeft.toMillis(true) + "    " + mTimeLeft.toMillis(false));
		// The days from 1 January 1970 to the date reached are the whole days left, across months
		// and years.
		mTimeLeft.monthDay = Time.getJulianDay(mTimeLeft.toMillis(false), mTimeLeft.gmtoff) - Time.EPOCH_JULIAN_DAY;
		
		String timeLeft = "";
		// Exactly one day uses the fixed word "Tag", more days use the caller's word, and zero
		// shows hours only.
		if(mTimeLeft.monthDay != 0) {
			if(mTimeLeft.monthDay == 1)
				if(showMinutes)
					timeLeft = mTimeLeft.format("%d Tag %H Std. %M Min.");
				else
					timeLeft = mTimeLeft.format("%d Tag %H Std.");
			else
				if(showMinutes)
					timeLeft = mTimeLeft.format("%d " + days + " %H Std. %M Min.");
				else
					timeLeft = mTimeLeft.format("%d " + days + " %H Std.");
		} else {
			if(showMinutes)
				timeLeft = mTimeLeft.format("%H Std. %M Min.");
			else
				timeLeft = mTimeLeft.format("%H Std.");
		}

		return timeLeft;
	}
}
