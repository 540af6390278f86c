/*
 * Pages through a word test: one question fragment per word, followed by one answer-sheet page.
 * The global current category chooses the fragment classes. Before a question page is built, its
 * position gets a random question type in the shared test-question map. The fragment then receives
 * the word, its index and the total word count.
 */
package com.teldaza.basehellowords.adapter;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.teldaza.basehellowords.R;
import com.teldaza.basehellowords.activity.MyApplication;
import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.fragment.AnswerSheetFragment;
import com.teldaza.basehellowords.fragment.NewWordAnswerSheetFragment;
import com.teldaza.basehellowords.fragment.NewWordTestFragment;
import com.teldaza.basehellowords.fragment.WordTestFragment;
import com.teldaza.basehellowords.pojo.WordItem;

import java.util.HashMap;
import java.util.List;
import java.util.Random;

public class WordTestAdapter extends FragmentStatePagerAdapter {
    /**
     * Must be set before paging, because getCount and getItem read it directly.
     */
    private List<WordItem> wordItems;

    @SuppressLint("UseSparseArrays")
    public WordTestAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setList(List<WordItem> wordItems) {
        this.wordItems = wordItems;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment = null;
        int currentCategory = WordTestConstants.getInstance().getCurrentCategory();
        int size = wordItems.size();
        // The extra page past the last word is the answer sheet (position 10 with 10 words); it
        // comes from getInstance rather than being created here.
        if (position == size) {
            if (currentCategory == 0) {
                fragment = AnswerSheetFragment.getInstance();
            } else {
                fragment = NewWordAnswerSheetFragment.getInstance();
            }
        } else {
            HashMap<Integer, Integer> testQuestionMap = WordTestConstants.getInstance().getTestQuestion();
            // A type is drawn only once per position, so a page recreated by the state adapter
            // keeps its earlier type; values run from 0 to the integer resource minus one.
            if (testQuestionMap.get(position) == null) {
                testQuestionMap.put(position, new Random().nextInt(MyApplication
                        .getInstance().pollAty().getResources()
                        .getInteger(R.integer.item_fragment_word_test_category)));
            }

            if (currentCategory == 0) {
                fragment = new WordTestFragment();
            } else {
                fragment = new NewWordTestFragment();
            }

            Bundle bundle = new Bundle();
            bundle.putSerializable("wordItem", wordItems.get(position));
            bundle.putInt("currentItem", position);
            bundle.putInt("allSize", size);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        // One page more than there are words, to hold the answer sheet.
        return wordItems.size() + 1;
    }
}
