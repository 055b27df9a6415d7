/*
 * A RecyclerView that swaps its adapter for null once it is removed from its window.
 */
package com.dranetor.sholawatnissasabyan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches the adapter when detached from the window
 */
public class DetachingRecyclerView extends RecyclerView {
    public DetachingRecyclerView(Context context) {
        super(context);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // This runs after the base class has finished detaching. Passing true also removes and
        // recycles the item views already on screen, so the view drops both the old adapter and
        // its views.
        swapAdapter(null, true);
    }

}
