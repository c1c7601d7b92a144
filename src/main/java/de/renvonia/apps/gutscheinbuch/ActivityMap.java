/*
 * Shows cached voucher partners, factory sales or offers as markers on a map, chosen by the intent
 * extras, and can also locate the device. onCreate picks a mode and an item list from the extras,
 * turns each item that has both coordinates into its own overlay, and keeps a running bounding box
 * that it uses to zoom and center the map. When GPS mode is on and a provider is enabled, startGPS
 * shows a position dialog and registers a listener whose callbacks run on the main looper. The
 * listener stores the fix and messages a Handler, which draws a current-position marker and, if
 * asked, pans to it. The route menu item, kept only when a single item is shown, starts a
 * navigation activity from the last fix to that item, and killGPS unregisters the listener.
 */
package de.renvonia.apps.gutscheinbuch;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Window;
import android.webkit.URLUtil;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.MapActivity;
import com.google.android.maps.MapController;
import com.google.android.maps.MapView;
import com.google.android.maps.Overlay;

import de.renvonia.apps.gutscheinbuch.cache.CacheDataManager;
import de.renvonia.apps.gutscheinbuch.datatypes.FactorySaleItem;
import de.renvonia.apps.gutscheinbuch.datatypes.Offer;
import de.renvonia.apps.gutscheinbuch.datatypes.VoucherPartnerItem;
import de.renvonia.apps.gutscheinbuch.util.BitmapUtils;
import de.renvonia.apps.gutscheinbuch.util.GotoActivity;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSecurityManager;
import de.renvonia.apps.gutscheinbuch.util.GutscheinbuchSettings;
import de.renvonia.apps.gutscheinbuch.util.Logger;
import de.renvonia.apps.gutscheinbuch.util.map.MapOverlayItem;
import de.renvonia.apps.gutscheinbuch.util.map.VoucherItemizedOverlay;

import java.util.ArrayList;
import java.util.List;

/**
 * Extends MapActivity because a MapView can only be hosted by such an activity.
 */
public class ActivityMap extends MapActivity {

    private MapView mapView;
    private MapController mc;
    private List<Overlay> mMapOverlays;

    /**
     * Selects which list onCreate fills and which switch branch plots it; search results go
     * through the default branch together with voucher partners.
     */
    private enum Mode {
        MODE_VOUCHER_PARTNERS, MODE_FACTORY_SALES, MODE_SEARCH_RESULTS, MODE_OFFERS, MODE_CURRENT_POSITION
    }

    /**
     * Used when no extras are passed or when the extras name neither search results, factory sales
     * nor offers.
     */
    private Mode mode = Mode.MODE_VOUCHER_PARTNERS;
    private GotoActivity go;
    private ArrayList<VoucherPartnerItem> voucherPartnerItems;
    private ArrayList<Offer> offers;
    private ArrayList<FactorySaleItem> factorySaleItems;
    /**
     * Passed to each voucher partner overlay so it can tell search results from the plain partner
     * view.
     */
    private boolean mIsShowingSearchResults = false;
    /**
     * When true, the handler pans the map to a new fix; it is set from the "ecp" extra or by the
     * current-position menu item.
     */
    private boolean mGotoCurrentPosition = false;
    /**
     * Set only when one item was looked up by id; it keeps the route menu item and means
     * mVoucherLatitude/mVoucherLongitude hold the route destination.
     */
    private boolean mIsShowingSingleVoucher = false;
    private double mVoucherLatitude;
    private double mVoucherLongitude;
    /**
     * The minima start at 200, above any valid latitude or longitude in degrees, so the first
     * plotted item replaces them; the maxima start at 0 and grow with each item.
     */
    private double mMinLatitude = 200;
    private double mMinLongitude = 200;
    private double mMaxLatitude = 0;
    private double mMaxLongitude = 0;

    private Context mContext;
    private LocationManager mlocManager;
    private LocationListener mlocListener;
    /**
     * Last device fix, written by MyLocationListener; used for the current-position marker and as
     * the route start.
     */
    private double mLongitude;
    private double mLatitude;
    private Thread mGPSThread;
    /**
     * Id shared by showDialog, removeDialog and onCreateDialog.
     */
    private static final int DIALOG_ACQUIRING_POSITION = 3;
    /**
     * Created in startGPS on the UI thread, so its messages are handled there.
     */
    private Handler mGPSHandler;
    /**
     * Keys of the message bundle; the handler branches on whether a key is present, not on its
     * boolean value.
     */
    private static final String HANDLER_ERROR_NET_ID = "hen";
    private static final String HANDLER_ERROR_GPS = "heg";

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Must run before setContentView, because window features cannot be requested once content
        // has been added.
        requestWindowFeature(Window.FEATURE_NO_TITLE);

