/*
 * Drives the checkout payment step: it reads the checkout JSON passed in the "extraData" argument
 * and shows its totals and promo codes. On place order, it either registers a new card through
 * three chained gateway calls in AddPaymentTask, or sends the order straight away with the stored
 * card's payment token. The gateway's answer comes back through onFinishPaymentResponse. A
 * successful order is stored in the carts content provider, logged through ttaService and replaced
 * by a fresh shopping cart, then confirmed in a dialog. For anonymous users on builds with
 * hasShopFactor, the profile is updated before that dialog appears. The field jsonData is the
 * shared state: it is read on view creation, parsed again on every onResume, and rewritten after a
 * successful gateway order so that the order id survives later resumes.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.graphics.Rect;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.Button;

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
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ExtensionProfileVO;
import com.nordenia.level.app.gateway.level.AddPaymentMethod;
import com.nordenia.level.app.gateway.level.AddPaymentMethodResponse;
import com.nordenia.level.app.gateway.level.Address;
import com.nordenia.level.app.gateway.level.CartCalculation;
import com.nordenia.level.app.gateway.level.CartProducts;
import com.nordenia.level.app.gateway.level.CartProductsAS;
import com.nordenia.level.app.gateway.level.Checkout;
import com.nordenia.level.app.gateway.level.PaymentMethod;
import com.nordenia.level.app.gateway.level.PaymentMethodCheckout;
import com.nordenia.level.app.gateway.level.PlaceOrder;
import com.nordenia.level.app.gateway.level.PlaceOrderResponse;
import com.nordenia.level.app.gateway.level.Product;
import com.nordenia.level.app.gateway.level.ShoppingCart;
import com.nordenia.level.app.utils.CreditCardUtils;
import com.nordenia.level.app.utils.CreditsTotalsHelper;
import com.nordenia.level.databinding.PaymentBinding;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.promotion.adapter.PromotionAdapter;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.io.IOException;
import java.lang.reflect.Type;
import java.security.KeyManagementException;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;
import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;

/**
 * Payment screen fragment that also listens for button clicks from both the alert dialogs and the
 * invoice dialog it shows. Each dialog is created with an integer id, and onPositiveClick branches
 * on that id.
 */
public class CheckOutCartPaymentFragment extends BasePaymentFragment implements TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener, InvoiceDialogFragment.MyAlertDialogFragmentListener {
	
	private View mView;
	/**
	 * Parsed from jsonData in onViewCreated and again in every onResume. Changes made to it are
	 * therefore lost on the next resume unless jsonData is rewritten from it.
	 */
	private CheckOutPojo mCheckOutPojo;
	/**
	 * Kept as a field because the global layout listener reads it on every layout pass.
	 */
	private View layoutContainer;
	private RecyclerView listPromo;
	private RecyclerView.LayoutManager layoutManager;
	private PromotionAdapter mAdapter;
	/**
	 * Rebuilt from mCheckOutPojo.PromoCodes in every onResume, and then handed to a new
	 * PromotionAdapter.
	 */
	private List<Promotion> promotions;
    private PaymentBinding binding;

	@Inject 
	private SettingsManager sm;

