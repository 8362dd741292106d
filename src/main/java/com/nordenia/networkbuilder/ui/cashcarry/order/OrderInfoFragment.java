/*
 * Collects the consumer details for one step of a cash-and-carry order. The step restores them
 * from the navigation manager's stored JSON on resume and writes them back, to that store and to
 * the cart row's extra_data, on pause. Next sends a member validation and then an address
 * verification through MessengerTask. onResponse receives each reply, chains the address check
 * after a valid member, and moves to the following fragment only once the required checks pass.
 * Every handler reads the same OrderPojo through orderInterface.getData, so setData in onResume
 * must run before any of them.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.ValidateMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class OrderInfoFragment extends BaseFragment implements TaskListener{

	@Inject
	private OrderInfoInterface orderInterface;
	
	final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Bound to the view in onViewCreated, which runs before onResume calls updateTotals on it.
	 */
	private TotalsHelper mTotalsHelper=new TotalsHelper();
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_order_info, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		OrderNavegationManager onm=new OrderNavegationManager(getActivity());
		String title=onm.getFragmentTitle(this);
		getActivity().setTitle(title);
		
		ActionBarCustomizationUtil.makeActionBar
		(	title,
			getString(R.string.stencil__next),
			0,
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					try {
						// Order of checks: a non-empty member id is validated first, and the
						// address check then follows from onResponse. With no member id, a
						// complete address is verified directly. With neither, the step advances
						// at once.
						if(check(true))
						{
							if(isDistributorIsComplete(orderInterface.getData()))
							{
								MessengerTask.execute(getActivity(), OrderInfoFragment.this,
																getDistributorJson(orderInterface.getData()),
																"CCValidateMember");
							}else if( isAddressComplete())
							{
								MessengerTask.execute(getActivity(), OrderInfoFragment.this,
																getAddressJson(orderInterface.getData()),
																"CCVerifyAddress");
							}
							else
							{
								nextFragment();
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					} catch (LeapException e) {
						e.printStackTrace(); 
					}
				}
			},
			getString(R.string.stencil__cancel),
			0,
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					if(ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
						ActionBarCustomizationUtil.hideActionBar(getActivity());

					// Hides the action bar before popping, so the previous screen does not inherit
					// this step's buttons.
					OrderInfoFragment.this.getFragmentManager().popBackStack();
				}
			}, 
			getActivity()
		);		
		orderInterface.onViewCreated(view, getArguments());
	}
	
	@Override
	public void onResume() {
		super.onResume();
		
        if(!ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
        	ActionBarCustomizationUtil.showActionBar(getActivity());
		
		OrderNavegationManager onm=new OrderNavegationManager(getActivity());
		// Reloads the order on every resume, so changes saved by other steps appear here, and
		// setData replaces whatever orderInterface held before.
		OrderPojo data = gson.fromJson(onm.getJsonData(), OrderPojo.class);

		
		orderInterface.setData(data);
		// This is a reference assignment, so the next line also changes
		// data.totals.initialOrderTotals.
		mTotalsHelper.mTotals.initialOrderTotals=data.totals.initialOrderTotals;
		// A subtotal of 0.0 counts as unset. For example, totals.subtotal 0.0 keeps the existing
		// SubtotalAmount, while 42.5 replaces it with 42.5.
		mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount=data.totals.subtotal==0.0? data.totals.initialOrderTotals.SubtotalAmount : data.totals.subtotal;
		mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
		
		// Consumer is null until the order has one, and then the form is left unfilled.
		if(data.submitOrder.Consumer!=null)
		{
			orderInterface.fillConsumer(data.submitOrder.Consumer);
			orderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);
		}
		
	}
	
	@Override
	public void onPause() {
		super.onPause();
		if(ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
			ActionBarCustomizationUtil.hideActionBar(getActivity());

		OrderNavegationManager enm=new OrderNavegationManager(getActivity());
		// The same JSON goes both to the navigation manager and to the cart row whose cart_id
		// equals CartId, so the entered data outlives this fragment.
		String jsonData=gson.toJson(orderInterface.getData());
		enm.setJsonData(jsonData);
		
		ContentUriCarts content=new ContentUriCarts(getActivity());
		ContentValues valuesCard=new ContentValues();
		valuesCard.put("extra_data", jsonData);
		content.update(valuesCard, "cart_id=?", new String[]{orderInterface.getData().CartId});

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
	public void onResponse(String messageType, String msg) {

		Log.v(messageType, msg);
		// On a valid member response proccessDistributor navigates when the address is incomplete.
		// With a complete address it does not navigate, so moving on is left to the address
		// verification response. An invalid member stops here.
		if(messageType.equals("CCValidateMember")) {
			if(proccessDistributor(gson.fromJson(msg, ValidateMemberResponse.class), isAddressComplete())
					&& isAddressComplete()) try {
				MessengerTask.execute(getActivity(), this, getAddressJson(orderInterface.getData()), "CCVerifyAddress");
			}
			catch (JSONException e) {
				e.printStackTrace();
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		else if(messageType.equals("CCVerifyAddress"))
		{
			// On success this call itself advances to the next fragment.
			proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
	}

	
	/**
	 * Builds {"Addresses":[{"Id":"BillingAddress","Address":{Address1, Zip, City, State, Country
	 * "USA"}}]}. If Address1 is null the array stays empty. Consumer and BillAddress must be
	 * non-null, which isAddressComplete checks before each call.
	 */
	private JSONObject getAddressJson(OrderPojo orderPojo) throws JSONException, LeapException
	{
		String bAddress1=orderPojo.submitOrder.Consumer.BillAddress.Address1;
		String bZip= orderPojo.submitOrder.Consumer.BillAddress.Zip;
		String bCity= orderPojo.submitOrder.Consumer.BillAddress.City;
		String bState= orderPojo.submitOrder.Consumer.BillAddress.State;
			
		
		JSONArray addresses = new JSONArray();
		JSONObject addressBillingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();
		
		JSONObject addressesReq=new JSONObject();
	
		if(bAddress1 != null)
		{
			addressBillingJS.put("Address1", bAddress1);
			addressBillingJS.put("Zip", bZip);
			addressBillingJS.put("City", bCity);
			addressBillingJS.put("State", bState);
			addressBillingJS.put("Country", "USA");
			// proccessValidateAddress matches this Id to copy the returned address back into the
			// form.
			objectBillingJS.put("Id", "BillingAddress");
			objectBillingJS.put("Address", addressBillingJS);
			addresses.put(objectBillingJS);				
		}
		
	    addressesReq.put("Addresses", addresses);

		return addressesReq;
		
	}
	
	/**
	 * Returns {"MemberId": id}, or {} when the id is null or empty. Callers only reach it after
	 * isDistributorIsComplete is true.
	 */
	private JSONObject getDistributorJson(OrderPojo orderPojo) throws JSONException, LeapException
	{		
		String corporateID=orderPojo.submitOrder.Consumer.CorporateID;
		
		JSONObject memberJS=new JSONObject();
		if(corporateID != null && corporateID.length() > 0)
		{
			memberJS.put("MemberId", corporateID);
		}
		
		return memberJS;
	}
	
	/**
	 * Walks the results in order. The first one with no Address or with status "Invalid" shows its
	 * error and ends the loop without navigating. Valid "BillingAddress" results overwrite the
	 * form's billing address with the returned one. An empty result list also advances.
	 */
	private void proccessValidateAddress(ValidateAddressResponse jsonresult)
	{
		boolean firstOk=true;

		String errorTitle = getString(R.string.stencil__dialog_alert_title);
		for(ResultAddr localResult : jsonresult.ResultAddr )
		{
			if(localResult.Address==null || localResult.ValidationStatus.equals("Invalid"))
			{
				firstOk = false;
				com.nordenia.partyplanning.core.entity.Error error=new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode=localResult.ErrorCode;
				error.Message=localResult.Message;
				
				DialogFragment dialog=MyAlertDialogFragment.newInstance(error, errorTitle,  getString(android.R.string.ok));
				showDialogOnTop(dialog);
				break;
			}else{
				if(localResult.Id.equals("BillingAddress"))
				{
					orderInterface.fillBillAddress(localResult.Address);
				}
			}
			
		}
		if(firstOk)
		{
			nextFragment();
		}
	}
	/**
	 * Shows the invalid member error and returns false when no member came back or it is
	 * "Invalid". Otherwise returns true.
	 */
	private boolean proccessDistributor(ValidateMemberResponse jsonresult, boolean isCompleteAddress) 
	{
		if(jsonresult.Member==null || "Invalid".equals(jsonresult.Member.Status))
		{
			DialogFragment dialog=MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
					getString(R.string.stencil__enroll_sponsor_invalid_value), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
			return false;
		}
		if(isCompleteAddress==false)
		{
			nextFragment();
		}		
		return true;
	}
	
	/**
	 * Zip is not required: Address1, City and State must each be non-null and non-empty.
	 * BillAddress must exist whenever consumer does.
	 */
	private boolean isAddressComplete() {
		Consumer consumer = orderInterface.getData().submitOrder.Consumer;
	
		if(consumer!=null && 
				consumer.BillAddress.Address1 != null && consumer.BillAddress.Address1.length() > 0 &&	
				consumer.BillAddress.City != null && consumer.BillAddress.City.length() > 0 &&
				consumer.BillAddress.State != null && consumer.BillAddress.State.length() > 0)
			return true;
		else
			return false;
	}
	
	/**
	 * A null consumer or an empty CorporateID both give false.
	 */
	private boolean isDistributorIsComplete(OrderPojo orderPojo) {
		
		Consumer consumer=orderPojo.submitOrder.Consumer;
		String distributorID=consumer==null ? null : consumer.CorporateID;
		
		if(distributorID != null && distributorID.length() > 0)
		{
			return true;
		}else{
			return false;
		}
	}

	/**
	 * The navigation manager chooses the fragment after this one, and the new fragment receives
	 * this fragment's arguments unchanged.
	 */
	private void nextFragment() {
		OrderNavegationManager onm=new OrderNavegationManager(getActivity());
		Fragment fragment=onm.next(OrderInfoFragment.this);						
		fragment.setArguments(getArguments());
		((BaseFragmentActivity)getActivity()).addFragment(fragment);		
	}

}
