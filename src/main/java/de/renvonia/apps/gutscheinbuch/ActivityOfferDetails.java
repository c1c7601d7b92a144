/*
 * Shows the details of one offer item, looked up in the cached offer list using the ids passed in
 * the launching intent. onCreate reads the extras and resolves mOffer and mOfferItem. It then sets
 * the layout, binds the widgets in setupWidgets and fills them in fillInData, which needs both the
 * widgets and the offer, so that order is required. Tapping the logo opens the item's image
 * gallery, and the PDF button opens the offer's PDF URL with ACTION_VIEW. The options menu offers
 * call, email and opening hours, and each entry is removed when the offer lacks the matching
 * field.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;

public class ActivityOfferDetails extends Activity {
	/**
	 * Offer id and subsidiary id together select the offer from the cache, and both are passed on
	 * again when opening ActivityWeb.
	 */
	private int mOfferId;
	private int mSubsidaryId;
	/**
	 * Index into mOffer.offerItems that picks the item shown in this screen.
	 */
	private int mOfferItemPos;
	private Offer.OfferItem mOfferItem;
	private Offer mOffer;
	private ImageDownloader mImageDownloader;

	private ImageView mImageViewMagnifyingGlass;
	private ImageView mImageViewLogo;
	private TextView mTextViewTitle;
	private TextView mTextViewLongDesc;
	private TextView mTextViewOldPriceEuros;
	private TextView mTextViewOldPriceCents;
	private TextView mTextViewNewPriceEuros;
	private TextView mTextViewNewPriceCents;
	private TextView mTextViewHeader;
	private LinearLayout mLinearLayoutOldPrice;
	private LinearLayout mLinearLayoutNewPrice;
	private LinearLayout mLinearLayoutContent;
	private LinearLayout mLinearLayoutButton;
	private Button mPdfButton;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Window features must be requested before setContentView, which is why this comes first.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		mImageDownloader = new ImageDownloader();

		Bundle extras = getIntent().getExtras();

		// With no extras at all the activity finishes and returns at once, so no layout is
		// inflated.
		if (extras != null) {
			// check for the required extras
			if (extras.containsKey("subsid") && extras.containsKey("offid")
					&& extras.containsKey("offitem")) {
				mSubsidaryId = extras.getInt("subsid");
				mOfferId = extras.getInt("offid");
				mOffer = CacheDataManager.getInstance()
						.getCachedOfferItemsList()
						.findItemByOfferIdAndSubsidaryId(mOfferId, mSubsidaryId);
				mOfferItemPos = extras.getInt("offitem");
				// mOfferItem is taken by position from the offer found above, so that lookup has
				// to run first.
				mOfferItem = mOffer.offerItems.get(mOfferItemPos);
			}
		} else {
			finish();
			return;
		}

		Logger.d("ActivityOffer   onCreate  mSubsidaryId:" + mSubsidaryId
				+ "   mOfferId:" + mOfferId);
		setContentView(R.layout.activity_offer_details);
		setupWidgets();
		fillInData();
	}

	private void setupWidgets() {
		mImageViewMagnifyingGlass = (ImageView) findViewById(R.id.ImageViewOfferDetailsMag);
		mImageViewLogo = (ImageView) findViewById(R.id.ImageViewOfferDetailsLogo);
		mTextViewTitle = (TextView) findViewById(R.id.TextViewOfferDetailsTitle);
		mTextViewLongDesc = (TextView) findViewById(R.id.TextViewOfferDetailsLongDesc);
		mTextViewOldPriceEuros = (TextView) findViewById(R.id.TextViewOfferDetailsOldPriceEuros);
		mTextViewOldPriceCents = (TextView) findViewById(R.id.TextViewOfferDetailsOldPriceCents);
		mTextViewNewPriceEuros = (TextView) findViewById(R.id.TextViewOfferDetailsNewPriceEuros);
		mTextViewNewPriceCents = (TextView) findViewById(R.id.TextViewOfferDetailsNewPriceCents);
		mTextViewHeader = (TextView) findViewById(R.id.TextViewOfferDetailsHeader);
		mLinearLayoutOldPrice = (LinearLayout) findViewById(R.id.LinearLayoutOfferDetailsOldPrice);
		mLinearLayoutNewPrice = (LinearLayout) findViewById(R.id.LinearLayoutOfferDetailsNewPrice);
		mLinearLayoutContent = (LinearLayout) findViewById(R.id.LinearLayoutOfferDetailsContentDetails);
		mLinearLayoutButton = (LinearLayout) findViewById(R.id.LinearLayoutOfferDetailsPdfButton);
		mPdfButton = (Button) findViewById(R.id.ButtonOfferDetailsPdf);

		mImageViewLogo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewMail");
				gotoImages();
			}
		});

		mPdfButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewMail");
				gotoPdf();
			}
		});
	}

	/**
	 * A null text becomes an empty string, and every euro sign in the text is replaced by a line
	 * break.
	 */
	private CharSequence cleanUnmapableChars(final String pUnicodeString) {
		if (pUnicodeString == null) {
			return "";
		}

		return pUnicodeString.replaceAll("€", "\n");
	}

	private void fillInData() {
		if (mOffer.images.size() > 0) {
			mImageDownloader.download(mOffer.images.get(0), mImageViewLogo, -1,
					-1);
		} else {
			mImageViewMagnifyingGlass.setVisibility(View.GONE);
		}
		mTextViewTitle.setText(mOfferItem.title);
		mTextViewLongDesc
				.setText(cleanUnmapableChars(mOfferItem.longDescription));

		Logger.d("ActivityOfferDetails     priceOriginal:"
				+ mOfferItem.priceOriginal);

		// A price of exactly "0" hides the whole old-price row. Any other value is split at its
		// last dot, so "19.90" shows cents "90" and euros "19,".
		if ((mOfferItem.priceOriginal.equals("0"))) {
			mLinearLayoutOldPrice.setVisibility(View.GONE);
		} else {
			int lDotPos = mOfferItem.priceOriginal.lastIndexOf(".");
			mTextViewOldPriceCents.setText(mOfferItem.priceOriginal
					.substring(lDotPos + 1));
			mTextViewOldPriceEuros.setText(mOfferItem.priceOriginal.substring(
					0, lDotPos)
					+ ",");
		}
		// The offer price has no zero check and is always split the same way. A price without a
		// dot, such as "0" or "49", is whole euros.
		int lDotPos = mOfferItem.priceOffer.lastIndexOf(".");
		// For "49" the dot index is -1, giving cents "00" and euros "49,". For "7.5" it gives
		// cents "5" and euros "7,".
		mTextViewNewPriceCents.setText(lDotPos < 0 ? "00" : mOfferItem.priceOffer
				.substring(lDotPos + 1));
		mTextViewNewPriceEuros.setText(mOfferItem.priceOffer.substring(0,
				lDotPos < 0 ? mOfferItem.priceOffer.length() : lDotPos) + ",");

		mTextViewHeader.setText(mOffer.companyName);

		// With a PDF URL the content gets the shadow-bar background and an 80-pixel bottom padding
		// around the now visible button row. Otherwise all paddings shrink and the button row is
		// removed from the layout.
		if (mOffer.pdfUrl != null) {
			mLinearLayoutContent
					.setBackgroundResource(R.drawable.background_white_shadow_bar);
			mLinearLayoutContent.setPadding(16, 16, 16, 80);
			mLinearLayoutNewPrice.setPadding(0, 10, 10, 40);
			mLinearLayoutButton.setVisibility(View.VISIBLE);

		} else {
			mLinearLayoutContent
					.setBackgroundResource(R.drawable.background_white_shadow);
			mLinearLayoutContent.setPadding(16, 16, 16, 16);
			mLinearLayoutButton.setVisibility(View.GONE);
			mLinearLayoutNewPrice.setPadding(0, 10, 10, 10);
		}
	}

	private void gotoImages() {
		final Intent lImagesIntent = new Intent(this, ActivityVendorImages.class);
		// putStringArrayListExtra takes an ArrayList, hence the cast of the item's image list
		// passed under the key "vendorImages".
		lImagesIntent.putStringArrayListExtra("vendorImages",
				(ArrayList<String>) mOfferItem.images);
		startActivity(lImagesIntent);
	}
	
	private void gotoPdf() {					
		// Reached only from the PDF button, which is visible only when pdfUrl is not null.
		// ACTION_VIEW lets the system choose the viewing app.
		final Uri uri = Uri.parse(mOffer.pdfUrl);
		final Intent lIntent = new Intent(Intent.ACTION_VIEW, uri);
		startActivity(lIntent);
	}

	private void gotoWeb(final String pUrl) {
		Intent i = new Intent(this, ActivityWeb.class);
		// The URL travels under the key "https", together with an offers flag and both ids.
		i.putExtra("https", pUrl);
		i.putExtra("offers", true);
		i.putExtra("offid", mOfferId);
		i.putExtra("subsid", mSubsidaryId);
		startActivity(i);
	}

	private void placePhoneCall() {
		Intent i = new Intent(android.content.Intent.ACTION_DIAL,
				Uri.parse("tel: " + mOffer.tel.replaceAll("\\D", "")));
		startActivity(i);
	}

	private void sendEmail() {
		final Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
		// EXTRA_EMAIL expects a String array, so the single address is wrapped in a one-element
		// array.
		final String[] lRecipients = new String[] { mOffer.email, };
		emailIntent
				.putExtra(android.content.Intent.EXTRA_EMAIL, lRecipients);
		emailIntent.setType("text/plain");
		startActivity(emailIntent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {
		getMenuInflater().inflate(R.menu.menu_offer_details, menu);

		// Entries whose offer field is null are removed, so the handlers below only ever run for
		// fields that are present.
		if (mOffer.tel == null) {
			menu.removeItem(R.id.menuItemCall);
		}

		if (mOffer.email == null) {
			menu.removeItem(R.id.menuItemEmail);
		}

		if (mOffer.vendorOpeningHoursUrl == null) {
			menu.removeItem(R.id.menuItemOpeningHours);
		}
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Ids not matched below leave this false, which tells the framework the selection was not
		// handled here.
		boolean return_value = false;

		switch (item.getItemId()) {
		case R.id.menuItemCall:
			placePhoneCall();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			return_value = true;
			break;
		case R.id.menuItemEmail:
			sendEmail();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			return_value = true;
			break;
		case R.id.menuItemOpeningHours:
			gotoWeb(mOffer.vendorOpeningHoursUrl);
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			return_value = true;
			break;
		}
		return return_value;
	}

}
