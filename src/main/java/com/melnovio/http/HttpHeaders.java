/*
 * Holds request headers as a name-to-value map, which the transport copies onto each request.
 * Putting an existing name replaces its value.
 */
package com.melnovio.http;

import java.util.HashMap;

public final class HttpHeaders {
    
    private final HashMap<String, String> myEntries = new HashMap<String, String>();
    
    public final void put(final String aKey, final String aPreencodedValue) {
        myEntries.put(aKey, aPreencodedValue);
    }
    
    /**
     * Keys come back in HashMap order, not in the order they were put.
     */
    public final Iterable<? extends String> keys() {
        return myEntries.keySet();
    }

    public final String value(final String aKey) {
        return myEntries.get(aKey);
    }

}
