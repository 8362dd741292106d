/*
 * Runs the payment step of a party-planning checkout. The checkout JSON from the arguments feeds a
 * card pager adapter and a totals panel. On confirmation the order is either submitted directly,
 * or put through a gateway chain: every card is authorized one by one, then captured one by one,
 * then the order is submitted. Failures open dialogs whose buttons retry captures, void the
 * authorizations, or submit anyway. A successful submit closes the cart in the content provider,
 * updates the party state, may save a booked party with its host cart, and broadcasts "Payment".
 */
package com.nordenia.partyplanning.core.checkout;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.task.GatewayOPListener;
import com.nordenia.partyplanning.core.task.GatewayOPTask;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.partyplanning.ui.PartyMyOrdersFragment;
import com.nordenia.partyplanning.ui.PartyPartiesOrdersFragment;
import com.nordenia.partyplanning.ui.PartySingleOrdersFragment;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.total.CommonsTotalInterface;

import io.card.payment.CreditCard;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * Two kinds of callback arrive here. onResponse(String,String) and onError carry the submit-order
 * message reply. onResponse(int,String,Response) carries each gateway step. Dialog button clicks
 * come back through onPositiveClick and onNegativeClick, keyed by the ids below.
 */
public class CheckOutCartPaymentFragment extends BaseFragmentCheckOut implements TaskListener, GatewayOPListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener, TotalsView.OnDonationsClickListener {
    private static final int INITIAL_INDEX_CARD = 0;
    /**
     * Dialog ids passed to MyAlertDialogFragment and switched on in onPositiveClick and
     * onNegativeClick; the literal case 2 used in those switches and in showDialogWithId is this
     * SUCCESS_SUBMIT value.
     */
    private static final int ERROR_SUBMIT = 1;
    private static final int SUCCESS_SUBMIT = 2;
    private static final int CARD_ERROR = 3;
    private static final int CARD_ERROR_PAYMENT = 4;
    private static final int CARD_ERROR_PROCESSING = 5;
    private static final int CARD_ERROR_AMOUNT = 6;
    private CheckOutPojo mCheckOutPojo;
    private PartyPojo mPartyPojo;
    /**
     * Order total after setTotals has applied any round-up. It caps the sum of card amounts and is
     * the amount given to a newly scanned card.
     */
    private double mTotalAmount;
    private CheckOutCardInfoAdapter mCardInfoAdapter;
    private TotalsHelper mTotalsHelper = new TotalsHelper();
    private TextView mPaymentPending;
    private boolean isPaymentMultiCard;
    /**
     * Starts at -1 as a sentinel. In an editable order only the card amount listener sets it, so
     * until a card amount is entered, validateInfo in multi-card mode still sees a nonzero value
     * and shows the pending-payment alert.
     */
    private double mTotalPendingPayment = -1.0d;
    /**
     * One authorization response per card, appended in card order because the auth calls are
     * chained one at a time. executeCapture and executeVoidAuth read the authorization id by card
     * index, so this list must be complete before either runs.
     */
    private List<Response> mResponsesAuth = new ArrayList<>();
    /**
     * Holds only failed settlement responses; a size equal to the card count means every capture
     * failed.
     */
    private List<Response> mResponsesCapture = new ArrayList<>();
    /**
     * Card index of each entry in mResponsesCapture, in the same order.
     */
    private List<Integer> mCaptureErrorCards = new ArrayList<>();
    /**
     * Defaults to true when the argument is missing, and chooses which navigation branch
     * closeFragments takes.
     */
    private boolean isFromCatalog;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    @Named("CheckoutTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    @Inject
    private TTAHelper ttaService;
    /**
     * Called by a card page whenever an entered amount changes. It recomputes the pending amount
     * as the order total minus the adapter's card sum. Example: with a total of 50.00 and cards
     * summing to 30.50, the pending text shows 19.50. If the card sum exceeds the total, an error
     * dialog opens instead; its target is this fragment's target fragment, so its clicks are not
     * handled by this class.
     */
    private CheckOutCardOrderInfoFragment.OnCreditCardAmountListener listener = new CheckOutCardOrderInfoFragment.OnCreditCardAmountListener() {
        @Override
        public void onCreditAmountCard(String totalAmount) {
            // Accepts a comma decimal separator, so "12,50" parses as 12.50; an empty string
            // counts as zero, while other non-numeric text makes parseDouble throw
            // NumberFormatException.
            String number = totalAmount.replace(",", ".");
            double mCardCredit;
            if (number.length() > 0) {
                mCardCredit = Double.parseDouble(number);
            } else {
                mCardCredit = 0.0;
            }
            // Rounding to two decimals before comparing keeps floating-point residue from pushing
            // a sum that exactly covers the total above mTotalAmount.
            double partialAmount = mCardInfoAdapter.getTotal();
            partialAmount = NumberUtils.round(partialAmount, 2);
            mCardInfoAdapter.setTotalAmount(mCheckOutPojo.totals.initialOrderTotals.TotalAmount);
            if (mCardCredit >= 0 && partialAmount <= mTotalAmount) {
                mTotalPendingPayment = mTotalAmount - partialAmount;
                mTotalPendingPayment = NumberUtils.round(mTotalPendingPayment, 2);
                // getString throws IllegalStateException while the fragment is detached; catching
                // it leaves the old text in place instead of crashing the callback.
                try {
                    mPaymentPending.setText(getString(R.string.cash_carry_pending_payment,
                            mTotalPendingPayment));
                } catch (IllegalStateException ise) {
                    ise.printStackTrace();
                }
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(CheckOutCartPaymentFragment.this.getTargetFragment(),
                        CARD_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
                        getString(R.string.stencil__confirmation_order_payment_error_message),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    };

    /**
     * Returns the given pojo, or a new one, with Host, both addresses and both Address1 values
     * filled in. getData can then assign host fields without null checks.
     */
    private static PartyPojo ensureNotNull(@Nullable PartyPojo mPartyPojo) {
        PartyPojo ret = mPartyPojo == null ? new PartyPojo() : mPartyPojo;
        if (ret.Host == null) {
            ret.Host = new Consumer();
        }
        if (ret.ShipAddress == null) {
            ret.ShipAddress = new Address();
        }
        if (ret.ShipAddress.Address1 == null) {
            ret.ShipAddress.Address1 = "";
        }
        if (ret.BillAddress == null) {
            ret.BillAddress = new Address();
        }
        if (ret.BillAddress.Address1 == null) {
            ret.BillAddress.Address1 = "";
        }
        return ret;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__layout_check_out_payment, container, false);
    }

    /**
     * The arguments must carry "extraData". Without it mCheckOutPojo and mCardInfoAdapter stay
     * null and the lines after the if block throw NullPointerException. The adapter must exist
     * before setTotals and putData run.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, this);
        isPaymentMultiCard = getResources().getBoolean(R.bool.PP_PAYMENT_MULTI_CARDS);
        mPaymentPending = (TextView) view.findViewById(R.id.partyplanning__payment_pending);
        ViewPager viewPagerCards = (ViewPager) view.findViewById(R.id.pager);
        // Keeps up to three card pages on each side of the current one alive, so their views and
        // entered values are not destroyed while swiping.
        viewPagerCards.setOffscreenPageLimit(3);
        final String jsonData = getArguments().getString("extraData");
        isFromCatalog = getArguments().getBoolean("extraFromCatalog", true);
        if (jsonData != null) {
            mCheckOutPojo = gson.fromJson(jsonData, CheckOutPojo.class);
            // An editable order takes new card entry through the amount listener. A non-editable
            // one only shows the cards already saved in submitOrder.Payment.Cards, and donations
            // stay enabled.
            isEditableOrder = mCheckOutPojo.editableOrder;
            mCardInfoAdapter = new CheckOutCardInfoAdapter(getFragmentManager(),
                    viewPagerCards, CardInfoAdapter.FLOW_ORDER, jsonData);
        }
        if (isEditableOrder) {
            mTotalsHelper.disableDonationsButton();
            mCardInfoAdapter.setListener(listener);
        } else {
            mCardInfoAdapter.setCards(mCheckOutPojo.submitOrder.Payment.Cards);
        }
        mTotalsHelper.setCardInfoAdapter(mCardInfoAdapter);
        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.partyplanning__fragment_cards_indicators);
        titleIndicator.setViewPager(viewPagerCards);
        mTotalAmount = mCheckOutPojo.totals.initialOrderTotals.TotalAmount;
        mPaymentPending.setText(getString(R.string.cash_carry_pending_payment,
                mCheckOutPojo.totals.initialOrderTotals.TotalAmount));
        mCardInfoAdapter.setTotalAmount(mTotalAmount);
        //Hide payment pending and its page indicator if payments are
        //NOT configured for multi-card.
        if (!isPaymentMultiCard) {
            mPaymentPending.setVisibility(View.GONE);
            titleIndicator.setVisibility(View.GONE);
        }
        Button btnRead = (Button) view.findViewById(R.id.networkbuilder__read_button);
        if (btnRead != null) {
            btnRead.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    callCardReader();
                }
            });
        }
        Button clearBtn = (Button) view.findViewById(R.id.networkbuilder__clear_button);
        if (clearBtn != null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCardInfoAdapter.clearCardCurrentItem();
                }
            });
        }
        // Lets the injected totals module attach itself to this layout, passing whether the device
        // is a tablet.
        totalsModule.onViewCreated(getActivity(), view, isTablet());
        putData();
        setTotals();
    }

    /**
     * Sets mTotalsHelper.mTotals to the same object as mCheckOutPojo.totals, so the round-up below
     * also changes the total that the listener, sendTTA and the submit request later read.
     */
    private void setTotals() {
        mTotalsHelper.mTotals = mCheckOutPojo.totals;
        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = mCheckOutPojo.totals.initialOrderTotals.TaxAmount;
        mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = mCheckOutPojo.totals.initialOrderTotals.ShippingCost;
        mTotalsHelper.mTotals.initialOrderTotals.Discount = mCheckOutPojo.totals.initialOrderTotals.Discount;
        mTotalsHelper.mTotals.initialOrderTotals.Donations = mCheckOutPojo.totals.initialOrderTotals.Donations;
        // Round-up takes the next whole unit, e.g. 47.30 becomes 48.00, and a whole amount such as
        // 48.00 stays unchanged.
        if (mCheckOutPojo.submitOrder.RoundUp) {
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(mCheckOutPojo.totals.initialOrderTotals.TotalAmount), 2);
        } else {
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mCheckOutPojo.totals.initialOrderTotals.TotalAmount;
        }
        mTotalAmount = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount;
        mCardInfoAdapter.setTotalAmount(mTotalAmount);
        // No card amount has been entered yet at this point, so the whole, possibly rounded, total
        // is pending.
        if (isEditableOrder) {
            mPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mTotalAmount));
        }
        mTotalsHelper.updateTotals(TotalsHelper.PARTY);
    }

