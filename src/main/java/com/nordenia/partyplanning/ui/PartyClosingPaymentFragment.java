/*
 * Runs the payment step that closes a party's host order: it reads the checkout state as JSON from
 * the navigation manager, shows the amount still owed while card amounts are entered, and on
 * Finish authorises every card, then captures every card, then submits the order. Each gateway
 * call runs on its own executor and reports back through onResponse with the card's index, which
 * starts the call for the next card, so cards are handled strictly one after another. Auth and
 * capture replies are kept in lists in card order. Error dialogs ask the user to retry, void or go
 * on, and their ids lead to onPositiveClick and onNegativeClick. After the order is saved, the
 * cart and party rows are marked closed and the activity finishes.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.content.ContentValues;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.gateway.optimal.entity.Request;
import com.nordenia.gateway.optimal.entity.Response;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.OptimalPaymentUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.task.GatewayOPListener;
import com.nordenia.partyplanning.core.task.GatewayOPTask;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CardInfoAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

public class PartyClosingPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
		TaskListener, GatewayOPListener, TotalsView.OnDonationsClickListener {
	private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Last card amount the user typed, parsed as a number; an empty field counts as 0.
	 */
	private double cardCredit;

	/**
	 * Pager adapter that holds the card pages; the card list and running card total are read from
	 * it at every step.
	 */
	private CardInfoAdapter mCardInfoAdapter;
	/**
	 * Checkout state read from the navigation manager's JSON and written back on pause and on
	 * submit.
	 */
	private CheckOutPojo data;
	private PartyClosingNavigationManager partyClosingNavManager;

	private ViewPager pager;

	private TextView partyPaymentPending;

	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * False when the order was already submitted; then the cards come from the stored payment and
	 * Finish only leaves the screen.
	 */
	private boolean isOrderEditable = true;

	/**
	 * Set once the flow ends, so onPause does not write the checkout state back over the cleared
	 * "{}".
	 */
	private boolean isFlowFinished = false;

	/**
	 * Starts at -1 to mean not yet computed; Finish only goes ahead when this is exactly 0.
	 */
	private double totalPendingPayment = -1;

	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	/**
	 * Gateway replies kept in card order: index i of each list belongs to card i of the adapter,
	 * and capture and void calls read the auth id from responsesAuth by that index.
	 */
	private List<Response> responsesAuth = new ArrayList<Response>();
	private List<Response> responsesCapture = new ArrayList<Response>();
	private String pnref;

	private boolean isGatewayPaymentTest;
	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private CommonsService commonModuleManager;

	@Inject
	private TTAHelper ttaService;

	/**
	 * Amount the cards must cover: the order total plus donations, with the order total rounded up
	 * to a whole unit first when RoundUp is set.
	 */
	private double totalAmount;

	/**
	 * First card index; every auth, capture and void chain starts here.
	 */
	private static final int INITIAL_INDEX_CARD = 0;

	/**
	 * Called as the user edits a card amount; it recomputes the pending amount or shows an error
	 * when the cards go over the total.
	 */
	private CardOrderInfoFragment.OnCreditCardAmountListener listener = new CardOrderInfoFragment.OnCreditCardAmountListener() {
		@Override
		public void onCreditAmountCard(final String amount) {
			// Accepts a comma as the decimal separator, so "12,50" parses as 12.5.
			String value = amount.replace(",", ".");
			try {
				cardCredit = value.length() > 0 ? Double.parseDouble(value) : 0.0d;
			} catch (NumberFormatException e) {
				// On unparsable input nothing is updated, and the last pending amount stays on
				// screen.
				return;
			}

			// Read before the adapter's total is reset below, so the check uses the card total as
			// it stands.
			double partialAmount = mCardInfoAdapter.getTotal();

			// Same rounding as totalAmount: TotalAmount 47.30 with Donations 2.00 gives
			// ceil(47.30) + 2.00 = 50.00.
			if (data.submitOrder.RoundUp) {
				mCardInfoAdapter.setTotalAmount(NumberUtils.round(
						Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations,
						2));
			} else {
				mCardInfoAdapter
						.setTotalAmount(data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations);
			}

			// With totalAmount 50.00 and cards adding up to 30.00 the pending amount becomes
			// 20.00; cards adding up to 55.00 show the payment error instead.
			if (cardCredit >= 0 && partialAmount <= totalAmount) {
				totalPendingPayment = totalAmount - partialAmount;
				partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
			} else {
				// Dialog id 1 has no case in the click handlers, so OK only closes it.
				DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 1,
						MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__confirmation_order_payment_error_message), getString(android.R.string.ok),
						null, null);
				showDialogOnTop(dialog);
			}
		}
	};

	@Override
	public View onCreateView(final LayoutInflater inflater, final ViewGroup container,
			final Bundle savedInstanceState) {
		return inflater.inflate(R.layout.partyplanning__fragment_party_closing_payment, container, false);
	}

	@Override
	public void onViewCreated(final View view, final Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.showActionBar(getActivity());
		}
		// Set here but not read anywhere in this class.
		isGatewayPaymentTest = true;

		mTotalsHelper.onViewCreated(view, this);
		partyPaymentPending = (TextView) view.findViewById(R.id.partyplanning__payment_pending);

		pager = (ViewPager) view.findViewById(R.id.pager);

		partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
		String title = partyClosingNavManager.getFragmentTitle(this);
		getActivity().setTitle(title);
		// Finish submits only when nothing is pending: a zero total submits at once, otherwise the
		// cards are validated and the auth chain starts from the first card.
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__finish), 0, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				if (totalPendingPayment == 0) {
					if (isOrderEditable) {
						if (totalAmount == 0) {
							sendSubmitOrder();
						} else {
							if (mCardInfoAdapter.getValidateData()) {
								// Earlier auth replies are dropped, so index i in the list again
								// matches card i.
								responsesAuth.clear();
								executeAuth(INITIAL_INDEX_CARD);
							}
						}
					} else {
						// A submitted order has nothing left to charge, so Finish only closes the
						// flow.
						goMyPartiesFragment();
					}
				} else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(PartyClosingPaymentFragment.this, 1,
							MyAlertDialogFragment.ARG_DIALOG_INFO, null,
							getString(R.string.party_planning_pending_payment_message), getString(android.R.string.ok), null,
							null);
					showDialogOnTop(dialog);
				}
			}
		}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
			@Override
			public void onClick(final View view) {
				// Back hides the action bar this screen showed, then returns to the previous
				// fragment.
				if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
					ActionBarCustomizationUtil.hideActionBar(getActivity());
				}
				getFragmentManager().popBackStack();
			}
		}, getActivity());

		String jsonData = partyClosingNavManager.getJsonData();
		// Everything below reads data, so the stored JSON must hold a full checkout.
		data = gson.fromJson(jsonData, CheckOutPojo.class);

		isOrderEditable = data.editableOrder;

		mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ORDER);
		// An editable order takes new card amounts through the listener and keeps donations
		// locked; a submitted order shows the cards it was paid with.
		if (isOrderEditable) {
			mTotalsHelper.disableDonationsButton();
			mCardInfoAdapter.setListener(listener);
		} else {
			mCardInfoAdapter.setCards(data.submitOrder.Payment.Cards);
		}

		// Keeps up to four pages on each side of the current one alive, so card pages scrolled
		// away are not destroyed with what was typed in them.
		pager.setOffscreenPageLimit(4);

		CirclePageIndicator titleIndicator = (CirclePageIndicator) view
				.findViewById(R.id.partyplanning__fragment_cards_indicators);
		titleIndicator.setViewPager(pager);

		if (data.submitOrder.RoundUp) {
			totalAmount = NumberUtils.round(Math.ceil(data.totals.initialOrderTotals.TotalAmount)
					+ data.totals.initialOrderTotals.Donations, 2);
		} else {
			totalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
		}
		// With nothing to pay the card pages are disabled, and Finish then submits without any
		// gateway call.
		if (totalAmount == 0) {
			mCardInfoAdapter.disableCards();
		}

		partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalAmount));
		mCardInfoAdapter.setTotalAmount(totalAmount);

		// Runs after totalAmount is set; only affects a submitted order.
		putData();
	}

	/**
	 * For a submitted order the card share is defined as total minus cash, so total minus cash
	 * minus that share works out to 0 and Finish is allowed.
	 */
	private void putData() {
		if (!isOrderEditable) {
			double cradCreditValue = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount
					- data.submitOrder.Payment.Cash.Amount;

			totalPendingPayment = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount - data.submitOrder.Payment.Cash.Amount
					- cradCreditValue;
			partyPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
		}
	}

	private boolean validateCard() {
		List<Card> cards = mCardInfoAdapter.getCards();
		for (Card card : cards) {
			CreditCardUtils.CardType type = CreditCardUtils.getCardType(card.Number);
			if (type == CreditCardUtils.CardType.INVALID) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Ids 2 to 5 come from the success, auth error and capture error dialogs shown in this class.
	 */
	@Override
	public void onPositiveClick(final int id) {
		switch (id) {
			// Success dialog: navigation is unlocked before leaving with the party marked closed.
			case 2:
				mDrawerItemClickListener.setNavigationAllowed(true);
				goMyPartiesFragment();
				break;
			// Some auth failed: every card's auth is voided, starting with the first card.
			case 3:
				executeVoideAuth(INITIAL_INDEX_CARD);
				break;
			// Partial capture failure, Retry: capturing restarts from the first card, which clears
			// the stored capture replies and captures every card again.
			case 4:
				executeCapture(INITIAL_INDEX_CARD);
				break;
			// Every capture failed and the user chose to try again.
			case 5:
				executeCapture(INITIAL_INDEX_CARD);
				break;
		}
	}

	@Override
	public void onNegativeClick(final int id) {
		// Partial capture failure, Cancel: the order is submitted with the captures that went
		// through.
		switch (id) {
			case 4:
				sendSubmitOrder();
				break;
			// Every capture failed and the user declined a retry: the auths are voided.
			case 5:
				executeVoideAuth(INITIAL_INDEX_CARD);
				break;
		}
	}

	@Override
	public void onHelpClick(final int id) {

	}

	/**
	 * Ends the flow without a result; the stored checkout JSON is cleared first.
	 */
	public void goInitialFragment() {
		isFlowFinished = true;
		partyClosingNavManager.setJsonData("{}");
		getActivity().finish();
	}

	/**
	 * Ends the flow, returning RESULT_OK with "partyClosed" set to true to the activity that
	 * started it.
	 */
	public void goMyPartiesFragment() {
		isFlowFinished = true;
		partyClosingNavManager.setJsonData("{}");
		PartyClosingActivity activity = (PartyClosingActivity) getActivity();
		Intent resultIntent = new Intent();
		resultIntent.putExtra("partyClosed", true);
		activity.setResult(Activity.RESULT_OK, resultIntent);
		activity.finish();
	}

	@Override
	public void onDialogShow(final DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(final DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	/**
	 * Gateway callback for one card; index is the card the reply belongs to, and typeMessage is
	 * the step name passed when the task was started.
	 */
	@Override
	public void onResponse(final int index, final String typeMessage, final Response responseOPGateway) {
		int nextIndex = index + 1;
		switch (typeMessage) {
			case "auths":
				responsesAuth.add(responseOPGateway);
				// Auths are sent one card at a time; the error check waits for the reply for the
				// last card.
				if (nextIndex != mCardInfoAdapter.getCards().size()) {
					executeAuth(nextIndex);
				} else {
					if (OptimalPaymentUtils.hasErrorsAuth(responsesAuth)) {
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 3,
								MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
								getString(R.string.party_planning__error_auth), getString(android.R.string.ok), null, null);
						showDialogOnTop(dialog);
					} else {
						executeCapture(INITIAL_INDEX_CARD);
					}
				}
				break;
			case "voidauths":
				// Each voided card starts the void for the next; executeVoideAuth ignores an index
				// past the last card, so the chain stops there.
				if (responseOPGateway.error == null) {
					executeVoideAuth(nextIndex);
				} else {
					// Dialog id 6 has no case in the click handlers, so OK only closes it.
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 6, MyAlertDialogFragment.ARG_DIALOG_ERROR,
							getString(R.string.stencil__dialog_Error), getString(R.string.party_planning__error_void_auth),
							getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				}
				break;
			case "settlements":
				// Every capture reply is stored in card order, so index i belongs to card i.
				responsesCapture.add(responseOPGateway);

				if (nextIndex != mCardInfoAdapter.getCards().size()) {
					executeCapture(nextIndex);
				} else {
					// With two cards, two failed captures give dialog 5, one failure gives dialog
					// 4, and none submits the order.
					if (countFailedCaptures() == mCardInfoAdapter.getCards().size()) {// All payment group fail capture
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5,
								MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_Error),
								getResultCard(true).toString(), getString(R.string.party_planning__error_all_capture_yes),
								getString(R.string.party_planning__error_all_capture_no), null);
						showDialogOnTop(dialog);
					} else if (countFailedCaptures() > 0) {
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4,
								MyAlertDialogFragment.ARG_DIALOG_GENERAL, getString(R.string.stencil__dialog_Error),
								getResultCard(false).toString(), getString(R.string.party_planning__error_capture_retry),
								getString(R.string.party_planning__error_capture_cancel), null);
						showDialogOnTop(dialog);
					} else {// All captures succeeded, submit the order
						sendSubmitOrder();
					}
				}
				break;
		}
	}

	/**
	 * The reply comes back through onResponse(String, String) or onError.
	 */
	private void sendSubmitOrder() {
		Executor executor = Executors.newSingleThreadExecutor();
		executor.execute(new MessengerTask(getActivity(), this, getSubmitOrder(), "PPSubmitOrder").future());
	}

	/**
	 * Counts capture replies that carry an error.
	 */
	private int countFailedCaptures() {
		int failed = 0;
		for (Response response : responsesCapture) {
			if (response.error != null) {
				failed++;
			}
		}
		return failed;
	}

	/**
	 * Lists each card whose capture failed as its number and the gateway message, one per line,
	 * then a blank line and the summary text for all or some failures.
	 */
	private StringBuilder getResultCard(boolean isAllCapture) {
		StringBuilder result = new StringBuilder();
		for (int i = 0; i < responsesCapture.size(); i++) {
			Response response = responsesCapture.get(i);
			if (response.error == null) {
				continue;
			}
			// Capture replies are stored in card order, so reply i belongs to card i.
			Card card = mCardInfoAdapter.getCards().get(i);
			result.append(card.Number + "-" + response.error.message);
			result.append(System.getProperty("line.separator"));
		}
		result.append(System.getProperty("line.separator"));
		if (isAllCapture) {
			result.append(getString(R.string.party_planning__error_all_capture));
		} else {
			result.append(getString(R.string.party_planning__error_capture));
		}
		return result;
	}

	@Override
	public void onResponse(final String messageType, final String msg) {
		proccessSubmitOrder(msg);
	}

	@Override
	public void onError(final String messageType, final Exception e) {
		// Falls back to the generic error text when there is no exception or it has no message.
		String message = (e != null && e.getMessage() != null) ? e.getMessage() : getString(R.string.stencil__dialog_Error);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
				message, getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * A null parse result leaves the screen unchanged.
	 */
	private void proccessSubmitOrder(final String msg) {
		SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);
		if (respSubmitOrder != null) {
			// An error with a non-empty ErrorCode is shown; otherwise the order counts as saved.
			if (respSubmitOrder.Error != null && !respSubmitOrder.Error.ErrorCode.isEmpty()) {
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 1, respSubmitOrder.Error, errorTitle,
						getString(android.R.string.ok));
				showDialogOnTop(dialogFragment);
			} else {
				// Cart and party rows are marked closed before the success dialog.
				updateCartClosed();
				sendTTA();

				SharedPreferences preferences = getActivity().getSharedPreferences("Session", Activity.MODE_PRIVATE);
				preferences.edit().putString("TO_NB_INFO", "{}").commit();

				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 2, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, null,
						getString(R.string.stencil__confirmation_order_success, mTotalsHelper.mTotals.initialOrderTotals.TotalAmount,
								respSubmitOrder.OrderId), getString(android.R.string.ok), null, null);
				// The dialog cannot be cancelled, so the user must tap OK (id 2), which leaves the
				// screen.
				dialog.setCancelable(false);
				showDialogOnTop(dialog);
				
				// Tells broadcast receivers that a payment finished in the party closing flow.
				Intent intent = new Intent();
		        intent.setAction("Payment");
		        intent.putExtra("isPartyClosing", true);
				getActivity().sendBroadcast(intent);
			}
		}
	}

	/**
	 * Fills data.submitOrder from the party's host order and the adapter's cards, saves the whole
	 * checkout, and returns the order as JSON.
	 */
	private String getSubmitOrder() {
		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}

		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}

		List<Card> cards = new ArrayList<Card>();
		// Each card gets the id from its auth reply at the same index, so there must be one auth
		// reply per card.
		for (int i = 0; i < mCardInfoAdapter.getCards().size(); i++) {
			Card card = mCardInfoAdapter.getCards().get(i);
			card.CapturedResult = responsesAuth.get(i).id;
			cards.add(card);
		}
		data.submitOrder.Payment.Cards = cards;

		data.submitOrder.OrderId = data.party.HostOrder.OrderId;
		data.submitOrder.CorporateId = data.party.CorporateId;
		data.submitOrder.OrderType = data.party.HostOrder.OrderType;
		data.submitOrder.PartyId = data.partyId;
		data.submitOrder.HostId = data.party.HostOrder.Customer.MemberId;
		data.submitOrder.ShipMethod = data.party.HostOrder.ShipMethod;
		data.submitOrder.PriceType = data.party.HostOrder.PriceType;
		data.submitOrder.Customer = data.party.HostOrder.Customer;
		data.submitOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
		data.submitOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;
		data.submitOrder.Items = data.Order.OrderItems;
		data.submitOrder.Specials = data.party.HostOrder.Specials;
		data.submitOrder.Rewards = data.Order.Rewards;

		data.submitOrder.AdditionalData.put("IsHostOrder", "YES");

		// The checkout with the order fields filled in is saved to the navigation manager, so the
		// stored state matches what is sent.
		partyClosingNavManager.setJsonData(gson.toJson(data));

		return gson.toJson(data.submitOrder);
	}

	private void updateCard() {
		completeFields();
		data.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
	}

	/**
	 * Marks the order as no longer editable in memory and in storage, then updates the cart row
	 * and the party row.
	 */
	private void updateCartClosed() {
		data.editableOrder = false;
		isOrderEditable = false;
		ContentUriCarts contentCart = new ContentUriCarts(getActivity());

		int flags = contentCart.getStatusFlags(data.cartId);
		// Sets bit 0 and keeps the other flag bits: flags 4 become 5.
		flags = flags | 0x1;

		ContentValues valuesCard = new ContentValues();
		valuesCard.put("sincronized", flags);
		valuesCard.put("total", String.valueOf(totalAmount));
		// The whole checkout, already marked not editable, goes into extra_data.
		valuesCard.put("extra_data", gson.toJson(data));
		contentCart.update(valuesCard, "cart_id=?", new String[] { data.cartId });

		StencilContentUri content = new StencilContentUri(getActivity());

		ContentValues valuesParty = new ContentValues();
		valuesParty.put("state", 3);
		getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty, "party_id=?",
				new String[] { data.partyId });
	}

	private void completeFields() {

		data.submitOrder.OrderId = data.party.HostOrder.OrderId;
		data.submitOrder.CorporateId = data.party.CorporateId;
		data.submitOrder.OrderType = data.party.HostOrder.OrderType;
		data.submitOrder.PartyId = data.partyId;
		data.submitOrder.HostId = data.party.HostOrder.Customer.MemberId;
		data.submitOrder.ShipMethod = data.party.HostOrder.ShipMethod;
		data.submitOrder.PriceType = data.party.HostOrder.PriceType;
		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}

		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}

		data.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
		data.submitOrder.Customer = data.party.HostOrder.Customer;
		data.submitOrder.BillAddress = data.party.HostOrder.Customer.BillAddress;
		data.submitOrder.ShipAddress = data.party.HostOrder.Customer.ShipAddress;

		if (isOrderEditable) {
			data.submitOrder.Items = data.Order.OrderItems;
		}

		data.submitOrder.RoundUp = true;

		data.editableOrder = false;
	}

	private void verifyMerchantAccount() {
		try {
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			ExtensionVO extVOMerchantAccount = authenticatorModule.getExtension(profile, EXTENSION_MERCHANT_ACCOUNT);
			if (extVOMerchantAccount != null) {
				String jsonCredentials = extVOMerchantAccount.getValue();
				JSONObject creds = new JSONObject(jsonCredentials);
				paymentUserName = creds.getString("Username");
				paymentPassword = creds.getString("Password");
			}
		} catch (LeapException e) {

		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	private void loadSetting() {
		List<Setting> settings = commonModuleManager.getSettings();
		Setting setting;
		for (int i = 0; i < settings.size(); i++) {
			setting = settings.get(i);
			if (setting.key.equals("PaymentsNetworkUrl")) {
				paymentURL = setting.value;
			} else if (setting.key.equals("PaymentsNetworkAccount")) {
				paymentUserName = setting.value;
			} else if (setting.key.equals("PaymentsNetworkPassword")) {
				paymentPassword = setting.value;
			}
		}
	}

	/**
	 * Sends one card's auth; an index past the last card does nothing.
	 */
	private void executeAuth(final int indexCard) {
		List<Card> cards = mCardInfoAdapter.getCards();
		if (indexCard < cards.size()) {
			Card card = cards.get(indexCard);
			Request requestGateway = OptimalPaymentUtils.getRequestGatewayAuth(card, data);
			Executor executor = Executors.newSingleThreadExecutor();
			// The index goes along with the task, so the reply in onResponse names the card.
			executor.execute(new GatewayOPTask(getActivity(), this, indexCard, "", "auths", requestGateway).future());
		}
	}

	private void executeCapture(final int indexCard) {
		// A capture chain from the first card, first run or retry, starts with an empty reply list
		// so indexes match cards again.
		if (indexCard == INITIAL_INDEX_CARD) {
			responsesCapture.clear();
		}
		List<Card> cards = mCardInfoAdapter.getCards();
		if (indexCard < cards.size()) {
			Request requestCapture = OptimalPaymentUtils.getRequestGatewayCapture(data.partyId);
			// Captures the card by the id from its auth reply at the same index.
			String idPayment = responsesAuth.get(indexCard).id;
			Executor executor = Executors.newSingleThreadExecutor();
			executor.execute(new GatewayOPTask(getActivity(), this, indexCard, idPayment, "settlements", requestCapture)
					.future());
		}
	}

	/**
	 * Voids one card's auth by the id from its auth reply; an index past the last card does
	 * nothing.
	 */
	private void executeVoideAuth(final int indexCard) {
		List<Card> cards = mCardInfoAdapter.getCards();
		if (indexCard < cards.size()) {
			Request requestVoidAuth = OptimalPaymentUtils.getRequestGatewayVoidAuth(data.partyId);
			String idPayment = responsesAuth.get(indexCard).id;
			Executor executor = Executors.newSingleThreadExecutor();
			executor.execute(new GatewayOPTask(getActivity(), this, indexCard, idPayment, "voidauths", requestVoidAuth)
					.future());
		}
	}

	@Override
	public void onPause() {
		super.onPause();
		// Keeps edits across a pause unless the flow has ended.
		if (!isFlowFinished) {
			String jsonData = gson.toJson(data);
			partyClosingNavManager.setJsonData(jsonData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Copies the checkout totals into the totals view before it is refreshed.
		mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
		mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
		mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
		mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
		mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
		// TotalAmount uses the same rounding and donation rule as totalAmount.
		if (data.submitOrder.RoundUp) {
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(
					Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations, 2);
		} else {
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount
					+ data.totals.initialOrderTotals.Donations;
		}

		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * Sends one log for the order total, then one per ordered item with its SKU, quantity and
	 * price.
	 */
	private void sendTTA() {
		String elementGroup = "UseFeature";
		String elementType = "OrderPlacement";
		String elementName = "HostOrder";
		String elementIdentifier = "";
		String details = "";
		String detailActions = "action=placeOrder;orderTotal=" + data.totals.initialOrderTotals.TotalAmount;
		ttaService.sendLog(elementGroup, elementType, elementName, detailActions, elementIdentifier, details);

		// Items are set by getSubmitOrder, which runs before a successful submit calls this.
		List<OrderItem> items = data.submitOrder.Items;

		for (OrderItem item : items) {
			elementName = item.Sku;
			detailActions = "action=orderedSKU;" + "items=" + item.Qty + ";" + "itemPrice=" + item.Price + ";";
			ttaService.sendLog(elementGroup, elementType, elementName, detailActions, elementIdentifier, details);
		}
	}

	@Override
	public void OnDonationsClick() {
		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		Bundle donationsBundle = new Bundle();
		donationsBundle.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
		donationsBundle.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
		donationsBundle.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
		donationsBundle.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
		donationsBundle.putBoolean("extraDonationsEditable", isOrderEditable);

		donationsFragment.setArguments(donationsBundle);

		showDialogOnTop(donationsFragment);
	}
}
