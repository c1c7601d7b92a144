/*
 * Declares the single source that the tracker asks for a DeviceIdentifier.
 */
package com.melnovio.platform;

public interface DeviceData
{
    public abstract DeviceIdentifier getDeviceIdentifier();
}
