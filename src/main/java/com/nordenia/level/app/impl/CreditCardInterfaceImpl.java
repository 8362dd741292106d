/*
 * Binds a card-entry form to a Card object. onViewCreated finds the field views, chains focus,
 * watches the card number to size the verification field, and loads the sorted country list from
 * settings with US preselected. getCard reads the fields into a new Card, and fillCard writes a
 * stored Card back; both map countries through the PropayCountryCodes value that setSettings
 * caches. Choosing a country through onPopUpItemClick reloads the state list that getStateFromCode
 * later searches. onViewCreated must run before any other method, since it sets every field and
 * the country list. The two server calls build a JSON body from the current member id and pass it
 * to MessengerTask under a named operation.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.entity.Member;
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.PaymentMethod;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.shopfactor.settings.CreditCardInterface;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Acts as both the form controller and the click listener of its own country and state pickers,
 * and only clicks from the country picker have an effect.
 */
public class CreditCardInterfaceImpl implements CreditCardInterface, PopupEditAdapter.OnPopUpItemClickListener {

    private View containerView;
    private PopupEditText shopfactorCreditCardName, shopfactorCreditCardNumber,
            shopfactorCreditCardVerification, shopfactorCreditCardAddress1, shopfactorCreditCardAddress2,
            shopfactorCreditCardCity, shopfactorCreditCardZip;
    private PopupEditDate shopfactorCreditCardExpDate;
    private PopupEditAdapter shopfactorCreditCardState, shopfactorCreditCardCountry;
    /**
     * Holds the last value passed to setCardInfoEnabled, which isCardInfoEnabled returns. It is
     * false until that call.
     */
    private boolean fieldsEnabled;
    /**
     * Countries in sorted order. Picker positions index into this array, so positions from
     * getCountryFromCode line up with the picker.
     */
    private Country[] mListCountries;
    /**
     * States of the last chosen country, sorted. It is assigned only in setStatesWithOption, so it
     * stays null until a country click has loaded states.
     */
    private State[] mListStates;
    /**
     * Raw text of the PropayCountryCodes setting, captured by setSettings and null if that setting
     * is absent. It is handed unparsed to PaymentInfoInterfaceImpl on each country-code lookup.
     */
    private String countriesPropayValue;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private SettingsManager sm;
    @Inject
    private CommonsService commonModuleManager;
    private Context mContext;

    /**
     * Must be called before anything else, because it fills every field reference that the other
     * methods and setSettings use.
     */
    @Override
    public void onViewCreated(View view, boolean isTablet) {

        mContext = view.getContext();
        containerView = view;

        shopfactorCreditCardName = (PopupEditText)view.findViewById(R.id.stencil__credit_card_name);
        shopfactorCreditCardNumber = (PopupEditText)view.findViewById(R.id.stencil__credit_card_number);
        shopfactorCreditCardExpDate = (PopupEditDate)view.findViewById(R.id.stencil__credit_card_exp_date);
        shopfactorCreditCardVerification = (PopupEditText)view.findViewById(R.id.stencil__credit_card_verification);
        shopfactorCreditCardAddress1 = (PopupEditText)view.findViewById(R.id.stencil__credit_card_billing_address_1);
        shopfactorCreditCardAddress2 = (PopupEditText)view.findViewById(R.id.stencil__credit_card_billing_address_2);
        shopfactorCreditCardCity = (PopupEditText)view.findViewById(R.id.stencil__credit_card_billing_city);
        shopfactorCreditCardCountry = (PopupEditAdapter) view.findViewById(R.id.stencil__credit_card_billing_country);
        shopfactorCreditCardState = (PopupEditAdapter) view.findViewById(R.id.stencil__credit_card_billing_state);
        shopfactorCreditCardZip = (PopupEditText)view.findViewById(R.id.stencil__credit_card_billing_zip);

        // Going forward from the verification field jumps straight to the zip field, passing over
        // the address, city, country and state fields.
        shopfactorCreditCardName.setNextFocus(shopfactorCreditCardNumber);
        shopfactorCreditCardNumber.setNextFocus(shopfactorCreditCardExpDate);
        shopfactorCreditCardExpDate.setNextFocus(shopfactorCreditCardVerification);
        shopfactorCreditCardVerification.setNextFocus(shopfactorCreditCardZip);

        // Every edit of the number re-detects the card brand, so the verification length limit
        // follows the brand while the user types.
        shopfactorCreditCardNumber.addTextChangedListener(new TextWatcher() {

            @Override
            public void beforeTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void onTextChanged(CharSequence charSequence, int i, int i2, int i3) {

            }

            @Override
            public void afterTextChanged(Editable editable) {
                selectTypeTrademark(shopfactorCreditCardNumber.getText().toString());
            }

        });

        // Runs last so that containerView and both picker views are already set when setSettings
        // reads them.
        setSettings();
    }

