/*
 * Runs the payment step of a personal order checkout. onResume reads the checkout JSON from the
 * navigation manager into `data`, then shows the promotion codes and order totals. Placing the
 * order goes one of two ways. With card entry enabled, AddPaymentTask makes three gateway calls to
 * register the card and get a payment method id. Otherwise the card's existing token is used.
 * Either way, getSubmitOrderGatewayJson turns `data` into a PlaceOrder JSON body. The gateway
 * reply reaches proccessPPSubmitOrderGateway, which on success stores the order as a local cart,
 * logs it through ttaService and shows a non-cancelable invoice dialog. The dialog callbacks then
 * decide where navigation goes.
 */
package com.nordenia.level.app.ui.fragments;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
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
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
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
import com.nordenia.level.app.ui.LevelMainActivity;
import com.nordenia.level.app.utils.CreditCardUtils;
import com.nordenia.level.app.utils.CreditsTotalsHelper;
import com.nordenia.level.databinding.PaymentBinding;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.partyplanning.core.entity.responses.SubmitOrderResponse;
import com.nordenia.promotion.adapter.PromotionAdapter;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.resource.htmlviewer.ViewerActivity;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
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
import org.json.JSONObject;

/**
 * Holds the parsed checkout in `data`, which onResume fills and every submit, save and invoice
 * step reads. Placing an order before onResume has parsed it leaves nothing to build from.
 */
