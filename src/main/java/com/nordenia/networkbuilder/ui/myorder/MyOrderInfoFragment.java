/*
 * Collects the customer, billing address and shipping address for an order in progress, checks
 * them against the server, and then moves the order on to the next step. The order state is an
 * OrderPojo that is read from the navigation manager as JSON and written back to it before
 * leaving. The injected personal-information module owns the form fields; this fragment owns the
 * buttons, the action bar and the network calls. Each request goes out through MessengerTask with
 * a string tag, and onResponse uses that tag to route the reply to the matching process method. A
 * member search runs on resume when the order has no customer. A zip lookup fills city and state
 * data from a block the user picks. A verification reply with no errors saves the order and pushes
 * the next fragment.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationInterface;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.SharedMenu;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberConsumerResponse;
import com.nordenia.partyplanning.core.entity.responses.VerifyAddressesResponse;
import com.nordenia.partyplanning.core.myorder.JsonExtraData;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.databinding.MyOrderInfoBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own click listener for the search and zip buttons, as the MessengerTask callback for
 * every request it sends, and as the listener for the alert dialogs it opens.
 */
public class MyOrderInfoFragment extends BaseFragment implements View.OnClickListener,
		TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    protected Totals mTotals = new Totals();
    /**
     * Created in onViewCreated. It supplies the order JSON and the screen title, stores the
     * updated JSON, and builds the next fragment.
     */
    private MyOrderNavegationManager enm;
    private MyOrderInfoBinding binding;
    private String memberType;
    /**
     * Order being edited. It is deserialized in onViewCreated, changed by the action bar and
     * search handlers, and serialized back by toJson before navigating. Most methods read
     * data.submitOrder, so it must be present in the stored JSON.
     */
    private OrderPojo data;
    private View mView;
    private Button searchCustomerButton;
    private Button lookupBillingZipButton;
    private Button lookupShippingZipButton;
	private final Executor executor = Executors.newSingleThreadExecutor();
    /**
     * Records which zip button started the latest lookup: true for billing, false for shipping.
     * The row-picked handler in proccessZipLookup reads it when the user chooses a block, so the
     * most recent lookup click decides where the result goes.
     */
    private boolean zipMailingLookup = false;
    @Inject
    private MyOrderPersonalInformationInterface personalInformationInterface;
    @Inject
    @Named("MyOrderTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    @Inject(optional = true)
    private ComunicationGatewayInterface comunicationGateway;
    /**
     * Read from the "Session" preferences key "TO_NB". onResume uses it to choose which action bar
     * variant to build.
     */
    private boolean fromNbCheckin = false;

	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
		// Inflated through data binding so that onResume can push an OrderTotal into the layout
		// with setOrderTotal.
		binding = DataBindingUtil.inflate(inflater, R.layout.layout_myorder_shippig_information, container, false);
		return binding.getRoot();
	}

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);
        enm = new MyOrderNavegationManager(getActivity());
        // Everything below reads data.submitOrder, so the JSON held by the manager must already
        // contain a submit order.
        data = gson.fromJson(enm.getJsonData(), OrderPojo.class);

        mView = view;
        SharedPreferences sh = getActivity().getSharedPreferences("Session",
                Context.MODE_PRIVATE);

        // Defaults to false when the key was never written.
        fromNbCheckin = sh.getBoolean("TO_NB", false);

        searchCustomerButton = (Button)view.findViewById(R.id.stencil__myorder_personal_search_btn);
        // The tag drives the button's two states in onClick. "Search" sends a member search;
        // "Clear" resets the form and returns the button to "Search".
        searchCustomerButton.setTag("Search");
        searchCustomerButton.setOnClickListener(this);

        lookupBillingZipButton = (Button)view.findViewById(R.id.buttonLookupBillingZip);
        // The zip buttons are wired only when the layout contains them and Utils.hasPP is true.
        // Otherwise the button gets no listener and no tag, so onClick never reaches its branch.
        if (lookupBillingZipButton != null && Utils.hasPP(getActivity())) {
            lookupBillingZipButton.setOnClickListener(this);
            // Starts in the "Clear" state when the saved billing address already has a city,
            // county or state. For example, City "Dayton" with an empty county and state gives
            // "Clear". Each field is checked in turn until a non-empty one is found, and every
            // field checked must be non-null because equals is called on it.
            if (data.submitOrder.BillAddress != null && (!data.submitOrder.BillAddress.City.equals("") || !data.submitOrder.BillAddress.County.equals("") || !data.submitOrder.BillAddress.State.equals(""))) {
                lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                lookupBillingZipButton.setTag("Clear");
            } else {
                lookupBillingZipButton.setTag("Lookup");
            }
        }

        // Same setup as the billing button, this time driven by the saved shipping address.
        lookupShippingZipButton = (Button)view.findViewById(R.id.stencil__myorder_shipping_lookup_zip);
        if (lookupShippingZipButton != null && Utils.hasPP(getActivity())) {
            lookupShippingZipButton.setOnClickListener(this);
            if (data.submitOrder.ShipAddress != null && (!data.submitOrder.ShipAddress.City.equals("") || !data.submitOrder.ShipAddress.County.equals("") || !data.submitOrder.ShipAddress.State.equals(""))) {
                lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                lookupShippingZipButton.setTag("Clear");
            } else {
                lookupShippingZipButton.setTag("Lookup");
            }
        }

        // Forwarded unchanged to the next fragment in its argument bundle when the order moves on.
        memberType = getArguments().getString("MemberType");

        // The personal-information module binds its fields to this view. It also receives the
        // shipping zip button, so it can update that button too.
        personalInformationInterface.onViewCreated(view, memberType);
        personalInformationInterface.setButtonShipping(lookupShippingZipButton);
    }

	@Override
	public void onResume() {
		super.onResume();
        // Paired with onPause, which disables the fields again, so the form can be edited only
        // while this fragment is resumed.
        personalInformationInterface.setEnableFields(true);
        String title = enm.getFragmentTitle(this);

        SharedMenu sharedMenu = new SharedMenu(getActivity());
        // When fromNbCheckin is false and the shared menu is not "orders", the left action is
        // Back, which pops the back stack. Otherwise it is Cancel, which sends MainActivity home.
        // The Next action is the same in both branches.
        if (!fromNbCheckin && !sharedMenu.getMenuShared().equals("orders")) {
            ActionBarCustomizationUtil.makeActionBar(title,
                    getString(R.string.stencil__next), 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            // Runs before check(true), so whatever fillAddress updates is in place
                            // when the form is checked.
                            personalInformationInterface.fillAddress();
                            if (MyOrderInfoFragment.this.check(true)) {
                                try {
                                    // Merges the form into the submit order and copies its
                                    // customer onto the order itself. It then sends both addresses
                                    // tagged "PPVerifyAddress"; the reply reaches
                                    // processPPAddressVerification. Any exception is printed and
                                    // the screen stays where it is.
                                    data.submitOrder = personalInformationInterface.getSubmitOrder(data.submitOrder);
                                    data.Customer = data.submitOrder.Customer;

                                    MessengerTask.execute(getActivity(), MyOrderInfoFragment.this, JsonExtraData.getJsonAddress(personalInformationInterface.getShippingAddress(), personalInformationInterface.getBillingAddress()), "PPVerifyAddress");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, getString(R.string.stencil__back), 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            getFragmentManager().popBackStack();
                        }
                    }, getActivity());
        } else {
            ActionBarCustomizationUtil.makeActionBar(title,
                    getString(R.string.stencil__next), 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            personalInformationInterface.fillAddress();
                            if (MyOrderInfoFragment.this.check(true)) {
                                try {
                                    data.submitOrder = personalInformationInterface.getSubmitOrder(data.submitOrder);
                                    data.Customer = data.submitOrder.Customer;

                                    MessengerTask.execute(getActivity(), MyOrderInfoFragment.this, JsonExtraData.getJsonAddress(personalInformationInterface.getShippingAddress(), personalInformationInterface.getBillingAddress()), "PPVerifyAddress");
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }, getString(R.string.stencil__cancel), 0,
                    new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            ((MainActivity)MyOrderInfoFragment.this.getActivity()).goHome();
                        }
                    }, getActivity());
        }

        // An order without a customer triggers an automatic member search, and
        // proccessPPSearchMember handles the reply. An order that already has one refills the
        // form, but only when the customer has a billing address.
        if (data.submitOrder.Customer == null) {
            // 1. Search member
            try {
                MessengerTask.execute(getActivity(), this, personalInformationInterface.getSearchMemberJson(), "PPSearchMember");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            if (data.submitOrder.Customer.BillAddress != null) {
                personalInformationInterface.fillData(data.submitOrder);
            }
        }

        // The totals module binds to the same root view and then hides the fields tagged "info".
        totalsModule.onViewCreated(getActivity(), mView, isTablet());

        totalsModule.hideFields("info");

        // executePendingBindings applies the totals at once instead of on the next frame, so they
        // show as soon as the screen resumes.
        binding.setOrderTotal(getTotal());
        binding.executePendingBindings();

	}

    @Override
    public String getSectionId() {
        return "MyOrderInfo";
    }

    /**
     * Builds a new OrderTotal on each call from the order's initial totals, with ApplyCredits
     * forced to false. data.totals.initialOrderTotals must be non-null.
     */
    private OrderTotal getTotal() {
        OrderTotal orderTotal = new OrderTotal();
        orderTotal.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        orderTotal.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        orderTotal.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
        orderTotal.ShipCost = data.totals.initialOrderTotals.ShipCost;
        orderTotal.TotalPV = data.totals.initialOrderTotals.TotalPV;
        orderTotal.Donations = data.totals.initialOrderTotals.Donations;
        orderTotal.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
        orderTotal.AvailableCredits = data.totals.initialOrderTotals.AvailableCredits;
        orderTotal.AppliedCredits = data.totals.initialOrderTotals.AppliedCredits;
        orderTotal.ApplyCredits = false;

        return orderTotal;
    }

    /**
     * Builds an "Addresses" request from the first address as shipping and an optional second one
     * as billing. address[0] is read unconditionally, so at least one argument is required. With a
     * single argument, hasBilling is false, the billing fields stay null, and the array holds only
     * the "ShippingAddress" entry.
     */
    private JSONObject getAddressJson(Address... address) throws JSONException, LeapException
    {
        String sAddress1 = address[0].Address1;
        String sZip  = address[0].Zip;
        String sCity = address[0].City;
        String sState = address[0].State;

        boolean hasBilling = address.length > 1;

        String bAddress1 = hasBilling ? address[1].Address1 : null;
        String bZip = hasBilling ? address[1].Zip : null;
        String bCity = hasBilling ? address[1].City : null;
        String bState = hasBilling ? address[1].State : null;

        JSONArray
                addresses = new JSONArray();

        JSONObject
                addressShippingJS = new JSONObject(),
                addressBillingJS = new JSONObject(),
                objectShippingJS = new JSONObject(),
                objectBillingJS = new JSONObject(),
                addressesReq = new JSONObject();

        // An entry is added only when its Address1 is non-null, so a null street leaves that
        // address out of the array completely. Country is always sent as "USA".
        if (sAddress1 != null)
        {
            addressShippingJS.put("Address1", sAddress1);
            addressShippingJS.put("Zip", sZip);
            addressShippingJS.put("City", sCity);
            addressShippingJS.put("State", sState);
            addressShippingJS.put("Country", "USA");

            objectShippingJS.put("Id", "ShippingAddress");
            objectShippingJS.put("Address", addressShippingJS);

            addresses.put(objectShippingJS);
        }

        if (bAddress1 != null)
        {
            addressBillingJS.put("Address1", bAddress1);
            addressBillingJS.put("Zip", bZip);
            addressBillingJS.put("City", bCity);
            addressBillingJS.put("State", bState);
            addressBillingJS.put("Country", "USA");

            objectBillingJS.put("Id", "BillingAddress");
            objectBillingJS.put("Address", addressBillingJS);

            addresses.put(objectBillingJS);
        }

        addressesReq.put("Addresses", addresses);

        return addressesReq;
    }

	/**
	 * Merges the current form into data.submitOrder and serializes the whole order with gson.
	 * Callers store the result in the navigation manager so the next step reads the updated order.
	 */
	public String toJson() {
        //add personal information data to
        //data calculated on totals module
        data.submitOrder = personalInformationInterface.getSubmitOrder(data.submitOrder);
		String j = gson.toJson(data);
		return j;
	}

    @Override
    public void onClick(View v) {
        // Dispatches on the identity of the clicked view. A zip button that was never wired cannot
        // match.
        if(v == searchCustomerButton)
        {
            // Tags are compared by reference. The test holds because setTag and this comparison
            // use the same string literal.
            if(searchCustomerButton.getTag() == "Search")
            {
                try {
                    MessengerTask.execute(getActivity(), this, personalInformationInterface.getSearchMemberJson(), "PPSearchMember");
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
            else if (searchCustomerButton.getTag() == "Clear")
            {
                searchCustomerButton.setText(getResources().getString(R.string.search_customer));
                searchCustomerButton.setTag("Search");

                // Resets every form field. data.submitOrder.Customer is not touched here.
                personalInformationInterface.clearAllField();
            }
        } else if (v == lookupBillingZipButton) {
            if (lookupBillingZipButton.getTag() == "Lookup") {
                String zipCode = personalInformationInterface.getBillingZip();
                // At least five characters are needed. For example, "4540" opens the invalid-zip
                // info dialog (id 5), while "45402" sends a "PPZipLookup" request.
                if (zipCode.length() >= 5) {
                    // Set before sending so that the block the user picks is applied to billing.
                    zipMailingLookup = true;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (lookupBillingZipButton.getTag() == "Clear") {
                lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupBillingZipButton.setTag("Lookup");

                // Returns the button to "Lookup" and asks the module to clear the billing zip
                // data.
                personalInformationInterface.clearBillingZip();
            }
        } else if (v == lookupShippingZipButton) {
            if (lookupShippingZipButton.getTag() == "Lookup") {
                String zipCode = personalInformationInterface.getShippingZip();
                if (zipCode.length() >= 5) {
                    // False routes the picked block to the shipping fields.
                    zipMailingLookup = false;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (lookupShippingZipButton.getTag() == "Clear") {
                lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupShippingZipButton.setTag("Lookup");

                personalInformationInterface.clearShippingZip();
            }
        }
    }

    /**
     * Fills the form only when exactly one member matches. Zero or several matches open the
     * customer-not-found error dialog (id 1), and a null Members list shows nothing at all.
     */
    private void proccessPPSearchMember(SearchMemberConsumerResponse jsonResult) {
        if(jsonResult.Members != null)
        {
            if(jsonResult.Members.size() == 1)
            {
                Consumer consumer = jsonResult.Members.get(0);

                String firstName = consumer.FirstName;
                String lastName = consumer.LastName;

                // Storing the consumer here means the next onResume skips the automatic search and
                // refills the form from it instead.
                data.submitOrder.Customer = consumer;

                personalInformationInterface.fillConsumer(consumer);

                Address aBill = consumer.BillAddress;

                personalInformationInterface.fillBillAddress(consumer.BillAddress);

                // A null billing address or a null field makes this check throw. The exception is
                // printed and the button keeps its current tag.
                try
                {
                    if (!aBill.City.equals("") || !aBill.County.equals("") || !aBill.State.equals("")) {
                        if (lookupBillingZipButton != null)
                        {
                            lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            lookupBillingZipButton.setTag("Clear");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // Ship address
                personalInformationInterface.fillShipAddress(consumer.ShipAddress);

                try
                {
                    if (!consumer.ShipAddress.City.equals("") || !consumer.ShipAddress.County.equals("") || !consumer.ShipAddress.State.equals(""))
                    {
                        if (lookupShippingZipButton != null)
                        {
                            lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            lookupShippingZipButton.setTag("Clear");
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // When the billing address is missing, or has neither Address1 nor Zip, the
                // billing fields are overwritten with the shipping address. For example, Address1
                // "" with Zip null copies the shipping address over.
                if (aBill == null || ((aBill.Address1 == null || aBill.Address1.equals("")) && (aBill.Zip == null || aBill.Zip.equals(""))))
                {
                    personalInformationInterface.fillBillAddress(consumer.ShipAddress);
                }

                // The search button switches to "Clear" only when the first and last names and the
                // shipping Address1 are all non-empty; otherwise it stays "Search". The names must
                // be non-null here.
                if(firstName.length() > 0 && lastName.length() > 0 && consumer.ShipAddress != null && consumer.ShipAddress.Address1 != null && !consumer.ShipAddress.Address1.isEmpty())
                {
                    searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                    searchCustomerButton.setTag("Clear");
                }
            }
            else
            {
                String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", messageError, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Treats the first ResultAddr as shipping and the second as billing. An entry with a null
     * Address counts as an error and shows its code and message; an entry with an address refills
     * that section. The order moves on only when neither entry failed, and a null or empty list
     * counts as valid.
     */
    private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
        boolean validForm1 = true;
        boolean validForm2 = true;

        if(jsonresult.ResultAddr != null && jsonresult.ResultAddr.size() > 0) {
            ResultAddr rAddr = jsonresult.ResultAddr.get(0);
            String id1 = rAddr.Id;

            boolean hasErrors = (rAddr.Address == null);

            if (!hasErrors) {
                personalInformationInterface.fillShipAddress(rAddr.Address);
            }

            if (hasErrors) {
                validForm1 = false;

                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = rAddr.ErrorCode;
                error.Message = rAddr.Message;

                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }

        if(jsonresult.ResultAddr != null && jsonresult.ResultAddr.size() > 1) {
            ResultAddr rAddr = jsonresult.ResultAddr.get(1);
            String id2 = rAddr.Id;

            boolean hasErrors = (rAddr.Address == null);

            if (!hasErrors) {
                personalInformationInterface.fillBillAddress(rAddr.Address);
            }

            if(hasErrors) {
                validForm2 = false;

                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = rAddr.ErrorCode;
                error.Message = rAddr.Message;

                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }

        if(validForm1 && validForm2) {
            try {
                // A NullPointerException from toJson is swallowed. The manager then keeps its
                // earlier JSON, and navigation still goes ahead.
                try
                {
                    enm.setJsonData(toJson());
                }
                catch (NullPointerException ex)
                {
                }

                // The manager picks the next fragment, which receives memberType and is added
                // through MainActivity.addFragment2. Failures while creating it are printed, and
                // the screen stays where it is.
                Fragment f = enm.next(this);
                Bundle extras = new Bundle();

                extras.putString("MemberType", memberType);

                f.setArguments(extras);
                ((MainActivity) getActivity()).addFragment2(f);
            } catch (JSONException e1) {
                e1.printStackTrace();
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * A null response opens a generic error dialog (id 1). Addresses, ShipAddress and BillAddress
     * must all be present in a non-null response.
     */
    private void processPPAddressVerification(VerifyAddressesResponse response) {
        if (response == null) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, "Error", getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            // no errors
            if (response.Addresses.ShipAddress.Result == null && response.Addresses.BillAddress.Result == null) {

                try {
                    try
                    {
                        enm.setJsonData(toJson());
                    }
                    catch (NullPointerException ex)
                    {
                    }

                    Fragment f = enm.next(this);
                    Bundle ex = new Bundle();
                    ex.putString("MemberType", this.memberType);
                    f.setArguments(ex);
                    ((MainActivity)this.getActivity()).addFragment2(f);
                } catch (JSONException | ClassNotFoundException | IllegalAccessException | java.lang.InstantiationException ex) {
                    ex.printStackTrace();
                }
            } else {
                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();

                // Only one error is shown, and shipping wins. If both results are set, only the
                // shipping error appears; the billing error appears only once shipping passes.
                if (response.Addresses.ShipAddress.Result != null) {
                    error.ErrorCode = response.Addresses.ShipAddress.Result.ErrorCode;
                    error.Message = response.Addresses.ShipAddress.Result.Message;
                } else {
                    error.ErrorCode = response.Addresses.BillAddress.Result.ErrorCode;
                    error.Message = response.Addresses.BillAddress.Result.Message;
                }

                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * An error with a non-empty code, or an empty block list, opens the invalid-zip info dialog.
     * Otherwise the blocks are listed in a dropdown dialog, each row labelled by the block's
     * toString. ZipBlocks must be non-null whenever there is no error.
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if (zipBlockList.size() > 0) {
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(
                        getActivity(),
                        android.R.layout.simple_dropdown_item_1line,
                        zipBlockList);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position of the tapped row in zipBlockList. The
                                // chosen block fills billing or shipping depending on
                                // zipMailingLookup when the row is tapped, and that button then
                                // switches to "Clear".
                                ZipBlock value = zipBlockList.get(which);
                                if (zipMailingLookup) {
                                    personalInformationInterface.setBillingZipBlockData(value);
                                    lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                    lookupBillingZipButton.setTag("Clear");
                                } else {
                                    personalInformationInterface.setShippingZipBlockData(value);
                                    lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                    lookupShippingZipButton.setTag("Clear");
                                }
                            }
                        }).create();

                dialog.show();
            } else {
                DialogFragment d2 = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                showDialogOnTop(d2);
            }
        }
    }

    /**
     * Dialog show and dismiss requests are passed to the base fragment, which manages the dialogs
     * shown on top.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * Routes replies by the tag they were sent with. "SearchMember" is handled the same way as
     * "PPSearchMember", and any other tag is ignored.
     */
    @Override
    public void onResponse(String tag, String response) {
        if ("PPSearchMember".equals(tag) || "SearchMember".equals(tag))
        {
            // The gateway, when bound, parses the member-search reply itself; without it the reply
            // is parsed with gson.
            if (comunicationGateway != null) {
                //comunicationGateway is optional, by default uses gson deserializer
                proccessPPSearchMember(comunicationGateway.proccessSearchMember(response));
            } else {
                proccessPPSearchMember(gson.fromJson(response, SearchMemberConsumerResponse.class));
            }
        }
        else if("PPVerifyAddress".equals(tag))
        {
            processPPAddressVerification(gson.fromJson(response, VerifyAddressesResponse.class));
        }
        else if ("PPZipLookup".equals(tag)) {
            proccessZipLookup(gson.fromJson(response, ZipLookup.class));
        }
    }

    /**
     * Every failed request, whatever its tag, opens the same generic error dialog, and the
     * exception is not shown.
     */
    @Override
    public void onError(String tag, Exception ex) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderInfoFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null, "Error", getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Disables the form fields that onResume enabled.
        personalInformationInterface.setEnableFields(false);
    }

    /**
     * The dialogs opened here (ids 1 and 5) need no follow-up, so the button callbacks do nothing.
     */
    @Override
    public void onPositiveClick(int tag) {

    }

    @Override
    public void onNegativeClick(int tag) {

    }

    @Override
    public void onHelpClick(int tag) {

    }
}
