/*
 * Lists the user's saved credit cards and lets the user add, view or delete them. Cards are first
 * loaded from the AnonymousCreditCards profile extension, then getCardsFromServer is requested.
 * Its answer reaches onResponse as "PPGetPayerInfo" and replaces the list when the gateway can
 * parse it. Long-pressing a row records its position in selectedCard and, after an optional PIN
 * check, asks for confirmation. onPositiveClick then removes that card and rewrites the extension
 * through AnonymousCreditCardsTask, which reloads the list from the extension when done. Tapping a
 * row or the add icon opens NewCreditCardFragment in read-only or add mode.
 */
package com.nordenia.shopfactor.settings;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.SimpleResponse;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class PaymentMethodsFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
		PinDialogFragment.ForgotPinDialogListener, PinDialogFragment.PinDialogListener, TaskListener {

	/**
	 * Backing list of ccAdapter; every reload builds a new list and a new adapter around it.
	 */
	private List<CreditCardItem> cardList;
	private ArrayAdapter<CreditCardItem> ccAdapter;
	/**
	 * Position of the row last long-pressed; the confirmation dialog gets it as its id, and the
	 * delete handlers remove the card at this index.
	 */
	private int selectedCard;

	private ListView shopfactorListCc;
	private TextView emptyListTextView;


	/**
	 * Dialog ids. ALERT_ERROR_DELETE is -1, which tags error dialogs so that onPositiveClick
	 * ignores their OK instead of treating it as a row index; real row positions start at 0.
	 */
	private final int ERROR_PAYMENT_METHODS = 102;
	private final int ALERT_ERROR_DELETE = -1;

	@Inject
	private CreditCardInterface creditCardInterface;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private SettingsManager sm;

	/**
	 * Optional binding; when it is absent, a server answer with a non-null message is ignored and
	 * the list keeps the extension's cards.
	 */
	@Inject(optional = true)
	private ComunicationGatewayInterface comunicationGatewayInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.shopfactor__fragment_payment_methods, null);
	}


	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// The add icon opens NewCreditCardFragment with no card, which is add mode; the back icon
		// pops this screen.
		ActionBarCustomizationUtil.makeActionBar(
				getString(R.string.shopfactor__credit_cards),
				"",
				R.drawable.ic_more_item,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						BaseFragment fragment = NewCreditCardFragment.createInstance(null);
						((MainActivity) getActivity()).addFragment(fragment);
					}
				},
				"",
				R.drawable.back_big,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getFragmentManager().popBackStack();
					}
				},
				true,
				getActivity()
		);

		shopfactorListCc = (ListView) view.findViewById(R.id.shopfactor__list_cc);
		emptyListTextView = (TextView) view.findViewById(R.id.shopfactor__payment_methods_empty);

		// Shows the locally stored cards at once; the server request that follows may replace them
		// when its answer arrives in onResponse.
		reloadCards();

		creditCardInterface.getCardsFromServer(getActivity(), this);
	}

	/**
	 * Rebuilds the list from the extension's JSON array, keeping it empty when the extension is
	 * absent. It re-attaches the adapter and both row listeners. Unlike reloadCardsFromResponse,
	 * it does not toggle the empty-list text. A LeapException shows the load error dialog.
	 */
	private void reloadCards() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO anonymousCreditCardsExtension = this.authenticatorModule.getExtension(profile, NewCreditCardFragment.EXTENSION_ANONYMOUS_CREDITCARDS);
			cardList = new ArrayList<>();
			if (anonymousCreditCardsExtension != null) {
				String jsonString = anonymousCreditCardsExtension.getValue();
				CreditCardItem[] ccards = gson.fromJson(jsonString, CreditCardItem[].class);
				this.cardList.addAll(Arrays.asList(ccards));
			}
			ccAdapter = new ArrayAdapter<CreditCardItem>(this.getActivity(),
					R.layout.item_dropdown_1_line, this.cardList);
			shopfactorListCc.setAdapter(ccAdapter);

			shopfactorListCc.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
				@Override
				public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
					// Stored before any dialog so that the PIN callback and the confirmation
					// dialog know which row to delete.
					selectedCard = position;


					if (sm.isSecurityOn()) {

						FragmentManager fm = getFragmentManager();
						PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
						signDialogFragment.setListenerPIN(PaymentMethodsFragment.this);
						signDialogFragment.setListenerForgotPIN(PaymentMethodsFragment.this);
						signDialogFragment.show(fm, "fragment_pin");
					} else {
						// The row position is passed as the dialog id, so onPositiveClick receives
						// it back.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentMethodsFragment.this, selectedCard, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
								getString(R.string.shopfactor__delete_credit_cards),
								getString(android.R.string.yes), getString(android.R.string.no), null);
						showDialogOnTop(dialog);
					}
					return true;
				}
			});

			shopfactorListCc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
					// A non-null card makes createInstance set isEditable to false, so the card
					// opens read-only.
					BaseFragment fragment = NewCreditCardFragment.createInstance(cardList.get(position));
					((MainActivity) PaymentMethodsFragment.this.getActivity()).addFragment(fragment);
				}
			});
		} catch (LeapException e) {
			showPaymentMethodsError();
		}
	}

	private void showPaymentMethodsError() {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(
				PaymentMethodsFragment.this,
				ERROR_PAYMENT_METHODS,
				MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getResources().getString(R.string.stencil__dialog_Error),
				getResources().getString(R.string.payment_methods_error_message),
				null,
				getString(android.R.string.ok),
				null
		);
		this.showDialogOnTop(dialog);
	}


	/**
	 * Handles Yes on a delete confirmation, where id is the row position; -1 comes from error
	 * dialogs and is ignored. The card is removed locally and the remaining list is written back
	 * as JSON; for example, deleting row 1 of three cards stores a two-element array.
	 */
	@Override
	public void onPositiveClick(int id) {
		if (id == ALERT_ERROR_DELETE) {
			return;
		}

		cardList.remove(id);

		new AnonymousCreditCardsTask().execute(gson.toJson(cardList));
	}

	@Override
	public void onNegativeClick(int id) {
		// nothing
	}

	@Override
	public void onHelpClick(int id) {
		// nothing
	}

	@Override
	public void onForgotPinSuccessful() {
	}

	@Override
	public void onForgotPinError(String errorText) {
	}

	/**
	 * After the PIN check reports "OK", shows the same delete confirmation as the path without a
	 * PIN, using the row saved in selectedCard.
	 */
	@Override
	public void onConfirmationCode(String result) {
		if (result.equals("OK")
				&& selectedCard > -1) {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentMethodsFragment.this, selectedCard, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
					getString(R.string.shopfactor__delete_credit_cards),
					getString(android.R.string.yes), getString(android.R.string.no), null);
			showDialogOnTop(dialog);
		}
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
	public void onError(String messageType, Exception e) {
		// nothing
	}

	/**
	 * For "PPGetPayerInfo", a null message falls back to the extension's cards; otherwise the
	 * gateway parses the payload and a null result shows the load error. For
	 * "PPDeletePaymentMethod", a null message removes the selected card and rewrites the
	 * extension; otherwise the server reply decides the outcome. Other message types are ignored.
	 */
	@Override
	public void onResponse(String messageType, String msg) {
		if ("PPGetPayerInfo".equals(messageType)) {

			if (msg == null) {
				reloadCards();
			} else {
				if (comunicationGatewayInterface != null) {
					Payment getCards = comunicationGatewayInterface.getPayments(msg);
					if (getCards == null) {
						showPaymentMethodsError();
					} else {
						reloadCardsFromResponse(getCards);
					}
				}
			}
		} else if ("PPDeletePaymentMethod".equals(messageType)) {

			if (msg == null ) {

				cardList.remove(selectedCard);
				new AnonymousCreditCardsTask().execute(gson.toJson(cardList));
			}else{
				this.proccessDeletePaymentMethod(msg);
			}
		}

	}

	/**
	 * An Error with a non-empty code shows its message in a dialog tagged ALERT_ERROR_DELETE, so
	 * its OK is ignored. Otherwise the selected row is removed in place and the list is hidden
	 * once it is empty. This path does not rewrite the extension.
	 */
	private void proccessDeletePaymentMethod(String msg) {

		SimpleResponse resp = gson.fromJson(msg, SimpleResponse.class);
		if (resp.Error != null && !resp.Error.ErrorCode.equals("")) {

			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					PaymentMethodsFragment.this,
					ALERT_ERROR_DELETE,
					MyAlertDialogFragment.ARG_DIALOG_ERROR,
					getResources().getString(R.string.stencil__dialog_Error),
					resp.Error.Message,
					getString(android.R.string.ok),
					null,
					null
			);
			this.showDialogOnTop(dialog);

		} else {
			cardList.remove(selectedCard);
			// The adapter wraps cardList itself, so notifying it redraws the rows without building
			// a new adapter.
			ccAdapter.notifyDataSetChanged();
			if (cardList.isEmpty()) {
				this.shopfactorListCc.setVisibility(View.GONE);
			} else {
				this.shopfactorListCc.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * Replaces the list with the server's cards by passing them through JSON into CreditCardItem,
	 * so rows use its label. It then re-attaches the adapter and listeners. When no cards came
	 * back, it shows the empty-list text in place of the list.
	 */
	private void reloadCardsFromResponse(Payment mPayment) {
		this.cardList = new ArrayList<>();
		if (mPayment != null) {
			if (mPayment.Cards != null && mPayment.Cards.size() > 0) {
				String jsonString = gson.toJson(mPayment.Cards);
				CreditCardItem[] cards = gson.fromJson(jsonString, CreditCardItem[].class);
				this.cardList.addAll(Arrays.asList(cards));
			}
		}
		ccAdapter = new ArrayAdapter<CreditCardItem>(this.getActivity(), R.layout.item_dropdown_1_line,
				this.cardList);
		shopfactorListCc.setAdapter(ccAdapter);

		shopfactorListCc.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				selectedCard = position;

				if (sm.isSecurityOn()) {

					FragmentManager fm = getFragmentManager();
					PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
					signDialogFragment.setListenerPIN(PaymentMethodsFragment.this);
					signDialogFragment.setListenerForgotPIN(PaymentMethodsFragment.this);
					signDialogFragment.show(fm, "fragment_pin");
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentMethodsFragment.this, selectedCard, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null,
							getString(R.string.shopfactor__delete_credit_cards),
							getString(android.R.string.yes), getString(android.R.string.no), null);
					showDialogOnTop(dialog);
				}
				return true;
			}
		});

		shopfactorListCc.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				BaseFragment fragment = NewCreditCardFragment.createInstance(cardList.get(position));
				((MainActivity) PaymentMethodsFragment.this.getActivity()).addFragment(fragment);
			}
		});

		if (this.cardList.isEmpty()) {
			this.shopfactorListCc.setVisibility(View.GONE);
			this.emptyListTextView.setVisibility(View.VISIBLE);
		} else {
			this.shopfactorListCc.setVisibility(View.VISIBLE);
			this.emptyListTextView.setVisibility(View.GONE);
		}
	}


	/**
	 * Writes the JSON card list given as the first parameter into the profile extension on a
	 * background thread, with a progress dialog shown meanwhile.
	 */
	private class AnonymousCreditCardsTask extends AsyncTask<String, Void, Void> {
		/**
		 * Holds a LeapException from doInBackground so that the error dialog is built on the UI
		 * thread in onPostExecute.
		 */
		private Exception exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			this.exception = null;
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			try {
				// write extension

				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

				// params[0] carries the full remaining list, so the new extension value holds
				// every card that should stay.
				ExtensionVO anonymousSecurityExtension = authenticatorModule.createExtension(NewCreditCardFragment.EXTENSION_ANONYMOUS_CREDITCARDS, "String",
						params[0]);

				profile.writeExtension((Extension) anonymousSecurityExtension);

				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

				profileService.updateProfile(profile);

			} catch (LeapException ex) {
				this.exception = ex;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void param) {
			dismissDialogOnTop(progress);
			if (this.exception != null) {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						PaymentMethodsFragment.this,
						ALERT_ERROR_DELETE,
						MyAlertDialogFragment.ARG_DIALOG_ERROR,
						getResources().getString(R.string.stencil__dialog_Error),
						getResources().getString(R.string.payment_methods_error_message),
						getString(android.R.string.ok),
						null,
						null
				);
				showDialogOnTop(dialog);
			}
			// Reloads from the extension whether or not the write failed, so after a failure the
			// list shows what is stored rather than the local removal.
			reloadCards();
		}
	}


	/**
	 * Card subclass used for list rows. Its label is the card type derived from Trademark plus the
	 * last four characters of NumberMasked; for example, a masked number ending in 1111 gives
	 * "<type> - 1111".
	 */
	private class CreditCardItem extends Card {
		@Override
		public String toString() {
			return CreditCardUtils.getCardTypeFromPropayType(this.Trademark) + " - " + this.NumberMasked.substring(this.NumberMasked.length() - 4);
		}
	}

}
