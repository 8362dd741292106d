/*
 * Backs an enrollment product list with a merged collection of catalog rows and saved selections,
 * and lets the user change quantities within per-SKU and group-wide limits.
 * setListProductsByCursor builds the list from a catalog Cursor, a JSON array of earlier
 * selections and any pending variant picks. getView then binds each row, hiding disabled items and
 * empty packages. Quantity taps go through increaseQuantity and decreaseQuantity, which keep
 * totalItems in step and report limit errors through OnItemErrorListener. Variant picks made
 * through increase are held in a hash-keyed table until the next setListProductsByCursor call
 * merges them into the list and clears the table.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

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
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.Space;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.ProductDetailActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.stencil.lib.ui.widget.PriceView;

import java.io.File;
import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.Locale;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

public class ProductsAdapter extends BaseAdapter {

    private Context mContext;
    private List<OrderItem> mListProducts;
    /**
     * The selected-products list returned by getListSelectedProducts. It is rebuilt from the
     * merged list, or from the saved JSON items alone when the catalog cursor was empty.
     */
    private List<OrderItem> mOriginalValues;
    /**
     * Running sum of quantities across the list. It is compared against maxItems before any
     * increase, and recomputed from scratch in setListProductsByCursor.
     */
    private int totalItems;
    private LayoutInflater mInflater;
    private BaseFragment mFragment;
    private ProductsEventsListenter eventsListener;
    private OnItemErrorListener mOnItemErrorListener;
    private String currency;
    /**
     * Pending variant and package picks, keyed by a hash and probed linearly on collisions by
     * addVariantItem and removeVariantPoduct.
     */
    private Hashtable<Integer, OrderItem> variantsProducts = new Hashtable<>();
    /**
     * Group-wide cap on totalItems. The default means no cap until setMaxItems is called.
     */
    private int maxItems = Integer.MAX_VALUE;
    private final String memberType;
    private final boolean hidePV;
    private boolean isEditableProduct;

    public ProductsAdapter(final BaseFragment fragment,
                           final Cursor c, final int flags, boolean isEditableProduct, final String memberType, ProductsEventsListenter eventsListener
    ) {

        // The context comes from the fragment's activity, so the fragment must be attached when
        // the adapter is built.
        this.mContext = fragment.getActivity();
        this.mInflater = (LayoutInflater) mContext
                .getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.mListProducts = new ArrayList<OrderItem>();
        this.mOriginalValues = new ArrayList<OrderItem>(mListProducts);

        mFragment = fragment;
        this.memberType = memberType;
        // Read once from resources. Together with memberType it decides whether the PV label is
        // shown in bindView.
        this.hidePV = mFragment.getResources().getBoolean(R.bool.HIDE_PV);

        this.isEditableProduct = isEditableProduct;
        this.eventsListener = eventsListener;
    }

    public void setCurrency(final String currency) {
        this.currency = currency;
    }

    public void setProducts(List products) {
        mListProducts = products;
    }

    @Override
    public int getCount() {

        // Null-safe because setProducts may assign a null list.
        return mListProducts != null? mListProducts.size() : 0;
    }

    @Override
    public OrderItem getItem(int position) {

        return mListProducts.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    public void setOnItemErrorListener(OnItemErrorListener onItemErrorListener) {
        this.mOnItemErrorListener = onItemErrorListener;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v;

        OrderItem item = getItem(position);

        // Disabled items and zero-quantity packages get an empty Space. getView therefore never
        // recycles a Space, since a Space carries no ViewHolder tag.
        if (item.disabled) {
            return new Space(mContext);
        }

        // Packages with no quantity are not shown
        if (item.AdditionalData != null && item.AdditionalData.size() > 0 && item.Qty == 0) {
            return new Space(mContext);
        }

        if (convertView != null && !(convertView instanceof Space))
            v = convertView;
        else {
            // A fresh row is inflated when there is no recyclable view or when the old one was a
            // placeholder Space.
            v = newView(mContext, null, parent);
        }

        bindView(v, mContext, position, item);

        return v;
    }

    public View newView(Context context, Cursor cursor, ViewGroup parent) {

        // Inflates the row and stores its child views in a ViewHolder tag, so bindView can reach
        // them without repeated lookups.
        View view = mInflater.inflate(R.layout.item_product_enroll, parent, false);
        ViewHolder holder = new ViewHolder();
        holder.layoutParent = (LinearLayout) view.findViewById(R.id.stencil__layout_parent);
        holder.mPriceView = (PriceView) view.findViewById(R.id.limu__product_price);
        holder.productTitle = (TextView) view.findViewById(R.id.limu__product_title);
        holder.skuTextView = (TextView) view.findViewById(R.id.limu__product_sku);
        holder.pvTextView = (TextView) view.findViewById(R.id.limu__product_pv);
        holder.qtyTextView = (TextView) view.findViewById(R.id.limu__product_quantity);
        holder.increaseQty = (LinearLayout) view.findViewById(R.id.linearLayoutAddItem);
        holder.subButton = (LinearLayout) view.findViewById(R.id.limu__product_substract_layout);
        holder.decreaseButton = (ImageView) view.findViewById(R.id.limu__product_substract_button);
        holder.increaseButton = (ImageView) view.findViewById(R.id.limu__product_increase_button);
        holder.image = (SimpleDraweeView) view.findViewById(R.id.stencil__detail_image);
        holder.imageUpgrade = (SimpleDraweeView) view.findViewById(R.id.stencil__detail_image_overlay);
        holder.packageDetail = (Button) view.findViewById(R.id.stencil__product_detail_button);

        view.setTag(holder);

        ValidatorUtils.getAllPopupEditTextFromView(view);

        return view;
    }

    static class ViewHolder{
        LinearLayout layoutParent;
        PriceView mPriceView;
        TextView productTitle;
        TextView skuTextView;
        TextView pvTextView;
        TextView qtyTextView;
        LinearLayout increaseQty;
        LinearLayout subButton;
        ImageView decreaseButton;
        ImageView increaseButton;
        SimpleDraweeView image;
        SimpleDraweeView imageUpgrade;
        Button packageDetail;
    }

    private void bindView(final View convertView, final Context context, final int position, final OrderItem item) {

        // Every visibility and listener is set on each bind, because a recycled row keeps whatever
        // state the previous item left on it.
        ViewHolder holder = (ViewHolder)convertView.getTag();

        // Items with AdditionalData are packages. They get a single-line title and a detail button
        // that opens PackageDialogActivity with the package contents.
        if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
            holder.increaseButton.setVisibility(View.GONE);
            holder.productTitle.setLines(1);
            holder.packageDetail.setVisibility(View.VISIBLE);
            holder.packageDetail.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.i("Variant", "Package detail");
                    Intent intent = new Intent(mContext, PackageDialogActivity.class);

                    intent.putExtra("items", item.AdditionalData);
                    intent.putExtra("title", item.Description);

                    mFragment.startActivity(intent);
                }
            });
        } else {
            holder.increaseButton.setVisibility(View.VISIBLE);
            holder.decreaseButton.setVisibility(View.VISIBLE);
            holder.productTitle.setLines(2);
            holder.packageDetail.setVisibility(View.GONE);
        }

        holder.mPriceView.setCurrency(currency);
        holder.mPriceView.setPrice(item.Price);
        holder.productTitle.setText(Html.fromHtml(item.Description));
        // The SKU gets a "SKU: " prefix unless it already starts with "sku" in any case. For
        // example, "A100" shows as "SKU: A100", while "SKU-7" stays as it is.
        holder.skuTextView.setText(item.Sku.toLowerCase(Locale.getDefault()).startsWith("sku")? item.Sku : "SKU: " + item.Sku);

        if (!hidePV && memberType.equals("Promoter")) {
            String pvLab = "PV: " + NumberUtils.formatNumber(item.PV, 2);
            holder.pvTextView.setText(pvLab);
            holder.pvTextView.setVisibility(View.VISIBLE);
        } else {
            holder.pvTextView.setVisibility(View.GONE);
        }

        // The image path is looked up once and stored on the item, so later binds of the same item
        // skip the content query.
        if(item.Path == null){
            item.Path = getProductImagePath(item.Sku);
        }

        if(item.Path != null){
            Uri uri = Uri.fromFile(new File(item.Path));
            holder.image.setImageURI(uri);
        }

        // The overlay image is set only for price-overridden packages that have a large drawable
        // path. Otherwise it is cleared, so a recycled row does not keep an earlier overlay.
        if(item.overridePrice && item.AdditionalData != null && item.drawablePathLarge != null){
            Uri uri = Uri.fromFile(new File(item.drawablePathLarge));
            holder.imageUpgrade.setImageURI(uri);
        }else{
            holder.imageUpgrade.setImageURI("");
        }

        holder.subButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseQuantity(position);
            }
        });

        // Items with variants cannot be incremented in place. Tapping "increase" opens
        // VariantDialogActivity with a clone, so the dialog cannot change the listed item, and the
        // result comes back to the fragment under REQUEST_VARIANTS.
        if (item.variantsCount > 0 && isEditableProduct) {
            holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__white));
            holder.qtyTextView.setVisibility(View.INVISIBLE);
            holder.decreaseButton.setVisibility(View.GONE);
            holder.increaseButton.setVisibility(isEditableProduct ? View.VISIBLE : View.GONE);
            holder.increaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    OrderItem itemCatalog = item.clone();
                    Intent intent = new Intent(mContext,
                            VariantDialogActivity.class);
                    // Passes variantsCount as the number of steps the dialog allows.
                    intent.putExtra("max_steps", itemCatalog.variantsCount);
                    intent.putExtra("item_catalog", itemCatalog);

                    if (memberType.equals("Promoter")) {

                        intent.putExtra("member_type", "Promoter");
                    } else {
                        intent.putExtra("member_type", "Base");
                    }
                    mFragment.startActivityForResult(intent, VariantDialogActivity.REQUEST_VARIANTS);

                }
            });

        } else {

            // Packages can only be decreased here and are highlighted yellow. Ordinary items get
            // both buttons when editing is allowed.
            if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
                holder.increaseButton.setVisibility(View.GONE);
                holder.decreaseButton.setVisibility(isEditableProduct ? View.VISIBLE : View.GONE);
                holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__yellow));
            } else {
                holder.decreaseButton.setVisibility(isEditableProduct ? View.VISIBLE : View.GONE);
                holder.increaseButton.setVisibility(isEditableProduct ? View.VISIBLE : View.GONE);
                holder.layoutParent.setBackgroundColor(convertView.getResources().getColor(R.color.stencil__white));
            }

            holder.qtyTextView.setVisibility(View.VISIBLE);

            // The quantity is padded to at least two integer digits, so 3 shows as "03" and 12 as
            // "12".
            NumberFormat formatter = NumberFormat.getNumberInstance();
            formatter.setMinimumIntegerDigits(2);
            holder.qtyTextView.setText(formatter.format(item.Qty));

            holder.decreaseButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // The edit flag is checked again at click time as well as being used to set
                    // button visibility.
                    if (isEditableProduct)
                        decreaseQuantity(position);
                }
            });
            View.OnClickListener onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (isEditableProduct)
                        increaseQuantity(position);
                }
            };
            holder.increaseButton.setOnClickListener(onClickListener);
        }

        convertView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent intent;

                // On tablets the row opens ProductDetailActivity with a bundle describing this
                // single item. On phones it opens the shopping view with the whole list as an
                // array and this row's position, so the user can page through the list.
                if (mFragment.isTablet()) {
                    intent = new Intent(mContext, ProductDetailActivity.class);

                    Bundle args = new Bundle();
                    args.putBoolean("hidePrice", false);
                    args.putString("catalogId", item.catalogId);
                    args.putBoolean("bookresources", false);
                    args.putBoolean("fromCatalog", false);
                    args.putBoolean("isActivePurchase", true);
                    args.putSerializable("name", item);
                    args.putBoolean("hideAddProduct", true);
                    args.putInt("position", position);
                    args.putStringArray("selection_args", new String[]{"Base"});
                    args.putStringArray("projection", ProductsQuery.PROJECTION);
                    args.putString("sort", "products.name ASC");
                    intent.putExtras(args);
                } else {
                    intent = NewShoppingExperienceActivity.startFromProductList(context, mListProducts.toArray(new OrderItem[mListProducts.size()]), position);
                    intent.putExtra("hideAddProduct", true);
                    intent.putExtra("hidePrice", false);
                    intent.putExtra("catalogId", item.catalogId);
                }
                mContext.startActivity(intent);
            }
        });
    }

    /**
     * Looks up the first asset whose id starts with the SKU followed by "-01". For example, SKU
     * "A100" matches "A100-01.jpg". It returns column 5 of that first row, or an empty string when
     * nothing matches.
     */
    private String getProductImagePath(String sku) {

        StencilContentUri stencilContentUri = new StencilContentUri(mContext);

        String selection = "assetid LIKE ?";
        String[] selectionArgs = new String[] {sku + "-01%"};

        Cursor cursor = mContext.getContentResolver().query(stencilContentUri.getAssetUri(), AssetQuery.PROJECTION, selection, selectionArgs, null);

        String value = "";

        if (cursor.moveToNext()){
            value = cursor.getString(5);
        }

        cursor.close();

        return value;
    }

    /**
     * product.decrease() reports whether the quantity actually changed. totalItems only moves when
     * it does, and it never goes below zero.
     */
    public void decreaseQuantity(int position) {
        OrderItem product = getItem(position);
        if (product != null && product.decrease()) {
            if (totalItems > 0) totalItems--;
            // A product with AdditionalData whose quantity reaches zero is dropped from both lists
            // and from the pending variant table.
            if (product.Qty == 0 && product.AdditionalData != null) {
                mListProducts.remove(product);
                mOriginalValues.remove(product);
                int hashCode = product.hashCode();

                // Packages are keyed by a hash of SKU, description and contents, the same key
                // increase uses. Other items use their own hashCode.
                if(product.AdditionalData != null && !product.AdditionalData.isEmpty()){
                    hashCode = (product.Sku + product.Description + product.AdditionalData.toString()).hashCode();
                }

                removeVariantPoduct(hashCode, variantsProducts.size());
            }
            notifyDataSetChanged();
        }
    }

    /**
     * Removes the first key present among hashCode, hashCode+1, … hashCode+max_steps, following
     * the linear probing used by addVariantItem. For example, with hash 100 and a table of size 2,
     * it checks 100, 101 and 102.
     */
    private void removeVariantPoduct(int hashCode, int max_steps) {
        if (variantsProducts.containsKey(hashCode)) {
            variantsProducts.remove(hashCode);
        } else {
            if (max_steps != 0) {
                hashCode++;
                removeVariantPoduct(hashCode, max_steps - 1);
            }
        }
    }

    public int getTotalItems() {

        return totalItems;
    }

    /**
     * The group cap is checked before the per-SKU limit. If either is reached, an error goes to
     * the listener, so setOnItemErrorListener must have been called before a limit can be hit.
     */
    public void increaseQuantity(int position) {

        if (totalItems >= maxItems) {
            mOnItemErrorListener.OnError(mContext.getString(
                    R.string.networkbuilder__enroll_warning), mContext.getString(R.string.networkbuilder__enroll_max_group));
        } else {
            final OrderItem item = getItem(position);

            // item.increase() returns false when this SKU cannot go higher, which is reported as
            // the per-SKU maximum.
            if (item.increase()) {
                notifyDataSetChanged();
                totalItems++;
            } else {
                mOnItemErrorListener.OnError(mContext.getString(
                        R.string.networkbuilder__enroll_warning),
                        mContext.getString(R.string.networkbuilder__enroll_max_sku));
            }
        }

    }

    /**
     * Returns the id of the highest-priority variant type (lowest priority value) for this SKU in
     * its catalog. It returns 0 when there is no row or the query throws.
     */
    private int getCurrentType(OrderItem product) {

        StencilContentUri stencilContentUri = new StencilContentUri(mContext);

        int currentType = 0;

        Cursor cursor = null;
        try {
            String[] params = new String[] {product.Sku, product.catalogId};
            cursor = mContext.getContentResolver().query(
                    stencilContentUri.getRawQueryUri(), null,
                    "SELECT DISTINCT v_types.type_id, v_types.type FROM v_variant_value "
                            + "JOIN v_values ON v_variant_value.value_id=v_values.value_id "
                            + "JOIN v_types ON v_values.type_id=v_types.type_id "
                            + "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id "
                            + "WHERE v_variant_value.sku=? "
                            + "AND v_price_relations.catalogName=? " + "ORDER BY v_types.priority ASC",
                    params, null);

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
     * Rebuilds the list and all derived state from the catalog cursor, the saved selections JSON
     * and the pending variant table, then refreshes the view.
     */
    public void setListProductsByCursor(Context ctx, Cursor cursor, String json) {

        List<OrderItem> listCatalogItems = new ArrayList<OrderItem>();
        List<OrderItem> listMyProducts = getProductFromJson(json);

        if (cursor != null && cursor.getCount() > 0) {
            // The cursor is rewound to the first row before the do-while loop, so every row
            // becomes a Product even if the cursor was read earlier.
            if (!cursor.isFirst())
                cursor.moveToFirst();

            do {
                OrderItem itemCatalog = new Product(ctx,cursor);
                listCatalogItems.add(itemCatalog);
            } while (cursor.moveToNext());
        }

        Utils.groupPackageItems((ArrayList) listMyProducts);

        // The TreeSet sorts by OrderItem's ordering and drops any item that compares equal to one
        // already added. Saved selections go in first, so they win over matching catalog rows.
        TreeSet<OrderItem> tsListProducts = new TreeSet<OrderItem>(getListProducts(listCatalogItems, listMyProducts));

        ArrayList<OrderItem> tsOriginalValues = new ArrayList<OrderItem>(tsListProducts);

        // Pending variant picks are appended after de-duplication, so a variant can sit beside a
        // catalog row with the same SKU.
        tsOriginalValues.addAll(variantsProducts.values());

        // Every merged entry takes custom4 from the catalog row with the same SKU, so saved or
        // variant items carry the current catalog value.
        for (OrderItem origialItem : listCatalogItems){
            for (OrderItem mergedlItem : tsOriginalValues){
                if (origialItem.Sku.equals(mergedlItem.Sku))
                    mergedlItem.custom4 = origialItem.custom4;
            }
        }

        // The pending table is emptied once merged, so the next rebuild does not add the same
        // picks twice.
        variantsProducts.clear();

        mListProducts = tsOriginalValues;

        Collections.sort(mListProducts);

        // The total is recomputed from positive quantities only. For example, quantities 2, 0 and
        // 3 give totalItems = 5.
        totalItems = 0;
        for (OrderItem listItem : mListProducts) {
            if (listItem.Qty > 0)
                totalItems += listItem.Qty;
        }

        // With no catalog rows, the selected list is the parsed JSON items themselves rather than
        // a copy of the merged list.
        if (listCatalogItems.size() == 0) {
            mOriginalValues = listMyProducts;
        } else {
            mOriginalValues = new ArrayList<OrderItem>(mListProducts);
        }
        notifyDataSetChanged();
    }

    private List<OrderItem> getListProducts(List<OrderItem> listCatalogItems, List<OrderItem> listMyProducts) {
        List<OrderItem> list = new ArrayList<>();
        // Saved selections are placed before catalog items, which sets which duplicate the TreeSet
        // keeps.
        list.addAll(listMyProducts);
        list.addAll(listCatalogItems);
        return list;
    }

    /**
     * Parses a JSON array of OrderItem objects with Gson. Null input or "{}" gives an empty list.
     * Only packages or items with a positive quantity are kept. On a JSONException, the items
     * parsed so far are returned.
     */
    private List<OrderItem> getProductFromJson(String json) {
        List<OrderItem> listProductsCompleted = new ArrayList<OrderItem>();
        Gson mGson = new Gson();
        if (json != null && !json.equals("{}")) {
            try {
                JSONArray jItems;
                jItems = new JSONArray(json);
                for (int i = 0; i < jItems.length(); i++) {
                    OrderItem product = mGson.fromJson(jItems.getString(i), OrderItem.class);
                    if (product.AdditionalData != null || product.Qty > 0)
                        listProductsCompleted.add(product);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return listProductsCompleted;
    }

    /**
     * Returns the field itself, so callers see later changes made by decreaseQuantity and
     * setListProductsByCursor.
     */
    public List<OrderItem> getListSelectedProducts() {

        return mOriginalValues;
    }

    public interface OnItemErrorListener {
        public void OnError(String title, String message);
    }

    public interface ProductsEventsListenter {
        public void onDecreasseListener(OrderItem item);
    }

    /**
     * Only checked by increaseQuantity and increase. Lowering it does not remove items already
     * counted in totalItems.
     */
    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    /**
     * Returns a new list, so callers can change it without affecting the adapter's rows.
     */
    public List<OrderItem> getItems() {
        List<OrderItem> list = new ArrayList<OrderItem>();
        list.addAll(mListProducts);
        return list;
    }

    /**
     * Records a pick from the variant dialog in the pending table. It is not shown until
     * setListProductsByCursor merges it in.
     */
    public void increase(OrderItem itemCatalog) {

        if (totalItems >= maxItems) {
            mOnItemErrorListener.OnError(mContext.getString(
                    R.string.networkbuilder__enroll_warning), mContext.getString(R.string.networkbuilder__enroll_max_group));
            return;
        }

        OrderItem product;

        int productHashcode = itemCatalog.hashCode();

        // Each package pick starts as a new item with quantity 0, keyed by a hash of SKU,
        // description and contents. A non-package pick reuses the pending entry with the same
        // hashCode, so repeat picks add to its quantity.
        if (itemCatalog.AdditionalData != null && itemCatalog.AdditionalData.size() > 0) {
            product = new OrderItem();
            product.Qty = 0;
            productHashcode = (itemCatalog.Sku + itemCatalog.Description + itemCatalog.AdditionalData.toString()).hashCode();
        } else {
            product = variantsProducts.get(itemCatalog.hashCode());
            if (product == null) {
                product = new OrderItem();
            }
        }

        product.Sku = itemCatalog.Sku;
        product.Description = itemCatalog.Description;
        product.AdditionalData = itemCatalog.AdditionalData;
        product.custom4 = itemCatalog.custom4;
        product.Price = itemCatalog.Price;
        product.Path = itemCatalog.Path;
        product.drawablePathLarge = itemCatalog.drawablePathLarge;
        product.isVariant = true;
        product.PV = itemCatalog.PV;
        product.UV = itemCatalog.UV;
        product.overridePrice = itemCatalog.overridePrice;
        // totalItems rises only when increase() accepts the step.
        if (product.increase()) {
            totalItems++;
        }
        // The item is stored only when it is not already the object under its key. This stops a
        // reused entry from being inserted again at a probed slot.
        if (variantsProducts.get(productHashcode) != product) {
            addVariantItem(productHashcode, product, variantsProducts.size());
        }
    }

    /**
     * Inserts at hashCode, or at the next free key up to max_steps higher. For example, with 100
     * taken and a table of size 3, it tries 101, 102 and 103. If all are taken, the product is not
     * stored.
     */
    private void addVariantItem(int hashCode, OrderItem product, int max_steps) {
        if (variantsProducts.isEmpty()) {
            variantsProducts.put(hashCode, product);
        } else {
            if (!variantsProducts.containsKey(hashCode)) {
                variantsProducts.put(hashCode, product);
            } else {
                if (max_steps != 0) {
                    hashCode++;
                    addVariantItem(hashCode, product, max_steps-1);
                }
            }
        }
    }

    /**
     * Collects only the rows with a positive quantity.
     */
    private List<OrderItem> getOrderItems() {
        List<OrderItem> orderItems = new ArrayList<>();

        for (OrderItem product : mListProducts) {
            if (product.Qty > 0)
                orderItems.add(product);
        }

        return orderItems;
    }
}
