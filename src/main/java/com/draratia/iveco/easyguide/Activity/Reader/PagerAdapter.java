/*
 * Supplies the pages of a tabbed pager: position 0 is a ParagraphSelectorFragment in
 * "table_of_content" mode and position 1 one in "az" mode, both sharing one filter. getCount
 * returns the tab count given to the constructor, so any position above 1 gets null from getItem.
 */
package com.draratia.iveco.easyguide.Activity.Reader;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

public class PagerAdapter extends FragmentStatePagerAdapter {
    private int mNumOfTabs;
    private String filter;

    public PagerAdapter(FragmentManager fm, int mNumOfTabs, String filter) {
        super(fm);
        this.mNumOfTabs = mNumOfTabs;
        this.filter = filter;
    }

    @Override
    public Fragment getItem(int position) {
        switch (position) {
            case 0:
                return ParagraphSelectorFragment.newInstance("table_of_content", filter);
            case 1:
                return ParagraphSelectorFragment.newInstance("az", filter);
            default:
                return null;
        }
    }

    @Override
    public int getCount() {
        return mNumOfTabs;
    }

    public String getCurrentFilter() {
        return filter;
    }
}
