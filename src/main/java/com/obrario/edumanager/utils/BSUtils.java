/*
 * Stores and reads the current area and exposes the global user id. setCurArea both persists the
 * Area as JSON under the preference key curArea and sets EducationApplication.area, while
 * getCurArea reads only the preference.
 */
package com.obrario.edumanager.utils;

import android.content.Context;

import com.obrario.edumanager.activity.EducationApplication;
import com.obrario.edumanager.bean.Area;

import org.apache.commons.lang.StringUtils;

public class BSUtils {
	
	/**
	 * 设置当前区域信息
	 * @param context
	 * @param area
	 */
	public static void setCurArea(Context context, Area area) {
		PreferencesUtils.setString(context, "curArea",JsonUtils.toJson(area));
		EducationApplication.area = area;
	}

	/**
	 * 获取当前区域信息
	 * @param context
	 */
	public static Area getCurArea(Context context) {
		String json = PreferencesUtils.getString(context, "curArea");
		return StringUtils.isBlank(json) ? null : JsonUtils.jsonToObject(json,
				Area.class);
	}
	
	/**
	 * 取得全局用户编号
	 */
	public static String getUserId() {
		// Returns an empty string when no user info is held.
		return (EducationApplication.userInfo == null) ? "" : Utils.getString(EducationApplication.userInfo.getUserid());
	}
}
