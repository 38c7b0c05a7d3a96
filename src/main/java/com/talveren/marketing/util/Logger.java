/*
 * Info logging gated on Constants.DEBUG. The Class overload tags each message with the class's
 * simple name.
 */
package com.talveren.marketing.util;

import android.util.Log;

import com.talveren.marketing.Constants;

/**
 * Wraps android.util.Log; prints only while Constants.DEBUG is on.
 */
public class Logger {

	public static void i(Class<?> origin, String message) {
		i(origin.getSimpleName(), message);
	}

	public static void i(String tag, String message) {
		// With DEBUG off the message is dropped, although callers have already built the string.
		if (Constants.DEBUG) {
			Log.i(tag, message);
		}
	}
}
