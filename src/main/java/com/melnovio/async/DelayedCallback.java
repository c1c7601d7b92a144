/*
 * A callback with a replay step and a hook for reporting a failed invocation.
 */
package com.melnovio.async;

public interface DelayedCallback {
    void replay();
    void onInvocationFailure(Exception aException);
}
