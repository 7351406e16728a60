/*
 * Maps a ListView's flat positions onto sections, each being one header row followed by its items.
 * It routes getView, getItem and getItemId to the per-section abstract methods, with in-section
 * position -1 picking the header view. Every lookup walks the sections from the first, so each
 * call costs time linear in the section count.
 */
package com.obrario.edumanager.widget;

import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

/**
 * Flat positions run section by section: each section is its header row followed by its items.
 * A header row has position -1 inside its section.
 */
public abstract class SectionedBaseAdapter extends BaseAdapter {

	/**
	 * Two view types, so the list recycles header rows only into header rows and item rows only
	 * into item rows.
	 */
	private static final int TYPE_HEADER = 0;
	private static final int TYPE_ITEM = 1;

	public abstract Object getItem(int section, int position);

	public abstract long getItemId(int section, int position);

	public abstract int getSectionCount();

	public abstract int getCountForSection(int section);

	public abstract View getItemView(int section, int position, View convertView, ViewGroup parent);

	public abstract View getSectionHeaderView(int section, View convertView, ViewGroup parent);

	/**
	 * Each section adds one row for its header: counts 2 and 3 give 3 + 4 = 7 rows, with headers
	 * at positions 0 and 3.
	 */
	@Override
	public int getCount() {
		int count = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			count += 1 + getCountForSection(i);
		}
		return count;
	}

	@Override
	public Object getItem(int position) {
		return getItem(getSectionForPosition(position), getPositionInSection(position));
	}

	@Override
	public long getItemId(int position) {
		return getItemId(getSectionForPosition(position), getPositionInSection(position));
	}

	@Override
	public int getViewTypeCount() {
		return 2;
	}

	@Override
	public int getItemViewType(int position) {
		return isSectionHeader(position) ? TYPE_HEADER : TYPE_ITEM;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		int section = getSectionForPosition(position);
		if (isSectionHeader(position)) {
			return getSectionHeaderView(section, convertView, parent);
		}
		return getItemView(section, getPositionInSection(position), convertView, parent);
	}

	/**
	 * Returns the first section whose running end passes the position. With counts 2 and 3,
	 * position 4 is not below end 3 but is below end 7, giving section 1. Positions past the end
	 * fall back to the last section, and no sections at all give -1.
	 */
	public int getSectionForPosition(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			start += 1 + getCountForSection(i);
			if (position < start) {
				return i;
			}
		}
		return getSectionCount() - 1;
	}

	/**
	 * Subtracts the section's start and one for its header. In that layout, position 4 gives 4 - 3
	 * - 1 = 0, the first item of section 1, while position 3 gives -1, the header. A position past
	 * every section also yields -1.
	 */
	public int getPositionInSection(int position) {
		int start = 0;
		for (int i = 0; i < getSectionCount(); i++) {
			int end = start + 1 + getCountForSection(i);
			if (position < end) {
				return position - start - 1;
			}
			start = end;
		}
		return -1;
	}

	public boolean isSectionHeader(int position) {
		return getPositionInSection(position) == -1;
	}
}
