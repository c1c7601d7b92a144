/*
 * Keeps the reported failure and rethrows it inside a RuntimeException on replay; if nothing was
 * reported, replay does nothing.
 */
package com.melnovio.async;

public class GenericDelayedCallback implements DelayedCallback {
    
    protected Exception myException;

    @Override
    public void replay() {
        if (myException != null) 
            throw new RuntimeException(myException);
    }

    @Override
    public void onInvocationFailure(final Exception aException) {
        myException = aException;
    }

}
