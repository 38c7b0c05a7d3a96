/*
 * A checked exception with two constructors: a message alone, or a message together with the
 * underlying failure, which is kept as the cause.
 */
package com.talveren.analytics;

/**
 * Thrown by the analytics calls when the SDK is not initialized, no session is started, or the
 * data cannot be turned into JSON.
 */
public class GreeAnalyticsException extends Exception {

	private static final long serialVersionUID = 1L;

	public GreeAnalyticsException(String message) {
		super(message);
	}

	public GreeAnalyticsException(String message, Throwable cause) {
		super(message, cause);
	}
}
