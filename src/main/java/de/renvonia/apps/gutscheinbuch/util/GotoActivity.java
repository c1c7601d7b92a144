/*
 * Starts the app's screens from a stored Context. Each method builds an explicit Intent for one
 * activity and adds extras that tell the target how to behave. Leaflet and profile are not started
 * directly; their intents are handed to LoginHelper with different login modes, and checkLogin
 * decides what happens next. The Mode enum chooses which data set the map screen shows.
 */
package de.renvonia.apps.gutscheinbuch.util;

import android.content.Context;
import android.content.Intent;

import de.renvonia.apps.gutscheinbuch.ActivityLeaflet;
import de.renvonia.apps.gutscheinbuch.ActivityMap;
import de.renvonia.apps.gutscheinbuch.ActivityMoreAbout;
import de.renvonia.apps.gutscheinbuch.ActivityProfile;
import de.renvonia.apps.gutscheinbuch.ActivityRegistration;
import de.renvonia.apps.gutscheinbuch.ActivityRegistration16_3_b;
import de.renvonia.apps.gutscheinbuch.ActivityRegistration_17_2;
import de.renvonia.apps.gutscheinbuch.ActivitySearch;
import de.renvonia.apps.gutscheinbuch.datatypes.BooksWhereFroms;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;

public class GotoActivity {
	
	/**
	 * Every start goes through this context. If it is not an Activity, Android requires
	 * FLAG_ACTIVITY_NEW_TASK, and no method here sets it.
	 */
	private Context mContext;
	
	public enum Mode {
		MODE_VOUCHER_PARTNERS,
		MODE_FACTORY_SALES,
		MODE_OFFERS,
		MODE_FREEBIES
	}

	public GotoActivity(Context context) {
		mContext = context;
	}
	
	public void moreAbout() {
		Intent i = new Intent(mContext, ActivityMoreAbout.class);
		mContext.startActivity(i);
	}
	
	/**
	 * The intent is passed to LoginHelper with USER_LOGIN_KNOWN and is not started here. Whether
	 * ActivityLeaflet opens depends on checkLogin.
	 */
	public void leaflet() {
		Intent intent = new Intent(mContext, ActivityLeaflet.class);
		LoginHelper loginHelper = 
			new LoginHelper(mContext, intent, LoginHelper.Mode.USER_LOGIN_KNOWN);
		
			loginHelper.checkLogin();
		
	}
	
	/**
	 * Same hand-off as leaflet(), but with USER_LOGIN_AND_PASSWORD_KNOWN as the mode.
	 */
	public void profile() {
		Intent intent = new Intent(mContext, ActivityProfile.class);
		LoginHelper loginHelper = 
			new LoginHelper(mContext, intent, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		
		loginHelper.checkLogin();
	}
	
	public void search() {
		Intent intent = new Intent(mContext, ActivitySearch.class);
		intent.putExtra("booksWhereFroms", "SENF");
		mContext.startActivity(intent);
	}

	
	public void activityRegistration_16_3b(BooksWhereFroms booksWhereFroms, String serialNumber) {
		Intent intent = new Intent(mContext, ActivityRegistration16_3_b.class);
		// Passed as Serializable. This works because BooksWhereFroms and the ArrayList and HashMap
		// it holds are all serializable.
		intent.putExtra("booksWhereFroms", booksWhereFroms);
		intent.putExtra("serialNumber", serialNumber);
		mContext.startActivity(intent);
	}
	
	public void activityRegistration_17_2() {
		Intent intent = new Intent(mContext, ActivityRegistration_17_2.class);
		mContext.startActivity(intent);
	}
	
	/**
	 * Only two modes add a flag, under the keys "extchacc" and "initalbal". Every other mode
	 * starts the screen with no extra.
	 */
	public void registration(ActivityRegistration.Mode mode) {
		Intent intent = new Intent(mContext, ActivityRegistration.class);
		
		switch (mode) {
		case MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION:
			intent.putExtra("extchacc", true);
			break;
		case MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION:
			intent.putExtra("initalbal", true);
			break;
		default:
			break;
		}
		
		mContext.startActivity(intent);
	}
	
	/**
	 * "ecp" is set on every call. MODE_FACTORY_SALES adds "factorySale" and MODE_OFFERS adds
	 * "offers". MODE_VOUCHER_PARTNERS and MODE_FREEBIES add neither, so the map receives the same
	 * extras for both.
	 */
	public void maps(Mode mode, boolean gotoCurrentPosition) {
		
		Intent intent = new Intent(mContext, ActivityMap.class);
		intent.putExtra("ecp", gotoCurrentPosition);
		
		if (mode == Mode.MODE_FACTORY_SALES) {
			intent.putExtra("factorySale", true);
		}
		if (mode == Mode.MODE_OFFERS) {
			intent.putExtra("offers", true);
		}
		mContext.startActivity(intent);
		
	}
}
