/*
 * Declares the single entry point for reporting a conversion by its id.
 */
package com.melnovio.tracking;

public interface MelnovioTracking
{
    void trackAction(ConversionId aConversionId);
}
