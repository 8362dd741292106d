/*
 * Shows affiliates as banner tiles with a name, where each tile's look follows its selected flag.
 * getView fills each tile from the Affiliate at that position, switching between a blue
 * highlighted look and a plain white look. It also starts a Picasso load of BannerImage while a
 * progress spinner is shown. toogleSelected clears the flag on every affiliate in the list passed
 * to the constructor and then sets it on one position. It changes only the data, so the caller
 * must refresh the list for the look to change.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.content.Context;
import android.graphics.PorterDuff;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.stencil.lib.R;
import com.squareup.picasso.Callback;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CampaingMMAdapter extends ArrayAdapter<Affiliate> {

    /**
     * Same list object given to the super constructor; toogleSelected walks it to clear every
     * flag.
     */
    private List<Affiliate> affiliates;
    private Context context;
    private LayoutInflater inflater;

    public CampaingMMAdapter(Context context, int resource, @IdRes int textViewResourceId, @NonNull List<Affiliate> objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.affiliates = objects;

    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.shopfactor__campaign_item, parent, false);
            holder.progressBar = (ProgressBar) convertView.findViewById(R.id.shopfactor__schools_item_progress);
            // Tints the spinner blue once per inflated row, so recycled rows keep the tint without
            // redoing it.
            holder.progressBar.getIndeterminateDrawable().setColorFilter(getContext().getResources().getColor(R.color.stencil__blue), PorterDuff.Mode.MULTIPLY);
            holder.campaignImage = (ImageView) convertView.findViewById(R.id.shopfactor__schools_item_background);
            holder.selectionFrame = (ImageView) convertView.findViewById(R.id.shopfactor__schools_item_background_highlighted);
            holder.nameItem = (TextView) convertView.findViewById(R.id.shopfactor__schools_name_item);
            holder.selectionItemImage = (ImageView) convertView.findViewById(R.id.shopfactor__schools_item_selected_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        Affiliate campaingItem = getItem(position);

        holder.nameItem.setText(campaingItem.Name);

        // Both branches set every toggled view, because a recycled row may still carry the other
        // state. A selected tile hides the spinner straight away.
        if (campaingItem.selected) {
            holder.selectionFrame.setVisibility(View.VISIBLE);
            holder.nameItem.setTextColor(context.getResources().getColor(R.color.stencil__blue));
            holder.selectionItemImage.setVisibility(View.VISIBLE);
            holder.progressBar.setVisibility(View.GONE);

        } else {
            holder.selectionFrame.setVisibility(View.INVISIBLE);
            // Unselected rows reset the text to the white paragraph style, undoing the blue colour
            // a recycled selected row may carry.
            holder.nameItem.setTextAppearance(context, R.style.TextView_Paragraph_White);
            holder.selectionItemImage.setVisibility(View.GONE);
            // For unselected tiles the spinner stays visible until Picasso's callback hides it.
            holder.progressBar.setVisibility(View.VISIBLE);
        }
        // A load starts on every bind. Success and error both hide the spinner, so a failed banner
        // does not leave it spinning.
        Log.i("Picasso", campaingItem.BannerImage);
        //Cargando imagen usando la libreria picasso
        Picasso.with(getContext()).load(campaingItem.BannerImage).into(holder.campaignImage, new Callback() {

            @Override
            public void onSuccess() {
                Log.i("CAMPAING", "onSuccess--------");
                holder.progressBar.setVisibility(View.GONE);
            }

            @Override
            public void onError() {
                Log.i("CAMPAING", "onError--------");
                holder.progressBar.setVisibility(View.GONE);
            }
        });
        return convertView;

    }

    /**
     * Clears the flag on every affiliate and then sets it only on the given position, so toggling
     * 2 after 0 leaves only item 2 selected. Call notifyDataSetChanged afterwards to redraw.
     */
    public void toogleSelected(int position) {
        for (Affiliate affiliate : affiliates) {
            affiliate.selected = false;
        }

        Affiliate affiliate = getItem(position);
        affiliate.selected = true;
    }


    /**
     * Caches a row's views in its tag, so findViewById runs only when a row is first inflated.
     */
    private static class ViewHolder {
        ImageView campaignImage;
        ImageView selectionFrame;
        TextView nameItem;
        ImageView selectionItemImage;
        ProgressBar progressBar;
    }


}
