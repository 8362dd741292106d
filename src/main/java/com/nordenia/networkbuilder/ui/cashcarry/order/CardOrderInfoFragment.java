/*
 * A ViewPager page that edits one payment card of an order: amount, holder name, number, brand,
 * expiry, CVV and billing address. newInstance puts the card in the arguments and the pager
 * adapter in a field; onViewCreated binds the views, fills them from the card, registers this
 * object as text, focus and popup listener, and loads the state and brand lists from settings.
 * onResume reads the order from PrivateOrderNavegationManager and, for a non-editable order, locks
 * the inputs and shows the submitted card. Each text edit runs afterTextChanged, which copies
 * every field back into the card and checks the amount against the balance the adapter reports. A
 * valid amount goes to the listener; otherwise an error dialog appears and the amount is trimmed.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object serves as the text watcher for all edit fields, the focus listener for the number and
 * CVV fields, and the selection listener for the card-type popup.
 */
public class CardOrderInfoFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener,
        PopupEditAdapter.OnItemSelectedListener {

    private PopupEditText cashcarryOrderCreditAmountPopup;
    private PopupEditText stencilPaymentCreditCardName;
    private PopupEditText stencilPaymentCreditCardNumber;
    private PopupEditAdapter stencilPaymentCardType;
    private PopupEditDate stencilPaymentExpDate;
    private PopupEditText stencilPaymentVerification;
    private PopupEditText stencilPaymentAddress1;
    private PopupEditText stencilPaymentAddress2;
    private PopupEditAdapter stencilPaymentState;
    private PopupEditText stencilPaymentCity;
    private PopupEditText stencilPaymentZip;
    private Button newCardBtn;
    /**
     * Source of the balance totals and of addCard/remove for the new-card and delete buttons.
     */
    private CardInfoAdapter mCardInfoAdapter;
    /**
     * Read from the arguments in onViewCreated; afterTextChanged rewrites it from the fields on
     * every edit, so it always holds the latest form values.
     */
    private Card mCard;
    /**
     * Built in the same order as adapterTradeMark, so a card-type popup option index is an index
     * into this list. Stays null when the CardTrademarks setting is absent.
     */
    private List<TradeMark> tradeMarks;
    /**
     * Built in the same order as adapterStates, so the state popup option index maps straight into
     * it.
     */
    private ArrayList<State> states;
    private ArrayAdapter<State> adapterStates;
    private ArrayAdapter<TradeMark> adapterTradeMark;
    /**
     * Set in onResume; afterTextChanged loads it itself when an edit comes first.
     */
    private OrderPojo mOrderPojo;
    /**
     * When null, every amount edit on an editable order fails the balance check and shows the
     * error dialog.
     */
    private OnCreditCardAmountListener listener;
    @Inject
    private CommonsService commonModuleManager;
    /**
     * From a boolean resource; it only decides whether the new-card button is shown.
     */
    private boolean isPaymentMultiCard;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * The card travels in the arguments so it survives recreation; the adapter is only kept in a
     * field and is lost on recreation until onCreateView takes the pager's.
     */
    public static CardOrderInfoFragment newInstance(CardInfoAdapter adapter, Card card) {
        CardOrderInfoFragment f = new CardOrderInfoFragment();
        Bundle args = new Bundle();
        args.putSerializable("Card", card);
        f.setArguments(args);
        f.setItemsAdapter(adapter);
        return f;
    }

    /**
     * Limits the number field's length to the brand picked in the popup; position indexes
     * tradeMarks because the popup's adapter was built from that list.
     */
    @Override
    public void notifySelection(int position) {
        TradeMark tradeMark = tradeMarks.get(position);
        CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system restores is made without its adapter, so it takes the pager's.
        if (mCardInfoAdapter == null && container instanceof ViewPager) {
            mCardInfoAdapter = (CardInfoAdapter) ((ViewPager) container).getAdapter();
        }
        return inflater.inflate(R.layout.cashcarry__fragment_order_card_info, null);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCard = (Card) getArguments().getSerializable("Card");
        isPaymentMultiCard = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);

        newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
        // INVISIBLE rather than GONE, so the button keeps its place in the layout when hidden.
        newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.INVISIBLE);
        newCardBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCardInfoAdapter.addCard();
            }
        });

        cashcarryOrderCreditAmountPopup = (PopupEditText) view
                .findViewById(R.id.cashcarry__order_card_credit_amount_popup);
        // The money filter restricts which keys the amount field accepts, which keeps
        // Double.parseDouble in afterTextChanged mostly from failing.
        cashcarryOrderCreditAmountPopup.setKeyListener(new MoneyValueFilter());
        cashcarryOrderCreditAmountPopup.addTextChangedListener(this);

        Button deleteBtn = (Button) view.findViewById(R.id.cashcarry__payment_delete_card);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                mCardInfoAdapter.remove(mCard);
            }
        });
        // The adapter is kept only in a field, not in the arguments; a fragment rebuilt from saved
        // state has taken the pager's in onCreateView.
        if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
            deleteBtn.setVisibility(View.GONE);
        }

        stencilPaymentCreditCardName = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
        // Text is set before the watcher is added, so filling the field here does not run
        // afterTextChanged; the number and address fields follow the same order.
        stencilPaymentCreditCardName.setText(mCard.CardName);
        stencilPaymentCreditCardName.addTextChangedListener(this);

        stencilPaymentCreditCardNumber = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
        stencilPaymentCreditCardNumber.setText(mCard.Number);
        stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
        stencilPaymentCreditCardNumber.addTextChangedListener(this);
        stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());

        stencilPaymentCardType = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_card_type);
        stencilPaymentCardType.setOnItemSelectedListener(this);

        stencilPaymentExpDate = (PopupEditDate) view.findViewById(R.id.stencil__payment_exp_date);
        stencilPaymentExpDate.setExpirationDate(true);

        stencilPaymentVerification = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
        stencilPaymentVerification.addTextChangedListener(this);
        stencilPaymentVerification.setOnFocusChangeListener(this);
        stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        // The CVV rules get the card number as it is now; onFocusChange passes them the number
        // again whenever the number field loses focus.
        stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

        stencilPaymentAddress1 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address1);
        // A null address part becomes an empty string instead of being passed to setText.
        stencilPaymentAddress1.setText(mCard.Address_2.Address1 == null ? "" : mCard.Address_2.Address1);
        stencilPaymentAddress1.addTextChangedListener(this);

        stencilPaymentAddress2 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address2);
        stencilPaymentAddress2.setText(mCard.Address_2.Address2 == null ? "" : mCard.Address_2.Address2);
        stencilPaymentAddress2.addTextChangedListener(this);

        // The state popup has no listener of its own; its choice reaches mCard.Address_2.State
        // only when afterTextChanged runs for some text field.
        stencilPaymentState = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_state);

        stencilPaymentCity = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
        stencilPaymentCity.setText(mCard.Address_2.City == null ? "" : mCard.Address_2.City);
        stencilPaymentCity.addTextChangedListener(this);

        stencilPaymentZip = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);
        stencilPaymentZip.setText(mCard.Address_2.Zip == null ? "" : mCard.Address_2.Zip);
        stencilPaymentZip.addTextChangedListener(this);

        // Forward focus chain: amount, name, card type; number, expiry; CVV, address 1, address 2,
        // state; city, zip. The type, expiry and state popups get no successor here.
        cashcarryOrderCreditAmountPopup.setNextFocus(stencilPaymentCreditCardName);
        stencilPaymentCreditCardName.setNextFocus(stencilPaymentCardType);
        stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
        stencilPaymentVerification.setNextFocus(stencilPaymentAddress1);
        stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
        stencilPaymentAddress2.setNextFocus(stencilPaymentState);
        stencilPaymentCity.setNextFocus(stencilPaymentZip);

        // Runs last because it sets adapters on the state and card-type popups bound above.
        loadSettingsData();
    }

    @Override
    public void onResume() {
        super.onResume();

        if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
            ActionBarCustomizationUtil.showActionBar(getActivity());

        // The order is re-read from the navigation manager's JSON on every resume, so a change
        // made on another screen is seen when this page returns.
        PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
        mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
        // mOrderPojo is set first, so the setText calls made while filling fields find it already
        // loaded in afterTextChanged.
        enabledField(mOrderPojo.editableOrder);
    }

    public void setItemsAdapter(CardInfoAdapter itemsAdapter) {
        mCardInfoAdapter = itemsAdapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Shared by all watched fields: it ignores which one changed and rebuilds the whole card from
     * the form each time.
     */
    @Override
    public void afterTextChanged(Editable s) {
        mCard.CardName = stencilPaymentCreditCardName.getText().toString();
        mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
        try {
            // Empty or unparsable text, such as "" or ".", throws and leaves the amount at 0;
            // "12.5" gives 12.5.
            mCard.Amount = Double.parseDouble(cashcarryOrderCreditAmountPopup.getText().toString());
        } catch (Exception e) {
            mCard.Amount = 0d;
        }
        mCard.CVV = stencilPaymentVerification != null ? stencilPaymentVerification.getText().toString() : "";
        String expDate = stencilPaymentExpDate != null ? stencilPaymentExpDate.getText().toString() : "";
        // Expects "MM-YY" as fillCard writes it: "04-27" gives month "04" and year "27" (from
        // index 3 on). Shorter text leaves the old values in the card.
        if (expDate.length() > 3) {
            mCard.ExpirationMonth = expDate.substring(0, 2);
            mCard.ExpirationYear = expDate.substring(3);
        }
        // The brand is detected from the number itself, not taken from the card-type popup.
        mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));

        // If states is null or the popup option is -1, the state lookup throws and is swallowed;
        // the address lines, city and zip set before it are kept and State keeps its old value.
        try {
            if (mCard.Address_2 == null) {
                mCard.Address_2 = Address.createEmpty();
            }
            mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
            mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
            mCard.Address_2.City = stencilPaymentCity.getText().toString();
            mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
            mCard.Address_2.State = states.get(stencilPaymentState.getOption()).id;
        } catch (Exception ex) {
        }

        if (mOrderPojo == null) {
            final PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager(getActivity());
            mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
        }
        if (mOrderPojo.editableOrder) {
            // Remaining balance: total minus cash minus credit, as the adapter reports them. With
            // total 100, cash 30 and credit 50 it is 20, so an amount of 25 fails.
            double saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getCashAmount()
                    - mCardInfoAdapter.getCreditAmount();
            // Written as !(amount <= saldo) so a NaN amount fails as well.
            if (listener == null || !(mCard.Amount <= saldo)) {
                String message;
                // A signed-in user gets the message that covers cash and credit; an anonymous one
                // gets the plain payment message.
                if (!isUserAnonymous())
                    message = getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit);
                else
                    message = getString(R.string.stencil__confirmation_order_payment_error_message);
                // Request code 3 and an OK button only; the dialog is shown over the current
                // screen.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
                        message, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
                // Undo the last typed character
                if (s == cashcarryOrderCreditAmountPopup.getText() && s.length() > 0) {
                    // Removing the last character fires afterTextChanged again on the shorter
                    // text, so the check repeats until the field passes or is empty. Only the
                    // amount field is trimmed; the name, number, CVV and address fields keep
                    // their text.
                    s.replace(s.length() - 1, s.length(), "", 0, 0);
                }
            } else {
                // The listener gets the field's raw text, not the parsed mCard.Amount.
                listener.onCreditAmountCard(cashcarryOrderCreditAmountPopup.getText().toString());
            }
        }
    }

    /**
     * Reads two JSON arrays of objects with "id" and "description" (plus "gatewayId" for brands)
     * from the app settings and attaches them to the state and card-type popups. If a key appears
     * twice, the last one wins.
     */
    private void loadSettingsData() {
        List<Setting> settings = commonModuleManager.getSettings();
        String statesValue = null;
        String cardsTradeMarks = null;
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("States_en")) {
                statesValue = setting.value;
            }
            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks = setting.value;
            }
        }
        if (statesValue == null) {
            // States fall back to a string resource; brands have no fallback, so without the
            // setting the card-type popup stays empty.
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        if (statesValue != null) {
            try {
                JSONArray statesJs = new JSONArray(statesValue);
                // The list is assigned before parsing, so a JSON error midway leaves states partly
                // filled and the popup with no adapter.
                states = new ArrayList<State>();
                for (int i = 0; i < statesJs.length(); i++) {
                    JSONObject stateObj = statesJs.getJSONObject(i);
                    State state = new State();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    states.add(state);
                }
                adapterStates = new ArrayAdapter<State>(getActivity(),
                        R.layout.popup_item, states);
                stencilPaymentState.setAdapter(adapterStates);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        if (cardsTradeMarks != null) {
            try {
                JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
                tradeMarks = new ArrayList<TradeMark>();
                for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }
                adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(),
                        R.layout.popup_item, tradeMarks);
                stencilPaymentCardType.setAdapter(adapterTradeMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * For a non-editable order every input is disabled and the first submitted card is shown. In
     * both cases the billing address is then filled, from that card when the payment has cards,
     * otherwise from the consumer's bill address.
     */
    private void enabledField(boolean isEnabled) {
        if (!isEnabled) {
            newCardBtn.setEnabled(false);
            cashcarryOrderCreditAmountPopup.setEnabled(false);
            stencilPaymentCreditCardName.setEnabled(false);
            stencilPaymentCreditCardNumber.setEnabled(false);
            stencilPaymentExpDate.setEnabled(false);
            stencilPaymentVerification.setEnabled(false);
            stencilPaymentCardType.setEnabled(false);

            stencilPaymentAddress1.setEnabled(false);
            stencilPaymentAddress2.setEnabled(false);
            stencilPaymentState.setEnabled(false);
            stencilPaymentCity.setEnabled(false);
            stencilPaymentZip.setEnabled(false);

            if (mOrderPojo.submitOrder.Payment != null
                    && mOrderPojo.submitOrder.Payment.Cards.size() > 0) {
                // Each setText here passes through afterTextChanged, but the order is not
                // editable, so no balance check runs.
                fillCard(mOrderPojo.submitOrder.Payment.Cards.get(0));
            }

        }

        try {
            if (mOrderPojo.submitOrder.Payment == null
                    || mOrderPojo.submitOrder.Payment.Cards.size() == 0)
                fillBillAddress(mOrderPojo.submitOrder.Consumer.BillAddress);
            else fillBillAddress(mOrderPojo.submitOrder.Payment.Cards.get(0).Address_2);

        } catch (Exception ex) {
            // Any failure reading the payment, such as a null card list, falls back to the
            // consumer's bill address.
            ex.printStackTrace();
            fillBillAddress(mOrderPojo.submitOrder.Consumer.BillAddress);
        }

    }

    /**
     * Any failure, such as a null address, is only logged; a state code not in the list sets
     * option -1.
     */
    private void fillBillAddress(Address billAddress) {
        try {
            stencilPaymentAddress1.setText(billAddress.Address1);
            stencilPaymentAddress2.setText(billAddress.Address2);
            stencilPaymentCity.setText(billAddress.City);
            stencilPaymentState.setOption(getStateFromCode(billAddress.State));
            stencilPaymentZip.setText(billAddress.Zip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    private void fillCard(Card card) {
        // Two decimals with any ',' removed, so the text goes back through Double.parseDouble in
        // afterTextChanged.
        cashcarryOrderCreditAmountPopup.setText(Utils.formatNumber(card.Amount, 2).replace(",", ""));
        stencilPaymentCreditCardName.setText(card.CardName);
        stencilPaymentCreditCardNumber.setText(card.Number);
        // Written as month-year joined by '-', the form afterTextChanged splits at index 3; an
        // empty month leaves the field blank.
        stencilPaymentExpDate.setText(TextUtils.isEmpty(card.ExpirationMonth) ? "" : card.ExpirationMonth + "-" + card.ExpirationYear);
        stencilPaymentVerification.setText(card.CVV);
        stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
    }

    /**
     * Linear search by state id; the first match wins and -1 means not found.
     */
    private int getStateFromCode(String code) {

        int pos = -1;

        for (int i = 0; i < states.size(); i++) {

            State state = states.get(i);

            if (state.id.equals(code)) {

                pos = i;
                break;
            }

        }
        return pos;
    }

    /**
     * Same search over brands, returning -1 as well when the brand list never loaded.
     */
    private int getTypeCardFromCode(String code) {

        int pos = -1;
        if (tradeMarks == null) {
            return pos;
        }

        for (int i = 0; i < tradeMarks.size(); i++) {

            TradeMark tradeMark = tradeMarks.get(i);

            if (tradeMark.id.equals(code)) {

                pos = i;
                break;
            }

        }
        return pos;
    }

    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    /**
     * When the number field loses focus with a brand selected, the brand detected from the number
     * is compared with the selected one's id and a mismatch shows an error on the field. Focus
     * changes on the CVV field do nothing here.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == stencilPaymentCreditCardNumber && !hasFocus) {
            int opt = stencilPaymentCardType.getOption();
            if (opt >= 0) {
                TradeMark card = tradeMarks.get(opt);
                CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());
                if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
                    stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
                }
            }
            stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
        }
    }

    /**
     * Implemented by the host and set through setListener; it is told the amount text each time a
     * card amount passes the balance check.
     */
    public interface OnCreditCardAmountListener {

        void onCreditAmountCard(String amount);
    }

    /**
     * Anonymous means the current profile has a non-empty anonymousId; a LeapException is logged
     * and counts as not anonymous.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile.anonymousId == null || profile.anonymousId.equals(""))
                uerAnonymous = false;
            else
                uerAnonymous = true;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }


}
