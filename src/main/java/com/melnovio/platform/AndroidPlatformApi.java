/*
 * Implements PlatformApi on Android using the Context given at construction. It reads the
 * telephony device id through TelephonyManager and the ro.serialno system property. It returns a
 * new MD5 MessageDigest on each call and stores strings in private shared preferences. No results
 * are cached, so each call goes back to the platform.
 */
package com.melnovio.platform;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;

import java.lang.reflect.Method;
import java.security.MessageDigest;

public final class AndroidPlatformApi implements PlatformApi
{
    private final Context myContext;
    private final SharedPreferences myPreferences;

    public AndroidPlatformApi(Context aContext) {
        myContext = aContext;
        // Every key shares the one "global" preferences file.
        myPreferences = aContext.getSharedPreferences("global", Context.MODE_PRIVATE);
    }

    public final String retrieveTelephonyDeviceId() throws Exception {
        TelephonyManager manager = (TelephonyManager) myContext.getSystemService(Context.TELEPHONY_SERVICE);
        // Whatever getDeviceId returns, including null, is handed back unchanged.
        return manager.getDeviceId();
    }

    public final String retrieveDeviceSerialNumber() throws Exception {
        // android.os.SystemProperties is hidden, so it is reached through reflection
        Class<?> systemPropertiesClass = Class.forName("android.os.SystemProperties");
        Method getMethod = systemPropertiesClass.getMethod("get", String.class);
        // The first argument to invoke is the Class object, which reflection ignores for a static
        // method such as get.
        return (String) getMethod.invoke(systemPropertiesClass, "ro.serialno");
    }

    public final MessageDigest getMd5Digest() throws Exception {
        return MessageDigest.getInstance("MD5");
    }

    public void store(String aKey, String aValue) {
        // commit writes before returning, but its boolean result is not passed on to the caller.
        myPreferences.edit().putString(aKey, aValue).commit();
    }

    public String restore(String aKey) {
        // Returns null for a key that was never stored.
        return myPreferences.getString(aKey, null);
    }
}
