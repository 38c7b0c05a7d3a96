/*
 * Adds analytics helpers on top of the inherited utilities: random nonces, a network check in
 * plain and in callback form, and the device's country taken from its locale.
 */
package com.talveren.analytics.util;

import android.app.Activity;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.security.SecureRandom;
import java.util.Locale;

/**
 * Analytics helpers. SHA, getCarrier and bundleVersion come from the marketing Utils.
 */
public class Utils extends com.talveren.marketing.util.Utils {

	/**
	 * 62 letters and digits, and each nonce character is drawn uniformly from them.
	 */
	private static final String NONCE_CHARACTERS = "abcdefghijklmnopqrstuvwxyzABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789";
	/**
	 * One SecureRandom is shared by all calls, so each nonce comes from an unpredictable
	 * generator.
	 */
	private static final SecureRandom RANDOM = new SecureRandom();

	public static interface StatusCallback {
		void onStatus(boolean status);
	}

	/**
	 * A random string of length letters and digits.
	 */
	public static String generateNonce(int length) {
		StringBuilder nonce = new StringBuilder(length);
		// A length of zero gives an empty string. A negative length fails earlier, in the
		// StringBuilder constructor.
		for (int i = 0; i < length; i++) {
			nonce.append(NONCE_CHARACTERS.charAt(RANDOM.nextInt(NONCE_CHARACTERS.length())));
		}
		return nonce.toString();
	}

	/**
	 * True when the system reports a connected network.
	 */
	public static boolean isNetworkAvailable(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager and the lack of an active network both count as offline.
		NetworkInfo networkInfo = connectivityManager == null ? null : connectivityManager.getActiveNetworkInfo();
		return networkInfo != null && networkInfo.isConnected();
	}

	public static void isNetworkAvailable(Context context, StatusCallback callback) {
		// The callback runs synchronously on the caller's thread, before this method returns.
		callback.onStatus(isNetworkAvailable(context));
	}

	/**
	 * The device's country, as its locale gives it (e.g. "US").
	 */
	public static String getGeoLocation(Activity activity) {
		Locale locale = activity.getResources().getConfiguration().locale;
		// The country code can be an empty string when the locale carries no country.
		return locale == null ? null : locale.getCountry();
	}
}
