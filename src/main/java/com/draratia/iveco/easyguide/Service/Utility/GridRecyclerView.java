package com.draratia.iveco.easyguide.Service.Utility;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.GridLayoutAnimationController;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

/**
 * RecyclerView that gives each child a grid position for GridLayoutAnimationController, so grid
 * layout animations run in order by row and column.
 */
public class GridRecyclerView extends RecyclerView {

    public GridRecyclerView(@NonNull Context context) {
        super(context);
    }

    public GridRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
    }

    public GridRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context,attrs,defStyle);
    }

    @Override
    protected void attachLayoutAnimationParameters(View child, ViewGroup.LayoutParams params, int index, int count) {
        LayoutManager layoutManager = getLayoutManager();
        // Without an adapter or with another layout manager there are no grid positions to
        // compute.
        if (this.getAdapter() != null && layoutManager instanceof GridLayoutManager) {
            // Check this RecyclerView has adapter set before doing things
            GridLayoutAnimationController.AnimationParameters animationParameters = (GridLayoutAnimationController.AnimationParameters) params.layoutAnimationParameters;
            // If there are no animation parameters, create new once and assign them to
            // the LayoutParams
            if (animationParameters == null) {
                animationParameters = new GridLayoutAnimationController.AnimationParameters();
                params.layoutAnimationParameters = animationParameters;
            }
            // Fill in the grid position of this child
            animationParameters.count = count;
            animationParameters.index = index;
            final int columns = ((GridLayoutManager) layoutManager).getSpanCount();
            animationParameters.columnsCount = columns;
            // A partial last row counts as a row: 7 items in 3 columns give 3 rows.
            animationParameters.rowsCount = (count + columns - 1) / columns;
            // Positions are counted from the last item backwards so the last item always lands in
            // the bottom right cell.
            final int invertedIndex = count - 1 - index;
            // Example: count 7, 3 columns, index 0: inverted 6, column 3-1-0 = 2, row 3-1-2 = 0.
            animationParameters.column = columns - 1 - invertedIndex % columns;
            animationParameters.row = animationParameters.rowsCount - 1 - invertedIndex / columns;
        } else {
            // No adapter or a different layout manager than GridLayoutManager, so
            // use default behaviour
            super.attachLayoutAnimationParameters(child, params, index, count);
        }
    }
}
