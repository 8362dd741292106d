/*
 * Runs the checkout step that collects contact, shipping and billing details. On every resume it
 * loads the state list from settings and decodes the checkout JSON from the navigation manager. It
 * prefills the form from the profile's "AnonymousUserInfo" extension, or overlays
 * CreateAccountFragment when that extension is missing, and then shows the order total. The Next
 * button copies the form into the checkout object and sends it for address verification. When
 * verification succeeds, onResponse adds contact and member data, saves the JSON to the navigation
 * manager and the cart row, and pushes the next fragment.
 */
package com.nordenia.shopfactor.checkout;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.JsonExtraData;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.level.app.ui.fragments.CreateAccountFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.analytics.LFCampaignData;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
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
 * Address verification results come back through the TaskListener callbacks onResponse and
 * onError.
 */
public class InfoFragment extends BaseFragment implements TaskListener {

	private TextView ammountTextView;

	private NavegationManager navigationManager;

	/**
	 * Its mTotals is replaced on each resume by the totals decoded from the checkout JSON.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	/**
	 * Decoded afresh in every onResume; verifyAddress and onResponse change it, and onResponse
	 * writes it back.
	 */
	private CheckOutPojo mCheckOutPojo;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private CommonsService commonModuleManager;

	/**
	 * The injection is optional, so every use checks for null first.
	 */
	@Inject(optional = true)
	private LFCampaignData campaignData;

	private PopupEditAdapter shopfactorInfoShippingState;

	private PopupEditText shopfactorInfoShippingAdderss1;

	/**
	 * Built by loadSettingsData. Its positions match the state pickers' option indices, so option
	 * i maps to states.get(i).id.
	 */
	private List<State> states;

	private ArrayAdapter<State> adapterStates;

	private PopupEditText shopfactorCheckoutEmail;

	private PopupEditText shopfactorInfoShippingAdderss2;

	private PopupEditText shopfactorInfoShippingZip;

	private PopupEditText shopfactorInfoShippingCity;

	private PopupEditText shopfactorInfoBillingAdderss1;

	private PopupEditText shopfactorInfoBillingAdderss2;

	private PopupEditText shopfactorInfoBillingZip;

	private PopupEditText shopfactorInfoBillingCity;

	private PopupEditAdapter shopfactorInfoBillingState;

	private RadioGroup rdgShippingAddress;
	private LinearLayout shopfactorBillingAddressLayout;

	private TextView sponsorshipShippingAddressTv;

	private LinearLayout sponsorshipMailingAddressLayout;

	private PopupEditText shopfactorCheckoutMobilePhone;

	private PopupEditText shopfactorCheckoutLastname;

