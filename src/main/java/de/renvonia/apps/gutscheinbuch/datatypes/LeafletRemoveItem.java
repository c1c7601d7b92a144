package de.renvonia.apps.gutscheinbuch.datatypes;

/**
 * a leafletRemoveItem represents the data necessary for removing a coupon from the leaflet again
 *
 */
public class LeafletRemoveItem {

	/**
	 * Identifies one coupon at one subsidiary for one user and device.
	 */
	public String user;
	public String deviceID;
	public int couponID;
	public int subsidiaryID;

	public LeafletRemoveItem(String user, String deviceID, int couponID, int subsidiaryID) {
		this.user = user;
		this.deviceID = deviceID;
		this.couponID = couponID;
		this.subsidiaryID = subsidiaryID;
	}
}
