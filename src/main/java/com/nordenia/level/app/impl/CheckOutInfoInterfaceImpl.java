/*
 * Collects a customer's name, phone and shipping address for checkout and writes them into the
 * CheckOutPojo passed to setData. onViewCreated binds the form widgets and loads the country list
 * from settings. It then prefills the form from the current profile's "AnonymousUserInfo"
 * extension; fillHost can instead prefill it from a Consumer. Picking a country in the popup
 * reloads the state list through onPopUpItemClick. getData copies the widgets back into a new
 * Consumer, so setData and onViewCreated must both run before it, and many other interface methods
 * are empty or return fixed values.
 */
package com.nordenia.level.app.impl;

import android.os.Bundle;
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
import com.nordenia.level.app.utils.Util;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.partyplanning.core.checkout.CheckOutInterface;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckOutInfoInterfaceImpl implements CheckOutInterface,
		PopupEditAdapter.OnPopUpItemClickListener {

	@Inject
	private AuthenticatorService authenticatorModule;
	
	@Inject
	private CommonsService commonModuleManager;
	
	@Inject
	protected MobileLibraryManager mobileLibraryManager;

	/**
	 * Supplied by setData and changed in place by getData, which returns this same object.
	 */
	private CheckOutPojo checkOutPojo;

	/**
	 * Kept so setSettings and setStatesWithOption can reach a Context for the default country and
	 * state string resources.
	 */
	private View containerView;

	private PopupEditText mTxtUsername;
	private PopupEditText mTxtFirstName;
	private PopupEditText mTxtLastName;
	private PopupEditText mTxtPhone;
	private PopupEditText mTxtAddress1, mTxtAddress2;
	private PopupEditText mTxtCity;
	private PopupEditText mTxtZipCode;
	private PopupEditAdapter mAdapterCountries;
	private PopupEditAdapter mAdapterStates;

	/**
	 * Hold the sorted arrays last handed to the country and state popups.
	 */
	private Country[] mListCountries;
	private State[] mListStates;
	
	@Override
	public void setData(CheckOutPojo checkOutPojo) {
		this.checkOutPojo = checkOutPojo;
	}

	@Override
	public CheckOutPojo getData() {

		// A new Consumer is built on each call and replaces any Customer set earlier, so only what
		// the widgets hold now is returned.
		checkOutPojo.Customer = new Consumer();

		checkOutPojo.Customer.UserName = mTxtUsername.getString();
		checkOutPojo.Customer.FirstName = mTxtFirstName.getString();
		checkOutPojo.Customer.LastName = mTxtLastName.getString();
		checkOutPojo.Customer.Phone = mTxtPhone.getString();
		// The single phone field fills both Phone and Mobile.
		checkOutPojo.Customer.Mobile = mTxtPhone.getString();
		checkOutPojo.Customer.ShipMethod = "0";
		checkOutPojo.ShipMethod = "0";
		checkOutPojo.Customer.MemberType = "Customer";

		checkOutPojo.Customer.ShipAddress = new Address();

		checkOutPojo.Customer.ShipAddress.Address1 = mTxtAddress1.getString();
		checkOutPojo.Customer.ShipAddress.Address2 = mTxtAddress2.getString();
		checkOutPojo.Customer.ShipAddress.City = mTxtCity.getString();
		checkOutPojo.Customer.ShipAddress.Zip = mTxtZipCode.getString();
		checkOutPojo.Customer.ShipAddress.Country = mAdapterCountries
				.getIdPopUp();
		checkOutPojo.Customer.ShipAddress.State = mAdapterStates.getIdPopUp();
		// Billing reuses the same Address object as shipping, so a later change to either shows in
		// both.
		checkOutPojo.Customer.BillAddress = checkOutPojo.Customer.ShipAddress;
		
		// The extension holds JSON that is parsed into ExtensionProfileVO. Its UserId becomes
		// MemberId, and its Email fills CorporateID and EnrollerID on the customer and CorporateID
		// on the order. With no extension these stay unset. Only LeapException is caught; it is
		// printed and the form data is still returned.
		try {
			ProfileService profileService = mobileLibraryManager
					.getProfileService();
			Profile profile = profileService.getCurrentProfile();
			ExtensionVO extensionVO = authenticatorModule
					.getExtension(profile, "AnonymousUserInfo");
			
			if (extensionVO != null) {
				ExtensionProfileVO ext = new Gson().fromJson(
						extensionVO.getValue(), ExtensionProfileVO.class);
				checkOutPojo.Customer.MemberId = ext.UserId;
				checkOutPojo.Customer.CorporateID = ext.Email;
				checkOutPojo.CorporateID = ext.Email;
				checkOutPojo.Customer.EnrollerID = ext.Email;
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return checkOutPojo;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		containerView = view;

		mTxtUsername = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_username);
		mTxtFirstName = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_first_name);
		mTxtLastName = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_last_name);
		mTxtPhone = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_phone);
		mTxtAddress1 = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_shipping_address_1);
		mTxtAddress2 = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_shipping_address_2);
		mTxtCity = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_shipping_city);
		mTxtZipCode = (PopupEditText) view
				.findViewById(R.id.stencil__txt_customer_shipping_zip_code);
		mAdapterCountries = (PopupEditAdapter) view
				.findViewById(R.id.stencil__txt_customer_shipping_country);
		mAdapterStates = (PopupEditAdapter) view
				.findViewById(R.id.stencil__txt_customer_shipping_state);

		// Runs before prefilling so the country popup already has its items when setItemById picks
		// the stored country.
		setSettings();

		try {
			ProfileService profileService = mobileLibraryManager.getProfileService();
			Profile profile = profileService.getCurrentProfile();
			ExtensionVO extensionVO = authenticatorModule
					.getExtension(profile, "AnonymousUserInfo");

			if (extensionVO != null) {
				ExtensionProfileVO ext = new Gson().fromJson(
						extensionVO.getValue(), ExtensionProfileVO.class);

				mTxtUsername.setText(ext.Username);
				// The username taken from the profile is locked so it cannot be edited.
				mTxtUsername.setEnabled(false);
				mTxtFirstName.setText(ext.FirstName);
				mTxtLastName.setText(ext.LastName);
				mTxtPhone.setText(ext.Mobile);
				// The extension's ShippingAddress is dereferenced without a check, so it must be
				// present whenever the extension is.
				mTxtAddress1.setText(ext.ShippingAddress.Address1);
				mTxtAddress2.setText(ext.ShippingAddress.Address2);
				mAdapterCountries.setItemById(ext.ShippingAddress.Country);
				mAdapterStates.setItemById(ext.ShippingAddress.State);
				mTxtZipCode.setText(ext.ShippingAddress.Zip);
				mTxtCity.setText(ext.ShippingAddress.City);
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	@Override
	public void fillHost(Consumer host) {
		// Mobile wins unless it is null or empty; for example, Mobile "" and Phone "555" puts
		// "555" in the field. host.ShipAddress must be non-null for the address lines below.
		if (host.Mobile != null && !host.Mobile.isEmpty())
			mTxtPhone.setText(host.Mobile);
		else
			mTxtPhone.setText(host.Phone);
		mTxtUsername.setText(host.UserName);
		mTxtUsername.setEnabled(false);
		mTxtFirstName.setText(host.FirstName);
		mTxtLastName.setText(host.LastName);

		mTxtAddress1.setText(host.ShipAddress.Address1);
		mTxtAddress2.setText(host.ShipAddress.Address2);
		mAdapterCountries.setItemById(host.ShipAddress.Country);
		mAdapterStates.setItemById(host.ShipAddress.State);
		mTxtZipCode.setText(host.ShipAddress.Zip);
		mTxtCity.setText(host.ShipAddress.City);
	}

	@Override
	public void fillShipAddress(Address add) {
	}

	@Override
	public void fillBillAddress(Address add) {
	}

	@Override
	public void editableField(boolean val) {
		mTxtUsername.setEnabled(val);
		mTxtFirstName.setEnabled(val);
		mTxtLastName.setEnabled(val);
		mTxtPhone.setEnabled(val);
		mTxtAddress1.setEnabled(val);
		mTxtAddress2.setEnabled(val);
		mTxtCity.setEnabled(val);
		mTxtZipCode.setEnabled(val);
		mAdapterCountries.setEnabled(val);
		mAdapterStates.setEnabled(val);

		mTxtUsername.setFocusable(val);
		mTxtFirstName.setFocusable(val);
		mTxtLastName.setFocusable(val);
		mTxtPhone.setFocusable(val);
		mTxtAddress1.setFocusable(val);
		mTxtAddress2.setFocusable(val);
		mTxtCity.setFocusable(val);
		mTxtZipCode.setFocusable(val);
		mAdapterCountries.setFocusable(val);
		mAdapterStates.setFocusable(val);
	}

	@Override
	public void setEnableFields(boolean value) {
		mTxtUsername.setEnabled(value);
		mTxtFirstName.setEnabled(value);
		mTxtLastName.setEnabled(value);
		mTxtPhone.setEnabled(value);
		mTxtAddress1.setEnabled(value);
		mTxtAddress2.setEnabled(value);
		mTxtCity.setEnabled(value);
		mTxtZipCode.setEnabled(value);
		mAdapterCountries.setEnabled(value);
		mAdapterStates.setEnabled(value);

		mTxtUsername.setFocusable(value);
		mTxtFirstName.setFocusable(value);
		mTxtLastName.setFocusable(value);
		mTxtPhone.setFocusable(value);
		mTxtAddress1.setFocusable(value);
		mTxtAddress2.setFocusable(value);
		mTxtCity.setFocusable(value);
		mTxtZipCode.setFocusable(value);
		mAdapterCountries.setFocusable(value);
		mAdapterStates.setFocusable(value);
	}

	@Override
	public void clearFields() {
	}

	@Override
	public void setBooking() {
	}

	@Override
	public void setAllReadyCreate(String autoshipName, String autoshipOrderDate) {
	}

	@Override
	public void clearError() {
	}

	/**
	 * Always true; setShowError stores nothing, so it cannot change this.
	 */
	@Override
	public boolean getShowError() {
		return true;
	}

	@Override
	public void setShowError(boolean value) {
	}

	@Override
	public void setBillingZipBlockData(ZipBlock zipBlockData) {
	}

	@Override
	public void setShippingZipBlockData(ZipBlock zipBlockData) {
	}

	/**
	 * These getters return null, so callers get no search JSON or zip values from this form.
	 */
	@Override
	public JSONObject getSearchMemberJson() throws JSONException {
		return null;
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
	 * The loop keeps scanning after a match, so if "Countries_en" appears more than once the last
	 * one wins. When the setting is missing or cannot be turned into an array, the bundled default
	 * string is used. If Gson then rejects the text, the default is parsed instead.
	 */
	private void setSettings() {

		List<Setting> settings = commonModuleManager.getSettings();
		String countries = null;
		for (Setting setting : settings) {
			if (setting.key.equals("Countries_en")) {
				try {
					countries = Util.getObjectArrayByJson(setting.value);
				} catch (JSONException e) {
					e.printStackTrace();
					countries = null;
				}
			}
		}

		if (countries == null) {
			countries = containerView.getContext().getString(
					R.string.SETTINGS_COUNTRIES_DEFAULT);
		}

		try {
			mListCountries = new Gson().fromJson(countries, Country[].class);
		} catch (JsonSyntaxException e) {
			e.printStackTrace();
			countries = containerView.getContext().getString(
					R.string.SETTINGS_COUNTRIES_DEFAULT);
			mListCountries = new Gson().fromJson(countries, Country[].class);
		}
		// Arrays.sort on objects needs Country to be Comparable, or it throws ClassCastException.
		Arrays.sort(mListCountries);
		mAdapterCountries.setPopUpMenu(mListCountries);
		mAdapterCountries.setOnPopUpItemClickListener(this);
		// "US" is selected as the starting country; the state list is not loaded here.
		mAdapterCountries.setItemById("US");

	}

	private void setStatesWithOption(PopUpMenuItem option) {
		List<Setting> settings = commonModuleManager.getSettings();
		String states = null;
		// The key embeds the chosen item's id; for example, id "CA" gives "States_CA_en".
		String serachStates = String.format(Locale.getDefault(),
				"States_%s_en", option.getId());
		for (Setting setting : settings) {
			if (setting.key.equals(serachStates)) {
				try {
					states = Util.getObjectArrayByJson(setting.value);
				} catch (JSONException e) {
					e.printStackTrace();
					states = null;
				}
			}
		}
		if (states == null) {
			states = containerView.getContext().getString(
					R.string.SETTINGS_STATES_DEFAULT);
		}
		// Parsed from the matching setting or, failing that, the default resource. The list is
		// then sorted, "AL" is selected, and the city is cleared because it belonged to the
		// previous selection.
		mListStates = new Gson().fromJson(states, State[].class);
		Arrays.sort(mListStates);
		mAdapterStates.setPopUpMenu(mListStates);
		mAdapterStates.setOnPopUpItemClickListener(this);
		mAdapterStates.setItemById("AL");
		mTxtCity.setText("");
	}

	@Override
	public void onPopUpItemClick(View view, PopUpMenuItem element, int position) {
		// Both popups use this listener, but only the country view is handled; a state pick falls
		// through to default and does nothing. Clearing state and city first stops values from the
		// old country from carrying over.
		switch (view.getId()) {
		case R.id.stencil__txt_customer_shipping_country:
			mAdapterStates.setText("");
			mTxtCity.setText("");
			setStatesWithOption(element);
			break;

		default:
			break;
		}
	}

}
