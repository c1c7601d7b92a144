/*
 * Reports each conversion once it is found unrecorded in PersistentStorage. It then gets the
 * device identifier, sends it to the TrackingServer and only afterwards records the conversion.
 * trackAction logs and swallows every exception. Because of this order, a conversion whose report
 * failed stays unrecorded and is retried on a later call.
 */
package com.melnovio.tracking;

import com.melnovio.platform.DeviceData;
import com.melnovio.platform.DeviceIdentifier;
import com.melnovio.platform.PersistentStorage;
import com.melnovio.util.Log;

final class BasicMelnovioTracking implements MelnovioTracking
{
    private final PersistentStorage myStorage;
    private final DeviceData myDeviceData;
    private final TrackingServer myServer;
    private final Log myLog;

    public BasicMelnovioTracking(PersistentStorage aStorage, DeviceData aDeviceData, TrackingServer aServer,
                                 Log aLog) {
        myStorage = aStorage;
        myDeviceData = aDeviceData;
        myServer = aServer;
        myLog = aLog;
    }

    public final void trackAction(ConversionId aConversionId) {
        // all errors are logged and suppressed
        try {
            executeTrackActionRequest(aConversionId);
        } catch (Exception e) {
            myLog.error(e, "ignoring tracking error - assuming server failure - conversion most probably NOT tracked");
        }
    }

    private void executeTrackActionRequest(ConversionId aConversionId) throws Exception {
        if (!alreadyTracked(aConversionId)) {
            DeviceIdentifier deviceIdentifier = myDeviceData.getDeviceIdentifier();
            myServer.conversion(deviceIdentifier, aConversionId);
            // Placing this before the server call would mark a failed report as tracked for good.
            rememberTracked(aConversionId);
        }
    }

    private boolean alreadyTracked(ConversionId aConversionId) {
        return myStorage.contains(aConversionId);
    }

    private void rememberTracked(ConversionId aConversionId) {
        myStorage.remember(aConversionId);
    }
}
