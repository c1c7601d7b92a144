/*
 * Shows a list of voucher partners drawn from the cache manager. The list can be a category, all
 * categories, the last-minute screen, the freebies screen, search results, or the entries of one
 * coupon. onCreate turns the intent extras into flags, and rebuildListAndApplyFilter fetches the
 * list and sets the header. An ArrayAdapter is then built on that first list. The sorting tabs and
 * the filter dialog refill the adapter through rebuildListAndApplyFilter with a filter string,
 * then sort the adapter's list in place and redraw it. A tapped row opens the single-voucher
 * screen, or opens this activity again for one coupon's entries; mode and mCouponId, set on each
 * rebuild, decide which.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.CalculationUtils;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.net.ImageDownloader;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;

public class ActivityVoucherPartners extends Activity {

  private static final int DIALOG_FILTER = 0;
  private static final int NO_COUPON_DIALOG = 1;

  /**
   * MODE_VOUCHERS lists partners of a category or search, where a row with hasMultiple opens a
   * nested list. MODE_SUBSIDAIRYS lists the entries of one coupon, and every row opens the voucher
   * directly.
   */
  private enum Mode {
    MODE_VOUCHERS, MODE_SUBSIDAIRYS
  }

  /**
   * The screen flags are set once in onCreate and read on every rebuild, by the header choice, the
   * filter rules and navigation.
   */
  private boolean isShowingSearchResults = false;
  private boolean isShowingLastMinutes = false;
  private boolean isShowingOnlyFreebies = false;
  private boolean isShowingAll = false;
  private boolean mGpsMode;
  private String mCategoryId;
  /**
   * Holds the filter dialog's current choice until its OK button applies it.
   */
  private String mSelectedFilter;

  private ListView mListViewCategories;
  private VoucherPartnersListViewAdapter mCategoryListViewAdapter;

  private TextView mTextViewHeader;

  /**
   * Reassigned on every rebuild from whether the "coupid" extra is present. Row clicks, row
   * binding and gotoMaps read it.
   */
  private Mode mode;

  /**
   * Refetched from the cache on every rebuild. The adapter is constructed on the list from the
   * first build in onCreate.
   */
  private ArrayList<VoucherPartnerItem> mVoucherPartnerList;

  /**
   * Only assigned when the "coupid" extra is present; otherwise it keeps its default of 0.
   */
  private int mCouponId;

  private ImageView mImageViewTab1, mImageViewTab2, mImageViewTab3, mImageViewTab4;
  private TextView mTextViewTab1, mTextViewTab2, mTextViewTab3, mTextViewTab4;

  @Override
  public void onCreate(final Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    requestWindowFeature(Window.FEATURE_NO_TITLE);

    GutscheinbuchSecurityManager securityManager = GutscheinbuchSecurityManager.getInstance();
    // Without GPS mode the distance tab is hidden, and row distances are invisible unless a row
    // shows the several-branches text.
    mGpsMode = securityManager.getGpsMode();

    final Bundle mBundle = getIntent().getExtras();
    if (mBundle != null) {
      if (mBundle.containsKey("cat")) {
        mCategoryId = mBundle.getString("cat");
      } else {
        mCategoryId = null;
      }
    } else {
      mCategoryId = null;
    }

    // Only the presence of these keys counts; their values are ignored.
    if (mBundle.containsKey("searchRes")) {
      isShowingSearchResults = true;
    }

    if (mBundle.containsKey("freebies")) {
      isShowingOnlyFreebies = true;
    }

    Logger.d("ActivityVoucherPartners   onCreate  categoryID:" + mCategoryId);

    setContentView(R.layout.activity_voucher_partners);

    setupTabs();

    // "lastMinute" and "alle" are pseudo category ids. They become flags and a null category, so
    // filterItems gets no category restriction. This must run before the first rebuild, which
    // reads both the flags and mCategoryId.
    if (mCategoryId != null) {
      if (mCategoryId.equals("lastMinute")) {
        mCategoryId = null;
        isShowingLastMinutes = true;
      } else if (mCategoryId.equals("alle")) {
        mCategoryId = null;
        isShowingAll = true;
      }
    }

    mTextViewHeader = (TextView) findViewById(R.id.TextViewVoucherPartnersHeader);

    // The adapter does not exist yet, so this call only fetches the list and sets the header. It
    // also opens the no-coupon dialog when the list is empty.
    rebuildListAndApplyFilter(null);

    mListViewCategories = (ListView) findViewById(R.id.ListViewVoucherPartners);
    mListViewCategories.setItemsCanFocus(true);

    // The adapter keeps this list as its data, and getVoucherPartnerTempList returns the same list
    // object, so sorting that list reorders the rows.
    mCategoryListViewAdapter = new VoucherPartnersListViewAdapter(this, R.id.TextViewCategoryListCategory, mVoucherPartnerList);

    mListViewCategories.setAdapter(mCategoryListViewAdapter);

    // These screens need a second pass with their own filter, now that the adapter exists, to drop
    // non-last-minute or non-free items.
    if (isShowingLastMinutes) {
      rebuildListAndApplyFilter("lastMinute");
    }

    if (isShowingOnlyFreebies) {
      rebuildListAndApplyFilter("gratis");
    }

    // Sets the image downloader's mode once, before any rows are drawn.
    mCategoryListViewAdapter.getImageDownloader().setMode(ImageDownloader.Mode.CORRECT);

    if (!mGpsMode) {
      // setupTabs must have run first, since it assigns the tab views hidden here.
      hideKmTab();
    }

    // Sort by types on 1st time
    sortByTypes();
  }

  /**
   * Refreshes the list when coming back to this activity
   */
  @Override
  public void onResume() {
    // Rebinding every visible row picks up current item fields, such as reedemedCount, which
    // chooses the check icon.
    mCategoryListViewAdapter.notifyDataSetChanged();
    super.onResume();
  }

  /**
   * @param filter
   *          - if null the method rebuilds the VoucherPartner list, otherwise the set of data will
   *          be filtered
   */
  private void rebuildListAndApplyFilter(final String filter) {

    // The extras are read again on each rebuild, so mode and coupon id always follow the starting
    // intent.
    final Bundle bundle = getIntent().getExtras();

    Logger.d("rebuildListAndApplyFilter(String filter): " + filter);

    // Search results and the normal list come from two separate cache lists. In both, a "coupid"
    // extra selects one coupon's entries instead of filtering by category.
    if (isShowingSearchResults) {
      if (bundle.containsKey("coupid")) {
        mode = Mode.MODE_SUBSIDAIRYS;
        mCouponId = bundle.getInt("coupid");
        mVoucherPartnerList = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance().getCachedVoucherPartnerItemListSearchResult()
            .findItemListByCouponId(mCouponId);
        // Only the search-result entries of a coupon are sorted by distance at this point.
        CalculationUtils.sortByDistance(mVoucherPartnerList);

        Logger.d("isShowingSearchResults bundle.containsKey(bundle.containsKey(GutscheinbuchSettings.EXTRA_COUPON_ID   mode = MODE_SUBSIDAIRYS   mCouponId:" + mCouponId);
      } else {
        mode = Mode.MODE_VOUCHERS;
        mVoucherPartnerList = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance().getCachedVoucherPartnerItemListSearchResult()
            .filterItems(mCategoryId, null, true);

        Logger
            .d(" isShowingSearchResults bundle.containsKey(GutscheinbuchSettings.EXTRA_SHOW_SEARCH_RESULTS   mode = Mode.MODE_VOUCHERS   mCategoryId:" + mCategoryId);
      }
    } else {
      if (bundle.containsKey("coupid")) {
        mCouponId = bundle.getInt("coupid");
        mode = Mode.MODE_SUBSIDAIRYS;
        mVoucherPartnerList = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance().getCachedVoucherPartnerItemList().findItemListByCouponId(mCouponId);
        Logger.d(" bundle.containsKey(bundle.containsKey(GutscheinbuchSettings.EXTRA_COUPON_ID   mode = MODE_SUBSIDAIRYS   mCouponId:" + mCouponId);
      } else {
        mode = Mode.MODE_VOUCHERS;
        Logger.d(" mode = Mode.MODE_VOUCHERS   mCategoryId:" + mCategoryId);
        mVoucherPartnerList = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance().getCachedVoucherPartnerItemList().filterItems(mCategoryId, null, true);
      }
    }

    // The header follows the first match in this order: last minute, search results, all
    // categories, then the first item's category name.
    if (isShowingLastMinutes) {
      mTextViewHeader.setText("Last minute");
    } else if (isShowingSearchResults) {
      mTextViewHeader.setText("Suchergebnisse");
    } else if (isShowingAll) {
      mTextViewHeader.setText("Alle Kategorien");
    } else if (mVoucherPartnerList.isEmpty()) {
      // An empty category has no name for the header. The no-coupon dialog opens on the first
      // build only, since its OK button rebuilds the list again.
      if (mCategoryListViewAdapter == null) {
        onCreateDialog(NO_COUPON_DIALOG);
      }
    } else {
      mTextViewHeader.setText(mVoucherPartnerList.get(0).category);
    }

    // With a null filter, or before the adapter exists, only the list and header are refreshed and
    // the rows stay as they are.
    if (filter != null && mCategoryListViewAdapter != null) {
      // Clearing and adding with notifications off avoids one redraw per item; the single
      // notifyDataSetChanged below redraws once and turns notifications back on.
      mCategoryListViewAdapter.setNotifyOnChange(false);
      mCategoryListViewAdapter.clear();

      // Items are copied from the freshly fetched list into the adapter's own list, which was
      // cleared just before.
      final Iterator<VoucherPartnerItem> iterator = mVoucherPartnerList.iterator();

      while (iterator.hasNext()) {
        final VoucherPartnerItem voucherPartnerItem = iterator.next();

        // An item is skipped when it fails the chosen filter. On the last-minute screen only
        // last-minute items survive the listed filters, and on the freebies screen only free items
        // survive theirs, so neither sorting tabs nor the filter dialog widen these screens.
        if (// ################################### Tips
            ("Gutschein-Tipps".equals(filter) && !voucherPartnerItem.isTip)
                // ################################### New vouchers
                || ("Neue Gutscheine".equals(filter) && !voucherPartnerItem.isNew)
                // ################################### Lastminutes
                || (getResources().getString(R.string.last_minute).equals(filter) && !voucherPartnerItem.isLastMinute)
                // ################################### Lastminutes, leave only lastminutes
                || (isShowingLastMinutes
                    && ("lastMinute".equals(filter)
                        || "Gutschein-Tipps".equals(filter)
                        || "Neue Gutscheine".equals(filter)
                        || "Alle Gutscheine".equals(filter)
                        || "sortByKm".equals(filter)
                        || "sortByPrice".equals(filter)
                        || "sortByName".equals(filter))
                    && !voucherPartnerItem.isLastMinute)
                // ################################### Coup free
                // ################################### Leave only free vouchers
                || (isShowingOnlyFreebies
                    && ("gratis".equals(filter)
                        || "Alle Gutscheine".equals(filter)
                        || "Gutschein-Tipps".equals(filter)
                        || "Neue Gutscheine".equals(filter)
                        || getResources().getString(R.string.last_minute).equals(filter)
                        || "sortByKm".equals(filter)
                        || "sortByPrice".equals(filter)
                        || "sortByName".equals(filter))
                    && !voucherPartnerItem.isGratis)) {
          // Example: on the last-minute screen with filter "sortByName", an item with isLastMinute
          // false is skipped. Off that screen, the same filter drops nothing.
          continue;
        }

        Logger.d(" +++++++++++++++++++++  Adding voucherPartnerItem: " + voucherPartnerItem.partnerName + "  lastMinute:"
            + voucherPartnerItem.isLastMinute + "  isGratis:" + voucherPartnerItem.isGratis + "    hasMultiple:"
            + voucherPartnerItem.hasMultiple);
        mCategoryListViewAdapter.add(voucherPartnerItem);
      }

      // An empty result shows the no-coupon dialog on every filtered rebuild. With the filter
      // "alle", the activity is finished as well.
      if (mCategoryListViewAdapter.isEmpty()) {
        if (filter.equals("alle")) {
          finish();
        }
        onCreateDialog(NO_COUPON_DIALOG);
      }

      // Each filtered rebuild ends in type order. Callers that sort afterwards, such as the tabs,
      // override it.
      sortByTypes();
      mCategoryListViewAdapter.notifyDataSetChanged();
    }
  }

  private void hideKmTab() {
    // Tab 1 is the distance tab, which only makes sense with positions.
    mImageViewTab1.setVisibility(View.GONE);
    mTextViewTab1.setVisibility(View.GONE);
  }

  /**
   * Orders by couponValidFrom as plain text, so dates only sort correctly if their text sorts that
   * way. When either date is null the pair compares equal, and Collections.sort, being stable,
   * keeps such items where they were.
   */
  private void sortByValidTo() {
    Collections.sort(mCategoryListViewAdapter.getVoucherPartnerTempList(), new Comparator<VoucherPartnerItem>() {
      public int compare(VoucherPartnerItem object1, final VoucherPartnerItem object2) {
        final String v1 = object1.couponValidFrom;
        final String v2 = object2.couponValidFrom;
        if (v1 != null && v2 != null) {
          return v1.compareTo(v2);
        }
        return 0;
      }
    });
    mCategoryListViewAdapter.notifyDataSetChanged();
  }

  /**
   * Compares lowercased names by UTF-16 code units. Example: "apfel" and "Zoo" become "apfel" and
   * "zoo", so "apfel" comes first. Letters outside a–z, such as umlauts, sort after "z".
   */
  private void sortAlphabetical() {
    Collections.sort(mCategoryListViewAdapter.getVoucherPartnerTempList(), new Comparator<VoucherPartnerItem>() {
      public int compare(VoucherPartnerItem object1, final VoucherPartnerItem object2) {
        final String v1 = object1.partnerName.toLowerCase();
        final String v2 = object2.partnerName.toLowerCase();
        return v1.compareTo(v2);
      }
    });
    mCategoryListViewAdapter.notifyDataSetChanged();
  }

  /**
   * Sorts the given list through CalculationUtils and redraws. Callers pass the adapter's list so
   * the new order shows.
   */
  public void sortByDistance(final List<VoucherPartnerItem> listToSort) {
    CalculationUtils.sortByDistance(listToSort);
    mCategoryListViewAdapter.notifyDataSetChanged();
  }

  /**
   * Sorts ascending by the weight from weightForPartnerByType. The sort is stable, so items of
   * equal weight keep their previous relative order.
   */
  public void sortByTypes() {
    Collections.sort(mCategoryListViewAdapter.getVoucherPartnerTempList(), new Comparator<VoucherPartnerItem>() {

      @Override
      public int compare(VoucherPartnerItem object1, VoucherPartnerItem object2) {
        Integer weight1 = weightForPartnerByType(object1);
        Integer weight2 = weightForPartnerByType(object2);
        return weight1.compareTo(weight2);
      }
    });
    mCategoryListViewAdapter.notifyDataSetChanged();
  }

  /**
   * The first matching flag decides, so a lower weight comes earlier. Example: an item that is a
   * tip and new gets 2, not 3. An item with none of the flags and no redemption gets 10.
   */
  private int weightForPartnerByType(VoucherPartnerItem item) {
    int weight = 10;
    if (item.isLastMinute) {
      weight = 1;
    } else if (item.isTip) {
      weight = 2;
    } else if (item.isNew) {
      weight = 3;
    } else if (item.reedemedCount > 0) {
      weight = 4;
    }
    return weight;
  }

  /**
   * Binds the four tabs. Tabs 1, 2 and 4 refill the list and then sort it; tab 3 only opens the
   * filter dialog, which applies its choice on OK.
   */
  private void setupTabs() {
    mImageViewTab1 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab1);
    mImageViewTab2 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab2);
    mImageViewTab3 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab3);
    mImageViewTab4 = (ImageView) findViewById(R.id.ImageViewVoucherPartnersTab4);

    mTextViewTab1 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab1);
    mTextViewTab2 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab2);
    mTextViewTab3 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab3);
    mTextViewTab4 = (TextView) findViewById(R.id.TextViewVoucherPartnersTab4);

    mImageViewTab1.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.d("OnClickListener(): mImageViewTab1");
        updateTabs(1);
        // On plain screens "sortByKm" filters nothing. It narrows only the last-minute and
        // freebies screens, and the distance sort then replaces the type order that the rebuild
        // applied.
        rebuildListAndApplyFilter("sortByKm");
        sortByDistance(mCategoryListViewAdapter.getVoucherPartnerTempList());
      }
    });

    mImageViewTab2.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.d("OnClickListener(): mImageViewTab2");
        updateTabs(2);
        // Collections.sort is stable, so partners with the same lowercased name stay in the type
        // order from the rebuild.
        rebuildListAndApplyFilter("sortByName");
        sortAlphabetical();
      }
    });

    mImageViewTab3.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.d("OnClickListener(): mImageViewTab3");
        updateTabs(3);
        // Activity's managed dialogs call onCreateDialog only on the first showDialog for an id
        // and reuse the dialog afterwards. The default choice set there therefore applies to the
        // first opening only.
        showDialog(DIALOG_FILTER);
      }
    });

    mImageViewTab4.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        Logger.d("OnClickListener(): mImageViewTab4");
        updateTabs(4);
        rebuildListAndApplyFilter("sortByPrice");
        // Prices are compared as numbers; the text may carry a decimal comma.
        Collections.sort(mCategoryListViewAdapter.getVoucherPartnerTempList(), new Comparator<VoucherPartnerItem>() {
          public int compare(VoucherPartnerItem object1, final VoucherPartnerItem object2) {
            final String v1 = object1.price;
            final String v2 = object2.price;
            // Example: "12,00" and "4,50" parse to 12.0 and 4.5, so "4,50" sorts first, whereas
            // comparing the text would put "12,00" first.
            return Double.compare(Double.parseDouble(v1.replace(',', '.')), Double.parseDouble(v2.replace(',', '.')));
          }
        });
        Logger.d("Sort finished");
        mCategoryListViewAdapter.notifyDataSetChanged();
      }
    });

  }

  /**
   * Every tab is reset to the unselected image and light grey text, and then only the chosen tab
   * is highlighted. A number outside 1–4 leaves all tabs unselected.
   */
  private void updateTabs(int selectedTab) {
    mImageViewTab1.setImageResource(R.drawable.tab_unselected);
    mImageViewTab2.setImageResource(R.drawable.tab_unselected);
    mImageViewTab3.setImageResource(R.drawable.tab_unselected);
    mImageViewTab4.setImageResource(R.drawable.tab_unselected);

    mTextViewTab1.setTextColor(getResources().getColor(R.color.tabltgrey));
    mTextViewTab2.setTextColor(getResources().getColor(R.color.tabltgrey));
    mTextViewTab3.setTextColor(getResources().getColor(R.color.tabltgrey));
    mTextViewTab4.setTextColor(getResources().getColor(R.color.tabltgrey));

    switch (selectedTab) {
    case 1:
      mImageViewTab1.setImageResource(R.drawable.tab_selected);
      mTextViewTab1.setTextColor(getResources().getColor(R.color.tabgrey));
      break;
    case 2:
      mImageViewTab2.setImageResource(R.drawable.tab_selected);
      mTextViewTab2.setTextColor(getResources().getColor(R.color.tabgrey));
      break;
    case 3:
      mImageViewTab3.setImageResource(R.drawable.tab_selected);
      mTextViewTab3.setTextColor(getResources().getColor(R.color.tabgrey));
      break;
    case 4:
      mImageViewTab4.setImageResource(R.drawable.tab_selected);
      mTextViewTab4.setTextColor(getResources().getColor(R.color.tabgrey));
      break;
    }
  }

  @Override
  protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    Logger.d("ActivityVoucherPartners onActivityResult");

    // Only a RESULT_OK for request code 10 redraws the rows; other results are ignored.
    if (resultCode == RESULT_OK) {
      if (requestCode == 10) {
        mCategoryListViewAdapter.notifyDataSetChanged();
      }
    }
  }

  /**
   * Navigates to a single voucher or subsidary activity
   */
  private void gotoVoucher(final VoucherPartnerItem voucherPartnerItem) {
    final Intent activity = new Intent(this, ActivityVoucher.class);

    // The voucher screen receives both ids. The search flag is forwarded so that it reads from the
    // search cache as well.
    activity.putExtra("subsid", voucherPartnerItem.subsidaryId);
    activity.putExtra("coupid", voucherPartnerItem.couponId);

    Logger.d("gotoVoucher: couponID = " + voucherPartnerItem.couponId + "     subsidaryId = " + voucherPartnerItem.subsidaryId);

    if (isShowingSearchResults) {
      // The analytics event name tells search hits apart from list taps; both events carry the
      // coupon id.
      Apsalar.event("xx_searchResults", "Typ", "Coupon", "Item", Integer.toString(voucherPartnerItem.couponId));
      activity.putExtra("searchRes", true);
    } else {
      Apsalar.event("xx_contentItemList", "Typ", "Coupon", "Item", Integer.toString(voucherPartnerItem.couponId));
    }

    startActivity(activity);
  }

  /**
   * Opens this list again for the subsidiaries of the given voucher
   */
  private void gotoMultipleVouchers(final VoucherPartnerItem voucherPartnerItem) {
    // Reopens this activity with "coupid", so rebuildListAndApplyFilter enters MODE_SUBSIDAIRYS
    // and lists every entry of that coupon.
    final Intent activity = new Intent(this, ActivityVoucherPartners.class);
    activity.putExtra("cat", voucherPartnerItem.categoryID);

    activity.putExtra("coupid", voucherPartnerItem.couponId);
    if (isShowingSearchResults) {
      activity.putExtra("searchRes", true);
    }
    startActivity(activity);
  }

  private void gotoMaps() {
    final Intent activity = new Intent(this, ActivityMap.class);
    // The map gets the same selection as this list: the category in MODE_VOUCHERS (null on the
    // last-minute and all-categories screens) or the coupon id in MODE_SUBSIDAIRYS.
    switch (mode) {
    case MODE_VOUCHERS:
      activity.putExtra("cat", mCategoryId);
      break;
    case MODE_SUBSIDAIRYS:
      activity.putExtra("coupid", mCouponId);
      break;
    }
    if (isShowingSearchResults) {
      activity.putExtra("searchRes", true);
    }
    startActivity(activity);
  }

  @Override
  protected Dialog onCreateDialog(final int id) {
    Dialog dialog;

    Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);

    switch (id) {
    case DIALOG_FILTER:
      // The last-minute option is left out on the last-minute screen, since every item there is
      // already last-minute.
      final CharSequence[] itemsWithLastMinute = {
          getResources().getString(R.string.alle_gutscheine), getResources().getString(R.string.gutschein_tipps),
          getResources().getString(R.string.neue_gutscheine), getResources().getString(R.string.last_minute) };
      final CharSequence[] itemsWithoutLastMinute = { getResources().getString(R.string.alle_gutscheine),
          getResources().getString(R.string.gutschein_tipps), getResources().getString(R.string.neue_gutscheine) };
      final AlertDialog.Builder builder = new AlertDialog.Builder(this);
      builder.setTitle(getResources().getString(R.string.filter));
      // With -1 preselected and nothing tapped, OK applies this first option, the all-vouchers
      // filter.
      mSelectedFilter = (String) itemsWithoutLastMinute[0];

      if (!(isShowingLastMinutes)) {
        builder.setSingleChoiceItems(itemsWithLastMinute, -1, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int item) {
            mSelectedFilter = (String) itemsWithLastMinute[item];
          }
        });
      } else {
        builder.setSingleChoiceItems(itemsWithoutLastMinute, -1, new DialogInterface.OnClickListener() {
          public void onClick(final DialogInterface dialog, final int item) {
            mSelectedFilter = (String) itemsWithoutLastMinute[item];
          }
        });
      }
      builder.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          // The rebuild filters and sorts by type first. The last-minute choice then re-sorts by
          // start date, and all-vouchers re-sorts by distance when GPS mode is on.
          rebuildListAndApplyFilter(mSelectedFilter);
          if (mSelectedFilter.equals(getResources().getString(R.string.last_minute))) {
            sortByValidTo();
          }
          if (mSelectedFilter.equals(getResources().getString(R.string.alle_gutscheine))) {
            if (!mGpsMode) {
              sortByTypes();
            } else {
              sortByDistance(mCategoryListViewAdapter.getVoucherPartnerTempList());
            }
          }
        }
      });
      // Cancelling keeps the current rows, but mSelectedFilter keeps whatever option was tapped.
      builder.setNegativeButton(getResources().getString(R.string.abbrechen), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          dialog.cancel();
        }
      });
      dialog = builder.create();
      break;

    case NO_COUPON_DIALOG:
      final AlertDialog.Builder builder2 = new AlertDialog.Builder(this);
      builder2.setTitle(getResources().getString(R.string.entschuldigung));
      builder2.setMessage(R.string.no_coupons);
      // OK only refetches the list and header; a null filter leaves the adapter's rows untouched.
      builder2.setCancelable(false).setPositiveButton(getResources().getString(R.string.ok), new DialogInterface.OnClickListener() {
        public void onClick(final DialogInterface dialog, final int id) {
          rebuildListAndApplyFilter(null);
        }
      });
      // The dialog is shown here directly, because rebuildListAndApplyFilter calls this method
      // itself rather than through showDialog. The separately created dialog that is returned is
      // not the one on screen.
      builder2.show();
      dialog = builder2.create();
      break;

    default:
      // Unknown ids give null, which Activity treats as no dialog.
      dialog = null;
    }
    return dialog;
  }

  @Override
  public boolean onCreateOptionsMenu(final Menu menu) {
    final MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_voucher_partners, menu);
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    boolean result;

    switch (item.getItemId()) {
    case R.id.menuItemMap:
      gotoMaps();
      Logger.d("onOptionsItemSelected pos: menuItemMap");
      result = true;
      break;
    default:
      // Returning false for other items leaves them to the default menu handling.
      result = false;
    }
    return result;
  }

  private class VoucherPartnersListViewAdapter extends ArrayAdapter<VoucherPartnerItem> {

    /**
     * Each adapter has its own downloader, which loads partner logos into row image views.
     */
    private final ImageDownloader imageDownloader = new ImageDownloader();
    private List<VoucherPartnerItem> voucherPartnerTempList;
    private Time mTimeNow;

    public VoucherPartnersListViewAdapter(final Context context, final int textViewResourceId,
        final List<VoucherPartnerItem> objects) {

      super(context, textViewResourceId, objects);
      // Keeps the same list reference the ArrayAdapter was built on, so add, clear and sorts on
      // either name act on one list.
      voucherPartnerTempList = objects;
      mTimeNow = new Time("CET");
      mTimeNow.setToNow();
      mTimeNow.normalize(false);
    }

    public List<VoucherPartnerItem> getVoucherPartnerTempList() {
      return voucherPartnerTempList;
    }

    @Override
    public View getView(final int position, final View convertView, final ViewGroup parent) {
      final int pos = position;
      View row = convertView;

      if (row == null) {
        final LayoutInflater inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        row = inflater.inflate(R.layout.listview_voucher_partners, parent, false);
      }

      // A new listener is set on every bind, because recycled rows must open the item at their
      // current position. The item is looked up again when the click happens.
      row.setOnClickListener(new View.OnClickListener() {
        @Override
        public void onClick(final View v) {
          Logger.d("onClick position:" + pos);

          switch (mode) {
          case MODE_SUBSIDAIRYS:
            gotoVoucher(voucherPartnerTempList.get(pos));
            break;
          default:
            if (voucherPartnerTempList.get(pos).hasMultiple) {
              gotoMultipleVouchers(voucherPartnerTempList.get(pos));
            } else {
              gotoVoucher(voucherPartnerTempList.get(pos));
            }
            break;
          }
        }
      });

      final ImageView imageViewLogo = (ImageView) row.findViewById(R.id.ImageViewVoucherPartnersListSymbol);
      final TextView textViewName = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListName);
      final TextView textViewDeal = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListDeal);
      final TextView textViewDistance = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListDistance);
      final TextView textViewPrice = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListPrice);
      final ImageView imageViewIcon = (ImageView) row.findViewById(R.id.ImageViewVoucherPartnersListIcon);

      imageViewIcon.setVisibility(View.GONE);

      // The first matching state wins: selected rows show the name in pink, and the empty state
      // set matches every other case with black.
      final int[][] states = new int[][] { new int[] { android.R.attr.state_selected }, // selected
          new int[] {} };

      final int[] colors = new int[] { Color.rgb(255, 128, 192), Color.BLACK };

      final ColorStateList myColorStateList = new ColorStateList(states, colors);

      textViewName.setTextColor(myColorStateList);

      // ============================= last minute setup
      if (!(voucherPartnerTempList.get(position).isLastMinute)) {
        final TextView textViewLastMinuteText = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListLastMinuteText);
        textViewLastMinuteText.setVisibility(View.GONE);
        final TextView textViewLastMinute = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListLastMinute);
        textViewLastMinute.setVisibility(View.GONE);
      } else {
        final TextView textViewLastMinuteText = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListLastMinuteText);
        textViewLastMinuteText.setVisibility(View.VISIBLE);

        final TextView textViewLastMinute = (TextView) row.findViewById(R.id.TextViewVoucherPartnersListLastMinute);
        textViewLastMinute.setVisibility(View.VISIBLE);
        textViewLastMinuteText.setText(new StringBuilder(getResources().getString(R.string.dieser_gutschein_gilt_noch)).append(" "));
        textViewLastMinuteText.setTextColor(getResources().getColor(R.color.tabgrey));

        // Without validUntil a fixed "no information" text is shown in tab grey.
        if (voucherPartnerTempList.get(position).validUntil == null) {
          textViewLastMinute.setText(new StringBuilder(getResources().getString(R.string.dieser_gutschein_gilt_noch_keine_Angabe)));
          textViewLastMinute.setTextColor(getResources().getColor(R.color.tabgrey));
        } else {
          final String tempDate = CalculationUtils.calculateTimeLeft(voucherPartnerTempList.get(position).validUntil, "Tage", false);

          textViewLastMinute.setText(tempDate);
          textViewLastMinute.setTextColor(getResources().getColor(R.color.grey));
          if (tempDate != null) {
            // Text without "Tag", which also covers "Tage", turns red. A null result keeps the
            // grey set above.
            if (!tempDate.contains("Tag")) {
              textViewLastMinute.setTextColor(getResources().getColor(R.color.red));
            }
          }
        }
      }
      // ================ End last minute setup

      textViewName.setText(voucherPartnerTempList.get(position).partnerName);
      textViewDeal.setText(voucherPartnerTempList.get(position).deal);

      // INVISIBLE, unlike GONE, keeps the icon's space, so name and deal stay aligned across rows.
      imageViewIcon.setVisibility(View.INVISIBLE);

      if (voucherPartnerTempList.get(position).isNew) {
        imageViewIcon.setImageResource(R.drawable.icon_neu);
        imageViewIcon.setVisibility(View.VISIBLE);
      }

      if (voucherPartnerTempList.get(position).isTip) {
        imageViewIcon.setImageResource(R.drawable.icon_top);
        imageViewIcon.setVisibility(View.VISIBLE);
      }

      if (!mGpsMode) {
        textViewDistance.setVisibility(View.INVISIBLE);
      } else {
        textViewDistance.setVisibility(View.VISIBLE);
      }

      // The image set last wins, so the check for redeemed items replaces the top icon, and the
      // top icon replaces the new icon.
      if (voucherPartnerTempList.get(position).reedemedCount > 0) {
        imageViewIcon.setImageResource(R.drawable.icon_haken);
        imageViewIcon.setVisibility(View.VISIBLE);
      }

      // Multi-branch partners show the several-branches text at size 9 even without GPS mode.
      // Other rows show their distance at size 13. Both sizes are set on every bind because rows
      // are recycled.
      if (mode == Mode.MODE_VOUCHERS && voucherPartnerTempList.get(position).hasMultiple) {
        textViewDistance.setText(R.string.mehrere_filialen);
        textViewDistance.setTextSize(9);
        if (textViewDistance.getVisibility() == View.INVISIBLE) {
          textViewDistance.setVisibility(View.VISIBLE);
        }
      } else {
        textViewDistance.setText(voucherPartnerTempList.get(position).getDistance());
        textViewDistance.setTextSize(13);
      }

      textViewPrice.setText(voucherPartnerTempList.get(position).getPrice());

      // Logos are requested at 128×128; rows without a URL hide the logo view while keeping its
      // space.
      if (voucherPartnerTempList.get(position).imageURL != null) {
        imageViewLogo.setVisibility(View.VISIBLE);
        imageDownloader.download(voucherPartnerTempList.get(position).imageURL, imageViewLogo, 128, 128);
      } else {
        imageViewLogo.setVisibility(View.INVISIBLE);
      }

      return row;
    }

    public ImageDownloader getImageDownloader() {
      return imageDownloader;
    }
  }

}
