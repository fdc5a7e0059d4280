/*
 * RecyclerView that removes its adapter in onDetachedFromWindow, so a detached view keeps no
 * adapter.
 */
package com.misara.scporiginalvoice.loan;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.util.AttributeSet;

/**
 * Detaches the adapter when the view detaches from the window.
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
        // Passing true removes and recycles the existing item views while the adapter is set to
        // null.
        swapAdapter(null, true);
    }
}
