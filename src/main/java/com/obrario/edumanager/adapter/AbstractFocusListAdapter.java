package com.obrario.edumanager.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import java.util.List;

/**
 * <pre>class: com.obrario.edumanager.adapter.AbstractFocusListAdapter.java</pre>
 * <p>Description:
 * 一个抽象类，Adapter，为一些统一展示包含Focus列表的Adapter实现
 * 不包含Focus或Carousel的Adapter请不要继承此类
 * View type count 为固定1
 * 有焦点数据时Count 为otherList的数量+1，否则为otherList的数量
 * </p>
 *
 */
public abstract class AbstractFocusListAdapter<T> extends BaseAdapter {

	//Context上下文对象
	private Context context;
	
	//第一个试图，显示控制
	private List<T> focusList;
	
	//展示的其他列表数据
	private List<T> otherList;
	
	//当前页号，默认为1，重置列表时恢复为1
	//该值只是一个标志位，每次请求必须开发者自己传递
	private int curPage = 1;
	
	//缓存一个轮播的View，因为轮播刚创建后将会有停顿，故缓存以后，不必再创建了
	private View cacheFocusView;

	
	/**
	 * 构造器
	 * @param context 上下文对象
	 * @param focusList 用于展示第一个View，FocusView所需要用到的数据，可以为null
	 * @param otherList 普通列表将要展示的View所需要用到的数据，可以为null
	 */
	public AbstractFocusListAdapter(Context context, List<T> focusList, List<T> otherList) {
		// Both lists may be null. They are kept by reference, so addOtherList later appends into
		// the caller's own list object.
		this.context = context;
		this.focusList = focusList;
		this.otherList = otherList;
	}
	
	//焦点是否有数据
	protected final boolean hasFocusList() {
		// A non-null but empty focus list counts as no focus, so position 0 is then an ordinary
		// row.
		return (focusList != null && !focusList.isEmpty()); 
	}
	
	/**
	 * 重新设置该AbstractFocusListAdapter对象的数据
	 * @param focusList
	 * @param otherList
	 * @param isNotify 是否需要刷新View
	 */
	public final void reset(List<T> focusList, List<T> otherList, boolean isNotify) {
		// Both references are replaced and curPage goes back to 1, so getNextPage starts paging
		// from 1 again.
		this.focusList = focusList;
		this.otherList = otherList;
		
		//重置curPage的数据为1
		curPage = 1;
		//刷新View，有可能不需要，例如在未设置Adapter时定义
		if (isNotify) {
			notifyDataSetChanged();
		}
	}

	/**
	 * 向普通数据列表追加数据，普通列表为空时直接使用新的List
	 * @param newOtherList 新的普通数据列表
	 * @param isNotify 是否需要刷新View
	 */
	public final void addOtherList(List<T> newOtherList, boolean isNotify) {
		// Null or empty input changes nothing: no page step and no notify.
		if (newOtherList != null && !newOtherList.isEmpty()) {
			if (otherList == null || otherList.isEmpty()) {
				// An empty or null current list is swapped for the incoming list object itself,
				// and that counts as page 1.
				otherList = newOtherList;
				curPage = 1;
				
			} else {
				// Appends in place, so any other holder of this list sees the new rows. Each
				// non-empty append adds one page: first load 1, after two appends 3.
				otherList.addAll(newOtherList);
				//自增加1
				curPage += 1;
				
			}
			if (isNotify) {
				notifyDataSetChanged();
			}
		}
	}
	
	/**
	 * 获取当前页号的数据，能获取到值，则表示当前页已经有数据可用了
	 * @return 返回curPage的页号
	 */
	public final int getCurPage() {
		return curPage;
	}
	
	/**
	 * 获取下一页的页号，用于请求数据，可以直接作为请求参数传递
	 * @return 返回nextPage的页号
	 */
	public final int getNextPage() {
		//如果otherList有数据，那么下一页是curPage+1, 否则为1
		return ((otherList != null && !otherList.isEmpty()) ? (curPage+1) : 1);
	}

	
	/* Adapter实现的方法 */
	