        // Kept for the handler, which builds the current-position overlay from it.
        this.mContext = getApplicationContext();

        setContentView(R.layout.activity_map);

        go = new GotoActivity(this);

        /**
         * Es werden unterschiedliche Bundle erwartet Je nachdem, ob die
         * Activity von der Suche, von den Angebote-Tabs, unterkategorien von
         * Angebote, oder von einer Einzelansicht aus geöffnet wird
         */

        Bundle bundle = getIntent().getExtras();
        // Without extras the else branch at the end shows all voucher partners.
        if (bundle != null) {

            // Wenn Suchresultate angezeigt werden sollen
            if (bundle
                    .containsKey("searchRes")) {
                // Both inner branches read the whole cached search result list with null category
                // and subsidiary filters.
                mode = Mode.MODE_SEARCH_RESULTS;
                mIsShowingSearchResults = true;
                Logger.d("ActivityMap bundle.containsKey(GutscheinbuchSettings.EXTRA_SHOW_SEARCH_RESULTS");
                if (bundle
                        .containsKey("subsid")) {
                    Logger.d("ActivityMap bundle.containsKey(GutscheinbuchSettings.EXTRA_SUBSIDARY_ID");
                    voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager
                            .getInstance()
                            .getCachedVoucherPartnerItemListSearchResult()
                            .filterItems(null, null, true);
                } else {
                    // Alle suchressulate anzeigen
                    voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager
                            .getInstance()
                            .getCachedVoucherPartnerItemListSearchResult()
                            .filterItems(null, null, true);
                    Logger.d("ActivityMap !bundle.containsKey(GutscheinbuchSettings.EXTRA_SUBSIDARY_ID");
                }

            } else if (bundle
                    .containsKey("factorySale")) {
                // Wenn Fabrikverkäufe angezeigt werden sollen
                mode = Mode.MODE_FACTORY_SALES;
                // A category filter takes precedence over a coupon id when both extras are
                // present.
                if (bundle.containsKey("cat")) {

                    String mCategoryId = bundle
                            .getString("cat");

                    factorySaleItems = (ArrayList<FactorySaleItem>) CacheDataManager.getInstance()
                            .getCachedFactorySaleItemsList()
                            .filterItems(mCategoryId);
                } else if (bundle
                        .containsKey("coupid")) {

                    // Single factory sale: wrapped in a one-element list, and its coordinates
                    // become the route destination.
                    int mCouponId = bundle
                            .getInt("coupid");
                    FactorySaleItem fsi = CacheDataManager.getInstance()
                            .getCachedFactorySaleItemsList()
                            .findItemById(mCouponId);
                    factorySaleItems = new ArrayList<FactorySaleItem>();
                    factorySaleItems.add(fsi);
                    mIsShowingSingleVoucher = true;
                    mVoucherLatitude = fsi.latitude;
                    mVoucherLongitude = fsi.longitude;
                } else {
                    // Null category, so the unfiltered factory sale list is used.
                    factorySaleItems = (ArrayList<FactorySaleItem>) CacheDataManager.getInstance()
                            .getCachedFactorySaleItemsList().filterItems(null);
                }

            } else {

                // Neither search results nor factory sales were requested, so the choice is
                // between offers and voucher partners.
                if (bundle
                        .containsKey("offers")) {
                    // Wenn Angebote angezeigt werden sollen
                    mode = Mode.MODE_OFFERS;
                    // With a category, an optional "subsid" extra narrows the offers further.
                    if (bundle
                            .containsKey("cat")) {
                        String mCategoryId = bundle
                                .getString("cat");

                        if (bundle
                                .containsKey("subsid")) {
                            int mSubsidaryId = bundle
                                    .getInt("subsid");

                            offers = (ArrayList<Offer>) CacheDataManager.getInstance()
                                    .getCachedOfferItemsList()
                                    .filterItems(mCategoryId, mSubsidaryId, false);
                        } else {

                            offers = (ArrayList<Offer>) CacheDataManager.getInstance()
                                    .getCachedOfferItemsList().filterItems(mCategoryId, null, false);
                        }

                    } else if (bundle
                            .containsKey("offid")) {

                        // With "subsid" the offer is looked up by offer id and subsidiary,
                        // otherwise by coupon id alone; either way it becomes the single shown
                        // item and the route target.
                        int mCouponId = bundle
                                .getInt("offid");
                        Offer of = bundle.containsKey("subsid") ? CacheDataManager.getInstance()
                                .getCachedOfferItemsList()
                                .findItemByOfferIdAndSubsidaryId(mCouponId, bundle.getInt("subsid"))
                                : CacheDataManager.getInstance()
                                .getCachedOfferItemsList()
                                .findItemByCouponId(mCouponId);
                        offers = new ArrayList<Offer>();
                        offers.add(of);
                        mIsShowingSingleVoucher = true;
                        mVoucherLatitude = of.latitude;
                        mVoucherLongitude = of.longitude;
                    } else {
                        // No category and no offer id: all cached offers.
                        offers = (ArrayList<Offer>) CacheDataManager.getInstance()
                                .getCachedOfferItemsList()
                                .filterItems(null, null, false);
                    }
                } else {
                    // Wenn Rabattpartner angezeigt werden sollen
                    mode = Mode.MODE_VOUCHER_PARTNERS;
                    // Default list of all partners, replaced below when "cat" or "coupid" is
                    // present and kept otherwise, for example when the extras hold only "ecp".
                    voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance()
                            .getCachedVoucherPartnerItemList()
                            .filterItems(null, null, true);
                    if (bundle
                            .containsKey("cat")) {
                        mode = Mode.MODE_VOUCHER_PARTNERS;
                        String mCategoryId = bundle
                                .getString("cat");

                        voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance()
                                .getCachedVoucherPartnerItemList()
                                .filterItems(mCategoryId, null, true);
                        Logger.d("ActivcityMap: bundle.containsKey(GutscheinbuchSettings.EXTRA_SELECTED_CATEGORY): "
                                + mCategoryId);
                    } else if (bundle
                            .containsKey("coupid")
                            && !bundle
                            .containsKey("subsid")
                            ) {
                        mode = Mode.MODE_VOUCHER_PARTNERS;
                        // Coupon id without subsidiary: every partner item for that coupon is
                        // listed, so this is not a single-item view and no route is offered.
                        int mCouponId = bundle
                                .getInt("coupid");
                        voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance()
                                .getCachedVoucherPartnerItemList()
                                .findItemListByCouponId(mCouponId);
                        Logger.d("ActivcityMap: bundle.containsKey(EXTRA_COUPON_ID): "
                                + mCouponId);
                    }else if (bundle
                            .containsKey("coupid")
                            && bundle
                            .containsKey("subsid")
                            ) {
                        // Coupon id with subsidiary identifies exactly one partner item, looked up
                        // directly on CacheDataManager; this enables the route menu item.
                        int mSubsidaryId = bundle.getInt("subsid");
                        int mCouponId = bundle
                                .getInt("coupid");
                        VoucherPartnerItem vpi = CacheDataManager.getInstance()
                                .findVoucherPartnerItemByCouponIdAndSubsidaryId(mCouponId, mSubsidaryId);
                        voucherPartnerItems = new ArrayList<VoucherPartnerItem>();
                        voucherPartnerItems.add(vpi);
                        mIsShowingSingleVoucher = true;
                        mVoucherLatitude = vpi.latitude;
                        mVoucherLongitude = vpi.longitude;

                        Logger.d("ActivcityMap: bundle.containsKey(EXTRA_COUPON_ID): "
                                + mCouponId);

                        Logger.d("ActivcityMap: Show Route berechnen");
                    }
                }
            }

            // Read regardless of the mode chosen above.
            if (bundle.containsKey("ecp")) {
                mGotoCurrentPosition = bundle
                        .getBoolean("ecp");
            }
        }
        else {
                // No extras at all: all voucher partners.
                mode = Mode.MODE_VOUCHER_PARTNERS;
                voucherPartnerItems = (ArrayList<VoucherPartnerItem>) CacheDataManager.getInstance()
                        .getCachedVoucherPartnerItemList()
                        .filterItems(null, null, true);
        }

