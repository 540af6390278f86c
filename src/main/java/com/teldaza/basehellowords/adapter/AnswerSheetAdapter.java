/*
 * Lays out an answer sheet as a grid of numbered buttons, one per question, sized from the screen
 * width, and highlights the questions that have a chosen answer. The selection state and the
 * current test category come from the shared WordTestConstants instance, not from the word list.
 * The selected-questions list there must therefore hold at least as many entries as this adapter's
 * list. Tapping a number either moves the hosting test activity to that question, or returns the
 * index as a result and finishes the activity.
 */
package com.teldaza.basehellowords.adapter;

import android.app.Activity;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.LinearLayout;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.NewWordTestActivity;
import com.teldaza.basehellowords.activity.WordTestActivity;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.WordItem;
import com.teldaza.basehellowords.utils.DensityUtil;

import java.util.List;

public class AnswerSheetAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Activity act;
    private List<WordItem> wordItems;
    int linWidth = 0;
    int proWidth = 0;

    public AnswerSheetAdapter(Activity activity, List<WordItem> listItems) {
        this.act = activity;
        inflater = LayoutInflater.from(act);
        // Usable width is the screen width less 20 dp of margin. Cells take a fifth of it and
        // buttons a seventh: at 1080 px wide, with 20 dp equal to 60 px, that gives 1020, so cells
        // are 204 px and buttons 145 px.
        float width = DensityUtil.getWidthInPx(act) - DensityUtil.dip2px(act, 20);
        linWidth = (int)(width/5);
        proWidth = (int)(width/7);
        this.wordItems = listItems;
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

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {

        View view = null;
        if (wordItems != null && wordItems.size() > position) {
            ViewHolder holder;
            if (convertView == null) {
                holder = new ViewHolder();
                convertView = inflater.inflate(
                        R.layout.item_answer_sheet, null);
                holder.mBtn = (Button) convertView
                        .findViewById(R.id.word_test_answer_sheet_item_btn);
                holder.mLin = (LinearLayout) convertView
                        .findViewById(R.id.main_lin);
                // The square sizes are set only when a row is first inflated; recycled rows keep
                // them.
                holder.mLin.setLayoutParams(new AbsListView.LayoutParams(linWidth, linWidth));
                holder.mBtn.setLayoutParams(new LinearLayout.LayoutParams(proWidth, proWidth));
                convertView.setTag(holder);
            } else {
                holder = (ViewHolder) convertView.getTag();
            }
            // Question numbers are shown one-based.
            holder.mBtn.setText(String.valueOf((position + 1)));
            // A non-null entry at this position in the shared selection list marks the question as
            // answered.
            if (WordTestConstants.getInstance().getSelectQuestions().get(position) != null) {
                holder.mBtn.setSelected(true);
            } else {
                holder.mBtn.setSelected(false);
            }
            holder.mBtn.setOnClickListener(new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	// jump to the chosen question
                	if(WordTestConstants.getInstance().getCurrentCategory()==0){
                		if (act instanceof WordTestActivity) {
                			((WordTestActivity)act).setCurrentItem(position);
                		}else {
                			AnswerSheetAdapter.this.act.setResult(Activity.RESULT_OK, new Intent().putExtra("selectItem", position));
                			AnswerSheetAdapter.this.act.finish();
                		}
                	}else{
                		if (act instanceof NewWordTestActivity) {
                			((NewWordTestActivity)act).setCurrentItem(position);
                		}else {
                			AnswerSheetAdapter.this.act.setResult(Activity.RESULT_OK, new Intent().putExtra("selectItem", position));
                			AnswerSheetAdapter.this.act.finish();
                		}
                	}
                }
            });
            view = convertView;
        }
        return view;
    }

    class ViewHolder {
        Button mBtn;
        LinearLayout mLin;
    }
}
