/*
 * Lets the user reach legal and help pages, email support, view redeemed vouchers, and turn the
 * factory sale and offers sections on or off. Each switch is a label button and a checkbox button
 * wired to the same toggle method. That method flips a boolean field, swaps the checkbox drawable
 * and writes the choice to the shared preferences. onResume reloads both fields from the
 * preferences, so the checkboxes match the stored values whenever the screen returns. Screens that
 * need a logged-in user are opened through LoginHelper rather than started directly.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;

public class ActivityMoreAbout extends Activity {

	private Button mButtonOffers;
	private Button mButtonFactorySale;
	private Button mButtonOffersCheckBox;
	private Button mButtonFactorySaleCheckBox;
	private SharedPreferences mPrefs;
	/**
	 * These mirror the stored preferences; onResume replaces the false defaults before the user
	 * can tap.
	 */
	private boolean mFactorySale = false;
	private boolean mOffers = false;
	private static final int DIALOG_CHANGES_APPLY_AFTER_RESTART = 0;
	/**
	 * Held per instance, so the restart notice shows once for each activity instance, and a
	 * recreated activity shows it again.
	 */
	private boolean mShowDialogChangesApplyAfterRestart = true;
	private Button mButtonImpressum;
	private Button mButtonAGB;
	private Button mButtonContact;
	private Button mButtonRedeemedVouchers;
	private Button mButtonFAQ;

	/** Called when the activity is first created. */
	@Override
	public void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		this.requestWindowFeature(Window.FEATURE_NO_TITLE);

		setContentView(R.layout.activity_more_about);

		// The keys "showFactory" and "showOffer" hold "1" or "0".
		mPrefs = getSharedPreferences("gutscheinbuch", MODE_PRIVATE);

		mButtonImpressum = (Button) findViewById(R.id.ButtonMoreAboutImpressum);
		mButtonAGB = (Button) findViewById(R.id.ButtonMoreAboutAGB);
		mButtonContact = (Button) findViewById(R.id.ButtonMoreAboutContact);
		mButtonRedeemedVouchers = (Button) findViewById(R.id.ButtonMoreAboutRedeemedVouchers);
		mButtonFAQ = (Button) findViewById(R.id.ButtonMoreAboutFAQ);

		mButtonOffers = (Button) findViewById(R.id.ButtonMoreAboutOffers);
		mButtonOffersCheckBox = (Button) findViewById(R.id.ButtonMoreAboutOffersCheckbox);

		mButtonFactorySale = (Button) findViewById(R.id.ButtonMoreAboutFactorySale);
		mButtonFactorySaleCheckBox = (Button) findViewById(R.id.ButtonMoreAboutFactorySaleCheckBox);

		mButtonImpressum.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonImpressum");
				// The legal, terms and FAQ pages all open ActivityMehrOpt_21 and are told apart by
				// the "typ" extra.
				gotoActivityMehrOpt_21("impressum");
			}
		});
		mButtonAGB.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonAGB");
				gotoActivityMehrOpt_21("agb");
			}
		});
		mButtonContact.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonContact");
				sendEmail();
			}
		});
		mButtonRedeemedVouchers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonRedeemedVouchers");
				gotoRedeemedVouchers();
			}
		});
		mButtonFAQ.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonFAQ");
				gotoActivityMehrOpt_21("faq");
			}
		});

		// The label and its checkbox call the same toggle, so a tap on either one flips the
		// setting once.
		mButtonOffers.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonFAQ");
				toggleCheckBoxOffers();
			}
		});
		mButtonOffersCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonFAQ");
				toggleCheckBoxOffers();
			}
		});
		mButtonFactorySale.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonFAQ");
				toggleCheckBoxFactorySale();
			}
		});
		mButtonFactorySaleCheckBox.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {

				Logger.d("OnClickListener(): mButtonFAQ");
				toggleCheckBoxFactorySale();
			}
		});

	}

	@Override
	protected void onResume() {

		// A missing key reads as "1", so both sections start enabled on a fresh install; any
		// stored value other than "1" reads as off.
		mFactorySale = mPrefs.getString("showFactory", "1").equals("1");
		mOffers = mPrefs.getString("showOffer", "1").equals("1");

		if (mFactorySale)
			mButtonFactorySaleCheckBox.setBackgroundResource(R.drawable.checkbox_checked);
		else
			mButtonFactorySaleCheckBox.setBackgroundResource(R.drawable.checkbox_unchecked);
		if (mOffers)
			mButtonOffersCheckBox.setBackgroundResource(R.drawable.checkbox_checked);
		else
			mButtonOffersCheckBox.setBackgroundResource(R.drawable.checkbox_unchecked);

		super.onResume();
	}

	/**
	 * The flag is cleared before showDialog, so the notice appears on the first toggle of either
	 * setting and not again on this instance, while the new state is still saved at once.
	 */
	private void toggleCheckBoxFactorySale() {
		if (mShowDialogChangesApplyAfterRestart) {
			mShowDialogChangesApplyAfterRestart = false;
			showDialog(DIALOG_CHANGES_APPLY_AFTER_RESTART);
		}
		mFactorySale = !mFactorySale;
		if (mFactorySale) {
			mButtonFactorySaleCheckBox.setBackgroundResource(R.drawable.checkbox_checked);

			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("showFactory", "1");
			// commit writes to storage synchronously, so the value is saved before the tap handler
			// returns.
			editor.commit();

		} else {
			mButtonFactorySaleCheckBox.setBackgroundResource(R.drawable.checkbox_unchecked);

			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("showFactory", "0");
			editor.commit();
		}
	}

	private void toggleCheckBoxOffers() {
		if (mShowDialogChangesApplyAfterRestart) {
			mShowDialogChangesApplyAfterRestart = false;
			showDialog(DIALOG_CHANGES_APPLY_AFTER_RESTART);
		}

		// Same pattern as the factory sale toggle, using the "showOffer" key.
		mOffers = !mOffers;
		if (mOffers) {
			mButtonOffersCheckBox.setBackgroundResource(R.drawable.checkbox_checked);

			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("showOffer", "1");
			editor.commit();

		} else {
			mButtonOffersCheckBox.setBackgroundResource(R.drawable.checkbox_unchecked);

			final SharedPreferences.Editor editor = mPrefs.edit();
			editor.putString("showOffer", "0");
			editor.commit();

		}

	}

	private void gotoSearch() {

		final Intent intent = new Intent(ActivityMoreAbout.this, ActivitySearch.class);

		startActivity(intent);
	}

	private void gotoMaps() {

		// Unlike the detail screen's map call, this opens the map with no extras.
		final Intent intent = new Intent(ActivityMoreAbout.this, ActivityMap.class);
		startActivity(intent);
	}

	private void gotoLeaflet() {

		final Intent intent = new Intent(ActivityMoreAbout.this, ActivityLeaflet.class);
		// The intent is handed to LoginHelper instead of being started here, so whether
		// ActivityLeaflet opens depends on checkLogin. The leaflet uses USER_LOGIN_KNOWN, while
		// the profile and redeemed-voucher screens use USER_LOGIN_AND_PASSWORD_KNOWN.
		final LoginHelper loginHelper = new LoginHelper(ActivityMoreAbout.this, intent, LoginHelper.Mode.USER_LOGIN_KNOWN);
		loginHelper.checkLogin();

	}

	private void gotoActivityMehrOpt_21(final String typ) {

		Intent intent = new Intent(ActivityMoreAbout.this, ActivityMehrOpt_21.class);

		intent.putExtra("typ", typ);
		startActivity(intent);
	}

	private void gotoProfile() {

		Intent intent = new Intent(ActivityMoreAbout.this, ActivityProfile.class);
		final LoginHelper loginHelper = new LoginHelper(ActivityMoreAbout.this, intent, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		loginHelper.checkLogin();

	}

	private void gotoRedeemedVouchers() {

		Intent intent = new Intent(ActivityMoreAbout.this, ActivityRedeemedVouchers.class);
		final LoginHelper loginHelper = new LoginHelper(ActivityMoreAbout.this, intent, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		loginHelper.checkLogin();
	}

	private void sendEmail() {

		// ACTION_SEND with text/plain leaves the choice of mail app to the system; EXTRA_EMAIL
		// takes a String array.
		Intent intent = new Intent(Intent.ACTION_SEND);
		String[] recipients = {
			"support@couponshop.example"
		};
		intent.putExtra(android.content.Intent.EXTRA_EMAIL, recipients);
		intent.putExtra(android.content.Intent.EXTRA_SUBJECT, "Anfrage über Android-App");
		intent.setType("text/plain");
		startActivity(intent);
	}

	@Override
	protected Dialog onCreateDialog(final int id) {
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);

		Dialog dialog = null;
		switch (id) {
			case DIALOG_CHANGES_APPLY_AFTER_RESTART:
				final AlertDialog.Builder builder = new AlertDialog.Builder(this);
				builder.setMessage(R.string.aenderungen_nach_neustart);
				// The dialog cannot be cancelled and the OK listener is empty, because pressing an
				// AlertDialog button already dismisses it.
				builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
					@Override
					public void onClick(final DialogInterface dialog, final int id) {
					}
				});
				dialog = builder.create();
				break;
		}
		return dialog;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		boolean handled = false;

		// Ids not listed leave handled false, so the item is not consumed here.
		switch (item.getItemId()) {

			case R.id.menuItemFavorites:
				handled = true;
				Logger.d("onOptionsItemSelected pos: menuItemFavorites");
				gotoLeaflet();
				break;
			case R.id.menuItemMap:
				gotoMaps();
				handled = true;
				Logger.d("onOptionsItemSelected pos: menuItemMap");
				break;
			case R.id.menuItemProfile:
				gotoProfile();
				handled = true;
				break;
			case R.id.menuItemSearch:
				handled = true;
				Logger.d("onOptionsItemSelected pos: menuItemSearch");
				gotoSearch();
				break;
		}

		return handled;
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		final MenuInflater menuInflater = getMenuInflater();
		menuInflater.inflate(R.menu.menu_more_about, menu);
		return true;
	}

}
