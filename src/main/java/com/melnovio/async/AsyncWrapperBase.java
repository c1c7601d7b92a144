/*
 * Calls a target's methods by name, off the UI thread. doAsync hands the runner a job that invokes
 * the method by reflection in the background and records any failure in the given callback. That
 * callback is then replayed on the UI thread.
 */
package com.melnovio.async;

import java.lang.reflect.Method;

public abstract class AsyncWrapperBase {
    
    private final AsyncRunner myAsyncRunner;
    private final Object myTarget;
    
    protected AsyncWrapperBase(final AsyncRunner aAsyncRunner, final Object aTarget) {
        myAsyncRunner = aAsyncRunner;
        myTarget = aTarget;
    }
    
    /**
     * Arguments are passed on unchanged, so their count and types must fit the method found by
     * name. A mismatch is reported to the callback, not thrown to the caller.
     */
    protected final void doAsync(final DelayedCallback aDelayedCallback, final String aMethodName, final Object... aArguments) {
        myAsyncRunner.execute(
                new AsyncRunnable() {
                    
                    @Override
                    public final void executeInBackground() {
                        try {
                            Method method = getMethod(aMethodName);
                            // The target's class may be package-private in another package.
                            method.setAccessible(true);
                            method.invoke(myTarget, aArguments);
                        } catch (Exception e) {
                            // Lookup errors, access errors and exceptions thrown by the target all
                            // end up here, and replay still runs afterwards.
                            aDelayedCallback.onInvocationFailure(e);
                        }
                        
                    }

                    @Override
                    public final void postExecuteOnUiThread() {
                        aDelayedCallback.replay();
                    }
                }
            );
    }

    // Looks up the first public method of the target with the given name.
    private Method getMethod(final String aMethodName) {
        for (Method method : myTarget.getClass().getMethods()) {
            if (method.getName().equals(aMethodName)) {
                return method;
            }
        }
        
        throw new IllegalArgumentException("unknown method: " + aMethodName);
    }

}
