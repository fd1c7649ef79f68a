/*
 * Calls onLoadMore once when a downward scroll shows the last row of a RecyclerView; the layout
 * manager must be a LinearLayoutManager or the cast throws.
 */
package com.wk.mobilesignaar.utils.listener;

import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;

/**
 * Asks for more rows when a list scrolled down shows its last row.
 */
public abstract class RecyclerViewOnEndlessScrollListener extends RecyclerView.OnScrollListener {

    /**
     * Item count at the last load request, or -1; blocks repeat calls for the same count while the
     * last row stays shown.
     */
    private int requestedAtCount = -1;

    @Override
    public void onScrolled(RecyclerView recyclerView, int dx, int dy) {
        super.onScrolled(recyclerView, dx, dy);
        LinearLayoutManager manager = (LinearLayoutManager) recyclerView.getLayoutManager();
        int count = manager.getItemCount();
        // Example: with 20 rows, showing row 19 while scrolling down fires once. It fires again
        // only after the count changes, or after the user leaves row 19 and comes back.
        if (manager.findLastVisibleItemPosition() != count - 1) {
            requestedAtCount = -1;
        } else if (dy > 0 && count != requestedAtCount) {
            requestedAtCount = count;
            onLoadMore();
        }
    }

    public abstract void onLoadMore();
}
