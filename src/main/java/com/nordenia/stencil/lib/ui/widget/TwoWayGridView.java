/*
 * Lays out every adapter item as a cell in one horizontal LinearLayout inside the scroll view.
 * setAdapter moves a DataSetObserver from the old adapter to the new one. That observer,
 * setAdapter and setRowHeight each call fill, which drops all cells and rebuilds them from the
 * adapter. fill also wires each cell's click to performItemClick with the cell's position.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListAdapter;

/**
 * A one-row grid that scrolls sideways: one cell per adapter item, all of the row height.
 */
public class TwoWayGridView extends TwoWayAdapterView<ListAdapter> {

    private final LinearLayout mRow;
    private ListAdapter mAdapter;
    /**
     * MATCH_PARENT is negative, so by default cells take the full row height and their width wraps
     * their content.
     */
    private int mRowHeight = ViewGroup.LayoutParams.MATCH_PARENT;

    private final DataSetObserver mObserver = new DataSetObserver() {
        @Override
        public void onChanged() {
            fill();
        }

        @Override
        public void onInvalidated() {
            fill();
        }
    };

    public TwoWayGridView(Context context) {
        this(context, null);
    }

    public TwoWayGridView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mRow = new LinearLayout(context);
        mRow.setOrientation(LinearLayout.HORIZONTAL);
        // The row fills the scroll view's height and wraps its width, so content wider than the
        // view scrolls sideways.
        addView(mRow, new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    @Override
    public ListAdapter getAdapter() {
        return mAdapter;
    }

    @Override
    public void setAdapter(ListAdapter adapter) {
        if (mAdapter != null)
            mAdapter.unregisterDataSetObserver(mObserver);
        mAdapter = adapter;
        if (mAdapter != null)
            mAdapter.registerDataSetObserver(mObserver);
        fill();
    }

    public void setRowHeight(int rowHeight) {
        mRowHeight = rowHeight;
        fill();
    }

    private void fill() {
        mRow.removeAllViews();
        if (mAdapter == null)
            return;
        // Each fill asks the adapter for fresh views with a null convertView, so no cell is
        // recycled and the work grows with the item count.
        for (int i = 0; i < mAdapter.getCount(); i++) {
            // The position is copied to a final local so each click listener keeps its own index.
            final int position = i;
            final View cell = mAdapter.getView(i, null, mRow);
            cell.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    performItemClick(cell, position);
                }
            });
            // A positive row height is used for both width and height, giving square cells: 120
            // gives 120 by 120. Otherwise the width wraps and the height takes the row height as
            // given, such as MATCH_PARENT. A row height of zero gives a wrapped width and zero
            // height.
            mRow.addView(cell, new LinearLayout.LayoutParams(mRowHeight > 0 ? mRowHeight
                    : ViewGroup.LayoutParams.WRAP_CONTENT, mRowHeight));
        }
    }
}
