/*
 * A map marker that also carries its own icon and the coupon and subsidiary IDs the voucher
 * overlay reads when this marker is tapped.
 */
package de.renvonia.apps.gutscheinbuch.util.map;

import android.graphics.drawable.Drawable;

import com.google.android.maps.GeoPoint;
import com.google.android.maps.OverlayItem;

public class MapOverlayItem extends OverlayItem {

	public Drawable mapIcon;
 
	public int couponID;
	public int subsidaryID;

	public MapOverlayItem(GeoPoint point, String title, String description) {

		super(point, title, description);
	}

	
}
