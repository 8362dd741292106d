/*
 * Shows the party-closing order summary and, for editable orders, refreshes it from the server
 * before the user moves on. onViewCreated reads the checkout state from the navigation manager as
 * JSON into `data` and lists order items, specials and rewards under heading rows. It then either
 * requests totals, asks for a conciliation first, or, for a read-only order, shows the stored
 * figures. Server replies come back through onResponse, routed by message type, and the donation
 * and conciliation dialogs call back into this fragment. Each of these changes `data`, mirrors the
 * figures into mTotalsHelper and writes prices and totals to the cart content provider. onPause
 * saves `data` and onResume redraws the totals from it, so both rely on onViewCreated having set
 * `data` first.
 */
package com.nordenia.partyplanning.ui;

import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Special;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.JsonExtraData;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.ConciliateOrderResponse;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class PartyClosingSummaryFragment extends BaseFragment implements
		TaskListener, TotalsView.OnDonationsClickListener,
		DonationsDialogFragment.OnDonationsAcceptedListener,
		ConciliateFragment.OnConciliationDoneListener {

	/**
	 * Runs one request at a time, in the order submitted; onDestroy shuts it down.
	 */
	final Executor executor = Executors.newSingleThreadExecutor();
	private CartItemSummaryAdapter mCartItemsAdapter;
	private PartyClosingNavigationManager partyClosingNavManager;
	private ListView mCartItemsListview;
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Starts true and is only ever set to false: by a null reply, a reply carrying an error code,
	 * or onError. After that, nextFragment no longer advances.
	 */
	private boolean isValidData = true;
	/**
	 * Checkout state for the whole closing flow. It is set in onViewCreated, changed by the
	 * response handlers and both dialogs, and saved as JSON in onPause and after price updates.
	 */
	private CheckOutPojo data;
	/**
	 * Mixed rows for the adapter: heading strings followed by OrderItem, Special or Reward
	 * objects. It is rebuilt by prepareJsons and proccessJSON.
	 */
	private List<Object> localOrderItems;
	private boolean editableOrder;
	@Inject
	private Application application;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(
				R.layout.partyplanning__fragment_party_closing_summary,
				container, false);
		return view;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// Hands the helper the root view and this fragment before any totals are pushed through
		// it.
		mTotalsHelper.onViewCreated(view, this);
		mCartItemsListview = (ListView) view
				.findViewById(R.id.partyplanning_hostcart_list_items);

		partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
		String title = partyClosingNavManager.getFragmentTitle(this);
		getActivity().setTitle(title);
		ActionBarCustomizationUtil
				.makeActionBar(title, getString(R.string.stencil__next), 0,
						new View.OnClickListener() {
							// Next always goes through nextFragment, which moves on only while
							// isValidData holds.
							@Override
							public void onClick(View v) {
								boolean isEditableOrder = true;
								if (!isEditableOrder) {
									nextFragment();
								} else {
									nextFragment();
								}
							}
						}, getString(R.string.stencil__back), 0,
						new View.OnClickListener() {
							@Override
							public void onClick(View v) {
								// Back simply pops this fragment off the back stack.
								getFragmentManager().popBackStack();
							}
						}, getActivity());

		String jsonData = partyClosingNavManager.getJsonData();

		// The lines below read `data` directly, so the stored JSON must hold a full CheckOutPojo.
		data = gson.fromJson(jsonData, CheckOutPojo.class);
		editableOrder = data.editableOrder;
		// An editable order starts with round-up cleared and asks the server for fresh figures. A
		// read-only order shows only what is stored.
		if (editableOrder) {
			data.submitOrder.RoundUp = false;
			// Remote orders, and host orders with no OrderId yet, skip conciliation and go
			// straight to totals.
			if (data.isRemoteOrder
					|| data.party.HostOrder.OrderId == null) {
				// The task's future() is queued on the single-thread executor, while the
				// conciliation path below starts through MessengerTask.execute.
				executor.execute(new MessengerTask(getActivity(), this,
						prepareJsons(false, null), "PPGetTotals")
						.future());
			} else {
				// The CONCILIATE_ORDER boolean resource decides whether an existing host order is
				// first checked against the server.
				boolean conciliate = application.getResources().getBoolean(
						R.bool.CONCILIATE_ORDER);
				if (conciliate) {
					MessengerTask.execute(getActivity(), this,
							prepareJsons(true, null),
							"PPConciliateOrder");
				} else {
					executor.execute(new MessengerTask(getActivity(), this,
							prepareJsons(false, null), "PPGetTotals")
							.future());
				}
			}

		} else {
			// A read-only order gets no donations button and no server call. Its totals are filled
			// in by onResume from the stored data.
			mTotalsHelper.disableDonationsButton();
			proccessJSON();
		}
	}

	@Override
	protected String getSectionId() {
		return "ClosePartySummary";
	}

	/**
	 * Rebuilds the row list and adapter, optionally replaces data.Donations, then serializes
	 * `data` for the request. For example, two order items, no specials and one reward give five
	 * rows: order heading, item, item, rewards heading, reward. A null donations list keeps the
	 * current donations.
	 */
	private String prepareJsons(boolean conciliate,
			ArrayList<Donation> donations) {
		localOrderItems = new ArrayList<Object>();
		localOrderItems
				.add(getString(R.string.party_planning__closing_summary_order_detail));
		localOrderItems.addAll(data.Order.OrderItems);
		// Specials shown here come from the host order, while items and rewards come from
		// data.Order.
		if (data.party.HostOrder.Specials.size() > 0) {
			localOrderItems
					.add(getString(R.string.party_planning__closing_summary_specials_detail));
			localOrderItems.addAll(data.party.HostOrder.Specials);
		}
		if (data.Order.Rewards.size() > 0) {
			localOrderItems
					.add(getString(R.string.party_planning__closing_summary_rewards_detail));
			localOrderItems.addAll(data.Order.Rewards);
		}
		if (donations != null) {
			data.Donations.clear();
			data.Donations.addAll(donations);
		}
		mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(),
				localOrderItems, true);
		mCartItemsListview.setAdapter(mCartItemsAdapter);
		// Picks the conciliation payload or the totals payload from the same data.
		return conciliate ? JsonExtraData.getJsonConciliateOrder(data)
				: JsonExtraData.getJsonTotals(data);
	}

	/**
	 * Handles a PPGetTotals reply. A null reply only marks the data invalid; a non-empty error
	 * code also shows an alert. Otherwise the figures are applied and saved.
	 */
	private void proccessResponse(TotalsResponse response) {

		if (response == null) {
			isValidData = false;
		} else if (response.Error != null
				&& response.Error.ErrorCode != null
				&& (!response.Error.ErrorCode.isEmpty())) {
			isValidData = false;
			String errorTitle = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
					response.Error, errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		} else {
			// Round-up is cleared after every accepted totals reply, so onResume adds donations to
			// the plain total.
			data.submitOrder.RoundUp = false;
			// The same five figures go into both data.totals and the helper, so saved state and
			// screen agree. DiscountDetail goes only to the helper.
			data.totals.initialOrderTotals.SubtotalAmount = response.SubtotalAmount;
			data.totals.initialOrderTotals.TaxAmount = response.TaxAmount;
			data.totals.initialOrderTotals.ShippingCost = response.ShipCost;
			data.totals.initialOrderTotals.Discount = response.Discount;
			data.totals.initialOrderTotals.TotalAmount = response.TotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = response.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = response.TaxAmount;
			mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = response.ShipCost;
			mTotalsHelper.mTotals.initialOrderTotals.Discount = response.Discount;
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = response.TotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.DiscountDetail = response.DiscountDetail;
			// The submitted donations are reset, then point at data.Donations when any exist. With
			// none, the donation amount is zeroed in both places.
			data.submitOrder.Donations = new ArrayList<>();
			if (data.Donations.size() == 0) {
				data.totals.initialOrderTotals.Donations = 0;
				mTotalsHelper.mTotals.initialOrderTotals.Donations = 0;
			} else {
				data.submitOrder.Donations = data.Donations;
			}
			mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
			// Prices are copied into the row objects themselves, so reloading the same list shows
			// the new values.
			updateProducts(localOrderItems, response.Items, response.Rewards);
			mCartItemsAdapter.reloadItems(localOrderItems);
			// Writes the updated checkout state into the cart's extra data.
			String jsonData = gson.toJson(data);
			if (jsonData != null) {
				new CartUtils(getActivity()).updateExtraData(
						data.cartId, jsonData);
			}
		}
	}

	/**
	 * A PPConciliateOrder reply leads to one of three outcomes: an error alert, a dialog listing
	 * the differences, or a direct totals request when nothing differs.
	 */
	private void processConciliateResponse(
			ConciliateOrderResponse conciliateOrderResponse) {
		if (conciliateOrderResponse == null) {
			isValidData = false;
		} else if (conciliateOrderResponse.Error != null
				&& conciliateOrderResponse.Error.ErrorCode != null
				&& conciliateOrderResponse.Error.ErrorCode.length() != 0) {
			String errorTitle = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					getTargetFragment(), 1, conciliateOrderResponse.Error,
					errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
			isValidData = false;
		} else if (conciliateOrderResponse.Addresses.size() > 0
				|| conciliateOrderResponse.DiffMobile.Items.size() > 0
				|| conciliateOrderResponse.DiffMobile.Specials.size() > 0
				|| conciliateOrderResponse.DiffMobile.Rewards.size() > 0
				|| conciliateOrderResponse.DiffBackEnd.Items.size() > 0
				|| conciliateOrderResponse.DiffBackEnd.Specials.size() > 0
				|| conciliateOrderResponse.DiffBackEnd.Rewards.size() > 0) {
			// Any address or any item, special or reward difference on either side opens
			// ConciliateFragment, whose choices return through onAcceptConciliation.
			ConciliateFragment conciliateFragment = new ConciliateFragment();
			conciliateFragment.setOnConciliationDoneListener(this);
			Bundle args = new Bundle();
			args.putParcelable("extraConciliateOrder",
					conciliateOrderResponse);
			conciliateFragment.setArguments(args);
			showDialogOnTop(conciliateFragment);
		} else {
			// Nothing to reconcile, so totals are requested right away, rebuilding the rows as a
			// side effect.
			MessengerTask.execute(getActivity(), this,
					prepareJsons(false, null), "PPGetTotals");
		}
	}

	/**
	 * Builds the same rows as prepareJsons but sends nothing and leaves donations untouched. It is
	 * used for read-only orders.
	 */
	private void proccessJSON() {
		localOrderItems = new ArrayList<Object>();
		localOrderItems
				.add(getString(R.string.party_planning__closing_summary_order_detail));
		localOrderItems.addAll(data.Order.OrderItems);
		if (data.party.HostOrder.Specials.size() > 0) {
			localOrderItems
					.add(getString(R.string.party_planning__closing_summary_specials_detail));
			localOrderItems.addAll(data.party.HostOrder.Specials);
		}
		if (data.Order.Rewards.size() > 0) {
			localOrderItems
					.add(getString(R.string.party_planning__closing_summary_rewards_detail));
			localOrderItems.addAll(data.Order.Rewards);
		}
		mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(),
				localOrderItems, true);
		mCartItemsListview.setAdapter(mCartItemsAdapter);
	}

	/**
	 * Two passes match entries by SKU. The first updates display rows, skipping heading strings
	 * through the instanceof checks. The second updates data.Order and the cart store. Because the
	 * rows hold the same OrderItem and Reward objects as data.Order, both passes touch those
	 * objects. Entries with no remote match keep their values.
	 */
	public void updateProducts(List<Object> localOrderItems,
			List<OrderItem> ioItems, List<Reward> ioRewards) {
		for (Object localItem : localOrderItems) {
			try {
				if (localItem instanceof OrderItem) {
					OrderItem localProduct = (OrderItem) localItem;
					for (OrderItem remoteProduct : ioItems) {
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.Price = remoteProduct.Price;
							localProduct.PV = remoteProduct.PV;
							localProduct.QV = remoteProduct.QV;
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
					}
				}

				else if (localItem instanceof Reward) {
					Reward localProduct = (Reward) localItem;
					for (Reward remoteProduct : ioRewards) {
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.PV = remoteProduct.PV;
							localProduct.QV = remoteProduct.QV;
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
					}
				}
			} catch (ClassCastException e) {
			}
		}
		// Only this pass copies Qty and writes each matched item to the cart provider.
		if (data.Order != null) {
			double total = 0;
			for (OrderItem localProduct : data.Order.OrderItems) {
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.Qty = remoteProduct.Qty;
						localProduct.PV = remoteProduct.PV;
						localProduct.QV = remoteProduct.QV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						/* update cart repository */
						updateCartItem(data.cartId, remoteProduct);
						// Sums price times quantity of matched remote items. For example, SKU A at
						// 12.5 x 2 and SKU B at 4 x 3 give a cart total of 37.0. A SKU listed
						// twice remotely is counted twice.
						total += remoteProduct.Price * remoteProduct.Qty;
					}
				}
			}
			/* Update cart total */
			updateCartTotal(data.cartId, total);
			for (Reward localProduct : data.Order.Rewards) {
				for (Reward remoteProduct : ioRewards) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						// Rewards keep their price in RewardPrice, copied from the remote Price.
						localProduct.RewardPrice = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.QV = remoteProduct.QV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}
			// Saves the repriced state so later steps in the flow read it.
			partyClosingNavManager.setJsonData(gson.toJson(data));
		}
	}

	/**
	 * Changes only the back-order and unit-price columns of the row matching both cart id and SKU.
	 * The stored quantity is left as is.
	 */
	private void updateCartItem(String cartId, OrderItem remoteProduct) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesItems = new ContentValues();

		valuesItems.put("backOrder", Integer.valueOf(remoteProduct.BkOdrQty));
		valuesItems.put("unit_price", Double.valueOf(remoteProduct.Price));
		getActivity().getContentResolver().update(content.getCartItemsUri(),
				valuesItems, "cart_id=? AND sku =?",
				new String[] { cartId, remoteProduct.Sku });

	}

	/**
	 * Adds a new cart row. Both price columns get the remote price, and both name columns get the
	 * Description. Quantity is stored as a string, with a fixed unit of USD and an empty customs
	 * field.
	 */
	private void insertCartItem(String cartId, OrderItem remoteProduct) {
		ContentUriCarts content = new ContentUriCarts(getActivity());
		ContentValues valuesCart = new ContentValues();
		valuesCart.put("drawable_path", remoteProduct.Path);
		valuesCart.put("product_name", remoteProduct.Description);
		valuesCart.put("description", remoteProduct.Description);
		valuesCart.put("sku", remoteProduct.Sku);
		valuesCart.put("origin_price", Double.valueOf(remoteProduct.Price));
		valuesCart.put("unit_price", Double.valueOf(remoteProduct.Price));
		valuesCart.put("customs", "");
		valuesCart.put("uom", "USD");
		valuesCart.put("cart_id", cartId);
		valuesCart.put("quantity", String.valueOf(remoteProduct.Qty));
		getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
	}

	/**
	 * Writes the total as a string onto the cart row with this cart id.
	 */
	private void updateCartTotal(String cartId, double cartTotal) {
		StencilContentUri content = new StencilContentUri(getActivity());
		ContentValues valuesTotal = new ContentValues();
		valuesTotal.put("total", String.valueOf(cartTotal));
		getActivity().getContentResolver()
				.update(content.getCartsUri(), valuesTotal,
						"cart_id=?", new String[] { cartId });
	}

	/**
	 * Saves the current state to the navigation manager and the cart so the next step, or a
	 * reopened cart, sees every change made here.
	 */
	@Override
	public void onPause() {
		super.onPause();
		String jsonData = gson.toJson(data);
		partyClosingNavManager.setJsonData(jsonData);
		new CartUtils(getActivity()).updateExtraData(data.cartId,
				jsonData);
	}

	/**
	 * Rebuilds the displayed totals from `data`. With round-up, the total is raised to the next
	 * whole unit before donations are added. For example, 47.30 plus 2.70 in donations gives
	 * 50.70, or 50.00 without round-up. An editable order copies only subtotal and donations here;
	 * the other figures came from the last reply.
	 */
	@Override
	public void onResume() {
		super.onResume();
		if (editableOrder) {
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
			if (data.submitOrder.RoundUp) {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils
						.round(
								Math.ceil(data.totals.initialOrderTotals.TotalAmount)
										+ data.totals.initialOrderTotals.Donations,
								2);
			} else {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount
						+ data.totals.initialOrderTotals.Donations;
			}
		} else {
			mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
			mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
			mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
			if (data.submitOrder.RoundUp) {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils
						.round(
								Math.ceil(data.totals.initialOrderTotals.TotalAmount)
										+ data.totals.initialOrderTotals.Donations,
								2);
			} else {
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount
						+ data.totals.initialOrderTotals.Donations;
			}
		}
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}

	/**
	 * Gets the next fragment from the navigation manager and passes it this fragment's arguments.
	 * It is added only when the host activity is PartyClosingActivity.
	 */
	private void nextFragment() {
		if (isValidData) {
			Fragment fragment = partyClosingNavManager.next(this);
			fragment.setArguments(getArguments());
			if (getActivity() instanceof PartyClosingActivity) {
				((PartyClosingActivity) getActivity()).addFragment(fragment);
			}
		}
	}

	/**
	 * Dialog requests from tasks go to the base fragment's on-top dialog handling.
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
	 * Only PPGetTotals and PPConciliateOrder replies are handled; any other type is ignored.
	 */
	@Override
	public void onResponse(String messageType, String msg) {
		if ("PPGetTotals".equals(messageType)) {
			TotalsResponse response = gson.fromJson(msg,
					TotalsResponse.class);
			proccessResponse(response);
		} else if ("PPConciliateOrder".equals(messageType)) {
			ConciliateOrderResponse conciliateOrderResponse = gson.fromJson(
					msg, ConciliateOrderResponse.class);
			processConciliateResponse(conciliateOrderResponse);
		}
	}

	/**
	 * Any request failure blocks moving forward and shows a generic error alert.
	 */
	@Override
	public void onError(String messageType, Exception e) {
		isValidData = false;
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
				getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * Under ExecutorService.shutdown, queued requests still run but no new ones are accepted.
	 */
	@Override
	public void onDestroy() {
		super.onDestroy();
		((ExecutorService) executor).shutdown();
	}

	/**
	 * Opens the donations dialog with the current donations, the order total without donations,
	 * the round-up flag, editability and the current donation amount.
	 */
	@Override
	public void OnDonationsClick() {
		DonationsDialogFragment donationsFragment = new DonationsDialogFragment();
		donationsFragment.setOnDonationsAcceptedListener(this);
		Bundle args = new Bundle();
		args.putParcelableArrayList("extraDonations",
				data.submitOrder.Donations);
		args.putDouble("extraDonationsTotal",
				data.totals.initialOrderTotals.TotalAmount);
		args.putBoolean("extraDonationsRoundUp",
				data.submitOrder.RoundUp);
		args.putBoolean("extraDonationsEditable", editableOrder);
		args.putDouble("extraDonationsValue",
				data.totals.initialOrderTotals.Donations);
		donationsFragment.setArguments(args);
		showDialogOnTop(donationsFragment);
	}

	/**
	 * Applies the dialog's choice only for editable orders. It updates the shown totals at once,
	 * then requests fresh totals that carry the new donations.
	 */
	@Override
	public void onAcceptDonations(double newTotal,
			ArrayList<Donation> donations, double donation, boolean roundUp,
			double roundUpValue) {
		if (editableOrder) {
			data.submitOrder.RoundUp = roundUp;
			data.submitOrder.Donations = donations;
			// With round-up, the shown total is the dialog's round-up value plus its new total.
			// Without it, the shown total ends as newTotal.
			if (roundUp) {
				data.totals.initialOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.initialOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = roundUpValue
						+ newTotal;
			} else {
				data.totals.initialOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.initialOrderTotals.Donations = donation;
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount
						+ donation;
				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = newTotal;

			}
			mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
			MessengerTask.execute(getActivity(), this,
					prepareJsons(false, donations), "PPGetTotals");
		}
	}

	/**
	 * Applies each selected conciliation choice; unselected entries are skipped. Items, rewards
	 * and specials are matched by SKU: a match takes the chosen quantity, and no match is
	 * appended. Only order items are also written to the cart provider. Selected addresses replace
	 * the bill or ship address on both the host order and its customer, according to the id, and
	 * other ids are ignored. The state is then saved and totals are requested again.
	 */
	@Override
	public void onAcceptConciliation(List<Object> items) {
		for (Object item : items) {
			if (item instanceof OrderItem) {
				OrderItem selectedItem = (OrderItem) item;
				if (selectedItem.selected) {
					boolean newItem = true;
					for (OrderItem localProduct : data.Order.OrderItems) {
						if (localProduct.Sku.equals(selectedItem.Sku)) {
							newItem = false;
							localProduct.Qty = selectedItem.Qty;
							updateCartItem(data.cartId, selectedItem);
						}
					}
					if (newItem) {
						data.Order.OrderItems.add(selectedItem);
						insertCartItem(data.cartId, selectedItem);
					}
				}
			} else if (item instanceof Reward) {
				Reward selectedReward = (Reward) item;
				if (selectedReward.selected) {
					boolean newItem = true;
					for (Reward localProduct : data.Order.Rewards) {
						if (localProduct.Sku.equals(selectedReward.Sku)) {
							newItem = false;
							localProduct.Qty = selectedReward.Qty;
						}
					}
					if (newItem) {
						data.Order.Rewards.add(selectedReward);
					}
				}
			} else if (item instanceof Special) {
				Special selectedSpecial = (Special) item;
				if (selectedSpecial.selected) {
					boolean newItem = true;
					for (Special localProduct : data.Order.Specials) {
						if (localProduct.Sku.equals(selectedSpecial.Sku)) {
							newItem = false;
							localProduct.Qty = selectedSpecial.Qty;
						}

					}
					if (newItem) {
						data.Order.Specials.add(selectedSpecial);
					}
				}
			} else if (item instanceof Address) {
				Address selectedAddress = (Address) item;
				if (selectedAddress.selected) {
					if (selectedAddress.Id.equals(Address.BILL_ADDRESS_ID)) {
						data.party.HostOrder.Customer.BillAddress = selectedAddress;
						data.party.HostOrder.BillAddress = selectedAddress;
					} else if (selectedAddress.Id
							.equals(Address.SHIP_ADDRESS_ID)) {
						data.party.HostOrder.Customer.ShipAddress = selectedAddress;
						data.party.HostOrder.ShipAddress = selectedAddress;
					}
				}
			}
		}
		partyClosingNavManager.setJsonData(gson.toJson(data));

		MessengerTask.execute(getActivity(), this, prepareJsons(false, null),
				"PPGetTotals");

	}

}
