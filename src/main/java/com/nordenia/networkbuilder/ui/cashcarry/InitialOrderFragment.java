/*
 * Shows the initial-order product list for the cash-and-carry enrollment and lets the Next button
 * move on only when the order meets its minimum quantities. The navigation manager comes from the
 * fragment arguments in onViewCreated, so it must be read there before Next, moveToNextFragment or
 * saveJson use it. The loader filters products and featured products by the MemberType argument.
 * calculateTotals rebuilds the initial-order sums from the chosen products, and saveJson merges
 * the order items, shipping method and totals into the enrollment JSON held by the navigation
 * manager.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.ProductListFragment;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.List;

public class InitialOrderFragment extends ProductListFragment {

	/**
	 * Set from the arguments in onViewCreated and null until then, so moveToNextFragment and
	 * saveJson depend on that call having run.
	 */
	private NavegationManager enm;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.cashcarry__fragment_enroll_initialorder, container,
				false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The featured-item count and the other-product count are checked against separate
		// minimums, both taken from integer resources.
		final int initialOrderMinQtyFeatured = getResources().getInteger(
				R.integer.InitialOrderMinQtyFeatured);
		final int initialOrderMinQtyMoreProducts = getResources().getInteger(
				R.integer.InitialOrderMinQtyMoreProducts);
		enm = (NavegationManager) getArguments().getParcelable(
				"NavegationManager_ARG_KEY");
		String title = enm.getFragmentTitle(this);
		String next = getString(R.string.stencil__next);

		ActionBarCustomizationUtil.makeActionBar(title, next, 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Moves on only when the subtotal is positive, both adapters reach their
						// minimum counts and check(false) passes. Example: with a featured minimum
						// of 1 and no featured item chosen, the kit-required dialog appears. If
						// only the subtotal, the other-product minimum or check(false) fails, the
						// click does nothing.
						if (mTotals.initialOrderTotals.SubtotalAmount > 0
								&& mProductsAdapter.getTotalItems() >= initialOrderMinQtyMoreProducts
								&& mFeaturedItemsAdapter.getTotalItems() >= initialOrderMinQtyFeatured
								&& check(false)) {
							moveToNextFragment();
						} else if (mFeaturedItemsAdapter.getTotalItems() < initialOrderMinQtyFeatured) {
							DialogFragment dialog = MyAlertDialogFragment
									.newInstance(
											InitialOrderFragment.this,
											1,
											2,
											getString(R.string.stencil__dialog_Error),
											getString(R.string.stencil__enroll_initial_order_kit_required),
											getString(android.R.string.ok),
											null, null);
							showDialogOnTop(dialog);
						}
					}
				}, getString(R.string.stencil__back), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						if (ActionBarCustomizationUtil
								.isActionBarShowing(getActivity())) {
							ActionBarCustomizationUtil
									.hideActionBar(getActivity());
						}
						// send to the previous screen
						getFragmentManager().popBackStack();
					}
				}, getActivity());
	}

	@Override
	public void moveToNextFragment() {
		// The navigation manager picks the following fragment from this one, and the current
		// arguments are handed on to it.
		Fragment fragment = enm.next(this, getArguments());
		((WSHMainActivity) getActivity()).addFragment(fragment);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// restartLoader drops any earlier loader with id 30, so the query is rebuilt from the
		// current MemberType argument.
		getLoaderManager().restartLoader(30, null, this);
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		String memberType = getArguments().getString("MemberType");
		// Keeps rows whose custom1 starts with the I:: prefix and whose price list and custom5
		// both equal MemberType, sorted by custom4. The featured subset comes from
		// getFeaturedProductsSelection.
		String currentFilter = "products.custom1 like 'I::%' " + "AND "
				+ "prices_lists.priceList = '" + memberType + "' AND "
				+ "products.custom5 = " + "'" + memberType + "'";
		StencilContentUri uris = new StencilContentUri(getActivity());
		// This local EnrollNavegationManager is separate from the field enm and only supplies the
		// stored enrollment JSON to the loader.
		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
		return new ProductCursorLoader(getActivity(),
				uris.getProductPriceUri(), ProductsQuery.PROJECTION,
				currentFilter, null, "products.custom4 ASC", false,
				getFeaturedProductsSelection(), enm.getJsonData(),
				dataBaseOpenHelper);
	}

	@Override
	public String getFeaturedProductsSelection() {
		String memberType = getArguments().getString("MemberType");
		// Uses the same price-list and custom5 filter as onCreateLoader, but custom1 must start
		// with I:F.
		String currentFilter = "products.custom1 like 'I:F%'";
		currentFilter += " AND prices_lists.priceList = '" + memberType
				+ "' AND products.custom5 = " + "'" + memberType + "'";
		return currentFilter;
	}

	@Override
	public void calculateTotals() {
		// Nothing is computed until mTotals exists. The sums are reset first because the loop adds
		// into them. Example: two items, each with price 10, PV 5 and quantity 3, give subtotal 60
		// and PV 30. TotalAmount is only zeroed here, and calculate() runs after the sums are
		// filled.
		if (mTotals != null) {
			// Totals
			mTotals.initialOrderTotals.TotalAmount = 0;
			mTotals.initialOrderTotals.TotalPV = 0;
			mTotals.initialOrderTotals.SubtotalAmount = 0;
			List<OrderItem> products = getOrderProducts();
			for (OrderItem product : products) {
				mTotals.initialOrderTotals.TotalPV += (product.PV * product.Qty);
				mTotals.initialOrderTotals.SubtotalAmount += (product.Price * product.Qty);
			}
			mTotals.calculate();
			mTotalsView.setTotals(mTotals, TotalsHelper.ENROLL);
		}
	}

	@Override
	public String saveJson() {
		Gson gson = new Gson();
		// Reads the stored enrollment JSON, fills its initial order and writes it back. The order
		// copies the consultant's CorporateID and names, so Consultant must already exist in the
		// stored JSON.
		EnrollPojo mEnrollPojo = gson.fromJson(enm.getJsonData(getActivity()),
				EnrollPojo.class);
		String memberType = "Customer";

		if (mEnrollPojo.submitEnroll.InitialOrder == null) {
			mEnrollPojo.submitEnroll.InitialOrder = new InitialOrder();
		}
		mEnrollPojo.submitEnroll.InitialOrder.PriceType = memberType;
		mEnrollPojo.submitEnroll.InitialOrder.OrderItems = getOrderItems();
		mEnrollPojo.submitEnroll.InitialOrder.CorporateID = mEnrollPojo.submitEnroll.Consultant.CorporateID;
		mEnrollPojo.submitEnroll.InitialOrder.FirstName = mEnrollPojo.submitEnroll.Consultant.FirstName;
		mEnrollPojo.submitEnroll.InitialOrder.LastName = mEnrollPojo.submitEnroll.Consultant.LastName;

		// A negative option means no shipping method was picked, and any earlier ShipMethod stays
		// as it was.
		int index = shippingMethodPopupEditText.getOption();
		if (index > -1) {
			mEnrollPojo.submitEnroll.InitialOrder.ShipMethod = shippingMethods
					.get(index).id;
		}
		// The product list and the totals are stored beside submitEnroll, and the payment screen
		// reads the totals back from there.
		mEnrollPojo.InitialOrderProducts = getOrderProducts();
		mEnrollPojo.totals = mTotals;
		String json = gson.toJson(mEnrollPojo);
		enm.setJsonData(getActivity(), json);
		return json;
	}

}
