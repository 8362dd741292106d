/*
 * Shows the current profile's carts as a list sorted by name, keeping only carts whose items add
 * up to a positive quantity, with the price hidden or shown by a resource flag. Rows come from the
 * carts content provider. Each row's item count is summed from cart_items through getCountItem,
 * which runs again on every row render and every tap. A tap opens OrderItemFragment with the
 * cart's details in its arguments. A long press stores the cart id and asks for confirmation; the
 * dialog's positive callback deletes the cart's rows, logs the action and reloads the list. The
 * isDelete flag blocks the tap navigation while a delete is pending.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class OrderFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Argument keys read by OrderItemFragment; onItemClick fills the first five, and
     * EXTRA_PARTY_ID is not written here.
     */
    public static final String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public static final String EXTRA_PARTY_ID = "partyId";

    // Carts of the buyer that are either unsynchronized (0) or failed to synchronize (4)
    private static final String SELECTION_ORDER = "buyer=? AND (sincronized=? OR (sincronized = 4 ))";

    /**
     * Injected fields are filled by Guice, so they are null until injection has run on this
     * fragment.
     */
    @Inject
    private TTAHelper ttaService;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private static final String SELECTION_ORDER_ID = "cart_id=?";
    /**
     * Identifies the delete confirmation in the dialog callbacks, which only receive this id, so
     * every callback checks it before acting.
     */
    private final int DIALOG_DELETE_CART = 9;
    private List<Cart> carts;
    private OrderAdapter adapter;
    /**
     * Set by a long press before the dialog opens and cleared by either dialog answer; while true,
     * onItemClick builds the arguments but does not navigate.
     */
    private boolean isDelete = false;
    /**
     * Holds the cart chosen by the long press, because onPositiveClick only gets the dialog id and
     * must read the cart from here.
     */
    private String deleteCartId;
    private boolean hidePriceCatalog;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_view_listorder,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);

        // action bar
        String title = getString(R.string.stencil__catalog_list_order);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());
        // Carts are loaded and sorted before the adapter is built, so the adapter starts from this
        // name-ordered list; the comparison ignores case, so "beta" sorts before "Gamma".
        carts = getCart();
        Collections.sort(carts, new Comparator<Cart>() {
            @Override
            public int compare(Cart lhs, Cart rhs) {
                return lhs.name.compareToIgnoreCase(rhs.name);
            }
        });
        adapter = new OrderAdapter(getActivity(),
                R.layout.stencil__activity_view_listorder_item, carts);
        ListView cartList = (ListView) view
                .findViewById(R.id.stencil_cart_view_listorder);
        cartList.setAdapter(adapter);
        cartList.setOnItemClickListener(OrderFragment.this);
        cartList.setOnItemLongClickListener(OrderFragment.this);
    }

    @Override
    public void onResume() {
        super.onResume();
        // Redrawing the rows makes getView recount each cart's items, so quantities changed in
        // OrderItemFragment show when this fragment returns.
        adapter.notifyDataSetChanged();
    }

    /**
     * If the profile lookup throws, orderId stays the empty string and the query matches buyer
     * against it.
     */
    private List<Cart> getCart() {
        String orderId = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService()
                    .getCurrentProfile();
            orderId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        String selection = OrderFragment.SELECTION_ORDER;
        ContentUriCarts cuc = new ContentUriCarts(getActivity());
        List<Cart> carts = new ArrayList<Cart>();

        // The two arguments fill the buyer and first sincronized placeholders; the second allowed
        // state is written as a literal in the SQL.
        Cursor cursor = cuc.query(OrderQuery.PROJECTION, selection, new String[] {
                orderId, String.valueOf(0) }, null);

        try {
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    Cart cart = new Cart();
                    long cartId = cursor.getLong(OrderQuery.CARTID);
                    cart.id = cartId;
                    cart.name = cursor.getString(OrderQuery.NAME);
                    cart.total = cursor.getString(OrderQuery.TOTAL);
                    // Runs a separate item query per cart and drops carts whose quantities sum to
                    // zero, so a cart with items of quantity 2 and 3 (sum 5) is listed, while an
                    // empty cart is not.
                    if (getCountItem(cartId) > 0) {
                        carts.add(cart);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }

        return carts;
    }

    /**
     * Returns the sum of the quantity column over all cart_items rows for the cart, not the number
     * of rows, and 0 when the cursor is null or empty.
     */
    private int getCountItem(long cartId) {
        int count = 0;
        StencilContentUri ci = new StencilContentUri(getActivity());
        Cursor cItems = getActivity().getContentResolver().query(
                ci.getCartItemsUri(), OrderItemQuery.PROJECTION,
                SELECTION_ORDER_ID, new String[] { String.valueOf(cartId) },
                null);

        if (cItems != null) {
            while (cItems.moveToNext()) {
                count = count + cItems.getInt(OrderItemQuery.QUANTITY);
            }
        }
        if (cItems != null) {
            cItems.close();
        }

        return count;
    }

    private void deleteCart(String cartId) {
        deleteCartId = cartId;
        String title = null;
        String messageError = getString(R.string.stencil__catalog_delete_order);
        // The dialog is created with this fragment as its listener, so the answer comes back
        // through onPositiveClick or onNegativeClick with DIALOG_DELETE_CART.
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
                .newInstance(this, DIALOG_DELETE_CART, 5, title, messageError,
                        getString(android.R.string.ok),
                        getString(android.R.string.no), null);
        showDialogOnTop(myAlertDialogFragment);
    }

    private void notifyChange() {
        // The adapter still holds the list it was built with, so that list is cleared and refilled
        // from the fresh query. Unlike onViewCreated, this reload is not sorted by name, so rows
        // keep the provider's order.
        carts = getCart();
        adapter.clear();
        adapter.addAll(carts);
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onPositiveClick(int id) {
        if (id == DIALOG_DELETE_CART) {
            String cartItemsWhere = "cart_id=?";
            ContentUriCarts content = new ContentUriCarts(getActivity());
            Uri cartItemsUri = content.getCartItemsUri();
            // The cart's item rows are deleted first through the cart_items URI, then
            // ContentUriCarts' own delete is called with the same cart_id condition.
            getActivity().getContentResolver().delete(cartItemsUri,
                    cartItemsWhere, new String[] { deleteCartId });
            content.delete(cartItemsWhere, new String[] { deleteCartId });

            String detailAction = ";action=delete;";
            ttaService.sendLog("UseFeature",
                    "List", "0", detailAction, "", "");
            // Clearing the flag before the reload lets later taps open carts again.
            isDelete = false;
            notifyChange();
        }
    }

    @Override
    public void onNegativeClick(int id) {
        if (id == DIALOG_DELETE_CART) {
            // Cancelling only clears the pending flag; deleteCartId keeps its value until the next
            // long press replaces it.
            isDelete = false;
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    @Override
    public void onItemClick(AdapterView<?> a, View v, int position, long id) {
        Cart cart = (Cart) a.getItemAtPosition(position);
        // The count is recounted here rather than taken from the row, so the next screen gets the
        // current quantity sum.
        int count = getCountItem(cart.id);

        Fragment fragment = new OrderItemFragment();
        Bundle args = new Bundle();
        args.putLong(EXTRA_CART_ID, cart.id);
        args.putString(EXTRA_CART_NAME, cart.name);
        args.putString(EXTRA_CART_TOTAL, cart.total);
        args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
        // False tells OrderItemFragment it was opened from this order list.
        args.putBoolean(EXTRA_FROM_CATALOGS, false);

        fragment.setArguments(args);

        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Skipped while a delete is pending, so a tap that arrives together with the long press
        // does not leave the list.
        if (!isDelete) {
            // The four animations cover enter, exit and the reversed pair used when going back;
            // adding to the back stack lets Back return to this list.
            fm.beginTransaction()
                    .setCustomAnimations(R.animator.slide_left_in,
                            R.animator.slide_left_out,
                            R.animator.slide_right_in,
                            R.animator.slide_right_out)
                    .replace(R.id.content_frame, fragment).addToBackStack(null)
                    .commit();
        }
    }

    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View view,
            int position, long id) {
        isDelete = true;
        Cart listItem = (Cart) parent.getItemAtPosition(position);
        this.deleteCart(String.valueOf(listItem.id));
        // Returning false leaves the event unconsumed, so the list may still deliver a click
        // afterwards; isDelete is already set to stop that click from navigating.
        return false;
    }

    private class OrderAdapter extends ArrayAdapter<Cart> {

        private final LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId,
                List<Cart> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            ViewGroup layout1;
            // A new row caches its child views as tags keyed by their own ids, so recycled rows
            // read them back without calling findViewById again.
            if (view == null) {
                view = inflater.inflate(
                        R.layout.stencil__activity_view_listorder_item, parent,
                        false);
                view.setTag(R.id.stencil__view_listorder_name,
                        view.findViewById(R.id.stencil__view_listorder_name));
                view.setTag(R.id.linear_total,
                        view.findViewById(R.id.linear_total));
                view.setTag(R.id.stencil__view_listorder_amount,
                        view.findViewById(R.id.stencil__view_listorder_amount));
                view.setTag(R.id.stencil__view_listorder_price,
                        view.findViewById(R.id.stencil__view_listorder_price));
                view.setTag(
                        R.id.stencil__view_listorder_price_cents,
                        view.findViewById(R.id.stencil__view_listorder_price_cents));
            }
            layout1 = (ViewGroup) view.getTag(R.id.linear_total);
            TextView name = (TextView) view
                    .getTag(R.id.stencil__view_listorder_name);
            TextView amount = (TextView) view
                    .getTag(R.id.stencil__view_listorder_amount);
            TextView price = (TextView) view
                    .getTag(R.id.stencil__view_listorder_price);
            TextView cents = (TextView) view
                    .getTag(R.id.stencil__view_listorder_price_cents);

            Cart cart = getItem(position);
            // Index 0 is shown after the currency symbol and index 1 as the cents text.
            String numberParts[] = NumberUtils.getDecimalNumberParts(cart
                    .total);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // The count shown is the summed quantity, queried again each time the row is drawn.
            int count = getCountItem(cart.id);
            String countLab = getString(
                    R.string.stencil__catalog_list_item, count);
            amount.setText(countLab);
            name.setText(cart.name);
            
            // Hide Price if special flag
            if (hidePriceCatalog) {
                layout1.setVisibility(View.GONE);
                amount.setGravity(Gravity.RIGHT);
            } else {
                layout1.setVisibility(View.VISIBLE);
                amount.setGravity(Gravity.CENTER);
                // Currency symbol followed by the integer part of the price
                String priceLab = getString(R.string.stencil__currency_symbol) + ' ' +  priceValue;
                price.setText(priceLab);   
                cents.setText(centsValue);
            }
            return view;
        }
    }

    /**
     * The index constants are positions in PROJECTION, so reordering the columns requires changing
     * the indices too.
     */
    private interface OrderQuery {
        String[] PROJECTION = { "carts.cart_id", "carts.name",
                "carts.total" };
        int CARTID = 0;
        int NAME = 1;
        int TOTAL = 2;
    }

    private interface OrderItemQuery {
        /**
         * QUANTITY is the column summed by getCountItem; CARTID is only the projection position of
         * the cart id.
         */
        String[] PROJECTION = { "cart_items.cart_id", "cart_items.quantity" };
        String SELECTION = "cart_id=?";
        int CARTID = 0;
        int QUANTITY = 1;
    }

}
