/*
 * Shows the open manual's paragraphs in an expandable list, either as a table of contents or as an
 * A-Z index, optionally narrowed by a filter text. onCreateView reads the manual and vehicle from
 * their singletons, builds the shown header and child lists with generateCurrentLists, and
 * attaches the adapter; in "az" mode it also adds a side menu of headers that scrolls the list. A
 * child click maps filtered positions back to the full structure through headerRefs and
 * childrenRefs, turns them into paragraph indexes with getCorrectIndexes, and either loads the
 * paragraph in the landscape host on large screens or starts LumViewerActivity. The titles of
 * expanded table-of-contents groups go into a static list shared by every instance, and
 * correctIndexes is kept across recreation through the saved-state bundle.
 */
package com.draratia.iveco.easyguide.Activity.Reader;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;

import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.IndexesHolder.IndexesHolder;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import java.util.ArrayList;
import java.util.HashMap;

public class ParagraphSelectorFragment extends Fragment {
    private ExpandableListView accordionView;
    private ArrayList<String> currentListDataHeader;
    private HashMap<String, ArrayList<String>> currentListDataChild;
    /**
     * Set only while a filter is active: entry k is the index in the full structure of the k-th
     * shown group. Null when the filter is empty.
     */
    private ArrayList<Integer> headerRefs;
    /**
     * Keyed by full group index, not shown index; each value lists, in shown order, the full child
     * indexes kept for that group. Null when the filter is empty.
     */
    private HashMap<Integer, ArrayList<Integer>> childrenRefs;
    private Manual manual;
    private Vehicle vehicle;
    private String currentMode;
    /**
     * Last selected paragraph position, {0,0} until a child is clicked, a held index is mapped on
     * a tablet, or a saved state is restored.
     */
    private int[] correctIndexes = new int[]{0,0};
    /**
     * Static, so it outlives each fragment and is shared by all of them; it is changed only in
     * "table_of_content" mode.
     */
    private static ArrayList<String> staticExpandedGroupPointer = new ArrayList<String>();

    public ParagraphSelectorFragment() {
        // Required empty public constructor
    }

    /**
     * A mode other than "table_of_content" selects the A-Z structure. The filter must not be null,
     * since generateCurrentLists calls equals on it; the empty string means no filtering.
     */
    public static ParagraphSelectorFragment newInstance(String mode, String filter) {
        ParagraphSelectorFragment fragment = new ParagraphSelectorFragment();
        Bundle args = new Bundle();
        args.putString("mode", mode);
        args.putString("filter", filter);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_paragraph_selector, container, false);
        accordionView = rootView.findViewById(R.id.accordion);
        accordionView.setGroupIndicator(null);
        manual = OpenManualSingleton.openManualSingleton.getOpenManual();
        vehicle = SelectedVehicleSingleton.selectedVehicleSingleton.getSelectedVehicle();
        Intent intent = getActivity().getIntent();
        Bundle getBundle = intent.getExtras();
        // On first creation there is no bundle and correctIndexes stays {0,0}.
        if(savedInstanceState!=null)
            correctIndexes = savedInstanceState.getIntArray("correctIndexes");
        String mode = getArguments().getString("mode");
        currentMode = mode;
        String filter = getArguments().getString("filter");

