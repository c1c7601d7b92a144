/*
 * Shows one factory sale item, looked up in the cached factory sale list by the id in the "coupid"
 * extra. onCreate resolves the item and binds the views. onResume fills them each time the screen
 * returns, hiding every contact or info icon whose field is empty. Clicks on the icons that remain
 * open an email chooser, the dialer, an image gallery activity or an in-app web page, and the
 * options menu opens the map for this item. Every handler reads the same mFactorySaleItem, so
 * onCreate must set it before any of them run.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;
import java.util.List;

public class ActivityFactorySale extends Activity {
	private ImageView mImageViewMail, mImageViewPhone, mImageViewLogo, mImageViewHours, mImageViewPics;
	private TextView mTextViewFactorySaleName, mTextViewFactorySaleDeal, mTextViewFactorySaleDetails2, mTextViewFactorySaleDealDetails;
	private int mCouponId;
	private FactorySaleItem mFactorySaleItem;
	private final ImageDownloader imageDownloader = new ImageDownloader();
		
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Window features must be requested before setContentView adds content, so this call has
		// to stay ahead of it.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		
		// The id is put there by ActivityFactorySalePartners.gotoFactorySale. The extras bundle
		// must exist, and if the key is absent, Bundle.getInt yields 0.
		mCouponId = getIntent().getExtras().getInt("coupid");
		// fillInData and all click handlers dereference this item without a null check, so the
		// rest of the screen assumes the lookup found a match.
		mFactorySaleItem = CacheDataManager.getInstance().getCachedFactorySaleItemsList().findItemById(mCouponId);
		Logger.d("ActivityFactorySale   id: " + mCouponId);

		setContentView(R.layout.activity_factory_sale);
		setupWidgets();
		setupListeners();
	}
	
	@Override
	protected void onResume() {
		// Runs on every resume, not only after creation, so the views are rebound whenever the
		// user comes back from the mail app, dialer, gallery or web page.
		fillInData();
		super.onResume();
	}
	
	private void setupWidgets() {
		mImageViewMail = (ImageView) findViewById(R.id.ImageViewFactorySaleMail);
		mImageViewPhone = (ImageView) findViewById(R.id.ImageViewFactorySalePhoneCall);
		mImageViewPics = (ImageView) findViewById(R.id.ImageViewFactorySalePics);
		mImageViewHours = (ImageView) findViewById(R.id.ImageViewFactorySaleOpeningHours);
		mTextViewFactorySaleName = (TextView) findViewById(R.id.TextViewFactorySaleName);
		mTextViewFactorySaleDeal = (TextView) findViewById(R.id.TextViewFactorySaleDeal);
		mTextViewFactorySaleDealDetails = (TextView) findViewById(R.id.TextViewFactorySaleDealDetails);
		mTextViewFactorySaleDetails2 = (TextView) findViewById(R.id.TextViewFactorySaleDetails2);
		mImageViewLogo = (ImageView) findViewById(R.id.ImageViewFactorySaleLogo);		
	}
	
	private void setupListeners() {
		mImageViewMail.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewMail");
				sendEmail();			
			}
		});	
		
		mImageViewPhone.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewPhone");
				placePhoneCall();			
			}
		});
		
		mImageViewPics.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewPics");
				gotoVendorImages(mFactorySaleItem.images);			
			}
		});
		
		mImageViewHours.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewHours");
				gotoWeb(mFactorySaleItem.factorySaleOpeningHoursUrl);			
			}
		});
		
	}
	
	
	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		// The map screen gets the same id plus a factorySale flag set to true.
		intent.putExtra("coupid", mCouponId);
		intent.putExtra("factorySale", true);
		startActivity(intent);
	}
	
	
	private void gotoWeb(String https) {
		Intent intent = new Intent(this, ActivityWeb.class);
		intent.putExtra("https", https);
		startActivity(intent);
	}
	
	private void gotoVendorImages(List<String> vendorImages) {
		Intent intent = new Intent(this, ActivityVendorImages.class);
		// putStringArrayListExtra takes an ArrayList, so the item's images list must be an
		// ArrayList at runtime or this cast throws ClassCastException.
		intent.putStringArrayListExtra("vendorImages", (ArrayList<String>)vendorImages);
		startActivity(intent);
	}

	
	private void fillInData() {
		mTextViewFactorySaleName.setText(mFactorySaleItem.companyName);
		mTextViewFactorySaleDetails2.setText(mFactorySaleItem.address);
		// An empty description hides both the deal heading and its details text, rather than
		// showing a heading with nothing under it.
		if (mFactorySaleItem.description.length() != 0) {
			mTextViewFactorySaleDealDetails.setText(mFactorySaleItem.description);
		}
		else {
			mTextViewFactorySaleDeal.setVisibility(View.GONE);
			mTextViewFactorySaleDealDetails.setVisibility(View.GONE);
		}

		
		// Visibility is only ever switched to GONE here, so any icon still visible has a non-empty
		// field, and that is what its click handler relies on.
		if (mFactorySaleItem.email.length() == 0) mImageViewMail.setVisibility(View.GONE);
		if (mFactorySaleItem.tel.length() == 0) mImageViewPhone.setVisibility(View.GONE);
		if (mFactorySaleItem.images.size() == 0) mImageViewPics.setVisibility(View.GONE);
		if (mFactorySaleItem.factorySaleOpeningHoursUrl.length() == 0) mImageViewHours.setVisibility(View.GONE);
		// Without a category item the logo view keeps whatever the layout defines.
		if (mFactorySaleItem.categoryItem != null) imageDownloader.download(mFactorySaleItem.categoryItem, mImageViewLogo, -1, -1);
	}
	
	private void sendEmail(){
		Intent i = new Intent(Intent.ACTION_SEND);
		// EXTRA_EMAIL expects a String array, hence the one-element array.
		String[] recipients = {mFactorySaleItem.email};
		i.putExtra(Intent.EXTRA_EMAIL, recipients);
		i.setType("text/plain");
		startActivity(i);
	}

	private void placePhoneCall(){
		// Every non-digit but the plus is stripped before dialing. For example, "+49 89 123"
		// becomes "+4989123". ACTION_DIAL only opens the dialer and places no call.
		Intent phoneIntent = new Intent(Intent.ACTION_DIAL, Uri.parse("tel: "+mFactorySaleItem.tel.replaceAll("[^\\d+]", "") ));
		startActivity(phoneIntent);
	}
	
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_factory_sale, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the map entry is handled and reports true. Any other id returns false, leaving it
		// to default menu handling.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menuItemMap:
			Logger.d("onOptionsItemSelected pos: " + "menuItemMap");
			gotoMaps();
			result = true;
			break;
		}
		return result;
	}
	
}
