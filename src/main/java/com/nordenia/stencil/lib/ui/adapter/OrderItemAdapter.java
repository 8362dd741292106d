/*
 * Binds cart items into list rows that show a title, a picture decoded from a file path, the SKU,
 * a zero-padded quantity and a price split across two labels, and sends taps on each row's add and
 * delete icons to one listener. getView reuses recycled rows through a ViewHolder kept in the
 * view's tag. Each bind attaches new OnItemClick objects that carry the item, its position and
 * whether the add icon was tapped. The listener is set through the setter and may stay null, in
 * which case taps do nothing. A boolean resource hides the price labels.
 */
package com.nordenia.stencil.lib.ui.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.List;
import java.util.Locale;

public class OrderItemAdapter extends ArrayAdapter<CartItem> {

    public OnItemRemovedListener getOnItemRemovedListener() {
        return onItemRemovedListener;
    }

    public void setOnItemRemovedListener(OnItemRemovedListener onItemRemovedListener) {
        this.onItemRemovedListener = onItemRemovedListener;
    }

    private OnItemRemovedListener onItemRemovedListener;
    private LayoutInflater mLayoutInflater;

    public OrderItemAdapter(Context context, List<CartItem> objects) {
        super(context, R.layout.stencil__view_listorder_itemlist_item, objects);
        mLayoutInflater = LayoutInflater.from(context);
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View v = convertView;
        // A row is inflated only when the list has none to recycle; storing the holder as the tag
        // lets later binds skip every findViewById lookup.
        if (v == null) {
            v = mLayoutInflater.inflate(R.layout.stencil__view_listorder_itemlist_item, parent, false);
            viewHolder = new ViewHolder(v);
            v.setTag(viewHolder);
        } else {
            viewHolder = (ViewHolder) v.getTag();
        }
        CartItem item = getItem(position);

        viewHolder.labTitle.setText(item.description);
        // An empty or null path clears the image, otherwise a recycled row would keep showing the
        // previous item's picture.
        if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
            viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
        } else {
            viewHolder.imgPicture.setImageDrawable(null);
        }
        viewHolder.labSku.setText(item.sku);
        // Pads to at least two digits, so quantity 3 shows "03" and 12 shows "12".
        viewHolder.labQuantity.setText(String.format(Locale.getDefault(), "%02d", item.quantity));
        // The first part goes to labPrice and the second to labCents; both are read even when the
        // price is hidden.
        String[] splitPrices = NumberUtils.getDecimalNumberParts(item.basePrice);
        String dollar = splitPrices[0];
        String cents = splitPrices[1];

        // Visibility is set in both branches because recycled rows carry the last state; INVISIBLE
        // keeps the labels' space so the layout does not shift.
        if (getContext().getResources().getBoolean(R.bool.HIDE_PRICE)) {
            viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
            viewHolder.labPrice.setVisibility(View.INVISIBLE);
            viewHolder.labCents.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setVisibility(View.VISIBLE);
            viewHolder.labCents.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(dollar);
            viewHolder.labCents.setText(cents);
        }
        // New listeners replace those from the row's previous item, so a tap always reports the
        // item bound here; false marks delete and true marks add.
        viewHolder.imgDelete.setOnClickListener(new OnItemClick(item, false, position));
        viewHolder.imgAdd.setOnClickListener(new OnItemClick(item, true, position));
        return v;
    }


    /**
     * Holds the row's child views, looked up once when the row is inflated.
     */
    private class ViewHolder {

        ImageView imgPicture,
                imgAdd,
                imgDelete;

        TextView labTitle,
                labPriceTitle,
                labPrice,
                labCents,
                labSku,
                labQuantity;

        LinearLayout linearBuyerType,
                linearParentLayout;

        public ViewHolder(View v) {
            imgPicture = (ImageView) v.findViewById(R.id.stencil__view_listorder_item_listitem_image);
            imgAdd = (ImageView) v.findViewById(R.id.stencil__view_listorder_item_listitem_add);
            imgDelete = (ImageView) v.findViewById(R.id.stencil__view_listorder_item_listitem_delete);
            labTitle = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_title);
            labPriceTitle = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title);
            labPrice = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_price);
            labCents = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_cents);
            labSku = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_sku);
            labQuantity = (TextView) v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity);
            linearBuyerType = (LinearLayout) v.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
            linearParentLayout = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
        }
    }

    /**
     * Captures the item and position at bind time and forwards the tap to the adapter's current
     * listener.
     */
    public class OnItemClick implements View.OnClickListener {

        private CartItem item;
        private boolean hasAdded = false;
        private int position;

        public OnItemClick(CartItem item, boolean hasAdded, int position) {
            this.item = item;
            this.hasAdded = hasAdded;
            this.position = position;
        }

        @Override
        public void onClick(View v) {
            // The listener is read at tap time, so one set after binding still receives taps.
            if (OrderItemAdapter.this.onItemRemovedListener != null) {
                OrderItemAdapter.this.onItemRemovedListener.OnItemRemoved(this.item, this.position, this.hasAdded);
            }
        }
    }

    /**
     * One callback serves both icons; hasAdded is true for add and false for delete.
     */
    public interface OnItemRemovedListener {
        void OnItemRemoved(CartItem item, int position, boolean hasAdded);
    }

}
