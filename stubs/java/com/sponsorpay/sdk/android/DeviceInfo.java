/*
 * Stand-in for the SponsorPay SDK's device information base class, which no registry serves.
 * It reads the app's manifest meta-data through the PackageManager.
 */
package com.sponsorpay.sdk.android;

import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

public class DeviceInfo {

    private final Context mContext;

    public DeviceInfo(Context context) {
        mContext = context;
    }

    /** The number stored under the key in the manifest's meta-data, or 0 when there is none. */
    public long getLongFromAppMetadata(String key) {
        try {
            ApplicationInfo info = mContext.getPackageManager().getApplicationInfo(mContext.getPackageName(),
                    PackageManager.GET_META_DATA);
            Bundle metaData = info.metaData;
            Object value = metaData == null ? null : metaData.get(key);
            return value == null ? 0 : Long.parseLong(value.toString());
        } catch (PackageManager.NameNotFoundException e) {
            return 0;
        }
    }
}
