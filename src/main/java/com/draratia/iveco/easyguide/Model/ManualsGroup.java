/*
 * Groups manuals under a group number as a Realm record and keeps a UI expanded flag.
 * getAvailableManuals builds the visible list: it keeps only manuals that are present and marked
 * to show. It then orders them by orderWeight and then by localized language name.
 */
package com.draratia.iveco.easyguide.Model;

import android.content.Context;

import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.RealmList;
import io.realm.RealmObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class ManualsGroup extends RealmObject {
    private String groupNumber;

    private RealmList<Manual> manuals;

    /**
     * Starts false in the constructor, so a new group shows collapsed.
     */
    private boolean isExpanded;

    public ManualsGroup() {
        isExpanded = false;
    }

    public RealmList<Manual> getManuals() {
        return manuals;
    }

    /**
     * Builds a new list each call, so sorting it does not reorder the stored Realm list. A null
     * manuals list gives an empty result.
     */
    public List<Manual> getAvailableManuals(final  Context context) {
        List<Manual> listManuals = new ArrayList<>();
        Manual manual;

        if(manuals != null)
        {
            for(int i=0; i<manuals.size(); i++)
            {
                manual = manuals.get(i);

                // A manual must be both present and shown; either flag false excludes it.
                if(manual.isPresent() && manual.isShowManual())
                    listManuals.add(manual);
            }
        }

        // Sorts by ascending orderWeight, then breaks ties by localized language name, ignoring
        // case. For example, weights 1 and 2 put weight 1 first; with equal weights, "english"
        // comes before "German".
        Collections.sort(listManuals, new Comparator<Manual>() {
            @Override
            public int compare(Manual obj1, Manual obj2) {
                // ## Ascending order
                Integer order1 = obj1.getOrderWeight();
                Integer order2 = obj2.getOrderWeight();

                String language1 = Utils.localizeLanguageName(context, obj1.getLanguageName());
                String language2 = Utils.localizeLanguageName(context, obj2.getLanguageName());

                // Compare order weigth
                if (!order1.equals(order2))
                    return order1.compareTo(order2);
                else
                // Compare languages
                return StringUtils.compareIgnoreCase(language1, language2);
            }
        });

        return listManuals;
    }

    public void setManuals(RealmList<Manual> manuals) {
        this.manuals = manuals;
    }

    public boolean isExpanded() {
        return isExpanded;
    }

    public void setExpanded(boolean expanded) {
        isExpanded = expanded;
    }

    public String getGroupNumber() {
        return groupNumber;
    }

    public void setGroupNumber(String groupNumber) {
        this.groupNumber = groupNumber;
    }
}
