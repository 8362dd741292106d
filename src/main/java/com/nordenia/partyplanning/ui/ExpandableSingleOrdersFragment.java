/*
 * Shows the current member's carts that belong to no party (party_id "0") as an expandable list,
 * filtered by sync state through a spinner and two tabs. onViewCreated builds the spinner menu and
 * the tabs, then loads the open tab's list. getCart queries the carts provider, runs one payments
 * query and one items query per cart, and updates the totals header as a side effect.
 * onItemSelected re-runs getCart and swaps in a fresh ExpandableListAdapter; both tabs route
 * through it with fixed spinner positions. Checkout requests coming back from the adapter pass
 * through checkoutCart's download checks, and tracking callbacks are handed to an
 * OrderTrackingHelper.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentProviderClient;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.Spinner;
import android.widget.TabHost;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.order.NothingSelectedSpinnerAdapter;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.entity.responses.OrderTrackingResponse;
import com.nordenia.partyplanning.core.task.OrderTrackingTaskListener;
import com.nordenia.partyplanning.ui.adapter.ExpandableListAdapter;
import com.nordenia.partyplanning.ui.adapter.OrderTrackingAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.Cart;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.provider.StencilProvider;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the filter spinner's listener, the adapter's checkout and tracking-number listener, and
 * the tracking task listener, so every list action comes back through this class.
 */
