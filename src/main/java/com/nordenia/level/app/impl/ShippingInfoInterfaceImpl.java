/*
 * Backs a shipping-address form: onViewCreated binds the address, city, zip, state and country
 * widgets and fills the country popup, and picking a country reloads the state popup. Country and
 * state lists are parsed from JSON settings, keyed by device language or by country id, with
 * bundled string resources as the fallback. getAddress reads the widgets into an Address,
 * fillAddress writes one back by looking up list positions, and updateProfileShippingInfo places
 * that Address in the current profile's extension JSON. onViewCreated must run before the methods
 * that touch the form, since they read the widgets and the context it stores.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.view.View;
import android.widget.ArrayAdapter;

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
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.shopfactor.settings.ShippingInfoInterface;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.List;
import java.util.Locale;

import org.json.JSONException;

public class ShippingInfoInterfaceImpl implements ShippingInfoInterface, PopupEditAdapter.OnPopUpItemClickListener {
    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private AuthenticatorService authenticatorService;

    private PopupEditText shopfactorUpdateShippingAddress1;
    private PopupEditText shopfactorUpdateShippingAddress2;
    private PopupEditText shopfactorUpdateShippingCity;

    private PopupEditText shopfactorUpdateShippingZip;

    /**
     * Populated only by setStatesWithOption, so it stays null until a country is picked in the
     * popup; getStateFromCode and getStateFromId scan it.
     */
    private State[] states;
    /**
     * Parsed in loadSettingsData; getCountryFromCode returns a position in this array, which is
     * the same array handed to the country popup.
     */
    private Country[] countries;

    private PopupEditAdapter shopfactorUpdateShippingStateAdapter;
    private ArrayAdapter<State> adapterStates;

    private PopupEditAdapter shopfactorUpdateShippingCountryAdapter;
    private ArrayAdapter<Country> adapterCountries;

    /**
     * Taken from the bound view and used to read the fallback JSON string resources.
     */
    private Context mContext;

    @Override
    public void onViewCreated(View view, boolean isOrder) {
        // The context is stored before loadSettingsData because its fallback path reads string
        // resources through it.
        mContext = view.getContext();
        shopfactorUpdateShippingAddress1 = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_address1);
        shopfactorUpdateShippingAddress2 = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_address2);
        shopfactorUpdateShippingCity = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_city);
        shopfactorUpdateShippingStateAdapter = (PopupEditAdapter) view.findViewById(R.id.shopfactor__update_account_state_adapter);
        shopfactorUpdateShippingZip = (PopupEditText) view.findViewById(R.id.shopfactor__update_account_zip);
        shopfactorUpdateShippingCountryAdapter = (PopupEditAdapter) view.findViewById(R.id.shopfactor__update_account_country_adapter);
        loadSettingsData();
    }

    @Override
    public Address getAddress() {
        Address address = Address.createEmpty();

        address.Address1 = shopfactorUpdateShippingAddress1.getText().toString();
        address.Address2 = shopfactorUpdateShippingAddress2.getText().toString();
        // This form has no inputs for Address3, County or Phone, so they are always returned as
        // empty strings.
        address.Address3 = "";
        address.City = shopfactorUpdateShippingCity.getText().toString();
        // fillAddress later matches State and Country against State.id and Country.id, so these
        // values must use the same form to round-trip.
        address.State = shopfactorUpdateShippingStateAdapter.getIdPopUp();
        address.Zip = shopfactorUpdateShippingZip.getText().toString();
        address.County = "";
        address.Phone = "";
        address.Country = shopfactorUpdateShippingCountryAdapter.getIdPopUp();

        return address;
    }

    @Override
    public String getZip() {
        // Always returns an empty string; the entered zip is only available through getAddress.
        return "";
    }

    @Override
    public void setZipBlockData(ZipBlock zipBlock) {

    }

    @Override
    public void fillAddress(Address address) {
        shopfactorUpdateShippingAddress1.setText(address.Address1);
        shopfactorUpdateShippingAddress2.setText(address.Address2);
        shopfactorUpdateShippingZip.setText(address.Zip);
        // Popups are set by position: the lookups scan for a matching id and return -1 when none
        // matches, e.g. code CA stored at index 3 selects item 3.
        shopfactorUpdateShippingCountryAdapter.setItemPopUp(getCountryFromCode(address.Country));
        // The state lookup reads whatever states list the last country pick loaded.
        shopfactorUpdateShippingStateAdapter.setItemPopUp(getStateFromCode(address.State));
        shopfactorUpdateShippingCity.setText(address.City);

        // Both popups are made non-focusable after filling, so they take no keyboard focus.
        shopfactorUpdateShippingCountryAdapter.setFocusable(false);
        shopfactorUpdateShippingStateAdapter.setFocusable(false);
    }

    @Override
    public void clearAddress() {

    }

    @Override
    public void clearZip() {

    }

    private void loadSettingsData() {

        // Lowercasing with Locale.ENGLISH keeps the key free of locale-specific case rules; a
        // device set to French yields the key Countries_fr.
        String lang = Locale.getDefault().getLanguage().toLowerCase(Locale.ENGLISH);
        String settingCountriesKey = "Countries_" + lang;

        String jsonSettingValue = null;

        List<Setting> settings = commonModuleManager.getSettings();
        // Every setting is scanned without stopping, so if the key appears twice the last match
        // wins; a JSONException from conversion discards that match.
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals(settingCountriesKey)) {
                try {
                    jsonSettingValue = Util.getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonSettingValue = null;
                }
            }
        }
        // When no usable setting was found, the bundled default country list from the string
        // resource is used.
        if (jsonSettingValue == null) {
            String localJson = mContext.getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            jsonSettingValue = localJson;
        }

        // load
        String jsonCountries = jsonSettingValue;
        if (jsonCountries != null) {
            try {
                // If the chosen JSON does not parse as Country objects, the bundled default is
                // parsed instead; a failure on that second parse is not caught.
                countries = new Gson().fromJson(jsonCountries, Country[].class);
            } catch (JsonSyntaxException ex) {
                ex.printStackTrace();
                String localJson = mContext.getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
                jsonCountries = localJson;
                countries = new Gson().fromJson(jsonCountries, Country[].class);
            }
        }

        // Registering this object routes country picks to onPopUpItemClick, which loads the
        // matching states.
        shopfactorUpdateShippingCountryAdapter.setPopUpMenu(countries);
        shopfactorUpdateShippingCountryAdapter.setOnPopUpItemClickListener(this);
        // Preselects the item whose id is US, or index 0 when none matches or countries is null;
        // e.g. ids [MX, US, CA] select 1.
        int selected = 0;

        if (countries != null) {
            for (int i = 0; i < countries.length; i++) {
                Country country = countries[i];
                if (country.id.equals("US")) {
                    selected = i;
                    break;
                }
            }
        }
        shopfactorUpdateShippingCountryAdapter.setItemPopUp(selected);
    }

    /**
     * Maps a state id to its description, returning the id unchanged when no state matches.
     */
    private String getStateFromId(String ID) {
        for (int i = 0; i < states.length; i++) {
            State state = states[i];
            if (state.id.equals(ID)) {
                return state.description;
            }
        }
        return ID;
    }

    /**
     * Returns the position of the first state whose id equals code, or -1 when none does.
     */
    private int getStateFromCode(String code) {
        for (int i = 0; i < states.length; i++) {
            State state = states[i];
            if (state.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    private int getCountryFromCode(String code) {
        for (int i = 0; i < countries.length; i++) {
            Country country = countries[i];
            if (country.id.equals(code)) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Parses the current profile's AnonymousUserInfo extension JSON into ExtensionProfileVO,
     * replaces its ShippingAddress with the form's Address, and re-serializes it, so the other
     * fields ExtensionProfileVO declares carry over. Returns that JSON, or an empty string when a
     * LeapException is thrown; nothing here writes it back to the profile.
     */
    public String updateProfileShippingInfo() {

        String value = "";

        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();
            Profile profile = profileService.getCurrentProfile();
            ExtensionVO extension = authenticatorService.getExtension(profile, "AnonymousUserInfo");
            ExtensionProfileVO extensionProfile = new Gson().fromJson(extension.getValue(), ExtensionProfileVO.class);
            extensionProfile.ShippingAddress = getAddress();

            value = new Gson().toJson(extensionProfile);
        } catch (LeapException e) {
            e.printStackTrace();
        }

        return value;
    }


    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int iteemPos) {
        // Only the country popup is handled; state picks also call back here but match no case. A
        // new country clears the state and city text, then reloads the state list for it.
        switch (view.getId()) {
            case R.id.shopfactor__update_account_country_adapter:
                shopfactorUpdateShippingStateAdapter.setText("");
                shopfactorUpdateShippingCity.setText("");
                setStatesWithOption(popUpMenuItem);
                break;

        }
    }

    private void setStatesWithOption(PopUpMenuItem popUpMenuItem) {

        List<Setting> settings = commonModuleManager.getSettings();
        // The states key uses the picked country id and a fixed en suffix, e.g. id US gives
        // States_US_en, while the countries key follows the device language.
        String searchString = String.format(Locale.getDefault(), "States_%s_en", popUpMenuItem.getId());
        String jsonSettingValue = null;
        for (Setting setting : settings) {
            if (setting.key.equals(searchString)) {
                try {
                    jsonSettingValue = Util.getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    jsonSettingValue = null;
                }
            }
        }
        // Missing or unconvertible settings fall back to the bundled default states list.
        if (jsonSettingValue == null)
            jsonSettingValue = mContext.getString(R.string.SETTINGS_STATES_DEFAULT);

        // load
        states = new Gson().fromJson(jsonSettingValue, State[].class);

        // The popup receives the same array that getStateFromCode scans, so positions returned
        // there match the popup's items.
        shopfactorUpdateShippingStateAdapter.setPopUpMenu(states);
        shopfactorUpdateShippingStateAdapter.setOnPopUpItemClickListener(this);

    }
}
