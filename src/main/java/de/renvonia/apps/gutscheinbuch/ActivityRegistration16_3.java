/*
 * Shows the choices for funding an account: charge it now, register a serial number, enter a
 * promotional code, or save an initial credit. When the launching intent carries a "userProfile"
 * extra, the charge and initial-credit buttons are hidden, the header changes and the mode becomes
 * MODE_NORMAL. That mode is read only when the serial and promo buttons build the intent for
 * ActivityKonto_16_3_a, where it becomes the "irp" flag. Each button starts the next screen and
 * then finishes this one, while the options menu opens favorites, map, search or about screens
 * without closing it.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.util.GotoActivity;
import de.renvonia.apps.gutscheinbuch.util.Logger;

public class ActivityRegistration16_3 extends Activity
{

	/**
	 * Tells whether the screen runs inside the registration flow or was opened from a user
	 * profile; gotoActivityKonto_16_3_a turns it into a boolean extra.
	 */
	private enum Mode
	{
		MODE_NORMAL,
		MODE_IN_REGISTRATION_PROCESS
	}

	private Button mButtonChargeAccountImmediate;
	private Button mButtonRegisterSerial;
	private Button mButtonEnterPromotionalCode;
	private Button mButtonSaveInitialCredit;
	private TextView mTextViewHeader;
	private GotoActivity mGotoActivity;
	/**
	 * Starts as registration; onCreate switches it to MODE_NORMAL only when the "userProfile" key
	 * is present, whatever value that key holds.
	 */
	private Mode mode = Mode.MODE_IN_REGISTRATION_PROCESS;

	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_registration_16_3);
		mGotoActivity = new GotoActivity(this);

		mButtonChargeAccountImmediate = (Button) findViewById(R.id.ButtonRegistrationChargeAccountImmediate);
		mButtonRegisterSerial = (Button) findViewById(R.id.ButtonRegistrationRegisterSerial);
		mButtonEnterPromotionalCode = (Button) findViewById(R.id.ButtonRegistrationEnterPromotionalCode);
		mButtonSaveInitialCredit = (Button) findViewById(R.id.ButtonRegistrationSaveInitialCredit);
		mTextViewHeader = (TextView) findViewById(R.id.TextViewHeader_16_3);

		// getExtras() returns null when the intent carries no extras, so the null check must come
		// before containsKey.
		final Bundle extras = this.getIntent().getExtras();
		if (extras != null && extras.containsKey("userProfile"))
		{
			//Mit Benutzerprofil aufgerufen: kein Konto aufladen und kein Anfangssaldo erfassen.
			mButtonChargeAccountImmediate.setVisibility(View.GONE);
			mButtonSaveInitialCredit.setVisibility(View.GONE);
			mTextViewHeader.setText(R.string.konto_aufladen);
			mode = Mode.MODE_NORMAL;
		}

		// Every button handler calls finish() after starting its target, so pressing back from the
		// next screen skips this chooser.
		mButtonChargeAccountImmediate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mGotoActivity.registration(ActivityRegistration.Mode.MODE_CHARGE_ACCOUNT_AFTER_REGISTRATION);
				finish();
			}

		});

		mButtonRegisterSerial.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// true marks a serial number; the promotional-code button below calls the same
				// method with false.
				gotoActivityKonto_16_3_a(true);
				finish();
			}
		});

		mButtonEnterPromotionalCode.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				gotoActivityKonto_16_3_a(false);
				finish();
			}
		});

		mButtonSaveInitialCredit.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				mGotoActivity.registration(ActivityRegistration.Mode.MODE_ADD_INITIAL_BALANCE_AFTER_REGISTRATION);
				finish();
			}

		});

	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		getMenuInflater().inflate(R.menu.menu_registration_16_3, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning true reports the item as handled; the default branch returns false so the
		// framework can treat unknown items itself.
		boolean ret = true;
		switch (item.getItemId())
		{
			case R.id.menuItemFavorites:
				Logger.d("onOptionsItemSelected pos: menuItemFavorites");
				mGotoActivity.leaflet();
				break;
			case R.id.menuItemMap:
				Logger.d("onOptionsItemSelected pos: menuItemMap");
				gotoMaps();
				break;
			case R.id.menuItemSearch:
				Logger.d("onOptionsItemSelected pos: menuItemSearch");
				gotoSearch();
				break;
			case R.id.menuItemMore:
				Logger.d("onOptionsItemSelected pos: menuItemMore");
				gotoMoreAbout();
				break;
			default:
				ret = false;
		}
		return ret;
	}

	private void gotoMoreAbout()
	{
		Intent intent = new Intent(this, ActivityMoreAbout.class);
		startActivity(intent);
	}

	private void gotoMaps()
	{
		Intent intent = new Intent(this, ActivityMap.class);
		startActivity(intent);
	}

	private void gotoSearch()
	{
		Intent intent = new Intent(this, ActivitySearch.class);
		startActivity(intent);
	}

	/**
	 * "irp" is derived from the mode and "eser" from the argument. For example, opened with a user
	 * profile and the promo button pressed gives irp=false and eser=false; during registration
	 * with the serial button it gives irp=true and eser=true.
	 */
	private void gotoActivityKonto_16_3_a(boolean isSerialCode)
	{
		Intent intent = new Intent(this, ActivityKonto_16_3_a.class);
		switch (mode)
		{
			case MODE_NORMAL:
				Logger.d("gotoActivityKonto_16_3_a EXTRA_IN_REGISTRATION_PROCESS false ");
				intent.putExtra("irp", false);
				break;
			case MODE_IN_REGISTRATION_PROCESS:
				Logger.d("gotoActivityKonto_16_3_a EXTRA_IN_REGISTRATION_PROCESS true ");
				intent.putExtra("irp", true);
				break;
		}

		intent.putExtra("eser", isSerialCode);
		startActivity(intent);
	}

	private void gotoActivityKonto_16_4()
	{
		Intent intent = new Intent(this, ActivityKonto_16_4.class);
		startActivity(intent);
	}

	private void gotoRegistrationChargeAccount()
	{
		Intent intent = new Intent(this, ActivityRegistration.class);
		intent.putExtra("extchacc", true);
		startActivity(intent);
		finish();
	}

	private void gotoRegistration()
	{
		Intent intent = new Intent(this, ActivityRegistration.class);
		startActivity(intent);
	}
}
