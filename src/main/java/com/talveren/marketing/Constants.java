/*
 * Holds shared constants: the two server endpoints, a debug flag, request attribute names, a
 * preferences file name, and the JSON key names used for marketing configuration and server
 * responses.
 */
package com.talveren.marketing;

public class Constants {
	
	 /**
	  * Not final, so any code can change it at runtime.
	  */
	 public static boolean DEBUG = true;
	 public static final String PRODUCTION_URL = "https://marketing-api.example/index.php/leviathan/marketing";
	 public static final String DEVELOPMENT_URL = "http://marketing-api.example/index.php/leviathan/marketing";
	 
	 public static class Attributes
	 {
		 public static final String TOKEN = "token";	
		 public static final String IDS = "ids";
	 }
	 
	 public static class JsonKeys {
		  public static final String LOCATION ="location";
	 }
	 
	 public static class Preferences {
		  public static final String PREFS_NAME = "GREE_PREFERENCES";
	    }
	 
	 /**
	  * Lower-cased when the class loads so they equal keys produced by
	  * Utils.getJSONWithLowerCaseKeys, for example "clientsdkkeys".
	  */
	 public static class Marketing {
		  public static final String SERVICE_TOGGLE = "serviceToggle".toLowerCase();
		  public static final String CLIENT_SDK_KEYS = "clientSdkKeys".toLowerCase();
	 }
	 
	 /**
	  * Also lower-cased, so any configuration JSON read with these names must spell its keys in
	  * lower case, such as "tapjoyappid".
	  */
	 public static class MarketingProperties {
		  public static final String TAPJOY_APP_ID = "tapJoyAppId".toLowerCase();
		  public static final String TAPJOY_SECRET = "tapJoySecret".toLowerCase();
		  public static final String CHARTBOOST_APP_ID = "chartboostAppId".toLowerCase();
		  public static final String CHARTBOOST_APP_SIGNATURE = "chartboostAppSignature".toLowerCase();
	 }
	 
	 public static final String SDK_NAME_AND_VERSION = "GreeMarketing-v1.1";
}
