/*
 * Shows a voucher list in one of three modes, picked from the launching intent's extras: the
 * partners of a category, the branches of one partner, or the offer items of one branch. onCreate
 * reads the cached offer data, sets the header, builds the matching adapter, and then sorts
 * partner lists by name or by distance depending on the stored GPS mode. Tabs 1 and 2 re-sort the
 * same list object that the partner adapter displays, so notifyDataSetChanged is enough to redraw
 * it. Partner rows either relaunch this activity with "cat" and "offid" to open a partner's
 * branches, or open ActivityOffer with "offid" and "subsid".
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityOfferPartners extends Activity {

	/**
	 * Tab 1 sorts by distance and tab 2 by name; tabs 3 and 4 are hidden in setupTabs and get no
	 * listeners.
	 */
	private ImageView mImageViewTab1;
	private ImageView mImageViewTab2;
	private ImageView mImageViewTab3;
	private ImageView mImageViewTab4;
	private TextView mTextViewTab1;
	private TextView mTextViewTab2;
	private TextView mTextViewTab3;
	private TextView mTextViewTab4;

	/**
	 * Set only in MODE_OFFERS, where its offerItems list feeds the item adapter.
	 */
	private Offer mOffer;

	private ListView mListViewOfferPartners;
	/**
	 * Created only in MODE_OFFERS; the two partner modes use mCategoryListViewAdapter instead.
	 */
	private OfferListViewAdapter mOfferListViewAdapter;
	/**
	 * Used by both partner modes, and also by the sort methods and the tab listeners, so those
	 * must not run in MODE_OFFERS, where this stays null.
	 */
	private OfferPartnerListViewAdapter mCategoryListViewAdapter;

	private ArrayList<Offer> mOfferList;
	private ArrayList<Offer.OfferItem> mOfferItemsList;

	/**
	 * Read once in onCreate; partner rows also check it to decide whether to show a distance.
	 */
	private boolean mGpsMode;

	private FrameLayout mFrameLayoutVoucherPartnersTabs;

	/**
	 * The mode decides which list is loaded, which adapter is built, and what a row click opens.
	 */
	private enum Mode {MODE_OFFER_PARTNRES, MODE_SUBSIDAIRIES, MODE_OFFERS};
	private Mode mode;
	private TextView mTextViewHeader;
	/**
	 * Stays null in MODE_OFFERS, and gotoMaps passes it on as it is.
	 */
	private String mCategoryId;
	/**
	 * mOfferId and mSubsidaryId keep their default 0 in any mode that does not set them, which is
	 * the value the final log line shows.
	 */
	private int mOfferId;
	private int mSubsidaryId;


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_voucher_partners);


		mTextViewHeader = (TextView)findViewById(R.id.TextViewVoucherPartnersHeader);
		
		// is GPS mode enabled?
		GutscheinbuchSecurityManager manager = GutscheinbuchSecurityManager.getInstance();
		// The mode is read once here, so a later change to the setting takes effect only on the
		// next onCreate.
		mGpsMode = manager.getGpsMode();
		

		Bundle extras = getIntent().getExtras();

		// check what content was delivered by the caller
		if (extras != null) {

			// The extras are checked in this order: "cat" without "offid" selects partners, "cat"
			// with "offid" selects branches, and "subsid" with "offid" selects items. For example,
			// a bundle holding all three keys matches the second branch.
			if (extras.containsKey("cat") && !extras.containsKey("offid")) {
				// this mode shows all offer partners of a category
				mode = Mode.MODE_OFFER_PARTNRES;
				mCategoryId = extras.getString("cat");

				// The cast assumes the cache returns an ArrayList; any other List type would throw
				// a ClassCastException here.
				mOfferList = (ArrayList<Offer>)CacheDataManager.getInstance().getCachedOfferItemsList().filterItems(mCategoryId , null ,true);
				// Expects the filtered list to hold at least one offer, because its first entry
				// supplies the header text of a single category.
				mTextViewHeader.setText("alle".equals(mCategoryId) ? "Alle Kategorien" : mOfferList.get(0).category);

				Logger.d("ActivityOfferPartners mode = Mode.MODE_OFFER_PARTNRES");

			} else if (extras.containsKey("cat") && extras.containsKey("offid")) {
				// this mode  shows all subsidiaries of a partner
				mode = Mode.MODE_SUBSIDAIRIES;
				mCategoryId = extras.getString("cat");
				mOfferId = extras.getInt("offid");

				// These extras come from gotoMultipleOffers. The first match supplies the partner
				// name for the header, so the lookup must find at least one entry.
				mOfferList = (ArrayList<Offer>) CacheDataManager.getInstance().getCachedOfferItemsList().findItemListByCouponId(mOfferId);
				mTextViewHeader.setText(mOfferList.get(0).companyName);

				Logger.d("ActivityOfferPartners 	mode = Mode.MODE_SUBSIDAIRIES;");

			} else if (extras.containsKey("subsid") && extras.containsKey("offid")) {
				//this mode  shows all offerlist entries of a subsidiarie
				mode = Mode.MODE_OFFERS;
				mCategoryId = null;
				mSubsidaryId = extras.getInt("subsid");
				mOfferId = extras.getInt("offid");

				// Looks up the single offer for this offer and branch pair; the header and the
				// item list both read from it.
				mOffer = CacheDataManager.getInstance().getCachedOfferItemsList().findItemByOfferIdAndSubsidaryId(mOfferId, mSubsidaryId);

				mOfferItemsList = (ArrayList<Offer.OfferItem>)mOffer.offerItems;

				mTextViewHeader.setText(mOffer.companyName);

				Logger.d("ActivityOfferPartners 	mode = MODE_OFFERS;");
			}
		} else {
			// no extras were delivered
			finish();
		}

		Logger.d("ActivityOfferPartners   onCreate  categoryID:"+ mCategoryId +"   mSubsidaryId:"+ mSubsidaryId+"  mOfferId:"+ mOfferId);

		// initializes the tabs at the bottom
		setupTabs();

		mListViewOfferPartners = (ListView)findViewById(R.id.ListViewVoucherPartners);
		mFrameLayoutVoucherPartnersTabs = (FrameLayout)findViewById(R.id.FrameLayoutVoucherPartnersTabs);


		// create list views
		switch (mode) {
		default:
			break;

		// Both partner modes use the same adapter class and list; getView and the row click
		// handler check mode to decide how to show and open each row.
		case MODE_OFFER_PARTNRES:
			mCategoryListViewAdapter = new OfferPartnerListViewAdapter(
					this, R.id.TextViewCategoryListCategory, mOfferList);
			mListViewOfferPartners.setAdapter(mCategoryListViewAdapter);
			mCategoryListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);
			break;

		case MODE_SUBSIDAIRIES:
			mCategoryListViewAdapter = new OfferPartnerListViewAdapter(
					this, R.id.TextViewCategoryListCategory, mOfferList);
			mListViewOfferPartners.setAdapter(mCategoryListViewAdapter);
			mCategoryListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);
			break;	
		case MODE_OFFERS:
			mOfferListViewAdapter = new OfferListViewAdapter(this, R.id.TextViewCategoryListCategory, mOfferItemsList);
			mListViewOfferPartners.setAdapter(mOfferListViewAdapter);
			mOfferListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);
			break;		 
		}

		// depending on the GPS mode we must alter the visible content
		// within the tabs (hide km tab etc.). The offer items of one branch have no partners to
		// sort, so they show no tabs.
		if (mode == Mode.MODE_OFFERS) {
			// In MODE_OFFERS this branch comes first, so the partner sorts below, which depend on
			// mCategoryListViewAdapter, are never reached.
			mFrameLayoutVoucherPartnersTabs.setVisibility(View.GONE);
		} else if (!mGpsMode) {
			// GPS mode is off, hide the first tab
			hideKmTab();
			// Without GPS the tabs are hidden as well, so alphabetical order is the only order the
			// user sees.
			sortByName();
			mFrameLayoutVoucherPartnersTabs.setVisibility(View.GONE);
		} else {
			// GPS mode is on, show the first tab (km tab)
			mFrameLayoutVoucherPartnersTabs.setVisibility(View.VISIBLE);
			// Tab 1 starts as the default here, but updateTabs is not called, so neither tab is
			// drawn as selected until one is tapped.
			sortByDistance();
		}

	}



	/**
	 * Depends on setupTabs having already assigned the tab views, which onCreate does before this
	 * is called.
	 */
	private void hideKmTab() {
		// hide the km tab
		mImageViewTab1.setVisibility(View.GONE);
		mTextViewTab1.setVisibility(View.GONE);	

		// mark tab 2 (first visible tab) as active
		updateTabs(2);
	}



	/**
	 * Sorts in place, on the list the adapter shows, using String.compareTo. This comparison is
	 * case-sensitive: for example, "Zoo" sorts before "apple" because uppercase letters have lower
	 * char values. Each companyName must be non-null, since compareTo is called on it.
	 */
	private void sortByName() {
		// Sort the name list
		Collections.sort(mCategoryListViewAdapter.getOfferPartnerTempList(), new Comparator<Offer>(){

			public int compare(Offer object1, Offer object2) {
				String s1 = object1.companyName;
				String s2 = object2.companyName;

				return s1.compareTo(s2);
			}});

		Logger.d("Sort finished");
		
		mCategoryListViewAdapter.notifyDataSetChanged();
	}



	/**
	 * Sorts the shared list in place by the distance strings. The resulting order depends entirely
	 * on CalculationUtils.compareAndExtractDoubles.
	 */
	private void sortByDistance() {
		// Sort the distance list
		Collections.sort(mCategoryListViewAdapter.getOfferPartnerTempList(), new Comparator<Offer>(){

			public int compare(Offer object1, Offer object2) {

				String s1 = object1.distance;
				String s2 = object2.distance;

				return CalculationUtils.compareAndExtractDoubles(s1, s2);
			}});

		mCategoryListViewAdapter.notifyDataSetChanged();
	}



	/**
	 * Looks up all eight tab views and wires only tabs 1 and 2. It must run before hideKmTab or
	 * updateTabs, because both of those dereference these fields.
	 */
	private void setupTabs() {
		mImageViewTab1 = (ImageView)findViewById(R.id.ImageViewVoucherPartnersTab1);
		mImageViewTab2 = (ImageView)findViewById(R.id.ImageViewVoucherPartnersTab2);
		mImageViewTab3 = (ImageView)findViewById(R.id.ImageViewVoucherPartnersTab3);
		mImageViewTab4 = (ImageView)findViewById(R.id.ImageViewVoucherPartnersTab4);
		mTextViewTab1 = (TextView)findViewById(R.id.TextViewVoucherPartnersTab1);
		mTextViewTab2 = (TextView)findViewById(R.id.TextViewVoucherPartnersTab2);
		mTextViewTab3 = (TextView)findViewById(R.id.TextViewVoucherPartnersTab3);
		mTextViewTab4 = (TextView)findViewById(R.id.TextViewVoucherPartnersTab4);

		// hide tab 3+4
		mImageViewTab3.setVisibility(View.GONE);
		mImageViewTab4.setVisibility(View.GONE);
		mTextViewTab3.setVisibility(View.GONE);
		mTextViewTab4.setVisibility(View.GONE);

		// some listeners

		// km filter tab
		mImageViewTab1.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Logger.d("OnClickListener(): mImageViewTab1");

				// Highlights tab 1 before re-sorting; sortByDistance already calls
				// notifyDataSetChanged, so the extra call below only triggers one more redraw.
				updateTabs(1);
				// sort by distance
				sortByDistance();
				mCategoryListViewAdapter.notifyDataSetChanged();
			}
		});

		// name filter tab
		mImageViewTab2.setOnClickListener(new View.OnClickListener() {

			public void onClick(View v) {

				Logger.d("OnClickListener(): mImageViewTab2");

				updateTabs(2);
				sortByName();
				Logger.d("Sort finished");
				mCategoryListViewAdapter.notifyDataSetChanged();
			}
		});

	}



	/**
	 * Resets both visible tabs to unselected, then highlights the requested one. Any value other
	 * than 1 or 2 leaves both tabs unselected.
	 */
	private void updateTabs(int activeTab) {

		// set all tabs unselected
		mImageViewTab1.setImageResource(R.drawable.tab_unselected);
		mImageViewTab2.setImageResource(R.drawable.tab_unselected);

		mTextViewTab1.setTextColor(this.getResources().getColor(R.color.tabltgrey));
		mTextViewTab2.setTextColor(this.getResources().getColor(R.color.tabltgrey));


		// set the active tab
		switch (activeTab) {
		case 1:
			mImageViewTab1.setImageResource(R.drawable.tab_selected);
			mTextViewTab1.setTextColor(this.getResources().getColor(R.color.tabgrey));
			break;

		case 2:
			mImageViewTab2.setImageResource(R.drawable.tab_selected);
			mTextViewTab2.setTextColor(this.getResources().getColor(R.color.tabgrey));
			break;
		}

	}

	/**
	 * Starting this activity again with both "cat" and "offid" makes onCreate pick
	 * MODE_SUBSIDAIRIES, which lists the partner's branches.
	 */
	protected void gotoMultipleOffers(Offer offer) {
		Intent intent = new Intent(this, ActivityOfferPartners.class); 
		intent.putExtra("cat", offer.categoryID);
		intent.putExtra("offid", offer.offerID);
		startActivity(intent); 
	}

	/**
	 * Forwards the current category to the map with "offers" set to true; in MODE_OFFERS the
	 * category is null.
	 */
	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class); 
		intent.putExtra("cat", mCategoryId);
		intent.putExtra("offers", true);
		startActivity(intent); 
	}

	/**
	 * The intent carries the ids this activity was started with, not the item's own fields, so
	 * every row in a branch's item list opens the same offer screen.
	 */
	private void gotoOfferItem(Offer.OfferItem offerItem) {
		Intent intent = new Intent(this, ActivityOffer.class); 
		intent.putExtra("offid", mOfferId);
		intent.putExtra("subsid", mSubsidaryId);
		startActivity(intent);
	}

	/**
	 * Records an analytics event with the offer id as a string, then opens the offer with that
	 * offer's own offer and branch ids.
	 */
	private void gotoOfferItemNew(Offer offer) {

		Apsalar.event("xx_contentItemList", 
				"Typ", "Angebot",
				"Item", Integer.toString(offer.offerID));
		
		Intent intent = new Intent(this, ActivityOffer.class); 
		intent.putExtra("offid", offer.offerID);
		intent.putExtra("subsid", offer.subsidiaryID);
		startActivity(intent); 
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// Inflate the menu; this adds items to the action bar if it is present.
		getMenuInflater().inflate(R.menu.menu_voucher_partners, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Returns false for any other item, so the system's default handling still runs for it.
		boolean ret = false;
		switch (item.getItemId()) {

		// Option Map
		case (R.id.menuItemMap): 
			gotoMaps();
			ret = true;
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			break;

		}

		return ret;
	}

	/**
	 * Binds Offer objects to partner rows. The same class serves both the category-partner mode
	 * and the branch mode.
	 */
	private class OfferPartnerListViewAdapter extends ArrayAdapter<Offer> {

		private List<Offer> offerTempList;
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public OfferPartnerListViewAdapter(Context context, int textViewResourceId, List<Offer> objects) {
			super(context, textViewResourceId, objects);
			// Keeps the caller's list reference. ArrayAdapter also holds that same list, so an
			// in-place sort of this list reorders the rows.
			offerTempList = objects;
		}

		public List<Offer> getOfferPartnerTempList() {
			return offerTempList;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// Copied into a final local so the click listener created below can capture the row
			// index.
			final int pos = position;

			View row = convertView;

			// Recycled rows are reused, so each setting below is applied on every bind to replace
			// whatever the row's previous position left behind.
			if (row == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.listview_voucher_partners, parent, false);
			}

			// set click handler
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {
					Logger.d("onClick position:"+pos);

					// In branch mode every row opens its offer directly. In category mode, a
					// partner with several branches first opens the branch list.
					if(mode == Mode.MODE_SUBSIDAIRIES){
						gotoOfferItemNew(offerTempList.get(pos));
						Logger.d("if (mode == Mode.MODE_SUBSIDAIRIES    gotoOffer(offerTempList.get(pos));    "); 
					} else if(offerTempList.get(pos).hasMultiple){
						Logger.d("if !(mode == Mode.MODE_SUBSIDAIRIES " +
								"  offerTempList.get(pos).hasMultiple)   ");
						gotoMultipleOffers(offerTempList.get(pos));

					} else {
						Logger.d("if !(mode == Mode.MODE_SUBSIDAIRIES   gotoOffer(offerTempList.get(pos)); ");
						gotoOfferItemNew(offerTempList.get(pos));						
					}
				}
			});

			ImageView imageViewLogo = (ImageView)row.findViewById(R.id.ImageViewVoucherPartnersListSymbol);
			TextView textViewName = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListName);
			TextView textViewDeal = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListDeal);
			TextView textViewDistance = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListDistance);
			// The visibility is reset on every bind because a recycled row may still hold the
			// other state.
			if(!mGpsMode){
				// we don't want any distance to be shown
				textViewDistance.setVisibility(View.INVISIBLE);
			} else {
				textViewDistance.setVisibility(View.VISIBLE);
			}
			TextView textViewPrice = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListPrice);
			ImageView imageViewIcon = (ImageView)row.findViewById(R.id.ImageViewVoucherPartnersListIcon);

			imageViewIcon.setVisibility(View.GONE);

			textViewName.setText(offerTempList.get(position).companyName);
			textViewDeal.setText(offerTempList.get(position).addressOneLine);
			imageViewIcon.setVisibility(View.INVISIBLE);

			textViewDistance.setText(offerTempList.get(position).getDistance());

			textViewPrice.setVisibility(View.GONE);	
			
			// A multi-branch partner shows a hint at size 9 instead of a distance at size 13. Both
			// sizes are set explicitly, because a recycled row may carry the other size.
			if(mode == Mode.MODE_OFFER_PARTNRES && offerTempList.get(position).hasMultiple){
				textViewDistance.setText(R.string.mehrere_filialen);
				textViewDistance.setTextSize(9);
				// the multiple subsidiaries hint is shown even without GPS
				if(textViewDistance.getVisibility() == View.INVISIBLE){
				textViewDistance.setVisibility(View.VISIBLE);
				}
			} else {
				textViewDistance.setText(offerTempList.get(position).getDistance());
				textViewDistance.setTextSize(13);
			}

			// load image
			if (offerTempList.get(position).image_small != null) {
				imageDownloader.download(offerTempList.get(position).image_small, imageViewLogo, -1, -1);
			}

			return row;
		}



		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}
	}

	/**
	 * Binds the items of a single offer, showing each item's title and validity period.
	 */
	private class OfferListViewAdapter extends ArrayAdapter<Offer.OfferItem> {

		private List<Offer.OfferItem> offerTempList;
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public OfferListViewAdapter(Context context, int textViewResourceId, List<Offer.OfferItem> objects) {
			super(context, textViewResourceId, objects);
			offerTempList = objects;
		}



		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			final int pos = position;

			View row = convertView;

			if (row == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.listview_voucher_partners, parent, false);
			}

			// set click handler
			row.setOnClickListener(new View.OnClickListener() {
				public void onClick(View v) {

					Logger.d("onClick position:"+ pos);
					Logger.d(" gotoOfferItem(offerTempList.get(pos)); ");

					// The item passed here is not read by gotoOfferItem, which opens the offer by
					// the activity's stored ids.
					gotoOfferItem(offerTempList.get(pos));
				}
			});

			ImageView imageViewLogo = (ImageView)row.findViewById(R.id.ImageViewVoucherPartnersListSymbol);
			TextView textViewName = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListName);
			TextView textViewDeal = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListDeal);
			TextView textViewDistance = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListDistance);
			TextView textViewPrice = (TextView)row.findViewById(R.id.TextViewVoucherPartnersListPrice);
			ImageView imageViewIcon = (ImageView)row.findViewById(R.id.ImageViewVoucherPartnersListIcon);

			// Rows share the partner layout, so the deal line shows the validity text and the
			// distance, price and icon views are hidden on every bind.
			textViewDeal.setText(offerTempList.get(position).validPeriodOfTimeStr);
			textViewDeal.setVisibility(View.VISIBLE);
			textViewName.setText(offerTempList.get(position).title);
			textViewPrice.setVisibility(View.GONE);
			textViewDistance.setVisibility(View.GONE);
			textViewPrice.setVisibility(View.GONE);
			imageViewIcon.setVisibility(View.GONE);

			textViewDistance.setVisibility(View.GONE);

			// load image
			if (offerTempList.get(position).image_small != null) {
				imageDownloader.download(offerTempList.get(position).image_small, imageViewLogo, -1, -1);
			}



			return row;
		}



		/**
		 * Exposed so onCreate can set the downloader mode after the adapter has been created.
		 */
		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}

	}



}
