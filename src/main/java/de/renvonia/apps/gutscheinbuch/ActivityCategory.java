/*
 * Shows a list of voucher categories taken from the CacheDataManager singleton, in one of four
 * modes that onResume chooses from the launching intent's extras. onResume picks the cached list,
 * sets the header and installs an adapter. Each row of that adapter calls gotoVoucherPartners when
 * tapped, which either starts this activity again with a mode extra or opens a partner screen for
 * the category id. The stored mode also controls the options menu, the map targets, the fallback
 * row icons and whether Back asks before quitting. If the needed cached list is missing, the
 * screen finishes at once.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.apsalar.sdk.Apsalar;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.CategoryItem;
import de.renvonia.apps.gutscheinbuch.util.BitmapUtils;
import de.renvonia.apps.gutscheinbuch.util.GotoActivity;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;

import java.util.List;

public class ActivityCategory extends Activity
{
	/**
	 * The two dialog ids must differ, because showDialog and onCreateDialog tell the dialogs apart
	 * only by these values.
	 */
	private static final int	DIALOG_QUIT_APPLICATION			= 0;
	private static final int	DIALOG_NO_VOUCHERS_FOUND		= 1;

	private GotoActivity		mGotoActivity;

	/**
	 * The list is shared by onResume, which replaces it, and by the adapter's row views and click
	 * listeners, which look items up in it by position.
	 */
	private List<CategoryItem>	mCategoryList;
	private TextView			mTextViewHeader;
	private ImageView			mImageViewHeader;
	private ListView			mListViewCategories;

	private enum Mode
	{
		MODE_VOUCHER_PARTNERS,
		MODE_FACTORY_SALES,
		MODE_OFFERS,
		MODE_FREEBIES
	}

	/**
	 * Stays null if onResume finishes before a mode is chosen; the code that reads it treats null
	 * like the default case.
	 */
	private Mode				mode;
	/**
	 * onResume runs every time the screen comes back, so this flag keeps the no-vouchers dialog to
	 * one showing per activity instance.
	 */
	private boolean				mDialogNoVouchersFoundHasBeenShown	= false;

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		// Android requires window features to be requested before setContentView.
		this.requestWindowFeature(Window.FEATURE_NO_TITLE);
		Apsalar.event("xx_dashboardShow");
		setContentView(R.layout.activity_category);

		mGotoActivity = new GotoActivity(this);

		mTextViewHeader = (TextView)findViewById(R.id.TextViewCategoryHeader);
		mImageViewHeader = (ImageView)findViewById(R.id.ImageViewCategoryLogo);
		mListViewCategories = (ListView)findViewById(R.id.ListViewCategory);

	}

	@Override
	protected void onResume()
	{
		// Called first, so that a screen with nothing cached can return as soon as it finishes.
		super.onResume();
		Apsalar.event("xx_dashboardShow");
		Bundle extras = getIntent().getExtras();

		// Decide what to view
		if (extras != null)
		{
			// Only the first key that matches counts: factorySale wins over offers, and offers
			// wins over freebies.
			if (extras.containsKey("factorySale"))
			{
				mCategoryList = CacheDataManager.getInstance().getCachedFactorySaleCategoryItemsList().getList();
				if (mCategoryList == null)
				{
					finish();
					return;
				}
				mode = Mode.MODE_FACTORY_SALES;
				mTextViewHeader.setVisibility(View.VISIBLE);
				mImageViewHeader.setVisibility(View.GONE);
				mTextViewHeader.setText("Fabrikverkauf");
			}
			else if (extras.containsKey("offers"))
			{
				mCategoryList = CacheDataManager.getInstance().getCachedOfferCategoryItemsList().getList();
				if (mCategoryList == null)
				{
					finish();
					return;
				}
				mode = Mode.MODE_OFFERS;
				mTextViewHeader.setVisibility(View.VISIBLE);
				mImageViewHeader.setVisibility(View.GONE);
				mTextViewHeader.setText("Angebote");
			}
			else if (extras.containsKey("freebies"))
			{
				mode = Mode.MODE_FREEBIES;
				mCategoryList = CacheDataManager.getInstance().getCachedCategoryFreeItemsList().getList();
				if (mCategoryList == null)
				{
					finish();
					return;
				}
				mTextViewHeader.setVisibility(View.VISIBLE);
				mImageViewHeader.setVisibility(View.GONE);
				mTextViewHeader.setText("Gratis-Gutscheine");
			}
			else
			{
				// The holder object is checked for null before getList is called on it.
				if (CacheDataManager.getInstance().getCachedCategoryItemsList() == null)
				{
					finish();
					return;
				}
				mCategoryList = CacheDataManager.getInstance().getCachedCategoryItemsList().getList();
				if (mCategoryList == null)
				{
					finish();
					return;
				}
				mode = Mode.MODE_VOUCHER_PARTNERS;
				mTextViewHeader.setVisibility(View.GONE);
				mImageViewHeader.setVisibility(View.VISIBLE);
				// The text view is hidden in this mode, but it still receives the first category's
				// name.
				mTextViewHeader.setText(mCategoryList.get(0).categoryName);
			}
		}
		else
		{
			if (CacheDataManager.getInstance().getCachedCategoryItemsList() == null)
			{
				finish();
				return;
			}
			if (CacheDataManager.getInstance().getCachedCategoryItemsList().getList() == null)
			{
				finish();
				return;
			}
			mCategoryList = CacheDataManager.getInstance().getCachedCategoryItemsList().getList();
			if (mCategoryList == null)
			{
				finish();
				return;
			}
			mode = Mode.MODE_VOUCHER_PARTNERS;
			mTextViewHeader.setVisibility(View.GONE);
			mImageViewHeader.setVisibility(View.VISIBLE);
			mTextViewHeader.setText(mCategoryList.get(0).categoryName);
		}

		// A new adapter is built on every resume, so the rows always reflect the list that was
		// just read from the cache.
		mListViewCategories.setAdapter(new CategoryListViewAdapter(this, R.id.TextViewCategoryListCategory, mCategoryList));

		// Show a dialog if there are no local vouchers
		if (mCategoryList.size() == 1)
		{
			// Example: a list holding only an item with id "shop" shows the dialog on the first
			// resume only; a list of two items never shows it.
			if (mCategoryList.get(0).categoryId.equals("shop"))
			{
				if (!mDialogNoVouchersFoundHasBeenShown)
				{
					showDialog(DIALOG_NO_VOUCHERS_FOUND);
					mDialogNoVouchersFoundHasBeenShown = true;
				}
			}
		}
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		// Favorites is hidden in factory-sales mode, and Current position is disabled while GPS
		// mode is off.
		getMenuInflater().inflate(R.menu.menu_category, menu);
		if (mode == Mode.MODE_FACTORY_SALES)
			menu.findItem(R.id.menuItemFavorites).setVisible(false);

		if (!GutscheinbuchSecurityManager.getInstance().getGpsMode())
			menu.findItem(R.id.menuItemCurrentPosition).setEnabled(false);

		return true;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Returning false for an unhandled item lets the framework keep handling the selection.
		boolean option = true;

		switch (item.getItemId())
		{
			case R.id.menuItemProfile:
				mGotoActivity.profile();
				break;

			case R.id.menuItemSearch:
				mGotoActivity.search();
				break;

			case R.id.menuItemMap:
				// Freebies and the default voucher-partner mode both reach the default case and
				// pass a null mode.
				switch (mode)
				{
					case MODE_FACTORY_SALES:
						mGotoActivity.maps(GotoActivity.Mode.MODE_FACTORY_SALES, false);
						break;
					case MODE_OFFERS:
						mGotoActivity.maps(GotoActivity.Mode.MODE_OFFERS, false);
						break;
					default:
						mGotoActivity.maps(null, false);
						break;
				}
				break;

			// This branch mirrors the map case, but passes true as the second argument instead of
			// false.
			case R.id.menuItemCurrentPosition:
				switch (mode)
				{
					case MODE_FACTORY_SALES:
						mGotoActivity.maps(GotoActivity.Mode.MODE_FACTORY_SALES, true);
						break;
					case MODE_OFFERS:
						mGotoActivity.maps(GotoActivity.Mode.MODE_OFFERS, true);
						break;
					default:
						mGotoActivity.maps(null, true);
						break;
				}
				break;

			case R.id.menuItemFavorites:
				mGotoActivity.leaflet();
				break;

			case R.id.menuItemMore:
				mGotoActivity.moreAbout();
				break;
			default:
				option = false;
				break;
		}
		return option;
	}

	/**
	 * Builds the two dialogs shown by showDialog. Both are not cancelable, so the user must press
	 * a button to close them.
	 */
	@Override
	protected Dialog onCreateDialog(int id)
	{
		Dialog dialog;
		AlertDialog.Builder builder;

		switch (id)
		{
			case DIALOG_QUIT_APPLICATION:

				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.beenden));
				builder.setMessage(R.string.sind_sie_sicher).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							// Closes only this activity.
							ActivityCategory.this.finish();
						}
					});
				builder.setNegativeButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							return;
						}
					});

				dialog = builder.create();

				break;

			case DIALOG_NO_VOUCHERS_FOUND:
				builder = new AlertDialog.Builder(this);
				builder.setTitle(getResources().getString(R.string.entschuldigung));
				builder.setMessage(R.string.keine_gutscheine_in_region_vorhanden).setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener()
					{
						public void onClick(DialogInterface dialog, int id)
						{
							return;
						}
					});
				dialog = builder.create();
				break;

			default:
				dialog = null;
		}
		return dialog;
	}


	/**
	 * The special ids are checked first, whatever the mode is; any other id is routed by the
	 * current mode. Example: id "factorySale" starts a new ActivityCategory whose onResume chooses
	 * factory-sales mode, and id "12" in offers mode opens ActivityOfferPartners with cat "12" and
	 * offers set to true.
	 */
	private void gotoVoucherPartners(String categoryId)
	{
		// categoryId must not be null, because compareTo is called on it.
		if (categoryId.compareTo("shop") == 0 )
		{
			// Show online shops
			Intent intent = new Intent(ActivityCategory.this, ActivitySearch.class);
            // This extra is the String "true", while the other mode extras are booleans.
            intent.putExtra("online", "true");

			ActivityCategory.this.startActivity(intent);
		}
		else if (categoryId.compareTo("factorySale") == 0)
		{
			// Show factory sales
			final Intent intent = new Intent(ActivityCategory.this, ActivityCategory.class);
			intent.putExtra("factorySale", true);
			startActivity(intent);
		}
		else if (categoryId.compareTo("offer") == 0)
		{
			// Show offers
			final Intent intent = new Intent(ActivityCategory.this, ActivityCategory.class);
			intent.putExtra("offers", true);
			startActivity(intent);
		}
		else if (categoryId.compareTo("gratis") == 0)
		{
			// Show freebies
			final Intent intent = new Intent(ActivityCategory.this, ActivityCategory.class);
			intent.putExtra("freebies", true);
			startActivity(intent);
		}
		else if (mode == Mode.MODE_FACTORY_SALES)
		{
			Intent intent = new Intent(ActivityCategory.this, ActivityFactorySalePartners.class);
			intent.putExtra("cat", categoryId);
			intent.putExtra("factorySale", true);
			startActivity(intent);
		}
		else if (mode == Mode.MODE_OFFERS)
		{
			Intent intent = new Intent(ActivityCategory.this, ActivityOfferPartners.class);
			intent.putExtra("cat", categoryId);
			intent.putExtra("offers", true);
			startActivity(intent);
		}
		else if (mode == Mode.MODE_FREEBIES)
		{
			Intent intent = new Intent(ActivityCategory.this, ActivityVoucherPartners.class);
			intent.putExtra("cat", categoryId);
			intent.putExtra("freebies", true);
			startActivity(intent);
		}
		else
		{
			Intent intent = new Intent(ActivityCategory.this, ActivityVoucherPartners.class);
			intent.putExtra("cat", categoryId);
			startActivity(intent);
		}

	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event)
	{
		boolean ret = false;

		// A repeat count of 0 limits this to the first key event, so holding Back does not show
		// the dialog again.
		if ((keyCode == KeyEvent.KEYCODE_BACK) && event.getRepeatCount() == 0)
		{
			// Ask for confirmation only on the main voucher category list
			if (mode == Mode.MODE_VOUCHER_PARTNERS)
			{
				// Returning true consumes the key, so the activity stays open until the user
				// confirms in the dialog.
				showDialog(DIALOG_QUIT_APPLICATION);
				ret = true;
			}
			else
			{
				// In the other modes, Back keeps its default behaviour and leaves this stacked
				// category screen.
				ret = super.onKeyDown(keyCode, event);
			}
		}
		else
		{
			ret = super.onKeyDown(keyCode, event);
		}

		return ret;
	}

	/**
	 * Builds each category row from mCategoryList by position, and ties each row's tap to
	 * gotoVoucherPartners.
	 */
	private class CategoryListViewAdapter extends ArrayAdapter<CategoryItem>
	{
		public CategoryListViewAdapter(Context context, int textViewResourceId, List<CategoryItem> objects)
		{
			// using own data type
			super(context, textViewResourceId, objects);
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent)
		{
			final int pos = position;
			View row = v;
			if (row == null)
			{
				LayoutInflater inflater = (LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				// A recycled row passed in as v is reused; a new row is inflated only when none is
				// given.
				row = inflater.inflate(R.layout.listview_category, null);
			}

			// Set action when the row is clicked
			row.setOnClickListener(new View.OnClickListener()
				{
					@Override
					public void onClick(final View v)
					{
						// The item is read again when the row is tapped, and the listener is
						// replaced on each getView call, so a recycled row always uses its current
						// position.
						String categoryName = mCategoryList.get(pos).categoryName;
						Apsalar.event("xx_dashboardSelection", "Selection", categoryName);
						gotoVoucherPartners(mCategoryList.get(pos).categoryId);
					}

				});

			// category name
			final TextView textViewCategoryName = (TextView)row.findViewById(R.id.TextViewCategoryListCategory);
			textViewCategoryName.setText(mCategoryList.get(position).categoryName);

			// category amount
			final TextView textViewCategoryAmount = (TextView)row.findViewById(R.id.TextViewCategoryListNumber);
			// The count is wrapped in parentheses; for example, an amount of 5 shows as "(5)".
			textViewCategoryAmount.setText(new StringBuilder("(").append(mCategoryList.get(position).categoryAmount).append(")"));


			final ImageView imageViewCategory = (ImageView)row.findViewById(R.id.ImageViewCategoryListSymbol);
			// An icon file named by the item takes priority; otherwise the mode picks a built-in
			// drawable. Every icon is resized to 64 by 64.
			if (mCategoryList.get(position).categoryIconFileName != null)
				imageViewCategory.setImageBitmap(BitmapUtils.resizeBitmap(BitmapUtils.getBitmapFromFile(mCategoryList.get(position).categoryIconFileName), 64, 64, false, true));
			else if (mode == Mode.MODE_FACTORY_SALES)
				imageViewCategory.setImageBitmap(BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.allkat_factory), 64, 64, false, true));
			else if (mode == Mode.MODE_OFFERS)
				imageViewCategory.setImageBitmap(BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.allkat_offer), 64, 64, false, true));
			else
				imageViewCategory.setImageBitmap(BitmapUtils.resizeBitmap(BitmapFactory.decodeResource(getResources(), R.drawable.allkat_coupon), 64, 64, false, true));

			return row;
		}
	}
}
