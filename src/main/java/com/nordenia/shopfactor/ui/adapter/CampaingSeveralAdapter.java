/*
 * Shows affiliates as banner tiles where several can be selected, and each selected tile gets a
 * highlight and a delete button. getView binds the name, the selection look and the Picasso
 * banner, then wires the delete button. A delete tap first unselects the item. Only if some
 * affiliate still stays selected is OnDeleteCampaingListener told to delete it; otherwise the flag
 * is restored and the listener is asked to show an alert. toogleSelected only adds a selection and
 * never clears others.
 */
package com.nordenia.shopfactor.ui.adapter;

import android.content.Context;
import android.support.annotation.IdRes;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.stencil.lib.R;
import com.squareup.picasso.Picasso;

import java.util.List;

public class CampaingSeveralAdapter extends ArrayAdapter<Affiliate> {

    private List<Affiliate> affiliates;
    private Context context;
    private LayoutInflater inflater;
    /**
     * Set through setOnDeleteCampaingListener; while it is null, taps on delete do nothing.
     */
    private OnDeleteCampaingListener onDeleteCampaingListener;

    /**
     * onCampaingDelete receives the tapped affiliate with its flag already cleared.
     * showDialogAlert is called instead when that tap would have left no affiliate selected.
     */
    public interface OnDeleteCampaingListener {
        void onCampaingDelete(Affiliate affiliate);

        void showDialogAlert();
    }

    public CampaingSeveralAdapter(Context context, int resource, @IdRes int textViewResourceId, @NonNull List<Affiliate> objects) {
        super(context, resource, textViewResourceId, objects);

        this.context = context;
        this.inflater = LayoutInflater.from(context);
        this.affiliates = objects;

    }

    public void setOnDeleteCampaingListener(OnDeleteCampaingListener onDeleteCampaingListener) {
        this.onDeleteCampaingListener = onDeleteCampaingListener;

    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        if (convertView == null) {
            holder = new ViewHolder();

            convertView = inflater.inflate(R.layout.shopfactor__several_campaign_item, parent, false);
            holder.campaignImage = (ImageView) convertView.findViewById(R.id.shopfactor__campaing_item_background);
            holder.selectionFrame = (ImageView) convertView.findViewById(R.id.shopfactor__campaing_item_background_highlighted);
            holder.nameItem = (TextView) convertView.findViewById(R.id.shopfactor__campaing_name_item);
            holder.deleteCampaing = (ImageView) convertView.findViewById(R.id.shopfactor__campaing_item_delete_iv);
            holder.selectionCampaing = (ImageView) convertView.findViewById(R.id.shopfactor__campaing_item_selected_iv);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        final Affiliate campaingItem = getItem(position);

        holder.nameItem.setText(campaingItem.Name);

        // Delete is visible only on selected tiles, so only a selected item can be deleted. Each
        // branch sets every view because rows are recycled.
        if (campaingItem.selected) {
            holder.selectionFrame.setVisibility(View.VISIBLE);
            holder.nameItem.setTextColor(context.getResources().getColor(R.color.stencil__blue));
            holder.selectionCampaing.setVisibility(View.VISIBLE);
            holder.deleteCampaing.setVisibility(View.VISIBLE);
        } else {
            holder.selectionFrame.setVisibility(View.INVISIBLE);
            holder.nameItem.setTextAppearance(context, R.style.TextView_Paragraph_White);
            holder.selectionCampaing.setVisibility(View.GONE);
            holder.deleteCampaing.setVisibility(View.GONE);
        }

        //Cargando imagen usando la libreria picasso
        Picasso.with(getContext()).load(campaingItem.BannerImage).into(holder.campaignImage);

        // Every bind sets a new listener, replacing the one left from the row's previous item, so
        // position and campaingItem belong to this bind.
        holder.deleteCampaing.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (onDeleteCampaingListener != null) {
                    // Clears the flag first so the check below sees the list as it would be after
                    // deletion. With items 0 and 3 selected, deleting 3 leaves 0 selected and goes
                    // ahead. Deleting the only selected item fails the check and is undone.
                    getItem(position).selected = false;
                    if (checkLeastOneMarckedAllAfialiates()) {
                        onDeleteCampaingListener.onCampaingDelete(campaingItem);
                        // Redraws so the tile loses its highlight and delete button; removing the
                        // item from the list is left to the listener.
                        notifyDataSetChanged();
                    } else {
                        getItem(position).selected = true;
                        onDeleteCampaingListener.showDialogAlert();
                    }
                }
            }
        });

        return convertView;

    }

    /**
     * Sets the flag without touching other items, so selections add up. The caller must refresh to
     * see the change.
     */
    public void toogleSelected(int position) {
        Affiliate affiliate = getItem(position);
        affiliate.selected = true;
    }

    /**
     * Returns true as soon as one affiliate in the constructor's list is selected, and false when
     * none is or the list is empty.
     */
    private boolean checkLeastOneMarckedAllAfialiates() {
        boolean value = false;
        for (Affiliate affiliate : affiliates) {
            if (affiliate.selected) {
                value = true;
                break;
            }
        }
        return value;
    }

    private static class ViewHolder {
        ImageView campaignImage;
        ImageView selectionFrame;
        ImageView deleteCampaing;
        TextView nameItem;
        ImageView selectionCampaing;
    }


}
