/*
 * Abstract base for horizontally scrolling adapter views. Subclasses supply getAdapter and
 * setAdapter, and call performItemClick when a child is tapped. That call passes the view, the
 * position and the adapter's item id to the single registered OnItemClickListener.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.Adapter;
import android.widget.HorizontalScrollView;

/**
 * A scrolling view whose children come from an adapter, reporting clicks with their position.
 */
public abstract class TwoWayAdapterView<T extends Adapter> extends HorizontalScrollView {

    public interface OnItemClickListener {
        void onItemClick(TwoWayAdapterView<?> parent, View view, int position, long id);
    }

    private OnItemClickListener mOnItemClickListener;

    public TwoWayAdapterView(Context context) {
        super(context);
    }

    public TwoWayAdapterView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public abstract T getAdapter();

    public abstract void setAdapter(T adapter);

    public void setOnItemClickListener(OnItemClickListener listener) {
        mOnItemClickListener = listener;
    }

    public Object getItemAtPosition(int position) {
        T adapter = getAdapter();
        // Returns null when there is no adapter or the position is negative. A position past the
        // end is passed on to the adapter unchecked.
        return (adapter == null || position < 0) ? null : adapter.getItem(position);
    }

    protected void performItemClick(View view, int position) {
        // getAdapter() is dereferenced to get the id, so this must only be called while an adapter
        // is set.
        if (mOnItemClickListener != null)
            mOnItemClickListener.onItemClick(this, view, position, getAdapter().getItemId(position));
    }
}
