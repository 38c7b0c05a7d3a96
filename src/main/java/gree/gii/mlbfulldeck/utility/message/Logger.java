/*
 * Thin wrappers over android.util.Log that drop info and warning messages unless the DEBUG
 * constant is set, while error messages can be forced through.
 */
package gree.gii.mlbfulldeck.utility.message;

import android.util.Log;

import gree.gii.mlbfulldeck.Constants;

public class Logger {

	public static void i(String tag, String message) {
		if ( Constants.Application.DEBUG ) {
			Log.i(tag, message);
		}
	}

	public static void i(String tag, String msg, Throwable tr) {
		if ( Constants.Application.DEBUG ) {
			Log.i(tag, msg, tr);
		}
	}

	public static void w(String tag, String message) {
		if ( Constants.Application.DEBUG ) {
			Log.w(tag, message);
		}
	}

	public static void w(String tag, String msg, Throwable tr) {
		if ( Constants.Application.DEBUG ) {
			Log.w(tag, msg, tr);
		}
	}

	/**
	 * Errors pass the gate when alwaysShow is true, so they can be logged in non-debug builds too.
	 */
	public static void e(String tag, String msg, boolean alwaysShow) {
		if ( alwaysShow || Constants.Application.DEBUG ) {
			Log.e(tag, msg);
		}
	}

	public static void e(String tag, String msg, Throwable tr, boolean alwaysShow) {
		if ( alwaysShow || Constants.Application.DEBUG ) {
			Log.e(tag, msg, tr);
		}
	}
}
