package com.obrario.edumanager.utils;

import android.content.Context;
import android.widget.Toast;

import java.util.HashMap;
import java.util.Map;

public class To {

	public static void showShort(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_SHORT).show();
	}

	public static void showShort(Context context, int resId) {
		Toast.makeText(context, resId, Toast.LENGTH_SHORT).show();
	}

	public static void showLong(Context context, String text) {
		Toast.makeText(context, text, Toast.LENGTH_LONG).show();
	}

	/**
	 * Parses a JSON object into a mutable HashMap; bad or blank input gives an empty map.
	 */
	public static Map<String, Object> parseJSON2Map(String json) {
		Map<String, Object> map = JsonUtils.jsonToObject(json, HashMap.class);
		return map == null ? new HashMap<String, Object>() : map;
	}
}
