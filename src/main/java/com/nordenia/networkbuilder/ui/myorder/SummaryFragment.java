/*
 * Shows the summary step of an order: it reads the order from the navigation manager's JSON, lists
 * its items and totals, and sends the order to the server for recalculation. When Utils.hasPP is
 * true, a "PPGetTotals" request goes out and shipping methods can be chosen; otherwise a
 * "CalculateOrder" request goes out. Each reply comes back through onResponse and one of the two
 * processOrderResponse overloads, which replace the item list and totals in both the screen and
 * the shared OrderPojo. The prepare methods must have built localOrderItems and the adapter before
 * any reply arrives, because both overloads refill them. Moving forward writes the updated order
 * back as JSON and is blocked while isValidData is false.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.checkout.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.core.myorder.JsonExtraData;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

public class SummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener, TotalsView.OnDonationsClickListener, DonationsDialogFragment.OnDonationsAcceptedListener {
    /**
     * The order being edited, parsed in onViewCreated and serialized again by toJson; replies and
     * donation changes write their results into it.
     */
    private OrderPojo data;
    
    private MyOrderNavegationManager navigationManager;
    
    @Inject
    private MessagingModuleManager messagingModuleManager;
    
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    
    /**
     * Backing list handed to the adapter; replies clear and refill it in place rather than
     * replacing it.
     */
    private List<Object> localOrderItems;
    

    private SummaryProductsAdapter mOrderProductsAdapter;

    private ListView orderProductsList;
    
    protected MyOrderTotalsView mTotalsView;

    /**
     * After either prepare method runs, this is the same Totals object as data.totals, so changes
     * through one are seen through the other.
     */
    protected Totals mTotals = new Totals();
    
    private Animation slideIn;

    private PopupEditAdapter shippingMethod;
    /**
     * Shipping methods from the last PP reply that had any, as the array type the popup menu
     * accepts.
     */
    private ShippingMethod.ShippingMethods[] shippingMethods;
    
    private DonationsDialogFragment donationsFragment;
    
    /**
     * Lets the shipping method dialog open by itself only for the first reply that carries
     * shipping methods.
     */
    boolean isFirstTime = true;
    
    private DialogFragment progress;
    
    // If we don't have valid Data, we don't move forward
    private boolean isValidData = true;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.networkbuilder__fragment_myorder_summary, container, false);
        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        navigationManager = new MyOrderNavegationManager(getActivity());
        
        // The fields the rest of the class reads (submitOrder, totals, editableOrder) all come
        // from this parsed object.
        data =  gson.fromJson(navigationManager.getJsonData(), OrderPojo.class);

        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onAllButtonClick();
            }
        });
        
        mTotalsView = (MyOrderTotalsView) view.findViewById(R.id.networkbuilder__TotalsView);
        mTotalsView.setOnDonationsClickListener(this);
        mTotalsView.enableDonations(true);

        // Slide-in makes the totals panel visible as it starts; slide-out hides it with GONE only
        // once it ends, so the panel stays on screen while it slides away.
        slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
            }

        });
        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                mTotalsView.setVisibility(View.GONE);
            }

        });
        final Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });

        orderProductsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);

        
        
        mTotals.total = 0;

        shippingMethod = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_shipping_method);
        // Each branch both fills the list from the current data and starts the request, so the
        // list shows before the server answers; the tag passed here is the messageType that
        // onResponse later checks.
        if(Utils.hasPP(getActivity())){
            shippingMethod.setEnabled(true);
            shippingMethod.setVisibility(View.VISIBLE);
            
            MessengerTask.execute(getActivity(), this, preparePPJsons() , "PPGetTotals");
        }else{
            MessengerTask.execute(getActivity(), this, prepareJsons(), "CalculateOrder");
        }
       
    }

    @Override
    public void onResume() {
        super.onResume();

        String title = navigationManager.getFragmentTitle(this);
        if (title == null)
            title = getString(R.string.myorder_title_products);

        // With PP, Next also needs check(false) to return true; without PP it goes straight to
        // moveToNextFragment, which still requires isValidData.
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        if(Utils.hasPP(getActivity()) && check(false)){
                            moveToNextFragment();
                        }else if(!Utils.hasPP(getActivity())){
                            moveToNextFragment();
                        }
                    }
                }, 
                getString(R.string.stencil__back),
                0, 
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                }
        , getActivity());
    }

    @Override
    public String getSectionId() {
        return "MyOrderSummary";
    }
    
    /**
     * Shares data.totals as mTotals, rebuilds the item list and adapter from
     * data.submitOrder.Items, shows the totals and returns the JSON body for "PPGetTotals". Runs
     * again each time a shipping method is picked.
     */
    private String preparePPJsons() {
            mTotals = data.totals;
        localOrderItems = new ArrayList<Object>();
        localOrderItems.addAll(data.submitOrder.Items);
        
        mTotals.calculate();

        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        orderProductsList.setAdapter(mOrderProductsAdapter);
        mTotalsView.setTotals(mTotals);
        
        return JsonExtraData.getJsonTotals(data);
    }
    
    /**
     * Same setup as preparePPJsons, but returns the body for the "CalculateOrder" request.
     */
    private String prepareJsons() {
            mTotals = data.totals;
        localOrderItems = new ArrayList<Object>();
        localOrderItems.addAll(data.submitOrder.Items);
        
        mTotals.calculate();

        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        orderProductsList.setAdapter(mOrderProductsAdapter);
        mTotalsView.setTotals(mTotals);
        
        return JsonExtraData.getJsonCalculateOrder(data);
    }

    protected void onAllButtonClick() {
        // Starts the slide-in only when the panel is hidden, so a second tap while it is showing
        // does nothing.
        if (mTotalsView.getVisibility() == View.GONE)
            mTotalsView.startAnimation(slideIn);
    }

    public void moveToNextFragment() {
        try {
            // False while the last reply was null, carried an error or the request failed, so the
            // step cannot be left forward until a later totals reply succeeds.
            if(isValidData ){
                // The order is saved as JSON before the next fragment is built, so that step reads
                // the items and totals from the latest reply.
                navigationManager.setJsonData(toJson());
                Fragment fragment = navigationManager.next(this);
                // We save the member type
                String memberType = getArguments().getString("MemberType");

                // add arguments and set here
                Bundle b = new Bundle();
                b.putString("MemberType", memberType);
                fragment.setArguments(b);

                ((MainActivity) getActivity()).addFragment2(fragment);
            }   
        } catch (JSONException e) {
            // Any failure while building the next fragment is only printed, and the user stays on
            // this step.
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        String jsonData = gson.toJson(data);
        return jsonData;
    }
    
    @Override
    public void onPositiveClick(int id) {
        // Id 0 comes from the CalculateOrder error dialog and pops this fragment off the back
        // stack; id 1 comes from the PP error dialog and goes through the activity's back handling
        // instead.
        switch (id) {
        case 0:
            getFragmentManager().popBackStack();
            break;
        case 1:
            getActivity().onBackPressed();
            break;
        }
    }

    @Override
    public void onNegativeClick(int id) {
    }

    @Override
    public void onHelpClick(int id) {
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
        // A reply is parsed as the type that matches its request tag; replies with any other tag
        // are ignored.
        if("PPGetTotals".equals(messageType)){
            TotalsResponse ppCalculate = gson.fromJson(msg, TotalsResponse.class);
            processOrderResponse(ppCalculate);
        }else if("CalculateOrder".equals(messageType)){
            CalculateOrderResponse ppCalculate = gson.fromJson(msg, CalculateOrderResponse.class);
            processOrderResponse(ppCalculate);
        }
    }
    
    /**
     * Handles a "PPGetTotals" reply: a null reply or a non-empty ErrorCode marks the data invalid,
     * and the second case also shows an alert; otherwise shipping methods, cart id, items and
     * totals are all taken from the reply.
     */
    private void processOrderResponse(TotalsResponse response) {
        // It couldn't calculate order.
        if (response == null) {
            isValidData = false;

        } else if (response.Error != null && !response.Error.ErrorCode.isEmpty()) {
            // The alert uses id 1, so OK in that dialog leads onPositiveClick to call
            // onBackPressed.
            isValidData = false;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, response.Error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);

        } else {
            isValidData = true;
            // A missing item list counts as empty, so the order and the on-screen list end up with
            // no items.
            if(response.Items == null)
                response.Items = new ArrayList<OrderItem>();

            /** Shipping Method functionality **/
            
            if (response.ShippingMethods != null) {
                shippingMethod.setVisibility(View.VISIBLE);

                // Serializing and parsing again converts the reply's shipping methods into
                // ShippingMethod.ShippingMethods[], the array type setPopUpMenu takes.
                shippingMethods = gson.fromJson(gson.toJson(response.ShippingMethods), ShippingMethod.ShippingMethods[].class);
                shippingMethod.setPopUpMenu(shippingMethods);
                shippingMethod.setOnPopUpItemClickListener(onPopUpItemClickListener);
                if (isFirstTime) {
                    shippingMethod.showDialog();
                    isFirstTime = false;
                }
            } else {
                shippingMethod.setVisibility(View.GONE);
            }
            
            // Keep the cart id returned by the server
            data.submitOrder.CartId = response.CartId;
            
            /** Prepare the new order items **/
            // Copy each item's path from the current item with the same SKU
            for (OrderItem orderItem : response.Items) {
    
                // The first current item with the same SKU gives its Path; a reply item with no
                // match keeps its own Path. For example, reply SKUs A and C against current A and
                // B: A gets the current path, C keeps its own.
                String sku = orderItem.Sku;
                for (OrderItem item : data.submitOrder.Items) {
                    if (item.Sku.equals(sku)) {
                        orderItem.Path = item.Path;
                        break;
                    }
                }
            }
                        
            // The reply's items replace the order's items, and the same list refills
            // localOrderItems so the adapter shows them.
            data.submitOrder.Items = response.Items;
            localOrderItems.clear();
            localOrderItems.addAll(data.submitOrder.Items);
            mOrderProductsAdapter.reloadItems(localOrderItems);

            /** Totals functionality! **/
            // Set Totals (Subtotal, Tax, Cost, PV, Donations, Total)
            mTotals.initialOrderTotals.TaxAmount = response.TaxAmount;
            mTotals.initialOrderTotals.TaxPercent = response.TaxPercent;
            mTotals.initialOrderTotals.SubtotalAmount = response.SubtotalAmount;
            mTotals.initialOrderTotals.ShippingCost = response.ShipCost;
            mTotals.initialOrderTotals.TotalPV = response.TotalPV;
            
            // We don't reset the donations
            mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
            // The server total leaves out donations, so the kept donation amount is added back: a
            // total of 50.00 with 2.50 donated shows 52.50.
            mTotals.initialOrderTotals.TotalAmount = response.TotalAmount + data.totals.initialOrderTotals.Donations;
            
            mTotals.calculate();
            
            mTotalsView.setTotals(mTotals);
            // Stores the totals back into the order so toJson carries them forward.
            data.totals = mTotals;

            mOrderProductsAdapter.notifyDataSetChanged();
        }
    }

    
    /**
     * Process Order response
     */
    private void processOrderResponse(CalculateOrderResponse response) {
        // It couldn't calculate order.
        if (response == null) {
            isValidData = false;
        } else {

            // Handles a "CalculateOrder" reply. Only a null reply changes isValidData; error codes
            // do not.
            if(response.items == null)
                response.items = new ArrayList<OrderItem>();

            if(response.order.OrderItems == null)
                response.order.OrderItems = new ArrayList<OrderItem>();
            
            
            // Only items with a positive quantity are kept in the order and the list.
            data.submitOrder.Items = getOrderItems(response.order.OrderItems);
            localOrderItems.clear();
            localOrderItems.addAll(data.submitOrder.Items);
            mOrderProductsAdapter.reloadItems(localOrderItems);

            Order order = response.order;
            OrderTotal tempTotals = order.OrderTotal;
            ResponseStatus responseStatus = order.ResponseStatus;
            // Error codes 2001 and 1001 are shown to the user
            if (responseStatus.ErrorCode != null && (responseStatus.ErrorCode.equals("2001") || responseStatus.ErrorCode.equals("1001"))) {
                com.nordenia.partyplanning.core.entity.Error newError = new com.nordenia.partyplanning.core.entity.Error();
                newError.ErrorCode = responseStatus.ErrorCode;
                newError.Message = responseStatus.Message;
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                // Alert id 0, so OK here leads onPositiveClick to pop this fragment.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, newError, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            } else if (tempTotals != null) {
                // The reply's OrderTotal replaces the initial totals whole, and calculate derives
                // the displayed figures from it.
                mTotals.initialOrderTotals = tempTotals;
                mTotals.calculate();
                mTotalsView.setTotals(mTotals);
                data.totals = mTotals;
            }
       }
    }

    /**
     * Keeps products whose Qty is above zero and drops zero or negative ones, in their original
     * order: quantities 2, 0, 1 give two items.
     */
    protected List<OrderItem> getOrderItems(List<OrderItem> products) {
        List<OrderItem> items = new ArrayList<OrderItem>();
        for (OrderItem product : products) {
            if (product.Qty > 0) {
                items.add(product);
            }
        }
        return items;
    }

    @Override
    public void onError(String messageType, Exception e) {
        // Any failed request blocks Next until a later PP reply succeeds.
        isValidData = false;
    }
    
    
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
        
        @Override
        public void onPopUpItemClick(View v, PopUpMenuItem item, int position) {
            // Only the shipping method field reacts. The picked id goes into the order, and the
            // totals are requested again with it.
            if (v.getId() == R.id.stencil__myorder_shipping_method) {
                data.submitOrder.ShipMethod = item.getId();
                MessengerTask.execute(getActivity(), SummaryFragment.this, preparePPJsons(), "PPGetTotals");
            }
        }
    };

    @Override
    public void OnDonationsClick() {
        // The dialog gets the current donations, the grand total, the round-up flag and whether
        // the order can be edited; its answer comes back through onAcceptDonations.
        donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        donationsFragment.setOnDonationsAcceptedListener(this);
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsTotal", mTotals.total);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", data.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }

    @Override
    public void onAcceptDonations(double newTotal, ArrayList<Donation> donations, double donation, boolean roundUp,
            double roundUpValue) {
        data.submitOrder.RoundUp = roundUp;
        data.submitOrder.Donations = donations;
        // With round-up, the donation amount becomes donation plus round-up, and both are added to
        // the total: donation 1.00 and round-up 0.40 on 48.60 give Donations 1.40 and a total of
        // 50.00.
        if(roundUp){
            data.totals.initialOrderTotals.Donations = donation + roundUpValue;
            mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
            mTotals.initialOrderTotals.TotalAmount = mTotals.initialOrderTotals.TotalAmount + roundUpValue + donation;
            mTotals.calculate();
            mTotalsView.setTotals(mTotals);
        }else{
            // Without round-up, the donation is added to the stored donation amount and to the
            // total: 2.00 stored plus 1.00 gives 3.00, and the total also grows by 1.00.
            data.totals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations + donation;
            mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
            mTotals.initialOrderTotals.TotalAmount = mTotals.initialOrderTotals.TotalAmount + donation;
            mTotals.calculate();
            mTotalsView.setTotals(mTotals);
        }
    }

}
