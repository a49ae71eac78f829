/*
 * Backs an expandable list from two structures: listDataHeader fixes the group order, and
 * listDataChild maps each header string to that group's child titles. Ids are plain positions and
 * hasStableIds is false. Each time a child row is bound it reads the shared IndexesHolder to
 * decide whether that row is the paragraph being read.
 */
package com.draratia.iveco.easyguide.Activity.Reader;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * The contents of a manual as groups (chapter titles, or A-Z letters) and their paragraph titles.
 * The paragraph being read is marked while the list shows it in its own mode, unfiltered.
 */
public class ExpandableListAdapter extends BaseExpandableListAdapter {

    private final Context context;
    private final ArrayList<String> listDataHeader;
    /**
     * Every header must be a key here, or the child lookups get a null list; duplicate headers
     * share one child list.
     */
    private final HashMap<String, ArrayList<String>> listDataChild;
    /** "table_of_content" or "az". */
    private final String mode;

    public ExpandableListAdapter(Context context, ArrayList<String> listDataHeader, HashMap<String, ArrayList<String>> listDataChild, String mode) {
        this.context = context;
        this.listDataHeader = listDataHeader;
        this.listDataChild = listDataChild;
        this.mode = mode;
    }

    @Override
    public int getGroupCount() {
        return listDataHeader.size();
    }

    @Override
    public int getChildrenCount(int groupPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).size();
    }

    @Override
    public String getGroup(int groupPosition) {
        return listDataHeader.get(groupPosition);
    }

    @Override
    public String getChild(int groupPosition, int childPosition) {
        return listDataChild.get(listDataHeader.get(groupPosition)).get(childPosition);
    }

    @Override
    public long getGroupId(int groupPosition) {
        return groupPosition;
    }

    @Override
    public long getChildId(int groupPosition, int childPosition) {
        // Unique only within its group, which hasStableIds false allows.
        return childPosition;
    }

    @Override
    public boolean hasStableIds() {
        return false;
    }

    @Override
    public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
        // Reuses the recycled row when the list hands one in, inflating only when there is none.
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_group, parent, false);
        }
        ((TextView) convertView.findViewById(R.id.list_header)).setText(getGroup(groupPosition));
        return convertView;
    }

    @Override
    public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.list_item, parent, false);
        }
        TextView title = convertView.findViewById(R.id.list_item);
        title.setText(getChild(groupPosition, childPosition));
        IndexesHolder holder = IndexesHolder.indexesHolder;
        // The holder's indexes are {group, child}; for example, mode "az", holder mode "AZ" and
        // indexes {2, 0} mark the first paragraph of the third group, while any active filter
        // marks none.
        boolean current = holder.areIndexesSet() && !holder.isFilterActive() && mode.equalsIgnoreCase(holder.getCurrentMode())
                && holder.getCurrentIndexes()[0] == groupPosition && holder.getCurrentIndexes()[1] == childPosition;
        // Both style and colour are set on every bind, because a recycled row keeps the marking of
        // the row it showed before.
        title.setTypeface(null, current ? Typeface.BOLD : Typeface.NORMAL);
        title.setTextColor(context.getResources().getColor(current ? R.color.colorAccent : R.color.darkGrey));
        return convertView;
    }

    @Override
    public boolean isChildSelectable(int groupPosition, int childPosition) {
        return true;
    }
}