@SuppressWarnings("deprecation")
public class ExpandableSingleOrdersFragment extends BaseFragment implements AdapterView.OnItemSelectedListener,
        ExpandableListAdapter.OnCheckoutListener, OrderTrackingTaskListener, OrderTrackingAdapter.OnTrackNumberListener {
    public static final String EXTRA_MEMBER_TYPE = "MemberType";
    public static final String EXTRA_CART_TYPE = "cartType";

    private TextView totalCollectedText;
    private TextView priceTotalCollectOrder;
    private TextView centsTotalCollectOrder;
    private TextView priceTotalOrder;
    private TextView centsTotalOrder;
    /**
     * Sentinel meaning "no filter" for either argument of getCart; both position-mapping methods
     * return it for positions they do not map.
     */
    private final int FILTER_ALL = -1;

    private Spinner stateFilterSpinner;
    /**
     * The carts currently shown; it is replaced, never modified, whenever the list is reloaded.
     */
    private List<Cart> cards;
    private ExpandableListView expandableListView;

    /**
     * One entry per filter-state string; its selected flags drive the bold or grey styling in
     * SpinnerAdpater and are reset by checkItemSelectMenuRight.
     */
    private ItemMenu[] valuesRight;

    private TabHost tabHost;
    /**
     * Indicator of the tab highlighted last, kept so onTabChanged can turn its text back to white
     * before colouring the new tab blue.
     */
    private View tmpView;

    private ExpandableListAdapter adapter;

    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private CommonsService commonModuleManager;
    @Inject private CatalogsService catalogsService;

    private boolean mAlreadyLoaded = false;
    /**
     * Created in onViewCreated; onTrack, onResponse and onClick all delegate to it, so it must
     * exist before the list can fire those callbacks.
     */
    private OrderTrackingHelper mOrderTrackingHelper;

    // Header row placed before the items of each cart on tablets
    public class TableHeader {
        /**
         * The labels are string literals rather than resources, so the header row is not
         * localized.
         */
        public String sku = "SKU";
        public String name = "Product name";
        public String price = "Price";
        public String quantity = "Quantity";
        public String total = "Total";
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflated without attaching, because the fragment framework adds the returned view to the
        // container itself.
        View view = inflater.inflate(R.layout.singleorders_expandable_fragment, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Rebuilt on every view creation with the settings list as it is at that moment.
        mOrderTrackingHelper = new OrderTrackingHelper(getActivity(), commonModuleManager.getSettings());

        // The filter spinner and its menu are built whenever this view holds a spinner that has not
        // been set up yet.
        if (view.findViewById(R.id.state_filter_sppiner) != stateFilterSpinner) {
            mAlreadyLoaded = true;
            // initialize the adapter
            String[] filterStates = getActivity().getResources().getStringArray(
                    R.array.stencil__spinner_filter_state);

            // Each filter string becomes an ItemMenu whose id is its index, and all start
            // selected; checkItemSelectMenuRight later leaves exactly one marked.
            valuesRight = new ItemMenu[filterStates.length];
            for (int i = 0; i < filterStates.length; i++) {
                ItemMenu item = new ItemMenu(i, filterStates[i], true);
                valuesRight[i] = item;
            }

            stateFilterSpinner = (Spinner) view.findViewById(R.id.state_filter_sppiner);
            SpinnerAdpater adapterRight = new SpinnerAdpater(getActivity(), R.layout.spinner_item,
                    valuesRight);

            stateFilterSpinner.setPrompt(getActivity().getResources().getString(
                    R.string.stencil__spinner_filter_state_name));
            stateFilterSpinner.setOnItemSelectedListener(this);

            // onItemSelected passes position - 1 to checkItemSelectMenuRight, so spinner position
            // 1 marks valuesRight[0] and position 0 marks none of its own.
            stateFilterSpinner.setAdapter(new NothingSelectedSpinnerAdapter(adapterRight,
                    R.layout.networkbuilder_filter_state_not_select, getActivity()));
        }

        totalCollectedText = (TextView) view.findViewById(R.id.stencil__collected_text);
        priceTotalCollectOrder = (TextView) view.findViewById(R.id.stencil__collected_price);
        centsTotalCollectOrder = (TextView) view.findViewById(R.id.stencil__collected_price_cents);

        priceTotalOrder = (TextView) view.findViewById(R.id.stencil__view_listorder_price);
        centsTotalOrder = (TextView) view.findViewById(R.id.stencil__view_listorder_price_cents);

        // Loads a first list from the spinner's current position. The call to onItemSelected at
        // the end of this method replaces it right away with the open tab's list.
        cards = getCart(FILTER_ALL, getRightFilterPosition(stateFilterSpinner.getSelectedItemPosition()));
        expandableListView = (ExpandableListView) view.findViewById(R.id.singleorder_expandable_list);
        // The cast requires the hosting activity to be a BaseFragmentActivity; any other host
        // throws ClassCastException here and in onItemSelected.
        adapter = new ExpandableListAdapter((BaseFragmentActivity) getActivity(), cards);
        adapter.setListener(this);
        expandableListView.setAdapter(adapter);

        /**
         * setup tabs
         */
        tabHost = (TabHost) view.findViewById(R.id.tabHost);
        // A TabHost found with findViewById must have setup() called before tabs are added.
        tabHost.setup();

        // The tab tag is the localized "open" label; onTabChanged compares tabId against the same
        // string to choose the filter.
        TabHost.TabSpec spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_open));
        spec.setContent(R.id.partyplanning__view_list_party_open);
        // The open tab is added first and so starts as the current tab, which is why its indicator
        // starts blue and the closed one white.
        spec.setIndicator(PartyPartiesOrdersFragment.getTabIndicator(tabHost.getContext(),
                getString(R.string.party_planning__myparties_status_open), R.color.stencil__blue));
        tabHost.addTab(spec);

        spec = tabHost.newTabSpec(getString(R.string.party_planning__myparties_status_close));
        spec.setContent(R.id.partyplanning__view_list_party_close);
        spec.setIndicator(PartyPartiesOrdersFragment.getTabIndicator(tabHost.getContext(),
                getString(R.string.party_planning__myparties_status_close), R.color.stencil__white));
        tabHost.addTab(spec);

        // Starts as the open tab's indicator, matching the tab that is current after the tabs are
        // added.
        tmpView = tabHost.getCurrentTabView();

        tabHost.setOnTabChangedListener(new TabHost.OnTabChangeListener() {
            @Override
            public void onTabChanged(String tabId) {
                // Every tab indicator must contain a TextView with id textView, or this line
                // throws.
                TextView tv = (TextView) tmpView.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__white));

                View view = tabHost.getCurrentTabView();
                tv = (TextView) view.findViewById(R.id.textView);
                tv.setTextColor(getResources().getColor(R.color.stencil__blue));
                tmpView = view;

                // The open tab maps to spinner position 1, then to filter 0, i.e. sincronized 0 or
                // 4. Any other tab maps to position 2, then to filter 1, i.e. sincronized equal to
                // 1 or having bit 1 set (1, 3, 5 ...).
                if (tabId.equals(getString(R.string.party_planning__myparties_status_open))) {
                    Log.w("tabs", "tab1");
                    onItemSelected(stateFilterSpinner, null, 1, 0);
                }
                else {
                    Log.w("tabs", "tab2");
                    onItemSelected(stateFilterSpinner, null, 2, 0);
                }
            }
        });

        // Shows the open tab's filter at once instead of waiting for a tab change. The null view
        // is allowed because onItemSelected only reads the parent and the position.
        onItemSelected(stateFilterSpinner, null, 1, 0);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = getString(R.string.party_planning__orders_single);
        ActionBarCustomizationUtil.makeActionBar(title, getActivity());

        // When cashCarry is false, the collected-total views are hidden with INVISIBLE, so they
        // still take up their space in the layout.
        boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
        if (!hasCashCarry) {
            totalCollectedText.setVisibility(View.INVISIBLE);
            priceTotalCollectOrder.setVisibility(View.INVISIBLE);
            centsTotalCollectOrder.setVisibility(View.INVISIBLE);
        }
        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        // The HelpManager is constructed only for its side effects, keyed by this section id and
        // the current member.
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    @Override
    public String getSectionId() {
        return "SingleOrdersTable";
    }

    /**
     * String.valueOf gives Java's shortest double text, e.g. 12.5 becomes "12.5" and 1.0E7 stays
     * in exponent form; NumberUtils splits that text into the whole part, shown after the currency
     * symbol and a space, and the fractional part.
     */
    private void setTotals(double totalOder, double totalCollected) {
        // set values for header table:

        String[] parts = NumberUtils.getDecimalNumberParts(String.valueOf(totalOder));
        String num1 = parts[0];
        String num2 = parts[1];
        priceTotalOrder.setText(getString(R.string.stencil__currency_symbol) + " " + num1);
        centsTotalOrder.setText(num2);

        parts = NumberUtils.getDecimalNumberParts(String.valueOf(totalCollected));
        num1 = parts[0];
        num2 = parts[1];
        priceTotalCollectOrder.setText(getString(R.string.stencil__currency_symbol) + " " + num1);
        centsTotalCollectOrder.setText(num2);
    }

    /**
     * A null catalog id returns false without querying. Otherwise the result is true as soon as
     * one product row exists for that catalog.
     */
    private boolean containsProductInCatalog(String donationsCatalogId) {
        boolean containsProduct = false;
        if (donationsCatalogId != null) {
            // check if the donations catalog contains at least one product;
            // the checkout flow uses this when donations are required
            StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
            String selection = "products.catalogId=?";
            Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getProductPriceUri(),
                    ProductsQuery.PROJECTION, selection, new String[]{
                            donationsCatalogId
                    }, null);
            // A null cursor is treated the same as an empty result.
            if (cursor != null && cursor.moveToNext()) {
                containsProduct = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return containsProduct;
    }

    /**
     * Builds one ProductItem per cart-item row through ProductItem.initWithCursor, matching on the
     * cart id passed as text.
     */
    private List<ProductItem> getCartItems(String cartId) {
        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        ProductItem item;
        List<ProductItem> productsItems = new ArrayList<ProductItem>();
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(stencilContentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{
                        cartId
                }, null);

        while (cursor.moveToNext()) {
            item = ProductItem.initWithCursor(cursor);
            productsItems.add(item);
        }

        if (cursor != null) {
            cursor.close();
        }
        return productsItems;
    }

    /**
     * Method in charge of get the orders to the database, with the
     * corresponding filters
     *
     * @param filterOrderType filters for type order
     * @param filterSituation filters for situation
     * @return the collection of the orders to the database
     */
    private List<Cart> getCart(int filterOrderType, int filterSituation) {
        // When the profile lookup throws, the exception is only printed and buyer keeps its
        // initial value, so the query still runs.
        String buyer = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            buyer = profile.subscriberId;
        } catch (LeapException ex) {
            ex.printStackTrace();
        }

        String selection = null;
        String[] selectionArgs = null;

        // Without application of filters
        if (filterOrderType == FILTER_ALL && filterSituation == FILTER_ALL) {
            selection = "buyer=? AND party_id =?";
            selectionArgs = new String[]{
                    buyer, "0"
            };
        } else if (filterOrderType == FILTER_ALL && filterSituation == 0) {
            selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized = 4 ) )";

            selectionArgs = new String[]{
                    buyer, "0", String.valueOf(filterSituation)
            };
        } else if (filterOrderType == FILTER_ALL && filterSituation != FILTER_ALL) {
            selection = "buyer=? AND party_id =? AND (sincronized =? OR (sincronized & ? > 0) )";

            selectionArgs = new String[]{
                    buyer, "0", String.valueOf(filterSituation), String.valueOf(filterSituation)
            };
        } else if (filterOrderType != FILTER_ALL && filterSituation == FILTER_ALL) {
            selection = "buyer=? AND party_id =? AND type_order =?";
            selectionArgs = new String[]{
                    buyer, "0", String.valueOf(filterOrderType)
            };
        } else if (filterOrderType != FILTER_ALL && filterSituation == 0) {
            selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized  = 4 ) )";

            selectionArgs = new String[]{
                    buyer, "0", String.valueOf(filterOrderType), String.valueOf(filterSituation)
            };
        } else if (filterOrderType != FILTER_ALL && filterSituation != FILTER_ALL) {
            selection = "buyer=? AND party_id =? AND type_order =?  AND (sincronized =? OR (sincronized & ? > 0) )";

            selectionArgs = new String[]{
                    buyer, "0", String.valueOf(filterOrderType), String.valueOf(filterSituation),
                    String.valueOf(filterSituation)
            };
        }

        ContentUriCarts contentUriCart = new ContentUriCarts(getActivity());
        Cart c;
        List<Cart> carts = new ArrayList<Cart>();
        // Carts come back sorted by name, and that order is kept in the list.
        Cursor cursorCart = contentUriCart.query(CartsQuery.PROJECTION, selection, selectionArgs,
                "name ASC");
        double totalOrders = 0;

        // The column indexes follow the order of CartsQuery.PROJECTION; changing that projection
        // silently shifts these fields.
        while (cursorCart.moveToNext()) {
            c = new Cart();
            c.id = cursorCart.getLong(1);
            String nameCart = cursorCart.getString(3);
            // Only the text before the first '-' is kept, trimmed: "Order A - 12" becomes "Order
            // A", and a name without '-' is kept whole.
            String[] parts = nameCart.split("-");
            nameCart = parts[0].trim();
            c.name = nameCart;
            c.type = cursorCart.getString(6);
            c.total = cursorCart.getString(4);
            c.syncronized = cursorCart.getInt(7);
            c.buyerType = cursorCart.getString(5);
            c.credit = cursorCart.getString(8);
            c.extraData = cursorCart.getString(9);
            c.partyId = cursorCart.getString(10);
            // Each cart costs two further queries, one summing its payments and one loading its
            // items.
            c.pendingPayment = getPayments(c.id);

            List<Object> list = getItems(c.id);
            c.items = list;

            // On tablets the item list always starts with the header row, so its size is at least
            // 1 there; on phones a cart with no item rows is left out.
            if (c.items.size() > 0) {
                carts.add(c);
            }
            // The total adds every matching cart, including any left out just above. For example,
            // totals "10.5" and "4" give 14.5; a total that is not numeric throws
            // NumberFormatException.
            totalOrders = totalOrders + Double.parseDouble(c.total);
        }

        if (cursorCart != null) {
            cursorCart.close();
        }

        // The collected amount is always passed as 0 here, so the collected header shows zero
        // after every load.
        setTotals(totalOrders, 0);
        return carts;
    }

    /**
     * Reaches the database directly through the provider object, so the provider named by
     * PROVIDER_AUTORITY has to be a StencilProvider running in this process.
     */
    private double getPayments(long cartId) {
        // get payments sum for a specific cart
        ContentProviderClient client =
                getActivity().getContentResolver().acquireContentProviderClient(
                        getString(R.string.PROVIDER_AUTORITY));
        StencilProvider localcontentProvider = (StencilProvider) client.getLocalContentProvider();
        SQLiteDatabase dbHandle = localcontentProvider.getOpenHelper().getReadableDatabase();

        // A SUM query always returns exactly one row, even when the cart has no payments, which is
        // why the next line reads it without checking.
        Cursor c = dbHandle.rawQuery("SELECT SUM(payments.amount ) FROM payments WHERE payments.cart_id =?",
                new String[]{String.valueOf(cartId)});
        c.moveToNext();
        double payments = c.getDouble(0);
        c.close();
        // The client is released only after its cursor has been closed.
        client.release();
        return payments;
    }

    private List<Object> getItems(long cartId) {
        // Method responsible to charge the records in the data table
        List<Object> items = new ArrayList<Object>();

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        String selection = "cart_id=?";

        Cursor cursorItems = getActivity().getContentResolver().query(
                stencilContentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION, selection, new String[]{
                        String.valueOf(cartId)
                }, null);

        // The column indexes follow CartItemsQuery.PROJECTION. The base price is stored as the
        // text of a double, e.g. 3 becomes "3.0".
        while (cursorItems.moveToNext()) {
            CartItem cartItem = new CartItem();
            cartItem.cartId = cursorItems.getLong(0);
            cartItem.sku = cursorItems.getString(5);
            cartItem.name = cursorItems.getString(1);
            cartItem.basePrice = String.valueOf(cursorItems.getDouble(4));
            cartItem.quantity = cursorItems.getInt(2);
            cartItem.BkOdrQty = cursorItems.getInt(8);
            items.add(cartItem);
        }

        // The header is inserted at index 0 after the rows are loaded, so it always comes before
        // the items; checkoutListenerCart relies on this position.
        if (isTablet()) {
            // add the table header
            TableHeader header = new TableHeader();
            items.add(0, header);
        }

        if (cursorItems != null) {
            cursorItems.close();
        }

        return items;
    }

    /**
     * Clears every flag, then marks one entry. A negative position marks the first entry, so the
     * array must not be empty, and a position at or past its length throws. The tab calls pass 0
     * and 1, so at least two filter strings are needed.
     */
    private void checkItemSelectMenuRight(int position) {
        for (int i = 0; i < valuesRight.length; i++) {
            valuesRight[i].setSelected(false);//not selected
        }

        if (position < 0) {
            valuesRight[0].setSelected(true);
        } else if (position >= 0) {
            valuesRight[position].setSelected(true);
        }
    }

    @Override
    public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
        // The spinner's first child is its displayed view. It is null before layout, for example
        // on the call from onViewCreated, in which case styling is skipped.
        final TextView textView = (TextView) parent.getChildAt(0);

        if (textView != null) {
            textView.setTextColor(getActivity().getResources().getColor(R.color.stencil__greyligth));
            textView.setTextSize(17.0f);
        }

        // Each call loads the unfiltered list first. For the state spinner the filtered query
        // below replaces it, and since getCart writes the header totals, the totals shown come
        // from the last query.
        cards = getCart(FILTER_ALL, FILTER_ALL);
        adapter = new ExpandableListAdapter((BaseFragmentActivity) getActivity(), cards);

        // Right Spinner setSelection
        if (parent == stateFilterSpinner) {
            checkItemSelectMenuRight(position - 1);
            if (textView != null) {
                textView.setGravity(Gravity.LEFT);
            }
            // Worked case: position 2 becomes checkItemSelectMenuRight(1), then
            // getRightFilterPosition(2) = 1, then getCart(FILTER_ALL, 1).
            cards = getCart(FILTER_ALL, getRightFilterPosition(position));
            adapter = new ExpandableListAdapter((BaseFragmentActivity) getActivity(), cards);
        }

        adapter.setListener(this);
        // A new adapter is set on each call, so the list always reflects the query just run.
        expandableListView.setAdapter(adapter);
    }

    /**
     * Nothing is reloaded; the list keeps whatever was shown last.
     */
    @Override
    public void onNothingSelected(AdapterView<?> arg0) {

    }

    /**
     * Maps the position of the state spinner to the sync state filter value
     *
     * @param position position of the state spinner
     * @return the value to filter correctly the carts, or FILTER_ALL
     */
    private int getRightFilterPosition(int position) {
        // 0 gives FILTER_ALL, 1 gives 0, 2 gives 1, and any other value, including -1 for no
        // selection, gives FILTER_ALL through the default.
        int rightPosition = FILTER_ALL;
        switch (position) {
            case 0: {
                rightPosition = FILTER_ALL;
                break;
            }
            case 1: {
                rightPosition = 0;
                break;
            }
            case 2: {
                rightPosition = 1;
                break;
            }
        }

        return rightPosition;
    }

    /**
     * Maps the position of the order type spinner to the order type filter value
     *
     * @param position position of the spinner
     * @return the value to filter correctly the carts, or FILTER_ALL
     */
    private int getLeftFilterPosition(int position) {
        // Positions 0 and 1 both give FILTER_ALL, 2 gives 0, 3 gives 1, and anything else gives
        // FILTER_ALL.
        int leftPosition = FILTER_ALL;
        switch (position) {
            case 0: {
                leftPosition = FILTER_ALL;
                break;
            }
            case 1: {
                leftPosition = FILTER_ALL;
                break;
            }
            case 2: {
                leftPosition = 0;
                break;
            }
            case 3: {
                leftPosition = 1;
                break;
            }
        }

        return leftPosition;
    }

    /**
     * An error dialog with only a positive button; it is reached from the adapter through
     * showDialogCart.
     */
    private void showDialog() {
        String title = getString(R.string.stencil__myoder_not_connection_title);
        String msg = getString(R.string.stencil__myoder_not_connection_message);
        String positiveLabel = getString(android.R.string.yes);

        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR, title, msg, positiveLabel, null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Checks out the cart when it has items
     *
     * @param cart
     */
    @Override
    public void checkoutListenerCart(Cart cart) {

        // On tablets, items begins with the header row, which is not counted as a product.
        int headerRows = (cart.items.size() > 0 && cart.items.get(0) instanceof TableHeader) ? 1 : 0;
        // Worked case: a tablet cart with the header and two items has size 3 > 1 and is checked
        // out, while one holding only the header has size 1 and is ignored.
        if (cart.items.size() > headerRows) {
            checkoutCart(cart);
        }
    }

    @Override
    public void onTrack(View parent, Cart cart) {
        mOrderTrackingHelper.onTrack(parent, cart, this);
    }

    @Override
    public void showDialogCart() {
        showDialog();
    }

    /**
     * Checkout is blocked when no settings exist, or when donations are required but the donations
     * catalog has no product; in both cases the data-download message is shown instead.
     */
    private void checkoutCart(Cart cart) {
        boolean noDownload = false;

        List<Setting> settings = commonModuleManager.getSettings();
        boolean hasDonations = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        String donationsCatalogId = catalogsService.getDonationsCatalogId();
        boolean containsDonations = containsProductInCatalog(donationsCatalogId);
        if (settings.size() <= 0 || (hasDonations && !containsDonations)) {
            noDownload = true;
        }

        if (noDownload) {
            String positiveLabel = getString(android.R.string.ok);
            String title = getString(R.string.stencil__data_download);
            // The title argument is null here and the data-download string goes in the message
            // slot, unlike showDialog, which passes both a title and a message.
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
                    MyAlertDialogFragment.ARG_DIALOG_INFO, null, title, positiveLabel, null, null);
            showDialogOnTop(dialog);
        } else {
            // The checkout screen receives the cart's extraData and isRemote values plus two fixed
            // flags; no cart id is put in the bundle.
            Bundle bundle = new Bundle();
            bundle.putString("extraData", cart.extraData);
            bundle.putInt("extraIsRemote", cart.isRemote);
            bundle.putBoolean("extraBar", true);
            bundle.putBoolean("extraFromCatalog", false);
            CheckOutCartFragment.viewCheckOutCart(getActivity(), bundle, 1);
        }
    }

    @Override
    public void onClick(String link) {
        // The floating tracking view is closed before the viewer opens, so it does not stay over
        // the next screen.
        mOrderTrackingHelper.closeFloatingView();

        Intent i = new Intent(getActivity(), ViewerActivity.class);
        Uri uri = Uri.parse(link);
        i.setData(uri);
        startActivity(i);
    }

    @Override
    public void onResponse(View parent, OrderTrackingResponse result) {
        // Rendering of a tracking result is left entirely to the helper.
        mOrderTrackingHelper.onResponse(parent, result, this);
    }

    /**
     * The plain-string response leaves the screen unchanged.
     */
    @Override
    public void onResponse(String result, String orderNumber) {
    }

    /**
     * Errors from the tracking task leave the screen unchanged.
     */
    @Override
    public void onError(String typeMessage, Exception ex) {
    }

    /**
     * One filter-menu entry: its index, its label, and whether SpinnerAdpater draws it as the
     * current choice.
     */
    public static class ItemMenu {
        private int id;
        private String name;
        private boolean selected;

        public ItemMenu() {
        }

        public ItemMenu(int id, String name, boolean selected) {
            super();
            this.id = id;
            this.name = name;
            this.selected = selected;
        }

        public int getId() {
            return id;
        }

        public String getName() {
            return name;
        }

        public boolean isSelected() {
            return selected;
        }

        public void setSelected(boolean selected) {
            this.selected = selected;
        }
    }

    private class SpinnerAdpater extends ArrayAdapter<ItemMenu> {
        /**
         * The same array as valuesRight, so flags changed by checkItemSelectMenuRight show the
         * next time the rows are drawn.
         */
        ItemMenu[] values;

        public SpinnerAdpater(Context ctx, int txtViewResourceId, ItemMenu[] values) {
            super(ctx, txtViewResourceId, values);
            this.values = values;
        }

        @Override
        public View getDropDownView(int position, View cnvtView, ViewGroup prnt) {
            return getCustomView(position, cnvtView, prnt, true);
        }

        @Override
        public View getView(int pos, View cnvtView, ViewGroup prnt) {
            return getCustomView(pos, cnvtView, prnt, false);
        }

        /**
         * Inflates a fresh row on every call. Dropdown rows get extra padding, and the selected
         * entry is drawn bold and white while the others are grey.
         */
        public View getCustomView(int position, View convertView, ViewGroup parent, boolean isDropDown) {
            LayoutInflater inflater = getActivity().getLayoutInflater();
            View mySpinner = inflater.inflate(R.layout.spinner_item, parent, false);
            final TextView main_text = (TextView) mySpinner.findViewById(android.R.id.text1);

            if (isDropDown) {
                main_text.setPadding(10, 13, 10, 13);
            }

            main_text.setText(values[position].getName());
            main_text.setTextSize(17.0f);

            if (values[position].isSelected()) {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__white));
                main_text.setTypeface(Typeface.DEFAULT_BOLD);
            } else {
                main_text.setTextColor(getActivity().getResources().getColor(R.color.stencil__greytitle));
            }

            return mySpinner;
        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        // Dialogs raised by dialog fragments are shown through the base fragment's on-top
        // handling.
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        // Dismissal goes through the same on-top handling that showed the dialog.
        dismissDialogOnTop(dialog);
    }
}
