package com.draratia.iveco.easyguide.Service.SelectedTabHelper;

/**
 * Holds the selected tab index in one shared instance; the index is -1, nothing saved, until a
 * caller sets it.
 */
public class SelectedTabHelper {

    public static final SelectedTabHelper selectedTabHelper = new SelectedTabHelper();

    private int tabIndex = -1;

    public void setTabIndex(int index){
        this.tabIndex = index;
    }

    public int getTabIndex(){
        return this.tabIndex;
    }
}
