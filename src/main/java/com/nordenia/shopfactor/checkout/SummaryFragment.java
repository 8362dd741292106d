/*
 * Shows the checkout summary and asks the server for order totals before the user can move on.
 * onViewCreated reads the checkout JSON from the NavegationManager passed in the arguments, and
 * prepareJsons parses it, fills the item list and shows locally calculated totals. It then sends a
 * "PPGetTotals" request through MessengerTask, whose result comes back through onResponse or
 * onError. On success, setResponse copies the server totals and order id into the checkout data,
 * builds its submitOrder part and stores the JSON back in the navigation manager. Only after that
 * does the Next button move forward.
 */
package com.nordenia.shopfactor.checkout;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.List;

public class SummaryFragment extends BaseFragment implements TaskListener {

    /**
     * A header string at index 0, followed by the order items, so the list holds mixed types.
     */
    private List<Object> localOrderItems;
    /**
     * Parsed from the navigation JSON in prepareJsons, changed by setResponse and saved back as
     * JSON.
     */
    private CheckOutPojo mDataCheckOut;
    private CartItemSummaryAdapter mOrderProductsAdapter;
    private ListView initialOrderProductsList;
    private TextView ammountTextView;
    private NavegationManager navigationManager;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Set to true only at the end of a successful setResponse. While it is false the Next button
     * does nothing, so an error response or a failed request keeps the user on this screen.
     */
    private boolean mTotalsSaved = false;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shopfactor__fragment_checkout_summary, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mTotalsHelper.onViewCreated(view, savedInstanceState);

