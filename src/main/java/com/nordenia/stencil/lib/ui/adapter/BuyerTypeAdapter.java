/*
 * Adapter for a single-choice list of buyer type strings, each row drawn as a checked text row. It
 * keeps the index of the selected row and reports each tap to an optional listener. When built
 * with selectDefaultType and a non-empty list, index 0 starts selected, and a listener set later
 * is told about that selection straight away, so the caller can sync its state without a tap.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;

import java.util.List;

/**
 * Single-choice list of buyer types; the first one starts selected when asked to.
 */
public class BuyerTypeAdapter extends BaseAdapter {

    public interface OnBuyerTypeClickListener {
        void OnBuyerTypeClick(int position, String type);
    }

    private final LayoutInflater inflater;
    private final List<String> types;
    /**
     * -1 means no row is selected; any other value is an index into types.
     */
    private int selected = -1;
    private OnBuyerTypeClickListener listener;

    public BuyerTypeAdapter(Context context, List<String> types, boolean selectDefaultType) {
        this.inflater = LayoutInflater.from(context);
        this.types = types;
        // An empty list keeps -1, so types.get(0) is never called on it.
        if (selectDefaultType && !types.isEmpty())
            selected = 0;
    }

    public void setOnBuyerTypeClickListener(OnBuyerTypeClickListener listener) {
        this.listener = listener;
        // Replays the current selection to the new listener; e.g. with ["A", "B"] and index 0
        // selected, it calls OnBuyerTypeClick(0, "A").
        if (listener != null && selected >= 0)
            listener.OnBuyerTypeClick(selected, types.get(selected));
    }

    @Override
    public int getCount() {
        return types.size();
    }

    @Override
    public String getItem(int position) {
        return types.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        // A recycled row is cast straight away, so every row must come from the same single-choice
        // layout.
        CheckedTextView view = (CheckedTextView) (convertView != null ? convertView
                : inflater.inflate(android.R.layout.simple_list_item_single_choice, parent, false));
        view.setText(types.get(position));
        view.setChecked(position == selected);
        // A new listener is set on each bind, so the captured position always belongs to the row's
        // current item.
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                selected = position;
                // Redraws the list, so the row checked before loses its check mark.
                notifyDataSetChanged();
                if (listener != null)
                    listener.OnBuyerTypeClick(position, types.get(position));
            }
        });
        return view;
    }
}
