/*
 * Shows the user's redeemed-voucher transactions as a paged list grouped under year headers. Pages
 * of PAGE_LIMIT entries are fetched by TransactionsListTask, first from onCreate and then from the
 * load-more row. Each result is parsed on the UI thread and appended to mTransactionList, which
 * the adapter wraps directly. mPage, mLastYearHeader and mTotalCount carry paging state from one
 * task to the next. The list holds two kinds of marker item besides real transactions: a year
 * divider and a trailing load-more button, told apart by a prefix in partnerName.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.cache.CachedVoucherPartnerItemList;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActivityTransactions extends Activity {
	/**
	 * Marker placed in partnerName of synthetic items so the adapter draws a year divider row
	 * instead of a transaction.
	 */
	private static final String DIVIDER = "___DIVIDER";
	/**
	 * Marker for the single trailing item that the adapter draws as the load-more button.
	 */
	private static final String LOAD_BUTTON = "--LOADBUTTON";
	private static final String ASYNC_TASK_ERROR = "error";
	private static final int PAGE_LIMIT = 100;
	
	/**
	 * Index of the last page added; -1 means none yet, so the first request starts at offset 0.
	 */
	private int mPage = -1;
	/**
	 * Year of the most recent divider added, so a year that continues across a page boundary gets
	 * no second header.
	 */
	private int mLastYearHeader = -1;
	/**
	 * Total redeemed count reported by the server, used to decide whether another page exists.
	 */
	private int mTotalCount = -1;
	private String mUserName, mDeviceID;
	private ListView mListViewTransactions;
	private ArrayList<VoucherPartnerItem> mTransactionList;
	private ProgressDialog mProgressDialog;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		setContentView(R.layout.activity_transactions);

		mTransactionList = new ArrayList<VoucherPartnerItem>();
		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
		mUserName = securityManager.getUser();
		mDeviceID = securityManager.getDeviceID();

		// The dialog stays up until drawTransactionsList dismisses it after the first page arrives
		// or fails.
		mProgressDialog = ProgressDialog.show(this, "", "Lade Daten. Bitte warten...", true);

		Intent receivedIntent = getIntent();
		Bundle receivedExtras = receivedIntent.getExtras();

		if (receivedExtras.containsKey("ProfileCredit")) {
			TextView textViewBalance = (TextView) findViewById(R.id.TextViewTransactionsCredits);
			// The credit value arrives with a decimal point and is shown with a comma.
			textViewBalance.setText(receivedExtras.getString("ProfileCredit").replace(".", ","));
		}
		mListViewTransactions = (ListView) findViewById(R.id.ListViewTransactions);

		new TransactionsListTask().execute(new String[] { mUserName, mDeviceID });
	}

	private void gotoVouchers(VoucherPartnerItem voucherPartnerItem) {
		// The full item is put into the custom cache, while only its subsidiary and coupon ids
		// travel in the Intent.
		CachedVoucherPartnerItemList customCache = CacheDataManager.getInstance().getCachedVoucherPartnerItemListCustom();

		customCache.putCachedItem(voucherPartnerItem);

		Intent intent = new Intent(this, ActivityVoucher.class);
		intent.putExtra("subsid", voucherPartnerItem.subsidaryId);
		intent.putExtra("coupid", voucherPartnerItem.couponId);
		Logger.d("gotoVoucher: couponID = " + voucherPartnerItem.couponId + "     subsidaryId = " + voucherPartnerItem.subsidaryId);
		startActivity(intent);
	}

	/**
	 * Runs after every page. The first call creates the adapter over mTransactionList itself, and
	 * later calls only notify it, because new items were already appended to that same list.
	 */
	void drawTransactionsList() {
		if (mListViewTransactions.getAdapter() == null) {

			mListViewTransactions.setAdapter(new TransactionListViewAdapter(this, R.id.TextViewTransactionsName, mTransactionList));
		} else {

			((TransactionListViewAdapter) mListViewTransactions.getAdapter()).notifyDataSetChanged();
		}

		mListViewTransactions.setTextFilterEnabled(true);
		if (mProgressDialog != null)
			mProgressDialog.dismiss();
	}

	private class TransactionsListTask extends UserTask<String, String, String> {

		@Override
		public String doInBackground(String... params) {
			String result;
			String user = params[0];
			String deviceID = params[1];
			// Page window from mPage: with mPage = -1 the request asks for 0..99, and after one
			// page (mPage = 0) it asks for 100..199.
			int startIndex = (mPage + 1) * PAGE_LIMIT;
			int endIndex = startIndex + PAGE_LIMIT - 1;

			try {
				result = NetConnector.getRedeemedVouchers(user, deviceID, startIndex, endIndex);
			}
			catch (NetConnector.ApiException e) {
				return ASYNC_TASK_ERROR;
			}

			Logger.d("TransactionListTask result: " + result);
			return result;
		}

		/**
		 * Adds the page on the UI thread. mPage advances only with it, so a failed request
		 * (ASYNC_TASK_ERROR is no JSON object either) or an unreadable page is asked for again,
		 * and the user is told.
		 */
		@Override
		public void onPostExecute(String jsonText) {
			mPage++;
			try {
				handleServerResponseTransactionsList(jsonText);
			}
			catch (JSONException | ParseException e) {
				e.printStackTrace();
				mPage--;
				Toast.makeText(ActivityTransactions.this, R.string.fehler_beim_herunterladen, Toast.LENGTH_LONG).show();
			}
			drawTransactionsList();
		}

		/**
		 * Erhält die JSON-Responses des Servers aus dem NetConnector und erstellt daraus
		 * eine ArrayList<VoucherPartnerItem>...
		 * 
		 * @param jsonText
		 * @throws JSONException
		 * @throws ParseException
		 */
		private void handleServerResponseTransactionsList(String jsonText) throws JSONException, ParseException {
			JSONObject jsonData = new JSONObject(jsonText);

			// totalRedeemedCount is the server's total across all pages, not the size of this
			// page.
			mTotalCount = jsonData.getInt("totalRedeemedCount");

			Map<Integer, List<VoucherPartnerItem>> transactionMap = JsonParser.getPartnerItemsGrouped(jsonData);

			List<Integer> years = new ArrayList<>(transactionMap.keySet());

			// Years are sorted ascending and then walked from the end, so the newest year comes
			// first.
			Collections.sort(years);

			// From the second page on, the last item is the load-more marker left by the previous
			// page, and it goes before the new rows are appended.
			if (mPage > 0)
				// Remove the "load button" first!
				mTransactionList.remove(mTransactionList.size() - 1);

			// Descending order!
			for (int i = years.size() - 1; i >= 0; i--) {
				if (years.get(i) != mLastYearHeader) {
					VoucherPartnerItem defaultItem = VoucherPartnerItem.buildItemWithDefaultValues();
					defaultItem.partnerName = DIVIDER;
					defaultItem.dateStr = years.get(i) + "";
					mTransactionList.add(defaultItem);
					mLastYearHeader = years.get(i);
				}
				mTransactionList.addAll(transactionMap.get(years.get(i)));
			}

			// A new load-more marker is added only while more rows remain. Example with 250 in
			// total: after page 0, 250 > 100 adds it; after page 1, 250 > 200 adds it; after page
			// 2, 250 > 300 does not.
			if (mTotalCount > (mPage + 1) * PAGE_LIMIT) {
				VoucherPartnerItem defaultItem = VoucherPartnerItem.buildItemWithDefaultValues();
				defaultItem.partnerName = LOAD_BUTTON;
				mTransactionList.add(defaultItem);
			}

			mTransactionList.trimToSize();
		}
	}

	/**
	 * Draws one of three row layouts per item, chosen by the partnerName marker prefix: load
	 * button, year divider, or transaction. Each call inflates a fresh view.
	 */
	private class TransactionListViewAdapter extends ArrayAdapter<VoucherPartnerItem> {
		final ImageDownloader imageDownloader;

		public TransactionListViewAdapter(Context context, int textViewResourceId, List<VoucherPartnerItem> objects) {
			super(context, textViewResourceId, objects);

			this.imageDownloader = new ImageDownloader();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View row;

			LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			if (getItem(position).partnerName.startsWith(LOAD_BUTTON)) {
				row = vi.inflate(R.layout.button_load_more, null);
				Button loadMoreButton = (Button) row.findViewById(R.id.ButtonLoadMore);
				// The click disables the button so the same page can't be requested twice. It also
				// opens a new progress dialog, which drawTransactionsList dismisses when the next
				// page lands.
				loadMoreButton.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						v.setEnabled(false);
						mProgressDialog = ProgressDialog.show(v.getContext(), "", "Lade Daten. Bitte warten...", true);
						Logger.d("OnClickListener(): ButtonLoadMore " + mPage);

						new TransactionsListTask().execute(new String[] { mUserName, mDeviceID });

					}
				});
			} else if (getItem(position).partnerName.startsWith(DIVIDER)) {
				row = vi.inflate(R.layout.listview_divider, null);
				TextView textViewYear = (TextView) row.findViewById(R.id.TextViewListViewDivider);
				textViewYear.setText(getItem(position).dateStr);
			}

			else {
				row = vi.inflate(R.layout.listview_transactions, parent, false);

				row.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						Logger.d("onClick position:" + position);
						gotoVouchers(getItem(position));
					}
				});

				Logger.d("position: " + position + "  voucherPartnerName: " + getItem(position).partnerName);

				// 1. Transactions (header)
				View view = row.findViewById(R.id.TextViewTransactionsName);
				TextView textViewTransactionName = (TextView) view;
				textViewTransactionName.setText(getItem(position).partnerName);

				// 2. Date (Datum)
				view = row.findViewById(R.id.TextViewTransactionDate);
				TextView textViewTransactionDate = (TextView) view;
				textViewTransactionDate.setText(getItem(position).dateStr);

				// 3. deal
				view = row.findViewById(R.id.TextViewTransactionsDeal);
				TextView textViewTransactionDeal = (TextView) view;
				textViewTransactionDeal.setText(getItem(position).deal);

				// 4. The transaction operation itself (code)
				view = row.findViewById(R.id.TextViewTransactionItself);
				TextView textViewTransaction = (TextView) view;
				textViewTransaction.setText(" " + getItem(position).code);

				// 5. TYPE: 0 = Gutschein W-Lösung, 1 = Gutschein Code-Lösung.
				// 2 = Guthaben. Konto
				// (For this TYPE we have to display the amount, not the the code)
				view = row.findViewById(R.id.TextViewTransactionType);
				TextView textViewTransactionType = (TextView) view;

				// For type 2 the code text set above is overwritten with the amount, shown with a
				// comma decimal and a euro sign. Any unknown type shows the credit-account label
				// with a zero amount.
				switch (getItem(position).type) {
				case 0:
					textViewTransactionType.setText(R.string.serienNr);
					break;
				case 1:
					textViewTransactionType.setText(R.string.code);
					break;
				case 2:
					textViewTransactionType.setText(R.string.guthabenkonto);
					textViewTransaction.setText(" " + getItem(position).amount.replace(".", ",") + " €");
					break;
				default:
					textViewTransactionType.setText(R.string.guthabenkonto);
					textViewTransaction.setText(" 0,00 €");
					break;
				}

				// 6. Image (Partner)
				view = row.findViewById(R.id.ImageViewTransactionsSymbol);
				ImageView logoImageView = (ImageView) view;
				imageDownloader.download(getItem(position).imageURL, logoImageView, -1, -1);

			}

			return row;
		}
	}
}
