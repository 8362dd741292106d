/*
 * Binds cart rows from a Cursor to list rows: each new row view is a DynamicOrderItem, and each
 * bind turns the current cursor row into a CartItem and hands it, with the shared click listener,
 * to that view. Cursor columns must follow CartsQuery.PROJECTION, because CartItem reads them by
 * those indexes.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;

public class DynamicOrdersAdapter extends CursorAdapter {
    private DynamicOrderItem.OnItemCartClickListener onItemCartClickListener;

    public DynamicOrdersAdapter(Context context, Cursor c, int flags, DynamicOrderItem.OnItemCartClickListener onItemCartClickListener) {
        super(context, c, flags);
        this.onItemCartClickListener = onItemCartClickListener;

    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        return new DynamicOrderItem(context);
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        DynamicOrderItem dynamicOrderItem = DynamicOrderItem.getFromView(view);
        // The context overload swaps in the localized shopping-cart label for the user's own cart;
        // on a closed cursor it yields null, which then goes to initView.
        CartItem cartItem = CartItem.initWithCursor(cursor, context);
        // The listener is set on every bind because CursorAdapter reuses row views across
        // positions.
        dynamicOrderItem.setOnItemCartClickListener(onItemCartClickListener);
        dynamicOrderItem.initView(cartItem);
    }
}
