/*
 * Picks a grid column count from the width of the attached RecyclerView. On attach, and again
 * after the first layout if the view still had zero width, calculateSpanCount starts from the base
 * count stored by setSpanCount and sends its result only to the superclass, so repeated
 * recalculations never drift from the base. The view is held weakly and cleared on detach.
 */
package com.daldavan.betrandpeto;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

/**
 * Grid layout manager that adapts its span count to the width of the attached RecyclerView.
 */
public class ColumnGridLayoutManager extends GridLayoutManager {

    /**
     * A copy of the last value passed to setSpanCount, used as the base column count when the span
     * count is recalculated. The recalculated count goes to the superclass alone, so it never
     * becomes the base.
     */
    protected int spanCount;
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<>(null);

    public ColumnGridLayoutManager(Context context, int spanCount) {
        super(context, spanCount);
    }

    /**
     * Returns columns unchanged when no view is attached, when the view is not laid out yet, or
     * when ScreenUtils turns adaptive columns off.
     */
    protected final int calculateSpanCount(int columns) {
        int newColumns = columns;
        RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return newColumns;
        }
        if (recyclerView.getWidth() == 0) {
            // view not laid out yet, recalculate once it is
            final ViewTreeObserver vto = recyclerView.getViewTreeObserver();
            vto.addOnGlobalLayoutListener(new SpanCountLayoutListener(recyclerView));
            return newColumns;
        }
        Context context = recyclerView.getContext();
        if (ScreenUtils.useAdaptiveColumns(context)) {
            int width = recyclerView.getWidth();
            // Target width of one cell, e.g. a target grid width of 600 with 2 columns gives 300.
            int singleSize = ScreenUtils.getTargetGridWidth(context)/columns;
            int bestColumns = columns;
            int prevDiff = Integer.MAX_VALUE;
            int diff = prevDiff;
            // Tries columns up to columns + 8, keeping the count whose cell width is closest to
            // singleSize and stopping once the gap grows. With width 1000 and singleSize 300: 2
            // gives 200, 3 gives 33, 4 gives 50 and stops, so 3 wins.
            for (int i = 0; i < 9; i++) { // hard cap of 9
                int test = columns + i;
                int newSize = width / test;
                int newDiff = Math.abs(newSize - singleSize);
                if (newDiff < diff) {
                    diff = newDiff;
                    bestColumns = test;
                } else if (newDiff > prevDiff) {
                    break;
                }
                prevDiff = newDiff;
            }
            newColumns = bestColumns;
        }
        return newColumns;
    }

    @Override
    public void onAttachedToWindow(RecyclerView view) {
        super.onAttachedToWindow(view);
        recyclerView = new WeakReference<>(view);
        // The weak reference must be set first, or calculateSpanCount returns the base count
        // unchanged.
        int count = calculateSpanCount(spanCount);
        super.setSpanCount(count);
    }

    @Override
    public void onDetachedFromWindow(RecyclerView view, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(view, recycler);
        // After this, calculateSpanCount returns its input until the next attach.
        recyclerView = new WeakReference<>(null);
    }

    @Override
    public void setSpanCount(int spanCount) {
        super.setSpanCount(spanCount);
        this.spanCount = spanCount;
    }

    protected final class SpanCountLayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {

        private RecyclerView recyclerView;

        public SpanCountLayoutListener(RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // The listener removes itself before recalculating, so each registration fires once; a
            // view still zero wide registers a new one.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            } else {
                recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }
            int count = calculateSpanCount(spanCount);
            ColumnGridLayoutManager.super.setSpanCount(count);
        }
    }

}
