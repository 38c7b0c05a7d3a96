/*
 * Groups the app's fixed settings into nested holder classes: receiver and asset names, design
 * screen size, Android API levels, web view timeouts and state codes, animation names, the
 * crash-report app ID, preference keys and hex-formatting helpers. Most fields are compile-time
 * constants, but Application.DEBUG, the design size and Social.HOCKEYAPP_ID are plain statics that
 * code can change at run time.
 */
package gree.gii.mlbfulldeck;

public class Constants
{
	// Public constants for this class
	public static final class Application
	{
		// Receivers
		public static final String RECEIVER_CHECK_CONNECTION = "checkconnection";
		
		// Assets
		public static final String ASSET_PATH = "www/assets";
		public static final String ASSET_JSON_FILE = "assets.json";
		
		// [Android Market] Billing
		public static final String BILLING_PRODUCT_ID = "productId";
		
		public static boolean DEBUG = false;
		
		/**
		 * Design resolution in pixels. MLBFullDeck divides the device height by ORIG_APP_HEIGHT to
		 * get the web view's initial scale, so a 640-pixel-high screen gives 2.0 and a scale of
		 * 200.
		 */
		public static float ORIG_APP_WIDTH = 480.0f;
		public static float ORIG_APP_HEIGHT = 320.0f;
	}
	
	public static final class AndroidVersion
	{
		// Build versions
		public static final int ANDROID_BUILD_GINGERBREAD = 9;
		public static final int ANDROID_BUILD_HONEYCOMB_BOTTOM = 11;
		public static final int ANDROID_BUILD_HONEYCOMB_TOP = 13;
	}
	
	public static final class WebView
	{
		public static final int WEBVIEW_SHOW = 1;
		public static final int WEBVIEW_HIDE = 2;
		public static final int WEBVIEW_UPDATE = 3;
		/**
		 * Milliseconds: AppWebViewClient sleeps 90000 (90 s) before checking whether the page
		 * finished, and 60000 is passed to loadUrl as the splash timeout.
		 */
		public static final int WEBVIEW_LOAD_TIMEOUT = 90000;
		public static final int WEBVIEW_SPLASH_TIMEOUT = 60000;
	}
	
	// Animations
	public static final class Animation
	{
		public static final String ANIMATION_NONE = "none";
		public static final String ANIMATION_FADEIN = "fadeIn";
		public static final String ANIMATION_FADEOUT = "fadeOut";
		public static final String ANIMATION_SLIDEIN_FROMLEFT = "slideInFromLeft";
		public static final String ANIMATION_SLIDEIN_FROMRIGHT = "slideInFromRight";
		public static final String ANIMATION_SLIDEIN_FROMTOP = "slideInFromTop";
		public static final String ANIMATION_SLIDEIN_FROMBOTTOM= "slideInFromBottom";
		public static final String ANIMATION_SLIDEOUT_FROMLEFT = "slideOutFromLeft";
		public static final String ANIMATION_SLIDEOUT_FROMRIGHT = "slideOutFromRight";
		public static final String ANIMATION_SLIDEOUT_FROMTOP = "slideOutFromTop";
		public static final String ANIMATION_SLIDEOUT_FROMBOTTOM= "slideOutFromBottom";
		public static final String ANIMATION_ZOOMIN = "zoomIn";
		public static final String ANIMATION_ZOOMOUT = "zoomOut";
	}
	
	// 3rd Party services
	public static final class Social
	{
		/**
		 * Passed to CrashManager.register each time the main activity resumes.
		 */
		public static String HOCKEYAPP_ID = "YOUR_HOCKEYAPP_APP_ID";
	}
	
	// Preferences
	public static class Preferences
	{
		public static final String PREFS_NAME = "GREE_PREFERENCES";
		public static final String PREFS_SERVER_PICKER_CHECK = "PREFS_SERVER_PICKER_CHECK";
		public static final String PREFS_GAME_URL = "GREE_PREFS_GAME_URL";
		public static final String PREFS_DEVICE_ID = "GREE_PREFS_DEVICE_ID";
	}
	
	// Helper utility
	public static class Utility
	{
		/**
		 * Shifting a byte right by BYTES_SHIFT and masking with BYTES_TO_HEX gives 0 to 15, an
		 * index into hexDigit. For 0x3C the high part is 3 and the low part is 12, giving "3C".
		 */
		public static final int BYTES_SHIFT = 4;
	    public static final byte BYTES_TO_HEX = 0x0f;
		public static final char[] hexDigit = { '0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F' };
	}
}
