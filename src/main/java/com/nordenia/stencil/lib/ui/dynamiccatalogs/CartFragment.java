/*
 * Shows one saved cart as an editable list and hands it on to a checkout or send flow. Cart lines
 * are read from the content provider by cart_id into the items field and the adapter. Quantity,
 * price and total changes are written through the injected catalog service, and most handlers then
 * re-read the lines and call notifyChange, notifyRefresh and setIndicator to redraw totals, tell
 * registered listeners and recolour a three-light margin gauge. The whole-number and cents views
 * of the total act as shared state, because the margin calculation, the close button and the total
 * editor read them back. Arguments must be set before onViewCreated, as openCart does.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Application;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.text.Html;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.OrderNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderItemPojo;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderInfoFragment;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderInfoFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment for a single cart. It is also the listener for the alert dialogs it opens, so their
 * button presses come back through onPositiveClick, onNegativeClick and onHelpClick.
 */
public class CartFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener
{
    /**
     * Argument keys read in onViewCreated. The catalog id, name and title are read under the
     * literal keys "catalogId", "name" and "title", which have no constants here.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
    public static final String EXTRA_CART_TOTAL = "total";
    /**
     * Values for the type argument. DYNAMIC_CATALOG hides the action bar on view creation.
     * DYNAMIC_CATALOG_LIST makes the send screens receive sendCart 3 instead of 1.
     */
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;
    /**
     * Selection argument for every cart query and service call in this fragment. It comes only
     * from the arguments bundle.
     */
    private String cartId;
    private String cartName;
    private String catalogName;
    private String catalogTitle;
    private String catalogId;
    private int typeDynamicCatalog;
    /**
     * Total passed in by the caller. It is only used to fill the total views before notifyChange
     * overwrites them from the store.
     */
    private String cartTotal;
    /**
     * Current cart lines. Handlers replace this list with a fresh query result after each write,
     * and the margin, JSON and origin-price code read whatever list it holds at that moment.
     */
    private List<ProductItem> items;
    private ListView cartItemsList;
    /**
     * Only the static Cart.isShowCarts flag is used, from the switch-carts button. This instance
     * is created but not read.
     */
    private Cart mCart;
    private TextView titleTv;
    private ImageView mImgSend;
    private Button mBtnSend;
    private CartItemsAdapter adapter;

    private TextView total;
    private TextView cents;
    private TextView totalTitle;

    private ImageView imageEditPriceTotal;
    private PopupEditText editPriceTotal;
    private ImageView imageResetPriceTotal;
    private LinearLayout layoutLight;
    private ImageView imageRed;
    private ImageView imageYellow;
    private ImageView imageGreen;
    /**
     * The indicator band is acceptableMarginPercentage plus or minus tolerancePercentage, both
     * integers from resources (see setIndicator).
     */
    private int acceptableMarginPercentage;
    private int tolerancePercentage;
    /**
     * Discount percentages shown on the three quick-price buttons of each row. Indexes 0 to 2 are
     * read, so the resource array needs at least three numeric entries.
     */
    private String[] percentages;
    private boolean hidePriceCatalog;
    private boolean hideEditPrice;
    private boolean hideTrafficLight;
    /**
     * Name of the price list whose price is subtracted from the origin price when margins are
     * computed (see getAmountProduct).
     */
    private String memberPrice;
    /**
     * The one price editor currently open, shared by the total editor and every row editor.
     * Opening another editor first hides this one and shows its two saved price views again, so at
     * most one editor stays visible through these handlers.
     */
    private View editTextSelected;
    private View priceLayoutSelected;
    private View priceViewSelected;
    /**
     * Optional callbacks set by the owning catalog screens. notifyRefresh calls whichever of the
     * two is non-null.
     */
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;

    @Inject private TTAHelper ttaService;
    @Inject private DynamicCatalogService dynamicCatalogService;
    @Inject private Application application;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Called only by the switch-carts button before the fragment closes.
     */
    private RefreshCartsListener refreshCartsListener;
    /**
     * Creates the fragment with DYNAMIC_CATALOG as its type and swaps it into content_frame. The
     * transaction is added to the back stack so closeFragment's popBackStackImmediate returns to
     * the previous screen. The listener is stored on the instance rather than in the bundle.
     */
    public static void openCart(FragmentActivity activity,String id, String name, String total, RefreshCartsListener refreshCartsListener){
        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(EXTRA_CART_ID, id);
        args.putString(EXTRA_CART_NAME, name);
        args.putString(EXTRA_CART_TOTAL, total);
        args.putInt(EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
        cartFragment.setRefreshCartsListener(refreshCartsListener);
        cartFragment.setArguments(args);

        FragmentManager fm = activity.getSupportFragmentManager();
        // Insert the fragment by replacing any existing fragment
        fm.beginTransaction().replace(R.id.content_frame, cartFragment).addToBackStack(null).commit();
    }

    /**
     * Positive button of an alert dialog. Deletes the cart's item rows through the content
     * resolver and then the cart row through ContentUriCarts, both filtered by cart_id equal to
     * cartId. It then logs a "UseFeature"/"List" event with action delete, tells the listeners and
     * closes.
     */
    @Override
    public void onPositiveClick(int id)
    {
        String where = "cart_id=?";
        ContentUriCarts content = new ContentUriCarts(getActivity());


        getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{cartId});
        content.delete(where, new String[]{cartId});

        String detailActionParams = ";action=delete;";
        // The detail parameters are a semicolon-delimited string. The remaining arguments are
        // fixed values.
        ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "" );

