/*
 * Concatenates the telephony device id and the serial number from PlatformApi and hashes the text
 * with MD5. The 16-byte digest is wrapped in a DeviceIdentifier. Any exception along the way is
 * rethrown as a RuntimeException.
 */
package com.melnovio.platform;

import java.security.MessageDigest;

public final class Md5CombinedDeviceData implements DeviceData
{
    private final PlatformApi myApi;

    public Md5CombinedDeviceData(PlatformApi aApi) {
        myApi = aApi;
    }

    public final DeviceIdentifier getDeviceIdentifier() {
        try {
            byte[] dataMd5 = generateIdentifierMd5();
            return new DeviceIdentifier(dataMd5);
        } catch (Exception e) {
            throw new RuntimeException("device identifier not available", e);
        }
    }

    private byte[] generateIdentifierMd5() throws Exception {
        String telephonyDeviceId = myApi.retrieveTelephonyDeviceId();
        String serialNumber = myApi.retrieveDeviceSerialNumber();

        // A null part is appended as the text null rather than failing.
        String combinedId = telephonyDeviceId + serialNumber;
        MessageDigest digest = myApi.getMd5Digest();
        digest.update(combinedId.getBytes(), 0, combinedId.length());
        return digest.digest();
    }
}
