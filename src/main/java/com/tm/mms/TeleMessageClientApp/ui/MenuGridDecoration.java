/*
 * Gives every cell of the attachment menu grid the same 4 dp inset on all sides.
 */
package com.tm.mms.TeleMessageClientApp.ui;

import android.graphics.Rect;
import android.support.v7.widget.RecyclerView;
import android.view.View;

/**
 * Even spacing between the cells of the attachment menu.
 */
public class MenuGridDecoration extends RecyclerView.ItemDecoration {
    private static final int SPACING_DP = 4;

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        // Converts dp to pixels on each call; e.g. 4 dp at density 2.0 gives 8 px. Neighbouring
        // cells therefore sit 8 dp apart, and the grid's edges get 4 dp.
        int spacing = Math.round(SPACING_DP * view.getResources().getDisplayMetrics().density);
        outRect.set(spacing, spacing, spacing, spacing);
    }
}
