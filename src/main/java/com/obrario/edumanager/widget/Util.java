/*
 * Converts density-independent pixels to whole pixels using the given resources' display metrics,
 * truncating any fractional result.
 */
package com.obrario.edumanager.widget;

import android.content.res.Resources;
import android.util.TypedValue;

/**
 * description: 通用工具类
 */
public class Util {
    /**
     * dp=> pixel
     */
    public static int dpToPx(Resources res, int dp) {
        return (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, dp, res.getDisplayMetrics());
    }
}
