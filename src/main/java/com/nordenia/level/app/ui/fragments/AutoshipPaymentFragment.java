/*
 * Runs the payment step of an autoship flow. On resume it reads the flow's JSON from the
 * navigation manager, shows the totals and prefills the saved address and card. The action bar's
 * done button then starts one of two gateway chains: a full order submit, or a next-run-date
 * change followed by an autoship edit. When card entry is enabled, AddPaymentTask first registers
 * the new card and passes its id into that chain. Replies return through the base class callbacks,
 * and alert dialogs report each outcome, with onPositiveClick acting on the dialog id. jsonObject,
 * set in onResume, is the shared state every request builder reads, so they all depend on onResume
 * having parsed it.
 */
package com.nordenia.level.app.ui.fragments;

import android.databinding.DataBindingUtil;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.level.R;
import com.nordenia.level.app.gateway.level.AddPaymentMethod;
import com.nordenia.level.app.gateway.level.AddPaymentMethodResponse;
import com.nordenia.level.app.gateway.level.Address;
import com.nordenia.level.app.gateway.level.CartCalculation;
import com.nordenia.level.app.gateway.level.CartProductsAS;
import com.nordenia.level.app.gateway.level.Checkout;
import com.nordenia.level.app.gateway.level.EditAutoship;
import com.nordenia.level.app.gateway.level.Info;
import com.nordenia.level.app.gateway.level.PaymentMethod;
import com.nordenia.level.app.gateway.level.PaymentMethodCheckout;
import com.nordenia.level.app.gateway.level.PlaceOrder;
import com.nordenia.level.app.gateway.level.PlaceOrderResponse;
import com.nordenia.level.app.gateway.level.Product;
import com.nordenia.level.app.gateway.level.ShoppingCart;
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.utils.CreditCardUtils;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.databinding.AutoshipPaymentBinding;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.total.CommonsTotalInterface;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements TaskListener and the alert dialog listener so that gateway replies and dialog buttons
 * come back to this fragment, which decides the next request.
 */
