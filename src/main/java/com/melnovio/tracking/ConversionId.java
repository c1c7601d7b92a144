/*
 * Wraps a conversion id string. Equality compares the strings, and toString returns the raw value,
 * which the URL format relies on.
 */
package com.melnovio.tracking;

public final class ConversionId
{
    public final String value;

    public ConversionId(String aValue) {
        value = aValue;
    }

    @Override
    public final boolean equals(Object obj) {
        if (!(obj instanceof ConversionId)) {
            return super.equals(obj);
        } else {
            ConversionId that = (ConversionId) obj;
            return this.value.equals(that.value);
        }
    }

    @Override
    public final String toString() {
        return value;
    }
}
