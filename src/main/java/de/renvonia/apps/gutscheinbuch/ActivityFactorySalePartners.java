/*
 * Lists factory sale items from the cache, either all of them or one category chosen by the "cat"
 * extra, and opens the detail screen for the tapped row. onCreate filters the cached list, wraps
 * it in the inner adapter and then sorts that same list in place: by distance in GPS mode, by
 * company name otherwise. notifyDataSetChanged then redraws the ListView in the new order. Two
 * tabs switch between those sort orders, and the whole tab bar is hidden without GPS mode. The
 * options menu opens the map for the current category, or with a null category when all are shown.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ActivityFactorySalePartners extends Activity {
	
	private TextView mTextViewHeader, mTextViewTab1, mTextViewTab2, mTextViewTab3, mTextViewTab4;
	private ListView mListViewCategories;
	/**
	 * Null stands for "all categories". It is also used when the extra or the key is absent, and
	 * it is passed on unchanged to filterItems and to the map screen.
	 */
	private String mCategoryId; 
	private FactorySaleItemListViewAdapter mCategoryListViewAdapter;
	private ArrayList<FactorySaleItem> mFactorySaleItemList;
	private ImageView mImageViewTab1, mImageViewTab2, mImageViewTab3, mImageViewTab4;
	private FrameLayout mFrameLayoutVoucherPartnersLegend, mFrameLayoutVoucherPartnersTabs;
	/**
	 * Read once in onCreate. It decides the initial sort order, whether the tab bar is shown, and
	 * whether each row shows its distance text.
	 */
	private boolean mGpsMode;
	private boolean isShowingAll = false;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Must come before setContentView, which adds the window content.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_voucher_partners);
		mTextViewHeader = (TextView) findViewById(R.id.TextViewVoucherPartnersHeader);
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
		mGpsMode = securityManager.getGpsMode();

		
		Bundle extras = getIntent().getExtras();
		if (extras != null) {
			if (extras.containsKey("cat")) {
				mCategoryId = extras.getString("cat");
				// "alle" is mapped to null, the same value used when no category is given, and the
				// header gets the all-categories title.
				if (mCategoryId.equals("alle")) {
					mCategoryId = null;
					mTextViewHeader.setText("Alle Kategorien");
					isShowingAll = true;
				}
				
			}
			else mCategoryId = null;
		}
		else mCategoryId = null;
		Logger.d("ActivityFactorySalePartners   onCreate  categoryID:" + mCategoryId);
		// setupTabs binds the tab fields, so it has to run before hideKmTab and updateTabs touch
		// them further down.
		setupTabs();
		
		// The cast needs filterItems to return an ArrayList at runtime.
		mFactorySaleItemList = (ArrayList<FactorySaleItem>)CacheDataManager.getInstance().getCachedFactorySaleItemsList().filterItems(mCategoryId);
		mListViewCategories = (ListView) findViewById(R.id.ListViewVoucherPartners);
		mFrameLayoutVoucherPartnersLegend = (FrameLayout) findViewById(R.id.FrameLayoutVoucherPartnersLegend);
		mFrameLayoutVoucherPartnersTabs = (FrameLayout) findViewById(R.id.FrameLayoutVoucherPartnersTabs);
		mFrameLayoutVoucherPartnersLegend.setVisibility(View.GONE);
		// The adapter keeps this very list object, so sorting the list returned by
		// getFactorySaleItemTempList reorders the rows the ListView shows.
		mCategoryListViewAdapter = new FactorySaleItemListViewAdapter(this, R.id.TextViewCategoryListCategory, mFactorySaleItemList);
		mListViewCategories.setAdapter(mCategoryListViewAdapter);
		mCategoryListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);
		
		// Without GPS there are no distances, so the list is sorted by name and the tab bar
		// disappears. With GPS the bar is shown and the nearest items come first.
		if (!mGpsMode) {
			hideKmTab(); 
			sortByName();
			mFrameLayoutVoucherPartnersTabs.setVisibility(View.GONE);
		} else {
			mFrameLayoutVoucherPartnersTabs.setVisibility(View.VISIBLE);
			sortByDistance();
		}
		
		// For a single category, the header takes the category of the first filtered item, which
		// requires at least one item.
		if (isShowingAll) mTextViewHeader.setText("Alle Kategorien");
		else mTextViewHeader.setText(mFactorySaleItemList.get(0).category);
		
	}
	
	/**
	 * Hides the distance tab (tab 1) and marks tab 2 as selected, matching the name sort that
	 * follows in onCreate.
	 */
	private void hideKmTab() {
		mImageViewTab1.setVisibility(View.GONE);
		mTextViewTab1.setVisibility(View.GONE);
		updateTabs(2);
	}
	
	private void sortByName() {
		// String.compareTo is case-sensitive and compares UTF-16 code units. For example, "Zoo"
		// (starts at 90) sorts before "apple" (starts at 97).
		Collections.sort(mCategoryListViewAdapter.getFactorySaleItemTempList(), new Comparator<FactorySaleItem>() {
			@Override
			public int compare(FactorySaleItem object1,
					FactorySaleItem object2) {
				String company1 = object1.companyName;
				String company2 = object2.companyName;
				return company1.compareTo(company2);
			}
		});
		Logger.d("Sort finished");
		mCategoryListViewAdapter.notifyDataSetChanged();
	}
	
	private void sortByDistance() {
		// Items are compared on their distance strings, and the comparison is delegated to
		// CalculationUtils.compareAndExtractDoubles.
		Collections.sort(mCategoryListViewAdapter.getFactorySaleItemTempList(), new Comparator<FactorySaleItem>() {
			@Override
			public int compare(FactorySaleItem object1,
					FactorySaleItem object2) {
				String distance1 = object1.distance;
				String distance2 = object2.distance;
				return CalculationUtils.compareAndExtractDoubles(distance1, distance2);
			}
		});
		mCategoryListViewAdapter.notifyDataSetChanged();
	}
	
	private void setupTabs() {
		mImageViewTab1 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab1);
		mImageViewTab2 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab2);
		mImageViewTab3 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab3);
		mImageViewTab4 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab4);
		
		mTextViewTab1 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab1);
		mTextViewTab2 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab2);
		mTextViewTab3 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab3);
		mTextViewTab4 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab4);
		
		// only the first two tabs are used here
		mImageViewTab3.setVisibility(View.GONE);
		mImageViewTab4.setVisibility(View.GONE);
		mTextViewTab3.setVisibility(View.GONE);
		mTextViewTab4.setVisibility(View.GONE);
		
		// Tab 1 highlights itself and re-sorts the shared list by distance. Tab 2 does the same
		// with name order.
		mImageViewTab1.setOnClickListener(new View.OnClickListener() {		
			@Override
			public void onClick(View v) {
				Logger.d("OnClickListener(): mImageViewTab1");
				updateTabs(1);
				sortByDistance();
				mCategoryListViewAdapter.notifyDataSetChanged();
			}
		});
		
		mImageViewTab2.setOnClickListener(new View.OnClickListener() {		
			@Override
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
	 * Both tabs are first reset to the unselected image and light grey text, then only the one
	 * numbered ttab is highlighted. Any value other than 1 or 2 leaves both unselected.
	 */
	private void updateTabs(int ttab) {
		
		mImageViewTab1.setImageResource(R.drawable.tab_unselected);
		mImageViewTab2.setImageResource(R.drawable.tab_unselected);
		
		mTextViewTab1.setTextColor(getResources().getColor(R.color.tabltgrey));
		mTextViewTab2.setTextColor(getResources().getColor(R.color.tabltgrey));
		
		switch (ttab) {
		case 1:
			mImageViewTab1.setImageResource(R.drawable.tab_selected);
			mTextViewTab1.setTextColor(getResources().getColor(R.color.tabgrey));
			break;
		case 2:
			mImageViewTab2.setImageResource(R.drawable.tab_selected);
			mTextViewTab2.setTextColor(getResources().getColor(R.color.tabgrey));
			break;
		}
	}

	
	private void gotoFactorySale(FactorySaleItem factorySaleItem) {
		// An analytics event with the item id is recorded before the detail screen opens.
		Apsalar.event("xx_contentItemList", "Typ", "Fabrikverkauf", "Item", Integer.toString(factorySaleItem.id));
		Intent intent = new Intent(this, ActivityFactorySale.class);
		// ActivityFactorySale.onCreate reads this id back to look the item up in the same cache.
		intent.putExtra("coupid", factorySaleItem.id);
		Logger.d("gotoFactorySale: id = " + factorySaleItem.id);
		startActivity(intent);
	}
	
	
	private void gotoMaps() {
		Intent intent = new Intent(this, ActivityMap.class);
		// Passes mCategoryId as it stands, so in "all" mode the map receives a null category.
		intent.putExtra("cat", mCategoryId);
		intent.putExtra("factorySale", true);
		startActivity(intent);
	}
	

	/**
	 * A non-static inner class, so it can use the activity's getSystemService, mGpsMode and
	 * gotoFactorySale.
	 */
	private class FactorySaleItemListViewAdapter extends ArrayAdapter<FactorySaleItem> {

		private List<FactorySaleItem> factorySaleItemTempList;
		
		public List<FactorySaleItem> getFactorySaleItemTempList() {
			return factorySaleItemTempList;
		}

	
		public FactorySaleItemListViewAdapter(Context context, int textViewResourceId, List<FactorySaleItem> objects) {
			super(context, textViewResourceId, objects);
			// The same list passed to the superclass is stored here, and getView reads rows from
			// it by position. Sorting it is therefore enough to reorder the display once
			// notifyDataSetChanged is called.
			this.factorySaleItemTempList = objects;
		}
		
		@Override
		public View getView(final int pos, View convertView, ViewGroup parent) {
			View view = convertView;
			// A recycled row view is reused when available, and a new one is inflated only
			// otherwise.
			if (view == null) {
				LayoutInflater vi = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				view = vi.inflate(R.layout.listview_voucher_partners, parent, false);
			}
			
			// The listener is rebound on every call because a recycled view may have shown another
			// position before. The final pos captured here picks the item on click.
			view.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					Logger.d("onClick position:" + pos);
					ActivityFactorySalePartners.this.gotoFactorySale(factorySaleItemTempList.get(pos));
				}
			});
			
			ImageView imageViewLogo = (ImageView) view.findViewById(R.id.ImageViewVoucherPartnersListSymbol);
			TextView textViewName = (TextView) view.findViewById(R.id.TextViewVoucherPartnersListName);
			TextView textViewDeal = (TextView) view.findViewById(R.id.TextViewVoucherPartnersListDeal);
			TextView textViewDistance = (TextView) view.findViewById(R.id.TextViewVoucherPartnersListDistance);
			// Both branches set visibility explicitly because a recycled row keeps whatever state
			// it had last.
			if (!mGpsMode) {
				textViewDistance.setVisibility(View.INVISIBLE);
			} else {
				textViewDistance.setVisibility(View.VISIBLE);
			}
			
			
			TextView textViewPrice = (TextView) view.findViewById(R.id.TextViewVoucherPartnersListPrice);
			ImageView imageViewIcon = (ImageView) view.findViewById(R.id.ImageViewVoucherPartnersListIcon);
			imageViewIcon.setVisibility(View.GONE);
			
			textViewName.setText(factorySaleItemTempList.get(pos).companyName);
			textViewDeal.setText(factorySaleItemTempList.get(pos).addressOneLine);
			
			imageViewIcon.setVisibility(View.INVISIBLE);
			textViewDistance.setText(factorySaleItemTempList.get(pos).getDistance());
			textViewPrice.setVisibility(View.GONE);
	
			// Without a category item the logo is cleared, so a recycled row does not go on
			// showing the previous item's logo.
			if (factorySaleItemTempList.get(pos).categoryItem != null) imageDownloader.download(factorySaleItemTempList.get(pos).categoryItem, imageViewLogo, -1, -1);
			else imageViewLogo.setImageDrawable(null);
			
			return view;
		}
		
		
		/**
		 * One downloader serves all rows of this adapter. onCreate switches it to Mode.CORRECT
		 * through getImageDownloader.
		 */
		private final ImageDownloader imageDownloader = new ImageDownloader();
		public ImageDownloader getImageDownloader() {
			return imageDownloader;
		}
		
	}
	
	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.menu_voucher_partners, menu);
		return true;
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only the map entry is handled and reports true. Other ids return false.
		boolean result = false;
		switch (item.getItemId()) {
		case R.id.menuItemMap:
			gotoMaps();
			Logger.d("onOptionsItemSelected pos: " + "menuItemMap");
			result = true;
			break;
		}
		return result;
	}
	
	
}
