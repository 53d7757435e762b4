/*
 * Pads every RecyclerView item by the same pixel amount on all four sides, so adjacent items end
 * up twice that amount apart.
 */
package com.solsanor.utils;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration  extends RecyclerView.ItemDecoration {
    private final int spacePx;

    public SpaceItemDecoration(int spacePx) {
        this.spacePx = spacePx;
    }

    /**
     * Resolves a dimension resource to whole pixels before delegating to the pixel constructor.
     */
    public SpaceItemDecoration(Context context, int spaceDimension) {
        this(context.getResources().getDimensionPixelSize(spaceDimension));
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent,
                               RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.set(spacePx, spacePx, spacePx, spacePx);
    }
}