    /**
     * Picks the country JSON in steps. A Countries_en setting that Util.getObjectArrayByJson
     * accepts is used first. If the setting is missing or that call throws, the
     * SETTINGS_COUNTRIES_DEFAULT resource is used. If Gson then rejects the chosen JSON, the
     * resource is parsed instead.
     */
    private void setSettings() {
        List<Setting> settings = commonModuleManager.getSettings();
        String json = null;
        // The loop never breaks, so the last Countries_en entry decides json, and
        // PropayCountryCodes is captured in the same pass.
        for(Setting s: settings){
            if(s.key.equals("Countries_en")){
                try{
                    json = Util.getObjectArrayByJson(s.value);
                }catch (JSONException e1){
                    e1.printStackTrace();
                    json= null;
                }
            }
            if(s.key.equals("PropayCountryCodes"))
                countriesPropayValue = s.value;

        }
        if(json==null)
            json = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);

        try {
            mListCountries = new Gson().fromJson(json, Country[].class);
        }catch (JsonSyntaxException e){
            e.printStackTrace();
            json  = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            mListCountries = new Gson().fromJson(json, Country[].class);
        }
        // Sorts by Country's natural ordering. The picker menu and every index lookup in this
        // class see this sorted order.
        Arrays.sort(mListCountries);
        shopfactorCreditCardCountry.setPopUpMenu(mListCountries);
        shopfactorCreditCardCountry.setOnPopUpItemClickListener(this);

