/*
 * Marks tracked conversions in PlatformApi storage, using the conversion id's value as the key and
 * the string tracked as the marker.
 */
package com.melnovio.platform;

import com.melnovio.tracking.ConversionId;

public class PersistentPlatformApiStorage implements PersistentStorage
{
    private static final String TRACKED = "tracked";

    private final PlatformApi myApi;

    public PersistentPlatformApiStorage(PlatformApi aApi) {
        myApi = aApi;
    }

    public boolean contains(ConversionId aConversionId) {
        // A missing value, or any value other than the marker, counts as not tracked.
        return TRACKED.equals(myApi.restore(aConversionId.value));
    }

    public void remember(ConversionId aConversionId) {
        myApi.store(aConversionId.value, TRACKED);
    }
}
