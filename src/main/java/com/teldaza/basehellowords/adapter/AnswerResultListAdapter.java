/*
 * Shows answered words in two sections, wrong answers first and right answers second, each led by
 * a header row that shows how many words it holds. The constructor builds groupedList once from
 * the list it is given and stamps each word with its original index, so later changes to that list
 * do not show here. getView tells a header from a word by an empty wid and inflates a new row on
 * every call. Taps on a word's toggle reach the listener with a code, the word's original index
 * and its position in the grouped list.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.Log;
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
import com.teldaza.basehellowords.utils.StringUtil;

import java.util.ArrayList;
import java.util.List;

public class AnswerResultListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context mContext;
    private List<WordItem> wordItems;
    /**
     * Flattened display list: optional wrong header, wrong words, optional right header, right
     * words. Three words with one wrong give [wrong header, w, right header, r, r], which is five
     * rows.
     */
    private List<WordItem> groupedList;
    private float textSize = 0;
    private NewWordDelOrInsertInteface mDeleteListener;

    public AnswerResultListAdapter(Context ctx, List<WordItem> listItems) {
        this.wordItems = listItems;
        this.mContext = ctx;
        inflater = LayoutInflater.from(ctx);
        textSize = DensityUtil.px2sp(ctx, ctx.getResources().getDimensionPixelSize(
                R.dimen.default_size));
        // enlarge text when a non-default text size is chosen
        if (SharedPreferenceUtils.getInstance(ctx)
                .getSharedKeyInt("text_size") != 0) {
            textSize *= 1.3;
        }
        // Must exist before groupWordItems runs, because that method appends into it.
        groupedList = new ArrayList<>();
        groupWordItems();
    }
    
    private void groupWordItems() {
    	Log.e("AnswerResultListAdapter","groupWordItems()");
    	List<WordItem> rights = new ArrayList<>();
    	List<WordItem> wrongs = new ArrayList<>();
    	int index = 0;
    	for(WordItem item : this.wordItems) {
    		// Records each word's index in the caller's list, so a click can point back to that
    		// index after the words are regrouped.
    		item.setOldIndex(index++);
    		if (item.getIsCorrect() == 1) {
    			rights.add(item);
    		} else {
    			wrongs.add(item);
    		}
    	}
    	// A group with no words gets no header, so an all-correct result shows only the right
    	// section.
    	if (wrongs.size()>0) {// wrongs group
			// getView reads this header's status, 0 here for the wrong section, and its wrongs
			// count to build the header text.
			WordItem wrongCategory = new WordItem(0);
			wrongCategory.setWrongs(wrongs.size());
			wrongs.add(0, wrongCategory);// header position
			groupedList.addAll(wrongs);
		}
    	
    	if (rights.size()>0) {// rights group
    		WordItem rightCategory = new WordItem(1);
    		rightCategory.setRights(rights.size());
			rights.add(0, rightCategory);// header position
			groupedList.addAll(rights);
		}
	}

    @SuppressLint("InflateParams")
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {
    	View view = null;
        if (groupedList != null && groupedList.size() > position) {
            final WordItem wordItem = groupedList.get(position);
            // Rows whose wid is empty are drawn as section headers; all other rows are drawn as
            // words.
            if (StringUtil.isEmpty(wordItem.getWid())) {// section header
            	view = inflater.inflate(R.layout.result_group_header, null);
				TextView lvHeader = (TextView) view.findViewById(R.id.lv_header_text);
				int number = 0;
				String txt = null;
				// Status 0 is the wrong section with a red background, and 1 is the right section
				// with a green one.
				switch (wordItem.getStatus()) {
				case 0:
					number = wordItem.getWrongs();
					txt = mContext.getResources().getString(R.string.answered_wrong);
					lvHeader.setBackgroundResource(R.color.red);
					break;
				case 1:
					number = wordItem.getRights();
					txt = mContext.getResources().getString(R.string.answered_right);
					lvHeader.setBackgroundResource(R.color.main_green);
					break;
				}
				// Each "0" in the string resource is replaced by the section count, so with 4
				// wrong words every 0 becomes 4.
				lvHeader.setText(txt.replace("0", number+""));
            	view.setTag(lvHeader);
            	// tag_one marks this row as a header; word rows put their audio in tag_one and
            	// their cpid in tag_two instead, for code that reads the row tags.
            	view.setTag(R.id.tag_one, "HEADER_TEXT");
            } else {
            	// A fresh row is inflated on every call, and convertView is never reused, because
            	// header rows and word rows use different layouts.
            	final ViewHolder holder = new ViewHolder();
            	view = inflater.inflate(R.layout.item_answer_result,null);
                holder.mCnName = (TextView) view.findViewById(R.id.answer_result_cn_name);
                holder.mEnName = (TextView) view.findViewById(R.id.answer_result_en_name);
                holder.mAdd = (ImageView) view.findViewById(R.id.course_select_item_point);
                holder.mCnName.setTextSize(textSize);
                holder.mEnName.setTextSize(textSize);
                view.setTag(holder);
                view.setTag(R.id.tag_one, wordItem.getAudio());
                view.setTag(R.id.tag_two, wordItem.getCpid());
                if (wordItem != null) {
                    holder.mCnName.setText(wordItem.getChinese());
                    holder.mEnName.setText(wordItem.getTranslation().getChinese());
                    if(wordItem.isAddStatus()){
                        holder.mAdd.setImageResource(R.drawable.word_remove_blue);
                    }else{
                        holder.mAdd.setImageResource(R.drawable.word_add_blue);
                    }
                }
                holder.mAdd.setOnClickListener(new View.OnClickListener() {
                    
                    @Override
                    public void onClick(View v) {
                        if (mDeleteListener != null) {
                            if (wordItem.isAddStatus()) {
                                // Code 0 removes an added word and 1 adds it. The original index
                                // and the grouped position differ by the header rows above the
                                // word, so the first wrong word has grouped position 1.
                                mDeleteListener.addOrRemoveNewWord(0, wordItem.getOldIndex(), position);
                            } else {
                                mDeleteListener.addOrRemoveNewWord(1, wordItem.getOldIndex(), position);
                            }
                        }
                    }
                });
			}
        } 
        return view;
    }

    public void setListener(NewWordDelOrInsertInteface listener) {
        mDeleteListener = listener;
    }

    class ViewHolder {
        TextView mCnName;
        TextView mEnName;
        ImageView mAdd;
    }

	@Override
	public int getCount() {
		Log.e("AnswerResultListAdapter","getCount()"+groupedList.size());
		return groupedList.size();
	}

	@Override
	public Object getItem(int position) {
		return groupedList.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
}
