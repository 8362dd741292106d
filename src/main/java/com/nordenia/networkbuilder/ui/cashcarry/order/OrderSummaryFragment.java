/*
 * Shows the order summary step. On view creation it reads the order JSON from the navigation
 * manager, lists the order items under a header row and shows the stored totals. It then builds a
 * submitOrder payload and sends it as "CCCalculateOrder". A successful reply replaces the totals
 * and refreshes item prices, both in the list and in the stored order JSON. An error reply or a
 * failed call shows a dialog whose confirmation returns to the previous step, and Next advances
 * through the navigation manager.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.order.entity.CalculateOrder;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.List;

public class OrderSummaryFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener{

	private ListView initialOrderProductsList;
	private SummaryProductsAdapter mOrderProductsAdapter;
	private TotalsHelper mTotalsHelper=new TotalsHelper();
	/**
	 * Holds a header String first, then OrderItem rows. updateProducts relies on that mix and
	 * skips non-items through ClassCastException.
	 */
	private List<Object> localOrderItems;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_summary, container, false);
	}
	
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		
		OrderNavegationManager onm=new OrderNavegationManager(getActivity());
		String title=onm.getFragmentTitle(this);
		ActionBarCustomizationUtil.makeActionBar
		(	title,
			getString(R.string.stencil__next),
			0,
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					nextFragment();
				}
			},
			getString(R.string.stencil__back),			
			0,
			new View.OnClickListener() {
				@Override
				public void onClick(View view) {
					OrderSummaryFragment.this.getFragmentManager().popBackStack();
				}
			}, getActivity()
		);
		
		initialOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);
		
		String jsonData=onm.getJsonData();
		// Must follow the findViewById above, because prepareJsons attaches the adapter to that
		// list.
		MessengerTask.execute(getActivity(), this, prepareJsons(jsonData), "CCCalculateOrder");
		
	}
	
	@Override
	public void onResume() 
	{
		super.onResume();
		
        if(!ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
        	ActionBarCustomizationUtil.showActionBar(getActivity());
	}

	@Override
	public void onPause() 
	{
		super.onPause();
		
		if(ActionBarCustomizationUtil.isActionBarShowing(getActivity()))
			ActionBarCustomizationUtil.hideActionBar(getActivity());
	}
	
	
	private String prepareJsons(String jsonData)
	{
		
		OrderPojo data=gson.fromJson(jsonData, OrderPojo.class);
		// Replaces the helper's totals with the stored totals object, which calculate then
		// recomputes before display.
		mTotalsHelper.mTotals=data.totals;

		localOrderItems = new ArrayList<Object>();
				
		localOrderItems.add(getString(R.string.cash_carry__cart_detail));
		localOrderItems.addAll(data.order.OrderItems);
		 
		 mTotalsHelper.mTotals.calculate();
		 
		 mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);		
		 initialOrderProductsList.setAdapter(mOrderProductsAdapter);
		 mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);	
	
		// These copies only shape the request payload and are not saved back to the navigation
		// manager. ModifiedSubtotal keeps the stored subtotal, while Subtotal is recomputed from
		// the cart rows.
		data.submitOrder.Order.SponsorID=data.submitOrder.Consumer.CorporateID;
		data.submitOrder.Order.BillingAddress=data.submitOrder.Consumer.BillAddress;
		data.submitOrder.Order.OrderItems=data.order.OrderItems;
		data.submitOrder.Order.ModifiedSubtotal=data.totals.initialOrderTotals.SubtotalAmount;
		data.submitOrder.Order.Subtotal=getSubTotalOriginal(data.CartId);
		
		return gson.toJson(data.submitOrder);
	}

	
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
			// Id 1 is the error dialog raised in proccessResponse or onError. Confirming it returns to the
			// previous step.
			case 1:
				moveToPrevFragment();
				break;
	
			default:
				break;
		}
	}
	@Override
	public void onNegativeClick(int id) { }
	@Override
	public void onHelpClick(int id) { }
	private void moveToPrevFragment() {
		getFragmentManager().popBackStack();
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
		// messageType is ignored, since this fragment only sends "CCCalculateOrder".
		proccessResponse(gson.fromJson(msg, CalculateOrder.class));
	
	}
	@Override
	public void onError(String messageType, Exception e) {
		com.nordenia.partyplanning.core.entity.Error error1 =new com.nordenia.partyplanning.core.entity.Error();
		error1.Message=e.getMessage();
		String errorTitle = getString(R.string.stencil__dialog_alert_title);
		// Dialog id 1 makes onPositiveClick pop back to the previous step.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error1, errorTitle,  getString(android.R.string.ok));
		showDialogOnTop(dialog);
	}
	
	private void proccessResponse(CalculateOrder ceResponse)
	{
		// A null reply changes nothing.
		if ( ceResponse != null) {
			boolean error= false;
			ResponseStatus ioRespStatus = ceResponse.responseStatus;
			// A non-empty ErrorCode marks failure. Otherwise the reply's OrderTotal replaces
			// initialOrderTotals and the totals are recalculated.
			if(ioRespStatus.ErrorCode != null && ioRespStatus.ErrorCode.length() != 0)
			{

				error = true;							
				String errorMessage=ioRespStatus.Message;

				com.nordenia.partyplanning.core.entity.Error error1 =new com.nordenia.partyplanning.core.entity.Error();
				error1.ErrorCode=ioRespStatus.ErrorCode;
				error1.Message=ioRespStatus.Message;
				
				//get the title
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, error1, errorTitle,  getString(android.R.string.ok));
					
				showDialogOnTop(dialog);
				
			}
			if(!error)
			{
				
				mTotalsHelper.mTotals.initialOrderTotals=ceResponse.order.OrderTotal;
				if(!error)
				{
					mTotalsHelper.mTotals.calculate();
					mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);
					
					// Prices are merged into localOrderItems before the adapter reloads from that
					// same list.
					updateProducts(localOrderItems, ceResponse.order.OrderItems);
				    mOrderProductsAdapter.reloadItems(localOrderItems);

				}
			}
		}

	}

	
	/**
	 * Items match by Sku, and each match takes Price, PV, UV, AvailQty and BkOdrQty from the
	 * reply. Unmatched items stay as they were, and with duplicate Skus in the reply the last one
	 * wins. The same merge is then applied to the stored submitOrder items, and the result is
	 * saved with the current totals so later steps see the returned values.
	 */
	public void updateProducts(List<Object> localOrderItems,List<OrderItem> ioItems)
	{
		 for ( Object orderItem : localOrderItems) 
		 {
			 try
			 {
				 OrderItem localProduct= (OrderItem)orderItem;
				 
				 for ( OrderItem remoteProduct  : ioItems) 
				 {
					 if(localProduct.Sku.equals(remoteProduct.Sku))
					 {
						 localProduct.Price=remoteProduct.Price;
						 localProduct.PV=remoteProduct.PV;
						 localProduct.UV=remoteProduct.UV;
						 localProduct.AvailQty=remoteProduct.AvailQty;
						 localProduct.BkOdrQty=remoteProduct.BkOdrQty;
					 }
				 }
		 
			 }catch(ClassCastException e)
			 {
				 // header rows are not order items
			 }
		 
		 }
		
			OrderNavegationManager onm=new OrderNavegationManager(getActivity());
			String jsonData=onm.getJsonData();
			
			OrderPojo data = gson.fromJson(jsonData, OrderPojo.class);
			// With no submitOrder stored, nothing is written back.
			if(data.submitOrder!=null)
			{
				
					for ( OrderItem localProduct : data.submitOrder.Order.OrderItems) 
					{
						 for ( OrderItem remoteProduct  : ioItems) 
						 {
							 if(localProduct.Sku.equals(remoteProduct.Sku))
							 {
								 localProduct.Price=remoteProduct.Price;
								 localProduct.PV=remoteProduct.PV;
								 localProduct.UV=remoteProduct.UV;
								 localProduct.AvailQty=remoteProduct.AvailQty;
								 localProduct.BkOdrQty=remoteProduct.BkOdrQty;
							 }
						 }
					}
				
				data.totals=mTotalsHelper.mTotals;
								
				onm.setJsonData(gson.toJson(data));
			}

	}
	
	private void nextFragment() {
		OrderNavegationManager onm=new OrderNavegationManager(getActivity());
		Fragment fragment=onm.next(OrderSummaryFragment.this);						
		fragment.setArguments(getArguments());
		((BaseFragmentActivity)getActivity()).addFragment(fragment);		
	}
	
	/**
	 * Sums the cart items' values from columns 3 and 2 of the cart items query.
	 */
	private double getSubTotalOriginal(String cartID) {
		double subTotal=0;
		StencilContentUri content=new StencilContentUri(getActivity());
		String selection = "cart_id=?";
		Cursor cursor = getActivity().getContentResolver().query(
				content.getCartItemsUri(),
				CartItemsQuery.PROJECTION, selection, new String[]{cartID}, null );
		
			while (cursor.moveToNext()) 
			{
				// Each row adds column 3 times column 2, both parsed as doubles. For example, "2"
				// and "9.5" add 19.0, and no rows give 0. A non-numeric value throws
				// NumberFormatException.
				subTotal +=(Double.parseDouble(cursor.getString(3))*(Double.parseDouble(cursor.getString(2))));
	
			}
			if (cursor != null){cursor.close();}
			return subTotal;
			
	}
	

}
