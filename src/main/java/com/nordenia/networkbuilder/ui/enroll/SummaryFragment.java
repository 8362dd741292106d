/*
 * Shows the enrollment summary and keeps its prices and totals in step with the server. On view
 * creation it restores the enrollment data from the navigation manager's JSON, fills the list with
 * section-header strings and order items, and sends a calculate request through MessengerTask. The
 * asynchronous reply comes back through onResponse, which parses it into one of two response
 * shapes and routes it to the matching proccessResponse overload. That overload either shows an
 * error dialog, or copies totals, cart IDs and item prices into the list and into submitEnroll and
 * then saves the data again. Next saves submitEnroll and opens the following fragment with a
 * submit message type, and choosing a shipping method sends the calculate request again.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.CalculateEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.core.enroll.entity.SubmitEnroll;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.checkout.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.partyplanning.core.entity.responses.CalculateEnrollResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class SummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	private EnrollPojo data;
	private ListView initialOrderProductsList;
	private SummaryProductsAdapter mOrderProductsAdapter;
	/**
	 * Mixes String section headers with OrderItem objects; updateProducts relies on the cast
	 * failing to skip the headers.
	 */
	private ArrayList<Object> localOrderItems;
	/**
	 * prepareJsons points mTotals at the same object as data.totals, so the response handlers'
	 * writes to it also change data.totals.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	private NavegationManager enm;
	private PopupEditAdapter shippingMethod;
	/**
	 * Filled only from a PPCalculateEnroll reply, and only while the shipping popup is visible.
	 */
	private com.nordenia.partyplanning.core.checkout.entity.ShippingMethod.ShippingMethods[] shippingMethods;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View result = inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);
		return result;
	}


	@Override
	public void onViewCreated(View v, Bundle savedInstanceState) {
		super.onViewCreated(v, savedInstanceState);

		mTotalsHelper.onViewCreated(v, savedInstanceState);
		// The arguments must carry the navigation manager under this key, because all enrollment
		// state is read from and written back through it.
		enm = (NavegationManager) getArguments().getParcelable("NavegationManager_ARG_KEY");

		data = gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class);

		initialOrderProductsList = (ListView) v.findViewById(R.id.summary_initial_order_lv);
		shippingMethod = (PopupEditAdapter) v.findViewById(R.id.stencil__enroll_shipping_method);

		// prepareJsons runs before the request is sent, so the list and adapter that the response
		// handler reloads already exist. With PP the popup is shown and the PP message is always
		// used; otherwise usePartyPlanningMessages picks the message.
		if(Utils.hasPP(getActivity())) {
			shippingMethod.setEnabled(true);
			shippingMethod.setVisibility(View.VISIBLE);
			MessengerTask.execute(getActivity(), this, prepareJsons(), "PPCalculateEnroll");
		} else {
			MessengerTask.execute(getActivity(), this, prepareJsons(), usePartyPlanningMessages ? "PPCalculateEnroll" : "CalculateEnroll");
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// The shipping popup is enabled only while resumed; onPause disables it again.
		setEnableFields(true);

		String title = enm.getFragmentTitle(this);

		ActionBarCustomizationUtil.makeActionBar(
				title,
				getString(R.string.stencil__next),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if(Utils.hasPP(getActivity())) {
							// With PP, Next goes ahead only when check(false) returns true;
							// without PP it goes ahead unconditionally.
							if(check(false)) {
								moveToNextFragment();
							}
						} else {
							moveToNextFragment();
						}
					}
				},
				getString(R.string.stencil__back),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						getFragmentManager().popBackStack();
					}
				},
				getActivity() );
	}

	@Override
	public String getSectionId() {
		return "EnrollmentSummary";
	}

	@Override
	public void onPause() {
		super.onPause();

		setEnableFields(false);
	}

	private void moveToNextFragment( ) {

		// submitJson is refreshed so that cart IDs and prices set by earlier responses are
		// included in the data saved before navigation.
		data.submitJson = gson.toJson(data.submitEnroll);

		String jsonData = gson.toJson(data);
		enm.setJsonData(getActivity(), jsonData);

		Bundle extra = getArguments();
		// This writes into this fragment's own arguments bundle and passes it on. The message type
		// follows usePartyPlanningMessages, not hasPP.
		extra.putString("MessageType", usePartyPlanningMessages ? "PPSubmitEnroll" : "SubmitEnroll");

		Fragment next = enm.next(this, extra);

		((MainActivity) getActivity()).addFragment2(next);

	}

	/**
	 * Builds the display list and returns the submitEnroll JSON used as the calculate request
	 * body. Both product lists must be non-null. For example, 2 initial items and 1 autoship item
	 * give [initial header, i1, i2, autoship header, a1], 5 entries. With no autoship items the
	 * autoship header is left out, while the initial header is always added.
	 */
	private String prepareJsons() {
		mTotalsHelper.mTotals = data.totals;

		List<OrderItem> initialOrderItems = data.InitialOrderProducts;
		List<OrderItem> autoShipOrderItems = data.AutoshipOrderProducts;

		localOrderItems = new ArrayList<Object>();

		localOrderItems.add(getString(R.string.stencil__enroll_initial_order_detail));
		for (int i=0; i<initialOrderItems.size(); i++) {
			OrderItem orderItem = initialOrderItems.get(i);
			localOrderItems.add(orderItem);
		}

		if(autoShipOrderItems.size()>0){
			localOrderItems.add(getString(R.string.stencil__enroll_autoship_order_detail));
		}

		for (int i=0; i<autoShipOrderItems.size(); i++) {
			OrderItem orderItem = autoShipOrderItems.get(i);
			localOrderItems.add(orderItem);
		}

		// Totals are calculated from the saved values so the summary shows figures before the
		// server replies.
		mTotalsHelper.mTotals.calculate();

		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);

		initialOrderProductsList.setAdapter(mOrderProductsAdapter);

		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

		return gson.toJson(data.submitEnroll);
	}

	/**
	 * Expects both orders and their statuses to be non-null. An initial-order error stops
	 * processing. Initial totals are stored before the autoship status is checked, so an autoship
	 * error leaves the new initial totals in place without recalculating them.
	 */
	private void proccessResponse(CalculateEnroll ceResponse) {
		if (ceResponse == null) {
			return;
		}

		DialogFragment dialog = null;

		InitialOrder initialOrder 	 = ceResponse.InitialOrder;
		AutoshipOrder autoShipOrder  = ceResponse.AutoshipOrder;
		ResponseStatus ioRespStatus  = initialOrder.ResponseStatus;
		ResponseStatus aoRespStatus  = autoShipOrder.ResponseStatus;

		if (ioRespStatus.ErrorCode != null && !ioRespStatus.ErrorCode.isEmpty()) {
			String message = ioRespStatus.Message;

			Error error = new Error();
			error.ErrorCode = ioRespStatus.ErrorCode;
			error.Message = ioRespStatus.Message;

			String title = getString(R.string.stencil__dialog_alert_title);

			// Dialog id 1 makes OK go back through onPositiveClick.
			dialog = MyAlertDialogFragment.newInstance(this, 1, error, title, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
		else {
			mTotalsHelper.mTotals.initialOrderTotals  = initialOrder.OrderTotal;

			if (aoRespStatus.ErrorCode != null && !aoRespStatus.ErrorCode.isEmpty()) {
				String message = aoRespStatus.Message;

				Error error = new Error();
				error.ErrorCode = aoRespStatus.ErrorCode;
				error.Message = aoRespStatus.Message;

				String title = getString(R.string.stencil__dialog_alert_title);

				dialog = MyAlertDialogFragment.newInstance(this, 1, error, title, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
			else {
				if (autoShipOrder.OrderTotal != null) {
					mTotalsHelper.mTotals.autoshipOrderTotals = autoShipOrder.OrderTotal;
				}
				else {
					// A missing autoship total becomes an empty total with no items, so
					// updateProducts matches nothing from the autoship order.
					mTotalsHelper.mTotals.autoshipOrderTotals = new OrderTotal();
					autoShipOrder.OrderItems = new ArrayList<OrderItem>();
				}

				if (dialog == null) {
					mTotalsHelper.mTotals.calculate();
					mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
					updateProducts(localOrderItems, initialOrder.OrderItems, autoShipOrder.OrderItems);

					mOrderProductsAdapter.reloadItems(localOrderItems);
				}
			}
		}
	}

	/**
	 * The top-level status is checked first; after that, each order is optional. An error in
	 * either order shows a dialog and returns before totals are recalculated.
	 */
	private void proccessResponse(CalculateEnrollResponse ceResponse) {
		if (ceResponse == null) {
			return;
		}

		DialogFragment dialog = null;

		InitialOrder initialOrder 	 = null;
		AutoshipOrder autoShipOrder  = null;
		ResponseStatus ioRespStatus  = ceResponse.ResponseStatus;


		if (ioRespStatus.ErrorCode != null && !ioRespStatus.ErrorCode.isEmpty()) {

			String calculateEnrollRes = ioRespStatus.Message;

			dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", calculateEnrollRes, getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
		else {
			if(ceResponse.InitialOrder != null) {
				initialOrder = ceResponse.InitialOrder;
			}
			if(ceResponse.AutoshipOrder != null){
				autoShipOrder = ceResponse.AutoshipOrder;
			}

			ResponseStatus aoRespStatus;

			if (initialOrder != null) {
				aoRespStatus = initialOrder.ResponseStatus;
				if ((aoRespStatus.ErrorCode != null && !aoRespStatus.ErrorCode.isEmpty())) {
					String message = aoRespStatus.Message;

					Error error = new Error();
					error.ErrorCode = aoRespStatus.ErrorCode;
					error.Message = aoRespStatus.Message;

					String title = getString(R.string.stencil__dialog_alert_title);

					dialog = MyAlertDialogFragment.newInstance(this, 1, error, title, getString(android.R.string.ok));
					showDialogOnTop(dialog);
					return;
				}

				mTotalsHelper.mTotals.initialOrderTotals = initialOrder.OrderTotal;
				// The server's cart IDs are stored in submitEnroll so that later recalculations
				// and the submit carry them. data.submitEnroll.InitialOrder must be non-null.
				data.submitEnroll.InitialOrder.CartID = initialOrder.CartID;
			}

			if (autoShipOrder != null) {
				aoRespStatus = autoShipOrder.ResponseStatus;
				if (aoRespStatus.ErrorCode != null && !aoRespStatus.ErrorCode.isEmpty()) {
					Error error = new Error();
					error.ErrorCode = aoRespStatus.ErrorCode;
					error.Message = aoRespStatus.Message;

					String title = getString(R.string.stencil__dialog_alert_title);

					dialog = MyAlertDialogFragment.newInstance(this, 1, error, title, getString(android.R.string.ok));
					showDialogOnTop(dialog);
					return;

				}

				// Requires data.submitEnroll.AutoshipOrder to be non-null whenever the reply
				// contains an autoship order.
				data.submitEnroll.AutoshipOrder.CartID = autoShipOrder.CartID;
				if (autoShipOrder.OrderTotal != null) {
					mTotalsHelper.mTotals.autoshipOrderTotals = autoShipOrder.OrderTotal;
				} else {
					mTotalsHelper.mTotals.autoshipOrderTotals = new OrderTotal();
					autoShipOrder.OrderItems = new ArrayList<OrderItem>();
				}
			}

			if (dialog == null) {
				if(shippingMethod.getVisibility() == View.VISIBLE && initialOrder != null) {
					// The JSON round trip converts the reply's shipping methods into the
					// ShippingMethods[] type that the popup accepts.
					shippingMethods = gson.fromJson(gson.toJson(ceResponse.InitialOrder.ShippingMethods), ShippingMethod.ShippingMethods[].class);
					shippingMethod.setPopUpMenu(shippingMethods);
					shippingMethod.setOnPopUpItemClickListener(onPopUpItemClickListener);

					// A negative option means nothing has been chosen yet, so the picker opens on
					// its own.
					if(shippingMethod.getOption() < 0) {
						shippingMethod.showDialog();
					}
				}

				mTotalsHelper.mTotals.calculate();
				mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

				// A missing initial order becomes an empty list, so no initial SKU matches. A
				// missing autoship order is passed as null, and updateProducts skips that pass.
				List<OrderItem> ioItems = initialOrder != null ? initialOrder.OrderItems : new ArrayList<OrderItem>();
				if (autoShipOrder != null) {
					updateProducts(localOrderItems, ioItems, autoShipOrder.OrderItems);
				} else {
					updateProducts(localOrderItems, ioItems, null);
				}
				mOrderProductsAdapter.reloadItems(localOrderItems);
			}
		}
	}


	/**
	 * Works in three phases: it updates the displayed items, then the separately deserialized
	 * submitEnroll item lists, then saves everything through the navigation manager. Matching is
	 * by Sku, and every match overwrites, so the last match wins. Because the autoship pass runs
	 * after the initial pass, a SKU present in both ends with the autoship values. For example,
	 * remote initial A at 10 and autoship A at 12 leave the displayed A at 12. The displayed items
	 * are the same objects as data's product lists, so those lists are updated in place.
	 */
	public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems, List<OrderItem> aoItems) {
		OrderItem localProduct = null;
		OrderItem remoteProduct;

		Iterator<Object> localIter;
		Iterator<OrderItem> localItemIter;
		Iterator<OrderItem> remoteIter;

		// actualize local order items
		localIter = localOrderItems.iterator();
		while (localIter.hasNext()) {
			try {
				localProduct = (OrderItem) localIter.next();

				// actualize object coming from initial order 
				remoteIter = ioItems.iterator();
				while (remoteIter.hasNext()) {
					remoteProduct = remoteIter.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}

				// actualize object coming from auto ship order 
				if (aoItems != null) {
					remoteIter = aoItems.iterator();
					while (remoteIter.hasNext()) {
						remoteProduct = remoteIter.next();
						if (localProduct.Sku.equals(remoteProduct.Sku)) {
							localProduct.Price = remoteProduct.Price;
							localProduct.PV = remoteProduct.PV;
							localProduct.UV = remoteProduct.UV;
							localProduct.AvailQty = remoteProduct.AvailQty;
							localProduct.BkOdrQty = remoteProduct.BkOdrQty;
						}
					}
				}
			} catch (ClassCastException e) {
				// section header strings are not order items
			}
		}

		// copy possible changes from local object into submit enroll
		SubmitEnroll localSubmitEnroll;
		localSubmitEnroll = data.submitEnroll;
		if (localSubmitEnroll != null) {

			// Initial Order
			InitialOrder lInitialOrder = localSubmitEnroll.InitialOrder;
			// submitEnroll's items are objects separate from the displayed ones, so they need
			// their own matching pass.
			List<OrderItem> localIOItems = lInitialOrder.OrderItems;
			localItemIter = localIOItems.iterator();
			while (localItemIter.hasNext()) {
				localProduct = localItemIter.next();
				// actualize object coming from initial order 
				remoteIter = ioItems.iterator();
				while (remoteIter.hasNext()) {
					remoteProduct = remoteIter.next();
					if (localProduct.Sku.equals(remoteProduct.Sku)) {
						localProduct.Price = remoteProduct.Price;
						localProduct.PV = remoteProduct.PV;
						localProduct.UV = remoteProduct.UV;
						localProduct.AvailQty = remoteProduct.AvailQty;
						localProduct.BkOdrQty = remoteProduct.BkOdrQty;
					}
				}
			}

			// AutoShip Order
			AutoshipOrder lAutoShipOrder = localSubmitEnroll.AutoshipOrder;
			if (lAutoShipOrder != null) {
				// The autoship items are updated only when the reply had an autoship order.
				List<OrderItem> localAOItems = lAutoShipOrder.OrderItems;
				// actualize object coming from auto ship order 
				if (aoItems != null) {
					localItemIter = localAOItems.iterator();
					while (localItemIter.hasNext()) {
						localProduct = localItemIter.next();
						remoteIter = aoItems.iterator();
						while (remoteIter.hasNext()) {
							remoteProduct = remoteIter.next();
							if (localProduct.Sku.equals(remoteProduct.Sku)) {
								localProduct.Price = remoteProduct.Price;
								localProduct.PV = remoteProduct.PV;
								localProduct.UV = remoteProduct.UV;
								localProduct.AvailQty = remoteProduct.AvailQty;
								localProduct.BkOdrQty = remoteProduct.BkOdrQty;
							}
						}
					}
				}
			}

			// Saving happens only when submitEnroll exists. It stores the recalculated totals and
			// a fresh submitJson so that reopening this step, or moving to the next one, sees the
			// updated values.
			data.submitEnroll = localSubmitEnroll;
			data.totals = mTotalsHelper.mTotals;
			data.submitJson = gson.toJson(localSubmitEnroll);
			String json = gson.toJson(data);
			enm.setJsonData(getActivity(), json);
		}
	}

	@Override
	public void onPositiveClick(int id) {
		switch (id) {
			// Every error dialog in this class uses id 1, so its OK button leaves this step.
			case 1:  
				moveToPrevFragment();
				break;
			default:
				break;
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onHelpClick(int id) {

	}

	private void moveToPrevFragment() {
		getActivity().onBackPressed();
	}

	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);

	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog );
	}

	/**
	 * The message type picks the response class; replies of any other type are ignored.
	 */
	@Override
	public void onResponse(String messageType, String msg) {
		if ("CalculateEnroll".equals(messageType)) {
			CalculateEnroll ce = gson.fromJson(msg, CalculateEnroll.class);
			proccessResponse(ce);
		} else if ("PPCalculateEnroll".equals(messageType)) {
			CalculateEnrollResponse ce = gson.fromJson(msg, CalculateEnrollResponse.class);
			proccessResponse(ce);
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
		Error error = new Error();
		error.Message = e.getMessage();
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok));
		showDialogOnTop(dialog);
	}

 	/**
 	 * Only the shipping method view reacts. The chosen id goes into submitEnroll, and a new PP
 	 * calculation refreshes the popup, the totals and the prices.
 	 */
 	private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {
		@Override
		public void onPopUpItemClick(View v, PopUpMenuItem item, int position) {
			int idView = v.getId();

			if (idView == R.id.stencil__enroll_shipping_method) {
				data.submitEnroll.InitialOrder.ShipMethod = item.getId();
				MessengerTask.execute(getActivity(), SummaryFragment.this, gson.toJson(data.submitEnroll), "PPCalculateEnroll");
			}
		}
	};

	private void setEnableFields(boolean value) {
		// The popup is enabled or disabled only while it is visible.
		if(shippingMethod.getVisibility() == View.VISIBLE) {
			shippingMethod.setEnabled(value);
			shippingMethod.setFocusable(value);
		}
	}
}
