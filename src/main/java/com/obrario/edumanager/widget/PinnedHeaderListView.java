/*
 * Paints a floating copy of the current section's header over the list's top after the rows are
 * drawn, but only while the adapter is a SectionedBaseAdapter that has rows and the list has
 * children. Each frame rebinds one reused header view through the adapter and sizes it to the
 * list's inner width. It then places the header at the top padding, or higher while the next
 * header row is arriving.
 */
package com.obrario.edumanager.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

/**
 * Draws the header of the first visible section over the top of the list while its adapter is a
 * SectionedBaseAdapter; the next section's header pushes it up.
 */
public class PinnedHeaderListView extends ListView {

	private View header;

	public PinnedHeaderListView(Context context) {
		super(context);
	}

	public PinnedHeaderListView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		ListAdapter listAdapter = getAdapter();
		if (!(listAdapter instanceof SectionedBaseAdapter) || listAdapter.getCount() == 0 || getChildCount() == 0) {
			return;
		}
		SectionedBaseAdapter adapter = (SectionedBaseAdapter) listAdapter;
		int first = getFirstVisiblePosition();
		// The previous frame's header goes back as convertView, so the adapter may rebind it
		// rather than build a new view each frame.
		header = adapter.getSectionHeaderView(adapter.getSectionForPosition(first), header, this);

		int widthSpec = MeasureSpec.makeMeasureSpec(getWidth() - getPaddingLeft() - getPaddingRight(), MeasureSpec.EXACTLY);
		int heightSpec = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		header.measure(widthSpec, heightSpec);
		header.layout(0, 0, header.getMeasuredWidth(), header.getMeasuredHeight());

		int top = getPaddingTop();
		// Child 1 is position first + 1. When that row is a header whose top has climbed inside
		// the pinned header, the pinned one rides just above it. With height 40 and a next top of
		// 25, top becomes -15, so 15 pixels are pushed off screen.
		if (getChildCount() > 1 && first + 1 < adapter.getCount() && adapter.isSectionHeader(first + 1)) {
			int nextTop = getChildAt(1).getTop();
			if (nextTop < top + header.getMeasuredHeight()) {
				top = nextTop - header.getMeasuredHeight();
			}
		}

		canvas.save();
		canvas.translate(getPaddingLeft(), top);
		header.draw(canvas);
		canvas.restore();
	}
}
