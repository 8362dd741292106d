/*
 * Shows a checkout's cart summary: the ordered lines, promo codes and totals, kept in step with
 * the back office's cart calculation. The checkout state arrives as JSON in the "extraData"
 * argument. For an editable order, prepareRequest turns it into a cart-calculation request that
 * MessengerTask sends under the "PPGetTotals" type; any other order is shown from the totals it
 * already carries. onResponse parses the reply, and setResponse writes totals, rebuilt lines,
 * promo codes and sample offers back into mDataCheckOut, the totals widget and the data binding,
 * stores the serialized state with CartUtils and raises any server messages as dialogs. Toggling
 * credits, adding a promo and deleting one each repeat the request, and validateInfo runs in two
 * passes: first an optional samples step, then saving the state.
 */
package com.nordenia.level.app.ui.fragments;

import android.database.Cursor;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ListView;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonSerializationContext;
import com.google.gson.JsonSerializer;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.level.R;
import com.nordenia.level.app.gateway.level.Address;
import com.nordenia.level.app.gateway.level.CalculateShoppingCartPojo;
import com.nordenia.level.app.gateway.level.CalculateShoppingCartResponsePojo;
import com.nordenia.level.app.gateway.level.CartProducts;
import com.nordenia.level.app.gateway.level.CartProductsAS;
import com.nordenia.level.app.gateway.level.Checkout;
import com.nordenia.level.app.gateway.level.OrderItemMapper;
import com.nordenia.level.app.gateway.level.Product;
import com.nordenia.level.app.gateway.level.ProductResponse;
import com.nordenia.level.app.gateway.level.ShoppingCart;
import com.nordenia.level.app.gateway.level.ShoppingCartResponse;
import com.nordenia.level.app.ui.EligibleSamplesDialog;
import com.nordenia.level.app.utils.CreditsTotalsHelper;
import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.BaseFragmentCheckOut;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.partyplanning.core.entity.responses.TotalsResponse;
import com.nordenia.partyplanning.ui.adapter.CartItemSummaryAdapter;
import com.nordenia.promotion.adapter.PromotionAdapter;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.promotion.ui.PromoDialogFragment;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.CheckoutSummaryBinding;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.fragment.ModalMessageDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.total.CommonsTotalInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

/**
 * Listens for task replies, the credits switch, promo add and delete, the add-promo button and
 * both dialog types, so each of those callbacks ends up either re-running prepareRequest or
 * handling a dialog here.
 */
