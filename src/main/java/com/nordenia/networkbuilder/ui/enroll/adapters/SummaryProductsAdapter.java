/*
 * Shows a read-only order summary as a list that mixes String section headers with OrderItem rows,
 * using two view types. Row views are recycled through a ViewHolder stored as the view tag.
 * getView fills each row from its OrderItem and hides the quantity buttons. For a package (an item
 * whose AdditionalData is non-empty) it also shows a detail button that opens
 * PackageDialogActivity with the package contents. The list is copied in the constructor and
 * replaced only by reloadItems, which also tells the list to refresh.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Adapter for displaying products in Summary screen.
 */
public class SummaryProductsAdapter extends BaseAdapter {
    private Context ctx;
    private List<Object> products = new ArrayList<>();
    /**
     * Read once from a boolean resource in the constructor; when true, the PV line is hidden on
     * every row.
     */
    private final boolean hidePV;

    /**
     * Both values must stay in the range 0 to getViewTypeCount() - 1, or the list cannot recycle
     * views by type.
     */
    public static final int TYPE_HEADER = 0;
    public static final int TYPE_CONTENT = 1;
    private final LayoutInflater inflater;

    /**
     * The elements are copied into the adapter's own list, so later changes to the caller's list
     * are not shown until reloadItems is called.
     */
    public SummaryProductsAdapter(Context ctx, List<Object> products) {
        this.ctx = ctx;
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.products.addAll(products);

        this.hidePV = ctx.getResources().getBoolean(R.bool.HIDE_PV);
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Any element that is not an OrderItem counts as a header, and getView then casts it to
        // String.
        Object item = getItem(position);
        if (item instanceof OrderItem) {
            return TYPE_CONTENT;
        } else { //String
            return TYPE_HEADER;
        }
    }

