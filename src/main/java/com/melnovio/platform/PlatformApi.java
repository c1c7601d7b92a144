/*
 * Declares the device access the platform classes rely on: id and serial reads, an MD5 digest and
 * string key-value storage.
 */
package com.melnovio.platform;

import java.security.MessageDigest;

public interface PlatformApi
{
    public abstract String retrieveTelephonyDeviceId() throws Exception;

    public abstract String retrieveDeviceSerialNumber() throws Exception;

    public abstract MessageDigest getMd5Digest() throws Exception;

    public void store(String aKey, String aValue);

    public String restore(String aKey);
}
