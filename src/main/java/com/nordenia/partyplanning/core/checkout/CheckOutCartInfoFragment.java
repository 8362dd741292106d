/*
 * Shows the customer and totals part of a single-order checkout screen, built from a cart stored
 * as JSON in the fragment arguments. On each resume it parses the cart and passes it to the
 * injected CheckOutInterface, which owns the form fields. It then fills in the host and addresses,
 * falling back to saved anonymous-user info, and binds the initial totals. For remote carts it
 * also asks the server for the booking. Button clicks start MessengerTask requests for a member
 * search or a zip lookup, and each reply comes back through onResponse, which routes it by message
 * type to a method that shows a picker or an alert. Button tags carry the button state: TAG_SEARCH
 * or TAG_CLEAR on the search button, and "Lookup" or "Clear" on each zip button.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.telephony.TelephonyManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.Booking;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.BookingResponse;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.SearchMemberDialogFragment;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.CheckoutInfoBinding;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the click listener for all three buttons, the TaskListener for every MessengerTask
 * reply, the donations listener for the totals view, and the listener for its own alert dialogs.
 */
public class CheckOutCartInfoFragment extends BaseFragmentCheckOut implements View.OnClickListener, TaskListener, TotalsView.OnDonationsClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * onClick reads these values back from the search button with
     * Integer.valueOf(getTag().toString()), so they must stay distinct ints.
     */
    public static final int TAG_SEARCH = 0;
    public static final int TAG_CLEAR = 1;

    /**
     * Receives all form work: reading and filling the host, addresses and zip codes, building the
     * search JSON and holding the edited cart.
     */
    @Inject(optional = true)
    private CheckOutInterface mCheckOutInterface;
    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    @Inject
    private SettingsManager sm;
    /**
     * The named binding selects the checkout totals implementation, and onViewCreated gives it the
     * inflated view.
     */
    @Inject
    @Named("CheckoutTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    @Inject
    private AuthenticatorService authenticatorService;

    private Button mSearchButton;
    private Button lookupBillingZipButton;
    private Button lookupShippingZipButton;

    private final Executor mExecutor = Executors.newSingleThreadExecutor();

    /**
     * Records which button started the latest zip lookup, true for billing and false for shipping.
     * The picker in proccessZipLookup reads it when the reply arrives, so only one lookup's target
     * is held at a time.
     */
    private boolean zipMailingLookup = false;
    /**
     * Party read from the local carts provider for dataCart.partyId. It supplies a missing hostId
     * in validateInfo and lets onItemListener refuse the party host as the customer.
     */
    private PartyPojo mPartyItem = null;
    private CheckOutPojo dataCart;

    /**
     * Set in loadInformation from "extraIsRemote" == 1, so it is only meaningful once onResume has
     * run.
     */
    private boolean isRemoteCart;
    private CheckoutInfoBinding binding;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding is kept so that fillTotals can push new totals objects into the layout
        // later.
        binding = DataBindingUtil.inflate(inflater, R.layout.partyplanning__fragment_check_out_cart_info, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The interface gets the view and the arguments here, and onResume (which runs after this)
        // fills its fields through loadInformation.
        mCheckOutInterface.onViewCreated(view, getArguments());

        // A layout may lack any of these buttons, so each one is null-checked. The tags set the
        // starting state that onClick switches on.
        mSearchButton = (Button) view.findViewById(R.id.partyplanning_host_search_btn);
        if (mSearchButton != null) {
            mSearchButton.setTag(TAG_SEARCH);
            mSearchButton.setOnClickListener(this);
        }

        lookupBillingZipButton = (Button) view.findViewById(R.id.partyplanning_host_billing_lookup_zip);
        if (lookupBillingZipButton != null) {
            lookupBillingZipButton.setOnClickListener(this);
            lookupBillingZipButton.setTag("Lookup");
        }

        lookupShippingZipButton = (Button) view.findViewById(R.id.partyplanning_host_shipping_lookup_zip);
        if (lookupShippingZipButton != null) {
            lookupShippingZipButton.setOnClickListener(this);
            lookupShippingZipButton.setTag("Lookup");
        }

        // The totals module lays itself out using the activity, this view and the tablet flag.
        totalsModule.onViewCreated(getActivity(), view, isTablet());
    }

    @Override
    public String getSectionId() {
        return "SingleOrderInfo";
    }

    /**
     * Rebuilds all state from the arguments on every resume, in this order: anonymity check, cart
     * parse, party lookup, editable handling, anonymous customer fallback, field fill, booking
     * flag, final totals binding, and then field editability.
     */
    private void loadInformation() {
        String jsonData = getArguments().getString("extraData");
        isRemoteCart = (getArguments().getInt("extraIsRemote") == 1);
        boolean isAnonymous = false;
        ExtensionVO anonymousUserInfoExtension = null;
        try {
            // If reading the profile throws, isAnonymous stays false and the extension stays null,
            // so the anonymous fallback below is skipped.
            Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
            // A profile counts as anonymous when anonymousId is non-null and non-empty.
            if (profile.anonymousId != null && !profile.anonymousId.equals(""))
                isAnonymous = true;
            else
                isAnonymous = false;
            anonymousUserInfoExtension = authenticatorService.getExtension(profile, "AnonymousUserInfo");
        } catch (LeapException e) {
            e.printStackTrace();
        }

        // Without "extraData" nothing is loaded, and dataCart keeps whatever value it had before.
        if (jsonData != null) {
            dataCart = gson.fromJson(jsonData, CheckOutPojo.class);
            mCheckOutInterface.setData(dataCart);

            ContentUriCarts contentUriCarts = new ContentUriCarts(getActivity());
            mPartyItem = contentUriCarts.getPartyById(dataCart.partyId);

            // A read-only order hides the search and zip buttons and clears the inherited
            // isEditableOrder flag.
            if (!dataCart.editableOrder) {
                if (mSearchButton != null) {
                    mSearchButton.setVisibility(View.INVISIBLE);
                }

                if (lookupBillingZipButton != null) {
                    lookupShippingZipButton.setVisibility(View.GONE);
                    lookupBillingZipButton.setVisibility(View.GONE);
                }
                isEditableOrder = false;
                fillTotals(dataCart);
            } else {
                // An editable order starts with subtotal and total both equal to the cart
                // subtotal. For example, a subtotal of 40.00 shows 40.00 for both until
                // updateJsonData binds new totals.
                dataCart.totals.initialOrderTotals.SubtotalAmount = dataCart.totals.subtotal;
                dataCart.totals.initialOrderTotals.TotalAmount = dataCart.totals.subtotal;
                fillTotals(dataCart);
            }

            // Only an anonymous profile that has the AnonymousUserInfo extension, with a cart that
            // has no customer, builds a Consumer from the JSON saved in SettingsManager. The
            // shipping address is used for both billing and shipping, and Mobile becomes the
            // phone.
            if (isAnonymous && anonymousUserInfoExtension != null && dataCart.Customer == null) {
                String aUserInfo = sm.getAnonymousUserInfo();
                if (aUserInfo != null)
                {
                    AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
                    dataCart.Customer = new Consumer();
                    dataCart.Customer.UserName = userInfo.UserName;
                    dataCart.Customer.FirstName = userInfo.FirstName;
                    dataCart.Customer.LastName = userInfo.LastName;
                    dataCart.Customer.Email = userInfo.Email;
                    dataCart.Customer.Phone = userInfo.Mobile;
                    dataCart.Customer.ShipAddress = userInfo.ShippingAddress;
                    dataCart.Customer.BillAddress = userInfo.ShippingAddress;
                    dataCart.ShipAddress = userInfo.ShippingAddress;
                }
            }

            if (dataCart.Customer != null) {
                fillData(dataCart.Customer);
            }

            // A partyId of "0" is treated the same as null, meaning no party to book.
            if (dataCart.partyId != null && !dataCart.partyId.equals("0")) {
                mCheckOutInterface.setBooking();
            }

            // Binds again after the customer data is filled, and fillTotals resets ApplyCredits
            // each time.
            fillTotals(dataCart);
            mCheckOutInterface.editableField(dataCart.editableOrder);
        }
    }

    /**
     * Forces ApplyCredits to false on the initial totals before binding. executePendingBindings
     * makes the view update at once rather than on the next frame.
     */
    private void fillTotals(CheckOutPojo dataCart) {
        dataCart.totals.initialOrderTotals.ApplyCredits = false;
        binding.setOrderTotal(dataCart.totals.initialOrderTotals);
        binding.executePendingBindings();
    }

    @Override
    public void onPause() {
        super.onPause();
        jsonData = gson.toJson(getArguments().getString("extraData"));
    }

    @Override
    public void onClick(View v) {
        // The search button is matched by id and the zip buttons by reference. Only the search
        // branch hides the keyboard.
        int id = v.getId();
        if (id == R.id.partyplanning_host_search_btn) {
            if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_SEARCH)
                searchMember();
            else if (Integer.valueOf(mSearchButton.getTag().toString()) == TAG_CLEAR)
                clearMember();
            hideKeyBoard();
        } else if (v == lookupBillingZipButton) {
            if (lookupBillingZipButton.getTag() == "Lookup") {
                String zipCode = mCheckOutInterface.getBillingZip();
                // A zip shorter than five characters shows the invalid-zip alert and sends no
                // request. For example, "9021" is rejected and "90210" is sent. The billing
                // request carries only "Zip".
                if (zipCode.length() >= 5) {
                    zipMailingLookup = true;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }

            } else if (lookupBillingZipButton.getTag() == "Clear") {
                // It clears the mailing zip code
                lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                // Putting the tag back to "Lookup" makes the next click start a new lookup.
                lookupBillingZipButton.setTag("Lookup");
                mCheckOutInterface.clearBillingZip();
            }
        } else if (v == lookupShippingZipButton) {
            if (lookupShippingZipButton.getTag() == "Lookup") {
                String zipCode = mCheckOutInterface.getShippingZip();
                // Unlike billing, the shipping request also sends the network country ISO from
                // TelephonyManager as "Country".
                TelephonyManager tm = (TelephonyManager) getActivity().getSystemService(Context.TELEPHONY_SERVICE);
                String countryCode = tm.getNetworkCountryIso();
                if (zipCode.length() >= 5) {
                    zipMailingLookup = false;
                    try {
                        JSONObject lookupZipJS = new JSONObject();
                        lookupZipJS.put("Zip", zipCode);
                        lookupZipJS.put("Country",countryCode);
                        MessengerTask.execute(getActivity(), this, lookupZipJS, "PPZipLookup");
                    } catch (JSONException e) {
                        e.printStackTrace(); 
                    }
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else if (lookupShippingZipButton.getTag() == "Clear") {
                // It clears the shipping zip code
                lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                lookupShippingZipButton.setTag("Lookup");
                mCheckOutInterface.clearShippingZip();
            }
        }
    }

    /**
     * Checks the current form with OptimalPaymentUtils.isValidSearchMember before sending
     * "PPSearchMember". The reply reaches processSearchMember through onResponse, and a failed
     * check only shows the search-criteria alert.
     */
    private void searchMember() {
        CheckOutPojo orderPojo = mCheckOutInterface.getData();
        if (OptimalPaymentUtils.isValidSearchMember(orderPojo)) {
            try {
                MessengerTask.execute(getActivity(), this, mCheckOutInterface.getSearchMemberJson(), "PPSearchMember");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.cash_carry_criteria_search), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }

    }

    /**
     * Returns the search button to search mode, empties the interface fields, and then calls
     * check(false) as fillData does.
     */
    private void clearMember() {
        mSearchButton.setText(getResources().getString(R.string.search_customer));
        mSearchButton.setTag(TAG_SEARCH);
        mCheckOutInterface.clearFields();
        check(false);
    }

    /**
     * Re-enables the fields and reloads from the arguments. The booking request must follow
     * loadInformation, because getBookinJson reads dataCart and isRemoteCart, which
     * loadInformation sets.
     */
    @Override
    public void onResume() {
        super.onResume();
        mCheckOutInterface.setEnableFields(true);
        loadInformation();
        /**
         * Verify if the party exists in the Server
         */
        if (isRemoteCart) {
            MessengerTask.execute(getActivity(), this, getBookinJson(), "PPGetBookings");
        }
        prepareFieldsValidation();
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    /**
     * Single entry point for all MessengerTask replies. The type string must match the one passed
     * to execute, each reply is parsed with Gson into its response class, and unknown types are
     * ignored.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if ("PPSearchMember".equals(messageType)) {
            processSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
        } else if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        } else if ("PPGetBookings".equals(messageType)) {
            proccessBookings(gson.fromJson(msg, BookingResponse.class));
        }
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    /**
     * A non-empty Members list opens the picker, with onItemListener handling the choice. A null
     * or empty list shows the customer-not-found error.
     */
    private void processSearchMember(SearchMemberResponse jsonResult) {
        if (jsonResult.Members != null && jsonResult.Members.size() > 0) {
            SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
            df.setListener(onItemListener);
            df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
        } else {
            String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(
                    0,
                    MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getResources().getString(R.string.stencil__dialog_Error),
                    messageError,
                    getString(android.R.string.ok),
                    null,
                    null);
            showDialogOnTop(myAlertDialogFragment);
        }

    }

    /**
     * Pushes the host and any non-null billing and shipping addresses into the interface. The
     * search button switches to clear mode only when first name, last name and shipping Address1
     * are all non-empty.
     */
    private void fillData(Consumer host) {
        String firstName = host.FirstName;
        String lastName = host.LastName;
        mCheckOutInterface.fillHost(host);
        if (host.BillAddress != null) {
            mCheckOutInterface.fillBillAddress(host.BillAddress);
        }
        if (host.ShipAddress != null) {
            mCheckOutInterface.fillShipAddress(host.ShipAddress);
        }
        if (firstName.length() > 0 && lastName.length() > 0 && (host.ShipAddress != null) && (host.ShipAddress.Address1.length() > 0)) {
            if (mSearchButton != null) {
                mSearchButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
                mSearchButton.setTag(TAG_CLEAR);
            }
        }
        check(false);
    }

    /**
     * Re-parses the given cart JSON, replaces dataCart and the interface's data, and rebinds the
     * totals, leaving the customer fields as they are.
     */
    @Override
    public void updateJsonData(String jsonData) {
        super.updateJsonData(jsonData);
        dataCart = gson.fromJson(jsonData, CheckOutPojo.class);
        mCheckOutInterface.setData(dataCart);
        fillTotals(dataCart);
    }

    /**
     * Runs only when the interface reports getShowError. It fills a missing hostId from the party
     * host, or with "" when there is no party. It then stores the serialized cart in the inherited
     * jsonData and requests address validation.
     */
    @Override
    public void validateInfo() {
        super.validateInfo();
        if (mCheckOutInterface.getShowError()) {
            isValidInfo = check(true);
            CheckOutPojo checkOutPojo = mCheckOutInterface.getData();
            if (checkOutPojo.hostId == null) {
                checkOutPojo.hostId = mPartyItem != null ? mPartyItem.Host.MemberId : "";
            }
            needAddressValidation = true;
            jsonData = gson.toJson(checkOutPojo);

            // Check if the booking name is already used by another party.
            if (checkOutPojo.submitOrder.Booking != null && checkOutPojo.submitOrder.Booking.BookName != null && !isAvailablePartyName(checkOutPojo.submitOrder.Booking.BookName)) {
                // A booking name already used by a local party makes the info invalid and shows
                // the duplicate-name alert.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.party_planning__name_duplicated), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
                isValidInfo = false;
            } else {
                // normal validations
                isValidInfo = check(true);
            }
        }
    }

    /**
     * Matches the name column case-insensitively in the local parties provider. For example,
     * "Spring Party" against a stored "spring party" is not available. A null cursor also gives
     * false, and only a returned cursor with no rows gives true.
     */
    private boolean isAvailablePartyName(String partyName) {
        boolean isAvailable = false;
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = "lower(name) = lower(?)";
        Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION, selection, new String[]{partyName}, null);
        if (cursor != null && !cursor.moveToNext()) {
            isAvailable = true;
        }
        if (cursor != null) {
            cursor.close();
        }
        return isAvailable;
    }

    /**
     * Parses a fresh copy of the cart from the arguments rather than using dataCart. The base
     * total passed is subtotal + tax + shipping − discount, for example 50 + 4 + 6 − 10 = 50, sent
     * alongside the current donations, the round-up flag and editability.
     */
    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        String jsonData = getArguments().getString("extraData");
        CheckOutPojo dataCart = gson.fromJson(jsonData, CheckOutPojo.class);
        args.putParcelableArrayList("extraDonations", dataCart.submitOrder.Donations);
        args.putDouble("extraDonationsValue", dataCart.totals.initialOrderTotals.Donations);
        args.putDouble("extraDonationsTotal",
                dataCart.totals.initialOrderTotals.SubtotalAmount +
                        dataCart.totals.initialOrderTotals.TaxAmount +
                        dataCart.totals.initialOrderTotals.ShippingCost -
                        dataCart.totals.initialOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", dataCart.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", dataCart.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }

    /**
     * A non-empty error code shows the invalid-zip alert. Otherwise the zip blocks appear in a
     * list picker, and an empty list shows that same alert.
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if (zipBlockList.size() > 0) {
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(), android.R.layout.simple_dropdown_item_1line, zipBlockList);
                AlertDialog dialog = new AlertDialog.Builder(getActivity()).setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // which is the adapter position, which matches the index in zipBlockList.
                        // zipMailingLookup decides which address gets the block and which button
                        // flips to "Clear".
                        ZipBlock value = zipBlockList.get(which);
                        if (zipMailingLookup) {
                            mCheckOutInterface.setBillingZipBlockData(value);
                            lookupBillingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            lookupBillingZipButton.setTag("Clear");
                        } else {
                            // This sets the shipping zip block data
                            mCheckOutInterface.setShippingZipBlockData(value);
                            // This changes the button text
                            lookupShippingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            lookupShippingZipButton.setTag("Clear");
                        }
                    }
                }).create();
                dialog.show();

            } else {
                // This shows an error message when the zip block list is empty
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }

        }
    }

    /**
     * An error with a non-empty message is shown as an alert. Otherwise only the first booking's
     * name and event date are passed to setAllReadyCreate.
     */
    private void proccessBookings(BookingResponse bookingResponse) {
        if (bookingResponse.Error != null && !bookingResponse.Error.Message.isEmpty()) {
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, bookingResponse.Error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (bookingResponse.Bookings.size() > 0) {
            Booking booking = bookingResponse.Bookings.get(0);
            mCheckOutInterface.setAllReadyCreate(booking.BookName, booking.EventDate);
        }
    }

    /**
     * Collects the current member id plus the party, order and customer ids from dataCart. If a
     * put throws, the error is printed and the partly filled object is still returned.
     */
    private JSONObject getBookinJson() {
        String corporateID = Utils.getCurrentMemberId(getActivity(), mMobileLibraryManager);
        JSONObject bookingJS = new JSONObject();
        try {
            bookingJS.put("CorporateId", corporateID);
            bookingJS.put("PartyId", dataCart.partyId);
            bookingJS.put("OrderId", dataCart.cartId);
            bookingJS.put("GuestId", dataCart.Customer.MemberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return bookingJS;
    }


    /**
     * Refuses a search result whose MemberId equals the party host's, showing an error. Any other
     * choice fills the form through fillData.
     */
    SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {
        @Override
        public void onItemSelected(Consumer host) {
            if (mPartyItem != null && host.MemberId.equals(mPartyItem.Host.MemberId)) {
                String messageError = getResources().getString(R.string.stencil__enroll_client_not_same_host);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(CheckOutCartInfoFragment.this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error), messageError, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            } else {
                fillData(host);
            }
        }
    };

    /**
     * No dialog button here triggers any action.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            default:
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Passes the enabled state on to the interface's fields as well.
     */
    @Override
    public void setEnableFields(boolean enable) {
        super.setEnableFields(enable);
        mCheckOutInterface.setEnableFields(enable);
    }
}
