/*
 * Shows a web page for a voucher or an offer and lets the options menu jump to that item's map or
 * detail screen. onCreate reads the launch intent once: whether the "offers" extra is present
 * picks the mode and which id is stored, "pageTitle" sets the header text, and the "https" extra
 * is the URL loaded into the WebView. The menu handlers then use the stored mode and ids to build
 * the intent for the next activity.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.WebView;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.util.Logger;

public class ActivityWeb extends Activity {

	private enum Mode {
		MODE_VOUCHER,
		MODE_OFFER
	}
	/**
	 * Set in onCreate; when the intent carries no extras it stays MODE_VOUCHER and every id stays
	 * 0.
	 */
	private Mode mode = Mode.MODE_VOUCHER;
	private int mOfferId;
	private int mCouponId;
	private int mSubsidaryId;
	private WebView mWebView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);
		// Must come before setContentView, because Android rejects window features requested after
		// the content has been set.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_webview);

		final Bundle vBundle = getIntent().getExtras();
		if (vBundle != null) {
			// Only the key's presence counts, not its value; in offer mode mCouponId stays 0, and
			// in voucher mode mOfferId does.
			if (vBundle.containsKey("offers")) {
				mode = Mode.MODE_OFFER;
				mOfferId = vBundle.getInt("offid");
				mSubsidaryId = vBundle.getInt("subsid");
			} else {
				mode = Mode.MODE_VOUCHER;
				mCouponId = vBundle.getInt("coupid");
				mSubsidaryId = vBundle.getInt("subsid");
			}
		}

		final String pageTitle = getIntent().getStringExtra("pageTitle");
		if (pageTitle != null) {
			final TextView tv = (TextView) findViewById(R.id.TextViewWebHeader);
			tv.setText(pageTitle);
		}
        
		mWebView = (WebView) findViewById(R.id.WebView);

		String url = getIntent().getStringExtra("https");
		mWebView.loadUrl(url);
	}


	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// A page opened without a voucher or offer (a factory sale's) has no map or detail screen.
		if (!getIntent().hasExtra("coupid") && !getIntent().hasExtra("offid")) {
			// Returning false keeps the options menu from being shown at all.
			return false;
		}
		getMenuInflater().inflate(R.menu.menu_vendor_images, menu);
		return true;
	}


	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = true;

		switch (item.getItemId()) {
		case R.id.menuItemMap:
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			// In voucher mode the map entry opens ActivityMap with the coupon id; in offer mode it
			// opens ActivityMap with the "offers" flag and the offer id.
			switch (mode) {
			case MODE_VOUCHER:
				gotoMapsOffer();
				break;
			case MODE_OFFER:
				gotoVoucherOffer();
				break;
			}
			break;
		case R.id.menuItemVoucher:
			Logger.d("onOptionsItemSelected pos: menuItemVoucher");
			switch (mode) {
			case MODE_VOUCHER:
				gotoVoucher();
				break;
			case MODE_OFFER:
				gotoOffer();
				break;
			}
			break;
			
		default:
			// Returning false leaves items not handled here to the framework's normal processing.
			result = false;
		}
		return result;
	}


	private void gotoMapsOffer() {
		final Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("coupid", mCouponId);
		intent.putExtra("subsid", mSubsidaryId);
		startActivity(intent);
	}

	private void gotoVoucherOffer() {
		final Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("offers", true);
		intent.putExtra("offid", mOfferId);
		intent.putExtra("subsid", mSubsidaryId);
		startActivity(intent);
	}

	private void gotoVoucher() {
		final Intent intent = new Intent(this, ActivityVoucher.class);
		intent.putExtra("coupid", mCouponId);
		intent.putExtra("subsid", mSubsidaryId);
		startActivity(intent);
	}
	
	private void gotoOffer() {
		final Intent intent = new Intent(this, ActivityOffer.class);
		intent.putExtra("offid", mOfferId);
		intent.putExtra("subsid", mSubsidaryId);
		startActivity(intent);

	}
	
}
