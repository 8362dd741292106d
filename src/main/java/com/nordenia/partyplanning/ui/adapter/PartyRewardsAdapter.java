/*
 * Feeds a list view with one two-line row per party reward. The first line shows the reward's
 * description and the second a value whose form depends on the reward type. Rows are recycled
 * through convertView, and positions double as item ids.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.PartyReward;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;

/**
 * The rewards a party earned: description, and the discount, credit or number of products.
 */
public class PartyRewardsAdapter extends BaseAdapter {
    private final LayoutInflater inflater;
    private final List<PartyReward> rewards;

    public PartyRewardsAdapter(Context context, List<PartyReward> rewards) {
        this.inflater = LayoutInflater.from(context);
        this.rewards = rewards;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the list asks for no rows and getItem and getView are
        // not reached with it.
        return rewards == null ? 0 : rewards.size();
    }

    @Override
    public Object getItem(int position) {
        return rewards.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(android.R.layout.simple_list_item_2, parent, false);
        }
        PartyReward reward = rewards.get(position);
        ((TextView) convertView.findViewById(android.R.id.text1)).setText(reward.Description);
        String value;
        // Both credit types show MaxAmount passed through NumberUtils.formatNumber with 2. Product
        // rewards show the item count and the discount, so MaxItems 3 and Discount 20 give "3 x
        // 20%". Every other type shows only the discount, as in "15%".
        if (PartyReward.TYPE_PP_CREDIT.equals(reward.Type) || PartyReward.TYPE_PP_CREDIT_ON_ORDER.equals(reward.Type)) {
            value = NumberUtils.formatNumber(reward.MaxAmount, 2);
        } else if (PartyReward.TYPE_PP_PRODUCT.equals(reward.Type)) {
            value = reward.MaxItems + " x " + reward.Discount + "%";
        } else {
            value = reward.Discount + "%";
        }
        ((TextView) convertView.findViewById(android.R.id.text2)).setText(value);
        return convertView;
    }
}
