/*
 * Lays out the children of one DynamicLevel as a grid of tiles and hands them to TilesAdapter.
 * With no container, the level comes from the top of CurrentNavigationLevel; inside a container (a
 * tab), it comes from the "level" and "position" arguments. The column count depends on
 * orientation and screen size and is recomputed when the configuration changes. The ProgressDialog
 * created here is shared with the adapter and cancelled when the fragment is destroyed.
 */
package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles;

import android.app.ProgressDialog;
import android.content.res.Configuration;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Model.DynamicLevel;
import com.draratia.iveco.easyguide.R;
import com.draratia.iveco.easyguide.Service.CurrentNavigationLevel.CurrentNavigationLevel;
import com.draratia.iveco.easyguide.Service.Utility.Utils;

import io.realm.Realm;
import io.realm.RealmList;

public class TilePageFragment extends Fragment {

    private TilesAdapter adapter;
    /**
     * Created in onCreateView and passed to the adapter, which hands it to GetLUMs when a final
     * tile is tapped.
     */
    private ProgressDialog progress;
    private DynamicLevel currentLevel;
    private Realm mRealm;

    public TilePageFragment() {
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_tiles, container, false);

        // -1 marks "not in a tab"; the adapter then leaves the selected tab index alone.
        int thisCurrentTabPosition = -1;

        // Hosted in a container: the level comes from the arguments, otherwise from the navigation stack
        if (container == null) {
            currentLevel = CurrentNavigationLevel.currentNavigationLevel.getCurrentNavigationLevel();
        } else {
            // Tab hosts must put a parcelable "level" and an int "position" in the arguments.
            currentLevel = getArguments().getParcelable("level");
            thisCurrentTabPosition = getArguments().getInt("position");
        }

        RealmList<DynamicLevel> levels = currentLevel.getChildren();

        progress = new ProgressDialog(getContext());

        RecyclerView recyclerView = (RecyclerView) view.findViewById(R.id.RecyclerViewTiles);

        int orientation = this.getResources().getConfiguration().orientation;
        // Landscape always gets 3 columns, even on a large screen; portrait gets 1 on a large
        // screen and 2 otherwise.
        int numberOfColumns = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = 3;
        } else if (Utils.isLargeScreen(getActivity())) {
            numberOfColumns = 1;
        }
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));

        adapter = new TilesAdapter(getActivity(), levels, progress, thisCurrentTabPosition);
        recyclerView.setAdapter(adapter);
        recyclerView.scheduleLayoutAnimation();
        recyclerView.invalidate();
        return view;
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

        int orientation = this.getResources().getConfiguration().orientation;
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.RecyclerViewTiles);
        int numberOfColumns = 2;
        if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
            numberOfColumns = 3;
        } else if (Utils.isLargeScreen(getActivity())) {
            numberOfColumns = 1;
        }

        // Only the layout manager is replaced; the adapter and its data stay attached.
        recyclerView.setLayoutManager(new GridLayoutManager(getActivity(), numberOfColumns));

        recyclerView.scheduleLayoutAnimation();
        recyclerView.invalidate();
    }


    @Override
    public void onResume() {
        super.onResume();
        // Replays the layout animation each time the fragment comes back to the foreground.
        RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.RecyclerViewTiles);
        recyclerView.scheduleLayoutAnimation();
        recyclerView.invalidate();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // A dialog still showing from a request started on a tile is cancelled so that it does not
        // outlive the fragment.
        if (progress != null && progress.isShowing()){
            progress.cancel();
        }
    }

}