    /**
     * Replaces the whole content and then calls notifyDataSetChanged so the list redraws with the
     * new items.
     */
    public void reloadItems(List<Object> lItems) {
        products.clear();
        products.addAll(lItems);
        this.notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public Object getItem(int position) {
        return products.get(position);
    }

    @Override
    public long getItemId(int position) {
        // Uses the SKU as the id when it parses as a long: "1234" gives 1234, while "AB-1" falls
        // through and gives 0, as do header rows.
        Object item = getItem(position);
        if (item instanceof OrderItem) {
            try {
                return Long.parseLong(((OrderItem) products.get(position)).Sku);
            } catch (NumberFormatException e) {
                //ignore
            }
        }
        return -0;
    }

    @Override
    public View getView(final int position, final View convertView, ViewGroup parent) {
        View v = convertView;
        int type = getItemViewType(position);
        if (type == TYPE_CONTENT) {
            ViewHolder holder;
            // A recycled Space, which is returned for disabled items, has no ViewHolder tag, so a
            // fresh row is inflated in its place.
            if (v == null || v instanceof Space) {
                v = inflater.inflate(R.layout.item_product_enroll, parent, false);

                holder = new ViewHolder();
                holder.mPriceView = (PriceView) v.findViewById(R.id.limu__product_price);
                holder.nameTextView = (TextView) v.findViewById(R.id.limu__product_title);
                holder.skuTextView = (TextView) v.findViewById(R.id.limu__product_sku);
                holder.pvTextView = (TextView) v.findViewById(R.id.limu__product_pv);
                holder.qtyTextView = (TextView) v.findViewById(R.id.limu__product_quantity);

                holder.subButton = (ImageView) v.findViewById(R.id.limu__product_substract_button);
                holder.addButton = (ImageView) v.findViewById(R.id.limu__product_increase_button);
                holder.image = (SimpleDraweeView) v.findViewById(R.id.stencil__detail_image);
                holder.imageUpgrade = (SimpleDraweeView) v.findViewById(R.id.stencil__detail_image_overlay);
                holder.packageDetail = (Button) v.findViewById(R.id.stencil__product_detail_button);


                v.setTag(holder);
            }else{
                holder = (ViewHolder) v.getTag();
            }

            ValidatorUtils.getAllPopupEditTextFromView(v);
            Object item = getItem(position);
            if (getItem(position) instanceof OrderItem) {
                final OrderItem product = (OrderItem) item;

                // A disabled item is drawn as an empty Space, and none of the row fields below are
                // filled.
                if (product.disabled) {
                    Space s = new Space(ctx);
                    return s;
                }

                // A non-empty AdditionalData marks a package. The click listener captures this
                // product, so the dialog gets this row's contents and description as its title.
                if (product.AdditionalData != null && product.AdditionalData.size() > 0) {
                    // this is package
                    holder.nameTextView.setLines(1); // one line for packages
                    holder.packageDetail.setVisibility(View.VISIBLE);
                    holder.packageDetail.setOnClickListener(new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            Log.i("Variant", "Package detail");
                            // show popup
                            Intent intent = new Intent(ctx, PackageDialogActivity.class);
                            intent.putExtra("items", product.AdditionalData);
                            intent.putExtra("title", product.Description);
                            ctx.startActivity(intent);
                        }
                    });
                } else {
                    // this is no package
                    holder.nameTextView.setLines(2); // two lines for single products
                    holder.packageDetail.setVisibility(View.GONE);
                }

                holder.mPriceView.setPrice(product.Price);

                holder.mPriceView.setCurrency(product.currency);

                holder.nameTextView.setText(Html.fromHtml(product.Description));

                // A SKU that already begins with "sku" in any case is shown as is, for example
                // "SKU-10". Otherwise a prefix is added, so "1234" becomes "SKU: 1234".
                holder.skuTextView.setText(product.Sku.toLowerCase(Locale.getDefault()).startsWith("sku") ? product.Sku
                        : "SKU: " + product.Sku);

                if (hidePV) {
                    holder.pvTextView.setVisibility(View.GONE);
                } else {

                    // When PV is not positive, the price is shown on the PV line instead.
                    if (product.PV > 0) {
                        holder.pvTextView.setText("PV: " + product.PV);
                    } else {
                        holder.pvTextView.setText("PV: " + product.Price);
                    }
                }

                // Pads the quantity to at least two digits in the default locale: 5 shows as "05"
                // and 12 as "12".
                NumberFormat formatter = NumberFormat.getNumberInstance();
                formatter.setMinimumIntegerDigits(2);
                holder.qtyTextView.setText(formatter.format(product.Qty));

                if (product.Path != null && !product.Path.isEmpty()) {
                    File imgFile = new File(product.Path);
                    Uri path = Uri.fromFile(imgFile);
                    holder.image.setImageURI(path);
                } else {
                    // An empty URI clears the image, so a recycled row does not keep the previous
                    // product's picture.
                    holder.image.setImageURI("");
                }
                // The overlay image is set only when the price is overridden and a large drawable
                // path exists; otherwise it is cleared.
                if (product.overridePrice && product.drawablePathLarge != null) {
                    File imgFile = new File(product.drawablePathLarge);
                    Uri path = Uri.fromFile(imgFile);
                    holder.imageUpgrade.setImageURI(path);
                } else {
                    holder.imageUpgrade.setImageURI("");
                }
                // The quantity buttons are always hidden because the summary cannot be edited.
                holder.subButton.setVisibility(View.GONE);
                holder.addButton.setVisibility(View.GONE);
            }
        } else {
            // Header rows reuse any recycled view, because only header-type views are passed back
            // for header positions.
            if (v == null) {
                v = inflater.inflate(R.layout.stencil__enroll_summary_item_header, parent, false);
            }
            TextView title = (TextView) v.findViewById(R.id.text);
            String item = (String) getItem(position);
            title.setText(item);
        }

        return v;
    }

    static class ViewHolder {
        PriceView mPriceView;
        TextView nameTextView;
        TextView skuTextView;
        TextView pvTextView;
        TextView qtyTextView;
        ImageView subButton;
        ImageView addButton;
        SimpleDraweeView image;
        SimpleDraweeView imageUpgrade;
        Button packageDetail;
    }
}
