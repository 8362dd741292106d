/*
 * Shows the cash-and-carry private order summary. It parses the order JSON held by
 * PrivateOrderNavegationManager, fills a list with a header string followed by order items, and
 * shows totals through TotalsHelper. For an editable order it first sends the submit-order JSON as
 * a "CCCalculateOrder" message. The reply's prices, volumes and quantities are copied by SKU into
 * the shown items, and the order JSON is stored back. Next reads each item row's backorder and
 * delivered quantities, writes them to the cart rows and opens the next fragment; Back, or OK on
 * an error alert, pops the back stack.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class PrivateOrderSummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Its mTotals is replaced by data.totals in prepareJsons or proccessJSON, then by the server's
	 * totals in proccessResponse; updateTotals(ORDER) refreshes the display after each change.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	private ListView initialOrderProductsList;
	private SummaryProductsAdapter mOrderProductsAdapter;
	/**
	 * Backs the adapter: index 0 is a header string and the rest are OrderItem objects, so code
	 * walking it must skip the non-OrderItem entry.
	 */
	private List<Object> localOrderItems;
	/**
	 * Rebuilt on each Next press; updateCartItems appends the items whose SKU matches a list row,
	 * and the result replaces the submit order's items.
	 */
	private List<OrderItem> newItems;

	private PrivateOrderNavegationManager ponm;
	private TextView title;
	private OrderPojo data;
	/**
	 * Parsed with Boolean.valueOf, so only a case-insensitive "true" selects the server
	 * recalculation path; null or any other text gives false.
	 */
	private boolean editableOrder;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View contentView = inflater.inflate(R.layout.stencil__fragment_private_order_summary, container, false);
		return contentView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		this.title = (TextView) view.findViewById(R.id.summary_title);
		if (this.title != null) {
			this.title.setText(this.getResources().getString(R.string.cash_carry_order_summary_title));
		}

		ponm  = new PrivateOrderNavegationManager(getActivity());
		String title = ponm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						nextFragment();
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						PrivateOrderSummaryFragment.this.getFragmentManager().popBackStack();
					}
				}, getActivity());

		initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
		// The whole order state travels between screens as JSON in the navigation manager, so
		// changes made here only persist once written back with setJsonData.
		String jsonData = ponm.getJsonData();
		data = gson.fromJson(jsonData, OrderPojo.class);
		editableOrder = Boolean.valueOf(data.editableOrder);

		// The editable path builds the list from data.order inside prepareJsons and updates it in
		// onResponse; the other path shows data.submitOrder.Order items as they are.
		if (editableOrder == true) {
			MessengerTask.execute(getActivity(), this, prepareJsons(jsonData), "CCCalculateOrder");
		} else {
			proccessJSON();
		}
	}

	@Override
	public void onResume() {
		super.onResume();
		// Shown while resumed and hidden again in onPause, so the bar's visibility follows this
		// screen's lifecycle.
		if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.showActionBar(getActivity());
		}

	}

	@Override
	public void onPause() {
		super.onPause();
		if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
			ActionBarCustomizationUtil.hideActionBar(getActivity());
		}
	}

	/**
	 * Sets up the list and totals, then fills the submit order: CorporateID from the current
	 * member, billing address from the consumer's bill address, items from data.order, and the two
	 * subtotals; the returned JSON is the request body.
	 */
	private String prepareJsons(String jsonData) {

		mTotalsHelper.mTotals = data.totals;
		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.cash_carry__cart_detail));
		localOrderItems.addAll(data.order.OrderItems);

		// Recalculated before updateTotals so the display uses the freshly assigned totals.
		mTotalsHelper.mTotals.calculate();

		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
		initialOrderProductsList.setAdapter(mOrderProductsAdapter);
		mTotalsHelper.updateTotals(TotalsHelper.ORDER);

		String corporateID = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);

		data.submitOrder.Order.CorporateID = corporateID;
		data.submitOrder.Order.BillingAddress = data.submitOrder.Consumer.BillAddress;
		data.submitOrder.Order.OrderItems = data.order.OrderItems;

		// A zero total falls back to the subtotal: TotalAmount 0 with SubtotalAmount 42.5 gives
		// ModifiedSubtotal 42.5, while TotalAmount 40 gives 40.
		if (data.totals.initialOrderTotals.TotalAmount == 0) {
			data.submitOrder.Order.ModifiedSubtotal = data.totals.initialOrderTotals.SubtotalAmount;
		} else {
			data.submitOrder.Order.ModifiedSubtotal = data.totals.initialOrderTotals.TotalAmount;
		}
		data.submitOrder.Order.Subtotal = getSubTotalOriginal(data.CartId);
        return gson.toJson(data.submitOrder);

	}

	@Override
	public void onNegativeClick(int dialogId) {
	}

	@Override
	public void onPositiveClick(int dialogId) {
		switch (dialogId) {
		// Both error dialogs are created with id 1, so confirming either one leaves this screen.
		case 1:
			moveToPrevFragment();
			break;

		default:
			break;
		}
	}

	@Override
	public void onHelpClick(int dialogId) {
	}

	private void moveToPrevFragment() {
		this.getFragmentManager().popBackStack();
	}

	@Override
	public void onDialogShow(DialogFragment myAlertDialogFragment) {
		showDialogOnTop(myAlertDialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment myAlertDialogFragment) {
		dismissDialogOnTop(myAlertDialogFragment);
	}

	@Override
	public void onResponse(String messageType, String msg) {
		CalculateOrder ceResponse = gson.fromJson(msg, CalculateOrder.class);
		proccessResponse(ceResponse);
	}

	@Override
	public void onError(String messageType, Exception e) {
		// The exception can be null, in which case the alert gets a null message.
		com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
		error.Message = e != null ? e.getMessage() : null;
		String dialogTitle = getString(R.string.stencil__dialog_alert_title);
		DialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, error, 1, dialogTitle,
				getString(android.R.string.ok));
		showDialogOnTop(myAlertDialogFragment);
	}

	private void proccessResponse(CalculateOrder ceResponse) {
		if (ceResponse != null) {
			boolean notContinue = false;
			ResponseStatus ioRespStatus = ceResponse.responseStatus;
			// An empty or null ErrorCode means success; any other code shows an alert with the
			// code and message and skips every update below.
			if (ioRespStatus.ErrorCode == null || ioRespStatus.ErrorCode.length() == 0) {
			} else {
				// there is valuable information at error code, message field,
				// etc and report an appropriate message in the UI
				String errorMsg = ioRespStatus.Message;
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = ioRespStatus.ErrorCode;
				error.Message = ioRespStatus.Message;
				String dialogTitle = "";
				dialogTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, error, 1, dialogTitle,
						getString(android.R.string.ok));
				showDialogOnTop(myAlertDialogFragment);
				notContinue = true;
			}
			if (!notContinue) {

				// The server's order total replaces the initial totals before recalculation, and
				// the list is reloaded only after prices are merged into its items.
				mTotalsHelper.mTotals.initialOrderTotals = ceResponse.order.OrderTotal;
				if (!notContinue) {
					mTotalsHelper.mTotals.calculate();
					mTotalsHelper.updateTotals(TotalsHelper.ORDER);
					updateProducts(localOrderItems, ceResponse.order.OrderItems);
					mOrderProductsAdapter.reloadItems(localOrderItems);
				}
			}
		}
	}

	/**
	 * Used when the order is not editable: no server call, items come from the submit order and
	 * totals are shown as stored.
	 */
	private void proccessJSON() {

		mTotalsHelper.mTotals = data.totals;
		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.cash_carry__cart_detail));
		localOrderItems.addAll(data.submitOrder.Order.OrderItems);

		mTotalsHelper.mTotals.calculate();
		mTotalsHelper.updateTotals(TotalsHelper.ORDER);

		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
		initialOrderProductsList.setAdapter(mOrderProductsAdapter);

	}

	/**
	 * Matches items by SKU with a nested loop; if several remote items share a SKU, the last one's
	 * values win. The cast skips the header string through ClassCastException, so a null Sku on
	 * either side would still throw.
	 */
	public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems) {
		for (Object sp : localOrderItems) {
			try {
				OrderItem localProduct = (OrderItem) sp;
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			} catch (ClassCastException ex) {
			}
		}

		// The same merge is applied to the submit order's items, and the updated data and totals
		// are stored so later steps see the server's prices.
		if (data.submitOrder != null) {
			for (OrderItem localProduct : data.submitOrder.Order.OrderItems) {
				for (OrderItem remoteProduct : ioItems) {
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}
			data.totals = mTotalsHelper.mTotals;
			ponm.setJsonData(gson.toJson(data));
		}
	}

	private void nextFragment() {
		// Rows are read from their views, so the quantities are whatever the row widgets currently
		// display; parseInt throws NumberFormatException if either field is not a whole number.
		int countProduct = mOrderProductsAdapter.getCount();
		int totalBkOrdQty = 0;
		newItems = new ArrayList<OrderItem>();
		ContentUriCarts content = new ContentUriCarts(getActivity());

		for (int i = 0; i < countProduct; i++) {
			View itemProduct = getViewByPosition(i);

			// View type 1 marks item rows; the header row has another type and is skipped.
			if (mOrderProductsAdapter.getItemViewType(i) == 1) {
				String productSku = ((TextView) itemProduct.findViewById(R.id.cc__product_sku)).getText().toString();
				int backorderQty = Integer.parseInt(((TextView) itemProduct.findViewById(R.id.cc__product_backorder_quantity)).getText().toString());
				int deliveredQty = Integer.parseInt(((TextView) itemProduct.findViewById(R.id.cc__product_delivered_quantity)).getText().toString());
				updateCartItems(content, productSku, backorderQty, deliveredQty);
				totalBkOrdQty += backorderQty;
			}
		}
		// The cart is flagged when any row has backorder: quantities 2 and 0 sum to 2, giving
		// true.
		content.setBackorderFlag(data.CartId, totalBkOrdQty > 0);
		// Only items matched in updateCartItems survive, so the submit order now lists exactly the
		// SKUs read from item rows.
		data.submitOrder.Order.OrderItems = newItems;
        String jsonData = gson.toJson(data);
		ponm.setJsonData(jsonData);

        Fragment fragment = ponm.next(this);
		// The next fragment receives this fragment's arguments; if the activity is neither type,
		// it is created but never added.
		fragment.setArguments(getArguments());
		if (getActivity() instanceof MainActivity) {
			((MainActivity) getActivity()).addFragment(fragment);
		} else if (getActivity() instanceof BaseFragmentActivity) {
			((BaseFragmentActivity) getActivity()).addFragment(fragment);
		}
	}
	

	/**
	 * Visible rows are taken from the ListView; off-screen ones get a fresh view from the adapter.
	 * Example: first visible 3 with 5 children gives last 7, so position 5 is child 2 and position
	 * 9 comes from getView.
	 */
	private View getViewByPosition(int pos) {
		final int firstListItemPosition = initialOrderProductsList.getFirstVisiblePosition();
		final int lastListItemPosition = firstListItemPosition + initialOrderProductsList.getChildCount() - 1;

		if (pos < firstListItemPosition || pos > lastListItemPosition) {
			return mOrderProductsAdapter.getView(pos, null, initialOrderProductsList);
		} else {
			final int childIndex = pos - firstListItemPosition;
			return initialOrderProductsList.getChildAt(childIndex);
		}
	}

	/**
	 * Writes the backorder quantity to the cart row matching both cart id and SKU, then records
	 * backorder and delivered quantities on each submit-order item with that SKU and collects it;
	 * duplicate SKUs are each added.
	 */
	private void updateCartItems(ContentUriCarts content, String sku, int backorderQty, int deliveredQty) {
		ContentValues valuesItems = new ContentValues();
		valuesItems.put("backOrder", backorderQty);
		getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems, "cart_id=? AND sku =?",
				new String[] { this.data.CartId, sku });

		for (OrderItem localProduct : data.submitOrder.Order.OrderItems) {
			if (localProduct.Sku.equals(sku)) {
				localProduct.BkOdrQty = backorderQty;
				localProduct.Delivered = deliveredQty;
				newItems.add(localProduct);
			}
		}
	}
	/**
	 * Sums, over the cart's item rows, the product of the values in projection columns 2 and 3:
	 * "2" and "5.5" give 11.0. An empty cart gives 0, and a null or non-numeric value makes
	 * parseDouble throw.
	 */
	private double getSubTotalOriginal(String id){

		StencilContentUri content = new StencilContentUri(this.getActivity());

		String selection = "cart_id=?";
		Cursor cursor = this.getActivity().getContentResolver().query(content.getCartItemsUri(),
				CartItemsQuery.PROJECTION, selection, new String[] {id}, null);

		double subtotal = 0;
		while (cursor.moveToNext()) {
			subtotal += Double.parseDouble(cursor.getString(3)) * Double.parseDouble(cursor.getString(2));
		}

		// Close cursor
		if (cursor != null) {
			cursor.close();
		}
		return subtotal;

	}
}
