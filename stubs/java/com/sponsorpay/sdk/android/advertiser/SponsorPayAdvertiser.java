/*
 * Stand-in for the SponsorPay advertiser SDK, an ad service that is not rebuilt. register reads
 * the offer id from the manifest through the bundled AdvertiserHostInfo and logs it; it sends
 * nothing.
 */
package com.sponsorpay.sdk.android.advertiser;

import android.content.Context;
import android.util.Log;

public final class SponsorPayAdvertiser {

    private SponsorPayAdvertiser() {
    }

    public static void register(Context context) {
        AdvertiserHostInfo hostInfo = new AdvertiserHostInfo(context);
        Log.i("SponsorPay", "register offer " + hostInfo.getOfferId());
    }
}
