package com.obrario.edumanager.utils;

import android.content.Context;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * View holder of one CommonAdapter row: the inflated layout, its child views by id, and the
 * item and position bound to it. The row's root view carries the wrapper as its tag.
 */
public class Wrapper<T> {
	private final SparseArray<View> views = new SparseArray<View>();
	private final int layoutId;
	private final View view;
	private T data;
	private int position;

	private Wrapper(Context context, int layoutId) {
		this.layoutId = layoutId;
		this.view = LayoutInflater.from(context).inflate(layoutId, null);
		this.view.setTag(this);
	}

	/**
	 * Inflates a new row when convertView is null. Otherwise returns the wrapper of convertView,
	 * or null when convertView is not a row of this layout.
	 */
	public static <T> Wrapper<T> get(Context context, View convertView, int layoutId) {
		if (convertView == null) {
			return new Wrapper<T>(context, layoutId);
		}
		Object tag = convertView.getTag();
		if (tag instanceof Wrapper && ((Wrapper) tag).layoutId == layoutId) {
			return (Wrapper<T>) tag;
		}
		return null;
	}

	public View getView() {
		return view;
	}

	public <V extends View> V getView(int viewId) {
		View child = views.get(viewId);
		if (child == null) {
			child = view.findViewById(viewId);
			views.put(viewId, child);
		}
		return (V) child;
	}

	public void setText(int viewId, String text) {
		TextView textView = getView(viewId);
		textView.setText(text);
	}

	public void setImageResource(int viewId, int resId) {
		ImageView imageView = getView(viewId);
		imageView.setImageResource(resId);
	}

	public void setViewVisible(int viewId) {
		getView(viewId).setVisibility(View.VISIBLE);
	}

	public void setViewGone(int viewId) {
		getView(viewId).setVisibility(View.GONE);
	}

	public T getData() {
		return data;
	}

	public void setData(T data) {
		this.data = data;
	}

	public int getPosition() {
		return position;
	}

	public void setPosition(int position) {
		this.position = position;
	}
}
