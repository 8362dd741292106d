/*
 * Serves one OrderItemFragment page per product in the list and acts as the quantity controller
 * that those fragments call back into. Each quantity change goes through increaseQuantity or
 * decreaseQuantity, which apply the group limit, ask the OrderItem to change itself, and then
 * either refresh the pager or report a warning to the error listener; setProducts refreshes the
 * pager the same way.
 */
package com.nordenia.networkbuilder.ui.enroll.adapters;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.enroll.OrderItemFragment;
import com.nordenia.stencil.lib.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Pager of the featured products, one OrderItemFragment card per product (three to a page on a
 * tablet). The cards change the quantities through this adapter, which keeps the maximum number
 * of items and tells its observers of every change.
 */
public class ItemsAdapter extends FragmentStatePagerAdapter {

    private final Context mContext;
    private final boolean isTablet;
    private final String memberType;
    private final boolean isEditableProduct;
    private List<OrderItem> products = new ArrayList<OrderItem>();
    /**
     * With no setMaxItems call the group has no limit of its own, and only each product's own
     * maximum applies.
     */
    private int maxItems = Integer.MAX_VALUE;
    private ProductsAdapter.OnItemErrorListener mOnItemErrorListener;

    public ItemsAdapter(FragmentManager fm, Context context, boolean isTablet, String memberType, boolean isEditableProduct) {
        super(fm);
        this.mContext = context;
        this.isTablet = isTablet;
        this.memberType = memberType;
        this.isEditableProduct = isEditableProduct;
    }

    @Override
    public Fragment getItem(int position) {
        // The adapter passes itself so that the page's buttons reach increaseQuantity and
        // decreaseQuantity.
        OrderItemFragment fragment = OrderItemFragment.newInstance(this, products.get(position), memberType);
        fragment.setEditableProduct(isEditableProduct);
        return fragment;
    }

    @Override
    public int getCount() {
        return products.size();
    }

    @Override
    public float getPageWidth(int position) {
        // A tablet page is a third of the pager's width, so three products show at once.
        return isTablet ? 1f / 3 : 1f;
    }

    public void setProducts(List<OrderItem> products) {
        // The caller's list is held as given, not copied.
        this.products = products;
        notifyDataSetChanged();
    }

    public void setMaxItems(int maxItems) {
        this.maxItems = maxItems;
    }

    public void setOnItemErrorListener(ProductsAdapter.OnItemErrorListener onItemErrorListener) {
        mOnItemErrorListener = onItemErrorListener;
    }

    /** The units chosen over all featured products. */
    public int getTotalItems() {
        int total = 0;
        for (OrderItem product : products) {
            total += product.Qty;
        }
        return total;
    }

    public List<OrderItem> getItems() {
        // A new list of the same OrderItem objects: callers can reorder it without touching the
        // pager, but quantity changes on its items are shared.
        return new ArrayList<OrderItem>(products);
    }

    /** Adds one unit unless the group maximum or the product's own maximum is reached. */
    public void increaseQuantity(OrderItem item) {
        // The group limit is checked first: with a maximum of 6 and 6 units chosen, adding fails
        // with the group warning even for a product below its own limit. The error listener must
        // be set before either warning can be raised.
        if (getTotalItems() >= maxItems) {
            mOnItemErrorListener.OnError(mContext.getString(R.string.networkbuilder__enroll_warning),
                    mContext.getString(R.string.networkbuilder__enroll_max_group));
        } else if (item.increase()) {
            notifyDataSetChanged();
        } else {
            mOnItemErrorListener.OnError(mContext.getString(R.string.networkbuilder__enroll_warning),
                    mContext.getString(R.string.networkbuilder__enroll_max_sku));
        }
    }

    public void decreaseQuantity(OrderItem item) {
        // Nothing is reported when the item refuses to go lower.
        if (item.decrease()) {
            notifyDataSetChanged();
        }
    }
}
