package com.dranetor.sholawatnissasabyan;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * A {@link GridLayoutManager} that adjusts its {@link #calculateSpanCount span count}
 * to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    protected int spanCount;
    //Reference to the recycler view
    protected WeakReference<RecyclerView> recyclerViewRef = new WeakReference<>(null);

    /**
     * @param context The context.
     * @param spanCount The initial number of columns.
     */
    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Picks the column count whose column width is closest to the desired
     * column width, trying up to eight more columns than the given count.
     * If the view has not been laid out yet, a listener recalculates the count
     * after the layout pass.
     *
     * @param spanCount The initial number of columns
     *
     * @return The corrected column count
     */
    protected final int calculateSpanCount(int spanCount) {
        // Held weakly so a detached RecyclerView is not kept alive. After detaching, the given
        // count is returned unchanged.
        RecyclerView recyclerView = recyclerViewRef.get();
        if (recyclerView == null)
            return spanCount;

        // The width is 0 before the first layout pass. Each such call adds its own listener.
        if (recyclerView.getWidth() == 0) {
            recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(new SpanCountListener(recyclerView));
            return spanCount;
        }

        Context context = recyclerView.getContext();

        if (ScreenUtils.shouldAdaptColumns(context)) {
            // Example: with a screen width of 1080 and spanCount 2, the desired width is 540. In a
            // 1600 px view, 2 columns give 800 (diff 260), 3 give 533 (diff 7) and 4 give 400
            // (diff 140), so the result is 3.
            int widthPx = recyclerView.getWidth(),
                    desiredColumnWidth = ScreenUtils.getScreenWidth(context)
                            / spanCount,
                    columnDesiredDiffBest = Integer.MAX_VALUE,
                    bestSpanCount = spanCount,
                    columnDesiredDiffPrevious = Integer.MAX_VALUE,
                    spans, columnWidth, columnDesiredDiff;
            // extraSpans runs from 0 to 8, i.e. at most eight columns beyond the given count.
            for (int extraSpans = 0; extraSpans < 9; extraSpans++) {
                spans = spanCount + extraSpans;
                columnWidth = widthPx / spans;
                columnDesiredDiff = Math.abs(columnWidth - desiredColumnWidth);
                // The difference falls and then rises as columns are added, so the first rise ends
                // the search.
                if (columnDesiredDiff < columnDesiredDiffBest) {
                    // Best span count so far
                    bestSpanCount = spans;
                    columnDesiredDiffBest = columnDesiredDiff;
                } else if (columnDesiredDiff > columnDesiredDiffPrevious) {
                    // Getting worse, so stop with the best one found
                    return bestSpanCount;
                }
                columnDesiredDiffPrevious = columnDesiredDiff;
            }
            return bestSpanCount;
        }
        return spanCount;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerViewRef = new WeakReference<>(view);
        // Recalculates now that the view is known. The adapted count is not remembered, so each
        // recalculation starts from the given count.
        super.setSpanCount(calculateSpanCount(spanCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        recyclerViewRef = new WeakReference<>(null);
    }

    /**
     * Sets the span count and remembers it for later recalculation.
     *
     * @param spanCount The new column count.
     */
    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        // Later recalculations start from this value.
        this.spanCount = spanCount;
    }

    /**
     * Recalculates the span count of the RecyclerView's layout manager once
     * the view has completed its layout pass.
     */
    protected final class SpanCountListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @SuppressWarnings("deprecation")
        @Override
        public final void onGlobalLayout() {
            // Remove the "subject" of this listener first.
            // removeOnGlobalLayoutListener() only exists from API 16. Removing first makes the
            // listener run once, even though setSpanCount() triggers another layout.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN)
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
             else
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            // The width is now known.
            ColumnGridLayoutManager.super.setSpanCount(calculateSpanCount(spanCount));
        }
    }
}
