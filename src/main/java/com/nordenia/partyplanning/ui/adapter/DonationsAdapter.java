/*
 * Renders a donation list in which Donation entries get a detail row and every other entry is cast
 * to String as a section header. Each donation row shows a title, SKU, image, zero-padded quantity
 * and a price split into whole and cent labels. Title taps, and add and remove taps when the
 * adapter is editable, are forwarded to an optional OnDonationSelectedListener with the donation
 * and its position, followed by notifyDataSetChanged so the list redraws. Without a listener these
 * taps do nothing.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class DonationsAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    private List<Object> items = new ArrayList<>();
    /**
     * Fixed at construction. It decides whether the add and remove icons get click handlers or are
     * hidden.
     */
    private boolean isEditable;
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_DONATION_ITEM = 1;
    private Context ctx;
    /**
     * Optional, so every click handler checks it for null before calling it.
     */
    private OnDonationSelectedListener mOnDonationSelectedListener;



    /**
     * Entries are copied into the adapter's own list. Any entry that is not a Donation must be a
     * String for the header branch.
     */
    public DonationsAdapter(Context ctx, List<Object> items, boolean isEditable) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
        this.isEditable = isEditable;

    }

    public OnDonationSelectedListener getOnDonationSelectedListener() {
        return mOnDonationSelectedListener;
    }

    public void setOnDonationSelectedListener(OnDonationSelectedListener mOnDonationSelectedListener) {
        this.mOnDonationSelectedListener = mOnDonationSelectedListener;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public int getViewTypeCount() {
        // Matches the two TYPE_ constants so donation rows and headers are recycled from separate
        // pools.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        return item instanceof Donation ? TYPE_DONATION_ITEM : TYPE_HEADER;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        if(getItemViewType(position) == TYPE_DONATION_ITEM) {
            final ViewHolder viewHolder;
            // Inflates the donation layout only when there is no recycled row of this type.
            // Otherwise it reuses the holder stored in the row's tag.
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_donation_item, viewGroup, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Donation donation  = (Donation) this.getItem(position);

            viewHolder.labTitle.setText(donation.Description);


            viewHolder.labSku.setText(donation.Sku);

            // The bitmap is decoded from the file path on each bind. A null drawable clears the
            // image a recycled row may still show.
            if (donation.drawablePath != null && !donation.drawablePath.isEmpty()) {
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(donation.drawablePath));
            } else {
                viewHolder.imgPicture.setImageDrawable(null);
            }
            // Zero-pads to at least two digits using the default locale, e.g. Qty 5 becomes "05".
            viewHolder.labQuantity.setText(String.format("%02d", donation.Qty));

            // The price string is split so that element 0 fills the whole-number label and element
            // 1 the cents label.
            String[] priceParts = NumberUtils.getDecimalNumberParts(String.valueOf(donation.Price));

            String priceInt = priceParts[0];
            String priceCents = priceParts[1];

            // HIDE_PRICE is a boolean resource. INVISIBLE keeps the labels' layout space, and the
            // price texts are only written when they are shown.
            if (ctx.getResources().getBoolean(R.bool.HIDE_PRICE)){
                viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
                viewHolder.labPrice.setVisibility(View.INVISIBLE);
                viewHolder.labCents.setVisibility(View.INVISIBLE);
            }
            else {
                viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setVisibility(View.VISIBLE);
                viewHolder.labCents.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setText(priceInt);
                viewHolder.labCents.setText(priceCents);
            }


            // Handlers are reattached on every bind, so a recycled row reports the donation and
            // position it currently shows. The redraw after each callback displays any change the
            // listener made to the Donation objects this list holds.
            if (isEditable) {
                viewHolder.imgRemove.setOnClickListener(  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnDonationSelectedListener != null) {
                            mOnDonationSelectedListener.OnItemRemoved(donation, position);
                            DonationsAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
                viewHolder.imgAdd.setOnClickListener(  new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if (mOnDonationSelectedListener != null) {
                            mOnDonationSelectedListener.OnItemAdded(donation, position);
                            DonationsAdapter.this.notifyDataSetChanged();
                        }
                    }
                });
            }else{
                // Because isEditable never changes, rows of one adapter are either all editable or
                // all hidden, so the icons never need to be made visible again.
                viewHolder.imgRemove.setVisibility(View.INVISIBLE);
                viewHolder.imgAdd.setVisibility(View.INVISIBLE);
            }

            // Tapping the title is reported as an add even when the adapter is not editable.
            viewHolder.labTitle.setOnClickListener(  new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    if (mOnDonationSelectedListener != null) {
                        mOnDonationSelectedListener.OnItemAdded(donation, position);
                        DonationsAdapter.this.notifyDataSetChanged();
                    }
                }
            });



        }

        else {

            // Header rows reuse the recycled header view and only replace its text with the String
            // entry.
            if (convertView == null) {

                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_donations_item_header, viewGroup, false);
            }
            TextView text = (TextView)convertView.findViewById(R.id.text);
            final String item  = (String) this.getItem(position);
            text.setText(item);
        }

        return convertView;
    }



    /**
     * Child views of one inflated donation row are looked up once and kept with the row via
     * setTag.
     */
    private class ViewHolder {
        ImageView imgPicture, imgRemove, imgAdd;
        TextView labTitle, labPriceTitle, labSku, labQuantity,  labPrice,labCents;
        LinearLayout linearParentLayout;

        public ViewHolder(View view) {
            imgPicture = (ImageView)view.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgRemove = (ImageView)view.findViewById(R.id.stencil__dynamic_catalog_delete);
            imgAdd = (ImageView)view.findViewById(R.id.stencil__dynamic_catalog_add);
            labTitle = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labPriceTitle = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            labPrice = (TextView)view.findViewById(R.id.textViewPriceViewPrice);
            labCents  = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_cents);
            labSku = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labQuantity = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_quantity);
            linearParentLayout = (LinearLayout)view.findViewById(R.id.stencil__layout_parent);
        }
    }


    /**
     * Callbacks receive the Donation and its adapter position. The adapter calls
     * notifyDataSetChanged right after each one returns.
     */
    public interface OnDonationSelectedListener {
        void OnItemAdded(Donation item, int position);
        void OnItemRemoved(Donation item, int position);
    }
}
