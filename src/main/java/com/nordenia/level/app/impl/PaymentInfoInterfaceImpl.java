/*
 * Drives a payment-card form: it binds card, billing-address and card-type widgets from a
 * fragment's view, and lets the user pick a saved card, type a new one, or fill one from a camera
 * or swipe reader. onViewCreated must run before any other call, because it finds every widget,
 * registers this object as listener on them and on the fragment, and ends with setSettings, which
 * loads countries, card trademarks and the country-code map from CommonsService settings.
 * mCurrentCard is the shared state: once a saved, read or picked card is set, getCard returns it
 * with only the CVV refreshed; while it is null, getCard builds a new card from the fields.
 * setPayerInfo and setAddCard switch between the saved-card picker and the manual number field,
 * using the add image's tag as the mode flag.
 */
package com.nordenia.level.app.impl;

import android.support.v4.app.Fragment;
import android.text.Html;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.PayerInfo;
import com.nordenia.level.app.interfaces.PaymentInfoInterface;
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.validators.CreditCardsNumberWatcher;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.payment.PaymentCard;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.payment.SwipeCardFragment;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * One object takes events from the reader fragment, clicks, popup picks, focus changes and the
 * card-number watcher, so every handler shares the fields below.
 */
public class PaymentInfoInterfaceImpl implements PaymentInfoInterface,
        SwipeCardFragment.OnDataResponseCardListener,
        View.OnClickListener,
        PopupEditAdapter.OnPopUpItemClickListener,
        View.OnFocusChangeListener,CreditCardsNumberWatcher.OnTradeMarkCardListener {

    private ImageView mImgOpenCardReader;
    private LinearLayout mLinearBilling;
    private ImageView mImgAddCard;

    private PopupEditDate mExpDateCard;
    private PopupEditText mTxtNumberCard;
    private PopupEditText mTxtNameCard;
    private PopupEditText mTxtCodeVerification;
    private PopupEditText mTxtAddress1;
    private PopupEditText mTxtAddress2;
    private PopupEditText mTxtCity;
    private PopupEditText mTxtZipCode;
    private PopupEditAdapter mAdapterStates;
    private PopupEditAdapter mAdapterCountries;
    private PopupEditAdapter mAdapterCards;
    private PopupEditAdapter cardTypePopupEdutText;

    /**
     * Filled by setSettings from the CardTrademarks setting, and empty when that setting is
     * absent; a position in this list is the option index given to
     * cardTypePopupEdutText.setOption.
     */
    private ArrayList<TradeMark> tradeMarks;
    private ArrayAdapter<TradeMark> trademarksAdapter;

    /**
     * These two values are stored as the reader image's tag and read back in onClick to choose
     * which reader openReaderCard starts.
     */
    private final int CAMERA_READER = 0;
    private final int SWIPE_READER = 1;
    /**
     * Sorted in place by setSettings, so setDefaultCountry's position refers to the sorted order.
     */
    private Country[] mListCountries;

    private Fragment mFragment;

    @Inject
    private CommonsService commonModuleManager;

    /**
     * Set by the first fillAddress call; clearFields refills the address fields from it instead of
     * blanking them.
     */
    private Address mCustomerAddress;
    private Card mCurrentCard;
    private SwipeCardFragment swipeCardFragment;

    /**
     * Null until setPayerInfo runs.
     */
    private List<Card> payerInfoCards;

    private boolean hasCards = false;

    private CreditCardsNumberWatcher mCreditsCardNumber;

    /**
     * Raw PropayCountryCodes setting text, parsed again by getPropayCountryCode on each getCard
     * that builds a new card.
     */
    private String countriesPropayValue;

    /**
     * While true, fillAddress ignores calls; only clearFields resets it.
     */
    private boolean addressPrefilled = false;

    private TextView txtShowTermAndConditions;
    private LinearLayout prop65CheckLayout;

    @Override
    public void onViewCreated(View view, Fragment fragment) {

        // Kept for its activity and context, which setSettings and the reader calls need.
        mFragment = fragment;

        mAdapterCards = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_autoship_card);
        mAdapterCards.setOnPopUpItemClickListener(this);

        mTxtNumberCard = (PopupEditText)view.findViewById(R.id.stencil__txt_adapter_input_card);
        mTxtNumberCard.setOnFocusChangeListener(this);
        // The watcher reports the detected trademark back through onTradeMarkCard.
        mCreditsCardNumber = new CreditCardsNumberWatcher(view);
        mCreditsCardNumber.setOnTradeMarkCardListener(this);
        mTxtNumberCard.addTextChangedListener(mCreditsCardNumber);

        mExpDateCard = (PopupEditDate)view.findViewById(R.id.stencil__payment_exp_date);
        mTxtCodeVerification = (PopupEditText)view.findViewById(R.id.stencil__payment_verification);
        // Passes the number text as a String taken now, so later typing in the number field does
        // not change what was passed.
        mTxtCodeVerification.setDependencies(mTxtNumberCard.getText().toString());
        mTxtNameCard = (PopupEditText)view.findViewById(R.id.stencil__txt_order_name);

        mTxtZipCode = (PopupEditText)view.findViewById(R.id.stencil__txt_order_zip);

        mTxtAddress1 = (PopupEditText)view.findViewById(R.id.stencil__txt_order_address1);
        mTxtAddress2 = (PopupEditText)view.findViewById(R.id.stencil__txt_order_address2);
        mTxtCity = (PopupEditText)view.findViewById(R.id.stencil__txt_order_city);

        mAdapterCountries = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_order_countries);
        mAdapterStates = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_order_state);

        mImgAddCard = (ImageView) view.findViewById(R.id.img_add_card);
        mImgAddCard.setOnClickListener(this);

        mImgOpenCardReader = (ImageView) view.findViewById(R.id.img_reader_card);
        mImgOpenCardReader.setOnClickListener(this);

        mLinearBilling = (LinearLayout)view.findViewById(R.id.linear_info_billing);

        // Throws ClassCastException unless the fragment is a SwipeCardFragment; reader results
        // then arrive in onDataResponseCard.
        swipeCardFragment = (SwipeCardFragment) fragment;
        swipeCardFragment.setOnDataResponseCardListener(this);

        cardTypePopupEdutText = (PopupEditAdapter)view.findViewById(R.id.stencil__payment_card_type);
        cardTypePopupEdutText.setValidator(new EmptyValidator(fragment.getResources(), R.string.stencil__enroll_payment_credit_card_type_required));
        // The card type cannot be edited by hand; it changes only through setOption from number
        // detection or a loaded card.
        cardTypePopupEdutText.setEnabled(false);
        cardTypePopupEdutText.setPoputEditFocusable(false);

        // onSwitchConnectionChanged repeats this choice whenever the reader connects or
        // disconnects.
        if(swipeCardFragment.isReaderConnected()){
            mImgOpenCardReader.setImageResource(R.drawable.ic_swipe_card);
            mImgOpenCardReader.setTag(SWIPE_READER);
        }else{
            mImgOpenCardReader.setImageResource(R.drawable.ic_camera);
            mImgOpenCardReader.setTag(CAMERA_READER);
        }

        txtShowTermAndConditions = (TextView) view.findViewById(R.id.prop65warning_text);

        // The warning text view may be missing from the layout, so it is only filled when found.
        if(txtShowTermAndConditions != null){
            txtShowTermAndConditions.setText(Html.fromHtml(view.getContext().getString(R.string.prop_65_warning_text)));
        }
        prop65CheckLayout = (LinearLayout) view.findViewById(R.id.prop65warning_layout);

        // Billing fields start locked until a card is typed, read or picked.
        enableView(false);

        // Must stay last: setSettings uses mFragment, cardTypePopupEdutText and mAdapterCountries,
        // all assigned above.
        setSettings();
    }

    @Override
    public boolean isCardInfoEnabled() {
        // isShown also checks ancestors, so this is true only while the manual number field and
        // its parents are visible.
        return mTxtNumberCard.isShown();
    }

    @Override
    public void onTradeMarkCard(String trademark) {
        // Looks up the trademark's index in tradeMarks, which is -1 when nothing matches.
        cardTypePopupEdutText.setOption(getTradeMarkFromCode(trademark));
    }

    @Override
    public void onDataResponseCard(String dataCard) {
        // A read card goes through setDataCard, which locks the billing fields; enableView(true)
        // then reopens them, so a read card stays editable, unlike a picked saved card.
        Card card = PaymentCard.getCardFromData(dataCard);
        setDataCard(card);
        // Set after setDataCard; the new text also passes through the number watcher, which can
        // update the card type again.
        mTxtNumberCard.setText(card.Number);
        mTxtNumberCard.setVisibility(View.VISIBLE);
        mAdapterCards.setVisibility(View.GONE);
        enableView(true);
        mTxtAddress1.requestFocus();
    }

    @Override
    public void setDataReadedCard(Card card) {
        setDataCard(card);
        mTxtNumberCard.setText(card.Number);
        mTxtNumberCard.setVisibility(View.VISIBLE);
        mAdapterCards.setVisibility(View.GONE);
        enableView(true);
        mTxtAddress1.requestFocus();
    }

    @Override
    public void onSwitchConnectionChanged(boolean connected){
        if(connected){
            mImgOpenCardReader.setImageResource(R.drawable.ic_swipe_card);
            mImgOpenCardReader.setTag(SWIPE_READER);
        }else{
            mImgOpenCardReader.setImageResource(R.drawable.ic_camera);
            mImgOpenCardReader.setTag(CAMERA_READER);
        }
    }

    @Override
    public void setDataCard(Card card) {
        // Stored so getCard returns this card; card.Address_2 and ExpirationYear must be non-null
        // or this method throws.
        mCurrentCard = card;
        mTxtNameCard.setText(card.CardName);
        mTxtAddress1.setText(card.Address_2.Address1);
        mTxtAddress2.setText(card.Address_2.Address2);
        // A null CVV leaves the field as it was, which is why callers clear it first.
        if(card.CVV != null) mTxtCodeVerification.setText(card.CVV);
        // The state list is rebuilt for the card's country before the state is selected, since the
        // state is looked up by id in that list.
        mAdapterCountries.setItemById(card.Address_2.Country);
        setStatesWithId(card.Address_2.Country);
        mAdapterStates.setItemById(card.Address_2.State);

        // A two-digit year gets "20" prepended: month "MM" with year "YY" gives "MM-20YY", the
        // same "month-year" form getCard splits on.
        String expDate = card.ExpirationMonth + "-" + (card.ExpirationYear.length() == 2 ? "20" + card.ExpirationYear : card.ExpirationYear);
        mExpDateCard.setText(expDate);
        mTxtZipCode.setText(card.Address_2.Zip);
        mTxtCity.setText(card.Address_2.City);

        cardTypePopupEdutText.setOption(getTradeMarkFromCode(card.Trademark));
        mCreditsCardNumber.setCardTypeByCard(card.Trademark);

        mLinearBilling.setVisibility(View.VISIBLE);
        // Locks billing fields so a loaded card's address is read-only; the read-card paths reopen
        // them afterwards.
        enableView(false);
        mTxtCodeVerification.requestFocus();
    }

    @Override
    public void setDataSavedCard(Card card) {
        // Blanked first because setDataCard skips the CVV when the card has none, which would
        // otherwise keep the previous card's code.
        mTxtCodeVerification.setText("");
        mAdapterCards.setText(card.Number);
        setDataCard(card);
    }

    @Override
    public Card getCard() {
        Card card;
        // No loaded card means manual entry: a fresh card is assembled from the current field
        // values.
        if(mCurrentCard == null){
            card = Card.createEmpty();
            card.CardNumber = mTxtNumberCard.getString();
            card.Number = mTxtNumberCard.getString();
            card.NameOnCard = mTxtNameCard.getString();
            card.CVV = mTxtCodeVerification.getString();
            card.CVV2 = mTxtCodeVerification.getString();
            card.Trademark = cardTypePopupEdutText.getString();

            // Text without "-" yields one element: ExpirationMonth gets the whole text, then
            // expDate[1] throws and is caught, leaving the year as createEmpty set it.
            String[] expDate = mExpDateCard.getString().split("-");
            try{
                card.ExpirationMonth = expDate[0];
                card.ExpirationYear = expDate[1];
            }catch (ArrayIndexOutOfBoundsException e){
                e.printStackTrace();
            }

            card.CardType = "Credit";
            card.Address_2.Address1 = mTxtAddress1.getString();
            card.Address_2.Address2 = mTxtAddress2.getString();
            // The picked country id is mapped through the PropayCountryCodes setting and becomes
            // null when the setting or its entry is missing; the state keeps its raw id.
            card.Address_2.Country = getPropayCountryCode(countriesPropayValue, mAdapterCountries.getIdPopUp());
            card.Address_2.State = mAdapterStates.getIdPopUp();
            card.Address_2.City = mTxtCity.getString();
            card.Address_2.Zip = mTxtZipCode.getString();
        }else{
            // For a loaded card, only the CVV is taken from the form; the same instance is changed
            // in place and returned.
            mCurrentCard.CVV = mTxtCodeVerification.getString();
            mCurrentCard.CVV2 = mTxtCodeVerification.getString();
            card = mCurrentCard;
        }
        return card;
    }

    @Override
    public String getCurrentCountry() {
        return mAdapterCountries.getIdPopUp();
    }

    @Override
    public void showProp64Warning(boolean showIt) {
        // Does nothing when the warning layout is missing from the view.
        if(prop65CheckLayout != null && showIt) {
            prop65CheckLayout.setVisibility(View.VISIBLE);
        } else if(prop65CheckLayout != null) {
            prop65CheckLayout.setVisibility(View.GONE);
        }
    }

    /**
     * Reads a flat key-value object by text, not with a JSON parser: braces and quotes are
     * stripped, then pairs split on "," and ":". Example: {"US":"A","CA":"B"} with "CA" becomes
     * US:A,CA:B and returns "B". The first matching key wins; keys or values holding commas or
     * colons are split apart.
     */
    static String getPropayCountryCode(String countriesPropayValue, String countryCode) {
        String propayCountry = null;
        if(countriesPropayValue == null) {
            return propayCountry;
        }
        String[] countryPropayCodes = countriesPropayValue.replace("{","").replace("}","").replaceAll("\"","").split(",");
        for(int index = 0; index < countryPropayCodes.length; index++){
            String[] countryPropayElement = countryPropayCodes[index].split(":");
            // A matching pair without ":" has no element 1, and the next line throws
            // ArrayIndexOutOfBoundsException.
            if(countryPropayElement[0].equals(countryCode)) {
                propayCountry = countryPropayElement[1];
                break;
            }
        }
        return propayCountry;
    }

    @Override
    public List<Card> getCards() {
        return payerInfoCards;
    }

    @Override
    public void setPayerInfo(PayerInfo payerInfo) {
        // Each saved card becomes a popup item: id from its PaymentToken, title from its number,
        // and the Card itself as tag, which onPopUpItemClick reads back. payerInfo.Cards must be
        // non-null.
        PopUpMenuItem[] popUpMenuItems = new PopUpMenuItem[payerInfo.Cards.size()];
        payerInfoCards = payerInfo.Cards;
        for(int i = 0; i < payerInfo.Cards.size(); i++){
            Card card = payerInfo.Cards.get(i);
            PopUpMenuItem popUpMenu = new PopUpMenuItem();
            popUpMenu.setId(card.PaymentToken);
            popUpMenu.setTitle(card.Number);
            popUpMenu.setTag(card);
            popUpMenuItems[i] = popUpMenu;
        }
        // With no saved cards, the picker is hidden and manual entry opens at once.
        hasCards = payerInfo.Cards.size() != 0;
        mAdapterCards.setPopUpMenu(popUpMenuItems);
        if(!hasCards){
            mImgAddCard.setImageResource(R.drawable.ic_close);
            mTxtNumberCard.setVisibility(View.VISIBLE);
            mTxtNumberCard.requestFocus();
            mAdapterCards.setVisibility(View.GONE);
            enableView(true);
        }else{
            // The tag is null only before the first call with cards; "ADD" then gives setAddCard a
            // mode, and later calls keep whichever mode is current.
            if(mImgAddCard.getTag() == null){
                enableView(false);
                mImgAddCard.setTag("ADD");
            }
        }
    }

    private void openReaderCard(int tag){
            // Any other tag value starts no reader.
            if(tag == CAMERA_READER) {
                PaymentUtils.callCardReader(mFragment.getActivity(), mFragment);
            } else if (tag == SWIPE_READER) {
                swipeCardFragment.setStartSwipeCard();
            }
    }

    private int getTradeMarkFromCode(String code){

        // Linear search comparing the code, ignoring case, with each trademark's description or
        // gatewayId; the first hit's index matches the adapter's order.
        for(int i=0;i<tradeMarks.size();i++){
            TradeMark tradeMark = tradeMarks.get(i);
            if(tradeMark.description.equalsIgnoreCase(code) || tradeMark.gatewayId.equalsIgnoreCase(code)){
                return i;
            }
        }
        return -1;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.img_add_card:
                setAddCard();
                break;
            case R.id.img_reader_card:
                // The tag is always one of the two reader constants, set in onViewCreated or
                // onSwitchConnectionChanged.
                openReaderCard((Integer)v.getTag());
                break;
        }
    }

    private void setAddCard() {
        // Three cases: with no saved cards the button always opens manual entry; with cards,
        // "CLEAR" returns to the picker and sets "ADD", while "ADD" opens manual entry and sets
        // "CLEAR". With cards and a null tag nothing happens.
        if(!hasCards){
            mImgAddCard.setImageResource(R.drawable.ic_close);
            enableView(false);
            // As below: the card set before (an autoship's own card) must not stand for the new one.
            mCurrentCard = null;
            clearFields();
            enableView(true);
            mTxtNumberCard.setVisibility(View.VISIBLE);
            mTxtNumberCard.requestFocus();
            mAdapterCards.setVisibility(View.GONE);
        }else{
            if(mImgAddCard.getTag() != null && mImgAddCard.getTag().equals("CLEAR")){
                mImgAddCard.setImageResource(R.drawable.ic_add_item);
                enableView(false);
                clearFields();
                mTxtNumberCard.setVisibility(View.GONE);
                // clearFields does not touch the saved-card picker, so its shown number is blanked
                // here.
                mAdapterCards.setText("");
                mAdapterCards.setVisibility(View.VISIBLE);
                mImgAddCard.setTag("ADD");
                enableView(false);
            }else if(mImgAddCard.getTag() != null && mImgAddCard.getTag().equals("ADD")){
                mImgAddCard.setImageResource(R.drawable.ic_close);
                enableView(false);
                mCurrentCard = null;
                clearFields();
                enableView(true);
                mTxtNumberCard.setVisibility(View.VISIBLE);
                mTxtNumberCard.requestFocus();
                mAdapterCards.setVisibility(View.GONE);
                mImgAddCard.setTag("CLEAR");
            }
        }
    }

    @Override
    public void fillAddress(Address correctedAddress){
        // Only the first address is applied; clearFields resets the flag and replays the stored
        // address.
        if(!addressPrefilled) {
            this.mCustomerAddress = correctedAddress;
            mTxtAddress1.setText(correctedAddress.Address1);
            mTxtAddress2.setText(correctedAddress.Address2);
            mTxtZipCode.setText(correctedAddress.Zip);
            mAdapterCountries.setItemById(correctedAddress.Country);
            // As in setDataCard, the state list for the country is loaded before the state id is
            // selected.
            setStatesWithId(correctedAddress.Country);
            mAdapterStates.setItemById(correctedAddress.State);
            mTxtCity.setText(correctedAddress.City);
            addressPrefilled = true;
        }
    }

    public void clearFields(){
        // Reset first so the fillAddress call below is not skipped.
        addressPrefilled = false;
        mTxtNumberCard.setText("");
        mTxtNameCard.setText("");
        mExpDateCard.setText("");
        mTxtCodeVerification.setText("");
        if(mCustomerAddress != null){
            fillAddress(mCustomerAddress);
        } else {
            mTxtZipCode.setText("");
            mTxtAddress1.setText("");
            mTxtAddress2.setText("");
            mTxtCity.setText("");
            mAdapterStates.setText("");
        }
    }

    private void setDefaultCountry() {
        // Falls back to position 0 when there is no "US" entry or the country list is null.
        int defaultCountryPosition = 0;
        if(mListCountries != null){
            for (int i=0;i<mListCountries.length;i++) {
                Country country = mListCountries[i];
                if (country.id.equals("US")){
                    defaultCountryPosition = i;
                    break;
                }
            }
        }
        // The position indexes the sorted menu, so this must follow setPopUpMenu in setSettings.
        mAdapterCountries.setItemPopUp(defaultCountryPosition);
    }

    private void setSettings() {

        List<Setting> settings = commonModuleManager.getSettings();

        String countriesValue = null;
        String cardsTradeMarks = null;

        // When a key repeats, the last matching setting wins.
        for(Setting setting : settings) {
            if (setting.key.equals("Countries_en")) {
                try {
                    // A Countries_en value that Util cannot read leaves countriesValue null, which
                    // the string-resource default then replaces.
                    countriesValue = Util.getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    countriesValue = null;
                }
            }
            if (setting.key.equals("CardTrademarks")) {
                cardsTradeMarks = setting.value;
            }
            if (setting.key.equals("PropayCountryCodes")) {
                countriesPropayValue = setting.value;
            }
        }

        if(countriesValue == null){
            countriesValue = mFragment.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }

        // If the settings JSON fails to parse, parsing is retried once with the built-in default;
        // a failure there is not caught.
        try {
            mListCountries = new Gson().fromJson(countriesValue, Country[].class);
        } catch (JsonSyntaxException e){
            e.printStackTrace();
            countriesValue = mFragment.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            mListCountries = new Gson().fromJson(countriesValue, Country[].class);
        }

        tradeMarks = new ArrayList<>();

        // A malformed entry stops the loop at that point; trademarks added before it are kept,
        // since each is added only after all three fields were read.
        if(cardsTradeMarks != null) {
            try {
                JSONArray cardsTradeMarksJs = new JSONArray(cardsTradeMarks);
                for(int i = 0; i < cardsTradeMarksJs.length(); i++){
                    JSONObject stateObj = cardsTradeMarksJs.getJSONObject(i);
                    TradeMark tm = new TradeMark();
                    tm.id = stateObj.getString("id");
                    tm.description = stateObj.getString("description");
                    tm.gatewayId = stateObj.getString("gatewayId");
                    tradeMarks.add(tm);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        // The adapter wraps the same list object, so positions from getTradeMarkFromCode match the
        // dropdown.
        trademarksAdapter = new ArrayAdapter<>(mFragment.getActivity(), android.R.layout.simple_dropdown_item_1line,tradeMarks);
        cardTypePopupEdutText.setAdapter(trademarksAdapter);

        // Arrays.sort on objects needs Country to be Comparable, otherwise it throws
        // ClassCastException.
        Arrays.sort(mListCountries);
        mAdapterCountries.setPopUpMenu(mListCountries);
        mAdapterCountries.setOnPopUpItemClickListener(this);
        setDefaultCountry();
    }

    /**
     * Set States by Country
     * @param popUpMenuItem
     */
    private void setStatesWithOption(PopUpMenuItem popUpMenuItem) {

        // Same lookup as setStatesWithId, with the country id taken from the picked popup item;
        // used when the user changes country.
        List<Setting> settings = commonModuleManager.getSettings();

        String statesValue = null;

        // Settings key pattern "States_<countryId>_en", e.g. "States_US_en"; a missing key falls
        // back to the default states resource.
        String searchByCountry = String.format(Locale.getDefault(), "States_%s_en", popUpMenuItem.getId());
        for(Setting setting : settings) {
            if (setting.key.equals(searchByCountry)) {
                try {
                    statesValue = Util.getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    statesValue = null;
                }
            }
        }

        if(statesValue == null){
            statesValue = mFragment.getContext().getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        State[] mListStates = new Gson().fromJson(statesValue, State[].class);

        Arrays.sort(mListStates);
        mAdapterStates.setPopUpMenu(mListStates);
        // States use this object as listener too, but their ids match neither case in
        // onPopUpItemClick, so state picks are ignored there.
        mAdapterStates.setOnPopUpItemClickListener(this);
    }

    /**
     * Set States by Country ID
     * @param countryId
     */
    private void setStatesWithId(String countryId) {

        // Called when a country comes from a card or an address rather than a user pick; it also
        // resets the states menu, so a state must be selected after this call.
        List<Setting> settings = commonModuleManager.getSettings();

        String statesValue = null;

        String searchByCountry = String.format(Locale.getDefault(), "States_%s_en", countryId);
        for(Setting setting : settings) {
            if (setting.key.equals(searchByCountry)) {
                try {
                    statesValue = Util.getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    statesValue = null;
                }
            }
        }

        if(statesValue == null){
            statesValue = mFragment.getContext().getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        State[] mListStates = new Gson().fromJson(statesValue, State[].class);

        Arrays.sort(mListStates);
        mAdapterStates.setPopUpMenu(mListStates);
        mAdapterStates.setOnPopUpItemClickListener(this);
    }

    /**
     * Toggles enabled, focusable and touch-focusable on the billing fields, plus popup focus on
     * the two pickers. The number, CVV, card-type and saved-card widgets are left alone, so the
     * CVV stays editable for a locked saved card.
     */
    public void enableView(boolean enabled) {
        mTxtNameCard.setEnabled(enabled);
        mExpDateCard.setEnabled(enabled);
        mTxtZipCode.setEnabled(enabled);
        mTxtAddress1.setEnabled(enabled);
        mTxtAddress2.setEnabled(enabled);
        mTxtCity.setEnabled(enabled);
        mAdapterCountries.setEnabled(enabled);
        mAdapterStates.setEnabled(enabled);

        mTxtNameCard.setFocusable(enabled);
        mExpDateCard.setFocusable(enabled);
        mTxtZipCode.setFocusable(enabled);
        mTxtAddress1.setFocusable(enabled);
        mTxtAddress2.setFocusable(enabled);
        mTxtCity.setFocusable(enabled);
        mAdapterCountries.setFocusable(enabled);
        mAdapterStates.setFocusable(enabled);

        mTxtNameCard.setFocusableInTouchMode(enabled);
        mExpDateCard.setFocusableInTouchMode(enabled);
        mTxtZipCode.setFocusableInTouchMode(enabled);
        mTxtAddress1.setFocusableInTouchMode(enabled);
        mTxtAddress2.setFocusableInTouchMode(enabled);
        mTxtCity.setFocusableInTouchMode(enabled);
        mAdapterCountries.setFocusableInTouchMode(enabled);
        mAdapterStates.setFocusableInTouchMode(enabled);

        mAdapterCountries.setPoputEditFocusable(enabled);
        mAdapterStates.setPoputEditFocusable(enabled);

    }

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int position) {

        switch (view.getId()){
            case R.id.stencil__txt_adapter_autoship_card:
                // The tag is the Card placed in the item by setPayerInfo.
                mCurrentCard = (Card) popUpMenuItem.getTag();
                // CVV cleared for the same reason as in setDataSavedCard.
                mTxtCodeVerification.setText("");
                mAdapterCards.setText(mCurrentCard.Number);
                setDataCard(mCurrentCard);
                break;
            case R.id.stencil__txt_order_countries:
                // State and city from the old country are cleared before the new country's states
                // are loaded.
                mAdapterStates.setText("");
                mTxtCity.setText("");
                setStatesWithOption(popUpMenuItem);
                break;
        }
    }

    @Override
    public void onFocusChange(View view, boolean hasFocus) {

        // Only the number field registers this listener; on leaving it with a non-empty number,
        // the CVV's maximum length is set from the detected card type.
        if(view == mTxtNumberCard){
            if(hasFocus == false) {
                String cardNumber = mTxtNumberCard.getText().toString();
                if(cardNumber.length() > 0) {
                    CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(cardNumber);
                    CreditCardUtils.setSecurityCodeMaxLength(mTxtCodeVerification, cardType);
                }
            }
        }
    }
}
