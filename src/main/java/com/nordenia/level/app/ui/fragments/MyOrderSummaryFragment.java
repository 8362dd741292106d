/*
 * Runs the order summary step of an order flow. It reads the order that the navigation manager
 * carries and turns it into a shopping-cart calculation request, sent as a "PPGetTotals" message.
 * The reply rebuilds the product list, totals, promo codes, sample offers and message dialogs.
 * Changing the shipping method, toggling credits, or adding or removing a promo code edits the
 * shared order object and sends the request again through preparePPJson. Donations change the
 * totals locally with no new request. Going forward writes the order back to the navigation
 * manager and passes it to the next fragment, sometimes after offering eligible samples.
 */
package com.nordenia.level.app.ui.fragments;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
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
import com.nordenia.networkbuilder.core.common.entity.CalculateOrderResponse;
import com.nordenia.networkbuilder.core.common.entity.ModalMessageResponse;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.common.entity.ResponseStatus;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.ui.enroll.adapters.SummaryProductsAdapter;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.ui.widget.TotalsView;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.partyplanning.core.checkout.entity.PopUpMenuItem;
import com.nordenia.partyplanning.core.checkout.entity.ShippingMethod;
import com.nordenia.partyplanning.core.entity.Donation;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.partyplanning.ui.DonationsDialogFragment;
import com.nordenia.promotion.adapter.PromotionAdapter;
import com.nordenia.promotion.entity.Promotion;
import com.nordenia.promotion.ui.PromoDialogFragment;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.databinding.MyOrdersSummaryBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.ModalMessageDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.total.CommonsTotalInterface;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Random;

import org.json.JSONException;

/**
 * Acts as the listener for every dialog, task, toggle and adapter callback on this screen, so each
 * handler here runs on the one shared order object held in data.
 */
