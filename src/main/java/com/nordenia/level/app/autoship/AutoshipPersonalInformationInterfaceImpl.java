/*
 * Backs the autoship personal-information form. onViewCreated looks up the name, address, country
 * and state fields and loads the country and state lists. setData and fillShipAddress fill the
 * form from an order or a corrected address, and getShippingAddress reads it back into an Address.
 * Both lists come from JSON settings keyed Countries_en and States_<country>_en, fall back to
 * string resources, and are sorted before use. Choosing a country clears state and city and
 * reloads that country's states. onViewCreated must run first, because it sets every view field
 * and the lists that the code lookups search.
 */
package com.nordenia.level.app.autoship;

import android.content.Context;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.level.R;
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.autoship.AutoshipPersonalInformationInterface;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class AutoshipPersonalInformationInterfaceImpl implements AutoshipPersonalInformationInterface,
        PopupEditAdapter.OnPopUpItemClickListener {

    /**
     * Source of the settings list that the country and state loaders search by key.
     */
    @Inject
    private CommonsService commonModuleManager;

    private PopupEditText txtFirstName;
    private PopupEditText txtLastName;

    private PopupEditText txtAddress1;
    private PopupEditText txtAddress2;
    private PopupEditText txtZipCode;
    private PopupEditAdapter mAdapterCountries;
    private PopupEditAdapter mAdapterStates;
    private PopupEditText txtCity;

    /**
     * Sorted arrays. Positions here are the indexes passed to setItemPopUp and returned by the
     * code lookups.
     */
    private Country[] mListCountries;
    private State[] mListStates;

    private Context mContext;

    @Override
    public void onViewCreated(View view) {
        mContext = view.getContext();

        //1. Profile
        txtFirstName =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_first_name);
        txtLastName =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_last_name);

        //2. Address
        txtAddress1 =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_shipping_adderss1);
        txtAddress2 =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_shipping_adderss2);
        txtZipCode  =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_shipping_zip);
        mAdapterCountries = (PopupEditAdapter) view.findViewById(R.id.networkbuilder__autoship_shipping_country);
        mAdapterStates = (PopupEditAdapter) view.findViewById(R.id.networkbuilder__autoship_shipping_state);
        txtCity =  (PopupEditText) view.findViewById(R.id.networkbuilder__autoship_shipping_city);

        // Name popups are made non-focusable here, and setData also disables them, so names are
        // shown but not edited in this form.
        txtFirstName.setPoputEditFocusable(false);
        txtLastName.setPoputEditFocusable(false);

        // Moving on from the zip field goes to the city field.
        txtZipCode.setNextFocus(txtCity);

        // Countries load before states. The initial states always come from the US settings key,
        // whichever country ends up selected.
        setSettingsCountry();
        setSettingState();
        mAdapterCountries.setPoputEditFocusable(false);
        mAdapterStates.setPoputEditFocusable(false);
    }

    @Override
    public void fillShipAddress(Address correctedAddress){
        txtAddress1.setText(correctedAddress.Address1);
        txtAddress2.setText(correctedAddress.Address2);
        txtZipCode.setText(correctedAddress.Zip);
        // A code not found in the list yields -1, which is passed as is to setItemPopUp. State
        // codes are searched in whatever states list is currently loaded.
        mAdapterCountries.setItemPopUp(getCountryFromCode(correctedAddress.Country));
        mAdapterStates.setItemPopUp(getStateFromCode(correctedAddress.State));
        txtCity.setText(correctedAddress.City);
    }

    @Override
    public Address getShippingAddress() {
        Address address = Address.createEmpty();
        address.Address1    = txtAddress1.getText().toString();
        address.Address2    = txtAddress2.getText().toString();
        address.Zip         = txtZipCode.getText().toString();
        address.City        = txtCity.getText().toString();
        // State and country are taken from the popups' selected ids, not from their displayed
        // text.
        address.State       = mAdapterStates.getIdPopUp();
        address.Country     = mAdapterCountries.getIdPopUp();
        return address;
    }

    @Override
    public String getFirstName() {
        return txtFirstName.getText().toString();
    }

    @Override
    public String getLastName() {
        return txtLastName.getText().toString();
    }

    @Override
    public String getPhone() {
        // The form has no phone field, so this always returns an empty string.
        return "";
    }

    @Override
    public void setData(AutoshipOrder autoshipOrder, String memberType, boolean editable) {
        txtFirstName.setText(autoshipOrder.FirstName);
        txtLastName.setText(autoshipOrder.LastName);

        txtFirstName.setEnabled(false);
        txtLastName.setEnabled(false);

        txtAddress1.setText(autoshipOrder.AutoshipAddress.Address1);
        txtAddress2.setText(autoshipOrder.AutoshipAddress.Address2);
        txtZipCode.setText(autoshipOrder.AutoshipAddress.Zip);
        mAdapterCountries.setItemPopUp(getCountryFromCode(autoshipOrder.AutoshipAddress.Country));
        mAdapterStates.setItemPopUp(getStateFromCode(autoshipOrder.AutoshipAddress.State));
        txtCity.setText(autoshipOrder.AutoshipAddress.City);

        mAdapterCountries.setPoputEditFocusable(false);
        mAdapterStates.setPoputEditFocusable(false);
    }

    private void setSettingsCountry(){
        // Index 0 is selected unless a country with id US is found.
        int itemSelected = 0;
        String json = null;
        List<Setting> settings = commonModuleManager.getSettings();

        // The first Countries_en setting that parses is used. A JSONException is logged and the
        // search goes on, and if none parses the resource default is used.
        for (Setting s: settings){
            if(s.key.equals("Countries_en")){
                try {
                    json = Util.getObjectArrayByJson(s.value);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                }
            }
        }
        if (json == null) {
            json = mContext.getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }
        // Malformed settings JSON falls back to the default countries resource.
        try{
            mListCountries = new Gson().fromJson(json, Country[].class);
        }catch (JsonSyntaxException ex){
            ex.printStackTrace();
            json = mContext.getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            mListCountries = new Gson().fromJson(json, Country[].class);
        }
        // Sorted by Country's natural ordering, which Arrays.sort requires. The US index below is
        // therefore a position in the sorted order.
        Arrays.sort(mListCountries);

        mAdapterCountries.setPopUpMenu(mListCountries);
        mAdapterCountries.setOnPopUpItemClickListener(this);
        if(mListCountries != null) {
            for (int i = 0; i < mListCountries.length; i++) {
                Country country = mListCountries[i];
                if (country.id.equals("US")) {
                    itemSelected = i;
                    break;
                }
            }
        }
        mAdapterCountries.setItemPopUp(itemSelected);
    }

    private void setSettingState(){
        String json = null;

        List<Setting> settings = commonModuleManager.getSettings();
        for (Setting s: settings){
            if(s.key.equals("States_US_en")){
                try {
                    json = Util.getObjectArrayByJson(s.value);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                }
            }
        }
        if(json == null)
            json = mContext.getString(R.string.SETTINGS_STATES_DEFAULT);
        try{
            mListStates = new Gson().fromJson(json, State[].class);
        }catch (JsonSyntaxException ex){
            ex.printStackTrace();
            json = mContext.getString(R.string.SETTINGS_STATES_DEFAULT);
            mListStates = new Gson().fromJson(json, State[].class);
        }
        Arrays.sort(mListStates);

        mAdapterStates.setPopUpMenu(mListStates);
        mAdapterStates.setOnPopUpItemClickListener(this);
        // The first state in sorted order is selected initially.
        mAdapterStates.setItemPopUp(0);
    }

    @Override
    public void onPopUpItemClick(View popupParent, PopUpMenuItem menuItem, int itemId) {
        switch (popupParent.getId()) {
            case R.id.networkbuilder__autoship_shipping_country:
                mAdapterStates.setText("");
                txtCity.setText("");
                setStatesWithOption(menuItem);
                break;
        }
    }

    private void setStatesWithOption(PopUpMenuItem itemPopUp){
        String json = null;

        List<Setting> settings = commonModuleManager.getSettings();
        // The key is built from the chosen country's id, so an id of CA gives States_CA_en. With
        // no matching setting, the default states resource is used.
        String keyStates = String.format(Locale.getDefault(), "States_%s_en", itemPopUp.getId());
        for (Setting s: settings){
            if(s.key.equals(keyStates)){
                try {
                    json = Util.getObjectArrayByJson(s.value);
                    break;
                } catch (JSONException e) {
                    e.printStackTrace();
                    json = null;
                }
            }
        }

        if(json == null)
            json = mContext.getString(R.string.SETTINGS_STATES_DEFAULT);

        // No state is selected after reloading; the click handler has already cleared the state
        // text.
        mListStates = new Gson().fromJson(json, State[].class);
        Arrays.sort(mListStates);

        mAdapterStates.setPopUpMenu(mListStates);
        mAdapterStates.setOnPopUpItemClickListener(this);
    }

    /**
     * Gives the id and return the index
     *
     * @param code  The state code
     * @return      The index of the selected item, or -1 if not found
     */
    private int getStateFromCode(String code){
        // Returns the first index in the sorted array whose id equals code. The result changes
        // whenever the list is reloaded.
        for (int i=0; i<mListStates.length; i++){
            State itemPopUp = mListStates[i];
            if(itemPopUp.id.equals(code)){
                return i;
            }
        }
        return -1;
    }

    /**
     * Gives the id and return the index
     *
     * @param code  The country code
     * @return      The index of the selected item, or -1 if not found
     */
    private int getCountryFromCode(String code){
        // Linear search over the sorted countries; -1 means no country has this id.
        for (int i=0; i<mListCountries.length; i++){
            Country itemPopUp = mListCountries[i];
            if(itemPopUp.id.equals(code)){
                return i;
            }
        }
        return -1;
    }
}
