/*
 * Shows one offer of a subsidiary, looked up in the cached offer list by the "offid" and "subsid"
 * extras, with its header, address, validity text, logo and a list of its offer items. onCreate
 * finishes at once if either extra is missing. Otherwise it fills the views, binds
 * OfferHighlightListViewAdapter to the offer's items, starts the logo download, wires the click
 * listeners and runs OfferTrackingTask on the offer's tracking URL. Icon taps, row taps and menu
 * entries each start another activity, passing the offer's ids on as extras. mOffer is set once in
 * onCreate, and every later handler reads it.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.util.ArrayList;
import java.util.List;

public class ActivityOffer extends Activity {   

	/**
	 * Set in onCreate before any listener is attached; every click handler and menu action reads
	 * it.
	 */
	private Offer mOffer;  
    private OfferHighlightListViewAdapter mListViewAdapter;
    private ImageView mImageViewLogo;
    private ImageView mImageViewTelephone;
    private ImageView mImageViewEmail;
    private ImageView mImageViewOpeningHours;
    private TextView mTextViewTitle;
    private TextView mTextViewAddress;
    private TextView mTextViewValid;
    private ListView mListViewOfferHighlights;
    private TextView mTextViewHeader;
    private LinearLayout mLinearLayoutOfferLogo;
    private ImageView mImageViewOfferContentArrow;
    /**
     * Cast from mOffer.offerItems, so that list must be an ArrayList at runtime. The adapter holds
     * this same instance.
     */
    private ArrayList<Offer.OfferItem> mOfferItemsList;
    /**
     * The ids taken from the intent; gotoMore passes them on to ActivityMore.
     */
    private int mOfferId;
    private int mSubsidaryId;

    private ImageDownloader mImageDownloader;

    @Override
    public void onCreate(Bundle savedInstanceState) {
    	super.onCreate(savedInstanceState);
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	// Loads only the header logo; the list adapter owns a separate downloader.
    	mImageDownloader = new ImageDownloader();  
    	ImageDownloader.Mode mode = ImageDownloader.Mode.NO_ASYNC_TASK;         
        // mode ends up CORRECT and is applied only to the adapter's downloader, not to
        // mImageDownloader.
        mode = ImageDownloader.Mode.CORRECT;
    	Bundle extras = getIntent().getExtras();
        if (extras != null) {
            // Both ids are needed, because the cache lookup below uses them together.
            if(extras.containsKey("subsid")&&extras.containsKey("offid")) {
            	mSubsidaryId = extras.getInt("subsid");
            	mOfferId = extras.getInt("offid");
            	// The offer must already be in the cached offer list; it is found by offer id and
            	// subsidiary id together.
            	mOffer = CacheDataManager
                		.getInstance()
                		.getCachedOfferItemsList().findItemByOfferIdAndSubsidaryId(mOfferId, mSubsidaryId);
            	mOfferItemsList = (ArrayList<Offer.OfferItem>) mOffer.offerItems;
            } else {
            	// Without both ids there is no offer to show.
            	finish();
            	return;
            }
        } else {
            finish();
            return;
        }
        
        for(int i = 0; i < mOfferItemsList.size(); i++){
        }
        
        // Inflated only after the extras check, so an activity that finishes early never builds
        // its layout.
        setContentView(R.layout.activity_offer);
        mImageViewLogo = (ImageView)findViewById(R.id.ImageViewOfferLogo);
    	mImageViewTelephone = (ImageView)findViewById(R.id.ImageViewOfferPhoneCall);
    	mImageViewEmail = (ImageView)findViewById(R.id.ImageViewOfferMail);
    	mImageViewOpeningHours = (ImageView)findViewById(R.id.ImageViewOfferOpeningHours);
    	
    	mTextViewTitle = (TextView)findViewById(R.id.TextViewOfferTitle);
		mTextViewAddress = (TextView)findViewById(R.id.TextViewOfferAddress);
		mTextViewValid = (TextView)findViewById(R.id.TextViewOfferValid);
		mListViewOfferHighlights = (ListView)findViewById(R.id.ListViewOffer);
		mTextViewHeader = (TextView)findViewById(R.id.TextViewOfferHeader);
		mLinearLayoutOfferLogo = (LinearLayout)findViewById(R.id.LinearLayoutOfferLogo);
		mImageViewOfferContentArrow = (ImageView)findViewById(R.id.ImageViewOfferContentArrow);
		
		mTextViewHeader.setText(mOffer.companyName);		
		// Hide the telephone part if the telephone number is not filled
        if (mOffer.tel == null) {
            mImageViewTelephone.setVisibility(View.GONE);
        }
        // Hide the mail part if the email string is not filled
        if (mOffer.email == null) {
            mImageViewEmail.setVisibility(View.GONE);
        } 
        // Hide the Opening Hours if the URL is not filled
        if (mOffer.vendorOpeningHoursUrl == null) {
            mImageViewOpeningHours.setVisibility(View.GONE);
        }

        // Set the color of the valid part red:
        SpannableString spanString = new SpannableString(
                mOffer.validPeriodOfTimeStr);
        // The red span starts at character 11 and runs to the end, so validPeriodOfTimeStr must be
        // at least 11 characters long, or setSpan throws.
        spanString.setSpan(new ForegroundColorSpan(Color.RED), 11,
                spanString.length(), 0);
        mTextViewValid.setText(spanString);
		mTextViewTitle.setText(mOffer.title);
		mTextViewAddress.setText(mOffer.address);
		
		mListViewAdapter = new OfferHighlightListViewAdapter(
               this, R.id.TextViewOfferHighlightsTitle,
               mOfferItemsList);
       mListViewOfferHighlights.setAdapter(mListViewAdapter);
		
		mImageDownloader.download(mOffer.image_small, mImageViewLogo,
                -1,
                -1);
       
		// The ListView asks for rows during layout after onCreate returns, so this mode is in
		// place before the first getView.
		mListViewAdapter.getImageDownloader().setMode(mode);
		
		setupListeners();

        // Do the tracking after the view is created
        new OfferTrackingTask().execute(mOffer.trackingUrl);
    }

    /**
     * The email, phone and opening-hours handlers use their values without null checks; onCreate
     * has already set each icon with a null value to GONE, so those icons receive no taps.
     */
    private void setupListeners() {
        mImageViewEmail
        .setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                sendEmail();
            }
        });

        mImageViewTelephone
                .setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        placePhoneCall();
                    }
                });

        mImageViewOpeningHours
        .setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                gotoOpeningHours();
            }
        });
        
        // The logo area is clickable, and the arrow is shown, only when the offer has a PDF URL;
        // the PDF opens in whatever handles ACTION_VIEW.
        if (mOffer.pdfUrl != null) {
            // Show the list view arrow
            mImageViewOfferContentArrow.setVisibility(View.VISIBLE);
            // Show the onclick listener and open the PDF
            mLinearLayoutOfferLogo.setOnClickListener(new View.OnClickListener() {
                
                public void onClick(View v) {
                    Uri uri = Uri.parse(mOffer.pdfUrl);
                    Intent i = new Intent(Intent.ACTION_VIEW, uri);
                    startActivity(i);
                    
                }
            });
        } else {
            mImageViewOfferContentArrow.setVisibility(View.GONE);
        }
    }

    /**
     * Only reachable when vendorOpeningHoursUrl is non-null, because onCreate hides the icon
     * otherwise.
     */
    protected void gotoOpeningHours() {
        Uri uri = Uri.parse(mOffer.vendorOpeningHoursUrl);
        Intent i = new Intent(Intent.ACTION_VIEW, uri);
        startActivity(i);        
    }

    protected void gotoMultipleOffers(Offer mOffer) {
        Intent intent =
                new Intent(ActivityOffer.this, ActivityOffer.class);
        intent.putExtra("cat", mOffer.categoryID);
        intent.putExtra("offid", mOffer.offerID);
        startActivity(intent);
        
    }

    /**
     * The "offers" flag and the category and subsidiary ids go to ActivityMap.
     */
    private void gotoMaps() {
        Intent intent =
                new Intent(ActivityOffer.this, ActivityMap.class);
        intent.putExtra("cat", mOffer.categoryID);
        intent.putExtra("subsid", mOffer.subsidiaryID);
        intent.putExtra("offers", true);
        startActivity(intent);
    }
    
    /**
     * pos is the item's index in the adapter's list; ActivityOfferDetails receives it with all
     * three offer ids.
     */
    private void gotoOfferItem(Offer.OfferItem offerItem, int pos) { 
        
        Intent intent = new Intent(ActivityOffer.this, ActivityOfferDetails.class);
        intent.putExtra("cat", mOffer.categoryID);
        intent.putExtra("subsid", mOffer.subsidiaryID);
        intent.putExtra("offid", mOffer.offerID);
        intent.putExtra("offitem", pos);
        startActivity(intent);
    }
    
    private void sendEmail() {

        // EXTRA_EMAIL takes a String array, so the single address is wrapped in one; text/plain
        // lets mail apps handle the share.
        Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);
        String aEmailList[] = { mOffer.email };
        emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, aEmailList);
        emailIntent.setType("text/plain");
        startActivity(emailIntent);
    }

    private void placePhoneCall() {

        // replaceAll("\\D", "") strips every non-digit, so "(0123) 45-67" becomes "01234567"
        // before it is put after the "tel: " prefix and opened in the dialer.
        Intent dialIntent = new Intent(Intent.ACTION_DIAL,
                Uri.parse("tel: " + mOffer.tel.replaceAll("\\D", "")));
        startActivity(dialIntent);

    }
    
    private class OfferHighlightListViewAdapter extends
    ArrayAdapter<Offer.OfferItem> {
		private final ImageDownloader imageDownloader = new ImageDownloader();      
        /**
         * The same list instance as mOfferItemsList; the row click handlers index into it by
         * position.
         */
        private List<Offer.OfferItem> offerTempList;
		
		public OfferHighlightListViewAdapter(Context context,
				int textViewResourceId, List<Offer.OfferItem> objects) {
			super(context, textViewResourceId, objects);
			offerTempList = objects;
        }

		public View getView(final int position, View convertView, ViewGroup parent) {          
			final int pos = position;
			// Rows are recycled, so every property set in only one branch below must also be reset
			// in the other branch, as the visibility and image handling do.
			View row = convertView;
	        if (row == null) {
	            LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	            row = vi.inflate(R.layout.listview_offer_highlights, parent, false);
	        }
	        
	        // Each bind sets a new listener that replaces the old one, so a recycled row opens the
	        // item at its current position.
	        row.setOnClickListener(new View.OnClickListener() {
				
				public void onClick(View v) {
					gotoOfferItem(offerTempList.get(pos), pos);
				}
			});
	
	        ImageView imageViewLogo = (ImageView) row.findViewById(
	                R.id.ImageViewOfferHighlightsSymbol);
	        
	        TextView textViewTitle = (TextView) row
	                .findViewById(R.id.TextViewOfferHighlightsTitle);
	        TextView textViewDetails = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsDetails);
	        
	        TextView textViewNewPriceEuros = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsNewPriceEuros);
	        TextView textViewNewPriceCents = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsNewPriceCents);
	        TextView textViewOldPriceEuros = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsOldPriceEuros);
	        TextView textViewOldPriceCents = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsOldPriceCents);
	        TextView textViewOldPriceEuroSymbol = (TextView) row
                    .findViewById(R.id.TextViewOfferHighlightsOldPriceEuroSymbol);
	        textViewDetails.setText(offerTempList.get(position).description);
	        // Old Price is 0 if there is no old price
	        if(offerTempList.get(position).priceOriginal.equals("0")) {
	            textViewOldPriceEuroSymbol.setVisibility(View.GONE);
	            textViewOldPriceCents.setVisibility(View.GONE);
	            textViewOldPriceEuros.setVisibility(View.GONE);
	        } else {
	            // A recycled row may come with these hidden.
	            textViewOldPriceEuroSymbol.setVisibility(View.VISIBLE);
	            textViewOldPriceCents.setVisibility(View.VISIBLE);
	            textViewOldPriceEuros.setVisibility(View.VISIBLE);
	            // A non-"0" original price must contain a dot. Example: "19.99" gives dot 2, cents
	            // "99" and euros "statt 19,".
	            int dot = offerTempList.get(position).priceOriginal.lastIndexOf(".");
	            textViewOldPriceCents.setText(offerTempList.get(position).priceOriginal.substring(dot+1));
	            textViewOldPriceEuros.setText("statt " + offerTempList.get(position).priceOriginal.substring(0, dot) + ",");
	        }
	        
	        // A price without a dot, such as "0" or "49", is whole euros.
	        String priceOffer = offerTempList.get(position).priceOffer;
	        // Example: "12.90" gives cents "90" and euros "12,"; "49" has dot -1 and gives "00"
	        // and "49,".
	        int dot = priceOffer.lastIndexOf(".");
	        textViewNewPriceCents.setText(dot < 0 ? "00" : priceOffer.substring(dot+1));
	        textViewNewPriceEuros.setText(priceOffer.substring(0, dot < 0 ? priceOffer.length() : dot) + ",");
	        textViewTitle.setText(offerTempList.get(position).title);
	        
	        if(offerTempList.get(position).image_small!=null) {
	            imageDownloader.download(offerTempList.get(position).image_small,
	                    imageViewLogo, -1, -1);
	        } else {
	            // Cleared so that a recycled row does not keep the previous item's image.
	            imageViewLogo.setImageDrawable(null);
	        }

	        return row;
		}
   
		/**
		 * Lets onCreate set the download mode on the downloader that the rows use.
		 */
		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}       
	   
    }
    
    
    private void gotoSearch() {
    	Intent intent = new Intent(ActivityOffer.this, ActivitySearch.class);
        startActivity(intent);
    }
    
    private void gotoProfile() {
    	Intent myIntent = new Intent(this, ActivityProfile.class);
        // The profile intent is passed to LoginHelper.checkLogin rather than started directly.
        new LoginHelper(this, myIntent, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN)
                .checkLogin();
    }
    
    private void gotoMore() {
    	Intent intent = new Intent(ActivityOffer.this, ActivityMore.class);
    	intent.putExtra("offers", true);
    	intent.putExtra("offid", mOfferId);
    	intent.putExtra("subsid", mSubsidaryId);
        // Both ids are passed on so ActivityMore can refer back to this offer.
        startActivity(intent);
    }
   
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_offer, menu);
    	return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
	        boolean result = true;
	        switch (item.getItemId()) {
	        case R.id.menuItemMap:
    			gotoMaps();
    			break;  
	        case R.id.menuItemProfile:
        		gotoProfile();
        		break;
	        case R.id.menuItemSearch:
        		gotoSearch();
        		break;
	        case R.id.menuItemMore:
        		gotoMore();
        		break;	        
	        default:
        		// Returning false hands unknown items back to the framework's default handling.
        		result = false;
        		break;
	        }
	        return result;
    }    
    
    /**
     * 
     * Does the tracking data transfer.
     * 
     */
    private class OfferTrackingTask extends AsyncTask<String, String, Boolean> {

        @Override
        protected Boolean doInBackground(String... params) {
            String trackingUrl = params[0];
            Logger.d("OfferTrackingTask: " + trackingUrl);
            try {
                NetConnector.getContent(trackingUrl);
            } catch (NetConnector.ApiException e) {

                return false;
            }
            return true;
        }

        @Override
        public void onPostExecute(Boolean result) {
            // Nothing to do after tracking
        }

    }

}