public class CheckOutCartSummaryFragment extends BaseFragmentCheckOut implements TaskListener, CompoundButton.OnCheckedChangeListener,
        PromoDialogFragment.OnPromoAcceptedListener, View.OnClickListener, PromotionAdapter.OnPromotionDeleteListener, ModalMessageDialogFragment.ModalMessageDialogFragmentListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
    /**
     * Its mTotals starts as the helper's own object; once prepareRequest or loadData runs it is
     * the same object as mDataCheckOut.totals, so writes through either name land in one place.
     */
    private CreditsTotalsHelper mTotalsHelper = new CreditsTotalsHelper();
    /**
     * Totals kind passed to every updateTotals call.
     */
    private final int TYPE_TOTALS = TotalsHelper.PARTY;

    /**
     * Checkout state parsed from the "extraData" argument; each reply rewrites parts of it, and it
     * is serialized back into jsonData and the stored cart. Most methods read it without a null
     * check, so they depend on that argument being present.
     */
    private CheckOutPojo mDataCheckOut;
    /**
     * Plain list that shows localOrderItems through a CartItemSummaryAdapter, which is replaced
     * whenever the rows are rebuilt from scratch.
     */
    private ListView mOrderProductsList;
    private CartItemSummaryAdapter mOrderProductsAdapter;
    /**
     * Rows for the summary list: string section headers, each followed by the OrderItems of that
     * section. prepareRequest, loadData and setResponse each rebuild it.
     */
    private ArrayList<Object> localOrderItems;
    private double mTotalTemp = 0;

    /**
     * Mirrors the credits switch; copied into the ApplyCredits flags of the totals built from each
     * reply.
     */
    private boolean hasCredits = false;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private CommonsService commonModuleManager;

    /**
     * Shared totals widget, attached to this fragment's view in onResume and refreshed with each
     * reply's totals.
     */
    @Inject
    @Named("CheckoutTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;

    private CheckoutSummaryBinding binding;
    private View mView;

    private Button addPromotionButton;
    private RecyclerView listPromo;
    /**
     * Holds the promo codes shown to the user; prepareRequest reads the codes back from it, so its
     * order is the order sent.
     */
    private PromotionAdapter mAdapter;
    private RecyclerView.LayoutManager layoutManager;
    /**
     * Index where the next user-entered promo is inserted. After each reply it equals the number
     * of codes the server returned, and adding or deleting a promo moves it by one.
     */
    private int mPosition = 0;
    private PromoDialogFragment promoDialogFragment;
    private List<Promotion> promotions;

    /**
     * Samples the last Regular cart offered, shown by EligibleSamplesDialog; hasEligibleSamples
     * and maximumItems come from the same reply.
     */
    private ArrayList<OrderItem> eligibleSamplesList;
    private boolean hasEligibleSamples = false;
    private int maximumItems = 0;
    /**
     * Built from scratch by each prepareRequest call.
     */
    private CalculateShoppingCartPojo calculateShoppingCartPojo;
    /**
     * Created in onViewCreated and used to turn a reply's eligible samples into order items.
     */
    private OrderItemMapper orderItemMapper;
    /**
     * Chooses the validateInfo branch: true runs the samples step and asks to move on, false saves
     * the state. moveToNextFragment and addSamplesItemsToData clear it, and validateDataForPayment
     * sets it back.
     */
    private boolean hasPendingNext = true;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // Inflated through data binding so onResume and setResponse can push an OrderTotal into
        // the layout with setOrderTotal.
        binding = DataBindingUtil.inflate(inflater, R.layout.cashcarry__layout_check_out_summary, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        this.mView = view;
        promotions = new ArrayList<>();
        mOrderProductsList = (ListView) view.findViewById(R.id.summary_initial_order_lv);

        // Everything below depends on this argument; without it the promo list, adapter, mapper
        // and checkout state stay null.
        String jsonDataExtra = getArguments().getString("extraData");
        if(jsonDataExtra != null) {
            mDataCheckOut = gson.fromJson(jsonDataExtra, CheckOutPojo.class);
            promotions = new ArrayList<>();

            addPromotionButton = (Button) view.findViewById(R.id.networkbuilder__add_promo_button);
            addPromotionButton.setText(R.string.stencil__promo_title);
            addPromotionButton.setEnabled(true);
            addPromotionButton.setTextColor(getResources().getColor(R.color.stencil__blue));
            addPromotionButton.setOnClickListener(this);

            listPromo = (RecyclerView) view.findViewById(R.id.networkbuilder__promo_list);
            listPromo.setHasFixedSize(true);
            listPromo.setVisibility(View.VISIBLE);

            // use a linear layout manager
            layoutManager = new LinearLayoutManager(getActivity());
            listPromo.setLayoutManager(layoutManager);
            // The adapter wraps the promotions list, which starts empty here and is filled by user
            // entries and by server replies.
            mAdapter = new PromotionAdapter(promotions);
            mAdapter.setOnPromotionDeleteListener(this);
            listPromo.setAdapter(mAdapter);

            // Editable orders fetch fresh totals from the server, and the reply comes back through
            // onResponse. Other orders are shown from the totals they carry and marked valid at
            // once.
            if (mDataCheckOut.editableOrder) {
                // Copied up from the customer so the serialized state carries the corporate ID at
                // the top level.
                mDataCheckOut.CorporateID = mDataCheckOut.Customer.CorporateID;

                // prepareRequest also fills the summary list, so the lines show before the reply
                // arrives.
                String request = prepareRequest();
                MessengerTask.execute(getActivity(), this, request, "PPGetTotals");
            } else {
                // mTotals is still the helper's own object here; loadData below replaces it with
                // mDataCheckOut.totals.
                mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                        mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TaxAmount =
                        mDataCheckOut.totals.initialOrderTotals.TaxAmount;

                mTotalsHelper.mTotals.initialOrderTotals.Discount =
                        mDataCheckOut.totals.initialOrderTotals.Discount;

                mTotalsHelper.mTotals.initialOrderTotals.ShippingCost =
                        mDataCheckOut.totals.initialOrderTotals.ShippingCost;
                mTotalsHelper.mTotals.initialOrderTotals.Donations =
                        mDataCheckOut.totals.initialOrderTotals.Donations;

                mTotalTemp = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
                mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = mTotalTemp;
                loadData();

                // A read-only order needs no round trip, so the step is valid and its state
                // serialized right away.
                isValidInfo = true;
                jsonData = gson.toJson(mDataCheckOut);
            }
            
            // Both are used by setResponse when a Regular cart offers samples.
            eligibleSamplesList = new ArrayList<>();
            orderItemMapper = new OrderItemMapper(getContext(), authenticatorService);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Attaches the totals widget to this view on every resume, hides the fields it keys as
        // "summary" and fills it from the checkout's initial-order totals; this needs
        // mDataCheckOut from onViewCreated.
        totalsModule.onViewCreated(getActivity(), mView, isTablet());
        totalsModule.setOnCheckedChangeListener(this);
        totalsModule.hideFields("summary");
        OrderTotal orderTotal = getTotalBinding();
        // The currency comes from the signed-in account, not from the checkout state.
        orderTotal.currency = authenticatorService.getCurrencyCode();
        totalsModule.setTotals(orderTotal);
        binding.setOrderTotal(orderTotal);
        binding.executePendingBindings();
    }

    private OrderTotal getTotalBinding() {
        // Copies the initial-order totals into a new OrderTotal for display, with ApplyCredits and
        // hasCredits forced on whatever the stored flags say.
        OrderTotal orderTotalBinding = new OrderTotal();
        orderTotalBinding.TaxAmount = mDataCheckOut.totals.initialOrderTotals.TaxAmount;
        orderTotalBinding.SubtotalAmount = mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
        orderTotalBinding.ShippingCost = mDataCheckOut.totals.initialOrderTotals.ShippingCost;
        orderTotalBinding.ShipCost = mDataCheckOut.totals.initialOrderTotals.ShipCost;
        orderTotalBinding.TotalPV = mDataCheckOut.totals.initialOrderTotals.TotalPV;
        orderTotalBinding.Donations = mDataCheckOut.totals.initialOrderTotals.Donations;
        orderTotalBinding.TotalAmount = mDataCheckOut.totals.initialOrderTotals.TotalAmount;
        orderTotalBinding.AvailableCredits = mDataCheckOut.totals.initialOrderTotals.AvailableCredits;
        orderTotalBinding.AppliedCredits = mDataCheckOut.totals.initialOrderTotals.AppliedCredits;
        orderTotalBinding.ApplyCredits = true;
        orderTotalBinding.hasCredits = true;

        return orderTotalBinding;
    }

    //request
    private String prepareRequest() {
        // Builds the cart-calculation JSON from mDataCheckOut and, as side effects, rebuilds the
        // summary list and points the totals helper at the checkout's totals. Autoship lines are
        // numbered before regular lines, and promo codes come from the promo adapter in display
        // order. It needs mAdapter and mOrderProductsList from onViewCreated.
        if (mDataCheckOut.AutoshipCart.Items.size() > 0) {
            mDataCheckOut.totals.autoshipOrderTotals = null;
        }

        // From here the helper and the checkout share one totals object, so the writes below and
        // in setResponse reach both.
        mTotalsHelper.mTotals = mDataCheckOut.totals;
        mTotalsHelper.mTotals.hasCredits = true;

        // Summary rows: the order header and lines, then the specials and autoship sections only
        // when they have lines.
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
        localOrderItems.addAll(mDataCheckOut.Order.OrderItems);
        // Items becomes the same list as the order lines, and the regular-cart loop below reads
        // it.
        mDataCheckOut.Items = mDataCheckOut.Order.OrderItems;

        if (mDataCheckOut.Order.Specials.size() > 0) {
            localOrderItems.add(getString(R.string.party_planning__closing_summary_specials_detail));
            localOrderItems.addAll(mDataCheckOut.Order.Specials);
        }

        if (mDataCheckOut.AutoshipCart.Items.size() > 0) {
            localOrderItems.add(getString(R.string.party_planning__closing_summary_autoship));
            List<OrderItem> listTemp = new ArrayList<>();
            // Autoship lines with zero quantity are left out of the list, matching the request
            // loop below.
            for (OrderItem item : mDataCheckOut.AutoshipCart.Items) {
                if (item.Qty > 0) {
                    listTemp.add(item);
                }
            }
            localOrderItems.addAll(listTemp);
        } else {
            // Together with the clearing at the top, autoship totals are null after this call
            // whether or not autoship items exist; a reply whose autoship cart has products
            // creates them again.
            mTotalsHelper.mTotals.autoshipOrderTotals = null;
        }

        // A new adapter is set each time, so the list shows the rebuilt rows at once.
        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, false);
        mOrderProductsList.setAdapter(mOrderProductsAdapter);

        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                mDataCheckOut.totals.initialOrderTotals.TotalAmount;
        // The credits flag follows the stored choice until the switch changes it.
        hasCredits = mDataCheckOut.ApplyCredits;

        calculateShoppingCartPojo = new CalculateShoppingCartPojo();

        Checkout checkout = new Checkout();
        checkout.ConfirmAutoship = false;
        checkout.PhoneNumber = mDataCheckOut.Customer.Phone;
        // Rep and customer IDs go out as zero; the user is identified by UserID, parsed from
        // MemberId, which throws NumberFormatException if it is not an integer.
        checkout.RepID = 0;
        checkout.CustomerID = 0;
        checkout.UserID = Integer.parseInt(mDataCheckOut.Customer.MemberId);
        checkout.UseRewards = mDataCheckOut.ApplyCredits;
        checkout.FirstName = mDataCheckOut.Customer.FirstName;
        checkout.LastName = mDataCheckOut.Customer.LastName;

        Address address = new Address();
        address.Street1 = mDataCheckOut.Customer.ShipAddress.Address1;
        address.Street2 = mDataCheckOut.Customer.ShipAddress.Address2;
        address.City = mDataCheckOut.Customer.ShipAddress.City;
        address.State = mDataCheckOut.Customer.ShipAddress.State;
        address.PostalCode = mDataCheckOut.Customer.ShipAddress.Zip;
        address.Country = mDataCheckOut.Customer.ShipAddress.Country;
        checkout.ShippingAddress = address;

        checkout.PaymentMethodId = 0;
        calculateShoppingCartPojo.Checkout = checkout;

        calculateShoppingCartPojo.ShoppingCart = new ShoppingCart();
        // One counter serves both carts, so package numbers are unique across the whole request.
        // Example: an autoship line A with add-ons {X: 2} gets 1, and its child X gets 1 with
        // ParentSKU A; a regular line B with {Y: 1} then gets 2, and Y gets 2.
        int nextPackageNumber = 1;

        if (mDataCheckOut.AutoshipCart.Items.size() > 0) {
            // Each autoship line with a positive quantity becomes a CartProductsAS, and its
            // AdditionalData map, when not empty, expands into zero-priced child lines.
            for (OrderItem orderItem : mDataCheckOut.AutoshipCart.Items) {
                if (orderItem.Qty > 0) {
                    CartProductsAS cartProductsAS = new CartProductsAS();
                    Product productAS = new Product();
                    productAS.ProductSKU = orderItem.Sku;
                    productAS.ProductName = orderItem.Description;
                    productAS.IsActive = true;
                    productAS.IsRetailActive = true;
                    productAS.Price = orderItem.Price;
                    cartProductsAS.Product = productAS;
                    cartProductsAS.Qty = orderItem.Qty;
                    cartProductsAS.Tax = orderItem.Tax;
                    HashMap aData = orderItem.AdditionalData;
                    // Stays -1 only for lines with no add-ons, and then it is never written, so
                    // such lines keep whatever PackageNumber the class starts with.
                    int packageId = -1;

                    if (aData != null && !aData.isEmpty()) {
                        // Gives each packaged line its own number, starting at 1, on every
                        // request. The parent line and all its child lines share it.
                        packageId = nextPackageNumber++;

                        cartProductsAS.PackageNumber = packageId;
                        // Also written to the source item so setResponse can match returned lines
                        // back to it by SKU and package number.
                        orderItem.PackageNumber = packageId;
                    }

                    // The parent goes in ahead of its child lines.
                    calculateShoppingCartPojo.ShoppingCart.CartProductsAS.add(cartProductsAS);

                    if (aData != null && !aData.isEmpty()) {
                        // Keys are child SKUs and values are their quantities; each becomes a line
                        // priced 0 and tied to the parent by PackageNumber and ParentSKU.
                        List<String> skus = new ArrayList<>(aData.keySet());

                        for (String sku : skus) {
                            CartProductsAS cartProductsAS1 = new CartProductsAS();
                            Product productAS1 = new Product();
                            productAS1.ProductSKU = sku;
                            productAS1.IsActive = true;
                            productAS1.IsRetailActive = true;
                            productAS1.IsAutoshipActive = true;
                            productAS1.Price = 0;
                            cartProductsAS1.Product = productAS1;
                            // The value's string form must parse as an int, otherwise
                            // NumberFormatException ends the request build.
                            cartProductsAS1.Qty = Integer.parseInt(aData.get(sku).toString());
                            cartProductsAS1.PackageNumber = packageId;
                            cartProductsAS1.ParentSKU = orderItem.Sku;
                            calculateShoppingCartPojo.ShoppingCart.CartProductsAS.add(cartProductsAS1);
                        }
                    }
                }
            }
        }

        // Regular lines follow the same rules as autoship lines and continue the same package
        // counter.
        for (OrderItem orderItem : mDataCheckOut.Items) {
            if (orderItem.Qty > 0) {
                CartProducts cartProducts = new CartProducts();
                Product product = new Product();
                product.ProductSKU = orderItem.Sku;
                product.ProductName = orderItem.Description;
                product.IsActive = true;
                product.IsRetailActive = true;
                product.Price = orderItem.Price;
                cartProducts.Product = product;
                cartProducts.Qty = orderItem.Qty;
                cartProducts.Tax = orderItem.Tax;
                HashMap aData = orderItem.AdditionalData;
                int packageId = -1;

                if (aData != null && !aData.isEmpty()) {
                    packageId = nextPackageNumber++;

                    cartProducts.PackageNumber = packageId;
                    // Read back by setResponse when it matches returned regular lines.
                    orderItem.PackageNumber = packageId;
                }

                calculateShoppingCartPojo.ShoppingCart.CartProducts.add(cartProducts);

                if (aData != null && !aData.isEmpty()) {
                    List<String> skus = new ArrayList<>(aData.keySet());

                    for (String sku : skus) {
                        CartProducts cartProducts1 = new CartProducts();
                        Product product1 = new Product();
                        product1.ProductSKU = sku;
                        product1.IsActive = true;
                        product1.IsRetailActive = true;
                        product1.IsAutoshipActive = true;
                        product1.Price = 0;
                        cartProducts1.Product = product1;
                        cartProducts1.Qty = Integer.parseInt(aData.get(sku).toString());
                        cartProducts1.PackageNumber = packageId;
                        cartProducts1.ParentSKU = orderItem.Sku;
                        calculateShoppingCartPojo.ShoppingCart.CartProducts.add(cartProducts1);
                    }
                }
            }
        }

        // Fixed pricing options; only UseRewards follows the user's credits choice.
        calculateShoppingCartPojo.ShoppingCart.UseEmployeePrices = false;
        calculateShoppingCartPojo.ShoppingCart.CartTypePriceType = 1;
        calculateShoppingCartPojo.ShoppingCart.UseRewards = mDataCheckOut.ApplyCredits;
        calculateShoppingCartPojo.ShoppingCart.UseShippingCredit = true;
        calculateShoppingCartPojo.ShoppingCart.CustomerId = 0;
        calculateShoppingCartPojo.ShoppingCart.RepId = 0;
        calculateShoppingCartPojo.ShoppingCart.UserID = Integer.parseInt(mDataCheckOut.Customer.MemberId);
        calculateShoppingCartPojo.ShoppingCart.ShipCountry = mDataCheckOut.Customer.ShipAddress.Country;

        // The shipping address is sent twice, inside Checkout and at the top level, both built
        // from the same customer fields.
        Address address1 = new Address();
        address1.Street1 = mDataCheckOut.Customer.ShipAddress.Address1;
        address1.Street2 = mDataCheckOut.Customer.ShipAddress.Address2;
        address1.City = mDataCheckOut.Customer.ShipAddress.City;
        address1.State = mDataCheckOut.Customer.ShipAddress.State;
        address1.PostalCode = mDataCheckOut.Customer.ShipAddress.Zip;
        address1.Country = mDataCheckOut.Customer.ShipAddress.Country;
        calculateShoppingCartPojo.ShippingAddress = address1;

        calculateShoppingCartPojo.AddTax = true;
        calculateShoppingCartPojo.RewardsAvailable = 0.0;
        // Promo codes are rebuilt from the adapter on every call, in the same order, for both the
        // request and the stored checkout state.
        calculateShoppingCartPojo.PromoCodes = new ArrayList<>();
        mDataCheckOut.PromoCodes = new ArrayList<>();

        for (Promotion promotion : mAdapter.getData()) {
            calculateShoppingCartPojo.PromoCodes.add(promotion.codePromotion);
            mDataCheckOut.PromoCodes.add(promotion.codePromotion);
        }

        // The custom serializer strips zero PackageNumber fields from cart lines before the JSON
        // is produced.
        Gson gson = new GsonBuilder().registerTypeHierarchyAdapter(CalculateShoppingCartPojo.class,
                new ProductSerializer()).create();
        return gson.toJson(calculateShoppingCartPojo);
    }

    private void loadData() {
        // Fills the summary for a non-editable checkout without a server call. The autoship header
        // is added even when the autoship cart is empty, and autoship lines are taken without the
        // quantity filter prepareRequest applies.
        mTotalsHelper.mTotals = mDataCheckOut.totals;
        localOrderItems = new ArrayList<>();
        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
        localOrderItems.addAll(mDataCheckOut.Items);

        localOrderItems.add(getString(R.string.party_planning__closing_summary_autoship));
        localOrderItems.addAll(mDataCheckOut.AutoshipCart.Items);

        // Runs after mTotals points at the checkout's totals, so calculate works on the checkout's
        // own totals object.
        mTotalsHelper.mTotals.calculate();

        mOrderProductsAdapter = new CartItemSummaryAdapter(getActivity(), localOrderItems, false);
        mOrderProductsList.setAdapter(mOrderProductsAdapter);

        mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                mDataCheckOut.totals.initialOrderTotals.SubtotalAmount;
        mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                mDataCheckOut.totals.initialOrderTotals.TotalAmount;

        // Pushes the locally calculated totals out as the party totals kind.
        mTotalsHelper.updateTotals(TYPE_TOTALS, isAnonymous);
    }

    private void setResponse(TotalsResponse response) {
        if (response != null) {
            mDataCheckOut.Customer.MemberId = response.CustomerId;

            mDataCheckOut.totals.initialOrderTotals.SubtotalAmount = response.SubtotalAmount;
            mDataCheckOut.totals.initialOrderTotals.TaxAmount = response.TaxAmount;
            mDataCheckOut.totals.initialOrderTotals.ShippingCost = response.ShipCost;
            mDataCheckOut.totals.initialOrderTotals.TotalAmount = response.TotalAmount;
            mDataCheckOut.totals.initialOrderTotals.Discount = response.Discount;
            mDataCheckOut.submitOrder.RoundUp = false;
            mDataCheckOut.submitOrder.Donations = new ArrayList<>();
            mDataCheckOut.Order.CartID = response.CartId;
            mDataCheckOut.Order.OrderID = response.OrderId;
            mDataCheckOut.totals.initialOrderTotals.OrderNumber = response.OrderId;
            mDataCheckOut.party.HostOrder.Items = response.Items;

            mTotalsHelper.mTotals.initialOrderTotals.SubtotalAmount =
                    response.SubtotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.TaxAmount = response.TaxAmount;
            mTotalsHelper.mTotals.initialOrderTotals.ShippingCost = response.ShipCost;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount = response.TotalAmount;
            mTotalsHelper.mTotals.initialOrderTotals.Discount = response.Discount;
            mTotalsHelper.mTotals.initialOrderTotals.AvailableCredits = response.AvailableCredits;
            mTotalsHelper.mTotals.initialOrderTotals.AppliedCredits = response.AppliedCredits;
            mTotalsHelper.mTotals.initialOrderTotals.ApplyCredits = hasCredits;
            if (mDataCheckOut.AutoshipCart.Items.size() > 0) {
                mTotalsHelper.mTotals.autoshipOrderTotals = response.AutoshipCart.OrderTotal;
            } else {
                mTotalsHelper.mTotals.autoshipOrderTotals = null;
            }

            if (mDataCheckOut.Donations.size() == 0) {
                mDataCheckOut.totals.initialOrderTotals.Donations = 0.00;
                mTotalsHelper.mTotals.initialOrderTotals.Donations = 0.00;
            } else {
                if (response.Donations == null) {
                    mDataCheckOut.submitOrder.Donations = mDataCheckOut.Donations;
                    mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                            response.TotalAmount + mDataCheckOut.totals.initialOrderTotals.Donations;

                    mDataCheckOut.totals.initialOrderTotals.TotalAmount =
                            response.TotalAmount + mDataCheckOut.totals.initialOrderTotals.Donations;
                }
            }

            mTotalTemp = response.TotalAmount;
            mDataCheckOut.totals = mTotalsHelper.mTotals;
            mTotalsHelper.updateTotals(TYPE_TOTALS, isAnonymous);

            //update localOrderItems
            for (Object item: localOrderItems){
                if (item instanceof OrderItem){
                    OrderItem oItem = (OrderItem) item;
                    for (OrderItem newOitem: response.Items){
                        if (newOitem.Sku.equals(oItem.Sku)){
                            oItem.Price = newOitem.Price;
                        }
                    }
                }
            }

            mOrderProductsAdapter.reloadItems(localOrderItems);
            isValidInfo = true;
            jsonData = gson.toJson(mDataCheckOut);
            if (jsonData != null) {
                CartUtils utils = new CartUtils(getActivity());
                utils.updateExtraData(mDataCheckOut.cartId, jsonData);
            }
        }
    }

    /**
     * Applies the cart-calculation reply. Each element is one cart, "Regular" or "Autoship", and
     * its totals, rebuilt lines, promo codes and sample offers replace the local ones. The widget
     * and binding are refreshed only when the reply has at least one element; for any non-null
     * reply the state is then serialized and stored, and messages or a modal message are shown.
     */
    private void setResponse(CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo) {
        if (calculateShoppingCartResponsePojo != null) {
            String currency = authenticatorService.getCurrencyCode();
            // Donation and round-up choices are reset before the carts are read; a Regular cart
            // with donations puts the donations back.
            mDataCheckOut.submitOrder.RoundUp = false;
            mDataCheckOut.submitOrder.Donations = new ArrayList<>();
            mDataCheckOut.Order.CartID = mDataCheckOut.cartId;
            // Reset so the flag ends up true only if some returned cart has such items.
            mDataCheckOut.HasProp65Items = false;

            List<String> messages = new ArrayList<>();

            List<ModalMessageResponse> modalMessageResponses = new ArrayList<>();

            // Becomes true once any cart reports IsCartValid and stays true after that.
            boolean isCartValid = false;

            if (calculateShoppingCartResponsePojo.size() > 0) {
                // One OrderTotal gathers both regular and autoship fields across the loop before
                // it is pushed to the widget and binding.
                OrderTotal orderTotalBinding = new OrderTotal();

                for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                    if (shoppingCartResponse.Type != null && shoppingCartResponse.Type.equals(
                            "Regular")) {
                        mDataCheckOut.HasProp65Items = mDataCheckOut.HasProp65Items || shoppingCartResponse.HasProp65Items;
                        mDataCheckOut.totals.initialOrderTotals.SubtotalAmount = shoppingCartResponse.SubTotal;
                        mDataCheckOut.totals.initialOrderTotals.TaxAmount = shoppingCartResponse.Tax;
                        mDataCheckOut.totals.initialOrderTotals.TotalPV = shoppingCartResponse.Volume;
                        mDataCheckOut.totals.initialOrderTotals.ShippingCost = shoppingCartResponse.Shipping;
                        mDataCheckOut.totals.initialOrderTotals.ShipCost = shoppingCartResponse.Shipping;
                        mDataCheckOut.totals.initialOrderTotals.TotalAmount = shoppingCartResponse.OrderTotal;

                        // The host order's lines are replaced by the server's, so prices and any
                        // added promotion lines come from the reply.
                        mDataCheckOut.party.HostOrder.Items.clear();

                        for (ProductResponse productResponse : shoppingCartResponse.Products) {
                            OrderItem orderItem = new OrderItem();

                            orderItem.PromotionItem = productResponse.PromotionItem;

                            // A line with a non-zero package number and a parent SKU is a package
                            // child and is shown disabled.
                            if (productResponse.Product.PackageNumber != 0 && productResponse.Product.ParentSKU != null) {
                                orderItem.disabled = true;
                            } else {
                                orderItem.disabled = false;
                            }

                            orderItem.Qty = productResponse.Quantity;
                            orderItem.Sku = productResponse.Product.ProductSKU;
                            // Falls back to the local product table when the reply has no name,
                            // and to "" when the SKU is not there.
                            orderItem.Description = productResponse.Product.ProductName == null ? getNameProduct(orderItem.Sku) : productResponse.Product.ProductName;
                            orderItem.Price = productResponse.Product.Price;
                            orderItem.QV = productResponse.Product.QV_PCT;
                            // Example: QV_PCT 0.5 and Price 20.00 give a PV of 10.00.
                            orderItem.PV = productResponse.Product.QV_PCT * productResponse.Product.Price;
                            orderItem.currency = currency;

                            // The image path comes from the local asset table; a settings
                            // override, when there is one, goes into drawablePathLarge.
                            String path = getProductImagePath(orderItem.Sku);
                            orderItem.Path = path;

                            String newImageSKU = commonModuleManager.getImageFromSettings(orderItem.Sku);
                            if (newImageSKU != null) {
                                orderItem.drawablePathLarge = newImageSKU;
                            }

                            orderItem.PackageNumber = productResponse.Product.PackageNumber;
                            orderItem.ParentSKU = productResponse.Product.ParentSKU;

                            // Finds the request line with the same SKU and the package number
                            // prepareRequest gave it, and restores that line's add-on map and
                            // image path. If that line has no overridePrice flag, the large-image
                            // override is dropped.
                            for (OrderItem pojoOrderItem : mDataCheckOut.Items) {
                                if (pojoOrderItem.AdditionalData != null &&
                                        pojoOrderItem.Sku.equals(orderItem.Sku) &&
                                        pojoOrderItem.PackageNumber == orderItem.PackageNumber) {
                                    orderItem.AdditionalData = pojoOrderItem.AdditionalData;
                                    orderItem.Path = pojoOrderItem.Path;

                                    if (!pojoOrderItem.overridePrice) {
                                        orderItem.drawablePathLarge = null;
                                    }
                                }
                            }

                            mDataCheckOut.party.HostOrder.Items.add(orderItem);
                        }

                        // Samples are replaced only when offered; otherwise only the flag turns
                        // off, and moveToNextFragment then skips the dialog.
                        if (!shoppingCartResponse.getEligibleSamples().isEmpty()){
                            // Mapped sample items start at quantity 0 and are not marked as
                            // promotion items.
                            orderItemMapper.setQuantity(0);
                            orderItemMapper.setPromotionItem(false);
                            eligibleSamplesList.clear();
                            eligibleSamplesList.addAll(orderItemMapper.getListItem(shoppingCartResponse));
                            maximumItems = shoppingCartResponse.getSampleLimit();
                            hasEligibleSamples = true;
                        } else {
                            hasEligibleSamples = false;
                        }

                        // The cast needs HostOrder.Items to be an ArrayList at run time, or a
                        // ClassCastException is thrown.
                        Utils.groupPackageItems((ArrayList<OrderItem>) mDataCheckOut.party.HostOrder.Items);

                        // Items and the host order now share one list, and the summary rows start
                        // over with only the order section. The Autoship branch appends to this
                        // new list, so the autoship section survives only if the Regular element
                        // comes before it in the reply.
                        mDataCheckOut.Items = mDataCheckOut.party.HostOrder.Items;
                        localOrderItems = new ArrayList<>();
                        localOrderItems.add(getString(R.string.party_planning__closing_summary_order_detail));
                        localOrderItems.addAll(mDataCheckOut.Items);

                        mTotalTemp = shoppingCartResponse.OrderTotal;

                        // Example: an OrderTotal of 50.00 with 5.00 already held in donations
                        // gives a stored TotalAmount of 55.00. With no donations, the donation
                        // amount is zeroed and the total keeps the server's value.
                        if (mDataCheckOut.Donations.size() == 0) {
                            mDataCheckOut.totals.initialOrderTotals.Donations = 0.00;
                        } else {
                            mDataCheckOut.submitOrder.Donations = mDataCheckOut.Donations;
                            mDataCheckOut.totals.initialOrderTotals.TotalAmount =
                                    shoppingCartResponse.OrderTotal + mDataCheckOut.totals.initialOrderTotals.Donations;
                        }

                        orderTotalBinding.TaxAmount = shoppingCartResponse.Tax;
                        orderTotalBinding.SubtotalAmount = shoppingCartResponse.SubTotal;
                        orderTotalBinding.ShippingCost = shoppingCartResponse.Shipping;
                        orderTotalBinding.ShipCost = shoppingCartResponse.Shipping;
                        orderTotalBinding.TotalPV = shoppingCartResponse.Volume;
                        orderTotalBinding.Donations = mDataCheckOut.totals.initialOrderTotals.Donations;
                        // The displayed total adds donations the same way.
                        orderTotalBinding.TotalAmount = shoppingCartResponse.OrderTotal + mDataCheckOut.totals.initialOrderTotals.Donations;
                        orderTotalBinding.AvailableCredits = shoppingCartResponse.RewardsAvailable;
                        orderTotalBinding.AppliedCredits = shoppingCartResponse.RewardsApplied;
                        orderTotalBinding.ApplyCredits = hasCredits;
                        orderTotalBinding.hasCredits = true;

                        // Server promo codes replace the adapter's codes and mPosition moves to
                        // the end. The next code the user enters is inserted after them.
                        for (int i = mAdapter.getData().size() - 1; i >= 0; i--) {
                            // Removed from the end so each remaining index stays valid.
                            mAdapter.removeItem(i);
                        }
                        mAdapter.addAll(shoppingCartResponse.PromoCodes);
                        mPosition = mAdapter.getData().size();

                        mDataCheckOut.PromoCodes.clear();
                        mDataCheckOut.PromoCodes.addAll(shoppingCartResponse.PromoCodes);

                        // Collected for later; only the first one is shown, and only when no cart
                        // sent messages.
                        if (shoppingCartResponse.ModalMessage != null) {
                            modalMessageResponses.add(shoppingCartResponse.ModalMessage);
                        }
                    } else if (shoppingCartResponse.Type != null && shoppingCartResponse.Type.equals("Autoship")) {
                        // An empty autoship cart clears the autoship totals, but the binding's
                        // autoship fields are still filled from this element.
                        if (shoppingCartResponse.Products.size() > 0) {
                            mDataCheckOut.HasProp65Items = mDataCheckOut.HasProp65Items || shoppingCartResponse.HasProp65Items;
                            mDataCheckOut.totals.autoshipOrderTotals = new OrderTotal();

                            mDataCheckOut.totals.autoshipOrderTotals.SubtotalAmount = shoppingCartResponse.SubTotal;
                            mDataCheckOut.totals.autoshipOrderTotals.TaxAmount = shoppingCartResponse.Tax;
                            mDataCheckOut.totals.autoshipOrderTotals.TotalPV = shoppingCartResponse.Volume;
                            mDataCheckOut.totals.autoshipOrderTotals.ShippingCost = shoppingCartResponse.Shipping;
                            mDataCheckOut.totals.autoshipOrderTotals.ShipCost = shoppingCartResponse.Shipping;
                            mDataCheckOut.totals.autoshipOrderTotals.TotalAmount = shoppingCartResponse.OrderTotal;
                            mDataCheckOut.totals.autoshipOrderTotals.AvailableCredits = shoppingCartResponse.RewardsAvailable;
                            mDataCheckOut.totals.autoshipOrderTotals.AppliedCredits = shoppingCartResponse.RewardsApplied;
                        } else {
                            mTotalsHelper.mTotals.autoshipOrderTotals = null;
                        }

                        orderTotalBinding.AutoshipTaxAmount = shoppingCartResponse.Tax;
                        orderTotalBinding.AutoshipSubtotalAmount = shoppingCartResponse.SubTotal;
                        orderTotalBinding.AutoshipShippingCost = shoppingCartResponse.Shipping;
                        orderTotalBinding.AutoshipShipCost = shoppingCartResponse.Shipping;
                        orderTotalBinding.AutoshipTotalPV = shoppingCartResponse.Volume;
                        // Autoship donations take the initial order's donation amount as it stands
                        // at this point in the loop.
                        orderTotalBinding.AutoshipDonations = mDataCheckOut.totals.initialOrderTotals.Donations;
                        orderTotalBinding.AutoshipTotalAmount = shoppingCartResponse.OrderTotal + mDataCheckOut.totals.initialOrderTotals.Donations;
                        orderTotalBinding.AutoshipAvailableCredits = shoppingCartResponse.RewardsAvailable;
                        orderTotalBinding.AutoshipAppliedCredits = shoppingCartResponse.RewardsApplied;
                        orderTotalBinding.AutoshipApplyCredits = hasCredits;
                        orderTotalBinding.hasCredits = true;

                        ArrayList<OrderItem> autoshipList = new ArrayList<>();

                        // Autoship lines are built the same way as regular ones, but matched
                        // against the request's autoship lines.
                        for (ProductResponse productResponse : shoppingCartResponse.Products) {
                            OrderItem orderItem = new OrderItem();

                            orderItem.PromotionItem = productResponse.PromotionItem;

                            if (productResponse.Product.PackageNumber != 0 && productResponse.Product.ParentSKU != null) {
                                orderItem.disabled = true;
                            } else {
                                orderItem.disabled = false;
                            }

                            orderItem.Qty = productResponse.Quantity;
                            orderItem.Sku = productResponse.Product.ProductSKU;
                            orderItem.Description = productResponse.Product.ProductName == null ? getNameProduct(orderItem.Sku) : productResponse.Product.ProductName;
                            orderItem.Price = productResponse.Product.Price;
                            orderItem.QV = productResponse.Product.QV_PCT;
                            orderItem.PV = productResponse.Product.QV_PCT * productResponse.Product.Price;
                            orderItem.currency = currency;

                            String path = getProductImagePath(orderItem.Sku);
                            orderItem.Path = path;

                            String newImageSKU = commonModuleManager.getImageFromSettings(orderItem.Sku);
                            if (newImageSKU != null) {
                                orderItem.drawablePathLarge = newImageSKU;
                            }

                            orderItem.PackageNumber = productResponse.Product.PackageNumber;
                            orderItem.ParentSKU = productResponse.Product.ParentSKU;

                            for (OrderItem pojoOrderItem : mDataCheckOut.AutoshipCart.Items) {
                                if (pojoOrderItem.AdditionalData != null &&
                                        pojoOrderItem.Sku.equals(orderItem.Sku) &&
                                        pojoOrderItem.PackageNumber == orderItem.PackageNumber) {
                                    orderItem.AdditionalData = pojoOrderItem.AdditionalData;
                                    orderItem.Path = pojoOrderItem.Path;

                                    if (!pojoOrderItem.overridePrice) {
                                        orderItem.drawablePathLarge = null;
                                    }
                                }
                            }

                            autoshipList.add(orderItem);
                        }

                        // Applied to the new autoship lines before they replace the cart's list.
                        Utils.groupPackageItems(autoshipList);

                        mDataCheckOut.AutoshipCart.Items = autoshipList;

                        // The autoship section is added to the summary only when it has lines.
                        if (mDataCheckOut.AutoshipCart.Items.size() > 0) {
                            localOrderItems.add(getString(R.string.party_planning__closing_summary_autoship));
                            localOrderItems.addAll(mDataCheckOut.AutoshipCart.Items);
                        }
                    }

                    // Works as isCartValid = isCartValid || IsCartValid. The messages line below
                    // sits outside this if/else and runs for every cart element.
                    if (isCartValid || shoppingCartResponse.IsCartValid)
                        isCartValid = true;
                    else
                        isCartValid = false;

                        messages.addAll(shoppingCartResponse.Messages);
                    }

                orderTotalBinding.currency = currency;
                // Pushes the combined totals to the widget and re-attaches the credits listener;
                // the layout binding gets the same object below.
                totalsModule.setTotals(orderTotalBinding);
                totalsModule.setOnCheckedChangeListener(this);

                binding.setOrderTotal(orderTotalBinding);
                binding.executePendingBindings();
            }

            // Keeps the checkout and the helper on one totals object.
            mDataCheckOut.totals = mTotalsHelper.mTotals;
            // Shows the rebuilt rows through the existing adapter.
            mOrderProductsAdapter.reloadItems(localOrderItems);
            isValidInfo = true;
            jsonData = gson.toJson(mDataCheckOut);

        // Saves the serialized state under the cart ID, so the stored cart reflects this reply.
        if (jsonData != null) {
            CartUtils utils = new CartUtils(getActivity());
            utils.updateExtraData(mDataCheckOut.cartId, jsonData);
        }

         // Messages take priority over modal messages. Each message ends with a newline, so ["A",
         // "B"] becomes "A\nB\n".
         if (messages.size() > 0) {
             final String join = "\n";
             String messageDialog = "";

             for (int i = 0; i < messages.size(); i++) {
                 messageDialog += messages.get(i) + join;
            }

             // A valid cart shows the messages under the promo-code error title, without this
             // fragment as listener. An invalid cart passes this fragment as listener, using id
             // 104 with no title when the text mentions "package limit", and id 103 with the
             // promo-code title otherwise.
             if (isCartValid) {
                  android.support.v4.app.DialogFragment dialog = MyAlertDialogFragment.newInstance(102, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__promo_codes_error),messageDialog, getString(android.R.string.ok), null, null);
                  showDialogOnTop(dialog);
              } else {
                  android.support.v4.app.DialogFragment dialog;

                  if (messageDialog.contains("package limit")) {
                      dialog = MyAlertDialogFragment.newInstance(this, 104, MyAlertDialogFragment.ARG_DIALOG_ERROR, "", messageDialog, getString(android.R.string.ok), null, null);
                  } else {
                      dialog = MyAlertDialogFragment.newInstance(this, 103, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__promo_codes_error), messageDialog, getString(android.R.string.ok), null, null);
                  }

                  showDialogOnTop(dialog);
              }
            } else if (modalMessageResponses.size() > 0 ) {
                // Only the first collected modal message is used.
                String title = modalMessageResponses.get(0).Title;
                String text = modalMessageResponses.get(0).Text;
                String type = modalMessageResponses.get(0).Type;

                // Only the "Ok" and "CancelAccept" types open a dialog; any other type shows
                // nothing.
                if (type.equals("Ok")) {
                    DialogFragment dialog = ModalMessageDialogFragment.newInstance(this, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK, title, text, type);
                    showDialogOnTop(dialog);
                } else if (type.equals("CancelAccept")) {
                    DialogFragment dialog = ModalMessageDialogFragment.newInstance(this, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT, title, text, type);
                    showDialogOnTop(dialog);
                }
            }
        }
    }

    private String getNameProduct(String sku) {
        // Looks up a product's name by SKU through the local content provider, using the
        // products.name column; it returns the first match or "" when there is none.
        final String[] PROJECTION = new String[] {"products.sku",
                "products.name"};

        String nameProduct = "";
        String selection = "sku=?";
        StencilContentUri content = new StencilContentUri(getActivity());
        Cursor cursor = getActivity().getContentResolver().query(
                content.getProductUri(), PROJECTION, selection, new String[] {
                        sku }, null);

        if (cursor.moveToNext()) {
            nameProduct = cursor.getString(1);
        }

        if (cursor != null) {
            cursor.close();
        }

        return nameProduct;
    }

    /**
     * Finds the first asset whose ID starts with the SKU followed by "-01", such as "ABC-01…" for
     * SKU "ABC", and returns column 5 of AssetQuery.PROJECTION, or "" when nothing matches.
     */
    private String getProductImagePath(String sku) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String path = "";
        String selection = "assetid LIKE ?";

            Cursor cursor = getActivity().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION, selection,
                    new String[] {sku + "-01%"}, null);

        if (cursor.moveToNext()) {
            path = cursor.getString(5);
        }

        cursor.close();

        return path;
    }

    @Override
    public void validateInfo() {
        // First pass, with hasPendingNext true: the step is marked invalid and goes through the
        // samples step, which ends by clearing hasPendingNext and calling
        // onNextAction("SummaryFragment"). The following call saves the state.
        if (hasPendingNext) {
            isValidInfo = false;
            moveToNextFragment();
        } else {
            validateDataForPayment();
        }
    }

    private void validateDataForPayment() {
        // The stored totals are saved with hasCredits off.
        mDataCheckOut.totals.hasCredits = false;
        isValidInfo = true;
        jsonData = gson.toJson(mDataCheckOut);

        if (jsonData != null) {
            CartUtils utils = new CartUtils(getActivity());
            utils.updateExtraData(mDataCheckOut.cartId, jsonData);
        }

        // Re-arms the samples step for the next validation.
        hasPendingNext = true;
    }

    private void addSamplesItemsToData(@NonNull ArrayList<OrderItem> itemsToAdd) {
        // removeAll first drops entries equal, by OrderItem.equals, to the chosen samples, so a
        // repeated choice is not listed twice; the samples end up at the end of Items.
        mDataCheckOut.Items.removeAll(itemsToAdd);
        mDataCheckOut.Items.addAll(itemsToAdd);
        hasPendingNext = false;
        onNextActionListener.onNextAction("SummaryFragment");
    }

    /**
     * With samples on offer, moving on waits for the dialog's answer: skipping moves on with Items
     * unchanged, and otherwise the chosen items are added first. Without samples it moves on at
     * once.
     */
    public void moveToNextFragment() {
        if (hasEligibleSamples) {
            // The dialog is limited to maximumItems picks from the last offered list.
            EligibleSamplesDialog eligibleSamplesDialog = EligibleSamplesDialog.newInstance(maximumItems, eligibleSamplesList);
            eligibleSamplesDialog.setOnEligibleClickListener((itemsToAdd, skipSamples) -> {
                // The dialog is dismissed before either path moves on.
                dismissDialogOnTop(eligibleSamplesDialog);

                if (skipSamples) {
                    hasPendingNext = false;
                    onNextActionListener.onNextAction("SummaryFragment");
                } else {
                    addSamplesItemsToData(itemsToAdd);
                }
            });

            showDialogOnTop(eligibleSamplesDialog);
        } else {
            hasPendingNext = false;
            onNextActionListener.onNextAction("SummaryFragment");
        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        // Lets modal dialogs show and dismiss through the base class's on-top handling.
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Only "PPGetTotals" replies are handled, and one that parses to null shows the generic
        // error instead.
        if (messageType.equals("PPGetTotals")) {
            CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo = gson.fromJson(msg, CalculateShoppingCartResponsePojo.class);
            if (calculateShoppingCartResponsePojo == null) {
                showTotalsError();
            } else {
                setResponse(calculateShoppingCartResponsePojo);
            }
        }
    }

    /** A generic error for totals the back office did not give; the step stays invalid. */
    private void showTotalsError() {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(102, MyAlertDialogFragment.ARG_DIALOG_ERROR, null,
                getResources().getString(R.string.stencil__error_generic),
                getString(android.R.string.ok),
                null, null);
        showDialogOnTop(dialog);
        isValidInfo = false;
    }

    @Override
    public void onError(String messageType, Exception e) {
        // Failures of other message types are ignored here.
        if ("PPGetTotals".equals(messageType)) {
            showTotalsError();
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
            // Stores the switch state in both the field and the checkout, then recalculates the
            // cart with or without rewards.
            hasCredits = isChecked;
            mDataCheckOut.ApplyCredits = isChecked;

            String request = prepareRequest();
            MessengerTask.execute(getActivity(), this, request, "PPGetTotals");
        }

    @Override
    public void onClick(View view) {
        // Only the add-promo button opens the code dialog.
        if (view == addPromotionButton) {
            promoDialogFragment = new PromoDialogFragment();
            promoDialogFragment.setmOnPromoAcceptedListener(this);
            showDialogOnTop(promoDialogFragment);
        }
    }

    @Override
    public void onAcceptPromo(String codePromo) {
        // Example: after a reply with two codes, mPosition is 2. Entering "X" inserts it at index
        // 2, mPosition becomes 3 and the request sends all three codes in that order; the reply
        // then replaces the list with the server's codes.
        Promotion promotion = new Promotion();
        promotion.codePromotion = codePromo;
        mAdapter.addItem(promotion, mPosition);
        mPosition++;
        String request = prepareRequest();
        MessengerTask.execute(getActivity(), this, request, "PPGetTotals");
    }

    @Override
    public void onDeletePromotion(String codePromo,int position) {
        // Moves the insert point back one for any deletion; the next reply resets it to the
        // server's code count.
        mPosition--;
        mAdapter.removeItem(position);
        String request = prepareRequest();
        MessengerTask.execute(getActivity(), this, request, "PPGetTotals");
    }

    @Override
    public void onPositiveClick(int id) {
        // Any positive click, whatever its id, pops four back-stack entries, the same as onBack.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for(int i = 0; i < 4; i++) {
            fm.popBackStack();
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // Only the CancelAccept modal's negative click leaves the step.
        switch (id) {
            case ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT:
                onBack();
                break;
            default:
                break;
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    private void onBack() {
        // Pops four entries off the activity's back stack, one per call.
        FragmentManager fm = getActivity().getSupportFragmentManager();
        for(int i = 0; i < 4; i++) {
            fm.popBackStack();
        }
    }

    /**
     * Used only as the type hierarchy adapter for the request in prepareRequest. It serializes
     * with a new Gson that lacks this adapter, so toJsonTree does not call back into it.
     */
    static class ProductSerializer implements JsonSerializer<CalculateShoppingCartPojo> {
        @Override
        public JsonElement serialize(CalculateShoppingCartPojo product, Type typeOfSrc, JsonSerializationContext context) {
            JsonObject jObj = (JsonObject) new GsonBuilder().create().toJsonTree(product);

            // A cart line whose PackageNumber is 0 loses that field, and so does its Product's
            // when that is also 0; lines in a package keep theirs. Both fields must be present as
            // numbers, or the getAsJsonPrimitive result is null and the call fails.
            JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");

            int i;
            JsonObject cart;
            JsonObject prod;

            for (i = 0; i < carts.size(); i++) {
                cart = (JsonObject)carts.get(i);
                if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                    cart.remove("PackageNumber");

                    prod = cart.getAsJsonObject("Product");
                    if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                        prod.remove("PackageNumber");
                    }
                }
            }

            // Autoship lines get the same treatment.
            JsonArray cartsAS = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");

            for (i = 0; i < cartsAS.size(); i++) {
                cart = (JsonObject)cartsAS.get(i);
                if (cart.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                    cart.remove("PackageNumber");

                    prod = cart.getAsJsonObject("Product");
                    if (prod.getAsJsonPrimitive("PackageNumber").getAsInt() == 0) {
                        prod.remove("PackageNumber");
                    }
                }
            }

            return jObj;
        }
    }
}
