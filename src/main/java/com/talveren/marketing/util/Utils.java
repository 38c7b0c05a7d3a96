/*
 * Gathers static helpers for hashing and hex output, network and device lookups, the app version,
 * AES encryption and JSON key normalisation. No method keeps state, so they can be called in any
 * order.
 */
package com.talveren.marketing.util;

import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Base64;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.SocketException;
import java.security.Key;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Enumeration;
import java.util.Iterator;

import javax.crypto.Cipher;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

	public static interface GeneralCallbackHandler {
		void handleResponse(Object origin, String response);
	}
	
	public static String SHA1(String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		return SHA("SHA-1", text);
	}
	
	/**
	 * Hashes the UTF-8 bytes of text with the named MessageDigest algorithm and returns lowercase
	 * hex, so SHA-256 yields 64 characters and SHA-1 yields 40; an unknown algorithm name throws
	 * NoSuchAlgorithmException.
	 */
	public static String SHA(String algorithm, String text) throws NoSuchAlgorithmException, UnsupportedEncodingException  {
		  MessageDigest md;
		  md = MessageDigest.getInstance(algorithm);
		  byte[] textBytes = text.getBytes("UTF-8");
		  md.update(textBytes, 0, textBytes.length);
		  byte[] sha1hash = md.digest();
		  return convertToHex(sha1hash);
	}
	
	/**
	 * Writes two lowercase hex digits per byte, high nibble first, as the do-while runs exactly
	 * twice per byte. For byte 0xAF the first pass gets 10 and appends 'a', the second takes the
	 * low nibble 15 and appends 'f'.
	 */
	private static String convertToHex(byte[] data) { 
	    StringBuffer buf = new StringBuffer();
	    for (int i = 0; i < data.length; i++) { 
	    	// Masking after the shift drops the sign bits a negative byte carries once widened to
	    	// int.
	    	int halfbyte = (data[i] >>> 4) & 0x0F;
	    	int	two_halfs = 0;
	    	do { 
	    		if ((0 <= halfbyte) && (halfbyte <= 9)) 
	    			buf.append((char) ('0' + halfbyte));
	    		else 
	    			buf.append((char) ('a' + (halfbyte - 10)));
	    		halfbyte = data[i] & 0x0F;
	    	} while(two_halfs++ < 1);
	    }
	    return buf.toString();
	} 
	
	/**
	 * Returns the first non-loopback IPv4 address in interface enumeration order, or null when
	 * there is none or listing interfaces throws.
	 */
	public static String getLocalIpAddress() { 
	    try {
	        for (Enumeration<NetworkInterface> en = NetworkInterface.getNetworkInterfaces(); en.hasMoreElements();) {
	            NetworkInterface intf = en.nextElement();
	            for (Enumeration<InetAddress> enumIpAddr = intf.getInetAddresses(); enumIpAddr.hasMoreElements();) {
	                InetAddress inetAddress = enumIpAddr.nextElement();
	                if (!inetAddress.isLoopbackAddress()&&(inetAddress instanceof Inet4Address)) {
	                    String ipAddress=inetAddress.getHostAddress();
	                    Logger.i("ip address" ,ipAddress);
	                    return ipAddress;
	                }
	            }
	        }
	    } catch (SocketException ex) {
	    	Logger.i("Utils: Error getting IP Adress" ,ex.toString());
	    }
	    return null;
	}
	
	public static String getMacAddress(Context context) {

	    WifiManager wimanager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
	    WifiInfo wifiInf = wimanager.getConnectionInfo();
		// Passed through unchecked; MarketingController replaces a null result with "0".
		String macAdd = wifiInf.getMacAddress();
	    return macAdd;
	}

	/**
	 * Returns an empty string when the package cannot be found.
	 */
	public static String bundleVersion(Activity activity) {
		String appVersion = "";
		PackageInfo packageInfo;
		try {
			packageInfo = activity.getApplicationContext().getPackageManager().getPackageInfo(activity.getApplicationContext().getPackageName(), 0);
			appVersion = packageInfo.versionName;
		} catch (PackageManager.NameNotFoundException nnfe) {
			Log.w("Error getting bundle version", nnfe.getMessage(), nnfe);
		}
		return appVersion;
	}

	/**
	 * A null value returns null and a null or empty key returns the value unchanged; otherwise
	 * both are turned into bytes with the platform default charset.
	 */
	public static String encryptValue(String value, String key) {
		String encryption = value;
	    if (value == null) {
	    }
	    else if (!TextUtils.isEmpty(key)) {
	        encryption = encryptValue(value.getBytes(), key.getBytes());
	    }
	    return encryption;
	}
    
    /**
     * Output is unwrapped Base64 of a random 16-byte IV followed by the CBC ciphertext, so a
     * decryptor must split off the first 16 bytes. A 5-byte value pads to 16 bytes, giving 32
     * bytes and 44 Base64 characters. Any failure, such as a key length AES rejects, is logged and
     * null is returned.
     */
    public static String encryptValue(byte[] valueRaw, byte[] encryptionKey) {
       
    	String encodedEncryptedContent = null;
    	if (valueRaw == null) 
    	{
    	}
        else 
        {
	        try {
		        Cipher encryptionCipher = Cipher.getInstance("AES/CBC/PKCS5Padding");
		        byte[] IV_bytes = new byte[16];
		        (new SecureRandom()).nextBytes(IV_bytes);
		        IvParameterSpec ivspec = new IvParameterSpec(IV_bytes);
		        Key secretKey = new SecretKeySpec(encryptionKey, "AES");
		
		        encryptionCipher.init(Cipher.ENCRYPT_MODE, secretKey, ivspec);
		        byte[] encryptedContent = encryptionCipher.doFinal(valueRaw);
		
		        byte[] IVAndEncryptedContent = new byte[IV_bytes.length + encryptedContent.length];
		
		        System.arraycopy(IV_bytes, 0, IVAndEncryptedContent, 0, IV_bytes.length);
		        System.arraycopy(encryptedContent, 0, IVAndEncryptedContent, IV_bytes.length, encryptedContent.length);
		 
		        encodedEncryptedContent = Base64.encodeToString(IVAndEncryptedContent, Base64.NO_WRAP);
	        } catch (Exception e) {
	    		Log.w("Error Encrypting value", e.getMessage(), e);
	    	}
        }
        return encodedEncryptedContent;
    }

	public static String getCarrier(Activity activity) {
		String carrier;
		TelephonyManager telephonyManager = (TelephonyManager) activity.getApplicationContext().getSystemService(Context.TELEPHONY_SERVICE);
		// Non-CDMA phones report the network operator name; CDMA phones or a missing telephony
		// service fall back to the device brand.
		if (telephonyManager != null && telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_CDMA) {
			carrier = telephonyManager.getNetworkOperatorName();
		}
		else {
			carrier = Build.BRAND;
		}
		return carrier;
	}


	/**
	 * Only top-level keys are lower-cased and nested objects keep theirs; keys differing only in
	 * case collapse into one, keeping the value seen last in iteration.
	 */
	public static JSONObject getJSONWithLowerCaseKeys(JSONObject response) throws JSONException {
		JSONObject lowerCaseResponse = new JSONObject();
		Iterator<?> keys = response.keys();
		while(keys.hasNext())
		{
		    String key = (String)keys.next();
		    lowerCaseResponse.put(key.toLowerCase(), response.get(key));
		}
		return lowerCaseResponse;
	}
}
