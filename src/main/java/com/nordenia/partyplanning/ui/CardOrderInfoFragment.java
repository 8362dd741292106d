/*
 * One page of a card-payment pager that edits a single Card: its charged amount, holder name,
 * number, expiry, verification code, card type and billing address. The page shares a
 * CardInfoAdapter with the other pages, and that adapter supplies the order total and the sum
 * already assigned, so every edit recomputes the remaining balance, reports the amount to an
 * optional listener and shows or hides the button for adding another card. Country and card-type
 * choices come from app settings parsed as JSON, and their list positions double as the popup
 * option indexes. On each resume the checkout state is read back from JSON to decide whether the
 * fields stay editable and to fill in the billing address.
 */
package com.nordenia.partyplanning.ui;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.gateway.optimal.OPManager;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The fragment itself is the text watcher, the focus listener and the card-type selection
 * listener, so every watched field funnels into the same afterTextChanged.
 */
public class CardOrderInfoFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener {


    /**
     * Holds the amount charged to this card. Its text is parsed into mCard.Amount and passed to
     * the listener.
     */
    private PopupEditText creditCardAmountPopup;
    private PopupEditText stencilPaymentCreditCardName;
    private PopupEditText stencilPaymentCreditCardNumber;
    private PopupEditDate stencilPaymentExpDate;
    private PopupEditText stencilPaymentVerification;
    private PopupEditAdapter stencilPaymentCardType;
    private Button newCardBtn;
    private Button btnDeleteCard; 
    private PopupEditText stencilPaymentAddress1;
    private PopupEditText stencilPaymentAddress2;
    private PopupEditAdapter stencilPaymentCountry;
    private PopupEditText stencilPaymentState;
    private PopupEditText stencilPaymentCity;
    private PopupEditText stencilPaymentZip;

    private ArrayList<State> states;
    /**
     * Parsed from settings in loadSettingsData. Index i here is option i of the country popup, so
     * popup positions are used directly as indexes into this array.
     */
    private Country[] countries;
    /**
     * Stays null when no CardTrademarks setting exists. Otherwise index i matches option i of the
     * card-type popup.
     */
    private List<TradeMark> tradeMarks;
    private ArrayAdapter<Country> adapterCountries;
    private ArrayAdapter<State> adapterStates;
    private ArrayAdapter<TradeMark> adapterTradeMark;
    private LinearLayout panelTradeMark;

    private CardInfoAdapter mCardInfoAdapter;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Order total minus the adapter's assigned total, rounded to 2 decimals. A negative value
     * means the cards together exceed the order.
     */
    private double saldo;

    /**
     * The card this page edits, taken from the arguments. afterTextChanged writes every field's
     * value back into it.
     */
    private Card mCard;
    /**
     * Checkout state. onResume parses it each time, and afterTextChanged parses it on first use if
     * it is still null.
     */
    private CheckOutPojo data;
    /**
     * Comes from the arguments and defaults to true. It only matters when the order itself is
     * editable, as checked in onResume.
     */
    private boolean editable;

    private OnCreditCardAmountListener listener;
    private boolean isPaymentMultiCard;

    /**
     * The adapter can't travel in the bundle, so it is set on the instance directly. A page the
     * system recreates loses it, which onCreateView makes up for.
     */
    public static CardOrderInfoFragment newInstance(CardInfoAdapter itemsAdapter, Card card, boolean editable) {
        CardOrderInfoFragment f = new CardOrderInfoFragment();

        Bundle args = new Bundle();
        args.putSerializable("Card", card);
        args.putBoolean("editable", editable);
        f.setArguments(args);
        f.setItemsAdapter(itemsAdapter);

        return f;
    }

