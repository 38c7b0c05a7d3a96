/*
 * Stand-in for Google Analytics for Android v1 (com.google.android.apps.analytics
 * .AnalyticsReceiver), which no registry serves: the install-referrer receiver keeps the
 * referrer the store broadcasts.
 */
package com.google.android.apps.analytics;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class AnalyticsReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The action is not checked here, while the library keeps only an INSTALL_REFERRER
        // broadcast.
        String referrer = intent.getStringExtra("referrer");
        if (referrer != null) {
            context.getSharedPreferences("google_analytics", Context.MODE_PRIVATE).edit().putString("referrer", referrer).commit();
        }
    }
}
