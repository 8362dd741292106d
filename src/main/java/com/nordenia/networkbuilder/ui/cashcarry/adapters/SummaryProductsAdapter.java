/*
 * Feeds a ListView summary of an order that mixes String section headers and OrderItem product
 * rows, with a separate view type for each. getView inflates or recycles a row for its type and
 * binds it through a ViewHolder kept in the view's tag. Product rows show backorder and delivered
 * counts, and tapping either area moves one unit between the two counts. Those taps change only
 * the displayed text; the OrderItem objects are left as they were.
 */
package com.nordenia.networkbuilder.ui.cashcarry.adapters;

import android.content.Context;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageLoader;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;

public class SummaryProductsAdapter extends BaseAdapter {

    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;

    /**
     * Own copy of the items, so later changes to the caller's list take effect only through
     * reloadItems.
     */
    private List<Object> products = new ArrayList<Object>();
    private Context ctx;
    private final LayoutInflater inflater;

    public SummaryProductsAdapter(Context context, List<Object> items) {
        super();

        this.ctx = context;
        inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        products.addAll(items);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        Object o = getItem (position);
        // Anything that is not an OrderItem is treated as a header, and getView then casts it to
        // String.
        return (o instanceof OrderItem) ? TYPE_CONTENT : TYPE_HEADER;
    }

    public void reloadItems(List<Object> items){
        // Replaces the contents in place and notifies the list so it redraws.
        products.clear();
        products.addAll(items);

        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int i) {
        return products.get(i);
    }