        mapView = (MapView) findViewById(R.id.mapview);
        mapView.setBuiltInZoomControls(true);

        // Stays null if no item had both coordinates, and then the zoom step below is skipped.
        GeoPoint point = null;
        // The MapView's own overlay list; anything added to it is drawn on the map.
        mMapOverlays = mapView.getOverlays();

        switch (mode) {
            case MODE_FACTORY_SALES:

                // Each item with coordinates gets its own VoucherItemizedOverlay holding one
                // marker, so every marker can carry its own icon.
                int arrayListSize = factorySaleItems.size();
                for (int i = 0; i < arrayListSize; i++) {
                    // Es wird nur etwas angezeigt wenn Longitude und Latitude
                    // vorhanden sind...
                    if (factorySaleItems.get(i).latitude != null
                            && factorySaleItems.get(i).longitude != null) {
                        Logger.d("ActivcityMap: point factorySaleItems GPS COORDINATES: "
                                + factorySaleItems.get(i).latitude.toString()
                                + "   " + factorySaleItems.get(i).longitude);
                        // Zur Erklärung der multiplikation mit 1E6 sei gesagt: 1
                        // Grad sind 1E6, 1E-6 Grad genau ist also die kleinste
                        // möglich einheit
                        double tempLongitude = factorySaleItems.get(i).longitude;
                        double tempLatitude = factorySaleItems.get(i).latitude;

                        // Example: latitude 48.137154 becomes 48137154 microdegrees; the int cast
                        // drops any digits beyond the sixth decimal.
                        point = new GeoPoint((int) (tempLatitude * 1E6),
                                (int) (tempLongitude * 1E6));

                        // Set min and max Values for Zoom
                        mMinLatitude = mMinLatitude > tempLatitude ? tempLatitude
                                : mMinLatitude;
                        // Running bounding box over every plotted item, read after the switch to
                        // zoom and center.
                        mMaxLatitude = mMaxLatitude < tempLatitude ? tempLatitude
                                : mMaxLatitude;
                        mMinLongitude = mMinLongitude > tempLongitude ? tempLongitude
                                : mMinLongitude;
                        mMaxLongitude = mMaxLongitude < tempLongitude ? tempLongitude
                                : mMaxLongitude;

                        // Title is the company name and the snippet the description.
                        MapOverlayItem overlayitem = new MapOverlayItem(point,
                                factorySaleItems.get(i).companyName,
                                factorySaleItems.get(i).description);

                        // Coupon id setzen, für klick auf marker
                        overlayitem.couponID = factorySaleItems.get(i).id;

                        // Icon check
                        Bitmap bm = BitmapUtils
                                .getBitmapFromFile(URLUtil.guessFileName(
                                        factorySaleItems.get(i).mapIcon, null,
                                        null));
                        // The icon file name is taken from the mapIcon URL by
                        // URLUtil.guessFileName and loaded by BitmapUtils; a null bitmap falls
                        // back to R.drawable.map_icon.
                        VoucherItemizedOverlay itemizedoverlay;
                        if (bm != null) {
                            BitmapDrawable bmd = new BitmapDrawable(bm);
                            // Factory sale markers set only the fourth constructor flag; offers,
                            // partners and the current position each use a different flag pattern.
                            itemizedoverlay = new VoucherItemizedOverlay(bmd,
                                    this, false, true, false, false);
                        } else {
                            itemizedoverlay = new VoucherItemizedOverlay(
                                    getResources().getDrawable(
                                            R.drawable.map_icon), this, false,
                                    true, false, false);
                        }

                        itemizedoverlay.addOverlay(overlayitem);
                        mMapOverlays.add(itemizedoverlay);
                    }
                }

                break;
            case MODE_OFFERS:
                // Offers use validPeriodOfTimeStr as the snippet and store both the offer id and
                // the subsidiary id on the marker.
                arrayListSize = offers.size();
                for (int i = 0; i < arrayListSize; i++) {

                    if (offers.get(i).latitude != null
                            && offers.get(i).longitude != null) {
                        Logger.d("ActivcityMap: point offers GPS COORDINATES: "
                                + offers.get(i).latitude.toString()
                                + "   " + offers.get(i).longitude);

                        // Zur Erklärung der multiplikation mit 1E6 sei gesagt: 1
                        // Grad sind 1E6, 1E-6 Grad genau ist also die kleinste
                        // möglich Abweichung in einheit
                        double tempLongitude = offers.get(i).longitude;
                        double tempLatitude = offers.get(i).latitude;

                        point = new GeoPoint((int) (tempLatitude * 1E6),
                                (int) (tempLongitude * 1E6));

                        // Set min and max Values for Zoom
                        mMinLatitude = mMinLatitude > tempLatitude ? tempLatitude
                                : mMinLatitude;
                        mMaxLatitude = mMaxLatitude < tempLatitude ? tempLatitude
                                : mMaxLatitude;
                        mMinLongitude = mMinLongitude > tempLongitude ? tempLongitude
                                : mMinLongitude;
                        mMaxLongitude = mMaxLongitude < tempLongitude ? tempLongitude
                                : mMaxLongitude;

                        MapOverlayItem overlayitem = new MapOverlayItem(point,
                                offers.get(i).companyName,
                                offers.get(i).validPeriodOfTimeStr);

                        // Angebots-ID setzen, für klick auf marker
                        overlayitem.couponID = offers.get(i).offerID;
                        // Both ids travel with the marker so a tap can identify the exact offer at
                        // this subsidiary.
                        overlayitem.subsidaryID = offers.get(i).subsidiaryID;

                        Bitmap bm = BitmapUtils
                                .getBitmapFromFile(URLUtil.guessFileName(
                                        offers.get(i).mapIcon, null, null));
                        VoucherItemizedOverlay itemizedoverlay;
                        if (bm != null) {
                            BitmapDrawable bmd = new BitmapDrawable(bm);
                            itemizedoverlay = new VoucherItemizedOverlay(bmd,
                                    this, false, false, false, true);
                        } else {
                            itemizedoverlay = new VoucherItemizedOverlay(
                                    getResources().getDrawable(
                                            R.drawable.map_icon), this, false,
                                    false, false, true);
                        }

                        itemizedoverlay.addOverlay(overlayitem);
                        mMapOverlays.add(itemizedoverlay);
                    }
                }
                break;
            default:

                // Plotting is skipped when no partner list was obtained.
                if (voucherPartnerItems != null) {

                    arrayListSize = voucherPartnerItems.size();
                    for (int i = 0; i < arrayListSize; i++) {

                        if (voucherPartnerItems.get(i).latitude != null
                                && voucherPartnerItems.get(i).longitude != null
                                ) {
                            // Zur Erklärung der multiplikation mit 1E6 sei gesagt: 1
                            // Grad sind 1E6, 1E-6 Grad genau ist also die kleinste
                            // möglich einheit
                            double tempLongitude = voucherPartnerItems.get(i).longitude;
                            double tempLatitude = voucherPartnerItems.get(i).latitude;

                            point = new GeoPoint((int) (tempLatitude * 1E6),
                                    (int) (tempLongitude * 1E6));

                            // Werte für zoom anpassen
                            mMinLatitude = mMinLatitude > tempLatitude ? tempLatitude
                                    : mMinLatitude;
                            mMaxLatitude = mMaxLatitude < tempLatitude ? tempLatitude
                                    : mMaxLatitude;
                            mMinLongitude = mMinLongitude > tempLongitude ? tempLongitude
                                    : mMinLongitude;
                            mMaxLongitude = mMaxLongitude < tempLongitude ? tempLongitude
                                    : mMaxLongitude;

                            Logger.d("ActivcityMap: point voucherPartnerItems GPS COORDINATES: "
                                    + tempLatitude
                                    + "   "
                                    + tempLongitude
                                    + "  mMinLatitude:"
                                    + mMinLatitude
                                    + "  mMaxLatitude:"
                                    + mMaxLatitude);

                            // Title is the partner name and the snippet the deal text.
                            MapOverlayItem overlayitem = new MapOverlayItem(
                                    point, voucherPartnerItems.get(i).partnerName,
                                    voucherPartnerItems.get(i).deal);

                            // CouponID und SubsidaryID setzen, für klick auf marker
                            overlayitem.couponID = voucherPartnerItems.get(i).couponId;

                            // Coupon and subsidiary ids together identify the partner branch when
                            // the marker is tapped.
                            overlayitem.subsidaryID = voucherPartnerItems.get(i).subsidaryId;

                            Bitmap bm = BitmapUtils
                                    .getBitmapFromFile(URLUtil.guessFileName(
                                            voucherPartnerItems.get(i).mapIcon,
                                            null, null));
                            VoucherItemizedOverlay itemizedoverlay;
                            if (bm != null) {
                                BitmapDrawable bmd = new BitmapDrawable(bm);
                                // Only here is the first flag variable; factory sales, offers and
                                // the current position pass false.
                                itemizedoverlay = new VoucherItemizedOverlay(
                                        bmd, this, mIsShowingSearchResults,
                                        false, false, false);
                            } else {
                                itemizedoverlay = new VoucherItemizedOverlay(
                                        getResources().getDrawable(
                                                R.drawable.map_icon), this,
                                        mIsShowingSearchResults, false, false,
                                        false);
                            }

                            itemizedoverlay.addOverlay(overlayitem);
                            mMapOverlays.add(itemizedoverlay);
                        }
                    }
                }
                break;
        }

