/*
 * Runs the payment step of an order, where the total is split between a cash amount, a credit
 * amount and the cards held by the card pager adapter. Each edit recomputes the pending amount
 * against the order total. The Done button runs only when nothing is pending to the cent, and it
 * first checks the inputs. Each card is then charged in turn through the gateway with an Auth
 * followed by a Force, tracked by cardIndex. After the last card, or at once when there are none,
 * the cart row is updated and the order is submitted. A gateway or submit error shows a dialog
 * whose OK voids cards from cardIndex back down to the first.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.entity.TradeMark;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoViewAdapter;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.order.OrdersFragment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MoneyValueFilter;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.NumberFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Payment Fragment
 */
public class PrivateOrderPaymentFragment extends BaseFragment implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener,
		GatewayListener {

	// UI components
	private PopupEditText cashcarryOrderCashAmountPopup;
	private PopupEditText cashcarryOrderCreditAmountPopup;

	private TextView cashcarryPaymentPending;
	private ViewPager pager;

	// Card amount
	private double cardCredit;

	// Card being authorized, captured or voided, by index in the cards with an amount
	private int cardIndex;

	/**
	 * Built in loadSettingAndCreateAdapter from the pager, the states, the trademarks and the
	 * order; the card list and card total read throughout this class come from it.
	 */
	private CardInfoViewAdapter mCardInfoAdapter;

	/**
	 * Its totals are replaced from the order JSON on every onResume; the amounts shown and
	 * submitted are read from its initial order totals.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper(); 

	/**
	 * These three fallbacks are used by the gateway requests only when neither the settings nor
	 * the user's merchant extension set the URL, user name or password.
	 */
	private String WS_URL_DEFAULT = "https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	private String WS_USERNAME_DEFAULT = "YOUR_GATEWAY_USERNAME";
	private String WS_PASSWORD_DEFAULT = "YOUR_GATEWAY_PASSWORD";

	/**
	 * Extension key looked up on the current profile, both to decide whether the order stays
	 * editable and to read the gateway user name and password.
	 */
	private static final String EXTENSION_USER_MERCHANT_ACCOUNT = "UserMerchantAccount";

	// Data passed from previous fragment
	private OrderPojo mOrderPojo;

	/**
	 * The order total, set in onResume; cash plus credit plus the card total may never exceed it,
	 * and the pending amount is measured from it.
	 */
	private double dresultOrigin;

	private boolean isOrderEditable = true;
	/**
	 * Starts at -1 so that Done shows the pending-payment message until a watcher, the card
	 * listener or putData computes a real value.
	 */
	private double totalPendingPayment = -1;

	// Module Managers
	@Inject
	private CommonsService commonModuleManager;

	/**
	 * Created in onViewCreated; it supplies the screen title and holds the order as JSON, which
	 * onResume and loadSettingAndCreateAdapter parse and the navigation methods reset to "{}".
	 */
	private PrivateOrderNavegationManager ponm;

	@Inject
	private AuthenticatorService authenticatorModule;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	@Inject
	private TTAHelper ttaService;

	private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";

	/**
	 * Null until a matching setting or the merchant extension fills them; the gateway requests
	 * test for null to pick the defaults.
	 */
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	/**
	 * Called by the adapter when a card amount changes. It rereads both text fields, treating an
	 * empty field as 0, and adds the new card total. The pending amount is updated only when the
	 * sum stays within the order total; otherwise the label and the field keep their last values.
	 * Example: total 100, cash 40, credit 0, cards 70 gives 110, so nothing changes, while cards
	 * 50 gives a pending amount of 10.
	 */
	private CardInfoViewAdapter.OnCreditCardAmountListener listener = new CardInfoViewAdapter.OnCreditCardAmountListener() {
		@Override
		public void onCreditAmountCardChanged() {

			// Amount del popup
			double dcredit = Double
					.parseDouble((0 < cashcarryOrderCreditAmountPopup.getText()
							.toString().length()) ? cashcarryOrderCreditAmountPopup
							.getText().toString() : "0");

			double dcash = Double
					.parseDouble(0 < cashcarryOrderCashAmountPopup.getText()
							.toString().length() ? cashcarryOrderCashAmountPopup
							.getText().toString() : "0");
			// Stored in the field so that the two text watchers add the same card total when they
			// recompute.
			cardCredit = mCardInfoAdapter.getTotal();

			double dresultPartial = cardCredit + dcash + dcredit;

			if (cardCredit >= 0 && dresultPartial <= dresultOrigin) {
				// Pending Payment
				totalPendingPayment = dresultOrigin - dresultPartial;
				cashcarryPaymentPending.setText(getString(
						R.string.cash_carry_pending_payment,
						totalPendingPayment));
			}
		}
	};

	/**
	 * Only inflates the layout; the views are looked up in onViewCreated.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_order_payment,
				container, false);
	}

	/**
	 * Wires the two amount fields, the action bar buttons, the card pager and its indicator. The
	 * adapter must exist before setListener and before onResume, so loadSettingAndCreateAdapter
	 * has to run here.
	 */
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The helper is given the view first, before onResume sets its totals and calls
		// updateTotals.
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		
		cashcarryOrderCashAmountPopup = (PopupEditText) view
				.findViewById(R.id.cashcarry__order_cash_amount_popup);
		// The money filter limits which keys reach the field, so Double.parseDouble normally sees
		// a number or an empty string.
		cashcarryOrderCashAmountPopup.setKeyListener(new MoneyValueFilter());

		// Recomputes the pending amount after each cash edit, from the typed cash, the credit
		// field and the last card total.
		cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {
			public void afterTextChanged(Editable text) {

				double dcash = 0;
				// An empty field counts as 0, so clearing the cash field returns its share to the
				// pending amount.
				if (text.toString().length() > 0) {
					dcash = Double.parseDouble(text.toString());
				}

				double dcredit = Double
						.parseDouble(0 < cashcarryOrderCreditAmountPopup
								.getText().toString().length() ? cashcarryOrderCreditAmountPopup
								.getText().toString() : "0");
				double dresultPartial = dcash + dcredit + cardCredit;

				// An entry that pushes the sum over the order total is refused rather than stored.
				if (dcash >= 0 && dresultPartial <= dresultOrigin) {
					// Pending Payment
					totalPendingPayment = dresultOrigin - dresultPartial;
					cashcarryPaymentPending.setText(getString(
							R.string.cash_carry_pending_payment,
							totalPendingPayment));
				} else if (dresultPartial > dresultOrigin) {
					// Error
					DialogFragment dialog = MyAlertDialogFragment.newInstance(
							PrivateOrderPaymentFragment.this,
							3,
							MyAlertDialogFragment.ARG_DIALOG_ERROR,
							getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit),
							getString(android.R.string.ok), null, null);
					// Shown through the base fragment so that it sits above the current screen;
					// the dialog is built with id 3, for which onPositiveClick has no case, so OK
					// only closes it.
					showDialogOnTop(dialog);

					// Deleting the last character changes the Editable again, so this watcher runs
					// once more with the shorter text. Example: total 50, cash 30, credit typed as
					// "25" gives 55, so the dialog shows and "25" becomes "2"; the second pass
					// gives 32 and a pending amount of 18.
					text.replace(text.length() - 1, text.length(), "", 0, 0);
				}
			}

			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			public void onTextChanged(CharSequence s, int start, int before,
					int count) {

			}
		});

		cashcarryOrderCreditAmountPopup = (PopupEditText) view
				.findViewById(R.id.cashcarry__order_credit_amount_popup);
		cashcarryOrderCreditAmountPopup
				.setKeyListener(new MoneyValueFilter());

		cashcarryOrderCreditAmountPopup
				.addTextChangedListener(new TextWatcher() {

					public void afterTextChanged(Editable text) {

						// Commas are turned into dots before parsing, so "12,5" is read as 12.5;
						// the length test still uses the raw text.
						String stringCredit = text.toString().replace(",", ".");

						double dcredit = 0;
						if (text.toString().length() > 0) {
							dcredit = Double.parseDouble(stringCredit);
						}

						double dcash = Double
								.parseDouble(0 < cashcarryOrderCashAmountPopup
										.getText().toString().length() ? cashcarryOrderCashAmountPopup
										.getText().toString() : "0");
						// The same sum as the cash watcher, with the credit value taken from this
						// edit.
						double dresultPartial = dcash + dcredit + cardCredit;

						// Over the total, the dialog shows and the last character is removed,
						// which reruns this watcher on the shorter text.
						if (dcredit >= 0 && dresultPartial <= dresultOrigin) {
							// Pending Payment
							totalPendingPayment = dresultOrigin
									- dresultPartial;
							cashcarryPaymentPending.setText(getString(
									R.string.cash_carry_pending_payment,
									totalPendingPayment));
						} else if (dresultPartial > dresultOrigin) {
							// Error
							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											PrivateOrderPaymentFragment.this,
											3,
											2,
											getString(R.string.stencil__dialog_Error),
											getString(R.string.stencil__confirmation_order_payment_error_message_cash_and_credit),
											getString(android.R.string.ok),
											null, null);
							showDialogOnTop(dialog);

							text.replace(text.length() - 1, text.length(), "",
									0, 0);
						}
					}

					public void beforeTextChanged(CharSequence s, int start,
							int count, int after) {
					}

					public void onTextChanged(CharSequence s, int start,
							int before, int count) {

					}
				});

		cashcarryPaymentPending = (TextView) view
				.findViewById(R.id.cashcarry__payment_pending);

		// Card data
		pager = (ViewPager) view.findViewById(R.id.pager);

		// Establecemos los títulos
		ponm = new PrivateOrderNavegationManager(getActivity());
		// The manager names the title from this fragment; the right button is Done and the left
		// one is Back.
		String title = ponm.getFragmentTitle(this);

		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__payment_done), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {

						// Rounds to whole cents, so a pending amount of 0.004 passes and 0.006
						// does not; the initial -1 becomes -100 and always fails.
						if (Math.round(totalPendingPayment * 100) == 0) {
							// A non-editable order already carries its payment, so Done only
							// returns to the order list.
							if (isOrderEditable) {
								// check(true) comes from the base fragment; the card number test
								// runs only when the resource allows several cards.
								if (check(true) && (!getResources().getBoolean(
										R.bool.CC_PAYMENT_MULTI_CARDS) || validateCard())){
									// Verify merchant account
									verifyMerchantAccount();

									// Payment: each card with an amount in turn, or the order alone when none has one
									cardIndex = 0;
									// Resetting cardIndex first means each Done starts with the
									// first card. With no cards the gateway is skipped, the cart
									// row is written and the order is submitted at once.
									if (mCardInfoAdapter.getCards().isEmpty()) {
										updateCard();
										// The reply arrives in onResponse(String, String), which
										// hands it to proccessSubmitOrder, and a failure arrives
										// in onError.
										MessengerTask.execute(getActivity(), PrivateOrderPaymentFragment.this,
												getSubmitOrder(), "CCSubmitOrder");
									} else {
										// Starts the chain Auth, Force, then the next card, which
										// onResponse(String, ResponseGateway) drives until the
										// last card is captured.
										executeAuth();
									}
								}
							} else {
								// Clears the cached order JSON and opens the order list.
								goInitialFragmentNotEditableOrder();
							}
						} else {
							// Mensaje payment pending
							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											PrivateOrderPaymentFragment.this,
											3,
											1,
											null,
											getString(R.string.cash_carry_pending_payment_message),
											getString(android.R.string.ok),
											null, null);
							// Built with id 3, for which onPositiveClick has no case, so OK only
							// closes it.
							showDialogOnTop(dialog);
						}
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// The action bar is hidden before leaving, matching what onPause does.
						if (ActionBarCustomizationUtil
								.isActionBarShowing(getActivity())) {
							ActionBarCustomizationUtil
									.hideActionBar(getActivity());
						}

						getFragmentManager().popBackStack();
					}
				}, getActivity());

		// Also parses the order JSON and may turn editableOrder off before the adapter is built
		// around it.
		loadSettingAndCreateAdapter();

		// Attached after the adapter exists, so that card amount edits reach the pending
		// calculation.
		mCardInfoAdapter.setListener(listener);

		// Indicators
		CirclePageIndicator titleIndicator = (CirclePageIndicator) view
				.findViewById(R.id.cashcarry__fragment_cards_indicators);
		// The indicator follows the pager that the adapter was given.
		titleIndicator.setViewPager(pager);
	}

	/**
	 * Reloads the order and its totals on every resume, so the amounts reflect the JSON currently
	 * held by the navigation manager.
	 */
	@Override
	public void onResume() {
		super.onResume();

		if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.showActionBar(getActivity());
		}

		// This parse replaces the object given to the adapter in loadSettingAndCreateAdapter;
		// every later write by this class goes to this new instance.
		mOrderPojo = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
		mTotalsHelper.mTotals = mOrderPojo.totals;
		mTotalsHelper.updateTotals(TotalsHelper.ORDER);
		// The whole order total becomes the ceiling that every recompute checks against.
		dresultOrigin = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount;

		// Read from the freshly parsed order, so this flag follows the stored JSON rather than the
		// merchant check done when the view was created.
		isOrderEditable = mOrderPojo.editableOrder;

		// Controles para importes de pago
		cashcarryPaymentPending
				.setText(getString(
						R.string.cash_carry_pending_payment,
						mTotalsHelper.mTotals.initialOrderTotals.TotalAmount));

		// The adapter is given the same order total so that it can work with card amounts against
		// it.
		mCardInfoAdapter
				.setTotalAmount(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount);

		// Must run after isOrderEditable is set, since it acts only on non-editable orders.
		putData();
	}

	@Override
	public void onPause() {
		super.onPause();

		if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.hideActionBar(getActivity());
		}
	}

	/**
	 * For an order that can no longer be edited, shows its stored cash, fills credit with the rest
	 * of the total and locks both fields.
	 */
	private void putData() {

		// Pending payment
		if (isOrderEditable == false) {
			// The part of the total not covered by the stored cash. Example: total 80 and cash 30
			// give 50, which fills the credit field.
			double ddiferencia = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount
					- mOrderPojo.submitOrder.Payment.Cash.Amount;

			// Total minus cash minus the remainder always comes to zero, so Done passes the
			// pending test on such an order.
			totalPendingPayment = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount
					- mOrderPojo.submitOrder.Payment.Cash.Amount - ddiferencia;
			cashcarryPaymentPending.setText(getString(
					R.string.cash_carry_pending_payment, totalPendingPayment));
			// Set before the fields are disabled; these setText calls run the watchers, which
			// recompute with the stored values.
			cashcarryOrderCashAmountPopup.setText(String
					.valueOf(mOrderPojo.submitOrder.Payment.Cash.Amount));
			cashcarryOrderCashAmountPopup.setEnabled(false);
			cashcarryOrderCreditAmountPopup
					.setText(formatNumber(ddiferencia, 2));
			cashcarryOrderCreditAmountPopup.setEnabled(false);
		}
	}

	/**
	 * Returns false at the first card whose number the card utility rates as INVALID, and true
	 * when every card passes or the list is empty.
	 */
	private boolean validateCard() {
		boolean stClient = true;
		List<Card> lstCards = mCardInfoAdapter.getCards();

		for (Card card : lstCards) {
			CreditCardUtils.CardType cardType = CreditCardUtils.getCardType(card.Number);
			if (cardType == CreditCardUtils.CardType.INVALID) {
				stClient = false;
				break;
			}
		}

		return stClient;
	}

	/**
	 * Handles the OK of dialogs built with ids 2 and 4. The order success dialog uses 2, and both
	 * gateway errors and submit errors use 4.
	 */
	@Override
	public void onPositiveClick(final int which) {
		switch (which) {
		// After a successful order, navigation is allowed again and the screen returns to its
		// starting fragment.
		case 2:
			mDrawerItemClickListener.setNavigationAllowed(true);
			goInitialFragment();
			break;
		// Starts undoing the cards, from the one at cardIndex; each Void reply in onResponse then
		// moves one card back.
		case 4:
			// Anulamos el pago (an order paid without cards has none to void)
			if (cardIndex < mCardInfoAdapter.getCards().size())
				executeVoide();

			break;
		}
	}

	@Override
	public void onNegativeClick(int which) {
	}

	@Override
	public void onHelpClick(int which) {
	}

	/**
	 * Clears the cached order. Under MainActivity it opens the order list; under any other
	 * BaseFragmentActivity it asks the activity for its initial fragment.
	 */
	public void goInitialFragment() {

		// Limpiamos la cache
		ponm.setJsonData("{}");
		// Tested first, so a MainActivity always takes the order list path even if it is also a
		// BaseFragmentActivity.
		if (getActivity() instanceof MainActivity) {
			goInitialFragmentNotEditableOrder();

		} else if (getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).initialFragment();
		}
	}

	/**
	 * Pasamos al listado de ordenes de MyOrders o Orders según el tipo de
	 * dispositivo
	 */
	private void goInitialFragmentNotEditableOrder() {

		// Vaciamos el cache
		ponm.setJsonData("{}");

		//
		// Initial Fragment
		//
		Activity a = getActivity();

		// Tablets open the my-orders list; other devices open the orders list with a cartType
		// argument of 1. Either replacement happens only under a BaseFragmentActivity.
		if (isTablet()) {
			Fragment orderFragment = new MyOrdersFragment();

			if (a instanceof BaseFragmentActivity) {
				((BaseFragmentActivity) getActivity())
						.replaceFragment(orderFragment);
			}
		} else {
			// Vamos a Orders por cart
			Bundle bundle = new Bundle();
			bundle.putInt("cartType", 1);

			Fragment orderFragment = new OrdersFragment();
			orderFragment.setArguments(bundle);

			if (a instanceof BaseFragmentActivity) {
				((BaseFragmentActivity) getActivity())
						.replaceFragment(orderFragment);
			}
		}
	}

	@Override
	public void onDialogShow(DialogFragment fragment) {
		showDialogOnTop(fragment);
	}

	@Override
	public void onDialogDismis(DialogFragment fragment) {
		dismissDialogOnTop(fragment);
	}

	/**
	 * Drives the gateway chain from the action each request was sent with. An approved Auth leads
	 * to a Force on the same card, and an approved Force leads to the next card or to the submit.
	 * Any other reply shows an error whose OK starts the voids.
	 */
	@Override
	public void onResponse(String action, ResponseGateway responseG) {

		// Success is recognised only by a response message exactly equal to "Approved"; any other
		// text counts as a decline.
		if (action.equals("Auth")) {
			if (responseG.respMesg.equals("Approved")) {
				// Re-Autorizamos la transacción para confirmarla (capture)
				executeCapture();

			} else {
				// Error
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
						4,
						MyAlertDialogFragment.ARG_DIALOG_ERROR,
						getString(R.string.stencil__dialog_Error),
						responseG.respMesg, getString(android.R.string.ok),
						null, null);
				showDialogOnTop(dialog);
			}

		} else if (action.equals("Force")) {

			// A declined Force shows the same id 4 error dialog, so its OK voids back from this
			// card.
			if (responseG.respMesg.equals("Approved")) {

				// The next card with an amount is charged; the order goes after the last one
				if (cardIndex + 1 < mCardInfoAdapter.getCards().size()) {
					// Example with three cards: Auth 0, Force 0, Auth 1, Force 1, Auth 2, Force 2;
					// only after the last Force does the code below run.
					cardIndex++;
					executeAuth();
					return;
				}

				// Actualizamos info de la tarjeta
				boolean acceptMultiCards = getResources().getBoolean(
						R.bool.CC_PAYMENT_MULTI_CARDS);
				// Writes the amounts and the order JSON to the cart row before submitting. With
				// several cards allowed and a card number rated INVALID, the row is written but
				// nothing is submitted.
				updateCard();

				// Single or multiple payment cards
				if (acceptMultiCards) {

					// Validate
					if (validateCard()) {
						// Se completa la compra en el SO
						MessengerTask.execute(getActivity(), this,
								getSubmitOrder(), "CCSubmitOrder");
					}
				} else {
					// Se completa la compra en el SO
					MessengerTask.execute(getActivity(), this,
							getSubmitOrder(), "CCSubmitOrder");
				}

			} else {
				// Error
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
						4,
						MyAlertDialogFragment.ARG_DIALOG_ERROR,
						getString(R.string.stencil__dialog_Error),
						responseG.respMesg, getString(android.R.string.ok),
						null, null);
				showDialogOnTop(dialog);
			}

		} else if (action.equals("Void")) {
			// Payment reversed: then the card before, down to the first
			if (cardIndex > 0) {
				// Every Void reply moves back one card whatever its message says, and the chain
				// stops after the first card is voided. Example: a failure at card 2 voids 2, then
				// 1, then 0.
				cardIndex--;
				executeVoide();
			}
		}
	}

	/**
	 * A reply from the submit task, passed on whole to proccessSubmitOrder.
	 */
	@Override
	public void onResponse(String messageType, final String jsonResult) {
		proccessSubmitOrder(jsonResult);
	}

	/**
	 * A submit failure shows a generic error with id 4, so its OK voids the cards from cardIndex
	 * down to the first.
	 */
	@Override
	public void onError(String messageType, Exception e) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this,
				4,
				MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getString(R.string.stencil__dialog_Error),
				getString(R.string.stencil__dialog_error_iep_message_11000),
				getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * Parses the submit reply. An unparsable or null reply, or one whose Payment carries a
	 * ResponseStatus, is treated as an error. Otherwise the cart is closed, usage logs are sent
	 * and the success dialog shows.
	 */
	private void proccessSubmitOrder(String jsonResult) {

		SubmitOrder respSubmitOrder = gson.fromJson(jsonResult,SubmitOrder.class);
		com.nordenia.partyplanning.core.entity.Error error = null;
		
		// A null parse becomes the generic 11000 error, so the check below is skipped.
		if (respSubmitOrder == null) {
			error = new com.nordenia.partyplanning.core.entity.Error();
			error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
			error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
		}		
		
		// Any ResponseStatus present on the payment counts as a failure, and its code and message
		// are shown.
		if ((error == null) && (respSubmitOrder.Payment != null)
				&& (respSubmitOrder.Payment.ResponseStatus != null)) {
			error = new com.nordenia.partyplanning.core.entity.Error();
			error.ErrorCode = respSubmitOrder.Payment.ResponseStatus.ErrorCode;
			error.Message = respSubmitOrder.Payment.ResponseStatus.Message;
		}

		// On success the cart is flagged closed, the logs are sent and the stored totals under the
		// Session preference key are reset to "{}".
		if (error == null) {

			// Cerramos el cart
			updateCardClosed();

			// TTA
			sendTTA();

			// Limpiamos la información de NetworkSalesReport Totals
			getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").commit();
			
			// Info
			DialogFragment dialog = MyAlertDialogFragment
					.newInstance(
							PrivateOrderPaymentFragment.this,
							2,
							4,
							null,
							getString(
									R.string.stencil__confirmation_order_success,
									mTotalsHelper.mTotals.initialOrderTotals.TotalAmount,
									respSubmitOrder.Order.OrderID),
							getString(android.R.string.ok), null, null);
			// The dialog cannot be cancelled, so the user must press OK; that reaches case 2 and
			// leaves the screen.
			dialog.setCancelable(false);
			showDialogOnTop(dialog);
		} else {
			// The error dialog is built from the error object and has no id handled by
			// onPositiveClick.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(error, getString(R.string.stencil__dialog_alert_title),
					getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Sends one log for the order and then one for each item of the submitted order.
	 */
	private void sendTTA() {
		// TTA Message send
		String element = "SelfOrder";
		String action = "UseFeature";
		String feature = "OrderPlacement";
		// Example: a total of 42.5 gives "action=placeOrder;orderTotal=42.5".
		String detail = "action=placeOrder;orderTotal="
				+ String.valueOf(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount);

		// Envía un TTA con información sobre el pedido
		ttaService.sendLog(action, feature, element, detail, "", "");

		// TTA Message send
		for (OrderItem item : mOrderPojo.submitOrder.Order.OrderItems) {
			// Each item log uses the SKU as its element. Example: quantity 2 at 9.99 gives
			// "action=orderedSKU;items=2;itemPrice=9.99;".
			element = item.Sku;
			detail = "action=orderedSKU;items=" + item.Qty + ";"
					+ "itemPrice=" + item.Price + ";";
			ttaService.sendLog(action, feature, element, detail, "", "");
		}
	}

	/**
	 * Fills the submit order from the fields and the member ID and returns it as JSON. Unlike
	 * completeFields, it always copies the order items and leaves the totals' cash and credit
	 * amounts as they are.
	 */
	private String getSubmitOrder() {
		// The member ID of the member moving volume (my user id)
		String userMemberID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

		// Creates the payment and its cash entry when the stored JSON has none, so the assignments
		// below have an object to write to.
		if (mOrderPojo.submitOrder.Payment == null)
			mOrderPojo.submitOrder.Payment = new Payment();
		if (mOrderPojo.submitOrder.Payment.Cash == null)
			mOrderPojo.submitOrder.Payment.Cash = new Cash();

		mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
		// An empty or non-numeric cash field throws and is ignored, and Cash.Amount keeps its
		// previous value.
		try {
			mOrderPojo.submitOrder.Payment.Cash.Amount = Double
					.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception ex) {
		}

		// CorporateId
		mOrderPojo.submitOrder.Payment.CorporateID = userMemberID;
		mOrderPojo.submitOrder.Consumer.CorporateID = userMemberID;

		// Preparamos la info
		mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
		mOrderPojo.submitOrder.Consumer.MemberType = "Customer";

		mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
		mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

		// IN Order
		mOrderPojo.submitOrder.Order.CorporateID = userMemberID;
		mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
		mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
		mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
		mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
		mOrderPojo.submitOrder.Order.PriceType = "Customer";
		mOrderPojo.submitOrder.Order.OrderType = "Order";

		// Refers to the same totals object that completeFields updates. Because updateCard runs
		// first on both paths, the submitted totals carry the cash and credit amounts.
		mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.initialOrderTotals;

		// Uses the gson instance of the base fragment; the submit task receives this string.
		return gson.toJson(mOrderPojo.submitOrder);
	}

	/**
	 * Copies the screen into the order, then stores the cash and credit text and the order JSON in
	 * the cart row with the given CartId.
	 */
	private void updateCard() {

		// Actualiza los datos en el pedido
		completeFields();

		// Update card info
		String jsonData = gson.toJson(mOrderPojo);

		// The provider is asked for the row's current status flags so that the existing bits are
		// kept.
		ContentUriCarts content = new ContentUriCarts(getActivity());

		ContentValues valuesCard = new ContentValues();
		String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
		String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();
		valuesCard.put("cash", totalCash);
		valuesCard.put("credit", totalCredit);
		valuesCard.put("extra_data", jsonData);

		// Cuando es un crédito, se marca el flag de crédito
		int statusFlags = content.getStatusFlags(mOrderPojo.CartId);

		// Bit 2 is added only for a positive credit amount. An empty or invalid credit field
		// throws, is ignored, and leaves the flags as they were.
		try {
			if (Double.parseDouble(totalCredit) > 0) {
				statusFlags = statusFlags | 2;
			}
		} catch (Exception ex) {
		}

		// The combined flags go to the column named sincronized.
		valuesCard.put("sincronized", statusFlags);

		String selection = "cart_id=?";
		content.update(valuesCard, selection,
						new String[] { mOrderPojo.CartId });
	}

	/**
	 * Adds bit 1 to the stored flags of this cart, keeping the other bits; it runs only after a
	 * successful submit.
	 */
	private void updateCardClosed() {

		// Update card info
		ContentUriCarts content = new ContentUriCarts(getActivity());
		int statusFlags = content.getStatusFlags(mOrderPojo.CartId);
		// Flag de cart cerrado
		statusFlags = statusFlags | 1;

		ContentValues valuesCard = new ContentValues();
		valuesCard.put("sincronized", statusFlags);

		String selection = "cart_id=?";
		content.update(valuesCard, selection,
				new String[] { mOrderPojo.CartId });
	}

	/**
	 * Like getSubmitOrder, but it also writes the cash and credit amounts into the totals and
	 * marks the order as no longer editable, so the JSON saved by updateCard reloads as locked.
	 */
	private void completeFields() {

		// The member ID of the member moving volume (my user id)
		String userMemberID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

		if (mOrderPojo.submitOrder.Payment == null)
			mOrderPojo.submitOrder.Payment = new Payment();
		if (mOrderPojo.submitOrder.Payment.Cash == null)
			mOrderPojo.submitOrder.Payment.Cash = new Cash();

		mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
		try {
			mOrderPojo.submitOrder.Payment.Cash.Amount = Double
					.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception ex) {
		}

		// CorporateId
		mOrderPojo.submitOrder.Payment.CorporateID = userMemberID;
		mOrderPojo.submitOrder.Consumer.CorporateID = userMemberID;

		// Preparamos la info
		mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
		mOrderPojo.submitOrder.Consumer.MemberType = "Customer";

		mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
		mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

		// IN Order
		mOrderPojo.submitOrder.Order.CorporateID = userMemberID;
		mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
		mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
		mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
		mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
		// Items are copied only for an editable order, so a locked order keeps the items it was
		// saved with.
		if (isOrderEditable)
			mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;

		mOrderPojo.submitOrder.Order.PriceType = "Customer";
		mOrderPojo.submitOrder.Order.OrderType = "Order";

		String strCash = cashcarryOrderCashAmountPopup.getText().toString();
		// Unlike the cash parse above, an empty field gives 0 here; a non-empty field that does
		// not parse would throw out of this method.
		mOrderPojo.totals.initialOrderTotals.CashAmount = (strCash.length() > 0) ? Double
				.parseDouble(strCash) : 0;
		String strCredit = cashcarryOrderCreditAmountPopup.getText().toString();
		mOrderPojo.totals.initialOrderTotals.CreditAmount = (strCredit.length() > 0) ? Double
				.parseDouble(strCredit) : 0;

		// Points the submit order at the updated totals, so the cash and credit amounts travel
		// with it.
		mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.initialOrderTotals;

		// Una vez introducido el pago ya no se podrá modificar el pedido
		mOrderPojo.editableOrder = false;
	}

	/**
	 * Formateamos los datos a mostrar con punto como separador decimal
	 */
	private String formatNumber(final double d, final int _maxScale) {

		// Rounds to exactly _maxScale decimals with no grouping, then forces a dot. Example:
		// 1234.5 with 2 gives "1234.50", including under a locale that writes "1234,50".
		NumberFormat nf = NumberFormat.getNumberInstance();
		nf.setMaximumFractionDigits(_maxScale);
		nf.setMinimumFractionDigits(_maxScale);
		nf.setMinimumIntegerDigits(1);
		nf.setGroupingUsed(false);

		return nf.format(d).replace(",", ".");
	}

	/**
	 * Carga la información y configuración necesaria y crea el adaptador
	 */
	private void loadSettingAndCreateAdapter() {

		// Reads the gateway settings first, then the states and the card trademarks, then parses
		// the order JSON and builds the adapter around all of them.
		List<Setting> settings = commonModuleManager.getSettings();

		List<State> states = new ArrayList<State>();
		List<TradeMark> tradeMarks = new ArrayList<TradeMark>();

		int size = settings.size();
		String key;
		Setting setting;

		// When a key appears more than once, the last matching setting wins.
		for (int i = 0; i < size; i++) {
			setting = settings.get(i);
			key = setting.key;
			if (key.equals("PaymentsNetworkUrl")) {
				paymentURL = setting.value;
			} else if (key
					.equals("PaymentsNetworkAccount")) {
				paymentUserName = setting.value;
			} else if (key
					.equals("PaymentsNetworkPassword")) {
				paymentPassword = setting.value;
			}
		}

		String value = null;
		String key2 = null;
		// A second pass over the same settings picks up the states list and the trademark list as
		// JSON strings.
		for (int i = 0; i < size; i++) {
			setting = settings.get(i);
			key = setting.key;
			if (key.equals("States_en")) {
				value = setting.value;
			}

			if (key.equals("CardTrademarks")) {
				key2 = setting.value;
			}
		}
		// With no States_en setting, the state list comes from a default string resource.
		if (value == null) {
			value = getString(R.string.SETTINGS_STATES_DEFAULT);
		}

		// Each entry needs an id and a description. A bad entry stops the parse, and the states
		// added before it are kept.
		if (value != null) {
			JSONArray js;
			try {
				js = new JSONArray(value);
				for (int i = 0; i < js.length(); i++) {
					JSONObject o = js.getJSONObject(i);
					State state = new State();
					state.id = o.getString("id");
					state.description = o.getString("description");
					states.add(state);

				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

		}

		if (key2 != null) {
			JSONArray js2;
			try {
				js2 = new JSONArray(key2);
				for (int i = 0; i < js2.length(); i++) {
					JSONObject o = js2.getJSONObject(i);
					TradeMark state = new TradeMark();
					state.id = o.getString("id");
					state.description = o.getString("description");
					state.gatewayId = o.getString("gatewayId");
					tradeMarks.add(state);

				}
			} catch (JSONException ex) {
				ex.printStackTrace();
			}

		}

		// Parsed here as well as in onResume, because the adapter is created from this instance
		// and needs the editable flag first.
		mOrderPojo = gson.fromJson(ponm.getJsonData(),
				OrderPojo.class);

		// Para usuarios no anónimos en cash & carry, la orden solo es
		// editable si tienen cuenta de merchant
		if (mOrderPojo.editableOrder && !authenticatorModule.isAnonymousUser()
				&& getResources().getBoolean(R.bool.cashCarry)) {
			// Only a user who is not anonymous, in cash-and-carry mode, loses editing, and only
			// when no merchant extension exists.
			mOrderPojo.editableOrder = existMerchantAccount();
		}

		// Needs the pager found in onViewCreated and the lists built above; the adapter is created
		// only here.
		mCardInfoAdapter = new CardInfoViewAdapter(pager, CardInfoAdapter.FLOW_ORDER, states,
				mOrderPojo, tradeMarks);

	}

	/**
	 * True only when the profile has the merchant extension; a LeapException counts as having
	 * none.
	 */
	private boolean existMerchantAccount() {
		boolean exist = false;

		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO userMerchantAccount = authenticatorModule.getExtension(
					profile, EXTENSION_USER_MERCHANT_ACCOUNT);
			if (userMerchantAccount != null) {
				exist = true;
			}

		} catch (LeapException e) {
		}

		return exist;
	}

	/**
	 * Verifica si el usuario tiene extensión que contiene el user y pass del
	 * payment hub
	 */
	private void verifyMerchantAccount() {

		// Overrides the user name and password from the settings with the ones stored in the
		// user's extension. Without the extension, or if lookup fails, the earlier values stay,
		// and a JSON error keeps whatever was already set.
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO userMerchantAccount = authenticatorModule.getExtension(
					profile, EXTENSION_USER_MERCHANT_ACCOUNT);
			if (userMerchantAccount != null) {
				String json = userMerchantAccount.getValue();

				JSONObject o;
				try {
					o = new JSONObject(json);

					// Both keys must be present; if the user name parses but the password does
					// not, only the user name is replaced.
					paymentUserName = o.getString("Username");
					paymentPassword = o.getString("Password");

				} catch (JSONException ex) {
					ex.printStackTrace();
				}
			}

		} catch (LeapException e) {
		}
	}

	/**
	 * Sends an Auth for the card at cardIndex; the approved reply leads to executeCapture on the
	 * same card.
	 */
	private void executeAuth() {

		List<Card> lstCards = mCardInfoAdapter.getCards();
		// The card being charged or voided now
		Card card = lstCards.get(cardIndex);

		// Each value falls back to its default only when it is still null.
		String paymentURL2 = null;
		if (paymentURL != null) {
			paymentURL2 = paymentURL;
		} else {
			paymentURL2 = WS_URL_DEFAULT;
		}

		String paymentUserName2 = null;
		if (paymentUserName != null) {
			paymentUserName2 = paymentUserName;
		} else {
			paymentUserName2 = WS_USERNAME_DEFAULT;
		}

		String paymentPassword2 = null;
		if (paymentPassword != null) {
			paymentPassword2 = paymentPassword;
		} else {
			paymentPassword2 = WS_PASSWORD_DEFAULT;
		}

		// The cart ID is the invoice number, so every card of the order is sent under the same
		// InvNum.
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", paymentUserName2));
		params.add(new BasicNameValuePair("Password", paymentPassword2));
		params.add(new BasicNameValuePair("TransType", "Auth"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
				+ card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		// Each card sends only its own amount, not the order total.
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", ""));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));

		// Execute task
		Executor executor = Executors.newSingleThreadExecutor();
		// A new single-thread executor is created for each request and runs the task's future. The
		// reply returns through onResponse, tagged with the action string "Auth".
		executor.execute(new GatewayTask(getActivity(), this, "Auth", paymentURL2,
				params).future());
	}

	/**
	 * Sends a Force for the same card and amount as the Auth just approved; its reply decides
	 * whether the next card or the submit follows.
	 */
	private void executeCapture() {

		List<Card> lstCards = mCardInfoAdapter.getCards();
		// The card being charged or voided now
		Card card = lstCards.get(cardIndex);

		String paymentURL2 = null;
		if (paymentURL != null) {
			paymentURL2 = paymentURL;
		} else {
			paymentURL2 = WS_URL_DEFAULT;
		}

		String paymentUserName2 = null;
		if (paymentUserName != null) {
			paymentUserName2 = paymentUserName;
		} else {
			paymentUserName2 = WS_USERNAME_DEFAULT;
		}

		String paymentPassword2 = null;
		if (paymentPassword != null) {
			paymentPassword2 = paymentPassword;
		} else {
			paymentPassword2 = WS_PASSWORD_DEFAULT;
		}

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", paymentUserName2));
		params.add(new BasicNameValuePair("Password", paymentPassword2));
		// Apart from this transaction type and the tag below, the request is identical to the Auth
		// one.
		params.add(new BasicNameValuePair("TransType", "Force"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
				+ card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", ""));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));

		// Execute task
		Executor executor = Executors.newSingleThreadExecutor();
		// Tagged "Force", so onResponse takes the branch that advances cardIndex or submits the
		// order.
		executor.execute(new GatewayTask(getActivity(), this, "Force", paymentURL2,
				params).future());
	}

	/**
	 * Sends a Void for the card at cardIndex with the same fields as the charge; each reply
	 * triggers the Void of the card before it.
	 */
	private void executeVoide() {

		List<Card> lstCards = mCardInfoAdapter.getCards();
		// The card being charged or voided now
		Card card = lstCards.get(cardIndex);

		String paymentURL2 = null;
		if (paymentURL != null) {
			paymentURL2 = paymentURL;
		} else {
			paymentURL2 = WS_URL_DEFAULT;
		}

		String paymentUserName2 = null;
		if (paymentUserName != null) {
			paymentUserName2 = paymentUserName;
		} else {
			paymentUserName2 = WS_USERNAME_DEFAULT;
		}

		String paymentPassword2 = null;
		if (paymentPassword != null) {
			paymentPassword2 = paymentPassword;
		} else {
			paymentPassword2 = WS_PASSWORD_DEFAULT;
		}

		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		params.add(new BasicNameValuePair("UserName", paymentUserName2));
		params.add(new BasicNameValuePair("Password", paymentPassword2));
		// The only field that differs from the Auth and Force requests.
		params.add(new BasicNameValuePair("TransType", "Void"));
		params.add(new BasicNameValuePair("CardNum", card.Number));
		params.add(new BasicNameValuePair("ExpDate", card.ExpirationMonth
				+ card.ExpirationYear));
		params.add(new BasicNameValuePair("MagData", ""));
		params.add(new BasicNameValuePair("NameOnCard", card.CardName));
		params.add(new BasicNameValuePair("Amount", String.valueOf(card.Amount)));
		params.add(new BasicNameValuePair("InvNum", mOrderPojo.CartId));
		params.add(new BasicNameValuePair("PNRef", ""));
		params.add(new BasicNameValuePair("Zip", card.Address_2.Zip));
		params.add(new BasicNameValuePair("Street", card.Address_2.Address1));
		params.add(new BasicNameValuePair("CVNum", ""));
		params.add(new BasicNameValuePair("ExtData", ""));

		// Execute task
		Executor executor = Executors.newSingleThreadExecutor();
		// Tagged "Void", so onResponse decrements cardIndex and voids the earlier card until index
		// 0 is done.
		executor.execute(new GatewayTask(getActivity(), this, "Void", paymentURL2,
				params).future());
	}
}