    @Override
    public long getItemId(int i) {
        Object o = getItem (i);
        // Product rows use their SKU parsed as a long as the id; headers all get 0.
        return ((o instanceof OrderItem) ? Long.parseLong(((OrderItem) products.get(i)).Sku) : 0L);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (getItemViewType (position) == TYPE_CONTENT){
            final NumberFormat formatter = NumberFormat.getNumberInstance();
            // Counts are padded to two digits, e.g. 5 shows as "05" and 12 as "12";
            // Integer.parseInt in the click handlers reads "05" back as 5.
            formatter.setMinimumIntegerDigits(2);
            final SummaryProductsAdapter.ViewHolder viewHolder;
            // Since two view types are declared, the list only hands back a recycled view of the
            // same type, so the tag holds a ViewHolder here.
            if(convertView == null){
                convertView = inflater.inflate(R.layout.cashcarry__private_summary_item, parent, false);
                viewHolder = new SummaryProductsAdapter.ViewHolder();
                viewHolder.mPriceView = (PriceView) convertView.findViewById(R.id.cc__product_price);
                viewHolder.nameTextView = (TextView) convertView.findViewById(R.id.cc__product_title);
                viewHolder.skuTextView = (TextView) convertView.findViewById(R.id.cc__product_sku);
                viewHolder.qtyTextView = (TextView) convertView.findViewById(R.id.cc__product_quantity);
                viewHolder.qtyBackorderTextView = (TextView) convertView.findViewById(R.id.cc__product_backorder_quantity);
                viewHolder.qtyDeliveredTextView = (TextView) convertView.findViewById(R.id.cc__product_delivered_quantity);
                viewHolder.image = (ImageView) convertView.findViewById(R.id.cc__product_image);
                viewHolder.deliveredLinearLayout = (LinearLayout) convertView.findViewById(R.id.cc__product_delivered_substract_layout);
                viewHolder.backorderLinearLayout = (LinearLayout) convertView.findViewById(R.id.cc__product_backorder_layout);

                convertView.setTag(viewHolder);
            }else{
                viewHolder = (SummaryProductsAdapter.ViewHolder) convertView.getTag();
            }
            Object o = getItem (position);
            if (o instanceof OrderItem){
                final OrderItem prod = (OrderItem) o;
                viewHolder.mPriceView.setPrice(prod.Price);
                viewHolder.nameTextView.setText(Html.fromHtml((prod.Description == null ? "" : prod.Description)));
                viewHolder.skuTextView.setText(prod.Sku);
                viewHolder.qtyTextView.setText(formatter.format(prod.Qty));

                // When nothing is backordered or delivered yet, the whole ordered quantity is
                // shown as backorder: Qty 3 shows backorder "03" and delivered "00".
                if (prod.BkOdrQty == 0 && prod.Delivered == 0) {
                    viewHolder.qtyBackorderTextView.setText(formatter.format(prod.Qty));
                    viewHolder.qtyDeliveredTextView.setText(formatter.format(prod.Delivered));
                } else {
                    viewHolder.qtyBackorderTextView.setText(formatter.format(prod.BkOdrQty));
                    viewHolder.qtyDeliveredTextView.setText(formatter.format(prod.Delivered));
                }

                if (prod.Path != null && !prod.Path.isEmpty()){

                    ImageLoader.loadBitmap (ctx, prod.Path, viewHolder.image);

                } else {
                    // Clearing the image matters for recycled rows, which would otherwise keep the
                    // previous product's picture.
                    viewHolder.image.setImageDrawable(null);
                }
            }

            final SummaryProductsAdapter.ViewHolder capturedHolder = viewHolder;

            // Listeners are set again on every bind, so a recycled row drops the handlers of the
            // product it showed before.
            viewHolder.deliveredLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Moves one unit from backorder to delivered, only while backorder is above
                    // zero: "03"/"00" becomes "02"/"01", while "00" backorder leaves both
                    // unchanged. Empty text counts as zero.
                    String backqorder = capturedHolder.qtyBackorderTextView.getText().toString();
                    if (backqorder == null || backqorder.equals(""))
                        backqorder = "0";
                    int cont = Integer.parseInt(backqorder);
                    if (cont > 0) {
                        cont = cont - 1;
                        capturedHolder.qtyBackorderTextView.setText(formatter.format(cont));

                        String deliver = capturedHolder.qtyDeliveredTextView.getText().toString();
                        if (deliver == null || deliver.equals(""))
                            deliver = "0";
                        cont = Integer.parseInt(deliver);
                        cont = cont + 1;
                        capturedHolder.qtyDeliveredTextView.setText(formatter.format(cont));
                    }
                }
            });

            // The reverse move: one unit from delivered back to backorder, only while delivered is
            // above zero, e.g. "02"/"01" becomes "03"/"00".
            viewHolder.backorderLinearLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    String deliver = capturedHolder.qtyDeliveredTextView.getText().toString();
                    if (deliver == null || deliver.equals(""))
                        deliver = "0";
                    int cont = Integer.parseInt(deliver);
                    if (cont > 0) {
                        cont = cont - 1;
                        capturedHolder.qtyDeliveredTextView.setText(formatter.format(cont));

                        String backqorder = capturedHolder.qtyBackorderTextView.getText().toString();
                        if (backqorder == null || backqorder.equals(""))
                            backqorder = "0";
                        cont = Integer.parseInt(backqorder);
                        cont = cont + 1;
                        capturedHolder.qtyBackorderTextView.setText(formatter.format(cont));

                    }
                }
            });
        } else {
            // Header rows need no holder; the single text view is looked up on each bind.
            if (convertView == null) {
                convertView = inflater.inflate(R.layout.stencil__enroll_summary_item_header, parent, false);
            }
            TextView header = (TextView) convertView.findViewById(R.id.text);
            String headerItem = (String) getItem (position);
            header.setText(headerItem);
        }
        return convertView;
    }

    /**
     * Caches the row's child views so findViewById runs once per inflated row rather than on every
     * bind.
     */
    static class ViewHolder{
        PriceView mPriceView;
        TextView nameTextView;
        TextView skuTextView;
        TextView qtyTextView;
        TextView qtyBackorderTextView;
        TextView qtyDeliveredTextView;
        ImageView image;
        LinearLayout deliveredLinearLayout;
        LinearLayout backorderLinearLayout;
    }
}
