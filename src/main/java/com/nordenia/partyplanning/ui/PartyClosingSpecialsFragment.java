/*
 * Shows party-closing specials as a list of promotion headers, each followed by its special
 * products, and lets the host pick quantities while keeping order totals current. On view creation
 * it parses checkout state from the JSON held by PartyClosingNavigationManager. For an editable
 * order it sends a "PPGetSpecials" request on one background thread and rebuilds promotions, cart
 * rows and totals from the reply; otherwise it only lists the stored promotions. Add and remove
 * callbacks from SpecialItemsAdapter change the shared CheckOutPojo and the TotalsHelper header
 * together, and the state is serialized back after a reply and on every pause.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyTotals;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.responses.SpecialsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.SpecialItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * This class is for displaying the specials
 */
public class PartyClosingSpecialsFragment extends BaseFragment implements TaskListener,
        SpecialItemsAdapter.OnSpecialSelectedListener, TotalsView.OnDonationsClickListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    // This creates a background thread using pure java API
    final Executor executor = Executors.newSingleThreadExecutor();

    // Summary header
    private TotalsHelper mTotalsHelper = new TotalsHelper();

    private ListView mSpecialsListview;
    /**
     * Flat row list for the adapter, mixing promotion description strings (header rows) with the
     * Special objects that follow each one.
     */
    private List<Object> specialItems;
    private SpecialItemsAdapter mSpecialItemsAdapter;
    /**
     * Checkout state parsed from the navigation manager's JSON; changes made here reach later
     * steps only once it is serialized back.
     */
    private CheckOutPojo data;
    private PartyClosingNavigationManager partyClosingNavManager;
    /**
     * Read from the checkout state. When true, specials come from the server and can be picked;
     * when false, the stored promotions are only shown.
     */
    private boolean editableOrder;
    /**
     * Set to false when the specials reply is null or carries an error code; while false, Next
     * does nothing.
     */
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_specials,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotalsHelper.onViewCreated(view, this);

        this.mSpecialsListview = (ListView) view.findViewById(R.id.partyplanning_hostcart_list_items);

        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        String lClassName = partyClosingNavManager.getFragmentTitle(this);

        getActivity().setTitle(lClassName);
        // Next runs nextFragment; Back only pops the back stack, and the state is still saved by
        // onPause.
        ActionBarCustomizationUtil.makeActionBar(lClassName, getString(R.string.stencil__next),
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        nextFragment();
                    }
                }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());

        String jsonData = partyClosingNavManager.getJsonData();
        this.data = gson.fromJson(jsonData, CheckOutPojo.class);
        this.editableOrder = data.editableOrder;

        // Editable orders send the request on the background executor with this fragment as its
        // TaskListener, so the reply is handled in onResponse or onError. Other orders render
        // data.Promotions directly.
        if (editableOrder) {
            mTotalsHelper.disableDonationsButton();
            executor.execute(new MessengerTask(getActivity(), PartyClosingSpecialsFragment.this,
                    prepareJsons(), "PPGetSpecials").future());
        } else {
            proccessJSON();
        }
    }

    /**
     * Creates an empty row list and an editable adapter before the request goes out, so
     * updateProducts can later append to specialItems and call reloadItems on this adapter. Then
     * it copies host-order fields from the checkout state into a PartyTotals, which is returned as
     * the request JSON.
     */
    private String prepareJsons() {
        specialItems = new ArrayList<Object>();
        mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems,
                editableOrder);
        mSpecialItemsAdapter.setOnSpecialSelectedListener(this);
        this.mSpecialsListview.setAdapter(mSpecialItemsAdapter);


        PartyTotals party = new PartyTotals();
        party.CorporateId = data.party.CorporateId;
        party.OrderType = data.party.HostOrder.OrderType;
        party.PartyId = data.partyId;
        party.HostId = data.party.HostOrder.Customer.MemberId;
        party.ShipMethod = data.party.HostOrder.ShipMethod;
        party.PriceType = data.party.HostOrder.PriceType;
        party.Customer = data.party.HostOrder.Customer;
        party.BillAddress = data.party.HostOrder.BillAddress;
        party.ShipAddress = data.party.HostOrder.ShipAddress;
        // Items are sent only when the checkout state has an order; otherwise the request carries
        // none.
        if (data.Order != null) {
            party.Items = data.Order.OrderItems;
        }

        return gson.toJson(party);
    }

    /**
     * Read-only path that flattens the stored promotions into header and product rows. Unlike
     * prepareJsons, it registers no selection listener on this adapter.
     */
    private void proccessJSON() {
        specialItems = new ArrayList<Object>();
        for (Promotion promotion : data.Promotions) {
            try {
                specialItems.add(promotion.Description);

                for (Special product : promotion.Products) {
                    specialItems.add(product);
                }
            } catch (ClassCastException e) {
                continue;
            }
        }
        mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems,
                editableOrder);

        this.mSpecialsListview.setAdapter(mSpecialItemsAdapter);

    }

    /**
     * Clears rewards, promotions and the host order's chosen specials before reading the reply, so
     * nothing from an earlier request carries over. Totals restart from the plain subtotal.
     */
    private void proccessResponse(SpecialsResponse response) {
        if (data.Order != null) {
            data.Order.Rewards.clear();
        }
        data.Promotions.clear();
        data.party.HostOrder.Specials.clear();

        // Example: with a subtotal of 40.00, both subtotal and total become 40.00 and tax and
        // shipping become 0, in the stored state and in the header alike.
        data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
        data.totals.initialOrderTotals.TaxAmount = 0;
        data.totals.initialOrderTotals.ShippingCost = 0;
        data.totals.initialOrderTotals.TotalAmount = data.totals.subtotal;

        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.subtotal;

        // A null reply comes from onError and only marks the data invalid; onError shows its own
        // dialog.
        if (response == null) {
            isValidData = false;
        } else if (response.Error != null && !response.Error.ErrorCode.isEmpty()) {
            // An error counts only when its code is non-empty. Code "102" opens the dialog with
            // call id 5, whose OK goes back through onPositiveClick; any other code uses id 1,
            // whose OK does nothing.
            isValidData = false;
            boolean isItemInvalid = response.Error.ErrorCode.equals("102");

            String errorTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    isItemInvalid ? 5 : 1, response.Error, errorTitle, getString(android.R.string.ok));
            this.showDialogOnTop(dialog);
        } else {
            // On success the server's order id is kept for the host order and the header is
            // refreshed. The list and cart are then filled from the reply.
            data.party.HostOrder.OrderId = response.OrderId;

            this.mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

            updateProducts(response.Items, response.Promotions);
        }
    }

    /**
     * Only call id 5, used for the "102" error dialog, reacts to OK, by popping back to the
     * previous screen.
     */
    @Override
    public void onPositiveClick(int callId) {
        switch (callId) {
            case 5: {
                getFragmentManager().popBackStack();
            }
            break;
            default:
                break;
        }
    }

    @Override
    public void onNegativeClick(int callId) {
    }

    @Override
    public void onHelpClick(int callId) {
    }

    /**
     * Appends each promotion's header and products to the rows and stores the promotion in
     * data.Promotions. It then copies the server's values onto matching local order items, updates
     * cart rows and the cart total, and saves the state.
     */
    public void updateProducts(List<OrderItem> ioItems, List<Promotion> promotions) {
        for (Promotion promotion : promotions) {
            try {
                specialItems.add(promotion.Description);

                for (Special product : promotion.Products) {
                    specialItems.add(product);
                }
                // Products are cleared from the stored promotion after the rows are built, while
                // the rows keep the Special objects. OnSpecialAdded adds a product back when it is
                // first picked, so the stored promotion ends up holding only picked specials for
                // reviewSpecials.
                promotion.Products.clear();
                data.Promotions.add(promotion);
            } catch (ClassCastException e) {
                continue;
            }
        }
        mSpecialItemsAdapter.reloadItems(specialItems);

        if (data.Order != null) {
            double total = 0d;
            for (OrderItem localProduct : data.Order.OrderItems) {
                for (OrderItem remoteProduct : ioItems) {
                    // Items are matched by SKU. If several remote items share one SKU, each
                    // overwrites the local fields and each adds to the total.
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.Qty = remoteProduct.Qty;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.QV = remoteProduct.QV;
                        localProduct.AvailQty = remoteProduct.AvailQty;
                        localProduct.BkOdrQty = remoteProduct.BkOdrQty;

                        // update cart item
                        this.updateCartItem(data.cartId, remoteProduct);

                        // Example: a remote Price of 12.50 with Qty 2 adds 25.00. Local items with
                        // no matching SKU add nothing.
                        total += remoteProduct.Price * remoteProduct.Qty;
                    }
                }
            }

            // The cart total is written even when no SKU matched, in which case it is 0.
            this.updateCartTotal(data.cartId, total);
            // Saved at once so the following steps read the refreshed items and promotions.
            partyClosingNavManager.setJsonData(gson.toJson(data));
        }
    }

    /**
     * Writes the back-order quantity and unit price onto the cart item row selected by cart id and
     * SKU, through the content resolver.
     */
    private void updateCartItem(String cartId, OrderItem remoteProduct) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesItems = new ContentValues();
        valuesItems.put("backOrder", remoteProduct.BkOdrQty);
        valuesItems.put("unit_price", remoteProduct.Price);
        getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems,
                "cart_id=? AND sku =?", new String[]{cartId, remoteProduct.Sku});
    }

    /**
     * The total is stored as text via String.valueOf; for example, 25.0 becomes "25.0".
     */
    private void updateCartTotal(String cartId, double cartTotal) {
        // update cart total
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();
        valuesTotal.put("total", String.valueOf(cartTotal));
        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal,
                "cart_id=?", new String[]{cartId});
    }

    /**
     * Serializes the current state into the navigation manager on every pause, including
     * selections made since the last reply.
     */
    @Override
    public void onPause() {
        super.onPause();
        String jsonData = gson.toJson(this.data);
        partyClosingNavManager.setJsonData(jsonData);
    }

    @Override
    public void onDestroy() {
        // The executor is then shut down; the cast holds because newSingleThreadExecutor returns
        // an ExecutorService.
        super.onDestroy();
        ((ExecutorService) executor).shutdown();
    }

    /**
     * Copies stored totals into the header before redrawing. Editable orders show only subtotal
     * and total; read-only orders also show tax, discount, donations and shipping, and add
     * donations to the total.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (editableOrder) {
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                    data.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                    data.totals.initialOrderTotals.TotalAmount;
        } else {
            mTotalsHelper.mTotals.initialOrderTotals.TaxAmount =
                    data.totals.initialOrderTotals.TaxAmount;
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                    data.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.Discount =
                    data.totals.initialOrderTotals.Discount;
            mTotalsHelper.mTotals.initialOrderTotals.Donations =
                    data.totals.initialOrderTotals.Donations;
            mTotalsHelper.mTotals.initialOrderTotals.ShippingCost =
                    data.totals.initialOrderTotals.ShippingCost;
            // Example: a total of 23.40 with 1.00 in donations gives ceil(23.40) + 1.00 = 25.00,
            // rounded to two places. Without round-up, the total shown is 24.40.
            if (data.submitOrder.RoundUp) {
                double roundUp = Math.ceil(data.totals.initialOrderTotals.TotalAmount) +
                        data.totals.initialOrderTotals.Donations;
                roundUp = NumberUtils.round(roundUp, 2);
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = roundUp;
            } else {
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                        data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
            }
        }
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }

    /**
     * Does nothing while isValidData is false. For editable orders, picked specials are copied
     * into the host order first. The manager then supplies the next fragment, which gets this
     * fragment's arguments and is added only when the activity is a PartyClosingActivity.
     */
    private void nextFragment() {
        if (isValidData) {
            if (editableOrder) {
                reviewSpecials();
            }

            Fragment fragment = partyClosingNavManager.next(this);
            fragment.setArguments(getArguments());
            if (getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity) getActivity()).addFragment(fragment);
            }
        }
    }

    /**
     * Adds every special with a positive selection to the host order's Specials, setting its Qty
     * to the picked count. For example, QtySelected 2 on a special with Qty 5 is sent as Qty 2.
     */
    private void reviewSpecials() {
        for (Promotion promotion : data.Promotions) {
            for (Special special : promotion.Products) {
                if (special.QtySelected > 0) {
                    special.Qty = special.QtySelected;
                    data.party.HostOrder.Specials.add(special);
                }
            }
        }

    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        this.showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        this.dismissDialogOnTop(dialog);
    }

    /**
     * The reply is parsed as a SpecialsResponse whatever messageType it has.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        proccessResponse(gson.fromJson(msg, SpecialsResponse.class));
    }

    /**
     * Passing null keeps the totals reset and blocks Next. A generic error dialog with call id 0
     * is then shown, and its OK does nothing.
     */
    @Override
    public void onError(String messageType, Exception e) {
        proccessResponse(null);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                getString(R.string.stencil__dialog_Error),
                getString(R.string.stencil__error_generic),
                getString(android.R.string.ok), null, null);
        this.showDialogOnTop(dialog);
    }

    /**
     * Finds the promotion by id and sums QtySelected over its stored products. One more unit is
     * allowed only when that sum is below MaxItems and this product's selection is below its Qty.
     * Example: with MaxItems 3 and 3 already picked, the max-items message appears even if this
     * product has room.
     */
    @Override
    public void OnSpecialAdded(Special product, int position) {
        int numberProductSelected = 0;
        Promotion objProm = null;
        for (Promotion promotion : data.Promotions) {
            if (product.PromotionId.equals(promotion.PromotionId)) {
                objProm = promotion;
                break;
            }
        }

        for (Special sp : objProm.Products) {
            numberProductSelected += sp.QtySelected;
        }

        if (numberProductSelected < objProm.MaxItems) {
            if (product.QtySelected < product.Qty) {
                product.QtySelected++;
                Special objProd = null;
                // If several stored products share the SKU, the last one gets the new count. If
                // none does, this is the product's first pick and it is added to the promotion.
                for (Special special : objProm.Products) {
                    if (special.Sku.equals(product.Sku)) {
                        objProd = special;
                    }
                }
                if (objProd != null) {
                    objProd.QtySelected = product.QtySelected;
                } else {
                    objProm.Products.add(product);
                }

                // Each unit adds its PromoPrice to the subtotal, and the total is set equal to it;
                // for example, 40.00 plus 4.99 gives 44.99 for both.
                data.totals.initialOrderTotals.SubtotalAmount += product.PromoPrice;
                data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                        data.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                        data.totals.initialOrderTotals.TotalAmount;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                        0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error),
                        getString(R.string.party_planning__closing_specials_out_of_limit_message),
                        getString(android.R.string.ok), null, null);
                this.showDialogOnTop(dialog);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                    0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.stencil__dialog_Error),
                    getString(R.string.party_planning__closing_specials_max_items_message),
                    getString(android.R.string.ok), null, null);
            this.showDialogOnTop(dialog);
        }
    }

    /**
     * Works like OnSpecialAdded in reverse: only a positive selection drops by one, the stored
     * copy is synced, and PromoPrice comes off subtotal and total. The product stays in the
     * promotion's list, and reviewSpecials skips it once its count reaches 0.
     */
    @Override
    public void OnSpecialRemoved(Special product) {
        if (product.QtySelected > 0) {
            product.QtySelected--;
            Promotion objProm = null;
            for (Promotion promotion : data.Promotions) {
                if (product.PromotionId.equals(promotion.PromotionId)) {
                    objProm = promotion;
                    break;
                }
            }
            Special objProd = null;
            for (Special special : objProm.Products) {
                if (special.Sku.equals(product.Sku)) {
                    objProd = special;
                }
            }
            if (objProd != null) {
                objProd.QtySelected = product.QtySelected;
            }

            data.totals.initialOrderTotals.SubtotalAmount -= product.PromoPrice;
            data.totals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                    data.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                    data.totals.initialOrderTotals.TotalAmount;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
        }
    }

    /**
     * Opens the donations dialog, passing the current donation list, donation amount, total,
     * round-up flag and editable flag as arguments.
     */
    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", editableOrder);
        donationsFragment.setArguments(args);
        this.showDialogOnTop(donationsFragment);
    }
}
