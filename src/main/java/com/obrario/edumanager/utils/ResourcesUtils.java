/*
 * Static helpers that fetch a string, an integer or a decoded Bitmap by resource id from the given
 * Context's resources.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public class ResourcesUtils {

	private static Resources getResources(Context context) {
		return context.getResources();
	}

	public static String getString(Context context, int resId) {
		return getResources(context).getString(resId);
	}

	public static int getInteger(Context context, int resId) {
		return getResources(context).getInteger(resId);
	}

	public static Bitmap getBitmap(Context context, int resId) {
		// BitmapFactory.decodeResource returns null when the resource cannot be decoded as an
		// image.
		return BitmapFactory.decodeResource(getResources(context), resId);
	}
}
