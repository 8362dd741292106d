/*
 * Builds read-only list rows for cart items, rewards and specials, with String headers between
 * groups and no selection switch. getItemViewType classifies each entry by class. getView fills a
 * match-item layout for data rows, caching its views in a ViewHolder kept as the row tag, or a
 * header layout for strings. reloadItems swaps the entries and redraws. Binding only copies entity
 * fields into views and never changes the entries.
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

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class OrderMatchItemsAdapter extends BaseAdapter {

    private Context ctx;
    /**
     * Holds element references copied from the constructor or reloadItems. Entries that aren't one
     * of the three data types must be Strings.
     */
    private List<Object> items = new ArrayList<>();
    private LayoutInflater mLayoutInflater;

    public final static int TYPE_HEADER = 0;
    public final static int TYPE_CART_ITEM = 1;
    public final static int TYPE_REWARD = 2;
    public final static int TYPE_SPECIAL = 3;

    public OrderMatchItemsAdapter(Context ctx, List<Object> items) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
    }

    @Override
    public int getViewTypeCount() {
        // One header type plus three data types; the codes 0 to 3 stay below this count, as
        // ListView requires.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {

        Object item = getItem(position);

        // Any other class, including null, is treated as a header and therefore must be a String.
        return item instanceof OrderItem ? TYPE_CART_ITEM : (item instanceof Reward ? TYPE_REWARD : (item instanceof Special ? TYPE_SPECIAL : TYPE_HEADER));
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position serves as the id, so ids change when entries are reloaded or reordered.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Each data type has its own view type but the same layout, so a recycled convertView here
        // always carries a ViewHolder tag.
        if (getItemViewType(position) == TYPE_CART_ITEM) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_match_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            OrderItem item = (OrderItem) getItem(position);

            viewHolder.labTitle.setText(item.Description);

            // A null or empty path clears the image, so a recycled row doesn't show the previous
            // entry's picture.
            if (item.Path != null && !item.Path.isEmpty()) {
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            } else {
                viewHolder.imgPicture.setImageDrawable(null);
            }

            viewHolder.labSku.setText(item.Sku);
            // %02d pads to two digits: Qty 7 shows "07", and 100 keeps all three digits.
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            // The first part of the split price feeds labPrice and the second feeds labCents, so
            // at least two parts are required.
            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);

        } else if (getItemViewType(position) == TYPE_REWARD) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_match_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Reward rows show RewardPrice rather than a Price field; otherwise they bind like
            // cart items.
            Reward item = (Reward) getItem(position);

            viewHolder.labTitle.setText(item.Description);

            if (item.Path != null && !item.Path.isEmpty()) {
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            } else {
                viewHolder.imgPicture.setImageDrawable(null);
            }

            viewHolder.labSku.setText(item.Sku);
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.RewardPrice));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);


        } else if (getItemViewType(position) == TYPE_SPECIAL) {
            ViewHolder viewHolder;

            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_match_item, parent, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Special rows fill only title, SKU, quantity and price; the picture view is left
            // untouched.
            Special item = (Special) getItem(position);

            viewHolder.labTitle.setText(item.Description);
            viewHolder.labSku.setText(item.Sku);
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));

            String[] priceDecimals = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String integerNumber = priceDecimals[0];
            String decimalNumber = priceDecimals[1];

            viewHolder.layoutPrice.setVisibility(View.VISIBLE);
            viewHolder.labPrice.setText(integerNumber);
            viewHolder.labCents.setText(decimalNumber);

        } else {
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_conciliation_item_header, parent, false);
            }

            TextView text = (TextView) convertView.findViewById(R.id.text);
            // Reached by every entry that isn't a data type; a non-String entry makes this cast
            // throw ClassCastException.
            String item = (String) getItem(position);
            text.setText(item);
        }
        return convertView;
    }

    /**
     * Clears and refills the same list instance, then redraws the rows.
     */
    public void reloadItems(List<Object> items) {
        this.items.clear();
        this.items.addAll(items);
        notifyDataSetChanged();
    }

    /**
     * Caches child lookups of the match-item layout once per inflated row.
     */
    private class ViewHolder {

        ImageView imgPicture;
        TextView labTitle;
        TextView labSku;
        TextView labQuantity;
        LinearLayout layoutPrice;
        TextView labPrice;
        TextView labCents;

        public ViewHolder(View v) {
            imgPicture = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            labTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labSku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labQuantity = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            layoutPrice = (LinearLayout) v.findViewById(R.id.layout_price);
            labPrice = (TextView) v.findViewById(R.id.stencil__item_price);
            labCents = (TextView) v.findViewById(R.id.stencil__item_cents);
        }
    }
}