public class AutoshipPaymentFragment extends BasePaymentFragment implements TaskListener,
		MyAlertDialogFragment.MyAlertDialogFragmentListener {

	@Inject
	private ComunicationGatewayInterface comunicationGateway;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private TTAHelper ttaService;
	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	@Named("AutoshipTotalInterfaceImpl")
	private CommonsTotalInterface totalsModule;
	private AutoshipPaymentBinding binding;
	private AutoshipNavegationManager enm;
	/**
	 * Read from the "editable" argument on every resume; true chooses the submit-order path after
	 * a new card is added, false chooses the next-run-then-edit path.
	 */
	boolean isEditable;
	private JSONObject jsonObject;
	/**
	 * Holds the id of a newly added payment method on the non-editable path; getEditJson uses it
	 * only when the current card's PaymentToken is empty, and it stays 0 if no card was added.
	 */
	private int paymentMethodId;
	/**
	 * Dialog ids passed to MyAlertDialogFragment and handed back to onPositiveClick, which acts
	 * only on SUCESS_AUTOSHIP, ERROR_SUBMIT_ORDER and the id 102.
	 */
	private final int ERROR_ADD_METHOD = 4 ;
	private final int ERROR_AUTOSHIP = 3 ;
	private final int SUCESS_AUTOSHIP = 2 ;
	private final int ERROR_SUBMIT_ORDER = 5;
	private final int ERROR_LOAD_PLACE_ORDER = 6;
	private final int ERROR_ACTION_WAS_NOT_SUCCESSFUL=6;
	/**
	 * Written only in onResume's catch block, which zeroes its autoship totals when the flow JSON
	 * cannot be read.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	/**
	 * Set in onViewCreated; when card entry is disabled, an anonymous user always takes the
	 * next-run path even if the screen is editable.
	 */
	boolean isAnonymous=false;


	@Nullable
	@Override
	public View onCreateView( LayoutInflater inflater,  @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
		// attachToRoot is false because the fragment manager attaches the returned root view
		// itself.
		binding = DataBindingUtil.inflate(inflater, R.layout.stencil__fragment_autoship_payment,
				container, false);
		return binding.getRoot();
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		// The totals module needs the inflated view before hideFields can hide its "payment"
		// fields.
		totalsModule.onViewCreated(getActivity(), view, isTablet());
		totalsModule.hideFields("payment");
		isAnonymous = authenticatorService.isAnonymousUser();
		// enm must exist before onResume, which reads the title and the flow JSON from it.
		enm = new AutoshipNavegationManager(getActivity());
	}

	@Override
	public void onResume() {
		super.onResume();
		String title = enm.getFragmentTitle(this);
		// Arguments are read on each resume and must be set, otherwise getArguments() returns null
		// and this line throws.
		isEditable = getArguments().getBoolean("editable");
		boolean hasProp65Warning = getArguments().getBoolean("hasProp65Warning");
		totalsModule.showProp64Warning(hasProp65Warning);
		ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__payment_done),
				0, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// check(true) is the base class validation; if it fails, no request is
						// sent.
						if (check(true)) {
							// With card entry enabled, the typed card must be registered first;
							// AddPaymentTask.onPostExecute continues the chain with the id it gets
							// back.
							if (paymentInfoInterface.isCardInfoEnabled()) {
								new AddPaymentTask().execute();
							} else {
								// Without card entry, the saved card is used as is: the empty id
								// makes getSubmitOrderGatewayJson fall back to the card's
								// PaymentToken.
								if (isEditable&&!isAnonymous) {
									sendSubmitOrder("PPSubmitOrder",
											getSubmitOrderGatewayJson(""));
								} else {
									sendNextRunDate("PPNextrundate", getNextRunJson());
								}
							}
						}
					}
				}, getString(R.string.stencil__back), 0,
				new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						getFragmentManager().popBackStack();
					}
				},getActivity());
		try {
			// jsonData is a base class field; it is parsed here and also handed on through
			// setJsonDataRequest.
			jsonData = enm.getJsonData();
			jsonObject = new JSONObject(jsonData);
			// TOTALS is optional; without it the totals binding is left untouched.
			if (jsonObject.has("TOTALS")) {
				OrderTotal orderTotalBinding = getTotalBinding();
				totalsModule.setTotals(orderTotalBinding);
				binding.setOrderTotal(orderTotalBinding);
				binding.executePendingBindings();
			}
			if (jsonObject.has("PLACE_AUTOSHIP_TAG")){
				// Consumer is stored as a JSON string inside PLACE_AUTOSHIP_TAG, so it is read
				// with getString and parsed by Gson; the address is filled only when Address1 is
				// present.
				Consumer mCustomer =gson.fromJson(jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getString("Consumer"), Consumer.class);
				if (mCustomer.ShipAddress!=null) {
				 	if (mCustomer.ShipAddress.Address1 != null) {
						fillAddress(mCustomer.ShipAddress);
					}
				}
				// A nested try keeps a missing or empty Cards array from skipping
				// setJsonDataRequest; get(0) on an empty array throws a JSONException that is
				// caught here.
				try {
					Card card = gson.fromJson( jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder").getJSONArray("Cards").get(0).toString(),Card.class);
					if (card!=null){
						paymentInfoInterface.setDataSavedCard(card);
					}
				}catch (Exception e){
					e.printStackTrace();
				}
			}
			// Runs only when everything above succeeded; an exception from the outer steps jumps
			// straight to the catch, and this call is skipped.
			setJsonDataRequest(jsonData);
		} catch (Exception e) {
			// On failure only the helper's autoship totals are reset to 0; the screen's bound
			// totals are not changed.
			mTotalsHelper.mTotals.autoshipOrderTotals.TotalAmount=0;
			mTotalsHelper.mTotals.autoshipOrderTotals.SubtotalAmount=0;
		}
	}

	/**
	 * Copies each total from the TOTALS object into a fresh OrderTotal and adds the user's
	 * currency code. ShipCost mirrors ShippingCost, and ApplyCredits is always false. If reading
	 * TOTALS throws, the returned object keeps its default values.
	 */
	private OrderTotal getTotalBinding() {
		OrderTotal orderTotalBinding = new OrderTotal();
		try {
			OrderTotal orderTotal = gson.fromJson(jsonObject.get("TOTALS").toString(),
					OrderTotal.class);
			orderTotalBinding.currency = authenticatorService.getCurrencyCode();
			orderTotalBinding.TaxAmount = orderTotal.TaxAmount;
			orderTotalBinding.SubtotalAmount = orderTotal.SubtotalAmount;
			orderTotalBinding.ShippingCost = orderTotal.ShippingCost;
			orderTotalBinding.ShipCost = orderTotal.ShippingCost;
			orderTotalBinding.TotalPV = orderTotal.TotalPV;
			orderTotalBinding.Donations = orderTotal.Donations;
			orderTotalBinding.TotalAmount = orderTotal.TotalAmount;
			orderTotalBinding.AvailableCredits = orderTotal.AvailableCredits;
			orderTotalBinding.AppliedCredits = orderTotal.AppliedCredits;
			orderTotalBinding.ApplyCredits = false;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return orderTotalBinding;
	}

	/***
	 * Add method of payment ProPay
	 */
	private String addPaymentMethodPropay(Card card, String settingsCipher, String cid) {
		// SettingsCipher, the cardholder name and the address fields are URI-encoded; the other
		// values are added as given. ExpirationYear
		// keeps its last two digits, so "2031" becomes "31", and it must be at least two
		// characters long.
		String propayString = "CID="
				+ cid
				+ "&SettingsCipher="
				+ CreditCardUtils.encodeURIComponent(settingsCipher)
				+ "&CardHolderName="
				+ CreditCardUtils.encodeURIComponent(String.valueOf(card.NameOnCard))
				+ "&CardNumber="
				+ card.Number
				+ "&PaymentTypeId="
				+ CreditCardUtils.getPropayTypeCard(commonModuleManager,
				CreditCardUtils.getCardType(card.Number), true)
				+ "&ExpMonth=" + card.ExpirationMonth + "&ExpYear="
				+ card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length()) + "&Address1="
				+ CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address1)) + "&Address2="
				+ CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address2)) + "&Address3="
				+ CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address3)) + "&City=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.City))
				+ "&State=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.State)) + "&PostalCode="
				+ CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Zip)) + "&Country=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Country));
		return propayString;
	}

	/**
	 * Builds the addPaymentMethod body from the payload's AuthToken and the cipher taken from the
	 * ProPay reply, plus the card type looked up from the card number (the flag here is false,
	 * while the ProPay string passes true).
	 */
	private String addPaymentMethodJson(String authToken, String responseCipher, String cardNumber) {
		AddPaymentMethod addPaymentMethod = new AddPaymentMethod();
		addPaymentMethod.AuthToken = authToken;
		addPaymentMethod.ResponseCipher = responseCipher;
		// The member's or customer's id must be numeric; otherwise parseInt throws.
		addPaymentMethod.UserId = Integer.parseInt(getCurrentUserId(getActivity()));
		addPaymentMethod.PaymentMethodType = CreditCardUtils.getPropayTypeCard(commonModuleManager,
				CreditCardUtils.getCardType(cardNumber), false);
		return gson.toJson(addPaymentMethod);
	}

	/**
	 * In non-editable mode the card stored on the autoship order must be one of the user's cards,
	 * matched by PaymentToken. For example, if the stored token is "77" and the list holds tokens
	 * "12" and "77", the second card is selected. If none match, the fields are cleared and an
	 * error dialog is shown.
	 */
	@Override
	public void onFindPayerInfo() {
		super.onFindPayerInfo();
		if (!isEditable){
			try {
				Card cardFromJSON = gson.fromJson( jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder").getJSONArray("Cards").get(0).toString(),Card.class);
				List<Card> cards = getCards();
				boolean existCard =false;
				for (Card card:cards) {
					if (card.PaymentToken.equals(cardFromJSON.PaymentToken)){
						setDataCard(card);
						existCard = true;
						break;
					}
				}
				if (!existCard){
					clearFields();
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_LOAD_PLACE_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
							null, getString(R.string.stencil__error_generic_payment_method), getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Each of these callbacks lets the base class handle the reply first, then continues the chain
	 * with the matching process method.
	 */
	@Override
	public void onAddPaymentMethod(String response) {
		super.onAddPaymentMethod(response);
		processAddPaymentMethod(response);
	}

	@Override
	public void onFinishPaymentResponse(String response) {
		super.onFinishPaymentResponse(response);
		proccessPlaceAutoship(response);
	}

	@Override
	public void onNextRunResponse(String response) {
		super.onNextRunResponse(response);
		proccessNextRun(response);
	}

	@Override
	public void onEditAutoshipResponse(String response) {
		super.onEditAutoshipResponse(response);
		// Only a reply of "true" (in any letter case) counts as success and returns to the flow's
		// first screen; any other text, including null, shows the failure dialog.
		if (Boolean.parseBoolean(response)){
			goInitialFragment();
		}else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_ACTION_WAS_NOT_SUCCESSFUL,MyAlertDialogFragment.ARG_DIALOG_ERROR,
					null, getString(R.string.stencil__action_was_not_succesful), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Handles the reply of an addPaymentMethod request. A null parse or a non-null Message shows a
	 * generic error. Otherwise the returned Id goes into a submit order (editable) or is stored
	 * for the edit request (non-editable).
	 */
	private void processAddPaymentMethod(String msg){
		PaymentMethod paymentMethod = gson.fromJson(msg,PaymentMethod.class);
		if (paymentMethod==null){
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_ADD_METHOD,MyAlertDialogFragment.ARG_DIALOG_ERROR,
					null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}else {
			if (paymentMethod.Message == null && !paymentMethod.equals("")){
				if (isEditable) {
					sendSubmitOrder("PPSubmitOrder", getSubmitOrderGatewayJson(paymentMethod.Id));
				} else {
					// Id must be a numeric string for parseInt; getEditJson later reads the stored
					// value.
					paymentMethodId = Integer.parseInt(paymentMethod.Id);
					sendNextRunDate("PPNextrundate", getNextRunJson());
				}
			}else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_ADD_METHOD,MyAlertDialogFragment.ARG_DIALOG_ERROR,
						null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * Builds the PlaceOrder request from the autoship order in PLACE_AUTOSHIP_TAG, the current
	 * card and TOTALS. An empty paymentMethodId means the saved card's PaymentToken is used. If a
	 * JSONException occurs part way through, the partly filled PlaceOrder is still serialized.
	 */
	private String getSubmitOrderGatewayJson(String paymentMethodId){
		Card card = getCard();
		String country = paymentInfoInterface.getCurrentCountry();
		PlaceOrder placeOrder = new PlaceOrder();
		try {
			AutoshipOrder mAutoshipOrder = gson.fromJson(jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getString("AutoshipOrder"),AutoshipOrder.class);
			Checkout checkout = new Checkout();
			checkout.ConfirmAutoship=false;
			checkout.PhoneNumber=mAutoshipOrder.Phone;
			checkout.RepID=0;
			checkout.CustomerID=0;
			// The user id comes from the order's CustomerID, while RepID and CustomerID are sent
			// as 0.
			checkout.UserID=Integer.parseInt(mAutoshipOrder.CustomerID);
			checkout.FirstName=mAutoshipOrder.FirstName;
			checkout.LastName=mAutoshipOrder.LastName;
			checkout.ConfirmAutoship=true;
			checkout.AutoshipRunDate=mAutoshipOrder.NextRun;
			PaymentMethodCheckout paymentMethodCheckout =new PaymentMethodCheckout();
			// For example, with paymentMethodId "" and a card token "1234" this yields 1234; with
			// paymentMethodId "987" it yields 987. The same choice is repeated for
			// checkout.PaymentMethodId below.
			paymentMethodCheckout.PaymentMethodId=paymentMethodId.isEmpty() ? Integer.parseInt(card.PaymentToken):Integer.parseInt(paymentMethodId);
			checkout.PaymentMethod=paymentMethodCheckout;
			Address address = new Address();
			// The shipping address is taken from the card's Address_2 and the country from the
			// payment UI; Address3 is not carried over.
			address.Street1=card.Address_2.Address1;
			address.Street2=card.Address_2.Address2;
			address.City=card.Address_2.City;
			address.State=card.Address_2.State;
			address.PostalCode=card.Address_2.Zip;
			address.Country=country;
			checkout.ShippingAddress=address;
			checkout.PaymentMethodId=paymentMethodId.isEmpty() ? Integer.parseInt(card.PaymentToken):Integer.parseInt(paymentMethodId);
			checkout.CSC=card.CVV;
			placeOrder.Checkout=checkout;
			placeOrder.ShoppingCart = new ShoppingCart();
			int quantityAS=0;
			int packageCounter=0;
			// Only items with a positive Qty are sent, and quantityAS sums the parent quantities
			// only; bundle children added below do not count toward it.
			if (mAutoshipOrder.OrderItems.size()>0){
				for (OrderItem orderItem:mAutoshipOrder.OrderItems){
					if (orderItem.Qty>0) {
						CartProductsAS cartProductsAS = new CartProductsAS();
						Product productAS = new Product();
						productAS.ProductSKU = orderItem.Sku;
						productAS.ProductName = orderItem.Description;
						productAS.IsActive = true;
						productAS.IsRetailActive = true;
						productAS.IsAutoshipActive = true;
						productAS.Price = orderItem.Price;
						cartProductsAS.Product = productAS;
						cartProductsAS.Qty = orderItem.Qty;
						quantityAS += orderItem.Qty;
						cartProductsAS.Tax = orderItem.Tax;

						int packageId = -1;
						HashMap aData = orderItem.AdditionalData;
						if (aData != null && !aData.isEmpty()) {
							// A bundle's parent and its children share one package number,
							// counted from 1 within the order, so the cart can group them. Items
							// without AdditionalData keep no package number.
							packageId = ++packageCounter;
							cartProductsAS.PackageNumber = packageId;
						}
						placeOrder.ShoppingCart.CartProductsAS.add(cartProductsAS);

						// Trace: item A without data gets no package number, item B with {"X":"2"}
						// becomes package 1 and child X gets qty 2 in package 1, and item C with
						// two keys becomes package 2 with both children in package 2. Children
						// have price 0.0 and follow the map's key order.
						if (aData != null && !aData.isEmpty()) {
							ArrayList<String> keys = new ArrayList<>(aData.keySet());
							for (String sku : keys) {
								CartProductsAS cartProductsAS2 = new CartProductsAS();
								Product productAS2 = new Product();
								productAS2.ProductSKU = sku;
								productAS2.IsActive = true;
								productAS2.IsRetailActive = true;
								productAS2.IsAutoshipActive = true;
								productAS2.Price = 0.0;
								cartProductsAS2.Product = productAS2;
								// The child quantity is the map value's string form, which must
								// parse as an integer.
								cartProductsAS2.Qty = Integer.parseInt(aData.get(sku).toString());
								cartProductsAS2.PackageNumber = packageId;
								cartProductsAS2.ParentSKU = orderItem.Sku;

								placeOrder.ShoppingCart.CartProductsAS.add(cartProductsAS2);
							}

						}
					}
				}
			}
			placeOrder.ShoppingCart.UseEmployeePrices=false;
			placeOrder.ShoppingCart.CartTypePriceType=1;
			placeOrder.ShoppingCart.UseShippingCredit=true;
			placeOrder.ShoppingCart.CustomerId=0;
			placeOrder.ShoppingCart.RepId=0;
			placeOrder.ShoppingCart.UserID=Integer.parseInt(mAutoshipOrder.CustomerID);
			placeOrder.ShoppingCart.ShipCountry=country;
			placeOrder.AddTax=true;
			placeOrder.RewardsAvailable=0;
			placeOrder.ShippingAddress=checkout.ShippingAddress;
			// getJSONObject throws when TOTALS is missing; the catch below then leaves
			// CartCalculationsAS unset.
			OrderTotal orderTotal=gson.fromJson(jsonObject.getJSONObject("TOTALS").toString(),OrderTotal.class);
			CartCalculation cartCalculationAS = new CartCalculation();
			cartCalculationAS.OrderTotal= orderTotal.TotalAmount;
			cartCalculationAS.SubTotal=orderTotal.SubtotalAmount;
			cartCalculationAS.RewardsAvailable=orderTotal.AvailableCredits;
			cartCalculationAS.RewardsApplied=orderTotal.AppliedCredits;
			cartCalculationAS.Volume=orderTotal.TotalPV;
			cartCalculationAS.Shipping=orderTotal.ShippingCost;
			cartCalculationAS.Tax=orderTotal.TaxAmount;
			cartCalculationAS.Qty=quantityAS;
			cartCalculationAS.HasUsedAvalara=false;
			cartCalculationAS.Type="Autoship";
			placeOrder.CartCalculationsAS=cartCalculationAS;
		} catch (JSONException e) {
			e.printStackTrace();
		}
		// A local Gson shadows the field so that ProductSerializer can strip zero package numbers
		// from the output.
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(PlaceOrder.class,new ProductSerializer()).create();
		return gson.toJson(placeOrder);
	}

	/**
	 * Builds the next-run request: MemberId from CorporateID, OrderId from OrderID, and NextRun
	 * with every hyphen removed, so a dashed date string is sent as digits only. Returns "" if the
	 * order JSON cannot be read.
	 */
	private String getNextRunJson(){
		String json = "";
		try {
			AutoshipOrder mAutoshipOrder = gson.fromJson(jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getString("AutoshipOrder"),AutoshipOrder.class);
			JSONObject mObject =  new JSONObject();
			mObject.put("MemberId", Integer.parseInt(mAutoshipOrder.CorporateID));
			mObject.put("OrderId", Integer.parseInt(mAutoshipOrder.OrderID));
			mObject.put("NextRun",mAutoshipOrder.NextRun.replaceAll("-",""));
			json = mObject.toString();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return json;
	}

	/**
	 * Builds the edit request. Unlike the submit path, it takes the user ids from CorporateID and
	 * the shipping address from the order's AutoshipAddress, not from the card. Items keep their
	 * stored ParentSKU and PackageNumber on both the cart entry and the product, and no cart
	 * calculation is sent.
	 */
	private String getEditJson(){
		Card card = getCard();
		String country = paymentInfoInterface.getCurrentCountry();
		EditAutoship editAutoship = new EditAutoship();
		try {
			AutoshipOrder mAutoshipOrder = gson.fromJson(jsonObject.getJSONObject("PLACE_AUTOSHIP_TAG").getString("AutoshipOrder"),AutoshipOrder.class);
			editAutoship.UserID=Integer.parseInt(mAutoshipOrder.CorporateID);
			editAutoship.OrderID=Integer.parseInt(mAutoshipOrder.OrderID);
			Info info = new Info();
			info.OrderID=Integer.parseInt(mAutoshipOrder.OrderID);
			info.FirstName=mAutoshipOrder.FirstName;
			info.LastName=mAutoshipOrder.LastName;
			Address address = new Address();
			address.IsComplete=false;
			address.Street1=mAutoshipOrder.AutoshipAddress.Address1;
			address.Street2=mAutoshipOrder.AutoshipAddress.Address2;
			address.City=mAutoshipOrder.AutoshipAddress.City;
			address.State=mAutoshipOrder.AutoshipAddress.State;
			address.PostalCode=mAutoshipOrder.AutoshipAddress.Zip;
			address.Country=country;
			info.Address=address;
			editAutoship.ShippingInfo=info;
			PaymentMethod paymentMethod = new PaymentMethod();
			paymentMethod.UserID=Integer.parseInt(mAutoshipOrder.CorporateID);
			paymentMethod.OrderId=Integer.parseInt(mAutoshipOrder.OrderID);
			// For example, an empty card token after a new card returned id 555 gives 555; a saved
			// card with token "42" gives 42.
			paymentMethod.PaymentMethodId=card.PaymentToken.isEmpty() ? paymentMethodId:Integer.parseInt(card.PaymentToken);
			editAutoship.PaymentMethod=paymentMethod;
			ShoppingCart shoppingCart = new ShoppingCart();
			int quantityAS=0;
			if (mAutoshipOrder.OrderItems.size()>0) {
				for (OrderItem orderItem : mAutoshipOrder.OrderItems) {
					if (orderItem.Qty > 0) {
						CartProductsAS cartProductsAS = new CartProductsAS();
						Product product = new Product();
						product.ProductSKU = orderItem.Sku;
						product.ProductName = orderItem.Description;
						product.IsActive = true;
						product.IsRetailActive = true;
						product.IsAutoshipActive = true;
						product.Price = orderItem.Price;
						product.ParentSKU=orderItem.ParentSKU;
						product.PackageNumber=orderItem.PackageNumber;
						cartProductsAS.Product = product;
						cartProductsAS.Qty = orderItem.Qty;
						quantityAS += orderItem.Qty;
						cartProductsAS.Tax = orderItem.Tax;

						cartProductsAS.ParentSKU=orderItem.ParentSKU;
						cartProductsAS.PackageNumber=orderItem.PackageNumber;
						shoppingCart.CartProductsAS.add(cartProductsAS);
					}
				}
			}
			shoppingCart.UseEmployeePrices=false;
			shoppingCart.CartTypePriceType=1;
			shoppingCart.UseRewards=false;
			shoppingCart.UseShippingCredit=true;
			shoppingCart.CustomerId=0;
			shoppingCart.RepId=0;
			shoppingCart.UserID=Integer.parseInt(mAutoshipOrder.CorporateID);
			shoppingCart.ShipCountry=country;
			editAutoship.ShoppingCart=shoppingCart;

		} catch (JSONException e) {
			e.printStackTrace();
		}
		// EditAutoshipSerializer removes zero package numbers, as ProductSerializer does for
		// PlaceOrder.
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(EditAutoship.class,new EditAutoshipSerializer()).create();
		return gson.toJson(editAutoship);
	}

	/**
	 * Shows the success dialog only when the reply parses, has a null Message and has Success
	 * true. Every other outcome shows ERROR_SUBMIT_ORDER, whose OK button clears the fields and
	 * reloads the payment methods.
	 */
	private void proccessPlaceAutoship(String msg){
		PlaceOrderResponse placeOrderResponse = gson.fromJson(msg,PlaceOrderResponse.class);
		if (placeOrderResponse==null){
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_SUBMIT_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
					null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}else {
			if (placeOrderResponse.Message == null && !placeOrderResponse.equals("")){
				if (placeOrderResponse.Success){
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, SUCESS_AUTOSHIP,MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
							getString(R.string.stencil__item_autoship), getString(R.string.stencil__autoship_success), getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				}else {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_SUBMIT_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
							null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
					showDialogOnTop(dialog);
				}
			}else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_SUBMIT_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
						null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * The non-editable chain continues only if the next-run change returns "true"; the edit reply
	 * is then handled in onEditAutoshipResponse.
	 */
	private void proccessNextRun(String msg){
		boolean nextRunDateChange = Boolean.parseBoolean(msg);
		if (nextRunDateChange){
			sendEdit("edit", getEditJson());
		}else {
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, ERROR_LOAD_PLACE_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
					null, getString(R.string.stencil__action_was_not_succesful), getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
		}
	}

	/**
	 * Success returns to the first screen of the flow. Id 102 goes back only when the activity has
	 * a back-pressed listener, and it assumes the activity is a BaseFragmentActivity.
	 */
	@Override
	public void onPositiveClick(int id) {
		if (id==SUCESS_AUTOSHIP){
			goInitialFragment();
		}else if (id == 102){
			BaseFragmentActivity mParentActivity = (BaseFragmentActivity) getActivity();
			if (mParentActivity.getOnBackPressedListener() != null) {
				mParentActivity.onBackPressed();
			}
		}else if (id==ERROR_SUBMIT_ORDER){
			clearFields();
			reloadPaymentMethods();
		}
	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onHelpClick(int id) {

	}

	/**
	 * Resets the stored flow data to "{}" with a fresh navigation manager, asks it for the first
	 * fragment and passes the MemberType argument on. If lookup throws, the exception is printed
	 * and no fragment is shown.
	 */
	private void goInitialFragment(){
		AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
		enm.setJsonData("{}");
		Fragment nextFragment = null;
		try {
			nextFragment = enm.next(null);
		} catch (ClassNotFoundException e) {
			e.printStackTrace();
		} catch (java.lang.InstantiationException e) {
			e.printStackTrace();
		} catch (IllegalAccessException e) {
			e.printStackTrace();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		if (nextFragment != null){
			String memberType = getArguments().getString("MemberType");
			Bundle extra = new Bundle();
			extra.putString("MemberType", memberType);
			nextFragment.setArguments(extra);
			((LevelMainActivity) getActivity()).replaceFragment(nextFragment);
		}
	}

	/**
	 * Registers the typed card off the main thread with three gateway calls in order: a payload
	 * for the current user (giving SettingsCipher, CID and AuthToken), the ProPay string, and
	 * addPaymentMethod with the cipher taken from the ProPay reply. Checked exceptions are stored
	 * and reported in onPostExecute on the UI thread.
	 */
	private class AddPaymentTask extends AsyncTask<Void, Void, Void> {

		private Exception exeption;
		private DialogFragment progress;
		private AddPaymentMethodResponse addPaymentMethodResponse;

		@Override
		protected void onPreExecute() {
			// The progress dialog is shown before the work starts and dismissed first thing in
			// onPostExecute, whatever the result.
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {
			if (comunicationGateway != null) {
				try {
					Card card = getCard();
					String msg = comunicationGateway.comunicationGateway("addPaymentMethodPayload", getCurrentUserId(getActivity()), getActivity());
					PaymentMethodPayloadResponse paymentMethodPayloadResponse = gson.fromJson(msg, PaymentMethodPayloadResponse.class);
					// SettingsCipher and CID must both be non-empty; otherwise no card is sent,
					// the response stays null and the user gets the generic error.
					if (!paymentMethodPayloadResponse.SettingsCipher.isEmpty() && !paymentMethodPayloadResponse.CID.isEmpty()) {
						String jsonCardPropay = addPaymentMethodPropay(card, paymentMethodPayloadResponse.SettingsCipher, paymentMethodPayloadResponse.CID);
						String responseCipherValue = comunicationGateway.comunicationGateway("propay", jsonCardPropay, getActivity());
						String mAddPMethodJson = addPaymentMethodJson(paymentMethodPayloadResponse.AuthToken, CreditCardUtils.getResponseCipherValue(responseCipherValue), card.Number);
						String msgAddPaymentMethod = comunicationGateway.comunicationGateway("addPaymentMethod", mAddPMethodJson, getActivity());
						addPaymentMethodResponse = gson.fromJson(msgAddPaymentMethod, AddPaymentMethodResponse.class);
					}

				} catch (JSONException e) {
					exeption = e;
				} catch (CertificateException e) {
					exeption = e;
				} catch (NoSuchAlgorithmException e) {
					exeption = e;
				} catch (IOException e) {
					exeption = e;
				} catch (KeyStoreException e) {
					exeption = e;
				} catch (KeyManagementException e) {
					exeption = e;
				} catch (UnrecoverableKeyException e) {
					exeption = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			// A non-empty ErrorMessage shows a "Submit Error" dialog with id 1; otherwise the
			// chain continues just as in processAddPaymentMethod.
			if (exeption == null && addPaymentMethodResponse != null) {
				if (addPaymentMethodResponse.ErrorMessage != null && !addPaymentMethodResponse.ErrorMessage.isEmpty()){
					com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
					error.ErrorCode = "-1";
					error.Message = getString(R.string.payment_methods_add_error_message);
					String errorTitle = "Submit Error";
					DialogFragment dialog = MyAlertDialogFragment.newInstance(AutoshipPaymentFragment.this, 1, error,
							errorTitle, getString(android.R.string.ok));
					showDialogOnTop(dialog);
				} else {
					if (isEditable) {
						sendSubmitOrder("PPSubmitOrder", getSubmitOrderGatewayJson(addPaymentMethodResponse.PaymentMethodId));
					} else {
						// PaymentMethodId must be numeric here, or parseInt throws on the UI
						// thread.
						paymentMethodId = Integer.parseInt(addPaymentMethodResponse.PaymentMethodId);
						sendNextRunDate("PPNextrundate", getNextRunJson());
					}
				}
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(AutoshipPaymentFragment.this, ERROR_SUBMIT_ORDER,MyAlertDialogFragment.ARG_DIALOG_ERROR,
						null, getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
				showDialogOnTop(dialog);
			}
		}
	}

	/**
	 * Serializes the edit request with a plain Gson, then removes PackageNumber from each entry in
	 * CartProducts and CartProductsAS whose value is 0. It removes the Product's own PackageNumber
	 * only when that value is also 0 and the entry's was 0. Both arrays must be present, and every
	 * entry and product must carry a numeric PackageNumber.
	 */
	static class EditAutoshipSerializer implements JsonSerializer<EditAutoship> {
		@Override
		public JsonElement serialize(EditAutoship product, Type typeOfSrc, JsonSerializationContext context)
		{
			// A new plain Gson is used so that serializing does not call back into this adapter.
			JsonObject jObj = (JsonObject)new GsonBuilder().create().toJsonTree(product);
			JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");
			for (int i = 0; i < carts.size(); i++) {
				JsonObject cart = (JsonObject) carts.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0 ) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0) {
						prod.remove("PackageNumber");
					}
				}
			}
			JsonArray cartsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");
			for (int i = 0; i < cartsAS.size(); i++) {
				JsonObject cart = (JsonObject) cartsAS.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0 ) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0) {
						prod.remove("PackageNumber");
					}
				}
			}
			return jObj;
		}
	}
	/**
	 * Does the same cleanup for PlaceOrder. On the submit path, items without AdditionalData never
	 * get a package number, so an entry that serializes with 0 is sent without the key.
	 */
	static class ProductSerializer implements JsonSerializer<PlaceOrder> {

		@Override
		public JsonElement serialize(PlaceOrder product, Type typeOfSrc, JsonSerializationContext context)
		{
			JsonObject jObj = (JsonObject)new GsonBuilder().create().toJsonTree(product);

			JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");
			for (int i = 0; i < carts.size(); i++) {
				JsonObject cart = (JsonObject) carts.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0 ) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0) {
						prod.remove("PackageNumber");
					}
				}
			}

			JsonArray cartsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");
			for (int i = 0; i < cartsAS.size(); i++) {
				JsonObject cart = (JsonObject) cartsAS.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0 ) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0) {
						prod.remove("PackageNumber");
					}
				}
			}
			return jObj;
		}
	}
}
