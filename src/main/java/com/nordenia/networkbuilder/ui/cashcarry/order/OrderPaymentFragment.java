/*
 * Runs the payment step of a cash-and-carry order: it shows the amount still pending, takes a cash
 * amount and per-card amounts from a card pager, and charges the cards through a payment gateway
 * before submitting the order. onResume reloads the order JSON and sets the initial total, and the
 * cash watcher and card listener then keep the pending amount against it. When pending is exactly
 * zero, Done loads gateway settings and, for each card in turn, sends Auth and then Force, both
 * answered in onResponse. After the last card the cart row is written and the order is submitted
 * through MessengerTask, whose reply either marks the cart synced and shows a success dialog or
 * shows an error. A failed gateway step shows dialog id 4, whose OK starts Void calls that walk
 * cardIndex back to zero.
 */
package com.nordenia.networkbuilder.ui.cashcarry.order;

import android.content.ContentValues;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.view.ViewPager;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.ResponseGateway;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayListener;
import com.nordenia.networkbuilder.core.cashcarry.task.GatewayTask;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Cash;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.cashcarry.adapters.CardInfoAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;
import com.nordenia.stencil.lib.ui.widget.CirclePageIndicator;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.message.BasicNameValuePair;

/**
 * Acts as the listener for three callbacks: alert-dialog buttons, MessengerTask results, and
 * gateway results. The dialog id passed to MyAlertDialogFragment selects what a positive click
 * does.
 */
public class OrderPaymentFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener, TaskListener, GatewayListener {

	/**
	 * Fallback gateway endpoint and account, used for any of the three values that loadSetting did
	 * not find in the settings list.
	 */
	private String WS_URL_DEFAULT="https://gateway.epaymentsnetwork.com/SmartPayments/transact.asmx/ProcessCreditCard?";
	private String WS_USERNAME_DEFAULT="YOUR_GATEWAY_USERNAME";
	private String WS_PASSWORD_DEFAULT="YOUR_GATEWAY_PASSWORD";
	
	/**
	 * Owns the pages of card entries; getCards supplies the cards sent to the gateway and getTotal
	 * the sum of their amounts.
	 */
	private CardInfoAdapter mCardInfoAdapter;
	// Card being authorized, captured or voided, by index in the cards with an amount
	private int cardIndex;
	/**
	 * Holds the order totals taken from mOrderPojo in onResume; initialOrderTotals.TotalAmount is
	 * the figure every payment check compares against.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	
	private OrderNavegationManager orderNavigationManager;
	private OrderPojo mOrderPojo;

	/**
	 * Starts at -1 so that pressing Done before any amount is entered fails the exact-zero test
	 * and shows the pending-payment dialog.
	 */
	private double totalPendingPayment = -1;
	
	private TextView cashAmountTitle;
	private PopupEditText cashcarryOrderCashAmountPopup;
	private TextView creditAmountTitle;
	private PopupEditText cashcarryOrderCreditAmountPopup;
	private TextView cashcarryPaymentPending;
	private ViewPager pager; 
	
	/**
	 * Filled by loadSetting from the settings list; each value that stays null falls back to its
	 * WS_*_DEFAULT counterpart.
	 */
	private String paymentUserName = null;
	private String paymentPassword = null;
	private String paymentURL = null;
	
    /**
     * Injected collaborators: the drawer listener is re-enabled after a successful order,
     * ttaService receives the order logs, and commonModuleManager supplies the gateway settings.
     */
    @Inject private DrawerItemClickListener mDrawerItemClickListener;    
    @Inject private TTAHelper ttaService;
    @Inject private CommonsService commonModuleManager;
    @Inject private MobileLibraryManager mobileLibraryManager;
	
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.cashcarry__fragment_order_payment, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // The helper binds its own totals views from this layout; the totals themselves only
        // arrive in onResume.
        mTotalsHelper.onViewCreated(view, savedInstanceState);

        cashAmountTitle = (TextView) view.findViewById(R.id.cash_amount_title);

        cashcarryOrderCashAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_cash_amount_popup);
        cashcarryOrderCashAmountPopup.addTextChangedListener(new TextWatcher() {
			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}
			@Override
			public void afterTextChanged(Editable s) {
				
				// An empty field counts as zero cash. Pending is then the order total minus this
				// cash value alone, so with a total of 80 and 30 typed, pending becomes 50.
				double cash = 0;

				if (s.toString().length() > 0){
					cash = Double.parseDouble(s.toString());
				}
				
				// Three cases: a cash value from 0 to the total updates pending; a value above the
				// total shows an error and leaves pending as it was; a negative value changes
				// nothing.
				if (cash >= 0 && cash <= dresultOrigin){
					totalPendingPayment = dresultOrigin - cash;
					cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment));
				}else if (cash > dresultOrigin){
					// Dialog id 3 falls to the default branch of onPositiveClick, so OK only
					// closes it.
					DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__confirmation_order_payment_error_message_cash), getString(android.R.string.ok),null,null);
					showDialogOnTop(dialogFragment);					
				}
			}        
        });

        creditAmountTitle = (TextView) view.findViewById(R.id.credit_amount_title);

        cashcarryOrderCreditAmountPopup = (PopupEditText) view.findViewById(R.id.cashcarry__order_credit_amount_popup);

        cashcarryPaymentPending = (TextView) view.findViewById(R.id.cashcarry__payment_pending);
        
        pager = (ViewPager) view.findViewById(R.id.pager);
        
        // Both amount fields and their titles start hidden; their text is still read by
        // getSubmitOrder and updateCard.
        cashAmountTitle.setVisibility(View.GONE);
        cashcarryOrderCashAmountPopup.setVisibility(View.GONE);

        creditAmountTitle.setVisibility(View.GONE);
        cashcarryOrderCreditAmountPopup.setVisibility(View.GONE);

        // Carries the order JSON between the order screens; onResume reads it and
        // goInitialFragment resets it.
        orderNavigationManager = new OrderNavegationManager(getActivity());
        
        // Header
        String title = orderNavigationManager.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title,getString(R.string.stencil__payment_done),0, new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				
				// Payment starts only when pending is exactly zero, which needs the cash or card
				// amounts to match the total (for example 80 − 80).
				if (totalPendingPayment == 0){
					loadSetting();

					// Each card with an amount in turn, from the first
					cardIndex = 0;
					executeAuth();
				}else{
					DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(OrderPaymentFragment.this, 3, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.cash_carry_pending_payment_message), getString(android.R.string.ok),null,null);
					showDialogOnTop(dialogFragment);
				}
				
			}
		}
		,getString(R.string.stencil__back)
		,0
		,new View.OnClickListener(){
			@Override
			public void onClick(View v) {
       			// The action bar is hidden before leaving, matching onPause, so the previous
       			// screen does not inherit it.
       			if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
       				ActionBarCustomizationUtil.hideActionBar(getActivity());
       			}
					
				getFragmentManager().popBackStack();				
			}	
        }
		,getActivity()
		);

        // The adapter drives the pager with the order flow's card pages and reports amount changes
        // through listener.
        mCardInfoAdapter = new CardInfoAdapter(getChildFragmentManager(), pager, CardInfoAdapter.FLOW_ORDER);
        mCardInfoAdapter.setListener(listener);

        CirclePageIndicator titleIndicator = (CirclePageIndicator) view.findViewById(R.id.cashcarry__fragment_cards_indicators);
        titleIndicator.setViewPager(pager);        
    }

    /**
     * dresultOrigin is the order's initial total, set in onResume; cardCredit is the last sum of
     * the card amounts read from the adapter.
     */
    private double cardCredit;
    private double dresultOrigin;

    /**
     * Called by a card page when its amount changes; the string argument is not read, since the
     * sum comes from the adapter.
     */
    private CardOrderInfoFragment.OnCreditCardAmountListener listener = new CardOrderInfoFragment.OnCreditCardAmountListener() {			
		@Override
		public void onCreditAmountCard(String stringresult) {
			// Pending is the total minus the amounts on all the cards: a total of 80 with 30 and 50
			// on two cards gives 0. A sum above the total changes nothing and shows no dialog.
			cardCredit = mCardInfoAdapter.getTotal();
			
			if (cardCredit >= 0 && cardCredit <= dresultOrigin){
				totalPendingPayment = dresultOrigin - cardCredit;
				cashcarryPaymentPending.setText(getString(R.string.cash_carry_pending_payment, totalPendingPayment)); 	
			}						
		}
	};
	    
    @Override
    public void onResume() {
        super.onResume();

        // Shown on every resume and hidden in onPause, so the bar appears only while this screen
        // is in front.
        if (!ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
        	ActionBarCustomizationUtil.showActionBar(getActivity());
        }
        
        // Re-parsed on every resume, so mOrderPojo and its totals are replaced with the manager's
        // current JSON each time the screen returns.
        mOrderPojo = gson.fromJson(orderNavigationManager.getJsonData(), OrderPojo.class);
        
        mTotalsHelper.mTotals = mOrderPojo.totals;
        mTotalsHelper.updateTotals(TotalsHelper.ORDER_PUBLIC);

        // The label is reset to the full total here, before any cash or card amount is applied.
        dresultOrigin = mTotalsHelper.mTotals.initialOrderTotals.TotalAmount;
        String sresult = getString(R.string.cash_carry_pending_payment, mTotalsHelper.mTotals.initialOrderTotals.TotalAmount);
        
        // The adapter gets the same total so its pages can work against the order amount.
        mCardInfoAdapter.setTotalAmount(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount);
        cashcarryPaymentPending.setText(sresult);        
    }

    @Override
    public void onPause() {
        super.onPause();
        // Hides the action bar shown in onResume.
        if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
        	ActionBarCustomizationUtil.hideActionBar(getActivity());
        }
    }

    /**
     * Returns false at the first card whose number CreditCardUtils types as INVALID, and true
     * otherwise, including for an empty card list.
     */
    private boolean validateCard(){
    	boolean isValid = true;
    	
		List<Card> cards = mCardInfoAdapter.getCards();
		
		for (Card card : cards) {
			CreditCardUtils.CardType cardtype = CreditCardUtils.getCardType(card.Number);
			if (cardtype == CreditCardUtils.CardType.INVALID){
				isValid = false;
				break;
			}
		}    	
		
		return isValid;
    }
    
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case 2:
	        // Id 2 is the order-success dialog: navigation is allowed again and the flow restarts.
	        // Id 4 is a gateway failure, which voids the card and each one before it. Other ids,
	        // such as 3, only close their dialog.
	        mDrawerItemClickListener.setNavigationAllowed(true);			
			goInitialFragment();
			break;
		case 4:
			executeVoide();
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

	/**
	 * Ends the order flow: the stored order JSON is emptied, then the host activity is sent to its
	 * start screen.
	 */
	public void goInitialFragment() {
		// Resets the JSON to "{}" so the next order starts from an empty object rather than this
		// order's data.
		orderNavigationManager.setJsonData("{}");
		
    	// A MainActivity goes home and any other BaseFragmentActivity shows its initial fragment;
    	// for any other host only the JSON is cleared.
    	if (getActivity() instanceof MainActivity) {
    		((MainActivity)getActivity()).goHome();
		}else if (getActivity() instanceof BaseFragmentActivity){
			((BaseFragmentActivity)getActivity()).initialFragment();
		}
    }

	/**
	 * Dialogs requested by child components are shown and dismissed through the same top-dialog
	 * methods this fragment uses.
	 */
	@Override
	public void onDialogShow(DialogFragment dialogFragment) {
		showDialogOnTop(dialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}

	@Override
	public void onResponse(String typeMessage, ResponseGateway responseGateway) {
		// The type string is the one given to GatewayTask, so "Auth", "Force" and "Void" each
		// continue the chain for the card at cardIndex.
		if (typeMessage.equals("Auth")){
			// Only an exact, case-sensitive "Approved" counts as success; with it the same card is
			// captured next.
			if (responseGateway.respMesg.equals("Approved")){
				executeCapture();
			}else{
				// Any other Auth reply is shown with dialog id 4, and its OK voids this card and
				// each card before it.
				DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok),null,null);
				showDialogOnTop(dialogFragment);
			}
		}else if (typeMessage.equals("Force")){
			if (responseGateway.respMesg.equals("Approved")){
				
				// The next card with an amount is charged; the order goes after the last one
				if (cardIndex + 1 < mCardInfoAdapter.getCards().size()){
					cardIndex++;
					executeAuth();
					return;
				}

				// With multiple cards enabled, the order is submitted only if every card number
				// has a known type; otherwise the charges are voided and an error is shown. updateCard
				// runs first in both branches, so the cart row is written even when no submit follows.
				boolean acceptMultiCards = getResources().getBoolean(R.bool.CC_PAYMENT_MULTI_CARDS);
				
				updateCard();

				if (acceptMultiCards){
					if (!validateCard()){
						executeVoide();
						DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 3, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__dialog_error_iep_message_11000), getString(android.R.string.ok),null,null);
						showDialogOnTop(dialogFragment);
					}else{
						MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
					}									
				}else{
					MessengerTask.execute(getActivity(), this, getSubmitOrder(), "CCSubmitOrder");
				}
			}else{
				DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), responseGateway.respMesg, getString(android.R.string.ok),null,null);
				showDialogOnTop(dialogFragment);
			}			
		}else if (typeMessage.equals("Void")){
			// Payment reversed: then the card before, down to the first
			if (cardIndex > 0){
				// Walking back stops at index 0; after the first card's Void reply nothing further
				// is sent or shown.
				cardIndex--;
				executeVoide();
			}
		}		
	}
	/**
	 * Every MessengerTask reply, whatever its type, is handled as the submit-order response.
	 */
	@Override
	public void onResponse(String messageType, String msg) {
		proccessSubmitOrder(msg);
	}
	/**
	 * Any submit failure shows the same fixed error code and message; the exception is not shown.
	 */
	@Override
	public void onError(String messageType, Exception e) {		
		com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
		error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
		error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
		DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(error, getString(R.string.stencil__dialog_alert_title), getString(android.R.string.ok));
		showDialogOnTop(dialogFragment);
	}
	
	/**
	 * Turns the submit reply into either a success dialog or an error dialog, in that order of
	 * checks.
	 */
	private void proccessSubmitOrder(String msg){

    	SubmitOrder respSubmitOrder = gson.fromJson(msg, SubmitOrder.class);
    	
    	com.nordenia.partyplanning.core.entity.Error error = null;
    	
    	// A reply that parses to null becomes the generic error, which also keeps the next check
    	// from reading its fields.
    	if (respSubmitOrder == null){
    		error = new com.nordenia.partyplanning.core.entity.Error();
    		error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
    		error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
    		
    	}
    	
    	// A Payment block with a ResponseStatus is treated as a server error, and its code and
    	// message are shown.
    	if (error == null && respSubmitOrder.Payment != null  ){
    		if (respSubmitOrder.Payment.ResponseStatus != null ){
    			error = new com.nordenia.partyplanning.core.entity.Error();
    			error.ErrorCode = respSubmitOrder.Payment.ResponseStatus.ErrorCode;
    			error.Message = respSubmitOrder.Payment.ResponseStatus.Message;    		
    		}
    	}
    	
    	// On success the cart is marked synced, the order is logged, the session entry is cleared,
    	// and the success dialog is shown.
    	if (error == null ){

    		// Only this success path sets the cart row's sincronized flag; an error reply leaves
    		// it unset.
    		updateCardClosed();
    		
    		sendTTA();

    		// Clear TO_NB_INFO
    		getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").commit();

    		// Dialog id 2 made non-cancelable means the user must press OK, which re-enables
    		// navigation and returns to the start screen.
    		DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(this, 2, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil__confirmation_order_success_title), getString(R.string.stencil__confirmation_order_success, mTotalsHelper.mTotals.initialOrderTotals.TotalAmount,respSubmitOrder.Order.OrderID  ), getString(android.R.string.ok),null,null);  		
    		dialogFragment.setCancelable(false);
    		
    		showDialogOnTop(dialogFragment);
    		
    	}else{
    		String title = getString(R.string.stencil__dialog_alert_title);
    		DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(error, title, getString(android.R.string.ok)); 
    		showDialogOnTop(dialogFragment);
    	}
	}
	
    /**
     * Sends one OrderPlacement log with the order total, then one log per ordered item named by
     * its Sku.
     */
    private void sendTTA(){

    	// OrderPlacement
    	
		String detailActionParams = null;
		String eventName = "OrderPlacement";
		
		String elementName = "SelfOrder";
		detailActionParams = "action=placeOrder;orderTotal="+String.valueOf(mTotalsHelper.mTotals.initialOrderTotals.TotalAmount);
		ttaService.sendLog("UseFeature", eventName, elementName, detailActionParams, "", "");

		// Each item produces parameters like "action=orderedSKU;items=2;itemPrice=10.5;" for a
		// quantity of 2 at 10.5.
		for (OrderItem orderItem : mOrderPojo.submitOrder.Order.OrderItems) {
			elementName = orderItem.Sku;
			detailActionParams  = "action=orderedSKU;"+
					"items=" + orderItem.Qty + ";" +
					"itemPrice=" + orderItem.Price + ";";
			
			ttaService.sendLog("UseFeature", eventName, elementName, detailActionParams, "", "");
		}
    }
    
    /**
     * Completes submitOrder in the same way as completeFields, except for the editableOrder flag,
     * and returns it as JSON for MessengerTask.
     */
    private String getSubmitOrder(){
    	
    	if (mOrderPojo.submitOrder.Payment == null){
    		mOrderPojo.submitOrder.Payment = new Payment();
    	}
    	
    	if (mOrderPojo.submitOrder.Payment.Cash == null){
    		mOrderPojo.submitOrder.Payment.Cash =  new Cash();
    	}

    	mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
    	
    	try {
    		// When the hidden cash field is empty or not a number, the parse throws and is
    		// ignored, so Cash.Amount keeps its previous value.
    		mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception e) {
		}
    	
    	// The billing address is used for both shipping and billing, and the consumer's name,
    	// email and corporate ID are copied onto the order.
    	mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
    	mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
    	mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
    	mOrderPojo.submitOrder.Consumer.AcceptConditions = true;

    	mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
    	mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
    	mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
    	mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
    	mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
    	mOrderPojo.submitOrder.Order.PriceType = "Customer";
    	mOrderPojo.submitOrder.Order.OrderType = "Order";
    	
    	mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.initialOrderTotals;

    	// Only submitOrder is serialized; the rest of mOrderPojo is not sent.
    	return gson.toJson(mOrderPojo.submitOrder);
    }
    
    /**
     * Completes the order fields, then stores the whole order JSON and the raw cash and credit
     * field text in the cart row.
     */
    private void updateCard(){

    	completeFields();
		
    	String jsonData = gson.toJson(mOrderPojo);
    	
        ContentUriCarts content = new ContentUriCarts(getActivity());
        
        ContentValues valuesCard = new ContentValues();
        
        String totalCash = cashcarryOrderCashAmountPopup.getText().toString();
        String totalCredit = cashcarryOrderCreditAmountPopup.getText().toString();

        valuesCard.put("cash", totalCash);
        valuesCard.put("credit", totalCredit);
        valuesCard.put("extra_data", jsonData);        
        
        // Rows are matched by cart_id, so only the row for this order's CartId changes.
        content.update(valuesCard, "cart_id=?", new String[]{mOrderPojo.CartId});
    }
    
    /**
     * Sets only the sincronized column, once the submit has succeeded.
     */
    private void updateCardClosed(){
    	
        ContentUriCarts content = new ContentUriCarts(getActivity());
        
        ContentValues valuesCard = new ContentValues();
        
        valuesCard.put("sincronized", 1);
        
        content.update(valuesCard, "cart_id=?", new String[]{mOrderPojo.CartId});
        
    }
    
    /**
     * Fills submitOrder with the same defaults and copied fields as getSubmitOrder, and also marks
     * the order as no longer editable before it is stored.
     */
    private void completeFields(){
    	if (mOrderPojo.submitOrder.Payment == null){
    		mOrderPojo.submitOrder.Payment = new Payment();
    	}
    	
    	if (mOrderPojo.submitOrder.Payment.Cash == null){
    		mOrderPojo.submitOrder.Payment.Cash =  new Cash();
    	}

    	mOrderPojo.submitOrder.Payment.Cards = mCardInfoAdapter.getCards();
    	
    	try {
    		mOrderPojo.submitOrder.Payment.Cash.Amount = Double.parseDouble(cashcarryOrderCashAmountPopup.getText().toString());
		} catch (Exception e) {
		}
    	
    	mOrderPojo.submitOrder.Consumer.ShipAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Consumer.SubscriptionType = "None";
    	mOrderPojo.submitOrder.Consumer.MemberType = "Customer";
    	mOrderPojo.submitOrder.Consumer.DeviceType = "ANDROID";
    	mOrderPojo.submitOrder.Consumer.AcceptConditions = true;
    	
    	mOrderPojo.submitOrder.Order.SponsorID = mOrderPojo.submitOrder.Consumer.CorporateID;
    	mOrderPojo.submitOrder.Order.FirstName = mOrderPojo.submitOrder.Consumer.FirstName;
    	mOrderPojo.submitOrder.Order.LastName = mOrderPojo.submitOrder.Consumer.LastName;
    	mOrderPojo.submitOrder.Order.Email = mOrderPojo.submitOrder.Consumer.Email;
    	mOrderPojo.submitOrder.Order.BillingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Order.ShippingAddress = mOrderPojo.submitOrder.Consumer.BillAddress;
    	mOrderPojo.submitOrder.Order.OrderItems = mOrderPojo.order.OrderItems;
    	mOrderPojo.submitOrder.Order.PriceType = "Customer";
    	mOrderPojo.submitOrder.Order.OrderType = "Order";
    	
    	mOrderPojo.submitOrder.OrderTotal = mOrderPojo.totals.initialOrderTotals;
    	
    	// The stored JSON carries this flag, so the saved cart is marked as not editable.
    	mOrderPojo.editableOrder = false;
    }
	
	/**
	 * Walks all settings for the three gateway keys; if a key appears twice, the later value wins.
	 */
	private void loadSetting(){
		
		List<Setting> list =  commonModuleManager.getSettings();
		for (int i = 0; i < list.size(); i++) {
			Setting set = list.get(i);
			
			// A key missing from the list leaves its field unchanged, so a value found on an
			// earlier Done press is kept.
			if (set.key.equals("PaymentsNetworkUrl")){
				paymentURL = set.value;
			}else if (set.key.equals("PaymentsNetworkAccount")){
				paymentUserName = set.value;				
			}else if (set.key.equals("PaymentsNetworkPassword")){
				paymentPassword = set.value;
			}			
		}
	}
    
	private void executeAuth(){
		
		// The card at cardIndex is sent, with its own Amount, so an empty card list throws here.
		// InvNum is the cart id, and Auth, Force and Void use the same one.
		Card card = mCardInfoAdapter.getCards().get(cardIndex);

		// Each of the three values falls back on its own, so a configured URL can be used with
		// default credentials.
		String WS_URL =  (paymentURL != null ? paymentURL : WS_URL_DEFAULT) ;
		String WS_USERNAME = (paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT);
		String WS_PASSWORD = (paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT);

		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>(	0 );
        postData.add( new BasicNameValuePair( "UserName", WS_USERNAME ) );
        postData.add( new BasicNameValuePair( "Password", WS_PASSWORD) );

        postData.add( new BasicNameValuePair( "TransType", "Auth") );
        postData.add( new BasicNameValuePair( "CardNum", card.Number ) );
        postData.add( new BasicNameValuePair( "ExpDate", card.ExpirationMonth+card.ExpirationYear  ) );
        postData.add( new BasicNameValuePair( "MagData", ""  ) );
        postData.add( new BasicNameValuePair( "NameOnCard", card.CardName  ) );
        postData.add( new BasicNameValuePair( "Amount", String.valueOf(card.Amount)  ) );
        postData.add( new BasicNameValuePair( "InvNum", mOrderPojo.CartId  ) );
        postData.add( new BasicNameValuePair( "PNRef", ""  ) );

        postData.add( new BasicNameValuePair( "Zip", card.Address_2.Zip  ) );
        postData.add( new BasicNameValuePair( "Street", card.Address_2.Address1 ) );

        postData.add( new BasicNameValuePair( "CVNum", ""  ) );

        postData.add( new BasicNameValuePair( "ExtData", ""  ) );
        
		// A new single-thread executor runs the task's future; shutdown accepts no more work but
		// lets this one task finish.
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		
		GatewayTask gatewayTask;
		gatewayTask = new GatewayTask(getActivity(),this,"Auth", WS_URL, postData);
		threadPool.execute(gatewayTask.future());        
		threadPool.shutdown();
	}
	
	/**
	 * Sends the same card fields as executeAuth with TransType Force for the card at cardIndex;
	 * onResponse moves on to the next card or to the submit when it is approved.
	 */
	private void executeCapture(){
		
		Card card = mCardInfoAdapter.getCards().get(cardIndex);

		String WS_URL =  (paymentURL != null ? paymentURL : WS_URL_DEFAULT) ;
		String WS_USERNAME = (paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT);
		String WS_PASSWORD = (paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT);

		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>(	0 );
        postData.add( new BasicNameValuePair( "UserName", WS_USERNAME ) );
        postData.add( new BasicNameValuePair( "Password", WS_PASSWORD) );

        postData.add( new BasicNameValuePair( "TransType", "Force") );
        postData.add( new BasicNameValuePair( "CardNum", card.Number ) );
        postData.add( new BasicNameValuePair( "ExpDate", card.ExpirationMonth+card.ExpirationYear  ) );
        postData.add( new BasicNameValuePair( "MagData", ""  ) );
        postData.add( new BasicNameValuePair( "NameOnCard", card.CardName  ) );
        postData.add( new BasicNameValuePair( "Amount", String.valueOf(card.Amount)  ) );
        postData.add( new BasicNameValuePair( "InvNum", mOrderPojo.CartId  ) );
        postData.add( new BasicNameValuePair( "PNRef", ""  ) );

        postData.add( new BasicNameValuePair( "Zip", card.Address_2.Zip  ) );
        postData.add( new BasicNameValuePair( "Street", card.Address_2.Address1 ) );

        postData.add( new BasicNameValuePair( "CVNum", ""  ) );

        postData.add( new BasicNameValuePair( "ExtData", ""  ) );
        
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		
		GatewayTask gatewayTask;
		gatewayTask = new GatewayTask(getActivity(),this,"Force", WS_URL, postData);
		threadPool.execute(gatewayTask.future());
		threadPool.shutdown();
	}
	
	/**
	 * Sends the same card fields with TransType Void for the card at cardIndex; each reply lowers
	 * the index and voids the previous card until index 0 is reached.
	 */
	private void executeVoide(){
		
		Card card = mCardInfoAdapter.getCards().get(cardIndex);
		
		String WS_URL =  (paymentURL != null ? paymentURL : WS_URL_DEFAULT) ;
		String WS_USERNAME = (paymentUserName != null ? paymentUserName : WS_USERNAME_DEFAULT);
		String WS_PASSWORD = (paymentPassword != null ? paymentPassword : WS_PASSWORD_DEFAULT);
		
		List<BasicNameValuePair> postData = new ArrayList<BasicNameValuePair>(	0 );
        postData.add( new BasicNameValuePair( "UserName", WS_USERNAME ) );
        postData.add( new BasicNameValuePair( "Password", WS_PASSWORD) );

        postData.add( new BasicNameValuePair( "TransType", "Void") );
        postData.add( new BasicNameValuePair( "CardNum", card.Number ) );
        postData.add( new BasicNameValuePair( "ExpDate", card.ExpirationMonth+card.ExpirationYear  ) );
        postData.add( new BasicNameValuePair( "MagData", ""  ) );
        postData.add( new BasicNameValuePair( "NameOnCard", card.CardName  ) );
        postData.add( new BasicNameValuePair( "Amount", String.valueOf(card.Amount)  ) );
        postData.add( new BasicNameValuePair( "InvNum", mOrderPojo.CartId  ) );
        postData.add( new BasicNameValuePair( "PNRef", ""  ) );

        postData.add( new BasicNameValuePair( "Zip", card.Address_2.Zip  ) );
        postData.add( new BasicNameValuePair( "Street", card.Address_2.Address1 ) );

        postData.add( new BasicNameValuePair( "CVNum", ""  ) );

        postData.add( new BasicNameValuePair( "ExtData", ""  ) );
        
		ExecutorService threadPool = Executors.newSingleThreadExecutor();
		
		GatewayTask gatewayTask;
		gatewayTask = new GatewayTask(getActivity(),this,"Void", WS_URL, postData);
		threadPool.execute(gatewayTask.future());
		threadPool.shutdown();
	}
}
