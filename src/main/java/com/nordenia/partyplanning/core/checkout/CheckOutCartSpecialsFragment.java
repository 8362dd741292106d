/*
 * A checkout step that shows the promotional specials for the cart, lets the user pick special
 * items within each promotion's limits and keeps the displayed totals in line with those picks. On
 * view creation it decodes the checkout state from the "extraData" argument. For an editable order
 * it sends a "PPGetSpecials" request on a single background executor, and the reply or error goes
 * through processResponse, which rebuilds the promotion list, fills the adapter and writes server
 * prices into the cart provider. For a read-only order it only copies the totals. Add and remove
 * callbacks change selected quantities and totals, and every change is serialised back into
 * jsonData.
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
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
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Promotion;
import com.nordenia.partyplanning.core.entity.responses.SpecialsResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.adapter.SpecialItemsAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.concurrent.ExecutorService;

public class CheckOutCartSpecialsFragment extends BaseFragmentCheckOut implements TaskListener, SpecialItemsAdapter.OnSpecialSelectedListener, TotalsView.OnDonationsClickListener {
    /**
     * Owns the totals model mTotals and the totals view bound in onViewCreated;
     * updateTotals(PARTY) redraws that view from mTotals.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * One thread, so specials requests run one at a time in the order they are submitted; it is
     * shut down in onDestroy.
     */
    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Mixed row source for the adapter: each promotion's description string followed by that
     * promotion's Special entries, appended in updateProducts.
     */
    private List<Object> specialItems;
    private SpecialItemsAdapter mSpecialItemsAdapter;
    private ListView mOrderProductsList;
    /**
     * Checkout state shared by every handler here; it is changed in place and re-serialised into
     * jsonData after each change.
     */
    private CheckOutPojo mDataCheckOut;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) mExecutor).shutdown();
        super.onDestroy();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__layout_check_out_specials, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotalsHelper.onViewCreated(view, this);
        // Draws the totals once before any checkout data is applied, so the view is not empty
        // while the request is pending.
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);

        mOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);

        String jsonDataExtra = getArguments().getString("extraData");

        if (jsonDataExtra != null) {
            mDataCheckOut = gson.fromJson(jsonDataExtra, CheckOutPojo.class);
            // Only an editable order fetches specials; donations stay disabled on that path.
            if (mDataCheckOut.editableOrder) {
                mTotalsHelper.disableDonationsButton();
                // prepareRequest() is evaluated here on the calling thread, before the task is
                // queued, so the adapter and specialItems exist before any reply can reach
                // updateProducts.
                mExecutor.execute(new MessengerTask(getActivity(), this, prepareRequest(), "PPGetSpecials").future());
                if (mDataCheckOut != null) {
                    fillTotals(mDataCheckOut);
                }
            } else {
                // A read-only order makes no request, so it is marked valid straight away and its
                // six stored totals are shown as they are.
                isValidInfo = true;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = mDataCheckOut.totals.initialOrderTotals.TaxAmount;
                mTotalsHelper.mTotals.initialOrderTotals.Discount = mDataCheckOut.totals.initialOrderTotals.Discount;
                mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = mDataCheckOut.totals.initialOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.initialOrderTotals.Donations = mDataCheckOut.totals.initialOrderTotals.Donations;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            }
        }
    }

    private void fillTotals(CheckOutPojo dataCart) {
        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = dataCart.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = dataCart.totals.initialOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.initialOrderTotals.Discount = dataCart.totals.initialOrderTotals.Discount;
        mTotalsHelper.mTotals.initialOrderTotals.Donations = dataCart.totals.initialOrderTotals.Donations;
        mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = dataCart.totals.initialOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = dataCart.totals.initialOrderTotals.TotalAmount;
        mTotalsHelper.mTotals = dataCart.totals;
        mTotalsHelper.mTotals.calculate();
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
    }

    /**
     * Resets specialItems, builds a fresh adapter with this fragment as the selection listener and
     * attaches it to the list, then returns the request body built by JsonExtraData.getJsonTotals
     * from mDataCheckOut.
     */
    private String prepareRequest() {
        specialItems = new ArrayList<Object>();
        mSpecialItemsAdapter = new SpecialItemsAdapter(getActivity(), specialItems, true);
        mSpecialItemsAdapter.setOnSpecialSelectedListener(this);
        mOrderProductsList.setAdapter(mSpecialItemsAdapter);
        return JsonExtraData.getJsonTotals(mDataCheckOut);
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
        // The reply body is parsed as a SpecialsResponse and handled on the same path as an error,
        // which is null.
        processResponse(gson.fromJson(msg, SpecialsResponse.class));
    }

    @Override
    public void onError(String messageType, Exception e) {
        // Passing null clears the order's rewards, promotions and specials and marks the step
        // invalid before the generic error dialog is shown.
        processResponse(null);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }


    /**
     * Adds one unit of a special. It finds the promotion by PromotionId, sums QtySelected over the
     * products already picked for that promotion, and allows the add only if that sum is below
     * MaxItems and the product's own QtySelected is below its Qty.
     */
    public void OnSpecialAdded(Special product, int position) {

        Promotion productPromotion = null;
        for (Promotion promotion : mDataCheckOut.Order.Promotions) {
            if (product.PromotionId.equals(promotion.PromotionId)) {
                productPromotion = promotion;
                break;
            }
        }

        // Example: MaxItems 3 with picks of 2 and 1 gives a sum of 3, so the add is refused with
        // the max-items dialog.
        int productsSelectedPerPromotion = 0;
        for (Special productSelected : productPromotion.Products) {
            productsSelectedPerPromotion += productSelected.QtySelected;
        }

        // The promotion-wide limit is checked before the per-product limit, so a full promotion
        // always shows the max-items message, even when the product itself is also exhausted.
        if (productsSelectedPerPromotion < productPromotion.MaxItems) {
            if (product.QtySelected < product.Qty) {
                product.QtySelected += 1;

                Special productSelectedInList = null;
                // There is no break, so if the same Sku appears more than once, the last match is
                // the one updated.
                for (Special productSelected : productPromotion.Products) {

                    if (productSelected.Sku.equals(product.Sku)) {
                        productSelectedInList = productSelected;
                    }
                }

                // Because updateProducts empties each promotion's Products list, the first add of
                // a Sku inserts the Special object itself, and later adds only sync its count.
                if (productSelectedInList != null) {
                    productSelectedInList.QtySelected = product.QtySelected;
                } else {
                    productPromotion.Products.add(product);
                }

                // Subtotal and total each grow by one PromoPrice. Example: subtotal 40.00 + 5.50
                // gives 45.50.
                mDataCheckOut.totals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount + product.PromoPrice;
                mDataCheckOut.totals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount + product.PromoPrice;
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
                mTotalsHelper.updateTotals(TotalsHelper.PARTY);

            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.party_planning__closing_specials_out_of_limit_message), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(getTargetFragment(), 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.party_planning__closing_specials_max_items_message), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }

        // Serialised on every call, including refused adds, so jsonData always reflects the
        // current mDataCheckOut.
        jsonData = gson.toJson(mDataCheckOut);
    }

    /**
     * Removes one unit only when at least one is selected. The product stays in its promotion's
     * Products list even at zero, and reviewSpecials skips it then.
     */
    public void OnSpecialRemoved(Special product) {
        if (product.QtySelected > 0) {
            product.QtySelected -= 1;

            Promotion productPromotion = null;
            for (Promotion promotion : mDataCheckOut.Order.Promotions) {
                if (product.PromotionId.equals(promotion.PromotionId)) {
                    productPromotion = promotion;
                    break;
                }
            }


            Special productSelectedInList = null;
            for (Special productSelected : productPromotion.Products) {

                if (productSelected.Sku.equals(product.Sku)) {
                    productSelectedInList = productSelected;
                }
            }


            if (productSelectedInList != null) {
                // If the Sku is not tracked in the promotion, the count on the product still drops
                // and the totals are still reduced.
                productSelectedInList.QtySelected = product.QtySelected;
            }

            // Mirror of the add path: one PromoPrice off the subtotal and off the total.
            // Example: subtotal 45.50 - 5.50 gives 40.00.
            mDataCheckOut.totals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount - product.PromoPrice;
            mDataCheckOut.totals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount - product.PromoPrice;
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    private void processResponse(SpecialsResponse response) {

        // Clearing all three lists first means every outcome, including errors, starts from empty
        // promotions, rewards and specials.
        mDataCheckOut.Order.Rewards.clear();
        mDataCheckOut.Order.Promotions.clear();
        mDataCheckOut.Order.Specials.clear();

        if (response == null) {
            isValidInfo = false;
        } else if (response.Error != null && !response.Error.ErrorCode.isEmpty()) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(response.Error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);

            isValidInfo = false;
        } else {

            // The server-assigned customer and order ids are stored before the products are
            // merged, so they end up in the jsonData written at the end of updateProducts.
            mDataCheckOut.Customer.MemberId = response.CustomerId;
            mDataCheckOut.Order.OrderID = response.OrderId;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY);
            updateProducts(response.Items, response.Promotions);
        }
    }


    /**
     * Update quantity and price of items in cart when have a difference with IO servers.
     *
     * @param ioItems - IO items
     */
    public void updateProducts(List<OrderItem> ioItems, List<Promotion> promotions) {

        // Each promotion adds its description row and then its products to specialItems, and its
        // Products list is emptied before it is stored in Order.Promotions, so that list later
        // holds only what the user picks.
        Iterator<Promotion> promotionIterator = promotions.iterator();
        while (promotionIterator.hasNext()) {
            try {
                Promotion item = promotionIterator.next();

                specialItems.add(item.Description);
                for (Special product : item.Products) {
                    specialItems.add(product);
                }

                item.Products.clear();

                mDataCheckOut.Order.Promotions.add(item);

            } catch (ClassCastException sadPanda) {
                // list holds products instead of promotion
            }
        }

        // The adapter shows all the promotion rows collected above in one reload.
        mSpecialItemsAdapter.reloadItems(specialItems);

        //Update Cart
        if (mDataCheckOut.Order != null) {

            // Sum of price times quantity over the local items that have a server item with the
            // same Sku. Example: 2 at 12.50 and 1 at 5.00 give 30.00. Local items with no match
            // add nothing.
            double total = 0;

            for (OrderItem localProduct : mDataCheckOut.Order.OrderItems) {
                for (OrderItem remoteProduct : ioItems) {
                    if (localProduct.Sku.equals(remoteProduct.Sku)) {
                        localProduct.Price = remoteProduct.Price;
                        localProduct.Qty = remoteProduct.Qty;
                        localProduct.PV = remoteProduct.PV;
                        localProduct.QV = remoteProduct.QV;
                        localProduct.AvailQty = remoteProduct.AvailQty;
                        localProduct.BkOdrQty = remoteProduct.BkOdrQty;

                        // Each matched item also has its back-order quantity and unit price
                        // written to its cart row in the provider.
                        updateCartItem(mDataCheckOut.cartId, remoteProduct);
                        total += remoteProduct.Price * remoteProduct.Qty;
                    }
                }
            }

            // Written even when nothing matched, in which case the stored total becomes 0.
            updateCartTotal(mDataCheckOut.cartId, total);

            // Success leaves the step valid with the merged order in jsonData.
            isValidInfo = true;
            jsonData = gson.toJson(mDataCheckOut);
        }
    }

    /**
     * Updates only the backOrder and unit_price columns of the cart item row that matches both the
     * cart id and the Sku.
     */
    private void updateCartItem(String cartId, OrderItem remoteProduct) {
        // Update final prices in DB
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesItems = new ContentValues();

        valuesItems.put("backOrder", remoteProduct.BkOdrQty);
        valuesItems.put("unit_price", remoteProduct.Price);
        getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems,
                "cart_id=? AND sku =?",
                new String[]{cartId, remoteProduct.Sku});
    }

    private void updateCartTotal(String cartId, double cartTotal) {
        // Update cart total in DB
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues valuesTotal = new ContentValues();

        // The total is stored as the string form of the double, so 30.0 becomes "30.0".
        valuesTotal.put("total", String.valueOf(cartTotal));

        getActivity().getContentResolver().update(content.getCartsUri(), valuesTotal,
                "cart_id=?", new String[]{cartId});
    }

    /**
     * For editable orders, copies every picked special (QtySelected above 0) into Order.Specials
     * and overwrites its Qty with the picked count. Example: Qty 4 with QtySelected 2 is sent as
     * Qty 2.
     */
    private void reviewSpecials() {

        if (mDataCheckOut.editableOrder) {
            for (Promotion promotion : mDataCheckOut.Order.Promotions) {
                for (Special special : promotion.Products) {
                    if (special.QtySelected > 0) {
                        special.Qty = special.QtySelected;
                        mDataCheckOut.Order.Specials.add(special);
                    }
                }
            }
        }
        jsonData = gson.toJson(mDataCheckOut);
    }

    @Override
    public void validateInfo() {
        super.validateInfo();
        // Runs after the base validation so that the final jsonData includes the picked specials.
        reviewSpecials();
    }

    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        // The dialog receives the current donation list and amount, the round-up flag and whether
        // the order can be edited.
        args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
        args.putDouble("extraDonationsValue", mDataCheckOut.totals.initialOrderTotals.Donations);
        // Base amount before donations: subtotal + tax + shipping − discount. Example: 40.00 +
        // 3.20 + 5.00 − 2.00 = 46.20.
        args.putDouble("extraDonationsTotal",
                mDataCheckOut.totals.initialOrderTotals.SubtotalAmount +
                        mDataCheckOut.totals.initialOrderTotals.TaxAmount +
                        mDataCheckOut.totals.initialOrderTotals.ShippingCost -
                        mDataCheckOut.totals.initialOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);

        donationsFragment.setArguments(args);

        showDialogOnTop(donationsFragment);
    }
}
