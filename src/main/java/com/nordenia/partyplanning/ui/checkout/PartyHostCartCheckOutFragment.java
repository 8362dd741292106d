/*
 * Runs a multi-step checkout for a party host's cart. It builds one CheckOutPojo from the fragment
 * arguments, the current profile and the host's cart data, then gives each step fragment, chosen
 * by HostCartCheckOutNavigationManager, a JSON copy of that pojo. The manager reports step changes
 * through onProgressChanged, which relabels the action bar buttons and swaps the step into
 * frame_container. An open party loads its editable item list as JSON, while a closed party loads
 * read-only data. In onViewCreated, setData must run before setFragment(0), because setFragment
 * serializes the pojo.
 */
package com.nordenia.partyplanning.ui.checkout;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.BaseFragmentCheckOut;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.ProgressView;

public class PartyHostCartCheckOutFragment extends BaseFragment implements View.OnClickListener,
		HostCartCheckOutNavigationManager.OnProgressChangedListener {

	/**
	 * Mirrors the last step position the manager reported and is updated only in
	 * onProgressChanged; the starting values describe step 0 before any callback arrives.
	 */
	private boolean isLastFragment = false;
	private boolean isFirstPosition = true;
	private BaseFragmentCheckOut	mCurrentFragment;
	private Consumer				mHostCustomer;
	private String 				mPartyId;
	/**
	 * Starts as the placeholder "0" for the host lookup and is then replaced by the host
	 * customer's cartId.
	 */
	private String 				mCartId;
	private boolean 			mIsEditableOrder;

	@Inject
	private MobileLibraryManager mMobileLibraryManager;
	private CheckOutPojo 		mPartyOrderPojo;
	private HostCartCheckOutNavigationManager mHostCartNavigationManager;
	private TotalsHelper mTotalsHelper = new TotalsHelper();

	/**
	 * The arguments are expected to carry the "PartyClosed" boolean and the "PartyId" long that
	 * onViewCreated reads.
	 */
	public static PartyHostCartCheckOutFragment newInstance(Bundle extras) {

		PartyHostCartCheckOutFragment fragment = new PartyHostCartCheckOutFragment();
		fragment.setArguments(extras);

		return fragment;
	}

	/**
	 * The fragment is added rather than replaced, so the previous screen stays underneath, and the
	 * "checkout" back stack entry is what onBackFragment and the payment-finish listener pop.
	 */
	public static void viewCheckOutCart(FragmentManager fm, Bundle extraData) {

	    	PartyHostCartCheckOutFragment partyHostCartCheckOut = newInstance(extraData);
	    	fm.beginTransaction()
		    .setCustomAnimations(R.anim.slide_left_in, R.anim.slide_left_out, R.anim.slide_right_in, R.anim.slide_right_out)
        		.add(R.id.content_frame, partyHostCartCheckOut, "CheckOut").addToBackStack("checkout")
            .commit();
        }

	@Nullable
	@Override
	public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container,
			@Nullable Bundle savedInstanceState) {

		return inflater.inflate(R.layout.party_planning_host_cart_checkout, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {

		super.onViewCreated(view, savedInstanceState);

		ProgressView progressViewCheckout = (ProgressView) view.findViewById(R.id.progress_view_checkout);

		mHostCartNavigationManager = new HostCartCheckOutNavigationManager(getContext());
		mHostCartNavigationManager.setProgressViewCheckout(progressViewCheckout);
		mHostCartNavigationManager.setOnProgressChangedListener(this);

		mTotalsHelper.onViewCreated(view);
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);

		// A missing "PartyClosed" value counts as an open, editable order.
		mIsEditableOrder = !getArguments().getBoolean("PartyClosed", false);
		// Bundle.getLong returns 0 when the key is absent, so in that case the party id becomes
		// "0".
		mPartyId = String.valueOf(getArguments().getLong("PartyId"));
		mCartId = "0";
		String memberId;
		setUpActionBar();
		// If the profile lookup throws LeapException, memberId falls back to an empty string and
		// the host lookup still runs.
		try {
			final Profile profile = mMobileLibraryManager.getProfileService().getCurrentProfile();
			memberId = profile.subscriberId;
		} catch (LeapException e) {
			e.printStackTrace();
			memberId = "";
		}

		mHostCustomer = PartyCartUtils.getHostData(mPartyId, mCartId, memberId, getContext());

		// The real cart id is taken from the host data, so the item lookups below use the host's
		// cart instead of "0".
		mCartId = mHostCustomer.cartId;
		
		if(mIsEditableOrder) {

			mTotalsHelper.disableDonationsButton();
			String jsonData = PartyCartUtils.getJsonItems(getContext(), mPartyId, mCartId);
			mPartyOrderPojo = gson.fromJson(jsonData, CheckOutPojo.class);
		}else { // Para expose el Item List solo para lectura

			mPartyOrderPojo = PartyCartUtils.getPartyClosedData(getContext(), mCartId);
		}

		// The flag is stored in the pojo so it travels inside the JSON to every step fragment.
		mPartyOrderPojo.editableOrder = mIsEditableOrder;
		setData();
		// The first step is shown directly here; it does not wait for a progress callback.
		setFragment(0);

	}

	@Override
	public void onResume() {

		super.onResume();

		// Totals are recomputed on every resume, including the first one after onViewCreated.
		updateTotalsView();
	}

	@Override
	public void onClick(View v) {

		int id = v.getId();

		// The left button either steps back or leaves the checkout, and the right button advances.
		// On the last step, a right click does nothing here.
		if(id == R.id.actionbar_left) {

			onBackFragment();
		}else if(id == R.id.actionbar_right) {

			    if(!isLastFragment) {

				mHostCartNavigationManager.nextFragment();
			    }
		}

	}

	@Override
	  public void onProgressChanged(int position, boolean isLastPosition, boolean isFirstPosition) {

    // getButtonActionBar returns null when there is no custom view. The NullPointerException is
    // caught so that the position state and the fragment swap below still happen.
    try{
      getButtonActionBar(true).setText(isFirstPosition ? getString(R.string.stencil__cancel) : getString(R.string.stencil__back));
      getButtonActionBar(false).setText(isLastPosition ? getString(R.string.stencil__finish) : getString(R.string.stencil__next));

    }catch (NullPointerException exception){
      exception.printStackTrace();
    }

		this.isLastFragment = isLastPosition;
		this.isFirstPosition = isFirstPosition;

		setFragment(position);
	}

	@Override
	public void OnBackStack() {
		super.OnBackStack();
		onBackFragment();
	}

	private void onBackFragment() {

		// On the first step, back pops the whole checkout off the back stack and hides the action
		// bar instead of asking the manager to step back.
		if(!isFirstPosition) {

			mHostCartNavigationManager.backFragment();
		}else {

		    getFragmentManager().popBackStack();
			showActionBar(false);
		}
	}

	/**
	 * Fills the host order from the host customer, copying its bill address, ship address and ship
	 * method. Items are copied only when Order is non-null, and GuestBags is reset to 0.
	 */
	private void setData() {

		mPartyOrderPojo.party.HostOrder.Customer = mHostCustomer;
		mPartyOrderPojo.party.CorporateId = Utils.getCurrentMemberId(getActivity(), mMobileLibraryManager);
		mPartyOrderPojo.party.PartyId = mPartyOrderPojo.partyId;
		mPartyOrderPojo.party.HostOrder.OrderType = "PartyOrder";
		mPartyOrderPojo.party.HostOrder.PriceType = "Customer";
		mPartyOrderPojo.party.HostOrder.BillAddress = mPartyOrderPojo.party.HostOrder.Customer.BillAddress;
		mPartyOrderPojo.party.HostOrder.ShipAddress = mPartyOrderPojo.party.HostOrder.Customer.ShipAddress;
		mPartyOrderPojo.party.HostOrder.ShipMethod = mPartyOrderPojo.party.HostOrder.Customer.ShipMethod;
		if(mPartyOrderPojo.Order != null) mPartyOrderPojo.party.HostOrder.Items = mPartyOrderPojo.Order.OrderItems;
		mPartyOrderPojo.party.GuestBags = 0;
	}

	private void setFragment(int position) {

		// The pojo is serialized again on every step change so the new step gets the latest state;
		// the JSON passed on is read back from the manager.
		mHostCartNavigationManager.setJsonData(gson.toJson(mPartyOrderPojo));

		Bundle extras = new Bundle();
		Fragment fragment = mHostCartNavigationManager.getFragmentPosition(position);
		String jsonData = mHostCartNavigationManager.getJsonData();
		extras.putString("extraData", jsonData);
		mCurrentFragment = (BaseFragmentCheckOut) fragment;
		// The JSON is handed over twice, as a field on the step fragment and as its "extraData"
		// argument.
		mCurrentFragment.jsonData = jsonData;
		fragment.setArguments(extras);
		// The replace is not added to the back stack, so moving back through the steps is handled
		// by onBackFragment, not by the fragment manager.
		getFragmentManager().beginTransaction().replace(R.id.frame_container, fragment).commit();
		// When payment finishes, the whole checkout is closed. The null check covers a fragment
		// that is no longer attached.
		mCurrentFragment.setOnFinishPaymentListener(new BaseFragmentCheckOut.OnFinishPaymentListener() {
			@Override
			public void onFinishPayment(String status) {

				showActionBar(false);
				if(getFragmentManager() != null) {

					getFragmentManager().popBackStack();
				}
			}
		});
	}

	private void setUpActionBar(){
		// The starting labels, Cancel and Next, match the first position.
		ActionBarCustomizationUtil.makeActionBar("",
				getString(R.string.stencil__next), 0, this,
				getString(R.string.stencil__cancel), 0, this, getActivity());
}

	/**
	 *
	 * @param isLeft for the button at the left, pass true. for the button at
	 *               the right, pass false
	 * @return the action bar button, or null if the custom action bar is not available
	 */
	private TextView getButtonActionBar(boolean isLeft) {
    TextView button = null;

		try{
         // A NullPointerException here, for example with no activity, hides the action bar and
         // leaves the result null.
         View customView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());

		    if(customView != null) {
			// The left view is cast to Button and the right view to TextView.
			button = isLeft ? (Button) customView.findViewById(R.id.actionbar_left) : (TextView) customView.findViewById(R.id.actionbar_right);
		    }
		}catch (NullPointerException exception){
			exception.printStackTrace();
			showActionBar(false);
		}

		return button;
	}

	private void updateTotalsView() {

		// For an editable order, both subtotal and total are set to the item subtotal, so no tax,
		// discount or shipping is included yet.
		if(mIsEditableOrder) {

			mPartyOrderPojo.totals.initialOrderTotals.SubtotalAmount = mPartyOrderPojo.totals.subtotal;
			mPartyOrderPojo.totals.initialOrderTotals.TotalAmount = mPartyOrderPojo.totals.subtotal;
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mPartyOrderPojo.totals.subtotal;
			mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mPartyOrderPojo.totals.subtotal;
		}else {

			mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = mPartyOrderPojo.totals.initialOrderTotals.TaxAmount;
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = mPartyOrderPojo.totals.initialOrderTotals.SubtotalAmount;
			mTotalsHelper.mTotals.initialOrderTotals.Discount = mPartyOrderPojo.totals.initialOrderTotals.Discount;
			mTotalsHelper.mTotals.initialOrderTotals.Donations = mPartyOrderPojo.totals.initialOrderTotals.Donations;
			mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = mPartyOrderPojo.totals.initialOrderTotals.ShippingCost;

			// With RoundUp, a TotalAmount of 41.20 is raised to 42 before Donations of 0.80 is
			// added, giving 42.80 after rounding to two decimals. Without RoundUp the same values
			// give 42.00.
			if(mPartyOrderPojo.submitOrder.RoundUp) {

				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round(Math.ceil(mPartyOrderPojo.totals.initialOrderTotals.TotalAmount) + mPartyOrderPojo.totals.initialOrderTotals.Donations, 2);
			}else {

				mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mPartyOrderPojo.totals.initialOrderTotals.TotalAmount + mPartyOrderPojo.totals.initialOrderTotals.Donations;

			}
		}
		mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
	}
}
