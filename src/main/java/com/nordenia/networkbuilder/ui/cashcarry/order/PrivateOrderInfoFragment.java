/*
 * Shows an editable or read-only consumer and billing address step of a private order and moves on
 * to the next step. The order travels as JSON: viewOrder stores it in the navigation manager,
 * onResume parses it into an OrderPojo for the injected OrderInfoPrivateInterface, and onPause
 * writes it back to both the cart row and the navigation manager. The search button looks up
 * existing customers through MessengerTask. For editable orders, the Next action sends the billing
 * address for validation. Both network replies come back through onResponse, which routes them by
 * message type.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.networkbuilder.core.cashcarry.OrderInfoPrivateInterface;
import com.nordenia.networkbuilder.core.cashcarry.PrivateOrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.myorder.entity.SearchMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as the TaskListener for every MessengerTask it starts, and as the click listener for the
 * customer search button.
 */
public class PrivateOrderInfoFragment extends BaseFragment implements TaskListener, View.OnClickListener {
	
	/**
	 * Filled by injection; holds the OrderPojo that every handler below reads and changes.
	 */
	@Inject
	private OrderInfoPrivateInterface privateOrderInterface;
	final Executor executor = Executors.newSingleThreadExecutor();
	/**
	 * Its mTotals are seeded in onResume from the parsed order, then redrawn with updateTotals.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	
	@Inject
	private Application application;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	private Button searchCustomerButton;
	
	/**
	 * Stores the JSON in the navigation manager rather than in fragment arguments, because
	 * onResume reads it back from there. The activity must be a BaseFragmentActivity, or the cast
	 * throws ClassCastException.
	 */
	public static void viewOrder( final Activity activity, final String extraData ) {
		PrivateOrderNavegationManager navigationManager = new PrivateOrderNavegationManager( activity );
		navigationManager.setJsonData( extraData );

		PrivateOrderInfoFragment privateOrderInfoFragment = new PrivateOrderInfoFragment();
		( (BaseFragmentActivity) activity ).addFragment( privateOrderInfoFragment );
	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate( R.layout.cashcarry__fragment_private_order_info, container, false );
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);	
		// The action bar is shown again here and in onResume because onPause and the Cancel action
		// both hide it.
		if ( !ActionBarCustomizationUtil.isActionBarShowing( getActivity() ) ) {
			ActionBarCustomizationUtil.showActionBar( getActivity() );
		}
		
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager( getActivity() );
		String title = ponm.getFragmentTitle(this);
		getActivity().setTitle( title );
		ActionBarCustomizationUtil.makeActionBar( 
				title,
				getString(R.string.stencil__next),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Read-only orders go straight on. Editable ones must pass check(true) and
						// then billing address validation. The move forward then happens in
						// proccessValidateAddress when the "PPVerifyAddress" reply arrives, not
						// here.
						boolean isEditableOrder = privateOrderInterface.getData().editableOrder;
						if (!isEditableOrder){
							nextFragment();
						}else{
							
							try {
								if ( check(true) ) {
									MessengerTask.execute( getActivity(), PrivateOrderInfoFragment.this, getAddressJson( privateOrderInterface.getData() ), "PPVerifyAddress");
								}
							} catch (JSONException e) {
								e.printStackTrace();
							} catch (LeapException e) {
								e.printStackTrace();
							}
						}
					}
				},
				getString(R.string.stencil__cancel),
				0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {				
						// Hides the bar before popping, since the previous screen may not use it.
						if ( ActionBarCustomizationUtil.isActionBarShowing( getActivity() ) ) {
							ActionBarCustomizationUtil.hideActionBar( getActivity() );
						}
						getFragmentManager().popBackStack();					
					}
				}, 
				getActivity() );

		searchCustomerButton = (Button)view.findViewById(R.id.cashcarry__private_order_info_search_btn);
		// The tag is a two-state mode read by onClick: "Search" queries customers, "Clear" empties
		// the form.
		searchCustomerButton.setTag("Search");
		searchCustomerButton.setOnClickListener(this);
		// The required-field list comes from resources and reaches the form handler through a
		// Bundle rather than savedInstanceState.
		String fields_required = application.getResources().getString(R.string.RequiredCustomerPersonalInfoFields);
		Bundle bundle = new Bundle();
        bundle.putString("fields_required", fields_required);
        
        privateOrderInterface.onViewCreated(view, bundle);
        
	}
	
	@Override
	public void onResume() {
		super.onResume();		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager( getActivity());
		// Reparsed on every resume, so edits saved in onPause, or by another step through the
		// navigation manager, are picked up.
		OrderPojo data = gson.fromJson(ponm.getJsonData(), OrderPojo.class);
		privateOrderInterface.setData(data);
		// This assigns a reference, so the SubtotalAmount written below also changes the object
		// held inside data.totals.
		mTotalsHelper.mTotals.initialOrderTotals = data.totals.initialOrderTotals;
		if ( data.editableOrder ) {
			privateOrderInterface.editableField(true);
			
			// A zero subtotal keeps the initial amount. For example, subtotal 0 with an initial
			// SubtotalAmount of 25.0 gives 25.0, while a subtotal of 30 gives 30.
			mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount  =
					  data.totals.subtotal == 0 ? data.totals.initialOrderTotals.SubtotalAmount  : data.totals.subtotal;
			
			if(data.submitOrder.Consumer != null){
				// Only a non-empty first name switches the button to Clear, so a restored order
				// with just a last name still offers Search.
				if(data.submitOrder.Consumer.FirstName != null && !data.submitOrder.Consumer.FirstName.equals("")){
			    	searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
			    	searchCustomerButton.setTag("Clear");
				}
				privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
			 	privateOrderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);				
			}
		}else{
			privateOrderInterface.editableField(false);
			privateOrderInterface.fillConsumer(data.submitOrder.Consumer);
			privateOrderInterface.fillBillAddress(data.submitOrder.Consumer.BillAddress);
			// Read-only orders cannot swap their customer, so search is disabled rather than
			// hidden.
			searchCustomerButton.setEnabled(false);
		}
		mTotalsHelper.updateTotals(TotalsHelper.ORDER);
	
	    if ( !ActionBarCustomizationUtil.isActionBarShowing( getActivity() ) ) {
	    	ActionBarCustomizationUtil.showActionBar( getActivity() );
	    }
	}
	
	@Override
	public void onPause() {
		super.onPause();
		// Saves to the cart row's extra_data and to the navigation manager, so both the stored
		// cart and the next onResume see the current edits.
		String jsonData = gson.toJson( privateOrderInterface.getData() );
		ContentUriCarts content  = new ContentUriCarts(getActivity());
		ContentValues valuesCard = new ContentValues();
		valuesCard.put("extra_data", jsonData);
		// The row is matched on the order's CartId; if no row has that id, nothing is written.
		content.update(valuesCard, "cart_id=?",	new String[]{privateOrderInterface.getData().CartId} );
		
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager( getActivity() );
		ponm.setJsonData( jsonData );
		
		if ( ActionBarCustomizationUtil.isActionBarShowing( getActivity() ) ) {
			ActionBarCustomizationUtil.hideActionBar( getActivity() );
		}
	}
	
	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop( dialog );
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop( dialog );
	}
	
	@Override
	public void onResponse( String messageType, String msg ) {
		Log.v( messageType, msg );
		// Only two request types are sent from here, so anything other than "CCSearchMember" is
		// treated as an address validation reply.
		if ( "CCSearchMember".equals( messageType)) {
			proccessSearchMember(gson.fromJson(msg, SearchMemberResponse.class));
		} else {
			proccessValidateAddress(gson.fromJson(msg, ValidateAddressResponse.class));
		}
		
	}
	
	@Override
	public void onError( String messageType, Exception e ) {
	}
	
	/**
	 * Builds {"Addresses": {"BillingAddress": {...}}} from the consumer's bill address, with the
	 * Country always set to "USA". If Address1 is null, the BillingAddress object is never added
	 * and "Addresses" holds an empty object. org.json drops keys put with a null value, so a
	 * missing Address2 is simply absent.
	 */
	private JSONObject getAddressJson(OrderPojo orderPojo) throws JSONException, LeapException {

		String bAddress1 = orderPojo.submitOrder.Consumer.BillAddress.Address1;
		String bAddress2 = orderPojo.submitOrder.Consumer.BillAddress.Address2;
		String bZip = orderPojo.submitOrder.Consumer.BillAddress.Zip;
		String bCity = orderPojo.submitOrder.Consumer.BillAddress.City;
		String bState = orderPojo.submitOrder.Consumer.BillAddress.State;
		
		JSONArray addresses = new JSONArray();
		JSONObject addressBillingJS = new JSONObject();
		JSONObject objectBillingJS = new JSONObject();		
		JSONObject addressesReq = new JSONObject();
		
		if ( bAddress1 != null ) {
			addressBillingJS.put("Address1", bAddress1);
			addressBillingJS.put("Address2", bAddress2);
			addressBillingJS.put("Zip", bZip);
			addressBillingJS.put("City", bCity);
			addressBillingJS.put("State", bState);
			addressBillingJS.put("Country", "USA");
			objectBillingJS.put("BillingAddress", addressBillingJS);
			addresses.put(objectBillingJS);
		}
		
		addressesReq.put("Addresses", objectBillingJS);

		return addressesReq;
	}
	
	private JSONObject getSearchMemberJson( OrderPojo orderPojo )
			throws JSONException, LeapException
	{
		// CorporateId ties the search to the member currently signed in, looked up through the
		// library manager.
		String corporateID = Utils.getCurrentMemberId( getActivity(), mobileLibraryManager );

		JSONObject memberJS = new JSONObject();
		memberJS.put( "MemberType", "Customer" );
		memberJS.put( "FirstName", orderPojo.submitOrder.Consumer.FirstName );
		memberJS.put( "LastName", orderPojo.submitOrder.Consumer.LastName );
		memberJS.put( "Email", orderPojo.submitOrder.Consumer.Email);
		memberJS.put( "Phone", orderPojo.submitOrder.Consumer.Phone);
		memberJS.put( "CorporateId", corporateID );

		return memberJS;
	}

	
	/**
	 * Receives the customer picked in the search dialog and copies it into the form.
	 */
	SearchMemberDialogFragment.OnItemSelectedListener onItemListener = new SearchMemberDialogFragment.OnItemSelectedListener() {

		@Override
		public void onItemSelected(Consumer consumer) {
			String firstName = consumer.FirstName;
			String lastName = consumer.LastName;
		   	privateOrderInterface.fillConsumer(consumer);

		   	Address address = consumer.BillAddress;
			privateOrderInterface.fillBillAddress(consumer.BillAddress);

			// Clear is offered only when first name, last name and shipping Address1 are all
			// non-empty. A match without a shipping address keeps Search, even though its fields
			// were filled.
			if(firstName != null && firstName.length() > 0 && lastName != null && lastName.length() > 0
					&& consumer.ShipAddress != null && consumer.ShipAddress.Address1 != null && consumer.ShipAddress.Address1.length() > 0){
    			searchCustomerButton.setText(getResources().getString(R.string.stencil__myorder_clear_customer));
    			searchCustomerButton.setTag("Clear");
    		}

		}
	};
	
	private void proccessSearchMember( SearchMemberResponse jsonResult) {

		// A null or empty Consumers list is treated as "not found" and shows an error dialog
		// instead.
		if ( jsonResult.Consumers != null && jsonResult.Consumers.size() > 0 ) {
			
			SearchMemberDialogFragment df = SearchMemberDialogFragment.newInstance(jsonResult);
			df.setListener(onItemListener);
			// Skips showing a second dialog if one with the same tag is already attached, for
			// example when replies arrive twice.
			Fragment existing = getFragmentManager().findFragmentByTag( SearchMemberDialogFragment.TAG );
        	if(existing == null){
        		df.show(getFragmentManager(), SearchMemberDialogFragment.TAG);
        	}
		
		} else {
			
			String messageError = getResources().getString(R.string.stencil__myorder_order_customer_not_found);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
					this, 
					1,
					MyAlertDialogFragment.ARG_DIALOG_ERROR,
					null,
					messageError, 
					getString( android.R.string.ok), 
					null, 
					null);

			showDialogOnTop( dialog );
			
		}
	}
	
	private void proccessValidateAddress(ValidateAddressResponse jsonresult) {
		boolean firstOk = true;
		String errorTitle = getString(R.string.stencil__dialog_alert_title);
		ResultAddr localResult;
		// Stops at the first result with no address or a status of "Invalid" and shows its code
		// and message. Results before it may already have updated the billing address.
		for ( ResultAddr ResultAddr : jsonresult.ResultAddr ) {
			localResult = ResultAddr;
			if (localResult.Address == null || localResult.ValidationStatus.equals("Invalid")){
				firstOk = false;
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = localResult.ErrorCode;
				error.Message = localResult.Message;
				DialogFragment dialog = MyAlertDialogFragment.newInstance( error, errorTitle, getString( android.R.string.ok));
				showDialogOnTop(dialog);
				break;
			}else if (localResult.Id.equals("BillingAddress")){
				privateOrderInterface.fillBillAddress(localResult.Address);
			}
		}
	
		// firstOk stays true only if no result failed; an empty result list also moves forward.
		if(firstOk){
			nextFragment();
		}
		
	}
	
	private void nextFragment(){
		PrivateOrderNavegationManager ponm = new PrivateOrderNavegationManager( getActivity() );
		// The latest form data is saved before asking for the next fragment, because the next step
		// reads its order from the navigation manager.
		String jsonData = gson.toJson( privateOrderInterface.getData() );
		ponm.setJsonData( jsonData );
		
		Fragment fragment = ponm.next( this );
		// The next step gets this fragment's arguments unchanged.
		fragment.setArguments(getArguments());
		
		// Activities of any other type add nothing, so navigation silently stops.
		if ( getActivity() instanceof MainActivity ) {
			((MainActivity)getActivity()).addFragment( fragment );
			
		} else if ( getActivity() instanceof BaseFragmentActivity ) {
			( (BaseFragmentActivity) getActivity() ).addFragment( fragment );
		}
	}

	@Override
	public void onClick(View view) {
		if(view == searchCustomerButton){
			// The tag is compared by reference with the literal set in onViewCreated, onResume,
			// onItemSelected and below.
			if(searchCustomerButton.getTag() == "Search"){
				try {
					// At least a first or last name is needed; otherwise an info dialog explains
					// the search criteria.
					if(isValidSearchCustomer(privateOrderInterface.getData()) ){
						MessengerTask.execute( getActivity(), this, getSearchMemberJson( privateOrderInterface.getData()), "CCSearchMember" );
					}else{
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
								this, 
								1,
								MyAlertDialogFragment.ARG_DIALOG_INFO,
								null,
								getString(R.string.cash_carry_criteria_search), 
								getString( android.R.string.ok), 
								null, 
								null);
						showDialogOnTop(dialog);
					}
				} catch (LeapException ex) {
					ex.printStackTrace();
				} catch (JSONException ex) {
					ex.printStackTrace();
				}
							
			}else if(searchCustomerButton.getTag() == "Clear"){
				// Resets to search mode and empties the form.
				searchCustomerButton.setText(getResources().getString(R.string.search_customer));
				searchCustomerButton.setTag("Search");
				privateOrderInterface.clearAllField();
			}
		}
		
	}
	
	private boolean isValidSearchCustomer(OrderPojo orderPojo) {
        boolean result=false;
                 
            // && binds tighter than ||, so either non-empty name is enough. For example, FirstName
            // "" with LastName "Lee" passes, while both null fails.
            if(orderPojo.submitOrder.Consumer.FirstName != null && orderPojo.submitOrder.Consumer.FirstName.length() >0
            		|| orderPojo.submitOrder.Consumer.LastName != null && orderPojo.submitOrder.Consumer.LastName.length() >0
            		){
            		result = true;
            }
        
        return result;
    }

}