        // Wenn mindestens ein Punkt gesetzt ist, wird auf der Karte
        // dementsprechen ge-zoomt
        if (point != null) {

            // Example: latitudes 48.10 and 48.20 with longitudes 11.50 and 11.60 give spans of
            // 100000 each, and the center becomes 48150000, 11550000.
            mc = mapView.getController();
            mc.zoomToSpan((int) ((mMaxLatitude - mMinLatitude) * 1E6),
                    (int) ((mMaxLongitude - mMinLongitude) * 1E6));
            mc.animateTo(new GeoPoint(
                    (int) (((mMaxLatitude + mMinLatitude) / 2) * 1E6),
                    (int) (((mMaxLongitude + mMinLongitude) / 2) * 1E6)));
            // Forces a redraw with the new overlays, zoom and center.
            mapView.invalidate();
        }

        // GPS
        if (GutscheinbuchSecurityManager.getInstance().getGpsMode()) {
            // startGPS registers for the network provider first, so either enabled provider is
            // enough to start the lookup.
            mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);

            if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                    || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                startGPS();
            }
        }
    }

    @Override
    protected boolean isRouteDisplayed() {
        // Required by MapActivity; no route is drawn on this map itself.
        return false;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_map, menu);
        // With GPS mode off the current-position item stays visible but disabled.
        if (!GutscheinbuchSecurityManager.getInstance().getGpsMode()) {
            MenuItem item = menu.findItem(R.id.menuItemCurrentPosition);
            item.setEnabled(false);
        }
        return true;
    }

    // Der Navigations-Button (menuItemRoute) wird nur angezeigt, wenn ein
    // einzelner Gutschein auf der Karte dargestellt wird
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // mIsShowingSingleVoucher is fixed in onCreate, so the removal decision is the same every
        // time the menu is prepared.
        if (!mIsShowingSingleVoucher) {
            menu.removeItem(R.id.menuItemRoute);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Returns true for each handled item and false for any other id.
        switch (item.getItemId()) {
            case R.id.menuItemFavorites:
                Logger.d("onOptionsItemSelected pos: menuItemFavorites");
                go.leaflet();
                return true;
            case R.id.menuItemCurrentPosition:
                Logger.d("onOptionsItemSelected pos: menuItemCurrentPosition");
                //Aufruf wieder aktivieren um die aktuellste Position zu bekommen
                if (GutscheinbuchSecurityManager.getInstance().getGpsMode()) {
                    // The flag makes the handler pan to the new fix, and startGPS replaces the
                    // previous handler, thread and listener.
                    mGotoCurrentPosition = true;
                    mlocManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
                    if (mlocManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
                            || mlocManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
                        startGPS();
                    }
                }
                return true;
            case R.id.menuItemProfile:
                go.profile();
                Logger.d("onOptionsItemSelected pos: menuItemProfile");
                return true;
            case R.id.menuItemSearch:
                go.search();
                Logger.d("onOptionsItemSelected pos: menuItemSearch");
                return true;
            case R.id.menuItemMore:
                go.moreAbout();
                Logger.d("onOptionsItemSelected pos: menuItemMore");
                return true;
            case R.id.menuItemRoute:
                // Startpunkt und Zielpunkt für den Routenplaner
                Logger.d("onOptionsItemSelected pos: menuItemRoute");
                // Example: a fix at 48.137154 becomes the string "48.137154" in the saddr
                // parameter.
                String startlatitude = Double.toString(mLatitude);
                String startlongitude = Double.toString(mLongitude);
                String endlatitude = Double.toString(mVoucherLatitude);
                String endlongitude = Double.toString(mVoucherLongitude);

                // Hier wird ein Intent gebaut, der Start- und Zielpunkt
                // enthält und den Routenplaner startet.
                Intent geoIntent = new Intent(Intent.ACTION_VIEW);
                // Needed because the activity is started from the application context, which
                // requires a new task.
                geoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // saddr and daddr each take a latitude,longitude pair.
                geoIntent
                        .setData(Uri
                                .parse("http://maps.google.com/maps?f=d&hl=en&saddr="
                                        + startlatitude
                                        + ","
                                        + startlongitude
                                        + "&daddr="
                                        + endlatitude
                                        + ","
                                        + endlongitude
                                        + "&dirflg=d&nav=1"));
                geoIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                        | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
                // The explicit component makes startActivity throw ActivityNotFoundException when
                // that package is missing, which triggers the retry with the second package below.
                geoIntent.setClassName("com.google.android.apps.m4ps",
                        "com.google.android.maps.driveabout.app.NavigationActivity");

                try {
                    getApplicationContext().startActivity(geoIntent);
                } catch (ActivityNotFoundException ex) {
                    // Routenplaner wird geöffnet falls vorhanden
                    geoIntent.setClassName("com.google.android.apps.maps",
                            "com.google.android.maps.driveabout.app.NavigationActivity");
                    // If the second component is missing too, the exception is swallowed and
                    // nothing opens.
                    try {
                        getApplicationContext().startActivity(geoIntent);
                    } catch (ActivityNotFoundException e) {
                    }
                }
                return true;
        }

        return false;
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // showDialog calls this once per id and reuses the dialog until removeDialog; any other id
        // yields null.
        Logger.d("protected Dialog onCreateDialog(int id)    id: " + id);
        AlertDialog alert = null;
        switch (id) {

            case DIALOG_ACQUIRING_POSITION:

                AlertDialog.Builder builder = new AlertDialog.Builder(this);
                builder.setMessage(R.string.position_wird_ermittelt);
                // Not cancelable, so Back does not close it; only the button closes it, and that
                // button also stops the location lookup.
                builder.setCancelable(false)
                        .setPositiveButton(
                                getResources().getString(R.string.abbrechen),
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                                        int id) {
                                        killGPS();
                                    }
                                });
                alert = builder.create();
                break;

        }
        return alert;
    }

    /**
     * Each call replaces mGPSHandler and mGPSThread and shows the position dialog.
     */
    private void startGPS() {
        /**
         * Es wird über einen Handler kommuniziert, da von dem GPS Thread auf
         * das UI Thread zugegriffen wird
         */
        mGPSHandler = new Handler() {
            // Runs on the thread that created the handler, the UI thread for both callers, so it
            // may change the map and its overlays.
            @Override
            public void handleMessage(Message msg) {
                // The network provider was reported disabled: the thread is interrupted, the old
                // listener removed, and a new listener registered on the GPS provider with zero
                // time and distance limits.
                if (msg.getData().containsKey(HANDLER_ERROR_NET_ID)) {
                    if (mGPSThread != null) {
                        Logger.d("-------  mGPSThread.interrupt()");
                        mGPSThread.interrupt();
                    }
                    if (mlocManager != null) {
                        mlocManager.removeUpdates(mlocListener);
                    }
                    mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                    mlocListener = new MyLocationListener();
                    mlocManager
                            .requestLocationUpdates(
                                    LocationManager.GPS_PROVIDER,
                                    0, 0,
                                    mlocListener,
                                    Looper.getMainLooper()
                            );
                } else if (msg.getData().containsKey(HANDLER_ERROR_GPS)) {
                    // The GPS provider was disabled as well, so the dialog is dropped and no fix
                    // is shown.
                    removeDialog(ActivityMap.this.DIALOG_ACQUIRING_POSITION);
                } else {
                    Logger.d("-------  GPS KOORDINATEN    Long: " + mLongitude
                            + "    Lat: " + mLatitude);

                    // An empty message means a fix arrived; removeDialog also discards the cached
                    // dialog so the next showDialog builds a fresh one.
                    removeDialog(ActivityMap.this.DIALOG_ACQUIRING_POSITION);
                    GeoPoint point = new GeoPoint((int) (mLatitude * 1E6),
                            (int) (mLongitude * 1E6));
                    MapOverlayItem overlayitem = new MapOverlayItem(point,
                            "Aktuelle Position", "");
                    // Uses the application context and the current-position icon, with only the
                    // third flag set.
                    VoucherItemizedOverlay itemizedoverlay = new VoucherItemizedOverlay(mContext
                            .getResources().getDrawable(
                                    R.drawable.map_icon_current_pos),
                            mContext, false, false, true, false);

                    itemizedoverlay.addOverlay(overlayitem);
                    mMapOverlays.add(itemizedoverlay);

                    Logger.d("mGotoCurrentPosition: " + mGotoCurrentPosition);
                    // The map pans only when panning was requested; the marker is added either
                    // way.
                    if (mGotoCurrentPosition) {
                        mc = mapView.getController();
                        mc.animateTo(point);
                        mapView.invalidate();
                    }
                }
            }
        };

        // Thread beginnt
        mGPSThread = new Thread() {
            // Only registers the listener; because the main looper is passed, callbacks arrive on
            // the UI thread, and the thread ends right after registering.
            @Override
            public void run() {
                Logger.d("mGPSThread run()");
                mlocManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
                mlocListener = new MyLocationListener();
                mlocManager
                        .requestLocationUpdates(
                                LocationManager.NETWORK_PROVIDER, 0,
                                0, mlocListener,
                                Looper.getMainLooper()
                        );

            }
        };

        // Shown on the UI thread before the thread starts; handler messages run on the same thread
        // afterwards, so removeDialog follows showDialog.
        showDialog(ActivityMap.this.DIALOG_ACQUIRING_POSITION);
        mGPSThread.start();
    }

    /**
     * Its callbacks arrive on the main looper, as requested in requestLocationUpdates.
     */
    public class MyLocationListener implements LocationListener {

        /**
         * The fix is also published through GutscheinbuchSettings.MY_LOCATION, and the listener is
         * unregistered so only the first fix is used.
         */
        public void onLocationChanged(Location loc) {
            mLatitude = loc.getLatitude();
            mLongitude = loc.getLongitude();
            GutscheinbuchSettings.MY_LOCATION = loc;
            mlocManager.removeUpdates(mlocListener);
            // Message with empty data, so the handler takes its fix branch.
            mGPSHandler.sendEmptyMessage(0);
        }

        /**
         * Only the network and GPS provider names produce messages; the network case makes the
         * handler switch to GPS.
         */
        public void onProviderDisabled(String provider) {
            if (provider.equalsIgnoreCase(LocationManager.NETWORK_PROVIDER)) {
                Bundle b = new Bundle();
                b.putBoolean(HANDLER_ERROR_NET_ID, true);
                Message m = Message.obtain();
                m.setData(b);
                mGPSHandler.sendMessage(m);
            }
            if (provider.equalsIgnoreCase(LocationManager.GPS_PROVIDER)) {
                Bundle b = new Bundle();
                b.putBoolean(HANDLER_ERROR_GPS, true);
                Message m = Message.obtain();
                m.setData(b);
                mGPSHandler.sendMessage(m);
            }
        }

        public void onProviderEnabled(String provider) {

        }

        public void onStatusChanged(String provider, int status, Bundle extras) {
        }

    }

    private void killGPS() {

        // Interrupting and joining waits until the thread has finished registering, so the
        // removeUpdates below cannot precede that registration.
        if (mGPSThread != null) {
            Logger.d("-------  mGPSThread.interrupt()");
            mGPSThread.interrupt();
            // The thread registers the listener; once it is done, it is removed below.
            try {
                mGPSThread.join();
            } catch (InterruptedException e) {
            }
        }

        if (mlocManager != null) {
            // Unregisters the most recently created listener.
            mlocManager.removeUpdates(mlocListener);
        }
    }

    @Override
    protected void onDestroy() {
        // A position still awaited is no longer wanted once the map is gone.
        killGPS();
        // killGPS runs before super.onDestroy, while the location manager and listener fields are
        // still set.
        super.onDestroy();
    }

}
