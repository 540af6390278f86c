/*
 * Lists the example sentences for a word; each row shows the sentence with pattern matches
 * highlighted, its translation and a horn icon. Highlighting uses either colored spans or the
 * PinyinView's own highlight mode, depending on the word display setting read at construction. The
 * icon animates only for the row equal to currentPlayIndex. Tapping it hands the icon, the
 * sentence's audio address and the row position to the registered WordShowItemClick. The icon only
 * changes when rows are bound again after setCurrentPlayIndex.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.drawable.AnimationDrawable;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.pojo.SentenceItem;
import com.teldaza.basehellowords.utils.StringUtil;
import com.teldaza.basehellowords.view.PinyinView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WordShowItemAdapter extends BaseAdapter {
    private Context ctx;
    private List<SentenceItem> sentenceItems;
    /**
     * -1 means no row shows the animated horn.
     */
    private int currentPlayIndex = -1;
    private WordShowItemClick mClick;
    /**
     * 0 shows Chinese only; any other value passes pinyin to the PinyinView when the sentence has
     * some. Read once here, so a later change of the setting is not seen by this adapter.
     */
    private int wordShow = 0;
    private float textSize;
    /**
     * Used as a regular expression by highLight and as a plain highlight string by PinyinView.
     */
    private String patStr;

    public WordShowItemAdapter(Context ctx, String patStr, float textSize) {
        this.ctx = ctx;
        this.patStr = patStr;
        wordShow = WordTestConstants.getInstance().getWordShow();
        this.textSize = textSize;
    }

    public void setList(List<SentenceItem> sentenceItems) {
        this.sentenceItems = sentenceItems;
    }

    @Override
    public int getCount() {
        return sentenceItems.size();
    }

    @Override
    public Object getItem(int position) {
        return sentenceItems.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @SuppressLint({ "ResourceAsColor", "InflateParams" })
    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A new row is inflated on every call without reusing convertView, so each row starts with
        // a fresh listener and icon state.
        View view = null;
        if (sentenceItems != null && sentenceItems.size() > position) {
            view = LayoutInflater.from(ctx).inflate(R.layout.item_word_show,
                    null);
            PinyinView mPyTxt = (PinyinView) view
                    .findViewById(R.id.word_show_item_py_txt);
            TextView mTsTxt = (TextView) view
                    .findViewById(R.id.word_show_item_trs_txt);
            final ImageView mHolnView = (ImageView) view
                    .findViewById(R.id.word_holn_img);
            final SentenceItem sentenceItem = sentenceItems.get(position);
            mPyTxt.setTextSize(textSize);
            mTsTxt.setTextSize(textSize);
            setVoiceView(mHolnView, position);

            if (sentenceItem != null) {
                if (wordShow == 0) {
                    SpannableString stringBuffer = highLight(sentenceItem.getChinese());
                    mPyTxt.setText(stringBuffer);
                } else {
                    String pinyin = sentenceItem.getPinyin();
                    if (!StringUtil.isEmpty(pinyin)) {
                        mPyTxt.setHighLight(true);
                        mPyTxt.setHightLightStr(patStr);
                        mPyTxt.setHighlightColor(ctx.getResources().getColor(
                                R.color.app_color));
                        // PinyinView takes the Chinese and the pinyin as one string joined by '^'.
                        mPyTxt.setText(sentenceItem.getChinese() + "^"
                                + sentenceItem.getPinyin());
                    } else {
                        // Without pinyin the row falls back to span highlighting, even in pinyin
                        // mode.
                        SpannableString stringBuffer = highLight(sentenceItem.getChinese());
                        mPyTxt.setText(stringBuffer);
                    }
                }

                // A missing translation leaves the line empty.
                mTsTxt.setText(sentenceItem.getTranslate() != null ? sentenceItem
                        .getTranslate().getChinese() : "");

                // The listener captures this row's sentence and position; the adapter itself does
                // not change currentPlayIndex.
                mHolnView.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        if (getmClick() != null) {
                            String addr = sentenceItem.getAudio();
                            getmClick().setCurrentView(mHolnView, addr, position);
                        }
                    }
                });
            }
        }

        return view;
    }
    
    /**
     * Colors each non-overlapping match of patStr in the app color; e.g. the pattern 好 over 你好好
     * adds spans [1,2) and [2,3). When StringUtil reports patStr empty, the text is returned
     * without spans.
     */
    private SpannableString highLight(String str) {
        SpannableString stringBuffer = new SpannableString(str);
        if(!StringUtil.isEmpty(patStr)){
            Pattern pattern = Pattern.compile(patStr);
            Matcher matcher = pattern.matcher(stringBuffer);
            while(matcher.find()){
                int startInd = matcher.start();
                int endInd = matcher.end();
                stringBuffer.setSpan(new ForegroundColorSpan(ctx.getResources().getColor(R.color.app_color)), startInd,endInd,Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
        }
        return stringBuffer;
    }

    /**
     * The playing row gets the horn animation, whose drawable is cast to AnimationDrawable and
     * started; every other row gets the static horn image.
     */
    private void setVoiceView(ImageView holnView, int position) {
        if (currentPlayIndex == position) {
            holnView.setImageResource(R.drawable.horn_anim_list);
            AnimationDrawable anim = (AnimationDrawable) holnView.getDrawable();
            anim.start();
        } else {
            holnView.setImageResource(R.drawable.horn_2);
        }
    }

    public int getCurrentPlayIndex() {
        return currentPlayIndex;
    }

    public void setCurrentPlayIndex(int currentPlayIndex) {
        this.currentPlayIndex = currentPlayIndex;
    }

    public WordShowItemClick getmClick() {
        return mClick;
    }

    public void setmClick(WordShowItemClick mClick) {
        this.mClick = mClick;
    }

    /**
     * Receives the tapped icon, the sentence's audio address and the row position.
     */
    public interface WordShowItemClick {
        public void setCurrentView(ImageView mHolnView, String addr, int i);
    }

}