        notifyRefresh();
        closeFragment();

    }

    @Override
    public void onNegativeClick(int id)
    {

        //Do nothing
    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * attachToRoot is false because the fragment manager attaches the returned view to the
     * container itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState)
    {
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
    }
    /**
     * Reads configuration, then the arguments, then binds views and listeners. It ends with
     * refreshViews, notifyChange and setIndicator in that order: setIndicator parses the total and
     * cents texts, which notifyChange has just filled from the store.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState)
    {
        super.onViewCreated(view, savedInstanceState);

        hidePriceCatalog = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_PRICE));
        // Anonymous users take the edit-price switch from the shop flag, and signed-in users from
        // the sale flag.
        hideEditPrice = authenticatorService.isAnonymousUser() ? application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE_SHOPFACTOR) : application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE_SALEFACTOR);
        hideTrafficLight = Boolean.valueOf(application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT));
        boolean showShoppingCart = Boolean.valueOf(getResources().getBoolean(R.bool.SHOW_SHOPPING_CART));
        acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
        tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
        percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);
        memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);
        mCart = new Cart();
        // Defaults shown when no arguments were passed.
        String priceValue = "0";
        String centsValue = "00";
        Bundle args = getArguments();
        if (args != null)
        {
            cartId = args.getString(EXTRA_CART_ID);
            cartName = args.getString(EXTRA_CART_NAME);
            cartTotal = args.getString(EXTRA_CART_TOTAL);
            catalogId = args.getString("catalogId");
            catalogName = args.getString("name");
            catalogTitle = args.getString("title");
            typeDynamicCatalog = args.getInt(EXTRA_TYPE_DYNAMICCATALOG);
            // The caller's total is split into the whole part, index 0, and the cents part, index
            // 1. This is the same split used for every price display below.
            String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
            priceValue = numberParts[0];
            centsValue = numberParts[1];
        }

        // Only the single-catalog entry hides the action bar here. onResume hides it for every
        // type each time the fragment resumes.
        if(typeDynamicCatalog == DYNAMIC_CATALOG){
            if(ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
                ActionBarCustomizationUtil.hideActionBar(getActivity());
            }
        }

        // This first list becomes the adapter's backing list. Later reloads reach the adapter
        // through clear and addAll in notifyChange.
        items = getCartItems(cartId);
        titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);
        adapter = new CartItemsAdapter(getActivity(),R.layout.stencil__view_item, items);
        cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);
        totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
        imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
        imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);
        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
        // Opens the total editor. editPriceTotal is only assigned further down, but this handler
        // runs after onViewCreated has finished, so the field is set by then.
        imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Closes any row or total editor left open, restoring its two price views. The
                // three selected views are always assigned together, so the two others are
                // non-null whenever this one is.
                if(editTextSelected != null) {
                    editTextSelected.setVisibility(View.GONE);
                    priceLayoutSelected.setVisibility(View.VISIBLE);
                    priceViewSelected.setVisibility(View.VISIBLE);
                }

                editTextSelected = editPriceTotal;
                priceLayoutSelected = total;
                priceViewSelected = cents;

                total.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);
                editPriceTotal.setVisibility(View.VISIBLE);
                editPriceTotal.requestFocus();

                showKeyboard();

            }
        });
        imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                // On phones the edit and reset icons swap places. On tablets both keep their
                // current visibility and only the edit icon's image changes.
                if(!isTablet()) {
                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                    imageResetPriceTotal.setVisibility(View.GONE);
                }

                items = getCartItems(cartId);
                Double total = Double.valueOf(0);
                for (ProductItem productItem : items){
                    total = total + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
                }

                // The store is updated before the views, so a later notifyChange reads back the
                // same total.
                dynamicCatalogService.updateTotalCarts(cartId,String.valueOf(total));
                String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];
                CartFragment.this.total.setText(priceValue);
                CartFragment.this.cents.setText(centsValue);
                editPriceTotal.setText(priceValue + "." + centsValue);
                // Listeners are told after the store write, so they see the reset total.
                notifyRefresh();
                setIndicator();
            }
        });

        layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
        imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
        imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
        imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);

        // Applied before notifyChange runs. notifyChange makes the total edit icon visible on
        // phones only when hideEditPrice is false.
        if (hideEditPrice) {
            imageEditPriceTotal.setVisibility(View.GONE);
        }

        if (hideTrafficLight) {
            layoutLight.setVisibility(View.GONE);
        }

        // Handles the total editor. On DONE it closes the editor and takes one of three paths. A
        // positive typed value is stored as the cart total as typed. A non-positive or empty value
        // drops the edit: the per-item sum is recomputed from freshly read lines and stored
        // instead.
        editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
        editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the DONE action changes anything here. Other editor actions skip to the
                // refresh calls at the end.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(editPriceTotal);

                    total.setVisibility(View.VISIBLE);
                    cents.setVisibility(View.VISIBLE);
                    editPriceTotal.setVisibility(View.GONE);
                    String newPrice = editPriceTotal.getText().toString();
                    String[] numberParts;
                    if (newPrice.length() > 0) {
                        numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                        // NumberUtils decides positivity from the split parts, not from a parsed
                        // double.
                        if (NumberUtils.isPositive(numberParts)) {
                            double total = 0;
                            for (ProductItem productItem : items){
                                total = total + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
                            }
                            // The typed total is compared in whole cents with the sum of Price times Qty
                            // over the current items list, which is not re-read here. A match
                            // turns the edited icon off.
                            double totalEdited =Double.parseDouble(newPrice);
                            // Worked example: the lines sum to 25.0 and the user types "24.99".
                            // That gives 2499 against 2500, so the edit-on icon shows and phones
                            // swap to the reset icon. Typing "25.00" gives 2500 against 2500, so
                            // the icon goes back to off.
                            if (Math.round(total * 100) == Math.round(totalEdited * 100))
                            {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                                if(!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                                }
                            } else {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
                                if(!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.GONE);
                                    imageResetPriceTotal.setVisibility(View.VISIBLE);
                                }
                            }

                            // The raw typed string is stored, not the rounded cents value. The
                            // margin calculation later reads it back through the total and cents
                            // views.
                            dynamicCatalogService.updateTotalCarts(cartId,newPrice);

                        } else {
                            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                            if(!isTablet()) {
                                imageEditPriceTotal.setVisibility(View.VISIBLE);
                            }
                            // Same recomputation as the reset button. A zero or negative entry is
                            // treated as no edit.
                            items = getCartItems(cartId);
                            Double total = Double.valueOf(0);
                            for (ProductItem productItem : items){
                                total = total + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
                            }

                            dynamicCatalogService.updateTotalCarts(cartId,String.valueOf(total));
                            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
                        }
                    } else {
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                        if(!isTablet()) {
                            imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }
                        items = getCartItems(cartId);
                        Double total = Double.valueOf(0);
                        for (ProductItem productItem : items){
                            total = total + (Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty));
                        }

                        dynamicCatalogService.updateTotalCarts(cartId,String.valueOf(total));
                        numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
                    }

                    // numberParts was set on each path, so the views always show the value that
                    // was just stored.
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    CartFragment.this.total.setText(priceValue);
                    CartFragment.this.cents.setText(centsValue);
                    editPriceTotal.setText(priceValue + "." + centsValue);


                }

                // These run for every editor action, not only DONE. Returning false leaves the
                // action unconsumed, so the editor's default handling still runs.
                notifyRefresh();
                setIndicator();
                return false;
            }
        });

        // With prices hidden, the total title and views are hidden. Their texts are still set
        // later by notifyChange, because setIndicator parses them.
        if(hidePriceCatalog){
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);
        }else{
            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);
            total.setText(priceValue);
            cents.setText(centsValue);
            editPriceTotal.setText(priceValue + "." + centsValue);
        }

        // Switches back to the cart list. It refreshes that list through refreshCartsListener,
        // pops this fragment, and sets the static Cart.isShowCarts flag last.
        ImageView swtichCarts = (ImageView) view.findViewById(R.id.stencil__swtich_carts);
        swtichCarts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if(refreshCartsListener != null) {
                    refreshCartsListener.refreshCartList();
                }
                closeFragment();
                Cart.isShowCarts = true;
            }
        });

        if(showShoppingCart){
            swtichCarts.setVisibility(View.VISIBLE);
        }else{
            swtichCarts.setVisibility(View.GONE);
        }


        // Close button. The total is rebuilt from the two views, for example "25" and "00" into
        // "25.00", and stored before popping, so an edited total still shown on screen is kept.
        ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String newTotal = total.getText().toString() + "." + cents.getText().toString();
                dynamicCatalogService.updateTotalCarts(cartId, newTotal);
                notifyRefresh();
                closeFragment();
            }
        });

        mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
        // Send icon. When validatePurchaseExpiration returns true, the activity is notified and no
        // send happens. Otherwise the cart is sent only if the network is reachable, and the
        // no-connection dialog shows if it is not. The activity is cast to BaseFragmentActivity
        // without a check.
        mImgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity activity = ((BaseFragmentActivity)getActivity());
                    activity.notifyPurchase();
                } else {
                    if (DeviceConnection.networkReachable()) {
                        openSendCart();
                    } else
                        showDialog();
                }
            }
        });
        // This visibility is set before refreshViews runs at the end of onViewCreated.
        // refreshViews then shows or hides the icon again according to whether the cart has lines.
        boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
        if (hasCashCarry) {
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mImgSend.setVisibility(View.GONE);
        }

        // Checkout button. It uses the same expiry and network checks as the send icon, but goes
        // to openSendCreateCart.
        mBtnSend = (Button) view.findViewById(R.id.stencil__checkout_background);
        mBtnSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity activity = ((BaseFragmentActivity)getActivity());
                    activity.notifyPurchase();
                } else {
                    if (DeviceConnection.networkReachable()) {
                        openSendCreateCart();
                    } else {
                        showDialog();
                    }
                }
            }
        });

        refreshViews();
        notifyChange();
        setIndicator();
    }

    /**
     * Chooses a checkout route and does nothing for an empty cart. The branches are tried in
     * order. Cash-and-carry sends the order JSON to an order-info screen: the anonymous or named
     * variant. Without a network builder, it opens the send-cart screen. Anonymous-to-named with
     * an anonymous user goes into the shop checkout navigation. Otherwise the items are stored in
     * the Session preferences for the network builder and the screen goes back.
     */
    private void openSendCreateCart() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        if (adapter.getCount() > 0) {
            final FragmentActivity ctx = getActivity();
            final FragmentManager fm = ctx.getSupportFragmentManager();
            boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
            boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
            boolean hasAnonymousToNamed = getResources().getBoolean(R.bool.anonymous_to_named);
            if (hasCashCarry) {
                // Order JSON built from the items currently held, with the stored cart total as
                // subtotal (see getJsonItems).
                String jsonData = getJsonItems();
                String extraDataJSON = content.getExtraData(cartId); // this must be OrderPojo
                if (isUserAnonymous()) {
                    OrderNavegationManager onm = new OrderNavegationManager(getActivity());
                    // A saved order with fewer than three characters, such as "{}" or "", counts
                    // as absent, and the freshly built JSON is used as it is.
                    if (extraDataJSON != null && extraDataJSON.length() >= 3) {
                        OrderPojo data = gson.fromJson(extraDataJSON, OrderPojo.class);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            // Only the "Order" object of the built JSON is parsed, to get its item
                            // list. That list replaces the saved order's items. The saved totals
                            // get the stored cart total as subtotal, and the initial adjustment
                            // and total are reset to 0.
                            String jsonItems = jsonObject.getJSONObject("Order").toString();
                            OrderItemPojo itemPojo = gson.fromJson(jsonItems, OrderItemPojo.class);
                            data.order.OrderItems = itemPojo.OrderItems;
                            data.totals.subtotal = content.getTotal(cartId);
                            data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
                            data.totals.initialOrderTotals.Adjustment = 0;
                            data.totals.initialOrderTotals.TotalAmount = 0;
                            String newJsonData = gson.toJson(data);
                            onm.setJsonData(newJsonData);
                        } catch (JSONException e) {
                        }
                    } else {
                        onm.setJsonData(jsonData);
                    }
                    OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
                    if (getActivity() instanceof BaseFragmentActivity) {
                        ((BaseFragmentActivity) getActivity()).addFragment2(orderInfoFragment);
                    }
                } else {
                    // The named-user path also stamps the cart id, copies each line's origin price
                    // onto the order items and sets isFromCatalog to false before opening the
                    // private order screen.
                    String extraData = content.getExtraData(cartId); // this must be OrderPojo
                    if (extraData != null && extraData.length() >= 3) {
                        OrderPojo data = gson.fromJson(extraData, OrderPojo.class);
                        try {
                            JSONObject jsonObject = new JSONObject(jsonData);
                            String jsonItems = jsonObject.getJSONObject("Order").toString();
                            OrderItemPojo itemPojo = gson.fromJson(jsonItems, OrderItemPojo.class);
                            data.CartId = cartId;
                            data.order.OrderItems = itemPojo.OrderItems;
                            // Order items whose Sku has no line in items are dropped here (see
                            // updateOriginPriceOrderItems).
                            data.order.OrderItems = updateOriginPriceOrderItems(data.order.OrderItems);
                            data.totals.subtotal = content.getTotal(cartId);
                            data.isFromCatalog = false;
                            data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
                            data.totals.initialOrderTotals.Adjustment = 0;
                            data.totals.initialOrderTotals.TotalAmount = 0;
                            String newJsonData = gson.toJson(data);
                            PrivateOrderInfoFragment.viewOrder(getActivity(),newJsonData);
                        } catch (JSONException e) {
                        }
                    } else {
                        PrivateOrderInfoFragment.viewOrder(getActivity(),jsonData);
                    }
                }
            } else if (!hasNB) {
                // TO_NB false records that this checkout does not go through the network builder.
                // commit writes synchronously before the send screen opens.
                ctx.getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putBoolean("TO_NB",false).commit();
                SendCartFragment sendCartFragment = new SendCartFragment();
                Bundle bundle = new Bundle();
                bundle.putString("catalogId", catalogId);
                bundle.putString("cartId", cartId);
                bundle.putString("cartName", cartName);
                bundle.putBoolean("fromCatalogs", true);
                bundle.putString("name", catalogName);
                // Same send bundle as openSendCart.
                if(typeDynamicCatalog == DYNAMIC_CATALOG_LIST){
                    bundle.putInt("sendCart", 3);
                }else{
                    bundle.putInt("sendCart", 1);
                }

                bundle.putString("title", catalogTitle);
                sendCartFragment.setArguments(bundle);
                // add, not replace, keeps this fragment under the send screen. Popping the send
                // screen returns here.
                fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
            } else if (hasAnonymousToNamed && isUserAnonymous()) {
                String jsonData = getJsonItems();
                String extraDataJSON = content.getExtraData(cartId); // this must be OrderPojo
                NavegationManager onm = new NavegationManager(getActivity(),R.array.shopfactor_checkout_fragments,R.array.shopfactor_checkout_fragments_titles);
                if (extraDataJSON != null && extraDataJSON.length() >= 3) {
                    OrderPojo data = gson.fromJson(extraDataJSON, OrderPojo.class);
                    try {
                        JSONObject jsonObject = new JSONObject(jsonData);
                        String jsonItems = jsonObject.getJSONObject("Order").toString();
                        OrderItemPojo itemPojo = gson.fromJson(jsonItems, OrderItemPojo.class);
                        data.order.OrderItems = itemPojo.OrderItems;
                        data.totals.subtotal = content.getTotal(cartId);
                        data.totals.initialOrderTotals.SubtotalAmount = data.totals.subtotal;
                        data.totals.initialOrderTotals.Adjustment = 0;
                        data.totals.initialOrderTotals.TotalAmount = 0;
                        String newJsonData = gson.toJson(data);
                        onm.setJsonData(getActivity(), newJsonData);

                    } catch (JSONException e) {
                    }
                }
                else {
                    onm.setJsonData(getActivity(), jsonData);
                }
                OrderInfoFragment orderInfoFragment = new OrderInfoFragment();
                if (getActivity() instanceof BaseFragmentActivity) {
                    ((BaseFragmentActivity) getActivity()).addFragment2(orderInfoFragment);
                }
            } else {
                // Back-stack entries are popped before the items are handed over, so the back
                // press below acts on what remains underneath.
                for (int i = 0; i < fm.getBackStackEntryCount(); ++i)
                    fm.popBackStackImmediate(null, 1);
                String jsonData = getJsonItems();
                // Two separate synchronous commits: the flag, then the order JSON under
                // TO_NB_DATA. Both are in place before onBackPressed runs.
                ctx.getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putBoolean("TO_NB",true).commit();
                ctx.getSharedPreferences("Session",Context.MODE_PRIVATE).edit().putString("TO_NB_DATA",jsonData).commit();
                ctx.onBackPressed();
            }
        }
    }

    public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
        this.refreshCartsListener = refreshCartsListener;
    }

    /**
     * Builds a new list of the order items whose Sku matches a cart line, copying that line's
     * OriginPrice onto the item as a double. The order items themselves are modified, not copied.
     * An order item with no matching Sku is left out. A Sku found on two lines adds the item
     * twice, carrying the second line's origin price.
     */
    private List<OrderItem> updateOriginPriceOrderItems(List<OrderItem> orderItems) {
        List<OrderItem> newOrderItems = new ArrayList<OrderItem>();
        for (OrderItem orderItem : orderItems) {
            for (ProductItem productItem : items) {
                if (orderItem.Sku.equals(productItem.Sku)) {
                    orderItem.OriginPrice = Double.parseDouble(productItem.OriginPrice);
                    newOrderItems.add(orderItem);
                }
            }
        }
        return newOrderItems;
    }

    /**
     * Opens the send screen on top of this one with the cart and catalog identifiers. Unlike the
     * !hasNB checkout branch, it leaves the Session preferences untouched.
     */
    private void openSendCart()
    {
        SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("catalogId", catalogId);
        bundle.putString("cartId", cartId);
        bundle.putString("cartName", cartName);
        bundle.putBoolean("fromCatalogs", true);
        bundle.putString("name", catalogName);
        if(typeDynamicCatalog == DYNAMIC_CATALOG_LIST){
            bundle.putInt("sendCart", 3);
        }else{
            bundle.putInt("sendCart", 1);
        }

        bundle.putString("title", catalogTitle);
        sendCartFragment.setArguments(bundle);
        fm.beginTransaction().add(R.id.content_frame, sendCartFragment).addToBackStack(null).commit();
    }



    /**
     * Serialises the cart as {"cartId", "Order": {"OrderItems": [...]}, "TOTALS": {...}}. Each
     * line becomes an item with Sku, Qty as an int, Price as a double, and Description copied into
     * both Description and Name, plus Path. Its PV, UV, AvailQty and BkOdrQty are zero. For
     * example, Qty "2" and Price "9.5" become "Qty":2 and "Price":9.5. A non-numeric Qty or Price
     * throws NumberFormatException.
     */
    private String getJsonItems()
    {
        ContentUriCarts content = new ContentUriCarts(getActivity());

        JsonObject json = new JsonObject();
        json.addProperty("cartId", cartId);

        JsonObject orderJson = new JsonObject();

        double subTotal = 0;
        JsonArray orderItemsJsonArray = new JsonArray();
        for (ProductItem productItem : items)
        {
            JsonObject orderItemJson = new JsonObject();

            orderItemJson.addProperty("Sku", productItem.Sku);
            orderItemJson.addProperty("Qty", Integer.valueOf(Integer.parseInt(productItem.Qty)));
            orderItemJson.addProperty("PV", Integer.valueOf(0));
            orderItemJson.addProperty("AvailQty", Integer.valueOf(0));
            orderItemJson.addProperty("UV", Integer.valueOf(0));
            orderItemJson.addProperty("BkOdrQty", Integer.valueOf(0));
            orderItemJson.addProperty("Price", Double.valueOf(Double.parseDouble(productItem.Price)));
            orderItemJson.addProperty("Description", productItem.Description);
            orderItemJson.addProperty("Name", productItem.Description);
            orderItemJson.addProperty("Path", productItem.Path);
            orderItemsJsonArray.add(orderItemJson);

            subTotal += Integer.parseInt(productItem.Qty) * Double.parseDouble(productItem.Price);
        }
        orderJson.add("OrderItems", orderItemsJsonArray);
        json.add("Order", orderJson);

        JsonObject totalsJson = new JsonObject();

        totalsJson.addProperty("initialOrderTaxesAmount", 0d);
        totalsJson.addProperty("total", 0d);
        totalsJson.addProperty("totalUv", 0d);
        totalsJson.addProperty("initialOrderTaxesPercent", 0d);
        totalsJson.addProperty("initialOrderPv", 0d);
        // subtotal is the stored cart total, so an edited total reaches the order. Every other
        // totals field is 0.
        totalsJson.addProperty("subtotal", content.getTotal(cartId));
        totalsJson.addProperty("initialOrderShippingCost", 0d);
        totalsJson.addProperty("autoshipOrderTaxesPercent", 0d);
        totalsJson.addProperty("autoshipOrderPv", 0d);
        totalsJson.addProperty("initialOrderShipTaxPercent", 0d);
        totalsJson.addProperty("initialOrderShippingTax", 0d);
        totalsJson.addProperty("autoshipOrderShipTaxPercent", 0d);
        totalsJson.addProperty("autoshipOrderShippingCost", 0d);
        totalsJson.addProperty("initialOrderSubtotal", 0d);
        totalsJson.addProperty("initialOrderTotal", 0d);
        totalsJson.addProperty("autoshipOrderShippingTax", 0d);
        totalsJson.addProperty("autoshipOrderUv", 0d);
        totalsJson.addProperty("autoshipOrderSubtotal", 0d);
        totalsJson.addProperty("initialOrderUv", 0d);
        totalsJson.addProperty("autoshipOrderTotal", 0d);
        totalsJson.addProperty("totalPv", 0d);
        totalsJson.addProperty("autoshipOrderTaxesAmount", 0d);

        json.add("TOTALS", totalsJson);
        return json.toString();
    }

    /**
     * Returns a new list with one ProductItem per cart-item row whose cart_id matches, in provider
     * order. It is empty when the cart has no rows. Each call queries the provider again, which is
     * why the handlers call it after every write.
     */
    private List<ProductItem> getCartItems(String cartId)
    {
        StencilContentUri content = new StencilContentUri(getActivity());

        List<ProductItem> list = new ArrayList<ProductItem>();
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{cartId}, null);
        while (cursor.moveToNext())
        {
            ProductItem item = ProductItem.initWithCursor(cursor);
            list.add(item);
        }
        if (cursor != null)
        {
            cursor.close();
        }
        return list;
    }

    /**
     * Shows the stored cart total rather than the per-item sum and recolours the gauge. Row price
     * edits and resets call it right after updateTotalCarts.
     */
    private void notifyChangeItemTotalGeneral(){
        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);
        editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);

        setIndicator();

    }

    private void deleteCart(String cartId)
    {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(CartFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_GENERAL, null, getString(R.string.stencil__catalog_delete_order), getString(R.string.stencil__catalog_yes_delete), getString(android.R.string.no), null);
        showDialogOnTop(dialog);
    }


    /**
     * Used by the single-catalog screen to be told of cart changes.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener refreshContentListener){
        this.refreshContentListener = refreshContentListener;

    }
    /**
     * Used by the catalog-list screen. Both listeners can be set at once.
     */
    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener){
        this.refreshListContentListener = refreshListContentListener;

    }

    /**
     * Each listener is optional. Handlers call this after writing to the store, so listeners read
     * the updated data.
     */
    private void notifyRefresh(){
        if(refreshContentListener != null){
            refreshContentListener.refreshCartList();
        }
        if(refreshListContentListener != null){
            refreshListContentListener.refreshCartList();
        }
    }

    /**
     * Send controls follow whether the adapter has rows. The send icon is also hidden for an empty
     * cart, whatever the cash-and-carry setting.
     */
    private void refreshViews()
    {
        if (adapter.getCount() > 0)
        {
            mBtnSend.setEnabled(true);
            mImgSend.setEnabled(true);
            mImgSend.setVisibility(View.VISIBLE);
        }
        else
        {
            mBtnSend.setEnabled(false);
            mImgSend.setEnabled(false);
            mImgSend.setVisibility(View.GONE);
        }
    }

    private void notifyChange()
    {
        if ((cartId != null) && (cartId.length() > 0))
        {
            items = getCartItems(cartId);
            adapter.clear();
            adapter.addAll(items);
            adapter.notifyDataSetChanged();
            double totalProducts = 0.0;
            int totalItems = 0;
            for (ProductItem productItem : items)
            {
                // The title shows the cart name and the sum of quantities, not the number of
                // lines. Lines of Qty 2 and 3 show 5.
                totalItems += Integer.parseInt(productItem.Qty);
                totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
            }
            titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, String.valueOf(totalItems)));


            ContentUriCarts content = new ContentUriCarts(getActivity());
            double totalGerenal = content.getTotal(cartId);
            String[] numberParts;

            // When the stored total equals the per-item sum, either branch shows the same value.
            // The nested check only changes which variable is formatted.
            if(totalGerenal > 0) {
                if (totalGerenal != totalProducts)
                    numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
                else
                    numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
            }
            else numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));

            // The edit icon shows "on" only when the two totals differ in whole cents. Stored
            // 30.00 against a sum of 29.999 rounds to 3000 both times, so the icon is off. Tablets
            // keep both icons' visibility. Phones show either edit or reset.
            if(isTablet()) {
                if (Math.round(totalGerenal * 100) == Math.round(totalProducts * 100))
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                else
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
            }
            else{
                if (Math.round(totalGerenal * 100) == Math.round(totalProducts * 100)) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    if (!hideEditPrice) {
                        imageEditPriceTotal.setVisibility(View.VISIBLE);
                    }
                    imageResetPriceTotal.setVisibility(View.GONE);
                } else {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
                    imageEditPriceTotal.setVisibility(View.GONE);
                    imageResetPriceTotal.setVisibility(View.VISIBLE);
                }
            }

            total.setText(numberParts[0]);
            cents.setText(numberParts[1]);
            editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);
        }
    }

    /**
     * Restores the action bar, then pops the top back-stack entry at once. It needs an attached
     * activity.
     */
    private void closeFragment()
    {
        showActionBar(true);
        final FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * Information dialog with a single "yes" button and id 0. Its button press is reported to this
     * fragment as the dialog listener.
     */
    private void showDialog()
    {
        String title = getString(R.string.stencil__myoder_not_connection_title);
        String messageError = getString(R.string.stencil__myoder_not_connection_message);

        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, 0,
                MyAlertDialogFragment.ARG_DIALOG_INFO, title, messageError, getString(android.R.string.yes), null, null);

        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * getActivity is checked because the fragment can resume without an activity attached.
     */
    @Override
    public void onResume() {
        super.onResume();
        if(getActivity()!=null) {
            if(ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
                ActionBarCustomizationUtil.hideActionBar(getActivity());
            }
        }
    }

    /**
     * Calls the base class's showActionBar with false, while closeFragment passes true.
     */
    @Override
    public void onStop() {
        super.onStop();
        showActionBar(false);
    }


    private double getSpecialMarginPercentage1(){
        double specialMarginPercentage = 0;
        double suggestedMarginTotal = 0;
        double specialMarginTotal = 0;
        ContentUriCarts content = new ContentUriCarts(getActivity());
        List<ProductItem> items = getCartItems(cartId);
        for (ProductItem productItem : items) {

            double basePrice = Double.parseDouble(productItem.OriginPrice);
            double secondaryPrice = getAmountProduct(productItem.Sku);
            double modifiedPrice = Double.parseDouble(productItem.Price);

            if(basePrice != modifiedPrice)
                modifiedPrice = Double.parseDouble(productItem.OriginPrice);

            double suggestedMargin = basePrice - secondaryPrice;
            double specialMargin = modifiedPrice - secondaryPrice;
            suggestedMarginTotal = suggestedMarginTotal + suggestedMargin;
            specialMarginTotal = specialMarginTotal + specialMargin;

        }

        double totalCart = content.getTotal(cartId);
        String totalNow = total.getText().toString();
        String centsNow = cents.getText().toString();
        double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);

        if(modifiedTotal != totalCart) {
            specialMarginPercentage = (modifiedTotal)  / suggestedMarginTotal * 100;
        } else {
            specialMarginPercentage = (specialMarginTotal) / suggestedMarginTotal * 100;
        }

        return specialMarginPercentage;

    }

    /**
     * Scores the cart's margin as a percentage of the suggested margin. The suggested margin is
     * OriginPrice minus the member-list price, multiplied by Qty and summed over the items. The
     * secondary and modified totals are also multiplied by Qty. Example: one item with OriginPrice 100,
     * member price 60, Price 90 and Qty 2 gives a suggested margin of 80, a secondary total of 120
     * and a modified total of 180, so the result is (180 - 120) * 100 / 80 = 75.
     */
    private double getSpecialMarginPercentage(){
        double specialMarginPercentage = 0;
        double suggestedMarginTotal = 0;
        // Lines are read fresh here instead of using the items field, so the margin follows the
        // store.
        List<ProductItem> items = getCartItems(cartId);
        double totalSecondaryPrice = 0;
        double totalModifiedPrice = 0;
        for (ProductItem productItem : items) {

            double basePrice = Double.parseDouble(productItem.OriginPrice);
            // The member-list price counts as 0 when the price table has no row for the Sku, which
            // makes the suggested margin the whole origin price.
            double secondaryPrice = getAmountProduct(productItem.Sku);
            double modifiedPrice = Double.parseDouble(productItem.Price);

            double suggestedMargin = basePrice - secondaryPrice;
            suggestedMarginTotal = suggestedMarginTotal + (Integer.parseInt(productItem.Qty) * suggestedMargin);
            totalSecondaryPrice = totalSecondaryPrice + (Integer.parseInt(productItem.Qty) * secondaryPrice);
            totalModifiedPrice = totalModifiedPrice + (Integer.parseInt(productItem.Qty) * modifiedPrice);

        }

        String totalNow = total.getText().toString();
        String centsNow = cents.getText().toString();
        // Rebuilds the displayed total, for example "25" and "00" into 25.0. The total and cents
        // views must hold numeric text, or parseDouble throws.
        double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);

        // The displayed total counts as edited when the number rebuilt from the two views differs
        // in whole cents from the per-item sum. In that case the displayed total replaces the
        // per-item sum. If the suggested margin sums to 0, the division gives an infinite value,
        // or NaN when the numerator is also 0.
        if(Math.round(modifiedTotal * 100) != Math.round(totalModifiedPrice * 100)) {
            // total edited
            specialMarginPercentage = (modifiedTotal - totalSecondaryPrice)  * 100 / suggestedMarginTotal;
        } else {
            // item edited
            specialMarginPercentage = (totalModifiedPrice - totalSecondaryPrice) * 100 / suggestedMarginTotal;
        }

        return specialMarginPercentage;

    }

    /**
     * Hides the keyboard attached to the given field's window.
     */
    private void hideKeyboard(PopupEditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * toggleSoftInput flips the keyboard's current state, so it shows the keyboard only if it was
     * hidden. SHOW_FORCED keeps it up until it is hidden explicitly, as hideKeyboard does on DONE.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

    }

    /**
     * Looks up the Sku's price in the member price list and parses the second projected column of
     * the first matching row. It returns 0 when there is no row or the value is an empty string.
     */
    private double getAmountProduct(String sku){

        StencilContentUri content = new StencilContentUri(getActivity());

        String selection = "sku=? AND priceList=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getPriceUri(), PriceQuery.PROJECTION, selection, new String[]{sku, memberPrice}, null);
        String amountProduct = "";
        if (cursor.moveToNext()) {
            amountProduct = cursor.getString(1);
        }
        cursor.close();

        return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
    }

    /**
     * Lights exactly one lamp. With an acceptable margin of 30 and a tolerance of 5, a margin
     * above 35 is green, below 25 is red, and 25 to 35 inclusive is yellow. A NaN margin fails
     * both comparisons and shows yellow. An infinite margin shows green.
     */
    private void setIndicator() {

        double specialMarginPercentage = getSpecialMarginPercentage();
        if (specialMarginPercentage > acceptableMarginPercentage + tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_on);
        } else if (specialMarginPercentage < acceptableMarginPercentage - tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_on);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        } else {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_on);
            imageGreen.setImageResource(R.drawable.ic_light_green_off);
        }


    }

    /**
     * List adapter over ProductItem rows. Each row can change its quantity, set a percentage or
     * typed price, or reset the price, and every change is written to the store before the
     * fragment's totals are redrawn.
     */
    private class CartItemsAdapter extends ArrayAdapter<ProductItem>
    {

        private final LayoutInflater inflater;


        public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects)
        {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(int i, View view, ViewGroup viewGroup)
        {
            final View v;

            // A new row caches each child view as a tag keyed by its own id. Recycled rows reuse
            // those tags instead of calling findViewById again.
            if(view == null) {
                v = inflater.inflate(R.layout.stencil__view_item, viewGroup, false);

                v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
                v.setTag(R.id.layout_percentage, v.findViewById(R.id.layout_percentage));
                v.setTag(R.id.layout_percentage_1, v.findViewById(R.id.layout_percentage_1));
                v.setTag(R.id.layout_percentage_2, v.findViewById(R.id.layout_percentage_2));
                v.setTag(R.id.layout_percentage_3, v.findViewById(R.id.layout_percentage_3));
                v.setTag(R.id.layout_price, v.findViewById(R.id.layout_price));
                v.setTag(R.id.stencil__dynamic_catalog_detail_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_title));
                v.setTag(R.id.stencil__dynamic_catalog_detail_image, v.findViewById(R.id.stencil__dynamic_catalog_detail_image));
                v.setTag(R.id.stencil__dynamic_catalog_detail_price_title, v.findViewById(R.id.stencil__dynamic_catalog_detail_price_title));
                v.setTag(R.id.textViewPriceViewPrice, v.findViewById(R.id.textViewPriceViewPrice));
                v.setTag(R.id.stencil__dynamic_catalog_cents, v.findViewById(R.id.stencil__dynamic_catalog_cents));
                v.setTag(R.id.stencil__dynamic_catalog_detail_sku,v.findViewById(R.id.stencil__dynamic_catalog_detail_sku));
                v.setTag(R.id.stencil__dynamic_catalog_quantity, v.findViewById(R.id.stencil__dynamic_catalog_quantity));
                v.setTag(R.id.stencil__dynamic_catalog_add, v.findViewById(R.id.stencil__dynamic_catalog_add));
                v.setTag(R.id.stencil__dynamic_catalog_delete, v.findViewById(R.id.stencil__dynamic_catalog_delete));
                v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));
                v.setTag(R.id.percent_1, v.findViewById(R.id.percent_1));
                v.setTag(R.id.percent_2, v.findViewById(R.id.percent_2));
                v.setTag(R.id.percent_3, v.findViewById(R.id.percent_3));
                v.setTag(R.id.stencil__dynamic_edit_price, v.findViewById(R.id.stencil__dynamic_edit_price));
                v.setTag(R.id.stencil__dynamic_reset_price, v.findViewById(R.id.stencil__dynamic_reset_price));
                v.setTag(R.id.stencil__edit_price, v.findViewById(R.id.stencil__edit_price));
            } else {
                v = view;
            }

            final LinearLayout layoutParent = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
            final LinearLayout layoutPercentages = (LinearLayout) v.getTag(R.id.layout_percentage);
            final RelativeLayout layoutPercentage1 = (RelativeLayout) v.getTag(R.id.layout_percentage_1);
            final RelativeLayout layoutPercentage2 = (RelativeLayout) v.getTag(R.id.layout_percentage_2);
            final RelativeLayout layoutPercentage3 = (RelativeLayout) v.getTag(R.id.layout_percentage_3);
            final LinearLayout layoutPrice = (LinearLayout) v.getTag(R.id.layout_price);
            final ImageView picture = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_detail_image);
            final TextView title = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_title);
            final TextView priceTitle = (TextView) v.getTag(R.id.stencil__dynamic_catalog_detail_price_title);
            final TextView priceRow = (TextView) v.getTag(R.id.textViewPriceViewPrice);
            final TextView centsRow = (TextView) v.getTag(R.id.stencil__dynamic_catalog_cents);
            final TextView qty = (TextView) v.getTag(R.id.stencil__dynamic_catalog_quantity);
            final ImageView addPic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_add);
            final ImageView deletePic = (ImageView) v.getTag(R.id.stencil__dynamic_catalog_delete);
            final LinearLayout buyerTypeLinearlayout = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);
            final PopupEditText editPriceText = (PopupEditText) v.getTag(R.id.stencil__edit_price);
            final TextView percentage1 = (TextView) v.getTag(R.id.percent_1);
            final TextView percentage2 = (TextView) v.getTag(R.id.percent_2);
            final TextView percentage3 = (TextView) v.getTag(R.id.percent_3);


            // Labels for the three quick-discount buttons, such as "%10" for an entry of "10".
            percentage1.setText("%" + percentages[0]);
            percentage2.setText("%" + percentages[1]);
            percentage3.setText("%" + percentages[2]);

            final ProductItem item = getItem(i);

            final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);
            final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);


            // Icons are only changed when price editing is allowed. Price and OriginPrice are
            // compared as strings, so "10" against "10.0" counts as edited.
            if (!hideEditPrice) {
                if (isTablet()) {
                    if (item.Price.equals(item.OriginPrice))
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                    else
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);

                    // Tablets always show the reset icon. Phones show either edit or reset.
                    resetPriceImage.setVisibility(View.VISIBLE);

                } else {
                    if (item.Price.equals(item.OriginPrice)) {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    } else {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                        editPriceImage.setVisibility(View.GONE);
                        resetPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
                    }
                }
            }


            // The line price is split into whole and cents parts, the same way the total is.
            String[] numberParts = NumberUtils.getDecimalNumberParts(item.Price);
            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout,item.customerType);
            final String priceValue = numberParts[0];
            final String centsValue = numberParts[1];

            // An empty or null path clears the image, so a recycled row does not keep the previous
            // line's picture.
            if (item.Path != null && !item.Path.isEmpty())
            {
                // The picture is decoded from the file path on every bind. An empty or null path
                // clears the image.
                picture.setImageBitmap(BitmapFactory.decodeFile(item.Path));
            }
            else
            {
                picture.setImageDrawable(null);
            }

            // Descriptions may hold HTML markup, which is rendered.
            title.setText(Html.fromHtml(item.Description));


            if(hidePriceCatalog){
                priceTitle.setVisibility(View.GONE);
                priceRow.setVisibility(View.GONE);
                centsRow.setVisibility(View.GONE);
            }else{
                priceTitle.setVisibility(View.VISIBLE);
                priceRow.setVisibility(View.VISIBLE);
                centsRow.setVisibility(View.VISIBLE);
                priceRow.setText(priceValue);
                centsRow.setText(centsValue);
                editPriceText.setText(priceValue + "." + centsValue);
            }
            // Quantities are padded to two digits: 3 shows as "03" and 12 as "12".
            qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));



            // Tapping a row stores a total computed from freshly read lines through the list
            // overload of updateTotalCarts. It then redraws, notifies listeners and recolours. The
            // total edit icon is set to off first.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    items = getCartItems(cartId);
                    dynamicCatalogService.updateTotalCarts(cartId,items);
                    notifyChange();
                    notifyRefresh();
                    setIndicator();
                }
            });

            // A long press opens the percentage panel, and phones hide the picture while it is
            // open. Returning false leaves the press unconsumed, so the row's tap handler can also
            // run on release.
            if (!hideEditPrice) {
                layoutParent.setOnLongClickListener(new View.OnLongClickListener() {
                    @Override
                    public boolean onLongClick(View view) {
                        layoutPercentages.setVisibility(View.VISIBLE);
                        if(!isTablet()) {
                            picture.setVisibility(View.GONE);
                        }
                        return false;
                    }
                });
            }


            // Adds one unit. The quantity is changed on the in-memory line, shown, written with
            // the current lines, and the total is recomputed from a fresh query before the list is
            // redrawn.
            addPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    item.Qty = String.valueOf((Integer.parseInt(item.Qty) + 1));
                    qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));
                    dynamicCatalogService.updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0",items);
                    dynamicCatalogService.updateTotalCarts(cartId, getCartItems(cartId));
                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });
            // Removes one unit. At zero the line is deleted instead of updated. For example, Qty
            // "1" becomes "0", and deleteCartItem removes the row, which disappears on the next
            // notifyChange.
            deletePic.setOnClickListener(new View.OnClickListener()
            {
                @Override
                public void onClick(View v)
                {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    item.Qty = String.valueOf((Integer.parseInt(item.Qty) - 1));
                    qty.setText(String.format("%02d", Integer.parseInt(item.Qty)));
                    if (Integer.parseInt(item.Qty) == 0)
                    {
                        dynamicCatalogService.deleteCartItem(cartId, item.Sku, item.Price, "1", "0",items);
                    }
                    else
                    {
                        dynamicCatalogService.updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0",items);
                    }
                    dynamicCatalogService.updateTotalCarts(cartId, getCartItems(cartId));
                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });


            // Opens this row's price editor, closing whichever editor was open before. The layout
            // price is hidden with GONE and the price title with INVISIBLE. The percentage panel
            // is closed if it was showing.
            editPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    if(editTextSelected != null) {
                        editTextSelected.setVisibility(View.GONE);
                        priceLayoutSelected.setVisibility(View.VISIBLE);
                        priceViewSelected.setVisibility(View.VISIBLE);
                    }

                    editTextSelected = editPriceText;
                    priceLayoutSelected = layoutPrice;
                    priceViewSelected = priceTitle;

                    layoutPrice.setVisibility(View.GONE);
                    priceTitle.setVisibility(View.INVISIBLE);
                    editPriceText.setVisibility(View.VISIBLE);
                    editPriceText.requestFocus();

                    showKeyboard();

                    if (layoutPercentages.isShown()) {
                        layoutPercentages.setVisibility(View.GONE);
                        picture.setVisibility(View.VISIBLE);
                    }



                }
            });

            // Restores the origin price. The in-memory line, the store and the views are updated,
            // and then the total is recomputed from freshly read lines.
            // notifyChangeItemTotalGeneral runs after that write, so it shows the new stored
            // total.
            resetPriceImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                    if(!isTablet()) {
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    }
                    item.Price = item.OriginPrice;
                    String[] numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
                    dynamicCatalogService.updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty);
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);


                    items = getCartItems(cartId);
                    dynamicCatalogService.updateTotalCarts(cartId,items);
                    notifyChangeItemTotalGeneral();

                    notifyRefresh();
                    setIndicator();
                }
            });

            // Each discount is taken from the origin price, not the current price, so discounts do
            // not stack. For example, OriginPrice 200 and percentages[0] "10" give 200 - 0.10 x
            // 200 = 180.0, stored as "180.0". The in-memory line is not changed here. notifyChange
            // reloads the lines and the adapter rebinds them.
            layoutPercentage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    double priceCalculate = Double.parseDouble(item.OriginPrice);

                    priceCalculate = priceCalculate - (Double.parseDouble(percentages[0]) / 100) * priceCalculate;
                    dynamicCatalogService.updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    dynamicCatalogService.updateTotalCarts(cartId,items);
                    notifyChange();
                    setIndicator();


                }
            });

            // Same calculation with the second percentage.
            layoutPercentage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    double priceCalculate = Double.parseDouble(item.OriginPrice);

                    priceCalculate = priceCalculate - (Double.parseDouble(percentages[1]) / 100) * priceCalculate;
                    dynamicCatalogService.updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    dynamicCatalogService.updateTotalCarts(cartId,items);
                    notifyChange();
                    setIndicator();


                }
            });

            // Same calculation with the third percentage.
            layoutPercentage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    double priceCalculate = Double.parseDouble(item.OriginPrice);

                    priceCalculate = priceCalculate - (Double.parseDouble(percentages[2]) / 100) * priceCalculate;
                    dynamicCatalogService.updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);

                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);

                    items = getCartItems(cartId);
                    dynamicCatalogService.updateTotalCarts(cartId,items);
                    notifyChange();
                    setIndicator();


                }
            });

            // Row price editor. On DONE a positive typed value equal to the origin price in split
            // parts resets the price. Any other positive value is stored as typed. A non-positive
            // or empty entry drops back to the origin price. The total is then recomputed and
            // shown from the store.
            editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {

                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        hideKeyboard(editPriceText);
                        layoutPrice.setVisibility(View.VISIBLE);
                        priceTitle.setVisibility(View.VISIBLE);
                        editPriceText.setVisibility(View.GONE);
                        if(!picture.isShown())
                            picture.setVisibility(View.VISIBLE);
                        String newPrice = editPriceText.getText().toString();
                        String[] numberParts;
                        if (newPrice.length() > 0) {
                            numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                            if (NumberUtils.isPositive(numberParts)) {
                                // Comparing the split parts means "10.00" typed against an origin
                                // price of "10" can count as unedited, depending on how
                                // NumberUtils splits both.
                                if (NumberUtils.equals(numberParts, NumberUtils.getDecimalNumberParts(item.OriginPrice))) {
                                    editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                                    if(!isTablet()) {
                                        editPriceImage.setVisibility(View.VISIBLE);
                                    }
                                    item.Price = item.OriginPrice;

                                } else {
                                    editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                                    if(!isTablet()) {
                                        editPriceImage.setVisibility(View.GONE);
                                        resetPriceImage.setVisibility(View.VISIBLE);
                                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
                                    }
                                    item.Price = newPrice;
                                }
                            } else {
                                numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
                                editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                                if(!isTablet()) {
                                    editPriceImage.setVisibility(View.VISIBLE);
                                }
                                item.Price = item.OriginPrice;
                            }
                            // One write covers the typed, reset and reverted cases, using whatever
                            // item.Price was set to above.
                            dynamicCatalogService.updateCartItem(cartId, item.Sku, item.Price, item.Qty);

                        } else {
                            editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                            if(!isTablet()) {
                                editPriceImage.setVisibility(View.VISIBLE);
                            }
                            item.Price = item.OriginPrice;
                            numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
                            dynamicCatalogService.updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty);
                        }

                        String priceValue = numberParts[0];
                        String centsValue = numberParts[1];
                        priceRow.setText(priceValue);
                        centsRow.setText(centsValue);
                        editPriceText.setText(priceValue + "." + centsValue);


                        // The lines are re-read after the price write so the recomputed total
                        // includes it.
                        items = getCartItems(cartId);
                        dynamicCatalogService.updateTotalCarts(cartId,items);
                        notifyChangeItemTotalGeneral();

                        notifyRefresh();
                        setIndicator();
                    }
                    // Returning false leaves the editor action unconsumed, so the default handling
                    // still runs.
                    return false;
                }
            });


            return v;
        }

    }

    /**
     * Implemented by the screen that opened the cart, and called when the user switches back to
     * the cart list.
     */
    public interface RefreshCartsListener{
        void refreshCartList();
    }

    /**
     * True when the current profile has a non-empty anonymousId. If the profile service throws
     * LeapException, the trace is printed and the user counts as named.
     */
    private boolean isUserAnonymous() {
        boolean uerAnonymous = false;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if(profile.anonymousId!=null && !profile.anonymousId.equals(""))
                uerAnonymous = true;
            else
                uerAnonymous = false;
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }


}
