/*
 * Lists classes as "gradename classname" rows and highlights the one row whose index equals
 * position. The caller sets that index through setPosition, and the initial -1 highlights nothing.
 * A null or empty list is shown as a single row using the empty-state layout.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrario.edumanager.R;

import java.util.List;
import java.util.Map;

public class MyClassListAdapter extends BaseAdapter {
	private Context context;
	private List<Map> list;
	/**
	 * Index of the highlighted row. setPosition does not refresh the list, so the caller must call
	 * notifyDataSetChanged for the highlight to move.
	 */
	private int position;

	public MyClassListAdapter( List<Map> list, Context context) {
		this.list = list;
		this.context = context;
		position = -1;

	}

	public boolean isEmpty() {
		return (list == null || list.size() == 0);
	}

	public void setPosition(int position) {
		this.position = position;
	}

	public int getPosition() {
		return position;
	}

	@Override
	public int getCount() {
		// Reports one row when there is no data so that the empty-state layout is still drawn.
		return isEmpty() ? 1 : list.size();
	}

	@Override
	public Object getItem(int i) {
		return isEmpty() ? null : list.get(i);
	}

	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		if (isEmpty()) {
			view = LayoutInflater.from(context).inflate(R.layout.listview_empty, null);
		} else {
			ViewHolder holder;
			if (view == null) {
				view = LayoutInflater.from(context).inflate(
						R.layout.filter_data_item, null);

				holder = new ViewHolder();
				holder.textView = (TextView) view.findViewById(R.id.title);
				view.setTag(holder);
			}

			 Map map = list.get(i);
			 holder = (ViewHolder) view.getTag();
			// Both branches set the text colour and the background because a recycled row keeps
			// the previous row's styling.
			if (position == i) {
				holder.textView
						.setTextColor(context.getResources().getColor(R.color.white));
				holder.textView.setBackgroundResource(R.drawable.button_click) ;
			} else {
				holder.textView.setTextColor(context.getResources().getColor(
						R.color.black));
				holder.textView.setBackgroundResource(R.drawable.button_normal);
			}
			
			holder.textView.setText(map.get("gradename")+" "+
					map.get("classname"));


		}
		return view;
	}

	class ViewHolder {
		TextView textView;

	}

}