        final String selectedManualName = manual.getName();
        final String selectedMode = mode;
        //if tablet, don't show back+title header
        Toolbar mToolbar = getActivity().findViewById(R.id.manual_toolbar);
        // On large screens with a fresh creation the host is cast to LumActivityLandscape and
        // shown a paragraph at once: the held indexes if set, else {0,0}, always read as table of
        // contents. On recreation this step is skipped.
        if (Utils.isLargeScreen((Activity)getContext())){
            if(savedInstanceState==null){
                if(IndexesHolder.indexesHolder.areIndexesSet()){
                    // In "az" mode the holder keeps A-Z positions: mapped back to the table of
                    // contents, which loadParagraph reads them as.
                    int[] heldIndexes = IndexesHolder.indexesHolder.getCurrentIndexes();
                    correctIndexes = LumSingleton.selectedLum.getCorrectIndexes(heldIndexes[0], heldIndexes[1], IndexesHolder.indexesHolder.getCurrentMode());
                }
                ((LumActivityLandscape)getActivity()).loadParagraph(correctIndexes, "table_of_content");
            }
        }else {
            ((AppCompatActivity) getActivity()).setSupportActionBar(mToolbar);
            TextView mTitle = getActivity().findViewById(R.id.toolbar_title);
            if (mTitle != null) {
                mTitle.setText(selectedManualName);
            }
        }
        ((AppCompatActivity) getActivity()).getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        if(mode.equals("table_of_content")) {
            // pair[0] is the ordered header list, pair[1] maps each header to its children.
            Object[] pair = LumSingleton.selectedLum.getParagraphStructure();
            generateCurrentLists((ArrayList<String>) pair[0], (HashMap<String, ArrayList<String>>) pair[1], filter);
        } else{
            Object[] pair = LumSingleton.selectedLum.getAZStructure();
            generateCurrentLists((ArrayList<String>) pair[0], (HashMap<String, ArrayList<String>>) pair[1], filter);
        }
        if (selectedMode.equals("az")) {
            LayoutInflater layoutInflater = getLayoutInflater();
            RelativeLayout accordionLayout = rootView.findViewById(R.id.accordion_fragment);
            RelativeLayout.LayoutParams layoutParamsDrawer = new RelativeLayout.LayoutParams( RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT );
            layoutParamsDrawer.setMargins(0,Utils.convertToPx(getContext(),50),0,0);
            LinearLayout sideMenu =
                    (LinearLayout)layoutInflater.inflate(R.layout.side_menu, null);
            layoutParamsDrawer.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            // An alpha of 1 out of 255 leaves the side menu background almost fully transparent.
            sideMenu.getBackground().setAlpha(1);
            sideMenu.setLayoutParams(layoutParamsDrawer);
            View.OnClickListener handler = new View.OnClickListener() {
                public void onClick(View v) {
                    TextView selector = (TextView) v;
                    String selectedTitle = selector.getText().toString();
                    // skip counts flat list rows: each group before the tapped one adds its header
                    // row plus one row per child, which holds because every group is expanded in
                    // "az" mode. With A (3 children) and B (2) before C, tapping C gives 4 + 3 =
                    // 7, the row of C's header.
                    int skip = 0;
                    for (int i = 0; i < currentListDataHeader.size(); i++) {
                        if(currentListDataHeader.get(i).equals(selectedTitle))
                            break;
                        skip = skip + (currentListDataChild.get(currentListDataHeader.get(i)).size() + 1);
                    }
                    accordionView.setSelection(skip);
                }
            };
            // Consumes every event: a press shows the header as a centred toast, and a release
            // fires the click listener through performClick, which is the only way the click
            // reaches it.
            View.OnTouchListener toastHandler = new View.OnTouchListener(){
                public boolean onTouch(View v, MotionEvent event) {

                    switch (event.getAction()) {
                        case MotionEvent.ACTION_DOWN: {
                            // PRESSED
                            Toast toast = Toast.makeText(getContext(), ((TextView) v).getText().toString(), Toast.LENGTH_SHORT);
                            toast.setGravity(Gravity.CENTER_VERTICAL, 0, 0);
                            toast.show();
                            return true;
                        }
                        case MotionEvent.ACTION_UP: {
                            // RELEASED
                            v.performClick();
                            return true;
                        }
                    }
                    return true;
                }
            };
            for (String item : currentListDataHeader){
                TextView text = (TextView) layoutInflater.inflate(R.layout.side_menu_item,null);
                text.setText(item);
                text.setOnClickListener(handler);
                text.setOnTouchListener(toastHandler);
                sideMenu.addView(text);

            }
            accordionLayout.addView(sideMenu);
            //hide side menu on loading if not tablet
            boolean isTablet = Utils.isLargeScreen((Activity) getContext());
            // On phones in landscape the side menu is built but taken off again.
            boolean isLandscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
            if (!isTablet && isLandscape){
                accordionLayout.removeView(sideMenu);
            }
        }
        final ExpandableListAdapter listAdapter = new ExpandableListAdapter(getContext(),currentListDataHeader, currentListDataChild, mode);
        accordionView.setAdapter(listAdapter);

        // Must run after setAdapter, since expandGroup works on the adapter's groups.
        setExpandedGroups(filter);

