/*
 * Adapter for the drawer menu over the caller's own list of menu items. Each item inflates its own
 * row and fills it using its checked state; the adapter only maps positions to items.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;

import com.nordenia.stencil.lib.ui.menu.MenuItem;

import java.util.List;

/**
 * The drawer menu: each item builds and fills its own row.
 */
public class MenuAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    /**
     * The caller's list is kept as is, not copied, so changes to it show after the caller notifies
     * the adapter.
     */
    private final List<MenuItem> items;

    public MenuAdapter(Context context, List<MenuItem> items) {
        this.inflater = LayoutInflater.from(context);
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public MenuItem getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        MenuItem item = items.get(position);
        // Items use different row layouts, so rows are not recycled.
        View view = item.createView(inflater);
        // The row is filled with the item's own checked state each time it is drawn.
        item.fillView(view, item.isChecked());
        return view;
    }
}
