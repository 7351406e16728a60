/*
 * Fixed pixel width and height pairs for the image kinds shown in the app: 100x100 squares for
 * logos, portraits and resources, and 480x320 for larger pictures.
 */
package com.obrario.edumanager.utils;

public class ImageSize
{
	/*
	 * 机构图片
	 */
	public static final int schoolWidth = 100;
	public static final int schoolHeight = 100;
	
	/*
	 * 专家头像
	 */
	public static final int expertWidth = 100;
	public static final int expertHeight = 100;
	
	/*
	 * 资源
	 */
	public static final int bookWidth = 100;
	public static final int bookHeight = 100;
	
	/*
	 * 活动图片
	 */
	public static final int activityWidth = 480;
	/**
	 * 480x320 keeps a 3:2 ratio, as do both focus-image pairs.
	 */
	public static final int activityHeight = 320;
	
	/*
	 * 新闻
	 */
	public static final int newsFocusWidth = 480;
	public static final int newsFocusHeight = 320;
	
	/*
	 * 资源焦点图
	 */
	public static final int bookFocusWidth = 480;
	public static final int bookFocusHeight = 320;
	
}
