/*
 * Produces one identifier for the device, cached in deviceID and saved in shared preferences so
 * later runs reuse it. A saved value that passes DeviceIDisNotValid wins; otherwise the Android
 * secure ID is tried, then the chain in getDefaultDeviceID. The new value has its dashes removed
 * before it is saved. Callers go through getDeviceDeviceID, which runs initialize on demand.
 */
package gree.gii.mlbfulldeck.utility;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.net.UnknownHostException;
import java.util.UUID;

public class DeviceIDFactory
{
    private static final String TAG = DeviceIDFactory.class.getName();
	
    /**
     * Starts null and is filled by initialize; shared by every caller.
     */
    protected static String deviceID = null;

    private DeviceIDFactory(){}
    
    protected static void initialize(Context activity)
	{
		// Locking on the class stops two threads from computing and saving different IDs at once;
		// the null check inside the lock makes later calls return at once.
		synchronized (DeviceIDFactory.class)
		{
	        if (deviceID == null)
	        {
	        	SharedPreferences settings = PreferencesManager.getSharedPreferences(activity);
	        	deviceID = settings.getString(Constants.Preferences.PREFS_DEVICE_ID, null);
	            // Only a missing or rejected saved value leads to a new lookup and a new save.
	            if (DeviceIDisNotValid(deviceID))
	            {
	            	deviceID = getDeviceIDSecure(activity);
	        		if (DeviceIDisNotValid(deviceID))
	        		{
	        			deviceID = getDefaultDeviceID(activity);
	        		}
	            	else
	                {
	        			Logger.i(TAG, "getDeviceIDSecure: " + deviceID);
	                }
	            	// Applies to whichever source won, e.g. a 36-character random UUID becomes 32
	            	// hex digits.
	            	deviceID = deviceID.replace("-", "");
	            	PreferencesManager.setPreference(Constants.Preferences.PREFS_DEVICE_ID, deviceID, activity);
	            }
	        }
		}
	}

    /**
     * Stops at the first source that passes DeviceIDisNotValid: telephony, serial, hardware
     * address. The random UUID at the end is not checked, so the result is never null.
     */
    protected static String getDefaultDeviceID(Context activity)
    {
    	String deviceID = getDeviceTelephony(activity);
		if (DeviceIDisNotValid(deviceID))
		{
			deviceID = getDeviceSerial(activity);
			if (DeviceIDisNotValid(deviceID))
			{
				deviceID = getDeviceMacAddress(activity);
				if (DeviceIDisNotValid(deviceID))
				{
					deviceID = UUID.randomUUID().toString();
					Logger.i(TAG, "randomUUID: " + deviceID);
				}
				else
                {
					Logger.i(TAG, "getDeviceMacAddress: " + deviceID);
                }
			}
			else
	        {
				Logger.i(TAG, "getDeviceSerial: " + deviceID);
	        }
		}
		else
        {
			Logger.i(TAG, "getDeviceTelephony: " + deviceID);
        }
    	return deviceID;
    }
    
    protected static String getDeviceDeviceID(Context activity)
    {
		// Initialization runs only while the cached value is missing or rejected; after that the
		// value is returned without locking.
		if (DeviceIDisNotValid(deviceID))
		{
			initialize(activity);
		}
		return deviceID;
    }
    
    protected static String getDeviceIDSecure(Context activity)
	{
		return Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
	}
    
    protected static String getDeviceTelephony(Context activity)
	{
		String deviceID = null;
		// Requires android.permission.READ_PHONE_STATE
		final TelephonyManager telephonyManager = (TelephonyManager) activity.getSystemService(Context.TELEPHONY_SERVICE);
		// GSM phones prefer the subscriber ID; other phone types, or a rejected subscriber ID,
		// fall back to getDeviceId.
		if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_GSM)
        {
          deviceID = telephonyManager.getSubscriberId();
        }
		if (DeviceIDisNotValid(deviceID))
		{
			deviceID = telephonyManager.getDeviceId();
		}
		return deviceID;
	}
    
    protected static String getDeviceSerial(Context activity)
	{
		String deviceID = null;
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD)
		{
			deviceID = Build.SERIAL;
		}
		// Also covers SDK levels below Gingerbread, where deviceID is still null here. The
		// reflective read of ro.serialno leaves null on any failure.
		if (deviceID == null || deviceID.length() == 0)
		{
			deviceID = null;
			// Fall back to the hidden system property
			try
            {
			    Class<?> c = Class.forName("android.os.SystemProperties");
			    Method get = c.getMethod("get", String.class);
			    deviceID = (String) (get.invoke(c, "ro.serialno"));
			}
			catch (Exception ignored)
			{
			}
		}
		return deviceID;
	}
    
    protected static String getDeviceMacAddress(Context activity)
	{
		String deviceID = null;
		try
		{
			InetAddress ip = InetAddress.getLocalHost();
			try
			{
				// The address in hex; no interface or no hardware address leaves null.
				NetworkInterface network = NetworkInterface.getByInetAddress(ip);
				byte[] address = network == null ? null : network.getHardwareAddress();
				deviceID = address == null ? null : Utility.bytesToHex(address);
			}
			catch (SocketException e)
			{
			}
		}
		catch (UnknownHostException e)
		{
		}
		// Null also when the local host can't be resolved.
		return deviceID;
	}

    /**
     * Rejects null, anything shorter than five characters and one fixed value, so "1234" fails
     * while "12345" passes.
     */
    protected static boolean DeviceIDisNotValid(String DeviceID)
	{
		return ( DeviceID == null
				|| DeviceID.length() < 5
				|| DeviceID.equals("9774d56d682e549c"));
	}
}
