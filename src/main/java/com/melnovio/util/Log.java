/*
 * Logging operations: a call-site hint, a stack dump, formatted debug and info messages, and
 * errors that carry a throwable.
 */
package com.melnovio.util;

public interface Log {

   void trace();

   void dumpStackTrace();

   void debug(final String aMessage, final Object... aArguments);

   void info(final String aMessage, final Object... aArguments);

   void error(final Throwable aThrowable, final String aMessage, final Object... aArguments);

   void error(final Throwable aThrowable);
}
