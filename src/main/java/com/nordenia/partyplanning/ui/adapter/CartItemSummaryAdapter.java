/*
 * Renders a cart summary list from a mixed list of objects. OrderItem, Reward and Special entries
 * share one item layout, whose looked-up child views are cached in a ViewHolder stored as the
 * row's tag. Any other entry is cast to String and shown with a header layout. getItemViewType
 * picks the row type by instanceof, and getView branches on that same result, so the two must stay
 * in step. Order items marked disabled are drawn as a bare Space instead of a row.
 */
package com.nordenia.partyplanning.ui.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * This adapter is used to load Cart items
 */
public class CartItemSummaryAdapter extends BaseAdapter {

    private LayoutInflater mLayoutInflater;
    /**
     * Mixed row data. Any element that is not an OrderItem, Reward or Special must be a String,
     * because the header branch of getView casts it to one.
     */
    private List<Object> items = new ArrayList<>();
    private static final int TYPE_HEADER = 0;
    private static final int TYPE_CART_ITEM = 1;
    private static final int TYPE_REWARD = 2;
    private static final int TYPE_SPECIAL = 3;
    /**
     * Only affects whether the PV label is visible on order-item rows.
     */
    private boolean isHostOrder; // its host order?
    private Context ctx;

    /**
     * Entries are copied into the adapter's own list, so later changes to the caller's list are
     * not shown until reloadItems is called.
     */
    public CartItemSummaryAdapter(Context ctx, List<Object> items, boolean isHostOrder) {
        this.ctx = ctx;
        this.mLayoutInflater = LayoutInflater.from(ctx);
        this.items.addAll(items);
        this.isHostOrder = isHostOrder;
    }

    @Override
    public int getViewTypeCount() {
        // Must equal the number of TYPE_ constants (0 to 3) so the ListView keeps a separate
        // recycle pool for each type returned by getItemViewType.
        return 4;
    }

