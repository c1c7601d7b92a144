/*
 * Adds the advertiser's offer ID to the device information. The ID is read from the application
 * metadata under a fixed key and cached after the first lookup.
 */
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;

import com.sponsorpay.sdk.android.DeviceInfo;

public class AdvertiserHostInfo extends DeviceInfo {
    
    private static final String SPONSORPAY_OFFER_ID_KEY = "SPONSORPAY_OFFER_ID";
        
    private String mOfferId;
    
    public AdvertiserHostInfo(final Context pContext) {
        super(pContext);
    }
    
    public String getOfferId() {
        if (mOfferId == null) {
            // The metadata value is read as a long and kept as its decimal text, so 1234 becomes
            // "1234".
            mOfferId = String.valueOf(getLongFromAppMetadata(SPONSORPAY_OFFER_ID_KEY));
            
            if (mOfferId == null) {
                throw new RuntimeException("SponsorPay offer ID must be set in AndroidManifest.xml");
            }
        }
        
        return mOfferId;
    }
    
}