    @Nullable
	@Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        // The binding is kept so that onResume can push the OrderTotal into the layout.
        // attachToRoot is false because the fragment manager adds the returned root view itself.
        binding = DataBindingUtil.inflate(inflater, R.layout.stencil__fragment_checkout_payment_totals, container, false);
        return binding.getRoot();
    }

	@Override
	public void onViewCreated( final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		paymentInfoInterface.onViewCreated(view, this);
		// The "extraData" argument must hold CheckOutPojo JSON, and getArguments() must not be
		// null here. The same string is passed to setJsonDataRequest and parsed again in onResume.
		jsonData = getArguments().getString("extraData");
		totalsModule.onViewCreated(getActivity(), view, isTablet());
        // Hides the totals module fields tagged "payment" on this screen.
        totalsModule.hideFields("payment");

		mView = view;
		// Parsed here so that fields are ready before the first onResume, which parses the same
		// JSON again.
		mCheckOutPojo = gson.fromJson(jsonData, CheckOutPojo.class);
        setJsonDataRequest(jsonData);
		promotions = new ArrayList<Promotion>();
		
		final Button placeOrder = (Button) view.findViewById(R.id.stencil__autoship_place_order);
		// The place-order button is looked up by id. A click only runs validateInfo, which decides
		// between registering a new card and submitting directly.
		if (placeOrder != null) {
			placeOrder.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					validateInfo();
				}
			});
		}

		final View layoutTotal = view.findViewById(R.id.layout_total_button);

		layoutContainer = view.findViewById(R.id.layout_container);
		if (layoutContainer != null)
		{
			// On every layout pass, compares the visible window frame with the root view height to
			// tell whether the soft keyboard is open. While it is open, the place-order button and
			// the totals bar are hidden.
			layoutContainer.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener(){
				@Override
				public void onGlobalLayout() {

					Rect r = new Rect();
					layoutContainer.getWindowVisibleDisplayFrame(r);
					int screenHeight = layoutContainer.getRootView().getHeight();

					// r.bottom is the position above soft keypad or device button.
					// if keypad is shown, the r.bottom is smaller than that before.
					int keypadHeight = screenHeight - r.bottom;

					// Example: root height 2000 and r.bottom 1200 give a keypadHeight of 800,
					// which is more than 300 (15% of 2000), so both views are hidden. With
					// r.bottom 1900 the gap is 100, so both are shown.
					if (keypadHeight > screenHeight*0.15) { // keyboard is opened
						placeOrder.setVisibility(View.GONE);
						layoutTotal.setVisibility(View.GONE);
					}
					else {
						placeOrder.setVisibility(View.VISIBLE);
						layoutTotal.setVisibility(View.VISIBLE);
					}
				}
			});   
		}

		// The promo list must exist in the layout, because its result is used without a null
		// check. Its adapter is only set later, in onResume.
		listPromo = (RecyclerView) view.findViewById(R.id.networkbuilder__promo_list);
		listPromo.setHasFixedSize(true);
		listPromo.setVisibility(View.VISIBLE);

		layoutManager = new LinearLayoutManager(getActivity());
		listPromo.setLayoutManager(layoutManager);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Parsing again here resets mCheckOutPojo to the last saved JSON, so the address, the Prop
		// 65 warning and the totals always reflect jsonData.
		mCheckOutPojo = gson.fromJson(jsonData, CheckOutPojo.class);
		fillAddress(mCheckOutPojo.Customer.BillAddress);
		paymentInfoInterface.showProp64Warning(mCheckOutPojo.HasProp65Items);
		

		promotions = new ArrayList<Promotion>();
		// Each promo code string becomes a Promotion with only codePromotion set. With no codes
		// the list stays empty, and the adapter shows nothing.
		if (mCheckOutPojo.PromoCodes.size() > 0) {
			for(int index = 0; index < mCheckOutPojo.PromoCodes.size(); index++) {
				com.nordenia.promotion.entity.Promotion promocode = new Promotion();
				promocode.codePromotion = (mCheckOutPojo.PromoCodes.get(index));
				promotions.add(promocode);
			}
		} else {
			promotions = new ArrayList<Promotion>();
		}

		mAdapter = new PromotionAdapter(promotions);
		listPromo.setAdapter(mAdapter);

        // One OrderTotal object feeds both the totals module and the data binding.
        // executePendingBindings applies it at once instead of waiting for the next frame.
        OrderTotal orderTotal = getTotalBinding();
        orderTotal.currency = authenticatorService.getCurrencyCode();
        totalsModule.setTotals(orderTotal);
        binding.setOrderTotal(orderTotal);

        binding.executePendingBindings();
	}

	/**
	 * Copies the initial order totals into a new OrderTotal, and copies the autoship totals too
	 * when they exist. Both ApplyCredits flags start false. Without autoship totals, the Autoship
	 * fields keep the defaults of OrderTotal.
	 */
	private OrderTotal getTotalBinding() {
		OrderTotal orderTotalBinding = new OrderTotal();

		// Get the init totals
		orderTotalBinding.TaxAmount = mCheckOutPojo.totals.initialOrderTotals.TaxAmount;
		orderTotalBinding.SubtotalAmount = mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount;
		orderTotalBinding.ShippingCost = mCheckOutPojo.totals.initialOrderTotals.ShippingCost;
		orderTotalBinding.ShipCost = mCheckOutPojo.totals.initialOrderTotals.ShipCost;
		orderTotalBinding.TotalPV = mCheckOutPojo.totals.initialOrderTotals.TotalPV;
		orderTotalBinding.Donations = mCheckOutPojo.totals.initialOrderTotals.Donations;
		orderTotalBinding.TotalAmount = mCheckOutPojo.totals.initialOrderTotals.TotalAmount;
		orderTotalBinding.AvailableCredits = mCheckOutPojo.totals.initialOrderTotals.AvailableCredits;
		orderTotalBinding.AppliedCredits = mCheckOutPojo.totals.initialOrderTotals.AppliedCredits;
		orderTotalBinding.ApplyCredits = false;

		if (mCheckOutPojo.totals.autoshipOrderTotals != null) {
			// Get the autoship totals
			orderTotalBinding.AutoshipTaxAmount = mCheckOutPojo.totals.autoshipOrderTotals.TaxAmount;
			orderTotalBinding.AutoshipSubtotalAmount = mCheckOutPojo.totals.autoshipOrderTotals.SubtotalAmount;
			orderTotalBinding.AutoshipShippingCost = mCheckOutPojo.totals.autoshipOrderTotals.ShippingCost;
			orderTotalBinding.AutoshipShipCost = mCheckOutPojo.totals.autoshipOrderTotals.ShipCost;
			orderTotalBinding.AutoshipTotalPV = mCheckOutPojo.totals.autoshipOrderTotals.TotalPV;
			orderTotalBinding.AutoshipDonations = mCheckOutPojo.totals.autoshipOrderTotals.Donations;
			orderTotalBinding.AutoshipTotalAmount = mCheckOutPojo.totals.autoshipOrderTotals.TotalAmount;
			orderTotalBinding.AutoshipAvailableCredits = mCheckOutPojo.totals.autoshipOrderTotals.AvailableCredits;
			orderTotalBinding.AutoshipAppliedCredits = mCheckOutPojo.totals.autoshipOrderTotals.AppliedCredits;
			orderTotalBinding.AutoshipApplyCredits = false;
		}
		return orderTotalBinding;
	}

	@Override
	public void onAddPaymentMethod(String msg) {
		super.onFinishPaymentResponse(msg);
		processAddPaymentMethod(msg);
	}

	/* SubmitOrder response for GateWay */
	@Override
	public void onFinishPaymentResponse(String msg) {
		// Receives the reply to sendSubmitOrder("PPSubmitOrder", ...), which is parsed as a
		// PlaceOrderResponse.
		super.onFinishPaymentResponse(msg);
		proccessPPSubmitOrderGateway(msg);
	}

	@Override
	public void validateInfo() {
		super.validateInfo();
		if (check(true))
		{
			if (paymentInfoInterface.isCardInfoEnabled()) {
				new AddPaymentTask().execute();
			} else {
				sendSubmitOrder("PPSubmitOrder",
						getSubmitOrderGatewayJson(getCard().PaymentToken));
			}
		}
	}

	/*********************************************************************/
	/***************** Get Data Request Gateway ***************************/
	/*********************************************************************/
	
	private String addPaymentMethodPropay(Card card, String userSettingCipher, String CID) {
		
		// Builds the query-style string for the "propay" gateway call. SettingsCipher, the card
		// holder name and the address values are URI-encoded. ExpYear keeps its last two
		// characters, e.g. "2027" becomes "27", so ExpirationYear needs at least two characters.
		String propayString = "";
		
		// CID and the raw card number are appended without URI encoding, unlike the other values.
		// PaymentTypeId comes from the card type detected from the number.
		StringBuilder sBuilder = new StringBuilder("CID=");
		sBuilder.append(CID);
		sBuilder.append("&SettingsCipher=");
		sBuilder.append(CreditCardUtils.encodeURIComponent(userSettingCipher));
		sBuilder.append("&CardHolderName=");
		sBuilder.append(encodeValue(card.NameOnCard));
		sBuilder.append("&CardNumber=");
		sBuilder.append(card.Number);
		sBuilder.append("&PaymentTypeId=");
		sBuilder.append(CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(card.Number), true));
		sBuilder.append("&ExpMonth=");
		sBuilder.append(card.ExpirationMonth);
		sBuilder.append("&ExpYear=");
		sBuilder.append(card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length()));
		sBuilder.append("&Address1=");
		sBuilder.append(encodeValue(card.Address_2.Address1));
		sBuilder.append("&Address2=");
		sBuilder.append(encodeValue(card.Address_2.Address2));
		sBuilder.append("&Address3=");
		sBuilder.append(encodeValue(card.Address_2.Address3));
		sBuilder.append("&City=");
		sBuilder.append(encodeValue(card.Address_2.City));
		sBuilder.append("&State=");
		sBuilder.append(encodeValue(card.Address_2.State));
		sBuilder.append("&PostalCode=");
		sBuilder.append(encodeValue(card.Address_2.Zip));
		sBuilder.append("&Country=");
		sBuilder.append(encodeValue(card.Address_2.Country));
		
		propayString = sBuilder.toString();
		return propayString;
	}

	/**
	 * String.valueOf turns a null field into the text "null", so a missing address line is sent as
	 * that four-letter word, encoded.
	 */
	private static String encodeValue(Object value) {
		return CreditCardUtils.encodeURIComponent(String.valueOf(value));
	}
	
	/**
	 * Builds PaymentMethod JSON from the entered card, with Id "0". Example: CardNumber
	 * "4111111111111111" gives Last4 "1111", and month "05" with year "2027" gives Expiration
	 * "0527".
	 */
	private String addPaymentMethodJson() {
		PaymentMethod mPaymentMethod = new PaymentMethod();
		
		Card card = getCard();
		
		mPaymentMethod.Id = "0";
		// MemberId must be a decimal integer string, or parseInt throws NumberFormatException.
		mPaymentMethod.UserID = Integer.parseInt(mCheckOutPojo.Customer.MemberId);
		mPaymentMethod.NameOnCard = card.NameOnCard;
		mPaymentMethod.CreditCardNumber = card.CardNumber;
		mPaymentMethod.SecurityCode = card.CVV;
		mPaymentMethod.Last4 = card.CardNumber.substring(card.CardNumber.length() - 4, card.CardNumber.length());
		mPaymentMethod.CardType = card.Trademark;
		mPaymentMethod.Expiration = card.ExpirationMonth + card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length());
		
		Address address = new Address();
		address.Street1 = card.Address_2.Address1;
		address.Street2 = card.Address_2.Address2;
		address.City = card.Address_2.City;
		address.State = card.Address_2.State;
		address.PostalCode = card.Address_2.Zip;
		address.Country = card.Address_2.Country;
		mPaymentMethod.BillAddress = address;
		
		return gson.toJson(mPaymentMethod);
	}
	
	/**
	 * Builds the final addPaymentMethod request. It combines the AuthToken from the payload step
	 * and the cipher taken from the propay reply with the current member id, which must parse as
	 * an int. Here the type lookup passes false, where the propay string passes true.
	 */
	private String addPaymentMethodJson(String token, String cipher, String cardNumber) {
		AddPaymentMethod addMethod = new AddPaymentMethod();
		
		addMethod.AuthToken = token;
		addMethod.ResponseCipher = cipher;
		addMethod.UserId = Integer.parseInt(Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));
		addMethod.PaymentMethodType = CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(cardNumber), false);
		
		return gson.toJson(addMethod);
	}
	
	/**
	 * Assembles the PlaceOrder request: checkout data from the customer and the given payment
	 * method id, a regular cart with its totals, and an optional autoship cart. Items with Qty 0
	 * or less are left out everywhere. Example: quantities 2, 0 and 3 give two cart products and a
	 * calculation Qty of 5.
	 */
	private String getSubmitOrderGatewayJson(String paymentMethodId) {

		Card card = getCard();
		String currentCountry = paymentInfoInterface.getCurrentCountry();
		
		int quntity;
		PlaceOrder placeOrder = new PlaceOrder();
		
		Checkout checkout = new Checkout();
		checkout.ConfirmAutoship = false;
		checkout.PhoneNumber = mCheckOutPojo.Customer.Phone;
		checkout.RepID = 0;
		checkout.CustomerID = 0;
		checkout.UserID = Integer.parseInt(mCheckOutPojo.Customer.MemberId);
		checkout.UseRewards = mCheckOutPojo.ApplyCredits;
		checkout.FirstName = mCheckOutPojo.Customer.FirstName;
		checkout.LastName = mCheckOutPojo.Customer.LastName;
		
		PaymentMethodCheckout method = new PaymentMethodCheckout();
		// paymentMethodId must parse as an int. It is written both here and to
		// checkout.PaymentMethodId below.
		method.PaymentMethodId = Integer.parseInt(paymentMethodId);
		checkout.PaymentMethod = method;
		
		// The shipping address is taken from the card's billing address, with Address3 dropped.
		// Country comes from the payment info module, not from the card.
		Address address = new Address();
		address.Street1 = card.Address_2.Address1;
		address.Street2 = card.Address_2.Address2;
		address.City = card.Address_2.City;
		address.State = card.Address_2.State;
		address.PostalCode = card.Address_2.Zip;
		address.Country = currentCountry;
		checkout.ShippingAddress = address;
		
		checkout.PaymentMethodId = Integer.parseInt(paymentMethodId);
		checkout.CSC = card.CVV;
		placeOrder.Checkout = checkout;
		
		ShoppingCart shoppingCart = new ShoppingCart();
		quntity = 0;
		// Only positive quantities are copied and counted, so the totals Qty matches the products
		// actually sent.
		for(OrderItem item : mCheckOutPojo.Items) {
			
			if (item.Qty > 0) {
			
				CartProducts nCart = new CartProducts();
				
				Product nProduct = new Product();
				
				nProduct.ProductSKU = item.Sku;
				nProduct.ProductName = item.Description;
				nProduct.IsActive = true;
				nProduct.IsRetailActive = true;
				nProduct.IsAutoshipActive = true;
				nProduct.Price = item.Price;
				nCart.Product = nProduct;
				
				nCart.Qty = item.Qty;
				quntity = quntity + item.Qty;
				nCart.Tax = item.Tax;
				nCart.PackageNumber = item.PackageNumber;
				nCart.ParentSKU = item.ParentSKU;
				nCart.PromotionItem = item.PromotionItem;
				
				shoppingCart.CartProducts.add(nCart);
			}
		}
		
		shoppingCart.UseEmployeePrices = false;
		shoppingCart.CartTypePriceType = 1;
		shoppingCart.UseRewards = mCheckOutPojo.ApplyCredits;
		shoppingCart.UseShippingCredit = true;
		shoppingCart.CustomerId = 0;
		shoppingCart.RepId = 0;
		shoppingCart.UserID = Integer.parseInt(mCheckOutPojo.Customer.MemberId);
		shoppingCart.ShipCountry = currentCountry;
		shoppingCart.ShoppingCartID = "";
		
		placeOrder.ShoppingCart = shoppingCart;
		
		
		placeOrder.AddTax = true;
		placeOrder.RewardsAvailable = 0;
		placeOrder.ShippingAddress = checkout.ShippingAddress;
		
		CartCalculation calculation = new CartCalculation();
		// The regular calculation always uses initialOrderTotals, so these totals must be present
		// before an order can be built.
		calculation.OrderTotal = mCheckOutPojo.totals.initialOrderTotals.TotalAmount;
		calculation.SubTotal = mCheckOutPojo.totals.initialOrderTotals.SubtotalAmount;
		calculation.RewardsAvailable = mCheckOutPojo.totals.initialOrderTotals.AvailableCredits;
		calculation.RewardsApplied = mCheckOutPojo.totals.initialOrderTotals.AppliedCredits;
		calculation.Volume = mCheckOutPojo.totals.initialOrderTotals.TotalPV;
		calculation.Shipping = mCheckOutPojo.totals.initialOrderTotals.ShippingCost;
		calculation.Tax = mCheckOutPojo.totals.initialOrderTotals.TaxAmount;
		calculation.Qty = quntity;
		calculation.HasUsedAvalara = false;
		calculation.Type = "Regular";
		
		placeOrder.CartCalculations = calculation;
		
		// Autoship data is added only when AutoshipCart exists. In that case
		// totals.autoshipOrderTotals is read directly, so it must not be null. Promo codes are
		// also added only in this branch.
		if (mCheckOutPojo.AutoshipCart != null) {
			
			// The counter is reset so that the autoship Qty counts only autoship items. The
			// regular calculation already holds its own copy of the earlier count.
			quntity = 0;
			if (mCheckOutPojo.AutoshipCart.Items.size() > 0) {
			
				// ConfirmAutoship and the run date are set only when the autoship cart has at
				// least one item.
				checkout.ConfirmAutoship = true;
				checkout.AutoshipRunDate = mCheckOutPojo.AutoshipCart.NextRun;

				for(OrderItem item : mCheckOutPojo.AutoshipCart.Items) {
					
					if (item.Qty > 0) {
						CartProductsAS nProductAS = new CartProductsAS();
						
						Product nProductAS1 = new Product();
						
						nProductAS1.ProductSKU = item.Sku;
						nProductAS1.ProductName = item.Description;
						nProductAS1.IsActive = true;
						nProductAS1.IsRetailActive = true;
						nProductAS1.IsAutoshipActive = true;
						nProductAS1.Price = item.Price;
						nProductAS.Product = nProductAS1;
						
						nProductAS.Qty = item.Qty;
						quntity = quntity + item.Qty;
						nProductAS.Tax = item.Tax;
						nProductAS.PackageNumber = item.PackageNumber;
						nProductAS.ParentSKU = item.ParentSKU;
						nProductAS.PromotionItem = item.PromotionItem;
						
						placeOrder.ShoppingCart.CartProductsAS.add(nProductAS);
					}
				}
			}

			CartCalculation calculationAS = new CartCalculation();
			calculationAS.OrderTotal = mCheckOutPojo.totals.autoshipOrderTotals.TotalAmount;
			calculationAS.SubTotal = mCheckOutPojo.totals.autoshipOrderTotals.SubtotalAmount;
			calculationAS.RewardsAvailable = mCheckOutPojo.totals.autoshipOrderTotals.AvailableCredits;
			calculationAS.RewardsApplied = mCheckOutPojo.totals.autoshipOrderTotals.AppliedCredits;
			calculationAS.Volume = mCheckOutPojo.totals.autoshipOrderTotals.TotalPV;
			calculationAS.Shipping = mCheckOutPojo.totals.autoshipOrderTotals.ShippingCost;
			calculationAS.Tax = mCheckOutPojo.totals.autoshipOrderTotals.TaxAmount;
			calculationAS.Qty = quntity;
			calculationAS.HasUsedAvalara = false;
			calculationAS.Type = "Autoship";
			
			placeOrder.CartCalculationsAS = calculationAS;
			placeOrder.PromoCodes.addAll(mCheckOutPojo.PromoCodes);
		}

		/* Serializer drops zero package numbers from the cart products */
		Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(PlaceOrder.class, new ProductSerializer()).create();
		// This local Gson shadows the field. The hierarchy adapter routes PlaceOrder and its
		// subclasses through ProductSerializer.
		return gson.toJson(placeOrder);
	}
	
	/**
	 * Serializes a PlaceOrder and then deletes zero PackageNumber members from both the
	 * CartProducts and CartProductsAS arrays. The nested Product's PackageNumber is checked only
	 * when the cart entry's own value is zero. Each entry must serialize a PackageNumber, and both
	 * arrays must be present, because Gson's getAs calls return null for missing members.
	 */
	static class ProductSerializer implements JsonSerializer<PlaceOrder>
	{
		@Override
		public JsonElement serialize(final PlaceOrder product, final Type typeOfSrc, final JsonSerializationContext context) {
			// A plain Gson with no adapters is used, so toJsonTree does not call this serializer
			// again and recurse.
			final Gson gson = new GsonBuilder().create();

			JsonObject jObj = (JsonObject) gson.toJsonTree(product);

			JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");

			for (int i = 0; i < carts.size(); i++) {
				JsonObject cart = (JsonObject) carts.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0)
						prod.remove("PackageNumber");
				}
			}
			
			JsonArray cartsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");

			for (int i = 0; i < cartsAS.size(); i++) {
				
				JsonObject cart = (JsonObject) cartsAS.get(i);
				if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
					cart.remove("PackageNumber");
					JsonObject prod = cart.getAsJsonObject("Product");
					if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0)
						prod.remove("PackageNumber");
				}
			    
			}
			return jObj;
		}
	}

	
	/*********************************************************************/
	/********************** Proccess Response ****************************/
	/*********************************************************************/
	
	private void processAddPaymentMethod(String msg) {
		
		DialogFragment newFragment;
		// A blank message makes Gson return null, which shows the generic error. A non-null
		// Message also shows it. onPositiveClick takes no action for ERROR_ADD_METHOD. Only a
		// clean PaymentMethod goes on to submit the order with its Id.
		PaymentMethod paymentMethod = gson.fromJson(msg, PaymentMethod.class);
		if (paymentMethod == null) {
			newFragment = MyAlertDialogFragment.newInstance(this, ERROR_ADD_METHOD, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
					getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
			showDialogOnTop(newFragment);
			
		} else {
			
			if (paymentMethod.Message != null || paymentMethod.equals("")) {
				newFragment = MyAlertDialogFragment.newInstance(this, ERROR_ADD_METHOD, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
				showDialogOnTop(newFragment);
				
			} else {
				sendSubmitOrder("PPSubmitOrder",
						getSubmitOrderGatewayJson(paymentMethod.Id));
			}

		}
	}

	/**
	 * Dialog ids checked in onPositiveClick: success finishes the payment flow, a submit error
	 * resets the form, and ERROR_ADD_METHOD has no branch.
	 */
	private static final int ERROR_ADD_METHOD = 4, ERROR_SUBMIT_ORDER = 3, SUCESS_SUBMIT_ORDER = 2;

	private static final int TYPE_TOTALS = TotalsHelper.PARTY;

	private CreditsTotalsHelper mTotalsHelper = new CreditsTotalsHelper();

	/**
	 * Handles a SubmitOrderResponse. A non-empty ErrorCode shows the server's message. Otherwise
	 * it runs the same success steps as the gateway handler, but it does not rewrite jsonData, and
	 * it confirms with a plain alert. A null response shows nothing.
	 */
	private void proccessPPSubmitOrder(String msg) {
		DialogFragment newFragment;
		SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);
		if (respSubmitOrder != null) {
			if (respSubmitOrder.Error != null && respSubmitOrder.Error.ErrorCode != null && 
					!respSubmitOrder.Error.ErrorCode.isEmpty()) {
				newFragment = MyAlertDialogFragment.newInstance(this, ERROR_SUBMIT_ORDER, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
						respSubmitOrder.Error.Message, getString(android.R.string.ok), null, null);
				showDialogOnTop(newFragment);
			} else {

				// The order id is stored before saveCartOrder so that the extra_data JSON saved
				// with the cart includes it.
				mCheckOutPojo.submitOrder.OrderId = respSubmitOrder.OrderId;
				mCheckOutPojo.editableOrder = false;
				mCheckOutPojo.partyId = "0";

				closeCartRefresh();

				saveCartOrder(mCheckOutPojo);

				/* TTA */
				sendTTA(mCheckOutPojo.submitOrder, true);

				createMyShoppingCart();

				// TO_NB_INFO is reset to an empty JSON object after the order.
				SharedPreferences toShared = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
				final Editor prefsEditor = toShared.edit();
				prefsEditor.putString("TO_NB_INFO", "{}").apply();

				boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
				// For anonymous users on shop-factor builds, the confirmation is shown by
				// AnonymousUserInfoTask after the profile update instead of here.
				if (authenticatorService.isAnonymousUser() && hasShopFactor) {
					saveAddressData();
				}else {

					newFragment = MyAlertDialogFragment.newInstance(this, SUCESS_SUBMIT_ORDER, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, getString(R.string.stencil__order_payment_success_title),
							getString(R.string.stencil__confirmation_my_order_success, respSubmitOrder.OrderId), getString(android.R.string.ok), null, null);

					newFragment.setCancelable(false);
					showDialogOnTop(newFragment);
				}
			}
		}
	}

	@Override
	public void onPositiveClick(int id) {
		if (id == SUCESS_SUBMIT_ORDER) {
			onFinishPaymentListener.onFinishPayment("PAYMENT");
		} else if (id == ERROR_SUBMIT_ORDER) {
			clearFields();
			reloadPaymentMethods();
		} else if(id == 102) {
			BaseFragmentActivity mParentActivity = (BaseFragmentActivity) getActivity();
			if (mParentActivity.getOnBackPressedListener() != null) {
				mParentActivity.onBackPressed();
			}
		}
	}

	private void proccessPPSubmitOrderGateway(String msg) {
		DialogFragment newFragment;
		PlaceOrderResponse placeOrderResponse = gson.fromJson(msg, PlaceOrderResponse.class);

		if (placeOrderResponse == null) {
			// This error dialog uses the newInstance overload that takes no listener argument.
			newFragment = MyAlertDialogFragment.newInstance(ERROR_SUBMIT_ORDER, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
					getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
			showDialogOnTop(newFragment);
		} else {
			// Any non-null Message is treated as a failure, even when Success is set.
			if (placeOrderResponse.Message != null || placeOrderResponse.equals("")) {
				newFragment = MyAlertDialogFragment.newInstance(ERROR_SUBMIT_ORDER, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
						getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
				showDialogOnTop(newFragment);

			}
			else {

				// The order counts as placed only when Success is true and an OrderID is present.
				// Otherwise ErrorReason is shown under ERROR_SUBMIT_ORDER, so OK resets the form.
				if (placeOrderResponse.Success && placeOrderResponse.OrderID != null) {

					// Strips ".0" from the id, for example "12345.0" becomes "12345".
					// String.replace removes every occurrence, not only a trailing one.
					mCheckOutPojo.submitOrder.OrderId = placeOrderResponse.OrderID.replace(".0", "");
					mCheckOutPojo.editableOrder = false;
					mCheckOutPojo.partyId = "0";

					closeCartRefresh();

					saveCartOrder(mCheckOutPojo); 

					/* TTA */
					sendTTA(mCheckOutPojo.submitOrder, true);

					// Rewriting jsonData keeps the new OrderId and editableOrder false when
					// onResume parses it again. onInvoiceClick reads that OrderId later.
					jsonData = gson.toJson(mCheckOutPojo);
					createMyShoppingCart();

					SharedPreferences toShared = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE);
					final Editor prefsEditor = toShared.edit();
					prefsEditor.putString("TO_NB_INFO", "{}").apply();

					boolean hasShopFactor = getResources().getBoolean(R.bool.hasShopFactor);
					if (authenticatorService.isAnonymousUser() && hasShopFactor) {
						saveAddressData();
					} else {
						newFragment = InvoiceDialogFragment.newInstance(this, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__order_payment_success_title), getString(R.string.stencil__confirmation_my_order_success, mCheckOutPojo.submitOrder.OrderId));
						newFragment.setCancelable(false);
						showDialogOnTop(newFragment);
					}

				} else {
					newFragment = MyAlertDialogFragment.newInstance(this, ERROR_SUBMIT_ORDER, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__dialog_Error),
							placeOrderResponse.ErrorReason, getString(android.R.string.ok), null, null);
					showDialogOnTop(newFragment);
				}
			}
		}
	}

	/**
	 * Builds the updated profile JSON on the calling thread, then writes it in the background. An
	 * empty string is passed on when the extension is missing.
	 */
	private void saveAddressData() {
		String jsonUserInfo = updatedProfileShippingInfo();
		new AnonymousUserInfoTask().execute(jsonUserInfo);
	}

	/**
	 * Stores the placed order locally: one cart item row for each submitOrder item, then one cart
	 * row whose extra_data holds the whole CheckOutPojo as JSON. origin_price and unit_price both
	 * take the item Price, and drawable_path is set only when Path is present. Only LeapException,
	 * which getCurrentProfile can throw, is caught.
	 */
	private void saveCartOrder(CheckOutPojo orderData){


		ContentUriCarts content = new ContentUriCarts(getActivity());

		ContentValues values = new ContentValues();
		ContentValues valuesItems;

		try {
			//insert items
			List<OrderItem> items = orderData.submitOrder.Items;
			for(int index = 0; index < items.size(); index++) {
				valuesItems = new ContentValues();
				OrderItem orderItem = items.get(index);
				String sku = orderItem.Sku;

				valuesItems.put("cart_id", orderData.cartId);
				valuesItems.put("sku", sku);
				// Each item triggers its own product query by SKU to fill product_name.
				valuesItems.put("product_name", getNameProduct (sku));
				valuesItems.put("description", orderItem.Description);
				valuesItems.put("origin_price", String.valueOf(orderItem.Price));
				valuesItems.put("unit_price", String.valueOf(orderItem.Price));
				valuesItems.put("quantity", String.valueOf(orderItem.Qty));
				valuesItems.put("uom", "");
				valuesItems.put("catalog_id", "");
				valuesItems.put("catalog_page", "");
				valuesItems.put("customs", "");

				if (orderItem.Path != null) {
					valuesItems.put("drawable_path", orderItem.Path);
				}

				valuesItems.put("buyerType", "");
				getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesItems);
			}

			String total = String.valueOf(mCheckOutPojo.totals.total);
			Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

			//insert cart
			values.put("cart_id", orderData.cartId);
			values.put("cart_type", "0");
			values.put("party_id", "0");
			// creation_date and the "MyOrder_" name each call currentTimeMillis separately, so
			// their values can differ by a millisecond.
			values.put("creation_date", String.valueOf(System.currentTimeMillis()));
			values.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));

			values.put("total", total);
			values.put("buyerType", "0");
			values.put("buyer", profile.subscriberId);

			values.put("extra_data", gson.toJson(orderData));
			values.put("type_order", Integer.valueOf(1));
			values.put("sincronized", Integer.valueOf(1));
			content.insert(values);

		} catch (LeapException e) {
			e.printStackTrace();
		}
	}

	private void closeCartRefresh() {
		// Sends a broadcast with the "Payment" action and isPartyClosing false, so that registered
		// receivers can refresh their cart state.
		Intent intent = new Intent();
		intent.setAction("Payment");
		intent.putExtra("isPartyClosing", false);
		getActivity().sendBroadcast(intent);
	}

	private void createMyShoppingCart() {
		// Starts a new "Customer" shopping cart so that later shopping does not reuse the ordered
		// one.
		Utils.createNewShoppingCart(mobileLibraryManager, "Customer", getActivity());
	}

	public String updatedProfileShippingInfo(){

		String updatedJson = "";

		try {
			ProfileService profileService = mobileLibraryManager.getProfileService();
			final Profile profile = profileService.getCurrentProfile();
			ExtensionVO extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");
			if (extensionVO == null)
				return updatedJson;
			ExtensionProfileVO extensionProfile = new Gson().fromJson(extensionVO.getValue(), ExtensionProfileVO.class);
			extensionProfile.ShippingAddress = mCheckOutPojo.Customer.ShipAddress;
			extensionProfile.Mobile = mCheckOutPojo.Customer.Mobile;
			extensionProfile.Phone = mCheckOutPojo.Customer.Phone;
			updatedJson = new Gson().toJson(extensionProfile);
		} catch (LeapException ex) {
			ex.printStackTrace();
		}

		return updatedJson;
	}

	private String getNameProduct(String sku) {
		// Looks up the product name by SKU. If several rows match, the last one read wins. With no
		// match, or a null cursor, it returns an empty string.
		String nameProduct = "";
		String selection = "sku=?";
		StencilContentUri content = new StencilContentUri(getActivity());
		Cursor cursor = getActivity().getContentResolver().query(content.getProductUri(), ProductQuery.PROJECTION, selection, new String[]{sku}, null);

		if (cursor != null) {
			while (cursor.moveToNext()) {
				nameProduct = cursor.getString(ProductQuery.NAME);
			}
			cursor.close();
		}

		return nameProduct;
	}

	private void sendTTA(SubmitOrder submitOrder, boolean usesPPMsg) {
		// First logs the order total from initialOrderTotals, then one entry for each ordered SKU.
		// Example: Qty 2 at Price 9.5 gives "action=orderedSKU;items=2;itemPrice=9.5;".
		String detailActionParams = "action=placeOrder;orderTotal=" + String.valueOf(mCheckOutPojo.totals.initialOrderTotals.TotalAmount);
		String elementName = "SelfOrder";
		ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");

		// Ordered items come from the party planning message or from the order itself
		List<OrderItem> items;
		// Both callers in this fragment pass true, so items come from submitOrder.Items.
		if (usesPPMsg) {
			items = submitOrder.Items;
		} else {
			items = submitOrder.Order.OrderItems;
		}

		for (OrderItem orderItem : items) {
			elementName = orderItem.Sku;
			detailActionParams = "action=orderedSKU;items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
			ttaService.sendLog("UseFeature", "OrderPlacement", elementName, detailActionParams, "", "");
		}
	}

    /**
     * The column indexes follow the order of PROJECTION: SKU reads column 0 and NAME reads column
     * 1.
     */
    private interface ProductQuery {
        String[] PROJECTION = {
                "products.sku",
                "products.name"
        };

        int SKU = 0;
        int NAME = 1;
    }

	@Inject
	@Named("CheckoutTotalInterfaceImpl")
	private CommonsTotalInterface totalsModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private ComunicationGatewayInterface comunicationGateway;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private TTAHelper ttaService;
	@Inject
	private AuthenticatorService authenticatorService;

	/**
	 * Registers a new card through three gateway calls in sequence on a background thread. The
	 * payload call supplies SettingsCipher, CID and AuthToken. The propay call posts the card. The
	 * addPaymentMethod call links the result to the user. onPostExecute then either submits the
	 * order with the new payment method id or shows an error.
	 */
	private class AddPaymentTask extends AsyncTask<Void, Void, Void> {

		/**
		 * Holds the checked exception caught last. Unchecked exceptions, such as a null payload
		 * response, are not caught here.
		 */
		private Exception exeption;
		private DialogFragment progress; 
		private AddPaymentMethodResponse addPaymentMethodResponse;

		protected void onPreExecute(){
			progress = MyProgressDialogFragment.newInstance("");
			// The progress dialog is shown on the UI thread before the calls start, and dismissed
			// in onPostExecute.
			showDialogOnTop(progress);
		}

		protected Void doInBackground(Void... params) {
			// Without a gateway nothing is sent. The response then stays null, and onPostExecute
			// shows the add-method error.
			if (comunicationGateway != null) {
				try {
					Card mCard = getCard();

					String msg = comunicationGateway.comunicationGateway("addPaymentMethodPayload", Utils.getCurrentMemberId(getActivity(), mobileLibraryManager), getActivity());
					PaymentMethodPayloadResponse paymentMethodPayloadResponse = gson.fromJson(msg, PaymentMethodPayloadResponse.class);

					// The card is posted only when both SettingsCipher and CID are non-empty.
					// Otherwise addPaymentMethodResponse stays null and the error dialog follows.
					if (!paymentMethodPayloadResponse.SettingsCipher.isEmpty() && !paymentMethodPayloadResponse.CID.isEmpty()) {
						String jsonCardPropay = addPaymentMethodPropay(mCard, paymentMethodPayloadResponse.SettingsCipher,
								paymentMethodPayloadResponse.CID);

						String responseCipherValue = comunicationGateway.comunicationGateway("propay", jsonCardPropay, getActivity());

						// The value passed as ResponseCipher is taken from the propay reply
						// through CreditCardUtils.getResponseCipherValue.
						String mAddPMethodJson = addPaymentMethodJson(paymentMethodPayloadResponse.AuthToken, CreditCardUtils.getResponseCipherValue(responseCipherValue),
								mCard.Number);

						String msgAddPaymentMethod = comunicationGateway.comunicationGateway("addPaymentMethod", mAddPMethodJson, getActivity());

						addPaymentMethodResponse = gson.fromJson(msgAddPaymentMethod, AddPaymentMethodResponse.class);
					}
				} catch (JSONException e) {
					exeption=e;
				} catch (CertificateException e) {
					exeption=e;
				} catch (NoSuchAlgorithmException e) {
					exeption=e;
				} catch (IOException e) {
					exeption=e;
				} catch (KeyStoreException e) {
					exeption=e;
				} catch (KeyManagementException e) {
					exeption=e;
				} catch (UnrecoverableKeyException e) {
					exeption=e;
				}
			}
			return null;
		}
		protected void onPostExecute(Void result) {

			dismissDialogOnTop(progress);

			// A caught exception shows the generic error under ERROR_SUBMIT_ORDER, so OK clears
			// the fields and reloads payment methods.
			if (exeption != null) {
				DialogFragment newFragment = MyAlertDialogFragment.newInstance(CheckOutCartPaymentFragment.this, ERROR_SUBMIT_ORDER, SUCESS_SUBMIT_ORDER, 
						null, getString(R.string.stencil__error_generic),
						getString(android.R.string.ok), null, null);
				showDialogOnTop(newFragment);
			} else {
				// A null response or a non-empty ErrorMessage shows a dialog built from an Error
				// with code "-1" and dialog id 1. When Success is false and ErrorMessage is empty,
				// no dialog appears and no order is sent.
				if (addPaymentMethodResponse == null || (addPaymentMethodResponse.ErrorMessage != null && !addPaymentMethodResponse.ErrorMessage.isEmpty())) {
					com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
					error.ErrorCode = "-1";
					error.Message = getString(R.string.payment_methods_add_error_message);
					String errorTitle = "Submit Error";
					DialogFragment newFragment = MyAlertDialogFragment.newInstance(CheckOutCartPaymentFragment.this, 1, error,
							errorTitle, getString(android.R.string.ok));
					showDialogOnTop(newFragment);
				} else if (addPaymentMethodResponse.Success) {
					 // PaymentMethodId must parse as an int inside getSubmitOrderGatewayJson.
					 sendSubmitOrder("PPSubmitOrder", getSubmitOrderGatewayJson(addPaymentMethodResponse.PaymentMethodId));
				}
			}
		}
	}

	/**
	 * Saves the updated anonymous user JSON into the profile's "AnonymousUserInfo" extension,
	 * updates the profile, and stores the same JSON in the settings manager. This happens only
	 * when the profile has an anonymousId and the extension exists. onPostExecute shows the
	 * invoice dialog whatever the outcome of the update.
	 */
	private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {
		private DialogFragment progress;
		private Exception exception;

		protected void onPreExecute(){
			exception = null;
			progress = MyProgressDialogFragment.newInstance("");
			showDialogOnTop(progress);
		}

		protected Void doInBackground(String... params) {

			try {
				String jsonUserInfo = params[0];
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
				if (profile.anonymousId != null) {
					ExtensionVO extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");
					if (extensionVO != null) {
						extensionVO.setValue(jsonUserInfo);
						// The cast assumes the returned ExtensionVO is an Extension. A
						// ClassCastException here is caught by the catch-all below.
						profile.writeExtension((Extension) extensionVO);
						profileService.updateProfile(profile);
						sm.setAnonymousInfo(jsonUserInfo);
					}
				}
			}  catch (Exception ex) {
				exception = ex;
			}

			return null;
		}

		protected void onPostExecute(Void param) {
			dismissDialogOnTop(progress);

			DialogFragment newFragment;
			newFragment = InvoiceDialogFragment.newInstance(CheckOutCartPaymentFragment.this, SUCESS_SUBMIT_ORDER, getString(R.string.stencil__order_payment_success_title), getString(R.string.stencil__confirmation_my_order_success, mCheckOutPojo.submitOrder.OrderId));
			newFragment.setCancelable(false);
			showDialogOnTop(newFragment);
		}
	}

	@Override
	public void onInvoiceClick(int id) {

		String orderId = mCheckOutPojo.submitOrder.OrderId;
		orderId = orderId.replace(".0", "");
		String userId = mCheckOutPojo.Customer.MemberId;
		String auth = getString(R.string.BACK_OFFICE_AUTH);
		auth = auth.replace("Basic ", "Basic=");
		String url = getString(R.string.URL_BACK_OFFICE_INVOICE);

		url = url + userId + "/" + orderId + "?" + auth;

		Intent intent = new Intent(getActivity(), ViewerActivity.class);
		Uri path = Uri.parse(url);
		intent.setData(path);
		intent.putExtra("SHOW_CLOSE_BUTTON", true);

		startActivity(intent);
	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onHelpClick(int id) {

	}
}
