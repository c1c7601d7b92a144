/*
 * A two-phase job: background work first, then a follow-up on the UI thread.
 */
package com.melnovio.async;

public interface AsyncRunnable {
    void executeInBackground();
    void postExecuteOnUiThread();
}
