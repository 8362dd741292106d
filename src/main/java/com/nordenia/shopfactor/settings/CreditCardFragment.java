/*
 * Shows a credit card form either for adding a new card or, read-only, for a stored card, with the
 * mode fixed by the arguments createInstance writes. Saving first runs check(true), then either
 * opens a PinDialogFragment when security is on or calls processPayment directly; a PIN result of
 * "OK" arrives in onConfirmationCode and also leads to processPayment. processPayment reads
 * merchant credentials from the profile's campaign data extension and posts a recurring card
 * request through an IPGatewayTask, whose reply comes back in onResponse. On an "ok" code,
 * saveCard builds a masked Card holding the gateway token, and SaveCardTask appends it to the
 * profile's anonymous card list and leaves the screen.
 */
package com.nordenia.shopfactor.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.gateway.ipayment.IPManager;
import com.nordenia.gateway.ipayment.entity.RecurringCreditCard;
import com.nordenia.gateway.ipayment.entity.ResponseIPayment;
import com.nordenia.gateway.ipayment.task.IPGatewayListener;
import com.nordenia.gateway.ipayment.task.IPGatewayTask;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.ui.widget.AsteriskCardPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.AsteriskPasswordTransformationMethod;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CreditCardFragment extends BaseFragment implements
		IPGatewayListener, PinDialogFragment.PinDialogListener,
		PinDialogFragment.ForgotPinDialogListener {
	/**
	 * Extension name whose value is a JSON array of Card objects; SaveCardTask reads it, appends
	 * one card and writes the whole array back.
	 */
	public static final String EXTENSION_ANONYMOUS_CREDITCARDS = "AnonymousCreditCards";
	/**
	 * Extension name whose JSON value must contain MerchantUser, MerchantPassword and
	 * MerchantVendor for processPayment to send anything.
	 */
	public static final String EXTENSION_ANONYMOUS_CAMPAINGDATA = "CampaignData";
	/**
	 * Argument keys written by createInstance and read back in onCreateView.
	 */
	private static final String EXTRA_CARD = "card";
	private static final String EXTRA_IS_EDITABLE = "isEditable";
	private PopupEditText shopfactorCreditCardNumber;
	private PopupEditDate shopfactorCreditCardExpDate;
	private PopupEditText shopfactorCreditCardZip;
	private PopupEditText shopfactorCreditCardVerification;

	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private SettingsManager sm;

	/**
	 * True only when createInstance got no card; it decides whether input is masked, whether save
	 * actions exist and whether the fields stay enabled.
	 */
	private boolean isEditable;
	/**
	 * Filled only in read-only mode; stays null while adding a card.
	 */
	private Card mCard;

	/**
	 * Instantiates a new credit card fragment.
	 * 
	 * @param card
	 *            the card to show read-only, or null to add a new one
	 */
	public static CreditCardFragment createInstance(Card card) {

		// Values go into the arguments bundle, so onCreateView can read them again when the
		// framework recreates the fragment.
		CreditCardFragment result = new CreditCardFragment();
		Bundle args = new Bundle();
		if (card != null) {
			args.putBoolean(EXTRA_IS_EDITABLE, false);
			args.putSerializable(EXTRA_CARD, card);
		} else {
			args.putBoolean(EXTRA_IS_EDITABLE, true);
		}
		result.setArguments(args);
		return result;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		isEditable = bundle.getBoolean(EXTRA_IS_EDITABLE);
		// The card is read only in read-only mode, which keeps mCard null in add mode.
		if (!isEditable) {
			mCard = (Card) bundle.getSerializable(EXTRA_CARD);
		}
		return inflater.inflate(R.layout.shopfactor__fragment_credit_card, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		shopfactorCreditCardNumber = (PopupEditText) view
				.findViewById(R.id.shopfactor__credit_card_number);
		shopfactorCreditCardExpDate = (PopupEditDate) view
				.findViewById(R.id.shopfactor__credit_card_exp_date);
		shopfactorCreditCardExpDate.setExpirationDate(true);
		shopfactorCreditCardVerification = (PopupEditText) view
				.findViewById(R.id.shopfactor__credit_card_verification);
		shopfactorCreditCardZip = (PopupEditText) view
				.findViewById(R.id.shopfactor__credit_card_zip);
		// The asterisk transformations apply only to fresh input; read-only mode shows values that
		// are already masked in the stored card.
		if (isEditable) {
			shopfactorCreditCardNumber
					.setTransformationMethod(new AsteriskCardPasswordTransformationMethod());
			shopfactorCreditCardVerification
					.setTransformationMethod(new AsteriskPasswordTransformationMethod(
							true));
		}

		Button saveBtn = (Button) view
				.findViewById(R.id.shopfactor__credit_card_button_save);
		// This button and the action bar save action run the same sequence: validate first, then
		// require the PIN if security is on, otherwise start the gateway request at once.
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!check(true))
					return;
				if (sm.isSecurityOn()) {
					FragmentManager fm = getFragmentManager();
					PinDialogFragment signDialogFragment = PinDialogFragment
							.newInstance();
					// The fragment listens for both the PIN result and the forgot-PIN outcomes.
					signDialogFragment.setListenerPIN(CreditCardFragment.this);
					signDialogFragment
							.setListenerForgotPIN(CreditCardFragment.this);
					signDialogFragment.show(fm, "fragment_pin");
				} else {
					processPayment();
				}
			}
		});
		// Add mode gets an "add card" title with save and cancel; read-only mode uses the card's
		// toString as the title and offers only cancel.
		if (isEditable) {

			ActionBarCustomizationUtil.makeActionBar(getString(R.string.cash_carry__add_card),
					getString(R.string.stencil__save), 0, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							if (check(true)) {
								if (sm.isSecurityOn()) {
									FragmentManager fm = getFragmentManager();
									PinDialogFragment signDialogFragment = PinDialogFragment
											.newInstance();
									signDialogFragment
											.setListenerPIN(CreditCardFragment.this);
									signDialogFragment
											.setListenerForgotPIN(CreditCardFragment.this);
									signDialogFragment.show(fm, "fragment_pin");
								} else {
									processPayment();
								}
							}
						}
					}, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							// Cancel drops the typed input by popping this fragment off the back
							// stack.
							getFragmentManager().popBackStack();
						}
					}, getActivity());
		} else {
			// The save slot gets empty text and a null listener, so the stored card can't be
			// submitted again.
			ActionBarCustomizationUtil.makeActionBar(mCard.toString(), "", 0, null, getString(R.string.stencil__cancel), 0,
					new View.OnClickListener() {

						@Override
						public void onClick(View v) {
							getFragmentManager().popBackStack();
						}
					}, getActivity());

			shopfactorCreditCardNumber.setEnabled(false);
			shopfactorCreditCardNumber.setText(mCard.NumberMasked);
			shopfactorCreditCardExpDate.setEnabled(false);
			// Month and year are joined with no separator, so "05" and "27" display as "0527".
			shopfactorCreditCardExpDate.setText(mCard.ExpirationMonth
					+ mCard.ExpirationYear);
			shopfactorCreditCardVerification.setEnabled(false);
			shopfactorCreditCardVerification.setText(mCard.CVV);
			shopfactorCreditCardZip.setEnabled(false);
			// The zip is shown only when the card has a second address; otherwise the field stays
			// empty.
			if (mCard.Address_2 != null)
				shopfactorCreditCardZip.setText(mCard.Address_2.Zip);
			// INVISIBLE rather than GONE keeps the button's space in the layout.
			saveBtn.setVisibility(Button.INVISIBLE);
		}
	}

	// Registers the entered card at the payment gateway using the merchant
	// credentials stored in the profile's campaign data extension.
	private void processPayment() {
		try {
			Profile profile = mobileLibraryManager.getProfileService()
					.getCurrentProfile();
			ExtensionVO anonymousCampaingDataExtension = authenticatorModule
					.getExtension(profile, EXTENSION_ANONYMOUS_CAMPAINGDATA);
			// When the campaign data extension is absent, the method returns without a request or
			// a message.
			if (anonymousCampaingDataExtension != null) {
				String jsonString = anonymousCampaingDataExtension.getValue();
				// getString throws JSONException when a merchant key is missing. The catch below
				// logs it and shows an error dialog.
				JSONObject jsonObject = new JSONObject(jsonString);
				String user = jsonObject.getString("MerchantUser");
				String password = jsonObject.getString("MerchantPassword");
				String vendor = jsonObject.getString("MerchantVendor");

				// Only the credentials, the two dates, the billing period, the card number and the
				// expiry carry values; every other field of the request is an empty string.
				RecurringCreditCard recurringCreditCard = new RecurringCreditCard();
				recurringCreditCard.userName = user;
				recurringCreditCard.password = password;
				recurringCreditCard.vendor = vendor;
				recurringCreditCard.dayPhone = "";
				recurringCreditCard.nightPhone = "";
				recurringCreditCard.fax = "";
				recurringCreditCard.customerID = "";
				recurringCreditCard.customerName = "";
				recurringCreditCard.firstName = "";
				recurringCreditCard.lastName = "";
				recurringCreditCard.title = "";
				recurringCreditCard.department = "";
				recurringCreditCard.street1 = "";
				recurringCreditCard.street2 = "";
				recurringCreditCard.street3 = "";
				recurringCreditCard.city = "";
				recurringCreditCard.stateID = "";
				recurringCreditCard.province = "";
				recurringCreditCard.zip = "";
				recurringCreditCard.countryID = "";
				recurringCreditCard.email = "";
				recurringCreditCard.mobile = "";
				recurringCreditCard.contractID = "";
				recurringCreditCard.contractName = "";
				recurringCreditCard.billAmt = "";
				recurringCreditCard.taxAmt = "";
				recurringCreditCard.totalAmt = "";
				// Start and end are both set from Utils.dateToString(), so the recurring period
				// begins and ends on the same day.
				recurringCreditCard.startDate = Utils.dateToString();
				recurringCreditCard.endDate = Utils.dateToString();
				recurringCreditCard.billingPeriod = "DAY";
				recurringCreditCard.billingInterval = "";
				recurringCreditCard.maxFailures = "";
				recurringCreditCard.failureInterval = "";
				recurringCreditCard.emailCustomer = "";
				recurringCreditCard.emailMerchant = "";
				recurringCreditCard.emailCustomerFailure = "";
				recurringCreditCard.emailMerchantFailure = "";
				// The number goes to the gateway exactly as typed, unmasked, along with the expiry
				// text; the form's CVV and zip are not sent, and ccZip stays empty.
				recurringCreditCard.ccAccountNum = shopfactorCreditCardNumber
						.getText().toString();
				recurringCreditCard.ccExpdate = shopfactorCreditCardExpDate
						.getText().toString();
				recurringCreditCard.ccNameOnCard = "";
				recurringCreditCard.ccStreet = "";
				recurringCreditCard.ccZip = "";
				recurringCreditCard.extData = "";

				IPManager ipManager = new IPManager(getActivity(),
						commonModuleManager);
				// fillRecurringCreditCard turns the entity into the name/value pairs that are
				// posted to getRecurringURL.
				List<BasicNameValuePair> params = ipManager
						.fillRecurringCreditCard(recurringCreditCard);
				// A new single-thread executor is created on each call and runs the task's future
				// off the UI thread; this fragment is passed as the listener, so the reply arrives
				// in onResponse.
				Executor executor = Executors.newSingleThreadExecutor();
				executor.execute(new IPGatewayTask(getActivity(), this,
						"AddRecurringCreditCard",
						ipManager.getRecurringURL(), params).future());
			}
		} catch (LeapException ex) {
			ex.printStackTrace();
			showPaymentError();
		} catch (JSONException e) {
			e.printStackTrace();
			showPaymentError();
		}
	}

	/**
	 * Shared error dialog for failed enrollment and failed saving; showDialogOnTop comes from
	 * BaseFragment.
	 */
	private void showPaymentError() {
		MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
				.newInstance(0, 2, getResources().getString(
						R.string.stencil__dialog_Error),
						getString(R.string.stencil__enroll_payment_error),
						getString(android.R.string.ok), null, null);
		showDialogOnTop(myAlertDialogFragment);
	}

	// Appends the card to the profile's anonymous credit cards extension and
	// saves the profile.
	private class SaveCardTask extends AsyncTask<Card, Void, Void> {

		/**
		 * Holds a LeapException caught in the background so that onPostExecute, on the UI thread,
		 * can choose between leaving the screen and showing the error.
		 */
		private Exception exception;
		/**
		 * Created in onPreExecute and dismissed in onPostExecute, whatever the outcome.
		 */
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			exception = null;
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Card... params) {
			try {
				Profile profile = mobileLibraryManager.getProfileService()
						.getCurrentProfile();
				ExtensionVO anonymousCreditCardsExtension = authenticatorModule
						.getExtension(profile, EXTENSION_ANONYMOUS_CREDITCARDS);
				// Traced: a stored value holding cards A and B becomes the list [A, B]; the new
				// card C is appended, and [A, B, C] is serialized back under the same extension
				// name.
				List<Card> cardList = new ArrayList<Card>();
				if (anonymousCreditCardsExtension != null) {
					String jsonString = anonymousCreditCardsExtension
							.getValue();
					Card[] cards = gson.fromJson(jsonString, Card[].class);
					cardList.addAll(Arrays.asList(cards));
				} else {
					cardList = new ArrayList<Card>();
				}
				cardList.add(params[0]);
				// The extension is written into the in-memory profile first, and only
				// updateProfile persists it; the cast requires the profile service to be
				// ProfileServiceImpl.
				profile.writeExtension((Extension) authenticatorModule
						.createExtension(EXTENSION_ANONYMOUS_CREDITCARDS,
								"String", gson.toJson(cardList)));
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager
						.getProfileService();
				profileService.updateProfile(profile);
			} catch (LeapException ex) {
				exception = ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			dismissDialogOnTop(progress);
			// The screen is left only on success. On a LeapException the progress dialog closes
			// and the fragment stays open with an error message.
			if (exception == null)
				getFragmentManager().popBackStack();
			else
				showPaymentError();
		}
	}

	/**
	 * Builds the card to store from the form. It masks number and CVV with 'X', takes the token
	 * from the gateway's ccInfoKey and writes the zip into Address_2, so Card.createEmpty must
	 * supply a non-null Address_2.
	 */
	private void saveCard(ResponseIPayment responseGateway) {

		Card card = Card.createEmpty();
		card.Address_2.Zip = shopfactorCreditCardZip.getText().toString();
		card.NameOnCard = "name";
		card.NumberMasked = CreditCardUtils.maskNumber(shopfactorCreditCardNumber
				.getText().toString(), 'X');
		card.CVV = CreditCardUtils.maskCCV(shopfactorCreditCardVerification
				.getText().toString(), 'X');

		String expDate = shopfactorCreditCardExpDate.getText().toString();
		// The expiry text must be at least three characters, with the month in the first two and
		// the year after a one-character separator: "05/27" gives month "05" and year "27".
		card.ExpirationMonth = expDate.substring(0, 2);
		card.ExpirationYear = expDate.substring(3);
		// The card type is detected from the raw number, not the masked one, then mapped to the
		// gateway's type code.
		card.Trademark = CreditCardUtils.getPropayType(CreditCardUtils
				.getCardType(shopfactorCreditCardNumber.getText()
						.toString()));

		card.Token = responseGateway.ccInfoKey;
		new SaveCardTask().execute(card);
	}

	/**
	 * PinDialogFragment shows and dismisses itself through these callbacks, so its dialog is
	 * tracked by the same showDialogOnTop and dismissDialogOnTop as this fragment's own dialogs.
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
	public void onResponse(String typeMessage,
			ResponseIPayment responseGateway) {
		// The code is lower-cased before comparing, so "OK", "Ok" and "ok" all count as success
		// and lead to saveCard.
		if (responseGateway.code.toLowerCase().equals("ok")) {
			saveCard(responseGateway);
		} else {
			// Every other code shows the same message that showPaymentError uses.
			String messageError = getString(R.string.stencil__enroll_payment_error);
			MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
					.newInstance(0, 2, getResources().getString(
							R.string.stencil__dialog_Error), messageError,
							getString(android.R.string.ok), null, null);
			showDialogOnTop(myAlertDialogFragment);
		}
	}

	@Override
	public void onConfirmationCode(String result) {
		// Only an exact "OK" starts the gateway request; any other result leaves the form as it
		// is.
		if (result.equals("OK"))
			processPayment();
	
	}

	/**
	 * Both forgot-PIN outcomes are ignored, so the form stays open and unchanged.
	 */
	@Override
	public void onForgotPinSuccessful() {

	}

	@Override
	public void onForgotPinError(String error) {

	}
	
	
}
