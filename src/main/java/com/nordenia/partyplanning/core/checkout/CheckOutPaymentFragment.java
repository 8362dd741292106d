/*
 * Runs the checkout payment screen: it reads a checkout payload from the fragment arguments, fills
 * card, billing-address and totals views through the injected CheckOutPaymentInterface, and then
 * drives payment and order submission. Confirming the order (validateInfo) either submits at once
 * or, when security is on, asks for a PIN; a confirmed PIN starts a PaymentTask chain of add_card
 * then sale for a newly entered card, or sale alone for a saved card. Payment replies come back to
 * onResponse(PaymentResponse); a successful sale sends the submit-order message, whose reply
 * reaches onResponse(String, String) and processSubmitOrder. A successful order closes the cart,
 * logs it, may book a party and broadcasts "Payment". mDataCheckOut and mPaymentResponse are
 * shared by these steps, and every PaymentTask runs on one single-thread executor, so tasks run in
 * the order they are queued.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.gateway.payment.PaymentResponse;
import com.nordenia.gateway.payment.listener.PaymentListener;
import com.nordenia.gateway.payment.task.PaymentTask;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.ExpandableSingleOrdersFragment;
import com.nordenia.partyplanning.ui.PartyPartiesOrdersFragment;
import com.nordenia.partyplanning.ui.PartySingleOrdersFragment;
import com.nordenia.payment.PaymentCard;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.payment.SwipeCardFragment;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.CheckoutPaymentBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.total.CommonsTotalInterface;

import io.card.payment.CreditCard;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutPaymentFragment extends SwipeCardFragment implements PinDialogFragment.PinDialogListener, PinDialogFragment.ForgotPinDialogListener, TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener, TotalsView.OnDonationsClickListener, SwipeCardFragment.OnDataResponseCardListener, PaymentListener, View.OnClickListener {


    /**
     * Constants *
     */
    private static final int ERROR_SUBMIT = 1;
    /**
     * Dialog ids handed to MyAlertDialogFragment and returned to onPositiveClick and
     * onNegativeClick, which use them to choose the button's action; dialogs built with the
     * literal ids 1 or 5 take no action in either handler.
     */
    private static final int SUCCESS_SUBMIT = 2;
    private static final int ERROR_PAYMENT = 3;
    private static final int ERROR_PAYMENT_SALE = 4;


    /**
     * Members *
     */
    private CheckoutPaymentBinding binding;
    /**
     * Holds the card, billing and order-building state of the screen; nearly every step reads
     * cards or the submit-order body from it.
     */
    @Inject
    private CheckOutPaymentInterface checkOutPaymentInterface;
    @Inject
    private TTAHelper ttaService;
    @Inject
    private SettingsManager sm;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    /**
     * Bound by name, so Guice supplies the checkout-specific totals implementation rather than
     * another CommonsTotalInterface binding.
     */
    @Inject
    @Named("CheckoutTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    /**
     * Optional injection leaves this null when no binding exists; processSubmitOrder calls it
     * inside a catch-all, so a null leaves the campaign name empty.
     */
    @Inject(optional=true)
    private LFCampaignData campaignData;
    /**
     * Parsed from the "extraData" argument in onViewCreated; the totals, submit order, cart id and
     * party id all come from it, and the cart writes serialize it back to JSON.
     */
    private CheckOutPojo mDataCheckOut;
    /**
     * Built lazily by getData and reused on later calls, so fields not overwritten there keep
     * their earlier values.
     */
    private PartyPojo mPartyPojo;
    /**
     * The last payment reply that was not a plain success, kept so that a void can reuse its
     * transaction id after the user answers the error dialog.
     */
    private PaymentResponse mPaymentResponse;
    private List<PopupEditText> validables;
    /**
     * A single worker runs PaymentTasks one at a time in submission order, so a void or retry
     * queued after a failure cannot overlap the earlier task.
     */
    final Executor executor = Executors.newSingleThreadExecutor();
    private boolean isFromCatalog;
    private Button billingLookupZipButton;
    private Button openBtn;
    private RelativeLayout mLayout;
    private Animation slideInUp, slideOnDown;
    private Button closeBtn;
    /**
     * The action-bar text view whose colour shows whether the form is complete: white when the
     * validation passes, grey otherwise.
     */
    private TextView rightButton;


    /**
     * Returns the given object, or a new one when it is null, after replacing a null Host,
     * ShipAddress or BillAddress with an empty object and a null Address1 with "". Callers can
     * then write nested fields without null checks.
     */
    private static PartyPojo ensureNotNull(PartyPojo data) {
        if (data == null) {
            data = new PartyPojo();
        }
        if (data.Host == null) {
            data.Host = new Consumer();
        }

        if (data.ShipAddress == null) {
            data.ShipAddress = new Address();
        }
        if (data.ShipAddress.Address1 == null) {
            data.ShipAddress.Address1 = "";
        }

        if (data.BillAddress == null) {
            data.BillAddress = new Address();
        }
        if (data.BillAddress.Address1 == null) {
            data.BillAddress.Address1 = "";
        }
        return data;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates through data binding so fillTotals can push the order totals into the layout
        // with binding.setOrderTotal.
        binding = DataBindingUtil.inflate(inflater,
                R.layout.stencil__fragment_checkout_payment, container, false);

        return binding.getRoot();
    }

    /**
     * shutdown() refuses new tasks but lets tasks already queued on the executor run to
     * completion.
     */
    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // getArguments() must be non-null here; the steps below dereference mDataCheckOut without
        // a check, so the "extraData" argument must also be present.
        String jsonData = getArguments().getString("extraData");
        // When the flag is absent the screen acts as if it was opened from the catalog, which
        // changes how closeFragments leaves the screen.
        isFromCatalog = getArguments().getBoolean("extraFromCatalog", true);
        if (jsonData != null) {
            mDataCheckOut = gson.fromJson(jsonData, CheckOutPojo.class);
            isEditableOrder = mDataCheckOut.editableOrder;
        }

        billingLookupZipButton = (Button) view
                .findViewById(R.id.stencil__payment_billing_lookup_zip);

        // The zip lookup is wired only when the layout has the button and Utils.hasPP reports
        // true; otherwise the button keeps its default behaviour.
        if (billingLookupZipButton != null
                && Utils.hasPP(getActivity())) {
            billingLookupZipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The button tag holds its state: "Lookup" sends the typed zip to the server,
                    // "Clear" undoes a chosen zip block.
                    if (billingLookupZipButton.getTag() == "Lookup") {
                        String zipCode = checkOutPaymentInterface
                                .getBillingZip();
                        // Only the length is checked: "1234" shows the invalid-zip dialog, while
                        // "12345" sends a PPZipLookup message whose reply is routed by
                        // onResponse(String, String) to proccessZipLookup.
                        if (zipCode.length() >= 5) // Zip code valid.
                        {
                            try {
                                JSONObject lookupZipJS = new JSONObject();
                                lookupZipJS.put("Zip", zipCode);

                                MessengerTask
                                        .execute(
                                                getActivity(),
                                                CheckOutPaymentFragment.this,
                                                lookupZipJS,
                                                "PPZipLookup");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else
                            // Invalid zip.
                        {
                            // Dialog id 5 has no branch in onPositiveClick or onNegativeClick, so
                            // OK only dismisses it.
                            DialogFragment dialog = MyAlertDialogFragment
                                    .newInstance(
                                            CheckOutPaymentFragment.this,
                                            5,
                                            3,
                                            null,
                                            getString(R.string.party_planning_zipcode_lookup_invalid),
                                            getString(android.R.string.ok), null,
                                            null);
                            showDialogOnTop(dialog);
                        }
                    } else if (billingLookupZipButton.getTag() == "Clear") {
                        // Returns the button to its lookup label and state and asks the interface
                        // to drop the billing zip data.
                        billingLookupZipButton
                                .setText(getResources()
                                        .getString(
                                                R.string.stencil__enroll_lookup_zip));
                        billingLookupZipButton.setTag("Lookup");
                        checkOutPaymentInterface.clearBillingZip();
                    }
                }
            });

            // The initial state; onViewCreated switches it to "Clear" below when a billing address
            // is already known.
            billingLookupZipButton.setTag("Lookup");

        }

        // Either reader button is optional in the layout, so each is wired only when present.
        Button btnRead = (Button) view
                .findViewById(R.id.networkbuilder__read_button);
        if (btnRead != null) {
            btnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callCardReader();
                }
            });
        }
        Button clearBtn = (Button) view
                .findViewById(R.id.networkbuilder__clear_button);
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    checkOutPaymentInterface.clearCard();
                }
            });
        }

        // The interface gets the view and payload before the cards, billing address and totals are
        // filled below.
        checkOutPaymentInterface.onViewCreated(view, isTablet(), mDataCheckOut);

        // For an order that can no longer be edited, the cards already in the submit order are
        // shown read-only and the lookup, clear and read buttons are hidden.
        if (!isEditableOrder) {
            checkOutPaymentInterface.fillCards(mDataCheckOut.submitOrder.Payment.Cards);
            checkOutPaymentInterface.editableOrder(false);
            if (billingLookupZipButton != null) {
                billingLookupZipButton.setVisibility(View.GONE);
            }
            if (clearBtn != null) {
                clearBtn.setVisibility(View.GONE);
            }
            if (btnRead != null) {
                btnRead.setVisibility(View.GONE);
            }
        }

        // A known billing address is pre-filled, and the lookup button starts in "Clear" state
        // because a zip is already set.
        if (mDataCheckOut.Customer != null && mDataCheckOut.Customer.BillAddress != null) {
            checkOutPaymentInterface.fillBillAddress(mDataCheckOut.Customer.BillAddress);
            if (billingLookupZipButton != null) {
                billingLookupZipButton
                        .setText(getResources()
                                .getString(
                                        R.string.stencil__enroll_lookup_zip_clear));
                billingLookupZipButton.setTag("Clear");
            }
        }

        // The totals module is attached before calculateTotals so the amounts it shows and the
        // bound totals come from the same payload.
        totalsModule.onViewCreated(getActivity(), view, isTablet());

        calculateTotals();

        // Data read from a swiped card is delivered to onDataResponseCard.
        setOnDataResponseCardListener(this);

        // Runs last so the initial check sees the fields already pre-filled above.
        validate();
    }

    /**
     * Slides mLayout up and makes it visible on the open button; the close button only starts the
     * slide-down animation and leaves visibility as it is.
     */
    @Override
    public void onClick(View v) {
        if (v == openBtn) {
            mLayout.startAnimation(slideInUp);
            mLayout.setVisibility(View.VISIBLE);
        } else if (v == closeBtn) {
            mLayout.startAnimation(slideOnDown);
        }
    }


    /**
     * ApplyCredits is forced off before binding; executePendingBindings applies the totals at once
     * instead of on the next frame.
     */
    private void fillTotals(CheckOutPojo dataCart) {
        dataCart.totals.initialOrderTotals.ApplyCredits = false;
        binding.setOrderTotal(dataCart.totals.initialOrderTotals);
        binding.executePendingBindings();
    }

    /**
     * Every validable field re-runs the whole check on focus change and on each text change,
     * rebuilding the list from getValidates() each time, so the action-bar colour tracks the form
     * as the user types.
     */
    private void validate() {
        // find button of the action bar
        rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity()).findViewById(R.id.actionbar_right);

        validables = getValidates();

        for (PopupEditText popupEditText : validables) {
            popupEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View view, boolean hasFocus) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }

                }
            });

            popupEditText.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int before, int count) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    if (ValidatorUtils.isValidateFields(getValidates())) {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
                    } else {
                        rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
                    }
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }

        //check on start
        if (check(true, false)) {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__white));
        } else {
            rightButton.setTextColor(getResources().getColor(R.color.stencil__greyhint));
        }

        // Creates the help overlay for this section and member; the object is not kept.
        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    /**
     * Section id used above for the help overlay.
     */
    @Override
    public String getSectionId() {
        return "AllWizardsPayment";
    }

    /**
     * The total amount goes to the card interface as well as to the bound totals view, both read
     * from initialOrderTotals.
     */
    private void calculateTotals() {
        checkOutPaymentInterface.setTotalAmount(mDataCheckOut.totals.initialOrderTotals.TotalAmount);
        fillTotals(mDataCheckOut);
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
     * Advances the payment chain. A successful add_card for a newly entered card queues a sale
     * carrying the add_card transaction id; a successful sale sends the submit-order message;
     * anything else is stored and may show an error dialog.
     */
    @Override
    public void onResponse(PaymentResponse response) {
        if (response != null && response.getOperation().equals("add_card")
                && (response.getErrorMessage() == null || response.getErrorMessage().isEmpty())) {
            // When the card fields are not enabled, a successful add_card reply starts nothing
            // further.
            if (checkOutPaymentInterface.isCardInfoEnabled()) {
                Card card = checkOutPaymentInterface.getCard();
                card.TransactionId = response.getTransactionId();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "sale").future());
            }
        } else if (response != null && response.getOperation().equals("sale") && (response.getErrorMessage() == null || response.getErrorMessage().isEmpty())) {
            // Defaults to "PPSubmitOrder" unless the arguments supply another message type;
            // validateInfo picks the type the same way.
            String messageType = "PPSubmitOrder";
            if (getArguments().containsKey("MessageType")) {
                messageType = getArguments().getString("MessageType");
            }
            MessengerTask.execute(getActivity(), this,
                    checkOutPaymentInterface.getSubmitOrder(mDataCheckOut),
                    messageType);
        } else {
            // Kept before any dialog is shown so both buttons of the sale-error dialog can void
            // with this transaction id.
            mPaymentResponse = response;
            // A failed sale is URL-decoded before display, so "Card+declined" reads "Card
            // declined"; its dialog uses ERROR_PAYMENT_SALE, whose buttons both void the sale.
            if (response != null && response.getErrorMessage() != null && !response.getErrorMessage().isEmpty() && response.getOperation().equals("sale")) {
                try {
                    String message = URLDecoder.decode(response.getErrorMessage(), "UTF-8");
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                            ERROR_PAYMENT_SALE, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message,
                            getString(R.string.cancel), getString(R.string.party_planning__error_capture_retry), null);
                    showDialogOnTop(dialog);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            } else if (response != null && response.getResponseMessage() != null && !response.getResponseMessage().isEmpty()) {
                try {
                    String message = URLDecoder.decode(response.getResponseMessage(), "UTF-8");
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                            ERROR_PAYMENT, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message,
                            getString(R.string.cancel), getString(R.string.party_planning__error_capture_retry), null);
                    showDialogOnTop(dialog);
                } catch (UnsupportedEncodingException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private void updateCardTransactionId(String transactionId) {
        List<Card> cards = checkOutPaymentInterface.getCards();
        Card card = cards.get(0);
        card.TransactionId = transactionId;
        cards.remove(0);
        cards.add(0, card);
    }

    /**
     * The success dialog's OK leaves the checkout; on a sale error either choice voids the failed
     * sale, using the entered card when card fields are enabled and the selected saved card
     * otherwise.
     */
    @Override
    public void onPositiveClick(int id) {
        if (id == SUCCESS_SUBMIT) {
            // Cerrar todos los fragmentos.
            closeFragments();
        } else if (id == ERROR_PAYMENT_SALE) {
            if (checkOutPaymentInterface.isCardInfoEnabled()) {
                Card card = checkOutPaymentInterface.getCard();
                card.TransactionId = mPaymentResponse.getTransactionId();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "void").future());
            } else {
                Card card = checkOutPaymentInterface.getSelectedCard();
                card.TransactionId = mPaymentResponse.getTransactionId();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "void").future());
            }
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // A retry after ERROR_PAYMENT restarts at add_card for a new card and at sale for a saved
        // card. A cancel on ERROR_PAYMENT reaches
        // onPositiveClick, which does nothing for this id.
        if (id == ERROR_PAYMENT) {
            if (checkOutPaymentInterface.isCardInfoEnabled()) {
                Card card = checkOutPaymentInterface.getCard();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "add_card").future());
            } else {
                Card card = checkOutPaymentInterface.getSelectedCard();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "sale").future());
            }
        } else if (id == ERROR_PAYMENT_SALE) {
            // This branch matches onPositiveClick for the same id, so either button of the
            // sale-error dialog issues the same void.
            if (checkOutPaymentInterface.isCardInfoEnabled()) {
                Card card = checkOutPaymentInterface.getCard();
                card.TransactionId = mPaymentResponse.getTransactionId();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "void").future());
            } else {
                Card card = checkOutPaymentInterface.getSelectedCard();
                card.TransactionId = mPaymentResponse.getTransactionId();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "void").future());
            }
        }
    }

    /**
     * Help clicks from the alert dialogs are ignored.
     */
    @Override
    public void onHelpClick(int id) {

    }


    /**
     * Routes messenger replies by message type: submit-order replies to processSubmitOrder and zip
     * lookups to proccessZipLookup, parsed into a ZipLookup first.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if (messageType.equals("PPSubmitOrder")) {
            processSubmitOrder(msg);
        } else if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        }
    }

    /**
     * An order counts as failed when the reply has an error with a non-empty code or has no
     * OrderId. Error code "10000" on a cart that is not the shopping cart also marks the cart
     * blocked. A server error is shown as returned; a missing OrderId with no error code shows the
     * generic submit error.
     */
    private void processSubmitOrder(String msg) {
        SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);
        if (respSubmitOrder != null) {
            if ((respSubmitOrder.Error != null && !respSubmitOrder.Error.ErrorCode.equals("")) || respSubmitOrder.OrderId == null) { // validate order
                if (respSubmitOrder.Error != null && !respSubmitOrder.Error.ErrorCode.isEmpty()) {
                    if (respSubmitOrder.Error.ErrorCode.equals("10000") && !isShoopingCart())
                        updateCartBloqued();
                    String errorTitle = getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            respSubmitOrder.Error, errorTitle, getString(android.R.string.ok));
                    showDialogOnTop(dialog);
                } else {
                    showDialogWithId(ERROR_SUBMIT, getString(R.string.party_planning_error_submit_order), getString(android.R.string.ok), null);
                }
            } else {
                // The new order id is stored in both the order and the totals so the closed cart
                // saved below records it.
                mDataCheckOut.Order.OrderID = respSubmitOrder.OrderId;
                mDataCheckOut.totals.initialOrderTotals.OrderNumber = respSubmitOrder.OrderId;
                // Only orders backed by a local cart update the cart and party rows.
                if (mDataCheckOut.cartId != null) {
                    updateCartClosed();
                }
                boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
                // An anonymous user on a ShopFactor build gets a fresh shopping cart after
                // ordering.
                if (authenticatorService.isAnonymousUser() && hasShopFactor) { // create shopping cart.
                    createMyShoppingCart();
                }
                sendTTA(); // Log the order placement

                // Resets the "TO_NB_INFO" session value to an empty JSON object once the order is
                // placed.
                getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").apply();

                // Stays "" when no campaign is available, since any failure in the lookup is
                // caught.
                String selectedCampaign = "";
                try {
                    selectedCampaign = campaignData.getCampaignValue("Name");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                // The success dialog, and so the closeFragments call on its OK, appears only when
                // a campaign name was found.
                if (!selectedCampaign.isEmpty()) {
                    showDialogWithId(SUCCESS_SUBMIT, getString(R.string.stencil__confirmation_order_success_campaing, selectedCampaign), getString(android.R.string.ok), null);
                }

                // A BookPartyId in the reply means a party was booked with this order; it is
                // stored locally with its host cart.
                if (respSubmitOrder.BookPartyId != null && !respSubmitOrder.BookPartyId.isEmpty()) {
                    try {
                        saveParty(respSubmitOrder);
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }

                // After success the action bar loses its action, a "Payment" broadcast is sent and
                // the stored cart order id is reset to "".
                ActionBarCustomizationUtil.makeActionBar("noAction", getActivity());
                Intent intent = new Intent();
                intent.setAction("Payment");
                getActivity().sendBroadcast(intent);
                CartPreferences.setOrderId(getActivity(), "");

            }
        }
    }

    /**
     * A lookup error or an empty ZipBlocks list shows the invalid-zip dialog; otherwise the user
     * picks one block from a list, which fills the billing fields and turns the button into its
     * "Clear" state.
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        if (zipLookup.Error != null
                && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5,
                    MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_zipcode_lookup_invalid),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {

            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if (zipBlockList.size() > 0) {

                // ArrayAdapter displays each ZipBlock using its toString().
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(
                        getActivity(),
                        android.R.layout.simple_dropdown_item_1line, zipBlockList);

                final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads,
                                new DialogInterface.OnClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog,
                                                        int which) {
                                        ZipBlock value = zipBlockList
                                                .get(which);
                                        checkOutPaymentInterface
                                                .setBillingZipBlockData(value);
                                        billingLookupZipButton
                                                .setText(getResources().getString(
                                                        R.string.stencil__enroll_lookup_zip_clear));
                                        billingLookupZipButton.setTag("Clear");
                                    }
                                }).create();
                dialog.show();
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                        5, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        null,
                        getString(R.string.party_planning_zipcode_lookup_invalid),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Marks the cart closed: editableOrder is set false before the payload is serialized into
     * extra_data, so the stored JSON matches the closed state. OR-ing 1 sets only the lowest
     * status bit and keeps the others, for example flags 4 become 5.
     */
    private void updateCartClosed() {
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        mDataCheckOut.editableOrder = false;
        int flags = contentCart.getStatusFlags(mDataCheckOut.cartId);

        // mark the cart as closed
        flags = flags | 1;

        ContentValues valuesCard = new ContentValues();

        valuesCard
                .put("total", String.valueOf(mDataCheckOut.totals.initialOrderTotals.TotalAmount));
        valuesCard.put("sincronized", flags);

        String extraData = gson.toJson(mDataCheckOut);
        valuesCard.put("extra_data", extraData);
        contentCart.updateByCartId(valuesCard, mDataCheckOut.cartId);

        // partyId "0" marks an order not tied to a party, as in closeFragments; only real parties
        // get their state updated.
        if (!mDataCheckOut.partyId.equals("0")) {
            //check if there is more opened carts in the selected party excluding the current one.
            int newPartyState;
            // The cart row was written above before this query runs. The party becomes state 1
            // while any cart in it is still open and state 2 otherwise.
            if (contentCart.hasOpenCarts(mDataCheckOut.partyId)) {
                newPartyState = 1;
            } else {
                newPartyState = 2;
            }

            StencilContentUri content = new StencilContentUri(getActivity());
            ContentValues valuesParty = new ContentValues();
            valuesParty.put("state", newPartyState);
            getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty, "party_id=?", new String[]{mDataCheckOut.partyId});
        }
    }

    /**
     * Asks the carts provider whether this checkout's cart is the shopping cart;
     * processSubmitOrder uses it to skip blocking that cart.
     */
    private boolean isShoopingCart() {
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        return contentCart.isShoppingCart(mDataCheckOut.cartId);
    }

    /**
     * Marks the cart blocked: like updateCartClosed it freezes the order and stores the total and
     * payload, but it sets is_bloqued and leaves the status flags as they are.
     */
    private void updateCartBloqued() {
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        mDataCheckOut.editableOrder = false;

        ContentValues valuesCard = new ContentValues();

        valuesCard
                .put("total", String.valueOf(mDataCheckOut.totals.initialOrderTotals.TotalAmount));
        valuesCard.put("is_bloqued", 1);

        String extraData = gson.toJson(mDataCheckOut);
        valuesCard.put("extra_data", extraData);
        contentCart.updateByCartId(valuesCard, mDataCheckOut.cartId);
    }

    /**
     * Creates the local party row for a booked party and an empty host cart for it. One
     * currentTimeMillis value is used as the host cart id and as both creation dates, so party and
     * cart share that number. The cart is named from the customer's first name, " - " and today's
     * yyMMdd date, has total "0", cart_type "0", is_host 1 and is linked to the booked party id.
     */
    private void saveParty(SubmitOrderResponse respSubmitOrder) throws LeapException {
        PartyPojo partyPojo = getData(mDataCheckOut);
        Long tempPartyId = System.currentTimeMillis();
        String cartId = String.valueOf(tempPartyId);
        // The booked party id replaces whatever member id getData copied into the host.
        partyPojo.Host.MemberId = respSubmitOrder.BookPartyId;
        partyPojo.state = 2;
        partyPojo.hostCartId = cartId;

        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues partyValues = new ContentValues();
        partyValues.put("party_id", respSubmitOrder.BookPartyId);
        partyValues.put("subscriber_id", mDataCheckOut.customerId);
        partyValues.put("name", mDataCheckOut.submitOrder.Booking.BookName);
        partyValues.put("host_name", mDataCheckOut.Customer.FirstName + " " + mDataCheckOut.Customer.LastName);
        partyValues.put("state", 2);
        partyValues.put("json_data", getPartyJson(partyPojo));
        partyValues.put("creation_date", String.valueOf(tempPartyId));
        getActivity().getContentResolver().insert(content.getPartiesUri(), partyValues);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        Date date = Calendar.getInstance().getTime();
        String nameDate = sdf.format(date);

        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_id", cartId);
        cartValues.put("cart_type", "0");
        cartValues.put("creation_date", String.valueOf(tempPartyId));
        cartValues.put("name", mDataCheckOut.Customer.FirstName + " - " + nameDate);
        cartValues.put("total", "0");
        cartValues.put("buyerType", mDataCheckOut.Customer.MemberType);
        cartValues.put("buyer", mDataCheckOut.customerId);
        cartValues.put("type_order", 0);
        cartValues.put("sincronized", 0);
        cartValues.put("extra_data", JsonExtraData.getJsonItems(getActivity(), null, String.valueOf(tempPartyId), cartId));
        cartValues.put("is_host", 1);
        cartValues.put("party_id", respSubmitOrder.BookPartyId);
        contentCarts.insert(cartValues);

    }


    private String getPartyJson(PartyPojo party) {
        return gson.toJson(party);
    }


    /**
     * Fills the cached party object from the checkout customer and booking. Party name and date
     * change only when the booking has a non-empty name, and the host member id only when the
     * customer has one. Any exception, such as a null Customer, is caught and the partly filled
     * object is returned.
     */
    public PartyPojo getData(CheckOutPojo mCheckOutPojo) {
        mPartyPojo = ensureNotNull(mPartyPojo);
        try {

            if (mCheckOutPojo.submitOrder.Booking != null && mCheckOutPojo.submitOrder.Booking.BookName != null && !mCheckOutPojo.submitOrder.Booking.BookName.isEmpty()) {
                mPartyPojo.PartyName = mCheckOutPojo.submitOrder.Booking.BookName;
                mPartyPojo.PartyDate = mCheckOutPojo.submitOrder.Booking.EventDate;
            }

            mPartyPojo.CorporateId = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.FirstName = mCheckOutPojo.Customer.FirstName;
            mPartyPojo.Host.LastName = mCheckOutPojo.Customer.LastName;
            if (mCheckOutPojo.Customer.MemberId != null && !mCheckOutPojo.Customer.MemberId.isEmpty()) {
                mPartyPojo.Host.MemberId = mCheckOutPojo.Customer.MemberId;
            }
            mPartyPojo.Host.MemberType = "Customer";
            mPartyPojo.Host.EnrollerID = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.SponsorID = mCheckOutPojo.Customer.EnrollerID;
            mPartyPojo.Host.Phone = mCheckOutPojo.Customer.Phone;
            mPartyPojo.Host.Email = mCheckOutPojo.Customer.Email;

            // The ship and bill address objects are shared with the customer, not copied, and the
            // ship address also serves as the party address.
            mPartyPojo.ShipAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.PartyAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.BillAddress = mCheckOutPojo.Customer.BillAddress;
            mPartyPojo.Host.ShipAddress = mCheckOutPojo.Customer.ShipAddress;
            mPartyPojo.Host.BillAddress = mCheckOutPojo.Customer.BillAddress;
        } catch (Exception e) {
            e.printStackTrace();
        }
        return mPartyPojo;
    }


    /**
     * Leaves checkout after a successful order. Outside the catalog it swaps in an orders list:
     * single orders when partyId is "0", with an expandable list on tablets, and the parties
     * orders list otherwise. From the catalog it finishes a DynamicCatalogActivity, or pops the
     * back stack of each fragment tagged "cart" and then notifies onFinishPaymentListener.
     */
    private void closeFragments() {
        if (!isFromCatalog) {
            if (mDataCheckOut.partyId.equals("0")) {
                Fragment fragment;
                if (isTablet()) {
                    fragment = new ExpandableSingleOrdersFragment();
                } else {
                    fragment = new PartySingleOrdersFragment();
                }
                ((MainActivity) getActivity())
                        .replaceFragment(fragment);
            } else {
                Fragment fragment = new PartyPartiesOrdersFragment();
                ((MainActivity) getActivity())
                        .replaceFragment(fragment);
            }
        } else {
            Activity activity = getActivity();
            if (activity instanceof DynamicCatalogActivity) {
                activity.finish();
            } else {
                List<Fragment> list = getFragmentManager().getFragments();
                for (Fragment f : list) {
                    try {
                        if (f.getTag() != null) {
                            if (f.getTag().equals("cart")) {
                                f.getFragmentManager().popBackStack();
                            }
                        }

                    } catch (NullPointerException e) {
                        e.printStackTrace();
                    }
                }
                if (onFinishPaymentListener != null) {
                    onFinishPaymentListener.onFinishPayment("Payment");
                }
            }
        }
    }

    /**
     * Builds a new shopping cart with party id "0" that refreshes itself; the static mFromMenu
     * flag makes the shopping cart open.
     */
    private void createMyShoppingCart() {
        Cart mCart = new Cart(getActivity());
        mCart.setPartyId("0");
        mCart.setRefreshCart(true);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.mCartUtils = new CartUtils(getActivity());
        Cart.mFromMenu = true; // Open the shopping cart
        Utils.createNewShoppingCart(null, mobileLibraryManager,
                "Customer", getActivity(), mCart);
    }


    /**
     * Shows the exception message, or the generic payment error when it has none, in a dialog with
     * id 1, which the click handlers ignore. A LeapException with code 421 or 422 is also logged
     * as "messageType|description".
     */
    @Override
    public void onError(String messageType, Exception e) {
        String message = e.getMessage();
        if (message == null)
            message = getString(R.string.stencil__enroll_payment_error);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
                MyAlertDialogFragment.ARG_DIALOG_ERROR,
                getString(R.string.stencil__dialog_Error), message,
                getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);

        if (e instanceof LeapException) {
            LeapException ex = (LeapException) e;
            if (ex.code == 422 || ex.code == 421) {
                ttaService.sendLog("Error",
                        messageType + "|" + ex.description, "", "", "", "");
            }
        }
    }


    /**
     * Only the result "OK" continues. A new card is first checked against the saved anonymous
     * cards, and a duplicate shows an error instead of add_card; a saved card goes straight to
     * sale.
     */
    @Override
    public void onConfirmationCode(String result) {
        if (result.equals("OK")) {
            if (checkOutPaymentInterface.isCardInfoEnabled()) {
                Card card = checkOutPaymentInterface.getCard();
                if (!alreadyAddedCardNumber(card.Number)) { // Check if card is already added
                    executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "add_card").future());
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
                            ERROR_SUBMIT, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__credit_card_already_added),
                            getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else {
                Card card = checkOutPaymentInterface.getSelectedCard();
                executor.execute(new PaymentTask(getActivity(), this, mDataCheckOut, card, "sale").future());
            }
        }
    }

    @Override
    public void onForgotPinSuccessful() {

    }

    @Override
    public void onForgotPinError(String error) {

    }


    /**
     * Stores whether the local cart is blocked and shows the blocked-cart message when it is.
     */
    @Override
    public void validateStatusCart() { // Validate if cart is editable or it is bloqued
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        cartBloqued = contentCart.isBloquedCart(mDataCheckOut.cartId);
        if (cartBloqued) {
            // Show Error message "The cart is bloqued"
            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                    CheckOutPaymentFragment.this, 1,
                    MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    null, getString(R.string.stencil__cart_bloqued_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }


    /**
     * Submits only editable orders that pass the form check. With security on, the PIN dialog
     * decides and the payment chain starts from onConfirmationCode; with security off the
     * submit-order message is sent directly and no PaymentTask runs.
     */
    @Override
    public void validateInfo() {
        super.validateInfo();
        if (isEditableOrder && check(true)) {
            if (sm.isSecurityOn()) { // Security is enabled
                FragmentManager fm = getFragmentManager();
                PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
                signDialogFragment.setListenerPIN(this);
                signDialogFragment.setListenerForgotPIN(this);
                signDialogFragment.show(fm, "fragment_pin");
            } else {
                String messageType = "PPSubmitOrder";
                if (getArguments().containsKey("MessageType")) {
                    messageType = getArguments().getString("MessageType");
                }
                MessengerTask.execute(getActivity(), this,
                        checkOutPaymentInterface.getSubmitOrder(mDataCheckOut),
                        messageType);
            }
        }
    }

    /**
     * Compares the card against the JSON array in the profile's "AnonymousCreditCards" extension,
     * matching on the full number or on everything from index 12, which is the last four digits of
     * a 16-digit number. Any exception, including a number shorter than 12 characters, makes the
     * result false.
     */
    private boolean alreadyAddedCardNumber(String number) {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO anonymousCreditCardsExtension = authenticatorService.getExtension(profile, "AnonymousCreditCards");
            if (anonymousCreditCardsExtension != null) {
                String jsonString = anonymousCreditCardsExtension.getValue();
                Card[] cards = gson.fromJson(jsonString, Card[].class);
                for (Card card : cards) {
                    String numberEnds = number.substring(12);
                    String numberMaskedEnds = card.NumberMasked.substring(12);
                    if (card.Number.equals(number) || numberEnds.equals(numberMaskedEnds))
                        return true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return false;
    }

    /**
     * Starts a swipe when a reader is connected and otherwise hands off to
     * PaymentUtils.callCardReader; inside the catalog activity it also sets that activity's
     * isShopping flag.
     */
    private void callCardReader() {
        if (isReaderConnected()) {
            setStartSwipeCard();
        } else {
            PaymentUtils.callCardReader(getActivity(), this);
        }

        if (getActivity() instanceof DynamicCatalogActivity) {
            ((DynamicCatalogActivity) getActivity()).isShopping = true;
        }
    }

    /**
     * Receives the data from card reader *
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only results carrying a card.io scan extra are handled; other results go no further than
        // the superclass.
        super.onActivityResult(requestCode, resultCode, data);

        // Check if called by card reader
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            // Spaces are stripped from the formatted number, so "1234 5678" becomes "12345678";
            // expiry month and year are copied only when card.io reports them valid.
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            Card card = Card.createEmpty();
            card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
            card.CardName = scanResult.cardholderName;
            if (scanResult.isExpiryValid()) {
                card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
                card.ExpirationYear = String.valueOf(scanResult.expiryYear);
            }

            checkOutPaymentInterface.fillCard(card);
        }
    }


    /**
     * SUCCESS_SUBMIT gets the success style and cannot be cancelled, so the user can only leave it
     * with its button, which runs closeFragments; every other id gets the error style and title.
     */
    private void showDialogWithId(int id, String message, String positive, String negative) {
        DialogFragment dialog;
        if (id != SUCCESS_SUBMIT) {
            final String title = getString(R.string.stencil__dialog_Error);
            dialog = MyAlertDialogFragment.newInstance(CheckOutPaymentFragment.this, id,
                    MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message, positive, negative, null);

        } else {
            final String title = getString(R.string.stencil__confirmation_order_success_title);
            dialog = MyAlertDialogFragment.newInstance(CheckOutPaymentFragment.this, id,
                    MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message, positive, negative, null);
        }

        if (id == SUCCESS_SUBMIT) {
            dialog.setCancelable(false); // disable cancel and close action of the dialog
        }
        showDialogOnTop(dialog);
    }


    /**
     * Logs one order-placement event with the order total and type, then one per item, for example
     * Qty 2 and Price 9.5 give "action=orderedSKU;items=2;itemPrice=9.5;".
     */
    private void sendTTA() {
        String detailActionParams = "";
        String elementName = "";

        detailActionParams = "action=placeOrder;orderTotal=" + String.valueOf(mDataCheckOut.totals.initialOrderTotals.TotalAmount);
        elementName = mDataCheckOut.submitOrder.OrderType;
        ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");

        List<OrderItem> items = mDataCheckOut.submitOrder.Items;
        for (OrderItem orderItem : items) {
            elementName = orderItem.Sku;
            detailActionParams = "action=orderedSKU;items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";

            ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");
        }
    }


    /**
     * Opens the donations dialog with the current donations and the amount they apply to: subtotal
     * plus tax plus shipping minus discount, so 100 + 8 + 5 − 10 gives 103. The editable flag lets
     * the dialog show donations read-only for a frozen order.
     */
    @Override
    public void OnDonationsClick() {
        final DonationsDialogFragment donationsFragment = new DonationsDialogFragment();

        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", mDataCheckOut.submitOrder.Donations);
        args.putDouble("extraDonationsValue", mDataCheckOut.totals.initialOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", mDataCheckOut.totals.initialOrderTotals.SubtotalAmount + mDataCheckOut.totals.initialOrderTotals.TaxAmount + mDataCheckOut.totals.initialOrderTotals.ShippingCost - mDataCheckOut.totals.initialOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", mDataCheckOut.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mDataCheckOut.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }


    /**
     * Turns raw swipe data into a Card and fills the card fields, as onActivityResult does for a
     * scanned card.
     */
    @Override
    public void onDataResponseCard(String dataCard) {
        Card card = PaymentCard.getCardFromData(dataCard);
        checkOutPaymentInterface.fillCard(card);
    }


    /**
     * Reader connection changes need no action on this screen.
     */
    @Override
    public void onSwitchConnectionChanged(boolean connected) {

    }
}
