/*
 * Drives a party picker made of views found inside a container given at construction.
 * setParties(Cursor) fills the list and sets the current-party label from the cart's party id.
 * Picking a row updates the label and close button, and when a cart is set it also stores the
 * party id and state in CartPreferences and on the cart, marks the cart for refresh and asks the
 * listener to reload the cart list. Each view lookup may return null when the container lacks that
 * view, so most uses are guarded.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.content.Context;
import android.database.Cursor;
import android.view.View;
import android.widget.AdapterView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicPartiesAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.PartyItem;
import com.nordenia.stencil.lib.ui.util.Utils;

public class Party {

    private Context mContext;

    private DynamicPartiesAdapter mDynamicPartiesAdapter;

    private ListView mListParties;

    private View contentParties;

    private LinearLayout mLinearDialogParties;

    private TextView mLabCurrentParty;
    
    private TextView noParties;

    /**
     * Cart referenced
     */
    private Cart mCart;

    /**
     * Optional; the cart list is only reloaded after a pick when this listener has been set.
     */
    private DynamicCatalogListFragment.RefreshCartListContentListener mRefreshCartsListListener;

    /**
     * The container all views are looked up in; null makes every lookup return null.
     */
    private View viewParent;

    public Party(Context context, RelativeLayout relativeContainer) {
        mContext = context;
        // Views are looked up once here, so the container must already hold its inflated children.
        setParties(relativeContainer);
    }

    public void setCart(Cart cart) {
        mCart = cart;
    }

    public void setRefreshCartsListListener(
            DynamicCatalogListFragment.RefreshCartListContentListener refreshListener) {
        mRefreshCartsListListener = refreshListener;
    }

    private void setParties(RelativeLayout relativeContainer) {
        setContentView(relativeContainer);
        contentParties = viewById(R.id.stencil__content_parties);
        mListParties = (ListView) viewById(R.id.stencil__list_carts_parties);
        mLinearDialogParties = (LinearLayout) viewById(R.id.stencil__linear_dialog_parties);
        mLabCurrentParty = (TextView) viewById(R.id.stencil_lab_current_party);
        noParties = (TextView) viewById(R.id.stencil__no_parties);

        mDynamicPartiesAdapter = new DynamicPartiesAdapter(mContext, null);
        if (mListParties != null) {
            mListParties.setAdapter(mDynamicPartiesAdapter);
            mListParties.setOnItemClickListener(new AdapterView.OnItemClickListener() {

                @Override
                public void onItemClick(AdapterView<?> parent, View view,
                        int position, long id) {
                    // The cast expects each row view's tag to hold a PartyItem.
                    final PartyItem party = (PartyItem) view.getTag();
                    // Toggling here closes the panel that was open for the pick.
                    showParties();
                    mLabCurrentParty.setText(party.getName());
                    if (party.getPartyId().equals("0")) {
                        viewById(R.id.stencil__party_close).setVisibility(View.GONE);
                    } else {
                        viewById(R.id.stencil__party_close).setVisibility(View.VISIBLE);
                    }

                    // Without a cart, a pick only changes the label and close button; nothing is
                    // stored or refreshed.
                    if (mCart != null) {
                        CartPreferences.setPartyId(mContext,
                                party.getPartyId());
                        CartPreferences.setPartyState(mContext, party.getState());

                        mCart.setPartyId(party.getPartyId());
                        mCart.setPartyState(party.getState());
                        // Cart is updated with new id
                        mCart.setRefreshCart(true);
                        if (mRefreshCartsListListener != null) {
                            mRefreshCartsListListener.refreshCartList();
                        }
                    }
                }
            });
        }

        LinearLayout linearParties = (LinearLayout) viewById(R.id.stencil__linear_parties);

        if (contentParties != null) {
            contentParties.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // Tapping the panel area itself dismisses it.
                    contentParties.setVisibility(View.GONE);
                }
            });
        }

        // The party row opens the picker only when Utils.hasPP is true; otherwise the row is
        // hidden and has no click handler.
        if (Utils.hasPP(mContext)) {
            if (linearParties != null) {
                linearParties.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        showParties();
                    }
                });
            }
        } else {
            if (linearParties != null) {
                linearParties.setVisibility(View.GONE);
            }
        }
    }

    private void setCurrentParty() {
        if (mCart != null) {
            // Walks the rows from the cursor's current position; every row whose party id matches
            // the cart's sets the label, so with several matches the last one wins.
            Cursor parties = mDynamicPartiesAdapter.getCursor();
            while (parties.moveToNext()) {
                // column 1 holds the party id
                String id = parties.getString(1);
                if (id.equals(mCart.getPartyId())) {
                    // 0 it is not party and "single_order" is the message
                    if (id.equals("0")) {
                        mLabCurrentParty.setText(mContext
                                .getString(R.string.stencil__catalog_cart_single_order));
                    } else {
                        // Reads the name from the row the cursor is on now, which is the matching
                        // row.
                        PartyItem party = PartyItem.initWithCursor(parties);
                        mLabCurrentParty.setText(party.getName());
                    }
                }
            }
        }
    }

    private void showParties() {
        // isShown is also false when an ancestor is hidden, in which case the panel is made
        // visible.
        if (contentParties.isShown()) {
            contentParties.setVisibility(View.GONE);
        } else {
            contentParties.setVisibility(View.VISIBLE);
        }
    }

    public void closeParties() {

    }

    /**
     * The cursor must not be null, because its count is read here. With exactly one row, both the
     * list and the no-parties message are visible. Without the party views nothing is shown.
     */
    public void setParties(Cursor cursor) {
        if (mListParties == null)
            return;
        if (mDynamicPartiesAdapter != null) {
            // setCurrentParty reads from the adapter's cursor, so it must run after the swap.
            mDynamicPartiesAdapter.swapCursor(cursor);
            setCurrentParty();
        }
        mListParties.setVisibility(cursor.getCount() > 0 ?  View.VISIBLE : View.GONE);
        noParties.setVisibility(cursor.getCount() <= 1 ?  View.VISIBLE : View.GONE);
    }
    
    private void setContentView(View view) {
        // Passing null keeps the earlier container rather than clearing it.
        if (view != null) {
            viewParent = view;
        }
    }

    private View viewById(int id) {
        return viewParent != null ? viewParent.findViewById(id) : null;
    }
}
