/*
 * Runs the payment screen that closes a party: it submits the host order, marks the local cart
 * closed and can then close the party on the server. The checkout state arrives as JSON from
 * PartyClosingNavigationManager and is turned into a CheckOutPojo in onViewCreated. It is changed
 * by the submit, written back on pause and cleared when the flow ends. The Finish button validates
 * payment and sends a PPSubmitOrder request through MessengerTask, and onResponse sends each reply
 * to its handler by message type. After a successful submit, either a confirmation appears or the
 * user is asked whether to close the party with a PPCloseParty request. Dismissing the
 * confirmation finishes the activity with a partyClosed result.
 */
package com.nordenia.partyplanning.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.responses.ClosePartyResponse;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.interfaces.SamplerOrderPaymentInfoInterface;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import io.card.payment.CreditCard;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class NewPartyClosingPaymentFragment extends BaseFragment implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener,
		TotalsView.OnDonationsClickListener {

	@Inject
	private MobileLibraryManager mobileLibraryManager;
	private int MY_SCAN_REQUEST_CODE = 100;
	private static final int INITIAL_INDEX_CARD = 0;
	private static final String EXTENSION_MERCHANT_ACCOUNT = "UserMerchantAccount";

	@Inject
	private SamplerOrderPaymentInfoInterface samplerOrderPaymentInfoInterface;

	@Inject
	private TTAHelper ttaService;

	private PartyClosingNavigationManager partyClosingNavManager;
	// view widgets
	private List<PopupEditText> validables;
	private Button billingLookupZipButton;
	/**
	 * Order id from a successful submit response, shown in the confirmation message by
	 * showDialogClose; it stays null until a submit succeeds.
	 */
	private String mRespondeOrderId;
	private TextView rightButton;

	/**
	 * Feeds the totals widget; onResume copies the checkout totals into its mTotals before calling
	 * updateTotals.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	@Inject
	private DrawerItemClickListener mDrawerItemClickListener;

	/**
	 * Checkout state read from the navigation manager's JSON in onViewCreated. getSubmitOrder and
	 * the cart updates change it, and onPause and getSubmitOrder write it back as JSON so the step
	 * can be rebuilt.
	 */
	private CheckOutPojo data;

	/*
	 * Is the total amount to be paid
	 */
	private double totalAmount;

	private static final int ALERT_CLOSE_PARTY = 10;

	/**
	 * Seeded from data.editableOrder and set false once a submit succeeds. When false, the Finish
	 * button only leaves the flow, or warns about a blocked cart, instead of submitting again.
	 */
	private boolean isOrderEditable = true;

	/**
	 * Set by goMyPartiesFragment so that onPause does not write the checkout state back over the
	 * "{}" just stored in the navigation manager.
	 */
	private boolean isFlowFinished = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater
				.inflate(
						R.layout.partyplanning__fragment_party_closing_payment_new,
						container, false);
	}

	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

        // Makes sure the action bar is visible before makeActionBar puts the custom title and the
        // Finish and Back buttons on it.
        if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

		billingLookupZipButton = (Button) v.findViewById(R.id.stencil__payment_billing_lookup_zip);

		// set up totals view
		mTotalsHelper.onViewCreated(v, this);

		partyClosingNavManager = new PartyClosingNavigationManager(
				getActivity());
		String title = partyClosingNavManager.getFragmentTitle(this);

		// set up action bar
		getActivity().setTitle(title);
		ActionBarCustomizationUtil
				.makeActionBar(
						title,
						getString(R.string.stencil__finish),
						0,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// For an editable order, the host order must have items and the
								// payment must pass. Payment passes when the total is above zero
								// with valid fields and a valid card, or when the total is exactly
								// zero and no card is needed. A blocked cart shows a message
								// instead of submitting.
								if (isOrderEditable) {
									if (data.party.HostOrder.Items.size() != 0) {
										if ((totalAmount > 0.00
												&& check(true) && samplerOrderPaymentInfoInterface
													.validateCard())
												|| totalAmount == 0.00) {
											if (!isBloquedCart()) {
												sendSubmitOrder();
											} else {
												DialogFragment dialog = MyAlertDialogFragment
														.newInstance(
																NewPartyClosingPaymentFragment.this,
																1,
																2,
																null,
																getString(R.string.stencil__cart_bloqued_message),
																getString(android.R.string.ok),
																null, null);
												showDialogOnTop(dialog);
											}
										}
									} else {
										String message = getString(R.string.party_planning__closing_host_no_items);
										DialogFragment dialog = MyAlertDialogFragment
												.newInstance(
														NewPartyClosingPaymentFragment.this,
														1,
														2,
														getString(R.string.stencil__dialog_Error),
														message,
														getString(android.R.string.ok),
														null, null);
										showDialogOnTop(dialog);
									}
								} else {
									// Once the order has been submitted, Finish just leaves the
									// flow, unless the local cart record is marked blocked.
									if (isBloquedCart()) {
										DialogFragment dialog = MyAlertDialogFragment
												.newInstance(
														NewPartyClosingPaymentFragment.this,
														1,
														2,
														null,
														getString(R.string.stencil__cart_bloqued_message),
														getString(android.R.string.ok),
														null, null);
										showDialogOnTop(dialog);
									} else {
										goMyPartiesFragment();
									}

								}
							}
						}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								getFragmentManager().popBackStack();
							}
						}, getActivity());

		// This must run before anything below reads data; the Finish listener above also reads
		// data, but only when clicked, which is later.
		String jsonData = partyClosingNavManager.getJsonData();
		data = gson.fromJson(jsonData, CheckOutPojo.class);

		isOrderEditable = data.editableOrder;

		// Zip code look up button ------------------------------
		if (billingLookupZipButton != null && Utils.hasPP(getActivity())) {
			billingLookupZipButton.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							// The button's tag switches it between two roles: "Lookup" sends the
							// billing zip to the server, and "Clear" resets the zip fields and
							// turns the button back into a lookup button.
							if (billingLookupZipButton.getTag() == "Lookup") {
								String zipCode = samplerOrderPaymentInfoInterface
										.getBillingZip();
								// Zips shorter than five characters are rejected at once with the
								// invalid-zip dialog, and no request is sent.
								if (zipCode.length() >= 5) {
									try {
										JSONObject lookupZipJS = new JSONObject();
										lookupZipJS.put("Zip", zipCode);
										MessengerTask
												.execute(
														getActivity(),
														NewPartyClosingPaymentFragment.this,
														lookupZipJS,
														"PPZipLookup");
									} catch (JSONException e) {
										// If building the request JSON fails, the error is only
										// printed and no lookup is sent.
										e.printStackTrace();
									}
								} else {
									DialogFragment dialog = MyAlertDialogFragment
											.newInstance(
													NewPartyClosingPaymentFragment.this,
													5,
													3,
													null,
													getString(R.string.party_planning_zipcode_lookup_invalid),
													getString(android.R.string.ok),
													null, null);
									showDialogOnTop(dialog);
								}
							} else if (billingLookupZipButton.getTag() == "Clear") {
								billingLookupZipButton
										.setText(getResources()
												.getString(
														R.string.stencil__enroll_lookup_zip));
								billingLookupZipButton.setTag("Lookup");
								samplerOrderPaymentInfoInterface
										.clearBillingZip();
							}
						}
					});
			
			// Sets the starting role; it is switched to "Clear" further down if the host order
			// already has a billing address.
			billingLookupZipButton.setTag("Lookup");
		}
		// --------------------------------------------------------------------

		// if there is a clear button ...
		Button clearBtn = (Button) v.findViewById(R.id.networkbuilder__clear_button);
		if (clearBtn != null) {
			clearBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Clearing replaces the card fields with an empty Card rather than clearing
					// each field.
					samplerOrderPaymentInfoInterface.fillCard(Card
							.createEmpty());
				}
			});
		}

		// if there is a read button ...
		Button readBtn = (Button) v.findViewById(R.id.networkbuilder__read_button);
		if (readBtn != null) {
			readBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Starts the external card reader; its result comes back through
					// onActivityResult.
					PaymentUtils.callCardReader(
							NewPartyClosingPaymentFragment.this.getActivity(),
							NewPartyClosingPaymentFragment.this);
				}
			});
		}

		// setup view
		samplerOrderPaymentInfoInterface.onViewCreated(v, isTablet());

		// Donations stay disabled on both paths. A submitted order also gets read-only payment
		// fields, a disabled zip lookup and the cards stored with the submit request.
		if (isOrderEditable) {
			mTotalsHelper.disableDonationsButton();
		} else {
			mTotalsHelper.disableDonationsButton();
			samplerOrderPaymentInfoInterface.editableField(false);
			billingLookupZipButton.setEnabled(false);
			samplerOrderPaymentInfoInterface.fillCards(data.submitOrder.Payment.Cards);
		}

		// With RoundUp the order total is rounded up to a whole unit before donations are added.
		// For example, 47.20 with 1.50 in donations gives ceil(47.20) = 48, and 48 + 1.50 = 49.50;
		// without RoundUp it is 48.70. onResume repeats the same calculation for the totals
		// widget.
		if  (data.submitOrder.RoundUp) {
			totalAmount = NumberUtils.round(Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations, 2);
		} else {
			totalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
		}

		// Nothing is charged on a zero total, so the payment fields and the zip lookup are locked;
		// getSubmitOrder also leaves the cards out in this case.
		if (totalAmount == 0) {
			samplerOrderPaymentInfoInterface.editableField(false);
			billingLookupZipButton.setEnabled(false);
		}

		// A saved billing address fills the form and puts the zip button in "Clear" mode, so its
		// next press resets the zip instead of looking it up.
		if (data.party.HostOrder.BillAddress != null) {
			samplerOrderPaymentInfoInterface
					.fillBillAddress(data.party.HostOrder.BillAddress);
			billingLookupZipButton
					.setText(getResources()
							.getString(
									R.string.stencil__enroll_lookup_zip_clear));
			billingLookupZipButton.setTag("Clear");
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);

		// Only card-scan results carry this extra; any other activity result is ignored here.
		if (data != null && data.hasExtra("io.card.payment.scanResult")) {
			CreditCard scanResult = data
					.getParcelableExtra("io.card.payment.scanResult");

			Card card = Card.createEmpty();
			// Spaces are removed from the formatted number, so "1234 5678 9012 3456" becomes
			// "1234567890123456". The expiry is copied only when the scanner reports it as valid,
			// and otherwise stays as Card.createEmpty left it.
			card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
			card.CardName = scanResult.cardholderName;
			if (scanResult.isExpiryValid()) {
				card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
				card.ExpirationYear = String.valueOf(scanResult.expiryYear);
			}
			samplerOrderPaymentInfoInterface.fillCard(card);

		}

	}

	/**
	 * MyAlertDialogFragmentListener interface
	 */

	@Override
	public void onPositiveClick(int id) {
		// Id 2 is the confirmation dialog from showDialogClose; accepting it allows drawer
		// navigation again and ends the flow. ALERT_CLOSE_PARTY is the "close the party?" question
		// from updateCartClosed, and answering yes sends the close request. Other ids do nothing.
		switch (id) {
		case 2:
			mDrawerItemClickListener.setNavigationAllowed(true);
			goMyPartiesFragment();
			break;
		case ALERT_CLOSE_PARTY:
			sendCloseParty();
			break;
		}
	}

	@Override
	public void onNegativeClick(int id) {
		// Answering no to closing the party still shows the order confirmation, so the flow can
		// end without closing the party.
		switch (id) {
		case 4:
			sendSubmitOrder();
			break;
		case ALERT_CLOSE_PARTY:
			showDialogClose();
		}
	}

	@Override
	public void onHelpClick(int id) {
	}

	/**
	 * Checks the local carts provider for this checkout's cartId; called both before submitting
	 * and when Finish is pressed on a submitted order.
	 */
	private boolean isBloquedCart() {
		ContentUriCarts contentCart = new ContentUriCarts(getActivity());
		return contentCart.isBloquedCart(data.cartId);
	}

	/**
	 * Updates only the local parties row for this partyId by setting its state column; it runs
	 * after the server reports the party as Closed.
	 */
	private void closeParty() {
		StencilContentUri content = new StencilContentUri(getActivity());

		ContentValues valuesParty = new ContentValues();
        valuesParty.put("state", 3);

		getActivity()
				.getContentResolver()
				.update(content.getPartiesUri(), valuesParty,
						"party_id=?",
						new String[] { data.partyId });
	}

	/**
	 * Stores "{}" as the navigation JSON and sets isFlowFinished so onPause keeps it. The activity
	 * then returns RESULT_OK with partyClosed=true. The cast assumes this fragment is hosted by
	 * PartyClosingActivity.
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

	/**
	 * MyAllertDialogFragment listener interface
	 */
	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	/**
	 * Task listener interface
	 */

	private void sendSubmitOrder() {
		// Builds the request with getSubmitOrder, which also saves the updated checkout state; the
		// reply comes back to onResponse as "PPSubmitOrder".
		MessengerTask.execute(getActivity(), this, getSubmitOrder(),
				"PPSubmitOrder");
	}

	@Override
	public void onError(String messageType, Exception e) {
		// Uses the exception's message when there is one, and the generic error text when the
		// exception or its message is null.
		String message = (e != null && e.getMessage() != null) ? e.getMessage() : getString(R.string.stencil__dialog_Error);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
				message, getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		// Each reply is sent to its handler by the message type it was sent with; any other type
		// is ignored.
		if ("PPSubmitOrder".equals(messageType)) {
			proccessSubmitOrder(msg);
		} else if ("PPZipLookup".equals(messageType)) {
			proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
		} else if ("PPCloseParty".equals(messageType)) {
			proccessCloseParty(msg);
		}

	}

	private void proccessZipLookup(ZipLookup zipLookup) {
		// A reply with a non-empty error code, or with no zip blocks, shows the same invalid-zip
		// dialog. Otherwise the user picks one block from a list.
		if (zipLookup.Error != null && !zipLookup.Error.ErrorCode.isEmpty()) {
			DialogFragment dialog = MyAlertDialogFragment
					.newInstance(
							NewPartyClosingPaymentFragment.this,
							5,
							3,
							null,
							getString(R.string.party_planning_zipcode_lookup_invalid),
							getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		} else {
			final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
			if (zipBlockList.size() > 0) {
				final ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(
						getActivity(), android.R.layout.simple_dropdown_item_1line,
						zipBlockList);

				AlertDialog dialog = new AlertDialog.Builder(getActivity())
						.setAdapter(adapterLeads,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int which) {
										// The chosen block fills the billing fields, and the
										// button switches to "Clear" so the choice can be undone.
										ZipBlock value = zipBlockList
												.get(which);
										samplerOrderPaymentInfoInterface
												.setBillingZipBlockData(value);
										billingLookupZipButton
												.setText(getResources()
														.getString(
																R.string.stencil__enroll_lookup_zip_clear));
										billingLookupZipButton.setTag("Clear");
									}
								}).create();
				dialog.show();
			} else {
				DialogFragment dialog = MyAlertDialogFragment
						.newInstance(
								NewPartyClosingPaymentFragment.this,
								5,
								3,
								null,
								getString(R.string.party_planning_zipcode_lookup_invalid),
								getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			}
		}
	}

	private void proccessCloseParty(String msg) {
		ClosePartyResponse response = gson.fromJson(msg,
				ClosePartyResponse.class);
		// A server error shows the server's own message under the close-party title, and the local
		// party is left unchanged.
		if (response.Error != null
				&& !response.Error.ErrorCode.isEmpty()) {
			String title = getString(R.string.party_planning_close_party);

			MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment
					.newInstance(NewPartyClosingPaymentFragment.this, 0, 2,
							title, response.Error.Message,
							getString(R.string.stencil__ok), null, null);

			showDialogOnTop(stencilDialogFragment);
		} else {
			// The local party is closed only when the server reports the status "Closed", compared
			// without regard to case; any other status shows a generic problem message.
			if (response.PartyStatus.equalsIgnoreCase("Closed")) {
				// close the party in local database
				closeParty();
				showDialogClose();
			} else {
				String title = getString(R.string.party_planning_close_party);
				String message = getString(R.string.party_planning_close_party_message_problem_close);
				MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
						.newInstance(this, 0, 2, title, message,
								getString(R.string.stencil__ok), null, null);
				showDialogOnTop(myAlertDialogFragment);
			}
		}
	}

	private void proccessSubmitOrder(String msg) {

		SubmitOrderResponse respSubmitOrder = gson.fromJson(msg,
				SubmitOrderResponse.class);
		// A null parse result is dropped silently, with no dialog and no cart change.
		if (respSubmitOrder != null) {
			if (respSubmitOrder.Error != null
					&& !respSubmitOrder.Error.ErrorCode.isEmpty()) {
				// blocked cart error code
				if (respSubmitOrder.Error.ErrorCode
						.equals("10000")) {
					// The local cart is marked blocked before the error dialog is shown, so later
					// Finish presses find the blocked cart and show that message.
					updateCartBloqued();

				}

				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						NewPartyClosingPaymentFragment.this, 1,
						respSubmitOrder.Error, errorTitle,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);

			} else {
				// The order id is kept for the confirmation text; updateCartClosed then decides
				// whether to confirm at once or to ask about closing the party.
				mRespondeOrderId = respSubmitOrder.OrderId;
				updateCartClosed();

			}

		}
	}

	private void showDialogClose() {
		// Logs the placed order, then stores "{}" under TO_NB_INFO in the "Session" preferences
		// before showing the confirmation.
		sendTTA();

		SharedPreferences prefs = getActivity().getSharedPreferences("Session",
				Context.MODE_PRIVATE);
		prefs.edit().putString("TO_NB_INFO", "{}").commit();

		DialogFragment dialog = MyAlertDialogFragment
				.newInstance(
						NewPartyClosingPaymentFragment.this,
						2,
						4,
						null,
						getString(
								R.string.stencil__confirmation_order_success,
								String.valueOf(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount),
								mRespondeOrderId),
						getString(android.R.string.ok), null, null);
		// The confirmation cannot be cancelled, so the user has to press OK (id 2), which finishes
		// the activity through onPositiveClick.
		dialog.setCancelable(false);
		showDialogOnTop(dialog);

		// send a intent to services that the orders have been create
		Intent intent = new Intent();
		// Broadcasts a "Payment" action with isPartyClosing=true once the order is complete;
		// receivers are registered outside this fragment.
		intent.setAction("Payment");
		intent.putExtra("isPartyClosing", true);
		getActivity().sendBroadcast(intent);

	}

	/**
	 * Fills in the submit request and returns it as JSON. A missing Payment or Cash object is
	 * created first, so it is never serialized as null. Customer, addresses, ship and price
	 * settings come from the host order; items and rewards come from data.Order. The whole
	 * checkout state is saved to the navigation manager before the request is returned.
	 */
	private String getSubmitOrder() {

		if (data.submitOrder.Payment == null) {
			data.submitOrder.Payment = new Payment();
		}
		if (data.submitOrder.Payment.Cash == null) {
			data.submitOrder.Payment.Cash = new Cash();
		}
		// this cards only are sended if the total to pay is greater than 0
		if (totalAmount != 0) {
			// Card details are read from the form only when something is owed; on a zero total,
			// Cards keeps whatever it already held.
			data.submitOrder.Payment.Cards = samplerOrderPaymentInfoInterface
					.getCards();
		}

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
		// AdditionalData is used as an already existing map here; this flag marks the request as a
		// host order.
		data.submitOrder.AdditionalData.put("IsHostOrder", "YES");
		partyClosingNavManager.setJsonData(gson.toJson(data));

		return gson.toJson(data.submitOrder);
	}

	/**
	 * Builds the close-party request from the corporate id, party id and host member id. If a put
	 * fails, the error is printed and the JSON built so far is returned.
	 */
	private String getCloseParty() {
		JSONObject jsonObject = new JSONObject();
		try {
			jsonObject.put("CorporateId",
                    data.party.CorporateId);
			jsonObject.put("PartyId",
                    data.partyId);
			jsonObject.put("HostId",
                    data.party.HostOrder.Customer.MemberId);
		} catch (JSONException e) {
			e.printStackTrace();
		}

		return jsonObject.toString();

	}

	/**
	 * Runs after a successful submit. It makes the order read-only in both the saved state and the
	 * field, sets the closed bit in the cart's status flags, and stores the total and a JSON
	 * snapshot of the checkout.
	 */
	private void updateCartClosed() {
		data.editableOrder = false;
		isOrderEditable = false;
		ContentUriCarts contentCart = new ContentUriCarts(getActivity());
		int flags = contentCart.getStatusFlags(data.cartId);
		// mark the cart as closed
		flags |= 1;

		ContentValues valuesCard = new ContentValues();
		valuesCard.put("sincronized", flags);
		valuesCard.put("total", String.valueOf(totalAmount));
		valuesCard.put("extra_data",
				gson.toJson(data));
		contentCart.update(valuesCard, "cart_id=?", new String[] { data.cartId });

		// If the party still has other open carts, it cannot be closed yet, so only the
		// confirmation is shown. Otherwise the user is asked whether to close the party now.
		if (contentCart.hasOpenCarts(data.partyId)) {
			showDialogClose();
		} else {
			String title = getString(R.string.party_planning_close_party);
			String message = getString(R.string.party_planning_close_party_message);
			MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment
					.newInstance(this, ALERT_CLOSE_PARTY,
							5, title, message,
							getString(R.string.yes), getString(R.string.no),
							null);
			showDialogOnTop(myAlertDialogFragment);
		}

	}

	/**
	 * Stores the blocked marker together with the current total and a state snapshot whose
	 * editableOrder is false, so the cart reopens read-only. The isOrderEditable field is left
	 * unchanged here.
	 */
	private void updateCartBloqued() {
		data.editableOrder = false;
		ContentUriCarts contentCart = new ContentUriCarts(getActivity());
		ContentValues valuesCard = new ContentValues();
		valuesCard.put("total", String.valueOf(totalAmount));
		valuesCard.put("is_bloqued", 1);
		valuesCard.put("extra_data",
				gson.toJson(data));
		contentCart.update(valuesCard, "cart_id=?", new String[] { data.cartId });

	}

	private void sendCloseParty() {
		MessengerTask.execute(getActivity(), this, getCloseParty(),
				"PPCloseParty");
	}

	@Override
	public void onPause() {
		super.onPause();
		// The current data, including the editable flag, is saved to the navigation manager
		// whenever the fragment pauses, unless the flow has already been finished.
		if (!isFlowFinished) {
			String jsonData = gson.toJson(data);
			partyClosingNavManager.setJsonData(jsonData);
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs on every resume, so the payment form and the totals widget pick up the total
		// computed in onViewCreated.
		samplerOrderPaymentInfoInterface.setTotalAmount(totalAmount);

		mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
		mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
		mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
		mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
		mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;

		if  (data.submitOrder.RoundUp) {
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations, 2);
		} else {
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
		}
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);


		// Finish is the custom action bar's right-hand view; its text color shows whether the
		// payment fields currently validate.
		rightButton = (TextView) ActionBarCustomizationUtil
				.getCustomActionBarView(getActivity()).findViewById(
						R.id.actionbar_right);
		validables = getValidates();

		// Each field re-checks all fields when it gains or loses focus and on every text change.
		// White means everything validates and grey means something is missing; only the color
		// changes, not whether the button can be pressed.
		for (final PopupEditText validable : validables) {
			validable
					.setOnFocusChangeListener(new View.OnFocusChangeListener() {
						@Override
						public void onFocusChange(View view, boolean hasFocus) {
							if (ValidatorUtils
									.isValidateFields(getValidates())) {
								rightButton.setTextColor(getResources()
										.getColor(R.color.stencil__white));
							} else {
								rightButton.setTextColor(getResources()
										.getColor(R.color.stencil__greyhint));
							}
						}
					});
			validable.addTextChangedListener(new TextWatcher() {

				@Override
				public void onTextChanged(CharSequence s, int start,
						int before, int count) {
					if (ValidatorUtils.isValidateFields(getValidates())) {
						rightButton.setTextColor(getResources().getColor(
								R.color.stencil__white));
					} else {
						rightButton.setTextColor(getResources().getColor(
								R.color.stencil__greyhint));
					}
				}

				@Override
				public void beforeTextChanged(CharSequence s, int start,
						int count, int after) {
				}

				@Override
				public void afterTextChanged(Editable s) {
				}
			});
		}
		// Sets the starting color before any field has been touched.
		if (check(true, false)) {
			rightButton.setTextColor(getResources().getColor(
					R.color.stencil__white));
		} else {
			rightButton.setTextColor(getResources().getColor(
					R.color.stencil__greyhint));
		}

	}

	/**
	 * Sends one usage log for the whole order with its total, then one per submitted item with the
	 * SKU as element name. For example, Qty 2 at Price 9.5 gives
	 * "action=orderedSKU;items=2;itemPrice=9.5;". It reads submitOrder.Items, which getSubmitOrder
	 * filled from the order items.
	 */
	private void sendTTA() {

		String detailActionParams = "action=placeOrder;orderTotal="
				+ String.valueOf(data.totals.initialOrderTotals.TotalAmount);
		String elementName = "HostOrder";
		ttaService.sendLog("UseFeature", "OrderPlacement", elementName,
				detailActionParams, "", "");

		List<OrderItem> items = data.submitOrder.Items;
		for (OrderItem orderItem : items) {

			elementName = orderItem.Sku;
			detailActionParams = "action=orderedSKU;items=" + orderItem.Qty
					+ ";itemPrice=" + orderItem.Price + ";";
			ttaService.sendLog("UseFeature", "OrderPlacement", elementName,
					detailActionParams, "", "");

		}

	}

	/*
	 * TotalsView listener interface
	 */
	@Override
	public void OnDonationsClick() {

		// Passes the current donations, donation sum, order total, round-up flag and editability
		// to the donations dialog. A submitted order therefore opens it read-only.
		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		Bundle args = new Bundle();
		args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
		args.putDouble("extraDonationsValue", data.totals.initialOrderTotals.Donations);
		args.putDouble("extraDonationsTotal", data.totals.initialOrderTotals.TotalAmount);
		args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
		args.putBoolean("extraDonationsEditable", isOrderEditable);

		donationsFragment.setArguments(args);

		showDialogOnTop(donationsFragment);
	}

}
