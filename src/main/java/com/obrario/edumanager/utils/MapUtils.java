/*
 * Reads typed values out of a raw Map and returns 0, or "" for strings, when the key is missing or
 * maps to null. Each numeric getter returns the value directly when it is already the matching
 * boxed type. Otherwise it parses the value's toString() with commons-lang NumberUtils, which
 * yields 0 when parsing fails.
 */
package com.obrario.edumanager.utils;

import java.util.Map;

import org.apache.commons.lang.math.NumberUtils;

public class MapUtils {

	public static double getDouble(Map map, String key) {
		Object val = map.get(key);
		if (val == null) {
			return 0;
		} else if (val instanceof Double) {
			return ((Double)val).doubleValue();
		}

		return NumberUtils.toDouble(val.toString());
	}

	public static float getFloat(Map map, String key) {
		Object val = map.get(key);
		if (val == null) {
			return 0;
		} else if (val instanceof Float) {
			return ((Float)val).floatValue();
		}

		return NumberUtils.toFloat(val.toString());
	}

	public static int getInt(Map map, String key) {
		Object val = map.get(key);
		if (val == null) {
			return 0;
		} else if (val instanceof Integer) {
			// Only an Integer takes this path. A Long 5 becomes "5" and parses to 5, but a Double
			// 3.0 becomes "3.0", which NumberUtils.toInt cannot parse, so the result is 0.
			return ((Integer)val).intValue();
		}

		return NumberUtils.toInt(val.toString());
	}

	public static long getLong(Map map, String key) {
		Object val = map.get(key);
		if (val == null) {
			return 0;
		} else if (val instanceof Long) {
			return ((Long)val).longValue();
		}

		return NumberUtils.toLong(val.toString());
	}

	public static short getShort(Map map, String key) {
		Object val = map.get(key);
		if (val == null) {
			return 0;
		} else if (val instanceof Short) {
			return ((Short)val).shortValue();
		}

		return NumberUtils.toShort(val.toString());
	}

	public static String getString(Map map, String key) {
		Object val = map.get(key);
		if(val==null){
			return "";
		} else {
			return val.toString();
		}
	}

	@SuppressWarnings("unchecked")
	public static <T> T get(Map map, String key) {
		// The cast is unchecked, so T is whatever the caller assigns to. A stored value of another
		// type fails with ClassCastException at the caller's assignment, not here.
		return (T)map.get(key);
	}
}
