/*
 * Backs a filterable list of affiliates, each row showing the name and a line built from Custom2
 * and Custom1. The constructor stores the given list as both the full data and the visible data,
 * and getCount, getItem and getView read only the visible list. ItemFilter, handed out by
 * getFilter, matches names against the typed text, swaps the visible list for the matches and
 * refreshes the list. When nothing matches, it raises an error dialog through the context, which
 * therefore has to be a BaseFragmentActivity.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.ArrayList;
import java.util.List;

public class CampaingAdapter extends BaseAdapter implements Filterable {

    /**
     * Full set that the filter searches, so each new query starts from every item rather than from
     * the previous matches.
     */
    private List<Affiliate> originalData = null;
    /**
     * What the list shows. It starts as the same list object as originalData and is replaced by a
     * new list each time a filter result is published.
     */
    private List<Affiliate> filteredData = null;
    private LayoutInflater mInflater;
    private ItemFilter mFilter = new ItemFilter();
    private Context ctx;


    public CampaingAdapter(Context context, @NonNull List<Affiliate> data) {
        filteredData = data;
        originalData = data;
        ctx = context;
        mInflater = LayoutInflater.from(context);
    }

    @Override
    public int getCount() {
        return filteredData.size();
    }

    @Override
    public Object getItem(int position) {
        return filteredData.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids shift whenever the visible list changes.
        return position;
    }


    private static class ViewHolder {
        TextView shoolName;
        TextView shoolAddress;
    }


    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        Affiliate lessonRequest = (Affiliate) getItem(position);
        // Only a fresh row inflates the layout and looks up its two text views; a recycled row
        // reuses the holder stored in its tag.
        if (convertView == null) {
            holder = new ViewHolder();
            convertView = mInflater.inflate(R.layout.item_campaing, parent, false);
            holder.shoolName = (TextView) convertView.findViewById(R.id.item_school_name);
            holder.shoolAddress = (TextView) convertView.findViewById(R.id.item_school_address);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        holder.shoolName.setText(lessonRequest.Name);
        // The address line is Custom2, a comma and a space, then Custom1; for example "A" and "B"
        // give "A, B".
        holder.shoolAddress.setText(lessonRequest.Custom2 + ", " + lessonRequest.Custom1);
        return convertView;

    }


    @Override
    public Filter getFilter() {
        return mFilter;
    }

    private class ItemFilter extends Filter {
        @Override
        protected FilterResults performFiltering(CharSequence constraint) {

            // Runs on the Filter's worker thread. Lower-casing both sides makes the match
            // case-insensitive, so "mar" matches a Name of "Santa Maria". An empty query matches
            // every item, since every string contains the empty string.
            String filterString = constraint.toString().toLowerCase();

            FilterResults results = new FilterResults();

            final List<Affiliate> list = originalData;

            int count = list.size();
            final ArrayList<Affiliate> nlist = new ArrayList<Affiliate>(count);

            Affiliate filterableString;

            for (int i = 0; i < count; i++) {
                filterableString = list.get(i);
                if (filterableString.Name.toLowerCase().contains(filterString.toLowerCase())) {
                    nlist.add(filterableString);
                }
            }

            results.values = nlist;
            results.count = nlist.size();

            return results;
        }

        @Override
        protected void publishResults(CharSequence constraint, FilterResults results) {
            // Runs on the UI thread; assigning the new list before notifying makes getCount and
            // getView reflect the matches.
            filteredData = (ArrayList<Affiliate>) results.values;

            notifyDataSetChanged();

            // The on-screen list is already empty when this dialog appears.
            if (filteredData.size() == 0) {
                //No results found
                BaseFragmentActivity dialogAlert = (BaseFragmentActivity) ctx;
                String messageError = ctx.getString(R.string.stencil__campaing_not_result);
                MyAlertDialogFragment newFragment = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, ctx.getResources().getString(R.string.stencil__dialog_Error), messageError, ctx.getString(android.R.string.ok), null, null);
                dialogAlert.showDialogOnTop(newFragment);
            }

        }


    }

}
