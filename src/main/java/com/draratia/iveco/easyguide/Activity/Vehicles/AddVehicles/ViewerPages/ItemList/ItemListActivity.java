package com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.ItemList;

import android.content.res.Configuration;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.draratia.iveco.easyguide.Activity.Vehicles.AddVehicles.ViewerPages.Tiles.TilePageActivity;
import com.draratia.iveco.easyguide.R;

/**
 * List page of the add-vehicle navigation: the pushed level's children as a list rather than a
 * grid, with the tile page's title, taps, Cancel and back.
 */
public class ItemListActivity extends TilePageActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        showAsList();
    }

    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        showAsList();
    }

    private void showAsList() {
        RecyclerView list = findViewById(R.id.RecyclerViewTiles);
        list.setLayoutManager(new LinearLayoutManager(this));
    }
}
