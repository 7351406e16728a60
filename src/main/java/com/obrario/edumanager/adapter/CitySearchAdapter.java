/*
 * Lists matching areas by name. Tapping one compares its code with the saved current area. A
 * different area is saved to preferences and FirstActivity is started so data reloads for it; in
 * either case the hosting activity is closed.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.activity.FirstActivity;
import com.obrario.edumanager.activity.LocationActivity;
import com.obrario.edumanager.bean.Area;
import com.obrario.edumanager.utils.PreferencesUtils;

import java.util.List;
import java.util.Map;

public class CitySearchAdapter extends BaseAdapter implements View.OnClickListener{

	private Context context;
	
	private List<Map> list;
	
	public CitySearchAdapter(Context context, List<Map> list) {
		this.context = context;
		this.list = list;
	}
	
	@Override
	public int getCount() {
		return list == null || list.isEmpty() ? 0 : list.size();
	}

	@Override
	public Object getItem(int position) {
		// Returns null for a null or empty list instead of indexing into it.
		return list == null || list.isEmpty() ? null : list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View view, ViewGroup parent) {
		if (view == null) {
			view = LayoutInflater.from(context).inflate(
					R.layout.city_check_search_item, null);
			
			Wrapper wrapper = new Wrapper();
			wrapper.area_card = (TextView) view.findViewById(R.id.area_card);
			wrapper.itemView = (ViewGroup) view.findViewById(R.id.item_view);
			view.setTag(wrapper);
		}
		
		Wrapper wrapper = (Wrapper) view.getTag();
		Map map = list.get(position);
		
		wrapper.area_card.setText((String)map.get("areaName"));
		// Listener and tag are set on every bind, so a recycled row carries the map it currently
		// displays.
		wrapper.itemView.setOnClickListener(this);
		wrapper.itemView.setTag(map);
		
		return view;
	}


	
	class Wrapper {
		public TextView area_card;
		public ViewGroup itemView;
	}

	@Override
	public void onClick(View v) {
		
		switch (v.getId()) {
	
		case R.id.item_view:
			
			// Greys the tapped row as feedback before the screen closes.
			v.setBackgroundColor(Color.rgb(222, 222, 222));
			
			Map map = (Map) v.getTag();
			
			Area area = new Area();
			area.setAreaCode((String)map.get("areaCode"));
			area.setAreaName((String)map.get("areaName"));
			
			// 判断是否需要刷新界面
			String curAreaCode = PreferencesUtils.getString(context, "curAreaCode");
			// Picking the area that is already saved only closes the screen; FirstActivity is not
			// started again.
			if (!curAreaCode.equals(area.getAreaCode())) {
				// 如果不相同，必须要记住，并且重新加载数据
				PreferencesUtils.setString(context, "curAreaCode", area.getAreaCode());
				// Code and name are written together, so the stored pair always describes the same
				// area.
				PreferencesUtils.setString(context, "curAreaName", area.getAreaName());
				
				// 跳转到首页重新开始加载数据，此活动退出
				Intent intent = new Intent(context, FirstActivity.class);
				context.startActivity(intent);
			}
			// The adapter's context must be a LocationActivity, or this cast throws
			// ClassCastException.
			LocationActivity activity = (LocationActivity) context;
			activity.finish();
			
			break;
			
		default:
			break;
		}
	}
}