    @Override
    public int getItemViewType(int position) {
        Object item = getItem(position);
        // Checks run in order, and anything unmatched falls through to TYPE_HEADER. That fallback
        // is why header entries must be Strings.
        return item instanceof OrderItem ? TYPE_CART_ITEM :
                item instanceof Reward ?  TYPE_REWARD :
                        (item instanceof Special) ? TYPE_SPECIAL : TYPE_HEADER;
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
        // The position doubles as the id, so ids are not stable across reloadItems.
        return i;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup viewGroup) {

        if(getItemViewType(position) == TYPE_CART_ITEM) {
            final ViewHolder viewHolder;
            // A Space returned earlier for a disabled order item goes back into the TYPE_CART_ITEM
            // recycle pool. It has no ViewHolder tag, so it is replaced by a fresh inflation
            // instead of being reused.
            if(convertView == null || convertView instanceof Space) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, viewGroup, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            } else {
                viewHolder = (ViewHolder) convertView.getTag();

                // A recycled view of this type without a holder cannot be bound, so an empty Space
                // is returned in its place.
                if(viewHolder == null){
                    return new Space(ctx);
                }
            }

            final OrderItem item  = (OrderItem) this.getItem(position);

            // A disabled item gets a new Space, and the recycled or inflated row is left unused
            // for this position.
            if (item.disabled) {
                return new Space(ctx);
            }

            // Rows with package contents show the detail button and shrink the title to one line.
            // The click listener is set on every bind, so a recycled row opens the item it
            // currently shows, passing AdditionalData as "items" and Description as "title".
            if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
                viewHolder.labTitle.setLines(1);
                viewHolder.packageDetail.setVisibility(View.VISIBLE);
                viewHolder.packageDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Log.i("Variant","Package detail");

                        Intent intent = new Intent(ctx, PackageDialogActivity.class);
                        intent.putExtra("items", item.AdditionalData);
                        intent.putExtra("title", item.Description);
                        ctx.startActivity(intent);

                    }
                });
            }
            else {
                // Resets what the package branch changed, because this holder may last have shown
                // a package row.
                viewHolder.labTitle.setLines(2);
                viewHolder.packageDetail.setVisibility(View.GONE);
            }

            viewHolder.labTitle.setText(Html.fromHtml(item.Description));



            // The main image and overlay load from local file paths. The overlay only uses
            // drawablePathLarge when a main path exists, and an empty URI string clears whatever
            // image a recycled row still shows.
            if (item.Path != null && !item.Path.isEmpty()) {
                final Uri imageUri = Uri.fromFile(new File(item.Path));

                viewHolder.imgPicture.setImageURI(imageUri);
                if (item.drawablePathLarge != null) {
                    final Uri imageUriOver = Uri.fromFile(new File(item.drawablePathLarge));
                    viewHolder.imgPictureOverlay.setImageURI(imageUriOver);

                } else
                    viewHolder.imgPictureOverlay.setImageURI("");

            } else {
                viewHolder.imgPicture.setImageURI("");
                viewHolder.imgPictureOverlay.setImageURI("");
            }

            viewHolder.labSku.setText(item.Sku);
            viewHolder.labPV.setText(ctx.getResources().getString(R.string.stencil__detail_item_order_pv, String.valueOf(item.PV)));
            // Zero-pads the quantity to at least two digits in the default locale, e.g. Qty 3
            // becomes "03" and Qty 12 stays "12".
            viewHolder.labQuantity.setText(String.format(Locale.getDefault(), "%02d", item.Qty));
            // The price is turned to a string, and the returned parts feed two labels: element 0
            // the whole-number label, element 1 the cents label.
            String[] priceParts = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String priceInt = priceParts[0];
            String priceCents = priceParts[1];

            viewHolder.labPriceTitle.setText(item.currency);

            // HIDE_PRICE is a boolean resource. INVISIBLE keeps the labels' layout space, and the
            // price texts are only written when they are shown.
            if (ctx.getResources().getBoolean(R.bool.HIDE_PRICE)) {
                viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
                viewHolder.labPrice.setVisibility(View.INVISIBLE);
                viewHolder.labCents.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setVisibility(View.VISIBLE);
                viewHolder.labCents.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setText(priceInt);
                viewHolder.labCents.setText(priceCents);
            }

            // Both branches set visibility because a recycled row may carry the other state.
            if(isHostOrder) {
                viewHolder.labPV.setVisibility(View.VISIBLE);
            } else {
                viewHolder.labPV.setVisibility(View.INVISIBLE);
            }

        }

        else if(getItemViewType(position) == TYPE_REWARD) {
            final ViewHolder viewHolder;
            // No Space check is needed here, because ListView only passes back views from the
            // TYPE_REWARD pool, and this branch never returns a Space.
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, viewGroup, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            // Rewards use the same layout as cart items but set neither the overlay nor the
            // package button, so these keep whatever the inflated layout defines.
            final Reward item  = (Reward) this.getItem(position);

            viewHolder.labTitle.setText(Html.fromHtml(item.Description));


            if (item.Path != null && !item.Path.isEmpty()) {
                // Decodes the bitmap from disk on every bind. A null bitmap clears the image left
                // by a recycled row.
                viewHolder.imgPicture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            } else {
                viewHolder.imgPicture.setImageBitmap(null);
            }

            viewHolder.labSku.setText(item.Sku);
            viewHolder.labQuantity.setText(String.format(Locale.getDefault(), "%02d", item.Qty));

            // Same whole/cents split as for order items, based on RewardPrice.
            String[] priceParts = NumberUtils.getDecimalNumberParts(String.valueOf(item.RewardPrice));

            String priceInt = priceParts[0];
            String priceCents = priceParts[1];

            if (ctx.getResources().getBoolean(R.bool.HIDE_PRICE)) {
                viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
                viewHolder.labPrice.setVisibility(View.INVISIBLE);
                viewHolder.labCents.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setVisibility(View.VISIBLE);
                viewHolder.labCents.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setText(priceInt);
                viewHolder.labCents.setText(priceCents);
            }

            // PV is always hidden for rewards, whatever isHostOrder says.
            viewHolder.labPV.setVisibility(View.INVISIBLE);


        }
        else if(getItemViewType(position) == TYPE_SPECIAL) {
            final ViewHolder viewHolder;
            if(convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_view_cart_item_summary, viewGroup, false);
                viewHolder = new ViewHolder(convertView);
                convertView.setTag(viewHolder);
            }
            else {
                viewHolder = (ViewHolder) convertView.getTag();
            }

            final Special item  = (Special) this.getItem(position);

            // Unlike the other row types, the description is set as plain text without HTML
            // parsing, and no image is set for specials.
            viewHolder.labTitle.setText(item.Description);


            viewHolder.labSku.setText(item.Sku);
            // No locale is passed here, so the default locale is used, just as in the explicit
            // calls above.
            viewHolder.labQuantity.setText(String.format("%02d", item.Qty));


            // Same whole/cents split, based on PromoPrice.
            String[] priceParts = NumberUtils.getDecimalNumberParts(String.valueOf(item.PromoPrice));


            String priceInt = priceParts[0];
            String priceCents = priceParts[1];

            if (Boolean.valueOf(ctx.getResources().getBoolean(R.bool.HIDE_PRICE))) {
                viewHolder.labPriceTitle.setVisibility(View.INVISIBLE);
                viewHolder.labPrice.setVisibility(View.INVISIBLE);
                viewHolder.labCents.setVisibility(View.INVISIBLE);
            } else {
                viewHolder.labPriceTitle.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setVisibility(View.VISIBLE);
                viewHolder.labCents.setVisibility(View.VISIBLE);
                viewHolder.labPrice.setText(priceInt);
                viewHolder.labCents.setText(priceCents);
            }


        }
        else {
            // Header rows reuse the recycled header view and only replace its text with the String
            // entry.
            if (convertView == null) {
                convertView = mLayoutInflater.inflate(R.layout.stencil__partyplanning_summary_item_header, viewGroup, false);
            }
            TextView text = (TextView)convertView.findViewById(R.id.text);
            final String item  = (String) this.getItem(position);
            text.setText(item);

        }

        return convertView;
    }
    /**
     * Replaces the whole contents with a copy of the given list and asks the attached list to
     * redraw.
     */
    public void reloadItems(List<Object> items){
        this.items.clear();
        this.items.addAll(items);
        this.notifyDataSetChanged();
    }

    /**
     * Child views of one inflated item row are looked up once and kept with the row via setTag, so
     * rebinding a recycled row skips findViewById.
     */
    private class ViewHolder {
        SimpleDraweeView imgPicture, imgPictureOverlay;
        ImageView imgRemove;
        Button packageDetail;
        TextView labTitle, labPriceTitle, labSku, labQuantity, labPV, labPrice,labCents;
        LinearLayout linearParentLayout;

        public ViewHolder(View view) {

            imgPicture = (SimpleDraweeView)view.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgPictureOverlay = (SimpleDraweeView)view.findViewById(R.id.stencil__dynamic_catalog_detail_image_overlay);
            imgRemove = (ImageView)view.findViewById(R.id.stencil__dynamic_catalog_delete);
            labTitle = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labPriceTitle = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            labPrice = (TextView)view.findViewById(R.id.textViewPriceViewPrice);
            labCents  = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_cents);
            labSku = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labPV = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_detail_pv);
            labQuantity = (TextView)view.findViewById(R.id.stencil__dynamic_catalog_quantity);
            packageDetail = (Button)view.findViewById(R.id.stencil__product_detail_button);
            linearParentLayout = (LinearLayout)view.findViewById(R.id.stencil__layout_parent);
        }

    }

}
