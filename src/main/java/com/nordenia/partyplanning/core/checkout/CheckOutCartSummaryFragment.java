/*
 * Shows the checkout summary for one order: a list of ordered items and specials under section
 * headers, the order totals bound into the layout, a shipping-method picker, and dialogs for
 * donations and for reconciling the device order with the server's copy. All state arrives as JSON
 * in the "extraData" argument and is held in one CheckOutPojo. Editable orders are sent to the
 * server through MessengerTask as "PPGetTotals" or "PPConciliateOrder", and onResponse routes each
 * reply to setResponse or processConciliateResponse. setResponse copies the server totals into the
 * pojo, merges returned items into the list and into cart rows through the content resolver, and
 * re-serializes the pojo into jsonData. Accepted conciliation, accepted donations and a chosen
 * shipping method each end by requesting totals again.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Application;
import android.content.ContentValues;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.Button;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.checkout.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.ConciliateOrderResponse;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.ConciliateFragment;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.CheckoutSummaryBinding;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.total.CommonsTotalInterface;

import java.util.ArrayList;
import java.util.List;

/**
 * Acts as the listener for its own server tasks, alert dialogs, the donations and conciliation
 * dialogs, the totals view's donation button and plain view clicks, so every reply and dialog
 * result comes back into this one object and mutates mDataCheckOut.
 */
