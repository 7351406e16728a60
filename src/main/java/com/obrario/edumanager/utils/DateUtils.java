/*
 * Formats millisecond timestamps with a caller-supplied SimpleDateFormat pattern, and builds a
 * Chinese refresh-time label describing how long ago a refresh happened.
 */
package com.obrario.edumanager.utils;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtils {
    // 时间戳按指定格式转换为字符串
    public static String dateFormat(long l, String subFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(subFormat);
        Date date = new Date(l);
        return sdf.format(date);
    }
    
    // 时间戳按指定格式转换为字符串
    public static String dateFormat(String l, String subFormat) {
        SimpleDateFormat sdf = new SimpleDateFormat(subFormat);
        // The string must hold a decimal millisecond count; otherwise Long.parseLong throws
        // NumberFormatException.
        Date date = new Date(Long.parseLong(l));
        return sdf.format(date);
    }
    
    /**
     * 计算刷新时间
     */
    public static String calFreshTime(long time) {
        String str;

        if (time <= 0) {
            str = "尚未刷新";
        } else {
            long ts = new Date().getTime();
            // Elapsed whole seconds. For example, 90 seconds gives 1 minute ago and 7200 seconds
            // gives 2 hours ago, both by integer division, while a day or more shows the calendar
            // date.
            long dt = (ts - time) / 1000; // 秒数
            if (dt < 60) {
                str = "刷新时间:刚刚";
            } else if (dt < 60 * 60) {
                str = String.format("刷新时间:%s分钟前", dt / 60);
            } else if (dt < 24 * 60 * 60) {
            	str = String.format("刷新时间:%s小时前", dt / 3600);
            } else {
            	SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd");
            	String date = sdf.format(new Date(time));
                str = String.format("刷新时间:%s", date);
            }
        }

        return str;
    }
}
