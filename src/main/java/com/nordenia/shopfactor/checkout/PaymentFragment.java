/*
 * Runs the last checkout step: it shows order totals, lists saved cards from the profile's
 * "AnonymousCreditCards" extension, and lets the user either pick one of those cards or type a new
 * one. The Finish button first validates the form. It may then ask for a PIN, or register an
 * anonymous identity through MessengerTask and AnonymousUserInfoTask, before the payment starts. A
 * new card is sent to the gateway as "AddRecurringCreditCard", stored by SaveCardTask, and then
 * charged through processPayment. A saved card goes straight to processPayment, where
 * "ProcessCreditCard" success triggers the order submission, and its reply shows a success or
 * error dialog. The fieldsEnabled flag picks between the new-card and saved-card paths, and all
 * gateway requests run one at a time on a single-thread executor.
 */
package com.nordenia.shopfactor.checkout;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.gateway.ipayment.IPManager;
import com.nordenia.gateway.ipayment.entity.ProcessCreditCard;
import com.nordenia.gateway.ipayment.entity.RecurringCreditCard;
import com.nordenia.gateway.ipayment.entity.ResponseIPayment;
import com.nordenia.gateway.ipayment.task.IPGatewayListener;
import com.nordenia.gateway.ipayment.task.IPGatewayTask;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.PinDialogFragment;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.CCSpinner;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Gets callbacks from the payment gateway, the PIN dialog, MessengerTask and its own alert
 * dialogs. Dialog ids drive follow-up actions: 4 is order success, 5 is a payment error with
 * retry, and 6 asks the user to confirm an identity. Ids 0 and 1 are plain error dialogs with no
 * follow-up action.
 */
