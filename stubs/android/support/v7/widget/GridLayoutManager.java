/*
 * Stand-in for the Android Support Library's android.support.v7.widget.GridLayoutManager, which
 * Maven Central does not serve: it holds the span count and lays out nothing.
 */
package android.support.v7.widget;

import android.content.Context;

public class GridLayoutManager extends RecyclerView.LayoutManager {
    private int spanCount;

    public GridLayoutManager(Context context, int spanCount) {
        this.spanCount = spanCount;
    }

    /**
     * Keeps counts below 1, which the library rejects.
     */
    public void setSpanCount(int spanCount) {
        this.spanCount = spanCount;
    }

    public int getSpanCount() {
        return spanCount;
    }
}
