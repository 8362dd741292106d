/*
 * Drives an enrollment form for either a Promoter or a Customer member. It binds the form's fields
 * for that member type, fills the country picker, prefills the sponsor from a stored deep-link
 * originator and, on request, turns the typed values into a SubmitEnroll. onViewCreated must run
 * first, because every other method reads the fields it binds. Country and state lists come from
 * CommonsService settings: getObjectArrayByJson reshapes their JSON objects into arrays, and
 * resource defaults are used when a setting is missing or unreadable. Picking a Promoter's country
 * reloads the state list for that country, and focus changes on the sponsor field go to an
 * optional OnSponsorChangeListener.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.View;

import com.google.gson.Gson;
import com.google.gson.JsonSyntaxException;
import com.google.inject.Inject;
import com.nordenia.deeplink.entity.Originator;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.level.app.interfaces.EnrollPromoterInformationInterface;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.enroll.entity.Country;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class EnrollPromoterInfoInterfaceImpl implements EnrollPromoterInformationInterface, View.OnFocusChangeListener,
                                                            PopupEditAdapter.OnPopUpItemClickListener {

    private View containerView;
    private PopupEditText txtFirstName;
    private PopupEditText txtLastName;
    private PopupEditText txtPhoneNumber;
    private PopupEditText txtEmail;
    private PopupEditText txtUsername;
    private PopupEditText txtPassword;
    private PopupEditText txtPasswordConfirm;
    private PopupEditText txtPin;
    private PopupEditText txtPinConfirm;
    private PopupEditText txtSponsor;
    private PopupEditText txtAddress1;
    private PopupEditText txtAddress2;
    private PopupEditText txtCity;
    private PopupEditText txtZipCode;
    private PopupEditAdapter txtAdapterStates;
    private PopupEditAdapter txtAdapterCountries;
    /**
     * Either "Promoter" or "Customer"; it decides which fields exist and which values
     * getSubmitEnroll sends.
     */
    private String mTypeMember;

    @Inject
    protected MobileLibraryManager mobileLibraryManager;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private Context context;
    private OnSponsorChangeListener onSponsorChangeListener;
    /**
     * The sponsor id sent with the enrollment. It is set from the originator link or by
     * setSponsorId, and it is left out of the request when null or empty.
     */
    private String mSponsorId;

    @Override
    public void onViewCreated(View view, String memberType) {
        containerView = view;
        mTypeMember = memberType;

        // memberType must be "Promoter" or "Customer": any other value leaves txtSponsor null, so
        // the listener call below would throw a NullPointerException.
        if (mTypeMember.equals("Promoter")) {
            txtFirstName = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_firstname);
            txtLastName = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_lastname);
            txtPhoneNumber = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_phone);
            txtEmail = (PopupEditText) view.findViewById(R.id.stencil__myorder_personal_email);
            txtUsername = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_username);
            txtPassword = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_password);
            txtPasswordConfirm = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_confirm_password);
            txtPin = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_pin);
            txtPinConfirm = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_confirm_pin);
            txtSponsor = (PopupEditText) view.findViewById(R.id.stencil__txt_promoter_sponsor);

            txtAddress1 = (PopupEditText) view.findViewById(R.id.stencil__txt_billing_address1);
            txtAddress2 = (PopupEditText) view.findViewById(R.id.stencil__txt_billing_address2);
            txtCity = (PopupEditText) view.findViewById(R.id.stencil__txt_billing_city);
            txtZipCode = (PopupEditText) view.findViewById(R.id.stencil__txt_billing_zip_code);
            txtAdapterStates = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_billing_states);
            txtAdapterCountries = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_adapter_billing_countries);

        } else if (mTypeMember.equals("Customer")) {
            txtFirstName = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_name);
            txtLastName = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_last_name);
            txtEmail = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_email);
            txtUsername = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_username);
            txtPassword = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_password);
            txtPasswordConfirm = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_confirm_password);
            txtSponsor = (PopupEditText) view.findViewById(R.id.stencil__txt_customer_sponsor);
            txtAdapterCountries = (PopupEditAdapter) view.findViewById(R.id.stencil__txt_customer_countries);

        }

        txtSponsor.setOnFocusChangeListener(this);
        setSettings();

        // A failure while prefilling the sponsor is only printed; the form still opens with an
        // empty sponsor field and no sponsor id.
        try {
            setupSponsor(memberType);
        } catch (LeapException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    private void setupSponsor(String enrollMemberType) throws LeapException, JSONException {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor editor = prefs.edit();
		// This is the originator saved from the deep link, stored as JSON. When no entry exists,
		// the null string makes Gson return null and nothing is prefilled.
		String originatorJson = prefs.getString("LINK_ORIGINATOR_JSON", null);
		Gson gson = new Gson(); 
		Originator originator = gson.fromJson(originatorJson, Originator.class);
				
		if (originator != null && originator.extras != null){
			JSONObject oExtraInfo = new JSONObject(originator.extras);
			if (oExtraInfo != null){
				// Once extras exist, Type is required, along with either Username or
				// SponsorFullName and SponsorUserName below; a missing key throws JSONException
				// out of this method.
				String sponsorMemberType = oExtraInfo.getString("Type");
				// The originator becomes the sponsor when enrolling a Customer, or a Promoter
				// through a Promoter's link; for example, first name A, last name B and Username u
				// show "A B (u)".
				if (enrollMemberType.equals("Customer")
						|| (enrollMemberType.equals("Promoter")
								&& sponsorMemberType.equals("Promoter"))){
					txtSponsor.setText(originator.firstName+ " "+ originator.lastName + " ("+oExtraInfo.getString("Username")+")");
					// A SponsorId in the extras takes priority over the originator's corporateId.
					if (oExtraInfo.has("SponsorId")){
						mSponsorId = oExtraInfo.getString("SponsorId");
					}else{
						mSponsorId = originator.corporateId;
	                }
                }
                else if( enrollMemberType.equals("Promoter") ){
					txtSponsor.setText(oExtraInfo.getString("SponsorFullName")+ " ("+oExtraInfo.getString("SponsorUserName")+")");
					if (oExtraInfo.has("SponsorId")){
						mSponsorId = oExtraInfo.getString("SponsorId");
					}else{
						mSponsorId = originator.corporateId;
		            }
				}
			}
		}
	}

    /**
     * Fills the country picker and preselects US. The Countries_en setting is used when it is
     * present and parseable; if several settings share that key, the last one read is used.
     */
    private void setSettings() {
        // Countries
        List<Setting> settings = commonModuleManager.getSettings();

        String countries = null;
        for (Setting setting : settings) {
            if (setting.key.equals("Countries_en")) {
                try {
                    countries = getObjectArrayByJson(setting.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    countries = null;
                }
            }
        }

        // Both a missing setting and a setting with malformed JSON end up here, with the bundled
        // default list.
        if(countries == null){
            countries = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
        }

        Country[] mListCountries;
        // If the reshaped setting is not a valid Country array, the default list is parsed
        // instead.
        try{
            mListCountries = new Gson().fromJson(countries,Country[].class);
        }catch(JsonSyntaxException e){
            e.printStackTrace();
            countries = containerView.getContext().getString(R.string.SETTINGS_COUNTRIES_DEFAULT);
            mListCountries = new Gson().fromJson(countries,Country[].class);
        }
        // Sorting uses Country's own ordering, so the positions below refer to the sorted array.
        Arrays.sort(mListCountries);

        txtAdapterCountries.setPopUpMenu(mListCountries);
        txtAdapterCountries.setOnPopUpItemClickListener(this);
        // This stays 0 when no country has the id "US", so the first sorted country is
        // preselected.
        int positionUS = 0;
        if (mListCountries != null){
            for (int i = 0; i < mListCountries.length; i++){
                Country co = mListCountries[i];
                if (co.id.equals("US")){
                    positionUS = i;
                    break;
                }

            }
        }
        txtAdapterCountries.setItemPopUp(positionUS);

    }

    /**
     * Builds the request straight from the field text, with no trimming or validation;
     * validatePasswords and validatePin are separate checks.
     */
    @Override
    public SubmitEnroll getSubmitEnroll() {
        SubmitEnroll submitEnroll = new SubmitEnroll();

        submitEnroll.Consultant = new Consumer();
        Consumer consumer = submitEnroll.Consultant;
        consumer.FirstName = txtFirstName.getText().toString();
        consumer.LastName = txtLastName.getText().toString();
        consumer.Email = txtEmail.getText().toString();
        consumer.UserName = txtUsername.getText().toString();
        consumer.Password = txtPassword.getText().toString();
        if (mSponsorId != null && !mSponsorId.isEmpty()){
        	consumer.SponsorID = mSponsorId;
        }

        consumer.MemberType = mTypeMember;
        consumer.ShipAddress = new Address();
        // Country is set for both member types; the Promoter branch writes the same value again
        // along with the full address.
        consumer.ShipAddress.Country = txtAdapterCountries.getIdPopUp();

        if(mTypeMember.equals("Promoter")){
            consumer.Phone = txtPhoneNumber.getText().toString();
            consumer.ShipAddress.Address1 = txtAddress1.getText().toString();
            consumer.ShipAddress.Address2 = txtAddress2.getText().toString();
            consumer.ShipAddress.City = txtCity.getText().toString();
            consumer.ShipAddress.Zip = txtZipCode.getText().toString();
            consumer.ShipAddress.State = txtAdapterStates.getIdPopUp();
            consumer.ShipAddress.Country = txtAdapterCountries.getIdPopUp();
            // The PIN is sent only for Promoters, since the Customer form has no PIN field.
            consumer.Pin = txtPin.getText().toString();
        }

        return submitEnroll;
    }

    @Override
    public void setOnSponsorChangeListener(OnSponsorChangeListener onSponsorChangeListener) {
        this.onSponsorChangeListener = onSponsorChangeListener;
    }


    @Override
    public void setSponsorId(String sponsorId) {
        mSponsorId = sponsorId;
    }

    /**
     * Compares exact strings, so a difference in case or a trailing space makes the check fail.
     */
    @Override
    public boolean validatePasswords() {
        return txtPasswordConfirm.getText().toString().equals(txtPassword.getText().toString());
    }

    /** @return true if the pin matches; false otherwise*/
       
    @Override
    public boolean validatePin() {
        return txtPinConfirm.getText().toString().equals(txtPin.getText().toString());
    }

    @Override
    public void setSponsor(String sponsorName) {
        // Changes only the text shown; the id that is sent comes from setSponsorId or the
        // originator link.
        txtSponsor.setText(sponsorName);
    }

    @Override
    public String getSponsor() {
        return txtSponsor.getText().toString();
    }

    @Override
    public void onFocusChange(View view, boolean b) {
        // Losing focus reports the typed sponsor text; gaining focus reports an empty string
        // instead.
        if(!b){
           if(onSponsorChangeListener != null){
               onSponsorChangeListener.onSponsorChange(txtSponsor.getText().toString());
           }

        }else{
            if(onSponsorChangeListener != null){
                onSponsorChangeListener.onSponsorChange("");
            }
        }
    }

    /**
     * Loads the states for the picked country; for example, id "CA" looks up the setting key
     * "States_CA_en", and the bundled default list is used when that key is absent or its JSON
     * fails to parse.
     */
    private void setStatesWithOption(PopUpMenuItem popUpMenuItem) {
        List<Setting> settings = commonModuleManager.getSettings();


        String states = null;

        String countryCode = popUpMenuItem.getId();
        String key = "States_%s_en";
        key = String.format(Locale.getDefault(), key, countryCode);

        for (Setting setting1 : settings) {

            if (setting1.key.equals(key)) {
                try {
                    states = getObjectArrayByJson(setting1.value);
                } catch (JSONException e) {
                    e.printStackTrace();
                    states = null;
                }
            }
        }

        if(states == null){
            states = containerView.getContext().getString(R.string.SETTINGS_STATES_DEFAULT);
        }

        State[] mListStates = new Gson().fromJson(states,State[].class);
        // Sorting uses State's own ordering before the list is handed to the picker.
        Arrays.sort(mListStates);

        txtAdapterStates.setPopUpMenu(mListStates);
        txtAdapterStates.setOnPopUpItemClickListener(this);
    }

    @Override
    public void onPopUpItemClick(View view, PopUpMenuItem popUpMenuItem, int position) {
        // Only the Promoter billing country and state pickers are handled here; the Customer
        // country picker has a different id, so its clicks fall through both cases.
        switch(view.getId()){
            case R.id.stencil__txt_adapter_billing_countries:
                if(mTypeMember.equals("Promoter")){
                    // The old state and city belong to the previous country, so they are cleared
                    // before the new state list loads.
                    txtAdapterStates.setText("");
                    txtCity.setText("");
                    setStatesWithOption(popUpMenuItem);
                }

                break;
            case R.id.stencil__txt_adapter_billing_states:
                txtAdapterStates.setText(popUpMenuItem.getTitle());
                break;
        }
    }

    /**
     * Turns an id-to-name JSON object into an array of id/description objects; for example,
     * {"US":"United States"} becomes [{"id":"US","description":"United States"}]. Entries follow
     * the object's key iteration order, and callers sort the result afterwards.
     */
    private String getObjectArrayByJson(String value) throws JSONException {
        JSONObject jObject = new JSONObject(value);
        JSONArray jsonArray = new JSONArray();

        Iterator<String> keys = jObject.keys();

        while( keys.hasNext() ){
            String key = keys.next();
            String description = jObject.getString(key);

            JSONObject obj = new JSONObject();
            try {
                obj.put("id", key);
                obj.put("description", description);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            jsonArray.put(obj);
        }

        return jsonArray.toString();
    }

    /**
     * Receives the sponsor text whenever the sponsor field gains or loses focus.
     */
    public interface OnSponsorChangeListener{
        void onSponsorChange(String sponsor);
    }

}
