/*
 * Backs an auto-ship list whose rows are OrderItem objects held in mListProducts, which getItem
 * and getCount read in place of the list given to ArrayAdapter. setListProductsByCursor rebuilds
 * that list by merging catalog rows read from a Cursor, items parsed from a JSON array and the
 * variant or package items gathered in variantsProducts, then sorts it. Row buttons change
 * quantities through increaseQuantity and decreaseQuantity, which keep a running totalItems and
 * tell OnVerifyListListener whether any row still has a positive Qty. Items chosen in the variant
 * picker return through increase, which files them in variantsProducts under a probed integer key.
 */
package com.nordenia.level.app.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.support.annotation.NonNull;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.nordenia.level.R;
import com.nordenia.level.app.utils.ViewHolderRecycler;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Product;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.variants.PackageDialogActivity;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Hashtable;
import java.util.List;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * AutoshipItems adapter
 */
public class AutoShipItemsAdapter extends ArrayAdapter<OrderItem> {

    private final BaseFragment mFragment;
    /**
     * Variant and package items keyed by an int; a taken key makes addVariantItem try the next one
     * up, so removal must probe the same way. Its values join mListProducts on each
     * setListProductsByCursor.
     */
    private Hashtable<Integer, OrderItem> variantsProducts = new Hashtable<>();
    private OnVerifyListListener onVerifyListListener;
    private List<OrderItem> products;
    /**
     * Upper bound for totalItems checked by increaseQuantity; it starts at Integer.MAX_VALUE, so
     * that check passes unless the field changes.
     */
    private int maxItems = Integer.MAX_VALUE;
    /**
     * The list every row read goes through; setListProductsByCursor replaces it wholesale, after
     * which it is no longer the list given to the constructor.
     */
    private List<OrderItem> mListProducts;
    /**
     * Snapshot taken in setListProductsByCursor; decreaseQuantity removes emptied package items
     * from it too, so it has to be set before any such removal.
     */
    private List<OrderItem> mOriginalValues;
    /**
     * Increments minus decrements made from the row buttons, held at zero or above.
     */
    private int totalItems;

    /**
     * products and mListProducts both start as the caller's list itself, not a copy, so changes
     * made through the adapter reach that list until setListProductsByCursor swaps in a new one.
     */
    public AutoShipItemsAdapter(BaseFragment fragment, List<OrderItem> objects) {
        super(fragment.getContext(), 0, objects);
        products = objects;
        mListProducts = objects;
        mFragment = fragment;
    }

    public void setOnVerifyListListener(OnVerifyListListener onVerifyListListener) {
        this.onVerifyListListener = onVerifyListListener;
    }

    /**
     * Provide the item view to display in the list
     *
     * @param position    Position
     * @param convertView Convert view
     * @param parent      Parent
     * @return Item view
     */
    @Override
    @NonNull
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        final ViewHolder holder;

        if (convertView == null) {
            convertView = LayoutInflater.from(getContext()).inflate(R.layout.stencil__view_item_auto_ship, parent, false);
            holder = new ViewHolder(convertView);
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }

        // Listeners are set on every bind, not only at inflation, because a recycled view would
        // otherwise keep the previous row's position and item.
        final OrderItem item = getItem(position);
        holder.setData(item);

