/*
 * Holds a list of expert maps with a page counter for paging. addData appends a loaded page,
 * advances the counter and refreshes the list. When there is no data, the list shows one
 * placeholder row.
 */
package com.obrario.edumanager.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.ImageUtils;
import com.obrario.edumanager.widget.CircularImage;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class ExpertListAdapter extends BaseAdapter implements ImageUtils.ImageLoadHandler<CircularImage> {
	
	private List<Map> list;
	private Context context;
	
	//当前展示的页号
	private int curPage;

	public ExpertListAdapter(List list,Context context){
		this.list = list;
		this.context = context;
		//数据默认都是第一页
		curPage = 1;
	}
	
	/**
	 * 获取当前展示的页号
	 * @return 返回页号
	 */
	public int getCurPage() {
		return curPage;
	}

	/**
	 * 添加数据
	 * @param newList 要添加的数据
	 */
	public void addData(List newList) {
		// A null or empty page is ignored, so the page number advances only when data actually
		// arrives. For example, starting at 1, two non-empty calls leave it at 3.
		if (newList == null || newList.isEmpty()) {
			return;
		}

		if ( list == null) {
			// Creates a backing list when none was given, so the first page can be appended.
			list = new ArrayList<Map>();
		}
		
		list.addAll(newList);
		curPage++;
		
		notifyDataSetChanged();
	}

	@Override
	public boolean isEmpty() {
		return list == null || list.size() == 0;
	}
	
	/* 
	 * (non-Javadoc)
	 * @see android.widget.Adapter#getCount()
	 */
	@Override
	public int getCount() {
		// One row is reported when there is no data, so the empty placeholder appears.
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
			// The placeholder is inflated afresh on each call rather than reusing the view passed
			// in.
			return LayoutInflater.from(context).inflate(R.layout.listview_empty, null);
		}
		return view;
	}
	
	class ViewHolder{
		private CircularImage imageView;
		private TextView title ;
		private TextView description;
	}

	@Override
	public void imageLoaded(CircularImage target, Bitmap bitmap) {
		// Sets the bitmap directly on the target view, with no check of which request it belongs
		// to.
		target.setImageBitmap(bitmap);
	}

	@Override
	public void imageLoadError(CircularImage target) {
		target.setImageResource(R.drawable.icon_img_loading_small);
	}
}