    /**
     * Only non-editable orders are handled here. The credit part is total minus cash, so pending
     * works out to total minus cash minus credit, which is zero apart from floating-point
     * rounding; for example, total 100 and cash 40 give credit 60 and pending 0.
     */
    private void putData() {
        if (!isEditableOrder) {
            double totalCredit = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount
                    - mCheckOutPojo.submitOrder.Payment.Cash.Amount;
            mTotalPendingPayment = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount
                    - mCheckOutPojo.submitOrder.Payment.Cash.Amount - totalCredit;
            mPaymentPending.setText(getString(R.string.cash_carry_pending_payment, mTotalPendingPayment));
        }
    }

    /**
     * Authorizes one card. The result comes back to onResponse with type "auths" and this index,
     * and that method starts the next card. An index at or past the card count does nothing, which
     * ends the chain. Each call creates its own single-thread executor.
     */
    private void executeAuth(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        if (indexCard < cards.size()) {
            Request request = OptimalPaymentUtils.getRequestGateway(cards.get(indexCard), mCheckOutPojo);
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, "",
                    "auths", request).future());
        }
    }

    /**
     * Settles the authorization of the card at this index using its id from mResponsesAuth; the
     * result arrives as "settlements" in onResponse, which starts the next index.
     */
    private void executeCapture(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        if (indexCard < cards.size()) {
            Request request = OptimalPaymentUtils.getRequestGatewayCapture(mCheckOutPojo.partyId);
            String authId = mResponsesAuth.get(indexCard).id;
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, authId,
                    "settlements", request).future());
        }
    }

    /**
     * Voids the authorization of one card; onResponse moves on to the next index only when this
     * void succeeds.
     */
    private void executeVoidAuth(int indexCard) {
        List<Card> cards = mCardInfoAdapter.getCards();
        if (indexCard < cards.size()) {
            Request request = OptimalPaymentUtils.getRequestGatewayVoidAuth(mCheckOutPojo.partyId);
            String authId = mResponsesAuth.get(indexCard).id;
            Executor executor = Executors.newSingleThreadExecutor();
            executor.execute(new GatewayOPTask(getActivity(), this, indexCard, authId,
                    "voidauths", request).future());
        }
    }

    /**
     * Builds the submit-order JSON from the checkout data, the cards and the authorization
     * responses, and sends it as "PPSubmitOrder". The reply arrives in onResponse(String,String)
     * or onError.
     */
    private void sendSubmitOrder() {
        String request = JsonExtraData.getSubmitOrder(mCheckOutPojo, mCardInfoAdapter, mResponsesAuth);
        MessengerTask.execute(getActivity(), this, request, "PPSubmitOrder");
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
     * The message type is not checked, so every messenger reply to this listener is parsed as a
     * submit-order response.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        processSubmitOrder(msg);
    }

    /**
     * onPositiveClick has no branch for ERROR_SUBMIT, so confirming this dialog starts no further
     * step here.
     */
    @Override
    public void onError(String messageType, Exception e) {
        Log.d("resourcesLF", "Message type: " + messageType + "  error: " + e.getMessage());
        showDialogWithId(ERROR_SUBMIT, getString(R.string.party_planning_error_submit_order),
                getString(android.R.string.ok), null);
    }

    /**
     * The increment turns the finished card's index into the count of processed cards, which is
     * also the next card's index. Example with two cards: auth for card 0 returns, index becomes
     * 1, not 2, so card 1 is authorized; when its response returns, index becomes 2 and the error
     * check runs.
     */
    @Override
    public void onResponse(int index, String typeMessage, Response responseOPGateway) {
        index++;
        switch (typeMessage) {
            case "auths":
                mResponsesAuth.add(responseOPGateway);
                if (index == getSizeCards()) {
                    // Any failed authorization stops the chain before captures start. The
                    // CARD_ERROR dialog's positive button then voids all authorizations starting
                    // from card 0.
                    if (OptimalPaymentUtils.hasErrorsAuth(mResponsesAuth)) {
                        showDialogWithId(CARD_ERROR, getString(R.string.party_planning__error_auth),
                                getString(android.R.string.ok), null);
                    } else {
                        executeCapture(0);
                    }
                } else {
                    executeAuth(index);
                }
                break;
            // Only failures are stored, together with their card index (index - 1). Example with
            // three cards where card 1 fails: after the last capture, mResponsesCapture has one
            // entry and mCaptureErrorCards holds [1].
            case "settlements":
                if (responseOPGateway.error != null) {
                    mResponsesCapture.add(responseOPGateway);
                    mCaptureErrorCards.add(index - 1);
                }
                if (index == getSizeCards()) {
                    // Every capture failed: "yes" retries all captures and "no" voids every
                    // authorization. With only some failures, the user may retry or submit the
                    // order with the captures that succeeded.
                    if (mResponsesCapture.size() == getSizeCards()) {
                        showDialogWithId(CARD_ERROR_PROCESSING, getResultCard(CARD_ERROR_PROCESSING),
                                getString(R.string.party_planning__error_all_capture_yes),
                                getString(R.string.party_planning__error_all_capture_no));
                    } else {
                        if (OptimalPaymentUtils.hasErrorCapture(mResponsesCapture)) {
                            showDialogWithId(CARD_ERROR_PAYMENT, getResultCard(CARD_ERROR_PAYMENT),
                                    getString(R.string.party_planning__error_capture_retry),
                                    getString(R.string.party_planning__error_capture_cancel));
                        } else {
                            sendSubmitOrder();
                        }
                    }
                } else {
                    executeCapture(index);
                }
                break;
            // Voids run in card order and stop at the first failure. After the last card,
            // executeVoidAuth gets an index equal to the card count and does nothing, so a fully
            // voided chain ends without a message.
            case "voidauths":
                if (responseOPGateway.error == null) {
                    executeVoidAuth(index);
                } else {
                    showDialogWithId(CARD_ERROR_AMOUNT, getString(R.string.party_planning__error_void_auth),
                            getString(android.R.string.ok), null);
                }
                break;
        }
    }

    /**
     * Before each capture retry both failure lists are cleared. The retry then counts failures
     * from scratch, and getResultCard keeps pairing each response with its card index.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case 2:
                closeFragments();
                break;
            case CARD_ERROR:
                executeVoidAuth(0);
                break;
            case CARD_ERROR_PAYMENT:
                mResponsesCapture.clear();
                mCaptureErrorCards.clear();
                executeCapture(0);
                break;
            case CARD_ERROR_PROCESSING:
                mResponsesCapture.clear();
                mCaptureErrorCards.clear();
                executeCapture(0);
                break;
        }
    }

    /**
     * Launches the card scanner, which returns through onActivityResult, and marks a
     * DynamicCatalogActivity host as shopping.
     */
    private void callCardReader() {
        PaymentUtils.callCardReader(getActivity(), this);
        if (getActivity() instanceof DynamicCatalogActivity) {
            ((DynamicCatalogActivity) getActivity()).isShopping = true;
        }
    }

    /**
     * Only intents carrying a card.io scan result are handled. Spaces are stripped from the
     * formatted number. The card is given the full order total as its amount and replaces the card
     * on the current pager page. Expiry month and year are copied only when the scan reports them
     * valid.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (data != null && data.hasExtra("io.card.payment.scanResult")) {
            CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
            Card card = Card.createEmpty();
            card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
            card.CardName = scanResult.cardholderName;
            card.Amount = mTotalAmount;
            if (scanResult.isExpiryValid()) {
                card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
                card.ExpirationYear = String.valueOf(scanResult.expiryYear);
            }
            mCardInfoAdapter.setCardCurrentItem(card);
        }
    }

    /**
     * Navigation after a finished order. Outside the catalog, party id "0" (no party) goes to the
     * orders list, which differs between tablet and phone. A party order on a tablet pops the
     * "cart" back stack and notifies the listener, and on a phone opens the party orders list.
     * From the catalog the "cart" back stack is always popped and the listener notified.
     */
    private void closeFragments() {
        if (!isFromCatalog) {
            if (mCheckOutPojo.partyId.equals("0")) {
                Fragment fragment;
                if (isTablet()) {
                    fragment = new PartyMyOrdersFragment();
                } else {
                    fragment = new PartySingleOrdersFragment();
                }
                ((MainActivity)getActivity()).replaceFragment(fragment);
            } else {
                if (isTablet()) {
                    List<Fragment> list = getFragmentManager().getFragments();
                    for (Fragment f : list) {
                        try {
                            // A null list entry, or a fragment whose getFragmentManager() is null,
                            // throws NullPointerException here; it is logged and the loop moves to
                            // the next fragment.
                            if (f.getTag() != null && f.getTag().equals("cart")) {
                                f.getFragmentManager().popBackStack();
                            }
                        } catch (NullPointerException ne) {
                            ne.printStackTrace();
                        }
                    }
                    if (onFinishPaymentListener != null) {
                        onFinishPaymentListener.onFinishPayment("Payment");
                    }
                } else {
                    Fragment fragment = new PartyPartiesOrdersFragment();
                    ((MainActivity)getActivity()).replaceFragment(fragment);
                }
            }
        } else {
            List<Fragment> list = getFragmentManager().getFragments();
            for (Fragment f : list) {
                try {
                    if (f.getTag() != null && f.getTag().equals("cart")) {
                        f.getFragmentManager().popBackStack();
                    }
                } catch (NullPointerException ne) {
                    ne.printStackTrace();
                }
            }
            if (onFinishPaymentListener != null) {
                onFinishPaymentListener.onFinishPayment("Payment");
            }
        }
    }

    /**
     * Negative buttons: after a partial capture failure the order is submitted anyway; after all
     * captures failed every authorization is voided from card 0.
     */
    @Override
    public void onNegativeClick(int id) {
        switch (id) {
            case CARD_ERROR_PAYMENT:
                sendSubmitOrder();
                break;
            case CARD_ERROR_PROCESSING:
                executeVoidAuth(0);
                break;
        }
    }

    @Override
    public void onHelpClick(int id) {
    }

    /**
     * For an editable order, with the totals panel not showing, multi-card mode first requires the
     * pending amount to be exactly 0. The rounding in the listener lets a fully covered total
     * reach 0.0. The alert shown otherwise uses id 0, which no click handler acts on. Otherwise
     * the card data must validate, and then the order is either submitted directly or sent through
     * the gateway chain.
     */
    @Override
    public void validateInfo() {
        super.validateInfo();
        if (isEditableOrder && !mTotalsHelper.isShowing) {
            if (isPaymentMultiCard && mTotalPendingPayment != 0) {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(CheckOutCartPaymentFragment.this, INITIAL_INDEX_CARD,
                        MyAlertDialogFragment.ARG_DIALOG_ALERT, null, getString(R.string.party_planning_pending_payment_message),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            } else if (mCardInfoAdapter.getValidateData()) {
                if (isEditableOrder) {
                    if (getResources().getBoolean(R.bool.PAYMENT_JUST_SUBMIT)) {
                        sendSubmitOrder();
                    } else {
                        // onResponse appends to these lists and relies on card indices starting at
                        // 0, so results left from an earlier attempt must be dropped first.
                        mResponsesAuth.clear();
                        mResponsesCapture.clear();
                        mCaptureErrorCards.clear();
                        executeAuth(0);
                    }
                } else {
                    getFragmentManager().popBackStack();
                }
            }
        } else {
            // Non-editable orders, or any order while the totals panel is showing, end up here;
            // navigation happens only when the panel is closed.
            if (!mTotalsHelper.isShowing){
                closeFragments();
            }
        }
    }

    /**
     * Returns 0 when the adapter was never created, i.e. when no checkout JSON was supplied.
     */
    private int getSizeCards() {
        return (mCardInfoAdapter != null) ? mCardInfoAdapter.getCards().size() : 0;
    }

    /**
     * Id 2 gets the success title and cannot be dismissed by back or outside touch, so the user
     * must press OK, which leads to closeFragments. Every other id gets the generic error title.
     */
    private void showDialogWithId(int id, String message, String positive, String negative) {
        DialogFragment dialog = null;
        switch (id) {
            case 2:
                String title = getString(R.string.stencil__confirmation_order_success_title);
                dialog = MyAlertDialogFragment.newInstance(this, id,
                        MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
                        positive, negative, null);
                break;
            default:
                title = getString(R.string.stencil__dialog_Error);
                dialog = MyAlertDialogFragment.newInstance(this, id,
                        MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, message,
                        positive, negative, null);
                break;
        }
        if (id == 2) {
            dialog.setCancelable(false);
        }
        showDialogOnTop(dialog);

    }

    /**
     * Builds one line per failed capture as "<card number>-<error message>", looking up the card
     * through the parallel index list. A blank line follows, then the retry or void explanation
     * matching the dialog type.
     */
    private String getResultCard(int typeMessage) {
        StringBuilder result = new StringBuilder();
        for (int index = 0; index < mResponsesCapture.size(); index++) {
            Response response = mResponsesCapture.get(index);
            String cardNumber = mCardInfoAdapter.getCards().get(mCaptureErrorCards.get(index)).Number;
            String cardError = cardNumber + "-" + response.error.message;
            result.append(cardError);
            result.append(System.getProperty("line.separator"));
        }
        result.append(System.getProperty("line.separator"));
        switch (typeMessage) {
            case CARD_ERROR_PAYMENT:
                result.append(getString(R.string.party_planning__error_capture));
                break;
            case CARD_ERROR_PROCESSING:
                result.append(getString(R.string.party_planning__error_all_capture));
                break;
            default:
                break;
        }
        return result.toString();
    }

    /**
     * A reply counts as failed when it has an error with a non-empty code or no order id; the
     * server's message is shown only in the first case. A null parse result is ignored with no
     * dialog.
     */
    private void processSubmitOrder(String msg) {
        SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);
        if (respSubmitOrder != null) {
            if ((respSubmitOrder.Error != null && !respSubmitOrder.Error.ErrorCode.isEmpty())
                    || respSubmitOrder.OrderId == null) {
                if (respSubmitOrder.Error != null && !respSubmitOrder.Error.ErrorCode.isEmpty()) {
                    showDialogWithId(ERROR_SUBMIT, respSubmitOrder.Error.Message,
                            getString(android.R.string.ok), null);
                } else {
                    showDialogWithId(ERROR_SUBMIT, getString(R.string.party_planning_error_submit_order),
                            getString(android.R.string.ok), null);
                }
            } else {
                // The order id is stored before updateCartClosed so that the JSON it persists into
                // the cart row includes it.
                mCheckOutPojo.Order.OrderID = respSubmitOrder.OrderId;
                mCheckOutPojo.totals.initialOrderTotals.OrderNumber = respSubmitOrder.OrderId;
                updateCartClosed();
                boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
                if(authenticatorService.isAnonymousUser() && hasShopFactor){
                    createMyShoppingCart();
                }
                sendTTA();
                // Resets the session's "TO_NB_INFO" entry to an empty JSON object after a placed
                // order.
                getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").apply();
                showDialogWithId(SUCCESS_SUBMIT, getString(R.string.stencil__confirmation_order_success,
                        String.valueOf(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount),
                        respSubmitOrder.OrderId), getString(android.R.string.ok), null);
                if (respSubmitOrder.BookPartyId != null && !respSubmitOrder.BookPartyId.isEmpty()) {
                    try {
                        saveParty(respSubmitOrder);
                    } catch (LeapException e) {
                        e.printStackTrace();
                    }
                }
                ActionBarCustomizationUtil.makeActionBar("noAction", getActivity());
                Intent intent = new Intent();
                intent.setAction("Payment");
                getActivity().sendBroadcast(intent);
                // Clears the remembered cart order id now that the order is placed.
                CartPreferences.setOrderId(getActivity(), "");
            }
        }
    }

    /**
     * Saves a booked party with state 2 together with a new empty host cart. Both rows carry the
     * returned BookPartyId as party_id, and the cart name is the customer's first name plus the
     * current date as yyMMdd.
     */
    private void saveParty(SubmitOrderResponse respSubmitOrder) throws LeapException {

        PartyPojo partyPojo = getData(mCheckOutPojo);
        // One millisecond timestamp serves as the new cart id, the party's hostCartId and both
        // creation dates, which links the party record to its host cart.
        Long tempPartyId = System.currentTimeMillis();
        final String cartId = String.valueOf(tempPartyId);
        partyPojo.Host.MemberId = respSubmitOrder.BookPartyId;
        partyPojo.state = 2;
        partyPojo.hostCartId = cartId;
        StencilContentUri content = new StencilContentUri(getActivity());
        ContentValues partyValues = new ContentValues();
        partyValues.put("party_id", respSubmitOrder.BookPartyId);
        partyValues.put("subscriber_id", mCheckOutPojo.customerId);
        partyValues.put("name", mCheckOutPojo.submitOrder.Booking.BookName);
        partyValues.put("host_name", mCheckOutPojo.Customer.FirstName + " " + mCheckOutPojo.Customer.LastName);
        partyValues.put("state", 2);
        partyValues.put("json_data", getPartyJson(partyPojo));
        partyValues.put("creation_date", String.valueOf(tempPartyId));
        getActivity().getContentResolver().insert(content.getPartiesUri(), partyValues);

        SimpleDateFormat sdf = new SimpleDateFormat("yyMMdd", Locale.getDefault());
        final Date date = Calendar.getInstance().getTime();
        final String nameDate = sdf.format(date);

        ContentUriCarts contentCarts = new ContentUriCarts(getActivity());
        ContentValues cartValues = new ContentValues();
        cartValues.put("cart_id", cartId);
        cartValues.put("cart_type", "0");
        cartValues.put("creation_date", String.valueOf(tempPartyId));
        cartValues.put("name", mCheckOutPojo.Customer.FirstName + " - " + nameDate);
        cartValues.put("total", "0");
        cartValues.put("buyerType", mCheckOutPojo.Customer.MemberType);
        cartValues.put("buyer", mCheckOutPojo.customerId);
        cartValues.put("type_order", 0);
        cartValues.put("sincronized", 0);
        cartValues.put("extra_data", JsonExtraData.getJsonItems(getActivity(),
                null, String.valueOf(tempPartyId), cartId));
        cartValues.put("is_host", 1);
        cartValues.put("party_id", respSubmitOrder.BookPartyId);
        contentCarts.insert(cartValues);
    }

    private String getPartyJson(PartyPojo party) {
        return gson.toJson(party);
    }

    /**
     * Marks the cart closed by setting the lowest bit of its sincronized flags; for example, flags
     * 4 become 5, and an already set bit stays set. The total and the checkout JSON are stored
     * with it, and editableOrder is cleared first so the stored JSON carries false. For a real
     * party, the party goes to state 1 while it still has open carts and to state 2 otherwise.
     */
    private void updateCartClosed() {
        ContentUriCarts contentCart = new ContentUriCarts(getActivity());
        mCheckOutPojo.editableOrder = false;
        int flags = contentCart.getStatusFlags(mCheckOutPojo.submitOrder.CartId);
        flags = flags | 1;
        ContentValues valuesCard = new ContentValues();
        valuesCard.put("total", String.valueOf(mTotalAmount));
        valuesCard.put("sincronized", flags);
        final String extraData = new Gson().toJson(mCheckOutPojo);
        valuesCard.put("extra_data", extraData);
        contentCart.updateByCartId(valuesCard, mCheckOutPojo.cartId);
        if (!mCheckOutPojo.partyId.equals("0")) {
            int newPartyState;
            if (contentCart.hasOpenCarts(mCheckOutPojo.partyId)) {
                newPartyState = 1;
            } else {
                newPartyState = 2;
            }
            StencilContentUri content = new StencilContentUri(getActivity());
            ContentValues valuesParty = new ContentValues();
            valuesParty.put("state", newPartyState);
            getActivity().getContentResolver().update(content.getPartiesUri(),
                    valuesParty, "party_id=?",
                    new String[]{mCheckOutPojo.partyId});
        }
    }

    /**
     * Runs only for anonymous users when shop factor is on. It creates a fresh customer cart
     * without a party (id "0") and also sets the static Cart.mFromMenu to false.
     */
    private void createMyShoppingCart() {
        Cart mCart = new Cart(getActivity());
        mCart.setPartyId("0");
        mCart.setRefreshCart(true);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.mCartUtils = new CartUtils(getActivity());
        Cart.mFromMenu = false;
        Utils.createNewShoppingCart(authenticatorService, mobileLibraryManager, "Customer", getActivity(), mCart);
    }

    /**
     * Copies the checkout customer into mPartyPojo as host. Party name and date are copied only
     * when a booking name exists, and the member id only when non-empty. The enroller id is used
     * as both enroller and sponsor. Any exception, for example a null Booking, is logged and the
     * partly filled pojo is returned.
     */
    public PartyPojo getData(CheckOutPojo mCheckOutPojo) {
        mPartyPojo = ensureNotNull(mPartyPojo);
        try {
            if (!mCheckOutPojo.submitOrder.Booking.BookName.isEmpty()) {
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
     * Sends one order-level usage log with the total, then one log per ordered item keyed by its
     * SKU, e.g. "action=orderedSKU;items=2;itemPrice=9.5;".
     */
    private void sendTTA(){
        String action, eventParams, elementName;
        elementName = "PartyOrder";
        action = "UseFeature";
        eventParams = "action=placeOrder;orderTotal=" + String.valueOf(mCheckOutPojo.totals.initialOrderTotals.TotalAmount);
        ttaService.sendLog(action, "OrderPlacement", elementName, eventParams, "", "");
        List<OrderItem> items = mCheckOutPojo.submitOrder.Items;
        for (OrderItem orderItem : items) {
            elementName = orderItem.Sku;
            eventParams = "action=orderedSKU;items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
            ttaService.sendLog(action, "OrderPlacement", elementName, eventParams, "", "");
        }
    }

    /**
     * The donation base leaves out current donations: subtotal plus tax plus shipping minus
     * discount, e.g. 40 + 3.20 + 5 − 2 = 46.20. The round-up flag and the editable flag travel
     * with it so the dialog can apply the same rules.
     */
    @Override
    public void OnDonationsClick() {
        DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
        Bundle args = new Bundle();
        args.putParcelableArrayList("extraDonations", mCheckOutPojo.submitOrder.Donations);
        args.putDouble("extraDonationsValue", mCheckOutPojo.totals.initialOrderTotals.Donations);
        args.putDouble("extraDonationsTotal", (mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount + mCheckOutPojo.totals.initialOrderTotals.TaxAmount
                + mCheckOutPojo.totals.initialOrderTotals.ShippingCost) - mCheckOutPojo.totals.initialOrderTotals.Discount);
        args.putBoolean("extraDonationsRoundUp", mCheckOutPojo.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", mCheckOutPojo.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }
}
