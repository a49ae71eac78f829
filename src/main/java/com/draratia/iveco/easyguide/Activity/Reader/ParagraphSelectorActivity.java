package com.draratia.iveco.easyguide.Activity.Reader;

import android.os.Bundle;

import androidx.appcompat.widget.SearchView;
import androidx.viewpager.widget.ViewPager;

import com.draratia.iveco.easyguide.Activity.BaseActivity;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;
import com.google.android.material.tabs.TabLayout;

/**
 * A manual's contents on phones: the table of contents and the A-Z index in two tabs, and a
 * search on the titles; a paragraph tapped opens in LumViewerActivity. The manual is the one in
 * OpenManualSingleton, its content the one LumSingleton holds; its toolbar is set by the tabs.
 */
public class ParagraphSelectorActivity extends BaseActivity {

    private TabLayout tabLayout;
    private ViewPager viewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_paragraph_selector);
        tabLayout = findViewById(R.id.tab_layout);
        viewPager = findViewById(R.id.pager);
        viewPager.addOnPageChangeListener(new TabLayout.TabLayoutOnPageChangeListener(tabLayout));
        tabLayout.addOnTabSelectedListener(new TabLayout.ViewPagerOnTabSelectedListener(viewPager));
        showContents("");

        SearchView searchView = findViewById(R.id.search_bar);
        searchView.setIconifiedByDefault(false);
        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String query) {
                return false;
            }

            @Override
            public boolean onQueryTextChange(String newText) {
                IndexesHolder.indexesHolder.setFilterActive(newText != null && !newText.equals(""));
                showContents(newText == null ? "" : newText);
                return false;
            }
        });
    }

    /** Both tabs showing the titles that contain the filter, the current tab kept. */
    private void showContents(String filter) {
        int currentTab = viewPager.getCurrentItem();
        viewPager.setAdapter(new PagerAdapter(getSupportFragmentManager(), tabLayout.getTabCount(), filter));
        viewPager.setCurrentItem(currentTab);
    }

    @Override
    public boolean onSupportNavigateUp() {
        onBackPressed();
        return true;
    }
}
