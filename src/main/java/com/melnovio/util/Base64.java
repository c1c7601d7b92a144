/*
 * Encodes aLength bytes of aData from aOffset as standard Base64, copying that range out first; a
 * range outside the array makes arraycopy throw.
 */
package com.melnovio.util;

/**
 * Standard Base64 encoding.
 */
public final class Base64 {

    private Base64() {
    }

    public static byte[] encode(byte[] aData, int aOffset, int aLength) {
        byte[] part = new byte[aLength];
        System.arraycopy(aData, aOffset, part, 0, aLength);
        return java.util.Base64.getEncoder().encode(part);
    }
}
