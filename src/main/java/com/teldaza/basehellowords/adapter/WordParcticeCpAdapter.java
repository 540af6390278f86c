/*
 * Binds the checkpoint cells of a three-column asymmetric grid. Each cell draws a progress ring
 * plus the horizontal and vertical connector strips between rings. The constructor derives the
 * ring width from the screen width once, and getActualView reuses that width for every cell. The
 * row number, row parity and column (first, middle or last) decide each cell's width and which
 * connectors it draws. A checkpoint's own status, or the next checkpoint's status, picks locked or
 * unlocked connector art. Taps and long presses on the ring go to the listener set through
 * setInteface, and setContinueIndex marks one unlocked cell with a distinct background.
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
public class WordParcticeCpAdapter extends
        AsymmetricGridViewAdapter<CheckPoint> {
    private LayoutInflater inflater;
    /**
     * Width of one horizontal connector, added to a cell's width whenever that cell also draws a
     * connector.
     */
    int linWidth = 0;
    int proWidth = 0;
    /**
     * Same list handed to the superclass; only its size is read here, to find the last row and
     * whether a next checkpoint exists.
     */
    private List<CheckPoint> points;
    /**
     * -1 marks no cell; otherwise this position's unlocked cell shows the continue background in
     * place of its number.
     */
    private int continueIndex = -1;

    private NewWordDelOrInsertInteface inteface;

    public WordParcticeCpAdapter(Context context,
            AsymmetricGridView listView, List<CheckPoint> items) {
        super(context, listView, items);
        inflater = LayoutInflater.from(context);
        float width = DensityUtil.getWidthInPx(context);
        // Three rings share the width left after 160dp is reserved; e.g. if 160dp is 480px on a
        // 1080px-wide screen, 600px remain and each ring is 200px square.
        proWidth = (int) ((width - DensityUtil.dip2px(context, 160)) / 3);
        linWidth = DensityUtil.dip2px(context, 60);
        points = items;
    }

    /**
     * Caches a cell's child views and is stored as the view tag, so recycled cells skip the
     * findViewById lookups.
     */
    class ViewHolder {
        TextView mLeftLine, mTopLine;
        LinearLayout mLin, mRel;
        RoundProgressBar mProgressBar;
        TextView mIndex, mName;
        TextView mHidden;
    }

    @Override
    public View getActualView(final int position, View convertView,
            ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = inflater
                    .inflate(R.layout.item_word_cp_parctice, null);
            holder.mLeftLine = (TextView) convertView
                    .findViewById(R.id.word_parctice_gv_left_line);
            holder.mTopLine = (TextView) convertView
                    .findViewById(R.id.word_parctice_gv_top_line);
            holder.mProgressBar = (RoundProgressBar) convertView
                    .findViewById(R.id.word_parctice_gv_progress);

            holder.mLin = (LinearLayout) convertView
                    .findViewById(R.id.main_lin);
            holder.mRel = (LinearLayout) convertView
                    .findViewById(R.id.main_rel);
            holder.mIndex = (TextView) convertView
                    .findViewById(R.id.word_parctice_index);
            holder.mName = (TextView) convertView
                    .findViewById(R.id.word_parctice_gv_title_name);
            holder.mHidden = (TextView) convertView
                    .findViewById(R.id.word_parctice_bottom_hidden);
            // Sizes are applied only when a cell is first inflated, since proWidth does not change
            // after construction; mLin and mName receive the same LayoutParams object.
            holder.mProgressBar.setLayoutParams(new RelativeLayout.LayoutParams(
                    proWidth, proWidth));
            LinearLayout.LayoutParams mLinP = new LinearLayout.LayoutParams(proWidth,
                    LinearLayout.LayoutParams.WRAP_CONTENT);
            holder.mLin.setLayoutParams(mLinP);
            holder.mName.setLayoutParams(mLinP);

            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        CheckPoint point = getItem(position);
        // Progress is multiplied by 100 and truncated, so 0.456 shows as 45.
        holder.mProgressBar.setProgress((int) (point.getProgress() * 100));
        String name = point.getName();
        if (!StringUtil.isEmpty(name)) {
            holder.mName.setVisibility(View.VISIBLE);
            holder.mName.setText(name);
        } else {
            holder.mName.setVisibility(View.GONE);
        }
        // Position 0 is always drawn unlocked; any other checkpoint whose status is not 1 gets a
        // grey name and the lock background, and its index is INVISIBLE so the space is kept.
        if (position != 0 && point.getStatus() != 1) {
            holder.mIndex.setVisibility(View.INVISIBLE);
            holder.mName.setTextColor(context.getResources().getColor(
                    R.color.grey_darkest));
            holder.mProgressBar.setBackgroundResource(R.drawable.lock_img);
        } else {
            holder.mName.setTextColor(context.getResources().getColor(
                    R.color.light_black));
            // The continue mark only replaces the number on unlocked cells; a locked cell at
            // continueIndex still shows the lock.
            if (continueIndex != -1 && continueIndex == position) {
                holder.mIndex.setVisibility(View.INVISIBLE);
                holder.mProgressBar
                        .setBackgroundResource(R.drawable.continue_index_bg);
            } else {
                holder.mIndex.setVisibility(View.VISIBLE);
                // Numbers are one-based: position 0 shows 1.
                holder.mIndex.setText("" + (position + 1));
                holder.mProgressBar.setBackgroundResource(R.drawable.unlock_img);
            }
        }

        // Rows count from 1; e.g. with 7 checkpoints allLine is (7 − 1)/3 + 1 = 3, and position 4
        // is in row 4/3 + 1 = 2.
        int currentLineNum = position / 3 + 1;
        int allSize = points.size();
        int allLine = (allSize - 1) / 3 + 1;
        final int nextPosition = position + 1;

        // Only cells in the last row (positions 6 to 8 when allLine is 3) keep the bottom spacer
        // as INVISIBLE, which still takes space; cells in other rows drop it with GONE.
        if (((allLine - 1) * 3 <= position)
                && (position <= (allLine * 3 - 1))) {
            holder.mHidden.setVisibility(View.INVISIBLE);
        } else {
            holder.mHidden.setVisibility(View.GONE);
        }

        // Apart from row 1, the first cell of a row shows the vertical connector, and that cell's
        // own lock state picks the connector art.
        if (position == (currentLineNum - 1) * 3) { // 每行开头
            if (position == 0) {
                holder.mTopLine.setVisibility(View.INVISIBLE);
            } else {
                holder.mTopLine.setVisibility(View.VISIBLE);
                if (position != 0 && point.getStatus() != 1) {
                    holder.mTopLine.setBackgroundResource(R.drawable.lock_shu_un);
                } else {
                    holder.mTopLine.setBackgroundResource(R.drawable.lock_shu);
                }
            }
            // On even rows the first cell is widened by linWidth, and its connector takes the next
            // checkpoint's status, or is hidden when this is the last checkpoint; on odd rows the
            // first cell has no horizontal connector.
            if (currentLineNum % 2 == 0) {
                holder.mRel.setLayoutParams(new AbsListView.LayoutParams(
                        proWidth + linWidth, AbsListView.LayoutParams.WRAP_CONTENT));
                if (allSize > nextPosition) {
                    holder.mLeftLine.setVisibility(View.VISIBLE);
                    if (getItem(nextPosition).getStatus() == 1) {
                        holder.mLeftLine
                                .setBackgroundResource(R.drawable.lock_heng);
                    } else {
                        holder.mLeftLine
                                .setBackgroundResource(R.drawable.lock_heng_un);
                    }
                } else {
                    holder.mLeftLine.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.mRel.setLayoutParams(new AbsListView.LayoutParams(
                        proWidth, AbsListView.LayoutParams.WRAP_CONTENT));
                holder.mLeftLine.setVisibility(View.GONE);
            }
        } else if (position == currentLineNum * 3 - 1) { // 每行结尾
            holder.mTopLine.setVisibility(View.INVISIBLE);
            if (currentLineNum % 2 == 0) {
                holder.mRel.setLayoutParams(new AbsListView.LayoutParams(
                        proWidth, AbsListView.LayoutParams.WRAP_CONTENT));
                holder.mLeftLine.setVisibility(View.GONE);
            } else {
                holder.mRel.setLayoutParams(new AbsListView.LayoutParams(
                        proWidth + linWidth, AbsListView.LayoutParams.WRAP_CONTENT));
                holder.mLeftLine.setVisibility(View.VISIBLE);
                if (getItem(position).getStatus() == 1) {
                    holder.mLeftLine
                            .setBackgroundResource(R.drawable.lock_heng);
                } else {
                    holder.mLeftLine
                            .setBackgroundResource(R.drawable.lock_heng_un);
                }
            }
        } else {
            // Middle cells are always widened; as at the row edges, even rows color the connector
            // by the next checkpoint (hidden if there is none) and odd rows by this checkpoint.
            holder.mRel.setLayoutParams(new AbsListView.LayoutParams(proWidth
                    + linWidth, AbsListView.LayoutParams.WRAP_CONTENT));
            holder.mTopLine.setVisibility(View.INVISIBLE);
            if (currentLineNum % 2 == 0) {
                if (allSize > nextPosition) {
                    holder.mLeftLine.setVisibility(View.VISIBLE);
                    if (getItem(nextPosition).getStatus() == 1) {
                        holder.mLeftLine
                                .setBackgroundResource(R.drawable.lock_heng);
                    } else {
                        holder.mLeftLine
                                .setBackgroundResource(R.drawable.lock_heng_un);
                    }
                } else {
                    holder.mLeftLine.setVisibility(View.INVISIBLE);
                }
            } else {
                holder.mLeftLine.setVisibility(View.VISIBLE);
                if (getItem(position).getStatus() == 1) {
                    holder.mLeftLine
                            .setBackgroundResource(R.drawable.lock_heng);
                } else {
                    holder.mLeftLine
                            .setBackgroundResource(R.drawable.lock_heng_un);
                }
            }
        }

        // Listeners are replaced on every bind, not only at inflation, so a recycled cell reports
        // its current position; a plain tap sends action 0.
        holder.mProgressBar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (inteface != null) {
                    inteface.deleteOrInsertWord(0, position);
                }
            }
        });

        // Action 1 is a long press, consumed so the release does not also tap.
        holder.mProgressBar.setOnLongClickListener(new View.OnLongClickListener() {

            @Override
            public boolean onLongClick(View v) {
                if (inteface != null) {
                    inteface.deleteOrInsertWord(1, position);
                }
                return true;
            }
        });

        return convertView;
    }

    /**
     * Ring width in pixels, as computed in the constructor.
     */
    public int getProWidth() {
        return proWidth;
    }

    public int getContinueIndex() {
        return continueIndex;
    }

    public void setContinueIndex(int continueIndex) {
        this.continueIndex = continueIndex;
    }

    public NewWordDelOrInsertInteface getInteface() {
        return inteface;
    }

    public void setInteface(NewWordDelOrInsertInteface inteface) {
        this.inteface = inteface;
    }

}
