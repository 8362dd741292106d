/*
 * Shows the carts (orders) of the party held by the given Cart, and makes the chosen cart current
 * on that Cart and in CartPreferences. The Cart calls back into this fragment through onReloadData
 * and onCreateCart. onReloadData keeps the latest cursor so a view built later can show it, while
 * onCreateCart refreshes the list, picks a cart by itself and then closes the screen through the
 * handler. Row taps arrive through onItemCartClick, and the close and create images go through
 * onClick. When Cart.mFromMenu is set, the in-layout header is hidden and the action bar's right
 * item takes over the create action.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.adapter.DynamicOrdersAdapter;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.CartItem;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicOrderItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class DynamicOrdersFragment extends BaseFragment implements View.OnClickListener, Cart.OnCreateCartListener, DynamicOrderItem.OnItemCartClickListener, Cart.OnReloadDataListener{

    /**
     * Must match the literal 1 passed to sendEmptyMessage in onCreateCart, so change both
     * together.
     */
    final int WHAT = 1;

    private DynamicOrdersAdapter mDynamicOrdersAdapter;
    private Cart mCart;
    private ListView mListCarts;
    private Cursor mCursorData;
    private TextView mLabTittle;

    @Inject
    private AuthenticatorService mAuthenticatorService;

    /**
     * Built with no looper, so it binds to the looper of the thread that creates the fragment.
     * closeFragment then runs on a later pass of that loop, not inside the cursor callback that
     * asked for it.
     */
    Handler handler = new Handler() {

        @Override
        public void handleMessage(Message msg) {
            if (msg.what == WHAT) {
                closeFragment();
            }
        }
    };

    /**
     * Factory method to manage Fragment
     * {@link DynamicOrdersFragment}
     */
    public static DynamicOrdersFragment newInstance(Cart mCart){
        DynamicOrdersFragment f = new DynamicOrdersFragment(mCart);
        return f;
    }

    public DynamicOrdersFragment(){}

    /**
     * Registers this instance as both the reload and the create listener on the cart, so Cart
     * callbacks reach it; an instance made by the no-argument constructor gets neither.
     */
    public DynamicOrdersFragment(Cart mCart){
        this.mCart = mCart;
        this.mCart.setOnReloadDataListener(this);
        this.mCart.setOnCreateCartListener(this);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__fragment_dynamic_orders, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mListCarts = (ListView) view.findViewById(R.id.stencil__orders_main_list);
        view.findViewById(R.id.stencil_img_close_fragment).setOnClickListener(this);
        view.findViewById(R.id.stencil_img_create_cart_fragment).setOnClickListener(this);
        mLabTittle = (TextView) view.findViewById(R.id.stencil__lab_title_fragment);
        if (mCart != null) {
            // The title is the party name read by a synchronous content provider query in
            // getTittleFragment.
            mLabTittle.setText(getTittleFragment(mCart.mPartyId));
        }
        if(Cart.mFromMenu) {
            view.findViewById(R.id.stencil_img_close_fragment).setVisibility(View.GONE);
            view.findViewById(R.id.stencil_img_create_cart_fragment).setVisibility(View.GONE);
            mLabTittle.setVisibility(View.GONE);
            ActionBarCustomizationUtil.makeActionBar(getString(R.string.party_planning__myparties_carros), "", R.drawable.ic_cart_more, this, getActivity());
        }
        // The adapter starts with no cursor; data arrives only through swapCursor, here from a
        // cursor kept by an earlier onReloadData, or later from the Cart callbacks.
        mDynamicOrdersAdapter = new DynamicOrdersAdapter(getContext(), null, 0, this);
        mListCarts.setAdapter(mDynamicOrdersAdapter);
        if (mCursorData != null){
            mDynamicOrdersAdapter.swapCursor(mCursorData);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.stencil_img_close_fragment) {
            closeFragment();
        } else if (id == R.id.stencil_img_create_cart_fragment || id == R.id.actionbar_right) {
            // Opens cart creation for the cart's catalog, passing the discriminators the
            // authenticator service returns for that catalog id.
            mCart.openCreateCart(true, mAuthenticatorService.getDiscriminators(mCart.getCatalogId()), null);
        }
    }

    /**
     * The pop happens only while attached, but the action bar is always restored and mCart, when
     * set, is switched to tab 2.
     */
    private void closeFragment(){
        if(getActivity() != null){
            FragmentManager fm = getActivity().getSupportFragmentManager();
            fm.popBackStackImmediate();
        }
        showActionBar(true);
        if (mCart != null) {
            mCart.setTabSelected(2);
        }
    }

    @Override
    public void onCreateCart(Cursor data) {
        if(mDynamicOrdersAdapter != null){
            mDynamicOrdersAdapter.swapCursor(data);

            // Auto-selection runs only while the cart's party-status flag is false;
            // DynamicPartiesFragment sets that flag to true when a party is picked.
            if (data!=null && data.moveToPosition(0) && !mCart.isStatusParty()){
                // Row 0 decides which row to take: with 1 in column 11 and a second row present,
                // row 1 is selected. A one-row cursor whose row 0 holds 1 fails moveToPosition(1)
                // and falls through to the else branch, which selects row 0.
                if(data.getInt(11)==1 && data.moveToPosition(1)){//if is host
                    CartItem cartItem = CartItem.initWithCursor(data);
                    if(mCart != null && cartItem!=null){//get first cart from list
                        if (getActivity()!=null){
                            // Preferences are written only while attached; the Cart is updated
                            // either way before the close message is sent.
                            CartPreferences.setOrderId(getActivity(),cartItem.getId());
                        }
                        mCart.setOrderId(cartItem.getId());
                        mCart.setCurrentCartSelected(cartItem);
                        handler.sendEmptyMessage(1);
                    }
                }else if(data.moveToPosition(0)){//else get first item from list
                    CartItem cartItem = CartItem.initWithCursor(data);
                    if(mCart != null && cartItem!=null) {//get first cart from list
                        if (getActivity() != null) {
                            CartPreferences.setOrderId(getActivity(), cartItem.getId());
                        }
                        mCart.setOrderId(cartItem.getId());
                        mCart.setCurrentCartSelected(cartItem);
                        handler.sendEmptyMessage(1);
                    }
                }
            }
        }
    }

    @Override
    public void onItemCartClick(CartItem cartItem) {
        if(mCart != null){
            // Stores the tapped cart in the same three places as auto-selection, but does not
            // close the screen; from the menu it also opens that cart with its id, name and total.
            CartPreferences.setOrderId(getContext(), cartItem.getId());
            mCart.setOrderId(cartItem.getId());
            mCart.setCurrentCartSelected(cartItem);

            if (Cart.mFromMenu){
                mCart.openCart(cartItem.getId(), cartItem.getName(), cartItem.getTotal());
            }
        }
    }


    /**
     * Reads column 4 of every matching party row, so the last row wins if several share the id;
     * returns an empty string when the cursor is null or has no rows.
     */
    private String getTittleFragment(String partyId){
        StencilContentUri mStencilContentUri = new StencilContentUri(getContext());
        String[] arg = new String[]{partyId};
        // Selection to pick only the party with the given party_id
        String selection = "party_id=?";
        Cursor c = getContext().getContentResolver().query(mStencilContentUri.getPartiesUri(),
                null,
                selection,
                arg,
                null);
        String name = "";
        if (c!=null) {
            while (c.moveToNext()) {
                name = c.getString(4); //name
            }
            c.close();
        }
        return name;
    }

    @Override
    public void onReloadData(Cursor data) {
        // A null cursor does not clear the kept one, so the adapter is swapped back to the
        // previous data. The cursor is stored even before the view exists, so onViewCreated can
        // show it.
        if (data != null){
            mCursorData = data;
        }
        if(mDynamicOrdersAdapter != null) {
            mDynamicOrdersAdapter.swapCursor(mCursorData);
        }
    }
}
