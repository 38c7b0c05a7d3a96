/*
 * Reacts to connection-change broadcasts by checking network availability through Utils and
 * passing the result, true or false, to the request thread. Broadcasts are ignored until the
 * request thread instance exists.
 */
package com.talveren.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.talveren.analytics.util.Utils;

public class GreeAnalyticsNetworkReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		Log.d(getClass().getName(), "Connection change recieved");
		if (GreeAnalyticsRequestThread.getInstance()!=null) {
			Utils.isNetworkAvailable(context, new Utils.StatusCallback() {
				@Override
				public void onStatus(boolean status) {
					// Only a returned connection is logged, but both states are forwarded below.
					if (status) Log.d(getClass().getName(), "Connection has returned. Verifiying offline events");
					GreeAnalyticsRequestThread.getInstance().setNetworkAvailable(status);
				}
			});
		}
	}
}
