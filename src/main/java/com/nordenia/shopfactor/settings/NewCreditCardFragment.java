/*
 * Shows one credit card screen in one of two modes, chosen by its arguments: an editable form for
 * entering a new card, or a read-only view of an existing card. Saving runs a chain of checks:
 * check, the card validator, and a duplicate test against the cards stored in the profile
 * extension. After the checks it either asks for a PIN through PinDialogFragment or submits a
 * PaymentTask with operation "add_card" on a single background thread. The PIN dialog answers
 * through onConfirmationCode, which submits the same task. The task answers through onResponse,
 * which pops the screen on success or shows an error dialog.
 */
package com.nordenia.shopfactor.settings;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.gateway.payment.PaymentResponse;
import com.nordenia.gateway.payment.listener.PaymentListener;
import com.nordenia.gateway.payment.task.PaymentTask;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.net.URLDecoder;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class NewCreditCardFragment extends BaseFragment implements PinDialogFragment.PinDialogListener, PinDialogFragment.ForgotPinDialogListener, PaymentListener {
	/**
	 * Name of the profile extension whose value holds the stored cards as a JSON array;
	 * PaymentMethodsFragment reads and rewrites the same extension.
	 */
	public static final String EXTENSION_ANONYMOUS_CREDITCARDS = "AnonymousCreditCards";
	public static final String EXTENSION_ANONYMOUS_CAMPAINGDATA = "CampaignData";
	/**
	 * Argument keys: EXTRA_IS_EDITABLE is true only when no card was passed, and EXTRA_CARD is
	 * stored only in the read-only case.
	 */
	private static final String EXTRA_IS_EDITABLE = "isEditable";
	private static final String EXTRA_CARD = "card";

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private SettingsManager sm;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private CreditCardInterface creditCardInterface;

	@Inject
	private CommonsService commonModuleManager;


	/**
	 * Read from the arguments in onCreateView; true selects the add-card form, false the read-only
	 * view of mCard.
	 */
	private boolean isEditable;
	/**
	 * Set only in read-only mode; stays null when the fragment is editable.
	 */
	private Card mCard;

	/**
	 * Puts the mode into the arguments: a non-null card gives a read-only view of that card, and
	 * null gives an empty editable form. For example, createInstance(null) stores isEditable=true
	 * and no card.
	 */
	public static NewCreditCardFragment createInstance(Card card) {
		NewCreditCardFragment fragment = new NewCreditCardFragment();
		Bundle bundle = new Bundle();

		if (card != null) {
			bundle.putBoolean(EXTRA_IS_EDITABLE, false);
			bundle.putSerializable(EXTRA_CARD, card);
		} else {
			bundle.putBoolean(EXTRA_IS_EDITABLE, true);
		}

		fragment.setArguments(bundle);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Mode and card are taken from the arguments each time the view is created, so they come
		// back when the fragment is recreated from its saved arguments.
		final Bundle arguments = getArguments();
		this.isEditable = arguments.getBoolean(EXTRA_IS_EDITABLE);
		if (!this.isEditable) {
			this.mCard = (Card) arguments.getSerializable(EXTRA_CARD);
		}
		return inflater.inflate(R.layout.shopfactor__fragment_credit_card, null);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// Lets the injected card form bind to this layout before the buttons are wired;
		// validateCard, getCard, fillCard and setCardInfoEnabled below all act on those fields.
		creditCardInterface.onViewCreated(view, isTablet());

		Button saveBtn = (Button) view.findViewById(R.id.shopfactor__credit_card_button_save);
		saveBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Each check must pass in order; a number that matches a stored card shows an
				// error dialog instead of submitting.
				if (check(true)) {
					if (creditCardInterface.validateCard()) {
							if (!alreadyAddedCardNumber(creditCardInterface.getCard().Number)) {
								// With security on, the card is sent only after the PIN dialog
								// reports "OK" through onConfirmationCode; otherwise it is sent at
								// once.
								if (sm.isSecurityOn()) {

									FragmentManager fm = getFragmentManager();
									PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
									signDialogFragment.setListenerPIN(NewCreditCardFragment.this);
									signDialogFragment.setListenerForgotPIN(NewCreditCardFragment.this);
									signDialogFragment.show(fm, "fragment_pin");
								} else {
									// This fragment is passed as the PaymentListener, so the
									// result comes back through onResponse with operation
									// "add_card".
									executor.execute(new PaymentTask(NewCreditCardFragment.this.getActivity(),
											NewCreditCardFragment.this, true, creditCardInterface.getCard(), "add_card").future());
								}
							} else {
								DialogFragment dialog = MyAlertDialogFragment.newInstance(NewCreditCardFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
										NewCreditCardFragment.this.getString(R.string.stencil__dialog_Error),
										NewCreditCardFragment.this.getString(R.string.stencil__credit_card_already_added),
										NewCreditCardFragment.this.getString(android.R.string.ok), null, null);
								showDialogOnTop(dialog);
							}
						}
					}
				}
		});


		// Editable mode adds a Save action to the action bar that runs the same checks as the save
		// button, plus a Cancel action that pops this screen.
		if (this.isEditable) {

			creditCardInterface.setCardInfoEnabled(true);

			ActionBarCustomizationUtil.makeActionBar(
					getString(R.string.cash_carry__add_card),
					getString(R.string.stencil__save),
					0,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							if (check(true)) {
								if (creditCardInterface.validateCard()) {
									if (!alreadyAddedCardNumber(creditCardInterface.getCard().Number)) {
										if (sm.isSecurityOn()) {

											FragmentManager fm = getFragmentManager();
											PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
											signDialogFragment.setListenerPIN(NewCreditCardFragment.this);
											signDialogFragment.setListenerForgotPIN(NewCreditCardFragment.this);
											signDialogFragment.show(fm, "fragment_pin");
										} else {
											executor.execute(new PaymentTask(NewCreditCardFragment.this.getActivity(),
													NewCreditCardFragment.this, true, creditCardInterface.getCard(), "add_card").future());
										}
									} else {
										DialogFragment dialog = MyAlertDialogFragment.newInstance(NewCreditCardFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
												NewCreditCardFragment.this.getString(R.string.stencil__dialog_Error),
												NewCreditCardFragment.this.getString(R.string.stencil__credit_card_already_added),
												NewCreditCardFragment.this.getString(android.R.string.ok), null, null);
										showDialogOnTop(dialog);
									}
								}
							}
						}
					},
					getString(R.string.stencil__cancel),
					0,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							getFragmentManager().popBackStack();
						}
					},
					getActivity()
			);

		} else {

			// Read-only mode titles the bar with the card's text and offers only Cancel, then
			// fills the form from mCard and locks it.
			ActionBarCustomizationUtil.makeActionBar(
					mCard.toString(),
					"",
					0,
					null,
					getString(R.string.stencil__cancel),
					0,
					new View.OnClickListener() {
						@Override
						public void onClick(View view) {
							getFragmentManager().popBackStack();
						}
					},
					getActivity()
			);

			creditCardInterface.fillCard(mCard);
			creditCardInterface.setCardInfoEnabled(false);


			// hide save
			saveBtn.setVisibility(View.INVISIBLE);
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
	public void onForgotPinSuccessful() {
	}

	@Override
	public void onForgotPinError(String errorText) {

	}


	/**
	 * Called by the PIN dialog; only the exact result "OK" submits the card, and any other value
	 * leaves the form as it is.
	 */
	@Override
	public void onConfirmationCode(String result) {
		if (result.equals("OK")) {
			executor.execute(new PaymentTask(this.getActivity(),
					NewCreditCardFragment.this, true, creditCardInterface.getCard(), "add_card").future());
		}
	}

	/**
	 * A single worker thread, so PaymentTasks run one at a time. It is shut down in onDestroy,
	 * after which the executor no longer accepts tasks.
	 */
	final Executor executor = Executors.newSingleThreadExecutor();

	/**
	 * shutdown lets a task that is already running finish but takes no new ones.
	 */
	@Override
	public void onDestroy() {
		((ExecutorService) executor).shutdown();
		super.onDestroy();
	}

	/**
	 * An "add_card" response with no error message closes this screen. Any response with an error
	 * message shows a generic add-card error and does not show the server text. Otherwise a
	 * non-empty response message is shown. A null response, or one for another operation with
	 * neither message set, shows nothing.
	 */
	@Override
	public void onResponse(PaymentResponse resp) {
		if (resp != null && resp.getOperation().equals("add_card")
				&& (resp.getErrorMessage() == null || resp.getErrorMessage().isEmpty())) {
			getFragmentManager().popBackStack();
		} else if (resp != null
				&& resp.getErrorMessage() != null
				&& !resp.getErrorMessage().isEmpty()) {
			try {
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = "-1";
				error.Message = getString(R.string.payment_methods_add_error_message);
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}

		} else if (resp != null && resp.getResponseMessage() != null && !resp.getResponseMessage().isEmpty()) {
			try {
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = "-1";
				// Decoded as a URL-encoded value in UTF-8, so "%20" or "+" become spaces before
				// display.
				error.Message = URLDecoder.decode(resp.getResponseMessage(), "UTF-8");
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error, null, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			} catch (Exception e) {
				e.printStackTrace();
			}

		}
	}

	/**
	 * Returns true when number equals a stored card's Number. It also returns true when the
	 * characters from index 12 on match those of the stored NumberMasked. For example,
	 * 16-character values compare their last four, so a number ending 1111 matches a masked value
	 * ending 1111. Any exception, including a string shorter than 12 characters, is caught and the
	 * result is false, as it is when the extension is absent.
	 */
	private boolean alreadyAddedCardNumber(String number) {
		boolean result = false;

		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO anonymousCreditCardsExtension = this.authenticatorModule.getExtension(profile, EXTENSION_ANONYMOUS_CREDITCARDS);
			if (anonymousCreditCardsExtension != null) {
				String jsonString = anonymousCreditCardsExtension.getValue();
				Card[] ccards = gson.fromJson(jsonString, Card[].class);
				for (Card card : ccards) {
					String numberEnds = number.substring(12);
					String numberMaskedEnds = card.NumberMasked.substring(12);
					if (card.Number.equals(number) || numberEnds.equals(numberMaskedEnds)) {
						return true;
					}
				}
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}
		return result;
	}

}
