/*
 * Shared navigation state behind one static instance: a pair of indexes with a flag saying whether
 * they were set, a mode string that starts as "table_of_content", and a filter flag.
 */
package com.draratia.iveco.easyguide.Service.IndexesHolder;

public class IndexesHolder{


    public static final IndexesHolder indexesHolder = new IndexesHolder();
    private int[] currentIndexes = new int[2];
    private boolean initialized = false;
    private String currentMode = "table_of_content";
    private boolean filterIsActive = false;

    public void setCurrentIndexes(int[] currentIndexes){

        // Keeps a reference to the caller's array, so later changes to that array show through
        // getCurrentIndexes.
        this.currentIndexes = currentIndexes;
        this.initialized = true;

    }

    public void setCurrentMode(String mode){

        this.currentMode = mode;

    }

    public int[] getCurrentIndexes(){ return this.currentIndexes; }

    public String getCurrentMode(){ return this.currentMode; }
    
    public boolean areIndexesSet(){ return this.initialized; }

    public void clearIndexes(){

        // The flag reset here lets areIndexesSet tell a stored {0,0} apart from cleared indexes.
        this.currentIndexes = new int[2];
        this.initialized = false;
    }

    public void setFilterActive(boolean active){

        this.filterIsActive = active;
    }
    public boolean isFilterActive(){ return this.filterIsActive; }

}
