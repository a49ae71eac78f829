/*
 * Shows a mixed list of bookmarked vehicles, manuals and paragraph bookmarks in a RecyclerView,
 * choosing each row layout from the item's getType() value. All items come in one RealmList of
 * BookmarksList, so the type number an item reports must match its concrete class, because
 * onBindViewHolder casts by that number. Only paragraph bookmarks react to taps. A tap loads the
 * manual's LUM from device storage. On large screens it then fills the host BookmarksFragment in
 * place; on smaller screens it launches LumViewerActivity with the paragraph indexes.
 */
package com.draratia.iveco.easyguide.Activity.Bookmark;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.Reader.LumViewerActivity;
import com.draratia.iveco.easyguide.Model.Bookmark;
import com.draratia.iveco.easyguide.Model.Manual;
import com.draratia.iveco.easyguide.Model.Vehicle;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.Lum.LumSingleton;
import com.draratia.iveco.easyguide.Service.OpenManualSingleton.OpenManualSingleton;
import com.draratia.iveco.easyguide.Service.SelectedVehicle.SelectedVehicleSingleton;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.RealmList;

public class BookmarksAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

    /**
     * Backing data owned by the caller; its size drives getItemCount and each entry's getType()
     * drives the view type.
     */
    private RealmList<BookmarksList> bookmarksList;
    private Context context;
    /**
     * Holds the first two indexes of the last tapped bookmark. It is overwritten on every tap and
     * passed on as an int array extra or to loadParagraph.
     */
    private int[] correctIndexes = {0, 0};
    private BookmarksFragment fragment;
    /**
     * Panels on the host screen; on large screens a tap hides the empty-state panel and shows the
     * bookmarks panel.
     */
    private LinearLayout noBookmarksLayout;
    private LinearLayout bookmarksLayout;
    private LayoutInflater mInflater;

    /**
     * The context is later cast to Activity for the screen-size check and for
     * startActivityForResult, so it has to be an Activity.
     */
    BookmarksAdapter(Context context, RealmList<BookmarksList> bookmarksList, BookmarksFragment fragment, LinearLayout noBookmarksLayout, LinearLayout bookmarksLayout) {
        this.context = context;
        this.bookmarksList = bookmarksList;
        this.fragment = fragment;
        this.noBookmarksLayout = noBookmarksLayout;
        this.bookmarksLayout = bookmarksLayout;
    }

    @NonNull
    @Override
    public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

        RecyclerView.ViewHolder viewHolder = null;
        LayoutInflater inflater = LayoutInflater.from(parent.getContext());
        // Type numbers follow getType(): 1 is a vehicle, 2 a manual and 3 a paragraph bookmark,
        // and each gets its own layout and holder.
        switch (viewType) {
            case 1:
                viewHolder = new VehicleViewHolder(inflater.inflate(R.layout.item_vehicle_bookmarked, parent, false));
                break;
            case 2:
                viewHolder = new ManualViewHolder(inflater.inflate(R.layout.item_manual_bookmarked, parent, false));
                break;
            case 3:
                viewHolder = new BookmarkViewHolder(inflater.inflate(R.layout.item_bookmark, parent, false));
                break;
            default:
                break;
        }

        return viewHolder;
    }

    @Override
    public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

        // The holder's view type is the value getType() returned for this item, so each cast below
        // matches the class that type belongs to.
        switch (holder.getItemViewType()) {
            case 1:
                Vehicle vehicle = (Vehicle) bookmarksList.get(position);
                ((VehicleViewHolder) holder).mVehicleBookmarkedName.setText(vehicle.getProduct());
                // Holders are recycled, so the VIN row is both set and cleared here. Without the
                // else branch, a vehicle with no VIN would show the previous row's VIN.
                if (vehicle.getVin() != null) {
                    ((VehicleViewHolder) holder).mVehicleBookmarkedVin.setText(vehicle.getVin());
                    ((VehicleViewHolder) holder).mVehicleBookmarkedVin.setVisibility(View.VISIBLE);
                } else {
                    ((VehicleViewHolder) holder).mVehicleBookmarkedVin.setText(null);
                    ((VehicleViewHolder) holder).mVehicleBookmarkedVin.setVisibility(View.GONE);
                }
                break;
            case 2:
                Manual manual = (Manual) bookmarksList.get(position);
                ((ManualViewHolder) holder).mManualBookmarkedName.setText(manual.getName());
                break;
            case 3:
                final Bookmark bookmark = (Bookmark) bookmarksList.get(position);
                ((BookmarkViewHolder) holder).mChapterName.setText(bookmark.getChapterName());
                ((BookmarkViewHolder) holder).mParagraphName.setText(bookmark.getParagraphName());

                ((BookmarkViewHolder) holder).mBookmarkLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        String pathOnDeviceStorage = bookmark.getManual().getPathOnDeviceStorage();
                        RealmList<Integer> realmIndexes = bookmark.getIndexes();
                        // Only the first two stored indexes are copied, so a bookmark's index list
                        // must hold at least two entries.
                        correctIndexes[0] = realmIndexes.get(0);
                        correctIndexes[1] = realmIndexes.get(1);
                        // Runs before the screen-size branch, with the manual's storage path and
                        // the lum.json file name, so both branches follow the same LUM setup.
                        LumSingleton.createLumFromPath(pathOnDeviceStorage, "lum.json", context.getApplicationContext());
                        // Large screens keep the reader inside this fragment: the empty-state
                        // panel is hidden, the fragment's UI is set up, and then the paragraph is
                        // loaded with the copied indexes.
                        if (Utils.isLargeScreen((Activity) context)) {
                            noBookmarksLayout.setVisibility(View.GONE);
                            bookmarksLayout.setVisibility(View.VISIBLE);
                            fragment.initUI();
                            fragment.loadParagraph(correctIndexes, bookmark.getManual().getVehicle(), bookmark.getManual());
                        } else {
                            Intent intent = new Intent(context, LumViewerActivity.class);
                            intent.putExtra("manualName", bookmark.getManual().getName());
                            intent.putExtra("manualPath", bookmark.getManual().getPathOnDeviceStorage());
                            // The vehicle and manual are handed over through singletons, set
                            // before the activity starts, while the name, path, indexes and
                            // fromBookmarks flag travel as extras.
                            SelectedVehicleSingleton.selectedVehicleSingleton.setSelectedVehicle(bookmark.getManual().getVehicle());
                            OpenManualSingleton.openManualSingleton.setOpenManual(bookmark.getManual());
                            intent.putExtra("paragraphIndexes", correctIndexes);
                            intent.putExtra("fromBookmarks", true);
                            ((Activity) context).startActivityForResult(intent, 1);
                        }
                    }
                });
                break;
            default:
                break;
        }
    }

    @Override
    public int getItemViewType(int position) {

        // Delegates to the item itself, which is what lets one list hold all three kinds of row.
        return bookmarksList.get(position).getType();
    }

    @Override
    public int getItemCount() {
        // A null list counts as empty, so no rows are shown.
        return bookmarksList != null ? bookmarksList.size() : 0;
    }

    class VehicleViewHolder extends RecyclerView.ViewHolder {

        TextView mVehicleBookmarkedName;
        TextView mVehicleBookmarkedVin;

        VehicleViewHolder(View itemView) {
            super(itemView);
            mVehicleBookmarkedName = itemView.findViewById(R.id.vehicle_bookmarked_name);
            mVehicleBookmarkedVin = itemView.findViewById(R.id.vehicle_bookmarked_vin);
        }
    }

    class ManualViewHolder extends RecyclerView.ViewHolder {

        TextView mManualBookmarkedName;

        ManualViewHolder(View itemView) {
            super(itemView);
            mManualBookmarkedName = itemView.findViewById(R.id.manual_bookmarked_name);
        }
    }

    class BookmarkViewHolder extends RecyclerView.ViewHolder {

        TextView mChapterName;
        TextView mParagraphName;
        LinearLayout mBookmarkLayout;

        BookmarkViewHolder(View itemView) {
            super(itemView);
            mChapterName = itemView.findViewById(R.id.chapter_name);
            mParagraphName = itemView.findViewById(R.id.paragraph_name);
            mBookmarkLayout = itemView.findViewById(R.id.bookmark_layout);
        }
    }
}
