package gree.gii.mlbfulldeck.utility;

import android.app.Activity;
import android.content.ClipData;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager.NameNotFoundException;
import android.graphics.Point;
import android.view.Display;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.File;
import java.io.InputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Scanner;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.api.PluginResult;

/**
 * Contains utility methods
 */
public final class Utility
{
    private static final String TAG = Utility.class.getName();

	private Utility(){}
		
    /**
     * Get the version of the bundle
     * @param activity activity
     * @return version in string
     */
    public static String getBundleVersion (Activity activity)
    {
      return activity.getString(R.string.bundle_version);
    }
    
    /**
     * Get the version of the app
     * @param activity activity
     * @return version in string
     */
    public static String getAppVersion (Activity activity) 
    {
        // Returns the empty string when the package lookup fails.
        String versionName = "";
        try 
        {
	    	versionName = activity.getApplicationContext().getPackageManager().getPackageInfo(
	    			activity.getApplicationContext().getPackageName(), 0).versionName;
	    } 
        catch (NameNotFoundException e) 
        {
	    	Logger.e(TAG, "getAppVersion error", e, false);
		}
        return versionName;
    }
	
    /**
     * Get the name of the app currently running
     * @param activity activity
     * @return name of the app
     */
	public static String getAppName (Activity activity)
	{
		return activity.getString(R.string.app_name);
	}
	
	/**
	 * Gets the package name from the activity
	 * @param activity
	 * @return package name
	 */
	public static String getPackageName(Activity activity)
	{
		return activity.getPackageName();
	}
	
	/**
	 * Get the game URL
	 * @param context
	 * @param path Paths to append to the base URL
	 * @return Game URL
	 */
	public static String getGameURL(Context context, String path)
	{
		// A game URL saved in preferences overrides the bundled resource. path is appended
		// verbatim with no separator added, and a null or blank path leaves the base unchanged.
		String url = PreferencesManager.getSharedPreferences(context).getString(
				Constants.Preferences.PREFS_GAME_URL,
				context.getString(R.string.game_url));
		if (!StringUtils.isBlank(path))
		{
			url = url + path;
		}
		
		return url;
	}
	
	@SuppressWarnings("deprecation")
	public static int getDeviceHeight (Activity activity) 
	{
		// Below HONEYCOMB_MR2 (API 13), Display.getSize is not available, so the deprecated
		// getHeight is used instead.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			return activity.getWindowManager().getDefaultDisplay().getHeight();
		}
		
		else
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return size.y;
		}
	}
	
	@SuppressWarnings("deprecation")
	public static int getDeviceWidth (Activity activity) 
	{
		// Uses the same API 13 split as getDeviceHeight.
		if(android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.HONEYCOMB_MR2) 
		{
			return activity.getWindowManager().getDefaultDisplay().getWidth();
		}
		else
		{
			Display display = activity.getWindowManager().getDefaultDisplay();
			Point size = new Point();
			display.getSize(size);
			return size.x;
		}
	}

	/**
	 * Get last modified time of the apk
	 * @param activity activity
	 * @return last modified time
	 * @throws NameNotFoundException 
	 */
	public static long getLastModifiedAPK(Activity activity) throws NameNotFoundException
	{
		final ApplicationInfo applicationInfo = activity.getPackageManager().getApplicationInfo(activity.getApplicationInfo().packageName, 0);
		final String appFile = applicationInfo.sourceDir;
		  
		// File.lastModified returns 0 when the file is missing or unreadable.
		return new File(appFile).lastModified();
	}
	
	public static String getDeviceId(Activity activity)
	{
		// DeviceIDFactory resolves and stores the ID on first use, then returns the same value on
		// later calls.
		return DeviceIDFactory.getDeviceDeviceID(activity);
	}

	@SuppressWarnings("deprecation")
	public static void setTextClipboard(Activity activity, String name) 
	{
		// copy to clipboard
		if (android.os.Build.VERSION.SDK_INT < Constants.AndroidVersion.ANDROID_BUILD_HONEYCOMB_BOTTOM) 
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE); 
			clipboard.setText(name);
		} 
		else 
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// "Copied Text" is only the clip label; the copied content is name.
			ClipData clip = ClipData.newPlainText("Copied Text", name);
			clipboard.setPrimaryClip(clip);
		}
	}

	@SuppressWarnings("deprecation")
	public static String getTextClipboard(Activity activity) 
	{
		String str = "";
		// read from clipboard
		if (android.os.Build.VERSION.SDK_INT < Constants.AndroidVersion.ANDROID_BUILD_HONEYCOMB_BOTTOM) 
		{
			android.text.ClipboardManager clipboard = (android.text.ClipboardManager) activity
						.getSystemService(Context.CLIPBOARD_SERVICE); 
			// An empty clipboard leaves "".
			if (clipboard.getText() != null) str = clipboard.getText().toString();
		} 
		else 
		{
			android.content.ClipboardManager clipboard = (android.content.ClipboardManager) activity
					.getSystemService(Context.CLIPBOARD_SERVICE);
			// Only the first item of the primary clip is read, and only as text. An empty clipboard
			// or an item without text leaves "".
			ClipData clip = clipboard.getPrimaryClip();
			CharSequence text = clip == null ? null : clip.getItemAt(0).getText();
			if (text != null) str = text.toString();
		}
		return str;
	}
	
	public static String toSHA1 (String text) throws NoSuchAlgorithmException 
	{
		// The SHA1 digest is 20 bytes, which hex-encodes to a 40-character string. text must not
		// be null.
		MessageDigest md = MessageDigest.getInstance("SHA1");
	    
		byte[] hash = md.digest(text.getBytes());
		
		return bytesToHex(hash);
	}
	
	static String bytesToHex(byte[] b) 
	{
		StringBuffer buf = new StringBuffer();
		for (int j=0; j<b.length; j++) 
		{
			// Each byte becomes two characters, high nibble first. The mask drops sign extension:
			// byte 0xAB (-85) gives indexes 10 and 11, so hexDigit needs entries 0 to 15.
			buf.append(Constants.Utility.hexDigit[(b[j] >> Constants.Utility.BYTES_SHIFT) & Constants.Utility.BYTES_TO_HEX]);
			buf.append(Constants.Utility.hexDigit[b[j] & Constants.Utility.BYTES_TO_HEX]);
		}
		return buf.toString();
	}

	public static PluginResult missingDataPluginResult (String pluginClass, String action, String message)
	{
		return new PluginResult(
				PluginResult.Status.JSON_EXCEPTION,
				"Missing JSON data from plugin "
				+ pluginClass + ", calling action '"
				+ action + ".  " + message);
	}
	
	public static PluginResult getSuperGC (Activity activity)
	{
		// The raw resource is read on every call and returned as one unparsed string message.
		InputStream inputStream = activity.getResources().openRawResource(R.raw.supergc);
			
		// Read the whole resource as one token
		Scanner s = new Scanner(inputStream, "UTF-8").useDelimiter("\\A");
			
		String jsonGC = s.next();
			
		s.close();
		
		IOUtils.closeQuietly(inputStream);
		
		return new PluginResult(PluginResult.Status.OK, jsonGC);
	}
}