        ammountTextView = (TextView) view.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);

        Bundle arguments = getArguments();
        // Throws if the fragment was created without arguments, because the NavegationManager is
        // read from them under this key.
        navigationManager = arguments.getParcelable("NavegationManager_ARG_KEY");

        ActionBarCustomizationUtil.makeActionBar(
                navigationManager.getFragmentTitle(this),
                getString(R.string.stencil__next),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The next fragment is only shown when the host is a BaseFragmentActivity;
                        // in any other host the button does nothing. It also does nothing until the
                        // server totals have been saved.
                        if (!mTotalsSaved) {
                            return;
                        }
                        // The bundle is empty, so the only checkout data this fragment hands on is
                        // the JSON saved through setJsonData in setResponse.
                        Fragment fragment = navigationManager.next(SummaryFragment.this, new Bundle());
                        if (getActivity() instanceof BaseFragmentActivity) {
                            ((BaseFragmentActivity) getActivity()).addFragment2(fragment);
                        }
                    }
                },
                getString(R.string.stencil__back),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity()
        );

        // Must be looked up before prepareJsons runs, because prepareJsons sets the adapter on
        // this list.
        initialOrderProductsList = (ListView) view.findViewById(R.id.shopfactor__checkout_cart_list);
        String json = navigationManager.getJsonData(getActivity());
        String jsonTotalInitialOrder = this.prepareJsons(json);
        // The reply is delivered to this fragment as a TaskListener, through onResponse on success
        // or onError on failure.
        MessengerTask.execute(getActivity(), this, jsonTotalInitialOrder, "PPGetTotals");
    }

    /**
     * Parses the checkout JSON, shows its items and locally calculated totals, and returns the
     * JSON body of the totals request.
     */
    private String prepareJsons(String json) {

        mDataCheckOut = gson.fromJson(json, CheckOutPojo.class);

        // The helper and the checkout data now share one totals object, so the server values
        // written in setResponse go into the same object the helper displays.
        mTotalsHelper.mTotals = mDataCheckOut.totals;

        localOrderItems = new ArrayList<Object>();

        localOrderItems.add(getString(R.string.cash_carry__cart_detail));

        localOrderItems.addAll(mDataCheckOut.Order.OrderItems);

        mTotalsHelper.mTotals.calculate();
        // A hostOrder value of 1 is passed to the adapter as true; any other value is passed as
        // false.
        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, mDataCheckOut.hostOrder == 1);

        initialOrderProductsList.setAdapter(mOrderProductsAdapter);

        // Shows the local totals until the server reply replaces them.
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

        return JsonExtraData.getJsonTotals(mDataCheckOut);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        this.showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        this.dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String response) {
        // A reply with no Error is a success; any Error text is shown in an alert with request
        // code 1.
        TotalsResponse respose = gson.fromJson(response, TotalsResponse.class);
        if (respose.Error == null) {
            this.setResponse(respose);
        } else {
            String alertTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment errorDialog = MyAlertDialogFragment.newInstance(
                    getTargetFragment(),
                    1,
                    respose.Error,
                    alertTitle,
                    getString(android.R.string.ok));
            this.showDialogOnTop(errorDialog);
        }
    }

    @Override
    public void onError(String msgType, Exception ex) {
        // Falls back to the exception's toString when it has no message, so the alert never shows
        // an empty text. mTotalsSaved stays false.
        ex.printStackTrace();
        DialogFragment errorDialog = MyAlertDialogFragment.newInstance(
                getTargetFragment(),
                1,
                ex.getMessage() != null ? ex.getMessage() : ex.toString(),
                getString(R.string.stencil__dialog_alert_title),
                getString(android.R.string.ok));
        this.showDialogOnTop(errorDialog);
    }

    /**
     * Sums, over each cart item row with the given cart_id, the product of columns 3 and 2 of
     * CartItemsQuery.PROJECTION, each parsed as a double. For example, rows ("x","x","2","3.5")
     * and ("x","x","1","4") give 7.0 + 4.0 = 11.0. A non-numeric value throws
     * NumberFormatException.
     */
    private double getSubTotalOriginal(String cartId) {
        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        String selection = "cart_id=?";
        Cursor cartItemsCursor = getActivity().getContentResolver().query(
                stencilContentUri.getCartItemsUri(),
                CartItemsQuery.PROJECTION,
                selection,
                new String[]{cartId},
                null);

        double subTotal = 0;
        while (cartItemsCursor.moveToNext()) {
            subTotal = subTotal + Double.parseDouble(cartItemsCursor.getString(3)) * Double.parseDouble(cartItemsCursor.getString(2));
        }

        if (cartItemsCursor != null) {
            cartItemsCursor.close();
        }

        return subTotal;
    }

    /**
     * Applies the server totals and fills the submit-order data, then saves it all before enabling
     * Next.
     */
    private void setResponse(TotalsResponse respose) {
        if (respose != null) {
            // The server's order id replaces the local one and is later copied into
            // submitOrder.OrderId.
            mDataCheckOut.Order.OrderID = respose.OrderId;
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = respose.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = respose.TaxAmount;
            mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = respose.ShipCost;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = respose.TotalAmount;
            mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
            mDataCheckOut.totals = mTotalsHelper.mTotals;
            // Objects already present in the parsed JSON are kept, so their other fields survive,
            // and only missing ones are created. This lets the lines below set fields without null
            // checks.
            if (mDataCheckOut.submitOrder == null) {
                mDataCheckOut.submitOrder = new SubmitOrder();
            }
            if (mDataCheckOut.submitOrder.Payment == null) {
                mDataCheckOut.submitOrder.Payment = new Payment();
            }
            if (mDataCheckOut.submitOrder.Payment.Cash == null) {
                mDataCheckOut.submitOrder.Payment.Cash = new Cash();
            }
            mDataCheckOut.submitOrder.OrderId = mDataCheckOut.Order.OrderID;
            mDataCheckOut.submitOrder.CorporateId = mDataCheckOut.Customer.EnrollerID;
            mDataCheckOut.submitOrder.OrderType = "SingleOrder";
            mDataCheckOut.submitOrder.PartyId = mDataCheckOut.partyId;
            mDataCheckOut.submitOrder.HostId = mDataCheckOut.Customer.MemberId;
            mDataCheckOut.submitOrder.ShipMethod = mDataCheckOut.ShipMethod;
            mDataCheckOut.submitOrder.PriceType = mDataCheckOut.Customer.MemberType;
            mDataCheckOut.submitOrder.OrgUnit = mDataCheckOut.Customer.OrgUnit;
            mDataCheckOut.submitOrder.Customer = mDataCheckOut.Customer;
            mDataCheckOut.submitOrder.BillAddress = mDataCheckOut.Customer.BillAddress;
            mDataCheckOut.submitOrder.ShipAddress = mDataCheckOut.Customer.ShipAddress;
            mDataCheckOut.submitOrder.Items = mDataCheckOut.Order.OrderItems;
            // Uses the server TotalAmount set above, not the locally calculated one.
            mDataCheckOut.submitOrder.OrderAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;

            // Saved before mTotalsSaved is set, so Next can only proceed once the updated JSON is
            // stored.
            this.navigationManager.setJsonData(getActivity(), gson.toJson(mDataCheckOut));
            mTotalsSaved = true;
            // Shows the server total with two decimals after a "$ " prefix.
            ammountTextView.setText("$ " + NumberUtils.formatNumber(mDataCheckOut.totals.initialOrderTotals.TotalAmount, 2));
            ammountTextView.setVisibility(View.VISIBLE);
        }
    }



}
