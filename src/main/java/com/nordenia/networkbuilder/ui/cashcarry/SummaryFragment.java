/*
 * Shows the enrollment summary step. It reads the saved enrollment JSON from the navigation
 * manager, lists a header plus the initial-order products, and sends the enrollment to the server
 * under the "CCCalculateEnroll" key. The server's recalculated order comes back through
 * onResponse, which either shows an error dialog or copies the returned totals, prices, volumes
 * and stock quantities into the shown list and into the stored JSON. The action bar's next and
 * back buttons move through the enrollment steps. The list view must be found before prepareJsons
 * runs, because prepareJsons sets the adapter on it.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.CalculateEnroll;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

public class SummaryFragment extends BaseFragment implements
		MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener {

	private ListView initialOrderProductsList;
	private SummaryProductsAdapter mOrderProductsAdapter;
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Adapter rows: index 0 is the header string and the rest are OrderItem objects;
	 * updateProducts relies on the header failing the OrderItem cast.
	 */
	private List<Object> localOrderItems;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		mTotalsHelper.onViewCreated(view, savedInstanceState);
		final EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());

		String fragmentTitle = enm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar(fragmentTitle,
				getString(R.string.stencil__next), 0,
				new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						moveToNextFragment();
					}

					private void moveToNextFragment() {
						Fragment fragment = enm.next(SummaryFragment.this);
						// The next step gets this fragment's own arguments, so whatever was passed
						// in travels forward unchanged.
						fragment.setArguments(getArguments());
						((WSHMainActivity) getActivity())
								.addFragment(fragment);
					}
				},
				getString(R.string.stencil__back), 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Hides the action bar only when it is showing, then returns to the
						// previous step through the back stack.
						if (ActionBarCustomizationUtil
								.isActionBarShowing(getActivity())) {
							ActionBarCustomizationUtil
									.hideActionBar(getActivity());
						}
						getFragmentManager().popBackStack();
					}
				}, getActivity());

		View headerView = view.findViewById(R.id.summary_initial_order_lv);

		initialOrderProductsList = (ListView) headerView;

		String enrollJson = enm.getJsonData();
		// prepareJsons fills the list and totals as a side effect before its returned request JSON
		// is sent; the reply arrives later in onResponse or onError.
		MessengerTask.execute(getActivity(), this,
				prepareJsons(enrollJson), "CCCalculateEnroll");

	}

	/**
	 * Parses the stored enrollment, seeds the totals and list from it, and returns only the
	 * submitEnroll part as the request body. Example: a stored order with two products gives a
	 * three-row list, the header and then both products.
	 */
	private String prepareJsons(String enrollJsonString) {
		EnrollPojo enrollPojo = gson.fromJson(enrollJsonString,
				EnrollPojo.class);

		mTotalsHelper.mTotals = enrollPojo.totals;
		localOrderItems = new ArrayList<Object>();
		localOrderItems.add(getString(R.string.stencil__enroll_initial_order_detail));
		localOrderItems.addAll(enrollPojo.InitialOrderProducts);

		// Totals are calculated from the stored values first, so the screen shows figures before
		// the server answers.
		mTotalsHelper.mTotals.calculate();
		mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(),
				localOrderItems);
		initialOrderProductsList.setAdapter(mOrderProductsAdapter);
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);

		// The initial order is shipped and billed to the consultant's own addresses; this changes
		// only the request object, not the stored JSON.
		enrollPojo.submitEnroll.InitialOrder.ShippingAddress = enrollPojo.submitEnroll.Consultant.ShipAddress;
		enrollPojo.submitEnroll.InitialOrder.BillingAddress = enrollPojo.submitEnroll.Consultant.BillAddress;

		return gson.toJson(enrollPojo.submitEnroll);
	}

	@Override
	public void onPositiveClick(int dialogType) {
		// Only dialog type 1 leads anywhere; it goes back as if the back key were pressed.
		switch (dialogType) {
		case 1:
			moveToPrevFragment();
			break;
		default:
			break;
		}
	}

	@Override
	public void onNegativeClick(int dialogType) {
	}

	@Override
	public void onHelpClick(int helpType) {

	}

	private void moveToPrevFragment() {
		getActivity().onBackPressed();
	}

	@Override
	public void onDialogShow(DialogFragment dialogFragment) {
		showDialogOnTop(dialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}
	
	@Override
	public void onResponse(String msgKey, String jsonResponse) {
		CalculateEnroll ceResponse = gson.fromJson(jsonResponse,
				CalculateEnroll.class);
		proccessResponse(ceResponse);
	}
	
	@Override
	public void onError(String msgKey, Exception e) {

	}
	
	/**
	 * A non-empty ErrorCode on the initial order means failure: the server message is shown in an
	 * alert and nothing on screen changes. Otherwise the server's order total replaces the local
	 * one, totals are recalculated, and the list rows take the server's values.
	 */
	private void proccessResponse(CalculateEnroll ceResponse) {
		if (ceResponse != null) {
			InitialOrder initialOrder = ceResponse.InitialOrder;
			boolean error = false;
			ResponseStatus ioRespStatus = initialOrder.ResponseStatus;
			if (ioRespStatus.ErrorCode != null
					&& ioRespStatus.ErrorCode.length() != 0) {
				String message = ioRespStatus.Message;
				com.nordenia.partyplanning.core.entity.Error error1 = new com.nordenia.partyplanning.core.entity.Error();
				error1.ErrorCode = ioRespStatus.ErrorCode;
				error1.Message = ioRespStatus.Message;
				String title = getString(R.string.stencil__dialog_alert_title);
				DialogFragment errorDialog = MyAlertDialogFragment
						.newInstance(error1, title,
								getString(android.R.string.ok));
				showDialogOnTop(errorDialog);
				error = true;
			} else {
				mTotalsHelper.mTotals.initialOrderTotals = initialOrder.OrderTotal;
			}

			if (!error) {
				mTotalsHelper.mTotals.calculate();
				mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
				updateProducts(localOrderItems, initialOrder.OrderItems);
				mOrderProductsAdapter.reloadItems(localOrderItems);
			}
		}
	}

	/**
	 * Matches by Sku: each local OrderItem takes Price, PV, UV, AvailQty and BkOdrQty from every
	 * server item with the same Sku, so with duplicate Skus the last match wins, and unmatched
	 * items keep their values. Non-OrderItem entries such as the header are skipped through the
	 * caught cast.
	 */
	public void updateProducts(List<Object> items,
			List<OrderItem> orderOrderItems) {
		for (Object localProduct : items) {
			try {
				OrderItem localProd = (OrderItem) localProduct;
				for (OrderItem srverProd : orderOrderItems) {
					if (localProd.Sku.equals(srverProd.Sku)) {
						localProd.Price = srverProd.Price;
						localProd.PV = srverProd.PV;
						localProd.UV = srverProd.UV;
						localProd.AvailQty = srverProd.AvailQty;
						localProd.BkOdrQty = srverProd.BkOdrQty;
					}
				}
			} catch (ClassCastException e) {
			}
		}
		// The stored JSON is reread, patched the same way, and saved with the current totals, so
		// later steps see the server's figures; when submitEnroll is absent nothing is saved.
		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
		String enrollJson = enm.getJsonData();
		EnrollPojo enrollPojo = gson.fromJson(enrollJson, EnrollPojo.class);		
		if(enrollPojo.submitEnroll != null) {
			for (OrderItem item : enrollPojo.submitEnroll.InitialOrder.OrderItems){
				for (OrderItem serverProd : orderOrderItems) {
					if (item.Sku.equals(serverProd.Sku)) {
						item.Price = serverProd.Price;
						item.PV = serverProd.PV;
						item.UV = serverProd.UV;
						item.AvailQty = serverProd.AvailQty;
						item.BkOdrQty = serverProd.BkOdrQty;
					}
				}
			}
			
			enrollPojo.totals = mTotalsHelper.mTotals;
			enrollJson = gson.toJson(enrollPojo);
			enm.setJsonData(enrollJson);
		}
		
	}
}