	/**
	 * 应将Focus视图设置在第一个位置上
	 * 有焦点数据时数量为otherList.size() + 1，否则为otherList.size()
	 */
	@Override
	public final int getCount() {
		//如果焦点列表有数据，则第一个必为焦点视图
		if (hasFocusList()) {
			// For example, focus data with 10 other rows gives 11 rows, and focus data with a null
			// other list gives 1.
			return ((otherList == null) ? 1 : (otherList.size()+1));
		}
		
		//焦点列表没数据，直接返回普通列表的数据
		return (otherList == null) ? 0 : otherList.size();
	}

	/**
	 * 获取某位置的数据，如果为第一个数据，则获取的数据应该是新闻焦点的数据，否则新闻列表的数据
	 */
	@Override
	public final T getItem(int position) {
		
		//如果有焦点列表的数据，则第一个位置数据为焦点列表的数据
		if (hasFocusList() && position == 0) {
			return (T) focusList;
		}
		
		//如果有焦点列表的数据返回其他数据，则position需要-1，因为第一个位置必是focusList的数据
		return (hasFocusList()) ? otherList.get(position-1) : otherList.get(position);
	}

	/**
	 * 获取对应的Position的id值
	 * 如果为FocusView则id为0
	 * 有Focus时其他位置的id为position-2，否则为position-1
	 */
	@Override
	public final long getItemId(int position) {
		
		//如果为第一项，有焦点列表的数据，其ID为0
		if (hasFocusList() && position == 0) {
			return 0;
		}
		
		return (hasFocusList() ? (position-2) : (position-1));
	}

	/**
	 * 获取对应位置的View，如果为0，则必为FocusView，由getFocusViewFromResource进行处理
	 * 其他的View 由子类实现，通过getOthersView进行处理
	 */
	@Override
	public final View getView(int position, View convertView, ViewGroup parent) {
		
		// The focus row never takes convertView. One inflated instance is kept and rebound on
		// every call, so setFocusView runs repeatedly on the same view.
		if (position == 0 && hasFocusList()) {
			//焦点列表被插入到第一个位置上
			if (cacheFocusView == null) {
				//cache 为null 需要重新创建实例对象
				cacheFocusView = LayoutInflater.from(context).inflate(getFocusViewFromResource(), null);
			}

			//重新设置焦点列表，焦点视图的数据
			setFocusView(position, cacheFocusView);
			return cacheFocusView;
		}
		
		//其他位置交给子类的getOthersView处理
		//convertView为缓存的焦点View时不能复用，此时传递null
		if (hasFocusList() && convertView != null && cacheFocusView != null) {
			// A recycled view that is the cached focus view is not handed to getOthersView,
			// because its layout differs from ordinary rows.
			return getOthersView(position, (convertView == cacheFocusView) ? null : convertView);
		}
		
		return getOthersView(position, (hasFocusList() || convertView == null || cacheFocusView == null || convertView != cacheFocusView) ? convertView : null);
	}
	
	/* Getter、Setter方法 */
	
	
	/**
	 * 获取focusList的数据
	 * @return 返回焦点列表的数据
	 */
	public List<T> getFocusList() {
		return focusList;
	}

	/**
	 * 设置焦点列表的数据
	 * @param focusList 要设置的新焦点列表数据
	 */
	public final void setFocusList(List<T> focusList) {
		this.focusList = focusList;
	}

	/**
	 * 获取普通列表的数据
	 * @return 返回普通列表的数据
	 */
	public List<T> getOtherList() {
		return otherList;
	}

	/**
	 * 设置普通列表的数据
	 * @param otherList 要设置的新普通列表数据
	 */
	public final void setOtherList(List<T> otherList) {
		this.otherList = otherList;
	}
	
	/* 需要子类实现的抽象方法 */
	
	
	/**
	 * 获取FocusView View对象所对应的Layout Id
	 * 该函数为Focus展示的View所对应的Layout Id
	 * @return 返回View对应Layout的Id
	 */
	public abstract int getFocusViewFromResource();
	
	
	/**
	 * 用于设置Focus焦点的View
	 * @param position FocusList所在的Position
	 * @param focusView FocusList所放置View的对象
	 */
	public abstract void setFocusView(int position, View focusView);
	
	
	/**
	 * 获取焦点视图以外的其他位置的View，供子类实现
	 * @param position
	 * @param convertView 滚动时，将要复用的View，不可用的情况下值为null
	 * @return 返回创建成功的View，不能为null
	 * 
	 */
	public abstract View getOthersView(int position, View convertView);

}