    @Override
    public void notifySelection(int position) {
        // The position indexes tradeMarks, so this needs the card-type list to have loaded; the
        // chosen brand then limits the length of the card number.
        TradeMark tm = tradeMarks.get(position);
        CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tm);
    }

    public CardOrderInfoFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.partyplanning__fragment_party_closing_card_info, null);
        // A page the system restores is made without its adapter, so it takes the pager's.
        if (mCardInfoAdapter == null && container instanceof ViewPager) {
            mCardInfoAdapter = (CardInfoAdapter) ((ViewPager) container).getAdapter();
        }

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Address_2 of this card is read below with no null check, so a card passed in needs a
        // non-null Address_2.
        mCard = (Card) getArguments().getSerializable("Card");
        editable = getArguments().getBoolean("editable", true);

        isPaymentMultiCard = getResources().getBoolean(R.bool.PP_PAYMENT_MULTI_CARDS);

        newCardBtn = ((Button) view.findViewById(R.id.cashcarry__payment_new_card));
        newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.GONE);
        newCardBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new card page is added only when check(true) passes.
                if (check(true)) {
                    mCardInfoAdapter.addCard();
                }
            }
        });

        creditCardAmountPopup = ((PopupEditText) view.findViewById(R.id.cashcarry__order_card_credit_amount_popup));
        MoneyValueFilter filter = new MoneyValueFilter();
        creditCardAmountPopup.setKeyListener(filter);
        creditCardAmountPopup.addTextChangedListener(this);

        btnDeleteCard = ((Button) view.findViewById(R.id.cashcarry__payment_delete_card));
        btnDeleteCard.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Removes this page's card through the shared adapter.
                mCardInfoAdapter.remove(mCard);
            }
        });
        // With one card or fewer the delete button is hidden. A null adapter leaves it visible.
        if(mCardInfoAdapter!=null&&mCardInfoAdapter.getCount()<=1){
            btnDeleteCard.setVisibility(View.GONE);
        }

        stencilPaymentCreditCardName = ((PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name));
        stencilPaymentCreditCardName.setText(mCard.NameOnCard);
        stencilPaymentCreditCardName.addTextChangedListener(this);

        stencilPaymentCreditCardNumber = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
        stencilPaymentCreditCardNumber.setText(mCard.Number);
        stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
        stencilPaymentCreditCardNumber.addTextChangedListener(this);
        // Both card fields mask what they show. The typed text is still read unmasked through
        // getText.
        stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());

        stencilPaymentCardType = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_card_type);
        stencilPaymentCardType.setOnItemSelectedListener(this);

        stencilPaymentExpDate = (PopupEditDate) view.findViewById(R.id.stencil__payment_exp_date);
        stencilPaymentExpDate.setExpirationDate(true);

        stencilPaymentVerification = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
        stencilPaymentVerification.addTextChangedListener(this);
        stencilPaymentVerification.setOnFocusChangeListener(this);
        stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        // The verification field receives the current number text. onFocusChange refreshes it each
        // time the number field loses focus.
        stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

        stencilPaymentAddress1 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address1);
        // Null address parts are shown as empty text. These setText calls come before each field
        // gets its watcher, so they don't trigger afterTextChanged.
        stencilPaymentAddress1.setText(mCard.Address_2.Address1 == null ? "" : mCard.Address_2.Address1);
        stencilPaymentAddress1.addTextChangedListener(this);

        stencilPaymentAddress2 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address2);
        stencilPaymentAddress2.setText(mCard.Address_2.Address2 == null ? "" : mCard.Address_2.Address2);
        stencilPaymentAddress2.addTextChangedListener(this);

        stencilPaymentCountry = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_country);
        stencilPaymentState = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_state);
        stencilPaymentCity = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
        stencilPaymentCity.setText(mCard.Address_2.City == null ? "" : mCard.Address_2.City);
        stencilPaymentCity.addTextChangedListener(this);

        stencilPaymentZip = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);
        stencilPaymentZip.setText(mCard.Address_2.Zip == null ? "" : mCard.Address_2.Zip);
        stencilPaymentZip.addTextChangedListener(this);

        panelTradeMark = (LinearLayout) view.findViewById(R.id.stencil___panel_trademark);
        // No child has index -1, so every card logo starts dimmed.
        setTradeMark(-1);

        // Sets the order focus moves through the fields when the user goes on to the next one.
        creditCardAmountPopup.setNextFocus(stencilPaymentCreditCardName);
        stencilPaymentCreditCardName.setNextFocus(stencilPaymentCreditCardNumber);
        stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);
        stencilPaymentVerification.setNextFocus(stencilPaymentCardType);

        stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);
        stencilPaymentAddress2.setNextFocus(stencilPaymentState);
        stencilPaymentCity.setNextFocus(stencilPaymentZip);

        // Must run before anything indexes countries or tradeMarks.
        loadSettingsData();

        // The adapter must be set by now. For example, a total of 100.0 with 40.0 assigned gives
        // 60.0, and String.valueOf shows "60.0".
        saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
        saldo = NumberUtils.round(saldo, 2);

        // The amount field already has its watcher, so this fires afterTextChanged before
        // onResume, and that call loads data on demand.
        creditCardAmountPopup.setText(String.valueOf(saldo));


    }

    /**
     * When an option is picked, state and city are cleared and the zip rules are fitted to the
     * country at that position.
     */
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {

        @Override
        public void onPopUpItemClick(View view, PopUpMenuItem item, int position) {
            stencilPaymentState.setText("");
            stencilPaymentCity.setText("");
            updateZipInputType(position);
        }
    };

    /**
     * Any change of billing country clears the state.
     */
    private PopupEditAdapter.OnItemSelectedListener countryBillOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {
        @Override
        public void notifySelection(int position) {
            stencilPaymentState.setText("");
        }
    };



    /**
     * For the country whose id is "USA", zip uses a phone keypad and 5 characters. Every other
     * country gets text input with 6 characters.
     */
    private void updateZipInputType(int position) {

        int length = 6;
        if (countries[position].id.equals("USA")) {
            stencilPaymentZip.setInputType(InputType.TYPE_CLASS_PHONE);
            length = 5;
        } else {
            stencilPaymentZip.setInputType(InputType.TYPE_CLASS_TEXT);
        }

        stencilPaymentZip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(length)});
    }

    /**
     * The position counts every child of the panel, not only images, so the panel's child order
     * must follow the tradeMarks order. The child at that index is fully opaque (alpha 255) and
     * every other one is at alpha 70. mutate keeps the alpha change from reaching other views that
     * share the same drawable state.
     */
    private void setTradeMark(int position) {
        if (null != panelTradeMark) {
            for (int i = 0; i < panelTradeMark.getChildCount(); i++) {
                View img = panelTradeMark.getChildAt(i);
                if (img instanceof ImageView) {
                    if (position == i) {
                        ((ImageView) img).getDrawable().mutate().setAlpha(255);
                    } else {
                        ((ImageView) img).getDrawable().mutate().setAlpha(70);
                    }
                    img.invalidate();
                }
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // The action bar is shown again if an earlier screen hid it.
        if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

        PartyClosingNavigationManager partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        // Read again on every resume, so changes made on other screens show up here.
        data = gson.fromJson(partyClosingNavManager.getJsonData(), CheckOutPojo.class);

        // An editable order on a page marked not editable gets every field disabled. Otherwise
        // enabledField decides: false locks the fields and refills them, and true only refills the
        // billing address.
        if (data.editableOrder && !editable) {
            disableFields();
        } else {
            enabledField(data.editableOrder);
        }

        // The listener hears the amount only while the balance is not negative.
        if (listener != null && saldo >=0) {
            listener.onCreditAmountCard(creditCardAmountPopup.getText().toString());
        }
    }

    public void setItemsAdapter(CardInfoAdapter itemsAdapter) {
        this.mCardInfoAdapter = itemsAdapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    /**
     * Whichever field changed, the whole card is rebuilt from every field. The parameter hides the
     * field of the same name, so inside this method editable means the changed text.
     */
    @Override
    public void afterTextChanged(Editable editable) {
        mCard.NameOnCard = stencilPaymentCreditCardName.getText().toString();
        mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
        try{
            // Text that is empty or can't be parsed, such as "" or ".", sets the amount to 0.
            mCard.Amount = Double.parseDouble(creditCardAmountPopup.getText().toString());
        }catch(Exception e){
        	mCard.Amount = 0;
        }
        // Needed because the first call comes from onViewCreated, before onResume has parsed data.
        if(data==null) {
            PartyClosingNavigationManager partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
            data = gson.fromJson(partyClosingNavManager.getJsonData(), CheckOutPojo.class);
        }
        // The verification code is copied into both CVV fields only while the order is editable.
        if (data.editableOrder) {
            mCard.CVV = (stencilPaymentVerification == null) ? "" : stencilPaymentVerification.getText().toString();
            mCard.CVV2 = (stencilPaymentVerification == null) ? "" : stencilPaymentVerification.getText().toString();
        }
        // The date is split at its first hyphen: "ab-cd" gives month "ab" and year "cd". With no
        // hyphen, or one at index 0, the old month and year stay.
        String date = (stencilPaymentExpDate == null) ? "" : stencilPaymentExpDate.getText().toString();
        int idx = date.indexOf("-");
        if (idx > 0) {
            mCard.ExpirationMonth = date.substring(0, idx);
            mCard.ExpirationYear = date.substring(idx + 1, date.length());
        }
        // The brand is worked out from the number itself, not from the card-type popup.
        mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));
        mCard.CardType = "Credit";

        // Any exception in this block is caught and ignored, so once a step throws, the address
        // fields after it are not written. No country selected (option -1) stores an empty
        // country.
        try {
            if (null == mCard.Address_2)
                mCard.Address_2 = Address.createEmpty();
            mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
            mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
            int country = stencilPaymentCountry.getOption();
            mCard.Address_2.Country = country > -1 ? countries[country].id : "";
            mCard.Address_2.City = stencilPaymentCity.getText().toString();
            mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
            mCard.Address_2.State = stencilPaymentState.getText().toString();
        } catch (Exception e) {
        }
        // Balance rules apply only to editable orders. A balance of exactly 0 hides the new-card
        // button. A positive balance shows it if multiple cards are allowed, and a negative one
        // raises the error dialog.
        if (data.editableOrder) {
            saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
            saldo = NumberUtils.round(saldo, 2);
            if (saldo ==0) {
                newCardBtn.setVisibility(View.GONE);
            } else {
                newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.GONE);
            }
            if (saldo >= 0) {
                if (listener != null) {
                    listener.onCreditAmountCard(creditCardAmountPopup.getText().toString());
                }
            } else {
                String message;
                if (!isUserAnonymous()) {
                    message = getString(R.string.stencil__confirmation_order_payment_error_message);
                } else {
                    message = getString(R.string.stencil__confirmation_order_payment_error_message);
                }
                // Error dialog with request code 3 and a single OK button.
                DialogFragment alert = MyAlertDialogFragment.newInstance(CardOrderInfoFragment.this, 3, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message,
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(alert);
                // Drop the last typed character
                if (editable == creditCardAmountPopup.getText() && editable.length() > 0) {
                    editable.replace(editable.length() - 1, editable.length(), "");
                }
            }
            // Brings the verification length, card-type option and logo in line with the number.
            selectTypeTrademark(mCard.Number);
        }
    }

    /**
     * AMEX allows a 4-character verification code and other valid types allow 3. The type name is
     * mapped to a gateway id through OPManager and then to a tradeMarks index, which is -1 with
     * every logo dimmed when nothing matches. The type popup is disabled in both branches, so it
     * always follows the number. A NullPointerException, for example from a null tradeMarks, is
     * only printed.
     */
    private void selectTypeTrademark(String cardNumber) {
        CreditCardUtils.CardType type = CreditCardUtils.getCardType(cardNumber);
        try {
            if (type != CreditCardUtils.CardType.INVALID) {
                int maxLeghtVerificationCode = 3;
                if (type == CreditCardUtils.CardType.AMEX) {
                    maxLeghtVerificationCode = 4;
                }
                stencilPaymentVerification
                        .setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLeghtVerificationCode) });
                OPManager optimalManager = new OPManager();
                String idTradeMark = optimalManager.getGatewayCardType(type.name());
                int posTradeMark = getTypeCardFromGatewayId(idTradeMark);
                stencilPaymentCardType.setOption(getTypeCardFromGatewayId(idTradeMark));
                stencilPaymentCardType.setEnabled(false);
                stencilPaymentCardType.setFocusable(false);
                setTradeMark(posTradeMark);
            } else {
                stencilPaymentCardType.setEnabled(false);
                stencilPaymentCardType.setFocusable(false);
                setTradeMark(-1);
            }
        } catch (NullPointerException error) {
            error.printStackTrace();
        }

    }

    private void loadSettingsData() {
        String countriesValue = null, statesValue = null, cardsTradeMarks = null;

        String countriesKeyName = "Countries_en";

        // A language code of ES picks Spanish country names, and any other language keeps the
        // English key.
        String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        if (lang.equals("ES")) {
            countriesKeyName = "Countries_es";
        } else if (lang.equals("EN")) {
            countriesKeyName = "Countries_en";
        }

        List<Setting> settings = commonModuleManager.getSettings();

        // If a key appears more than once, the last matching setting wins.
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);

            if (setting.key.equals("States_en")) {
                statesValue = setting.value;
            }

            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks = setting.value;
            }

            if (setting.key.equals(countriesKeyName)) {
                countriesValue = setting.value;
            }
        }
        // Countries and states fall back to string resources. Card trademarks have no fallback, so
        // tradeMarks stays null without that setting.
        if (countriesValue == null) {
            countriesValue = getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }
        if (statesValue == null) {
            statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
        }
        if (countriesValue != null) {
            Gson gson = new Gson();
            countries = gson.fromJson(countriesValue, Country[].class);
            adapterCountries = new ArrayAdapter<Country>(getActivity(), R.layout.popup_item, countries);
            stencilPaymentCountry.setAdapter(adapterCountries);
            stencilPaymentCountry.setOnItemSelectedListener(countryBillOnItemSelectedListener);
        }

        if (cardsTradeMarks != null) {
            try {
                // Each entry needs id, description and gatewayId. A missing key throws
                // JSONException, which leaves tradeMarks holding the entries read so far and the
                // card-type popup without an adapter.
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
                adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(), R.layout.popup_item, tradeMarks);
                stencilPaymentCardType.setAdapter(adapterTradeMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

    }

    /**
     * Hides both buttons and disables every input. Field values are left as they are.
     */
    private void disableFields() {
        newCardBtn.setEnabled(false);
        newCardBtn.setVisibility(View.GONE);
        btnDeleteCard.setEnabled(false);
        btnDeleteCard.setVisibility(View.GONE);
        creditCardAmountPopup.setEnabled(false);
        stencilPaymentCreditCardName.setEnabled(false);
        stencilPaymentCreditCardNumber.setEnabled(false);
        stencilPaymentExpDate.setEnabled(false);
        stencilPaymentVerification.setEnabled(false);
        stencilPaymentCardType.setEnabled(false);
        stencilPaymentAddress1.setEnabled(false);
        stencilPaymentAddress2.setEnabled(false);
        stencilPaymentCountry.setEnabled(false);
        stencilPaymentState.setEnabled(false);
        stencilPaymentCity.setEnabled(false);
        stencilPaymentZip.setEnabled(false);

    }
    /**
     * Removes the error mark from every input.
     */
    public void clearError(){
        creditCardAmountPopup.setError(null);
        stencilPaymentCreditCardName.setError(null);
        stencilPaymentCreditCardNumber.setError(null);
        stencilPaymentExpDate.setError(null);
        stencilPaymentVerification.setError(null);
        stencilPaymentCardType.setError(null);
        stencilPaymentAddress1.setError(null);
        stencilPaymentAddress2.setError(null);
        stencilPaymentCountry.setError(null);
        stencilPaymentState.setError(null);
        stencilPaymentCity.setError(null);
        stencilPaymentZip.setError(null);



    }


    /**
     * Passing false locks the fields the same way disableFields does. If the submitted order
     * already has cards, it also refills them from this page's own card. Either way, the billing
     * address is then overwritten on every resume: from the first submitted card's address if
     * there is one, otherwise from the host customer's bill address. That fallback is also used
     * when anything in the lookup throws. These setText calls fire afterTextChanged, so the values
     * flow back into mCard.
     */
    private void enabledField(boolean enable) {

        if (!enable ) {
            newCardBtn.setEnabled(false);
            newCardBtn.setVisibility(View.GONE);
            btnDeleteCard.setEnabled(false);
            btnDeleteCard.setVisibility(View.GONE);
            creditCardAmountPopup.setEnabled(enable);
            stencilPaymentCreditCardName.setEnabled(enable);
            stencilPaymentCreditCardNumber.setEnabled(enable);
            stencilPaymentExpDate.setEnabled(enable);

            stencilPaymentVerification.setEnabled(enable);
            stencilPaymentCardType.setEnabled(enable);
            stencilPaymentAddress1.setEnabled(enable);
            stencilPaymentAddress2.setEnabled(enable);
            stencilPaymentCountry.setEnabled(enable);
            stencilPaymentState.setEnabled(enable);
            stencilPaymentCity.setEnabled(enable);
            stencilPaymentZip.setEnabled(enable);

            if (data.submitOrder.Payment != null && data.submitOrder.Payment.Cards.size() > 0){
                fillCard(mCard);
            }
        }

        try {

            if (data.submitOrder.Payment != null && data.submitOrder.Payment.Cards.size() != 0) {
                fillBillAddress(data.submitOrder.Payment.Cards.get(0).Address_2);
            } else {
                fillBillAddress(data.party.HostOrder.Customer.BillAddress);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            fillBillAddress(data.party.HostOrder.Customer.BillAddress);
        }
    }

    /**
     * The country becomes option -1 when its code isn't in countries. An exception is printed and
     * leaves the fields after the failing one unchanged.
     */
    private void fillBillAddress(Address billAddress) {

        try {
            stencilPaymentAddress1.setText(billAddress.Address1);
            stencilPaymentAddress2.setText(billAddress.Address2);

            int countryOption = getCountryFromCode(billAddress.Country);
            stencilPaymentCountry.setOption(countryOption);

            stencilPaymentCity.setText(billAddress.City);
            stencilPaymentState.setText(billAddress.State);
            stencilPaymentZip.setText(billAddress.Zip);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    /**
     * The format uses Locale.ENGLISH so the decimal separator is always '.', which
     * Double.parseDouble accepts: 12.5 becomes "12.50". The expiry text is month and year joined
     * with no hyphen. The type option and the logo both come from the Trademark id.
     */
    private void fillCard(Card card) {

        // Shown with 2 decimals.
        creditCardAmountPopup.setText(String.format(Locale.ENGLISH, "%.2f", card.Amount));
        stencilPaymentCreditCardName.setText(card.NameOnCard);
        stencilPaymentCreditCardNumber.setText(card.Number);
        stencilPaymentExpDate.setText(card.ExpirationMonth + card.ExpirationYear);
        stencilPaymentVerification.setText(card.CVV);
        stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
        setTradeMark(getTypeCardFromCode(card.Trademark));


    }

    /**
     * Linear search that returns the first matching index, or -1 when none matches, including for
     * a null code.
     */
    private int getCountryFromCode(String code) {

        for (int i = 0; i < countries.length; i++) {
            Country country = countries[i];
            if (country.id.equals(code))
                return i;
        }
        return -1;

    }

    private int getStateFromCode(String code) {
        for (int i = 0; i < states.size(); i++) {
            State state = states.get(i);
            if (state.id.equals(code))
                return i;
        }
        return -1;

    }

    /**
     * Matches on id, the same kind of value afterTextChanged stores in Card.Trademark. Returns -1
     * when nothing matches.
     */
    private int getTypeCardFromCode(String code) {
        for (int i = 0; i < tradeMarks.size(); i++) {
            TradeMark tradeMark = tradeMarks.get(i);
            if (tradeMark.id.equals(code))
                return i;
        }
        return -1;

    }

    /**
     * Matches on gatewayId, the value selectTypeTrademark gets from OPManager.
     */
    private int getTypeCardFromGatewayId(String gatewayId) {
        for (int i = 0; i < tradeMarks.size(); i++) {
            TradeMark tradeMark = tradeMarks.get(i);
            if (tradeMark.gatewayId.equals(gatewayId))
                return i;
        }
        return -1;

    }

    /**
     * Receives the amount text whenever the remaining balance is zero or positive, from onResume
     * and from afterTextChanged.
     */
    public interface OnCreditCardAmountListener {

        public void onCreditAmountCard(String amount);
    }

    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    /**
     * Runs only when the number field loses focus with a card type chosen. If the chosen brand's
     * id differs from the type worked out from the number, the field is marked invalid. The
     * verification dependency is refreshed either way.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (v == stencilPaymentCreditCardNumber && !hasFocus) {
            int opt = stencilPaymentCardType.getOption();
            if (opt >= 0) {
                TradeMark card = tradeMarks.get(opt);
                CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText()
                        .toString());
                if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
                    stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
                }
                stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());
            }
        }
    }
    /**
     * Returns true only when the current profile has a non-empty anonymousId. A LeapException is
     * printed and the method returns false.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if(profile.anonymousId != null && !profile.anonymousId.equals("") ){
                return true;
            }else {
                uerAnonymous = false;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }
}
