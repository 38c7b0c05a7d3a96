/*
 * Builds a signed device-information payload, posts it as a form field to a configurable marketing
 * endpoint, and reads the server's reply to start client-side SDK tracking.
 * conversionTrackAllNetworks creates a controller, getDeviceInfo gathers identifiers through
 * DeviceIDFactory and Utils, and the form entity goes to the inherited conversionTrackTo; the
 * parent class consults mustRunConversionTrack and createUri and calls onConversionSuccess once
 * responseEntity is filled. The referrer and server URL are static, so they apply to every
 * controller created afterwards.
 */
package com.talveren.marketing.controller;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import com.talveren.marketing.AbstractAnalyticsRequest;
import com.talveren.marketing.ClientSideSDKManager;
import com.talveren.marketing.Constants;
import com.talveren.marketing.util.DeviceIDFactory;
import com.talveren.marketing.util.Logger;
import com.talveren.marketing.util.Utils;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Locale;
import java.util.TimeZone;

import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class MarketingController extends AbstractAnalyticsRequest {
	
	public enum DeployTarget {development, production}
	
	/**
	 * Static and set from outside; once non-null it is added as "referrer" to every payload built
	 * afterwards.
	 */
	private static String mReferrer;
	private static String mServerUrl = Constants.PRODUCTION_URL;
	private Activity context;
	private String gamepublickey;
	private String gamesecretkey;
	
	private long timestamp;
	private String androidid;
	private String imei;
	private String ip;
	private String mac;
	private String udid;
	private String packageName;
	private String language;
	private String oem;
	private String device;
	private String serial;
	private String carrier;
	private String platformversion;
	private String country;
	private String releaseversion;
	private String timezone;
	private boolean isFirstRun;
	private String os;
	

	public MarketingController(Activity context, String gamepublickey, String gamesecretkey) {
		this.context = context;
		this.gamepublickey = gamepublickey;
		this.gamesecretkey = gamesecretkey;
		expectedResponseToggle = true;
		setServiceToggle(true);
	}
	
	public static void setReferrer(String referrer)
	{
		mReferrer = referrer;
	}
	

	/**
	 * A non-empty marketingUrl wins outright; otherwise deployTarget must name a DeployTarget
	 * constant exactly. For example ("development", "") picks DEVELOPMENT_URL, while ("staging",
	 * null) or a null target makes valueOf throw and falls back to PRODUCTION_URL.
	 */
	public static void setServerUrl(String deployTarget, String marketingUrl) {
		String targetUrl = null;
		if (!TextUtils.isEmpty(marketingUrl))
		{
			targetUrl = marketingUrl;
		}
		else
		{
			try {
				DeployTarget target = DeployTarget.valueOf(deployTarget);
				switch(target) {
				case production : targetUrl = Constants.PRODUCTION_URL;
					break;
				case development 	  : targetUrl = Constants.DEVELOPMENT_URL;
					break;
				}
			}
			catch (Exception e)
			{
				targetUrl = Constants.PRODUCTION_URL;
			}				
		}
		
		mServerUrl = targetUrl;
	}
	
	/**
	 * Sends the whole signed payload as the single form field "data"; UrlEncodedFormEntity can
	 * throw UnsupportedEncodingException and getDeviceInfo's JSONException propagates to the
	 * caller.
	 */
	public static void conversionTrackAllNetworks(Activity context, String gamepublickey, String gamesecretkey)
			throws JSONException, UnsupportedEncodingException 
	{
		MarketingController marketingController = new MarketingController(context, gamepublickey, gamesecretkey);
		JSONObject deviceInformation = marketingController.getDeviceInfo(context);
		ArrayList<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>();
		Logger.i(MarketingController.class, 
				deviceInformation.toString());
		nameValuePairs.add(new BasicNameValuePair("data", 
				deviceInformation.toString()));
		marketingController.conversionTrackTo(context, 1, 
				new UrlEncodedFormEntity(nameValuePairs));			
	}	
	
	
	/**
	 * Starts client-side tracking only when the lower-cased response carries "clientsdkkeys" and
	 * isFirstRun is false, handing that nested object to ClientSideSDKManager.
	 */
	private void converstionTrackForClientSideSDK(JSONObject ids) throws JSONException {
		 if (ids.has(Constants.Marketing.CLIENT_SDK_KEYS))
		 {		
			    if (!isFirstRun)
	    		{
			    	ClientSideSDKManager.getInstance().conversionTrackAllNetworks(context, 
				    		ids.getJSONObject(Constants.Marketing.CLIENT_SDK_KEYS));
	    		}
		    }
	}
	
	private JSONObject getDeviceInfo(Activity context) throws JSONException {
		// Must run before getDeviceUuid further down, which returns null until the UUID has been
		// loaded or generated.
		DeviceIDFactory.initialize(context);
		
		// Missing identifiers are replaced with "0" so these four values are never null when
		// URL-encoded below.
		if (DeviceIDFactory.getDeviceIdSecure(context)!=null)
			androidid = DeviceIDFactory.getDeviceIdSecure(context);
		else
			androidid = "0";
		
		if (DeviceIDFactory.getDeviceIdTelephony(context)!=null)
			imei = DeviceIDFactory.getDeviceIdTelephony(context);
		else
			imei = "0";
		
		if (Utils.getMacAddress(context)!=null)
			mac = Utils.getMacAddress(context);
		else
			mac = "0";
		
		ip = Utils.getLocalIpAddress();
		if (ip == null)
			ip  = "0";
		
		udid = DeviceIDFactory.getDeviceUuid().toString();
		
		packageName = context.getPackageName();
		
		language = Locale.getDefault().getLanguage();
		
		oem = Build.MANUFACTURER; 
		device = Build.MODEL; 
		
		serial = getSerial();
		carrier = Utils.getCarrier(context);
		platformversion = "" + android.os.Build.VERSION.SDK_INT;
		country = Locale.getDefault().getCountry();
		releaseversion = DeviceIDFactory.getReleaseVersion();
		os = "android" + releaseversion;
		timestamp = Calendar.getInstance().getTimeInMillis();
		timezone = TimeZone.getDefault().getDisplayName();
		// The is_first_run field below carries "0" when this call returned true and "1" when it
		// returned false.
		isFirstRun = hasRegisterConversionTracking(context);
		
		JSONObject payloadInfo = new JSONObject();
		payloadInfo.put("game_public_key", gamepublickey);
		payloadInfo.put("datetime_stamp", timestamp);
		payloadInfo.put("client_version", Constants.SDK_NAME_AND_VERSION);
		payloadInfo.put("is_first_run", (isFirstRun ? "0" : "1"));
		
		// One try covers every encoding, so an exception on any value skips that key and all keys
		// listed after it, yet the payload is still signed and sent.
		try {
			payloadInfo.put("androidid", URLEncoder.encode(androidid,"UTF8"));
			payloadInfo.put("imei", URLEncoder.encode(imei,"UTF8"));
			payloadInfo.put("ip", URLEncoder.encode(ip,"UTF8"));
			payloadInfo.put("mac", URLEncoder.encode(mac,"UTF8"));
			payloadInfo.put("udid", URLEncoder.encode(udid,"UTF8"));
			payloadInfo.put("packagename", URLEncoder.encode(packageName,"UTF8"));
			payloadInfo.put("language", URLEncoder.encode(language,"UTF8"));
			payloadInfo.put("oem", URLEncoder.encode(oem,"UTF8"));
			payloadInfo.put("device_type", URLEncoder.encode(device,"UTF8"));
			payloadInfo.put("serial", URLEncoder.encode(serial,"UTF8"));
			payloadInfo.put("os_version", URLEncoder.encode(os,"UTF8"));
			payloadInfo.put("carrier", URLEncoder.encode(carrier,"UTF8"));
			payloadInfo.put("platformversion", URLEncoder.encode(platformversion,"UTF8"));
			payloadInfo.put("orig_country", URLEncoder.encode(country,"UTF8"));
			payloadInfo.put("timezone", URLEncoder.encode(timezone,"UTF8"));
			// openudid repeats the Android ID already sent as androidid.
			payloadInfo.put("openudid", URLEncoder.encode(androidid,"UTF8"));
		} catch (Exception ex)  {
			Log.e(DeviceIDFactory.class.getName(), "Url encoding exception:"+ex.getMessage());
		}
		 
		 if (mReferrer != null)
		 {
			 payloadInfo.put("referrer", mReferrer);
		 }
		 
		 // The token is the SHA-256 hex digest of the payload JSON text with the game secret key
		 // appended directly after it; the same payload text is sent beside it, so a holder of the
		 // secret can recompute and compare.
		 StringBuilder payload = new StringBuilder(payloadInfo.toString());
		 payload.append(gamesecretkey);
	 	 
		 JSONObject sentPayload = new JSONObject();
		 // If hashing fails, the warning is logged and an empty JSON object, with neither token
		 // nor payload, is returned.
		 try {
			 String sentPayloadToken = Utils.SHA("SHA-256",payload.toString());
			 sentPayload.put("token", sentPayloadToken);
			 sentPayload.put("payload", payloadInfo.toString());
			 
		 } catch (NoSuchAlgorithmException nsae) {
	  		Log.w("Error Encrypting value", nsae.getMessage(), nsae);
	  	 } catch (UnsupportedEncodingException uee) {
	  		Log.w("Error Encrypting value", uee.getMessage(), uee);
	  	 }

		return sentPayload;
	}

	@TargetApi(Build.VERSION_CODES.GINGERBREAD)
	private String getSerial()
	{
		  // Build.SERIAL exists only from Gingerbread onward, so older releases send an empty
		  // serial; @TargetApi keeps lint from flagging the field access.
		  return Build.VERSION.SDK_INT < Build.VERSION_CODES.GINGERBREAD ? "" : Build.SERIAL;
	}


	@Override
	protected boolean mustRunConversionTrack(Context context) {
		return serviceToggle;
	}

	@Override
	protected void onConversionSuccess() {
		try 
		{
			// Keys are lower-cased before lookup so the response may use any casing for
			// clientSdkKeys; a body that is not a JSON object is logged and otherwise ignored.
			JSONObject response = new JSONObject(responseEntity);
			JSONObject lowerCaseResponse = Utils.getJSONWithLowerCaseKeys(response);
	        converstionTrackForClientSideSDK(lowerCaseResponse);
		}
		catch (JSONException jsone)
		{
			Log.e("Error parsing response", jsone.getMessage(), jsone);
		}
	}


	@Override
	protected String createUri(Activity activity) {
		// Reads the static URL at call time, so a setServerUrl call affects every request made
		// after it.
		return mServerUrl;
	}



}
