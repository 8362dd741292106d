/*
 * Shows the host's cart during party closing, either editable or read-only, with a totals panel,
 * and keeps the local cart tables, a shared checkout object and the shown totals in step.
 * viewHostCart stores the party id and closed flag as arguments. onViewCreated loads the checkout
 * JSON from the navigation manager and reads the cart rows from the content provider; for an open
 * party it rebuilds the order items and subtotal from those rows. Add and remove callbacks write
 * quantities to the provider, patch the order items and recompute totals, and onPause writes the
 * checkout object back as JSON. A sampler-order status request, followed by polling for outside
 * orders, goes through MessengerTask and returns in onResponse, whose outcomes set isValidData,
 * which gates the Next button.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.OrderCheckOut;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Party;
import com.nordenia.partyplanning.core.entity.responses.OutSideOrdersResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.partyplanning.ui.adapter.CartItemAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements four callback roles: item add and remove from the adapter, the donations click from
 * the totals view, task responses from MessengerTask, and dialog button clicks from
 * MyAlertDialogFragment.
 */
public class PartyClosingHostCartFragment extends BaseFragment implements
        CartItemAdapter.OnItemSelectedListener,
        TotalsView.OnDonationsClickListener,
        TaskListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {
    /**
     * Entry point for showing this step. onViewCreated reads back the "PartyId" and "PartyClosed"
     * keys, and a true partyClosed makes the cart read-only.
     */
    public static void viewHostCart(PartyClosingActivity activity, Long partyId, boolean partyClosed) {
        PartyClosingHostCartFragment fragment = new PartyClosingHostCartFragment();
        Bundle bundle = new Bundle();
        bundle.putLong("PartyId", partyId);
        bundle.putBoolean("PartyClosed", partyClosed);
        fragment.setArguments(bundle);
        activity.addFragment(fragment);
    }

    /**
     * Filled by injection. Used to resolve the current member id and passed to CartUtils.getOrders
     * and processOutsideOrders.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    private PartyClosingNavigationManager partyClosingNavManager;
    private ListView orderItemsList;

    /**
     * Checked by validatePartyClosing with Utils.isValidPartyClosingDate.
     */
    private String partyDate;
    /**
     * Selection argument for every cart and cart-item query and update in this class, so it must
     * hold the real cart id before any provider call.
     */
    private String cartId;
    /**
     * Checkout state shared across the closing steps. It is read from partyClosingNavManager as
     * JSON in onViewCreated and written back in onPause, and it stays null if onViewCreated takes
     * its error branch.
     */
    private CheckOutPojo data;
    /**
     * The adapter is built with this same list object, so removals in deleteCartItem and quantity
     * changes made by the item callbacks act on the objects the adapter holds.
     */
    private List<CartItem> items = new ArrayList<>();
    private CartItemAdapter adapter;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private long partyId;

    /**
     * Dialog id kept apart from id 1, which the error dialogs use; onPositiveClick switches on
     * these two ids.
     */
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;

    private String corporateId;
    private boolean isRemoteOrder = false;
    /**
     * Inverse of the PartyClosed argument. It is passed to the adapter and the donations dialog,
     * and it picks the totals path in onResume.
     */
    private boolean editableOrder;
    /**
     * Starts true and is set to false by a failed date check or by most sampler-order outcomes;
     * nothing in this class sets it back to true, and while it is false nextFragment does nothing.
     */
    private boolean isValidData = true;
    /**
     * Mandatory empty constructor for the fragment manager to instantiate the
     * fragment (e.g. upon screen orientation changes).
     */
    public PartyClosingHostCartFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_host_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Log.i("Fragment", this.getClass().toString());
        // Needs the arguments bundle that viewHostCart sets; a fragment created without it fails
        // here.
        partyId = this.getArguments().getLong("PartyId");
        editableOrder = !this.getArguments().getBoolean("PartyClosed");
        // Placeholder that lets the guard below pass; the real id is then taken from the checkout
        // JSON.
        cartId = "0";

        // Binds the totals panel to this view before onResume calls mTotalsHelper.updateTotals.
        mTotalsHelper.onViewCreated(view, this);

        // The navigation manager supplies this step's title, the next fragment and the JSON state
        // shared between steps.
        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());

        String title = partyClosingNavManager.getFragmentTitle(this);
        getActivity().setTitle(title);
        // Builds the action bar with a Next button that runs nextFragment and a Cancel button that
        // closes the activity.
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next), 0, new View.OnClickListener() {
                    public void onClick(View v) {
                        nextFragment();
                    }
                },
                getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
                    public void onClick(View v) {
                        // Cancel writes the current order total to the cart row, when there is an
                        // order, before the activity closes.
                        if (data.Order != null) {
                            updateCartTotal();
                        }
                        getActivity().finish();
                    }
                }, getActivity());

        // The id must be non-null, not the literal text "null" and at least one character long;
        // otherwise the error dialog with id 1 is shown, and its OK button triggers a back press.
        if ( cartId != null && !cartId.equals("null") && cartId.length() >= 1) {
            String jsonPartyData = partyClosingNavManager.getJsonData();

            // Restores the shared checkout state; its cartId replaces the placeholder and selects
            // which cart rows are listed.
            data = gson.fromJson(jsonPartyData, CheckOutPojo.class);
            cartId = data.cartId;
            items = getHostCartItems(cartId);
            adapter = new CartItemAdapter(getActivity(), items, editableOrder);
            adapter.setmOnItemSelectedListener(this);
            orderItemsList = (ListView)view.findViewById(R.id.lv_host_cart_initial_order);
            orderItemsList.setAdapter(adapter);


            // For an open party the order items and subtotal are rebuilt from the local cart rows,
            // replacing what the checkout JSON held.
            if ( editableOrder ) {
                if (data.Order == null) {
                    // The checkout JSON may have no order yet; an empty one is created so
                    // OrderItems can be assigned.
                    data.Order = new OrderCheckOut();
                }
                data.partyId = String.valueOf(partyId);
                data.cartId = cartId;
                mTotalsHelper.disableDonationsButton();
                // Cart rows go through getJsonItems and back through Gson into a temporary object.
                // Only its order items, subtotal and total are copied over, and that total is
                // always 0.0 as written by getJsonItems.
                String jsonItemsData = getJsonItems(items);
                CheckOutPojo dataTemp = gson.fromJson(jsonItemsData, CheckOutPojo.class);
                data.Order.OrderItems = dataTemp.Order.OrderItems;
                data.totals.subtotal = dataTemp.totals.subtotal;
                data.totals.total = dataTemp.totals.total;
                setData();
            } else {
                mTotalsHelper.disableDonationsButton();
                setData();
            }

        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.stencil__dialog_Error), getString(R.string.party_planning_error_hostcartid),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public String getSectionId() {
        // Fixed section id that this step reports to BaseFragment.
        return "ClosePartyConfirmation";
    }

    /**
     * An outdated party date marks the data invalid and shows error dialog 1. Otherwise, if a
     * sampler order exists, the server is asked for its status under "PPSamplerOrderStatus", and
     * proccessResponse handles the reply. If neither applies, isValidData is left unchanged.
     */
    private void validatePartyClosing() {
        if ( ! Utils.isValidPartyClosingDate(partyDate) ) {
            isValidData = false;

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title), getString(R.string.party_planning_closing_outdated_dialog_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else if ( Utils.hasSamplerOrder(getActivity()) ){
            Party party = new Party();
            party.PartyId = String.valueOf(partyId);
            party.CorporateId = corporateId;
            String json =  gson.toJson(party);
            MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
        }
    }

    /**
     * Reads the checkout JSON from column index 9 of CartsQuery.PROJECTION for the cart row. If
     * several rows match, the last one wins; if none match, an empty CheckOutPojo is returned.
     */
    private CheckOutPojo getPartyClosedData() {
        CheckOutPojo partyData = new CheckOutPojo();
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor c = getActivity().getContentResolver().query(content.getCartsUri(), CartsQuery.PROJECTION, selection, new String[]{cartId}, null);
        while (c.moveToNext()) {
            partyData = gson.fromJson(c.getString(9), CheckOutPojo.class);
        }
        c.close();
        return partyData;
    }

    /**
     * Sums Price times Qty over the order items and stores the sum as text in the cart row's total
     * column. Example: 2 at 12.5 plus 1 at 4 gives "29.0".
     */
    private void updateCartTotal(){
        double total = 0;
        for (OrderItem orderItem : data.Order.OrderItems) {
            total += orderItem.Price * orderItem.Qty;
        }
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", String.valueOf(total));
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});
    }

    /**
     * Fills the host order inside data.party: member id, party id, fixed order and price types,
     * and billing, shipping and ship method copied from the host customer. It needs
     * data.party.HostOrder.Customer to be non-null.
     */
    private void setData() {
        data.party.CorporateId =Utils.getCurrentMemberId(getActivity(),mobileLibraryManager);
        data.party.PartyId = data.partyId;
        data.party.HostOrder.OrderType = "PartyOrder";
        data.party.HostOrder.PriceType = "Customer";
        data.party.HostOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
        data.party.HostOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;
        data.party.HostOrder.ShipMethod = data.party.HostOrder.Customer.ShipMethod;

        if (data.Order != null)
            data.party.HostOrder.Items = data.Order.OrderItems;
        // Guest bag count is reset to zero on every call.
        data.party.GuestBags = 0;
    }

    private List<CartItem> getHostCartItems(String cartId){
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        // Selects every cart-item row whose cart_id matches; CartItem.getListWithCursor turns the
        // cursor into the list.
        Cursor c = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
        return CartItem.getListWithCursor(c);
    }

    /**
     * Builds the JSON that onViewCreated reads back into a CheckOutPojo: partyId, cartId, one
     * order item per cart row and a TOTALS object. Example: A with 2 at "3.50" and B with 1 at
     * "10" give subtotal 17.0 and total 0.0.
     */
    private String getJsonItems(List<CartItem> items){
        JsonObject json = new JsonObject();
        json.addProperty("partyId", partyId);
        json.addProperty("cartId", cartId);

        JsonObject orderJson = new JsonObject();
        double subTotal = 0;
        JsonArray orderItemsJsonArray = new JsonArray();
        for (CartItem cartItem : items) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", cartItem.sku);
            orderItemJson.addProperty("Qty", cartItem.quantity);
            // PV, AvailQty, QV and BkOdrQty are not known locally, so they are written as 0.
            orderItemJson.addProperty("PV", 0);
            orderItemJson.addProperty("AvailQty", 0);
            orderItemJson.addProperty("QV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            // basePrice is held as text and parsed here; a non-numeric value throws
            // NumberFormatException and stops onViewCreated.
            orderItemJson.addProperty("Price", Double.parseDouble(cartItem.basePrice));
            orderItemJson.addProperty("Description", cartItem.description);
            orderItemJson.addProperty("Path", cartItem.drawablePath);
            orderItemsJsonArray.add(orderItemJson);
            subTotal += cartItem.quantity * Double.parseDouble(cartItem.basePrice);
        }
        orderJson.add("OrderItems", orderItemsJsonArray);
        json.add("Order", orderJson);
        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty("total", 0.0);
        totalsJson.addProperty("subtotal", subTotal);
        json.add("TOTALS", totalsJson);
        return json.toString();
    }

    @Override
    public void onResume() {
        super.onResume();
        if (data != null) {
            if (editableOrder) {
                // An open order has no tax or shipping at this step, so its subtotal is used as
                // both subtotal and total in the checkout object and in the totals panel.
                data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
                data.totals.initialOrderTotals.TotalAmount = data.totals.subtotal;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.subtotal;
            } else {
                // A closed order shows the stored tax, subtotal, discount, donations and shipping
                // as they are.
                mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
                mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
                mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;

                if (data.submitOrder.RoundUp){
                    // With round-up, the total is raised to the next whole unit before donations
                    // are added, then rounded to two decimals. Example: total 41.20 and donations
                    // 0.80 give 42 + 0.80 = 42.80; without round-up the result is 41.20 + 0.80 =
                    // 42.00.
                    mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations,2);
                } else{
                    mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
                }

            }
            // Redraws the panel from mTotalsHelper.mTotals once all fields have been set.
            mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        if (data != null) {
            // Hands the edited checkout state back to the navigation manager, where the next step
            // or a recreated fragment reads it in onViewCreated.
            String jsonData = gson.toJson(data);
            partyClosingNavManager.setJsonData(jsonData);
        }
    }

    /**
     * Builds the outside-orders request. OrderIds collects the host order id and the order id of
     * every local order for this party, each only when non-null. ProcessId is "" on the first call
     * and the server's ProcessId on each poll.
     */
    private JSONObject getGetOutsideOrdersJson(String syncId) {
        String corporateID = Utils.getCurrentMemberId(getActivity(),mobileLibraryManager);

        JSONObject bookingJS = new JSONObject();
        JSONArray array = new JSONArray();

        CartUtils cartUtils = new CartUtils(getActivity());
        List<CheckOutPojo> orders = cartUtils.getOrders(partyId, mobileLibraryManager);

        for ( CheckOutPojo checkOutPojo : orders) {
            if (checkOutPojo.party.HostOrder.OrderId != null)
                array.put(checkOutPojo.party.HostOrder.OrderId);
            if (checkOutPojo.Order.OrderID != null)
                array.put(checkOutPojo.Order.OrderID);
        }
        try {
            bookingJS.put("CorporateId", corporateID);
            bookingJS.put("PartyId", partyId);
            bookingJS.put("OrderIds", array);
            bookingJS.put("ProcessId", syncId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookingJS;
    }

    private void nextFragment(){
        if (isValidData) {
            Fragment fragment = partyClosingNavManager.next(this);
            // The next step receives this fragment's own arguments bundle, so it gets the same
            // PartyId and PartyClosed values.
            fragment.setArguments(this.getArguments());
            if (getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity)getActivity()).addFragment(fragment);
            }
        }
    }

    @Override
    public void OnItemAdded(CartItem item, int position) {
        // The in-memory item is changed first, so the totals sum in updateCartItem already sees
        // the new quantity. Example: quantity 2 becomes 3 and "3" is stored.
        item.quantity++;
        updateCartItem(cartId, item.sku, item.basePrice, String.valueOf(item.quantity), items);
    }

    @Override
    public void OnItemRemoved(CartItem item, int position) {
        item.quantity--;
        // When the quantity reaches zero the row is deleted rather than stored with a zero
        // quantity.
        if (item.quantity == 0) {
            deleteCartItem(cartId, item.sku, items);
        } else {
            updateCartItem(cartId, item.sku, item.basePrice, String.valueOf(item.quantity), items);
        }
    }

    /**
     * Writes the quantity, with any minus signs stripped, and the unit price for the matching
     * cart_id and sku. It then sums base price times quantity over all items and sets Qty on every
     * order item with that sku. Example: A with 3 at "2.00" and B with 1 at "5.00" give 11.0.
     */
    public void updateCartItem(String cartId, String sku, String price, String qty, List<CartItem> items){
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        values.put("quantity", qty.replace("-", ""));
        values.put("unit_price", price);

        getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[]{cartId, sku});

        double totalProducts = 0;
        if (items != null)
            for (CartItem cartItem : items) {
                totalProducts += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
            }

        for (Iterator<OrderItem> iterator = data.Order.OrderItems.iterator(); iterator.hasNext();) {
            OrderItem item = iterator.next();
            if (item.Sku.equals(sku)) {
                item.Qty = Integer.valueOf(qty);
            }
        }

        updateTotals(totalProducts);
    }

    /**
     * Deletes the provider row and removes every entry with that sku from both the displayed items
     * and the order items, then totals the remaining items. Example: deleting B from A with 3 at
     * "2.00" and B with 1 at "5.00" leaves 6.0.
     */
    public void deleteCartItem(String cartId, String sku, List<CartItem> items){
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereDelete = "cart_id=? AND sku=?";
        getActivity().getContentResolver().delete(content.getCartItemsUri(), whereDelete, new String[]{cartId, sku});

        for (Iterator<CartItem> iterator = items.iterator(); iterator.hasNext();) {
            CartItem item = iterator.next();
            if (item.sku.equals(sku)) {
                iterator.remove();
            }
        }
        for (Iterator<OrderItem> iterator = data.Order.OrderItems.iterator(); iterator.hasNext();) {
            OrderItem item = iterator.next();
            if (item.Sku.equals(sku)){
                iterator.remove();
            }
        }

        double totalProducts = 0;

        if (items != null)
            for (CartItem cartItem : items) {
                if (!cartItem.sku.equals(sku)) {
                    totalProducts += Double.parseDouble(cartItem.basePrice) * cartItem.quantity;
                }
            }
        updateTotals(totalProducts);
    }

    /**
     * Stores the product total as text in the cart row, then sets subtotal, initial subtotal and
     * initial total to that one value in the checkout object and the panel before redrawing.
     */
    private void updateTotals(double totalProducts ) {
        StencilContentUri contentCart = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", String.valueOf(totalProducts));
        getActivity().getContentResolver().update(contentCart.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});

        data.totals.subtotal = totalProducts;
        data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
        data.totals.initialOrderTotals.TotalAmount = data.totals.subtotal;
        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.subtotal;
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    @Override
    public void OnDonationsClick(){
        // Passes the stored donation list, donation amount, current total, round-up flag and
        // editable flag to the donations dialog.
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {

        // Sampler status replies are handled by proccessResponse; outside-order replies are
        // handled below.
        if ("PPSamplerOrderStatus".equals(messageType)) {
            proccessResponse(gson.fromJson(msg, SamplerOrder.class));
        } else if (messageType.equals("PPGetOutsideOrders")) {
            final OutSideOrdersResponse outSideOrdersResponse = gson.fromJson(msg, OutSideOrdersResponse.class);
            // An error with a non-empty message shows an alert and ends the polling.
            if (outSideOrdersResponse.Error != null && !outSideOrdersResponse.Error.Message.isEmpty()) {
                String error = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(outSideOrdersResponse.Error, error, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            } else {
                // "Finished" lets CartUtils merge the outside orders into local data. Any other
                // status re-sends the request after 200 ms with the returned ProcessId, and this
                // repeats until the reply is Finished or an error. The no-argument Handler binds
                // to the calling thread's Looper, so this must run on a thread that has one.
                if (outSideOrdersResponse.ProcessStatus.equals("Finished")) {
                    CartUtils cartUtils = new CartUtils(getActivity());
                    cartUtils.processOutsideOrders(outSideOrdersResponse, partyId, mobileLibraryManager);
                } else {
                    // Poll again until the outside orders process has finished
                    Handler h = new Handler();
                    h.postDelayed(new Runnable() {
                        public void run() {
                            MessengerTask.execute(getActivity(), PartyClosingHostCartFragment.this, getGetOutsideOrdersJson(outSideOrdersResponse.ProcessId), "PPGetOutsideOrders");
                        }
                    }, 200);

                }
            }
        }

    }

    @Override
    public void onError(String messageType, Exception ex) {

    }

    /**
     * Checks run in order: a null reply invalidates with no dialog; an error with a non-empty code
     * invalidates and shows dialog 1. Status "Created" or "Empty" invalidates and shows dialog 4.
     * Any other status keeps the data valid and starts the outside-orders fetch with an empty
     * process id. The error check comes before the status checks, so SamplerStatus is not read on
     * an error reply.
     */
    private void proccessResponse(SamplerOrder samplerOrder) {
        if (samplerOrder == null) {
            isValidData = false;
        } else if (samplerOrder.Error != null && !samplerOrder.Error.ErrorCode.equals("")) {
            isValidData = false;
            String error = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, samplerOrder.Error, error, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Created")) {
            isValidData = false;
            MyAlertDialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null, getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message),
                    getString(R.string.party_planning_already_created_sampler_order_button), getString(R.string.party_planning_created_sampler_order_button), null);
            // Switches this dialog's layout orientation to vertical.
            dialog.toggleOrientation(LinearLayout.VERTICAL);
            showDialogOnTop(dialog);
        } else if (samplerOrder.SamplerStatus.equals("Empty")) {
            isValidData = false;
            String title = getString(R.string.party_planning_created_order_sample_dialog_title);
            String message = getString(R.string.party_planning_created_order_sample_dialog_message);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, DIALOG_CREATE_SAMPLE_ORDER, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    title, message, getString(R.string.proceed), getString(R.string.maybe_later), null);
            showDialogOnTop(dialog);
        } else {
            MessengerTask.execute(getActivity(), this, getGetOutsideOrdersJson(""), "PPGetOutsideOrders");
        }

    }

    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case 1:
                getActivity().onBackPressed();
                break;
            case DIALOG_CREATE_SAMPLE_ORDER:
                createSamplerOrder();
                break;
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    @Override
    public void onHelpClick(int id) {

    }

    private void createSamplerOrder() {
        // The sampler order screen gets the party id under the lowercase key "partyId", unlike the
        // "PartyId" fragment argument.
        Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
        Bundle bundle = new Bundle();
        bundle.putLong("partyId", partyId);
        intent.putExtras(bundle);
        startActivity(intent);
    }

}
