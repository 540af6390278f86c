/*
 * Pages through word items in a ViewPager, creating a fresh fragment for each page with the item
 * and its index as arguments; the global current category picks which fragment class is used.
 */
package com.teldaza.basehellowords.adapter;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.teldaza.basehellowords.controller.WordTestConstants;
import com.teldaza.basehellowords.fragment.NewWordShowFragment;
import com.teldaza.basehellowords.fragment.WordShowFragment;
import com.teldaza.basehellowords.pojo.WordItem;

import java.util.List;

public class WordShowAdapter extends FragmentStatePagerAdapter {
    /**
     * Must be set before the pager asks for a count, because getCount and getItem read it
     * directly.
     */
    private List<WordItem> wordItems;

    public WordShowAdapter(FragmentManager fm) {
        super(fm);
    }

    public void setList(List<WordItem> wordItems) {
        this.wordItems = wordItems;
    }

    @Override
    public Fragment getItem(int position) {
        Fragment fragment;
        // The category is read each time a page is created, so pages built after a category change
        // use the other fragment class.
        if (WordTestConstants.getInstance().getCurrentCategory() == 0) {
            fragment = new WordShowFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("wordItem", wordItems.get(position));
            bundle.putInt("currentItem", position);
            fragment.setArguments(bundle);
        } else {
            fragment = new NewWordShowFragment();
            Bundle bundle = new Bundle();
            bundle.putSerializable("wordItem", wordItems.get(position));
            bundle.putInt("currentItem", position);
            fragment.setArguments(bundle);
        }

        return fragment;
    }

    @Override
    public int getCount() {
        return wordItems.size();
    }
}
