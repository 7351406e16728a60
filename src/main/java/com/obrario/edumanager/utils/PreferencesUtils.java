/*
 * Every call fetches the private preferences file named edumanager by name; the platform hands
 * back a cached instance, so repeated lookups are cheap.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Static access to the app's one preferences file.
 */
public class PreferencesUtils {

	private static final String PREFERENCE_NAME = "edumanager";

	private static SharedPreferences getPreferences(Context context) {
		return context.getSharedPreferences(PREFERENCE_NAME, Context.MODE_PRIVATE);
	}

	/**
	 * A missing key gives an empty string.
	 */
	public static String getString(Context context, String key) {
		return getString(context, key, "");
	}

	public static String getString(Context context, String key, String defaultValue) {
		return getPreferences(context).getString(key, defaultValue);
	}

	public static void setString(Context context, String key, String value) {
		// commit writes to disk before returning, so the value is saved when the call ends.
		getPreferences(context).edit().putString(key, value).commit();
	}

	/**
	 * Longs have no one-argument form, so callers always pass a default.
	 */
	public static long getLong(Context context, String key, long defaultValue) {
		return getPreferences(context).getLong(key, defaultValue);
	}

	public static void setLong(Context context, String key, long value) {
		getPreferences(context).edit().putLong(key, value).commit();
	}
}
