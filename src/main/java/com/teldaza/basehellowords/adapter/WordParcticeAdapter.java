/*
 * Lays out CheckPoint items for an AsymmetricGridView as a three-column grid of round progress
 * tiles, each showing a progress percentage, an optional name and a 1-based number. The
 * constructor derives the tile width from the screen width. Each cell then hides or removes its
 * background lines depending on its column and whether it lies in the last row. continueIndex
 * marks one tile with a different background in place of its number. A click on a tile reaches the
 * NewWordDelOrInsertInteface listener with code 0 and a long click with code 1, each with the
 * position.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.interfac.NewWordDelOrInsertInteface;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.view.RoundProgressBar;
import com.teldaza.basehellowords.view.throughgridview.widget.AsymmetricGridView;
import com.teldaza.basehellowords.view.throughgridview.widget.AsymmetricGridViewAdapter;

import java.util.List;

@SuppressLint("InflateParams")
public class WordParcticeAdapter extends AsymmetricGridViewAdapter<CheckPoint> {
	private LayoutInflater inflater;
	private List<CheckPoint> points;
	int linWidth = 0;// 背景侧边线的宽度
	int proWidth = 0;
	private int continueIndex = -1;
	private NewWordDelOrInsertInteface inteface;

	public WordParcticeAdapter(Context context, AsymmetricGridView listView,
			List<CheckPoint> items) {
		super(context, listView, items);
		inflater = LayoutInflater.from(context);
		float width = DensityUtil.getWidthInPx(context);
		// Screen width minus 160dp, split across three tiles. For example, 1080px at density 3
		// gives (1080 - 480) / 3 = 200px per tile.
		proWidth = (int) ((width - DensityUtil.dip2px(context, 20 * 8)) / 3);
		// The horizontal gap reserved for the connecting line; for example, 180px at density 3.
		linWidth = DensityUtil.dip2px(context, 60);
		// The same list passed to the base adapter. Here it is used only for the total count in
		// the row calculation.
		points = items;
	}

	@Override
	public View getActualView(final int position, View convertView,
			ViewGroup parent) {
		ViewHolder holder = null;
		if (convertView == null) {
			holder = new ViewHolder();
			convertView = inflater.inflate(R.layout.item_word_cp_parctice,
					null);
			holder.mLeftLine = (TextView) convertView
					.findViewById(R.id.word_parctice_gv_left_line);
			holder.mTopLine = (TextView) convertView
					.findViewById(R.id.word_parctice_gv_top_line);
			holder.mProgressBar = (RoundProgressBar) convertView
					.findViewById(R.id.word_parctice_gv_progress);
			holder.mLin = (LinearLayout) convertView.findViewById(R.id.main_lin);
			holder.mRel = (LinearLayout) convertView.findViewById(R.id.main_rel);
			holder.mIndex = (TextView) convertView
					.findViewById(R.id.word_parctice_index);
			holder.mName = (TextView) convertView
					.findViewById(R.id.word_parctice_gv_title_name);
			holder.mHidden = (TextView) convertView
					.findViewById(R.id.word_parctice_bottom_hidden);
			// Gives the progress ring a square proWidth box. The inner container and the name
			// share one params object with the same width, so the text lines up under the ring.
			holder.mProgressBar.setLayoutParams(new RelativeLayout.LayoutParams(
					proWidth, proWidth));
			LinearLayout.LayoutParams mLinP = new LinearLayout.LayoutParams(
					proWidth, ViewGroup.LayoutParams.WRAP_CONTENT);
			holder.mLin.setLayoutParams(mLinP);
			holder.mName.setLayoutParams(mLinP);
			convertView.setTag(holder);
		} else holder = (ViewHolder) convertView.getTag();
		CheckPoint point = getItem(position);
		// Progress is treated as a fraction scaled to percent, and the int cast truncates: 0.45
		// gives 45, and 0.999 gives 99.
		holder.mProgressBar.setProgress((int) (point.getProgress() * 100));
		String name = point.getName();
		if (!StringUtil.isEmpty(name)) {
			holder.mName.setVisibility(View.VISIBLE);
			holder.mName.setText(name);
		} else holder.mName.setVisibility(View.GONE);
		// Only the tile at continueIndex hides its number and uses the continue background; -1
		// marks none.
		if (continueIndex != -1 && continueIndex == position) {
			holder.mIndex.setVisibility(View.INVISIBLE);
			holder.mProgressBar.setBackgroundResource(R.drawable.continue_index_bg);
		} else {
			holder.mIndex.setVisibility(View.VISIBLE);
			// Tiles are numbered from 1, so position 0 shows "1".
			holder.mIndex.setText("" + (position + 1));
			holder.mProgressBar.setBackgroundResource(R.drawable.unlock_img);
		}
		/* 判断当前线条的位置 */
		int currentLineNum = position / 3;// 当前行数
		int allSize = points.size();
		// Row count rounded up: 7 items give 6 / 3 + 1 = 3 rows. With 0 items, Java's truncating
		// division gives -1 / 3 + 1 = 1.
		int allLine = (allSize - 1) / 3 + 1;// 一共有多少行
		// 最后一行的底部背景线设为不可见
		if ((allLine - 1) * 3 <= position && position <= allLine * 3 - 1) {
			holder.mHidden.setVisibility(View.INVISIBLE);
		} else {
			holder.mHidden.setVisibility(View.GONE);
		}
		holder.mTopLine.setVisibility(View.INVISIBLE);
		// Cells in the first column, where the position is a multiple of 3, have no left line and
		// are proWidth wide. Other cells are linWidth wider to hold the line: position 4 is in row
		// 1, and 4 ≠ 3, so it gets the wider width.
		if (position == currentLineNum * 3) {
			holder.mLeftLine.setVisibility(View.GONE);
			holder.mRel.setLayoutParams(new AbsListView.LayoutParams(proWidth,
					ViewGroup.LayoutParams.WRAP_CONTENT));
		} else {
			holder.mLeftLine.setVisibility(View.INVISIBLE);
			holder.mRel.setLayoutParams(new AbsListView.LayoutParams(linWidth
					+ proWidth, ViewGroup.LayoutParams.WRAP_CONTENT));
		}
		// Listeners are rebound on each bind so a recycled tile reports its current position.
		holder.mProgressBar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				if (inteface != null) inteface.deleteOrInsertWord(0, position);
			}
		});
		holder.mProgressBar.setOnLongClickListener(new View.OnLongClickListener() {

			@Override
			public boolean onLongClick(View v) {
				if (inteface != null) inteface.deleteOrInsertWord(1, position);
				// Consumed, so releasing afterwards does not also deliver the click with code 0.
				return true;
			}
		});
		return convertView;
	}

	/**
	 * The tile width computed in the constructor.
	 */
	public int getProWidth() {
		return proWidth;
	}

	public int getContinueIndex() {
		return continueIndex;
	}

	/**
	 * Applied on the next bind; -1 clears the marked tile.
	 */
	public void setContinueIndex(int continueIndex) {
		this.continueIndex = continueIndex;
	}

	public NewWordDelOrInsertInteface getInteface() {
		return inteface;
	}

	public void setInteface(NewWordDelOrInsertInteface inteface) {
		this.inteface = inteface;
	}

	/**
	 * Stored as the cell's tag, so recycled cells skip findViewById.
	 */
	class ViewHolder {
		LinearLayout mLin;// 内置容器
		LinearLayout mRel;
		TextView mTopLine;// 顶部背景线
		TextView mLeftLine;// 左侧背景线
		TextView mIndex;// 索引位置
		RoundProgressBar mProgressBar;// 进度条
		TextView mHidden;// 隐藏背景条
		TextView mName;// 名称
	}
}
