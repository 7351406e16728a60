/*
 * Wraps the PackageManager lookup of the running app; since an app can always find its own
 * package, NameNotFoundException is rethrown unchecked rather than declared.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

public class PackageUtils {

	/**
	 * The app's own package info; never null.
	 */
	public static PackageInfo getPackageInfo(Context context) {
		try {
			return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException(e);
		}
	}
}
