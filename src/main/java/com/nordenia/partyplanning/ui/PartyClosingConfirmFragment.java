/*
 * Shows the host order summary during party closing and keeps it in step with totals returned by
 * the server. The checkout state arrives as JSON from PartyClosingNavigationManager and is held in
 * data. An editable order asks the server for totals straight away. A non-editable order is only
 * displayed, with its stored shipping method locked. Each totals reply passes through onResponse
 * and processOrderResponse, which refresh the totals panel, merge server items into the listed
 * rows, the order and the cart content provider, and save the JSON back; picking a shipping method
 * sends a second request, and Next moves on only once a reply for that choice is accepted.
 */
package com.nordenia.partyplanning.ui;

import android.content.ContentValues;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.util.ArrayMap;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.google.gson.Gson;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.PartyClosingNavigationManager;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.checkout.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.PartyTotals;
import com.nordenia.partyplanning.core.entity.Reward;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.activities.PartyClosingActivity;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

/**
 * Implements TaskListener so MessengerTask can deliver totals replies, errors and dialog show or
 * dismiss requests back to this fragment.
 */
public class PartyClosingConfirmFragment extends BaseFragment implements TaskListener{

    /**
     * Copied from data in onViewCreated; decides whether totals are fetched from the server or the
     * stored order is only shown.
     */
    private boolean editableOrder;
    private TotalsHelper mTotalsHelper = new TotalsHelper();

	/**
	 * The whole checkout state, parsed from the navigation manager's JSON; it is edited in place
	 * and serialized back on each good reply, on pause, on Next and on Back.
	 */
	private CheckOutPojo data;
    /**
     * Rows for the summary list, mixing String section headers with OrderItem, specials and Reward
     * objects; updateProducts matches rows by their type and SKU.
     */
    private List<Object> localOrderItems;
    private ListView mCartItemsListview;
    private CartItemSummaryAdapter mCartItemsAdapter;      
    /**
     * Gate for Next, set by processOrderResponse; it starts true so a non-editable order, which
     * sends no request, can still move on.
     */
    private boolean isValidData = true;
    /**
     * True until the user picks a shipping method; while true, totals replies fill the
     * shipping-method popup instead of recording the host id.
     */
    private boolean isShipMethods = true;
    private PopupEditAdapter shippingMethod;     
	private ShippingMethod.ShippingMethods[] shippingMethods;
	/**
	 * Makes the shipping-method dialog open by itself only on the first successful reply.
	 */
	private boolean isFirstTime = true;
    private PartyClosingNavigationManager partyClosingNavManager;

    /**
     * Attached to the popup in processOrderResponse; it reacts only when the clicked view has the
     * shipping-method popup's id.
     */
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = new PopupEditAdapter.OnPopUpItemClickListener() {

        public void onPopUpItemClick(View view, PopUpMenuItem item, int position) {

            int idView = view.getId();
            if(idView == R.id.popup_ship_methods){
             	// isValidData becomes true again only when a totals response arrives after a method
             	// has been picked. Every totals request and every failed response clears it, so Next
             	// does nothing until a method has been picked.
             	isValidData = false;
            	data.party.HostOrder.ShipMethod = item.getId();
            	data.party.HostOrder.ShipMethodName = item.getTitle();
            	// Switches processOrderResponse to its second phase, so the popup is not reloaded
            	// and isValidData can become true.
            	isShipMethods = false;
            	// The request built by prepareJsons carries the chosen ShipMethod together with
            	// the items, rewards and specials.
            	MessengerTask.execute(getActivity(), PartyClosingConfirmFragment.this, prepareJsons(), "PPGetTotals");
            }
        }
    };

@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

