/*
 * Sends log output to the Android system log under one fixed tag, formatting each message with
 * String.format before passing it on. trace and dumpStackTrace both capture the current call stack
 * by creating a RuntimeException that is never thrown, then hand the resulting text to debug.
 */
package com.melnovio.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class AndroidLog implements Log {

   // ===========================================================
   // Constants
   // ===========================================================

   private static final String EMPTY_STRING = "";
   private static final String LOG_TAG = "MELNOVIO";

   // ===========================================================
   // Methods
   // ===========================================================
   @Override
   public void trace() {
      debug("[TRACE] %s", makeCodeHintString());
   }

   private static String makeCodeHintString() {
      String codehintString;

      final RuntimeException notThrownException = new RuntimeException();
      final StackTraceElement[] stackTrace = notThrownException.getStackTrace();
      int i = 0;

      while (true) {
         if (i >= stackTrace.length) {
            codehintString = EMPTY_STRING;
            break;
         }

         final StackTraceElement element = stackTrace[i];
         final String classNameWithPackage = element.getClassName();
         // Frames from classes ending in "Logger" and from this class are skipped, so the hint
         // names the code that asked for the trace, not the logging code.
         if (classNameWithPackage.endsWith("Logger") || classNameWithPackage.equals(AndroidLog.class.getName())) {
            i++;
            continue;
         }

         // For a class without a package, lastIndexOf gives -1, so the substring starts at 0 and
         // keeps the whole name.
         final int lastDotPos = classNameWithPackage.lastIndexOf('.');
         final String classNameOnly = classNameWithPackage.substring(lastDotPos + 1, classNameWithPackage.length());
         final StringBuffer buffer = new StringBuffer();
         buffer.append(classNameOnly);
         buffer.append("#");
         buffer.append(element.getMethodName());
         buffer.append("[");
         buffer.append(element.getLineNumber());
         buffer.append("] ");
         codehintString = buffer.toString();
         break;
      }

      return codehintString;
   }

   @Override
   public void dumpStackTrace() {
      final StringWriter trace = new StringWriter();
      final RuntimeException exception = new RuntimeException();
      // The printed trace also holds this method's own frame, because the exception was created
      // here.
      exception.printStackTrace(new PrintWriter(trace));
      debug("[TRACE] %s", trace.toString());
   }

   @Override
   public void debug(final String aMessage, final Object... aArguments) {
      // aMessage is a format pattern, so a literal percent sign in it must be written as %% or
      // String.format throws.
      final String message = String.format(aMessage, aArguments);
      android.util.Log.d(LOG_TAG, message);
   }

   @Override
   public void info(final String aMessage, final Object... aArguments) {
      final String message = String.format(aMessage, aArguments);
      android.util.Log.i(LOG_TAG, message);
   }

   @Override
   public void error(final Throwable aThrowable, final String aMessage, final Object... aArguments) {
      final String message = String.format(aMessage, aArguments);
      android.util.Log.e(LOG_TAG, message, aThrowable);
   }

   @Override
   public void error(final Throwable aThrowable) {
      // An empty message is passed, so only the throwable and its stack trace are logged.
      android.util.Log.e(LOG_TAG, EMPTY_STRING, aThrowable);
   }
}
