/*
 * Screen unit conversion; 10 dp at density 2.75 is 27.5, which the added 0.5 rounds to 28.
 */
package com.obrario.edumanager.utils;

import android.content.Context;

public class ConvertUtils {

	// dp 转换为像素，四舍五入
	public static int dip2px(Context context, float dp) {
		float density = context.getResources().getDisplayMetrics().density;
		return (int) (dp * density + 0.5f);
	}
}
