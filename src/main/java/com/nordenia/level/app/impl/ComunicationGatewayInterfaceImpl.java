/*
 * Sends messages from the app to a remote back office over HTTP and translates the results to and
 * from the app's shared order, member and payment entities. The `comunicationGateway` method
 * selects an HTTP helper and a path prefix by message type, and must run first because it stores
 * the `Context` the helpers need. Each helper builds a URL from a configured base (or a resource
 * fallback) plus a path. It adds the authorization header, sends the request on a fresh client and
 * returns the raw response body. The remaining public methods work on JSON alone: one builds a
 * cart-calculation request from an autoship order, and the others map cart or payment responses
 * back into `OrderTotal`, `OrderItem`, `Payment` and search-result objects.
 */
package com.nordenia.level.app.impl;

import android.content.Context;
import android.util.Log;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.nordenia.comunication.ComunicationGatewayInterface;
import com.nordenia.level.R;
import com.nordenia.level.app.gateway.level.CalculateShoppingCartPojo;
import com.nordenia.level.app.gateway.level.CalculateShoppingCartResponsePojo;
import com.nordenia.level.app.gateway.level.CartProductsAS;
import com.nordenia.level.app.gateway.level.Checkout;
import com.nordenia.level.app.gateway.level.MySSLSocketFactory;
import com.nordenia.level.app.gateway.level.PaymentMethod;
import com.nordenia.level.app.gateway.level.PaymentMethodResponsePojo;
import com.nordenia.level.app.gateway.level.Product;
import com.nordenia.level.app.gateway.level.ProductResponse;
import com.nordenia.level.app.gateway.level.SearchMemberResponse;
import com.nordenia.level.app.gateway.level.ShoppingCart;
import com.nordenia.level.app.gateway.level.ShoppingCartResponse;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.core.common.entity.Card;
import com.nordenia.networkbuilder.core.common.entity.Consumer;
import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.Payment;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.partyplanning.core.entity.responses.PaymentMethodPayloadResponse;
import com.nordenia.partyplanning.core.entity.responses.SearchMemberConsumerResponse;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.ui.util.CreditCardUtils;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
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

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpDelete;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpPut;
import org.apache.http.entity.StringEntity;
import org.json.JSONException;
import org.json.JSONObject;

public class ComunicationGatewayInterfaceImpl implements ComunicationGatewayInterface {

    /**
     * Path fragments appended to the back-office base URL. Some are followed by a message type,
     * some by IDs taken from the request JSON, and some are used as they stand.
     */
    private final String PREFIX_LEVEL_POST = "Order/";
    private final String PREFIX_LEVEL_POST_ADD_METHOD = "paymentmethod/";
    private final String PREFIX_LEVEL_GET_USERID = "user/Id/";
    private final String PREFIX_LEVEL_GET_PAYER_INFO = "paymentmethod/user/";

    private final String PREFIX_LEVEL_AUTOSHIP_USER = "order/autoships/user/"; //only to get autoship by user id
    private final String PREFIX_LEVEL_AUTOSHIP_PUT_TUGGLE_ACTIVE = "order/autoship/toggleactive/";
    private final String PREFIX_LEVEL_AUTOSHIP_DELETE = "order/autoship/delete/";
    private final String PREFIX_LEVEL_AUTOSHIP_NEXTRUN = "order/autoship/nextrundate/";
    private final String PREFIX_LEVEL_AUTOSHIP_EDIT = "order/autoships/";

    private final String PREFIX_LEVEL_PAYMENT_METHOD_PAYLOAD = "paymentmethod/addPaymentMethodPayload/";
    /**
     * Unlike the other prefixes, this one is appended to a different base URL resource and begins
     * with a slash.
     */
    private final String PREFIX_LEVEL_PROPAY = "/pmi/spr.aspx";
    private final String PREFIX_LEVEL_ADD_PAYKENT_METHOD = "paymentmethod/addPaymentMethod";

    /**
     * Ends in a query parameter, so `getGateway` puts the member ID in as the parameter's value
     * rather than as a path segment.
     */
    private final String PREFIX_LEVEL_GET_AVAILABLE_TICKET_METHOD = "Support/GetTicketTypes?userid=";
    private final String PREFIX_LEVEL_GET_AVAILABLE_SUPPORT_METHOD = "Support/SupportAvailability";
    private final String PREFIX_LEVEL_UPSERT_TICKET_METHOD = "/Support/";

    private final String PREFIX_LEVEL_TERMS = "user/rep/";

