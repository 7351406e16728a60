/*
 * Shows the adapter's views in a ViewPager that loops without end, with a row of dot views marking
 * the current item. With two or more items the pager gets 65535 positions and starts far from 0.
 * Every position is reduced modulo the real count, for the page shown, the dot and the click index
 * alike. Pages the pager removes go into a queue and are offered back to the adapter as
 * convertView. Children with ids CarouselLayoutContent and CarouselLayoutPage must be inflated
 * before setAdapter runs.
 */
package com.obrario.edumanager.widget;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;

import com.obrario.edumanager.R;
import com.obrario.edumanager.utils.ConvertUtils;

import java.util.LinkedList;
import java.util.Queue;

public class CarouselLayout extends FrameLayout implements ViewPager.OnPageChangeListener, View.OnClickListener {

	private boolean isTransparent;
	private Context context;
	private int curPage = 0;
	private Queue<View> cacheQueue = new LinkedList<View>();
	private ViewPager viewPager;
	private ViewGroup pageGroup;
	private ContentPageAdapter pageGroupAdapter;
	private int pageItemWidth;
	private Adapter adapter;
	private Delegate delegate;

	private float lastX;
	private float lastY;
	private boolean moveDisallow;

	public CarouselLayout(Context context) {
		super(context);
		this.context = context;
		isTransparent = false;
	}

	public CarouselLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
		this.context = context;
	}

	public CarouselLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		this.context = context;
	}

	@Override
	protected void onFinishInflate() {
		super.onFinishInflate();
		viewPager = (ViewPager) findViewById(R.id.CarouselLayoutContent);
		pageGroup = (ViewGroup) findViewById(R.id.CarouselLayoutPage);
		viewPager.setOnPageChangeListener(this);
		// One size serves as each dot's width, its height and its left margin.
		pageItemWidth = ConvertUtils.dip2px(context, 5.0F);
	}

	public void setAdapter(Adapter adapter) {
		this.adapter = adapter;
		initData();
	}

	public void setDelegate(Delegate delegate) {
		this.delegate = delegate;
	}

	private void initData() {
		// Clearing the old pager adapter and dots first lets setAdapter be called again, and an
		// empty or null adapter leaves the carousel blank.
		viewPager.setAdapter(null);
		pageGroup.removeAllViewsInLayout();
		if (adapter == null || adapter.isEmpty()) {
			return;
		}

		for (int i = 0; i < adapter.getCount(); i++) {
			View view = new View(context);
			LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(pageItemWidth, pageItemWidth);
			layoutParams.setMargins(pageItemWidth, 0, 0, 0);
			view.setLayoutParams(layoutParams);
			view.setBackgroundResource(R.drawable.carousel_layout_page);

			// curPage is only ever 0 here, so the first dot starts selected.
			if (curPage == i) {
				view.setSelected(true);
			}

			pageGroup.addView(view);
		}

		pageGroupAdapter = new ContentPageAdapter();
		viewPager.setAdapter(pageGroupAdapter);
		if (adapter.getCount() > 1) {
			// Starting at count*500 leaves room to swipe back, and that start has remainder 0, so
			// item 0 shows first: 3 items start at 1500, and 1500 % 3 = 0.
			viewPager.setCurrentItem(adapter.getCount() * 500);
		}
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

	}

	@Override
	public void onPageSelected(int position) {
		for (int i = 0; i < pageGroup.getChildCount(); i++) {
			View view = pageGroup.getChildAt(i);

			// With 3 items, page 1501 selects dot 1.
			if (position % pageGroupAdapter.getRealCount() == i) {
				view.setSelected(true);
			} else {
				view.setSelected(false);
			}
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
	}

	@Override
	public void onClick(View view) {
		if (delegate != null) {
			// Reports the real index of the page on screen, not the pager position.
			int position = viewPager.getCurrentItem() % pageGroupAdapter.getRealCount();
			delegate.carouseLayoutOnItemClick(adapter, position);
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		// With one item or none the pager has nowhere to go, so touches pass straight through.
		if (adapter == null || adapter.getCount() <= 1) {
			return super.dispatchTouchEvent(ev);
		}
		moveDisallow = false;
		switch (ev.getAction()) {
		case MotionEvent.ACTION_DOWN:
			// Claims the gesture from scrolling parents at touch-down, then on each move compares
			// distances from that point. A mostly horizontal drag keeps the claim, and a mostly
			// vertical one hands it back.
			getParent().requestDisallowInterceptTouchEvent(true);
			lastX = ev.getRawX();
			lastY = ev.getRawY();
			break;

		case MotionEvent.ACTION_UP:
			getParent().requestDisallowInterceptTouchEvent(false);
			moveDisallow = false;
			break;

		case MotionEvent.ACTION_MOVE:
			if (moveDisallow) {
				return super.dispatchTouchEvent(ev);
			}

			float rawX = ev.getRawX();
			float rawY = ev.getRawY();
			float distanceX = Math.abs(rawX - lastX);
			float distanceY = Math.abs(rawY - lastY);
			if (distanceX > 0 && distanceX > distanceY) {
				getParent().requestDisallowInterceptTouchEvent(true);
				moveDisallow = true;
				break;
			} else if (distanceY > 0 && distanceY > distanceX) {
				getParent().requestDisallowInterceptTouchEvent(false);
			}
			break;
		}
		return super.dispatchTouchEvent(ev);
	}

	private View popCacheView() {
		return cacheQueue.poll();
	}

	private void offerCacheView(View view) {
		cacheQueue.offer(view);
	}

	class ContentPageAdapter extends PagerAdapter {

		public int getRealCount() {
			return adapter.getCount();
		}

		private int pageCount = 65535;

		@Override
		public int getCount() {
			return adapter.getCount() < 2 ? adapter.getCount() : pageCount;
		}

		@Override
		public boolean isViewFromObject(View view, Object o) {
			return view == o;
		}

		@Override
		public int getItemPosition(Object object) {
			return super.getItemPosition(object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// Folds the large pager position back into the adapter's range before asking for the
			// view, and the popped view is null when the queue is empty.
			position = position % getRealCount();
			View convertView = popCacheView();
			View view = adapter.getView(position, convertView);
			view.setOnClickListener(CarouselLayout.this);
			container.addView(view, 0);
			return view;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			View view = (View) object;
			container.removeView(view);
			// Removed pages wait in the queue for reuse by the next instantiateItem.
			offerCacheView(view);

		}

	}

	public interface Adapter {
		public int getCount();
		public boolean isEmpty();
		public View getView(int position, View convertView);
		public Object getItem(int position);
	}

	/**
	 * index is the real adapter position of the clicked page.
	 */
	public interface Delegate {
		public void carouseLayoutOnItemClick(Adapter adapter, int index);
	}

}