        accordionView.setOnChildClickListener(new ExpandableListView.OnChildClickListener() {
            @Override
            public boolean onChildClick(ExpandableListView parent, View v, int groupPosition,
                                        int childPosition, long id) {
                // Turns shown positions back into full ones. groupPosition is replaced first, and
                // it then serves as the key, because childrenRefs is keyed by full index. Example:
                // if only full groups 2 and 5 were kept, tapping shown group 1, child 0 gives
                // group 5 and the first kept child index stored for group 5.
                if(headerRefs!=null || childrenRefs!=null){
                    groupPosition = headerRefs.get(groupPosition);
                    childPosition = childrenRefs.get(groupPosition).get(childPosition);
                }
                correctIndexes = LumSingleton.selectedLum.getCorrectIndexes(groupPosition, childPosition, selectedMode);
                //if is a tablet, don't load a new activity, just update the text
                // On a tablet the paragraph is shown in the host activity instead of starting a
                // new one.
                if(Utils.isLargeScreen(getActivity())){
                    ((LumActivityLandscape)getActivity()).loadParagraph(correctIndexes, selectedMode);
                }else {

                    Intent intent = new Intent(getContext(), LumViewerActivity.class);
                    intent.putExtra("paragraphIndexes", correctIndexes);
                    intent.putExtra("mode", selectedMode);
                    // Puts back the manual and vehicle captured in onCreateView before the viewer
                    // starts.
                    SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(vehicle);
                    OpenManualSingleton.openManualSingleton.setOpenManual(manual);
                    startActivity(intent);
                }
                return false;
            }
        });
        accordionView.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {

            @Override
            public void onGroupExpand(int groupPosition) {
                // Tracks expanded groups by title, so a title appearing twice would be removed
                // once per collapse.
                if(selectedMode.equals("table_of_content")) {
                    staticExpandedGroupPointer.add(currentListDataHeader.get(groupPosition));
                }
            }
        });
        accordionView.setOnGroupCollapseListener(new ExpandableListView.OnGroupCollapseListener() {

            @Override
            public void onGroupCollapse(int groupPosition) {
                if(selectedMode.equals("table_of_content")) {
                    staticExpandedGroupPointer.remove(currentListDataHeader.get(groupPosition));
                }
            }
        });
        accordionView.setOnGroupClickListener(new ExpandableListView.OnGroupClickListener() {
            @Override
            public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition,
                                        long id) {
                // Returning true consumes header taps in "az" mode, so those groups cannot be
                // collapsed and the side menu's row arithmetic stays valid.
                if (selectedMode.equals("az")){
                    return true;
                }else{
                    return false;
                }
            }
        });
        return rootView;
    }

    /**
     * A child is kept when the child or its header contains the filter, compared in upper case, so
     * a matching header keeps all of its children. A group with no kept children is dropped, even
     * when its header matches. Example: filter "oil" on header "Engine" with children "Oil level"
     * and "Belts" keeps only "Oil level" and stores childrenRefs {i: [0]}.
     */
    private void generateCurrentLists(ArrayList<String> listDataHeader, HashMap<String, ArrayList<String>> listDataChild, String filter){

        currentListDataHeader = new ArrayList<>();
        currentListDataChild = new HashMap<>();

        if(!filter.equals("")){
            headerRefs = new ArrayList<>();
            childrenRefs = new HashMap<>();
            for(int i = 0; i < listDataHeader.size(); i++){
                ArrayList<String> keptChildren = new ArrayList<>();
                for(int j = 0; j < listDataChild.get(listDataHeader.get(i)).size(); j++){
                    if((listDataChild.get(listDataHeader.get(i)).get(j).toUpperCase().contains(filter.toUpperCase())) || (listDataHeader.get(i).toUpperCase().contains(filter.toUpperCase()))){
                        keptChildren.add(listDataChild.get(listDataHeader.get(i)).get(j));
                        ArrayList<Integer> keptChildIndexes;
                        // Gets or creates the index list for full group i; put runs again on each
                        // kept child, which is harmless because the same list is stored.
                        if(childrenRefs.get(i) == null) {
                            keptChildIndexes = new ArrayList<>();
                        }else{
                            keptChildIndexes = childrenRefs.get(i);
                        }
                        keptChildIndexes.add(j);
                        childrenRefs.put(i, keptChildIndexes);
                    }
                }
                if(keptChildren.size()>0){
                    currentListDataChild.put(listDataHeader.get(i), keptChildren);
                    currentListDataHeader.add(listDataHeader.get(i));
                    headerRefs.add(i);
                }
            }
        }else{
            // With no filter the given list and map are used as they are, with no copy, and null
            // refs tell the click listener to skip remapping.
            headerRefs = null;
            childrenRefs = null;
            currentListDataHeader = listDataHeader;
            currentListDataChild = listDataChild;
        }
    }

    private void setExpandedGroups(String filter){
        // By operator precedence this reads (filter set and table of contents) or "az": every
        // group opens without animation in those cases, while an unfiltered table of contents
        // starts collapsed.
        if(!filter.equals("") && currentMode.equals("table_of_content") || (currentMode.equals("az")))
            for(int i = 0; i < currentListDataHeader.size(); i++)
                accordionView.expandGroup(i,false);
    }
    @Override
    public void onResume() {
        super.onResume();
        if(accordionView!=null){  //check not first fragment loading
            if(accordionView.getExpandableListAdapter()!=null){
                ((ExpandableListAdapter)accordionView.getExpandableListAdapter()).notifyDataSetChanged();
                if(!IndexesHolder.indexesHolder.isFilterActive() && IndexesHolder.indexesHolder.getCurrentMode().equalsIgnoreCase("table_of_content"))
                    expandGroupIfNeeded(IndexesHolder.indexesHolder.getCurrentIndexes()[0]);
            }
        }
    }

    private void expandGroupIfNeeded(int groupPosition) {
        // Expands only a collapsed group, and only when the list has groups and this group has
        // children, with animation.
        if (!accordionView.isGroupExpanded(groupPosition)
                && accordionView.getExpandableListAdapter().getGroupCount() > 0
                && accordionView.getExpandableListAdapter().getChildrenCount(groupPosition) > 0) {
            accordionView.expandGroup(groupPosition , true);
        }

    }

    @Override
    public void onSaveInstanceState(Bundle savedInstanceState) {
        super.onSaveInstanceState(savedInstanceState);
        // Read back in onCreateView so the selection survives recreation.
        savedInstanceState.putIntArray("correctIndexes", correctIndexes);
    }
}
