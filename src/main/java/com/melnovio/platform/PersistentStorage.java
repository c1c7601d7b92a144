/*
 * Declares the record of which conversions have already been tracked.
 */
package com.melnovio.platform;

import com.melnovio.tracking.ConversionId;

public interface PersistentStorage {

    public boolean contains(ConversionId aConversionId);

    public void remember(ConversionId aConversionId);
}
