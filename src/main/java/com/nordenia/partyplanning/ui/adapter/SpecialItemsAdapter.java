/*
 * Fills a ListView from a mixed list in which each Special becomes a product row and every other
 * entry is shown as a text header. getItemViewType tells the two kinds apart by type. getView
 * inflates or reuses the layout that fits the row, reusing a ViewHolder kept in the view's tag for
 * product rows. When editing is enabled, product rows pass taps on the row and on the remove icon
 * to an OnSpecialSelectedListener and then redraw the list.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Item list adapter with two types of rows: header and special item.
 */

public class SpecialItemsAdapter extends BaseAdapter {
    /**
     * These values are also the return values of getItemViewType, so they must stay within 0 to
     * getViewTypeCount() - 1.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_SPECIAL_ITEM = 1;
    private OnSpecialSelectedListener mOnSpecialSelectedListener;
    private Context ctx;
    /**
     * The adapter's own list: the constructor and reloadItems copy entries into it, so later
     * changes to the caller's list are not seen.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater mLayoutInflater;
    /**
     * When false, no click handlers are attached and the rows are display only.
     */
    private boolean isEditableSpecials;

    public SpecialItemsAdapter(Context ctx, List<Object> items, boolean isEditable) {
        this.ctx = ctx;
        mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
        isEditableSpecials = isEditable;
    }

    public void setOnSpecialSelectedListener(OnSpecialSelectedListener mOnSpecialSelectedListener) {
        this.mOnSpecialSelectedListener = mOnSpecialSelectedListener;
    }

    @Override
    public int getViewTypeCount() {
        // Two view types let ListView hand back only recycled views of the same kind, so the tag
        // cast and the header lookup in getView match the layout they are given.
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Any entry that is not a Special counts as a header, and getView then casts it to String.
        return (item instanceof Special) ? TYPE_SPECIAL_ITEM : TYPE_HEADER;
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
        // The position is used as the id, so ids are not stable across reloadItems.
        return i;
    }


    @Override
    public View getView(final int position, View view, ViewGroup viewGroup) {
        View v = view;
        int type = getItemViewType(position);
        if (type == TYPE_SPECIAL_ITEM) {
            // Product rows cache their child views in the tag; a new holder is created only when
            // inflating.
            final ViewHolder viewHolder;
            if (v == null) {
                v = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_special, viewGroup, false);
                viewHolder = new ViewHolder(v);
                v.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) v.getTag();
            }

            final Special product = (Special) getItem(position);

            viewHolder.labTitle.setText(product.Description);
            viewHolder.labSku.setText(product.Sku);

            // Format the quantity with 0 padding.
            viewHolder.labQuantity.setText(String.format("%02d", product.QtySelected));


            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(product.Price));
            String priceValue = numberParts[0];//numbers before decimal point
            String centsValue = numberParts[1];//numbers after decimal point

            // Hide the price fields when HIDE_PRICE is set.
            if (ctx.getResources().getBoolean(R.bool.HIDE_PRICE)) {

                viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
                viewHolder.labPrice.setVisibility(View.INVISIBLE);
                viewHolder.labCents.setVisibility(View.INVISIBLE);

            } else {
                viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setVisibility(View.VISIBLE);
                viewHolder.labCents.setVisibility(View.VISIBLE);

                viewHolder.labPrice.setText(priceValue);
                viewHolder.labCents.setText(centsValue);

            }

            // The promotional price is always shown, even when the regular price is hidden.
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(product.PromoPrice));
            priceValue = numberParts[0];//numbers before decimal point
            centsValue = numberParts[1];//numbers after decimal point

            viewHolder.labSpecialPrice.setText(priceValue);
            viewHolder.labSpecialCents.setText(centsValue);

            if (isEditableSpecials) {
                // The listener must already be set when editing is enabled, because it is called
                // here without a null check.
                viewHolder.linearParentLayout.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The position passed on is the list position, including header rows.
                        mOnSpecialSelectedListener.OnSpecialAdded(product, position);
                        // Redraws every row after the listener has had the chance to change
                        // quantities or items.
                        notifyDataSetChanged();
                    }
                });

                viewHolder.imgRemove.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        mOnSpecialSelectedListener.OnSpecialRemoved(product);
                        notifyDataSetChanged();
                    }
                });
            }
        } else {
            if (v == null) {
                // Headers reuse the recycled view as is; the title is looked up again on each call
                // because no holder is kept.
                v = mLayoutInflater.inflate(R.layout.stencil__partyplanning_summary_item_header, viewGroup, false);
            }

            TextView labHeaderTitle = (TextView) v.findViewById(R.id.text);
            String item = (String) getItem(position);
            labHeaderTitle.setText(item);
        }
        return v;

    }

    /**
     * Replaces the contents in place and redraws, keeping the same adapter on the ListView.
     */
    public void reloadItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    public interface OnSpecialSelectedListener {
        void OnSpecialAdded(Special special, int position);

        void OnSpecialRemoved(Special special);
    }


    private class ViewHolder {
        ImageView imgRemove;
        TextView labTitle;
        TextView labPriceTitle;
        TextView labPrice;
        TextView labCents;
        TextView labSpecialPrice;
        TextView labSpecialCents;
        TextView labSku;
        TextView labQuantity;
        LinearLayout linearParentLayout;

        public ViewHolder(View v) {
            imgRemove = (ImageView) v.findViewById(R.id.stencil__party_special_delete);
            labTitle = (TextView) v.findViewById(R.id.stencil__party_special_detail_title);
            labPriceTitle = (TextView) v.findViewById(R.id.stencil__party_special_detail_price_title);
            labPrice = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
            labCents = (TextView) v.findViewById(R.id.stencil__party_special_cents);
            labSpecialPrice = (TextView) v.findViewById(R.id.stencil__party_special_discount_price);
            labSpecialCents = (TextView) v.findViewById(R.id.stencil__party_special_discount_cents);
            labSku = (TextView) v.findViewById(R.id.stencil__party_special_detail_sku);
            labQuantity = (TextView) v.findViewById(R.id.stencil__party_special_quantity);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }
    }
}
