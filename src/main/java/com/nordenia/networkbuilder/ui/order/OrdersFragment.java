/*
 * Lists the current profile's carts that have at least one item, read through content providers,
 * and lets the user filter them by sync state and order type from the right-hand drawer menu.
 * onViewCreated builds the menu and loads the unfiltered list. Each menu click turns the selected
 * menu ids into two filter values through getFilters, and notifyChange re-runs getCart with them.
 * A tap opens OrdersItemFragment with the cart's details as arguments. A long press stores the
 * cart id and asks for confirmation, and onPositiveClick then deletes the cart and reloads the
 * list with the filters still selected in the menu.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Order inbox. Purpose of this fragment is to show inbox of orders of this customer
 * This Fragment does the next: display orders in the inbox, allow the user clicks on a different order (open clicked order)
 * and long click select a order for delete
 */
public class OrdersFragment extends BaseFragment implements AdapterView.OnItemClickListener,
        AdapterView.OnItemLongClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Argument keys that onItemClick writes into the bundle handed to OrdersItemFragment.
     */
    public final static String EXTRA_CART_ID = "cartId";
    public final static String EXTRA_CART_NAME = "cartName";
    public final static String EXTRA_CART_TOTAL = "total";
    public final static String EXTRA_CART_TOTAL_ITEMS = "totalItems";
    public final static String EXTRA_FROM_CATALOGS = "fromCatalogs";
    public final static String EXTRA_CART_TYPE = "cartType";
    public final static String EXTRA_SYNCRONIZED = "sincronized";
    /**
     * A cart whose numeric type equals this value is passed on with member type "Promoter"; any
     * other number gives "Customer".
     */
    public final static int TYPE_CC = 1;
    public static final String EXTRA_MEMBER_TYPE = "MemberType";

	/**
	 * Filter values passed to getCart, where FILTER_ALL (-1) drops that condition from the query.
	 * FILTER_CUSTOMER and FILTER_NOTSINCRONIZED share the value 0 but filter different columns.
	 */
	private final int FILTER_CUSTOMER = 0;
    private final int FILTER_MYORDER = 1;
    private final int FILTER_ALL = -1;
    private final int FILTER_NOTSINCRONIZED = 0;
    private final int FILTER_SINCRONIZED = 1;
    /**
     * Built in onViewCreated and read again in onPositiveClick, so the list can be reloaded with
     * whatever filters the user last picked.
     */
    private ListAdapterMenuRight listAdapterMenu;
    /**
     * Its length splits menu ids into state items and type items in both getItemsAdapter and
     * getFilters, so getItemsAdapter must run before getFilters.
     */
    private String[] orderStates;
	private String[] orderTypes;
    
    /**
     * Request id given to the confirmation dialog; onPositiveClick acts only when the callback
     * carries this id.
     */
    private static int DIALOG_DELETE_CART = 9;
    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Read from resources in onViewCreated before the adapter exists, because getView uses it to
     * hide the price block.
     */
    private boolean hidePriceCatalog;
	private OrderAdapter adapter;
    private ListView cartList;
    /**
     * Holds the cart chosen by a long press until the user confirms in the dialog.
     */
    private String deleteCartId;
    private List<Cart> carts;
    @Inject
    private TTAHelper ttaService;

    @Override
    public View onCreateView(LayoutInflater inflater,
            ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_view_listorder, container, false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);

        String title = getString(R.string.stencil__catalog_list_order);

        ActionBarCustomizationUtil.makeActionBar(title, getActivity());
        // Both filters start as FILTER_ALL, which matches the entries preselected in
        // getItemsAdapter: the first state and the first type.
        carts = getCart(FILTER_ALL, FILTER_ALL);
        adapter = new OrderAdapter(getActivity(), R.layout.stencil__activity_view_listorder_item, carts);
        cartList = (ListView) view.findViewById(R.id.stencil_cart_view_listorder);
        cartList.setAdapter(adapter);
        cartList.setOnItemClickListener(this);
        cartList.setOnItemLongClickListener(this);

        listAdapterMenu = getItemsAdapter();
        ((MainActivity)getActivity()).setMenuListRightAdapter(listAdapterMenu);
        listAdapterMenu.setOptionClickListener(new ListAdapterMenuRight.OnOptionClickListener() {
            @Override
            public void onItemClick(int position) {
                // The updated selection is re-read on every click and turned into filters.
                // getFilters returns {sync, type}, so the arguments to notifyChange are passed in
                // reverse index order.
                ArrayList<ListAdapterMenuRight.ItemMenuRight>  mData = updateSelectMenuRight(listAdapterMenu, position, false);
                int[] filters = getFilters(mData);
                notifyChange(filters[1], filters[0]);
            }
        });

        // Two action bar buttons: the filter icon toggles the right drawer and the menu icon
        // toggles the left drawer.
        ActionBarCustomizationUtil.makeActionBar(title, "", R.drawable.ic_filters, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DrawerLayout dLayout = ((MainActivity)getActivity()).getDrawerLayout();
                dLayout.closeDrawers();
                if (dLayout.isDrawerOpen(Gravity.RIGHT)) {
                    dLayout.closeDrawer(Gravity.RIGHT);
                }
                else {
                    dLayout.openDrawer(Gravity.RIGHT);
                }
            }
        }, "", R.drawable.ic_menu_menu, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            DrawerLayout dLayout = ((MainActivity)getActivity()).getDrawerLayout();
                dLayout.closeDrawers();
                if (dLayout.isDrawerOpen(Gravity.LEFT)) {
                    dLayout.closeDrawer(Gravity.LEFT);
                }
                else {
                    dLayout.openDrawer(Gravity.LEFT);
                }
            }
        }, getActivity());
    }

    /**
     * Builds the menu with consecutive ids. For example, with 5 states the layout is: header 0,
     * states 1..5, type header 6, types 7 onward. getFilters decodes these exact ranges, so the
     * numbering must not change independently.
     */
    private ListAdapterMenuRight getItemsAdapter() {
        orderStates = getResources().getStringArray(R.array.stencil__spinner_filter_state);
        ListAdapterMenuRight.ItemMenuRight itemMenuRight;
        ListAdapterMenuRight menuAdapter = new ListAdapterMenuRight((MainActivity)getActivity());
        //Add header for order state process
        itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(0, getString(R.string.stencil__spinner_filter_state_name), false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);
        int pos = 1;
        for (String entry: orderStates) {
            // Only the first state (id 1) starts selected.
            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos, entry, (pos == 1) ? true : false);
            menuAdapter.addItem(itemMenuRight);
            pos++;
        }
        // After the loop, pos equals orderStates.length + 1; that value becomes the type header's
        // id, and type items start one above it.
        int pos1 = pos + 1; //first id after the header of order type processing
        //Add header for order type processing
        itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos, getString(R.string.stencil__spinner_filter_name), false);
        menuAdapter.addSectionHeaderItem(itemMenuRight);

        orderTypes = getResources().getStringArray(R.array.stencil__spinner_filter);
        for (String entry: orderTypes) {
            // Only the first type item (id orderStates.length + 2) starts selected.
            itemMenuRight = new ListAdapterMenuRight.ItemMenuRight(pos1, entry, (pos1 == orderStates.length + 2) ? true : false);
            menuAdapter.addItem(itemMenuRight);
            pos1++;
        }
        return menuAdapter;
    }

    /**
     * Maps the selected menu ids back to query filters. Ids 1..orderStates.length are state
     * positions. Any other selected id becomes a type position: id minus (orderStates.length + 1).
     * For example, with 5 states, id 8 gives type position 2, which maps to FILTER_CUSTOMER.
     */
    private int[] getFilters(ArrayList<ListAdapterMenuRight.ItemMenuRight> mData) {
        int[] filters = new int[2];
        int filterSincronized = 0;
        int filterCard = FILTER_CUSTOMER;
        for (ListAdapterMenuRight.ItemMenuRight itemMenuRight: mData) {
            if (itemMenuRight.isSelected()) {
                if (itemMenuRight.getId() >= 1 && itemMenuRight.getId() <= orderStates.length) {
                    filterSincronized =  itemMenuRight.getId();
                } else {
                    filterCard = itemMenuRight.getId() - (orderStates.length + 1);
                }
            }
        }
        // State position 1 means no sync filter, and positions 2 and 3 map to 0 and 1. Positions 4
        // and 5 pass the raw values 4 and 2, which getCart matches either by equality or as a bit.
        // If no position matches, filters[0] keeps its initial 0.
        switch (filterSincronized) {
            case 1:
                filters[0] = FILTER_ALL;
                break;
            case 2:
                filters[0] = FILTER_NOTSINCRONIZED;
                break;
            case 3:
                filters[0] = FILTER_SINCRONIZED;
                break;
            case 4:
                filters[0] = 4;
                break;
            case 5:
                filters[0] = 2;
        }
        // If no type position matches, filters[1] keeps 0, the same value as FILTER_CUSTOMER.
        switch (filterCard) {
            case 1:
                filters[1] = FILTER_ALL ;
                break;
            case 2:
                filters[1] = FILTER_CUSTOMER;
                break;
            case 3:
                filters[1] = FILTER_MYORDER;;
        }
        return filters;
    }

	@Override
	public void onResume() {
		super.onResume();
		// Only redraws the current rows; it does not query again. The adapter is non-null here
		// because onViewCreated runs before onResume.
		adapter.notifyDataSetChanged();
	}

    /**
     * Builds one of four WHERE clauses, depending on which filters are FILTER_ALL, always
     * restricted to the current profile as buyer. If the profile lookup throws, the buyer value
     * stays "", so the query only matches rows with an empty buyer.
     */
    private List<Cart> getCart(int filterCard, int filterSincronized){
		String where;
        String subscriberId = "";
        String[] whereValues = null;
        try {
            subscriberId  = mobileLibraryManager.getProfileService().getCurrentProfile().subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }
		if(filterCard == FILTER_ALL && filterSincronized == FILTER_ALL){
			where = "buyer=?";
            whereValues =  new String[] {subscriberId};
		}else if(filterCard == FILTER_ALL && filterSincronized != FILTER_ALL){
			where = "buyer=? AND (sincronized =? OR (sincronized & ? > 0) )";
            whereValues =  new String[] {subscriberId, String.valueOf(filterSincronized), String.valueOf(filterSincronized)};
		}else if(filterCard != FILTER_ALL && filterSincronized == FILTER_ALL){
			where = "buyer=? AND type_order =?";
            whereValues =  new String[] {subscriberId, String.valueOf(filterCard)};
		}else{
			where = "buyer=? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";
            whereValues =  new String[] {subscriberId, String.valueOf(filterCard), String.valueOf(filterSincronized), String.valueOf(filterSincronized)};
		}

		ContentUriCarts content = new ContentUriCarts(getActivity());

		List<Cart> list = new ArrayList<Cart>();
		Cursor cursor = content.query(CartsQuery.PROJECTION,where, whereValues, null);
		while (cursor.moveToNext()) {
			Cart cart = new Cart();
			// Column indices are positions in CartsQuery.PROJECTION and must change together with
			// it.
			cart.id = cursor.getLong(1);
            cart.name = cursor.getString(3);
			cart.type = cursor.getString(6);
            cart.syncronized = cursor.getInt(7);
            cart.total = cursor.getString(4);
			cart.items = getItems(cart.id);

            // Carts without any item rows are left out of the list.
            if (cart.items.size() > 0) {
			    list.add(cart);
            }
		}
		if (cursor != null) {
			cursor.close();
		}
		return list;
	}

    /**
     * Loads a cart's item rows; indices are positions in CartItemsQuery.PROJECTION. basePrice is
     * the double formatted as text, so 12.5 becomes "12.5".
     */
    private List<Object> getItems(long cartId) {
		List<Object> items = new ArrayList<Object>();

		StencilContentUri content = new StencilContentUri(getActivity());

		String where = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, where, new String[] { String.valueOf(cartId) }, null);
		while (cursor.moveToNext()) {
			CartItem item = new CartItem();
			item.cartId = cursor.getLong(0);
			item.sku = cursor.getString(5);
			item.name = cursor.getString(1);
			item.basePrice = String.valueOf(cursor.getDouble(4));
			item.quantity = cursor.getInt(2);
			items.add(item);
		}
		if (cursor != null) {
			cursor.close();
		}
		return items;
	}

    /**
     * Returns the sum of quantities, not the number of rows. For example, two rows with quantities
     * 2 and 3 give 5. getView and onItemClick each run this query per cart.
     */
    private int getCountItem(long cartId){
    	StencilContentUri content = new StencilContentUri(getActivity());
    	String where = OrderItemQuery.SELECTION;
    	
    	Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), OrderItemQuery.PROJECTION, where, new String[] { String.valueOf(cartId) }, null); 

    	int count = 0;
    	while (cursor.moveToNext()) {
    		count += cursor.getInt(OrderItemQuery.QUANTITY);    		
		}
    	if (cursor != null) {
    		cursor.close();
		}	
    	
    	return count;
    }

    /**
     * Only records the id and asks for confirmation; the actual deletion happens in
     * onPositiveClick.
     */
    private void deleteCart(String cartId) {
		this.deleteCartId = cartId;
		String title = null;
		String messageError = getString(R.string.stencil__catalog_delete_order);

        //show alert dialog fragment to confirm deleting the shopping cart
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_DELETE_CART,
				MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, messageError, getString(android.R.string.ok), getString(android.R.string.no), null);
		showDialogOnTop(myAlertDialogFragment);
	}

    /**
     * The adapter keeps the list it was first built with, so its contents are replaced with clear
     * and addAll. Reassigning carts alone would not change what is shown.
     */
    private void notifyChange(int filterCard, int filterSincronized) {
        carts = getCart(filterCard, filterSincronized);
        adapter.clear();
        adapter.addAll(carts);
        adapter.notifyDataSetChanged();
    }

	@Override
	public void onPositiveClick(int id) {
		if (id == DIALOG_DELETE_CART) {
			// delete cart from db
			String where = "cart_id=?";
			ContentUriCarts content = new ContentUriCarts(getActivity());
			// Item rows are removed first, then the cart row, both selected by cart_id.
			getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[] { deleteCartId });
			content.delete(where, new String[] { deleteCartId });
			
			String detailActionParams = ";action=delete;";
			ttaService.sendLog("UseFeature",
					"List",
					"0",
					detailActionParams, "", "");
            // Reloads with the filters still selected in the menu, so the deleted cart disappears
            // without resetting the view.
            int[] filters = getFilters(listAdapterMenu.getmData());
            notifyChange(filters[1], filters[0]);
		}
	}

	@Override
	public void onNegativeClick(int id) {
		// do nothing for now
	}

	@Override
	public void onHelpClick(int id) {
		// do nothing here now
	}

	@Override
	public void onItemClick(AdapterView<?> parent, final View view, int position,
			long id) {
    	Cart cart = (Cart)parent.getItemAtPosition(position);
    	int count = getCountItem(cart.id);
    	// Integer.parseInt throws if the stored type is not a number.
    	String memberType = (Integer.parseInt(cart.type) == TYPE_CC) ? "Promoter" : "Customer";
        // open order item fragment, load fragment by calling another fragment
		OrdersItemFragment orderItemFragment = new OrdersItemFragment();
        // Reuses this fragment's own arguments when present, so any extras it already holds are
        // carried over, and the keys below overwrite earlier values.
        Bundle args = getArguments();
        if (args == null) {
            args = new Bundle();
        }
        args.putLong(EXTRA_CART_ID, cart.id);
        args.putString(EXTRA_CART_NAME, cart.name);
        args.putString(EXTRA_CART_TOTAL, cart.total);
        args.putInt(EXTRA_CART_TOTAL_ITEMS, count);
        args.putBoolean(EXTRA_FROM_CATALOGS, false);
    	args.putString(EXTRA_MEMBER_TYPE, memberType);
    	args.putInt(EXTRA_SYNCRONIZED, cart.syncronized);
        orderItemFragment.setArguments(args);
        FragmentManager fm = getActivity().getSupportFragmentManager();
        // Added to the back stack so the back button returns to this list.
        fm.beginTransaction().replace(R.id.content_frame, orderItemFragment).addToBackStack(null).commit();
	}

	@Override
	public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
		Cart cart = (Cart)parent.getItemAtPosition(position);
		deleteCart(String.valueOf(cart.id));
		// Returning true consumes the long click.
		return true;
	}
    /**
     * Binds each cart to a row showing its name, total quantity and, unless prices are hidden, the
     * total split into a whole part and a cents part.
     */
    private class OrderAdapter extends ArrayAdapter<Cart> {
        private final LayoutInflater inflater;

        public OrderAdapter(Context context, int textViewResourceId, List<Cart> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);

         }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup) {

            View v = view;
            if (v == null) {
                v = inflater.inflate(R.layout.stencil__activity_view_listorder_item, viewGroup, false);
                // Child views are cached as tags keyed by their own ids, so recycled rows skip
                // findViewById.
                v.setTag(R.id.stencil__view_listorder_name, v.findViewById(R.id.stencil__view_listorder_name));
                v.setTag(R.id.linear_total, v.findViewById(R.id.linear_total));
                v.setTag(R.id.stencil__view_listorder_amount, v.findViewById(R.id.stencil__view_listorder_amount));
                v.setTag(R.id.stencil__view_listorder_price, v.findViewById(R.id.stencil__view_listorder_price));
                v.setTag(R.id.stencil__view_listorder_price_cents, v.findViewById(R.id.stencil__view_listorder_price_cents));
            }

            View layout1 = (View) v.getTag(R.id.linear_total);
            final TextView name = (TextView) v.getTag(R.id.stencil__view_listorder_name);

            final TextView amount = (TextView) v.getTag(R.id.stencil__view_listorder_amount);
            TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_price);
            TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_price_cents);

            Cart cart = getItem(i);
            // Element 0 is shown as the whole amount and element 1 as the cents.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cart.total);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            int count = getCountItem(cart.id);
            amount.setText(getString(R.string._2_item_s_, count));
            name.setText(cart.name);
            // With prices hidden, the total block is removed and the item count is pinned to the
            // right edge in its place.
            if (hidePriceCatalog) {
                layout1.setVisibility(View.GONE);
                RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams)amount.getLayoutParams();
                layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                amount.setLayoutParams(layoutParams);
            }
            else {
                layout1.setVisibility(View.VISIBLE);
                price.setText(getString(R.string.stencil__currency_symbol) + " " + priceValue);
                cents.setText(centsValue);
            }
            return v;
        }
    }


	/**
	 * QUANTITY indexes the second projected column, which getCountItem sums.
	 */
	private interface OrderItemQuery{
		String SELECTION = "cart_id=?";
		String [] PROJECTION = new String[] {
			"cart_items.cart_id",
			"cart_items.quantity",
		};
		
		int CARTID = 0;
		int QUANTITY = 1;
	}
}
