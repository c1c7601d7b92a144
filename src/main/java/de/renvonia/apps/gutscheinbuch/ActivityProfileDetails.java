/*
 * Shows a menu page reached from the profile, with buttons for transactions and serial numbers. It
 * forwards the "ProfileCredit" string it was started with to ActivityTransactions. Its options
 * menu opens the map, search and more-about screens, or returns to the profile through
 * LoginHelper, which performs the login check before ActivityProfile is shown.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.widget.Button;

import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;

public class ActivityProfileDetails extends Activity {

	private Button mButtonTransactionDetails, mButtonSerialNumbers;

	// ******************************************************************
	// Override methods
	// ******************************************************************
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Android requires this call before setContentView.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_profile_details);

		mButtonTransactionDetails = (Button) findViewById(R.id.ButtonProfileDetailsTransactions);
		mButtonTransactionDetails.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				gotoTransactions();
			}
		});

		mButtonSerialNumbers = (Button) findViewById(R.id.ButtonProfileDetailsSerialNumbers);
		mButtonSerialNumbers.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				gotoMySerialNumbers();
			}
		});
	}

	// ******************************************************************
	// Private methods
	// ******************************************************************
	private void gotoTransactions() {
		Intent intent = new Intent(this, ActivityTransactions.class);
		// Relies on being started with extras, as ActivityProfile.gotoProfileDetails does, since
		// containsKey is called on the result.
		Bundle receivedExtras = this.getIntent().getExtras();
		// The credit is forwarded only when present, so ActivityTransactions may start without it.
		if (receivedExtras.containsKey("ProfileCredit")) {
			intent.putExtra("ProfileCredit", receivedExtras.getString("ProfileCredit"));
		}
		startActivity(intent);
	}

	private void gotoMySerialNumbers() {
		Intent intent = new Intent(this, ActivityMySerialNumbers.class);
		startActivity(intent);
	}

	// ******************************************************************
	// Handle menu
	// ******************************************************************
	private void gotoSearch() {
		Intent intent = new Intent(this, ActivitySearch.class);
		startActivity(intent);
	}

	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		startActivity(intent);
	}

	private void gotoProfile() {
		Intent intent = new Intent(this, ActivityProfile.class);
		// Goes back to the profile through checkLogin in USER_LOGIN_AND_PASSWORD_KNOWN mode, not
		// by starting ActivityProfile directly.
		LoginHelper loginHelper = new LoginHelper(this, intent,
				LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		loginHelper.checkLogin();
	}

	private void gotoMoreAbout() {
		Intent intent = new Intent(this, ActivityMoreAbout.class);
		startActivity(intent);
	}

	// ******************************************************************
	// Menu-related handling
	// ******************************************************************
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_profile_details, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem msg_item) {
		boolean returnVal = true;

		switch (msg_item.getItemId()) {
		case R.id.menuItemMap:
			gotoMaps();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			break;
		case R.id.menuItemProfile:
			gotoProfile();
			Logger.d("onOptionsItemSelected pos: menuItemProfile");
			break;
		case R.id.menuItemSearch:
			Logger.d("onOptionsItemSelected pos: menuItemSearch");
			gotoSearch();
			break;
		case R.id.menuItemMore:
			gotoMoreAbout();
			Logger.d("onOptionsItemSelected pos: menuItemMore");
			break;
		default:
			// Unknown item ids return false, so the framework can handle them.
			returnVal = false;
		}
		return returnVal;
	}
}
