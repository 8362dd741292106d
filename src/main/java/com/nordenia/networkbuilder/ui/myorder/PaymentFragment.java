package com.nordenia.networkbuilder.ui.myorder;

import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.MyOrderPaymentInformationInterface;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.core.propay.PropayManager;
import com.nordenia.networkbuilder.core.propay.entity.PropayRequest;
import com.nordenia.networkbuilder.core.propay.entity.PropayResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.MyOrderTotalsView;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.payment.PaymentCard;
import com.nordenia.payment.PaymentUtils;
import com.nordenia.payment.SwipeCardFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

import io.card.payment.CreditCard;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Acts as its own listener for alert dialogs, MessengerTask replies and swiped card data; the
 * dialog ids 1, 4, 5, 8 and 9 given to MyAlertDialogFragment come back through onPositiveClick,
 * where only 4 and 9 do anything.
 */
public class PaymentFragment extends SwipeCardFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
        TaskListener, SwipeCardFragment.OnDataResponseCardListener {

    private int MY_SCAN_REQUEST_CODE = 100;

    /**
     * Replaced by the parsed NBGetPayerInfo reply; its Cards list backs the saved-card picker, so
     * a picker position is an index into this list.
     */
    private Payment mPayment = new Payment();
    /**
     * Passed to getPPSubmitOrderJson together with data.submitOrder when Finish sends the PP
     * order.
     */
    private Payment mPaymentPP = new Payment();
    /**
     * Working copy of the wizard order, parsed in onViewCreated and serialized back by toJson in
     * onPause; onResume and proccessPPSubmitOrder read submitOrder and totals from it.
     */
    private OrderPojo data;
    /**
     * Created in onViewCreated; holds the shared wizard JSON and supplies the step title and the
     * next fragment.
     */
    private MyOrderNavegationManager enm;
    /**
     * Sliding panel that shows mTotals; hidden and shown only by the two animations built in
     * onViewCreated.
     */
    protected MyOrderTotalsView mTotalsView;
    private Button lookupMailingZipButton;

    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject private MyOrderPaymentInformationInterface myOrderInterface;
    @Inject private DrawerItemClickListener mDrawerItemClickListener;
    @Inject private TTAHelper ttaService;

	private TextView titleSelectCard;
	private PopupEditAdapter creditCardsPopupEditText;
	private Button newButton;

	/**
	 * Starts as MemberType == "Customer", but proccessOrder overwrites it from the session data;
	 * it picks the TTA element name and whether goInitialFragment goes home or to the next wizard
	 * fragment.
	 */
	private boolean fromCatalogs;
	/**
	 * Order totals read from the "TOTALS" key of the wizard JSON; its total feeds the cart rows
	 * and the TTA order event.
	 */
	protected Totals mTotals;
	
	@Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned view to the
        // container itself.
        return inflater.inflate(R.layout.networkbuilder__fragment_myorder_payment, container, false);
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The manager has to exist before the next line, which parses its JSON into the order
        // object.
        enm = new MyOrderNavegationManager(getActivity());
        data = gson.fromJson(enm.getJsonData(), OrderPojo.class);
        // The same JSON is read again as raw JSONObject text so the "TOTALS" entry can be pulled
        // out on its own.
        String jsonData = enm.getJsonData();
        // Defaults to an empty Totals so the panel still gets an object when the JSON has no
        // "TOTALS" key and get throws JSONException.
        mTotals = new Totals();
        mTotalsView = (MyOrderTotalsView)view.findViewById(R.id.networkbuilder__TotalsView);
        JSONObject jsonObj;
		try {
			jsonObj = new JSONObject(jsonData);
			mTotals = gson.fromJson(jsonObj.get("TOTALS").toString(), Totals.class);
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
        if(mTotalsView!=null) {
            mTotalsView.setTotals(mTotals);
        }
        // The panel becomes visible when sliding in starts and, in slideOut below, gone only when
        // sliding out ends, so it stays visible during both movements.
        final Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
                mTotalsView.setVisibility(View.VISIBLE);
            }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) { }
        });

        final Animation slideOut = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_out_down);
        slideOut.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) { }
            @Override
            public void onAnimationRepeat(Animation animation) { }
            @Override
            public void onAnimationEnd(Animation animation) {
                mTotalsView.setVisibility(View.GONE);
            }
        });
        // The close button is looked up inside the totals panel, while the open button below is in
        // the fragment layout.
        Button closeBtn = (Button) mTotalsView.findViewById(R.id.networkbuilder__totals_close_button);
        closeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideOut);
            }
        });
        Button totalsBtn = (Button) view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTotalsView.startAnimation(slideIn);
            }
        });
        titleSelectCard = (TextView) view.findViewById(R.id.sponsorship_payment_select_cc_tv);
    	creditCardsPopupEditText = ((PopupEditAdapter) view.findViewById(R.id.stencil__payment_credit_cards));
        // The card picker is tagged with the "no items" string resource before any cards are
        // loaded.
        creditCardsPopupEditText.setTag(getString(R.string.stencil__select_no_items));
        creditCardsPopupEditText.setOnItemSelectedListener(cardOnItemSelectedListener);
        newButton = (Button) view.findViewById(R.id.networkbuilder__payment__new_card);
        
        newButton.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				// A new card starts from an empty Card, which clears any saved card that was
				// loaded into the form.
				myOrderInterface.fillCardInformation(Card.createEmpty());
				setCardInfoEnabled(true);
				
			}
		});
        
        // Requires a "MemberType" argument; if it is missing getString returns null and the equals
        // call throws NullPointerException.
        fromCatalogs = getArguments().getString("MemberType").equals("Customer");
        // The saved-card controls start hidden; proccessGetPayerInfo decides later whether they
        // are shown.
        titleSelectCard.setVisibility(View.GONE);
        newButton.setVisibility(View.GONE);
        creditCardsPopupEditText.setVisibility(View.GONE);        
        lookupMailingZipButton = (Button)view.findViewById(R.id.stencil__payment_billing_lookup_zip);
        // The zip lookup is wired only when the button exists in the layout and Utils.hasPP
        // reports PP support for this activity.
        if(lookupMailingZipButton!=null && Utils.hasPP(getActivity())) {
            lookupMailingZipButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The tag switches the button between two roles: "Lookup" sends the billing
                    // zip, "Clear" empties it and goes back to lookup mode; proccessZipLookup and
                    // onResume set it to "Clear" once a zip is filled.
                    if(lookupMailingZipButton.getTag()=="Lookup") {
                        String zipCode = myOrderInterface.getBillingZip();
                        // Only zips of five or more characters are sent: "12345" is sent, while
                        // "1234" opens the invalid-zip info dialog with id 5, which
                        // onPositiveClick ignores.
                        if(zipCode.length()>=5) {
                            try {
                                JSONObject lookupZipJS = new JSONObject();
                                lookupZipJS.put("Zip", zipCode);
                                // The request is tagged "PPZipLookup", the message type onResponse
                                // routes to proccessZipLookup.
                                MessengerTask.execute(getActivity(), PaymentFragment.this, lookupZipJS, "PPZipLookup");
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }
                        } else {
                            DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                                    getString(R.string.party_planning_zipcode_lookup_invalid),
                                    getString(android.R.string.ok), null, null);
                            showDialogOnTop(dialog);
                        }
                    } else if(lookupMailingZipButton.getTag()=="Clear") {
                        lookupMailingZipButton.setText(getResources().getString(R.string.search_customer));
                        lookupMailingZipButton.setTag("Lookup");
                        myOrderInterface.clearBillingZip();
                    }
                }
            });
            // The first click of the button is a lookup.
            lookupMailingZipButton.setTag("Lookup");
        }
        
        Button clearBtn = (Button) view.findViewById(R.id.networkbuilder__clear_button);
        if(clearBtn!=null) {
            clearBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Clearing fills the form with an empty Card and leaves the picker selection
                    // and the zip button unchanged.
                    myOrderInterface.fillCardInformation(Card.createEmpty());
                }
            });
        }
        
        // Swiped card data is delivered to onDataResponseCard below.
        setOnDataResponseCardListener(this);
        Button readBtn = (Button) view.findViewById(R.id.networkbuilder__read_button);
        // The label is chosen once, from whether a reader is connected when the view is created.
        readBtn.setText(isReaderConnected()?getString(R.string.stencil__swipe_card):getString(R.string.stencil__read_card));
        if(readBtn!=null) {
            readBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // With a reader connected a swipe is started; otherwise
                    // PaymentUtils.callCardReader is called with this fragment.
                    if(isReaderConnected()) {
                        setStartSwipeCard();
                    } else {
                        PaymentUtils.callCardReader(getActivity(), PaymentFragment.this);
                    }
                }
            });
        }
        
        // The interface sets up its own form views last, after all of this fragment's listeners
        // are in place.
        myOrderInterface.onViewCreated(view, isTablet());
    }

    @Override
    public void onSwitchConnectionChanged(boolean connected) {
    }

    @Override
    public void onDataResponseCard(String dataCard) {
        // PaymentCard turns the raw swipe data into a Card, which replaces whatever the form held.
        Card card = PaymentCard.getCardFromData(dataCard);
        myOrderInterface.fillCardInformation(card);
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

    	// Only results that carry the card.io scan extra are handled; any other result leaves the
    	// form unchanged.
    	if(data!=null && data.hasExtra("io.card.payment.scanResult")) {
    		CreditCard scanResult = data.getParcelableExtra("io.card.payment.scanResult");
    		
        	Card card = Card.createEmpty();
        	// Grouping spaces are removed, so a formatted "4111 1111 1111 1111" becomes
        	// "4111111111111111".
        	card.Number = scanResult.getFormattedCardNumber().replace(" ", "");
        	card.CardName = scanResult.cardholderName;
        	// Expiry month and year are copied only when the scanner marks them valid; otherwise
        	// they keep the empty card's values.
        	if(scanResult.isExpiryValid()) {
        		card.ExpirationMonth = String.valueOf(scanResult.expiryMonth);
        		card.ExpirationYear = String.valueOf(scanResult.expiryYear);
        	}
        	
        	myOrderInterface.fillCardInformation(card);
    	}
    }
    
    private void fillBillAddress(JSONObject billAddress) throws JSONException {
    }
    
    private void setCardInfoEnabled(boolean value){
    }
    
    private void goInitialFragment() {
    	// Setting the wizard JSON to "{}" is what makes onPause skip writing the finished order
    	// back.
    	enm.setJsonData("{}");
    	if (fromCatalogs){
    		((MainActivity)getActivity()).goHome();
    	}else{
    		// A failure to build the next fragment is only logged, and with fragment still null no
    		// navigation happens.
    		Fragment fragment = null;

            try {
            	fragment = enm.next(null);
            } catch (ClassNotFoundException e) {
                e.printStackTrace();
            } catch (java.lang.InstantiationException e) {
                e.printStackTrace();
            } catch (IllegalAccessException e) {
                e.printStackTrace();
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if (fragment != null) {
            	// The next wizard step receives the same MemberType this fragment was created
            	// with.
            	String memberType = getArguments().getString("MemberType");
            	Bundle extra = new Bundle();
            	extra.putString("MemberType", memberType);
            	fragment.setArguments(extra);
            	((MainActivity)getActivity()).replaceFragment(fragment);
            }
    	}
    }

    /**
     * The position comes from an adapter built from a copy of mPayment.Cards in the same order, so
     * it indexes mPayment.Cards directly.
     */
    private PopupEditAdapter.OnItemSelectedListener cardOnItemSelectedListener = new PopupEditAdapter.OnItemSelectedListener() {
		@Override
		public void notifySelection(int position) {
			myOrderInterface.fillCardInformation(mPayment.Cards.get(position));
	    	setCardInfoEnabled(false);
		}
	};
	
	/**
	 * Dialogs raised by MyAlertDialogFragment are shown and dismissed through the same on-top
	 * helpers the fragment uses itself.
	 */
	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
	
	/**
	 * Routes MessengerTask replies by message type; a type other than the four listed is ignored.
	 */
	@Override
    public void onResponse(String messageType, String msg) {
		if("NBGetPayerInfo".equals(messageType)) {
			proccessGetPayerInfo(msg);
        } else if("SubmitOrder".equals(messageType)) {
        	proccessOrder(msg);
        } else if("PPSubmitOrder".equals(messageType)) {
        	proccessPPSubmitOrder(msg);
        } else if("PPZipLookup".equals(messageType)) {
            proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
        }
	}

    @Override
	public void onError(String messageType, Exception e) {
		if(e instanceof LeapException) {
        	LeapException ex = (LeapException)e;
            
            // Only codes 421 and 422 are logged to the TTA service. Every failure is shown to the
            // user in an alert dialog.
            if(ex.code == 422 || ex.code == 421) {
                ttaService.sendLog("Error", messageType + "|" + ex.description, "", "", "", "");
            }
        }
		// Whatever the exception type, the user gets an alert built from the exception.
		String errorTitle = getString(R.string.stencil__dialog_alert_title);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(e, errorTitle, getString(android.R.string.ok));
		showDialogOnTop(dialog);
	}

    private void proccessPPSubmitOrder(String msg){
        // Gson gives null for empty input, and a null reply shows no dialog at all.
        SubmitOrderResponse respSubmitOrder = gson.fromJson(msg,SubmitOrderResponse.class);

        if(respSubmitOrder!=null) {

            // Only an Error with a non-empty ErrorCode counts as a failure; an Error with an empty
            // code is treated as success.
            if(respSubmitOrder.Error!=null && !respSubmitOrder.Error.ErrorCode.isEmpty()) {
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(respSubmitOrder.Error, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            } else {

                /* Now save the submited order in the db */
                data.submitOrder.OrderId = respSubmitOrder.OrderId;
                // The order is marked not editable and given party id "0" before saving, because
                // saveCardOrder stores the whole OrderPojo as the cart's extra_data.
                data.editableOrder = false;
                data.partyId = "0";
                saveCardOrder(data);

                /* TTA Service */
                sendTTA(data.submitOrder, true);

                // Clears the session's "TO_NB_INFO" entry to an empty JSON object once the order
                // is placed.
                getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_INFO", "{}").commit();

                // Dialog id 4 routes OK to goInitialFragment, and since the dialog cannot be
                // cancelled, pressing OK is the only way to close it.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil__order_payment_success_title), getString(R.string.stencil__confirmation_my_order_success, respSubmitOrder.OrderId), getString(android.R.string.ok), null, null);
                dialog.setCancelable(false);
                showDialogOnTop(dialog);
            }

        }
    }

	/**
	 * Handles the "SubmitOrder" reply: any ResponseStatus message makes it an error, otherwise the
	 * order is stored locally, logged and confirmed.
	 */
	private void proccessOrder(String msg){
		// Stays empty when the reply has no OrderID, in which case the success text shows an empty
		// id.
		String orderId = "";
		System.getProperty("line.separator"); 
		SubmitOrder reponseSubmitOrder = gson.fromJson(msg, SubmitOrder.class);
		com.nordenia.partyplanning.core.entity.Error error = null;
        // An error exists only when the reply has an Order whose ResponseStatus carries a non-null
        // Message.
        if(reponseSubmitOrder.Order != null) {
            if(reponseSubmitOrder.Order.ResponseStatus != null && reponseSubmitOrder.Order.ResponseStatus.Message != null) {
                error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = reponseSubmitOrder.Order.ResponseStatus.ErrorCode;
                error.Message = reponseSubmitOrder.Order.ResponseStatus.Message;
            }
            if (reponseSubmitOrder.Order.OrderID != null){
                orderId = reponseSubmitOrder.Order.OrderID;
           }
		}
		
		if(error!=null) {
			// Messages containing "Server Error" get the generic 11000 error dialog with id 9,
			// whose OK pops the back stack; any other message is shown as sent.
			if(error.Message.contains("Server Error")) {
				showDialogError(DIALOG_WITHOUT_BACK);
			} else {
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		} else /* Order successfully placed */ {
            try {
                // "TO_NB_DATA" in the session preferences decides the storage path: with a
                // "cartId" the existing cart and its items are updated, otherwise a new cart is
                // inserted.
                String infoData = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).getString("TO_NB_DATA", "{}");
                JSONObject jsonObj = new JSONObject(infoData);
                JSONObject orderObject = new JSONObject(enm.getJsonData());
                if (jsonObj.has("cartId")){
                    String cartId = jsonObj.getString("cartId");
                    ContentUriCarts content = new ContentUriCarts(getActivity());
                    ContentValues valuesTotal = new ContentValues();
                    valuesTotal.put("extra_data", "{}");
                    valuesTotal.put("sincronized", 1);
                    // The stored total comes from mTotals, not from the reply.
                    valuesTotal.put("total", String.valueOf(mTotals.total));
                    content.update(valuesTotal, "cart_id=?" , new String[]{cartId});
                    updateItems(orderObject.getJSONObject("Order"), cartId);
                    // fromCatalogs is set here, before sendTTA, so the TTA element name follows
                    // the storage path taken.
                    fromCatalogs = true;
                }else {
                    saveCardOrder(orderObject.getJSONObject("Order"), orderObject.getJSONObject("TOTALS"));
                    fromCatalogs = false;
                }

            } catch (JSONException e) {
                // A JSON failure only skips the local storage; TTA logging, the session reset and
                // the success dialog still run.
                e.printStackTrace();
            }

            /* TTA Service */
            sendTTA(reponseSubmitOrder, false);

            // Both session keys are reset so the next order starts without the previous cart data.
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB",false).commit();
            getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA","{}").commit();

			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil__order_payment_success_title), getString(R.string.stencil__confirmation_my_order_success, orderId), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}

    private void proccessZipLookup(ZipLookup zipLookup) {
        // A non-empty ErrorCode in the reply shows the invalid-zip info dialog with id 5.
        if(zipLookup.Error!=null && !zipLookup.Error.ErrorCode.isEmpty()) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                    getString(R.string.party_planning_zipcode_lookup_invalid),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        } else {
            final List<ZipBlock> zipBlockList = zipLookup.ZipBlocks;
            if(zipBlockList.size()>0) {

                // Each ZipBlock is listed through its toString, which is what ArrayAdapter shows
                // in the row's text view.
                ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(getActivity(),
                        android.R.layout.simple_dropdown_item_1line, zipBlockList);
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                        .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // The chosen block fills the billing fields, and the button
                                // switches to "Clear" so the next click empties them.
                                ZipBlock value = zipBlockList.get(which);
                                myOrderInterface.setBillingZipBlockData(value);
                                lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                                lookupMailingZipButton.setTag("Clear");

                            }
                        })
                        .create();
                // This picker is a plain AlertDialog shown directly, not through showDialogOnTop.
                dialog.show();

            } else {
                // A reply without error but with no blocks gets the same invalid-zip dialog.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 5, MyAlertDialogFragment.ARG_DIALOG_INFO, null,
                        getString(R.string.party_planning_zipcode_lookup_invalid),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    /**
     * Logs one "OrderPlacement" event for the whole order and then one per item; usesPPMsg chooses
     * where the items are: submitOrder.Items for the PP request, submitOrder.Order.OrderItems for
     * a SubmitOrder reply.
     */
    private void sendTTA(SubmitOrder submitOrder, boolean usesPPMsg) {
        //Order element
        String elementName = (fromCatalogs?"SingleOrder":"SelfOrder");
        // For example a total of 42.5 gives "action=placeOrder;orderTotal=42.5".
        String detailActionParams = "action=placeOrder;orderTotal=" + String.valueOf(mTotals.total);

        ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");

        List<OrderItem> items;

        if(usesPPMsg) {
            items = submitOrder.Items;
        } else {
            items = submitOrder.Order.OrderItems;
        }

        /* Send a TTA Event for each item sold */
        for(OrderItem orderItem : items) {
            // Each item is logged under its SKU; quantity 2 and price 9.99 give
            // "action=orderedSKU;items=2;itemPrice=9.99;".
            elementName = orderItem.Sku;
            detailActionParams = "action=orderedSKU;items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";

            ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");
        }
    }

    /**
     * Updates the cart item row matching cartId and SKU for each entry of "OrderItems", writing
     * price, quantity and image path as strings; getString throws JSONException for an entry
     * without "Path", which stops the remaining updates.
     */
    private void updateItems(JSONObject jsonObj, String cartId) throws JSONException{
        StencilContentUri content = new StencilContentUri(getActivity());
        JSONArray items = jsonObj.getJSONArray("OrderItems");
        for (int i=0; i < items.length(); i++){
            ContentValues valuesItems = new ContentValues();
            JSONObject itemObject = (JSONObject)items.get(i);
            String sku = itemObject.getString("Sku");
            valuesItems.put("unit_price", String.valueOf(itemObject.getDouble("Price")));
            valuesItems.put("quantity", String.valueOf(itemObject.getInt("Qty")));
            valuesItems.put("drawable_path", itemObject.getString("Path"));
            getActivity().getContentResolver().update(content.getCartItemsUri(), valuesItems, "cart_id=? AND sku =?", new String[]{cartId, sku});
        }

    }
    
    /**
     * Stores a JSON order as a new local cart: item rows first, then the cart row with the total
     * from the "TOTALS" object.
     */
    private void saveCardOrder(JSONObject orderObject, JSONObject totalObject) {

    	// The cart id is the last six digits of the current time in milliseconds, so 1234567890123
    	// gives "890123".
    	String cartId = String.valueOf(System.currentTimeMillis());
    	cartId = cartId.substring(cartId.length()-6, cartId.length());

        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues values = new ContentValues();

        try {
            JSONArray items = orderObject.getJSONArray("OrderItems");
            for (int i=0; i < items.length(); i++){
            	ContentValues valuesItems = new ContentValues();
            	JSONObject itemObject = (JSONObject)items.get(i);
            	String sku = itemObject.getString("Sku");
            	valuesItems.put("cart_id", cartId);
            	valuesItems.put("sku", sku);
            	valuesItems.put("product_name", getNameProduct(sku));
            	valuesItems.put("description", "");
            	valuesItems.put("unit_price", String.valueOf(itemObject.getDouble("Price")));
            	valuesItems.put("quantity", String.valueOf(itemObject.getInt("Qty")));
            	valuesItems.put("uom", "");
            	valuesItems.put("catalog_id", "");
            	valuesItems.put("catalog_page", "");
            	valuesItems.put("customs", "");
                // isNull is true for a missing key as well as JSON null, so in both cases the item
                // is stored without a drawable path.
                if(!itemObject.isNull("Path")) {
                    valuesItems.put("drawable_path", itemObject.getString("Path"));
                }
            	valuesItems.put("buyerType", "");
            	content.insert(valuesItems);
            }
            
            // getString also turns a numeric total into its text form.
            String total = totalObject.getString("total");
            // If the profile cannot be read, the LeapException is only logged; the item rows
            // inserted above stay, but no cart row is written.
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            
            values.put("cart_id", cartId);
            values.put("cart_type", "0");
            // creation_date and name take separate currentTimeMillis readings, so they can differ
            // from each other and from the cart id.
            values.put("creation_date", String.valueOf(System.currentTimeMillis()));
            values.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));
            values.put("total", total);
            values.put("buyerType", "0");
            values.put("buyer", profile.subscriberId);
            values.put("type_order", 1);
            values.put("sincronized", 1);

            content.insert(values);
        } catch (LeapException e) {
            e.printStackTrace();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Stores an OrderPojo as a new local cart in the same way, but also writes origin_price, a
     * party id of "0" and the whole order as extra_data, and takes the total from mTotals.
     */
    private void saveCardOrder(OrderPojo orderData) {

        String cartId = String.valueOf(System.currentTimeMillis());
        cartId = cartId.substring(cartId.length()-6, cartId.length());

        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues values = new ContentValues();

        try {
            List<OrderItem> items = orderData.submitOrder.Items;
            for (int i=0; i < items.size(); i++){
                ContentValues valuesItems = new ContentValues();
                OrderItem orderItem = items.get(i);
                String sku = orderItem.Sku;
                valuesItems.put("cart_id", cartId);
                valuesItems.put("sku", sku);
                valuesItems.put("product_name", getNameProduct(sku));
                valuesItems.put("description", "");
                valuesItems.put("origin_price", String.valueOf(orderItem.Price));
                valuesItems.put("unit_price", String.valueOf(orderItem.Price));
                valuesItems.put("quantity", String.valueOf(orderItem.Qty));
                valuesItems.put("uom", "");
                valuesItems.put("catalog_id", "");
                valuesItems.put("catalog_page", "");
                valuesItems.put("customs", "");
                if(orderItem.Path!=null) {
                    valuesItems.put("drawable_path", orderItem.Path);
                }
                valuesItems.put("buyerType", "");
                // Item rows go straight through the content resolver to the cart-items URI of
                // StencilContentUri.
                getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesItems);
            }

            String total = String.valueOf(mTotals.total);
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

            values.put("cart_id", cartId);
            values.put("cart_type", "0");
            values.put("party_id", "0");
            values.put("creation_date", String.valueOf(System.currentTimeMillis()));
            values.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));
            values.put("total", total);
            values.put("buyerType", "0");
            values.put("buyer", profile.subscriberId);
            values.put("extra_data", gson.toJson(orderData));
            values.put("type_order", 1);
            values.put("sincronized", 1);

            content.insert(values);
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * SKU and NAME are column indexes into PROJECTION, so reordering the projection means updating
     * them too.
     */
    private interface ProductQuery {
        int SKU = 0;
        int NAME = 1;
        String[] PROJECTION = new String[]{
                "products.sku",
                "products.name",
        };
    }

    /**
     * Returns the product name for a SKU: the last matching row wins if there are several, and ""
     * is returned when no row matches or the query returns a null cursor.
     */
    private String getNameProduct(String sku){
    	String nameProduct = "";
    	String selection = "sku=?";

    	StencilContentUri content = new StencilContentUri(getActivity());
    	Cursor cursor = getActivity().getContentResolver().query(content.getProductUri(), ProductQuery.PROJECTION, selection, new String[]{sku}, null);
    	while (cursor != null && cursor.moveToNext()) {
    		nameProduct = cursor.getString(ProductQuery.NAME);
    	}
		if(cursor!=null) {
			cursor.close();
		}

    	return nameProduct;
    }

	@Override
	public void onPositiveClick(int id) {
		switch(id) {
        	case 4:
                // Drawer navigation is allowed again before leaving the finished order.
                mDrawerItemClickListener.setNavigationAllowed(true);
        		goInitialFragment();
				break;
            case 9:
                getFragmentManager().popBackStack();
                break;
            default:
                break;
		}
	}

	@Override
	public void onNegativeClick(int id) { }
	
	@Override
	public void onHelpClick(int id) { }
	
	/**
	 * Handles "NBGetPayerInfo": error code "2001" shows the generic error dialog with id 8;
	 * otherwise the payer's saved cards are loaded into the picker.
	 */
	private void proccessGetPayerInfo(String message){
		
		ResponseStatus status = gson.fromJson(message, ResponseStatus.class);
		if(status.ErrorCode != null && status.ErrorCode.equals("2001")) {
            showDialogError(DIALOG_BACK);
        } else {
            /* Parse the response */
		mPayment = gson.fromJson(message, Payment.class);
		
		// The adapter gets its own copy of the list, so adapter changes cannot alter
		// mPayment.Cards, while positions still match it.
		List<Card> cards = new ArrayList<Card>(mPayment.Cards);
        /* Adapter for the creditcards */
        adapterCards = new ArrayAdapter<Card>(getActivity(), android.R.layout.simple_dropdown_item_1line, cards);
        creditCardsPopupEditText.setAdapter(adapterCards);
        
        // In catalog mode the saved-card picker stays hidden and the form starts empty, whatever
        // cards were returned.
        if (fromCatalogs){
        	titleSelectCard.setVisibility(View.GONE);
        	newButton.setVisibility(View.GONE);
        	creditCardsPopupEditText.setVisibility(View.GONE);
        	myOrderInterface.fillCardInformation(Card.createEmpty());
        	
        	try {
 		    	String jsonData = enm.getJsonData();
 				JSONObject billAddress = new JSONObject(jsonData).getJSONObject("Order").getJSONObject("ShippingAddress");
 				fillBillAddress(billAddress);
         	} catch (Exception e) {
 				e.printStackTrace();
 			}
        }
        else {
	        titleSelectCard.setVisibility(View.VISIBLE);
	        newButton.setVisibility(View.VISIBLE);
	        creditCardsPopupEditText.setVisibility(View.VISIBLE);
	        
	        // Otherwise the first saved card, if there is one, is preselected and loaded into the
	        // form.
	        if (cards.size()>0) {
	        	creditCardsPopupEditText.setOption(0);
	        	myOrderInterface.fillCardInformation(cards.get(0));
	        } else {
	        	try {
	 		    	String jsonData = enm.getJsonData();
	 				JSONObject billAddress = new JSONObject(jsonData).getJSONObject("Order").getJSONObject("ShippingAddress");
	 				fillBillAddress(billAddress);
	         	} catch (Exception e) {
	 				e.printStackTrace();
	 			}
	        }
        }
        }
    }
	
	/**
	 * Ids for showDialogError: only DIALOG_WITHOUT_BACK, 9, gets a back-stack pop in
	 * onPositiveClick.
	 */
	private static int DIALOG_BACK = 8;
    private static int DIALOG_WITHOUT_BACK = 9;

	/**
	 * Shows the generic 11000 error, built from string resources, under the given dialog id so OK
	 * is routed through onPositiveClick.
	 */
	private void showDialogError(int idDialog){
		com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
		error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
		error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);
		String errorTitle = getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(this, idDialog , error, errorTitle, getString(android.R.string.ok));
        showDialogOnTop(dialog);
	}
	
	@Override
    public void onResume() {
        super.onResume();
        // Rebuilds the action bar on each resume with Finish and Back buttons and the title the
        // wizard manager gives this step.
        String title = enm.getFragmentTitle(PaymentFragment.this);
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__finish), 0, new View.OnClickListener() {
			@Override
            public void onClick(View v) {
				// Finish requires check(true) to pass and the card to validate; an invalid card
				// shows an error dialog with id 1, which onPositiveClick ignores.
				if (check(true)){
					/* Validate before submit the card */
                    if(myOrderInterface.validateCard()) {
                        /* Check if the user has PP Service enabled; in that case, process the MC info */
                        if(Utils.hasPP(getActivity())) {
                            /* Prepare the MC information */
                            /* Payment.Card data not needed for this implementation */
                            Card card = new Card();
                            /* Build the PPSubmitOrder Json object */
                            String submitOrderJSData = gson.toJson(myOrderInterface.getPPSubmitOrderJson(data.submitOrder, mPaymentPP, card));
                            /* Launch the execute order task */
                            MessengerTask.execute(getActivity(), PaymentFragment.this, submitOrderJSData, "PPSubmitOrder");
                        }
					} else {
						DialogFragment dialog = MyAlertDialogFragment.newInstance(PaymentFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, "Error", getString(R.string.stencil__enroll_payment_card_number_invalid), getString(android.R.string.ok), null, null);
						showDialogOnTop(dialog);
					}
				} 
            }
        }, getString(R.string.stencil__back), 0, new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// Back simply pops the fragment back stack.
				getFragmentManager().popBackStack();
			}
		}, getActivity());

        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
		// Sets up help for the current member under the section id from getSectionId.
		new HelpManager(getActivity(), getSectionId(), memberId);
        // The bill address is preferred over the mail address; when either is present the zip
        // button is set to "Clear", since the address already holds a zip.
        if(data.submitOrder.Customer.BillAddress!=null) {
            myOrderInterface.fillBillAddress(data.submitOrder.Customer.BillAddress);
            lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            lookupMailingZipButton.setTag("Clear");
        } else if(data.submitOrder.Customer.MailAddress!=null) {
            myOrderInterface.fillBillAddress(data.submitOrder.Customer.MailAddress);
            lookupMailingZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
            lookupMailingZipButton.setTag("Clear");
        }
        
        // The form receives the order total from the parsed order data, not from mTotals.
        myOrderInterface.setTotalAmount(data.totals.total);
    }

	@Override
	public String getSectionId() {
		// Section id used to look up help content for this step.
		return "AllWizardsPayment";
	}
	
	private ArrayAdapter<Card> adapterCards;

    @Override
    public void onPause() {
        super.onPause();
        try {
            String jsonData = enm.getJsonData();
            // After goInitialFragment has set the JSON to "{}", the finished order is not written
            // back.
            if (!jsonData.equals("{}")){
                enm.setJsonData(toJson());
            }
        } catch (NullPointerException npe) {

        }
    }

    /**
     * Serializes the current order object; onPause stores this text as the wizard JSON.
     */
    public String toJson() {
        String jsonData = gson.toJson(data);
        return jsonData;
    }

    /**
     * Shows a progress dialog, picks a card in the background, then dismisses the dialog and, when
     * no exception occurred, sends a "SubmitOrder" message built from the wizard JSON, mPayment
     * and that card.
     */
    private class OrderPlacementTask extends AsyncTask<String, Void, Card> {
        private DialogFragment progress;
        private Exception exception;
		@Override
		protected void onPreExecute() {	
			exception = null;
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__enroll_validationg));
			showDialogOnTop(progress);
		}

		@Override
		protected Card doInBackground(String... params) {
			int option = 0;
			try {
				Card card = new Card();               
				if (option==-1){
					PropayRequest propayRecuest = myOrderInterface.getPropayRequest();
	                PropayManager propayManager = new PropayManager(getActivity(), true);
	                PropayResponse suscriptionResult = propayManager.execute(propayRecuest);
	                if (suscriptionResult!=null && suscriptionResult.resultCode!=null && suscriptionResult.resultCode.equals("00")){
						card.Token = suscriptionResult.paymentMethodId;
						card.PaymentToken = suscriptionResult.paymentMethodId;
						card.ApprovalCode = suscriptionResult.paymentMethodId;
	                }else{
	                	throw new Exception(getString(R.string.stencil__enroll_payment_error));
	                }
				}else{
					// The saved card at index option is reused, with its PaymentToken copied into
					// Token and ApprovalCode; an empty card list throws IndexOutOfBoundsException,
					// which the last handler records.
					card = mPayment.Cards.get(option);
					card.Token = card.PaymentToken;
					card.ApprovalCode = card.PaymentToken;
				}
				return card;
			} catch (JSONException e) {
				exception = e;
				e.printStackTrace();
			} catch (LeapException e) {
				exception = e;
				e.printStackTrace();
			} catch (Exception e) {
				exception = e;
				e.printStackTrace();
			}
			return null;
		}
		@Override
		protected void onPostExecute(Card card) {
			dismissDialogOnTop(progress);
            if(exception!=null) {
                // Only LeapException and JSONException are shown to the user; other recorded
                // exceptions just close the progress dialog.
                if( (exception instanceof LeapException) || (exception instanceof JSONException) ) {
                    String errorTitle = getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
                    showDialogOnTop(dialog);
                }
            } else {
				try {
					// The reply is tagged "SubmitOrder", the type onResponse routes to
					// proccessOrder.
					MessengerTask.execute(getActivity(), PaymentFragment.this, myOrderInterface.getSubmitOrderJson(new JSONObject(enm.getJsonData()), mPayment, card), "SubmitOrder");
				} catch (JSONException e) {
					e.printStackTrace();
				}    			
    		}
		}
	}
}
