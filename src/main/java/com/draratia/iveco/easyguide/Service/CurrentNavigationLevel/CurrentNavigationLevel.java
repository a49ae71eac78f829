/*
 * A shared stack of DynamicLevel entries behind one static instance. putCurrentNavigationLevel
 * pushes onto the end, getCurrentNavigationLevel reads the last entry pushed, popNavigationLevel
 * removes it, and clearNavigationLevels empties the stack.
 */
package com.draratia.iveco.easyguide.Service.CurrentNavigationLevel;

import com.draratia.iveco.easyguide.Model.DynamicLevel;

import java.util.ArrayList;

public class CurrentNavigationLevel{

    public static final CurrentNavigationLevel currentNavigationLevel = new CurrentNavigationLevel();

    private ArrayList<DynamicLevel> currentLevel = new ArrayList<>();

    public void putCurrentNavigationLevel(DynamicLevel dynamicLevel){

        this.currentLevel.add(dynamicLevel);

    }

    public DynamicLevel getCurrentNavigationLevel() {

        // Throws IndexOutOfBoundsException when the stack is empty, because size()-1 is then -1.
        return this.currentLevel.get(this.currentLevel.size()-1);
    }

    public void popNavigationLevel(){


        // Popping an empty stack does nothing.
        if(this.currentLevel.size()>0){

            this.currentLevel.remove(this.currentLevel.size()-1);
        }

    }

    public void clearNavigationLevels(){

        // Swaps in a new list, so a list taken earlier from getCurrentLevel keeps its old entries.
        this.currentLevel = new ArrayList<>();
    }





    public ArrayList<DynamicLevel> getCurrentLevel() {
        // Hands out the live list, so changes through it alter the stack.
        return currentLevel;
    }

    public void setCurrentLevel(ArrayList<DynamicLevel> currentLevel) {
        this.currentLevel = currentLevel;
    }


}
