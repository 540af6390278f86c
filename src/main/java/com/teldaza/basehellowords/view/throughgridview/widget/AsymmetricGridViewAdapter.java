package com.teldaza.basehellowords.view.throughgridview.widget;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;

import java.util.List;

/**
 * Groups the items into rows of the list view's requested column count. Each row is a
 * horizontal LinearLayout whose cells come from getActualView and keep the widths it sets.
 */
public abstract class AsymmetricGridViewAdapter<T> extends BaseAdapter {

	protected Context context;
	private AsymmetricGridView listView;
	private List<T> items;
	private int itemsPerRow;
	private int rowCount;
	/** When true, rows with an odd index (the 2nd, 4th, ...) run right to left. */
	private boolean turn;

	public AsymmetricGridViewAdapter(Context context, AsymmetricGridView listView, List<T> items) {
		this.context = context;
		this.listView = listView;
		this.items = items;
		recalculateItemsPerRow();
	}

	/** @param position index of the item, not of the row */
	public abstract View getActualView(int position, View convertView, ViewGroup parent);

	/** Regroups the items by the list view's current column count and redraws the rows. */
	public void recalculateItemsPerRow() {
		itemsPerRow = listView.getRequestedColumnCount();
		rowCount = (items.size() + itemsPerRow - 1) / itemsPerRow;
		notifyDataSetChanged();
	}

	public void setTurn(boolean turn) {
		this.turn = turn;
	}

	@Override
	public int getCount() {
		return rowCount;
	}

	@Override
	public T getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		LinearLayout row;
		View[] oldCells;
		if (convertView == null) {
			row = new LinearLayout(context);
			row.setOrientation(LinearLayout.HORIZONTAL);
			row.setLayoutParams(new AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT,
					AbsListView.LayoutParams.WRAP_CONTENT));
			oldCells = new View[0];
		} else {
			row = (LinearLayout) convertView;
			oldCells = new View[row.getChildCount()];
			for (int i = 0; i < oldCells.length; i++) {
				oldCells[i] = row.getChildAt(i);
			}
			row.removeAllViews();
		}
		boolean reverse = turn && position % 2 == 1;
		// A short last row keeps its cells on the side the snake enters from.
		row.setGravity(reverse ? Gravity.RIGHT : Gravity.LEFT);
		int first = position * itemsPerRow;
		int last = Math.min(first + itemsPerRow, items.size());
		for (int i = first; i < last; i++) {
			View old = i - first < oldCells.length ? oldCells[i - first] : null;
			View cell = getActualView(i, old, row);
			if (reverse) {
				row.addView(cell, 0);
			} else {
				row.addView(cell);
			}
		}
		return row;
	}
}
