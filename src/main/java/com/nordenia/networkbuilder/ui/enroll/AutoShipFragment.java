/*
 * Runs the autoship-order step of enrollment. It lists products whose custom1 matches autoship
 * patterns, fills a frequency spinner and a shipping-method chooser from stored settings, and
 * enables the action-bar Next button only when the quantity and subtotal rules pass. Enrollment
 * state arrives as JSON through the NavegationManager argument and is parsed into EnrollPojo in
 * onViewCreated. saveJson writes the chosen items, frequency, shipping method and totals back
 * through the same manager. onViewCreated must set enm before onActivityCreated starts the loader,
 * because onCreateLoader reads enm.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoShipFragment extends ProductListFragment {
	/**
	 * Enrollment state parsed in onViewCreated; saveJson changes it in place and serializes it
	 * again.
	 */
	private EnrollPojo data;
	private NavegationManager enm;
	private Spinner spinnerFrecuency;
	@Inject private CommonsService commonModuleManager;
	@Inject private TTAHelper ttaService;
		
	 @Override
	 public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return inflater.inflate(R.layout.stencil__fragment_enroll_autoshiporder, container, false);
	 }
	 
	 @Override
	 public void onViewCreated(View view, Bundle savedInstanceState) {
		 super.onViewCreated(view, savedInstanceState);

		 // The MemberType argument must be present, because the click handler calls equals on it.
		 final String memberType= getArguments().getString("MemberType");
		 final int autoShippingMinQtyFeatured = getResources().getInteger(R.integer.AutoShippingMinQtyFeatured);
		 final int autoShippingMinQtyMoreProducts = getResources().getInteger(R.integer.AutoShippingMinQtyMoreProducts);
		 enm = (NavegationManager)getArguments().getParcelable("NavegationManager_ARG_KEY");
		 data = gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class);

		 String title = enm.getFragmentTitle(this);
		 ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), new View.OnClickListener(){
			@Override
			public void onClick(View v) {
				// Next proceeds in two cases. The first is a Promoter with no items in either
				// list, which makes autoship optional. The second needs a positive subtotal, each
				// list at its minimum quantity, and check(false) passing. For example, with
				// minimums 1 featured and 0 more, one featured item with a subtotal of 50 passes
				// if check(false) passes.
				if (
						(memberType.equals("Promoter") && mProductsAdapter.getTotalItems() == 0 && mFeaturedItemsAdapter.getTotalItems() == 0)
						|| 
						( 	mTotals.autoshipOrderTotals.SubtotalAmount > 0
								&& mProductsAdapter.getTotalItems() >= autoShippingMinQtyMoreProducts
								&& mFeaturedItemsAdapter.getTotalItems() >= autoShippingMinQtyFeatured 
								&& check(false)
						)
						
					) 
			 {
					// Logging runs before navigation so it reads the totals as they stand when
					// Next is pressed.
					sendTTA();
						moveToNextFragment();
				}
				
			}}, getActivity());
		 		 		 
		 spinnerFrecuency = (Spinner) view.findViewById(R.id.limu__initialorder_frequency_spinner);
		 
		 // The spinner lookup above must come first, because loadSettingsData attaches an adapter
		 // to it.
		 loadSettingsData();
		 prepareJsons();
	 }
	 
	@Override
	public String getSectionId() {
		return "EnrollmentAutoshipOrder";
	}
	
	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		// The LIKE pattern matches custom1 values starting with "A::", while featured rows use
		// "A:F%". Rows are ordered by custom4.
		String whereClause="products.custom1 like 'A::%'";
		getArguments().getString("MemberType");
		
		StencilContentUri contentUri = new StencilContentUri(getActivity());

		return new ProductCursorLoader(getActivity(),
					 contentUri.getProductPriceUri(),
					 ProductsQuery.PROJECTION,
					 whereClause,
					 null,
					 "products.custom4 ASC",
					 true,
					 getFeaturedProductsSelection(),
					 enm.getJsonData(getActivity()),
					 dataBaseOpenHelper);
	}
	 

	@Override
	public String getFeaturedProductsSelection(){
		getArguments().getString("MemberType");
		String whereClause="products.custom1 like 'A:F%'";
		return whereClause;
	}
	 

	 /**
	  * Each settings scan has no break, so if a key repeats, the last matching setting wins.
	  */
	 private void loadSettingsData()
	 {
		 String sData = null; 		 
		 List<Setting> lstSettings = commonModuleManager.getSettings();
		 for (int i = 0; i < lstSettings.size(); i++) {
			 Setting itemSetting = lstSettings.get(i);
			 if (itemSetting.key.equals("AutoShipFrequency_en"))
			 {
				 sData = itemSetting.value;
			 }
		 }

		 // When the setting is missing, the spinner keeps no adapter. It is made visible only
		 // after the JSON parses fully.
		 if (sData != null)
		 {
		 		try 
		 		{
			 		JSONArray json = new JSONArray(sData);
			 		List<Frequency> lstInfo = new ArrayList<Frequency>(); 
			 		for (int i = 0; i < json.length(); i++) 
			 		{
			 			JSONObject oState = json.getJSONObject(i);
			 			
			 			Frequency itemInfo = new Frequency();
			 			itemInfo.id = oState.getString("id");
			 			itemInfo.description = oState.getString("description");
			 			
			 			lstInfo.add(itemInfo);
			 		}		 		
			 		
					ArrayAdapter<Frequency> orderFrecuencyAdapter = new ArrayAdapter<Frequency>(getActivity(), R.layout.item_dropdown_1_line, lstInfo);
					orderFrecuencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); 
					spinnerFrecuency.setAdapter(orderFrecuencyAdapter);
					
					// Preselects the entry matching today's day of month, clamped to the list
					// size. With 3 entries, day 15 gives min(3,15)-1=2, the last entry, and day 1
					// gives index 0.
					int indexOfCurrentDay = Math.min(lstInfo.size(), Calendar.getInstance().get(Calendar.DAY_OF_MONTH)) - 1;
					spinnerFrecuency.setSelection(indexOfCurrentDay);
					
					spinnerFrecuency.setVisibility(View.VISIBLE);
		 		} catch (JSONException e) {
					e.printStackTrace();
				}
		 }
		 


		//Load ShiptMethods
		String memberType = "";
		String keyName = "ShippingMethods";
		//get part of keyname based on the active locale
		String locale = Locale.getDefault().getLanguage().toUpperCase(java.util.Locale.ENGLISH);
		
		// Spanish gives "ShippingMethodsAutoship_es" and English gives
		// "ShippingMethodsAutoship_en". Any other language looks up plain "ShippingMethods".
		// memberType is empty here, so it adds nothing.
		if (locale.equals("ES"))
		{
			keyName += memberType + "Autoship" + "_es";
		}else if (locale.equals("EN"))
		{
			keyName += memberType + "Autoship" + "_en";
		}
		
		 sData = null; 
		 lstSettings = commonModuleManager.getSettings();
		 for (int i = 0; i < lstSettings.size(); i++) {
			 Setting itemSetting = lstSettings.get(i);
			 if (itemSetting.key.equals(keyName))
			 {
				 sData = itemSetting.value;
			 }
		 }
		 
		 // The list is rebuilt on each call, so it is never null. It is empty when the setting is
		 // missing, and a parse error keeps only the entries read before the failure.
		 shippingMethods = new ArrayList<ShippingMethod>(); 
		 if (sData != null)
		 { 
		 		try {
			 		JSONArray json = new JSONArray(sData);
			 		for (int i = 0; i < json.length(); i++) 
			 		{
			 			JSONObject oState = json.getJSONObject(i);
			 			
			 			ShippingMethod itemInfo = new ShippingMethod();
			 			itemInfo.id = oState.getString("id");
			 			itemInfo.description = oState.getString("description");
			 			
			 			shippingMethods.add(itemInfo);
		
			 		}
					
				} catch (JSONException e) {
					e.printStackTrace();
				}
		 }
		 
			ArrayAdapter<ShippingMethod> adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
			shippingMethodPopupEditText.setAdapter(adapterShippingMethods);
	 }

	@Override
	public String saveJson() {		
		// This fixed id is used when the spinner has no Frequency selected.
		Frequency itemFrequency = new Frequency();

		itemFrequency.id = "1st day of month";
		if (spinnerFrecuency != null && spinnerFrecuency.getSelectedItem() instanceof Frequency) {
			itemFrequency = (Frequency) spinnerFrecuency.getSelectedItem();
		}

		final String memberType= getArguments().getString("MemberType");
		data.submitEnroll.AutoshipOrder.OrderItems = getOrderItems();
		// AutoshipDay is the selected frequency, or the fixed text set above when none is selected.
		data.submitEnroll.AutoshipOrder.AutoshipDay = itemFrequency.id;
		data.submitEnroll.AutoshipOrder.PriceType = memberType;
		
		// getOption indexes into shippingMethods, the same list that backs the adapter. At -1 the
		// previous ShipMethod is left unchanged.
		int index = shippingMethodPopupEditText.getOption();
		if (index > -1){
			data.submitEnroll.AutoshipOrder.ShipMethod = shippingMethods.get(index).id;
		}
		
		data.AutoshipOrderProducts = getOrderProducts();
		data.totals = mTotals;
		String dataJson = gson.toJson(data);
		// The JSON is stored back in the navigation manager so later steps read the updated
		// enrollment.
		enm.setJsonData(getActivity(), dataJson);
		return dataJson;
	}

	@Override
	public void calculateTotals(){
		// The autoship totals are zeroed and then rebuilt from the current order products. For
		// example, 2 units at Price 10.0 and PV 5 give a subtotal of 20.0 and a PV of 10.0.
		// mTotals.calculate then completes the remaining totals.
		if ( mTotals != null ){
			mTotals.autoshipOrderTotals.TotalAmount = 0.0;
			mTotals.autoshipOrderTotals.TotalPV = 0.0;
			mTotals.autoshipOrderTotals.SubtotalAmount = 0.0;
			
			List<OrderItem> orderProducts = getOrderProducts();
	    	for(OrderItem itemData : orderProducts) {
	    		mTotals.autoshipOrderTotals.SubtotalAmount += itemData.Price * itemData.Qty;
				mTotals.autoshipOrderTotals.TotalPV += itemData.PV * itemData.Qty;
	    	}

	    	mTotals.calculate();
		}
	}
	
	
	private void prepareJsons(){
		// Shows the totals carried in the restored enrollment data, in ENROLL mode.
		mTotalsView.setTotals(data.totals, TotalsHelper.ENROLL);
		
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// Restarting loader 11 drops any earlier cursor, so the list is rebuilt with the current
		// JSON passed into ProductCursorLoader.
		getLoaderManager().restartLoader(11, null, this);
	}
	private void sendTTA() {
		String features = "";
		String action = "";
		String page = "";
		String value = "";

		page = "Autoship";
		// Sends one order-level log with mTotals.total. Then one log per featured-adapter item
		// carries its SKU, quantity and price. Items in mProductsAdapter are not logged
		// individually.
		action = "action=placeOrder;orderTotal=" + String.valueOf(mTotals.total);
		ttaService.sendLog("UseFeature", "OrderPlacement", page, action, features, value);

		List<OrderItem> orders = mFeaturedItemsAdapter.getItems();
		for (OrderItem order : orders) {
			page = order.Sku;
			action = "action=orderedSKU;items=" + order.Qty + ";itemPrice=" + order.Price + ";";
			ttaService.sendLog("UseFeature", "OrderPlacement", page, action, features, value);
		}
	}
}
