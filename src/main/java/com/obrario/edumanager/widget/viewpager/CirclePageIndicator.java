/*
 * Draws a row of dots, one per page of the attached ViewPager, filling the selected page's dot and
 * outlining the rest. setViewPager makes the indicator the pager's page listener, so selections
 * reach it directly. It forwards every pager event to the listener given in
 * setOnPageChangeListener. The page count is read from the adapter on each measure and draw, and
 * no pager or no adapter counts as zero pages, which draws nothing.
 */
package com.obrario.edumanager.widget.viewpager;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;

import com.obrario.edumanager.R;
import com.obrario.edumanager.widget.Util;

/**
 * One dot per page of the pager, the current page's dot filled.
 */
public class CirclePageIndicator extends View implements PageIndicator {

	private ViewPager viewPager;
	/**
	 * Outside listener that receives each pager event after the indicator has handled it; null
	 * means no one is told.
	 */
	private ViewPager.OnPageChangeListener listener;
	private int currentPage;
	private int radius;
	private Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
	private Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

	public CirclePageIndicator(Context context) {
		this(context, null);
	}

	public CirclePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
		radius = Util.dpToPx(getResources(), 4);
		fillPaint.setStyle(Paint.Style.FILL);
		fillPaint.setColor(getResources().getColor(R.color.circle_indicator_fill));
		strokePaint.setStyle(Paint.Style.STROKE);
		strokePaint.setStrokeWidth(Util.dpToPx(getResources(), 1));
		strokePaint.setColor(getResources().getColor(R.color.circle_indicator_stroke));
	}

	private int getCount() {
		return viewPager == null || viewPager.getAdapter() == null ? 0 : viewPager.getAdapter().getCount();
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int count = getCount();
		// Dots are 2 * radius wide with a gap of 2 * radius between them. Three dots at radius 8
		// need 48 + 32 = 80 pixels plus padding, and zero dots need no gap.
		int width = getPaddingLeft() + getPaddingRight() + count * radius * 2 + Math.max(count - 1, 0) * radius * 2;
		int height = getPaddingTop() + getPaddingBottom() + radius * 2 + 2;
		setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		int count = getCount();
		if (count == 0) {
			return;
		}
		// Centre to centre is one diameter plus one gap.
		float step = radius * 4;
		// Centres the whole row in the view's full width, ignoring horizontal padding. For a width
		// of 100 and three dots at radius 8: (100 - 5 * 16) / 2 + 8 = 18, then 50 and 82.
		float x = (getWidth() - (count * 2 - 1) * radius * 2) / 2f + radius;
		float y = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
		for (int i = 0; i < count; i++) {
			canvas.drawCircle(x + i * step, y, radius, i == currentPage ? fillPaint : strokePaint);
		}
	}

	@Override
	public void setViewPager(ViewPager view) {
		viewPager = view;
		// This replaces any page listener the pager already had, which is why outside code listens
		// through setOnPageChangeListener here instead.
		viewPager.setOnPageChangeListener(this);
		currentPage = viewPager.getCurrentItem();
		// A new pager can change the dot count and so the measured width, hence requestLayout as
		// well as invalidate.
		requestLayout();
		invalidate();
	}

	@Override
	public void setViewPager(ViewPager view, int initialPosition) {
		setViewPager(view);
		setCurrentItem(initialPosition);
	}

	@Override
	public void setCurrentItem(int item) {
		// Requires setViewPager to have run first. The filled dot is updated here directly, not
		// left to onPageSelected.
		viewPager.setCurrentItem(item);
		currentPage = item;
		invalidate();
	}

	@Override
	public void setOnPageChangeListener(ViewPager.OnPageChangeListener listener) {
		this.listener = listener;
	}

	@Override
	public void notifyDataSetChanged() {
		requestLayout();
		invalidate();
	}

	@Override
	public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
		if (listener != null) {
			listener.onPageScrolled(position, positionOffset, positionOffsetPixels);
		}
	}

	@Override
	public void onPageSelected(int position) {
		currentPage = position;
		invalidate();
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
