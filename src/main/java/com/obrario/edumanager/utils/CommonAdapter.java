/*
 * Generic list adapter that renders each item through a Wrapper built from one layout id and hands
 * it to the subclass's convert(). It also tracks a page counter for incremental loading. An empty
 * or null list is shown as a single placeholder row, so getCount, getItem and getView all branch
 * on isEmpty(). setList resets paging, addList appends and advances it, and getNextPage gives the
 * page to request next.
 */
package com.obrario.edumanager.utils;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.obrario.edumanager.R;

import java.util.List;

public abstract class CommonAdapter<T> extends BaseAdapter{

	protected List<T> list ;
	private Context context ;
	private int LayoutId;
	/**
	 * Number of pages loaded so far; reset to 1 by setList, and by addList when the current list
	 * is empty.
	 */
	private int curPage = 1;
	private boolean isShow = false;
	private int selectPosition = 0;
	
	public CommonAdapter(Context context,int LayoutId,List<T> list) {
		this.list = list ;
		this.context = context ;
		this.LayoutId = LayoutId ;
	}
	public CommonAdapter(List<T> list,Context context,int LayoutId) {
		this.list = list ;
		this.context = context ;
		this.LayoutId = LayoutId ;
	}
	
	public CommonAdapter(List<T> list,Context context,int LayoutId,boolean isShow) {
		this.list = list ;
		this.context = context ;
		this.LayoutId = LayoutId ;
		this.isShow = isShow;
	}
	public int getSelectPosition() {
		return selectPosition;
	}
	public void setSelectPosition(int selectPosition) {
		this.selectPosition = selectPosition;
	}
	/**
	 * 判断是否为空列表
	 * */
	@Override
	public boolean isEmpty() {
		return this.list == null || this.list.isEmpty() ;
	}
	/**
	 * 获取数量，空列表时返回1以显示空视图
	 * */
	@Override
	public int getCount() {
		// Reports one row when empty so the ListView still calls getView and shows the
		// placeholder; getItem returns null for that row.
		return isEmpty() ? 1 : this.list.size() ;
	}
	/**
	 * 获取指定的对象
	 * */
	@Override
	public T getItem(int i) {
		return isEmpty() ? null : this.list.get(i) ;
	}
	@Override
	public long getItemId(int i) {
		return i;
	}
	/**
	 * 当没有数据的时候显示生成空的listview
	 * */
	@Override
	public View getView(int i, View v, ViewGroup vg) {
		View view = null;
		if (isEmpty()) {
			// With isShow set the placeholder is a blank View; otherwise the listview_empty layout
			// is inflated.
			if(isShow){
				view = new View(this.context);
			}else{
				view = LayoutInflater.from(this.context).inflate(R.layout.listview_empty, null) ;
			}
		} else {
			Wrapper<T> wrapper = Wrapper.get(this.context, v,this.LayoutId);
			// If no Wrapper comes back for the recycled view, it asks again with no view to reuse
			// so a fresh one is built.
			if(wrapper==null){
				wrapper = Wrapper.get(this.context, null,this.LayoutId);
			}
			wrapper.setData(getItem(i));
			wrapper.setPosition(i);
			this.convert(wrapper, wrapper.getData(), i,selectPosition) ;
			view = wrapper.getView() ;
		}
		return view;
	}
	public final void setList(List<T> data, boolean change) {
		this.list = data;
		this.curPage = 1;
		if (change) {
			this.notifyDataSetChanged();
		}
	}
	public final void addList(List<T> data,boolean change) {
		if(data==null||data.isEmpty()){
			return;
		}else if (isEmpty()) {
			this.list = data;
			this.curPage = 1;
		} else {
			this.list.addAll(data);
			// Example: setList(page one) then addList(page two) leaves curPage at 2 and
			// getNextPage() at 3.
			this.curPage++;
		}
		if (change) {
			this.notifyDataSetChanged();
		}
	}
	
	public final int getCurPage() {
		return curPage;
	}
	public final int getNextPage() {
		return isEmpty()? 1: this.curPage+1;
	}
	public abstract void convert(Wrapper<T> wrapper,T item,int position,int selectPosition);
	public List<T> getList() {
		return list;
	}
}