        holder.addProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Items with variants open a picker instead of changing the quantity in place. The
                // picker's result comes back to mFragment under request code REQUEST_VARIANTS.
                if (item.variantsCount > 0) {
                    // The picker is given a clone rather than the row's own item.
                    OrderItem itemCatalog = item.clone();
                    Intent intent = new Intent(getContext(), VariantDialogActivity.class);
                    intent.putExtra("max_steps", itemCatalog.variantsCount);
                    intent.putExtra("item_catalog", itemCatalog);
                    intent.putExtra("member_type", "Promoter");
                    mFragment.startActivityForResult(intent, VariantDialogActivity.REQUEST_VARIANTS);
                } else {
                    increaseQuantity(position);
                }
            }
        });

        // Delete has no variant branch; setData hides this button for items with variants.
        holder.deleteProduct.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                decreaseQuantity(position);
            }
        });
        return convertView;
    }

    /**
     * Reports empty when no item in mListProducts has a positive Qty, including when mListProducts
     * has no items.
     */
    private void verifyList() {
        boolean isEmpty = true;
        for (OrderItem p : mListProducts) {
            if (p.Qty > 0) {
                isEmpty = false;
            }
        }

        if (onVerifyListListener != null) {
            onVerifyListListener.onVerifyList(isEmpty);
        }
    }

    @Override
    public OrderItem getItem(int position) {
        return mListProducts.get(position);
    }

    /**
     * Returns the live list, not a copy, so callers see later quantity changes.
     */
    public List<OrderItem> getOrderItems() {
        return mListProducts;
    }

    @Override
    public int getCount() {
        return mListProducts.size();
    }

    /**
     * Update the products info using a cursor and the products
     * from json.
     *
     * @param cursor Cursor with info
     * @param autoshipItems AutoshipItems json
     */
    public void setListProductsByCursor(Context ctx, Cursor cursor, String autoshipItems) {
        List<OrderItem> list = new ArrayList<>();
        List<OrderItem> orderItemsJson = getProductFromJson(autoshipItems);

        // A null or empty cursor leaves list empty, and mOriginalValues then falls back to the
        // JSON items below.
        if (cursor != null && cursor.getCount() > 0) {
            // The cursor may already sit past its first row; the do-while reads the current row
            // before advancing, so it must start on the first.
            if (!cursor.isFirst()) {
                cursor.moveToFirst();
            }

            do {
                OrderItem product = new Product(ctx, cursor);
                list.add(product);
            } while (cursor.moveToNext());
        }
        // The cast holds because getProductFromJson always builds an ArrayList.
        Utils.groupPackageItems((ArrayList<OrderItem>) orderItemsJson);
        // Merge the json products with the catalog products; the catalog custom4
        // value is copied onto every merged item with the same SKU.
        TreeSet<OrderItem> tsListProducts = new TreeSet<>(getListProducts(list, orderItemsJson));
        // TreeSet.add never replaces an element that compares equal, so duplicates collapse to the
        // first one added; variant items are appended afterwards and are not deduplicated.
        ArrayList<OrderItem> tsOriginalValues = new ArrayList<>(tsListProducts);
        tsOriginalValues.addAll(variantsProducts.values());

        for (OrderItem origialItem : list) {
            for (OrderItem mergedlItem : tsOriginalValues) {
                if (origialItem.Sku.equals(mergedlItem.Sku)) {
                    mergedlItem.custom4 = origialItem.custom4;
                }
            }
        }
        mListProducts = tsOriginalValues;
        Collections.sort(mListProducts);

        // Example: with no cursor rows, mOriginalValues is the JSON list itself, grouped but
        // without variantsProducts entries; otherwise it is a copy of the merged, sorted list.
        if (list.size() == 0) {
            mOriginalValues = orderItemsJson;
        } else {
            mOriginalValues = new ArrayList<>(mListProducts);
        }

        this.notifyDataSetChanged();
    }

    /**
     * Returns an empty list for null or the text {}; on a JSONException it prints the trace and
     * keeps the items parsed before the failing element. Each element is read as a string, parsed
     * by Gson and kept only if it has AdditionalData or a positive Qty, so a plain item with Qty 0
     * is dropped.
     */
    private List<OrderItem> getProductFromJson(String autoshipItems) {
        List<OrderItem> orderItemsJson = new ArrayList<>();

        Gson gson = new Gson();
        JSONArray jItems;
        if (autoshipItems != null && !autoshipItems.equals("{}")) {
            try {
                jItems = new JSONArray(autoshipItems);
                for (int x = 0; x < jItems.length(); x++) {
                    final OrderItem item = gson.fromJson(jItems.getString(x), OrderItem.class);
                    if (item.AdditionalData != null || item.Qty > 0) {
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
     * JSON items go first, so the TreeSet built from this list keeps them over catalog rows that
     * compare equal.
     */
    private List<OrderItem> getListProducts(List<OrderItem> list, List<OrderItem> orderItemsJson) {
        List<OrderItem> products = new ArrayList<>();
        products.addAll(orderItemsJson);
        products.addAll(list);
        return products;
    }

    /**
     * For a package item (non-empty AdditionalData) a fresh OrderItem with Qty 0 is made on every
     * call and keyed by the hash of its Sku, Description and AdditionalData text, so adding the
     * same package twice stores two entries under nearby keys. Any other item reuses the entry
     * stored under its own hashCode, if one exists, and gains one more unit.
     */
    public void increase(final OrderItem itemCatalog) {
        OrderItem productAlreadyAdded;
        int productHashcode = itemCatalog.hashCode();
        if (itemCatalog.AdditionalData != null && itemCatalog.AdditionalData.size() > 0) {
            productAlreadyAdded = new OrderItem();
            productAlreadyAdded.Qty = 0;
            String tmp = itemCatalog.Sku + itemCatalog.Description + itemCatalog.AdditionalData.toString();
            productHashcode = tmp.hashCode();
        } else {
            productAlreadyAdded = variantsProducts.get(itemCatalog.hashCode());
            if (productAlreadyAdded == null) {
                productAlreadyAdded = new OrderItem();
            }
        }

        // Catalog fields overwrite the stored entry on every call, so a reused entry takes the
        // latest price, paths and flags.
        productAlreadyAdded.Sku = itemCatalog.Sku;
        productAlreadyAdded.Description = itemCatalog.Description;
        productAlreadyAdded.AdditionalData = itemCatalog.AdditionalData;
        productAlreadyAdded.custom4 = itemCatalog.custom4;
        productAlreadyAdded.Price = itemCatalog.Price;
        productAlreadyAdded.Path = itemCatalog.Path;
        productAlreadyAdded.drawablePathLarge = itemCatalog.drawablePathLarge;
        productAlreadyAdded.isVariant = true;
        productAlreadyAdded.PV = itemCatalog.PV;
        productAlreadyAdded.UV = itemCatalog.UV;
        productAlreadyAdded.overridePrice = itemCatalog.overridePrice;

        productAlreadyAdded.increase();

        // Only a new instance is stored; an entry reused from the map is already there under this
        // key.
        if (variantsProducts.get(productHashcode) != productAlreadyAdded) {
            addVariantItem(productHashcode, productAlreadyAdded, variantsProducts.size());
        }

        // Only notifies: the entry reaches the rows on the next setListProductsByCursor, and
        // neither totalItems nor the listener is updated here.
        notifyDataSetChanged();
    }

    /**
     * Linear probing from hashCode upward, trying at most size further keys. Called with size
     * equal to the map's entry count, it tries size+1 keys of which at most size can be taken, so
     * a free key is always found. Example: keys 7 and 8 taken, size 2, hash 7 tries 7, then 8,
     * then stores at 9.
     */
    private void addVariantItem(int hashCode, OrderItem productAlreadyAdded, int size) {
        if (variantsProducts.isEmpty()) {
            variantsProducts.put(hashCode, productAlreadyAdded);
        } else if (!variantsProducts.containsKey(hashCode)) {
            variantsProducts.put(hashCode, productAlreadyAdded);
        } else if (size != 0) {
            addVariantItem(hashCode + 1, productAlreadyAdded, size - 1);
        }
    }

    private void increaseQuantity(int position) {

        // The limit is checked before incrementing, so totalItems can reach maxItems but never
        // pass it.
        if (totalItems >= maxItems) {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext());
            builder.setTitle(R.string.networkbuilder__enroll_warning);
            builder.setMessage(R.string.networkbuilder__enroll_max_group);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
            return;
        }

        OrderItem product = getItem(position);
        // When increase() returns false the item refused another unit; nothing changes and the
        // second warning is shown.
        if (product.increase()) {
            notifyDataSetChanged();
            totalItems++;
            verifyList();
        } else {
            AlertDialog.Builder builder = new AlertDialog.Builder(mFragment.getContext());
            builder.setTitle(R.string.networkbuilder__enroll_warning);
            builder.setMessage(R.string.networkbuilder__enroll_max_sku);
            builder.setPositiveButton(android.R.string.ok, null);
            AlertDialog alertDialog = builder.create();
            alertDialog.show();
        }
    }

    private void decreaseQuantity(int position) {
        OrderItem product = getItem(position);
        // If decrease() returns false nothing changes, totalItems included.
        if (product != null && product.decrease()) {
            if (totalItems > 0) {
                totalItems--;
            }

            // Only items with non-null AdditionalData, even an empty one, leave the list at zero;
            // plain items stay listed with Qty 0.
            if (product.Qty == 0 && product.AdditionalData != null) {
                mListProducts.remove(product);
                mOriginalValues.remove(product);
                // The key is derived as in increase so that removeVariantPoduct starts probing
                // from the same place.
                int hashCode = product.hashCode();
                if (product.AdditionalData != null && !product.AdditionalData.isEmpty()) {
                    String tmp = product.Sku + product.Description + product.AdditionalData.toString();
                    hashCode = tmp.hashCode();
                }
                removeVariantPoduct(hashCode, variantsProducts.size());
            }
            notifyDataSetChanged();
            verifyList();
        }
    }

    /**
     * Walks the key sequence addVariantItem uses and removes the first key present, giving up
     * after size steps.
     */
    private void removeVariantPoduct(int hashCode, int size) {
        if (variantsProducts.containsKey(hashCode)) {
            variantsProducts.remove(hashCode);
        } else if (size != 0) {
            removeVariantPoduct(hashCode + 1, size - 1);
        }
    }

    private static class ViewHolder extends ViewHolderRecycler {

        SimpleDraweeView imgProductImage;
        SimpleDraweeView imgProductImageOverlay;
        TextView labSku;
        TextView labTittle;
        TextView labQty;
        TextView labPrice;
        TextView labCents;
        TextView labCurrency;
        ImageView addProduct;
        ImageView deleteProduct;
        Button packageDetail;
        View mView;

        ViewHolder(View view) {
            super(view);
            this.mView = view;
            imgProductImage = (SimpleDraweeView) findViewById(R.id.stencil__dynamic_catalog_detail_image);
            imgProductImageOverlay = (SimpleDraweeView) findViewById(R.id.stencil__dynamic_catalog_detail_image_overlay);
            labSku = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_sku);
            labTittle = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_title);
            labQty = (TextView) findViewById(R.id.stencil__dynamic_catalog_quantity);
            labPrice = (TextView) findViewById(R.id.textViewPriceViewPrice);
            labCents = (TextView) findViewById(R.id.stencil__dynamic_catalog_cents);
            labCurrency = (TextView) findViewById(R.id.stencil__dynamic_catalog_detail_price_title);
            addProduct = (ImageView) findViewById(R.id.stencil__dynamic_catalog_add);
            deleteProduct = (ImageView) findViewById(R.id.stencil__dynamic_catalog_delete);
            packageDetail = (Button) findViewById(R.id.stencil__product_detail_button);
        }

        /**
         * Visibility and background are set in both branches because the row view may be recycled
         * from a different item.
         */
        public void setData(final OrderItem item) {
            if (item.AdditionalData != null && item.AdditionalData.size() > 0) {
                mView.setBackgroundColor(packageDetail.getContext().getResources().getColor(R.color.stencil__yellow));
                addProduct.setVisibility(View.GONE);
                deleteProduct.setVisibility(View.VISIBLE);
                labQty.setVisibility(View.VISIBLE);
                labTittle.setLines(1);
                packageDetail.setVisibility(View.VISIBLE);
                packageDetail.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Log.i("Variant", "Package detail");
                        Intent intent = new Intent(v.getContext(), PackageDialogActivity.class);
                        intent.putExtra("items", item.AdditionalData);
                        intent.putExtra("title", item.Description);
                        v.getContext().startActivity(intent);
                    }
                });
            } else {
                mView.setBackgroundColor(packageDetail.getContext().getResources().getColor(R.color.stencil__white));
                addProduct.setVisibility(View.VISIBLE);
                labTittle.setLines(2);
                packageDetail.setVisibility(View.GONE);
            }

            // Runs after the package branch and overrides it, so an item with variants hides
            // delete and quantity even when it is a package.
            if (item.variantsCount > 0) {
                deleteProduct.setVisibility(View.GONE);
                labQty.setVisibility(View.GONE);
            } else {
                deleteProduct.setVisibility(View.VISIBLE);
                labQty.setVisibility(View.VISIBLE);
            }

            // Images load from local file paths; the overlay shows only with overridePrice and a
            // large drawable path, and empty URIs clear images left by a recycled row.
            if (item.Path != null && !item.Path.isEmpty()) {
                String path = item.Path;
                Uri uri = Uri.fromFile(new File(path));
                imgProductImage.setImageURI(uri);

                if (item.overridePrice && item.drawablePathLarge != null) {
                    String pathOverly = item.drawablePathLarge;
                    uri = Uri.fromFile(new File(pathOverly));
                    imgProductImageOverlay.setImageURI(uri);
                } else {
                    imgProductImageOverlay.setImageURI("");
                }
            } else {
                imgProductImage.setImageURI("");
                imgProductImageOverlay.setImageURI("");
            }

            labSku.setText(item.Sku);
            labTittle.setText(Html.fromHtml(item.Description));
            labQty.setText(String.valueOf(item.Qty));
            // NumberUtils splits the price text into two strings; element 0 goes to the price view
            // and element 1 to the cents view.
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(item.Price));
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];
            labPrice.setText(priceValue);
            labCents.setText(centsValue);
            labCurrency.setText(item.currency);
        }
    }

    /**
     * Receives true when no row has a positive Qty; called after each successful quantity change
     * made from the row buttons.
     */
    public interface OnVerifyListListener {
        void onVerifyList(boolean isEmpty);
    }
}
