/*
 * Shows and edits one payment card of a checkout as a page of a pager backed by
 * CheckOutCardInfoAdapter: amount, name, number, expiry, verification code, card type and billing
 * address. The card comes from the "Card" argument and the order data from the "extraData" JSON.
 * When that order is editable, afterTextChanged copies the form back into the card on each edit,
 * recomputes the unpaid balance from the adapter and reports the amount to an
 * OnCreditCardAmountListener. The card number drives the card type popup and logo highlight
 * through CreditCardUtils, OPManager and the trademark list that loadSettingsData builds from
 * settings. A zip lookup button sends a "PPZipLookup" message and fills state, city and county
 * from the reply block the user picks.
 */
package com.nordenia.partyplanning.core.checkout;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.InputFilter;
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
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.partyplanning.core.checkout.adapter.CheckOutCardInfoAdapter;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own text watcher, focus listener, card type selection listener, task listener for
 * the zip reply and dialog listener, so all of those callbacks share the fields declared below.
 */
public class CheckOutCardOrderInfoFragment extends BaseFragment implements TextWatcher, View.OnFocusChangeListener, PopupEditAdapter.OnItemSelectedListener, TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Index into countries of the entry picked in the country popup, or -1 for none;
     * afterTextChanged turns it into the stored country id.
     */
    private int countryOpt = -1;
    private LinearLayout panelTradeMark;
    private ArrayAdapter<TradeMark> adapterTradeMark;
    private PopupEditText creditCardAmountPopup;
    private PopupEditText stencilPaymentCreditCardName;
    private PopupEditDate stencilPaymentExpDate;
    private PopupEditText stencilPaymentVerification;
    private PopupEditText stencilPaymentCreditCardNumber;
    private PopupEditAdapter stencilPaymentCardType;
    private PopupEditText stencilPaymentAddress1;
    private PopupEditText stencilPaymentAddress2;
    private PopupEditAdapter stencilPaymentCountry;
    private PopupEditText stencilPaymentState;
    private PopupEditText stencilPaymentCounty;
    private PopupEditText stencilPaymentCity;
    private PopupEditText stencilPaymentZip;
    /**
     * Card types parsed from the CardTrademarks setting; a position in this list is the option
     * index used by the card type popup.
     */
    private List<TradeMark> tradeMarks;
    private CheckOutCardInfoAdapter mCardInfoAdapter;
    private OnCreditCardAmountListener listener;
    private Button newCardBtn;
    private Button btnDeleteCard;
    private boolean isPaymentMultiCard;
    /**
     * Unpaid balance: the adapter's total amount minus its total, rounded to two decimals; a
     * negative value means the card amounts exceed the order.
     */
    private double saldo;
    /**
     * The card this page edits; afterTextChanged writes the form into it, and the delete button
     * removes it from the adapter by this reference.
     */
    private Card mCard;
    private ArrayList<State> states;
    private Country[] countries;
    /**
     * Order data from extraData, parsed in onResume, or in afterTextChanged if a text change
     * arrives before onResume.
     */
    private CheckOutPojo data;
    private Button billingLookupZipButton;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * On a country pick, clears the state and city entered for the previous country and records
     * the picked index for afterTextChanged.
     */
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
        
        @Override
        public void onPopUpItemClick(View v, PopUpMenuItem selectedItem, int option) {
            stencilPaymentState.setText("");
            stencilPaymentCity.setText("");
            countryOpt = option;
        }
    };

    public interface OnCreditCardAmountListener {
        void onCreditAmountCard(String amount);
    }

    public CheckOutCardOrderInfoFragment() {

    }

    /**
     * The card and the order JSON go into the arguments Bundle, so they survive recreation by the
     * system.
     */
    public static CheckOutCardOrderInfoFragment newInstance(CheckOutCardInfoAdapter adapter, Card card, String jsonData) {
        CheckOutCardOrderInfoFragment fcardInfo = new CheckOutCardOrderInfoFragment();
        final Bundle arguments = new Bundle();
        arguments.putSerializable("Card", card);
        arguments.putString("extraData", jsonData);
        fcardInfo.setArguments(arguments);
        // The adapter is held only in a field, so a recreated fragment starts without it and
        // recovers it in onCreateView.
        fcardInfo.setItemsAdapter(adapter);
        return fcardInfo;
    }

    @Override
    public void notifySelection(int option) {
        // option is a position in tradeMarks, as bound to the card type popup in loadSettingsData.
        TradeMark tradeMark = tradeMarks.get(option);
        selectedCard(tradeMark);
    }

    private void selectedCard(TradeMark tradeMark) {
        // Sets the card number's maximum length for the chosen trademark.
        CreditCardUtils.setCardNumberMaxLength(stencilPaymentCreditCardNumber, tradeMark);
        // The verification code allows 3 characters, or 4 for the trademark with id "3";
        // setFilters replaces any filter set on the field before.
        int maxLenghtVerificationCode = 3;
        if (tradeMark.id.equals("3")) {
            maxLenghtVerificationCode = 4;
        }
        stencilPaymentVerification.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLenghtVerificationCode)});
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // A page the system restores is made without its adapter, so it takes the pager's.
        if (mCardInfoAdapter == null && container instanceof ViewPager) {
            mCardInfoAdapter = (CheckOutCardInfoAdapter) ((ViewPager) container).getAdapter();
        }
        return inflater.inflate(R.layout.partyplanning__fragment_party_closing_card_info, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        try {
            // The card argument must be present; if it is missing, or if its Address_2 is null,
            // the NullPointerException is caught at the end and the rest of the setup is skipped.
            mCard = (Card) getArguments().getSerializable("Card");

            // A resource flag decides whether several cards may share the payment; it controls the
            // new card button and the amount field.
            isPaymentMultiCard = getResources().getBoolean(R.bool.PP_PAYMENT_MULTI_CARDS);
            newCardBtn = (Button) view.findViewById(R.id.cashcarry__payment_new_card);
            newCardBtn.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.GONE);
            newCardBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    // A new card page is added only when check passes for the form on this page.
                    if (check(true, true)) {
                        mCardInfoAdapter.addCard();
                    }
                }
            });

            creditCardAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_card_credit_amount_popup);
            creditCardAmountPopup.setKeyListener(new MoneyValueFilter());
            creditCardAmountPopup.setVisibility(isPaymentMultiCard ? View.VISIBLE : View.GONE);

            btnDeleteCard = (Button) view.findViewById(R.id.cashcarry__payment_delete_card);
            btnDeleteCard.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    mCardInfoAdapter.remove(mCard);
                }
            });
            // With one card or fewer the delete button is hidden, so the last card cannot be
            // removed; a null adapter leaves it visible.
            if (mCardInfoAdapter != null && mCardInfoAdapter.getCount() <= 1) {
                btnDeleteCard.setVisibility(View.GONE);
            }

            stencilPaymentCreditCardName = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_name);
            stencilPaymentCreditCardName.setText(mCard.NameOnCard);

            stencilPaymentCardType = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_card_type);

            stencilPaymentExpDate = (PopupEditDate) view.findViewById(R.id.stencil__payment_exp_date);
            stencilPaymentExpDate.setExpirationDate(true);

            stencilPaymentCreditCardNumber = (PopupEditText) view.findViewById(R.id.stencil__payment_credit_card_number);
            stencilPaymentCreditCardNumber.setText(mCard.Number);
            // The number and the verification code are shown masked with asterisks.
            stencilPaymentCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());

            stencilPaymentVerification = (PopupEditText) view.findViewById(R.id.stencil__payment_verification);
            stencilPaymentVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
            // The verification field receives the current card number as its dependency.
            stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

            stencilPaymentAddress1 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address1);
            stencilPaymentAddress1.setText(mCard.Address_2.Address1 == null ? "" : mCard.Address_2.Address1);
            stencilPaymentAddress2 = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_address2);
            stencilPaymentAddress2.setText(mCard.Address_2.Address2 == null ? "" : mCard.Address_2.Address2);
            stencilPaymentCountry = (PopupEditAdapter) view.findViewById(R.id.stencil__payment_billing_country);

            stencilPaymentState = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_state);
            stencilPaymentCity = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_city);
            stencilPaymentCity.setText(mCard.Address_2.City == null ? "" : mCard.Address_2.City);
            stencilPaymentCounty = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_county);
            stencilPaymentCounty.setText(mCard.Address_2.County == null ? "" : mCard.Address_2.County);
            stencilPaymentZip = (PopupEditText) view.findViewById(R.id.stencil__payment_billing_zip);

            // The zip length limit follows the card's country: "Canada" in any letter case allows
            // 6 characters, any other non-empty country 5. With no country, no limit is set here.
            if (mCard.Address_2.Country != null && !mCard.Address_2.Country.isEmpty()) {
                String country = mCard.Address_2.Country;
                int maxLength = 5;
                if (country.equalsIgnoreCase("Canada")) {
                    maxLength = 6;
                }
                stencilPaymentZip.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLength)});
            }
            stencilPaymentZip.setText(mCard.Address_2.Zip == null ? "" : mCard.Address_2.Zip);

            billingLookupZipButton = (Button) view.findViewById(R.id.stencil__payment_billing_lookup_zip);
            // Lookup mode applies only when the button is shown and Utils.hasPP is true for the
            // activity. In that mode state, city and county cannot take focus, because the lookup
            // fills them.
            if (billingLookupZipButton.isShown() && Utils.hasPP(getActivity())) {

                stencilPaymentState.setPoputEditFocusable(false);
                stencilPaymentCity.setPoputEditFocusable(false);
                stencilPaymentCounty.setPoputEditFocusable(false);

                billingLookupZipButton.setOnClickListener(new View.OnClickListener() {

                    @Override
                    public void onClick(View clickedView) {
                        // The tag holds one of the literals "Lookup" or "Clear" set in this class.
                        // They are compared with ==, which matches because identical string
                        // literals are the same interned object, so any new tag value must be set
                        // and compared with the same literal.
                        if (billingLookupZipButton.getTag() == "Lookup" ) {
                            String zipCode = stencilPaymentZip.getText().toString();
                            // A zip of at least 5 characters is sent; "1234" instead opens the
                            // invalid zip info dialog with id 5.
                            if (zipCode.length() >= 5){
                                try {
                                    JSONObject lookupZipJS = new JSONObject();
                                    lookupZipJS.put("Zip", zipCode);
                                    // Runs the request asynchronously with this fragment as
                                    // TaskListener; the reply arrives in onResponse under the type
                                    // "PPZipLookup".
                                    MessengerTask.execute(getActivity(), CheckOutCardOrderInfoFragment.this, lookupZipJS, "PPZipLookup");
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            } else {
                                DialogFragment dialog = MyAlertDialogFragment.newInstance(CheckOutCardOrderInfoFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
                                showDialogOnTop(dialog);
                            }
                        } else if (billingLookupZipButton.getTag() == "Clear") {
                            // Clear mode turns the button back into a lookup button and empties
                            // the zip and the fields derived from it.
                            billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
                            billingLookupZipButton.setTag("Lookup");
                            clearBillingZip();
                        }
                    }
                });
                billingLookupZipButton.setTag("Lookup");
            }

            panelTradeMark = (LinearLayout) view.findViewById(R.id.stencil___panel_trademark);
            // -1 matches no child, so every logo starts dimmed.
            setTradeMark(-1);

            // Must run before any card type lookup, since it fills countries, tradeMarks and the
            // card type adapter.
            loadSettingsData();

            // For example, a total amount of 100.00 with 60.00 already counted gives 40.0, which
            // then seeds the amount field.
            saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
            saldo = NumberUtils.round(saldo, 2);
            // Shown via String.valueOf, so 40.0 appears as "40.0". This and the other setText
            // calls above run before any text watcher is attached, so they do not write back into
            // mCard.
            creditCardAmountPopup.setText(String.valueOf(saldo));

            String jsonData = getArguments().getString("extraData");
            CheckOutPojo checkOutPojo = gson.fromJson(jsonData, CheckOutPojo.class);
            // Only an editable order gets a focus chain, text watchers and focus listeners;
            // otherwise the lookup button is disabled.
            if (checkOutPojo.editableOrder) {
                creditCardAmountPopup.setNextFocus(stencilPaymentCreditCardName);
                stencilPaymentCreditCardName.setNextFocus(stencilPaymentCreditCardNumber);
                stencilPaymentCreditCardNumber.setNextFocus(stencilPaymentExpDate);

                stencilPaymentVerification.setNextFocus(stencilPaymentCardType);
                stencilPaymentAddress1.setNextFocus(stencilPaymentAddress2);

                // This target is replaced in both branches below, which decide where focus moves
                // after the second address line.
                stencilPaymentAddress2.setNextFocus(stencilPaymentState);

                if (billingLookupZipButton.isShown()) {
                    stencilPaymentAddress2.setNextFocus(stencilPaymentZip);
                } else {
                    stencilPaymentAddress2.setNextFocus(stencilPaymentState);
                    stencilPaymentState.setNextFocus(stencilPaymentCity);
                    stencilPaymentCity.setNextFocus(stencilPaymentZip);
                }

                // Eight fields are watched. State and county are not, so their edits reach mCard
                // only on the next change to a watched field.
                stencilPaymentCreditCardName.addTextChangedListener(this);
                stencilPaymentCreditCardNumber.addTextChangedListener(this);
                stencilPaymentVerification.addTextChangedListener(this);
                stencilPaymentAddress1.addTextChangedListener(this);
                stencilPaymentAddress2.addTextChangedListener(this);
                stencilPaymentCity.addTextChangedListener(this);
                stencilPaymentZip.addTextChangedListener(this);
                creditCardAmountPopup.addTextChangedListener(this);

                // The verification and number fields get focus handling for checking the card
                // type.
                stencilPaymentVerification.setOnFocusChangeListener(this);
                stencilPaymentCreditCardNumber.setOnFocusChangeListener(this);
            } else {
                billingLookupZipButton.setEnabled(false);
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    public void clearError() {
        creditCardAmountPopup.setError(null);
        stencilPaymentCreditCardName.setError(null);
        stencilPaymentCreditCardNumber.setError(null);
        stencilPaymentExpDate.setError(null);
        stencilPaymentVerification.setError(null);
        stencilPaymentCardType.setError(null);

        stencilPaymentAddress1.setError(null);
        stencilPaymentAddress2.setError(null);
        stencilPaymentCountry.setError(null);
        stencilPaymentCounty.setError(null);
        stencilPaymentState.setError(null);
        stencilPaymentCity.setError(null);
        stencilPaymentZip.setError(null);
    }

    /**
     * Highlights the child at index option with full alpha and dims every other image child to 70.
     * The index counts all children of the panel, not only images. mutate() gives each view its
     * own drawable state, so the alpha change does not spread to other users of the same drawable.
     */
    private void setTradeMark(int option) {
        try {
            for (int i = 0; i < panelTradeMark.getChildCount(); i++) {
                View nextChild = panelTradeMark.getChildAt(i);
                if (nextChild instanceof ImageView) {
                    if (option == i) {
                        ((ImageView) nextChild).getDrawable().mutate().setAlpha(255);
                    } else {
                        ((ImageView) nextChild).getDrawable().mutate().setAlpha(70);
                    }
                    // Redraws the child so the new alpha shows at once.
                    nextChild.invalidate();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Maps a gateway code to a panel index: "VI" 0, "MC" 1, "AM" 2, "DI" 3, any other -1, which
     * dims all logos. The highlight then works the same way as setTradeMark(int).
     */
    private void setTradeMark(String gatewayId) {
        int option = -1;
        if (gatewayId.equals("VI")) {
            option = 0;
        } else if (gatewayId.equals("MC")) {
            option = 1;
        } else if (gatewayId.equals("AM")) {
            option = 2;
        } else if (gatewayId.equals("DI")) {
            option = 3;
        }

        try {
            for (int i = 0; i < panelTradeMark.getChildCount(); i++) {
                View nextChild = panelTradeMark.getChildAt(i);
                if (nextChild instanceof ImageView) {
                    if (option == i) {
                        ((ImageView) nextChild).getDrawable().mutate().setAlpha(255);
                    } else {
                        ((ImageView) nextChild).getDrawable().mutate().setAlpha(70);
                    }
                    nextChild.invalidate();
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Parses the order data anew on each resume, then enables or locks the form to match
            // editableOrder.
            String jsonData = getArguments().getString("extraData");
            data = gson.fromJson(jsonData, CheckOutPojo.class);
            enabledField(data.editableOrder);

            if (data.editableOrder) {
                // On an editable order with a balance that is not negative, reports the current
                // amount text to the listener; an IllegalStateException from the listener is
                // caught and logged.
                if (listener != null && saldo >= 0) {
                    try {
                        listener.onCreditAmountCard(creditCardAmountPopup.getText().toString());
                    } catch (IllegalStateException ex) {
                        ex.printStackTrace();
                    }
                }
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Lets newInstance attach the pager adapter, which supplies the totals and the add and remove
     * operations.
     */
    public void setItemsAdapter(CheckOutCardInfoAdapter itemsAdapter) {
        mCardInfoAdapter = itemsAdapter;
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    /**
     * Called after an edit to any watched field, so the parameter is not always the amount. Copies
     * the form into mCard, recomputes the balance and either reports the amount or rejects it.
     */
    @Override
    public void afterTextChanged(Editable amount) {

        mCard.NameOnCard = stencilPaymentCreditCardName.getText().toString();
        mCard.Number = stencilPaymentCreditCardNumber.getText().toString();
        try {
            // Empty or unparseable amount text stores 0.0.
            mCard.Amount = Double.parseDouble(creditCardAmountPopup.getText().toString());
        } catch (Exception ex) {
            mCard.Amount = 0.0d;
        }

        // Covers a text change that arrives before onResume has parsed the order data.
        if (data == null) {
            String jsonData = getArguments().getString("extraData");
            data = gson.fromJson(jsonData, CheckOutPojo.class);
        }

        // The verification code is copied only for an editable order, into both CVV fields.
        if (data.editableOrder) {
            mCard.CVV = stencilPaymentVerification != null ? stencilPaymentVerification.getText().toString() : "";
            mCard.CVV2 = mCard.CVV;
        }
        String expDate = stencilPaymentExpDate != null ? stencilPaymentExpDate.getText().toString() : "";
        // The expiry is read as two month characters, a separator, then the year: "07-2027" gives
        // month "07" and year "2027". Text of 3 characters or fewer leaves the stored expiry
        // unchanged.
        if (expDate.length() > 3) {
            mCard.ExpirationMonth = expDate.substring(0, 2);
            mCard.ExpirationYear = expDate.substring(3);
        }
        // The trademark is derived from the typed number, not from the card type popup.
        mCard.Trademark = CreditCardUtils.getPropayType(CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString()));
        mCard.CardType = "Credit";
        try {
            if (mCard.Address_2 == null) {
                // An empty address is created when the card has none, before its fields are
                // written.
                mCard.Address_2 = Address.createEmpty();
            }
            mCard.Address_2.Address1 = stencilPaymentAddress1.getText().toString();
            mCard.Address_2.Address2 = stencilPaymentAddress2.getText().toString();
            // While countryOpt is -1 the country is stored as an empty string. The country text
            // set by a zip lookup does not change countryOpt.
            mCard.Address_2.Country = countryOpt > -1 ? countries[countryOpt].id : "";
            mCard.Address_2.County = stencilPaymentCounty.getText().toString();
            mCard.Address_2.City = stencilPaymentCity.getText().toString();
            mCard.Address_2.Zip = stencilPaymentZip.getText().toString();
            mCard.Address_2.State = stencilPaymentState.getText().toString();
        } catch (Exception ex) {
        }

        if (data.editableOrder) {

            // For example, a total amount of 100.00 against a total of 100.50 gives -0.5, which
            // takes the error branch below.
            saldo = mCardInfoAdapter.getTotalAmount() - mCardInfoAdapter.getTotal();
            saldo = NumberUtils.round(saldo, 2);

            // A balance of exactly zero hides the new card button; any other balance shows it only
            // when multiple cards are allowed.
            if (saldo == 0d) {
                newCardBtn.setVisibility(View.GONE);
            } else if (isPaymentMultiCard) {
                newCardBtn.setVisibility(View.VISIBLE);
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
                // Error dialog with id 3; the dialog callbacks of this class take no action for
                // any id.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), message, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
                // Drop the last typed character
                if (amount == creditCardAmountPopup.getText() && amount.length() > 0) {
                    // Removes the last character only when the edit came from the amount field.
                    // The replace fires afterTextChanged again, which reads the shortened amount
                    // and repeats the balance check.
                    amount.replace(amount.length() - 1, amount.length(), "", 0, 0);
                }
            }
            // Updates the card type and logo from the number after every edit.
            selectTypeTrademark(mCard.Number);
        }
    }

    /**
     * For a recognised number, sets the verification length to 4 for AMEX and 3 otherwise,
     * converts the type name to a gateway code through OPManager, selects the trademark whose
     * gatewayId matches and locks the card type popup. An invalid number also locks the popup and
     * dims every logo.
     */
    private void selectTypeTrademark(String number) {
        CreditCardUtils.CardType cType = CreditCardUtils.getCardType(number);

        if (cType != CreditCardUtils.CardType.INVALID)
        {
            int maxLenghtVerificationCode = 3;

            if (cType == CreditCardUtils.CardType.AMEX)
                maxLenghtVerificationCode = 4;

            stencilPaymentVerification.setFilters(new InputFilter[] { new InputFilter.LengthFilter(maxLenghtVerificationCode) });

            OPManager gatewayOp = new OPManager();

            String gatewayId = gatewayOp.getGatewayCardType(cType.name());

            // -1 when no trademark carries this gateway id.
            int option = getTypeCardFromGatewayId(gatewayId);

            stencilPaymentCardType.setOption(option);
            stencilPaymentCardType.setEnabled(false);
            stencilPaymentCardType.setFocusable(false);


            setTradeMark(gatewayId);
        } else {
            try {
                stencilPaymentCardType.setEnabled(false);
                stencilPaymentCardType.setFocusable(false);
                setTradeMark(-1);
            } catch (NullPointerException ex) {
                ex.printStackTrace();
            }
        }
    }

    /**
     * Reads states, card trademarks and countries from the common settings. The country key
     * follows the device language: Spanish selects "Countries_es" and any other language
     * "Countries_en". Countries and states fall back to string resources when the settings lack
     * them; trademarks have no fallback, so tradeMarks and the card type adapter stay unset when
     * the setting is missing.
     */
    private void loadSettingsData() {
        String statesSettings = null;
        String countriesSettings = null;
        String cardsTradeMarksSettings = null;
        String settingCountryKeyName = "Countries_en";

        String lang = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);
        if (lang.equals("ES")) {
            settingCountryKeyName = "Countries_es";
        } else if (lang.equals("EN")) {
            settingCountryKeyName = "Countries_en";
        }

        List<Setting> settings = commonModuleManager.getSettings();
        Setting st = null;
        // Scans every setting; when a key repeats, the last match wins.
        for (int i = 0; i < settings.size(); i++) {
            st = settings.get(i);
            if (st.key.equals("States_en"))
                statesSettings = st.value;
            if (st.key.equals("CardTrademarks"))
                cardsTradeMarksSettings = st.value;
            if (st.key.equals(settingCountryKeyName))
                countriesSettings = st.value;
        }

        if (countriesSettings == null) {
            countriesSettings = getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }

        if (statesSettings == null) {
            statesSettings = getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        if (countriesSettings != null) {
            countries = new Gson().fromJson(countriesSettings, Country[].class);
            stencilPaymentCountry.setPopUpMenu(countries);
            stencilPaymentCountry.setOnPopUpItemClickListener(onPopUpItemClickListener);
        }

        if (cardsTradeMarksSettings != null) {
            JSONArray cardsTradeMarksJs;
            try {
                // Each trademark entry needs string fields id, description and gatewayId; a
                // missing one throws JSONException, which is logged and leaves the card type
                // adapter unset.
                cardsTradeMarksJs = new JSONArray(cardsTradeMarksSettings);
                JSONObject stateObj;
                tradeMarks = new ArrayList<TradeMark>();
                for (int i = 0; i < cardsTradeMarksJs.length(); i++) {
                    stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }
                // The popup lists trademarks in setting order, so popup options and tradeMarks
                // indexes match.
                adapterTradeMark = new ArrayAdapter<TradeMark>(getActivity(), R.layout.popup_item, tradeMarks);
                stencilPaymentCardType.setAdapter(adapterTradeMark);
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Fills the billing address from the first card already in the order's payment, or else from
     * the customer's billing address. With opt true, focus moves to the name. With opt false, the
     * stored card is shown and every button and field is disabled and the buttons hidden.
     */
    private void enabledField(boolean opt) {
        try {
            // A null Payment short-circuits to the customer's address; a NullPointerException in
            // this block is caught, so the locking below still runs.
            if (!(data.submitOrder.Payment == null || data.submitOrder.Payment.Cards.size() == 0)) {
                fillBillAddress(data.submitOrder.Payment.Cards.get(0).Address_2);
            } else {
                fillBillAddress(data.Customer.BillAddress);
            }
            if (opt && stencilPaymentCreditCardName != null) {
                stencilPaymentCreditCardName.requestFocus();
            }
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }

        if (!opt) {
            // Without this check, get(0) in the branch above would not be reached safely; the card
            // is shown only when the payment lists at least one card.
            if (data.submitOrder.Payment != null && data.submitOrder.Payment.Cards.size() > 0) {
                fillCard(mCard);
            }
            newCardBtn.setEnabled(opt);
            newCardBtn.setVisibility(View.GONE);

            btnDeleteCard.setEnabled(opt);
            btnDeleteCard.setVisibility(View.GONE);

            creditCardAmountPopup.setEnabled(opt);
            stencilPaymentCreditCardName.setEnabled(opt);
            stencilPaymentCreditCardNumber.setEnabled(opt);
            stencilPaymentExpDate.setEnabled(opt);
            stencilPaymentVerification.setEnabled(opt);
            stencilPaymentCardType.setEnabled(opt);

            stencilPaymentAddress1.setEnabled(opt);
            stencilPaymentAddress2.setEnabled(opt);
            stencilPaymentCountry.setEnabled(opt);
            stencilPaymentState.setEnabled(opt);
            stencilPaymentCounty.setEnabled(opt);
            stencilPaymentCity.setEnabled(opt);
            stencilPaymentZip.setEnabled(opt);
        }
    }

    private void fillBillAddress(Address billing) {
        try {
            // A prefilled address puts a shown lookup button in its Clear state.
            if (billingLookupZipButton.isShown()) {
                billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                billingLookupZipButton.setTag("Clear");
            }
            stencilPaymentAddress1.setText(billing.Address1);
            stencilPaymentAddress2.setText(billing.Address2);
            // -1 when the code matches no country entry.
            int countryOption = getCountryFromCode(billing.Country);
            stencilPaymentCounty.setText(billing.County == null ? "" : billing.County);
            stencilPaymentCountry.setItemPopUpMenu(countryOption);

            stencilPaymentCity.setText(billing.City);
            stencilPaymentState.setText(billing.State);
            stencilPaymentZip.setText(billing.Zip);

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * The amount is shown with two decimals. The expiry is rebuilt as
     * month-year to match the parse in afterTextChanged. Trademark is matched against
     * TradeMark.id.
     */
    public void fillCard(Card card) {
        // getTypeCardFromCode returns -1 for an unknown trademark, which dims every logo.
        try {
            creditCardAmountPopup.setText(String.format(Locale.ENGLISH, "%.2f", card.Amount));
            stencilPaymentCreditCardName.setText(card.NameOnCard);
            stencilPaymentCreditCardNumber.setText(card.Number);
            String expDate = card.ExpirationMonth + "-" + card.ExpirationYear;
            stencilPaymentExpDate.setText(expDate);
            stencilPaymentCardType.setOption(getTypeCardFromCode(card.Trademark));
            setTradeMark(getTypeCardFromCode(card.Trademark));
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Empties the card fields and clears the card type choice; the amount and the billing address
     * stay as they are.
     */
    public void clearCard() {
        stencilPaymentCreditCardName.setText("");
        stencilPaymentCreditCardNumber.setText("");
        stencilPaymentExpDate.setText("");
        stencilPaymentVerification.setText("");
        stencilPaymentCardType.setOption(-1);
    }

    /**
     * Linear search returning the index of the country whose id equals code, or -1; a null code
     * matches nothing.
     */
    private int getCountryFromCode(String code) {
        Country c;
        for (int i = 0; i < countries.length; i++) {
            c = countries[i];
            if (c.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private int getStateFromCode(String code) {
        State s;
        for (int i = 0; i < states.size(); i++) {
            s = states.get(i);
            if (s.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index in tradeMarks of the trademark whose id equals code, or -1.
     */
    private int getTypeCardFromCode(String code) {
        TradeMark s;
        for (int i = 0; i < tradeMarks.size(); i++) {
            s = tradeMarks.get(i);
            if (s.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Index in tradeMarks of the trademark whose gatewayId equals the gateway code, or -1.
     */
    private int getTypeCardFromGatewayId(String gatewayId) {
        TradeMark s;
        for (int i = 0; i < tradeMarks.size(); i++) {
            s = tradeMarks.get(i);
            if (s.gatewayId.equals(gatewayId)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * The listener receives the amount text whenever the balance is not negative.
     */
    public void setListener(OnCreditCardAmountListener listener) {
        this.listener = listener;
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {
        // When the enabled number field loses focus with a card type chosen, the type detected
        // from the number is compared with that trademark's id. A mismatch marks the number
        // invalid and unlocks the card type popup so the user can change it; a match locks the
        // popup and clears the error.
        if (view == stencilPaymentCreditCardNumber && stencilPaymentCreditCardNumber.isEnabled() && !hasFocus) {
            int opt = stencilPaymentCardType.getOption();

            if (opt >= 0) {
                TradeMark card = tradeMarks.get(opt);
                CreditCardUtils.CardType cType = CreditCardUtils.getCardType(stencilPaymentCreditCardNumber.getText().toString());

                if (!card.id.equals(CreditCardUtils.getPropayType(cType))) {
                    stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
                    stencilPaymentCardType.setEnabled(true);
                    stencilPaymentCardType.setFocusable(true);
                } else {
                    stencilPaymentCardType.setEnabled(false);
                    stencilPaymentCardType.setFocusable(false);
                    stencilPaymentCreditCardNumber.setError(null);
                }
                // The verification field then receives the number, and its length is set for the
                // chosen trademark.
                stencilPaymentVerification.setDependencies(stencilPaymentCreditCardNumber.getText().toString());

                selectedCard(card);
            }
        } else if (view == stencilPaymentVerification && stencilPaymentVerification.isEnabled() && hasFocus) {
            int opt = stencilPaymentCardType.getOption();
            // Entering the verification code with no card type chosen sends focus back to the
            // number with an error, and the verification field's next focus points back to the
            // number.
            if (opt < 0) {
                stencilPaymentCreditCardNumber.setError(getString(R.string.stencil__enroll_payment_card_number_invalid));
                stencilPaymentVerification.setNextFocus(stencilPaymentCreditCardNumber);
                stencilPaymentCreditCardNumber.requestFocus();
            } else {
                stencilPaymentCreditCardNumber.setError(null);
            }
        }
    }

    /**
     * A profile with a non-empty anonymousId counts as anonymous; a LeapException is logged and
     * gives false.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if ((profile.anonymousId != null) && !profile.anonymousId.equals(""))
                uerAnonymous = true;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }

    @Override
    public void onResponse(String messageType, String response) {
        // Only zip lookup replies are handled; any other message type is ignored.
        if ("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(response, ZipLookup.class));
        }
    }

    /**
     * With no error and at least one block, a list dialog offers the blocks, shown through their
     * toString. An error or an empty list opens the invalid zip info dialog with id 5.
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
        if (zipLookup.Error == null) {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if (zipBlockList.size() > 0) {
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(), android.R.layout.simple_dropdown_item_1line, zipBlockList);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // which is the position tapped in the list, so it indexes the same
                                // zipBlockList.
                                ZipBlock value = zipBlockList.get(which);
                                setBillingZipBlockData(value);
                                // After a pick, the button switches to Clear so the next press
                                // empties the derived fields.
                                billingLookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                billingLookupZipButton.setTag("Clear");
                            }
                        }).create();
                dialog.show();
            } else {

                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);

                showDialogOnTop(dialog);
            }
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void onError(String messageType, Exception error) {

    }

    /**
     * Writes the block's state, city and county, and sets the country text to "USA"; countryOpt
     * stays unchanged, so the stored country id still comes from the popup choice.
     */
    public void setBillingZipBlockData(ZipBlock zipBlock) {
        stencilPaymentState.setText(zipBlock.State);
        stencilPaymentCity.setText(zipBlock.City);
        stencilPaymentCounty.setText(zipBlock.County);
        stencilPaymentCountry.setText("USA");
    }

    /**
     * Both dialog callbacks hand the dialog to the base fragment's top-level show and dismiss.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onPause() {
        super.onPause();
        // Closes the expiry date popup before the page pauses.
        stencilPaymentExpDate.dismiss();
    }

    /**
     * Empties the zip and the three fields the lookup fills; address lines and country stay.
     */
    public void clearBillingZip() {
        stencilPaymentZip.setText("");
        stencilPaymentState.setText("");
        stencilPaymentCity.setText("");
        stencilPaymentCounty.setText("");
    }

    /**
     * Dialog buttons take no action for any dialog id.
     */
    @Override
    public void onPositiveClick(int dialogId) {

    }

    @Override
    public void onNegativeClick(int dialogId) {

    }

    @Override
    public void onHelpClick(int dialogId) {

    }
}
