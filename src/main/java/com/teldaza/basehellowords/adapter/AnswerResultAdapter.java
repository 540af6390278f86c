/*
 * Feeds a list view with answered words, one row per WordItem. Each row shows a correct or
 * incorrect mark, the word, its translation and an add/remove toggle. setList must be called
 * before the list asks for getCount, because the list field starts null and getCount reads its
 * size. Rows are recycled through a ViewHolder kept in the view tag, and the text size is worked
 * out once in the constructor. Taps on the toggle go to the listener set by setListener, with a
 * code and the row position.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.interfac.NewWordDelOrInsertInteface;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;

import java.util.List;

public class AnswerResultAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<WordItem> wordItems;
    /**
     * Size in sp for both text views: the default_size dimension converted from pixels, then
     * scaled by 1.3 when the text_size preference is non-zero, so 16 sp becomes 20.8 sp.
     */
    private float textSize = 0;
    private NewWordDelOrInsertInteface mDeleteListener;
    public AnswerResultAdapter(Context ctx) {
        inflater = LayoutInflater.from(ctx);
        textSize = DensityUtil.px2sp(ctx, ctx.getResources().getDimensionPixelSize(
                R.dimen.default_size));
        // enlarge text when a non-default text size is chosen
        if (SharedPreferenceUtils.getInstance(ctx)
                .getSharedKeyInt("text_size") != 0) {
            textSize *= 1.3;
        }
    }
    
    /**
     * Keeps the reference as given and does not notify the list, so the caller must trigger the
     * redraw.
     */
    public void setList(List<WordItem> wordItems){
        this.wordItems = wordItems;
    }

    @Override
    public int getCount() {
        return wordItems.size();
    }

    @Override
    public Object getItem(int position) {
        return wordItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint("InflateParams")
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        // A position past the end of the list, or a null list, returns a null view instead of
        // throwing.
        if (wordItems != null && wordItems.size() > position) {
            ViewHolder holder;
            // Only newly inflated rows get a holder and the text size; recycled rows get both back
            // from their tag.
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(R.layout.item_answer_result,
                        null);
                holder.mCourseImg = (ImageView) convertView
                        .findViewById(R.id.course_select_item_img);
                holder.mCnName = (TextView) convertView
                        .findViewById(R.id.answer_result_cn_name);
                holder.mEnName = (TextView) convertView
                        .findViewById(R.id.answer_result_en_name);
                holder.mAdd = (ImageView) convertView
                        .findViewById(R.id.course_select_item_point);
                holder.mCnName.setTextSize(textSize);
                holder.mEnName.setTextSize(textSize);
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            final WordItem wordItem = wordItems.get(position);
            if (wordItem != null) {
                holder.mCnName.setText(wordItem.getChinese());
                holder.mEnName.setText(wordItem.getTranslation().getChinese());
                // Only an isCorrect value of exactly 1 counts as correct; any other value shows
                // the incorrect image.
                if(wordItem.getIsCorrect() == 1){
                    holder.mCourseImg.setImageResource(R.drawable.answer_answer_result_correct);
                }else{
                    holder.mCourseImg.setImageResource(R.drawable.answer_answer_result_incorrect);
                }
                if(wordItem.isAddStatus()){
                    holder.mAdd.setImageResource(R.drawable.word_remove_blue);
                }else{
                    holder.mAdd.setImageResource(R.drawable.word_add_blue);
                }
            }
            // The listener is set again on every bind, so a recycled row reports the word and
            // position it now shows.
            holder.mAdd.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					if (mDeleteListener != null) {
			            // Code 0 asks to remove a word that is already added and 1 asks to add it;
			            // the position is this row's index in the list.
			            if (wordItem.isAddStatus()) {
			            	mDeleteListener.deleteOrInsertWord(0, position);
			            } else {
			            	mDeleteListener.deleteOrInsertWord(1, position);
			            }
			        }
				}
			});
            view = convertView;
        }
        return view;
    }

    class ViewHolder {
        ImageView mCourseImg;
        TextView mCnName;
        TextView mEnName;
        ImageView mAdd;
    }
    /**
     * Clicks that happen before a listener is set are ignored, because onClick checks for null.
     */
    public void setListener(NewWordDelOrInsertInteface listener) {
        mDeleteListener = listener;
    }
}