	return inflater.inflate(R.layout.partyplanning__fragment_party_closing_confirm, container, false);

    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {

        super.onViewCreated(view, savedInstanceState);

        //Get total helper
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        //Get listview
        mCartItemsListview = (ListView) view.findViewById(R.id.partyplanning_hostcart_list_items);
        // The popup is a view here; it gets its shipping-method entries once the first successful
        // reply arrives.
        shippingMethod = (PopupEditAdapter) view.findViewById(R.id.popup_ship_methods);


        //Handle navigation
        partyClosingNavManager = new PartyClosingNavigationManager(getActivity());
        String title = partyClosingNavManager.getFragmentTitle(this);
        getActivity().setTitle(title);

        // Next and Back are action bar buttons; Next calls nextFragment for either value of
        // editableOrder.
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next),
            //Next button on action bar
            0,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    
                	if(editableOrder){
                		nextFragment();
                	}else{
                		nextFragment();
                	}
                }
            },
            //Back button on action bar
            getString(R.string.stencil__back),
            0,
            new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                	 // Back drops negative-price items and all rewards from the order before
                	 // returning to the previous screen.
                	 clearItems();
                	 getFragmentManager().popBackStack();
                }
            },
            getActivity());

        String jsonData = partyClosingNavManager.getJsonData();
    	// data is rebuilt from the navigation manager each time the view is created, which is why
    	// onPause, Next and Back all write it back first.
    	data = gson.fromJson(jsonData, CheckOutPojo.class);
         
        editableOrder = data.editableOrder;
        
        if(editableOrder){
        	// RoundUp is cleared before the first totals request, so onResume then takes the
        	// non-rounded branch for this order unless RoundUp is set again.
        	data.submitOrder.RoundUp = false;
            // prepareJson(true) also builds the list rows and clears isValidData before returning
            // the SubmitOrder JSON.
            MessengerTask.execute(getActivity(), this, prepareJson(true), "PPGetTotals");
        }else{
        	// No request is sent on this path, so isValidData keeps its initial true and the
        	// stored totals shown by onResume stand.
        	proccessJSON();
        }
    }


    @Override
    public String getSectionId() {
        return "ClosePartySummary";
    }

    /**
     * Builds the summary rows when initViews is true, then blocks Next and returns the payload
     * from getJsonTotals. The order items come under a title string; specials and rewards each get
     * their own header only when their list is non-empty.
     */
    private String prepareJson(boolean initViews){
    	
    	if(initViews){
    	   //Create list for Total and items summary
            localOrderItems = new ArrayList<Object>();
            localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
            
            localOrderItems.addAll(data.Order.OrderItems);
            
            if (data.party.HostOrder.Specials.size() > 0){
            	localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
            	localOrderItems.addAll(data.party.HostOrder.Specials);
            }
            
            if(data.Order.Rewards.size() > 0){
            	 localOrderItems.add(getString(R.string.party_planning__closing_summary_rewards_detail));
        		localOrderItems.addAll(data.Order.Rewards);
            }

            mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, true);
            mCartItemsListview.setAdapter(mCartItemsAdapter);
    	}
    	
        isValidData = false;
    	return getJsonTotals();
    }
    
    /**
     * Builds the totals request sent after a shipping method is picked. Unlike getJsonTotals it
     * sends the specials, takes PartyId from data.partyId rather than data.party, and marks the
     * host order only through the AdditionalData entry.
     */
    private  String prepareJsons(){
    	
    	PartyTotals party = new PartyTotals();
			party.OrderId = data.party.HostOrder.OrderId;
			party.CorporateId = data.party.CorporateId;
			party.OrderType = data.party.HostOrder.OrderType;
			party.PartyId = data.partyId;
			party.HostId = data.party.HostOrder.Customer.MemberId;
			party.ShipMethod = data.party.HostOrder.ShipMethod;
			party.PriceType = data.party.HostOrder.PriceType;
			party.Customer = data.party.HostOrder.Customer;
			party.BillAddress = data.party.HostOrder.BillAddress;
			party.ShipAddress = data.party.HostOrder.ShipAddress;
			party.Items = data.Order.OrderItems;
			party.Rewards = data.Order.Rewards;
			party.Specials = data.party.HostOrder.Specials;
		    party.AdditionalData = new ArrayMap<>();
            party.AdditionalData.put("HostOrder", "true");

    	return gson.toJson(party);
    }
    
    /**
     * Builds the first totals request from data. OrderId is assigned only when the host order has
     * one, leaving SubmitOrder's default otherwise, while CartId is copied from that same OrderId
     * even when it is null.
     */
    public String getJsonTotals(){
    	SubmitOrder order = new SubmitOrder();
    	if(data.party.HostOrder.OrderId != null){
    		order.OrderId = data.party.HostOrder.OrderId;
    	}
    	order.CartId = data.party.HostOrder.OrderId;
		order.PartyId = data.party.PartyId;
		order.HostId = data.party.HostOrder.Customer.MemberId;
		order.CorporateId = data.party.CorporateId;
		order.OrderType = data.party.HostOrder.OrderType;
		order.ShipMethod = data.party.HostOrder.ShipMethod;
		order.PriceType = data.party.HostOrder.PriceType;
		order.Customer = data.party.HostOrder.Customer;
		order.BillAddress = data.party.HostOrder.BillAddress;
		order.ShipAddress = data.party.HostOrder.ShipAddress;
		order.Items = data.Order.OrderItems;
		order.Rewards = data.Order.Rewards;
		order.HostOrder = true;
        order.AdditionalData = new ArrayMap<>();
        order.AdditionalData.put("HostOrder", "true");

    	return new Gson().toJson(order);
    }

    /**
     * Applies a parsed totals reply. A null reply or one carrying an Error leaves isValidData
     * false. A good reply updates ids, totals, rows, the cart and the stored JSON, in that order.
     */
    private void processOrderResponse(TotalsResponse totalsResponse) {

        if(totalsResponse == null){
            isValidData = false;
        }
        else if(totalsResponse.Error == null) {                       
            
        	if (totalsResponse.Items == null) {
                // Replaces a missing item list so updateProducts can loop over it without a null
                // check.
                totalsResponse.Items = new ArrayList<OrderItem>();            
            }                      
            
            if(isShipMethods){
            	// Serializing ShippingMethods and parsing the result again converts it into the
            	// ShippingMethods array the popup takes.
            	shippingMethods = gson.fromJson(gson.toJson(totalsResponse.ShippingMethods),ShippingMethod.ShippingMethods[].class);
            	shippingMethod.setPopUpMenu(shippingMethods);
            	shippingMethod.setOnPopUpItemClickListener(onPopUpItemClickListener);
            	if(isFirstTime){
            		shippingMethod.showDialog();
                	isFirstTime = false;
            	}
            	// The ids from the reply are kept so later requests built from data refer to the
            	// server's order.
            	data.party.HostOrder.CartId = totalsResponse.CartId;
            	data.party.HostOrder.OrderId = totalsResponse.OrderId;
            }else{   
            	data.party.HostOrder.CartId = totalsResponse.CartId;
            	data.party.HostOrder.OrderId = totalsResponse.OrderId;
            	// HostId is recorded only in the phase after a method has been picked.
            	data.party.HostOrder.HostId = data.party.HostOrder.Customer.MemberId;
            	
            }
                        
            data.party.HostOrder.Items = totalsResponse.Items;             
            // The same figures go into data, which is persisted, and into the totals helper, which
            // is displayed; donations are reset to zero in both.
            data.totals.initialOrderTotals.SubtotalAmount = totalsResponse.SubtotalAmount;
            data.totals.initialOrderTotals.TaxAmount = totalsResponse.TaxAmount;
            data.totals.initialOrderTotals.ShippingCost = totalsResponse.ShipCost;
            data.totals.initialOrderTotals.Discount = totalsResponse.Discount;
            data.totals.initialOrderTotals.Donations = 0.0;
            data.totals.initialOrderTotals.TotalAmount = totalsResponse.TotalAmount;
            
            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = totalsResponse.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = totalsResponse.TaxAmount;
            mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = totalsResponse.ShipCost;
            mTotalsHelper.mTotals.initialOrderTotals.Discount = totalsResponse.Discount;
            mTotalsHelper.mTotals.initialOrderTotals.Donations = 0.0;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = totalsResponse.TotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TotalPV = totalsResponse.TotalPV;
            mTotalsHelper.mTotals.initialOrderTotals.TotalUV = totalsResponse.TotalQV;
            mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
            // Example: on the first reply isShipMethods is true, so isValidData stays false; after
            // a pick it is false, so isValidData becomes true and Next works.
            isValidData = !isShipMethods;

            // Relies on localOrderItems and mCartItemsAdapter, which prepareJson(true) creates
            // before the first request is sent.
            updateProducts(localOrderItems, totalsResponse.Items, totalsResponse.Rewards);
            mCartItemsAdapter.reloadItems(localOrderItems);
            
            String jsonData = gson.toJson(data);

            // The JSON is handed to CartUtils as extra data for data.cartId, alongside the copy
            // kept by the navigation manager.
            if (jsonData != null) {
                CartUtils cartUtil = new CartUtils(getActivity());
                cartUtil.updateExtraData(data.cartId, jsonData);
            }

        }
        else{
            isValidData = false;
            String errorTitle = getString(R.string.stencil__dialog_alert_title);
            String errorOk = getString(android.R.string.ok);
            // The server's Error text becomes the dialog message.
            DialogFragment fragment = MyAlertDialogFragment.newInstance(this, 1, totalsResponse.Error, errorTitle, errorOk);
            showDialogOnTop(fragment);
        }
    }
    
	/**
	 * Builds the same rows as prepareJson(true) for a non-editable order. When a shipping method
	 * name is stored, it is shown and the popup is disabled so the method cannot be changed.
	 */
	private void proccessJSON(){
    	//Create list for Total and items summary
        localOrderItems = new ArrayList<Object>();
        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
        
        localOrderItems.addAll(data.Order.OrderItems);
        
        if (data.party.HostOrder.Specials.size() > 0){
        	localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
        	localOrderItems.addAll(data.party.HostOrder.Specials);
        }
        
        if(data.Order.Rewards.size() > 0){
        	 localOrderItems.add(getString(R.string.party_planning__closing_summary_rewards_detail));
    		localOrderItems.addAll(data.Order.Rewards);
        }

        if(data.party.HostOrder.ShipMethodName != null){       
        	shippingMethod.setText(data.party.HostOrder.ShipMethodName);
        	shippingMethod.setPoputEditEnabled(false);
        }
        
        
        mCartItemsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, true);
        mCartItemsListview.setAdapter(mCartItemsAdapter);
    }
    
    
    /**
     * Updates the listed items, the order and the stored cart with the values returned by the server.
     */
    public void updateProducts(List<Object> localOrderItems, List<OrderItem> ioItems, List<Reward> ioRewards) {

        //Update prices from server to local
        for (Object o : localOrderItems) {
            try {
                if (o instanceof OrderItem) {

                    OrderItem _localProduct = (OrderItem) o;
                    // Each local OrderItem row takes price, PV, QV and availability from every
                    // server item with the same SKU, so with duplicate SKUs the last one wins.
                    for (OrderItem _remoteProduct : ioItems) {

                        if (_localProduct.Sku.equals(_remoteProduct.Sku)) {
                            _localProduct.Price = _remoteProduct.Price;
                            _localProduct.PV = _remoteProduct.PV;
                            _localProduct.QV = _remoteProduct.QV;
                            _localProduct.AvailQty = _remoteProduct.AvailQty;
                            _localProduct.BkOdrQty = _remoteProduct.BkOdrQty;

                        }
                    }
                }
                else if (o instanceof Reward) {
                    // Reward rows get PV, QV and availability but keep their own price here;
                    // RewardPrice on the order's rewards is set further down.
                    Reward _localProduct = (Reward) o;
                    for (Reward _remoteProduct : ioRewards) {

                        if (_localProduct.Sku.equals(_remoteProduct.Sku)) {
                            _localProduct.PV = _remoteProduct.PV;
                            _localProduct.QV = _remoteProduct.QV;
                            _localProduct.AvailQty = _remoteProduct.AvailQty;
                            _localProduct.BkOdrQty = _remoteProduct.BkOdrQty;

                        }
                    }
                }
            } catch (ClassCastException ex) {
                ex.printStackTrace();
            }
        }

        //Add new product to the local
            for (OrderItem _remoteProduct : ioItems) {

                // The flag starts false and becomes true only when an OrderItem row has the same
                // SKU. So if the list has no OrderItem rows, every server item is appended.
                boolean _fRemoteProduct =  false;
                for (Object o : localOrderItems) {
                    if (o instanceof OrderItem) {
                        OrderItem _localProduct = (OrderItem) o;
                        if (_remoteProduct.Sku.equals(_localProduct.Sku)) {
                            _fRemoteProduct = true;
                            break;
                        }
                        else {
                            _fRemoteProduct = false;
                        }
                    }
                }
                // Missing server items go to the end of the list, after any specials and rewards
                // rows, with their image path looked up by SKU.
                if (!_fRemoteProduct) {
                    _remoteProduct.Path = getPathImageProduct(_remoteProduct.Sku);
                    localOrderItems.add(_remoteProduct);
                }
            }


      //Update cart Items and Add new products
         if(data.Order != null) {

	 	  // Sum of price times quantity over matched and added items, later written as the cart
	 	  // total. Example: a matched item at 12.5 with Qty 2 and a new item at 4.0 with Qty 3
	 	  // give 25.0 + 12.0 = 37.0.
	 	  double cartTotal = 0.0;
  	
         for (OrderItem _localProduct : data.Order.OrderItems) {
          	for (OrderItem _remoteProduct : ioItems) {
        	if ( _localProduct.Sku.equals(_remoteProduct.Sku)) {
        		
        		_localProduct.Price = _remoteProduct.Price;
        		// Unlike the list rows, order items also take the server quantity.
        		_localProduct.Qty= _remoteProduct.Qty;
        		_localProduct.PV = _remoteProduct.PV;
        		_localProduct.QV = _remoteProduct.QV;
        		_localProduct.AvailQty = _remoteProduct.AvailQty;
        		_localProduct.BkOdrQty = _remoteProduct.BkOdrQty;
        		// The cart row gets only the back-order quantity and unit price; see
        		// updateCartItem.
        		updateCartItem(data.cartId, _remoteProduct);
        		cartTotal = cartTotal + (_remoteProduct.Price * _remoteProduct.Qty);
        	}	
         }
        }
      
           for (OrderItem _remoteProduct : ioItems) {
               boolean _fRemoteProduct =  false;
           	// As in the pass above, an empty OrderItems list leaves the flag false, so every server
           	// item is added in that case.
           	for (OrderItem _localProduct : data.Order.OrderItems) {

                if ( _remoteProduct.Sku.equals(_localProduct.Sku)) {
                    _fRemoteProduct = true;
                    break;
                }
                else {
                    _fRemoteProduct = false;
                }           		
           	}
           	
           	// An item new to the order is inserted into the cart unless a row with that SKU
           	// already exists, in which case that row's price and back-order are updated. The same
           	// object appended to localOrderItems above is added to the order, so both hold one
           	// instance.
           	if(!_fRemoteProduct){
        		_remoteProduct.Path = getPathImageProduct(_remoteProduct.Sku);
        		if(!existCartItem(data.cartId, _remoteProduct.Sku)){
        			//Insert
        			insertCartItem(data.cartId, _remoteProduct);
        		}else{
        			//Update
        			updateCartItem(data.cartId, _remoteProduct);
        		}
        		data.Order.OrderItems.add(_remoteProduct);
        		cartTotal = cartTotal + (_remoteProduct.Price * _remoteProduct.Qty);
           	}
           	
         }
          
        //Update total items
        updateCartTotal(data.cartId, cartTotal);
        
        //Update prices rewards
        for (Reward _localProduct : data.Order.Rewards) {
           	for (Reward _remoteProduct : ioRewards) {
              
            	if ( _localProduct.Sku.equals(_remoteProduct.Sku)) {
            		// The server's Price becomes the reward's RewardPrice.
            		_localProduct.RewardPrice = _remoteProduct.Price;
            		_localProduct.PV = _remoteProduct.PV;
            		_localProduct.QV = _remoteProduct.QV;
            		_localProduct.AvailQty = _remoteProduct.AvailQty;
            		_localProduct.BkOdrQty = _remoteProduct.BkOdrQty;
            	}	
             }
         }
    
         // Saved so the next screen sees the merged order.
         partyClosingNavManager.setJsonData(gson.toJson(data));
         }
    }
    
    /**
     * Returns the sixth column of the asset row whose assetid equals the SKU. When several rows
     * match, the last one wins; when none match, an empty string is returned.
     */
    private String getPathImageProduct(String sku){
    	StencilContentUri stencilContentUri = new StencilContentUri(getActivity());
        String qwhere = "assetid=?";

		Cursor cAsset = getActivity().getContentResolver().query(stencilContentUri.getAssetUri(), AssetQuery.PROJECTION, qwhere, new String[] { sku }, null);
		String path = "";
        while (cAsset.moveToNext()) {          	
        	  path = cAsset.getString(5);
        }       
        cAsset.close();
        
        return path;
    }
    
    /**
     * True when at least one cart_items row matches both the cart id and the SKU; a null cursor
     * counts as no match.
     */
    private boolean existCartItem(String cartId, String sku){

    	StencilContentUri stencilContentUri= new StencilContentUri(getActivity());

        String qWhere = "cart_id=? AND sku=?";
        int cuantos = 0;

    	Cursor c = getActivity().getContentResolver().query(stencilContentUri.getCartItemsUri(), CartItemsQuery.PROJECTION, qWhere, new String[] { cartId , sku } , null);
    	if (c != null && c.moveToFirst()){
    		cuantos = c.getCount();
    	}

        if(c != null){
            c.close();
        }

     return (cuantos>0);   	
    }

    /**
     * Inserts a new cart row. The description fills both product_name and description,
     * origin_price equals the unit price, and the catalog fields are empty strings.
     */
    private void insertCartItem(String cartId, OrderItem cartItem){

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());

		String itemName = cartItem.Description;
		String desc = cartItem.Description;
		double unitPrice = cartItem.Price;
		int quantity = cartItem.Qty;
		String sku = cartItem.Sku;
		String uom = "";
		String catalogId = "";
		String catalogPage = "";
		String customs = "";
        String drawablePath = cartItem.Path;
        String buyerType = "";
        
    	ContentValues initialValuesItems = new ContentValues();							
        initialValuesItems.put("cart_id", cartId);
        initialValuesItems.put("sku", sku);
        initialValuesItems.put("product_name", itemName);
        initialValuesItems.put("description", desc);
        initialValuesItems.put("unit_price", unitPrice);
        initialValuesItems.put("quantity", quantity);
        initialValuesItems.put("uom", uom);								
        initialValuesItems.put("catalog_id",catalogId);
        initialValuesItems.put("catalog_page", catalogPage);
        initialValuesItems.put("customs", customs);
        initialValuesItems.put("drawable_path", drawablePath);
        initialValuesItems.put("buyerType", buyerType);
        initialValuesItems.put("origin_price", cartItem.Price);								                            		

        getActivity().getContentResolver().insert(stencilContentUri.getCartItemsUri(), initialValuesItems );
    }

    /**
     * Updates only backOrder and unit_price on the row with this cart id and SKU, leaving its
     * quantity as it was; no row is created when none matches.
     */
    private void updateCartItem(String cartId, OrderItem cartItem){

        ContentUriCarts stencilContentUri = new ContentUriCarts(getActivity());

		int backOrder = cartItem.BkOdrQty;
		double unitPrice = cartItem.Price;

    	ContentValues valuesItems = new ContentValues();		
		valuesItems.put("backOrder", backOrder);
		valuesItems.put("unit_price", unitPrice);

        getActivity().getContentResolver().update(stencilContentUri.getCartItemsUri(), valuesItems, "cart_id=? AND sku =?", new String[] { cartId, cartItem.Sku});
    }

    /**
     * The total is stored as a string, so 37.0 is written as "37.0".
     */
    private void updateCartTotal(String cartId, double total){
    	   StencilContentUri cartUri = new StencilContentUri(getActivity());
		   ContentValues cupdate = new ContentValues();
	       cupdate.put("total", String.valueOf(total));
	
	       getActivity().getContentResolver().update(cartUri.getCartsUri(), cupdate, "cart_id=?", new String[] { cartId });    	
    }


    /**
     * Writes data to both the navigation manager and the cart's extra data so onViewCreated can
     * restore it later.
     */
    @Override
    public void onPause() {
        super.onPause();
        String jsonData = gson.toJson(data);
        partyClosingNavManager.setJsonData(jsonData);
        CartUtils cartUtil = new CartUtils(getActivity());
        cartUtil.updateExtraData(data.cartId, jsonData);
    }

    /**
     * Refreshes the totals panel from data. The editable branch copies only subtotal and
     * donations, leaving tax, discount and shipping as the helper already holds them, while the
     * other branch copies all of them; a later totals reply overwrites these values through
     * processOrderResponse.
     */
    @Override
    public void onResume() {
        super.onResume();
       
        if(editableOrder){
	        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
	        mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
	        
	        if (data.submitOrder.RoundUp){
	        	// Example: a total of 47.20 with donations of 1.50 gives ceil 48 + 1.50 = 49.50;
	        	// without RoundUp it would be 48.70.
	        	mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round((Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations), 2);
	        }else{
	        	mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
	        }
        }else{
        
        	mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        	mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        	mTotalsHelper.mTotals.initialOrderTotals.Discount = data.totals.initialOrderTotals.Discount;
        	mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
        	mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = data.totals.initialOrderTotals.ShippingCost;

        	if (data.submitOrder.RoundUp){
        		mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = NumberUtils.round((Math.ceil(data.totals.initialOrderTotals.TotalAmount) + data.totals.initialOrderTotals.Donations), 2);
	        }else{
	        	mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = data.totals.initialOrderTotals.TotalAmount + data.totals.initialOrderTotals.Donations;
	        }
        }
        mTotalsHelper.updateTotals(TotalsHelper.PARTY_CLOSING);
    }


    /**
     * Moves on only when check(true) passes and the last totals reply was accepted; otherwise the
     * click does nothing.
     */
    private void nextFragment(){

        if (check(true) && isValidData) {

            String jsonData = gson.toJson(data);
            partyClosingNavManager.setJsonData(jsonData);
            
            Fragment cartItemFragment = partyClosingNavManager.next(this);
            // The next fragment receives this fragment's arguments unchanged, and it is added only
            // when the host activity is a PartyClosingActivity.
            cartItemFragment.setArguments(getArguments());

            if (getActivity() instanceof PartyClosingActivity) {
                ((PartyClosingActivity) getActivity()).addFragment(cartItemFragment);
            }
        }
    }
    
    /**
     * Lets MessengerTask show and remove its dialogs through the fragment's own dialog handling.
     */
    @Override
    public void onDialogShow(DialogFragment dialogFragment) {
        showDialogOnTop(dialogFragment);
    }

    @Override
    public void onDialogDismis(DialogFragment fragment) {
        dismissDialogOnTop(fragment);
    }

    @Override
    public void onResponse(String messageType, String msg) {
    	
    	// Every reply is parsed as a TotalsResponse whatever its messageType, since both requests
    	// use PPGetTotals.
    	TotalsResponse closingPartyTotalsResponse= gson.fromJson(msg, TotalsResponse.class);
        processOrderResponse(closingPartyTotalsResponse);

    }

    /**
     * Shows a generic error. isValidData is not touched here, but every request clears it first,
     * so Next stays blocked until a good reply arrives.
     */
    @Override
    public void onError(String messageType, Exception e) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    /**
     * Keeps items priced zero or above and removes the others from the cart, so an item at -5.0
     * goes and one at 0.0 stays. All rewards are dropped, and the result is saved for the previous
     * screen.
     */
    private void clearItems(){
    	CartUtils cartUtils = new CartUtils(getActivity());
    	
    	List<OrderItem> newOrderItems = new ArrayList<OrderItem>();
    	
    	for(OrderItem item : data.Order.OrderItems){
    		if(item.Price >= 0){
    			newOrderItems.add(item);
    		}else{
    			cartUtils.removeCartItem(data.cartId, item.Sku);
    		}
    	}

    	data.Order.OrderItems = newOrderItems;
    	data.Order.Rewards = new ArrayList<Reward>();
    	
        String jsonData = gson.toJson(data);
        partyClosingNavManager.setJsonData(jsonData);
    }
}
