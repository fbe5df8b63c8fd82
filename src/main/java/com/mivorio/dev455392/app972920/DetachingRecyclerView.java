/*
 * A RecyclerView that lets go of its adapter when it leaves the window, so a detached list no
 * longer holds the adapter or its item views.
 */
package com.mivorio.dev455392.app972920;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * RecyclerView subclass that removes the adapter
 * when it gets detached from the window.
 */
public class DetachingRecyclerView extends RecyclerView {

    public DetachingRecyclerView(final Context context) {
        super(context);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
    }

    public DetachingRecyclerView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();

        // Passing true for removeAndRecycleExistingViews recycles the current item views as the
        // adapter is cleared; this runs after the base class has finished its own detach handling.
        swapAdapter(null, true);
    }
}
