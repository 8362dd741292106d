/*
 * Turns gateway Product records into networkbuilder OrderItems for display. Quantity and the
 * promotion flag are set on the mapper first and then copied into every item it builds. A missing
 * product name and each image path are looked up through the content provider.
 */
package com.nordenia.level.app.gateway.level;

import android.content.Context;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.nordenia.level.app.gateway.level.base.BaseMapper;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;

import java.util.ArrayList;

/**
 * Stateful mapper: call setQuantity and setPromotionItem before getItem or getListItem, since
 * every item copies them.
 */
public class OrderItemMapper implements BaseMapper<Product, OrderItem, ShoppingCartResponse> {
    /**
     * Starts at 0, so items mapped before setQuantity have Qty 0.
     */
    private int quantity = 0;
    private Context context;
    private String currency;
    public boolean promotionItem;

    public OrderItemMapper(@NonNull Context context, @NonNull AuthenticatorService authenticatorService) {
        this.context = context;
        // The currency code is read once here and stamped on every item.
        currency = authenticatorService.getCurrencyCode();
    }

    public void setQuantity(int quantity) {
        this.quantity = quantity;
    }
    public void setPromotionItem(boolean promotionItem) {
        this.promotionItem = promotionItem;
    }

    /**
     * Transform Product product to OrderItem item
     *
     * @param product Product object
     * @return OrderItem object
     */
    @Override
    public OrderItem getItem(@NonNull Product product) {
        OrderItem orderItem = new OrderItem();
        // Marks bundle children as disabled, e.g. PackageNumber 2 with a non-null ParentSKU, while
        // PackageNumber 0 never disables.
        orderItem.disabled = product.PackageNumber != 0 && product.ParentSKU != null;
        orderItem.Sku = product.ProductSKU;
        // Falls back to the name in the product table when the response gives none.
        orderItem.Description = product.ProductName == null ? getNameProduct(orderItem.Sku) : product.ProductName;
        orderItem.Qty = quantity;
        orderItem.Price = product.Price;
        orderItem.QV = product.QV_PCT;
        // PV is QV_PCT times price, e.g. 2 and 10 give 20.
        orderItem.PV = product.QV_PCT * product.Price;
        // One content provider query runs per item.
        orderItem.Path = getProductImagePath(orderItem.Sku);
        orderItem.PackageNumber = product.PackageNumber;
        orderItem.ParentSKU = product.ParentSKU;
        orderItem.currency = currency;
        orderItem.PromotionItem = promotionItem;
        orderItem.setSampleLimit(product.getSampleLimit());
        return orderItem;
    }

    /**
     * Transform the eligible sample products to OrderItem items
     *
     * @param scr ShoppingCartResponse object
     * @return list of OrderItem objects
     */
    @Override
    public ArrayList<OrderItem> getListItem(@NonNull ShoppingCartResponse scr) {
        ArrayList<OrderItem> orderItemsList = new ArrayList<>();
        // Every sample gets the same quantity and promotion flag from the mapper state.
        for (Product p : scr.getEligibleSamples())
            orderItemsList.add(getItem(p));

        return orderItemsList;
    }

    private String getNameProduct(String sku) {
        // Column 1 of this projection is products.name, which is the column read below.
        String PROJECTION[] = new String[]{"products.sku", "products.name"};
        String Where = "sku=?";
        String productName = "";
        StencilContentUri uri = new StencilContentUri(context);
        Cursor cur = context.getContentResolver().query(uri.getProductUri(), PROJECTION, Where, new String[]{sku}, null);
        if (cur != null) {
            // Only the first matching row is used; no row or a null cursor leaves "".
            if (cur.moveToNext())
                productName = cur.getString(1);
            cur.close();
        }
        return productName;
    }

    private String getProductImagePath(String sku) {
        StencilContentUri contentUri = new StencilContentUri(context);
        // No wildcards are added, so the SKU is matched as given, though % or _ in it act as
        // wildcards.
        String clausewith = "assetid LIKE ?";
        String linkImage = "";
        Cursor mAssetCursor = context.getContentResolver().query(
                contentUri.getAssetUri(),
                AssetQuery.PROJECTION,
                clausewith,
                new String[]{sku},
                null);
        if (null != mAssetCursor) {
            if (mAssetCursor.moveToNext())
                linkImage = mAssetCursor.getString(5);
            mAssetCursor.close();
        }
        return linkImage;
    }


}
