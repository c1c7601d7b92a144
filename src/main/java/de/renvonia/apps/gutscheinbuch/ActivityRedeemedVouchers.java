/*
 * Shows the user's redeemed vouchers in a list: each onResume starts a background fetch for the
 * current user and device, and the JSON reply is parsed into VoucherPartnerItem objects, bound to
 * a new list adapter and sorted by distance. Two tab images re-sort the same list in place, one by
 * distance and one by partner name, and then notify the adapter. Because of this, the tab handlers
 * only work once a server reply has created the adapter. Tapping a row puts its item into the
 * custom cache and opens ActivityVoucher for that coupon and subsidiary.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.cache.CachedVoucherPartnerItemList;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.json.JSONException;

public class ActivityRedeemedVouchers extends Activity
{
	/**
	 * Tab 1 sorts by distance and tab 2 by partner name. Only the two image views take clicks; the
	 * text views change colour with them.
	 */
	private ImageView 	mImageViewTab1;
	private ImageView 	mImageViewTab2;
	private TextView 	mTextViewTab1;
	private TextView 	mTextViewTab2;
	private ProgressDialog mProgressDialog;
	private ListView mListViewRedeemedVouchers;
	/**
	 * Created anew on each handled server reply, so it is null until the first fetch finishes.
	 */
	private RedeemedVoucherListViewAdapter mRedeemedVoucherListViewAdapter;
	/**
	 * Shared by the adapter and both tab sort handlers; each sort reorders it in place rather than
	 * copying it.
	 */
	private ArrayList<VoucherPartnerItem> mRedeemedVoucherList;
	/**
	 * Kept so the back key can cancel the fetch started in onResume.
	 */
	private UserTask<String, String, String> getRedeemedVouchersTask;
	
    @Override
    public void onCreate(final Bundle savedInstanceState)
    {
    	super.onCreate(savedInstanceState);
    	// Android requires window features to be requested before setContentView, so this call
    	// must stay first.
    	requestWindowFeature(Window.FEATURE_NO_TITLE);
    	
    	setContentView(R.layout.activity_redeemed_vouchers);

    	setupTabs();   
    }

    @Override
	protected void onResume()
    {
		// The dialog is modal and indeterminate; it is dismissed only in
		// handleServerReponseRedeemedVouchers, once the fetch returns.
		mProgressDialog = ProgressDialog.show(this,
				"", "Lade Daten. Bitte warten...", true);
		
		// Each resume starts from an empty list, so a failed parse still leaves a valid list to
		// show.
		mRedeemedVoucherList = new ArrayList<VoucherPartnerItem>();
		
		GutscheinbuchSecurityManager securityManager =
				GutscheinbuchSecurityManager.getInstance();
		
		// The user must come first and the device ID second, because doInBackground reads
		// params[0] and params[1] in that order.
		getRedeemedVouchersTask = new GetRedeemedVouchersTask().
				execute(securityManager.getUser(), securityManager.getDeviceID());
		
		super.onResume();
	}

    @Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event)
	{
		boolean returnVal;
		
		if ((keyCode == KeyEvent.KEYCODE_BACK)
				&& (event.getRepeatCount() == 0))
		{
			// Only the first back press, not auto-repeats, requests cancellation of the fetch;
			// both branches then fall through to the default key handling.
			getRedeemedVouchersTask.cancel(true);
			returnVal = super.onKeyDown(keyCode, event);
		}
		else
		{
			returnVal = super.onKeyDown(keyCode, event);
		}
	
		return returnVal;
	}
    
    private void setupTabs()
    {
    	mImageViewTab1 = (ImageView) findViewById(R.id.ImageViewRedeemedVouchersTab1);
    	mImageViewTab2 = (ImageView) findViewById(R.id.ImageViewRedeemedVouchersTab2);
    	mTextViewTab1 = (TextView) findViewById(R.id.TextViewRedeemedVouchersTab1);
    	mTextViewTab2 = (TextView) findViewById(R.id.TextViewRedeemedVouchersTab2);
    	
    	mImageViewTab1.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Logger.d("OnClickListener(): mImageViewTab1");
				
				updateTabs(1);
				
				// Distances are strings, so the comparison goes through
				// CalculationUtils.compareAndExtractDoubles instead of plain string order.
				Collections.sort(mRedeemedVoucherList, new Comparator<VoucherPartnerItem>()
						{
				    	    @Override
						    public int compare(final VoucherPartnerItem object1,
						    		final VoucherPartnerItem object2) 
						    {
						        final String v1 = object1.distance;
						        final String v2 = object2.distance;

						        return CalculationUtils.compareAndExtractDoubles(v1, v2);
						    }
						});
				
				mRedeemedVoucherListViewAdapter.notifyDataSetChanged();
			}
		});
    	
    	mImageViewTab2.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(final View v)
			{
				Logger.d("OnClickListener(): mImageViewTab2");

				updateTabs(2);
				
				Collections.sort(mRedeemedVoucherList, new Comparator<VoucherPartnerItem>()
						{
				    	    @Override
						    public int compare(final VoucherPartnerItem object1,
						    		final VoucherPartnerItem object2) 
						    {
						        final String v1 = object1.partnerName;
						        final String v2 = object2.partnerName;

						        // This is a plain case-sensitive String order, so "Zoo" sorts
						        // before "apple" because uppercase letters have lower code points.
						        return v1.compareTo(v2);
						    }
						});
				
				Logger.d("Sort finished");

				mRedeemedVoucherListViewAdapter.notifyDataSetChanged();
			}
		});
    }
    
    /**
     * Set the look of the selected tab image and the tab text colors
     * depending on the selected index
     * 
     * @param selected	Selected image 
     */
    private void updateTabs(final int selected)
    {
		// Both tabs are reset first so that only the chosen one is highlighted. An index other
		// than 1 or 2 leaves both tabs unselected.
		mImageViewTab1.setImageResource(R.drawable.tab_unselected);
		mImageViewTab2.setImageResource(R.drawable.tab_unselected);
		mTextViewTab1.setTextColor(getResources().getColor(R.color.tabltgrey));
		mTextViewTab2.setTextColor(getResources().getColor(R.color.tabltgrey));
		
		switch (selected)
		{
			case 1:
				mImageViewTab1.setImageResource(R.drawable.tab_selected);
				mTextViewTab1.setTextColor(getResources().getColor(R.color.tabgrey));
				break;
			case 2:
				mImageViewTab2.setImageResource(R.drawable.tab_selected);
				mTextViewTab2.setTextColor(getResources().getColor(R.color.tabgrey));
				break;
	    	default:
	    		break;
	    }
    }
    
	private void gotoVoucher(final VoucherPartnerItem voucherPartnerItem, final int pos)
	{
		// The item is cached before the voucher screen starts, and the intent carries only the
		// coupon and subsidiary IDs as "coupid" and "subsid".
		CachedVoucherPartnerItemList customCache =
			CacheDataManager.getInstance().getCachedVoucherPartnerItemListCustom();
		
		customCache.putCachedItem(voucherPartnerItem);

    	final Intent mIntent = new Intent(this, ActivityVoucher.class);

    	mIntent.putExtra("coupid", voucherPartnerItem.couponId);
    	mIntent.putExtra("subsid", voucherPartnerItem.subsidaryId);
    	
		// The result comes back with request code 10.
		startActivityForResult(mIntent, 10);
	}
    
	private class GetRedeemedVouchersTask extends UserTask<String, String, String>
	{
		public GetRedeemedVouchersTask()
		{
		}
		
		@Override
		public String doInBackground(final String... params)
		{
			// On ApiException the result stays empty, and that empty string is still handed to
			// onPostExecute.
			final String user = params[0];
			final String deviceID = params[1];
			String result = "";
			
			try {
				result = NetConnector.getRedeemedVouchers(user, deviceID, -1 , -1);
			} catch (final NetConnector.ApiException e) {
				e.printStackTrace();
			}
			
			Logger.d("LoginTask result: " + result);

			return result;
		}

		@Override
		public void onPostExecute(final String result)
		{
			// Runs after the background work, where views can be touched, and hands over the raw
			// reply for parsing and display.
			handleServerReponseRedeemedVouchers(result);
		}
	}
	
	private void handleServerReponseRedeemedVouchers(final String jsonData)
	{
		try {
			// If parsing fails (a failed request leaves it empty), the list created in onResume is
			// kept, so the size log and the adapter see an empty list, and the user is told.
			mRedeemedVoucherList = JsonParser.getVoucherPartnerItems(jsonData);
		} catch (final JSONException e) {
			e.printStackTrace();
			Toast.makeText(this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
		}
		
		Logger.d("mRedeemedVoucherList size:" + mRedeemedVoucherList.size());
		
		// The dialog is dismissed before the adapter is built, whether the parse succeeded or
		// failed.
		mProgressDialog.dismiss();
		
		mListViewRedeemedVouchers =
				(ListView)findViewById(R.id.ListViewRedeemedVouchers);
		
		// A new adapter replaces the old one on every resume, so it always wraps the list created
		// or parsed for this fetch.
		mRedeemedVoucherListViewAdapter = new RedeemedVoucherListViewAdapter(this, 
				R.id.TextViewCategoryListCategory, mRedeemedVoucherList);
		
		mListViewRedeemedVouchers.setAdapter(mRedeemedVoucherListViewAdapter);
		
    	// The mode is set on the new adapter's own downloader; it has to be set again each time,
    	// because each adapter creates its own downloader.
    	mRedeemedVoucherListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);
    	
		// The initial order is by distance, the same order tab 1 gives. The sort runs after
		// setAdapter, on the same list object the adapter wraps.
		Collections.sort(mRedeemedVoucherList, new Comparator<VoucherPartnerItem>()
				{
		    	    @Override
				    public int compare(final VoucherPartnerItem object1,
				    		final VoucherPartnerItem object2) 
				    {
				        final String v1 = object1.distance;
				        final String v2 = object2.distance;

				        // Logs the plain string comparison next to the numeric one that actually
				        // decides the order.
				        Logger.d("v1: " + v1 + "   v2: " + v2 + "   " + v1.compareTo(v2));
				        
				        return CalculationUtils.compareAndExtractDoubles(v1, v2);
				    }
				});
	}

    private class RedeemedVoucherListViewAdapter extends ArrayAdapter<VoucherPartnerItem>
	{
		/**
		 * One downloader serves every row of this adapter.
		 */
		private final ImageDownloader imageDownloader = new ImageDownloader();
		
		public RedeemedVoucherListViewAdapter(final Context context, final int textViewResourceId,
				final List<VoucherPartnerItem> objects)
		{
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, final View convertView, final ViewGroup parent)
		{
			final int pos = position;
			View row = convertView;

			// Recycled rows keep their inflated layout, and only their contents are rebound below.
			if (row == null)
			{
				final LayoutInflater vi = (LayoutInflater)getSystemService(
						Context.LAYOUT_INFLATER_SERVICE);
				
				// attachToRoot is false because the ListView adds the returned row itself.
				row = vi.inflate(R.layout.listview_voucher_partners, parent, false);
			}
			
			// The listener is replaced on each bind, so a recycled row never keeps the position of
			// the item it showed before.
			row.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(final View v)
				{
					Logger.d("onClick position:" + pos);
					// The adapter's list is read at click time, so after a re-sort the position
					// maps to whatever item is now shown there.
					gotoVoucher(getItem(pos), pos);
				}
			});

			final ImageView imageViewLogo =
					(ImageView) row.findViewById(R.id.ImageViewVoucherPartnersListSymbol);
			final TextView textViewName =
					(TextView) row.findViewById(R.id.TextViewVoucherPartnersListName);
			final TextView textViewDeal =
					(TextView) row.findViewById(R.id.TextViewVoucherPartnersListDeal);
			final TextView textViewDistance =
					(TextView) row.findViewById(R.id.TextViewVoucherPartnersListDistance);
			final TextView textViewPrice =
					(TextView) row.findViewById(R.id.TextViewVoucherPartnersListPrice);
			final ImageView imageViewIcon =
					(ImageView) row.findViewById(R.id.ImageViewVoucherPartnersListIcon);

			textViewName.setText(getItem(position).partnerName);
			textViewDeal.setText(getItem(position).deal);
			textViewDistance.setText(getItem(position).distance);

			// The stored redeemed timestamp is cut by its last 10 characters, so a 20-character
			// value keeps its first 10, which must match yyyy-MM-dd. An empty value leaves the
			// string empty, the parse throws, and textViewPrice is cleared.
			final SimpleDateFormat existingDateFormat = new SimpleDateFormat("yyyy-MM-dd");
			// For example, a kept prefix in yyyy-MM-dd form is parsed and shown with the day
			// first, then month and year, separated by dots.
			final SimpleDateFormat displayDateFormat = new SimpleDateFormat("dd.MM.yyyy");

			String actualDateString = "";
			
			// A value of exactly 10 characters also yields an empty string, so the parse fails and
			// the date field is cleared.
			if (getItem(position).redeemedDateTime.length() != 0)
			{
				actualDateString =
					getItem(position).redeemedDateTime.substring(0,
						getItem(position).redeemedDateTime.length() - 10);
			}
			
			try {
				textViewPrice.setText(displayDateFormat.format(
						existingDateFormat.parse(actualDateString)));
			} catch (final ParseException e) {
				e.printStackTrace();
				textViewPrice.setText("");
			}
			
			// The icon is hidden for every row on this screen.
			imageViewIcon.setVisibility(View.GONE);

			imageDownloader.download(
					getItem(position).imageURL,
					imageViewLogo, -1, -1);
			
			return row;
		}

		/**
		 * Exposed so handleServerReponseRedeemedVouchers can set the download mode after the
		 * adapter is built.
		 */
		public ImageDownloader getImageDownloader()
		{
			return imageDownloader;
		}
	}
}
