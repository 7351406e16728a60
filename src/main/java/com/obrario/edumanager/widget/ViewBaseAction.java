/*
 * Declares the show and hide menu actions a view can implement.
 */
package com.obrario.edumanager.widget;

/**
description:视图的基本动作
 */

public interface ViewBaseAction {
	public void showMenu();
	public void hideMenu();
}
