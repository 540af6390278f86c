/*
 * Shows the answer options of one test question as rows labelled A to D. The category decides what
 * each row shows: either a word's Chinese translation in a plain TextView, or the word's Chinese
 * in a PinyinView, with pinyin when the display setting asks for it. The host sets the list, the
 * category and the selected row. The selected row's container, label and text are put into the
 * selected state.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;
import com.teldaza.basehellowords.utils.SharedPreferenceUtils;
import com.teldaza.basehellowords.view.PinyinView;

import java.util.List;

public class WordTestItemAdapter extends BaseAdapter {
    private Context ctx;
    /**
     * Must be set before the list is shown, because getCount reads it directly.
     */
    private List<WordItem> wordItems;
    // 当前课程内容
    private int currentCategory = 0;
    private int currentItem;
    /**
     * -1 leaves every row unselected.
     */
    private int selectItem = -1;
    /**
     * 0 shows Chinese only; any other value appends '^' and the pinyin for the PinyinView.
     */
    private int wordShow = 0;
    private float textSize = 0f;

    public WordTestItemAdapter(Context ctx) {
        this.ctx = ctx;
        wordShow = WordTestConstants.getInstance().getWordShow();
        // The base size is the default dimension converted from pixels to sp, then multiplied by
        // 1.3 when the saved text_size setting is non-zero; e.g. 16sp becomes 20.8sp.
        textSize = DensityUtil.px2sp(ctx, ctx.getResources().getDimensionPixelSize(R.dimen.default_size));
        if (SharedPreferenceUtils.getInstance(ctx).getSharedKeyInt("text_size") != 0) {
            textSize = (float) (1.3 * textSize);
        }
    }

    public void setList(List<WordItem> wordItems) {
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
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = null;
        ViewHolder holder;
        if (wordItems != null && wordItems.size() > position) {
            // A fresh row is inflated on every call, so the holder only gathers this row's views
            // and is never stored as a tag.
            holder = new ViewHolder();
            view = LayoutInflater.from(ctx).inflate(R.layout.item_word_test,
                    null);
            holder.mFlag = (TextView) view.findViewById(R.id.word_test_flag);
            holder.mPyContent = (PinyinView) view.findViewById(R.id.word_test_py_question);
            holder.mLin = (LinearLayout) view.findViewById(R.id.main_lin);
            holder.mContent = (TextView) view.findViewById(R.id.word_test_question);
            holder.mFlag.setTextSize(textSize);
            holder.mPyContent.setTextSize(textSize);
            holder.mContent.setTextSize(textSize);
            
            // Labels cover positions 0 to 3; a fifth option keeps whatever label text the layout
            // defines.
            switch (position) {
            case 0:
                holder.mFlag.setText("A");
                break;
            case 1:
                holder.mFlag.setText("B");
                break;
            case 2:
                holder.mFlag.setText("C");
                break;
            case 3:
                holder.mFlag.setText("D");
                break;

            default:
                break;
            }

            // Category 0 shows the translation text; categories 1 and 2 show the word itself in
            // the same way; any other value leaves both views as the layout defines them.
            switch (currentCategory) {
            case 0:
                holder.mContent.setVisibility(View.VISIBLE);
                holder.mPyContent.setVisibility(View.GONE);
                holder.mContent
                        .setText(wordItems.get(position).getTranslation().getChinese());
                break;
            case 1:
                holder.mContent.setVisibility(View.GONE);
                holder.mPyContent.setVisibility(View.VISIBLE);
                if (wordShow == 0) {
                    holder.mPyContent.setText(wordItems.get(position).getChinese());
                } else {
                    holder.mPyContent.setText(wordItems.get(position).getChinese()
                            + "^" + wordItems.get(position).getPinyin());
                }
                break;
            case 2:
                holder.mContent.setVisibility(View.GONE);
                holder.mPyContent.setVisibility(View.VISIBLE);
                if (wordShow == 0) {
                    holder.mPyContent.setText(wordItems.get(position).getChinese());
                } else {
                    holder.mPyContent.setText(wordItems.get(position).getChinese()
                            + "^" + wordItems.get(position).getPinyin());
                }
                break;
            default:
                break;
            }
            // Selection is set or cleared on every bind, so moving selectItem takes effect once
            // the rows are bound again.
            if(selectItem == position){
                holder.mLin.setSelected(true);
                holder.mFlag.setSelected(true);
                holder.mContent.setSelected(true);
            }else{
                holder.mLin.setSelected(false);
                holder.mFlag.setSelected(false);
                holder.mContent.setSelected(false);
            }
        }
        return view;
    }

    public int getCurrentItem() {
        return currentItem;
    }

    public void setCurrentItem(int currentItem) {
        this.currentItem = currentItem;
    }

    public int getCurrentCategory() {
        return currentCategory;
    }

    public void setCurrentCategory(int currentCategory) {
        this.currentCategory = currentCategory;
    }

    public int getSelectItem() {
        return selectItem;
    }

    public void setSelectItem(int selectItem) {
        this.selectItem = selectItem;
    }

    /**
     * Groups the views of one option row for this call.
     */
    class ViewHolder {
        TextView mFlag;
        PinyinView mPyContent;
        LinearLayout mLin;
        TextView mContent;
    }
}
