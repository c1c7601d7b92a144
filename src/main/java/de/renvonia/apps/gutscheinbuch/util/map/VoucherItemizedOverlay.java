/*
 * Draws a set of voucher markers on a Google map and shows a clickable bubble for the one the user
 * taps. Markers are added through addOverlay, and the map library reads them back through size and
 * createItem. A tap goes first to onTap(GeoPoint, MapView), whose base-class hit test calls
 * onTap(int) for the marker hit. That call stores the marker and its title and snippet in fields,
 * and the bubble is then built from those fields, so the two tap handlers must run in that order.
 * The flags passed to the constructor decide which screen a click on the bubble opens.
 */
package de.renvonia.apps.gutscheinbuch.util.map;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.ItemizedOverlay;
import com.google.android.maps.MapView;
import com.google.android.maps.OverlayItem;

import de.renvonia.apps.gutscheinbuch.ActivityFactorySale;
import de.renvonia.apps.gutscheinbuch.ActivityOffer;
import de.renvonia.apps.gutscheinbuch.ActivityVoucher;
import de.renvonia.apps.gutscheinbuch.R;
import de.renvonia.apps.gutscheinbuch.util.Logger;

import java.util.ArrayList;

public class VoucherItemizedOverlay extends ItemizedOverlay<OverlayItem> {

	/**
	 * Backing list for the markers: the index of a marker here is the index that createItem and
	 * onTap(int) receive.
	 */
	private ArrayList<MapOverlayItem> mOverlays = new ArrayList<MapOverlayItem>();
	private Context mContext;

	private String mPartnerName;
	private String mPartnerDeal;
	public int mCouponID;

	public int mSubsidaryID;

	/**
	 * Fixed at construction; onClick checks them in order: factory sale, then current position,
	 * then offers.
	 */
	private boolean mIsShowingSearchResults = false;
	private boolean mIsShowingFactorySaleItems = false;
	private boolean mIsShowingOffers = false;
	private boolean mIsShowingCurrentPos = false;
	/**
	 * Last tapped marker, read only when the bubble is clicked.
	 */
	private MapOverlayItem item;

	public VoucherItemizedOverlay(Drawable defaultMarker, Context context, boolean showSearch, boolean showFactorySale, boolean showCurPos, boolean isOffer) {
		// boundCenterBottom sets the marker bounds so that each marker's point is at the bottom
		// centre of its icon.
		super(boundCenterBottom(defaultMarker));

		mIsShowingSearchResults = showSearch;
		mIsShowingFactorySaleItems = showFactorySale;
		mIsShowingCurrentPos = showCurPos;
		mIsShowingOffers = isOffer;
		mContext = context;
	}

	@Override
	protected OverlayItem createItem(int i) {
		return mOverlays.get(i);
	}

	@Override
	public int size() {
		return mOverlays.size();
	}

	public void addOverlay(MapOverlayItem overlay) {

		mOverlays.add(overlay);
		// populate makes the base class read every item again through size and createItem; a
		// marker added without it would not be drawn.
		populate();
	}

	@Override
	protected boolean onTap(int index) {
		// The index comes from the base-class hit test, so it matches the marker's position in
		// mOverlays.
		item = mOverlays.get(index);

		mPartnerName = item.getTitle();
		mPartnerDeal = item.getSnippet();
		mCouponID = item.couponID;
		mSubsidaryID = item.subsidaryID;

		Logger.d("onTap(int index)   index: " + index);
		// Returning true marks the tap as handled, which makes super.onTap(p, mapView) return true
		// and the bubble get shown.
		return true;
	}

	@Override
	public boolean onTap(GeoPoint p, MapView mapView) {

		boolean result = super.onTap(p, mapView);

		if (result) {

			// Removes the previous bubble so that at most one is on the map.
			mapView.removeAllViews();

			LayoutInflater inflater = (LayoutInflater) mContext
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View mapBallon = inflater.inflate(R.layout.map_bubble, null);

			// The bubble is anchored at the tapped point and moved 100 pixels up, so it sits above
			// the point.
			MapView.LayoutParams layoutParams = new MapView.LayoutParams(
					MapView.LayoutParams.WRAP_CONTENT, MapView.LayoutParams.WRAP_CONTENT, p,
					0, -100, MapView.LayoutParams.CENTER);

			TextView partnerName = (TextView) mapBallon
					.findViewById(R.id.TextViewMapBubbleTitle);
			TextView partnerDeal = (TextView) mapBallon
					.findViewById(R.id.TextViewMapBubbleDeal);

			RelativeLayout bubble = (RelativeLayout) mapBallon
					.findViewById(R.id.RelativeLayoutMapBubble);
			bubble.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {

					Logger.d("layout onClick()");

					// With factory-sale items, only the coupon ID is passed; with the
					// current-position flag set and no factory-sale flag, a click opens nothing.
					if (mIsShowingFactorySaleItems) {

						Intent intent = new Intent(mContext,
								ActivityFactorySale.class);

						intent.putExtra("coupid",
								item.couponID);
						mContext.startActivity(intent);

					} else if (!mIsShowingCurrentPos) {

						if (mIsShowingOffers) {

							Intent intent = new Intent(mContext,
									ActivityOffer.class);

							intent.putExtra("subsid",
									item.subsidaryID);
							intent.putExtra("coupid",
									item.couponID);

							intent.putExtra("offid",
									item.couponID);

							mContext.startActivity(intent);
						} else {

							Intent intent = new Intent(mContext,
									ActivityVoucher.class);
							intent.putExtra("subsid",
									item.subsidaryID);
							intent.putExtra("coupid",
									item.couponID);
							// The searchRes extra is added only for search results and is absent
							// otherwise.
							if (mIsShowingSearchResults) {
								intent.putExtra("searchRes", true);
							}
							mContext.startActivity(intent);
						}
					}
				}
			});

			// zusammensetzen

			partnerName.setText(mPartnerName);
			partnerDeal.setText(mPartnerDeal);

			mapView.addView(mapBallon, layoutParams);

		} else {
			// A tap that hits no marker closes any open bubble.
			mapView.removeAllViews();
		}

		return result;
	}
}
