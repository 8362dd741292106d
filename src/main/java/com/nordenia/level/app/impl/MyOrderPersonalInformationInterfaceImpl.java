/*
 * Binds the customer form of an order screen to customer, address and order objects. onViewCreated
 * must run first: it finds the text fields and the country and state pickers in the container,
 * then fills the country list from settings or a bundled resource. Picking a country reloads the
 * state list for that country. The getters read the form back into an Address, a SubmitOrder or a
 * search JSON, and the fill methods push values into it. memberType, memberId and corporateID are
 * shared state that later submit and search calls read.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.view.View;
import android.widget.Button;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.myorder.MyOrderPersonalInformationInterface;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class MyOrderPersonalInformationInterfaceImpl implements MyOrderPersonalInformationInterface, PopupEditAdapter.OnPopUpItemClickListener {
    /**
     * Kept so that setSettings and setStatesWithOption can reach a Context for the fallback string
     * resources.
     */
    private View containerView;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private CommonsService commonModuleManager;

    private PopupEditText mTxtUsername;
    private PopupEditText mTxtFirstName;
    private PopupEditText mTxtLastName;
    private PopupEditText mTxtPhone;
    private PopupEditText mTxtAddress1;
    private PopupEditText mTxtAddress2;
    private PopupEditText mTxtCity;
    private PopupEditText mTxtZipCode;
    private PopupEditAdapter mAdapterCountries;
    private PopupEditAdapter mAdapterStates;

    private ArrayList<State> states;
    /**
     * Set by onViewCreated and replaced by fillConsumer. getSubmitOrder sends it both as the
     * customer MemberType and as the PriceType.
     */
    private String memberType;
    /**
     * Only fillConsumer assigns this, so it stays null in getSubmitOrder until a consumer has been
     * filled.
     */
    private String memberId;
    private String corporateID;
    /**
     * Both arrays are sorted before they are handed to the pickers, so a picker position equals an
     * index here. getCountryFromCode and getStateFromCode depend on that. mListStates stays unset
     * until the first country pick loads it.
     */
    private Country[] mListCountries;
    private State[] mListStates;
    private Context context;

    @Override
    public void onViewCreated(View container, String memberType) {
        this.memberType = memberType;
        context = container.getContext();
        // Used as CorporateID or SponsorID in the search JSON, and as CorporateID in the submitted
        // order.
        corporateID = Utils.getCurrentMemberId(context,mobileLibraryManager);
        containerView = container;
        mTxtUsername = (PopupEditText) container.findViewById(R.id.stencil__txt_customer_username);
        mTxtFirstName = (PopupEditText) container.findViewById(R.id.stencil__txt_customer_first_name);
        mTxtLastName = (PopupEditText) container.findViewById(R.id.stencil__txt_customer_last_name);
        mTxtPhone = (PopupEditText)container.findViewById(R.id.stencil__txt_customer_phone);
        mTxtAddress1 =  (PopupEditText) container.findViewById(R.id.stencil__txt_customer_shipping_address_1);
        mTxtAddress2 =  (PopupEditText)container.findViewById(R.id.stencil__txt_customer_shipping_address_2);
        mTxtCity =  (PopupEditText)container.findViewById(R.id.stencil__txt_customer_shipping_city);
        mTxtZipCode =  (PopupEditText)container.findViewById(R.id.stencil__txt_customer_shipping_zip_code);
        mAdapterCountries =  (PopupEditAdapter)container.findViewById(R.id.stencil__txt_customer_shipping_country);
        mAdapterStates =  (PopupEditAdapter)container.findViewById(R.id.stencil__txt_customer_shipping_state);
        // Must run after the pickers above are assigned, because it fills mAdapterCountries and
        // selects an item in it.
        setSettings();
    }
    /**
     * Loads the country list, sorts it, installs it in the country picker and selects the entry
     * whose id is "US", or index 0 if there is none.
     */
    private void setSettings() {
        List<Setting> settings = commonModuleManager.getSettings();
        //load by settings
        String strCountries = null;
        // The loop doesn't break, so if several settings carry the key, the last match wins. A
        // JSONException resets the string to null so that the resource fallback below applies.
        for (Setting s:settings) {
            if(s.key.equals("Countries_en")){
                try {
                    strCountries = Util.getObjectArrayByJson(s.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    strCountries = null;
                }
            }
        }
        //load by file
        if(strCountries == null){
            strCountries = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }
        // If the string from settings doesn't parse as Country[], the code retries with the
        // default resource. The parse of the resource itself is not guarded.
        try{
            Gson gson = new Gson();
            mListCountries = gson.fromJson(strCountries,Country[].class);
        }catch (JsonSyntaxException e){
            e.printStackTrace();
            strCountries = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            Gson gson = new Gson();
            mListCountries = gson.fromJson(strCountries,Country[].class);
        }

        // Arrays.sort uses Country's natural ordering, so Country must be Comparable or a
        // ClassCastException is thrown.
        Arrays.sort(mListCountries);
        mAdapterCountries.setPopUpMenu(mListCountries);
        mAdapterCountries.setOnPopUpItemClickListener(this);

        // Example: sorted ids [CA, MX, US] give usa = 2. With no "US" entry the first sorted
        // country (index 0) is selected.
        int usa = 0;

        if(mListCountries != null){
            for(int i = 0; i< mListCountries.length; i++){
                Country country = mListCountries[i];
                if(country.id.equals("US")){
                    usa = i;
                    break;
                }
            }
        }
        mAdapterCountries.setItemPopUp(usa);
    }
    /**
     * Loads the states for the picked country from the setting "States_<id>_en" (for id "US":
     * "States_US_en"). Otherwise it uses SETTINGS_STATES_DEFAULT, which is the same for every
     * country. A JsonSyntaxException from this parse propagates to the caller.
     */
    private void setStatesWithOption(PopUpMenuItem o) {
        List<Setting> settings = commonModuleManager.getSettings();
        //load by settings
        String strStates = null;
        String settingsKey = String.format(Locale.getDefault(),"States_%s_en",o.getId());
        for (Setting s:settings) {
            if(s.key.equals(settingsKey)){
                try {
                    strStates = Util.getObjectArrayByJson(s.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    strStates = null;
                }
            }
        }
        //load by file
        if(strStates == null){
            strStates = containerView.getContext().getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        Gson gson = new Gson();
        mListStates = gson.fromJson(strStates,State[].class);
        Arrays.sort(mListStates);
        mAdapterStates.setPopUpMenu(mListStates);
        mAdapterStates.setOnPopUpItemClickListener(this);
    }
    /**
     * Builds the lookup request from the current names. For memberType "Promoter" corporateID is
     * sent as CorporateID; for any other type the same value goes out as SponsorID.
     */
    @Override
    public JSONObject getSearchMemberJson() throws JSONException {
        JSONObject lookupLeadsJS = new JSONObject();
        String firstName = mTxtFirstName.getText().toString();
        String lastName = mTxtLastName.getText().toString();
        lookupLeadsJS.put("MemberType", memberType);
        if (memberType.equals("Promoter")) {
            lookupLeadsJS.put("CorporateID", corporateID);
        } else {
            lookupLeadsJS.put("SponsorID", corporateID);
        }

        lookupLeadsJS.put("FirstName", firstName);
        lookupLeadsJS.put("LastName", lastName);
        return lookupLeadsJS;
    }

    @Override
    public void clearAllField() {

    }

    @Override
    public void fillData(JSONObject jsonObject) throws JSONException {
    }

    /**
     * State and Country come from the pickers' ids, not their displayed text.
     */
    @Override
    public Address getShippingAddress() {
        Address shippingAdresss = new Address();
        shippingAdresss.Address1 = mTxtAddress1.getString();
        shippingAdresss.Address2 = mTxtAddress2.getString();
        shippingAdresss.City = mTxtCity.getString();
        shippingAdresss.State = mAdapterStates.getIdPopUp();
        shippingAdresss.Zip = mTxtZipCode.getString();
        shippingAdresss.Country= mAdapterCountries.getIdPopUp();
        return shippingAdresss;
    }

    /**
     * Fills the given order in place and returns it; null comes back unchanged. Ship and bill
     * addresses are two separate Address objects built from the same form fields. A missing
     * Customer is created first. ShipMethod is always "0".
     */
    @Override
    public SubmitOrder getSubmitOrder(SubmitOrder submitOrder) {
        if (submitOrder != null) {
            submitOrder.ShipAddress = getShippingAddress();
            submitOrder.BillAddress = getBillingAddress();
            if (submitOrder.Customer == null) {
                submitOrder.Customer = new Consumer();
            }
            submitOrder.Customer.FirstName = mTxtFirstName.getText().toString();
            submitOrder.Customer.LastName = mTxtLastName.getText().toString();
            submitOrder.Customer.Phone = mTxtPhone.getText().toString();
            submitOrder.Customer.MemberId = memberId;
            submitOrder.Customer.CorporateID = corporateID;
            submitOrder.Customer.ShipMethod = "0";
            submitOrder.Customer.MemberType = memberType;
            submitOrder.CorporateId = corporateID;
            submitOrder.PriceType = memberType;
        }
        return submitOrder;
    }

    /**
     * Non-empty names are written and locked by disabling the field, while empty names leave the
     * field untouched and editable. Phone is always overwritten. Replacing memberType and memberId
     * changes what later getSubmitOrder and getSearchMemberJson send.
     */
    @Override
    public void fillConsumer(Consumer consumer) {
        if(consumer.FirstName.length() > 0){
            mTxtFirstName.setText(consumer.FirstName);
            mTxtFirstName.setEnabled(false);
        }
        if(consumer.LastName.length() > 0){
            mTxtLastName.setText(consumer.LastName);
            mTxtLastName.setEnabled(false);
        }

        mTxtPhone.setText(consumer.Phone);
        memberType = consumer.MemberType;
        memberId = consumer.MemberId;
    }
    /**
     * Reads the same fields as getShippingAddress but returns its own instance, so changing one
     * result doesn't affect the other.
     */
    @Override
    public Address getBillingAddress() {
        Address shippingAdresss = new Address();
        shippingAdresss.Address1 = mTxtAddress1.getString();
        shippingAdresss.Address2 = mTxtAddress2.getString();
        shippingAdresss.City = mTxtCity.getString();
        shippingAdresss.State = mAdapterStates.getIdPopUp();
        shippingAdresss.Zip = mTxtZipCode.getString();
        shippingAdresss.Country = mAdapterCountries.getIdPopUp();
        return shippingAdresss;
    }

    @Override
    public void fillAddress() {

    }

    @Override
    public void fillData(Order order) {

    }

    /**
     * Restores the form from the customer's bill address. The country is selected before the
     * state. An unmatched code yields index -1 from the lookups.
     */
    @Override
    public void fillData(SubmitOrder order) {
        mTxtFirstName.setText(order.Customer.FirstName);
        mTxtLastName.setText(order.Customer.LastName);
        mTxtPhone.setText(order.Customer.Phone);
        mTxtAddress1.setText(order.Customer.BillAddress.Address1);
        mTxtAddress2.setText(order.Customer.BillAddress.Address2);
        mAdapterCountries.setItemPopUp(getCountryFromCode(order.Customer.BillAddress.Country));
        mAdapterStates.setItemPopUp(getStateFromCode(order.Customer.BillAddress.State));
        mTxtCity.setText(order.Customer.BillAddress.City);
        mAdapterStates.setText(order.Customer.BillAddress.State);
        mTxtZipCode.setText(order.Customer.BillAddress.Zip);
    }

    @Override
    public void setBillingZipBlockData(ZipBlock zipBlock) {

    }

    @Override
    public void setShippingZipBlockData(ZipBlock zipBlock) {

    }

    @Override
    public String getBillingZip() {


        return null;
    }

    @Override
    public String getShippingZip() {

        return null;
    }

    @Override
    public void clearBillingZip() {

    }

    @Override
    public void clearShippingZip() {

    }

    /**
     * First and last name only have their focusability changed here, so an enabled state set by
     * fillConsumer survives. The username field is not touched.
     */
    @Override
    public void setEnableFields(boolean isEnabled) {
        mTxtPhone.setEnabled(isEnabled);
        mTxtAddress1.setEnabled(isEnabled);
        mTxtAddress2.setEnabled(isEnabled);
        mTxtCity.setEnabled(isEnabled);
        mTxtZipCode.setEnabled(isEnabled);
        mAdapterCountries.setEnabled(isEnabled);
        mAdapterStates.setEnabled(isEnabled);
        mTxtFirstName.setFocusable(isEnabled);
        mTxtLastName.setFocusable(isEnabled);
        mTxtPhone.setFocusable(isEnabled);
        mTxtAddress1.setFocusable(isEnabled);
        mTxtAddress2.setFocusable(isEnabled);
        mTxtCity.setFocusable(isEnabled);
        mTxtZipCode.setFocusable(isEnabled);
        mAdapterCountries.setFocusable(isEnabled);
        mAdapterStates.setFocusable(isEnabled);
        mTxtFirstName.setFocusableInTouchMode(isEnabled);
        mTxtLastName.setFocusableInTouchMode(isEnabled);
        mTxtPhone.setFocusableInTouchMode(isEnabled);
        mTxtAddress1.setFocusableInTouchMode(isEnabled);
        mTxtAddress2.setFocusableInTouchMode(isEnabled);
        mTxtCity.setFocusableInTouchMode(isEnabled);
        mTxtZipCode.setFocusableInTouchMode(isEnabled);
        mAdapterCountries.setFocusableInTouchMode(isEnabled);
        mAdapterStates.setFocusableInTouchMode(isEnabled);
        mAdapterCountries.setPoputEditFocusable(isEnabled);
        mAdapterStates.setPoputEditFocusable(isEnabled);
    }

    @Override
    public void setButtonShipping(Button button) {

    }

    @Override
    public void fillBillAddress(Address correctedAddress) {

    }

    /**
     * The state index is looked up in whichever state list is currently loaded, which depends on
     * the last country pick.
     */
    @Override
    public void fillShipAddress(Address correctedAddress) {
        mTxtAddress1.setText(correctedAddress.Address1);
        mTxtAddress2.setText(correctedAddress.Address2);
        mAdapterCountries.setItemPopUp(getCountryFromCode(correctedAddress.Country));
        mAdapterStates.setItemPopUp(getStateFromCode(correctedAddress.State));
        mTxtZipCode.setText(correctedAddress.Zip);
        mTxtCity.setText(correctedAddress.City);
    }

    @Override
    public void fillMailAddress(Address correctedAddress) {

    }

    /**
     * Only the country picker reacts. It clears the state text and city, because both belong to
     * the old country, then reloads the states. Clicks from the state picker fall through.
     */
    @Override
    public void onPopUpItemClick(View v, PopUpMenuItem o, int position) {
        switch (v.getId()){
            case R.id.stencil__txt_customer_shipping_country:
                mAdapterStates.setText("");
                mTxtCity.setText("");
                setStatesWithOption(o);
                break;
        }
    }
    /**
     * Linear, case-insensitive search that returns the array index or -1. For example, "ca"
     * matches id "CA", and a null code matches nothing.
     */
    private int getStateFromCode(String state){
        for (int i = 0; i < mListStates.length; i++) {
            State s = mListStates[i];
            if(s.id.equalsIgnoreCase(state))
                return i;
        }
        return -1;
    }
    private int getCountryFromCode(String country){
        for (int i = 0; i < mListCountries.length; i++) {
            Country s = mListCountries[i];
            if(s.id.equalsIgnoreCase(country))
                return i;
        }

        return -1;
    }
}
