/*
 * Every helper fetches the default SharedPreferences for the given context on each call, then
 * reads or writes a single typed value.
 */
package com.lenovo.menu_assistant.base.lv_util;

import android.content.Context;
import android.preference.PreferenceManager;

/**
 * Static reads and writes of the app's default shared preferences.
 */
public class SharedPreferencesUtils {

	public static long getLong(Context context, String key, long defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getLong(key, defValue);
	}

	public static void saveLong(Context context, String key, long value) {
		// commit writes synchronously on the calling thread, and its success result is discarded.
		PreferenceManager.getDefaultSharedPreferences(context).edit().putLong(key, value).commit();
	}

	public static boolean getBoolean(Context context, String key, boolean defValue) {
		return PreferenceManager.getDefaultSharedPreferences(context).getBoolean(key, defValue);
	}
}