public class PaymentFragment extends BaseFragment implements IPGatewayListener,
        PinDialogFragment.PinDialogListener,
        PinDialogFragment.ForgotPinDialogListener,
        TaskListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Extension key read after an identity switch, to copy the anonymous user info into the
     * settings.
     */
    static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
    /**
     * A single-thread executor, so gateway requests queue and run strictly one after another. The
     * cast in onDestroy relies on Executors.newSingleThreadExecutor returning an ExecutorService.
     */
    final Executor executor = Executors.newSingleThreadExecutor();

    // GUI ELEMENTS
    private TextView ammountTextView;
    private TextView sponsorshipPaymentSelectCcTv;
    private TextView sponsorshipPaymentTv;
    private LinearLayout sponsorshipPaymentLayout;
    private CCSpinner stencilPaymentCreditCards;
    private PopupEditText shopfactorCreditCardNumber;
    private PopupEditDate shopfactorCreditCardExpDate;
    private PopupEditText shopfactorCreditCardVerification;
    private PopupEditText shopfactorCreditCardZip;
    private PopupEditText shopfactorFirstName;
    private PopupEditText shopfactorLastName;
    private PopupEditText shopfactorEmail;
    private PopupEditText shopfactorPhone;
    private Button newButton;
    /**
     * Receives the view in onViewCreated and the checkout totals in calculateTotals, in that
     * order.
     */
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    /**
     * Read from the fragment arguments. It provides the action bar title, the checkout JSON, and
     * the next fragment shown after an identity switch.
     */
    private NavegationManager navigationManager;
    /**
     * Mirrors the last setCardInfoEnabled call. True means the user is typing a new card, so
     * processCard registers it first. False means a saved card is selected, so processPayment
     * charges its token directly.
     */
    private boolean fieldsEnabled;
    private List<TradeMark> tradeMarks;
    /**
     * Parsed checkout data: totals for display and charging, cartId to mark as synchronized, and
     * submitJson, the order body that processCheckout extends.
     */
    private CheckOutPojo mDataCheckOut;
    /**
     * Built by saveData. AnonymousUserInfoTask later rewrites its AnonymousId when the server
     * returns a different identity.
     */
    private String jsonUserInfo;
    /**
     * The subscriber id captured in saveData, before any identity switch. Carts owned by it are
     * moved to the new subscriber afterwards.
     */
    private String currentSubscriber;
    /**
     * Held while the "Are you this?" dialog (id 6) is open. onPositiveClick passes it to
     * AnonymousUserInfoTask.
     */
    private String pendingAnonymousId;
    private String pendingFullName;
    /**
     * Filled by dependency injection, not by this class. Every use below assumes injection has
     * happened before the view is created.
     */
    @Inject
    private SettingsManager sm;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private Application application;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Inflates with a null parent, so the root view's layout params are not resolved against
        // the container.
        return inflater.inflate(R.layout.shopfactor__fragment_checkout_payment, null);
    }

    @Override
    public void onDestroy() {
        ((ExecutorService) executor).shutdown();
        super.onDestroy();
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        // The arguments must carry the navigation manager under this key, because the very next
        // call dereferences it.
        navigationManager = getArguments().getParcelable("NavegationManager_ARG_KEY");

        ActionBarCustomizationUtil.makeActionBar(navigationManager.getFragmentTitle(this),
                getString(R.string.stencil__finish), 0,
                new View.OnClickListener() {

                    @Override
                    public void onClick(View v) {
                        // Branch order matters. The PIN dialog comes first, then identity
                        // registration if the identity fields are visible, then payment. Each
                        // branch eventually reaches processCard or processPayment.
                        if (check(true)) {

                            if (sm.isSecurityOn()) {
                                FragmentManager fm = getFragmentManager();
                                PinDialogFragment signDialogFragment = (PinDialogFragment.newInstance());
                                signDialogFragment.setListenerPIN(PaymentFragment.this);
                                signDialogFragment.setListenerForgotPIN(PaymentFragment.this);
                                signDialogFragment.show(fm, "fragment_pin");
                            } else if (shopfactorEmail.isShown()) {
                                try {
                                    saveData();
                                } catch (LeapException e) {
                                    onError("AnonymousNamed", e);
                                }
                            } else {

                                if (fieldsEnabled) {
                                    processCard();
                                } else {
                                    // Refills the fields from the selected saved card and charges
                                    // that card's token. The fields are then disabled again, which
                                    // leaves fieldsEnabled false for the next tap.
                                    setCardInfoEnabled(true);
                                    fillCardInformation((CreditCardItem) stencilPaymentCreditCards
                                            .getSelectedItem());
                                    processPayment((CreditCardItem) stencilPaymentCreditCards
                                            .getSelectedItem());
                                    setCardInfoEnabled(false);
                                }
                            }
                        }
                    }

                },
                getString(R.string.stencil__back), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Back simply pops this fragment and does not cancel a gateway request
                        // that is already queued.
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());
        ammountTextView = (TextView) view
                .findViewById(R.id.networkbuilder__myorder_totals_button_ammount);
        sponsorshipPaymentSelectCcTv = (TextView) view
                .findViewById(R.id.sponsorship_payment_select_cc_tv);
        stencilPaymentCreditCards = (CCSpinner) view
                .findViewById(R.id.stencil__payment_credit_cards);
        sponsorshipPaymentTv = (TextView) view.findViewById(R.id.sponsorship_payment_tv);
        sponsorshipPaymentLayout = (LinearLayout) view.findViewById(R.id.sponsorship_payment_layout);
        shopfactorCreditCardNumber = (PopupEditText) view
                .findViewById(R.id.shopfactor__credit_card_number);
        shopfactorCreditCardExpDate = (PopupEditDate) view
                .findViewById(R.id.shopfactor__credit_card_exp_date);
        shopfactorCreditCardVerification = (PopupEditText) view
                .findViewById(R.id.shopfactor__credit_card_verification);
        shopfactorCreditCardZip = (PopupEditText) view
                .findViewById(R.id.shopfactor__credit_card_zip);

        shopfactorFirstName = (PopupEditText) view
                .findViewById(R.id.shopfactor__update_account_firstname);
        shopfactorLastName = (PopupEditText) view
                .findViewById(R.id.shopfactor__update_account_lastname);
        shopfactorEmail = (PopupEditText) view
                .findViewById(R.id.shopfactor__update_account_email);
        shopfactorPhone = (PopupEditText) view
                .findViewById(R.id.shopfactor__update_account_mobile_phone);

        newButton = (Button) view.findViewById(R.id.networkbuilder__payment__new_card);

        // Picking a saved card shows its details in read-only fields. Focus then moves to the
        // new-card button.
        stencilPaymentCreditCards.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position,
                                       long id) {
                setCardInfoEnabled(true);
                fillCardInformation((CreditCardItem) stencilPaymentCreditCards.getSelectedItem());
                setCardInfoEnabled(false);
                newButton.requestFocus();
            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {

            }
        });

        // Clears the card fields for a new card and masks the number and CVV while typing.
        // Enabling the fields sets fieldsEnabled, so the next Finish goes through processCard.
        newButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                setCardInfoEnabled(true);
                fillCardInformation(Card.createEmpty());

                shopfactorCreditCardNumber.setTransformationMethod(new
                        AsteriskCardPasswordTransformationMethod());
                shopfactorCreditCardVerification.setTransformationMethod(new
                        AsteriskPasswordTransformationMethod(true));
            }
        });

        stencilPaymentCreditCards.setNextFocusDownId(R.id.networkbuilder__payment__new_card);

        // The checkout JSON must be parsed before calculateTotals, because that method reads
        // mDataCheckOut.totals.
        String jsonData = navigationManager.getJsonData(getActivity());
        mDataCheckOut = gson.fromJson(jsonData, CheckOutPojo.class);
        calculateTotals();
        // reloadCards decides the initial enabled state of the spinner, the new-card button and
        // the card fields.
        reloadCards();

        // Runs after reloadCards and sets only the visibility of the identity fields.
        showEmailUser();

    }

    /**
     * Shows the four identity fields only when no anonymous user info is stored and the
     * PAYMENT_IDENTIFIABLE_ACTION flag is true. Otherwise all four are hidden, which later makes
     * the Finish button skip identity registration.
     */
    private void showEmailUser() {
        boolean actionIdentifiable =
                application.getResources().getBoolean(R.bool.PAYMENT_IDENTIFIABLE_ACTION);
        String aUserInfo = sm.getAnonymousUserInfo();
        if (aUserInfo == null && actionIdentifiable) {
            shopfactorFirstName.setVisibility(View.VISIBLE);
            shopfactorLastName.setVisibility(View.VISIBLE);
            shopfactorEmail.setVisibility(View.VISIBLE);
            shopfactorPhone.setVisibility(View.VISIBLE);
        } else {
            shopfactorFirstName.setVisibility(View.GONE);
            shopfactorLastName.setVisibility(View.GONE);
            shopfactorEmail.setVisibility(View.GONE);
            shopfactorPhone.setVisibility(View.GONE);
        }
    }

    /**
     * Validates again, then builds the user info from the identity fields plus the current
     * profile's anonymous id. It sends that info as an "AnonymousNamed" message; the reply arrives
     * in onResponse(String, String). The subscriber id is saved first, so carts can be moved if
     * the identity changes.
     */
    private void saveData() throws LeapException {
        if (check(true)) {
            AnonymousUserInfo userInfo = new AnonymousUserInfo();
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            userInfo.FirstName = shopfactorFirstName.getText().toString();
            userInfo.LastName = shopfactorLastName.getText().toString();
            userInfo.Email = shopfactorEmail.getText().toString();
            userInfo.Mobile = shopfactorPhone.getText().toString();
            userInfo.AnonymousId = profile.anonymousId;
            jsonUserInfo=gson.toJson(userInfo);
            currentSubscriber = profile.subscriberId;
            MessengerTask.execute(getActivity(), this, jsonUserInfo, "AnonymousNamed");
        }
    }

    /**
     * Assigns the checkout totals object itself, not a copy, so calculate() updates
     * mDataCheckOut.totals in place before the public-order view is refreshed.
     */
    private void calculateTotals() {
        mTotalsHelper.mTotals = mDataCheckOut.totals;
        mTotalsHelper.mTotals.calculate();
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
    }

    /**
     * A card with an empty CardName shows its number field unmasked; any other card shows it
     * masked. The expiry text is month + "-" + year, the layout that processCheckout and saveCard
     * later split.
     */
    private void fillCardInformation(Card card) {
        if (card.CardName.isEmpty()) {
            shopfactorCreditCardNumber.setTransformationMethod(null);
        } else {
            shopfactorCreditCardNumber
                    .setTransformationMethod(new AsteriskCardPasswordTransformationMethod(false));
        }
        shopfactorCreditCardNumber.setText(card.CardName);
        shopfactorCreditCardNumber.setText(card.NumberMasked);
        shopfactorCreditCardZip.setText(card.Address_2.Zip);
        shopfactorCreditCardVerification.setText(card.CVV);
        // A null or empty month blanks the date field instead of showing a lone "-".
        if (card.ExpirationMonth != null && !card.ExpirationMonth.equals("")) {
            String text = card.ExpirationMonth + "-" + card.ExpirationYear;
            shopfactorCreditCardExpDate.setText(text);
        } else {
            shopfactorCreditCardExpDate.setText("");
        }
    }

    /**
     * Deserializes the saved cards from the profile extension into spinner items. With at least
     * one card, the fields start read-only and the new-card button is active. With none, the
     * spinner and new-card button are disabled and the fields are editable, so Finish takes the
     * new-card path. A LeapException shows the error dialog.
     */
    private void reloadCards() {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

            ExtensionVO anonymousCreditCardsExtension =
                    authenticatorModule.getExtension(profile,
                            "AnonymousCreditCards");

            List<CreditCardItem> cardList = new ArrayList<PaymentFragment.CreditCardItem>();
            // A missing extension leaves the list empty, which leads to the no-card branch below.
            if (anonymousCreditCardsExtension != null) {
                String jsonString = anonymousCreditCardsExtension.getValue();
                CreditCardItem[] cards = gson.fromJson(jsonString, CreditCardItem[].class);
                cardList.addAll(Arrays.asList(cards));
            }
            ArrayAdapter<CreditCardItem> ccAdapter =
                    new ArrayAdapter<PaymentFragment.CreditCardItem>(getActivity(),
                            R.layout.item_dropdown_1_line, cardList);

            stencilPaymentCreditCards.setAdapter(ccAdapter);
            if (cardList.size() > 0) {
                setCardInfoEnabled(false);
                newButton.setEnabled(true);
            } else {
                newButton.setEnabled(false);
                stencilPaymentCreditCards.setEnabled(false);
                setCardInfoEnabled(true);
            }
        } catch (LeapException e) {
            onError("AnonymousCreditCards", e);
        }
    }

    /**
     * Toggles only the four card fields, never the identity fields, and records the state in
     * fieldsEnabled for the Finish, PIN and retry handlers.
     */
    private void setCardInfoEnabled(boolean enabled) {
        fieldsEnabled = enabled;
        for (View view : new View[] {
                shopfactorCreditCardNumber, shopfactorCreditCardExpDate,
                shopfactorCreditCardVerification, shopfactorCreditCardZip }) {
            view.setEnabled(enabled);
        }
    }

    /**
     * Dialogs opened by the alert fragments are routed through the base fragment's on-top
     * handling.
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
     * Handles gateway replies, comparing the code case-insensitively, so both "OK" and "ok" count
     * as success. A successful charge submits the order body from processCheckout, and a
     * successful card registration stores the card. Every other reply, including a failed
     * registration, shows the retry dialog with id 5.
     */
    @Override
    public void onResponse(String typeMessage, ResponseIPayment responseGateway) {

        if ("ProcessCreditCard".equals(typeMessage) &&
                responseGateway.code.toLowerCase().equals("ok")) {
            String messageType = "PPSubmitOrder";// MessageType by default
            // A "MessageType" argument overrides the default message type for the order
            // submission.
            if (getArguments().containsKey("MessageType")) {
                Bundle bundle = getArguments();
                messageType = bundle.getString("MessageType");
            }
            MessengerTask.execute(getActivity(), this, processCheckout(), messageType);
        } else if (typeMessage.equals("AddRecurringCreditCard") &&
                responseGateway.code.toLowerCase().equals("ok")) {
            saveCard(responseGateway);
        } else {
            // Masks the typed number with 'X' so the error text does not show the full card
            // number.
            String maskedNumer = CreditCardUtils.maskNumber(shopfactorCreditCardNumber.getText()
                    .toString(), 'X');
            String msg = getString(R.string.shopfactor__error_processing_payments_messages,
                    maskedNumer);
            // In this dialog the retry label sits on the negative button, so a retry arrives in
            // onNegativeClick with id 5.
            DialogFragment dialog = MyAlertDialogFragment
                    .newInstance(this, 5, 5, getString(R.string.stencil__dialog_Error),
                            msg, getString(R.string.cancel),
                            getString(R.string.party_planning__error_capture_retry),
                            null);

            showDialogOnTop(dialog);
        }

    }

    @Override
    public void onPositiveClick(int id) {
        // Id 4 is the order success dialog: the main activity clears its back stack, and any other
        // activity simply finishes.
        if (id == 4) {//return to previous screen - success register
            Activity act = getActivity();
            if (act instanceof WSHMainActivity) {
                ((WSHMainActivity) act).clearBackStack();
            } else {
                act.finish();
            }
        } else if (id == 6) {// confirmed identity
            // Id 6 means the user confirmed the suggested identity, so the held id and name go to
            // the task.
            new AnonymousUserInfoTask().execute(pendingAnonymousId, pendingFullName);
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // Uses the number field's enabled state to choose the path. An editable field means a new
        // card to register; otherwise the saved card is charged again, leaving the fields enabled.
        if (id == 5) {// Retry process payment
            if (shopfactorCreditCardNumber.isEnabled()) {
                processCard();
            } else {
                setCardInfoEnabled(true);
                processPayment((CreditCardItem) stencilPaymentCreditCards
                        .getSelectedItem());
            }
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * "AnonymousNamed" replies come from saveData. Every other message type is treated as the
     * order submission reply.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if (messageType.equals("AnonymousNamed")) {
            try {
                JSONObject r = new JSONObject(msg);
                String AnonymousId = r.getString("AnonymousId");
                String name = r.getString("FirstName");
                String LastName = r.getString("LastName");
                // Trimming removes the space when a part is empty; for example, first name "A" and
                // last name "" give "A".
                String fullName = (name + " " + LastName).trim();
                // A missing id, the literal text "null" or an empty id counts as a failure. The
                // error dialog appears only when the Error object has a non-empty ErrorCode.
                if (AnonymousId == null || AnonymousId.equals("null") || AnonymousId.length() <= 0) {
                    JSONObject e = r.getJSONObject("Error");
                    String ErrorCode = e.getString("ErrorCode");
                    if (ErrorCode.length() > 0) {
                        Error err = new Error();
                        err.ErrorCode = ErrorCode;
                        err.Message = e.getString("Message");

                        String errorTitle = getString(R.string.stencil__dialog_alert_title);
                        DialogFragment dialog =
                                MyAlertDialogFragment.newInstance(this, 1, e, errorTitle,
                                        getString(android.R.string.ok));
                        showDialogOnTop(dialog);
                    }
                } else {
                    Profile profile =
                            mobileLibraryManager.getProfileService().getCurrentProfile();
                    // When the server returns a different identity with the same first and last
                    // name as the profile, the switch happens without asking. With a different
                    // name, the values are held and the user confirms through dialog 6. When the
                    // id equals the current one, the task runs anyway to refresh the profile and
                    // continue payment.
                    if (!profile.anonymousId.equals(AnonymousId)) {
                        if (name.equals(profile.firstName) &&
                                LastName.equals(profile.lastName)) {
                            new AnonymousUserInfoTask().execute(AnonymousId, fullName);
                        } else {
                            pendingAnonymousId = AnonymousId;
                            pendingFullName = fullName;
                            DialogFragment dialog =
                                    MyAlertDialogFragment.newInstance(this, 6, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                                            "Are you this?",
                                            fullName,
                                            getString(android.R.string.yes),
                                            getString(android.R.string.no),
                                            null);
                            showDialogOnTop(dialog);
                        }
                    } else {
                        new AnonymousUserInfoTask().execute(AnonymousId, fullName);
                    }
                }
            } catch (Exception e) {
                onError(messageType, e);
            }
        } else {
            // A reply that Gson parses to null becomes the 11000 error. The consultant status is
            // checked before the payment status, and the payment check runs only while no error is
            // set, so the consultant error wins.
            SubmitEnroll respSubmitEnroll = gson.fromJson(msg,
                    SubmitEnroll.class);
            Error err = null;
            if (respSubmitEnroll == null) {
                err = new Error();
                err.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
                err.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
            } else if (err == null && respSubmitEnroll.Consultant != null
                    && respSubmitEnroll.Consultant.ResponseStatus != null
                    && respSubmitEnroll.Consultant.ResponseStatus.ErrorCode != null) {
                err = new Error();
                err.ErrorCode = respSubmitEnroll.Consultant.ResponseStatus.ErrorCode;
                err.Message = respSubmitEnroll.Consultant.ResponseStatus.Message;
            }
            if (err == null && respSubmitEnroll.Payment != null
                    && respSubmitEnroll.Payment.ResponseStatus != null
                    && respSubmitEnroll.Payment.ResponseStatus.ErrorCode != null) {
                err = new Error();
                err.ErrorCode = respSubmitEnroll.Payment.ResponseStatus.ErrorCode;
                err.Message = respSubmitEnroll.Payment.ResponseStatus.Message;
            }

            // On success the cart is marked synchronized and a new cart is started, but only when
            // the checkout had a cartId. The success dialog (id 4) then leaves the screen when
            // confirmed.
            if (err == null) {
                // guardando carrito
                if (mDataCheckOut.cartId != null) {
                    saveCart();
                }
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(this, 4, 4, getString(R.string.stencil__enroll_payment_credit_submit),
                                getString(R.string.shopfactor__order_success), getString(android.R.string.ok),
                                null, null);
                showDialogOnTop(dialog);
            } else {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment
                        .newInstance(this, 1, err, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);

            }
        }
    }

    /**
     * Sets the sincronized column to 1 on the row whose cart_id matches the checked-out cart, then
     * creates a fresh active cart.
     */
    private void saveCart() {
        // sincronizado
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues valuesCard = new ContentValues();
        valuesCard.put("sincronized", 1);
        content.update(valuesCard, "cart_id=?", new String[] { mDataCheckOut.cartId });
        // New active cart!
        createMyShoppingCart();
    }

    /**
     * Sets the static Cart.mFromMenu to true, which is shared by every Cart user, before asking
     * Utils to create a new "Customer" cart with party id "0".
     */
    private void createMyShoppingCart() {
        Cart mCart = new Cart(getActivity());
        mCart.setPartyId("0");
        mCart.setRefreshCart(true);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.mCartUtils = new CartUtils(getActivity());
        Cart.mFromMenu = true;
        Utils.createNewShoppingCart(null, this.mobileLibraryManager, "Customer",
                getActivity(), mCart);

    }

    /**
     * Uses dialog id 1, which onPositiveClick ignores, so the user stays on this screen after an
     * error.
     */
    @Override
    public void onError(String messageType, Exception exception) {
        String errorTitle = getString(R.string.stencil__dialog_alert_title);
        // Only a LeapException has a text of its own; any other exception gets the generic one.
        DialogFragment dialog = exception instanceof LeapException
                ? MyAlertDialogFragment.newInstance(this, 1, exception, errorTitle,
                        getString(android.R.string.ok))
                : MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, errorTitle,
                        getString(R.string.stencil__error_generic),
                        getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Builds one card from the typed fields and the initial order total, and puts it into the
     * "Payment" object of submitJson. Other fields of an existing Payment are kept and only Cards
     * is replaced. The expiry is split at fixed positions: month from characters 0–1, year from
     * index 3 onward. For example, "MM-YYYY" gives "MM" and "YYYY"; text shorter than 3 characters
     * throws.
     */
    private String processCheckout() {
        List<Card> cards = new ArrayList<Card>();
        Card card = Card.createEmpty();
        card.Address_2.Zip = shopfactorCreditCardZip.getText().toString();
        card.Number = shopfactorCreditCardNumber.getText().toString();
        String expDate = shopfactorCreditCardExpDate.getText().toString();
        card.ExpirationMonth = expDate.substring(0, 2);
        card.ExpirationYear = expDate.substring(3);
        card.CVV = shopfactorCreditCardVerification.getText().toString();
        card.Amount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
        cards.add(card);

        Payment payment = new Payment();
        try {
            JSONObject jObject = new JSONObject(mDataCheckOut.submitJson);

            // With no "Payment" key in the order body, a new empty Payment is used.
            if (jObject.has("Payment")) {
                payment = gson.fromJson(jObject.get("Payment").toString(), Payment.class);
            }
            payment.Cards = cards;

            jObject.put("Payment", new JSONObject(gson.toJson(payment)));
            return jObject.toString();
        } catch (JSONException e) {
            throw new RuntimeException(
                    "Revisar que la variable miembro WizardPojo.json no venga vacia. Esta deberia llenarse en los fragments anteriores.");
        }
    }

    /**
     * Reads the merchant credentials from the "CampaignData" extension and asks the gateway to
     * charge the card's token for the initial order total. The reply arrives in onResponse as
     * "ProcessCreditCard". Without the extension, the request is queued with null parameters.
     * Profile and JSON errors go to onError.
     */
    private void processPayment(Card card) {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO anonymousCampaingDataExtension =
                    authenticatorModule.getExtension(profile,
                            "CampaignData");
            IPManager ipManager = new IPManager(getActivity(), commonModuleManager);
            if (anonymousCampaingDataExtension != null) {
                String jsonString = anonymousCampaingDataExtension.getValue();

                JSONObject jsonObject = new JSONObject(jsonString);
                String user = jsonObject.getString("MerchantUser");
                String password = jsonObject.getString("MerchantPassword");
                String vendor = jsonObject.getString("MerchantVendor");
                ProcessCreditCard processCreditCard = new ProcessCreditCard();
                // Only the gateway token is sent, not the card number, so saved cards can be
                // charged with their fields empty or masked.
                processCreditCard.ccInfoKey = card.Token;
                processCreditCard.amount = String.valueOf(mDataCheckOut.totals.initialOrderTotals.TotalAmount);
                processCreditCard.extData = "";
                processCreditCard.invNum = "";
                processCreditCard.vendor = vendor;
                processCreditCard.userName = user;
                processCreditCard.password = password;
                List<BasicNameValuePair> params = ipManager.fillProccessCreditCard(processCreditCard);
                // The task's future is queued on the single-thread executor, so this request runs
                // after any earlier gateway call has finished.
                executor.execute(new IPGatewayTask(getActivity(), this, "ProcessCreditCard",
                        ipManager.getProccesURL(), params).future());
            } else {
                executor.execute(new IPGatewayTask(getActivity(), this, "ProcessCreditCard",
                        ipManager.getProccesURL(), null)
                        .future());
            }
        } catch (LeapException e) {
            onError("ProcessCreditCard", e);
        } catch (JSONException e) {
            onError("ProcessCreditCard", e);
        }
    }

    /**
     * Registers the typed card with the gateway as a recurring card, using the same "CampaignData"
     * credentials lookup as processPayment. Only the number, expiry text and zip come from the
     * form; the other fields are empty or fixed. A successful reply flows through onResponse to
     * saveCard, then SaveCardTask, then processPayment, so a new card is registered, stored and
     * then charged.
     */
    private void processCard() {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO anonymousCampaingDataExtension =
                    authenticatorModule.getExtension(profile,
                            "CampaignData");
            IPManager ipManager = new IPManager(getActivity(), commonModuleManager);
            if (anonymousCampaingDataExtension != null) {
                String jsonString = anonymousCampaingDataExtension.getValue();

                JSONObject jsonObject = new JSONObject(jsonString);
                String user = jsonObject.getString("MerchantUser");
                String password = jsonObject.getString("MerchantPassword");
                String vendor = jsonObject.getString("MerchantVendor");
                RecurringCreditCard recurringCreditCard = new RecurringCreditCard();

                recurringCreditCard.userName = user;
                recurringCreditCard.password = password;
                recurringCreditCard.vendor = vendor;
                recurringCreditCard.dayPhone = "";
                recurringCreditCard.nightPhone = "";
                recurringCreditCard.fax = "";
                recurringCreditCard.customerID = "";
                recurringCreditCard.customerName = "";
                recurringCreditCard.firstName = "";
                recurringCreditCard.lastName = "";
                recurringCreditCard.title = "";
                recurringCreditCard.department = "";
                recurringCreditCard.street1 = "";
                recurringCreditCard.street2 = "";
                recurringCreditCard.street3 = "";
                recurringCreditCard.city = "";
                recurringCreditCard.stateID = "";
                recurringCreditCard.province = "";
                recurringCreditCard.zip = "";
                recurringCreditCard.countryID = "";
                recurringCreditCard.email = "";
                recurringCreditCard.mobile = "";
                recurringCreditCard.contractID = "";
                recurringCreditCard.contractName = "";
                recurringCreditCard.billAmt = "";
                recurringCreditCard.taxAmt = "";
                recurringCreditCard.totalAmt = "";
                // Start and end both come from Utils.dateToString, with the billing period set to
                // "DAY".
                recurringCreditCard.startDate = Utils.dateToString();
                recurringCreditCard.endDate = Utils.dateToString();
                recurringCreditCard.billingPeriod = "DAY";
                recurringCreditCard.billingInterval = "";
                recurringCreditCard.maxFailures = "";
                recurringCreditCard.failureInterval = "";
                recurringCreditCard.emailCustomer = "";
                recurringCreditCard.emailMerchant = "";
                recurringCreditCard.emailCustomerFailure = "";
                recurringCreditCard.emailMerchantFailure = "";
                recurringCreditCard.ccAccountNum = shopfactorCreditCardNumber.getText().toString();
                // The expiry is sent exactly as shown in the date field, month-hyphen-year, not
                // split into parts.
                recurringCreditCard.ccExpdate = shopfactorCreditCardExpDate.getText().toString();
                recurringCreditCard.ccNameOnCard = "";
                recurringCreditCard.ccStreet = "";
                recurringCreditCard.ccZip = shopfactorCreditCardZip.getText().toString();
                recurringCreditCard.extData = "";

                List<BasicNameValuePair> params = ipManager.fillRecurringCreditCard(recurringCreditCard);
                executor.execute(new IPGatewayTask(getActivity(), this, "AddRecurringCreditCard",
                        ipManager.getRecurringURL(),
                        params).future());
            } else {
                executor.execute(new IPGatewayTask(getActivity(), this, "AddRecurringCreditCard",
                        ipManager.getRecurringURL(),
                        null).future());
            }

        } catch (LeapException e) {
            onError("AddRecurringCreditCard", e);
        } catch (JSONException e) {
            onError("AddRecurringCreditCard", e);
        }

    }

    /**
     * Stores only the masked number and masked CVV. The charge later uses Token, the gateway's
     * ccInfoKey from the registration reply. The card brand is derived from the typed number, and
     * the expiry is split the same way as in processCheckout.
     */
    private void saveCard(ResponseIPayment responseGateway) {
        Card card = Card.createEmpty();
        card.Address_2.Zip = shopfactorCreditCardZip.getText().toString();
        card.NumberMasked =
                CreditCardUtils.maskNumber(shopfactorCreditCardNumber.getText().toString(), 'X');
        card.CVV = CreditCardUtils.maskCCV(shopfactorCreditCardVerification.getText().toString(),
                'X');
        String expDate = shopfactorCreditCardExpDate.getText().toString();
        card.ExpirationMonth = expDate.substring(0, 2);
        card.ExpirationYear = expDate.substring(3);
        card.Trademark =
                CreditCardUtils.getPropayType(CreditCardUtils
                        .getCardType(shopfactorCreditCardNumber
                                .getText().toString()));
        card.Token = responseGateway.ccInfoKey;

        new SaveCardTask().execute(card);
    }

    /**
     * Result of the PIN dialog; only "OK" continues. This path goes straight to payment without
     * the identity registration that the Finish button may run. On the saved-card branch, the
     * fields stay enabled afterwards.
     */
    @Override
    public void onConfirmationCode(String result) {
        if (result.equals("OK")) {
            if (fieldsEnabled) {
                processCard();
            } else {
                setCardInfoEnabled(true);
                processPayment((CreditCardItem) stencilPaymentCreditCards
                        .getSelectedItem());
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
     * Moves the carts stored under the old subscriber id to the new one.
     */
    private void updateSubscriberIdCart(String oldSubscriber, String currentSubscriber) {
        ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
        contentUriCarts.updateSubscriberCartById(oldSubscriber,currentSubscriber);
    }

    /**
     * Saved cards are deserialized into this subclass so that the spinner shows "brand - masked
     * number".
     */
    private class CreditCardItem extends Card {
        @Override
        public String toString() {
            return CreditCardUtils.getCardTypeFromPropayType(this.Trademark) + " - " + NumberMasked;
        }
    }

    /**
     * Adds a card to the profile's saved-card list and then charges it. A progress dialog stays
     * open while the profile is read, the list extended, written back as a String extension and
     * the profile updated. On success, processPayment runs with the stored card's token; a
     * LeapException is shown through onError.
     */
    private class SaveCardTask extends AsyncTask<Card, Void, Card> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            exception = null;
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Card doInBackground(Card... params) {

            try {
                Profile profile =
                        mobileLibraryManager.getProfileService().getCurrentProfile();

                ExtensionVO anonymousCreditCardsExtension =
                        authenticatorModule.getExtension(profile,
                                "AnonymousCreditCards");

                List<Card> cardList;
                if (anonymousCreditCardsExtension != null) {
                    String jsonString = anonymousCreditCardsExtension.getValue();

                    // The stored list is read as plain cards. The new card is appended without
                    // comparing it to existing entries.
                    Card[] cards = gson.fromJson(jsonString, Card[].class);
                    cardList = new ArrayList<Card>();
                    cardList.addAll(Arrays.asList(cards));
                } else {
                    cardList = new ArrayList<Card>();
                }
                cardList.add(params[0]);
                profile.writeExtension((Extension) authenticatorModule.createExtension(
                        "AnonymousCreditCards",
                        "String", gson.toJson(cardList)));
                ProfileServiceImpl profileService =
                        (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                profileService.updateProfile(profile);
            } catch (LeapException ex) {
                exception = ex;
            }

            // Returns the input card even after a failure; onPostExecute checks the exception
            // before using it.
            return params[0];
        }


        @Override
        protected void onPostExecute(Card param) {
            dismissDialogOnTop(progress);
            if (exception == null) {
                processPayment(param);
            } else {
                onError("AddRecurringCreditCard", exception);
            }
        }
    }

    /**
     * Takes two parameters, the anonymous id and the full name. When the id differs from the
     * profile's, it rewrites jsonUserInfo, saves the id, and logs in anonymously with the app's
     * default PIN if not logged in. It sets up clearances if they are missing, then logs in again
     * with notification. It always reloads the profile afterwards and copies the anonymous user
     * info extension into the settings. On success it moves to the next checkout fragment and
     * starts payment the same way the Finish button does.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {

        private Exception exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            exception = null;
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params) {

            try {
                String guid = params[0];
                String fullName = params[1];
                ProfileServiceImpl profileService =
                        (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileService.getCurrentProfile();

                if (!profile.anonymousId.equals(guid)) {
                    Gson gson = new Gson();
                    // Relies on jsonUserInfo from saveData, so this task must run after an
                    // "AnonymousNamed" exchange.
                    AnonymousUserInfo aui = gson.fromJson(jsonUserInfo, AnonymousUserInfo.class);
                    aui.AnonymousId = guid;
                    jsonUserInfo = gson.toJson(aui);

                    UserDataUtil dataUtil = new UserDataUtil(getContext().getApplicationContext());
                    dataUtil.saveGuid(guid);
                    profile.anonymousId = guid;
                    if (!authenticatorModule.isLogged()) {
                        authenticatorModule
                                .anonymousLogin(guid, getContext().getResources()
                                        .getString(R.string.app_anonymous_def_pin), true);
                    }
                    // Clearance setup failures are printed and ignored, so the login below still
                    // runs.
                    if (!authenticatorModule.hasClearances()) {
                        try {
                            authenticatorModule.setupClearances(guid, fullName);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    authenticatorModule.anonymousLoginAndNotify(guid,
                            getContext().getResources().getString(R.string.app_anonymous_def_pin),
                            true);
                }

                try {
                    // Reloads the profile so the subscriber id and extensions reflect the identity
                    // that was just switched to.
                    profileService.retrieveProfile();
                    Profile currentProfile = profileService.getCurrentProfile();
                    ExtensionVO extensionVO =
                            authenticatorModule.getExtension(currentProfile,
                                    EXTENSION_ANONYMOUS_USERINFO);
                    if (extensionVO != null) {
                        // Carts move only when saveData captured a non-empty previous subscriber
                        // id.
                        if (!currentSubscriber.isEmpty()) {
                            updateSubscriberIdCart(currentSubscriber, currentProfile.subscriberId);
                        }
                        // Once the info is stored, showEmailUser hides the identity fields on
                        // later visits.
                        sm.setAnonymousInfo(extensionVO.getValue());
                    }
                } catch (LeapException e) {
                    exception = e;
                }

            } catch (Exception ex) {
                exception = ex;
            }

            return null;
        }


        @Override
        protected void onPostExecute(Void param) {
            dismissDialogOnTop(progress);
            if (exception == null) {

                BaseFragmentActivity act = (BaseFragmentActivity) getActivity();

                // The activity must be a BaseFragmentActivity whose intent extras hold
                // "CART_EXTRAS". That JSON becomes the navigation data for the next fragment.
                navigationManager.setJsonData(act, act.getIntent().getExtras().getString("CART_EXTRAS"));
                act.getSupportFragmentManager().beginTransaction()
                        .replace(R.id.content_frame,
                                navigationManager.next(null, new Bundle()),
                                "CheckOut").commit();

                // Payment starts right after the fragment replace is committed, with the same
                // branch as the Finish button: register a new card or charge the selected saved
                // card.
                if (fieldsEnabled) {
                    processCard();
                } else {
                    setCardInfoEnabled(true);
                    fillCardInformation((CreditCardItem) stencilPaymentCreditCards
                            .getSelectedItem());
                    processPayment((CreditCardItem) stencilPaymentCreditCards
                            .getSelectedItem());
                    setCardInfoEnabled(false);
                }
            } else {

                // Uses dialog id 0, which onPositiveClick ignores, so a failed identity switch
                // leaves the user on this screen.
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog =
                        MyAlertDialogFragment.newInstance(PaymentFragment.this, 0, exception,
                                errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        }
    }

}