        // Falls back to position 0, the first sorted country, when no entry has the id "US".
        int defaultCountry = 0;
        if(mListCountries != null)
            for (int i=0; i<mListCountries.length; i++){
                Country c = mListCountries[i];
                if(c.id.equals("US")){
                    defaultCountry = i;
                    break;
                }
            }
        shopfactorCreditCardCountry.setItemPopUp(defaultCountry);
    }

    /**
     * Checks only that CreditCardUtils recognises a brand for the number. An unrecognised number
     * is cleared before validate() runs, so validate() sees an empty field and the caller gets
     * false.
     */
    @Override
    public boolean validateCard() {
        CreditCardUtils.CardType typeCard = CreditCardUtils.getCardType(shopfactorCreditCardNumber.getText().toString());
        if (typeCard == CreditCardUtils.CardType.INVALID) {
            shopfactorCreditCardNumber.setText("");
            shopfactorCreditCardNumber.validate();
            return false;
        } else
            return true;
    }

    @Override
    public Card getCard() {

        Card card = Card.createEmpty();
        card.NameOnCard = shopfactorCreditCardName.getText().toString();
        card.Number = shopfactorCreditCardNumber.getText().toString();
        card.CardType = "Credit";
        // Expects month in characters 0-1, a one-character separator, then the year. For
        // "MM-YYYY", month is "MM" and year is "YYYY". fillCard writes the same month-dash-year
        // shape. Text shorter than 3 characters leaves month and year as createEmpty set them.
        String expDate = shopfactorCreditCardExpDate.getText().toString();
        if (expDate.length() > 2) {
            card.ExpirationMonth = expDate.substring(0, 2);
            card.ExpirationYear = expDate.substring(3);
        }
        card.CVV = shopfactorCreditCardVerification.getText().toString();

        card.Address_2.Address1 = shopfactorCreditCardAddress1.getText().toString();
        card.Address_2.Address2 = shopfactorCreditCardAddress2.getText().toString();
        // The country is stored as its mapped code. getCountryFromCode accepts either the mapped
        // code or the plain id, so fillCard can restore a value written here.
        card.Address_2.Country = getPropayCountryCode(shopfactorCreditCardCountry.getIdPopUp());
        card.Address_2.State = shopfactorCreditCardState.getIdPopUp();
        card.Address_2.City = shopfactorCreditCardCity.getText().toString();
        card.Address_2.Zip = shopfactorCreditCardZip.getText().toString();
        return card;

    }

    /**
     * Loads a stored card for display. The masked number takes precedence over the full number,
     * and the transformation is set to null so the text shows as given rather than starred. The
     * name and verification fields are filled but hidden.
     */
    @Override
    public void fillCard(Card card) {

        if (card.NumberMasked != null && !card.NumberMasked.isEmpty()) {
            shopfactorCreditCardNumber.setTransformationMethod(null);
            shopfactorCreditCardNumber.setText(card.NumberMasked);
        } else if ((card.Number != null) && (!card.Number.isEmpty())){
            shopfactorCreditCardNumber.setTransformationMethod(null);
            shopfactorCreditCardNumber.setText(card.Number);
        }

        shopfactorCreditCardName.setText(card.NameOnCard);
        shopfactorCreditCardName.setVisibility(View.GONE);
        shopfactorCreditCardAddress1.setText(card.Address_2.Address1);
        shopfactorCreditCardAddress2.setText(card.Address_2.Address2);
        // Either lookup returns -1 when no entry matches, and setItemPopUp receives that value
        // unchanged.
        shopfactorCreditCardCountry.setItemPopUp(getCountryFromCode(card.Address_2.Country));
        // getStateFromCode reads mListStates, which is assigned only after a country click has run
        // setStatesWithOption.
        shopfactorCreditCardState.setItemPopUp(getStateFromCode(card.Address_2.State));
        shopfactorCreditCardCity.setText(card.Address_2.City);
        shopfactorCreditCardZip.setText(card.Address_2.Zip);

        shopfactorCreditCardVerification.setText(card.CVV);
        shopfactorCreditCardVerification.setVisibility(View.GONE);

        if (card.ExpirationMonth != null && !card.ExpirationMonth.equals("")) {
            // Produces month-dash-year text, for example "07" and "2027" give "07-2027", which
            // getCard can split again. A null or empty month clears the field instead of keeping
            // earlier text.
            String expirationDate = card.ExpirationMonth + "-" + card.ExpirationYear;
            shopfactorCreditCardExpDate.setText(expirationDate);
        }else{
            shopfactorCreditCardExpDate.setText("");
        }

    }

    /**
     * Enabling restores star masking on the number and verification fields, replacing the null
     * transformation that fillCard sets. Disabling leaves the current transformation alone. Every
     * form field, the pickers included, gets the same enabled state.
     */
    @Override
    public void setCardInfoEnabled(boolean isEnabled) {

        fieldsEnabled = isEnabled;
        if(fieldsEnabled){
            shopfactorCreditCardNumber.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
            shopfactorCreditCardVerification.setTransformationMethod(new AsteriskPasswordTransformationMethod(true));
        }
        View[] fields = {shopfactorCreditCardName, shopfactorCreditCardNumber, shopfactorCreditCardExpDate, shopfactorCreditCardVerification,
                shopfactorCreditCardAddress1, shopfactorCreditCardAddress2, shopfactorCreditCardCountry, shopfactorCreditCardState,
                shopfactorCreditCardCity, shopfactorCreditCardZip
        };
        for (View v : fields)
            v.setEnabled(isEnabled);
    }

    @Override
    public boolean isCardInfoEnabled() {
        return fieldsEnabled;
    }

    @Override
    public void clearCard() {

    }

    /**
     * Posts the payer info body under the PPGetPayerInfo operation, and MessengerTask reports the
     * outcome to taskListener.
     */
    @Override
    public void getCardsFromServer(Context sfMainActivity, TaskListener taskListener) {

        MessengerTask.execute(
                sfMainActivity,
                taskListener, searchPayerInfo(sfMainActivity), "PPGetPayerInfo");

    }

    /**
     * Follows the same flow for deletion, under PPDeletePaymentMethod, with a body holding the
     * member id and the payment method id.
     */
    @Override
    public void deletePaymentMethodFromServer(Context sfMainActivity, TaskListener taskListener, String paymentMethodId) {

        MessengerTask.execute(
                sfMainActivity,
                taskListener, getPaymentMethodJson(sfMainActivity,paymentMethodId), "PPDeletePaymentMethod");

    }


    private String getPaymentMethodJson(Context sfMainActivity, String paymentMethodId) {

        PaymentMethod payment = new PaymentMethod();
        payment.MemberId = getCurrentUserId(sfMainActivity);
        payment.PaymentMethodId = paymentMethodId;
        return gson.toJson(payment);
    }

    /**
     * A shared serializer for request bodies. It is declared below getPaymentMethodJson, but as an
     * instance field it is set at construction, before any method can use it.
     */
    private final Gson gson = new Gson();

    /**
     * Builds the payer info request for the current member
     */
    private String searchPayerInfo(Context sfMainActivity) {

        // the back-office gateway reads the payer from "MemberId" (Member), not NBGetPayerInfo's "memberId"
        Member member = new Member();
        member.setMemberId(getCurrentUserId(sfMainActivity));
        return gson.toJson(member);
    }

    /**
     * Limits the verification code to 4 characters for AMEX and to 3 for any other recognised
     * brand. setFilters replaces the field's whole filter list. For an unrecognised or partial
     * number the previous filter is kept, so the limit from the last recognised brand stays in
     * force.
     */
    private void selectTypeTrademark(String cardNumber) {
        CreditCardUtils.CardType typeCard = CreditCardUtils.getCardType(cardNumber);
        int maxLeghtVerificationCode = 3;
        try {
            if (typeCard != CreditCardUtils.CardType.INVALID) {
                if (typeCard == CreditCardUtils.CardType.AMEX) maxLeghtVerificationCode = 4;
                shopfactorCreditCardVerification.setFilters(new InputFilter[]{new InputFilter.LengthFilter(maxLeghtVerificationCode)});
            }

        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Choosing a country clears the state and city text and reloads the states for that country.
     * Clicks from the state picker match no case and do nothing.
     */
    @Override
    public void onPopUpItemClick(View v, PopUpMenuItem item, int position) {

        switch(v.getId()){
            case R.id.stencil__credit_card_billing_country:
                shopfactorCreditCardState.setText("");
                shopfactorCreditCardCity.setText("");
                setStatesWithOption(item);
                break;
        }
    }

    /**
     * Builds the settings key from the chosen country id, so id CA gives "States_CA_en". A missing
     * setting, or one that Util.getObjectArrayByJson rejects, falls back to
     * SETTINGS_STATES_DEFAULT. Unlike setSettings, a Gson parse error here propagates to the
     * caller.
     */
    private void setStatesWithOption(PopUpMenuItem item) {

        List<Setting> settings = commonModuleManager.getSettings();
        String json = null;
        Locale defaultLocale = Locale.getDefault();
        String keyState = String.format(defaultLocale, "States_%s_en", item.getId());
        for(Setting s: settings){
            if(s.key.equals(keyState)){
                try{
                    json = Util.getObjectArrayByJson(s.value);
                }catch (JSONException e1){
                    e1.printStackTrace();
                    json= null;
                }
            }

        }

        if(json==null)
            json = containerView.getContext().getString(R.string.SETTINGS_STATES_DEFAULT);
        mListStates = new Gson().fromJson(json, State[].class);
        Arrays.sort(mListStates);
        shopfactorCreditCardState.setPopUpMenu(mListStates);
        shopfactorCreditCardState.setOnPopUpItemClickListener(this);

    }

    /**
     * When SettingsManager holds no anonymous user info, the id comes from
     * Utils.getCurrentMemberId. Otherwise it is the UserId inside the JSON of the profile's
     * AnonymousUserInfo extension. A LeapException while reading the profile yields the empty
     * string.
     */
    private String getCurrentUserId(Context context) {
        String currentMemberId = "";
        String anonymousUserInfo = sm.getAnonymousUserInfo();
        if (anonymousUserInfo == null) {
            return Utils.getCurrentMemberId(context, mobileLibraryManager);
        }
        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();

            Profile profile = profileService.getCurrentProfile();

            // read profile extension
            ExtensionVO extension = this.authenticatorService.getExtension(profile, "AnonymousUserInfo");
            String json = extension.getValue();

            Gson mGson = new Gson();
            ExtensionProfileVO extensionProfileVO = mGson.fromJson(json, ExtensionProfileVO.class);
            currentMemberId = extensionProfileVO.UserId;
        } catch (LeapException ex) {

        }
        return currentMemberId;
    }

    /**
     * Finds the position of the first state whose id equals code by a linear search over the
     * sorted states, and returns -1 when none matches.
     */
    private int getStateFromCode(String code){

        int position = -1;
        for(int i = 0; i< mListStates.length; i++){
            State m = mListStates[i];
            if(m.id.equals(code)) {
                position = i;
                break;
            }
        }
        return position;
    }

    /**
     * The card is sent by the Propay code of its country, from the "PropayCountryCodes" setting
     * ({"US":"USA","CA":"CAN"}); a country it does not list is sent by its own id.
     */
    private String getPropayCountryCode(String countryCode) {
        // Passes the raw cached setting with each lookup. A null result means the id is unlisted,
        // and the id itself is then returned.
        String propayCountry = PaymentInfoInterfaceImpl.getPropayCountryCode(countriesPropayValue, countryCode);
        return propayCountry != null ? propayCountry : countryCode;
    }

    /**
     * Same lookup over the sorted countries, by id or Propay code, with -1 for no match.
     */
    private int getCountryFromCode(String code){

        int position = -1;
        for(int i = 0; i< mListCountries.length; i++){
            Country m = mListCountries[i];
            // Accepting both forms lets a code saved by getCard, whether mapped or not, find its
            // country again.
            if(m.id.equals(code) || getPropayCountryCode(m.id).equals(code)) {
                position = i;
                break;
            }
        }
        return position;
    }

}
