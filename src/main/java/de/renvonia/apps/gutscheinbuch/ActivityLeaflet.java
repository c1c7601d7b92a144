/*
 * Shows the user's saved vouchers, fetched from the server, lets the user open one, and in edit
 * mode lets the user mark entries and remove them. onCreate wires the buttons, shows a progress
 * dialog and starts ListLeafletTask, whose answer handleServerResponseListLeaflet parses into
 * mLeafletList before resetLayout builds the adapter and button bar. In edit mode, row taps record
 * positions in mMarkedLeaflets; the delete button sends the marked entries, or all entries after
 * confirmation, through RemoveLeafletTask. handleServerReponseRemoveFromLeaflet then trims the
 * list and picks a dialog. mLeafletList, mMarkedLeaflets and inEditMode are shared by the
 * listeners, the adapter and both handlers.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.cache.CachedVoucherPartnerItemList;
import de.renvonia.apps.gutscheinbuch.datatypes.LeafletRemoveItem;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.UserTask;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;
import de.renvonia.apps.gutscheinbuch.util.net.JsonParser;
import de.renvonia.apps.gutscheinbuch.util.net.LoginHelper;
import de.renvonia.apps.gutscheinbuch.util.net.NetConnector;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class ActivityLeaflet extends Activity {

	/**
	 * Ids passed to showDialog and switched on in onCreateDialog; each id maps to one dialog
	 * there, and any other id yields null.
	 */
	private static final int DIALOG_REMOVE_FROM_LEAFLET = 0;
	private static final int DIALOG_ERROR = 1;
	private static final int DIALOG_REMOVE_ALL = 2;
	private static final int DIALOG_REMOVE_MORE_THAN_ONE_FROM_LEAFLET = 3;

	private ProgressDialog mProgressDialog;

	private UserTask<String, String, String> mListLeafletTask;

	private String mCategoryId;

	/**
	 * Entries currently listed; resetLayout hands this same list to the adapter, and the parse
	 * handler replaces it wholesale.
	 */
	private ArrayList<VoucherPartnerItem> mLeafletList;
	/**
	 * Positions in mLeafletList that the user has marked in edit mode; they stay in place while a
	 * removal runs, because the response handler looks entries up by these positions.
	 */
	private ArrayList<Integer> mMarkedLeaflets;

	private ListView mListViewCategories;
	private EditLeafletListViewAdapter mLeafletListViewAdapter;

	private TextView mTextViewLeafletIsEmpty1;
	private TextView mTextViewLeafletIsEmpty2;

	private FrameLayout mFrameLayoutButtonEdit;
	private FrameLayout mFrameLayoutButtonDelete;
	private FrameLayout mFrameLayoutButtonCancel;

	private Button mButtonEdit;
	private Button mButtonDelete;
	private Button mButtonCancel;

	private LinearLayout mLinearLayoutButtons;
	private FrameLayout mFrameLayoutLegend;

	private UserTask<ArrayList<LeafletRemoveItem>, String, String> mRemoveFromLeafletTask;

	/**
	 * Toggled rather than set by the edit, cancel and delete paths, so they rely on being reached
	 * only from the opposite state, which the button visibility enforces.
	 */
	private boolean inEditMode;

	private String mUser;
	private String mDeviceID;

	/**
	 * Set when delete is pressed and read only by the removal handler to choose between the
	 * singular and plural success dialog.
	 */
	private boolean mMoreThanOneDeletedVoucher = false;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Erzeuge Fenster ohne Titelleiste
		requestWindowFeature(Window.FEATURE_NO_TITLE);

		// The list starts empty so that size checks in the handlers work even when parsing fails.
		inEditMode = false;

		// initialize empty ArrayList
		mLeafletList = new ArrayList<VoucherPartnerItem>();

		setContentView(R.layout.activity_leaflet);

		// initialize UI

		mButtonEdit = (Button) findViewById(R.id.ButtonLeafletEdit);
		mButtonCancel = (Button) findViewById(R.id.ButtonLeafletCancel);
		mButtonDelete = (Button) findViewById(R.id.ButtonLeafletDelete);

		mFrameLayoutButtonEdit = (FrameLayout) findViewById(R.id.FrameLayoutLeafletButtonEdit);
		mFrameLayoutButtonDelete = (FrameLayout) findViewById(R.id.FrameLayoutLeafletButtonDelete);
		mFrameLayoutButtonCancel = (FrameLayout) findViewById(R.id.FrameLayoutLeafletButtonCancel);

		mLinearLayoutButtons = (LinearLayout) findViewById(R.id.LinearLayoutLeafletButtons);
		mFrameLayoutLegend = (FrameLayout) findViewById(R.id.FrameLayoutLeafletLegend);

		mTextViewLeafletIsEmpty1 = (TextView) findViewById(R.id.TextViewLeafletIsEmpty1);
		mTextViewLeafletIsEmpty2 = (TextView) findViewById(R.id.TextViewLeafletIsEmpty2);

		mListViewCategories = (ListView) findViewById(R.id.ListViewLeaflet);

		// add listener to buttons
		mButtonEdit.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.d("OnClickListener(): mButtonEdit");

				// The edit button is only visible when resetLayout found entries, so
				// mLeafletListViewAdapter exists by the time this listener runs.
				mFrameLayoutButtonEdit.setVisibility(View.GONE);
				mFrameLayoutButtonDelete.setVisibility(View.VISIBLE);
				mFrameLayoutButtonCancel.setVisibility(View.VISIBLE);

				// Goes from false to true here; the redraw below makes getView show the
				// checkboxes.
				inEditMode = !inEditMode;

				mLeafletListViewAdapter.notifyDataSetChanged();
			}
		});

		mButtonCancel.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.d("OnClickListener(): mButtonCancel");

				mFrameLayoutButtonEdit.setVisibility(View.VISIBLE);
				mFrameLayoutButtonDelete.setVisibility(View.GONE);
				mFrameLayoutButtonCancel.setVisibility(View.GONE);

				inEditMode = !inEditMode;
				// Marks are dropped on cancel so a later edit session starts unmarked.
				mMarkedLeaflets.clear();

				mLeafletListViewAdapter.notifyDataSetChanged();
			}
		});

		mButtonDelete.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(final View v) {
				Logger.d("OnClickListener(): mButtonDelete");

				if (inEditMode) {

					// User and device id are read here before either branch, because the
					// confirm-all dialog's OK handler reuses these fields.
					GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
					mUser = securityManager.getUser();
					mDeviceID = securityManager.getDeviceID();

					// Worked cases: one marked entry gives the singular dialog; no marks with
					// exactly one listed entry means the delete-all path removes one voucher, also
					// singular; three marked, or no marks with four entries, gives the plural
					// dialog.
					if (mMarkedLeaflets.size() == 1 || (mMarkedLeaflets.size() == 0 && mLeafletList.size() == 1)) {
						mMoreThanOneDeletedVoucher = false;
					} else {
						mMoreThanOneDeletedVoucher = true;
					}

					if (!mMarkedLeaflets.isEmpty()) {

						ArrayList<LeafletRemoveItem> tempRemoveArrayList = new ArrayList<LeafletRemoveItem>();
						// Each marked position is turned into a request item carrying the coupon
						// and subsidiary ids of that entry.
						for (Integer marked : mMarkedLeaflets) {
							Logger.d("mButtonDelete - onClick: delete Item " + marked);
							tempRemoveArrayList.add(new LeafletRemoveItem(mUser, mDeviceID,
									mLeafletList.get(marked.intValue()).couponId, mLeafletList.get(marked.intValue()).subsidaryId));
						}

						mProgressDialog = ProgressDialog.show(ActivityLeaflet.this, "", "Lade Daten. Bitte warten...", true);

						mRemoveFromLeafletTask = new RemoveLeafletTask()
								.execute(tempRemoveArrayList);

						mFrameLayoutButtonDelete.setVisibility(View.GONE);
						mFrameLayoutButtonCancel.setVisibility(View.GONE);

						// Edit mode ends now, before the server answers; the edit button stays
						// hidden until resetLayout runs in the response handler.
						inEditMode = !inEditMode;

						mLeafletListViewAdapter.notifyDataSetChanged();
					} else {
						// mMarkedLeaflets is empty => delete all items from
						// leaflet
						showDialog(DIALOG_REMOVE_ALL);
					}
				}
			}

		});

		// The progress dialog is shown before the task starts and is dismissed by
		// handleServerResponseListLeaflet.
		mProgressDialog = ProgressDialog.show(ActivityLeaflet.this, "", "Lade Daten. Bitte warten...", true);

		// Created before the listing task is started.
		mMarkedLeaflets = new ArrayList<Integer>();

		GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();

		mListLeafletTask = new ListLeafletTask().execute(securityManager.getUser(),
				securityManager.getDeviceID());
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
		AlertDialog alert;
		AlertDialog.Builder builder;

		switch (id) {
		case DIALOG_REMOVE_FROM_LEAFLET:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.der_gutschein_wurde_geloescht);
			builder.setTitle(getResources().getString(R.string.gutschein_geloescht));
			// The OK listener does nothing, since a positive button closes the dialog on its own.
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			alert = builder.create();
			return alert;

		case DIALOG_REMOVE_MORE_THAN_ONE_FROM_LEAFLET:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(R.string.die_gutscheine_wurden_geloescht);
			builder.setTitle(getResources().getString(R.string.gutscheine_geloescht));
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
				}
			});
			alert = builder.create();
			return alert;

		case DIALOG_REMOVE_ALL:
			builder = new AlertDialog.Builder(this);
			builder.setTitle(getResources().getString(R.string.gutscheine_alle_loeschen_title));
			builder.setMessage(getResources().getString(R.string.gutscheine_alle_loeschen));
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {

					Logger.d("mButtonDelete - onClick: mMarkedLeaflets isEmpty - deleteall items from leaflet!");
					// mMarkedLeaflets is empty => delete all items from leaflet

					ArrayList<LeafletRemoveItem> tempRemoveArrayList = new ArrayList<LeafletRemoveItem>();

					// Builds one request item per listed entry, using the user and device id
					// stored when delete was pressed.
					for (VoucherPartnerItem leaflet : mLeafletList) {
						Logger.d("mButtonDelete - onClick: delete Item " + leaflet.toString());
						tempRemoveArrayList.add(new LeafletRemoveItem(mUser, mDeviceID, leaflet.couponId, leaflet.subsidaryId));
					}

					mRemoveFromLeafletTask = new RemoveLeafletTask().execute(tempRemoveArrayList);

					mFrameLayoutButtonDelete.setVisibility(View.GONE);
					mFrameLayoutButtonCancel.setVisibility(View.GONE);

					// Same end of edit mode as in the marked-entries path; mMarkedLeaflets stays
					// empty, which tells the response handler to clear the whole list.
					inEditMode = !inEditMode;

					mLeafletListViewAdapter.notifyDataSetChanged();

					mProgressDialog = ProgressDialog.show(ActivityLeaflet.this, "", "Lade Daten. Bitte warten...", true);
				}
			}).setNegativeButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.cancel();
				}
			});
			alert = builder.create();
			return alert;

		case DIALOG_ERROR:
			builder = new AlertDialog.Builder(this);
			builder.setMessage(getResources().getString(R.string.fehler_beim_herunterladen));
			builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
				@Override
				public void onClick(final DialogInterface dialog, final int id) {
					dialog.dismiss();
				}
			});
			alert = builder.create();
			return alert;

		default:
			return null;

		}

	}

	@Override
	protected void onResume() {
		super.onResume();
	}

	@Override
	public boolean onKeyDown(final int keyCode, final KeyEvent event) {
		// Only the first back-key event cancels the listing task; in every case the key is still
		// passed on to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && (event.getRepeatCount() == 0)) {
			mListLeafletTask.cancel(true);
			return super.onKeyDown(keyCode, event);
		}

		return super.onKeyDown(keyCode, event);
	}

	/**
	 * Stores the entry in the custom voucher cache, then starts ActivityVoucher with the
	 * subsidiary and coupon ids as the extras "subsid" and "coupid".
	 */
	private void gotoVoucher(final VoucherPartnerItem voucherPartnerItem) {

		CacheDataManager cacheDataManager = CacheDataManager.getInstance();

		CachedVoucherPartnerItemList customCache = cacheDataManager.getCachedVoucherPartnerItemListCustom();
		customCache.putCachedItem(voucherPartnerItem);

		final Intent intent = new Intent(this, ActivityVoucher.class);
		intent.putExtra("subsid", voucherPartnerItem.subsidaryId);
		intent.putExtra("coupid", voucherPartnerItem.couponId);
		Logger.d("gotoVoucher: couponID = " + voucherPartnerItem.couponId + "     subsidaryId = " + voucherPartnerItem.subsidaryId);
		startActivity(intent);
	}

	/**
	 * Passes mCategoryId under the extra "cat"; nothing in this class assigns it.
	 */
	private void gotoMaps() {
		final Intent intent = new Intent(this, ActivityMap.class);
		intent.putExtra("cat", mCategoryId);
		startActivity(intent);
	}

	private void gotoSearch() {

		final Intent intent = new Intent(this, ActivitySearch.class);
		startActivity(intent);
	}

	/**
	 * The intent is not started here; it is handed to LoginHelper together with a mode, and
	 * checkLogin decides what follows.
	 */
	private void gotoProfile() {
		final Intent intent = new Intent(this, ActivityProfile.class);
		LoginHelper loginHelper = new LoginHelper(this, intent, LoginHelper.Mode.USER_LOGIN_AND_PASSWORD_KNOWN);
		loginHelper.checkLogin();
	}

	private void gotoMoreAbout() {

		final Intent intent = new Intent(this, ActivityMoreAbout.class);
		startActivity(intent);
	}

	@Override
	public boolean onCreateOptionsMenu(final Menu menu) {

		getMenuInflater().inflate(R.menu.menu_leaflet, menu);
		return true;
	}

	@Override
	public boolean onOptionsItemSelected(final MenuItem item) {
		// Returns true for the four handled menu items and false otherwise, so other ids fall
		// through to the framework.
		boolean ret = true;
		switch (item.getItemId()) {
		case R.id.menuItemMap:
			gotoMaps();
			Logger.d("onOptionsItemSelected pos: menuItemMap");
			break;
		case R.id.menuItemProfile:
			gotoProfile();
			Logger.d("onOptionsItemSelected pos: menuItemProfile");
			break;
		case R.id.menuItemSearch:
			gotoSearch();
			Logger.d("onOptionsItemSelected pos: menuItemSearch");
			break;
		case R.id.menuItemMore:
			gotoMoreAbout();
			Logger.d("onOptionsItemSelected pos: menuItemMore");
			break;
		default:
			ret = false;
			break;
		}
		return ret;
	}

	// ****************************************************************************
	// *** ASYNC TASKS ***
	// ****************************************************************************

	private class ListLeafletTask extends UserTask<String, String, String> {

		@Override
		public String doInBackground(final String... params) {

			String user = params[0];
			String deviceID = params[1];

			// On an API exception the result stays the empty string, which is still handed to the
			// parse handler.
			String result = "";
			try {
				result = NetConnector.listLeaflet(user, deviceID);
			} catch (final NetConnector.ApiException e) {
				e.printStackTrace();
			}

			Logger.d("ListLeafletTask result: " + result);
			return result;
		}

		@Override
		public void onPostExecute(final String parsedText) {
			handleServerResponseListLeaflet(parsedText);
		}
	}

	private class RemoveLeafletTask extends UserTask<ArrayList<LeafletRemoveItem>, String, String> {

		@Override
		public String doInBackground(final ArrayList<LeafletRemoveItem>... params) {

			// Each item is sent as its own request, in list order. The answers are appended into
			// one string. A call that throws ends the removal with an empty answer, which the
			// handler shows as an error.
			String result = "";

			for (LeafletRemoveItem removeItem : params[0]) {
				try {
					result += NetConnector.removeFromLeaflet(removeItem.user, removeItem.deviceID, removeItem.couponID, removeItem.subsidiaryID);
				} catch (final NetConnector.ApiException e) {
					e.printStackTrace();
					return "";
				}

				Logger.d("RemoveLeafletTask result: " + result);
			}
			return result;

		}

		@Override
		public void onPostExecute(final String parsedText) {
			handleServerReponseRemoveFromLeaflet(parsedText);
		}
	}

	/**
	 * Renders one row per mLeafletList entry and owns the row taps that mark entries or open a
	 * voucher.
	 */
	private class EditLeafletListViewAdapter extends ArrayAdapter<VoucherPartnerItem> {

		/**
		 * One downloader per adapter; resetLayout makes a new adapter, and so a new downloader, on
		 * each refresh.
		 */
		private final ImageDownloader imageDownloader = new ImageDownloader();

		public EditLeafletListViewAdapter(final Context context, final int textViewResourceId, final List<VoucherPartnerItem> objects) {
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent) {
			View row = convertView;
			// Copied into a final local so the click listener below can capture the row's
			// position.
			final int pos = position;
			// Rows are recycled, so every view state used below is set again on each call, such as
			// the icon reset to GONE and the checkbox image, which follows the row's mark.
			if (row == null) {
				final LayoutInflater vi = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				row = vi.inflate(R.layout.listview_edit_leaflet, parent, false);
			}

			final ImageView imageViewCheckBox = (ImageView) row.findViewById(R.id.ImageViewEditLeafletListCheckBox);
			final ImageView imageViewArrow = (ImageView) row.findViewById(R.id.ImageViewEditLeafletListArrow);

			final ImageView imageViewLogo = (ImageView) row.findViewById(R.id.ImageViewEditLeafletListSymbol);

			final TextView textViewName = (TextView) row.findViewById(R.id.TextViewEditLeafletListName);
			final TextView textViewDeal = (TextView) row.findViewById(R.id.TextViewEditLeafletListDeal);

			final TextView textViewDistance = (TextView) row.findViewById(R.id.TextViewEditLeafletListDistance);
			final TextView textViewPrice = (TextView) row.findViewById(R.id.TextViewEditLeafletListPrice);

			final ImageView imageViewIcon = (ImageView) row.findViewById(R.id.ImageViewEditLeafletListIcon);
			imageViewIcon.setVisibility(View.GONE);

			textViewName.setText(mLeafletList.get(position).partnerName);
			textViewDeal.setText(mLeafletList.get(position).deal);

			// The three badges share one icon view, so later checks win: an entry that is new, a
			// tip and redeemed twice shows the checkmark.
			if (mLeafletList.get(position).isNew) {
				imageViewIcon.setImageResource(R.drawable.icon_neu);
				imageViewIcon.setVisibility(View.VISIBLE);
			}

			if (mLeafletList.get(position).isTip) {
				imageViewIcon.setImageResource(R.drawable.icon_top);
				imageViewIcon.setVisibility(View.VISIBLE);
			}

			if (mLeafletList.get(position).reedemedCount > 0) {
				imageViewIcon.setImageResource(R.drawable.icon_haken);
				imageViewIcon.setVisibility(View.VISIBLE);
			}

			textViewDistance.setText(mLeafletList.get(position).getDistance());
			textViewPrice.setText(mLeafletList.get(position).getPrice());

			imageDownloader.download(mLeafletList.get(position).imageURL, imageViewLogo, -1, -1);
			// The checkbox image follows mMarkedLeaflets, so a redraw after notifyDataSetChanged
			// shows the current marks.
			if (inEditMode) {
				imageViewCheckBox.setVisibility(View.VISIBLE);
				imageViewCheckBox.setImageResource(mMarkedLeaflets.contains(Integer.valueOf(pos)) ? R.drawable.checkbox_small_checked
						: R.drawable.checkbox_small_unchecked);

				imageViewArrow.setVisibility(View.INVISIBLE);

			} else {
				imageViewCheckBox.setVisibility(View.GONE);
				imageViewArrow.setVisibility(View.VISIBLE);
			}

			row.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View v) {
					Logger.d("onClick position:" + pos);

					// In edit mode a tap toggles the position's mark and updates only this row's
					// checkbox, without redrawing the list; outside edit mode it opens the
					// voucher.
					if (inEditMode) {
						// write to array mMarkedLeaflets
						if (mMarkedLeaflets.contains(Integer.valueOf(pos))) {
							Logger.d("mMarkedLeaflets.contains(pos): " + mMarkedLeaflets.contains(Integer.valueOf(pos)) + "    checkbox_unchecked");
							mMarkedLeaflets.remove(Integer.valueOf(pos));
							imageViewCheckBox.setImageResource(R.drawable.checkbox_small_unchecked);
							imageViewCheckBox.invalidate();

						} else {
							Logger.d("mMarkedLeaflets.contains(pos): " + mMarkedLeaflets.contains(Integer.valueOf(pos)) + "    checkbox_checked");
							mMarkedLeaflets.add(Integer.valueOf(pos));
							imageViewCheckBox.setImageResource(R.drawable.checkbox_small_checked);
							imageViewCheckBox.invalidate();

						}
					} else {
						gotoVoucher(mLeafletList.get(pos));
					}
				}
			});
			return row;
		}
	}

	private void handleServerResponseListLeaflet(final String jsonResult) {

		try {
			// The parsed list replaces mLeafletList entirely.
			mLeafletList = JsonParser.getVoucherPartnerItems(jsonResult);

		} catch (final JSONException e1) {

			e1.printStackTrace();
			// A parse failure leads to a forced login and finishing this screen; the code below
			// still runs with the previous, initially empty, list.
			LoginHelper loginHelper = new LoginHelper(this, this.getIntent(), LoginHelper.Mode.USER_LOGIN_KNOWN);
			loginHelper.forceLogin();
			finish();
		}
		Logger.d("mLeafletList size:" + mLeafletList.size());

		// Rebuilds the adapter and button bar from the new list before the progress dialog is
		// closed.
		resetLayout();

		mProgressDialog.dismiss();
	}

	private void handleServerReponseRemoveFromLeaflet(final String jsonResult) {
		Logger.d("Server response: " + jsonResult);

		// Dismissed first so the success or error dialog appears alone.
		mProgressDialog.dismiss();

		String voucherStatus = JsonParser.getVoucherStatus(jsonResult);

		// Only this status, compared case-insensitively, counts as success. Any other answer shows
		// the error dialog, leaves the list unchanged and drops the marks, since edit mode has ended.
		if (voucherStatus.equalsIgnoreCase("removedFromLeaflet")) {
			// Marked entries mean a partial removal; no marks means the delete-all path was taken.
			if (!mMarkedLeaflets.isEmpty()) {

				@SuppressWarnings("unchecked")
				ArrayList<VoucherPartnerItem> tempLeafletList = (ArrayList<VoucherPartnerItem>) mLeafletList.clone();

				// marked positions refer to the list before removal, so items
				// are looked up in a copy
				for (Integer mMarked : mMarkedLeaflets) {
					mLeafletListViewAdapter.remove(tempLeafletList.get(mMarked));
					mLeafletList.remove(mMarked);
				}
				// Marks are cleared only after the removal has been applied, since the loop above
				// needs them.
				mMarkedLeaflets.clear();
			} else {
				// Both the list and the adapter are cleared, so the empty-state branch in
				// resetLayout takes over.
				mLeafletList.clear();
				mLeafletListViewAdapter.clear();
			}
			// The flag was set when delete was pressed, not from the server answer.
			if (mMoreThanOneDeletedVoucher) {
				showDialog(DIALOG_REMOVE_MORE_THAN_ONE_FROM_LEAFLET);
			} else {
				showDialog(DIALOG_REMOVE_FROM_LEAFLET);
			}

		}

		else {
			mMarkedLeaflets.clear();
			showDialog(DIALOG_ERROR);
		}

		resetLayout();
	}

	/**
	 * With entries, a fresh adapter over mLeafletList is set and the edit button, button bar and
	 * legend become visible; with none, the list view is hidden and the two empty-state texts are
	 * shown instead.
	 */
	private void resetLayout() {
		if (mLeafletList.size() > 0) {
			mTextViewLeafletIsEmpty1.setVisibility(View.GONE);
			mTextViewLeafletIsEmpty2.setVisibility(View.GONE);

			// The adapter is given mLeafletList itself, not a copy, so adapter changes and list
			// changes act on the same entries.
			mLeafletListViewAdapter = new EditLeafletListViewAdapter(this, R.id.TextViewCategoryListCategory, mLeafletList);
			mListViewCategories.setAdapter(mLeafletListViewAdapter);

			mFrameLayoutButtonEdit.setVisibility(View.VISIBLE);

			mLinearLayoutButtons.setVisibility(View.VISIBLE);
			mFrameLayoutLegend.setVisibility(View.VISIBLE);

		} else {
			mListViewCategories.setVisibility(View.GONE);
			mTextViewLeafletIsEmpty1.setVisibility(View.VISIBLE);
			mTextViewLeafletIsEmpty2.setVisibility(View.VISIBLE);

			// Hiding the edit button here keeps edit mode from starting while there is no adapter.
			mFrameLayoutButtonEdit.setVisibility(View.GONE);

			mLinearLayoutButtons.setVisibility(View.GONE);
			mFrameLayoutLegend.setVisibility(View.GONE);

		}
	}
}
