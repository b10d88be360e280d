/*
 * Handles throwables that escape a thread: an out-of-memory error logs a fixed marker, and
 * anything else prints its stack trace.
 */
package com.calvodex.dsp.casb.utils;

public class CustomUncaughtExceptionHandler implements Thread.UncaughtExceptionHandler {
    public void uncaughtException(Thread t, Throwable e) {
    	if (e instanceof OutOfMemoryError) {
    	    // No stack trace is printed in this branch.
    	    LoggerExt.consoleOut("JAVA_OUT_OF_MEMORY");
    	}
    	else e.printStackTrace();
    }
}
