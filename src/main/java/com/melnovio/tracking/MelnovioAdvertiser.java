/*
 * Wires the tracking stack for an Android Context. One AndroidPlatformApi backs both the
 * persistent storage and the MD5 device data. A hardcoded HTTP configuration and
 * HttpClientTransport form the server. The resulting BasicMelnovioTracking is wrapped in
 * AsyncMelnovioTracking with a new AndroidAsyncRunner.
 */
package com.melnovio.tracking;

import android.content.Context;

import com.melnovio.async.AndroidAsyncRunner;
import com.melnovio.async.AsyncRunner;
import com.melnovio.http.HttpClientTransport;
import com.melnovio.http.HttpTransport;
import com.melnovio.platform.AndroidPlatformApi;
import com.melnovio.platform.DeviceData;
import com.melnovio.platform.Md5CombinedDeviceData;
import com.melnovio.platform.PersistentPlatformApiStorage;
import com.melnovio.platform.PersistentStorage;
import com.melnovio.platform.PlatformApi;
import com.melnovio.util.AndroidLog;

public final class MelnovioAdvertiser {

    /**
     * Builds a whole new stack on each call. The once-only check still holds across calls because
     * it reads the shared preferences file, not in-memory state.
     */
    public static void track(Context context, String conversionId) {
        MelnovioTracking tracking = createTracking(context);
        tracking.trackAction(new ConversionId(conversionId));
    }

    public static MelnovioTracking createTracking(Context aContext) {
        MelnovioTracking tracking = createMelnovioTracking(aContext);
        AsyncRunner runner = new AndroidAsyncRunner();

        return new AsyncMelnovioTracking(runner, tracking);
    }

    private static BasicMelnovioTracking createMelnovioTracking(Context aContext) {
        PlatformApi api = new AndroidPlatformApi(aContext);
        PersistentStorage storage = new PersistentPlatformApiStorage(api);
        DeviceData deviceData = new Md5CombinedDeviceData(api);
        AndroidLog log = new AndroidLog();

        // The same AndroidLog instance serves both the server and the tracker.
        TrackingServer server = createTrackingServer(log);
        return new BasicMelnovioTracking(storage, deviceData, server, log);
    }

    private static TrackingServer createTrackingServer(AndroidLog aLog) {
        HttpConfiguration httpConfiguration = new HardcodedHttpConfiguration();

        HttpTransport httpTransport = new HttpClientTransport();
        return new HttpTrackingServer(httpConfiguration, httpTransport, aLog);
    }
}
