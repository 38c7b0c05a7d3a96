/*
 * Lazily created singleton that walks the network names in a JSON object and builds a bridge for
 * each name it recognises. It then runs init and, if init succeeds, conversion tracking on that
 * bridge, one network after another on the caller's thread.
 */
package com.talveren.marketing;

import android.app.Activity;

import com.talveren.marketing.util.Logger;

import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Starts the client side SDKs the marketing server names, each through its bridge.
 */
public class ClientSideSDKManager {

	/**
	 * Compared ignoring case, so any capitalisation of this key matches.
	 */
	private static final String TAPJOY = "tapjoy";

	private static ClientSideSDKManager instance;

	/**
	 * Synchronized so that concurrent first calls cannot create two instances.
	 */
	public static synchronized ClientSideSDKManager getInstance() {
		if (instance == null) {
			instance = new ClientSideSDKManager();
		}
		return instance;
	}

	/**
	 * clientSdkKeys maps a network name to its properties. Each network with a bridge is
	 * initialised and tracked; names without a bridge, and networks whose properties fail to
	 * parse, are skipped.
	 */
	public void conversionTrackAllNetworks(Activity activity, JSONObject clientSdkKeys) {
		Iterator<?> networks = clientSdkKeys.keys();
		while (networks.hasNext()) {
			String network = networks.next().toString();
			AbstractAnalyticsBridge bridge = getBridge(network);
			if (bridge == null) {
				Logger.i(getClass(), "No bridge for client side SDK " + network);
				continue;
			}
			try {
				// getJSONObject throws when the value under the name is not a JSON object. That
				// network is then logged and skipped, runConversionTrack is not reached, and the
				// loop goes on.
				bridge.init(activity, clientSdkKeys.getJSONObject(network));
				bridge.runConversionTrack(activity);
			} catch (JSONException e) {
				Logger.i(getClass(), "Client side SDK " + network + " properties error: " + e.getMessage());
			}
		}
	}

	private AbstractAnalyticsBridge getBridge(String network) {
		if (TAPJOY.equalsIgnoreCase(network)) {
			// A new bridge is built on every call, so no state carries over between runs.
			return new TapJoyBridge();
		}
		return null;
	}
}
