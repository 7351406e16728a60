/*
 * Shows a horizontally scrolling strip of text tabs, one per page of the attached ViewPager,
 * titled from the adapter's page titles. Tapping a tab only moves the pager. The pager's selection
 * comes back through onPageSelected, which recolours every tab and scrolls the chosen one toward
 * the middle. notifyDataSetChanged builds the tabs from the adapter, so it needs a pager with an
 * adapter set. It is the only place tabs are made, so later changes to the page count or titles
 * show only after it runs again.
 */
package com.obrario.edumanager.widget.viewpager;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obrario.edumanager.R;
import com.obrario.edumanager.widget.Util;

/**
 * One tab per page of the pager, titled from the adapter's getPageTitle. It listens to the pager
 * itself and passes the events on to the listener given in setOnPageChangeListener.
 */
public class TabPageIndicator extends HorizontalScrollView implements PageIndicator, View.OnClickListener {

	private LinearLayout tabLayout;
	private ViewPager viewPager;
	private ViewPager.OnPageChangeListener listener;

	public TabPageIndicator(Context context) {
		this(context, null);
	}

	public TabPageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		setHorizontalScrollBarEnabled(false);
		// Fills the viewport so that, when the tabs are narrower than the strip, the weighted tabs
		// stretch across it.
		setFillViewport(true);
		tabLayout = new LinearLayout(context);
		addView(tabLayout, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		viewPager.setOnPageChangeListener(this);
		notifyDataSetChanged();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		viewPager.setCurrentItem(item);
		selectTab(item);
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		// Rebuilds from scratch, so tabs never outnumber the adapter's pages.
		tabLayout.removeAllViews();
		PagerAdapter adapter = viewPager.getAdapter();
		int padding = Util.dpToPx(getResources(), 12);
		for (int i = 0; i < adapter.getCount(); i++) {
			TextView tab = new TextView(getContext());
			tab.setText(adapter.getPageTitle(i));
			tab.setGravity(Gravity.CENTER);
			tab.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
			tab.setPadding(padding, 0, padding, 0);
			// The tag carries the page index that onClick hands to the pager.
			tab.setTag(i);
			tab.setOnClickListener(this);
			// Weight 1 on a wrap-content width shares leftover width among tabs once each fits its
			// text; when they don't fit, the strip scrolls instead.
			tabLayout.addView(tab, new LinearLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT, 1));
		}
		// Restores the selected look on the freshly made tabs.
		selectTab(viewPager.getCurrentItem());
		requestLayout();
	}

	private void selectTab(int index) {
		// Every tab is repainted, so exactly the tab at index looks selected; an index out of
		// range leaves none selected and skips the scroll.
		for (int i = 0; i < tabLayout.getChildCount(); i++) {
			TextView tab = (TextView) tabLayout.getChildAt(i);
			boolean selected = i == index;
			tab.setSelected(selected);
			tab.setTextColor(getResources().getColor(selected ? R.color.tab_text_selected : R.color.tab_text_normal));
			tab.setBackgroundColor(getResources().getColor(selected ? R.color.tab_bg_selected : R.color.tab_bg_normal));
		}
		final View tab = tabLayout.getChildAt(index);
		if (tab != null) {
			// Posted so the scroll runs after layout, when the new tab's left edge and width are
			// known.
			post(new Runnable() {
				@Override
				public void run() {
					// Puts the tab's middle at the strip's middle. For a tab with left 300 and
					// width 100 in a 400-wide strip, the scroll is to 300 - 150 = 150; the scroll
					// view keeps out-of-range values within bounds.
					smoothScrollTo(tab.getLeft() - (getWidth() - tab.getWidth()) / 2, 0);
				}
			});
		}
	}

	@Override
	public void onClick(View v) {
		// Only moves the pager; the highlight follows through onPageSelected when the page
		// changes.
		viewPager.setCurrentItem((Integer) v.getTag());
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		selectTab(position);
		if (listener != null) {
			listener.onPageSelected(position);
		}
	}

	@Override
	public void onPageScrollStateChanged(int state) {
		if (listener != null) {
			listener.onPageScrollStateChanged(state);
		}
	}
}
