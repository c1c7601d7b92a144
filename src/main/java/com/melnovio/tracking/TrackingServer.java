/*
 * Declares the call that reports one device's conversion to a server.
 */
package com.melnovio.tracking;

import com.melnovio.platform.DeviceIdentifier;

interface TrackingServer
{
    public void conversion(DeviceIdentifier aDeviceIdentifier, ConversionId aConversionId) throws Exception;
}
