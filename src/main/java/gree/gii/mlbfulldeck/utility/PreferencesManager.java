/*
 * Static helpers over one private SharedPreferences file. Each setter opens an editor, writes a
 * single string, boolean or long, and commits it at once.
 */
package gree.gii.mlbfulldeck.utility;

import android.content.Context;
import android.content.SharedPreferences;

import gree.gii.mlbfulldeck.Constants;

/**
 * Reads and writes the app's shared preferences, all kept in Constants.Preferences.PREFS_NAME.
 */
public final class PreferencesManager
{
	private PreferencesManager(){}

	public static SharedPreferences getSharedPreferences(Context context)
	{
		// MODE_PRIVATE limits the file to this app.
		return context.getSharedPreferences(Constants.Preferences.PREFS_NAME, Context.MODE_PRIVATE);
	}

	public static void setPreference(String key, String value, Context context)
	{
		// commit blocks until the value is written to disk, and its success flag is ignored.
		getSharedPreferences(context).edit().putString(key, value).commit();
	}

	public static void setPreference(String key, boolean value, Context context)
	{
		getSharedPreferences(context).edit().putBoolean(key, value).commit();
	}

	public static void setPreference(String key, long value, Context context)
	{
		// Reading this key later as a type other than long throws on that read.
		getSharedPreferences(context).edit().putLong(key, value).commit();
	}
}
