/*
 * Lists subjects by name and highlights the one row whose index matches the selected position. A
 * null or empty list is shown as a single placeholder row instead.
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

public class ClassListAdapter extends BaseAdapter {

	private List<Map> list;
	private Context context;
	private int position;
	@Override
	public boolean isEmpty() {
		return list == null || list.size() == 0;
	}
	
	public ClassListAdapter(List<Map> list,Context context){
		this.list = list;
		this.context = context;
		// -1 matches no index, so no row is highlighted until setPosition is called.
		position  = -1;
	}
	public void setPosition(int position){
		this.position = position;
	}
	public int getPosition(){
		return position;
	}
	/* 
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// Reports 1 when there is no data, so the list still draws one row: the empty placeholder.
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
		if(isEmpty()){
			// The placeholder is inflated afresh on each call and never goes through the holder.
			return LayoutInflater.from(context).inflate(R.layout.listview_empty, null);
		}
		if(view == null){
			view = LayoutInflater.from(context).inflate(R.layout.filter_data_item, null);
			ViewHolder holder = new ViewHolder();
			holder.textView = (TextView) view.findViewById(R.id.title);
			view.setTag(holder);
		}
		
		Map map = list.get(i);
		ViewHolder holder = (ViewHolder) view.getTag();
		// Both branches set the text color and the background, because a recycled view may still
		// carry the other style.
		if(position == i){
			holder.textView.setTextColor(context.getResources().getColor(R.color.white));
			holder.textView.setBackgroundResource(R.drawable.button_click);
		}else{
			holder.textView.setTextColor(context.getResources().getColor(R.color.black));
			holder.textView.setBackgroundResource(R.drawable.button_normal);
		}
		holder.textView.setText((String) map.get("subjectname"));
		return view;
	}
	
	class ViewHolder{
		TextView textView ;
	}
}
