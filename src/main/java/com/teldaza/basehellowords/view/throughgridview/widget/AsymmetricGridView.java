package com.teldaza.basehellowords.view.throughgridview.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ListView;

/**
 * List whose rows each hold several cells; the rows are built by an AsymmetricGridViewAdapter.
 */
public class AsymmetricGridView extends ListView {

	private int requestedColumnCount = 1;

	public AsymmetricGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public int getRequestedColumnCount() {
		return requestedColumnCount;
	}

	/** Takes effect on the adapter's next recalculateItemsPerRow(). */
	public void setRequestedColumnCount(int requestedColumnCount) {
		this.requestedColumnCount = requestedColumnCount;
	}
}
