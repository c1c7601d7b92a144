/*
 * Stand-in for the Apsalar analytics SDK, which no registry serves. An analytics service is not
 * rebuilt: this class only logs the session and the events the app reports, and sends nothing.
 */
package com.apsalar.sdk;

import android.app.Activity;
import android.util.Log;

public final class Apsalar {

    private static final String TAG = "Apsalar";

    private Apsalar() {
    }

    public static synchronized void startSession(Activity activity, String apiKey, String secret) {
        Log.i(TAG, "session started for " + apiKey + " in " + activity.getClass().getSimpleName());
    }

    /** Arguments after the event name are key/value pairs. Called from worker threads too. */
    public static synchronized void event(String name, String... keyValues) {
        StringBuilder line = new StringBuilder("event ").append(name);
        for (int i = 0; i + 1 < keyValues.length; i += 2) {
            line.append(' ').append(keyValues[i]).append('=').append(keyValues[i + 1]);
        }
        Log.i(TAG, line.toString());
    }
}
