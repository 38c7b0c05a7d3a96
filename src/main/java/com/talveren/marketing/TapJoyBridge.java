/*
 * Stores Tapjoy credentials taken from a JSON configuration and, when the inherited service toggle
 * is on, hands them to TapjoyConnect during a conversion run. init or initTapJoyWithOptions must
 * run before runConversionTrack, or the stored credentials are still null when connect is called.
 */
package com.talveren.marketing;

import android.app.Activity;

import com.talveren.marketing.util.Logger;
import com.tapjoy.TapjoyConnect;

import org.json.JSONException;
import org.json.JSONObject;

public class TapJoyBridge extends AbstractAnalyticsBridge {
	protected String tapjoyAppId;
	protected String tapjoySecretkey;
	
	/**
	 * getBoolean and getString throw JSONException when a key is absent or has the wrong type, so
	 * a partial configuration leaves the toggle and credentials unset.
	 */
	@Override
	protected void init(Activity activity, JSONObject properties)
			throws JSONException {
		initTapJoyWithOptions(properties.getBoolean(Constants.Marketing.SERVICE_TOGGLE),
				properties.getString(Constants.MarketingProperties.TAPJOY_APP_ID),
				properties.getString(Constants.MarketingProperties.TAPJOY_SECRET));
	}
	
	public void initTapJoyWithOptions(boolean serviceToggle, String tapjoyAppId, String tapjoySecretkey)
	{
		Logger.i(getClass(), "TapJoy initialized");
		setServiceToggle(serviceToggle);
		this.tapjoyAppId = tapjoyAppId;
		this.tapjoySecretkey = tapjoySecretkey;
	}

	public void connect(Activity activity, String tapjoyAppid, String tapjoySecretkey) {
		TapjoyConnect.requestTapjoyConnect(activity, tapjoyAppid, tapjoySecretkey);
	}

	@Override
	protected void runConversionTrack(Activity activity) {
		if (isServiceEnabled())
		{
		    Logger.i(getClass(), "TapJoy First Run");
			connect(activity, tapjoyAppId, tapjoySecretkey);
		}
	}

	
}