public class MyOrderPaymentFragment extends BasePaymentFragment implements TaskListener,
        MyAlertDialogFragment.MyAlertDialogFragmentListener, InvoiceDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Used only to get the currency code for the totals shown on screen.
     */
    @Inject
    private AuthenticatorService authenticatorService;
    /**
     * Navigation is turned back on through this after a successful order is confirmed.
     */
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    /**
     * Receives the order-placement log entries written by sendTTA.
     */
    @Inject
    private TTAHelper ttaService;
    /**
     * Gives the current member id for the gateway calls and the current profile's subscriberId for
     * the stored cart.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * The "MyOrderTotalInterfaceImpl" binding renders the totals block; onViewCreated wires it to
     * the view and onResume passes it the OrderTotal.
     */
    @Named("MyOrderTotalInterfaceImpl")
    @Inject
    private CommonsTotalInterface totalsModule;

    /**
     * Passed to CreditCardUtils when a card number is mapped to a payment type id.
     */
    @Inject
    private CommonsService commonModuleManager;

    /**
     * Carries every network call AddPaymentTask makes. When it is null the task makes no call, its
     * response stays null and the add-method error dialog is shown.
     */
    @Inject
    private ComunicationGatewayInterface comunicationGateway;

    //Constants
    private final int ERROR_ADD_METHOD = 4;
    /**
     * These ids tag each dialog so the listener callbacks can tell which outcome the user is
     * answering. onPositiveClick acts on SUCESS_SUBMIT_ORDER, ERROR_SUBMIT_ORDER and
     * ERROR_PAYMENT_METHODS.
     */
    private final int ERROR_SUBMIT_ORDER = 3;
    private final int SUCESS_SUBMIT_ORDER = 2;
    private final int ERROR_PAYMENT_METHODS = 102;
    private final int TYPE_TOTALS = TotalsHelper.ORDER;

    //ActivitiesVars
    private MyOrderNavegationManager enm;

    //UI
    private PaymentBinding binding;

    // View of promotions
    private RecyclerView listPromo;
    private PromotionAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;

    // Data to promotions
    private List<Promotion> promotions;

    //Data
    private CheckOutPojo data;

    /**
     * Its mTotals.total becomes the "total" column of the cart row written by saveCardOrder.
     */
    private CreditsTotalsHelper mTotalsHelper = new CreditsTotalsHelper();


    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The binding is kept so onResume can push the OrderTotal into the layout and flush it at
        // once.
        binding = DataBindingUtil.inflate(inflater, R.layout.stencil__fragment_checkout_payment_totals, container, false);

        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        // The totals module needs the inflated view before setTotals in onResume can show
        // anything; its "payment" fields are hidden on this screen.
        totalsModule.onViewCreated(getActivity(), view, isTablet());
        totalsModule.hideFields("payment");

        // Created here rather than in onResume, which relies on it already existing to read the
        // title and the checkout JSON.
        enm = new MyOrderNavegationManager(getActivity());
        final Button checkoutBtn = (Button) view.findViewById(R.id.stencil__autoship_place_order);

        checkoutBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check(false) gates the order. When card entry is on, the card is registered
                // first and submission continues from AddPaymentTask.onPostExecute. When it is
                // off, the card's PaymentToken is sent straight away as the payment method id.
                if (check(false)) {

                    if (paymentInfoInterface.isCardInfoEnabled()) {
                        new AddPaymentTask().execute();
                    } else {
                        Card cardNew = getCard();
                        sendSubmitOrder("PPSubmitOrder",  getSubmitOrderGatewayJson(cardNew.PaymentToken));
                    }


                }
            }
        });

        // On tablets this in-layout button is hidden and the action bar button set up in onResume,
        // which runs the same logic, is the only way to place the order.
        if (isTablet())
            checkoutBtn.setVisibility(View.GONE);

        // The list starts empty here; onResume fills it from the parsed checkout and attaches the
        // adapter.
        promotions = new ArrayList<>();
        listPromo = (RecyclerView) view.findViewById(R.id.networkbuilder__promo_list);
        listPromo.setHasFixedSize(true);
        listPromo.setVisibility(View.VISIBLE);
        layoutManager = new LinearLayoutManager(getActivity());
        listPromo.setLayoutManager(layoutManager);

    }

    @Override
    public void onResume() {
        super.onResume();

        // Builds an action bar whose right button places the order with the same branching as the
        // in-layout button and whose left button pops the back stack.
        String title = enm.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__place_order),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Mirrors the in-layout button: a card entered on screen is registered
                        // before submission, otherwise the stored token is used.
                        if (check(false)) {

                            if (paymentInfoInterface.isCardInfoEnabled()) {
                                new AddPaymentTask().execute();
                            } else {
                                Card cardNew = getCard();
                                sendSubmitOrder("PPSubmitOrder",  getSubmitOrderGatewayJson(cardNew.PaymentToken));
                            }
                        }
                    }
                },
                getString(R.string.stencil__back),
                0,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity());
        try {

            // The navigation manager holds the checkout state as JSON between screens, and it is
            // parsed again on each resume.
            jsonData = enm.getJsonData();
            data = gson.fromJson(jsonData, CheckOutPojo.class);
            // The HasProp65Items flag of the checkout decides whether the warning is shown.
            paymentInfoInterface.showProp64Warning(data.HasProp65Items);

            // Each promotion code string becomes a Promotion with only codePromotion set, in the
            // order the codes arrive. For example, codes ["A","B"] give two rows, A then B.
            if(data.PromoCodes.size() > 0) {
                for (int index = 0; index < data.PromoCodes.size(); index++) {
                    Promotion promotion = new Promotion();
                    promotion.codePromotion = data.PromoCodes.get(index);
                    promotions.add(promotion);
                }
            } else {
                promotions = new ArrayList<>();
            }

            mAdapter = new PromotionAdapter(promotions);
            listPromo.setAdapter(mAdapter);

            // Totals are bound only when the raw JSON has a "TOTALS" key. getTotalBinding
            // dereferences data.totals, so that key must be present for it to run.
            if (new JSONObject(jsonData).has("TOTALS")) {
                OrderTotal orderTotalBinding = getTotalBinding();

                totalsModule.setTotals(orderTotalBinding);
                binding.setOrderTotal(orderTotalBinding);
                binding.executePendingBindings();
            }

            // For an editable order the same JSON is also handed to setJsonDataRequest.
            if (data.editableOrder) {
                setJsonDataRequest(jsonData);
            }

        } catch (Exception exception) {
        }

    }

    /**
     * Builds the body of the "propay" call from the settings cipher and CID returned by the first
     * gateway call. ExpYear keeps only the last two characters, so "2027" becomes "27"; the year
     * must therefore be at least two characters long. A null name or address field is sent as the
     * encoded text "null" through String.valueOf. The card number and expiry month are not
     * encoded.
     */
    private String addPaymentMethodPropay(Card card, String settingsCipher, String cid) {

        // Builds a query-string body: CID, then the percent-encoded SettingsCipher, then card and
        // billing address fields from Address_2. CardHolderName and the address fields are
        // percent-encoded too.
        String cardStringPropay = "CID=" + cid +
                "&SettingsCipher=" + CreditCardUtils.encodeURIComponent(settingsCipher) +
                "&CardHolderName=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.NameOnCard)) +
                "&CardNumber=" + card.Number +
                "&PaymentTypeId=" + CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(card.Number), true) +
                "&ExpMonth=" + card.ExpirationMonth +
                "&ExpYear=" + card.ExpirationYear.substring(card.ExpirationYear.length() - 2, card.ExpirationYear.length()) +
                "&Address1=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address1)) +
                "&Address2=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address2)) +
                "&Address3=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Address3)) +
                "&City=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.City)) +
                "&State=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.State)) +
                "&PostalCode=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Zip)) +
                "&Country=" + CreditCardUtils.encodeURIComponent(String.valueOf(card.Address_2.Country));

        return cardStringPropay;

    }

    /**
     * Copies the initial (non-autoship) order totals from `data` into a fresh OrderTotal, adds the
     * session currency code, and always sets ApplyCredits to false for display.
     */
    private OrderTotal getTotalBinding() {

        OrderTotal orderTotalBinding = new OrderTotal();
        orderTotalBinding.currency = authenticatorService.getCurrencyCode();
        orderTotalBinding.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        orderTotalBinding.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        orderTotalBinding.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
        orderTotalBinding.ShipCost = data.totals.initialOrderTotals.ShipCost;
        orderTotalBinding.TotalPV = data.totals.initialOrderTotals.TotalPV;
        orderTotalBinding.Donations = data.totals.initialOrderTotals.Donations;
        orderTotalBinding.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
        orderTotalBinding.AvailableCredits = data.totals.initialOrderTotals.AvailableCredits;
        orderTotalBinding.AppliedCredits = data.totals.initialOrderTotals.AppliedCredits;
        orderTotalBinding.ApplyCredits = false;

        return orderTotalBinding;
    }


    /**
     * Passes the add-payment-method reply on to processAddPaymentMethod after the base class has
     * handled it.
     */
    @Override
    public void onAddPaymentMethod(String msg) {
        super.onAddPaymentMethod(msg);
        processAddPaymentMethod(msg);
    }

    /**
     * The place-order reply arrives here after the base class handles it, and it is parsed as a
     * PlaceOrderResponse.
     */
    @Override
    public void onFinishPaymentResponse(String msg) {
        super.onFinishPaymentResponse(msg);
        proccessPPSubmitOrderGateway(msg);
    }


    /**
     * Builds the third gateway request of AddPaymentTask. It pairs the AuthToken from the payload
     * call with the cipher from the "propay" reply. The current member id must parse as an int, or
     * parseInt throws NumberFormatException. The type mapping passes false where
     * addPaymentMethodPropay passes true for the same card type.
     */
    private String addPaymentMethodJson(String AuthToken, String ResponsePropayCipher, String cardNumber) {

        AddPaymentMethod addPaymentMethod = new AddPaymentMethod();
        addPaymentMethod.AuthToken = AuthToken;
        addPaymentMethod.ResponseCipher = ResponsePropayCipher;
        addPaymentMethod.UserId = Integer.parseInt(Utils.getCurrentMemberId(getActivity(), mobileLibraryManager));

        addPaymentMethod.PaymentMethodType = CreditCardUtils.getPropayTypeCard(commonModuleManager, CreditCardUtils.getCardType(cardNumber), false);

        return gson.toJson(addPaymentMethod);
    }

    /**
     * A reply that parses to null, or that carries a Message, shows the generic add-method error.
     * Otherwise the order is submitted using the returned Id as the payment method id.
     */
    private void processAddPaymentMethod(String msg) {
        PaymentMethod paymentMethod = gson.fromJson(msg, PaymentMethod.class);

        if (paymentMethod == null) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                    ERROR_ADD_METHOD,
                    SUCESS_SUBMIT_ORDER,
                    null,
                    getString(R.string.stencil__error_generic),
                    getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        } else if ((paymentMethod.Message == null) && (!paymentMethod.equals(""))) {
            sendSubmitOrder("PPSubmitOrder", getSubmitOrderGatewayJson(paymentMethod.Id));
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                    ERROR_ADD_METHOD,
                    SUCESS_SUBMIT_ORDER,
                    null,
                    getString(R.string.stencil__error_generic),
                    getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Turns `data` and the current card into the PlaceOrder body for "PPSubmitOrder".
     * PaymentMethodId and the customer's MemberId must be numeric strings, because both go through
     * Integer.parseInt.
     */
    private String getSubmitOrderGatewayJson(String PaymentMethodId) {

        Card cardSO = getCard();
        String country = paymentInfoInterface.getCurrentCountry();

        // Customer fields come from `data`, while the shipping address is taken from the card's
        // Address_2 billing block and the country from the payment info screen.
        PlaceOrder placeOrder = new PlaceOrder();

        Checkout checkout = new Checkout();
        checkout.ConfirmAutoship = false;
        checkout.PhoneNumber = data.Customer.Phone;
        // RepID and CustomerID are always sent as 0; the order is tied to the member only through
        // UserID.
        checkout.RepID = 0;
        checkout.CustomerID = 0;
        checkout.UserID = Integer.parseInt(data.Customer.MemberId);
        checkout.UseRewards = data.ApplyCredits;
        checkout.FirstName = data.Customer.FirstName;
        checkout.LastName = data.Customer.LastName;

        PaymentMethodCheckout paymentMethod = new PaymentMethodCheckout();
        // The same parsed id is written both to the nested PaymentMethod object and to
        // checkout.PaymentMethodId.
        paymentMethod.PaymentMethodId = Integer.parseInt(PaymentMethodId);
        checkout.PaymentMethod = paymentMethod;

        Address address = new Address();
        address.Street1 = cardSO.Address_2.Address1;
        address.Street2 = cardSO.Address_2.Address2;
        address.City = cardSO.Address_2.City;
        address.State = cardSO.Address_2.State;
        address.PostalCode = cardSO.Address_2.Zip;
        address.Country = country;
        checkout.ShippingAddress = address;
        checkout.PaymentMethodId = Integer.parseInt(PaymentMethodId);
        checkout.CSC = cardSO.CVV;
        placeOrder.Checkout = checkout;

        placeOrder.ShoppingCart = new ShoppingCart();

        // These running quantity totals fill CartCalculation.Qty. Only the regular total is used;
        // the autoship calculation sends 0.
        int qtyRegular = 0;
        int qtyAS = 0;

        if (data.submitOrder.Items.size() > 0) {

            for (OrderItem item : data.submitOrder.Items) {
                // Lines with quantity zero or below are left out of the cart and the count. For
                // example, quantities 2, 0 and 3 give two cart entries and a qtyRegular of 5.
                if (item.Qty > 0) {
                    CartProducts cartProducts = new CartProducts();
                    Product product = new Product();
                    product.ProductSKU = item.Sku;
                    product.ProductName = item.Description;
                    product.IsActive = true;
                    product.IsRetailActive = true;
                    product.Price = item.Price;
                    product.PromotionItem = item.PromotionItem;
                    cartProducts.Product = product;
                    cartProducts.Qty = item.Qty;
                    qtyRegular = qtyRegular + item.Qty;
                    cartProducts.Tax = item.Tax;
                    cartProducts.PackageNumber = item.PackageNumber;
                    cartProducts.ParentSKU = item.ParentSKU;
                    cartProducts.PromotionItem = item.PromotionItem;
                    placeOrder.ShoppingCart.CartProducts.add(cartProducts);
                }
            }
        }

        // Fixed cart settings for this order type. ShoppingCartID is sent empty, and UseRewards
        // follows the checkout's ApplyCredits flag.
        placeOrder.ShoppingCart.UseEmployeePrices = false;
        placeOrder.ShoppingCart.CartTypePriceType = 1;
        placeOrder.ShoppingCart.UseRewards = data.ApplyCredits;
        placeOrder.ShoppingCart.UseShippingCredit = true;
        placeOrder.ShoppingCart.CustomerId = 0;
        placeOrder.ShoppingCart.RepId = 0;
        placeOrder.ShoppingCart.UserID = Integer.parseInt(data.Customer.MemberId);
        placeOrder.ShoppingCart.ShipCountry = country;
        placeOrder.ShoppingCart.ShoppingCartID = "";

        placeOrder.AddTax = true;
        placeOrder.RewardsAvailable = 0;
        placeOrder.ShippingAddress = checkout.ShippingAddress;

        // Regular cart totals are copied from initialOrderTotals, the same source as the amounts
        // shown on screen, so the submitted figures match what the user saw.
        CartCalculation cartCalcRegular = new CartCalculation();
        cartCalcRegular.OrderTotal = data.totals.initialOrderTotals.TotalAmount;
        cartCalcRegular.SubTotal = data.totals.initialOrderTotals.SubtotalAmount;
        cartCalcRegular.RewardsAvailable = data.totals.initialOrderTotals.AvailableCredits;
        cartCalcRegular.RewardsApplied = data.totals.initialOrderTotals.AppliedCredits;
        cartCalcRegular.Volume = data.totals.initialOrderTotals.TotalPV;
        cartCalcRegular.Shipping = data.totals.initialOrderTotals.ShippingCost;
        cartCalcRegular.Tax = data.totals.initialOrderTotals.TaxAmount;
        cartCalcRegular.Qty = qtyRegular;
        cartCalcRegular.HasUsedAvalara = false;
        cartCalcRegular.Type = "Regular";

        placeOrder.CartCalculations = cartCalcRegular;


        // Autoship lines are added, and ConfirmAutoship is switched on with the next run date,
        // only when an autoship cart exists and has items. Lines with quantity zero or below are
        // skipped here too.
        if (data.AutoshipCart != null) {

            if (data.AutoshipCart.Items.size() > 0) {
                checkout.ConfirmAutoship = true;
                checkout.AutoshipRunDate = data.AutoshipCart.NextRun;

                for (OrderItem item : data.AutoshipCart.Items) {
                    if (item.Qty > 0) {
                        CartProductsAS cartProductsAS = new CartProductsAS();
                        Product product = new Product();
                        product.ProductSKU = item.Sku;
                        product.ProductName = item.Description;
                        product.IsActive = true;
                        product.IsRetailActive = true;
                        product.PromotionItem = item.PromotionItem;
                        cartProductsAS.Product = product;
                        cartProductsAS.Qty = item.Qty;
                        qtyAS = qtyAS + item.Qty;
                        cartProductsAS.Tax = item.Tax;
                        cartProductsAS.PromotionItem = item.PromotionItem;
                        placeOrder.ShoppingCart.CartProductsAS.add(cartProductsAS);
                    }
                }
            }

        }

        // The autoship calculation is attached whenever the autoship cart object exists, even with
        // no items. It reads data.totals.autoshipOrderTotals, which must then be present.
        if (data.AutoshipCart != null) {

            CartCalculation cartCalcAS = new CartCalculation();
            cartCalcAS.OrderTotal = data.totals.autoshipOrderTotals.TotalAmount;
            cartCalcAS.SubTotal = data.totals.autoshipOrderTotals.SubtotalAmount;
            cartCalcAS.RewardsAvailable = data.totals.autoshipOrderTotals.AvailableCredits;
            cartCalcAS.RewardsApplied = data.totals.autoshipOrderTotals.AppliedCredits;
            cartCalcAS.Volume = data.totals.autoshipOrderTotals.TotalPV;
            cartCalcAS.Shipping = data.totals.autoshipOrderTotals.ShippingCost;
            cartCalcAS.Tax = data.totals.autoshipOrderTotals.TaxAmount;
            cartCalcAS.Qty = 0;
            cartCalcAS.HasUsedAvalara = false;
            cartCalcAS.Type = "Autoship";

            placeOrder.CartCalculationsAS = cartCalcAS;
        }


        // Every promo code from the checkout is sent, including any not shown as rows.
        placeOrder.PromoCodes.addAll(data.PromoCodes);

        // A local Gson with ProductSerializer replaces the shared `gson` for this call only.
        // PackageNumber entries that are zero are dropped from the body; no other field is
        // changed.
        Gson gson = new GsonBuilder()
                .registerTypeHierarchyAdapter(PlaceOrder.class, new ProductSerializer())
                .create();

        return gson.toJson(placeOrder);
    }

    /**
     * Handles the three reply shapes. Null gives the generic error. A reply with no Message gives
     * either success or its ErrorReason, depending on Success and OrderID. A reply with a Message
     * gives the generic error. Every error dialog uses ERROR_SUBMIT_ORDER, so OK clears the form
     * and reloads payment methods.
     */
    private void proccessPPSubmitOrderGateway(String msg) {

        PlaceOrderResponse placeOrderResponse = gson.fromJson(msg, PlaceOrderResponse.class);
        DialogFragment dialog;
        if (placeOrderResponse == null) {
            dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                    ERROR_SUBMIT_ORDER,
                    SUCESS_SUBMIT_ORDER,
                    null,
                    getString(R.string.stencil__error_generic),
                    getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        } else if ((placeOrderResponse.Message == null) && (!placeOrderResponse.equals(""))) {
            if (placeOrderResponse.Success && placeOrderResponse.OrderID != null) {
                // The order id and the non-editable state are written into `data` before saving.
                // The stored cart's extra_data, the logs and the JSON saved back to the navigation
                // manager all carry the placed order.
                data.submitOrder.OrderId = placeOrderResponse.OrderID;
                data.editableOrder = false;
                data.partyId = "0";
                saveCardOrder(data);
                sendTTA(data.submitOrder, true);
                enm.setJsonData(gson.toJson(data));

                dialog = InvoiceDialogFragment.newInstance(MyOrderPaymentFragment.this,
                        SUCESS_SUBMIT_ORDER,
                        getString(R.string.stencil__order_payment_success_title),
                        getString(R.string.stencil__confirmation_my_order_success, placeOrderResponse.OrderID.replace(".0", "")));
                // The dialog cannot be dismissed without a choice, so the user leaves through OK,
                // which resets navigation, or through the invoice button.
                dialog.setCancelable(false);
                showDialogOnTop(dialog);
            } else {
                dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                        ERROR_SUBMIT_ORDER,
                        SUCESS_SUBMIT_ORDER,
                        null,
                        placeOrderResponse.ErrorReason,
                        getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            }
        } else {
            dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                    ERROR_SUBMIT_ORDER,
                    SUCESS_SUBMIT_ORDER,
                    null,
                    getString(R.string.stencil__error_generic),
                    getString(android.R.string.ok),
                    null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Handles a SubmitOrderResponse. It fails only when Error has a non-empty ErrorCode. Otherwise
     * it records the OrderId, saves the cart, logs the order and confirms with a plain alert
     * instead of the invoice dialog.
     */
    private void proccessPPSubmitOrder(String msg) {
        DialogFragment dialog;
        SubmitOrderResponse respSubmitOrder = gson.fromJson(msg, SubmitOrderResponse.class);

        if (respSubmitOrder != null) {
            if (respSubmitOrder.Error != null && respSubmitOrder.Error.ErrorCode != null && !respSubmitOrder.Error.ErrorCode.isEmpty()) {
                dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                        ERROR_SUBMIT_ORDER,
                        SUCESS_SUBMIT_ORDER,
                        getString(R.string.stencil__dialog_Error),
                        respSubmitOrder.Error.Message,
                        getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            } else {
                data.submitOrder.OrderId = respSubmitOrder.OrderId;
                data.editableOrder = false;
                data.partyId = "0";
                saveCardOrder(data);
                sendTTA(data.submitOrder, true);

                // Reset the stored session info
                SharedPreferences.Editor editor = getActivity().getSharedPreferences("Session", Context.MODE_PRIVATE).edit();
                // The session's "TO_NB_INFO" entry is replaced with an empty JSON object, and
                // commit writes it synchronously before the dialog shows.
                editor.putString("TO_NB_INFO", "{}");
                editor.commit();

                dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                        SUCESS_SUBMIT_ORDER,
                        MyAlertDialogFragment.ARG_DIALOG_ALERT,
                        getString(R.string.stencil__order_payment_success_title),
                        getString(R.string.stencil__confirmation_my_order_success, respSubmitOrder.OrderId)
                        , getString(android.R.string.ok), null, null);
                dialog.setCancelable(false);
                showDialogOnTop(dialog);
            }
        }
    }


    // Drops zero PackageNumber entries from cart items and their products
    static class ProductSerializer implements JsonSerializer<PlaceOrder> {
        /**
         * A plain Gson without this serializer builds the tree, so serializing does not re-enter
         * this method. Each cart item's PackageNumber is removed when it is 0. The nested
         * Product's PackageNumber is checked, and removed if also 0, only when the item's was 0.
         * Both lists assume every item and Product carries a PackageNumber primitive.
         */
        @Override
        public JsonElement serialize(PlaceOrder product, Type typeOfSrc, JsonSerializationContext context) {

            Gson gson = new GsonBuilder().create();
            JsonObject jObj = (JsonObject) gson.toJsonTree(product);
            JsonArray cartProducts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");
            for (int i = 0; i < cartProducts.size(); i++) {
                    JsonObject cartItem = (JsonObject) cartProducts.get(i);
                    int packageNumber = cartItem.getAsJsonPrimitive("PackageNumber").getAsInt();
                    if (packageNumber == 0){
                        cartItem.remove("PackageNumber");
                        JsonObject cartProduct = cartItem.getAsJsonObject("Product");
                        int packageNumberProduct = cartProduct.getAsJsonPrimitive("PackageNumber").getAsInt();
                        if (packageNumberProduct == 0) {
                            cartProduct.remove("PackageNumber");
                        }
                    }
            }

            JsonArray cartProductsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");
            for (int i = 0; i < cartProductsAS.size(); i++) {
                JsonObject cartItem = (JsonObject) cartProductsAS.get(i);
                int packageNumber = cartItem.getAsJsonPrimitive("PackageNumber").getAsInt();
                if (packageNumber == 0){
                    cartItem.remove("PackageNumber");
                    JsonObject cartProduct = cartItem.getAsJsonObject("Product");
                    int packageNumberProduct = cartProduct.getAsJsonPrimitive("PackageNumber").getAsInt();
                    if (packageNumberProduct == 0) {
                        cartProduct.remove("PackageNumber");
                    }
                }
            }


            return jObj;
        }
    }



    /**
     * Stores the placed order as a local cart, writing one row per item and then one cart row. The
     * cart id is the last six digits of the current time in milliseconds, so a time ending in
     * ...5678901 gives "678901". Only LeapException is caught; the item rows are already written
     * if it is thrown.
     */
    private void saveCardOrder(CheckOutPojo orderData) {

        String orderId = String.valueOf(System.currentTimeMillis());
        orderId = orderId.substring(orderId.length() - 6, orderId.length());
        ContentUriCarts content = new ContentUriCarts(getActivity());
        ContentValues values = new ContentValues();
        try {

            List<OrderItem> items = orderData.submitOrder.Items;

            for(int indexItem = 0; indexItem < items.size(); indexItem++) {
                ContentValues valuesItems = new ContentValues();
                OrderItem orderItem = items.get(indexItem);

                String skuOrigin = orderItem.Sku;


                valuesItems.put("cart_id", orderId);
                valuesItems.put("sku", skuOrigin);
                // The product name comes from the local products table, by SKU, and is empty when
                // no row matches.
                valuesItems.put("product_name", getNameProduct(skuOrigin));
                valuesItems.put("description", orderItem.Description);
                valuesItems.put("origin_price", String.valueOf(orderItem.Price));
                // Both price columns get the same item price, since no separate original price is
                // available here.
                valuesItems.put("unit_price", String.valueOf(orderItem.Price));
                valuesItems.put("quantity", String.valueOf(orderItem.Qty));
                valuesItems.put("uom", "");
                valuesItems.put("catalog_id", "");
                valuesItems.put("catalog_page", "");
                valuesItems.put("customs", "");

                // The drawable path is written only when the item has one, so the column is
                // otherwise left out of the row.
                if (orderItem.Path != null) {
                    valuesItems.put("drawable_path", orderItem.Path);
                }
                valuesItems.put("buyerType", "");
                //---- Save data cart_products ----//
                getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesItems);

            }

            // The cart total comes from mTotalsHelper, not from data.totals.
            String total = String.valueOf(mTotalsHelper.mTotals.total);

            // The buyer is the current profile's subscriberId; this call can throw LeapException,
            // which the catch below reports.
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            values.put("cart_id", orderId);
            values.put("cart_type", "0");
            values.put("party_id", "0");
            // creation_date and the "MyOrder_" name each read the clock again, so they can differ
            // from the time used for the cart id.
            values.put("creation_date", String.valueOf(System.currentTimeMillis()));
            values.put("name", "MyOrder_" + String.valueOf(System.currentTimeMillis()));
            values.put("total", total);
            values.put("buyerType", "0");
            values.put("buyer", profile.subscriberId);
            // The whole checkout, now carrying the order id, is kept as JSON in extra_data.
            values.put("extra_data", gson.toJson(orderData));
            values.put("type_order", 1);
            values.put("sincronized", 1);


            //----  Save in carts ----//
            content.insert(values);

        } catch (LeapException e) {
            e.printStackTrace();
        }
    }


    /**
     * Writes one "placeOrder" entry with the initial order total, then one "orderedSKU" entry per
     * item. For example, 2 units at 9.5 give "action=orderedSKU;items=2;itemPrice=9.5;". usesPPMsg
     * picks submitOrder.Items when true and Order.OrderItems when false; both callers here pass
     * true.
     */
    private void sendTTA(SubmitOrder submitOrder, boolean usesPPMsg) {
        String action = "placeOrder";
        String actionData = "orderTotal=" + String.valueOf(data.totals.initialOrderTotals.TotalAmount);

        String data1 = "SelfOrder";
        ttaService.sendLog("UseFeature",
                "OrderPlacement",
                data1,
                "action=" + action + ";" + actionData,
                "", "");


        List<OrderItem> items;

        if (usesPPMsg) items = submitOrder.Items;
        else items = submitOrder.Order.OrderItems;

        for (OrderItem item : items) {
            data1 = item.Sku;
            actionData = "items=" + String.valueOf(item.Qty) + ";itemPrice=" + String.valueOf(item.Price) + ";";
            ttaService.sendLog("UseFeature",
                    "OrderPlacement",
                    data1,
                    "action=orderedSKU;" + actionData,
                    "", "");
        }
    }

    /**
     * Success clears the flow and returns to its first screen, a payment-methods error goes back
     * only if the activity has a back listener, and a submit error clears the form and reloads
     * payment methods. ERROR_ADD_METHOD has no branch, so its OK does nothing here.
     */
    @Override
    public void onPositiveClick(int id) {
        if (id == SUCESS_SUBMIT_ORDER) {
            mDrawerItemClickListener.setNavigationAllowed(true);
            goInitialFragment();
        } else if (id == ERROR_PAYMENT_METHODS) {
            BaseFragmentActivity mParentActivity = (BaseFragmentActivity) getActivity();
            if (mParentActivity.getOnBackPressedListener() != null) {
                mParentActivity.onBackPressed();
            }
        } else if (id == ERROR_SUBMIT_ORDER) {
            clearFields();
            reloadPaymentMethods();
        }
    }

    /**
     * Opens the invoice in ViewerActivity. The URL is the back-office invoice base followed by
     * memberId/orderId, with the auth string appended as a query. Its "Basic " prefix becomes
     * "Basic=" so it reads as a parameter. It needs the OrderId set on success.
     */
    @Override
    public void onInvoiceClick(int id) {

        String orderId = data.submitOrder.OrderId.replace(".0", "");

        String userId = data.Customer.MemberId;
        String auth = getString(R.string.BACK_OFFICE_AUTH);
        auth = auth.replace("Basic ", "Basic=");

        String urlInvoice = getString(R.string.URL_BACK_OFFICE_INVOICE);
        urlInvoice += userId + "/" + orderId + "?" + auth;

        Intent viewerIntent = new Intent(getActivity(), ViewerActivity.class);
        Uri urlUri = Uri.parse(urlInvoice);
        viewerIntent.setData(urlUri);

        //- To show or not the close button -//
        viewerIntent.putExtra("SHOW_CLOSE_BUTTON", true);

        startActivity(viewerIntent);

    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Uses a fresh navigation manager and resets its JSON to "{}" so the next checkout starts
     * empty. It asks next(null) for the first screen and passes this fragment's "MemberType"
     * argument along. If any exception leaves no fragment, the user stays on this screen.
     */
    private void goInitialFragment() {

        MyOrderNavegationManager enm = new MyOrderNavegationManager(getActivity());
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

        if (nextFragment != null) {
            String memberType = getArguments().getString("MemberType");
            Bundle bundle = new Bundle();
            bundle.putString("MemberType", memberType);
            nextFragment.setArguments(bundle);
            ((LevelMainActivity) getActivity()).replaceFragment(nextFragment);
        }
    }


    /**
     * Column indexes match the projection order: SKU is "products.sku" and NAME is
     * "products.name".
     */
    private interface ProductQuery {

        String[] PROJECTION = {
                "products.sku",
                "products.name"
        };

        int SKU = 0;
        int NAME = 1;
    }

    /**
     * Returns the name of the last matching product row, or "" when the SKU matches none.
     */
    private String getNameProduct(String skuOrigin) {

        String nameProduct = "";

        String selection = "sku=?";
        StencilContentUri product = new StencilContentUri(MyOrderPaymentFragment.this.getActivity());

        Cursor cursor = MyOrderPaymentFragment.this.getActivity().getContentResolver()
                .query(product.getProductUri(), ProductQuery.PROJECTION, selection, new String[]{skuOrigin}, null);

        while (cursor.moveToNext()){
            nameProduct = cursor.getString(ProductQuery.NAME);
        }

        if (cursor != null) {
            cursor.close();
        }

        return nameProduct;
    }

    /**
     * Registers a newly entered card off the main thread, then continues on the main thread. The
     * progress dialog covers all three gateway calls and is dismissed before any result is shown.
     */
    private class AddPaymentTask extends AsyncTask<Void, Void, Void> {
        private DialogFragment progress;
        private Exception exeption;
        private AddPaymentMethodResponse addPaymentMethodResponse;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);

        }

        @Override
        protected Void doInBackground(Void... params) {

            // The first call returns an AuthToken, a SettingsCipher and a CID, and both later
            // calls depend on them.
            if (comunicationGateway != null) {
                try {
                    Card card = getCard();
                    //Add payment method gateway
                    // -> AuthToken, CID.
                    String msg = comunicationGateway.comunicationGateway("addPaymentMethodPayload", Utils.getCurrentMemberId(getActivity(), mobileLibraryManager), getActivity());
                    PaymentMethodPayloadResponse paymentMethodPayloadResponse = gson.fromJson(msg, PaymentMethodPayloadResponse.class);
                    // An empty SettingsCipher or CID stops the chain here. The response stays
                    // null, so onPostExecute shows the add-method error.
                    if ((paymentMethodPayloadResponse.SettingsCipher.isEmpty()) || (paymentMethodPayloadResponse.CID.isEmpty())) {

                    } else {

                        //Add payment method propay
                        // -> ResponsePropayCipher
                        String mAddPaymentMethodPropay = addPaymentMethodPropay(card, paymentMethodPayloadResponse.SettingsCipher, paymentMethodPayloadResponse.CID);
                        String responsePropay = comunicationGateway.comunicationGateway("propay", mAddPaymentMethodPropay, getActivity());
                        // Only the cipher value pulled from the "propay" reply is forwarded to the
                        // last call, together with the AuthToken from the first.
                        String responsePropayCipher = CreditCardUtils.getResponseCipherValue(responsePropay);

                        // Add payment method gateway
                        // -> Id
                        String mAddPMethodJson = addPaymentMethodJson(paymentMethodPayloadResponse.AuthToken, responsePropayCipher, card.Number);
                        String msgAddPaymentMethod = comunicationGateway.comunicationGateway("addPaymentMethod", mAddPMethodJson, getActivity());
                        addPaymentMethodResponse = gson.fromJson(msgAddPaymentMethod,  AddPaymentMethodResponse.class);
                    }
                } catch (JSONException e) {
                    // Each checked failure is kept and reported in onPostExecute, where it
                    // produces the generic submit error instead of the add-method error.
                    this.exeption = e;
                } catch (CertificateException e) {
                    this.exeption = e;
                } catch (NoSuchAlgorithmException e) {
                    this.exeption = e;
                } catch (IOException e) {
                    this.exeption = e;
                } catch (KeyStoreException e) {
                    this.exeption = e;
                } catch (KeyManagementException e) {
                    this.exeption = e;
                } catch (UnrecoverableKeyException e) {
                    this.exeption = e;
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {

            // Dismissed first so that the result dialog, or the next submission, is not stacked
            // under the spinner.
            dismissDialogOnTop(progress);

            if (this.exeption == null) {
                // A missing reply or a non-empty ErrorMessage shows the add-method error. A reply
                // with Success set sends the order with the returned PaymentMethodId. A reply with
                // neither shows nothing further.
                if(addPaymentMethodResponse == null || (addPaymentMethodResponse.ErrorMessage != null && !addPaymentMethodResponse.ErrorMessage.isEmpty())){
                    com.nordenia.partyplanning.core.entity.Error errorResponse = new com.nordenia.partyplanning.core.entity.Error();
                    errorResponse.ErrorCode = "-1";
                    errorResponse.Message = getString(R.string.payment_methods_add_error_message);

                    final String errorTitle = "Submit Error";

                    DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                            ERROR_ADD_METHOD,
                            errorResponse,
                            errorTitle,
                            getString(android.R.string.ok));
                    showDialogOnTop(dialog);

                }else if (addPaymentMethodResponse.Success){
                    sendSubmitOrder("PPSubmitOrder", getSubmitOrderGatewayJson(addPaymentMethodResponse.PaymentMethodId));
                }
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(MyOrderPaymentFragment.this,
                        ERROR_SUBMIT_ORDER,
                        SUCESS_SUBMIT_ORDER,
                        null,
                        getString(R.string.stencil__error_generic),
                        getString(android.R.string.ok),
                        null, null);
                showDialogOnTop(dialog);
            }
        }
    }

}
