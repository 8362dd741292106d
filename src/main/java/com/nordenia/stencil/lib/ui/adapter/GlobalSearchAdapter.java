/*
 * Adapter for the mixed results list of the global search. String entries are section headers,
 * drawn bold and not clickable. OrderItem, Asset and Messages entries show a title and a detail in
 * the platform two-line row, and any other object shows its string value. The adapter keeps its
 * own copy of the items, and reloadItems replaces them and redraws.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.core.assets.entity.Asset;
import com.nordenia.stencil.lib.core.messages.entity.Messages;
import com.nordenia.stencil.lib.core.resources.ResourcesService;

import java.util.ArrayList;
import java.util.List;

/**
 * Results of the global search: section headers (strings), products, documents and videos, and
 * messages.
 */
public class GlobalSearchAdapter extends BaseAdapter {

    private final Context context;
    private final ResourcesService resourcesService;
    /**
     * The constructor and reloadItems call addAll directly, so both need a non-null list.
     */
    private final List<Object> items = new ArrayList<Object>();

    public GlobalSearchAdapter(List<Object> items, Context context, ResourcesService resourcesService) {
        this.context = context;
        this.resourcesService = resourcesService;
        this.items.addAll(items);
    }

    public void reloadItems(List<Object> newItems) {
        items.clear();
        items.addAll(newItems);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public boolean isEnabled(int position) {
        // Header rows cannot be clicked or selected.
        return !(items.get(position) instanceof String);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView != null ? convertView
                : LayoutInflater.from(context).inflate(android.R.layout.simple_list_item_2, parent, false);
        TextView text1 = (TextView) view.findViewById(android.R.id.text1);
        TextView text2 = (TextView) view.findViewById(android.R.id.text2);
        Object item = items.get(position);
        String title;
        // Starts empty, so headers and unknown types hide the second line.
        String detail = "";
        if (item instanceof OrderItem) {
            OrderItem product = (OrderItem) item;
            title = product.Description;
            detail = product.Sku;
        } else if (item instanceof Asset) {
            Asset asset = (Asset) item;
            // custom1 comes first, with every "Name:" removed and the rest trimmed, e.g. "Name:
            // Brochure" becomes "Brochure"; without it the asset name is used.
            title = asset.custom1 != null ? asset.custom1.replaceAll("Name:", "").trim() : asset.assetname;
            // The category name is looked up only when the asset has a category; no name gives an
            // empty detail.
            String category = asset.category != null ? resourcesService.getCategoryName(asset.category) : null;
            detail = category != null ? category : "";
        } else if (item instanceof Messages) {
            Messages message = (Messages) item;
            title = message.getTitle();
            detail = message.getAuthor();
        } else {
            title = String.valueOf(item);
        }
        text1.setText(title);
        // Set on every bind because rows are recycled: bold for headers, normal for other rows.
        text1.setTypeface(null, item instanceof String ? Typeface.BOLD : Typeface.NORMAL);
        text2.setText(detail);
        // An empty detail hides the second line, so the row shows one line.
        text2.setVisibility(detail.length() > 0 ? View.VISIBLE : View.GONE);
        return view;
    }
}
