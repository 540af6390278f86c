/*
 * Shows checkpoints as a RecyclerView of cards, each card holding one group of checkpoints in a
 * FlowLayout with a round progress view per point. The dataset is a list of lists, and each card's
 * title gives the one-based range of the points it holds, computed from Constants.CP_PER_GROUP.
 * Taps and long taps on a point reach the click callback with codes 0 and -1 and the point's index
 * before grouping. The point whose cpid matches the id given to setContinueCheckPoint gets its own
 * background and hides its number.
 */
package com.teldaza.basehellowords.adapter;

import android.content.Context;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.interfac.CheckPointItemClickCallback;
import com.teldaza.basehellowords.pojo.CheckPoint;
import com.teldaza.basehellowords.utils.Constants;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.view.FlowLayout;
import com.teldaza.basehellowords.view.RoundProgressBar;

import java.util.List;

public class CheckPointsCardAdapter extends RecyclerView.Adapter<CheckPointsCardAdapter.ViewHolder> {

	private Context mContext;
    /**
     * Raw list whose elements are each a List<CheckPoint>; onBindViewHolder casts them without a
     * type check.
     */
    private List mDataset;
    /**
     * "-1" means no checkpoint is marked to continue from.
     */
    private String continueCheckPoint="-1";
    private CheckPointItemClickCallback clickCallback;
    private int needLockFlag;
    
    public static class ViewHolder extends RecyclerView.ViewHolder { 
    	public CardView mCardView;
        public ViewHolder(View v) {
            super(v);
            mCardView = (CardView) v;
        }
    }

    /**
     * @param mDataset List<List<CheckPoint>>
     */
    public CheckPointsCardAdapter(List mDataset, int needLockFlag, Context context) {
        this.mDataset = mDataset;
        this.needLockFlag = needLockFlag;
        this.mContext = context;
    }

    public void setContinueCheckPoint(String continueCheckPoint) {
        this.continueCheckPoint = continueCheckPoint;
    }

    public void setClickCallback(CheckPointItemClickCallback clickCallback) {
        this.clickCallback = clickCallback;
    }

    @Override
    public ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        // create a new view
        View v = LayoutInflater.from(parent.getContext())
                .inflate(R.layout.check_points_card, parent, false);
        ViewHolder vh = new ViewHolder(v);
        return vh;
    }

    @Override
    public void onBindViewHolder(ViewHolder holder, int position) {
        // Recycling is turned off because each bind appends point views to the container without
        // clearing it, so a reused card would keep the previous group's points as well.
        holder.setIsRecyclable(false);
        List<CheckPoint> points = (List<CheckPoint>) mDataset.get(position);
        FlowLayout mContainer = (FlowLayout)holder.mCardView.findViewById(R.id.fl_checkpoints_container);
        TextView cardTitle = (TextView)holder.mCardView.findViewById(R.id.check_point_card_title);
        // If CP_PER_GROUP is 10, card 2 holding 7 points gets the title 21-27; the end uses the
        // group's real size, so a short last group shows its true range.
        int begin = position*Constants.CP_PER_GROUP+1;
        int end = position*Constants.CP_PER_GROUP+points.size();
        cardTitle.setText(begin+"-"+end);
        for (final CheckPoint point : points) {
        	View view = null;
            view = LayoutInflater.from(mContext).inflate(
                    R.layout.check_point_without_lock, null, false);
            // tag_one holds the index before grouping, for code that reads it back from the view.
            view.setTag(R.id.tag_one,point.getPositionBeforeGrouped());
            RoundProgressBar mProgressBar = (RoundProgressBar)view.findViewById(R.id.checkpoint_progress);
            // Progress is a fraction scaled to a percentage and truncated, so 0.456 becomes 45.
            mProgressBar.setProgress((int)(point.getProgress() * 100));
            mProgressBar.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (CheckPointsCardAdapter.this.clickCallback!=null)
                    	CheckPointsCardAdapter.this.clickCallback.itemClicked(0,point.getPositionBeforeGrouped());
                }
            });
            mProgressBar.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    if (CheckPointsCardAdapter.this.clickCallback!=null)
                    	CheckPointsCardAdapter.this.clickCallback.itemClicked(-1,point.getPositionBeforeGrouped());
                    // Consumed, so the release does not also fire the click with code 0.
                    return true;
                }
            });
            TextView mName = (TextView)view
                    .findViewById(R.id.checkpoint_name);
            String name = point.getName();
            if (!StringUtil.isEmpty(name)) {
                mName.setVisibility(View.VISIBLE);
                mName.setText(name);
            } else {
                mName.setVisibility(View.GONE);
            }
            TextView mIndex = (TextView) view
                    .findViewById(R.id.checkpoint_order_num);
            // The number shown is one-based and comes from the index before grouping, not from the
            // position within this card.
            int realIndex = point.getPositionBeforeGrouped();
            mIndex.setText((realIndex + 1)+"");
            // The "-1" check skips the cpid comparison when no continue point has been set.
            if(!"-1".equals(continueCheckPoint) && point.getCpid().equals(continueCheckPoint)){
            	mIndex.setVisibility(View.INVISIBLE);
            	mProgressBar.setBackgroundResource(R.drawable.continue_index_bg);
            }
            // The first point and any point with status 1 get dark text; all the others get a grey
            // shade.
            if (realIndex == 0 || point.getStatus() == 1) {
            	mName.setTextColor(mContext.getResources().getColor(
                          R.color.light_black));
            } else {
            	mName.setTextColor(mContext.getResources().getColor(
                    R.color.grey_darkest));
            }
            mContainer.addView(view);
        }
    }

    @Override
    public int getItemCount() {
        return mDataset.size();
    }
}