	private PopupEditText shopfactorCheckoutFirstname;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		return inflater.inflate(R.layout.shopfactor__fragment_checkout_info,
				container, false);

	}

	@SuppressWarnings("deprecation")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTotalsHelper.onViewCreated(view, savedInstanceState);
		// The fragment's creator must supply the manager in the arguments under this key.
		navigationManager = getArguments().getParcelable(
				"NavegationManager_ARG_KEY");

		TextView shopfactorCheckoutTitle = (TextView) view
				.findViewById(R.id.shopfactor__checkout_title);
		shopfactorCheckoutTitle.setTextColor(getResources().getColor(
				R.color.stencil__blue));
		// When campaign data exists, the title shows the campaign name. If reading it throws, the
		// title falls back to an empty name. Without campaign data the title keeps the layout
		// text.
		try {
			if (campaignData != null) {
				String campaignStr = campaignData
						.getCampaignValue("Name");
				shopfactorCheckoutTitle.setText(getString(
						R.string.shopfactor__checkout_title, campaignStr));
			}
		} catch (Exception e) {
			shopfactorCheckoutTitle.setText(getString(
					R.string.shopfactor__checkout_title, ""));
			e.printStackTrace();
		}

		shopfactorCheckoutFirstname = (PopupEditText) view
				.findViewById(R.id.shopfactor__checkout_firstname);
		shopfactorCheckoutLastname = (PopupEditText) view
				.findViewById(R.id.shopfactor__checkout_lastname);
		shopfactorCheckoutMobilePhone = (PopupEditText) view
				.findViewById(R.id.shopfactor__checkout_mobile_phone);
		shopfactorCheckoutEmail = (PopupEditText) view
				.findViewById(R.id.shopfactor__checkout_email);

		sponsorshipMailingAddressLayout = (LinearLayout) view
				.findViewById(R.id.sponsorship_mailing_address_layout);
		shopfactorInfoShippingAdderss1 = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_shipping_adderss1);
		shopfactorInfoShippingAdderss2 = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_shipping_adderss2);
		shopfactorInfoShippingZip = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_shipping_zip);
		shopfactorInfoShippingState = (PopupEditAdapter) view
				.findViewById(R.id.shopfactor__info_shipping_state);
		shopfactorInfoShippingCity = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_shipping_city);

		sponsorshipShippingAddressTv = (TextView) view
				.findViewById(R.id.sponsorship_shipping_address_tv);
		rdgShippingAddress = (RadioGroup) view
				.findViewById(R.id.rdgShippingAddress);

		// The billing layout field is read only when the user changes the choice, by which time
		// the assignment below has run. "Same address" hides the billing block because
		// verifyAddress then copies shipping into billing.
		rdgShippingAddress
				.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(RadioGroup group, int checkedId) {

						if (checkedId == R.id.rdbCASameAddress) {
							shopfactorBillingAddressLayout
									.setVisibility(View.GONE);
						} else if (checkedId == R.id.rdbCADifferentAddress) {
							shopfactorBillingAddressLayout
									.setVisibility(View.VISIBLE);
						}
					}
				});

		shopfactorBillingAddressLayout = (LinearLayout) view
				.findViewById(R.id.shopfactor__billing_address_layout);

		shopfactorInfoBillingAdderss1 = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_billing_adderss1);
		shopfactorInfoBillingAdderss2 = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_billing_adderss2);
		shopfactorInfoBillingZip = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_billing_zip);
		shopfactorInfoBillingState = (PopupEditAdapter) view
				.findViewById(R.id.shopfactor__info_billing_state);
		shopfactorInfoBillingCity = (PopupEditText) view
				.findViewById(R.id.shopfactor__info_billing_city);

		ammountTextView = (TextView) view
				.findViewById(R.id.networkbuilder__myorder_totals_button_ammount);

		// ActionBar
		ActionBarCustomizationUtil.makeActionBar(navigationManager
				.getFragmentTitle(this), getString(R.string.stencil__next), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// check is inherited; only when it passes does the address go out for
						// verification.
						if (check(true)) {
							verifyAddress();
						}
					}
				}, getString(R.string.stencil__cancel), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// Cancel ends the whole checkout activity, not just this step.
						getActivity().finish();

					}
				}, getActivity());

	}

	@Override
	public void onResume() {
		super.onResume();

		// Must run first: getStateFromCode below reads the states list this builds.
		loadSettingsData();

		// Re-reading the stored JSON discards any edits to the previous object that onResponse did
		// not save.
		mCheckOutPojo = gson.fromJson(navigationManager
				.getJsonData(getActivity()), CheckOutPojo.class);

		try {
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			ExtensionVO anonymousUserInfoExtension = authenticatorModule
					.getExtension(profile, "AnonymousUserInfo");

			// With the extension present, the contact fields are prefilled. Address fields are
			// prefilled only when a Customer was already saved, that is, after an earlier
			// successful pass through onResponse.
			if (anonymousUserInfoExtension != null) {
				String value = anonymousUserInfoExtension.getValue();
				AnonymousUserInfo userInfo = gson.fromJson(value,
						AnonymousUserInfo.class);
				
				shopfactorCheckoutFirstname.setText(userInfo.FirstName);
				
				shopfactorCheckoutLastname.setText(userInfo.LastName);
				shopfactorCheckoutEmail.setText(userInfo.Email);
				shopfactorCheckoutMobilePhone.setText(userInfo.Mobile);
				
				if(mCheckOutPojo.Customer != null){
				
					shopfactorInfoShippingAdderss1
					.setText(mCheckOutPojo.Customer.ShipAddress.Address1);
					shopfactorInfoShippingAdderss2
							.setText(mCheckOutPojo.Customer.ShipAddress.Address2);
					// getStateFromCode returns -1 for an unknown code, which is passed straight to
					// setOption.
					shopfactorInfoShippingState.setOption(getStateFromCode(mCheckOutPojo.Customer.ShipAddress.State));
					shopfactorInfoShippingCity
							.setText(mCheckOutPojo.Customer.ShipAddress.City);
					shopfactorInfoShippingZip
							.setText(mCheckOutPojo.Customer.ShipAddress.Zip);
	
					shopfactorInfoBillingAdderss1
							.setText(mCheckOutPojo.Customer.BillAddress.Address1);
					shopfactorInfoBillingAdderss2
							.setText(mCheckOutPojo.Customer.BillAddress.Address2);
					shopfactorInfoBillingState.setOption(getStateFromCode(mCheckOutPojo.Customer.BillAddress.State));
					shopfactorInfoBillingCity
							.setText(mCheckOutPojo.Customer.BillAddress.City);
					shopfactorInfoBillingZip
							.setText(mCheckOutPojo.Customer.BillAddress.Zip);
				}

			}
			else {

				// Without the extension, the user has to create an account first, so
				// CreateAccountFragment is shown over this step.
				BaseFragment f2 = new CreateAccountFragment();
				Bundle b = new Bundle();
				f2.setArguments(b);

				// The tag check keeps repeated resumes from stacking another
				// CreateAccountFragment. It uses add rather than replace, so this fragment stays
				// underneath.
				if (!(getActivity().getSupportFragmentManager().findFragmentByTag("CheckOut") instanceof CreateAccountFragment))
					getActivity().getSupportFragmentManager().beginTransaction()
							.add(R.id.content_frame, f2, "CheckOut").commit();

			}

		} catch (Exception leapException) {
			// Any failure in the profile lookup or prefill is only logged; the fields stay as they
			// were and the totals below still run.
			leapException.printStackTrace();
		}

		// A zero initial subtotal gets a fresh OrderTotal seeded from the cart subtotal. For
		// example, a subtotal of 42.5 sets both SubtotalAmount and TotalAmount to 42.5, which the
		// label below then shows.
		if (mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount == 0) {
			mCheckOutPojo.totals.initialOrderTotals = new OrderTotal();
			mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount = mCheckOutPojo.totals.subtotal;
			mCheckOutPojo.totals.initialOrderTotals.TotalAmount = mCheckOutPojo.totals.subtotal;
		}
		// The helper shares the checkout object's totals, so calculate() changes them in place.
		mTotalsHelper.mTotals = mCheckOutPojo.totals;
		mTotalsHelper.mTotals.calculate();

		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
		ammountTextView.setText("$ "
				+ NumberUtils.formatNumber(
						mCheckOutPojo.totals.initialOrderTotals.TotalAmount, 2));
		ammountTextView.setVisibility(View.VISIBLE);

	}
	
	private void verifyAddress() {
		// Creates any missing Customer or address objects before the form is copied in.
		// BillAddress is replaced when it is the same object as ShipAddress, which a previous
		// "same address" pass leaves behind. Otherwise writing the shipping fields would also
		// overwrite billing.
		if(mCheckOutPojo.Customer == null)
			mCheckOutPojo.Customer = new Consumer();
		if(mCheckOutPojo.Customer.ShipAddress == null)
			mCheckOutPojo.Customer.ShipAddress = new Address();
		if(mCheckOutPojo.Customer.BillAddress == null
				|| mCheckOutPojo.Customer.BillAddress == mCheckOutPojo.Customer.ShipAddress)
			mCheckOutPojo.Customer.BillAddress = new Address();
		
		mCheckOutPojo.Customer.ShipAddress.Address1 = shopfactorInfoShippingAdderss1.getText()
				.toString();
		mCheckOutPojo.Customer.ShipAddress.Address2 = shopfactorInfoShippingAdderss2.getText()
				.toString();
		mCheckOutPojo.Customer.ShipAddress.Zip = shopfactorInfoShippingZip.getText()
				.toString();
		mCheckOutPojo.Customer.ShipAddress.City = shopfactorInfoShippingCity.getText()
				.toString();
		
        // Option -1 means nothing is picked and stores an empty code; option 3, for instance,
        // stores states.get(3).id.
        int ssSelected = shopfactorInfoShippingState.getOption();
        mCheckOutPojo.Customer.ShipAddress.State = ssSelected > -1 ? states.get(ssSelected).id : "";


		if(rdgShippingAddress.getCheckedRadioButtonId() == R.id.rdbCASameAddress){
			// Billing becomes the same object as shipping, so both serialize with identical
			// fields.
			mCheckOutPojo.Customer.BillAddress = mCheckOutPojo.Customer.ShipAddress;
		}
		else{
			mCheckOutPojo.Customer.BillAddress.Address1 = shopfactorInfoBillingAdderss1.getText()
													.toString();
			mCheckOutPojo.Customer.BillAddress.Address2 = shopfactorInfoBillingAdderss2.getText()
														.toString();
			mCheckOutPojo.Customer.BillAddress.Zip = shopfactorInfoBillingZip.getText()
													.toString();
			mCheckOutPojo.Customer.BillAddress.City = shopfactorInfoBillingCity.getText()
													.toString();
			int bsSelected = shopfactorInfoBillingState.getOption();
			mCheckOutPojo.Customer.BillAddress.State = bsSelected > -1 ? states.get(bsSelected).id : "";

		}

		// The reply arrives in onResponse, or in onError on failure.
		MessengerTask.execute(getActivity(), this,
				JsonExtraData.getJsonAddress(mCheckOutPojo), "PPVerifyAddress");
	}

	

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);

	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		// Only a fully valid verification copies the contact fields and moves on. On failure the
		// alert is already shown and the user stays on this step. Customer is non-null here
		// because verifyAddress created it before sending.
		if (proccessValidateAddress(gson.fromJson(msg,
				ValidateAddressResponse.class))) {

			mCheckOutPojo.Customer.FirstName = shopfactorCheckoutFirstname.getText()
					.toString();
			mCheckOutPojo.Customer.LastName = shopfactorCheckoutLastname.getText()
					.toString();
			mCheckOutPojo.Customer.Email = shopfactorCheckoutEmail.getText()
					.toString();
			mCheckOutPojo.Customer.Phone = shopfactorCheckoutMobilePhone.getText()
					.toString();

			// The enroller and sponsor are both set to the current member's id.
			mCheckOutPojo.Customer.EnrollerID = Utils.getCurrentMemberId(
					getActivity(), mobileLibraryManager);
			mCheckOutPojo.Customer.SponsorID = mCheckOutPojo.Customer.EnrollerID;

			try {
				if (campaignData != null) {
					// The campaign's "Id" becomes the org unit when campaign data exists; a
					// failure is only logged and leaves the earlier value.
					mCheckOutPojo.Customer.OrgUnit = campaignData
							.getCampaignValue("Id");
				}
			} catch (Exception e) {

				e.printStackTrace();
			}

			// Serialized once and written to two places: the navigation manager for later steps,
			// and the extra_data column of the cart row whose cart_id matches.
			String toJson = gson.toJson(mCheckOutPojo);
			navigationManager.setJsonData(getActivity(), toJson);


			ContentUriCarts content = new ContentUriCarts(getActivity());
			ContentValues valuesCard = new ContentValues();
			valuesCard.put("extra_data", toJson);

			content.update(valuesCard, "cart_id=?",
					new String[] { mCheckOutPojo.cartId });

			// The next step is pushed only when the host is a BaseFragmentActivity; otherwise
			// nothing navigates.
			Fragment fragment = navigationManager.next(this, new Bundle());

			if (getActivity() instanceof BaseFragmentActivity) {
				((BaseFragmentActivity) getActivity()).addFragment2(fragment);
			}
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
		// Errors are only logged; the user gets no message and stays on this step.
		e.printStackTrace();
	}

	/**
	 * Returns true when every result has an address and is not marked "Invalid"; an empty result
	 * list also gives true. At the first bad result it shows an alert with that result's code and
	 * message, stops, and returns false, so later results are never applied. Valid results set the
	 * checkout object's top-level BillAddress or ShipAddress by their Id, not the Customer's
	 * addresses.
	 */
	private boolean proccessValidateAddress(ValidateAddressResponse jsonresult) {
		boolean firstOk = true;
		 for (ResultAddr localResult : jsonresult.ResultAddr) {
			if (localResult.Address == null
					|| localResult.ValidationStatus.equals("Invalid")) {
				firstOk =  false;
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = localResult.ErrorCode;
				error.Message = localResult.Message;
				String errorTitle = getString(R.string.stencil__dialog_alert_title),
				aceptButton = getString(android.R.string.ok);

				DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
						1, error, errorTitle, aceptButton);

				showDialogOnTop(dialog);

				break;
			} else {
				if (localResult.Id.equals("BillingAddress"))
					mCheckOutPojo.BillAddress = localResult.Address;
				else if (localResult.Id.equals("ShippingAddress"))
					mCheckOutPojo.ShipAddress = localResult.Address;
			}
		}
		return firstOk;
	}

	
	
	private void loadSettingsData() {
		// The settings key is built from the lowercased device language, so English gives
		// "States_en".
		final String lang = Locale.getDefault().getLanguage()
				.toLowerCase(Locale.ENGLISH);
		final String statesKeyName = "States_"+lang;
		List<Setting> settings = commonModuleManager
				.getSettings();
		String statesValue = null;
		Setting setting;
		// The loop does not stop on a match, so the last matching setting wins.
		for (int i = 0; i < settings.size(); i++) {
			setting = settings.get(i);
			if (setting.key.equals(statesKeyName)) {
				statesValue = setting.value;
			}
		}
		if (statesValue == null) {
			// When no setting matches, the bundled default string resource is used.
			statesValue = getString(R.string.SETTINGS_STATES_DEFAULT);
		}

		if (statesValue != null) {
			try {
				// Each element must be an object with "id" and "description". A JSONException is
				// only logged and leaves the adapters as they were, although states may by then
				// hold a partial list.
				JSONArray statesJs = new JSONArray(statesValue);

				states = new ArrayList<State>();
				for (int i = 0; i < statesJs.length(); i++) {
					JSONObject stateObj = statesJs.getJSONObject(i);
					State state = new State();
					state.id = stateObj.getString("id");
					state.description = stateObj
							.getString("description");
					states.add(state);
				}

				// Both pickers share one adapter over the same list, so the same index stands for
				// the same state in shipping and billing.
				adapterStates = new ArrayAdapter<State>(getActivity(),
						R.layout.popup_item, states);
				shopfactorInfoBillingState.setAdapter(adapterStates);
				shopfactorInfoShippingState.setAdapter(adapterStates);
			} catch (JSONException e) {

				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns the index of the first state whose id equals the code, or -1 when none does. A null
	 * code also gives -1. For example, a code matching the third entry returns 2.
	 */
	private int getStateFromCode(String code){
		int pos = -1;
		for(int i = 0; i < states.size(); i++){
			State state = states.get(i);
			if(state.id.equals(code)){
				pos = i;
				break;
			}
		}
		return pos;
	}
}
