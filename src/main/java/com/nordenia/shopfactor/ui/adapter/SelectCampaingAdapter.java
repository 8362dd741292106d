/*
 * Lists chosen affiliates, each row with its name, a Custom2 and Custom1 line, and a delete button
 * that removes the row. The list passed in is stored as is, so removals change the caller's list,
 * and getAffiliates hands back that same list with those removals applied.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.stencil.lib.R;

import java.util.List;

public class SelectCampaingAdapter extends BaseAdapter {

    private List<Affiliate> shoolSelectData = null;
    private LayoutInflater mInflater;

    public SelectCampaingAdapter(Context context, @NonNull List<Affiliate> data) {
        // No copy is made; this reference is shared with the caller.
        shoolSelectData = data;

        mInflater = LayoutInflater.from(context);
    }

    public List<Affiliate> getAffiliates() {
        return shoolSelectData;
    }

    @Override
    public int getCount() {
        return shoolSelectData.size();
    }

    @Override
    public Object getItem(int position) {
        return shoolSelectData.get(position);
    }


    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift after each removal.
        return position;
    }


    private static class ViewHolder {
        TextView shoolName;
        TextView shoolAddress;
        ImageView delete;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Affiliate item = (Affiliate) getItem(position);
        // Only a fresh row inflates the layout and looks up its views; a recycled row reuses the
        // holder from its tag.
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = mInflater.inflate(R.layout.item_select_campaing, parent, false);

            holder.shoolName = (TextView) convertView.findViewById(R.id.item_school_name);
            holder.shoolAddress = (TextView) convertView.findViewById(R.id.item_school_address);
            holder.delete = (ImageView) convertView.findViewById(R.id.item_school_delete);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.shoolName.setText(item.Name);
        holder.shoolAddress.setText(item.Custom2 + ", " + item.Custom1);
        // Each bind replaces the listener, so the captured position matches the row's current
        // item. After a removal, the refresh rebinds the visible rows with their new positions;
        // for example, removing item 1 of 3 makes the former item 2 rebind as position 1.
        holder.delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                shoolSelectData.remove(position);
                notifyDataSetChanged();
            }
        });
        return convertView;

    }


}
