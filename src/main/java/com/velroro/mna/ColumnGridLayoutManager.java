/*
 * Picks a grid span count for the RecyclerView this manager is attached to. On a large screen it
 * tries counts upward from the requested one and keeps the count whose item width comes closest to
 * the screen width divided by the requested count; otherwise it keeps the requested count.
 * onAttachedToWindow stores a weak reference to the view and applies the result. If the view has
 * no width yet, a one-shot layout listener repeats the calculation after the first layout, and
 * onDetachedFromWindow removes a listener that is still waiting. setSpanCount keeps columnCount
 * equal to the span last applied, so each calculation starts from that count.
 */
package com.velroro.mna;

import android.content.Context;
import android.os.Build;
import android.support.v7.widget.GridLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.ViewTreeObserver;

import java.lang.ref.WeakReference;

public class ColumnGridLayoutManager extends GridLayoutManager {
    protected int columnCount;
    /**
     * Weak so the manager does not keep a detached view alive; an empty reference means not
     * attached, and computeSpanCount then returns the count unchanged.
     */
    protected WeakReference<RecyclerView> recyclerView = new WeakReference<RecyclerView>(null);
    /** The one listener waiting for the first layout, removed on detach since it holds the view. */
    private SpanCountUpdater spanCountUpdater;

    public ColumnGridLayoutManager(Context context, int columnCount) {
        super(context, columnCount);
        this.columnCount = columnCount;
    }

    protected final int computeSpanCount(int columnCount) {
        final RecyclerView recyclerView = this.recyclerView.get();
        if (recyclerView == null) {
            return columnCount;
        }

        // A width of 0 means the view has not been laid out yet, so no fit can be measured; the
        // null check registers at most one listener however often this runs.
        if (recyclerView.getWidth() == 0) {
            if (this.spanCountUpdater == null) { recyclerView.getViewTreeObserver().addOnGlobalLayoutListener(this.spanCountUpdater = new SpanCountUpdater(recyclerView)); }
            return columnCount;
        }

        final Context context = recyclerView.getContext();
        if (ScreenUtils.isLargeScreen(context) == true) {
            int bestSpanCount = columnCount;
            int previousDiffWidthPx = Integer.MAX_VALUE;
            final int recyclerViewWidthPx = recyclerView.getWidth();
            // Target item width, for example a 1200 px screen and 3 columns give 400 px;
            // columnCount must be positive because it is a divisor here and below.
            final int optimumItemWidthPx = (ScreenUtils.getScreenWidthPx(context) / columnCount);
            // Tries at most 9 counts, columnCount to columnCount + 8, and stops once the gap grows
            // past the previous one; a 1600 px view gives gaps 133, 0 and 80 for 3, 4 and 5
            // columns, so 4 is chosen and the loop breaks at 5.
            for (int i = 0, bestDiffWidthPx = Integer.MAX_VALUE; i < 9; i++) {
                final int testColumnCount = (columnCount + i);
                final int diffWidthPx = Math.abs((recyclerViewWidthPx / testColumnCount) - optimumItemWidthPx);
                if (diffWidthPx < bestDiffWidthPx) {
                    bestSpanCount = testColumnCount;
                    bestDiffWidthPx = diffWidthPx;
                }
                else if (diffWidthPx > previousDiffWidthPx) {
                    // Trend has been set, it's now just getting worse. So
                    // stop the calculation.
                    break;
                }

                previousDiffWidthPx = diffWidthPx;
            }

            return bestSpanCount;
        }
        else {
            return columnCount;
        }
    }

    @Override
    public void onAttachedToWindow(RecyclerView recyclerView) {
        super.onAttachedToWindow(recyclerView);

        this.recyclerView = new WeakReference<RecyclerView>(recyclerView);
        this.setSpanCount(this.computeSpanCount(this.columnCount));
    }

    @Override
    public void onDetachedFromWindow(RecyclerView recyclerView, RecyclerView.Recycler recycler) {
        super.onDetachedFromWindow(recyclerView, recycler);
        // The listener holds a strong reference to the view, so it must not stay registered after
        // detach.
        if (this.spanCountUpdater != null) { recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this.spanCountUpdater); this.spanCountUpdater = null; }

        this.recyclerView = new WeakReference<RecyclerView>(null);
    }

    @Override
    public void setSpanCount(int columnCount) {
        super.setSpanCount(columnCount);

        this.columnCount = columnCount;
    }

    /**
     * Holds a strong reference to the view; unregisters itself on its first callback and then
     * applies a recalculated span count.
     */
    protected final class SpanCountUpdater implements ViewTreeObserver.OnGlobalLayoutListener {
        private RecyclerView recyclerView;

        public SpanCountUpdater(final RecyclerView recyclerView) {
            this.recyclerView = recyclerView;
        }

        @Override
        public final void onGlobalLayout() {
            // Cleared first so that, if the width is still 0, computeSpanCount can register a
            // fresh listener.
            ColumnGridLayoutManager.this.spanCountUpdater = null;
            // removeOnGlobalLayoutListener exists only from Jelly Bean on; older levels need the
            // older method name.
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                this.recyclerView.getViewTreeObserver().removeGlobalOnLayoutListener(this);
            }
            else {
                this.recyclerView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
            }

            ((GridLayoutManager) this.recyclerView.getLayoutManager()).setSpanCount(ColumnGridLayoutManager.this.computeSpanCount(ColumnGridLayoutManager.this.columnCount));
        }
    }
}
