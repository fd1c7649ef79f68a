/*
 * Lays an adapter's item views out in one row, left to right, as an AdapterView whose taps go
 * through performItemClick. setAdapter moves the data-set observer to the new adapter and calls
 * fill, which throws away all children and asks the adapter for a fresh view per position; every
 * later change notice repeats that. onMeasure sizes the row to its tallest child, then onLayout
 * places each child at its measured width from the left edge.
 */
package com.wk.mobilesignaar.utils.check.view;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListAdapter;

/**
 * A horizontal list: the adapter's views side by side, a tap on one is its item click.
 */
public class HListView extends AdapterView<ListAdapter> {
    private ListAdapter adapter;
    /**
     * Both change and invalidation rebuild every child, so the row follows the adapter's current
     * count.
     */
    private final DataSetObserver observer = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public HListView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public ListAdapter getAdapter() {
        return adapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        // Unregister from the old adapter first; otherwise its later changes would still rebuild
        // this view.
        if (this.adapter != null) {
            this.adapter.unregisterDataSetObserver(observer);
        }
        this.adapter = adapter;
        if (adapter != null) {
            adapter.registerDataSetObserver(observer);
        }
        fill();
    }

    private void fill() {
        removeAllViewsInLayout();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            final int position = i;
            // The convert view passed is null, so no item view is reused between rebuilds.
            View child = adapter.getView(i, null, this);
            // position is a fresh final per iteration, so each tap reports its own index and that
            // position's adapter id.
            child.setOnClickListener(v -> performItemClick(v, position, adapter.getItemId(position)));
            // addViewInLayout adds without a layout request per child; the single requestLayout
            // after the loop covers them all.
            addViewInLayout(child, -1, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT), true);
        }
        requestLayout();
        invalidate();
    }

    @Override
    public View getSelectedView() {
        return null;
    }

    @Override
    public void setSelection(int position) {
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Width is unspecified, so each child takes its natural width. For example, children
            // 40 and 60 tall give a height of 60, which resolveSize may cut to a smaller parent
            // limit.
            child.measure(MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED), getChildMeasureSpec(heightMeasureSpec, 0, ViewGroup.LayoutParams.WRAP_CONTENT));
            height = Math.max(height, child.getMeasuredHeight());
        }
        setMeasuredDimension(getDefaultSize(getSuggestedMinimumWidth(), widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int left = 0;
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            // Children sit side by side from x=0; for example, widths 30 and 50 put the second at
            // 30 to 80. Nothing scrolls, so children past the right edge fall outside the view.
            child.layout(left, 0, left + child.getMeasuredWidth(), child.getMeasuredHeight());
            left += child.getMeasuredWidth();
        }
    }
}
