/*
 * Wraps a device identifier string, either taken as given or built from digest bytes. For bytes,
 * it Base64-encodes them, keeps only ASCII letters and digits, adds the prefix X, then cuts or
 * zero-pads to exactly 24 characters. The string constructor skips this length rule. Two
 * identifiers are equal when their strings match.
 */
package com.melnovio.platform;

import com.melnovio.util.Base64;

public final class DeviceIdentifier
{
    private static final int MAX_IDENTIFIER_LENGTH = 24;

    private static final String ANDROID_IDENTIFIER_PREFIX = "X";

    public final String value;

    public DeviceIdentifier(String aValue) {
        value = aValue;
    }

    public DeviceIdentifier(byte[] aDataMd5) {
        // If the encoder emits standard Base64, a 16-byte MD5 gives 24 characters ending in ==.
        // Stripping leaves at most 22, the prefix makes 23, and padding adds at least one 0.
        String cleanValue = new String(Base64.encode(aDataMd5, 0, aDataMd5.length))
                .replaceAll("[^a-zA-Z0-9]", "");
        String androidIdentifier = ANDROID_IDENTIFIER_PREFIX + cleanValue;

        value = makeProperIdentifier(androidIdentifier);
    }

    private String makeProperIdentifier(String aAndroidIdentifier) {
        StringBuilder builder = new StringBuilder();
        builder.append(aAndroidIdentifier);

        // cut chars after required count
        if (builder.length() > MAX_IDENTIFIER_LENGTH) {
            builder.setLength(MAX_IDENTIFIER_LENGTH);
        }

        // padd with 0s after required
        while (builder.length() < MAX_IDENTIFIER_LENGTH) {
            builder.append('0');
        }

        return builder.toString();
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof DeviceIdentifier)) {
            // A null or any non-DeviceIdentifier is never the same object, so this returns false.
            return super.equals(obj);
        } else {
            DeviceIdentifier that = (DeviceIdentifier) obj;
            return this.value.equals(that.value);
        }
    }

    @Override
    public final String toString() {
        return value;
    }
}
