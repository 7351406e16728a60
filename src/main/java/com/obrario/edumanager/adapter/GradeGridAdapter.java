/*
 * Shows grade names in a grid and marks one cell as selected by its index, with the first cell
 * selected by default. A null or empty list shows one placeholder cell instead.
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

public class GradeGridAdapter extends BaseAdapter {
	private List<Map> list;
	private Context context;
	//展示的位置 默认为0
	private int position = 0;

	//构造器
	public GradeGridAdapter(List<Map> list,Context context){
		this.list = list;
		this.context = context;
	}

	/*获取展示的位置*/
	public int getPosition(){
		return this.position;
	}

	/*设置展示的位置*/
	public void setPosition(int position){
		// Only stores the index; the highlight moves when the grid next redraws, for example after
		// notifyDataSetChanged.
		this.position = position;
	}

	/* 
	 * (non-Javadoc)
	 * @see android.widget.Adapter#isEmpty()
	 */
	@Override
	public boolean isEmpty() {
		// Shared by getCount, getItem and getView to switch between the placeholder and the real
		// cells.
		return list == null || list.size() == 0;
	}

	@Override
	public int getCount() {
		//如果是空的，则显示空的界面
		return isEmpty() ? 1 : list.size();
	}
	@Override
	public Object getItem(int i) {
		//如果为空，返回null
		return isEmpty() ? null : list.get(i);
	}
	@Override
	public long getItemId(int i) {
		return i;
	}

	@Override
	public View getView(int i, View view, ViewGroup viewGroup) {
		//为空则显示空的view，否则进行处理
		if (isEmpty()) {
			// The placeholder is inflated afresh on each call and never goes through the holder.
			return LayoutInflater.from(context).inflate(R.layout.listview_empty, null);
		}

		if (view == null) {
			ViewHolder holder = new ViewHolder();
			view = LayoutInflater.from(context).inflate(R.layout.filter_data_item, null);
			holder.textView = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		}
		ViewHolder holder  = (ViewHolder) view.getTag();
		Map map = list.get(i);
		holder.textView.setText((String) map.get("name"));
		// Both branches set the background and the text color, because a recycled cell may still
		// show the other state.
		if(position == i){
			holder.textView.setBackgroundResource(R.drawable.button_click);
			holder.textView.setTextColor(context.getResources().getColor(R.color.white));
		}else{
			holder.textView.setBackgroundResource(R.drawable.button_normal);
			holder.textView.setTextColor(context.getResources().getColor(R.color.black));
		}
		return view;
	}

	//主要用来展示数据
	class ViewHolder{
		private TextView textView;
	}

}
