/*
 * Backs a drop-down suggestion list of RewardProduct items. The adapter shows a working list,
 * while all keeps the full original, so each filter pass searches everything rather than the last
 * result. Each query is a case-insensitive substring match on description or sku, and picking a
 * row puts its description into the text field.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.RewardProduct;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The products a reward itself offers, matched by description or sku as the user types, with
 * their reward price.
 */
public class AvailableProductsRewardsAdapter extends ArrayAdapter<RewardProduct> {
    /**
     * Never changed after construction; the adapter's own list is the one cleared and refilled.
     */
    private final List<RewardProduct> all;

    public AvailableProductsRewardsAdapter(Context context, List<RewardProduct> products) {
        // Separate copies go to the superclass and to all, so clearing the shown list leaves the
        // full list intact.
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<RewardProduct>(products));
        this.all = new ArrayList<RewardProduct>(products);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        // The row text is built here rather than from toString: description, sku in brackets, then
        // RewardPrice with two decimals.
        RewardProduct product = getItem(position);
        ((TextView) view).setText(product.Description + " (" + product.Sku + ") " + NumberUtils.formatNumber(product.RewardPrice, 2));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null constraint becomes an empty query, and every text contains the empty
                // string, so an empty query keeps every product with a description or sku.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<RewardProduct> found = new ArrayList<RewardProduct>();
                for (RewardProduct product : all) {
                    // Null fields never match; a product with neither field is always left out.
                    if ((product.Description != null && product.Description.toLowerCase(Locale.getDefault()).contains(query))
                            || (product.Sku != null && product.Sku.toLowerCase(Locale.getDefault()).contains(query))) {
                        found.add(product);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = found;
                results.count = found.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                // The shown list is replaced by the result, and all stays untouched.
                clear();
                addAll((List<RewardProduct>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // This is the text placed in the field when a suggestion is chosen.
                return ((RewardProduct) resultValue).Description;
            }
        };
    }
}
