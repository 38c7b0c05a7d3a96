/*
 * Wraps the Google Analytics install receiver behind a process-wide switch, forwarding a received
 * broadcast to the parent only after setEnabled(true) has been called.
 */
package com.talveren.marketing;

import android.content.Context;
import android.content.Intent;

import com.google.android.apps.analytics.AnalyticsReceiver;
import com.talveren.marketing.util.Logger;

public class GoogleAnalyticsInstallReceiver extends AnalyticsReceiver {

	/**
	 * Static, so it starts false in every new process and applies to all receiver instances at
	 * once.
	 */
	private static boolean enabled = false;
	
	@Override
	public void onReceive(Context context, Intent intent) {
		 if (enabled)
		 {
			 Logger.i(getClass(), "Google Analytics executed");
			 super.onReceive(context, intent);
		 }
	}
	
	public static boolean isEnabled() {
		return enabled;
	}

	public static void setEnabled(boolean enabled) {
		GoogleAnalyticsInstallReceiver.enabled = enabled;
	}
}
