/*
 * Runs both phases of an AsyncRunnable, in order.
 */
package com.melnovio.async;

public interface AsyncRunner {
    void execute(AsyncRunnable aRunnable);
}
