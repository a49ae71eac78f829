package com.draratia.iveco.easyguide.Service.SelectedTabHelper;

/**
 * Holds the selected tab index in one shared instance; the index starts at 0 until a caller sets
 * it.
 */
public class SelectedTabHelper {

    public static final SelectedTabHelper selectedTabHelper = new SelectedTabHelper();

    private int tabIndex;

    public void setTabIndex(int index){
        this.tabIndex = index;
    }

    public int getTabIndex(){
        return this.tabIndex;
    }
}
