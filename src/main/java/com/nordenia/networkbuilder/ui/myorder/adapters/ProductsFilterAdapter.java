/*
 * Backs a product order list: setListProductsByCursor merges items parsed from a saved JSON order,
 * products read from a database cursor and any variant or package entries, sorts them, and stores
 * a displayed list (mListProducts) plus an unfiltered list (mOriginalValues). getView binds each
 * row and wires its buttons: add raises the quantity or opens a variant picker, delete lowers it,
 * and tapping the row opens a product detail screen. The Filter rebuilds the displayed list from
 * the unfiltered one by text and by a category substring. Entries added through increase are kept
 * in variantsProducts under hash keys with a +1 probe on collisions, and decreaseQuantity walks
 * the same probe to remove them. setCurrency must be called before rows are bound, because getView
 * calls equals on the currency.
 */
package com.nordenia.networkbuilder.ui.myorder.adapters;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductDetailActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductsFilterAdapter extends BaseAdapter implements Filterable {

    /**
     * The fragment's activity. It is used to build dialogs, intents and the Space placeholders.
     */
    private final Context mContext;
    private final BaseFragment fragment;
    /**
     * Read from a resource flag. It hides the price views only for rows without variants; rows
     * with variants always show their price.
     */
    private final boolean hidePriceCatalog;
    private final LayoutInflater mLayoutInflater;
    /**
     * getView reads indexes 0 to 2 as labels, so the resource array needs at least three entries.
     */
    private final String[] percentages;
    /**
     * This is the list that positions index into for getCount, getItem and the click listeners.
     * The filter and setListProductsByCursor replace it.
     */
    private List<OrderItem> mListProducts;
    /**
     * The unfiltered source that every filter pass starts from. getListSelectedProducts also
     * returns this same list.
     */
    private List<OrderItem> mOriginalValues;
    /**
     * Upper bound for totalItems. It stays unbounded until setMaxItems is called.
     */
    private int maxItems = Integer.MAX_VALUE;
    /**
     * Rises on each successful increase and falls on each successful decrease, never below zero.
     * Quantities loaded by setListProductsByCursor do not change it.
     */
    private int totalItems;
    /**
     * Matched against the lowercased category without being lowercased itself. A filter with
     * uppercase letters therefore never matches; for example "care" matches category "Skin Care"
     * but "Care" does not.
     */
    private String classificationFilter;
    private String currency;
    private CheckOutPojo data;
    /**
     * Variant and package order items, keyed by hash with a +1 probe. setListProductsByCursor
     * appends them on every reload until clearVariants empties the map.
     */
    private final HashMap<Integer, OrderItem> variantsProducts = new HashMap<Integer, OrderItem>();

    private ProductsEventsListenter eventsListener;

    public interface ProductsEventsListenter {
        public void onDecreasseListener(OrderItem item);
    }
    /**
     * The Android Filter runs performFiltering on a worker thread and publishResults on the UI
     * thread. The constraint and classificationFilter are read at the moment the work runs.
     */
    private final Filter filter = new Filter() {
        @SuppressWarnings("unchecked")
        @Override
        protected void publishResults(CharSequence constraint,
                                      FilterResults results) {
            // With no text and no classification the result is mOriginalValues itself, so both
            // fields then point to the same list instance.
            mListProducts = (ArrayList<OrderItem>) results.values;
            notifyDataSetChanged();
        }

        @Override
        protected FilterResults performFiltering(CharSequence constraint) {
            FilterResults results = new FilterResults();
            List<OrderItem> FilteredArrList = new ArrayList<OrderItem>();
            // Takes a snapshot of the displayed list only if no unfiltered list exists yet. The
            // constructor and setListProductsByCursor both assign one.
            if (mOriginalValues == null) {
                mOriginalValues = new ArrayList<OrderItem>(mListProducts);
            }

            // An empty or null constraint filters by category alone. Items whose category is null
            // are dropped whenever a classification is set.
            if (constraint == null || constraint.length() == 0) {
                if (classificationFilter == null) {
                    results.count = mOriginalValues.size();
                    results.values = mOriginalValues;
                } else {
                    Locale locale = Locale.getDefault();
                    for (int i = 0; i < mOriginalValues.size(); i++) {
                        OrderItem model = mOriginalValues.get(i);
                        String data = model.category;
                        if (data != null
                                && data
                                .toLowerCase(locale)
                                .contains(
                                        classificationFilter)) {
                            FilteredArrList.add(model);
                        }
                    }
                    results.count = FilteredArrList.size();
                    results.values = FilteredArrList;
                }
            } else {
                // Text search is case-insensitive on Description and Sku, so both must be non-null
                // on every item. For example "AB1" becomes "ab1" and matches Sku "XAB12".
                Locale locale = Locale.getDefault();
                constraint = constraint.toString().toLowerCase(
                        locale);
                for (int i = 0; i < mOriginalValues.size(); i++) {
                    OrderItem model = mOriginalValues.get(i);
                    String data = model.Description;

                    if (classificationFilter == null) {
                        if (data.toLowerCase(locale)
                                .contains(constraint.toString())
                                || model.Sku.toLowerCase(locale)
                                .contains(
                                        constraint
                                                .toString())) {
                            FilteredArrList.add(model);
                        }
                    } else {
                        // With a classification set, an item must match the text and its category
                        // must also contain the classification.
                        if (model.category != null
                                && (data
                                .toLowerCase(locale)
                                .contains(
                                        constraint.toString())
                                || model.Sku
                                .toLowerCase(locale)
                                .contains(
                                        constraint
                                                .toString()))
                                && model.category
                                .toLowerCase(locale)
                                .contains(
                                        classificationFilter)) {
                            FilteredArrList.add(model);
                        }
                    }
                }
                // set the Filtered result to return
                results.count = FilteredArrList.size();
                results.values = FilteredArrList;
            }
            return results;
        }
    };

    /**
     * Caches the row's child views on the row's tag so that recycled rows skip the lookups.
     */
    static class ViewHolder {

        Button packageDetail;
        LinearLayout layoutParent;
        LinearLayout layoutPercentages;
        RelativeLayout layoutPercentage1;
        RelativeLayout layoutPercentage2;
        RelativeLayout layoutPercentage3;
        LinearLayout layoutPrice;
        SimpleDraweeView picture;
        SimpleDraweeView pictureOverly;
        TextView title;
        TextView sku;
        TextView priceTitle;
        TextView priceRow;
        TextView centsRow;
        TextView qty;
        ImageView addPic;
        ImageView deletePic;
        TextView sizeOrColor;
        LinearLayout buyerTypeLinearLayout;
        PopupEditText editPriceText;
        TextView percentage1;
        TextView percentage2;
        TextView percentage3;

        ViewHolder() {
        }

        /**
         * getView does not use this constructor; it uses the empty one and fills the fields
         * itself. This constructor also never sets packageDetail.
         */
        public ViewHolder(View v) {
            layoutParent = (LinearLayout) v.findViewById(R.id.stencil__layout_parent);
            layoutPercentages = (LinearLayout) v.findViewById(R.id.layout_percentage);
            layoutPercentage1 = (RelativeLayout) v.findViewById(R.id.layout_percentage_1);
            layoutPercentage2 = (RelativeLayout) v.findViewById(R.id.layout_percentage_2);
            layoutPercentage3 = (RelativeLayout) v.findViewById(R.id.layout_percentage_3);
            layoutPrice = (LinearLayout) v.findViewById(R.id.layout_price);
            picture = (SimpleDraweeView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            pictureOverly = (SimpleDraweeView) v.findViewById(R.id.stencil__dynamic_catalog_detail_image_overlay);
            title = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            sku = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            priceTitle = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            priceRow = (TextView) v.findViewById(R.id.textViewPriceViewPrice);
            centsRow = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_cents);
            qty = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_quantity);
            addPic = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_add);
            deletePic = (ImageView) v.findViewById(R.id.stencil__dynamic_catalog_delete);
            sizeOrColor = (TextView) v.findViewById(R.id.stencil__dynamic_catalog_detail_size_color);
            buyerTypeLinearLayout = (LinearLayout) v.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
            editPriceText = (PopupEditText) v.findViewById(R.id.stencil__edit_price);
            percentage1 = (TextView) v.findViewById(R.id.percent_1);
            percentage2 = (TextView) v.findViewById(R.id.percent_2);
            percentage3 = (TextView) v.findViewById(R.id.percent_3);
            editPriceImage = (ImageView) v.findViewById(R.id.stencil__dynamic_edit_price);
            resetPriceImage = (ImageView) v.findViewById(R.id.stencil__dynamic_reset_price);
            ValidatorUtils.getAllPopupEditTextFromView(v);
        }
        ImageView editPriceImage;
        ImageView resetPriceImage;
    }

    /**
     * The fragment must already be attached, since getActivity supplies the inflater, the context
     * and the resources. The lists start empty until setListProductsByCursor fills them.
     */
    public ProductsFilterAdapter(BaseFragment fragment, List<OrderItem> objects, boolean receipt, ProductsEventsListenter listener) {
        this.mLayoutInflater = LayoutInflater.from(fragment.getActivity());
        this.mListProducts = new ArrayList<OrderItem>();
        this.mOriginalValues = new ArrayList<OrderItem>(mListProducts);
        this.mContext = fragment.getActivity();
        percentages = fragment.getActivity().getResources()
                .getStringArray(R.array.PERCENTAGE_LISTS);
        hidePriceCatalog = fragment.getActivity().getResources().getBoolean(R.bool.HIDE_PRICE);
        this.fragment = fragment;
        eventsListener = listener;

    }

    /**
     * Affects only the next setListProductsByCursor call. It neither changes the current lists nor
     * triggers a redraw.
     */
    public void clearVariants() {
        variantsProducts.clear();
    }

    @Override
    public int getCount() {
        return mListProducts != null ? mListProducts.size() : 0;
    }

    @Override
    public OrderItem getItem(int position) {
        return mListProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids change whenever filtering or sorting moves rows.
        return position;
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent) {
        ViewHolder holder = null;
        // A recycled Space has no ViewHolder tag, so it is treated like a missing view and a full
        // row is inflated in its place.
        if (convertView == null || convertView instanceof Space) {

            holder = new ViewHolder();
            convertView = mLayoutInflater.inflate(R.layout.stencil__view_item, parent, false);
            holder.layoutParent = (LinearLayout) convertView.findViewById(R.id.stencil__layout_parent);
            holder.layoutPercentages = (LinearLayout) convertView.findViewById(R.id.layout_percentage);
            holder.layoutPercentage1 = (RelativeLayout) convertView.findViewById(R.id.layout_percentage_1);
            holder.layoutPercentage2 = (RelativeLayout) convertView.findViewById(R.id.layout_percentage_2);
            holder.layoutPercentage3 = (RelativeLayout) convertView.findViewById(R.id.layout_percentage_3);
            holder.layoutPrice = (LinearLayout) convertView.findViewById(R.id.layout_price);
            holder.picture = (SimpleDraweeView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_image);
            holder.pictureOverly = (SimpleDraweeView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_image_overlay);
            holder.title = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_title);
            holder.sku = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            holder.priceTitle = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            holder.priceRow = (TextView) convertView.findViewById(R.id.textViewPriceViewPrice);
            holder.centsRow = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_cents);
            holder.qty = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_quantity);
            holder.addPic = (ImageView) convertView.findViewById(R.id.stencil__dynamic_catalog_add);
            holder.deletePic = (ImageView) convertView.findViewById(R.id.stencil__dynamic_catalog_delete);
            holder.sizeOrColor = (TextView) convertView.findViewById(R.id.stencil__dynamic_catalog_detail_size_color);
            holder.buyerTypeLinearLayout = (LinearLayout) convertView.findViewById(R.id.stencil__dynamic_catalog_buyer_type);
            holder.editPriceText = (PopupEditText) convertView.findViewById(R.id.stencil__edit_price);
            holder.percentage1 = (TextView) convertView.findViewById(R.id.percent_1);
            holder.percentage2 = (TextView) convertView.findViewById(R.id.percent_2);
            holder.percentage3 = (TextView) convertView.findViewById(R.id.percent_3);
            holder.editPriceImage = (ImageView) convertView.findViewById(R.id.stencil__dynamic_edit_price);
            holder.resetPriceImage = (ImageView) convertView.findViewById(R.id.stencil__dynamic_reset_price);
            holder.packageDetail = (Button) convertView.findViewById(R.id.stencil__product_detail_button);
            convertView.setTag(holder);


            ValidatorUtils.getAllPopupEditTextFromView(convertView);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        final OrderItem item = getItem(position);

        // Package rows carry their contents in AdditionalData. At zero quantity such a row is
        // replaced by an empty Space, so it shows nothing.
        if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
            if (item.Qty == 0) {
                return new Space(mContext);
            }
            holder.addPic.setVisibility(View.GONE);
            holder.title.setLines(1);
            holder.packageDetail.setVisibility(View.VISIBLE);

            // Opens a dialog listing the package contents under the package name.
            holder.packageDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Variant", "Package detail");
                    Intent packageDialog = new Intent(mContext, PackageDialogActivity.class);
                    packageDialog.putExtra("items", item.AdditionalData);
                    packageDialog.putExtra("title", item.Description);
                    fragment.startActivity(packageDialog);
                }
            });
        } else {
            // Restores the normal state, because a recycled view may still carry package settings.
            holder.addPic.setVisibility(View.VISIBLE);
            holder.title.setLines(2);
            holder.packageDetail.setVisibility(View.GONE);
        }

        holder.percentage1.setText("%" + percentages[0]);
        holder.percentage2.setText("%" + percentages[1]);

        holder.percentage3.setText("%" + percentages[2]);
        // The price is split into a whole part and a cents part, which fill two separate text
        // views and the edit field.
        String[] numberParts = NumberUtils.getDecimalNumberParts(String
                .valueOf(item.Price));
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        if (item.Path != null) {
            Uri item_image_uri = Uri.fromFile(new File(item.Path));
            holder.picture.setImageURI(item_image_uri);
        } else {
            holder.picture.setImageResource(R.drawable.empty_250);
        }

        // The overlay is cleared with an empty URI when it does not apply. Otherwise a recycled
        // row could keep the previous item's overlay.
        if(item.overridePrice && item.drawablePathLarge != null){
            Uri item_image_uri_large = Uri.fromFile(new File(item.drawablePathLarge));
            holder.pictureOverly.setImageURI(item_image_uri_large);
        }else{
            holder.pictureOverly.setImageURI("");
        }

        // A Description holding the literal text "null" is shown as empty. Any other value is
        // rendered as HTML.
        holder.title.setText(Html.fromHtml(!item.Description
                .equals("null") ? item.Description : ""));

        holder.sku.setText("SKU" + ": " + item.Sku);

        // Pads the quantity to at least two digits, so 5 shows "05" and 123 shows "123".
        holder.qty.setText(String.format("%02d", item.Qty));

        holder.priceTitle.setText(currency);
        // Parent products with variants change quantity only through the variant dialog. For that
        // reason delete and the quantity are hidden and the price is always shown.
        if(item.variantsCount > 0){
            holder.deletePic.setVisibility(View.GONE);
            holder.qty.setVisibility(View.GONE);
            // INVISIBLE keeps the space of the currency label, so the layout does not shift for
            // points.
            if (currency.equals(mContext.getResources().getString(R.string.stencil__currency_points))) {
                holder.priceTitle.setVisibility(View.INVISIBLE);

            } else {
                holder.priceTitle.setVisibility(View.VISIBLE);

            }
            holder.priceRow.setText(priceValue);

            holder.centsRow.setText(centsValue);
            String pvLabel = "PV: "
                    + NumberUtils.formatNumber(item.PV, 2);
            if (holder.sizeOrColor != null) {
                holder.sizeOrColor.setText(pvLabel);
            }
            holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__white));
        }else {
            // Rows created by increase(OrderItem) have isVariant set and get a yellow background.
            if(item.isVariant){
                holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__yellow));
            }else{
                holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__white));
            }
            holder.deletePic.setVisibility(View.VISIBLE);
            holder.qty.setVisibility(View.VISIBLE);
            // When prices are hidden, the text is also cleared so that recycled rows show no stale
            // values.
            if (hidePriceCatalog) {
                holder.priceTitle.setVisibility(View.GONE);
                holder.priceRow.setVisibility(View.GONE);
                holder.centsRow.setVisibility(View.GONE);
                holder.editPriceText.setText("");
                if (holder.sizeOrColor != null) {
                    holder.sizeOrColor.setText("");
                }

            } else {
                holder.priceRow.setVisibility(View.VISIBLE);
                holder.centsRow.setVisibility(View.VISIBLE);

                // In points mode the cents view shows the points label instead of cents.
                if (currency.equals(mContext.getResources().getString(R.string.stencil__currency_points))) {
                    holder.priceTitle.setVisibility(View.INVISIBLE);
                    holder.priceRow.setText(priceValue);

                    holder.centsRow
                            .setText(mContext.getResources().getString(
                                    R.string.stencil__currency_points));
                    holder.editPriceText.setText("");
                    if (holder.sizeOrColor != null) {
                        holder.sizeOrColor.setText("");
                    }
                } else {
                    holder.priceTitle.setVisibility(View.VISIBLE);
                    holder.priceRow
                            .setText(priceValue);

                    holder.centsRow.setText(centsValue);

                    // Rebuilds the edit field as "whole.cents" from the two parts.
                    holder.editPriceText.setText(priceValue + "."
                            + centsValue);

                    String pvLabel = "PV: "
                            + NumberUtils.formatNumber(item.PV, 2);
                    if (holder.sizeOrColor != null) {
                        holder.sizeOrColor.setText(pvLabel);
                    }

                }
            }
        }

            // The listeners capture this bind's position and item; the next bind of the view
            // replaces them.
            holder.addPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {


                    // Items with variants open the variant picker through the fragment, so the
                    // fragment's onActivityResult receives the REQUEST_VARIANTS result.
                    // increase(OrderItem) is the public method that adds such an item to the
                    // order.
                    if (item.variantsCount > 0) {
                        OrderItem itemCatalog = item.clone();
                        Intent addVariantDialog = new Intent(
                                mContext, VariantDialogActivity.class);
                        addVariantDialog.putExtra("max_steps", itemCatalog.variantsCount);
                        addVariantDialog.putExtra("item_catalog", itemCatalog);
                        addVariantDialog.putExtra("member_type", "Promoter");
                        fragment.startActivityForResult(addVariantDialog, VariantDialogActivity.REQUEST_VARIANTS);
                    } else {
                        increaseQuantity(position);
                    }
                }
            });
        holder.deletePic.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseQuantity(position);
            }
        });


        // On tablets a single item goes to ProductDetailActivity. On phones the whole displayed
        // list, filtered as it is, goes with the position, because the position indexes
        // mListProducts.
        holder.layoutParent.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Intent intent;
                if (fragment.isTablet()) {
                    intent = new Intent(mContext, ProductDetailActivity.class);
                    Bundle b = new Bundle();
                    b.putBoolean("hidePrice", false);
                    b.putString("catalogId", item.catalogId);
                    b.putBoolean("bookresources", false);
                    b.putBoolean("fromCatalog", false);
                    b.putBoolean("isActivePurchase", true);
                    b.putSerializable("name", item);
                    b.putBoolean("hideAddProduct", true);
                    b.putInt("position", position);
                    b.putStringArray("selection_args", new String[]{"Base"});
                    b.putStringArray("projection", ProductsQuery.PROJECTION);
                    b.putString("sort", "products.name ASC");
                    intent.putExtras(b);
                } else {
                    intent = NewShoppingExperienceActivity.startFromProductList(mContext, mListProducts.toArray(new OrderItem[mListProducts.size()]), position);
                    intent.putExtra("hideAddProduct", true);
                    intent.putExtra("hidePrice", false);

                    intent.putExtra("catalogId", item.catalogId);
                }
                mContext.startActivity(intent);
            }
        });

        return convertView;
    }

    /**
     * decrease() reports whether the quantity changed; totalItems only moves when it did.
     */
    private void decreaseQuantity(int position) {
        OrderItem product = getItem(position);
        if (product != null) {
            if (product.decrease()) {
                if(totalItems > 0) {
                    totalItems--;
                }
                // Only items with non-null AdditionalData are dropped at zero. Items without it
                // stay listed at quantity zero.
                if (product.Qty == 0 && product.AdditionalData != null) {
                    //This is for Package items
                    mListProducts.remove(product);
                    mOriginalValues.remove(product);
                    // Rebuilds the key the same way increase did: the content hash for a non-empty
                    // package, otherwise hashCode(). Because of this, the probe starts at the same
                    // slot.
                    int hashCode = product.hashCode();
                    if (product.AdditionalData != null && !product.AdditionalData.isEmpty()) {
                        String materialHashCode = product.Sku + product.Description + product.AdditionalData.toString();
                        hashCode = materialHashCode.hashCode();
                    }
                    // Passing the map size bounds the probe to size+1 keys, the same range
                    // addVariantItem can use.
                    removeVariantPoduct(hashCode, product, variantsProducts.size());
                }
                notifyDataSetChanged();
            }
        }
    }

    /**
     * This checks hashCode, then hashCode+1 and so on, up to length+1 keys. It follows the probe
     * sequence of addVariantItem and removes the key that holds this product.
     */
    private void removeVariantPoduct(int hashCode, OrderItem product, int length) {
        // Compares by identity, so a different object that is equal to the product is not removed.
        if (variantsProducts.get(hashCode) == product) {
            variantsProducts.remove(hashCode);
        } else {
            if (length != 0) {
                removeVariantPoduct(hashCode + 1, product, length - 1);
            }
        }
    }

    private void increaseQuantity(int position) {
        // The group limit is checked first. When increase() refuses, the item's own limit has been
        // reached and a different warning is shown.
        if (totalItems >= maxItems) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.networkbuilder__enroll_warning);
            builder.setMessage(R.string.networkbuilder__enroll_max_group);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        } else {
            if (getItem(position).increase()) {
                notifyDataSetChanged();
                totalItems++;
            } else {
                AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
                builder.setTitle(R.string.networkbuilder__enroll_warning);
                builder.setMessage(R.string.networkbuilder__enroll_max_sku);
                builder.setPositiveButton(android.R.string.ok, null);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }
    }

    /**
     * Returns the type_id of the first variant type for this SKU in the item's catalog, ordered by
     * priority. It returns 0 when no row matches or when any exception occurs. The SKU and catalog
     * are bound as query arguments.
     */
    private int getCurrentType(OrderItem item) {
        int currentType = 0;

        Cursor cursor = null;
        StencilContentUri uri = new StencilContentUri(mContext);
        try {
            String[] args = new String[]{item.Sku, item.catalogId};
            cursor = mContext.getContentResolver().query(uri.getRawQueryUri(), null,
                    "SELECT DISTINCT v_types.type_id, v_types.type FROM v_variant_value JOIN v_values ON v_variant_value.value_id=v_values.value_id JOIN v_types ON v_values.type_id=v_types.type_id JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id WHERE v_variant_value.sku=? AND v_price_relations.catalogName=? ORDER BY v_types.priority ASC",
                    args, null);
            if (cursor.moveToNext()) {
                currentType = cursor.getInt(0);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return currentType;
    }

    /**
     * Reads the cursor from its first row to its end and leaves it past the last row; the cursor
     * is not closed here. Products with no variant type get variantsCount set to 0, so they are
     * bound as plain rows.
     */
    public void setListProductsByCursor(Context ctx, Cursor cursor, String oldOrder) {

        List<OrderItem> list = new ArrayList<OrderItem>();

        List<OrderItem> orderItemsJson = getProductFromJson(oldOrder);
        if (cursor != null && cursor.getCount() > 0) {
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }
            do {
                OrderItem product = new Product(ctx, cursor);
                int currentType = getCurrentType(product);
                if (currentType == 0) {
                    product.variantsCount = 0;
                }
                list.add(product);
            } while (cursor.moveToNext());
        }

        // TreeSet uses compareTo, so OrderItem must be Comparable. Items that compare equal
        // collapse into the first one added, so JSON items win over cursor items.
        TreeSet<OrderItem> tsListProducts = new TreeSet<OrderItem>(getListProducts(list, orderItemsJson));
        ArrayList<OrderItem> tsOriginalValues = new ArrayList<OrderItem>(tsListProducts);
        // Variant entries are added after the TreeSet step, so they are not deduplicated against
        // products.
        tsOriginalValues.addAll(variantsProducts.values());

        mListProducts = tsOriginalValues;
        Collections.sort(mListProducts);

        // With no cursor rows, the unfiltered list holds the saved items and the variant entries.
        if (list.size() == 0) {
            // This list is the parsed JSON list itself, unsorted and without the TreeSet's
            // duplicate removal.
            mOriginalValues = orderItemsJson;
            mOriginalValues.addAll(variantsProducts.values());
        } else {
            // In this case it is a separate copy of the sorted displayed list. No filter is
            // reapplied, so the new list is shown unfiltered.
            mOriginalValues = new ArrayList<OrderItem>(mListProducts);
        }

        notifyDataSetChanged();

    }



    /**
     * Saved JSON items come first, so they are the ones the TreeSet keeps on ties.
     */
    private List<OrderItem> getListProducts(List<OrderItem> list, List<OrderItem> orderItemsJson) {
        List<OrderItem> tsListProducts = new ArrayList<>();
        tsListProducts.addAll(orderItemsJson);
        tsListProducts.addAll(list);
        return tsListProducts;
    }

    /**
     * Expects a JSON array string; null or "{}" yields an empty list. Each element is parsed by
     * Gson, and package items (non-null AdditionalData) are skipped. On malformed JSON the items
     * parsed so far are returned; for example, from two elements where the second is a package,
     * one item comes back.
     */
    private List<OrderItem> getProductFromJson(String oldJsonOrder) {
        List<OrderItem> orderItemsJson = new ArrayList<OrderItem>();
        Gson gson = new Gson();
        if (oldJsonOrder != null && !oldJsonOrder.equals("{}")) {
            try {
                JSONArray jItems = new JSONArray(oldJsonOrder);
                for (int i = 0; i < jItems.length(); i++) {
                    OrderItem item = gson.fromJson(jItems.getString(i),
                            OrderItem.class);

                    if (item.AdditionalData == null) {
                        orderItemsJson.add(item);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return orderItemsJson;
    }


    /**
     * Returns the live unfiltered list, including items at quantity zero.
     */
    public List<OrderItem> getListSelectedProducts() {
        return mOriginalValues;
    }

    /**
     * Existing totalItems is not rechecked. A lower cap only blocks further increases.
     */
    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Takes effect on the next filter() call, not immediately.
     */
    public void setClassificationFilter(String mClassificationFilter) {
        classificationFilter = mClassificationFilter;
    }

    @Override
    public Filter getFilter() {
        return filter;
    }

    public void setCurrency(String currency) {
        this.currency = currency;
    }

    /**
     * Reads the displayed list, so items hidden by the current filter are left out.
     */
    private List<OrderItem> getOrderItems() {
        List<OrderItem> items = new ArrayList<OrderItem>();
        for (OrderItem item : mListProducts) {
            if (item.Qty > 0) {
                items.add(item);
            }
        }
        return items;
    }

    /**
     * Stores a chosen variant or package in variantsProducts. The entry shows in the list only
     * after the next setListProductsByCursor, which appends the map's values.
     */
    public void increase(OrderItem itemCatalog) {
        if (totalItems >= maxItems) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
            builder.setTitle(R.string.networkbuilder__enroll_warning);
            builder.setMessage(R.string.networkbuilder__enroll_max_group);
            builder.setPositiveButton(android.R.string.ok, null);
            builder.create().show();
            return;
        }
        int variantsHashcode = itemCatalog.hashCode();
        OrderItem orderItem;
       // Packages always get a new entry, keyed by the hash of Sku, Description and the contents.
       // Because the stored object differs, a repeat add probes to k+1, and each add becomes a
       // separate row.
       if(itemCatalog.AdditionalData != null && itemCatalog.AdditionalData.size() > 0){
           orderItem = new OrderItem();
           orderItem.Qty = 0;
           String materialHashCode = itemCatalog.Sku + itemCatalog.Description + itemCatalog.AdditionalData.toString();
           variantsHashcode = materialHashCode.hashCode();

       }else {
           // Other items reuse the entry stored under the item's own hashCode, so repeated adds
           // raise one quantity.
           orderItem = variantsProducts.get(itemCatalog.hashCode());
           if (orderItem == null) {
               orderItem = new OrderItem();
           }
       }

        orderItem.Sku = itemCatalog.Sku;
        orderItem.Description = itemCatalog.Description;
        orderItem.AdditionalData = itemCatalog.AdditionalData;
        orderItem.custom4 = itemCatalog.custom4;
        orderItem.Price = itemCatalog.Price;
        orderItem.Path = itemCatalog.Path;
        orderItem.drawablePathLarge = itemCatalog.drawablePathLarge;
        orderItem.isVariant = true;
        orderItem.PV = itemCatalog.PV;
        orderItem.UV = itemCatalog.UV;
        orderItem.overridePrice = itemCatalog.overridePrice;
        if (orderItem.increase()) {
            totalItems++;
        }
        // The put is skipped only when this exact object already sits at the starting key.
        if (variantsProducts.get(variantsHashcode) != orderItem) {
            addVariantItem(variantsHashcode, orderItem, variantsProducts.size());
        }
        notifyDataSetChanged();
    }


    /**
     * Tries hashCode, hashCode+1 and so on, up to length+1 keys. With length equal to the map
     * size, at most length of those keys can be taken, so a free key is always found. For example,
     * with k and k+1 taken and a size of 2, the item is stored at k+2. The +1 wraps from
     * Integer.MAX_VALUE to Integer.MIN_VALUE.
     */
    private void addVariantItem(int hashCode, OrderItem orderItem, int length) {
        if (variantsProducts.isEmpty()) {
            variantsProducts.put(hashCode, orderItem);
        } else {
            if (!variantsProducts.containsKey(hashCode)) {
                variantsProducts.put(hashCode, orderItem);
            } else {
                if (length != 0) {
                    addVariantItem(hashCode + 1, orderItem, length - 1);
                }
            }
        }
    }
}
