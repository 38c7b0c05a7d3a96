/*
 * Stand-in for the Tapjoy SDK (com.tapjoy.TapjoyConnect), an ad service no registry serves. It
 * only keeps the connect request, so a run shows which app id and secret the app connected with.
 */
package com.tapjoy;

import android.content.Context;
import android.util.Log;

public class TapjoyConnect {

    private static TapjoyConnect instance;

    /**
     * Public fields here, while the SDK's TapjoyConnect exposes no app id or secret.
     */
    public final String appId;
    public final String secretKey;

    private TapjoyConnect(String appId, String secretKey) {
        this.appId = appId;
        this.secretKey = secretKey;
    }

    public static void requestTapjoyConnect(Context context, String appId, String secretKey) {
        Log.i("TapjoyConnect", "Connect request for app " + appId);
        instance = new TapjoyConnect(appId, secretKey);
    }

    /** The last connect request, or null when none was made. */
    public static TapjoyConnect getTapjoyConnectInstance() {
        return instance;
    }
}
