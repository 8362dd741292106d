/*
 * Collects card and billing details for an autoship order, registers a new card with the card
 * gateway or reuses a saved one, and then submits the order. On view creation it wires the fields,
 * validators and focus chain, shows the order total from the stored navigation JSON, loads states
 * and card types from settings, and sends NBGetPayerInfo. onResponse routes that reply to
 * proccessGetPayerInfo, which fills the saved-card list. The action bar's done button runs
 * validateCard and then PropayPaymentTask, whose card feeds getPlaceAutoshipJson and an
 * NBPlaceAutoship message whose reply is handled in proccessPlaceAutoship. Option -1 on the
 * saved-card picker means a new card is being typed, and it decides which fields are validated and
 * which path the task takes.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.validators.CardNameValidator;
import com.nordenia.networkbuilder.ui.validators.CreditCardNumberValidator;
import com.nordenia.networkbuilder.ui.validators.CreditCardsNumberWatcher;
import com.nordenia.networkbuilder.ui.validators.ExpDateValidator;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the listener for the alert dialogs it opens and as the TaskListener that receives
 * replies to the messenger tasks it starts. The fields states, tradeMarks and mPayment are shared
 * between the UI callbacks and the background payment task.
 */
public class PaymentFragment extends BaseFragment implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

    private static final String TAG = "PaymentFragment";

    
    /**
     * Used in this class just once, to allow drawer navigation again before returning to the start
     * of the flow after a successful order.
     */
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    
    /**
     * Dialog id given to the backend error alert; onPositiveClick matches the same value, 10, to
     * pop the back stack.
     */
    private int DIALOG_ERROR_BACKEND = 10;
    
    // Graphical components for Credit Card Panel
    private PopupEditText cardNamePopupEditText;
    private PopupEditText cardNumberPopupEditText;
    private PopupEditDate expDatePopupEditText;
    private PopupEditText verificationPopupEditText;

    // Graphical components for Billing Address
    private PopupEditText emailPopupEditText;
    private PopupEditText phonePopupEditText;
    private PopupEditText billingAddress1PopupEditText;
    private PopupEditText billingAddress2PopupEditText;
    private PopupEditText billingCityPopupEditText;
    private PopupEditText billingZipCodePopupEditText;
    private PopupEditText billingCountryPopupEditText;
    private PopupEditAdapter billingStatePopupEditText;
    private PopupEditAdapter cardTypePopupEdutText;
    /**
     * Saved-card picker. Option -1 means no saved card is chosen and the form holds a new card,
     * which changes what check and validateCard test and which branch PropayPaymentTask takes.
     */
    private PopupEditAdapter creditCardsPopupEditText;
    private Button newButton;

    private ArrayAdapter<TradeMark> trademarksAdapter;
    /**
     * Created only when the payer reply lists at least one card and otherwise stays null, which
     * the new-card button tests before resetting the picker.
     */
    private ArrayAdapter<Card> adapterCards;
    private ArrayAdapter<State> adapterStates;
    /**
     * Filled by loadSettingsData; list positions equal the state picker's option values, so a
     * getOption result indexes straight into this list.
     */
    private List<State> states;

    private TextView amountPopupEditText;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private TTAHelper ttaService;
    
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    

    /**
     * Card types read from the CardTrademarks setting; the list is empty when that setting is
     * absent. Its positions match the card-type picker's options.
     */
    private ArrayList<TradeMark> tradeMarks;

    /**
     * Starts empty and is replaced by the parsed NBGetPayerInfo reply. Its Cards list is indexed
     * by the saved-card picker position, and its PayerId goes into the gateway request.
     */
    private Payment mPayment = new Payment();

    private TotalsHelper mTotalsHelper = new TotalsHelper();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(
                R.layout.networkbuilder__fragment_autoship_payment, container,
                false);
    }
    
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mTotalsHelper.onViewCreated(view, savedInstanceState);
        
        AutoshipNavegationManager enm = new AutoshipNavegationManager(
                getActivity());
        String title = enm.getFragmentTitle(this);
        String nextText = getResources().getString(
                R.string.stencil__payment_done);
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // validateCard gates the background task; when it returns false no task starts and
                // the card number field shows its validation message.
                if (validateCard()) {
                    new PropayPaymentTask().execute();
                }
            }
        };
        ActionBarCustomizationUtil.makeActionBar(title, nextText,
                onClickListener, getActivity());
        
        // Graphical components
        amountPopupEditText = (TextView) view
        .findViewById(R.id.stencil__payment_amount);
        cardNumberPopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_number);
        cardNamePopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_name);
        expDatePopupEditText = (PopupEditDate) view
                .findViewById(R.id.stencil__payment_exp_date);
        
        // The expiry text is later cut by fixed positions: two month digits at indexes 0-1, a
        // separator at index 2, and the year from index 3, matching the month-dash-year text
        // written by fillCardInformation.
        expDatePopupEditText.setExpirationDate(true);
        
        verificationPopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_verification);
        phonePopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_phone);
        emailPopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_credit_card_email);
        billingAddress1PopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_address1);
        billingAddress2PopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_address2);
        billingCityPopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_city);
        billingStatePopupEditText = (PopupEditAdapter) view
                .findViewById(R.id.stencil__payment_billing_state);
        creditCardsPopupEditText = (PopupEditAdapter) view
                .findViewById(R.id.networkbuilder__autoship_card);

        // Picking a saved card copies it into the form and locks the card fields through
        // cardOnItemSelectedListener.
        creditCardsPopupEditText
                .setOnItemSelectedListener(cardOnItemSelectedListener);

        billingZipCodePopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_zip);
        billingCountryPopupEditText = (PopupEditText) view
                .findViewById(R.id.stencil__payment_billing_country);

        // Components to validate
        final Resources res = getResources();

        cardNumberPopupEditText.setValidator(new CreditCardNumberValidator(res,
                R.string.stencil__enroll_payment_card_number_required,
                R.string.stencil__enroll_payment_card_number_invalid));

        cardNumberPopupEditText.addTextChangedListener(new CreditCardsNumberWatcher(
                view));

        cardNamePopupEditText.setValidator(new CardNameValidator(res,
                R.string.stencil__enroll_payment_name_oncard_required,
                R.string.stencil__enroll_payment_name_oncard_invalid));
        
        cardNumberPopupEditText
                .setValidator(new CreditCardNumberValidator(res,
                        R.string.stencil__enroll_payment_card_number_required,
                        R.string.stencil__enroll_payment_card_number_invalid));
        expDatePopupEditText.setValidator(new ExpDateValidator(res,
                R.string.stencil__enroll_payment_exp_date_required, R.string.stencil__enroll_payment_exp_date_invalid));
        verificationPopupEditText
                .setValidator(new EmptyValidator(res,
                        R.string.stencil__enroll_payment_card_verification_required));

        verificationPopupEditText
                .setTransformationMethod(new AsteriskPasswordTransformationMethod(
                        true));
        phonePopupEditText
                .setValidator(new EmptyValidator(res,
                        R.string.stencil__enroll_payment_card_phone_required));
        emailPopupEditText.setValidator(new EmailValidator(res,
                R.string.stencil__authenticator_email_required,
                R.string.stencil__authenticator_email_invalid));
        billingAddress1PopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_address_required));
        billingCityPopupEditText.setValidator(new NameValidator(res,
                R.string.stencil__enroll_city_required,
                R.string.stencil__enroll_city_invalid));
        billingZipCodePopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_zip_required));
        billingCountryPopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_zip_required));
        billingStatePopupEditText.setValidator(new EmptyValidator(res,
                R.string.stencil__enroll_state_required));
        
        cardNumberPopupEditText
        .setTransformationMethod(new AsteriskPasswordTransformationMethod(
                false));

        try {

            // Totals come from the TOTALS entry of the autoship navigation JSON. Without that key
            // the helper keeps the totals it already holds; on any exception the total and
            // subtotal are set to zero so the amount line below still has a number to format.
            String jsonData = enm.getJsonData();
            final JSONObject jsonObj = new JSONObject(jsonData);

            if (jsonObj.has("TOTALS")) {
                mTotalsHelper.mTotals = gson.fromJson(jsonObj.get("TOTALS")
                        .toString(), Totals.class);

                mTotalsHelper.updateTotals(TotalsHelper.AUTOSHIP);
            }

        } catch (Exception e) {
            mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount = 0.0;
            mTotalsHelper.mTotals.autoshipOrderTotals.SubtotalAmount = 0.0;
        }
        
        // Separators are set explicitly, so the amount does not follow the device locale. For
        // example, 1234.5 is shown as the currency symbol, a space and 1,234.50.
        DecimalFormatSymbols simb = new DecimalFormatSymbols();
        simb.setGroupingSeparator(',');
        simb.setDecimalSeparator('.');
        final DecimalFormat decimalFormat = new DecimalFormat(
                getString(R.string.stencil__currency_symbol) + " #,###.00", simb);

        final String total = decimalFormat.format(mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount);
        
        amountPopupEditText.setText(total);
        
        newButton = (Button) view.findViewById(R.id.networkbuilder__autoship__new_card);
        newButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // An empty card clears the card and billing fields, and the card fields are
                // unlocked so a new card can be typed.
                fillCardInformation(Card.createEmpty());
                setCardInfoEnabled(true);
                cardNamePopupEditText.requestFocus();

                // Option -1 switches check, validateCard and PropayPaymentTask to new-card mode;
                // the picker is reset only once a saved-card adapter exists.
                if (null != adapterCards) {
                    creditCardsPopupEditText.setOption(-1);
                }
                
                //Fill with default country
                billingCountryPopupEditText.setText("USA");
                // The country field is locked; both outgoing requests send USA whatever this field
                // holds.
                billingCountryPopupEditText.setEnabled(false);
                
            }
        });

        cardTypePopupEdutText = (PopupEditAdapter) view
                .findViewById(R.id.stencil__payment_card_type);
        cardTypePopupEdutText
                .setValidator(new EmptyValidator(
                        res,
                        R.string.stencil__enroll_payment_credit_card_type_required));

        // The next-focus chain follows the form: card name, number, expiry, verification, card
        // type, address lines, city, state, zip, country, phone, then email.
        cardNamePopupEditText.setNextFocus(cardNumberPopupEditText);
        cardNumberPopupEditText.setNextFocus(expDatePopupEditText);
        expDatePopupEditText.setNextFocus(verificationPopupEditText);
        verificationPopupEditText.setNextFocus(cardTypePopupEdutText);
        cardTypePopupEdutText.setNextFocus(billingAddress1PopupEditText);
        billingAddress1PopupEditText.setNextFocus(billingAddress2PopupEditText);
        billingAddress2PopupEditText.setNextFocus(billingCityPopupEditText);
        
        billingCityPopupEditText.setNextFocus(billingStatePopupEditText);
        billingStatePopupEditText.setNextFocus(billingZipCodePopupEditText);
        billingZipCodePopupEditText.setNextFocus(billingCountryPopupEditText);
        billingCountryPopupEditText.setNextFocus(phonePopupEditText);
        phonePopupEditText.setNextFocus(emailPopupEditText);

        // Runs before the payer request is sent, because filling a card or address from the reply
        // looks up positions in states and tradeMarks.
        loadSettingsData();

        // Hidden until proccessGetPayerInfo gets a non-error reply and makes it visible.
        creditCardsPopupEditText.setVisibility(View.GONE);
        // The body is a JSON object holding the current member id, built by string concatenation.
        // The reply comes back through onResponse under the same message type.
        final String jsonRequest = "{\"MemberId\":\"" + Utils.getCurrentMemberId(getActivity(), mobileLibraryManager) + "\"}";
        MessengerTask.execute(getActivity(), this, jsonRequest, "NBGetPayerInfo");
    }

    /**
     * Locks or unlocks the card-specific fields and the country. Billing address lines, city,
     * state, zip, phone and email stay editable in both modes.
     */
    private void setCardInfoEnabled(boolean enabled) {

        View[] views = { expDatePopupEditText, cardNamePopupEditText,
                cardNumberPopupEditText, verificationPopupEditText,
                billingCountryPopupEditText, cardTypePopupEdutText };
        for (View view : views) {
            view.setEnabled(enabled);
        }
    }

    /**
     * getString throws JSONException when a key is missing, which leaves the fields set before
     * that key already filled.
     */
    private void fillBillAddress(JSONObject billAddress) throws JSONException {
        billingAddress1PopupEditText.setText(billAddress.getString("Address1"));
        billingAddress2PopupEditText.setText(billAddress.getString("Address2"));
        billingCityPopupEditText.setText(billAddress.getString("City"));
        billingZipCodePopupEditText.setText(billAddress.getString("Zip"));
        billingStatePopupEditText.setOption(getStateFromCode(billAddress
                .getString("State")));
        billingCountryPopupEditText.setText(billAddress.getString("Country"));
        
    }

    /**
     * The same field mapping, read from an Address entity's plain fields instead of JSON keys.
     */
    private void fillBillAddress(Address autoshipAddress) throws JSONException {
        billingAddress1PopupEditText.setText(autoshipAddress.Address1);
        billingAddress2PopupEditText.setText(autoshipAddress.Address2);
        billingCityPopupEditText.setText(autoshipAddress.City);
        billingZipCodePopupEditText.setText(autoshipAddress.Zip);
        billingStatePopupEditText.setOption(getStateFromCode(autoshipAddress.State));
        billingCountryPopupEditText.setText(autoshipAddress.Country);
        
    }

    /**
     * Copies a card and its Address_2 billing data into the form. The state and card-type pickers
     * are set by position through getStateFromCode and getTradeMarkFromCode, which return -1 for
     * an unknown code.
     */
    private void fillCardInformation(Card card) {
        cardNamePopupEditText.setText(card.CardName);
        cardNumberPopupEditText.setText(card.Number);
        
        // Dummy verification value
        verificationPopupEditText.setText("000");
        
        // Builds the month, dash, year text that the later substring calls depend on.
        final String text = card.ExpirationMonth + "-" + card.ExpirationYear;
        expDatePopupEditText.setText(text);
        billingAddress1PopupEditText.setText(card.Address_2.Address1);
        billingAddress2PopupEditText.setText(card.Address_2.Address2);
        billingCityPopupEditText.setText(card.Address_2.City);
        billingZipCodePopupEditText.setText(card.Address_2.Zip);
        billingStatePopupEditText.setOption(getStateFromCode(card.Address_2.State));
        billingCountryPopupEditText.setText(card.Address_2.Country);
        phonePopupEditText.setText(card.Address_2.Phone);
        emailPopupEditText.setText(card.Email);
        cardTypePopupEdutText.setOption(getTradeMarkFromCode(card.Trademark));
    }

    /**
     * The position is used directly as an index into mPayment.Cards; this lines up because
     * adapterCards wraps a copy of that list in the same order.
     */
    private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {

        @Override
        public void notifySelection(int position) {
            fillCardInformation(mPayment.Cards.get(position));
            setCardInfoEnabled(false);
        }
    };

    /**
     * Gets the position of a State from its id code.
     * 
     * @param id
     *            id of the States
     * @return position of the State, or -1 if not found
     */
    private int getStateFromCode(String id) {
        // The loop breaks on the first match, so if two states share an id the earlier position is
        // returned.
        int pos = -1;
        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(id)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    /**
     * Returns false only when the typed number has no recognised card type and no saved card is
     * chosen. In that case validate is called so the number field shows its message.
     */
    private boolean validateCard() {
        boolean ret = true;
        CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumberPopupEditText
                .getText().toString());
        if (type == CreditCardUtils.CardType.INVALID
                && creditCardsPopupEditText.getOption() == -1) {
            cardNumberPopupEditText.validate();
            ret = false;
        }
        return ret;
    }

    /**
     * Load fields data from application settings.
     */
    private void loadSettingsData() {

        // The loop never breaks, so if a key appears twice the later setting's value wins.
        List<Setting> settings = commonModuleManager.getSettings();
        
        String jsonStates = null;
        String jsonCardTrademark = null;
        Setting setting = null;

        for (int i = 0; i < settings.size(); i++) {
            setting = settings.get(i);

            // Looking for the key States_en
            if (setting.key.equals("States_en")) {
                jsonStates = setting.value;
            }

            if (setting.key.equals("CardTrademarks")) {
                jsonCardTrademark = setting.value;
            }

        }

        // States fall back to a bundled default resource; card trademarks have no fallback, so
        // their list stays empty.
        if (jsonStates == null) {
            jsonStates = getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        // Fill all the states into the billing address
        JSONObject state;

        // If an array entry fails to parse, states keeps the entries read before it and the state
        // picker gets no adapter, because the exception skips setAdapter.
        if (jsonStates != null) {
            try {
                JSONArray jsonStatesArray = new JSONArray(jsonStates);
                if (jsonStatesArray != null) {
                    states = new ArrayList<State>();
                    for (int i = 0; i < jsonStatesArray.length(); i++) {
                        state = jsonStatesArray.getJSONObject(i);
                        State auxState = new State();
                        auxState.id = state.getString("id");
                        auxState.description = state.getString("description");
                        states.add(auxState);
                    }

                    adapterStates = new ArrayAdapter<State>(getActivity(),
                    android.R.layout.simple_dropdown_item_1line,
                    states);

                    billingStatePopupEditText.setAdapter(adapterStates);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // Recreated on each load. On a parse error the entries read so far are kept and the
        // adapter is still attached below.
        tradeMarks = new ArrayList<TradeMark>();
        if (jsonCardTrademark != null) {
            try {
                JSONArray jsonCardTrademarkArray = new JSONArray(
                        jsonCardTrademark);
                for (int i = 0; i < jsonCardTrademarkArray.length(); i++) {
                    state = jsonCardTrademarkArray.getJSONObject(i);
                    TradeMark auxTradeMark = new TradeMark();
                    auxTradeMark.id = state.getString("id");
                    auxTradeMark.description = state.getString("description");
                    auxTradeMark.gatewayId = state.getString("gatewayId");
                    tradeMarks.add(auxTradeMark);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        

        trademarksAdapter = new ArrayAdapter<TradeMark>(getActivity(),
                android.R.layout.simple_dropdown_item_1line, tradeMarks);

        cardTypePopupEdutText.setAdapter(trademarksAdapter);
    }

    // Validate the information into the text view
    @Override
    public boolean check(boolean takeFocus) {

        // Two field sets: with no saved card (option -1) the card fields are checked too; with a
        // saved card, only the address line, zip, phone, state and city are checked.
        PopupEditText[] viewsAll = { cardNamePopupEditText,
                cardNumberPopupEditText, expDatePopupEditText,
                verificationPopupEditText, phonePopupEditText,
                billingAddress1PopupEditText, billingZipCodePopupEditText,
                billingStatePopupEditText, billingCityPopupEditText };
        PopupEditText[] viewsWithoutCards = { billingAddress1PopupEditText,
                billingZipCodePopupEditText, phonePopupEditText,
                billingStatePopupEditText, billingCityPopupEditText
                };
        PopupEditText[] views;
        if (creditCardsPopupEditText.getOption() == -1) {
            views = viewsAll;
        } else {
            views = viewsWithoutCards;
        }

        boolean valid = true;
        int i = 0;
        // The loop stops at the first invalid field, leaving i one past it. For example, with nine
        // fields where index 2 fails, i is 3, focus goes to index 2, and indexes 3 to 8 are still
        // validated so their messages show as well.
        while (i < views.length && valid) {
            valid = views[i].validate();
            i++;
        }

        if (!valid) {

            if (takeFocus) {
                views[i - 1].requestFocus();
            }

            for (; i < views.length; i++) {
                views[i].validate();
            }

        }
        return valid;
    }

    @Override
    public void onPositiveClick(int id) {

        // Case 2 is the success dialog opened in proccessPlaceAutoship. Case 10 equals
        // DIALOG_ERROR_BACKEND and leaves this screen by popping the back stack.
        switch (id) {
        case 2:
            mDrawerItemClickListener.setNavigationAllowed(true);
            goInitialFragment();
            break;
        case 10:
            getFragmentManager().popBackStack();
            break;
        default:
            break;
        }
    }

    // Route the application to initial fragment
    private void goInitialFragment() {
        // The autoship flow data is reset to an empty JSON object before the manager is asked for
        // its first fragment, so the new flow does not start with the finished order's data.
        AutoshipNavegationManager enm = new AutoshipNavegationManager(
                getActivity());
        enm.setJsonData("{}");
        Fragment fragment = null;
        try {
            // If building the fragment fails, the exception is only logged, fragment stays null,
            // and no navigation happens.
            fragment = enm.next(null);
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
        if (fragment != null) {
            // Go back to the initial fragment
            String memberType =  getArguments().getString("MemberType");
            Bundle extras = new Bundle();
            extras.putString("MemberType", memberType);
            fragment.setArguments(extras);
            ((MainActivity)getActivity()).replaceFragment(fragment);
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

    /**
     * Replies are routed by message type; any other type is ignored.
     */
    @Override
    public void onResponse(String messageType, String msg) {

        if ("NBGetPayerInfo".equals(messageType)) {
            proccessGetPayerInfo(msg);
        } else if ("NBPlaceAutoship".equals(messageType)){
            proccessPlaceAutoship(msg);
        }

    }

    /**
     * Maps a trademark id to its gateway payment method id. It returns null when no card type
     * matches, and that null is placed in the request as paymentMethodType.
     */
    private String getCreditCardGatewayId(String tradeMark) {
        String ret = null;
        for (TradeMark card : tradeMarks) {
            if (card.id.equals(tradeMark)) {
                ret = card.gatewayId;
                break;
            }
        }
        return ret;
    }

    /**
     * Returns the position of the card type with this id in tradeMarks and its adapter, or -1 when
     * there is none.
     */
    private int getTradeMarkFromCode(String code) {
        int pos = -1;
        for (int i = 0; i < tradeMarks.size(); i++) {
            TradeMark tradeMark = tradeMarks.get(i);
            if (tradeMark.id.equals(code)) {
                pos = i;
                break;
            }
        }
        return pos;
    }

    @Override
    public void onError(String messageType, Exception e) {

    }

    /**
     * Reply ErrorCode 2001 opens the backend error dialog and leaves the pickers hidden. Any other
     * reply is parsed again as a Payment, which replaces mPayment.
     */
    private void proccessGetPayerInfo(final String message) {

        final ResponseStatus responseStatus = gson.fromJson(
                message, ResponseStatus.class);
        
        if (responseStatus.ErrorCode != null
                && responseStatus.ErrorCode.equals("2001")) {
            showDialogErrorBack();
        } else {
            mPayment = gson.fromJson(message, Payment.class);
            // The adapter gets its own list copy with the same order, so its positions still index
            // mPayment.Cards in the selection listener and the task.
            final List<Card> cardsList = new ArrayList<Card>(mPayment.Cards);

            if (cardsList.size() > 0) {
                adapterCards = new ArrayAdapter<Card>(getActivity(),
                                android.R.layout.simple_dropdown_item_1line,
                                cardsList);
    
                creditCardsPopupEditText.setAdapter(adapterCards);
                // The form starts in saved-card mode with the first card shown, so the picker
                // option is 0 rather than -1.
                creditCardsPopupEditText.setOption(0);
                
                fillCardInformation(cardsList.get(0));
            } else {
                // With no saved cards, the billing fields are prefilled from the autoship order
                // address stored under PLACE_AUTOSHIP_TAG. Any failure is logged, and the fields
                // stay as they were.
                try {
                    MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
                    String jsonData = enm.getJsonData();
                    String response = new JSONObject(jsonData).getJSONObject("PLACE_AUTOSHIP_TAG").toString();
                    final NBPlaceAutoship placeAutoship = gson.fromJson(response, NBPlaceAutoship.class);
                    final Address autoshipAddress = placeAutoship.AutoshipOrder.AutoshipAddress;
                    fillBillAddress(autoshipAddress);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            
            newButton.setVisibility(View.VISIBLE);
            
            creditCardsPopupEditText.setVisibility(View.VISIBLE);
    
        }
    }
    
    /**
     * If AutoshipOrder carries a response message, it is shown as an alert. If it has no message
     * but has an OrderID, an update event is logged and the success dialog with id 2 is shown. A
     * reply without AutoshipOrder shows nothing.
     */
    private void proccessPlaceAutoship(final String msg) {
        final NBPlaceAutoship localNBPlaceAutoship = gson.fromJson(msg,
                NBPlaceAutoship.class);

        if (null != localNBPlaceAutoship.AutoshipOrder) {

            if (localNBPlaceAutoship.AutoshipOrder.ResponseStatus != null &&
                    localNBPlaceAutoship.AutoshipOrder.ResponseStatus.Message != null) {
                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = localNBPlaceAutoship.AutoshipOrder.ResponseStatus.ErrorCode;
                error.Message = localNBPlaceAutoship.AutoshipOrder.ResponseStatus.Message;

                final String errorTitle = getString(R.string.stencil__dialog_alert_title);
                final DialogFragment dialogFragment = MyAlertDialogFragment
                        .newInstance(error, errorTitle,
                                getString(android.R.string.ok));

                showDialogOnTop(dialogFragment);
            } else if (localNBPlaceAutoship.AutoshipOrder.OrderID != null) {
                final String orderId = localNBPlaceAutoship.AutoshipOrder.OrderID;

                // The log parameters are semicolon-terminated key=value pairs, such as ElementName
                // followed by the order id.
                final String elementName = "ElementName=" + orderId + ";";
                final String detailActionParams = "memberId=" + Utils.getCurrentMemberId(getActivity(), mobileLibraryManager) + ";";
                
                ttaService.sendLog("update", "Autoship", elementName, detailActionParams, "", "");

                
                final DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        this, 2, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
                        getString(R.string.stencil__enroll_enrollment),
                        getString(R.string.stencil__autoship_success, orderId),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Copies the form into the card and a new billing address, attaches them to the stored
     * autoship order, and returns that order as JSON. It returns null after showing the error
     * dialog when the stored order cannot be read.
     */
    private String getPlaceAutoshipJson(final Card card) {
        // The first word becomes FirstName and the last word LastName, so any middle words are
        // dropped: "First Middle Last" gives First and Last. A single word gives an empty
        // LastName.
        final String nameField = cardNamePopupEditText.getText().toString().trim();
        final int pos = nameField.indexOf(" ");
        if (pos > -1) {
            card.FirstName = nameField.substring(0, pos);
            card.LastName = nameField.substring(nameField.lastIndexOf(" ")+1);
        } else {
            card.FirstName = nameField;
            card.LastName = "";
        }

        // Keeps the first six characters and everything from index 12. For example,
        // 1234567890123456 becomes 123456******3456. The text must have at least 12 characters or
        // substring throws.
        card.Number = cardNumberPopupEditText.getText().toString().substring(0,6) +
                "******" + cardNumberPopupEditText.getText().toString().substring(12);
        final String expDate = expDatePopupEditText.getText().toString();
        // The month is characters 0-1, and the year is everything after the separator at index 2.
        card.ExpirationMonth = expDate.substring(0, 2);
        card.ExpirationYear = expDate.substring(3);
        // The trademark comes from the card type detected in the typed number, not from the
        // card-type picker.
        card.Trademark = CreditCardUtils
                .getPropayType(CreditCardUtils
                        .getCardType(cardNumberPopupEditText.getText()
                                .toString()));
        card.Email = emailPopupEditText.getText().toString();
        card.Amount = mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount;

        final int state = billingStatePopupEditText.getOption();
        final Address address_2 = new Address();
        address_2.FirstName = card.FirstName;
        address_2.LastName = card.LastName;
        address_2.Address1 = billingAddress1PopupEditText.getText().toString();
        address_2.Address2 = billingAddress2PopupEditText.getText().toString();
        address_2.City = billingCityPopupEditText.getText().toString();
        // Country is fixed to USA. The state falls back to an empty string when the picker has no
        // selection.
        address_2.Country = "USA";
        address_2.State = state > -1 ? states.get(state).id : "";
        address_2.Zip = billingZipCodePopupEditText.getText().toString();
        address_2.Phone = phonePopupEditText.getText().toString();

        card.Address_2 = address_2;

        final AutoshipNavegationManager enm = new AutoshipNavegationManager(
                getActivity());
        final String jsonData = enm.getJsonData();

        NBPlaceAutoship localNBPlaceAutoship = null;
        try {
            // A parse failure leaves localNBPlaceAutoship null, which leads into the error branch
            // below.
            final JSONObject jsonObj = new JSONObject(jsonData);
            localNBPlaceAutoship = gson.fromJson(jsonObj.getJSONObject(
                    "PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);

        } catch (JSONException localJSONException) {
            localJSONException.printStackTrace();
        }

        if (localNBPlaceAutoship == null || localNBPlaceAutoship.AutoshipOrder == null) {
            showDialogErrorBack();
            return null;
        }

        // The request's Payment is built from mPayment and takes the stored order's id. Cards is
        // cleared and given this one card, so the request carries just the card being used.
        final Payment localPayment = new Payment(mPayment);
        localPayment.OrderID = localNBPlaceAutoship.AutoshipOrder.OrderID;
        localPayment.Cards.clear();
        localPayment.Cards.add(card);

        localNBPlaceAutoship.Payment = localPayment;

        return gson.toJson(localNBPlaceAutoship);
    }

    /**
     * Shows a fixed error code and message from resources under dialog id DIALOG_ERROR_BACKEND, so
     * its OK button pops this screen in onPositiveClick.
     */
    private void showDialogErrorBack() {

        com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
        error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
        error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);

        final String errorTitle = getString(R.string.stencil__dialog_alert_title);
        final DialogFragment dialogFragment = MyAlertDialogFragment
                .newInstance(null, error,
                        DIALOG_ERROR_BACKEND, errorTitle,
                        getContext().getString(android.R.string.ok));
        
        showDialogOnTop(dialogFragment);

    }
    
    /**
     * Runs the card step off the UI thread: a new card is registered with the gateway through
     * PropayManager, or a saved card is reused through its stored token. onPostExecute then either
     * shows an alert or sends the order.
     */
    private class PropayPaymentTask extends
            AsyncTask<Void, Void, Card> {

        private Exception exception = null;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            exception = null;

            progress = MyProgressDialogFragment
                    .newInstance(getString(R.string.stencil__enroll_validationg));

            showDialogOnTop(progress);

        }

        @Override
        protected Card doInBackground(Void... params) {
            Card card = null;
            try {
                // Option -1 takes the gateway path; any other value reuses mPayment.Cards at that
                // index.
                final int cardOption = creditCardsPopupEditText.getOption();
                
                card = new Card();
                if (cardOption == -1) {
                    final String expDate = expDatePopupEditText.getText()
                            .toString();
                    
                    // Joins the two month digits with the text from index 5. For
                    // month-dash-four-digit-year text, that is the last two year digits, giving
                    // MMYY.
                    final String expDateProPay = expDate.substring(0, 2) + expDate.substring(5);
                    
                    final int state = billingStatePopupEditText.getOption();
                    final PropayRequest propayRecuest = new PropayRequest();
                    propayRecuest.accountNumber = cardNumberPopupEditText.getText().toString();
                    propayRecuest.accountName = cardNamePopupEditText.getText().toString();
                    propayRecuest.accountCountryCode = "USA";
                    propayRecuest.address1 = billingAddress1PopupEditText.getText().toString();
                    propayRecuest.address2 = billingAddress2PopupEditText.getText().toString();
                    propayRecuest.city = billingCityPopupEditText.getText().toString();
                    propayRecuest.country = "USA";
                    propayRecuest.description = cardNamePopupEditText.getText().toString();
                    propayRecuest.email = emailPopupEditText.getText().toString();
                    propayRecuest.expirationDate = expDateProPay;
                    // The payer id comes from the NBGetPayerInfo reply, so before that reply
                    // arrives it is whatever an empty Payment holds.
                    propayRecuest.payerAccountId = mPayment.PayerId;
                    propayRecuest.paymentMethodType = getCreditCardGatewayId(CreditCardUtils
                            .getPropayType(CreditCardUtils
                                    .getCardType(cardNumberPopupEditText.getText()
                                            .toString())));
                    propayRecuest.state = state > -1 ? states.get(state).id : "";
                    propayRecuest.telephoneNumber = phonePopupEditText.getText().toString();
                    propayRecuest.zipCode = billingZipCodePopupEditText.getText().toString();

                    final PropayManager propayManager = new PropayManager(getActivity(), true);
                    final PropayResponse suscriptionResult = propayManager.execute(propayRecuest);

                    // Only resultCode "00" counts as success, and the returned paymentMethodId
                    // becomes the card's Token, PaymentToken and ApprovalCode. Any other result,
                    // including a null response, throws so the catch below records it.
                    if (suscriptionResult != null &&
                            suscriptionResult.resultCode != null &&
                            suscriptionResult.resultCode.equals("00")) {

                        card.Token = suscriptionResult.paymentMethodId;
                        card.PaymentToken = suscriptionResult.paymentMethodId;
                        card.ApprovalCode = suscriptionResult.paymentMethodId;

                    } else {
                        throw new Exception(getString(R.string.stencil__enroll_payment_error));
                    }
                } else {
                    // The saved card object in mPayment is changed in place: its PaymentToken is
                    // copied into Token and ApprovalCode, and getPlaceAutoshipJson later
                    // overwrites more of its fields from the form.
                    card = mPayment.Cards.get(cardOption);
                    card.Token = card.PaymentToken;
                    card.ApprovalCode = card.PaymentToken;
                }

                return card;
            } catch (JSONException je) {
                // Each catch stores the exception for onPostExecute and falls through to return
                // null.
                exception = je;
                je.printStackTrace();
            } catch (LeapException le) {
                exception = le;
                le.printStackTrace();
            } catch (Exception e) {
                exception = e;
                e.printStackTrace();
            }

            return null;
        }

        @Override
        protected void onPostExecute(Card card) {
            dismissDialogOnTop(progress);

            // Any failure, including the non-"00" ProPay result, gets an alert. The alert built
            // from an exception reads only LeapException, so any other failure shows the payment
            // error text.
            if (exception != null) {
                final String errorTitle = getString(R.string.stencil__dialog_alert_title);
                final DialogFragment dialogFragment = exception instanceof LeapException
                        ? MyAlertDialogFragment.newInstance(exception, errorTitle,
                                getString(android.R.string.ok))
                        : MyAlertDialogFragment.newInstance(getResources(), errorTitle,
                                getString(R.string.stencil__enroll_payment_error));

                showDialogOnTop(dialogFragment);
            } else {
                // getPlaceAutoshipJson returns null after showing its own error dialog, and in
                // that case no order message is sent.
                final String jsonRequest = getPlaceAutoshipJson(card);
                if (jsonRequest != null) {
                    MessengerTask.execute(getActivity(), PaymentFragment.this, jsonRequest, "NBPlaceAutoship");
                }
            } 
            
        }
    }
    
}
