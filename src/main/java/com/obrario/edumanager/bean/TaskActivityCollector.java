package com.obrario.edumanager.bean;

import android.app.Activity;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;

/**
 * Activities of the publish flow, closed by finishAll once a task is published. Held weakly,
 * since nothing removes them.
 */
public class TaskActivityCollector {
	private static List<WeakReference<Activity>> activities = new ArrayList<WeakReference<Activity>>();

	public static void addActivity(Activity activity) {
		activities.add(new WeakReference<Activity>(activity));
	}

	public static void finishAll() {
		for (WeakReference<Activity> ref : activities) {
			Activity activity = ref.get();
			if (activity != null && !activity.isFinishing()) {
				activity.finish();
			}
		}
		activities.clear();
	}
}