public class MyOrderSummaryFragment extends BaseFragment implements 
        MyAlertDialogFragment.MyAlertDialogFragmentListener,
        ModalMessageDialogFragment.ModalMessageDialogFragmentListener,
        TaskListener,
        TotalsView.OnDonationsClickListener,
        DonationsDialogFragment.OnDonationsAcceptedListener,
        CompoundButton.OnCheckedChangeListener,
        PromoDialogFragment.OnPromoAcceptedListener,
        View.OnClickListener,
        PromotionAdapter.OnPromotionDeleteListener {

    /**
     * Supplies the totals widget that is set up on every resume and given each recalculated
     * OrderTotal.
     */
    @Inject @Named("MyOrderTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;

    @Inject private AuthenticatorService authenticatorService;
    private MyOrdersSummaryBinding binding;
    private final int TYPE_TOTALS = TotalsHelper.PARTY;
    boolean isFirstTime = true;

    /**
     * Holds the order being edited. It is loaded from the navigation manager's JSON on view
     * creation, changed by each response and user action, and written back when moving forward.
     */
    private OrderPojo data;
    private MyOrderNavegationManager enm;
    /**
     * Set to false when a totals or order reply cannot be parsed. While it is false,
     * validateDataForPayment does nothing.
     */
    private boolean isValidData = true;
    /**
     * Mirrors the credits toggle. It only feeds the ApplyCredits flag in the totals built from a
     * server reply, while data.ApplyCredits drives UseRewards in the request.
     */
    private boolean hasCredits = false;
    private View mView;
    /**
     * After the first preparePPJson call, mTotals refers to the same object as data.totals, so a
     * change made through either name is seen by both.
     */
    private CreditsTotalsHelper mTotalsHelper = new CreditsTotalsHelper();
    private List<Promotion> promotions;
    private RecyclerView listPromo;
    private RecyclerView.LayoutManager layoutManager;
    private PromoDialogFragment promoDialogFragment;
    /**
     * Insertion index for the next promo code added by the user. It is reset to the server's promo
     * count after each reply and moves up or down as codes are added or deleted.
     */
    private int mPosition = 0;
    private Button addPromotionButton;
    private DonationsDialogFragment donationsFragment;
    private Animation slideIn;
    private SummaryProductsAdapter mOrderProductsAdapter;
    /**
     * Backing list for the product adapter. It is cleared and refilled from data.submitOrder.Items
     * after each reply rather than replaced.
     */
    private List<Object> localOrderItems;
    private ListView orderProductsList;
    private PromotionAdapter mAdapter;
    /**
     * Samples offered by the last Regular cart reply. They are filled only when that reply lists
     * eligible samples, and maximumItems holds the sample limit sent with them.
     */
    private ArrayList<OrderItem> eligibleSamplesList;
    private boolean hasEligibleSamples = false;
    private OrderItemMapper orderItemMapper;
    private int maximumItems = 0;


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates the summary layout through data binding. The binding is kept so the totals can
        // be pushed into it on resume and after each reply.
        binding = DataBindingUtil.inflate(inflater, R.layout.networkbuilder__fragment_myorder_summary,
                container, false);
        return binding.getRoot();
    }
    
    private PopupEditAdapter shippingMethod;
    /**
     * Handles picks from the shipping method popup. Only a pick from the shipping method field is
     * acted on, and it stores the chosen id and recalculates totals with the new method.
     */
    private PopupEditAdapter.OnPopUpItemClickListener onPopUpItemClickListener = 
    		new PopupEditAdapter.OnPopUpItemClickListener() {
        @Override
        public void onPopUpItemClick(View clickedView, PopUpMenuItem selectedItem,
                int position) {
            switch (clickedView.getId()) {
                case R.id.stencil__myorder_shipping_method:
                	// The ship method is written into the order before preparePPJson runs, so the
                	// new request is built from the order that now holds it.
                	data.submitOrder.ShipMethod = selectedItem.getId();
                	// The reply arrives through onResponse with the same "PPGetTotals" type.
                	MessengerTask.execute(getActivity(), MyOrderSummaryFragment.this,
                            preparePPJson(), "PPGetTotals");
                    break;
                default:
                    break;
            }
        }
    };
    
	private ShippingMethod.ShippingMethods shippingMethods[];
	private DialogFragment progress;

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        mView = view;
        enm = new MyOrderNavegationManager(getActivity());
        // The order is parsed fresh from the navigation manager each time the view is created, so
        // it picks up whatever JSON validateDataForPayment last stored.
        data = gson.fromJson(enm.getJsonData(), OrderPojo.class);
        promotions = new ArrayList<Promotion>();
        eligibleSamplesList = new ArrayList<>();

        addPromotionButton = (Button) view.findViewById(R.id.networkbuilder__add_promo_button);
        addPromotionButton.setText(R.string.stencil__promo_title);
        addPromotionButton.setEnabled(true);
        addPromotionButton.setTextColor(getResources().getColor(R.color.stencil__blue));
        addPromotionButton.setOnClickListener(this);

        listPromo = (RecyclerView) view.findViewById(R.id.networkbuilder__promo_list);
        listPromo.setHasFixedSize(true);
        listPromo.setVisibility(RecyclerView.VISIBLE);

        layoutManager = new LinearLayoutManager(getActivity());
        listPromo.setLayoutManager(layoutManager);

        mAdapter = new PromotionAdapter(promotions);

        mAdapter.setOnPromotionDeleteListener(MyOrderSummaryFragment.this);
        listPromo.setAdapter(mAdapter);

        orderProductsList = (ListView) view.findViewById(R.id.networkbuilder__myorder_products_list);
        // Resets the running total that OnDonationsClick later passes to the donations dialog as
        // its total.
        mTotalsHelper.mTotals.total = 0;
        shippingMethod = (PopupEditAdapter) view.findViewById(R.id.stencil__myorder_shipping_method);
        // Sends the first totals request. It also fills the product list, because preparePPJson
        // builds the product adapter as a side effect.
        MessengerTask.execute(getActivity(), MyOrderSummaryFragment.this, preparePPJson(), "PPGetTotals");
        ValidatorUtils.getAllPopupEditTextFromView(view);

        // The mapper turns server product entries back into OrderItem objects in the Regular cart
        // branch of processOrderResponse.
        orderItemMapper = new OrderItemMapper(getContext(), authenticatorService);
    }

    @Override
    public void onResume() {
        super.onResume();
        String title = enm.getFragmentTitle(this);
        // Falls back to the products title when the navigation manager gives no title for this
        // fragment.
        if (title == null)
            title = getString(R.string.myorder_title_products);

        // Creamos el ActionBar
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When Utils.hasPP is true, the result of check(false) must be true before
                        // the flow moves on. When it is false, the flow moves on straight away.
                        // There is no other case.
                        if(Utils.hasPP(getActivity()) && MyOrderSummaryFragment.this.check(false)) {
                            moveToNextFragment();
                        } else if(!Utils.hasPP(getActivity())) {
                            moveToNextFragment();
                        }
                    }
                }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        getFragmentManager().popBackStack();
                    }
                }, getActivity());
        // Seteamos los totales
        totalsModule.onViewCreated(getActivity(), mView, isTablet());
        totalsModule.setOnCheckedChangeListener(MyOrderSummaryFragment.this);
        totalsModule.hideFields("summary");
        binding.setOrderTotal(getTotalBinding());
        binding.executePendingBindings();
    }

    /**
     * Copies the order's initial totals into a fresh binding object. It always marks credits as
     * applied and available, whatever the order holds.
     */
    private OrderTotal getTotalBinding() {
        OrderTotal orderTotalBinding = new OrderTotal();
        orderTotalBinding.TaxAmount = data.totals.initialOrderTotals.TaxAmount;
        orderTotalBinding.SubtotalAmount = data.totals.initialOrderTotals.SubtotalAmount;
        orderTotalBinding.ShippingCost = data.totals.initialOrderTotals.ShippingCost;
        orderTotalBinding.ShipCost = data.totals.initialOrderTotals.ShipCost;
        orderTotalBinding.TotalPV = data.totals.initialOrderTotals.TotalPV;
        orderTotalBinding.Donations = data.totals.initialOrderTotals.Donations;
        orderTotalBinding.TotalAmount = data.totals.initialOrderTotals.TotalAmount;
        orderTotalBinding.AvailableCredits = data.totals.initialOrderTotals.AvailableCredits;
        orderTotalBinding.AppliedCredits = data.totals.initialOrderTotals.AppliedCredits;
        orderTotalBinding.ApplyCredits = true;
        orderTotalBinding.hasCredits = true;
        return orderTotalBinding;
    }

    /**
     * Builds the calculation request from the current order and the promo adapter, and returns it
     * as JSON. It also rebuilds the product list from data.submitOrder.Items and rewrites
     * data.PromoCodes, so each call changes what is on screen and what is in the order.
     */
    public String preparePPJson() {
        // Points the helper at the order's own totals object and clears its autoship totals, so
        // only the initial order totals stay on it.
        mTotalsHelper.mTotals = data.totals;
        mTotalsHelper.mTotals.autoshipOrderTotals = null;
        mTotalsHelper.mTotals.hasCredits = true;
        localOrderItems = new ArrayList<>();

        localOrderItems.addAll(data.submitOrder.Items);

        // A new adapter is created on every call, so mOrderProductsAdapter always matches the
        // latest localOrderItems list.
        mOrderProductsAdapter = new SummaryProductsAdapter(getActivity(), localOrderItems);
        orderProductsList.setAdapter(mOrderProductsAdapter);
        CalculateShoppingCartPojo calculateShoppingCartPojo = new CalculateShoppingCartPojo();
        Checkout checkout = new Checkout();
        checkout.ConfirmAutoship = false;
        checkout.PhoneNumber = data.Customer.Phone;
        checkout.RepID = 0;
        checkout.CustomerID = 0;
        // MemberId must be a decimal integer string. Integer.parseInt throws NumberFormatException
        // otherwise and the request is never built.
        checkout.UserID = Integer.parseInt(data.Customer.MemberId);
        checkout.UseRewards = data.ApplyCredits;
        checkout.FirstName = data.Customer.FirstName;
        checkout.LastName = data.Customer.LastName;
        Address address = new Address();
        // A missing state on the customer's ship address is taken to mean that address is unset,
        // so the order's own ship address is sent instead. ShipCountry below still comes from the
        // customer address.
        if(data.Customer.ShipAddress.State == null){
            address.Street1 = data.submitOrder.ShipAddress.Address1;
            address.Street2 = data.submitOrder.ShipAddress.Address2;
            address.City = data.submitOrder.ShipAddress.City;
            address.State = data.submitOrder.ShipAddress.State;
            address.PostalCode = data.submitOrder.ShipAddress.Zip;
            address.Country = data.submitOrder.ShipAddress.Country;
        }else{
            address.Street1 = data.Customer.ShipAddress.Address1;
            address.Street2 = data.Customer.ShipAddress.Address2;
            address.City = data.Customer.ShipAddress.City;
            address.State = data.Customer.ShipAddress.State;
            address.PostalCode = data.Customer.ShipAddress.Zip;
            address.Country = data.Customer.ShipAddress.Country;
        }
        checkout.ShippingAddress = address;
        calculateShoppingCartPojo.ShippingAddress = address;
        checkout.PaymentMethodId = 0;
        calculateShoppingCartPojo.Checkout = checkout;
        calculateShoppingCartPojo.ShoppingCart = new ShoppingCart();
        // Autoship lines go into CartProductsAS. They get no package number or children, and only
        // lines with both a positive quantity and a positive price are sent.
        if (data.submitOrder.AutoshipCart != null) {
            if(data.submitOrder.AutoshipCart.Items.size() > 0) {
                for (OrderItem orderItem: data.submitOrder.AutoshipCart.Items) {

                    // Lines with zero or negative quantity or price are left out of the request.
                    // The parent of a package with a zero price is left out too, and so are its
                    // children.
                    if(orderItem.Qty > 0 && orderItem.Price > 0){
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
                        calculateShoppingCartPojo.ShoppingCart.CartProductsAS.add(cartProductsAS);
                    }
                }
            }
        }
         if (data.submitOrder.Items.size() > 0) {
             
            // Counts packages within this request only, so the numbers start again at 1 on every
            // recalculation. Non-package lines keep their default PackageNumber, which
            // ProductSerializer then drops if it is 0.
            int packageCounter = 0;
            for (OrderItem orderItem: data.submitOrder.Items) {
                if(orderItem.Qty > 0 && orderItem.Price > 0){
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
	                // The AdditionalData map's keys are child SKUs and its values are their
	                // quantities. For example, a line B with {X: 2, Y: 1} as the first package
	                // becomes B with number 1, then X with quantity 2 and Y with quantity 1, each
	                // with number 1 and ParentSKU B.
	                HashMap additionalData = orderItem.AdditionalData;
                    int packageId = -1;
	                if(additionalData != null && ! additionalData.isEmpty()){
	                	// Each package in this request gets its own number, starting at 1. The parent
	                	// line and each of its package children below get the same number.
	                	packageId = ++packageCounter;
	                	cartProducts.PackageNumber = packageId;
	                }
	                calculateShoppingCartPojo.ShoppingCart.CartProducts.add(cartProducts);
                    // Package contents are sent as zero-priced child products of the parent SKU
                    if(additionalData != null && ! additionalData.isEmpty()){
                        List<String> result = new ArrayList<>(additionalData.keySet());                        
                        for(String sku : result){
                        	CartProducts cartProductsPackage = new CartProducts();
                        	Product productPackage = new Product();
                        	productPackage.ProductSKU = sku;
                            productPackage.IsActive = true;
                            productPackage.IsRetailActive = true;
                            productPackage.IsAutoshipActive = true;
                            productPackage.Price = 0;
                            cartProductsPackage.Product = productPackage;
                            // The value is read through toString, so it may be stored as a string
                            // or a number. It must parse as a whole number, or
                            // NumberFormatException is thrown.
                            cartProductsPackage.Qty = Integer.parseInt(additionalData.get(sku).toString());
                            cartProductsPackage.PackageNumber = packageId;
                            cartProductsPackage.ParentSKU = orderItem.Sku;
                            calculateShoppingCartPojo.ShoppingCart.CartProducts.add(cartProductsPackage);
                        }
                	}
                }
            }
        }
        calculateShoppingCartPojo.ShoppingCart.UseEmployeePrices = false;
        calculateShoppingCartPojo.ShoppingCart.CartTypePriceType = 0;
        calculateShoppingCartPojo.ShoppingCart.UseRewards = data.ApplyCredits;
        calculateShoppingCartPojo.ShoppingCart.UseShippingCredit = true;
        calculateShoppingCartPojo.ShoppingCart.CustomerId = 0;
        calculateShoppingCartPojo.ShoppingCart.RepId = 0;
        calculateShoppingCartPojo.ShoppingCart.UserID = Integer.parseInt(data.Customer.MemberId);
        calculateShoppingCartPojo.ShoppingCart.ShipCountry = data.Customer.ShipAddress.Country;
        calculateShoppingCartPojo.AddTax = true;
        calculateShoppingCartPojo.RewardsAvailable = 0;
        calculateShoppingCartPojo.PromoCodes = new ArrayList<>();

        // The order's promo list is rebuilt from the adapter here, so codes added or deleted in
        // the list reach both the request and the order that is saved later.
        data.PromoCodes = new ArrayList<>();

        for (Promotion promotion : mAdapter.getData()) {
            calculateShoppingCartPojo.PromoCodes.add(promotion.codePromotion);
            data.PromoCodes.add(promotion.codePromotion);
        }
        // Uses a Gson with ProductSerializer registered, so that PackageNumber fields equal to 0
        // are left out of the JSON sent to the server.
        Gson myGson = new GsonBuilder().registerTypeHierarchyAdapter(CalculateShoppingCartPojo.class,
                new ProductSerializer()).create();
        return myGson.toJson(calculateShoppingCartPojo);
    }
    /**
     * Offers the eligible samples from the last reply before leaving the screen. The dialog's
     * callback closes it, and then either skips the samples or adds the chosen ones before moving
     * on. With no samples on offer it moves on at once.
     */
    public void moveToNextFragment() {
        if (hasEligibleSamples) {
            final EligibleSamplesDialog eligibleSamplesDialog =
                    EligibleSamplesDialog.newInstance(maximumItems, eligibleSamplesList);
            eligibleSamplesDialog.setOnEligibleClickListener((itemsToAdd, skipSamples) -> {
                dismissDialogOnTop(eligibleSamplesDialog);
                if (skipSamples) {
                    validateDataForPayment();
                } else {
                    addSamplesItemsToData(itemsToAdd);
                }
            });
            showDialogOnTop(eligibleSamplesDialog);
        } else {
            validateDataForPayment();
        }
    }

    /**
     * Items equal to the chosen samples are removed first, by the list's equals, so adding them
     * again does not create duplicates. The chosen samples end up at the end of the item list.
     */
    private void addSamplesItemsToData(@NonNull ArrayList<OrderItem> itemsToAdd) {
        data.submitOrder.Items.removeAll(itemsToAdd);
        data.submitOrder.Items.addAll(itemsToAdd);
        validateDataForPayment();
    }

    /**
     * Does nothing unless the last reply was valid. It saves the order JSON in the navigation
     * manager, asks the manager for the next fragment, and passes it the member type from this
     * fragment's arguments along with the order as "extraData".
     */
    private void validateDataForPayment() {
        try {
            // The reflection and JSON exceptions listed below are printed, and the user stays on
            // this screen with no message.
            if(isValidData){
                enm.setJsonData(toJson());
                Fragment f = enm.next(MyOrderSummaryFragment.this);
                String memberType = getArguments().getString("MemberType");
                Bundle params = new Bundle();
                params.putString("MemberType", memberType);
                params.putString("extraData", gson.toJson(data));
                f.setArguments(params);

                ((MainActivity)getActivity()).addFragment2(f);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
        } catch (java.lang.InstantiationException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }

    public String toJson() {
        return gson.toJson(data);
    }

    /**
     * Shows a modal error. Its OK button closes the dialog and pops this fragment off the back
     * stack, so the user is sent back a step.
     */
    private void showDialogError(String message) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(getActivity());
        alertDialogBuilder.setTitle("Error");
        alertDialogBuilder.setMessage(message);

        alertDialogBuilder.setCancelable(false)
                .setPositiveButton(getString(android.R.string.ok),
                        new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                dialog.dismiss();
                                MyOrderSummaryFragment.this.getFragmentManager().popBackStack();
                            }
                        }
                );
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Only dialog id 1 is handled, and it acts like the back button. The error dialogs here use
     * ids 100100, 102 and 103, so their positive clicks do nothing.
     */
    @Override
    public void onPositiveClick(int id) {
        switch (id) {
            case 1:
                getActivity().onBackPressed();

                break;
        }
    }

    /**
     * Cancelling a Cancel/Accept modal message pops two back stack entries, which leaves this
     * screen and the one before it.
     */
    @Override
    public void onNegativeClick(int id) {
        switch (id) {
            case ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT:
                getFragmentManager().popBackStack();
                getFragmentManager().popBackStack();
                break;
        }
    }

    @Override
    public void onHelpClick(int id) {
    }

    /**
     * Lets dialogs created here show and dismiss themselves through the fragment's top-dialog
     * helpers.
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
     * Sends each reply to the parser for its type. A "PPGetTotals" reply that parses to null marks
     * the data invalid, which blocks moving forward, and shows a generic error. "CalculateOrder"
     * replies go to the other processOrderResponse overload.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        if ("PPGetTotals".equals(messageType)) {
            CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo
                    = gson.fromJson(msg, CalculateShoppingCartResponsePojo.class);
            if (calculateShoppingCartResponsePojo == null) {
                isValidData = false;
                DialogFragment dialog =
                        MyAlertDialogFragment.newInstance(100100, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error),
                        getResources().getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            } else {
                processOrderResponse(calculateShoppingCartResponsePojo);
            }
        } else if ("CalculateOrder".equals(messageType)) {
            CalculateOrderResponse response = gson.fromJson(msg, CalculateOrderResponse.class);
            processOrderResponse(response);
        }
    }

    /**
     * Applies a cart calculation reply. Each Regular cart entry replaces the order's items, sample
     * offer, totals and promo codes. Entries of other types only add messages and feed the
     * cart-valid flag. After the loop, any collected messages are shown; if there are none, the
     * first modal message is shown instead.
     */
    private void processOrderResponse(CalculateShoppingCartResponsePojo calculateShoppingCartResponsePojo) {
        // The shipping method picker is hidden as soon as any reply arrives.
        shippingMethod.setEnabled(false);
        shippingMethod.setVisibility(View.GONE);
        String currency = authenticatorService.getCurrencyCode();
        List<String> messages = new ArrayList<>();
        List<ModalMessageResponse> modalMessageResponses = new ArrayList<>();
        // The Prop 65 flag is reset and then ORed across the Regular carts, so it is true if any
        // of them reports such items.
        data.HasProp65Items = false;
        // Starts false. It becomes true once any non-Regular cart reports IsCartValid and then
        // stays true. Its only effect is which dialog id, 102 or 103, shows the messages.
        boolean isCartValid = false;
        if(calculateShoppingCartResponsePojo.size() > 0){
            for (ShoppingCartResponse shoppingCartResponse : calculateShoppingCartResponsePojo) {
                if( shoppingCartResponse.Type != null && shoppingCartResponse.Type.equals("Regular")) {
                    data.HasProp65Items = data.HasProp65Items || shoppingCartResponse.HasProp65Items;
                    ArrayList<OrderItem> newItemList = new ArrayList<OrderItem>();
                    for(ProductResponse product: shoppingCartResponse.Products){
                        orderItemMapper.setQuantity(product.Quantity);
                        orderItemMapper.setPromotionItem(product.PromotionItem);
                        newItemList.add(orderItemMapper.getItem(product.Product));
                    }
                    // A reply with no eligible samples clears the sample offer flag, so a later
                    // move forward skips the samples dialog.
                    if (!shoppingCartResponse.getEligibleSamples().isEmpty()) {
                        orderItemMapper.setQuantity(0);
                        eligibleSamplesList.clear();
                        eligibleSamplesList.addAll(orderItemMapper.getListItem(shoppingCartResponse));
                        maximumItems = shoppingCartResponse.getSampleLimit();
                        hasEligibleSamples = true;
                    } else {
                        hasEligibleSamples = false;
                    }
                    // Items are grouped by package before the old and new lists are compared
                    // below.
                    Utils.groupPackageItems(newItemList);
                    // Matches every old package item with every new package item, not by SKU. Old
                    // maps take in the new keys, and equal sizes after the merge mean the old keys
                    // were a subset of the new ones. For example, old {X,Y} and new {X,Y} merge to
                    // size 2, so the override price and large image are copied. Old {X,Z} and new
                    // {X,Y} merge to size 3, so nothing is copied.
                    for (OrderItem oItem : data.submitOrder.Items){
                        for (OrderItem nItem : newItemList){
                            if(oItem.AdditionalData != null && nItem.AdditionalData != null){
                                //Existe en ambas
                                HashMap<String, String> oItemADSet = oItem.AdditionalData;
                                HashMap nItemADSet = nItem.AdditionalData;
                                oItemADSet.putAll(nItemADSet);
                                if(oItemADSet.size() == nItemADSet.size()){
                                    nItem.overridePrice = oItem.overridePrice;
                                    nItem.drawablePathLarge = oItem.drawablePathLarge;
                                }
                            }
                        }
                    }
                    // The server's list replaces the order items, and the merge above only changed
                    // the old items, which are dropped here.
                    data.submitOrder.Items = newItemList;
                    localOrderItems.clear();

                    localOrderItems.addAll(data.submitOrder.Items);
                    mOrderProductsAdapter.reloadItems(localOrderItems);

                    data.totals.initialOrderTotals.TaxAmount = shoppingCartResponse.Tax;
                    data.totals.initialOrderTotals.SubtotalAmount = shoppingCartResponse.SubTotal;
                    data.totals.initialOrderTotals.ShippingCost = shoppingCartResponse.Shipping;
                    data.totals.initialOrderTotals.ShipCost = shoppingCartResponse.Shipping;
                    data.totals.initialOrderTotals.TotalPV = shoppingCartResponse.Volume;
                    // The total shown includes donations on top of the server's order total. For
                    // example, 50.00 from the server plus 5.40 in donations gives 55.40.
                    data.totals.initialOrderTotals.TotalAmount =
                            shoppingCartResponse.OrderTotal + data.totals.initialOrderTotals.Donations;

                    data.totals.initialOrderTotals.AvailableCredits = shoppingCartResponse.RewardsAvailable;
                    data.totals.initialOrderTotals.AppliedCredits = shoppingCartResponse.RewardsApplied;
                    data.totals.initialOrderTotals.ApplyCredits = hasCredits;
                    OrderTotal orderTotalBinding = new OrderTotal();
                    orderTotalBinding.TaxAmount = shoppingCartResponse.Tax;
                    orderTotalBinding.SubtotalAmount = shoppingCartResponse.SubTotal;
                    orderTotalBinding.ShippingCost = shoppingCartResponse.Shipping;
                    orderTotalBinding.ShipCost = shoppingCartResponse.Shipping;
                    orderTotalBinding.TotalPV = shoppingCartResponse.Volume;
                    orderTotalBinding.Donations = data.totals.initialOrderTotals.Donations;
                    orderTotalBinding.TotalAmount = shoppingCartResponse.OrderTotal + data.totals.initialOrderTotals.Donations;
                    orderTotalBinding.AvailableCredits = shoppingCartResponse.RewardsAvailable;
                    orderTotalBinding.AppliedCredits = shoppingCartResponse.RewardsApplied;
                    orderTotalBinding.ApplyCredits = hasCredits;
                    orderTotalBinding.hasCredits = true;
                    orderTotalBinding.currency = currency;
                    // data.totals and mTotals already refer to the same object after
                    // preparePPJson, so this keeps that link. The initialOrderTotals fields set
                    // above are the ones stored with the order.
                    data.totals = mTotalsHelper.mTotals;
                    totalsModule.setTotals(orderTotalBinding);
                    binding.setOrderTotal(orderTotalBinding);
                    binding.executePendingBindings();
                    mOrderProductsAdapter.notifyDataSetChanged();
                    // The server's promo list replaces the local one, so codes it rejects
                    // disappear. mPosition then points past the last code, and the next added code
                    // goes at the end.
                    mAdapter.getData().clear();
                    mAdapter.addAll(shoppingCartResponse.PromoCodes);
                    mPosition = mAdapter.getData().size();
                    data.PromoCodes.clear();
                    data.PromoCodes.addAll(shoppingCartResponse.PromoCodes);
                    messages.addAll(shoppingCartResponse.Messages);
                    if (shoppingCartResponse.ModalMessage != null) {
                        modalMessageResponses.add(shoppingCartResponse.ModalMessage);
                    }
                }else{
                    // Once true, this stays true. Otherwise it takes this cart's IsCartValid
                    // value.
                    if(!isCartValid && ! shoppingCartResponse.IsCartValid)
                        isCartValid = false;
                    else
                        isCartValid = true;

                    messages.addAll(shoppingCartResponse.Messages);
                }
            }
        }

        // Messages are joined with a newline after each one. For example, ["A","B"] becomes
        // "A\nB\n".
        if (messages.size() > 0) {
            String messageDialog = "";
            for (int index = 0; index < messages.size(); index++) {
                messageDialog += messages.get(index) + "\n";
            }

            if (isCartValid) {
                DialogFragment dialog =
                        MyAlertDialogFragment.newInstance(102, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                                getString(R.string.stencil__promo_codes_error),
                                messageDialog, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);

            } else {
                DialogFragment dialog =
                        MyAlertDialogFragment.newInstance(103, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                                getString(R.string.stencil__promo_codes_error),
                                messageDialog, getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);

            }
        }else{
            // Only the first modal message is shown, and only when there are no plain messages.
            // Types other than "Ok" and "CancelAccept" are ignored.
            if( modalMessageResponses.size() > 0 ) {
                String title = modalMessageResponses.get(0).Title;
                String text = modalMessageResponses.get(0).Text;
                String type = modalMessageResponses.get(0).Type;

                if (type.equals("Ok") ) {
                    DialogFragment dialog = ModalMessageDialogFragment.newInstance(
                            this, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK,ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_OK, title, text, type);
                    showDialogOnTop(dialog);
                }else if (type.equals("CancelAccept")){
                    DialogFragment dialog = ModalMessageDialogFragment.newInstance(
                            this,ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT, ModalMessageDialogFragment.ARG_DIALOG_MODAL_MESSAGE_CANCELACCEPT, title, text,  type);
                    showDialogOnTop(dialog);
                }
            }
        }
    }

    /**
     * Applies a full order calculation reply. A null reply marks the data invalid. Otherwise null
     * item lists become empty lists, items with a positive quantity replace the order's items, and
     * the order totals are taken unless error code 2001 or 1001 is reported, in which case an
     * error dialog sends the user back.
     */
    private void processOrderResponse(CalculateOrderResponse response) {
        if (response == null) {
            isValidData = false;
        } else {
            if (response.items == null) {
                response.items = new ArrayList<>();
            }

            if (response.order.OrderItems == null) {
                response.order.OrderItems = new ArrayList<>();
            }

            // Replaces the items before the error check, so the new list is kept even when the
            // error dialog follows.
            data.submitOrder.Items = getOrderItems(response.order.OrderItems);
            localOrderItems.clear();

            localOrderItems.addAll(data.submitOrder.Items);
            mOrderProductsAdapter.reloadItems(localOrderItems);

            Order or = response.order;
            OrderTotal ot = or.OrderTotal;
            ResponseStatus re = or.ResponseStatus;
            if (re.ErrorCode != null &&
                    (re.ErrorCode.equals("2001") || re.ErrorCode.equals("1001"))) {
                showDialogError(re.Message);
            } else if (ot != null) {
                mTotalsHelper.mTotals.initialOrderTotals = ot;
                data.totals = mTotalsHelper.mTotals;
            }
        }
    }

    /**
     * Keeps only items with a positive quantity, in their original order. For example, quantities
     * [2, 0, 1] keep the first and third items. The returned list is new, but it holds the same
     * item objects.
     */
    protected List<OrderItem> getOrderItems(List<OrderItem> products) {
        List<OrderItem> items = new ArrayList<>();
        for (OrderItem product : products) {
            if (product.Qty > 0) {
                items.add(product);
            }
        }
        return items;
    }

    /**
     * Only failed "PPGetTotals" requests show the generic error. isValidData is left as it was.
     */
    @Override
    public void onError(String messageType, Exception e) {
        if ("PPGetTotals".equals(messageType)) {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(100100, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
                    getResources().getString(R.string.stencil__error_generic), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    @Override
    public void OnDonationsClick() {
        donationsFragment = new DonationsDialogFragment();

        Bundle args = new Bundle();
        donationsFragment.setOnDonationsAcceptedListener(this);
        args.putParcelableArrayList("extraDonations", data.submitOrder.Donations);
        args.putDouble("extraDonationsTotal", mTotalsHelper.mTotals.total);
        args.putBoolean("extraDonationsRoundUp", data.submitOrder.RoundUp);
        args.putBoolean("extraDonationsEditable", data.editableOrder);
        donationsFragment.setArguments(args);
        showDialogOnTop(donationsFragment);
    }

    @Override
    public void onAcceptDonations(double newTotal, ArrayList<Donation> donations, double donation, boolean roundUp, double roundUpValue) {
        data.submitOrder.RoundUp = roundUp;
        data.submitOrder.Donations = donations;
        // Round-up replaces the donations amount, while the other branch adds to it. Both branches
        // write through the totals object that data.totals shares with the helper.
        if(roundUp){
            data.totals.initialOrderTotals.Donations = donation;
            mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations + roundUpValue;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                    mTotalsHelper.mTotals.initialOrderTotals.TotalAmount + roundUpValue + donation;
        }else{
            data.totals.initialOrderTotals.Donations += donation;
            mTotalsHelper.mTotals.initialOrderTotals.Donations = data.totals.initialOrderTotals.Donations;
            mTotalsHelper.mTotals.initialOrderTotals.TotalAmount =
                    mTotalsHelper.mTotals.initialOrderTotals.TotalAmount + donation;
        }
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        hasCredits = isChecked;
        data.ApplyCredits = isChecked;
        MessengerTask.execute(getActivity(), MyOrderSummaryFragment.this, preparePPJson(), "PPGetTotals");
    }

    @Override
    public void onAcceptPromo(String codePromo) {
        Promotion promotion = new Promotion();
        promotion.codePromotion = codePromo;
        mAdapter.addItem(promotion, mPosition);
        mPosition++;
        MessengerTask.execute(getActivity(), MyOrderSummaryFragment.this, preparePPJson(), "PPGetTotals");
    }

    @Override
    public void onClick(View view) {
        if (view == addPromotionButton) {
            promoDialogFragment = new PromoDialogFragment();
            promoDialogFragment.setmOnPromoAcceptedListener(this);
            showDialogOnTop(promoDialogFragment);
        }
    }

    @Override
    public void onDeletePromotion(final String codePromo, int position) {
        mPosition--;
        mAdapter.removeItem(position);
        MessengerTask.execute(getActivity(), MyOrderSummaryFragment.this, preparePPJson(), "PPGetTotals");
    }

    // Drops PackageNumber fields equal to 0 from cart products and their products
    static class ProductSerializer implements JsonSerializer<CalculateShoppingCartPojo>
    {
        /**
         * Serializes the request to a tree, then removes a PackageNumber of 0 from each cart entry
         * in both cart lists. An entry's Product loses its own 0 PackageNumber only when the
         * entry's was also 0. A nonzero value leaves both untouched.
         */
        @Override
        public JsonElement serialize(CalculateShoppingCartPojo product, Type typeOfSrc, JsonSerializationContext context)
        {
            // A plain Gson with no adapter registered is used, so serializing the pojo here does
            // not call back into this serializer.
            Gson gson = new GsonBuilder().create();
            JsonObject jObj = (JsonObject) gson.toJsonTree(product);
            JsonArray carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProducts");

            for (int i=0;i<carts.size();i++){
                JsonObject cart = (JsonObject) carts.get(i);
                if(cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0){
                    cart.remove("PackageNumber");
                    JsonObject prod = cart.getAsJsonObject("Product");
                    if(prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0){
                        prod.remove("PackageNumber");
                    }
                }
            }

            // The autoship cart list is cleaned the same way as the regular cart list above.
            carts = jObj.getAsJsonObject("ShoppingCart").getAsJsonArray("CartProductsAS");

            for (int i=0;i<carts.size();i++){
                JsonObject cart = (JsonObject) carts.get(i);
                if(cart.getAsJsonPrimitive("PackageNumber").getAsInt()==0){
                    cart.remove("PackageNumber");
                    JsonObject prod = cart.getAsJsonObject("Product");
                    if(prod.getAsJsonPrimitive("PackageNumber").getAsInt()==0){
                        prod.remove("PackageNumber");
                    }
                }
            }
            return jObj;
        }
    }
}
