/*
 * Feeds a drop-down of Reward items, keeping the full list in all so each filter pass searches it
 * anew, with case-insensitive matching on name or sku. The row price is worked out on every
 * getView from the reward's price text. Choosing a row puts the reward's name into the field.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.stencil.lib.core.commons.entity.Reward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Catalog products a reward may be spent on, matched by name or sku as the user types. Each row
 * shows the price after the reward's discount.
 */
public class AvailableRewardsAdapter extends ArrayAdapter<Reward> {
    private final List<Reward> all;
    /**
     * Percent off, applied as price * (100 - discount) / 100.
     */
    private final int discount;
    /**
     * Compared with PartyReward.TYPE_PP_CREDIT; rewards of that type show the full price.
     */
    private final String type;

    public AvailableRewardsAdapter(Context context, List<Reward> rewards, int discount, String type) {
        super(context, android.R.layout.simple_dropdown_item_1line, new ArrayList<Reward>(rewards));
        this.all = new ArrayList<Reward>(rewards);
        this.discount = discount;
        this.type = type;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        Reward reward = getItem(position);
        double price = 0;
        // A price that is null or not a number shows as 0 instead of failing the row.
        try {
            price = Double.parseDouble(reward.price);
        } catch (Exception e) {
            price = 0;
        }
        if (!PartyReward.TYPE_PP_CREDIT.equals(type)) {
            // For example, price 40 with discount 25 gives 40 * 75 / 100 = 30.
            price = price * (100 - discount) / 100;
        }
        ((TextView) view).setText(reward.name + " (" + reward.sku + ") " + NumberUtils.formatNumber(price, 2));
        return view;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                // A null or empty query matches every reward with a name or sku.
                String query = constraint == null ? "" : constraint.toString().toLowerCase(Locale.getDefault());
                List<Reward> found = new ArrayList<Reward>();
                for (Reward reward : all) {
                    if ((reward.name != null && reward.name.toLowerCase(Locale.getDefault()).contains(query))
                            || (reward.sku != null && reward.sku.toLowerCase(Locale.getDefault()).contains(query))) {
                        found.add(reward);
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
                // The shown list is refilled from the result, and all stays untouched.
                clear();
                addAll((List<Reward>) results.values);
                notifyDataSetChanged();
            }

            @Override
            public CharSequence convertResultToString(Object resultValue) {
                // The name, not the row text with its price, goes into the field.
                return ((Reward) resultValue).name;
            }
        };
    }
}
