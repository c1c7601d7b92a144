/*
 * Hands each trackAction call to the AsyncRunner through doAsync. It names the parent's method and
 * passes the conversion id, and it uses a new GenericDelayedCallback for every call.
 */
package com.melnovio.tracking;

import com.melnovio.async.AsyncRunner;
import com.melnovio.async.AsyncWrapperBase;
import com.melnovio.async.DelayedCallback;
import com.melnovio.async.GenericDelayedCallback;

final class AsyncMelnovioTracking extends AsyncWrapperBase implements MelnovioTracking
{
    public AsyncMelnovioTracking(AsyncRunner aAsyncRunner, MelnovioTracking aParentTracking) {
        super(aAsyncRunner, aParentTracking);
    }

    @Override
    public final void trackAction(ConversionId aConversionId) {
        DelayedCallback callback = new GenericDelayedCallback();
        doAsync(callback, "trackAction", aConversionId);
    }
}