public class CheckOutCartSummaryFragment extends BaseFragmentCheckOut implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, TotalsView.OnDonationsClickListener,
        DonationsDialogFragment.OnDonationsAcceptedListener,
        ConciliateFragment.OnConciliationDoneListener, View.OnClickListener {
    /**
     * The checkout state parsed from the "extraData" argument; nearly every method reads or
     * mutates it, and it is serialized into jsonData after most changes.
     */
    private CheckOutPojo mDataCheckOut;
    private CartItemSummaryAdapter mOrderProductsAdapter;
    private ListView mOrderProductsList;
    /**
     * Order total before donations; it is the base amount passed to the donations dialog for
     * editable orders.
     */
    private double mTotalTemp = 0.0;
    private DonationsDialogFragment donationsFragment;
    private ConciliateFragment conciliateFragment;
    private TextView currentSimbol;
    private TextView totalTV;
    private TextView centTV;
    /**
     * Injected under the name "CheckoutTotalInterfaceImpl"; it is given the view in onViewCreated
     * and told to hide its "summary" fields.
     */
    @Inject
    @Named("CheckoutTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    /**
     * Mixed list shown by the adapter: section header strings interleaved with OrderItem and
     * Special objects, so readers must check each element's type.
     */
    private ArrayList<Object> localOrderItems;
    private Animation slideInUp, slideOnDown;
    private RelativeLayout mLayout;
    private Button openBtn;
    private Button closeBtn;
    private boolean showGiveBack;

    private CheckoutSummaryBinding binding;

    @Inject
    private Application application;
    private PopupEditAdapter shippingMethod;
    /**
     * Lets the shipping-method dialog open by itself only on the first totals reply that carries
     * shipping methods, not on later replies such as those after a donation change.
     */
    private boolean isFirstTime = true;
    private ShippingMethod.ShippingMethods[] shippingMethods;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflates the summary layout through data binding; the binding is kept so fillTotals can
        // push totals into it later.
        binding = DataBindingUtil.inflate(inflater, R.layout.cashcarry__layout_check_out_summary, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Read from a boolean resource, so the value depends on the build's resource
        // configuration.
        showGiveBack = application.getResources().getBoolean(R.bool.SHOW_GIVEBACK);

        mOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
        currentSimbol = (TextView) view.findViewById(R.id.textViewPriceViewCurrencySymbol);
        totalTV = (TextView) view.findViewById(R.id.stencil__total_textview);
        centTV = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
        String jsonDataExtra = getArguments().getString("extraData");
        shippingMethod = (PopupEditAdapter) view.findViewById(R.id.stencil__enroll_shipping_method);

        // Without "extraData" no request is sent and no list is built.
        if (jsonDataExtra != null) {
            mDataCheckOut = gson.fromJson(jsonDataExtra, CheckOutPojo.class);

            // Editable orders are priced by the server. Conciliation is requested only when the
            // order has a real party ("0" means none), already has a server OrderID, is a remote
            // order, and the CONCILIATE_ORDER resource is true; every other editable case goes
            // straight to a totals request.
            if (mDataCheckOut.editableOrder) {
                // Round-up is cleared before the first request, so the server total starts without
                // a rounded donation.
                mDataCheckOut.submitOrder.RoundUp = false;
                if (!mDataCheckOut.partyId.equals("0") && mDataCheckOut.Order.OrderID != null && mDataCheckOut.isRemoteOrder) {

                    boolean conciliateOrder = application.getResources().getBoolean(R.bool.CONCILIATE_ORDER);
                    if (conciliateOrder) {
                        MessengerTask.execute(getActivity(), this, prepareRequest(true, null), "PPConciliateOrder");
                    } else {
                        MessengerTask.execute(getActivity(), this, prepareRequest(false, null), "PPGetTotals");
                    }
                } else {
                    MessengerTask.execute(getActivity(), this, prepareRequest(false, null), "PPGetTotals");

                }
            } else {
                // Read-only orders skip the server and show the stored submitOrder data; they are
                // marked valid and serialized right away.
                mTotalTemp = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
                loadData();
                isValidInfo = true;
                jsonData = gson.toJson(mDataCheckOut);

                //////////hide shippingMethod /////////////
                shippingMethod.setVisibility(View.INVISIBLE);

            }
        }

        // Runs for both branches, after any request has been started, so the totals view is set up
        // before a reply can arrive.
        totalsModule.onViewCreated(getActivity(), view, isTablet());
        totalsModule.hideFields("summary");
        fillTotals(mDataCheckOut);

    }

    @Override
    public void onClick(View v) {
        // Buttons are compared by identity; openBtn slides the panel in and makes it visible,
        // closeBtn only starts the slide-down animation.
        if (v == openBtn) {
            mLayout.startAnimation(slideInUp);
            mLayout.setVisibility(View.VISIBLE);
        } else if (v == closeBtn) {
            mLayout.startAnimation(slideOnDown);
        }
    }

    /**
     * ApplyCredits is forced to false on each call, before the totals object is bound;
     * executePendingBindings applies the change at once instead of on the next frame.
     */
    private void fillTotals(CheckOutPojo dataCart) {
        dataCart.totals.initialOrderTotals.ApplyCredits = false;
        binding.setOrderTotal(dataCart.totals.initialOrderTotals);
        binding.executePendingBindings();
    }

    @Override
    public String getSectionId() {
        // Fixed identifier this step reports for itself.
        return "SingleOrderSummary";
    }

    /**
     * Rebuilds the displayed list from Order (not submitOrder) and returns the request body. For
     * example, 3 order items and no specials give 4 entries: the order header and the items; any
     * special adds a second header followed by all specials.
     */
    private String prepareRequest(boolean conciliate, ArrayList<Donation> donations) {
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
        localOrderItems.addAll(mDataCheckOut.Order.OrderItems);

        if (mDataCheckOut.Order.Specials.size() > 0) {
            localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
            localOrderItems.addAll(mDataCheckOut.Order.Specials);
        }


        // Donations are copied into the existing Donations list instead of replacing it, so any
        // other reference to that list sees the new contents; null leaves the current donations
        // untouched.
        if (donations != null) {
            mDataCheckOut.Donations.clear();
            mDataCheckOut.Donations.addAll(donations);
        }

        // The adapter gets a host flag that is true only when hostOrder equals 1.
        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, mDataCheckOut.hostOrder == 1);
        mOrderProductsList.setAdapter(mOrderProductsAdapter);
        fillTotals(mDataCheckOut);
        // The same pojo feeds both request shapes; only the builder chosen by the flag differs.
        return conciliate ? JsonExtraData.getJsonConciliateOrder(mDataCheckOut) : JsonExtraData.getJsonTotals(mDataCheckOut);
    }

    /**
     * Builds the list from submitOrder rather than Order, and additionally fills the split total
     * text with whole and cents parts.
     */
    private void loadData() {
        localOrderItems = new ArrayList<>();

        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));

        localOrderItems.addAll(mDataCheckOut.submitOrder.Items);


        if (mDataCheckOut.submitOrder.Specials.size() > 0) {
            localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
            localOrderItems.addAll(mDataCheckOut.submitOrder.Specials);
        }

        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, mDataCheckOut.hostOrder == 1);
        mOrderProductsList.setAdapter(mOrderProductsAdapter);

        fillTotals(mDataCheckOut);


        // The split total is written only when both total views exist in the inflated layout.
        if (totalTV != null && centTV != null) {

            currentSimbol.setVisibility(View.VISIBLE);


            // The first element of the returned parts goes to the main total view and the second
            // to the cents view.
            String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(mDataCheckOut.totals.total));
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            totalTV.setText(priceValue);
            centTV.setText(centsValue);


        }
    }

    /**
     * Null replies are ignored entirely, leaving isValidInfo and jsonData as they were.
     */
    private void setResponse(TotalsResponse result) {
        if (result != null) {

            // A reply with shipping methods shows the picker; one without hides it completely with
            // GONE.
            if (shippingMethod != null && result.ShippingMethods != null) {
                shippingMethod.setVisibility(View.VISIBLE);

                // Round-trips the reply's shipping methods through Gson to turn them into a typed
                // array for the popup menu.
                shippingMethods = gson.fromJson(gson.toJson(result.ShippingMethods), ShippingMethod.ShippingMethods[].class);
                shippingMethod.setPopUpMenu(shippingMethods);
                shippingMethod.setOnPopUpItemClickListener(onPopUpItemClickListener);


                if (isFirstTime) {
                    shippingMethod.showDialog();
                    isFirstTime = false;

                }

            } else {
                shippingMethod.setVisibility(View.GONE);

            }


            // Server identifiers replace local ones: the customer id here, and cart and order ids
            // below, with the order id also used as the displayed order number.
            mDataCheckOut.Customer.MemberId = result.CustomerId;


            mDataCheckOut.totals.initialOrderTotals.SubtotalAmount = result.SubtotalAmount;
            mDataCheckOut.totals.initialOrderTotals.TaxAmount = result.TaxAmount;
            mDataCheckOut.totals.initialOrderTotals.ShippingCost = result.ShipCost;
            mDataCheckOut.totals.initialOrderTotals.TotalAmount = result.TotalAmount;
            mDataCheckOut.totals.initialOrderTotals.Discount = result.Discount;
            mDataCheckOut.totals.initialOrderTotals.DiscountDetail = result.DiscountDetail;

            // Every totals reply resets round-up and gives submitOrder a fresh empty donations
            // list before the donation case is decided.
            mDataCheckOut.submitOrder.RoundUp = false;
            mDataCheckOut.submitOrder.Donations = new ArrayList<>();
            mDataCheckOut.Order.CartID = result.CartId;
            mDataCheckOut.Order.OrderID = result.OrderId;
            mDataCheckOut.totals.initialOrderTotals.OrderNumber = result.OrderId;
            mDataCheckOut.party.HostOrder.Items = result.Items;
            // Three donation cases: no local donations zeroes the donation total; a reply without
            // donations keeps the local list and adds the local amount to the total, so 40.00 plus
            // 2.00 shows 42.00; a reply that includes donations leaves the server total as given.
            if (mDataCheckOut.Donations.size() == 0) {
                mDataCheckOut.totals.initialOrderTotals.Donations = 0.0;
            } else if (result.Donations == null) {
                // Assigning the list shares one object, so submitOrder.Donations and Donations
                // then change together; the next response gives submitOrder a new empty list
                // instead of clearing the shared one.
                mDataCheckOut.submitOrder.Donations = mDataCheckOut.Donations;
                mDataCheckOut.totals.initialOrderTotals.TotalAmount = result.TotalAmount + mDataCheckOut.totals.initialOrderTotals.Donations;
            }
            // Stored before any local donation amount, so 40.00 in the example above, not 42.00.
            mTotalTemp = result.TotalAmount;

            fillTotals(mDataCheckOut);
            // Merging runs before reloadItems so rows appended from the reply appear in the list.
            updateProducts(localOrderItems, result.Items);

            mOrderProductsAdapter.reloadItems(localOrderItems);

            isValidInfo = true;
            // The serialized pojo is also saved as the cart's extra data, keyed by cartId.
            jsonData = gson.toJson(mDataCheckOut);
            if (jsonData != null) {
                new CartUtils(getActivity()).updateExtraData(mDataCheckOut.cartId, jsonData);
            }

        }
    }


    /**
     * Merges server items into two places: the displayed list and Order.OrderItems with its cart
     * rows. Matching is by Sku; price, PV, QV, available and back-order quantities come from the
     * server copy. Server items absent locally are appended with an image path, and the same
     * server object is appended to both lists.
     */
    public void updateProducts(List<Object> newProductsList, List<OrderItem> productsList) {
        // Local Cart Products
        for (Object obj : newProductsList) {
            // Header strings and Specials are skipped; every OrderItem whose Sku matches is
            // updated, including repeated matches.
            if (obj instanceof OrderItem) {
                OrderItem oi = (OrderItem) obj;

                for (OrderItem p : productsList) {
                    if (oi.Sku.equals(p.Sku)) {
                        oi.Price = p.Price;
                        oi.PV = p.PV;
                        oi.QV = p.QV;
                        oi.AvailQty = p.AvailQty;
                        oi.BkOdrQty = p.BkOdrQty;
                    }
                }
            }
        }

        // Remote Cart Products
        for (OrderItem p : productsList) {
            // The flag turns false at each non-matching row and returns to true only on a match.
            // If the list has no OrderItem at all, it stays false and the item is appended.
            boolean existRemoteProduct = false;
            for (Object obj : newProductsList) {
                if (!(obj instanceof OrderItem))
                    continue;
                OrderItem oi = (OrderItem) obj;

                if (p.Sku.equals(oi.Sku)) {
                    existRemoteProduct = true;
                    break;
                }
                existRemoteProduct = false;
            }

            if (!existRemoteProduct) {
                p.Path = getPathImageProduct(p.Sku);
                newProductsList.add(p);
            }
        }

        // The order part runs only when Order exists; the cart total it writes sums server Price
        // times server Qty for matched and added items. For example, order A and B with server A
        // at 2.50 x 4 and new C at 1.00 x 3 gives 10.00 + 3.00 = 13.00, with B adding nothing.
        if (mDataCheckOut.Order != null) {

            double orderTotal = 0;

            // Local Order Products
            for (OrderItem lp : mDataCheckOut.Order.OrderItems) {
                for (OrderItem rp : productsList) {
                    if (lp.Sku.equals(rp.Sku)) {
                        lp.Price = rp.Price;
                        lp.PV = rp.PV;
                        lp.QV = rp.QV;
                        lp.AvailQty = rp.AvailQty;
                        lp.BkOdrQty = rp.BkOdrQty;

                        // The matched cart row gets the server back-order quantity and price, not
                        // its quantity.
                        updateCartItem(mDataCheckOut.cartId, rp);
                        orderTotal += rp.Price * rp.Qty;
                    }
                }
            }

            // Remote Order Products
            for (OrderItem rp : productsList) {
                // If Order.OrderItems is empty the flag stays false, so server items are
                // appended here.
                boolean existRemoteProduct = false;
                for (OrderItem lp : mDataCheckOut.Order.OrderItems) {
                    if (rp.Sku.equals(lp.Sku)) {
                        existRemoteProduct = true;
                        break;
                    }
                    existRemoteProduct = false;
                }

                if (!existRemoteProduct) {
                    rp.Path = getPathImageProduct(rp.Sku);
                    // A row for the new Sku may already exist in the cart table; it is updated
                    // instead of inserted so no duplicate row is created.
                    if (!existCartItem(mDataCheckOut.cartId, rp.Sku)) {
                        insertCartItem(mDataCheckOut.cartId, rp);

                    } else {
                        updateCartItem(mDataCheckOut.cartId, rp);
                    }
                    mDataCheckOut.Order.OrderItems.add(rp);

                    orderTotal += rp.Price * rp.Qty;
                }
            }


            updateCartTotal(mDataCheckOut.cartId, orderTotal);
            // jsonData is refreshed here because Order.OrderItems changed; setResponse serializes
            // again after this returns.
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    /**
     * Looks up the asset whose id equals the Sku and reads column 5 of the projection; with
     * several rows the last one wins, and with none the path is an empty string.
     */
    private String getPathImageProduct(String sku) {
        StencilContentUri uri = new StencilContentUri(getActivity());
        String serverWhere = "assetid=?";

        Cursor cursorAsset = getActivity().getContentResolver().query(uri.getAssetUri(), AssetQuery.PROJECTION, serverWhere, new String[]{sku}, null);
        String path = "";
        while (cursorAsset.moveToNext()) {
            path = cursorAsset.getString(5);
        }
        cursorAsset.close();
        return path;
    }

    /**
     * True when at least one cart row has this cart id and Sku.
     */
    private boolean existCartItem(String cartId, String sku) {
        int cursorCount = 0;
        StencilContentUri uri;
        uri = new StencilContentUri(getActivity());
        String serverWhere = "cart_id=? AND sku=?";

        Cursor cursorCartItem = getActivity().getContentResolver().query(uri.getCartItemsUri(), CartItemsQuery.PROJECTION, serverWhere, new String[]{cartId, sku}, null);

        if (cursorCartItem.moveToFirst()) {
            cursorCount = +cursorCartItem.getCount();
        }
        if (cursorCartItem != null) {
            cursorCartItem.close();
        }

        return cursorCount > 0 ? true : false;
    }

    /**
     * Updates only back-order quantity and unit price on every row matching cart id and Sku;
     * quantity is left as it is.
     */
    private void updateCartItem(String cartId, OrderItem product) {
        ContentUriCarts uri = new ContentUriCarts(getActivity());
        ContentValues valuesCartItem;
        valuesCartItem = new ContentValues();
        valuesCartItem.put("backOrder", product.BkOdrQty);
        valuesCartItem.put("unit_price", product.Price);
        getActivity().getContentResolver().update(uri.getCartItemsUri(), valuesCartItem, "cart_id=? AND sku =?", new String[]{cartId, product.Sku});
    }


    /**
     * Inserts a full cart row from the item; description fills both the name and description
     * columns, and the server price fills both original and unit price.
     */
    private void insertCartItem(String cartId, OrderItem product) {
        ContentUriCarts uri = new ContentUriCarts(getActivity());
        ContentValues valuesCart;
        valuesCart = new ContentValues();
        valuesCart.put("drawable_path", product.Path);
        valuesCart.put("product_name", product.Description);
        valuesCart.put("description", product.Description);
        valuesCart.put("sku", product.Sku);
        valuesCart.put("origin_price", product.Price);
        valuesCart.put("unit_price", product.Price);
        valuesCart.put("customs", "");
        valuesCart.put("uom", "USD");
        valuesCart.put("cart_id", cartId);
        // Quantity is stored as text here, while updateCartItemQty stores it as a number.
        valuesCart.put("quantity", String.valueOf(product.Qty));
        getActivity().getContentResolver().insert(uri.getCartItemsUri(), valuesCart);
    }


    /**
     * Writes only the quantity for rows matching cart id and Sku; used when conciliation changes
     * an existing item.
     */
    private void updateCartItemQty(String cartId, OrderItem product) {
        ContentUriCarts uri = new ContentUriCarts(getActivity());
        ContentValues valuesCartItem;
        valuesCartItem = new ContentValues();
        valuesCartItem.put("quantity", product.Qty);
        getActivity().getContentResolver().update(uri.getCartItemsUri(), valuesCartItem, "cart_id=? AND sku =?", new String[]{cartId, product.Sku});
    }


    /**
     * Replaces the cart's total column, stored as text, e.g. 13.0 for the example in
     * updateProducts.
     */
    private void updateCartTotal(String cartId, double initialTotal) {
        StencilContentUri uriCart = new StencilContentUri(getActivity());
        ContentValues valuesTotal;
        valuesTotal = new ContentValues();
        valuesTotal.put("total", String.valueOf(initialTotal));
        getActivity().getContentResolver().update(uriCart.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
    }


    /**
     * Both dialog callbacks delegate to the inherited helpers that show or dismiss a dialog over
     * this fragment.
     */
    @Override
    public void onDialogShow(DialogFragment fragment) {
        showDialogOnTop(fragment);
    }

    @Override
    public void onDialogDismis(DialogFragment fragment) {
        dismissDialogOnTop(fragment);
    }


    /**
     * Only the two message types this fragment sends are handled; other types are ignored.
     */
    @Override
    public void onResponse(String messageType, String response) {
        if ("PPGetTotals".equals(messageType)) {
            TotalsResponse resp = gson.fromJson(response, TotalsResponse.class);

            // A reply counts as an error only when Error is present and its code is non-empty;
            // then an alert with id 102 is shown and the step is marked invalid instead of
            // applying totals.
            if (resp.Error != null && !resp.Error.ErrorCode.isEmpty()) {
                String messageTitle = getString(R.string.stencil__dialog_alert_title);

                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        this, 102, resp.Error, messageTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
                isValidInfo = false;
            } else {
                setResponse(resp);
            }
        } else if ("PPConciliateOrder".equals(messageType)) {
            ConciliateOrderResponse result = gson.fromJson(response, ConciliateOrderResponse.class);
            processConciliateResponse(result);
        }
    }

    /**
     * Four outcomes: no reply marks the step invalid; an error shows an alert with id 1; any
     * address or any item, special or reward difference on either side opens the conciliation
     * dialog; otherwise a plain totals request follows.
     */
    private void processConciliateResponse(ConciliateOrderResponse result) {
        if (result == null) {
            isValidInfo = false;
        } else if (result.Error != null && !result.Error.ErrorCode.isEmpty()) {
            String messageTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    this, 1, result.Error, messageTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
            isValidInfo = false;
        } else if (result.Addresses.size() > 0 || result.DiffMobile.Items.size() > 0
                || result.DiffMobile.Specials.size() > 0 || result.DiffMobile.Rewards.size() > 0
                || result.DiffBackEnd.Items.size() > 0 || result.DiffBackEnd.Specials.size() > 0
                || result.DiffBackEnd.Rewards.size() > 0) {

            // The full reply is passed as a parcelable argument; the dialog answers through
            // onAcceptConciliation.
            conciliateFragment = new ConciliateFragment();
            conciliateFragment.setOnConciliationDoneListener(this);
            Bundle args = new Bundle();
            args.putParcelable("extraConciliateOrder", result);
            conciliateFragment.setArguments(args);
            showDialogOnTop(conciliateFragment);
        } else {
            MessengerTask.execute(getActivity(), this, prepareRequest(false, null), "PPGetTotals");
        }
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    /**
     * Open donation and conciliation dialogs are dismissed when the fragment stops, so none is
     * left over the screen.
     */
    @Override
    public void onStop() {
        super.onStop();
        if (donationsFragment != null)
            dismissDialogOnTop(donationsFragment);

        if (conciliateFragment != null) {
            dismissDialogOnTop(conciliateFragment);
        }
    }

    /**
     * For editable orders the dialog gets this fragment as listener and the pre-donation total;
     * read-only orders get no listener and a recomputed base, e.g. subtotal 50 + tax 4 + shipping
     * 6 - discount 5 = 55.
     */
    @Override
    public void OnDonationsClick() {
        donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();

        if (mDataCheckOut.editableOrder) {
            donationsFragment.setOnDonationsAcceptedListener(this);
            args.putParcelableArrayList("extraDonations", mDataCheckOut.Donations);
            args.putDouble("extraDonationsValue", mDataCheckOut.totals.initialOrderTotals.Donations);
            args.putDouble("extraDonationsTotal", mTotalTemp);
            args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
            args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        } else {
            args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
            args.putDouble("extraDonationsValue", mDataCheckOut.totals.initialOrderTotals.Donations);
            args.putDouble("extraDonationsTotal", mDataCheckOut.totals.initialOrderTotals.SubtotalAmount + mDataCheckOut.totals.initialOrderTotals.TaxAmount + mDataCheckOut.totals.initialOrderTotals.ShippingCost - mDataCheckOut.totals.initialOrderTotals.Discount);
            args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
            args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        }

        donationsFragment.setArguments(args);

        showDialogOnTop(donationsFragment);
    }

    /**
     * Ignored for read-only orders. The chosen list and round-up flag go to submitOrder, the
     * amount becomes the donation total, and a new totals request carries the donations, which
     * prepareRequest copies into Donations.
     */
    @Override
    public void onAcceptDonations(double newTotal, ArrayList<Donation> donationsList, double donationValue, boolean roundUp, double roundUpValue) {
        if (mDataCheckOut.editableOrder) {
            mDataCheckOut.submitOrder.RoundUp = roundUp;
            mDataCheckOut.submitOrder.Donations = donationsList;

            if (roundUp) {
                mDataCheckOut.totals.initialOrderTotals.Donations = donationValue;
            } else {
                mDataCheckOut.totals.initialOrderTotals.Donations = donationValue;
            }

            jsonData = gson.toJson(mDataCheckOut);

            fillTotals(mDataCheckOut);

            MessengerTask.execute(getActivity(), this, prepareRequest(false, donationsList), "PPGetTotals");
        }
    }

    /**
     * Validity comes from the inherited check, and the pojo is serialized each time so jsonData
     * matches what was validated.
     */
    @Override
    public void validateInfo() {
        super.validateInfo();
        isValidInfo = check(true);
        jsonData = gson.toJson(mDataCheckOut);
    }

    /**
     * Applies only selected entries. Items, rewards and specials that match by Sku take the new
     * quantity (items also update their cart row), unmatched ones are appended (items also
     * inserted as cart rows). Selected addresses replace the bill or ship address by their fixed
     * ids.
     */
    @Override
    public void onAcceptConciliation(List<Object> items) {
        boolean newItem;
        for (Object obj : items) {
            if (obj instanceof OrderItem) {
                OrderItem oi = (OrderItem) obj;
                if (oi.selected) {
                    newItem = true;
                    for (OrderItem lp : mDataCheckOut.Order.OrderItems) {
                        if (lp.Sku.equals(oi.Sku)) {
                            newItem = false;
                            lp.Qty = oi.Qty;
                            updateCartItemQty(mDataCheckOut.cartId, oi);
                        }
                    }
                    if (newItem) {
                        mDataCheckOut.Order.OrderItems.add(oi);
                        insertCartItem(mDataCheckOut.cartId, oi);
                    }
                }
            } else if (obj instanceof Reward) {
                Reward r = (Reward) obj;
                if (r.selected) {
                    newItem = true;
                    for (Reward lp : mDataCheckOut.Order.Rewards) {
                        if (lp.Sku.equals(r.Sku)) {
                            newItem = false;
                            lp.Qty = r.Qty;
                        }
                    }
                    if (newItem) {
                        mDataCheckOut.Order.Rewards.add(r);

                    }
                }
            } else if (obj instanceof Special) {
                Special s = (Special) obj;
                if (s.selected) {
                    newItem = true;
                    for (Special lp : mDataCheckOut.Order.Specials) {
                        if (lp.Sku.equals(s.Sku)) {
                            newItem = false;
                            lp.Qty = s.Qty;
                        }
                    }
                    if (newItem) {
                        mDataCheckOut.Order.Specials.add(s);
                    }
                }
            } else if (obj instanceof Address) {
                Address a = (Address) obj;
                if (a.selected) {
                    if (a.Id.equals(Address.BILL_ADDRESS_ID)) {
                        mDataCheckOut.Customer.BillAddress = a;

                    } else if (a.Id.equals(Address.SHIP_ADDRESS_ID)) {
                        mDataCheckOut.Customer.ShipAddress = a;
                    }
                }
            }
        }
        // The merged order is saved to the cart before the totals request, and that request is not
        // a conciliation, so accepting cannot open the dialog again.
        jsonData = gson.toJson(mDataCheckOut);

        if (jsonData != null) {
            new CartUtils(getActivity()).updateExtraData(mDataCheckOut.cartId, jsonData);
        }

        MessengerTask.execute(getActivity(), this, prepareRequest(false, null), "PPGetTotals");
    }


    /**
     * Any positive click, whatever dialog id, completes checkout through the listener when one is
     * set.
     */
    @Override
    public void onPositiveClick(int position) {
        if (onCompleteCheckOutListener != null) {
            onCompleteCheckOutListener.onCompleteCheckOut();
        }
    }

    @Override
    public void onNegativeClick(int position) {

    }

    @Override
    public void onHelpClick(int position) {

    }


    /**
     * Handles picks from the shipping-method popup only when the parent is that popup.
     */
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {

        @Override
        public void onPopUpItemClick(View parent, PopUpMenuItem item, int position) {

            int idView = parent.getId();

            if (idView == R.id.stencil__enroll_shipping_method) {
                // The chosen method is written both to submitOrder and to the pojo itself, and
                // round-up is reset before requesting again.
                mDataCheckOut.submitOrder.ShipMethod = item.getId();
                mDataCheckOut.ShipMethod = item.getId();


                mDataCheckOut.submitOrder.RoundUp = false;
                // The same party, OrderID and remote-order test as onViewCreated, but without
                // checking the CONCILIATE_ORDER resource.
                if (!mDataCheckOut.partyId.equals("0") && mDataCheckOut.Order.OrderID != null && mDataCheckOut.isRemoteOrder) {
                    MessengerTask.execute(getActivity(), CheckOutCartSummaryFragment.this, prepareRequest(true, null), "PPConciliateOrder");
                } else {
                    MessengerTask.execute(getActivity(), CheckOutCartSummaryFragment.this, prepareRequest(false, null), "PPGetTotals");

                }
            }
        }
    };

}
