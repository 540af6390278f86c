/*
 * Each row keeps a SparseArray of its children in its tag, so that tag must not be used for
 * anything else on the row.
 */
package com.teldaza.basehellowords.utils;

import android.util.SparseArray;
import android.view.View;

/**
 * Caches the child views of a list row in the row's tag, so each id is looked up only once.
 */
public class ViewHolder {

	@SuppressWarnings("unchecked")
	public static <T extends View> T get(View convertView, int id) {
		SparseArray<View> viewHolder = (SparseArray<View>) convertView.getTag();
		if (viewHolder == null) {
			viewHolder = new SparseArray<View>();
			convertView.setTag(viewHolder);
		}
		View childView = viewHolder.get(id);
		if (childView == null) {
			childView = convertView.findViewById(id);
			// A missing id is looked up again each time, since a stored null reads back as not
			// cached.
			viewHolder.put(id, childView);
		}
		return (T) childView;
	}
}
