/*
 * Base class for a per-network bridge. Subclasses parse their properties in init and send their
 * tracking in runConversionTrack, and the class also keeps an on/off flag for callers to read.
 */
package com.talveren.marketing;

import android.app.Activity;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base of a bridge to a client side SDK: ClientSideSDKManager initialises it with the properties
 * the marketing server sends for it, then asks it to track the conversion.
 */
public abstract class AbstractAnalyticsBridge {

	/**
	 * Starts false, and only setServiceToggle changes it.
	 */
	private boolean serviceToggle = false;

	/**
	 * A JSONException thrown here makes the caller skip runConversionTrack for this bridge.
	 */
	protected abstract void init(Activity activity, JSONObject properties) throws JSONException;

	protected abstract void runConversionTrack(Activity activity);

	public void setServiceToggle(boolean serviceToggle) {
		this.serviceToggle = serviceToggle;
	}

	public boolean isServiceEnabled() {
		return serviceToggle;
	}
}
