/*
 * Shows party rows from a Cursor and picks the row widget by screen size: large and extra-large
 * screens get CatalogOrderItem, which marks the party saved in CartPreferences as selected, while
 * smaller screens get DynamicOrderItem with the click listener. Each bind reads a PartyItem and
 * shows or hides the row by its state, so a reused view never keeps an old visibility.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter;

import android.content.Context;
import android.content.res.Configuration;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CursorAdapter;

import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CatalogOrderItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;

public class DynamicPartiesAdapter extends CursorAdapter {

    private DynamicOrderItem.OnItemPartyClickListener onItemPartyClickListener;
    private Context context;

    public DynamicPartiesAdapter(Context context, Cursor c,
                                 DynamicOrderItem.OnItemPartyClickListener onItemPartyClickListener) {
        // Flags 0 means the adapter does not itself watch the cursor for content changes.
        super(context, c, 0);
        this.onItemPartyClickListener = onItemPartyClickListener;
        this.context = context;
    }

    /**
     * Without a listener, phone rows are bound with a null click listener.
     */
    public DynamicPartiesAdapter(Context context, Cursor c) {
        super(context, c, 0);
        this.context = context;
    }

    @Override
    public View newView(Context context, Cursor cursor, ViewGroup parent) {
        if (isTablet()) {
            return new CatalogOrderItem(context);
        } else {
            return new DynamicOrderItem(context);
        }
    }

    @Override
    public void bindView(View view, Context context, Cursor cursor) {
        PartyItem partyItem = PartyItem.initWithCursor(cursor);
        // parties with a state of 100 or more are hidden
        if (partyItem.getState() < 100) {
            if (!isTablet()) {
                DynamicOrderItem dynamicOrderItem = DynamicOrderItem.getFromView(view);
                dynamicOrderItem.setOnItemPartyClickListener(onItemPartyClickListener);
                dynamicOrderItem.initView(partyItem);
                dynamicOrderItem.showItem();
            } else {
                // The saved party id is read on each bind so the highlighted row follows the
                // latest selection.
                String selected = CartPreferences.getPartyId(context);
                CatalogOrderItem catalogOrderItem = CatalogOrderItem.getFromView(view);
                catalogOrderItem.initView(partyItem, selected);
                catalogOrderItem.showItem();

            }
        } else {
            if (!isTablet()) {
                DynamicOrderItem dynamicOrderItem = DynamicOrderItem.getFromView(view);
                dynamicOrderItem.hideItem();
            } else {
                CatalogOrderItem catalogOrderItem = CatalogOrderItem.getFromView(view);
                catalogOrderItem.hideItem();

            }
        }
    }

    /**
     * Masks out the screen-size bits of screenLayout and compares them with LARGE, so SMALL or
     * NORMAL screens count as phones and LARGE or XLARGE as tablets; newView and bindView both
     * ask, and their answers must agree for getFromView to get back the widget type newView built.
     */
    private boolean isTablet() {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }
}
