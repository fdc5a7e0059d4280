package com.misara.scporiginalvoice.loan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * This LayoutManager accepts a span count and, on tablets, automatically calculates a better span count
 * (a local optimum) from the width of the attached RecyclerView. The span count is handled in a single place
 * instead of every location where a span count is needed.
 * <p/>
 * If the RecyclerView has no width yet, the calculation is repeated after its next layout.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * count of columns requested; set by the super constructor through setSpanCount()
     */
    protected int spanCount;

    /**
     * A weak reference, so the layout manager does not keep a RecyclerView alive. It is cleared on
     * detach.
     */
    protected WeakReference<RecyclerView> recyclerViewRef;

    public ColumnGridLayoutManager(final Context context, final int spanCount) {
        super(context, spanCount);
        // The reference itself is never null after construction, so calculateSpanCount() can call
        // get() directly.
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // The field keeps the count requested through this method. Computed counts go to
        // super.setSpanCount() alone, so every recalculation starts from the requested count.
        this.spanCount = spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<RecyclerView>(view);
        // recalculate now, or after the next layout if the view has no width yet
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<RecyclerView>(null);
    }

    /**
     * On tablets, tries the span counts from minSpanCount to minSpanCount + 8 and returns the one whose column
     * width is closest to the screen width divided by minSpanCount; stops as soon as the difference grows.
     * Otherwise returns minSpanCount.
     */
    protected final int calculateSpanCount(final int minSpanCount) {

        final RecyclerView recyclerView = recyclerViewRef.get();

        if (recyclerView == null) {
            return minSpanCount;
        }

        if (recyclerView.getWidth() == 0) {
            // With no width yet, the minimum is used now and the listener recalculates after the
            // next layout.
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountUpdater(recyclerView));
            return minSpanCount;
        }

        final Context ctxt = recyclerView.getContext();
        boolean isTablet = DeviceUtils.isTablet(ctxt);

        if (isTablet) {

            // width in pixels that the recyclerview (grid) will use
            final int recyclerViewWidthPx = recyclerView.getWidth();
            // Example: a 1280 px screen with minSpanCount 3 gives a 426 px target. For a 1600 px
            // view, 3 gives diff 107 and 4 gives diff 26. 5 gives diff 106, which is worse, so the
            // loop stops and returns 4.
            final int targetItemWidthPxUpperLimit = DeviceUtils.getScreenWidthPx(ctxt) / minSpanCount;

            // the best span count found so far
            int spanCount = minSpanCount;
            int spanCountTmp;
            int itemWidthPxDiff;
            // lowest difference item width to target width
            int bestItemWidthPxDiffSoFar = Integer.MAX_VALUE;

            // At most 9 candidates are tried. An equal difference neither replaces the best count
            // nor stops the loop.
            for (int iter = 0, spanCountRef = minSpanCount; iter < 9; iter++) {
                spanCountTmp = spanCountRef + iter;
                itemWidthPxDiff = Math.abs((recyclerViewWidthPx / spanCountTmp) - targetItemWidthPxUpperLimit);
                if (itemWidthPxDiff < bestItemWidthPxDiffSoFar) {
                    bestItemWidthPxDiffSoFar = itemWidthPxDiff;
                    // if this iteration was better then overwrite recorded span count
                    spanCount = spanCountTmp;
                }
                else if (itemWidthPxDiff > bestItemWidthPxDiffSoFar) {
                    break;
                }
            }
            return spanCount;
        }
        else {
            return minSpanCount;
        }
    }


    /**
     * recalculates the span count once the RecyclerView has been laid out
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            final View root = this.recyclerView;
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                // The listener is removed first, so it runs only once.
                // removeGlobalOnLayoutListener() is the name before Jelly Bean.
                root.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                root.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }




}