    /**
     * Message-type keys that `comunicationGateway` accepts for the payment-method flows; public so
     * callers can pass the same strings.
     */
    public static final String TYPE_ADD_PAYMENT_METHOD = "addPaymentMethod";
    public static final String TYPE_PAYMENT_METHOD_PAYLOAD = "addPaymentMethodPayload";
    public static final String TYPE_PAYMENT_PROPAY = "propay";
    /**
     * Set on each `comunicationGateway` call and read by every HTTP helper for resource fallbacks,
     * so a helper called directly before any dispatch has no context to read.
     */
    private Context context;

    /**
     * Filled by Guice field injection after the no-argument constructor runs; it is the only
     * source of runtime settings.
     */
    @Inject
    private CommonsService commonModuleManager;

    /**
     * Does nothing itself; `commonModuleManager` stays null until the injector fills it, and
     * `context` until the first dispatch.
     */
    public ComunicationGatewayInterfaceImpl() {
    }

    /**
     * Each message type maps to one HTTP verb, path prefix and final path segment; several types
     * reuse a helper but pass a fixed segment (for example "CalculateShoppingCart" or
     * "PlaceOrder") instead of their own name. An unknown message type reaches no case and returns
     * null without any request.
     */
    @Override
    public String comunicationGateway(String messageType, String content, Context context) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        // Must happen before the switch, since every helper reads this field when the configured
        // URL or auth key is missing.
        this.context = context;
        String msg = null;
        switch (messageType) {
            case "PPValidateMember":
                msg = getGateway(messageType, PREFIX_LEVEL_GET_USERID, content);
                break;
            case "PPGetTotals":
                msg = postGateway("CalculateShoppingCart", PREFIX_LEVEL_POST, content);
                break;
            case "PPSearchMember":
                msg = getGateway(messageType, PREFIX_LEVEL_GET_USERID, content);
                break;
            case "PPGetPayerInfo":
                msg = getGateway(messageType, PREFIX_LEVEL_GET_PAYER_INFO, content);
                break;
            case "PPSubmitOrder":
                msg = postGateway("PlaceOrder", PREFIX_LEVEL_POST, content);
                break;
            case "PPAddPaymentMethod":
                msg = postGateway("add", PREFIX_LEVEL_POST_ADD_METHOD, content);
                break;
            case "PPSetAutoshipStatus":
                msg = putGateway(messageType, PREFIX_LEVEL_AUTOSHIP_PUT_TUGGLE_ACTIVE, content);
                break;
            case "PPDeleteAutoshipStatus":
                msg = deleteGateway(messageType, PREFIX_LEVEL_AUTOSHIP_DELETE, content);
                break;
            case "PPGetAutoship":
                msg = getGateway(messageType, PREFIX_LEVEL_AUTOSHIP_USER, content);
                break;
            case "PPNextrundate":
                msg = putGateway(messageType, PREFIX_LEVEL_AUTOSHIP_NEXTRUN, content);
                break;
            // The URL ends in the message type itself, so this request goes to the autoship-edit
            // prefix followed by "edit".
            case "edit":
                msg = putGatewayEdit(messageType, PREFIX_LEVEL_AUTOSHIP_EDIT, content);
                break;

            // Cases that use the public constants, so a caller that passes those constants reaches
            // these helpers.
            case TYPE_PAYMENT_METHOD_PAYLOAD:
                msg = getPaymentPayload(messageType, PREFIX_LEVEL_PAYMENT_METHOD_PAYLOAD, content);
                break;
            case TYPE_PAYMENT_PROPAY:
                msg = postPaymentPropay(content, PREFIX_LEVEL_PROPAY);
                break;
            case TYPE_ADD_PAYMENT_METHOD:
                msg = postAddPaymentMethod(content, PREFIX_LEVEL_ADD_PAYKENT_METHOD);
                break;
            case "getAvailableTicketsMethod":
                msg = getGateway(messageType, PREFIX_LEVEL_GET_AVAILABLE_TICKET_METHOD, content);
                break;

            case "getAvailableSupportMethod":
                msg = getGateway(messageType, PREFIX_LEVEL_GET_AVAILABLE_SUPPORT_METHOD, content);
                break;
            // All four ticket operations share one prefix and POST to a URL ending in their own
            // message type, each with the content as its JSON body.
            case "UpsertTicket":
            case "GetTickets":
            case "GetTicket":
            case "UpdateTicketStatus":
                msg = postGateway(messageType, PREFIX_LEVEL_UPSERT_TICKET_METHOD, content);
                break;
            case "terms":
                msg = postGateway("terms", PREFIX_LEVEL_TERMS, content);
                break;

        }
        // Holds the raw response body, or null when no case matched.
        return msg;
    }

    /**
     * Parses one member record and, if it is present, wraps it as a single `Consumer` in the
     * result's `Members` list. A null parse (for example on an empty string) gives an empty result
     * rather than null.
     */
    @Override
    public SearchMemberConsumerResponse proccessSearchMember(String response) {
        Gson gson = new Gson();
        SearchMemberConsumerResponse searchMemberConsumerResponse = new SearchMemberConsumerResponse();
        SearchMemberResponse searchMemberResponse =
                gson.fromJson(response, SearchMemberResponse.class);
        if (searchMemberResponse != null) {
            Consumer consumer = new Consumer();
            consumer.FirstName = searchMemberResponse.FirstName;
            consumer.LastName = searchMemberResponse.LastName;
            consumer.MemberId = searchMemberResponse.Id;
            consumer.Phone = searchMemberResponse.Phone;
            // Members found here are always labelled with this fixed type; the response carries no
            // type of its own that is used.
            consumer.MemberType = "Promoter";

            Address address = new Address();
            address.Address1 = searchMemberResponse.BillAddress.Street1;
            address.Address2 = searchMemberResponse.BillAddress.Street2;
            address.City = searchMemberResponse.BillAddress.City;
            address.State = searchMemberResponse.BillAddress.State;
            address.Zip = searchMemberResponse.BillAddress.PostalCode;
            address.Country = searchMemberResponse.BillAddress.Country;
            consumer.BillAddress = address;

            address = new Address();
            address.Address1 = searchMemberResponse.ShipAddress.Street1;
            address.Address2 = searchMemberResponse.ShipAddress.Street2;
            address.City = searchMemberResponse.ShipAddress.City;
            address.State = searchMemberResponse.ShipAddress.State;
            address.Zip = searchMemberResponse.ShipAddress.PostalCode;
            address.Country = searchMemberResponse.ShipAddress.Country;
            consumer.ShipAddress = address;

            // At most one consumer is added, because the response is parsed as a single object,
            // not a list.
            searchMemberConsumerResponse.Members.add(consumer);
        }
        return searchMemberConsumerResponse;
    }

    /**
     * Builds the JSON body for the "CalculateShoppingCart" request from an autoship order. It
     * expects `PLACE_AUTOSHIP_TAG.AutoshipOrder` and a `TOTALS` object in the input;
     * `TOTALS.autoshipOrderTotals` is optional and only supplies the apply-credits flag. The same
     * shipping address is written both on the checkout and at the top level of the request.
     */
    @Override
    public String getRequestGetTotals(String jsonData) throws JSONException {
        JSONObject jsonObj = new JSONObject(jsonData);
        Gson gson = new Gson();
        // `getJSONObject` throws `JSONException` if either key is missing, so the input must carry
        // this nesting.
        JSONObject order = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder");
        AutoshipOrder autoshipOrder = gson.fromJson(order.toString(), AutoshipOrder.class);
        boolean applyCredits = false;
        // When the totals block is absent, credits are not applied (`applyCredits` stays false).
        boolean existAutoshipKey = jsonObj.getJSONObject("TOTALS").has("autoshipOrderTotals");
        if (existAutoshipKey) {
            JSONObject totals = jsonObj.getJSONObject("TOTALS").getJSONObject("autoshipOrderTotals");
            OrderTotal autoshipTotal = gson.fromJson(totals.toString(), OrderTotal.class);
            applyCredits = autoshipTotal.ApplyCredits;
        }
        Checkout checkout = new Checkout();
        checkout.ConfirmAutoship = true;
        checkout.PhoneNumber = autoshipOrder.Phone;
        // Rep and customer IDs are sent as 0; the order's `CustomerID` goes into `UserID` instead.
        checkout.RepID = 0;
        checkout.CustomerID = 0;
        // `CustomerID` is a string on the autoship order; a non-numeric value throws
        // `NumberFormatException` here.
        checkout.UserID = Integer.parseInt(autoshipOrder.CustomerID);
        checkout.UseRewards = applyCredits;
        checkout.FirstName = autoshipOrder.FirstName;
        checkout.LastName = autoshipOrder.LastName;
        com.nordenia.level.app.gateway.level.Address address = new com.nordenia.level.app.gateway.level.Address();
        address.Street1 = autoshipOrder.AutoshipAddress.Address1;
        address.Street2 = autoshipOrder.AutoshipAddress.Address2;
        address.City = autoshipOrder.AutoshipAddress.City;
        address.State = autoshipOrder.AutoshipAddress.State;
        address.PostalCode = autoshipOrder.AutoshipAddress.Zip;
        address.Country = autoshipOrder.AutoshipAddress.Country;

        checkout.ShippingAddress = address;
        checkout.PaymentMethodId = 0;
        CalculateShoppingCartPojo calculateShoppingCartPojo = new CalculateShoppingCartPojo();
        calculateShoppingCartPojo.Checkout = checkout;

        calculateShoppingCartPojo.ShoppingCart = new ShoppingCart();
        int packageCounter = 0;
        // Only top-level lines with a positive quantity are sent. A line that has a `ParentSKU`,
        // or a quantity of 0 or less, is skipped together with its `AdditionalData`.
        if (autoshipOrder.OrderItems.size() > 0) {
            for (OrderItem orderItem : autoshipOrder.OrderItems) {
                if (orderItem.Qty > 0 && (orderItem.ParentSKU == null)) {
                    CartProductsAS cartProductsAS = new CartProductsAS();
                    Product productAS = new Product();
                    productAS.ProductSKU = orderItem.Sku;
                    productAS.ProductName = orderItem.Description;
                    productAS.IsActive = true;
                    productAS.IsRetailActive = true;
                    productAS.Price = orderItem.Price;
                    productAS.IsAutoshipActive = true;
                    cartProductsAS.Product = productAS;
                    cartProductsAS.Qty = orderItem.Qty;
                    cartProductsAS.Tax = orderItem.Tax;
                    // Maps a component SKU to its quantity. A non-empty map makes this line a
                    // package whose components are expanded into child cart lines right after it.
                    HashMap aData = orderItem.AdditionalData;
                    // The -1 is never sent: it is only read inside the non-empty-map branches, by
                    // which point it has been replaced.
                    int packageNumber = -1;
                    if (aData != null && !aData.isEmpty()) {
                        // Packages are numbered in order from 1. For lines A (data {X:2}), B (no
                        // data) and C (data {Z:3}), A and X get package 1 and C and Z get package
                        // 2. B keeps the `PackageNumber` it was created with, which the serializer
                        // strips when it is 0.
                        packageNumber = ++packageCounter;
                        cartProductsAS.PackageNumber = packageNumber;
                    }
                    calculateShoppingCartPojo.ShoppingCart.CartProductsAS.add(cartProductsAS);
                    // Child lines are added after their parent, so each package appears in the
                    // list as the parent followed by its components.
                    if (aData != null && !aData.isEmpty()) {
                        // `HashMap` key order is unspecified, so the order of components within
                        // one package is not fixed.
                        ArrayList<String> listkeys = new ArrayList(aData.keySet());
                        for (String sku : listkeys) {
                            CartProductsAS cartProductsAS1 = new CartProductsAS();
                            Product productAS1 = new Product();
                            productAS1.ProductSKU = sku;
                            productAS1.IsActive = true;
                            productAS1.IsRetailActive = true;
                            productAS1.IsAutoshipActive = true;
                            // Components are sent at zero price, linked to the parent by
                            // `ParentSKU` and sharing its package number.
                            productAS1.Price = 0d;
                            cartProductsAS1.Product = productAS1;
                            // Quantities may be stored as any type; `toString` then `parseInt`
                            // accepts Integer or numeric-string values but fails on something like
                            // "2.0".
                            cartProductsAS1.Qty = Integer.parseInt(aData.get(sku).toString());
                            cartProductsAS1.PackageNumber = packageNumber;
                            cartProductsAS1.ParentSKU = orderItem.Sku;
                            calculateShoppingCartPojo.ShoppingCart.CartProductsAS.add(cartProductsAS1);
                        }
                    }
                }
            }
        }
        calculateShoppingCartPojo.ShoppingCart.UseEmployeePrices = false;
        calculateShoppingCartPojo.ShoppingCart.CartTypePriceType = 1;
        calculateShoppingCartPojo.ShoppingCart.UseRewards = applyCredits;
        calculateShoppingCartPojo.ShoppingCart.UseShippingCredit = true;
        calculateShoppingCartPojo.ShoppingCart.CustomerId = 0;
        calculateShoppingCartPojo.ShoppingCart.RepId = 0;
        calculateShoppingCartPojo.ShoppingCart.UserID = Integer.parseInt(autoshipOrder.CustomerID);

        calculateShoppingCartPojo.ShoppingCart.ShipCountry = autoshipOrder.AutoshipAddress.Country;

        // A new address object is built rather than reusing the checkout's, so the two JSON nodes
        // are separate.
        address = new com.nordenia.level.app.gateway.level.Address();
        address.Street1 = autoshipOrder.AutoshipAddress.Address1;
        address.Street2 = autoshipOrder.AutoshipAddress.Address2;
        address.City = autoshipOrder.AutoshipAddress.City;
        address.State = autoshipOrder.AutoshipAddress.State;
        address.PostalCode = autoshipOrder.AutoshipAddress.Zip;
        address.Country = autoshipOrder.AutoshipAddress.Country;

        calculateShoppingCartPojo.ShippingAddress = address;
        calculateShoppingCartPojo.AddTax = true;
        calculateShoppingCartPojo.RewardsAvailable = 0d;

        // Registered for the request type so the output goes through `ProductSerializer`, which
        // removes zero package numbers before the JSON string is produced.
        Gson requestGson = new GsonBuilder().registerTypeHierarchyAdapter(CalculateShoppingCartPojo.class, new ProductSerializer()).create();
        return requestGson.toJson(calculateShoppingCartPojo);
    }

    /**
     * Copies totals from the "Autoship" entries of the cart response list. If several entries
     * match, the last one's values win. If none match, the returned `OrderTotal` holds only its
     * defaults.
     */
    @Override
    public OrderTotal processResponseGetTotals(String response) {
        Gson gson = new Gson();
        CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo = gson.fromJson(response, CalculateShoppingCartResponsePojo.class);
        OrderTotal autoshipOrderTotals = new OrderTotal();
        if (calculateShoppingCartResponsePojo.size() > 0) {
            for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                if (shoppingCartResponse.Type != null && shoppingCartResponse.Type.equals("Autoship")) {
                    autoshipOrderTotals.SubtotalAmount = shoppingCartResponse.SubTotal;
                    autoshipOrderTotals.TaxAmount = shoppingCartResponse.Tax;
                    autoshipOrderTotals.ShipCost = shoppingCartResponse.Shipping;
                    // Both shipping fields carry the same value; donations are always reported as
                    // 0.
                    autoshipOrderTotals.ShippingCost = shoppingCartResponse.Shipping;
                    autoshipOrderTotals.Donations = 0d;
                    autoshipOrderTotals.TotalPV = shoppingCartResponse.Volume;
                    autoshipOrderTotals.TotalAmount = shoppingCartResponse.OrderTotal;
                    autoshipOrderTotals.AvailableCredits = shoppingCartResponse.RewardsAvailable;
                    autoshipOrderTotals.AppliedCredits = shoppingCartResponse.RewardsApplied;
                }
            }
        }
        return autoshipOrderTotals;
    }

    /**
     * Returns true if any cart entry has `HasProp65Items` set; false for an empty list.
     */
    @Override
    public boolean showProp65Warning(String response) {
        boolean result = false;
        Gson gson = new Gson();
        CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo = gson.fromJson(response, CalculateShoppingCartResponsePojo.class);
        if (calculateShoppingCartResponsePojo.size() > 0) {
            for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                // Once `result` is true it stays true, so this acts as an OR over all entries.
                if (result || shoppingCartResponse.HasProp65Items) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Gathers each entry's `ModalMessage` in response order but only ever returns the first one.
     */
    @Override
    public ModalMessageResponse getModalMessage(String response) {

        Gson gson = new Gson();
        CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo = gson.fromJson(response, CalculateShoppingCartResponsePojo.class);
        List<ModalMessageResponse> modalMessageResponses = new ArrayList<>();
        if (calculateShoppingCartResponsePojo.size() > 0) {
            for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                modalMessageResponses.add(shoppingCartResponse.ModalMessage);
            }
        }
        // Returns null for an empty response list; if the first entry has no modal message, its
        // null is returned even when later entries have one.
        return modalMessageResponses.size() > 0 ? modalMessageResponses.get(0) : null;
    }

    /**
     * Flattens the products of every "Autoship" entry into new order lines. Entries of any other
     * type, or with a null `Type`, add nothing.
     */
    @Override
    public List<OrderItem> updateItemsAutoship(String response) {
        Gson gson = new Gson();
        CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo = gson.fromJson(response, CalculateShoppingCartResponsePojo.class);
        List<OrderItem> items = new ArrayList<>();
        if (calculateShoppingCartResponsePojo.size() > 0) {
            for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                if (shoppingCartResponse.Type != null && shoppingCartResponse.Type.equals("Autoship")) {
                    for (ProductResponse productResponse : shoppingCartResponse.Products) {
                        OrderItem orderItem = new OrderItem();
                        orderItem.Qty = productResponse.Quantity;
                        orderItem.Sku = productResponse.Product.ProductSKU;
                        orderItem.Price = productResponse.Product.Price;
                        orderItem.QV = productResponse.Product.QV_PCT;
                        // PV is derived as QV percentage times price: with `QV_PCT` 0.5 and price
                        // 40, QV is 0.5 and PV is 20.
                        orderItem.PV = (productResponse.Product.QV_PCT * productResponse.Product.Price);
                        orderItem.ParentSKU = productResponse.Product.ParentSKU;
                        orderItem.PackageNumber = productResponse.Product.PackageNumber;
                        orderItem.PromotionItem = productResponse.PromotionItem;
                        items.add(orderItem);
                    }
                }
            }
        }
        return items;
    }

    /**
     * Turns each stored payment method into a masked `Card` on a single `Payment`. The payment's
     * `MemberId` is overwritten on every pass, so it ends up as the last method's user ID.
     */
    @Override
    public Payment getPayments(String response) {
        Gson gson = new Gson();
        PaymentMethodResponsePojo paymentMethodResponsePojo = gson.fromJson(response, PaymentMethodResponsePojo.class);
        Payment mPayment = new Payment();
        if (paymentMethodResponsePojo.size() > 0) {
            for (PaymentMethod paymentMethod : paymentMethodResponsePojo) {
                // `UserID` is converted with `String.valueOf`, so a numeric ID becomes its decimal
                // text.
                mPayment.MemberId = String.valueOf(paymentMethod.UserID);
                Card card = new Card();
                card.PaymentToken = paymentMethod.Id;
                card.MemberId = String.valueOf(paymentMethod.UserID);
                card.CardName = paymentMethod.NameOnCard;
                // Only the last four digits are known, so the full and masked numbers are both the
                // same fixed run of X characters followed by those digits.
                card.Number = "XXXXXXXXXXX" + paymentMethod.Last4;
                card.NumberMasked = "XXXXXXXXXXX" + paymentMethod.Last4;
                card.CVV = paymentMethod.SecurityCode;
                card.Trademark = CreditCardUtils.getCardTypeFromType(paymentMethod.CardType);
                card.CardType = paymentMethod.CardType;
                // `Expiration` is read as four characters: two for the month, then two for the
                // year, which is prefixed with "20". A value shorter than four characters throws
                // `StringIndexOutOfBoundsException`.
                card.ExpirationMonth = paymentMethod.Expiration.substring(0, 2);
                card.ExpirationYear = "20" + paymentMethod.Expiration.substring(2, 4);
                Address address = new Address();
                address.Address1 = paymentMethod.BillAddress.Street1;
                address.Address2 = paymentMethod.BillAddress.Street2;
                address.City = paymentMethod.BillAddress.City;
                address.State = paymentMethod.BillAddress.State;
                address.Zip = paymentMethod.BillAddress.PostalCode;
                address.Country = paymentMethod.BillAddress.Country;
                card.Address_2 = address;
                mPayment.Cards.add(card);
            }
        }
        return mPayment;
    }

    @Override
    public PaymentMethodPayloadResponse processPaymentMethodPayload(String response) {
        return null;
    }

    /**
     * POSTs `content` as UTF-8 JSON to base + prefix + `messageType`; for "PPGetTotals" that is
     * base + "Order/" + "CalculateShoppingCart". The status code is not examined, so an error body
     * is returned just like a success body.
     */
    private String postGateway(String messageType, String prefix, String content) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
        // A setting overrides the built-in resource; null (setting absent) falls back to the
        // string resource, which needs the stored `context`.
        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        // Plain concatenation, so the base URL must already end where the prefix can follow
        // directly.
        url += prefix + messageType;
        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);
        HttpPost post = new HttpPost(url);

        post.setHeader("content-type", "application/json");
        post.setHeader("Authorization", lfAuth);
        // Logs the full request body under the message type, and later the full response body.
        Log.d(messageType + "Request", content);
        // Each catch only prints the stack trace and rethrows, so callers still receive the
        // original exception.
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            post.setEntity(entity);
            HttpResponse resp = httpClient.execute(post);
            // The whole body is read into one string before returning; the stream is closed by
            // `convertInputStreamToString`.
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * Unlike `getGateway`, the third argument is appended to the URL as it is, not parsed as JSON;
     * the dispatcher passes its content straight through as the user ID.
     */
    public String getPaymentPayload(String messageType, String prefix, String userID) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();

        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        url += prefix + userID;
        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);

        Log.d(messageType + "Request", url);
        HttpGet get = new HttpGet(url);

        get.setHeader("Authorization", lfAuth);
        try {
            HttpResponse resp = httpClient.execute(get);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }


    /**
     * Sends form-encoded content to a separate base URL taken only from a string resource. It does
     * no settings lookup and sends no Authorization header.
     */
    public String postPaymentPropay(String content, String prefix) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
        String url = context.getString(R.string.URL_PROPAY);
        url += prefix;
        HttpPost post = new HttpPost(url);

        post.setHeader("content-type", "application/x-www-form-urlencoded");
        Log.d("PropayRequest", url);
        try {
            // No charset is given, so the entity uses the HTTP library's default charset rather
            // than UTF-8.
            StringEntity entity = new StringEntity(content);
            post.setEntity(entity);
            HttpResponse resp = httpClient.execute(post);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d("PropayResponse", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * POSTs JSON to base + prefix with no message type or ID appended; the payload identifies the
     * user.
     */
    public String postAddPaymentMethod(String content, String prefix) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        url += prefix;

        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);
        HttpPost post = new HttpPost(url);

        post.setHeader("content-type", "application/json");
        post.setHeader("Authorization", lfAuth);
        Log.d("AddPayMethodRequest", content);
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            post.setEntity(entity);
            HttpResponse resp = httpClient.execute(post);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d("AddPayMethodResponse", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * Builds a GET URL from base + prefix + an ID from the content JSON and returns the body. For
     * example, {"MemberId":"42"} with "user/Id/" gives base + "user/Id/42".
     */
    public String getGateway(String messageType, String prefix, String content) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();

        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        // `content` must be a JSON object; anything else throws `JSONException` before any request
        // is made.
        JSONObject jsonObject = new JSONObject(content);
        String userID = "";
        // `CorporateID` takes precedence over `MemberId`. With neither key present, the URL ends
        // at the prefix itself.
        if (jsonObject.has("CorporateID"))
            userID = jsonObject.getString("CorporateID");
        else if (jsonObject.has("MemberId")) {
            userID = jsonObject.getString("MemberId");
        }
        url += prefix + userID;
        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);

        Log.d(messageType + "Request", url);
        HttpGet get = new HttpGet(url);

        get.setHeader("Authorization", lfAuth);
        try {
            HttpResponse resp = httpClient.execute(get);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }
        return respStr;
    }

    /**
     * Issues a PUT with no body to base + prefix + `MemberId` + "/" + `OrderId`, plus "/" +
     * `NextRun` when that key is present and non-empty. Missing keys become empty segments,
     * leaving adjacent slashes in the URL.
     */
    public String putGateway(String messageType, String prefix, String content) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();

        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        JSONObject jsonObject = new JSONObject(content);
        String userID = "";
        String autoshipId = "";
        String nextRun = "";
        if (jsonObject.has("MemberId"))
            userID = jsonObject.getString("MemberId");
        if (jsonObject.has("OrderId"))
            autoshipId = jsonObject.getString("OrderId");
        if (jsonObject.has("NextRun"))
            nextRun = jsonObject.getString("NextRun");
        // {"MemberId":"7","OrderId":"3"} with the toggle prefix gives ".../toggleactive/7/3";
        // adding "NextRun":"x" gives ".../nextrundate/7/3/x" with the next-run prefix.
        if (nextRun.isEmpty())
            url += prefix + userID + "/" + autoshipId;
        else
            url += prefix + userID + "/" + autoshipId + "/" + nextRun;


        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);

        // No content-type header is set because no entity is attached.
        HttpPut put = new HttpPut(url);
        put.setHeader("Authorization", lfAuth);
        try {
            HttpResponse resp = httpClient.execute(put);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * PUTs the content as UTF-8 JSON; the URL ends in the message type, which is "edit" when
     * reached from the dispatcher.
     */
    public String putGatewayEdit(String messageType, String prefix, String content) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);

        url += prefix + messageType;

        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);

        HttpPut put = new HttpPut(url);
        put.setHeader("content-type", "application/json");
        put.setHeader("Authorization", lfAuth);

        Log.d(messageType + "Request", content);
        try {
            StringEntity entity = new StringEntity(content, "UTF-8");
            put.setEntity(entity);
            HttpResponse resp = httpClient.execute(put);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * Sends a DELETE with no body, taking the member and order IDs from the content JSON as two
     * path segments.
     */
    public String deleteGateway(String messageType, String prefix, String content) throws JSONException, CertificateException, NoSuchAlgorithmException, IOException, KeyStoreException, KeyManagementException, UnrecoverableKeyException {
        String respStr = null;
        HttpClient httpClient = MySSLSocketFactory.createMyHttpClient();
        String url = getValueSetting("LevelBackOfficeURL");
        if (url == null)
            url = context.getString(R.string.URL_BACK_OFFICE_MESSAGE);
        JSONObject jsonObject = new JSONObject(content);
        String userID = "";
        String autoshipId = "";
        if (jsonObject.has("MemberId"))
            userID = jsonObject.getString("MemberId");
        if (jsonObject.has("OrderId"))
            autoshipId = jsonObject.getString("OrderId");
        // Missing keys leave empty segments: content with only "OrderId":"5" gives prefix + "/5".
        url += prefix + userID + "/" + autoshipId;

        String lfAuth = getValueSetting("LevelBackOfficeAuthKey");
        if (lfAuth == null)
            lfAuth = context.getString(R.string.BACK_OFFICE_AUTH);

        HttpDelete delete = new HttpDelete(url);
        delete.setHeader("Authorization", lfAuth);
        try {
            HttpResponse resp = httpClient.execute(delete);
            InputStream inputStream = resp.getEntity().getContent();
            respStr = convertInputStreamToString(inputStream);
            Log.d(messageType + "Response", respStr);
        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
            throw e;
        } catch (ClientProtocolException e) {
            e.printStackTrace();
            throw e;
        } catch (IOException e) {
            e.printStackTrace();
            throw e;
        }

        return respStr;
    }

    /**
     * Reads the stream with the platform's default charset and concatenates every line. `readLine`
     * strips line terminators, so a multi-line body comes back joined with no newlines, which
     * leaves JSON content unchanged.
     */
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            // Repeated string concatenation; cost grows with the number of lines in the body.
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            // Closes the stream even if reading fails, so the response entity's connection is
            // released on both paths.
            inputStream.close();
        }
        return result;
    }

    /**
     * Scans all settings each call and returns the value of the first one whose key matches
     * exactly, or null when none does. Null is what triggers the resource fallbacks in the HTTP
     * helpers.
     */
    private String getValueSetting(String KEY) {
        List<Setting> settings = commonModuleManager.getSettings();
        String auth = null;
        for (Setting setting : settings) {
            if (setting.key.equals(KEY)) {
                auth = setting.value;
                break;
            }
        }
        return auth;
    }

    // Drops PackageNumber entries that are 0 from the serialized cart products
    static class ProductSerializer implements JsonSerializer<CalculateShoppingCartPojo> {

        /**
         * Serializes the whole request to a tree and then edits the two cart-product arrays in
         * place. An entry loses its nested `Product.PackageNumber` only when its own
         * `PackageNumber` is 0 and the product's is 0 too. The product's value is never checked
         * when the entry's is non-zero.
         */
        @Override
        public JsonElement serialize(CalculateShoppingCartPojo product, Type typeOfSrc, JsonSerializationContext context) {

            // A fresh `Gson` without this adapter is used; serializing through `context` would
            // call back into this same serializer for the same type and never finish.
            Gson gson = new GsonBuilder().create();
            JsonObject jObj = (JsonObject) gson.toJsonTree(product);

            JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");

            for (int i = 0; i < carts.size(); i++) {
                JsonObject cart = (JsonObject) carts.get(i);
                // `getAsJsonPrimitive` returns null if the key is missing or null, so the field
                // must be present with a numeric value on every entry.
                if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                    cart.remove("PackageNumber");
                    JsonObject prod = cart.getAsJsonObject("Product");

                    if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                        prod.remove("PackageNumber");
                    }
                }
            }

            // Same pass over the autoship array, which is where `getRequestGetTotals` puts its
            // lines; package numbers from 1 upward are kept.
            JsonArray cartsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");
            for (int i = 0; i < cartsAS.size(); i++) {
                JsonObject cart = (JsonObject) cartsAS.get(i);
                if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                    cart.remove("PackageNumber");
                    JsonObject prod = cart.getAsJsonObject("Product");

                    if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                        prod.remove("PackageNumber");
                    }
                }
            }

            // The edited tree is returned as the serialized form, so the JSON written by `toJson`
            // is this modified object.
            return jObj;
        }
    }

}
