/*
 * Shows the products of one stored cart in a list and lets the user change quantities, send the
 * order or open a catalog to add products. onViewCreated reads the cart's identity and flags from
 * the fragment arguments, builds the list adapter and calls refreshTotal. refreshTotal reloads the
 * cart_items rows through the content resolver, refills the adapter and redraws the price header.
 * The row add and delete buttons change a CartItem's quantity, write the row, the cart's total and
 * its extra_data JSON through updateCartItem or deleteCartItem, then refresh the list and notify a
 * registered listener. onResume rebuilds the action bar from the syncronized flag and cart type,
 * then the profiling button and the send button, in that order; the send action picks a checkout,
 * a send screen or a reflected products fragment from boolean resources.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.res.ResourcesCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.OrderPojo;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.ui.cashcarry.order.OrderDetailInfo;
import com.nordenia.networkbuilder.ui.cashcarry.order.PrivateOrderInfoFragment;
import com.nordenia.partyplanning.core.checkout.CartUtils;
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.partyplanning.core.checkout.entity.CheckOutPojo;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.CartItem;
import com.nordenia.stencil.lib.core.catalogs.entity.Catalog;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;

import org.json.JSONException;

/**
 * Lifecycle order matters: onCreateView inflates both the list layout and a spare action bar,
 * onViewCreated needs the injected services and the arguments, and onResume relies on the views
 * found in onViewCreated.
 */
public class OrdersItemFragment extends BaseFragment {

    /**
     * Key for every cart and cart_items query and update here; read from the "cartId" argument and
     * left at 0 when the fragment has no arguments.
     */
    private long cartId;
    /**
     * cartName and cartTotal come from the arguments and are handed on unchanged to the cart and
     * send screens; cartTotal also seeds the header price before refreshTotal overwrites it.
     */
    private String cartName;
    private String cartTotal;
    /**
     * Only forwarded in the send-list bundle; refreshTotal counts quantities into a local variable
     * of the same name, which leaves this field as received.
     */
    private int totalItems;
    /**
     * checkoutCart proceeds only when donations are not required or the donations catalog has at
     * least one product, e.g. required true with an empty donations catalog shows the info dialog
     * instead.
     */
    private boolean donationsRequired;
    private boolean hasDonations;

    private ListView orderItemsList;
    private TextView totalItemsTv;
    private TextView priceTvTitle;
    private TextView priceTv;
    private TextView centsTv;

    /**
     * Passed through unchanged to the products fragment and the send-list screen.
     */
    private String memeberType;
    /**
     * A value of 1 selects the separate cash-and-carry action bar in drawActionBar and makes
     * sendOrder pass fromCatalogs=false; any other value passes true.
     */
    private int cardType;
    /**
     * Bit 0 decides editing: when it is clear, rows get add and delete listeners and the action
     * bar offers checkout and send; when set, the list is read-only and drawActionBar picks a
     * view-only bar, e.g. 0 and 2 are editable while 1 and 3 are not.
     */
    private int syncronized;

    /**
     * Source of the HIDE_PRICE and HIDE_DISC flags read in onViewCreated.
     */
    @Inject
    private Application application;

    /**
     * Its settings list must be non-empty for checkoutCart to open the checkout.
     */
    @Inject
    private CommonsService commonModuleManager;
	/**
	 * Supplies the donations catalog id and the catalogs searched by goCatalog.
	 */
	@Inject
	private CatalogsService catalogsService;

    /**
     * When true, the header price and every row price are hidden; the views are made INVISIBLE, so
     * their space in the layout is kept.
     */
    private Boolean hidePriceCatalog;
    /**
     * When true, each row's buyer-type area is hidden instead of being filled from the item's
     * discriminator.
     */
    private boolean hideDiscriminators;

    /**
     * Inflated once per view creation with no parent, so drawActionBar can show the same instance
     * on every resume and compare against it by identity.
     */
    private View ccActionBarView;
    /**
     * Holds the bar that was on screen before ccActionBarView replaced it, so onDestroyView can
     * put it back; stays null in the other action bar branches.
     */
    private View currentActionBarView;

    /**
     * Empty-cart picture and text, shown by refreshViews only when the adapter has no rows.
     */
    private ImageView mBagimage;
    private TextView mBagtext;


    /**
     * Hidden by setProfiling whenever the profiling row is shown.
     */
    private TextView mLabProducts;

    /**
     * Notified after each quantity change in a row; set from outside through
     * setRefreshCartContentListener and may be null.
     */
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    /**
     * Handed to Cart.openCart; when onReloadData is called, this fragment is popped off the back
     * stack.
     */
    Cart.OnReloadDataListener onReloadDataListener = new Cart.OnReloadDataListener() {
        @Override
        public void onReloadData(Cursor data) {
            backFragment();
        }
    };


    /**
     * ccActionBarView is inflated here, before any resume, because drawActionBar may show it as
     * the custom action bar.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ccActionBarView = inflater.inflate(R.layout.cashcarry__order_view_actionbar, null, false);
        return inflater.inflate(R.layout.stencil__view_listorder_itemlist, container, false);
    }

    /**
     * Replaced by a fresh list on every refreshTotal; the adapter keeps the list it was built with
     * and gets the same CartItem objects copied in, so quantity changes made through a row reach
     * both.
     */
    private List<CartItem> items = new ArrayList<>();

    /**
     * Steps run in a fixed order: resource flags and arguments before the adapter, since row
     * binding reads hidePriceCatalog, hideDiscriminators and syncronized; the adapter and price
     * views before refreshTotal, which fills both.
     */
    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        donationsRequired = getResources().getBoolean(R.bool.PP_DONATIONS_REQUIRED);
        hideDiscriminators = application.getResources().getBoolean(R.bool.HIDE_DISC);

        // hasDonations is true only if the product price query returns a row for that catalog; a
        // null catalog id gives false.
        String donationsCatalogId = catalogsService.getDonationsCatalogId();
        hasDonations = containsProductInCatalog(donationsCatalogId);

        Bundle args = getArguments();
        if (args != null) {
            cartId          = args.getLong("cartId");
            cartName        = args.getString("cartName");
            cartTotal       = args.getString("total");
            totalItems      = args.getInt("totalItems");
            memeberType     = args.getString("MemberType");
            cardType        = args.getInt("cartType");
            syncronized     = args.getInt("sincronized");
            CartPreferences.setOrderId(getActivity(), String.valueOf(cartId));
        }

        // Built on the still empty items list; refreshTotal at the end of this method fills it.
        adapter =  new OrderItemsAdapter(getActivity(), R.layout.stencil__view_listorder_itemlist_item, items);

        orderItemsList = (ListView) view.findViewById(R.id.stencil__view_listorder_item_list);
        orderItemsList.setAdapter(adapter);

        priceTvTitle = (TextView)view.findViewById(R.id.textViewPriceViewCurrencySymbol);
        priceTv = (TextView) view.findViewById(R.id.textViewPriceViewPrice);
        centsTv = (TextView) view.findViewById(R.id.textViewPriceViewCents);

        // The header price first comes from the "total" argument; refreshTotal at the end of this
        // method overwrites both text views with the recomputed or stored total.
        String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        // refreshTotal writes the texts even while they are hidden, so only visibility changes
        // with this flag.
        if (hidePriceCatalog) {
            priceTvTitle.setVisibility(View.INVISIBLE);
            priceTv.setVisibility(View.INVISIBLE);
            centsTv.setVisibility(View.INVISIBLE);
        } else {
            priceTvTitle.setVisibility(View.VISIBLE);
            priceTv.setVisibility(View.VISIBLE);
            centsTv.setVisibility(View.VISIBLE);
            priceTv.setText(priceValue);
            centsTv.setText(centsValue);
        }

        // The shared list layout also carries a header title and a checkout button that this
        // screen does not use.
        view.findViewById(R.id.stencil__listorder_header_title).setVisibility(View.GONE);
        view.findViewById(R.id.stencil__checkout_order).setVisibility(View.GONE);
        mBagtext = (TextView) view.findViewById(R.id.cart_background_bag_text);
        mBagimage =(ImageView) view.findViewById(R.id.cart_background_bag);


        // Profiling views are only looked up here; setProfiling in onResume decides what they
        // show.
        mImgProfiling = (ImageView) view.findViewById(R.id.img_profiling);
        mImgProfilingAction = (ImageView) view.findViewById(R.id.img_next);
        mLabProfiling = (TextView) view.findViewById(R.id.lab_profiling);
        mLabProducts = (TextView) view.findViewById(R.id.lab_products);
        mLabProfilingTitle = (TextView) view.findViewById(R.id.lab_profiling_title);
        mLayoutProfilingButton = (RelativeLayout) view.findViewById(R.id.layout_profiling_button);
        final Button addProductButton = (Button)view.findViewById(R.id.stencil__add_product);
        addProductButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                goCatalog();
            }
        });


        // Loads the rows; an empty cart schedules a return to the previous screen about 300 ms
        // later.
        refreshTotal();

    }

    /**
     * Fixed section identifier reported to BaseFragment.
     */
    @Override
    public String getSectionId() {
        return "OrderProductsTable";
    }

    /**
     * Restores the action bar that the cardType 1 branch of drawActionBar replaced; without it the
     * cash-and-carry bar would remain after this view is gone.
     */
    @Override
    public void onDestroyView() {
        if (currentActionBarView != null) {
            ActionBarCustomizationUtil.showCustomActionBar(getActivity(), currentActionBarView);
        }
        super.onDestroyView();
    }

    /**
     * drawActionBar must run before refreshViews, which looks up the send button in whatever
     * custom action bar is showing at that moment.
     */
    @Override
    public void onResume() {
        super.onResume();
        drawActionBar();
        setProfiling();
        refreshViews();
    }

    /**
     * Pops synchronously, so the previous fragment is back on screen when the call returns.
     */
    private void backFragment() {
        getActivity().getSupportFragmentManager().popBackStackImmediate();
    }

    /**
     * Offline, only the no-connection dialog is shown. Online, R.bool.partyPlanning true goes to
     * checkoutCart; otherwise hasNetworkbuilder false opens SendCartFragment, and true hands the
     * items as JSON to the order flow. This test uses partyPlanning, while drawActionBar checks
     * HAS_PARTY_PLANNING.
     */
    private void sendOrder() {
        if (DeviceConnection.networkReachable()) {

        FragmentActivity ctx = getActivity();
        FragmentManager fm = ctx.getSupportFragmentManager();
        boolean hasNB = getResources().getBoolean(R.bool.hasNetworkbuilder);
        boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
        if (!hasPP) {
            if (!hasNB) {

                // commit() writes the Session flag synchronously before the send screen is added
                // over content_frame with a back stack entry.
                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", false).commit();
                SendCartFragment sendCartFragment =
                        new SendCartFragment();
                Bundle bundle = new Bundle();
                bundle.putString("cartId", cartId + "");
                // The send screen receives the cart id as a string and fromCatalogs true for every
                // cardType except 1.
                bundle.putBoolean("fromCatalogs", cardType!=1);
                sendCartFragment.setArguments(bundle);
                fm.beginTransaction()
                        .add(R.id.content_frame, sendCartFragment)
                        .addToBackStack(null).commit();
            } else {

                // The JSON is built from the items currently loaded, so quantities just changed in
                // the list are included.
                String goNbCheckinData = getJsonItems();

                // The flag and the JSON are committed to the Session preferences in two separate
                // edits and also given to the navigation manager.
                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putBoolean("TO_NB", true).commit();
                ctx.getSharedPreferences("Session", Context.MODE_PRIVATE).edit().putString("TO_NB_DATA", goNbCheckinData).commit();

                Bundle extra = new Bundle();
                MyOrderNavegationManager enm = new MyOrderNavegationManager(ctx);
                enm.setJsonData(goNbCheckinData);

                try {
                    String products_fragment_class = null;
                    // Takes the first entry of myorder_fragments whose class name ends with
                    // "ProductsFragment"; if none matches, the loop leaves the last entry in
                    // place, and the variable stays null only for an empty array.
                    String[] order_fragments = getResources().getStringArray(R.array.myorder_fragments);
                    for (int i = 0; i < order_fragments.length; i++) {
                        products_fragment_class = order_fragments[i];
                        if (products_fragment_class.endsWith("ProductsFragment")) {
                            break;
                        }
                    }

                    // With no items nothing is opened, but the method still returns here without
                    // showing any dialog.
                    if ((products_fragment_class != null) && (items.size() > 0)) {
                        Class fragmentClass = Class.forName(products_fragment_class);

                        // Reflection needs the named class to have an accessible no-argument
                        // constructor; class lookup, instantiation and JSON failures are only
                        // printed and the method ends with nothing shown.
                        Fragment fragment = (Fragment) fragmentClass.newInstance();

                        // The fragment finally added is whatever the navigation manager returns
                        // from next, not necessarily the instance just created.
                        fragment = enm.next(fragment);

                        extra.putString("MemberType", memeberType);
                        extra.putInt("cartType", cardType);

                        fragment.setArguments(extra);
                        ((MainActivity) getActivity()).addFragment2(fragment);
                    }

                    // Returns on both success and the empty-cart case, so neither reaches the
                    // catch blocks.
                    return;
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (java.lang.InstantiationException e) {
                    e.printStackTrace();
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                } catch (JSONException e) {
                    e.printStackTrace();
                }

            }
        } else {
            checkoutCart();
        }
        } else {
            showDialog();
        }
    }

    /**
     * Opens checkout only with at least one stored setting and the donations rule met; for
     * example, an empty settings list gives the data download dialog instead. Column 9 of
     * CartsQuery.PROJECTION on the cart row is passed as "extraData", with flags marking the call
     * as not coming from a catalog.
     */
    private void checkoutCart() {
            List<Setting> settings = commonModuleManager.getSettings();

            if (settings.size() > 0 && (!donationsRequired || hasDonations)) {
                ContentUriCarts content = new ContentUriCarts(getActivity());
                String selection = "cart_id=?";
                Cursor cursor = content.query(CartsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
                // Precondition: a cart row with this cartId exists, since the first row is read
                // directly.
                cursor.moveToFirst();
                String extraData = cursor.getString(9);
                cursor.close();
                Bundle extras = new Bundle();
                extras.putString("extraData", extraData);
                extras.putBoolean("extraBar", true);
                extras.putBoolean("extraFromCatalog", false);
                CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        null, getString(R.string.stencil__data_download), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
    }

    /**
     * Returns true when the product price query has at least one row whose products.catalogId
     * equals catalogId; a null id skips the query and a null cursor counts as no rows.
     */
    private boolean containsProductInCatalog(String catalogId){
        boolean containsProduct = false;
        if(catalogId!=null) {
            StencilContentUri content = new StencilContentUri(getActivity());
            String selection = "products.catalogId=?";
            Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(), ProductsQuery.PROJECTION,
                    selection, new String[]{catalogId}, null);
            if (cursor != null && cursor.moveToNext()) {
                containsProduct = true;
            }
            if (cursor != null) {
                cursor.close();
            }
        }
        return containsProduct;
    }

    /**
     * Builds the cart as JSON: a top-level "cartId", an "Order" object whose "OrderItems" array
     * holds one object per item, and a "TOTALS" object with every amount set to 0.0. Only Sku,
     * Qty, Price and Path carry item data, while PV, availQty, UV and BkOdrQty are written as 0.
     * For sku "A1", quantity 2 and basePrice "3.50" the entry is
     * {"Sku":"A1","Qty":2,"PV":0,"availQty":0,"UV":0,"BkOdrQty":0,"Price":3.5,"Path":...}.
     */
    private String getJsonItems() {
        JsonObject json = new JsonObject ();
        json.addProperty("cartId", cartId);

        JsonObject orderJson = new JsonObject();
        JsonArray orderItemsJsonArray = new JsonArray();

        CartItem productItem;
        JsonObject orderItemJson;

        Iterator<CartItem> iterator = items.iterator();
        while (iterator.hasNext()) {
            productItem = iterator.next();
            orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", productItem.sku);
            orderItemJson.addProperty("Qty", productItem.quantity);
            orderItemJson.addProperty("PV", 0);
            orderItemJson.addProperty("availQty", 0);
            orderItemJson.addProperty("UV", 0);
            orderItemJson.addProperty("BkOdrQty", 0);
            // basePrice must be a plain number with a dot decimal separator, or Double.parseDouble
            // throws NumberFormatException.
            orderItemJson.addProperty("Price", Double.parseDouble(productItem.basePrice));
            orderItemJson.addProperty("Path", productItem.drawablePath);

            orderItemsJsonArray.add(orderItemJson);
        }

        orderJson.add("OrderItems", orderItemsJsonArray);

        json.add("Order", orderJson);

        JsonObject totalsJson = new JsonObject();

        totalsJson.addProperty("initialOrderTaxesAmount" , 0.0);
        totalsJson.addProperty("total" , 0.0);
        totalsJson.addProperty("totalUv" , 0.0);
        totalsJson.addProperty("initialOrderTaxesPercent" , 0.0);
        totalsJson.addProperty("initialOrderPv" , 0.0);
        totalsJson.addProperty("subtotal" , 0.0);
        totalsJson.addProperty("initialOrderShippingCost" , 0.0);
        totalsJson.addProperty("autoshipOrderTaxesPercent" , 0.0);
        totalsJson.addProperty("autoshipOrderPv" , 0.0);
        totalsJson.addProperty("initialOrderShipTaxPercent" , 0.0);
        totalsJson.addProperty("initialOrderShippingTax" , 0.0);
        totalsJson.addProperty("autoshipOrderShipTaxPercent" , 0.0);
        totalsJson.addProperty("autoshipOrderShippingCost" , 0.0);
        totalsJson.addProperty("initialOrderSubtotal" , 0.0);
        totalsJson.addProperty("initialOrderTotal" , 0.0);
        totalsJson.addProperty("autoshipOrderShippingTax" , 0.0);
        totalsJson.addProperty("autoshipOrderUv" , 0.0);
        totalsJson.addProperty("autoshipOrderSubtotal" , 0.0);
        totalsJson.addProperty("initialOrderUv" , 0.0);
        totalsJson.addProperty("autoshipOrderTotal" , 0.0);
        totalsJson.addProperty("totalPv" , 0.0);
        totalsJson.addProperty("autoshipOrderTaxesAmount" , 0.0);

        json.add("TOTALS", totalsJson);

        return json.toString();
    }


    /**
     * Binds one CartItem per row; rows are recycled, and child views are cached as tags on the
     * row, keyed by their own ids, so later binds skip the lookups.
     */
    private class OrderItemsAdapter extends ArrayAdapter<CartItem> {

        private final LayoutInflater inflater;

        public OrderItemsAdapter(Context context, int textViewResourceId, List<CartItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        @Override
        public View getView(final int i, View view, final ViewGroup viewGroup) {

            View v = view;

            // Only a freshly inflated row gets its children looked up and stored; a recycled row
            // already carries them.
            if (v == null) {

                v = inflater.inflate(R.layout.stencil__view_listorder_itemlist_item, viewGroup, false);
                v.setTag(R.id.stencil__layout_parent, v.findViewById(R.id.stencil__layout_parent));
                v.setTag(R.id.stencil__view_listorder_item_listitem_title, v.findViewById(R.id.stencil__view_listorder_item_listitem_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_image, v.findViewById(R.id.stencil__view_listorder_item_listitem_image));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price_title, v.findViewById(R.id.stencil__view_listorder_item_listitem_price_title));
                v.setTag(R.id.stencil__view_listorder_item_listitem_price, v.findViewById(R.id.stencil__view_listorder_item_listitem_price));
                v.setTag(R.id.stencil__view_listorder_item_listitem_cents, v.findViewById(R.id.stencil__view_listorder_item_listitem_cents));
                v.setTag(R.id.stencil__view_listorder_item_listitem_sku, v.findViewById(R.id.stencil__view_listorder_item_listitem_sku));
                v.setTag(R.id.stencil__view_listorder_item_listitem_quantity, v.findViewById(R.id.stencil__view_listorder_item_listitem_quantity));
                v.setTag(R.id.stencil__view_listorder_item_listitem_delete, v.findViewById(R.id.stencil__view_listorder_item_listitem_delete));
                v.setTag(R.id.stencil__view_listorder_item_listitem_add, v.findViewById(R.id.stencil__view_listorder_item_listitem_add));
                v.setTag(R.id.stencil__dynamic_catalog_buyer_type, v.findViewById(R.id.stencil__dynamic_catalog_buyer_type));


                ValidatorUtils.getAllPopupEditTextFromView(v);
            }

            final LinearLayout tag = (LinearLayout) v.getTag(R.id.stencil__layout_parent);
            final ImageView picture = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_image);
            final TextView title = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_title);
            final TextView priceTitle = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price_title);
            final TextView price = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_price);
            final TextView cents = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_cents);
            final TextView sku = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_sku);
            final TextView qty = (TextView) v.getTag(R.id.stencil__view_listorder_item_listitem_quantity);
            final ImageView deletePic = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_delete);
            final ImageView addPic = (ImageView) v.getTag(R.id.stencil__view_listorder_item_listitem_add);
            final LinearLayout discriminatorView = (LinearLayout) v.getTag(R.id.stencil__dynamic_catalog_buyer_type);


            final CartItem item = getItem(i);

            // INVISIBLE keeps the buyer-type area's space, so rows line up whether or not
            // discriminators are shown.
            if(hideDiscriminators) {
                discriminatorView.setVisibility(View.INVISIBLE);
            } else {
                CustomerTypes.fillBuyerTypeLinearlayout(discriminatorView, item.discriminator);
            }

            String[] numberParts = NumberUtils.getDecimalNumberParts(item.basePrice);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // Decoded from the file on every bind; an empty or null path clears the image so a
            // recycled row does not keep the previous product's picture.
            if (item.drawablePath != null && !item.drawablePath.isEmpty()) {
                picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePath));
            } else {
                picture.setImageDrawable(null);
            }
            title.setText(item.description);

            if (hidePriceCatalog) {
                priceTitle.setVisibility(View.INVISIBLE);
                price.setVisibility(View.INVISIBLE);
                cents.setVisibility(View.INVISIBLE);
            } else {
                priceTitle.setVisibility(View.VISIBLE);
                price.setVisibility(View.VISIBLE);
                cents.setVisibility(View.VISIBLE);
                price.setText(priceValue);
                cents.setText(centsValue);
            }
            sku.setText(item.sku);
            // Quantities are padded to two digits, e.g. 3 shows as "03" and 12 as "12".
            qty.setText(String.format("%02d", item.quantity));

            // Only editable carts (bit 0 of syncronized clear) get listeners; read-only rows show
            // quantities but their buttons do nothing.
            if ((syncronized & 1)==0) {


                addPic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // The in-memory item changes first, so the text and updateCartItem see the
                        // new quantity; cartTotal "0" makes the method's base just quantity ×
                        // price, and the shared items list supplies the other lines. refreshTotal
                        // then reloads everything from the provider.
                        item.quantity++;
                        qty.setText(String.format("%02d", item.quantity));
                        updateCartItem(String.valueOf(cartId), item.sku, item.basePrice, String.valueOf(item.quantity), "0",items);
                        refreshTotal();
                        notifyRefresh();
                    }
                });

                deletePic.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // At zero the row is deleted instead of updated, and the "1" passed as
                        // quantity only feeds the returned difference. If this was the last row,
                        // refreshTotal finds none and schedules the return to the previous screen,
                        // and refreshViews shows the empty-cart picture.
                        item.quantity--;
                        qty.setText(String.format("%02d", item.quantity));
                        if (item.quantity == 0) {
                            deleteCartItem(String.valueOf(cartId), item.sku, item.basePrice, "1", "0",items);
                        } else
                            updateCartItem(String.valueOf(cartId), item.sku, item.basePrice, String.valueOf(item.quantity), "0",items);
                        refreshTotal();
                        notifyRefresh();
                        refreshViews();

                    }
                });

            }
            return v;


        }

    }

    /*Metodo: updateCartItem
	/ actualiza cantidad y total del producto
	*/
    public String updateCartItem(String cartId, String sku, String price, String qty, String cartTotal,List<CartItem> items){





        // Writes the new quantity to the cart_items row, then recomputes the cart's total and
        // patches the stored extra_data JSON; it returns cartTotal plus qty × price as a
        // dot-decimal string. Any minus sign is stripped before storing, e.g. "-2" is stored as
        // "2".
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereUpdateItem = "cart_id=? AND sku=?";
        ContentValues values = new ContentValues();
        values.put("quantity", qty.replace("-",""));
        getActivity().getContentResolver().update(content.getCartItemsUri(), values, whereUpdateItem, new String[]{cartId, sku});

        // mult and sum both format with the default locale, so commas are replaced by dots on the
        // way in and out. Example: cartTotal "0", qty "3", price "2.50" gives mult "7.50" (or
        // "7,50", turned into "7.50") and s = "7.50".
        String s = sum(cartTotal,mult(qty,price).replace(",",".")).replace(",",".");

        double totalProducts = Double.parseDouble(s);
        if(items!=null) {
            for(CartItem productItem: items){
                if(!sku.equals(productItem.sku)){
                    totalProducts+=Double.parseDouble(productItem.basePrice) * productItem.quantity;
                }
            }
        }


        String whereUpdate = "cart_id=?";
        ContentValues values1 = new ContentValues();
        // When items is given, the stored total is String.valueOf of the double, e.g. "11.5";
        // without items it is the two-decimal s.
        values1.put("total", items!=null?String.valueOf(totalProducts):s);
        CartUtils cartUtils = new CartUtils(getActivity());
        String jsondata = cartUtils.getExtraData(cartId);

        // Every OrderItem with the same Sku gets the new Qty, and subtotal and total are both set
        // to the new cart total. If no OrderItem matches, the totals stay as they were but
        // extra_data is still rewritten; a null parse leaves extra_data untouched.
        CheckOutPojo orderPojo = gson.fromJson(jsondata, CheckOutPojo.class);
        if (orderPojo != null) {
            for (OrderItem orderItem : orderPojo.Order.OrderItems){
                if(orderItem.Sku.equals(sku)){
                    // In the row handlers qty comes from String.valueOf of an int, so parseInt
                    // succeeds there.
                    orderItem.Qty = Integer.parseInt(qty);
                    orderPojo.totals.subtotal = items!=null?totalProducts:Double.valueOf(s);
                    orderPojo.totals.total = orderPojo.totals.subtotal;
                }
            }

            values1.put("extra_data",gson.toJson(orderPojo ));
        }
        content.update(values1, whereUpdate, new String[]{cartId});


	// Callers get s, not the item-wide total written to the cart row.
	return s;
    }


    /**
     * Adds two dot-decimal strings; the result uses String.format with the default locale, so it
     * may contain a comma, e.g. "1.5" and "2" give "3.50" or "3,50". If a fails to parse, both
     * operands stay 0.0; if only b fails, a is kept and b counts as 0.
     */
    private String sum(String a, String b){
	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
	otherSymbols.setDecimalSeparator('.');
	DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
	double a1 = 0.0;
	double b1 = 0.0;
	try {
	    a1 = df.parse(a).doubleValue();
	    b1 = df.parse(b).doubleValue();
	}
	catch (ParseException e) {
	    e.printStackTrace();
	}

	return String.format("%.2f",a1+b1);

    }

    /*Metodo: deleteCartItem
	/ elimina un producto de la orden
	*/
    public String deleteCartItem(String cartId, String sku, String price, String qty, String cartTotal, List<CartItem> items){
        // Removes the cart_items row for this sku, recomputes the cart total from the remaining
        // items and drops the sku from the stored extra_data JSON. The returned s is cartTotal −
        // qty × price, e.g. "0", "1", "2.50" gives -2.50 in locale formatting.
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String whereDelete = "cart_id=? AND sku=?";
        getActivity().getContentResolver().delete(content.getCartItemsUri(), whereDelete, new String[] {cartId, sku});


        String s = rest(cartTotal, mult(qty, price));

        // Sums basePrice × quantity over items with a different sku; for example, one other item 1
        // × "4.00" gives 4.0, stored as "4.0". With items null, the difference s is stored
        // instead.
        double totalProducts = 0;
        if(items!=null) {
            for(CartItem productItem: items){
                if(!productItem.sku.equals(sku))
                    totalProducts+=Double.parseDouble(productItem.basePrice) * productItem.quantity;
            }
        }

        String whereUpdate = "cart_id=?";
        ContentValues values = new ContentValues();
        values.put("total", items!=null?String.valueOf(totalProducts):s);

        CartUtils cartUtils = new CartUtils(getActivity());
        String jsondata = cartUtils.getExtraData(cartId);

        CheckOutPojo orderPojo = gson.fromJson(jsondata, CheckOutPojo.class);

        if (orderPojo != null) {
            // iterator.remove drops every OrderItem with the same Sku during iteration without a
            // ConcurrentModificationException. Unlike updateCartItem, the totals inside extra_data
            // are not changed here.
            Iterator<OrderItem> iterator = orderPojo.Order.OrderItems.iterator();
            OrderItem item;
            while (iterator.hasNext()) {
                item = iterator.next();
                if(item.Sku.equals(sku)){
                    iterator.remove();
                }
            }


            values.put("extra_data",gson.toJson(orderPojo ));
        }
        content.update(values, whereUpdate, new String[]{cartId});
        return s;
    }

    /**
     * Multiplies two dot-decimal strings and formats the product with two decimals in the default
     * locale. When the formatted text holds more than one comma, it is cut to the part before the
     * first comma plus that comma and one digit. Parse failures behave as in sum.
     */
    private String mult(String a, String b){
	DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
	otherSymbols.setDecimalSeparator('.');
	DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
	double a1 = 0.0;
	double b1 = 0.0;
	try {
	    a1 = df.parse(a).doubleValue();
	    b1 = df.parse(b).doubleValue();
	}
	catch (ParseException e) {
	    e.printStackTrace();
	}
	String mult = String.format("%.2f",a1*b1);
	if(countDecimal(mult)>1){
	    int index = mult.indexOf(",");
	    if(index>0){
		mult = mult.substring(0,index+2);
	    }
	}
	return mult;
    }
    /**
     * Counts comma characters in the string, e.g. "7,50" gives 1 and "7.50" gives 0.
     */
    private int countDecimal(String mult){
	int counter = 0;
	for(int i=0;i<mult.length();i++){
	    if(mult.charAt(i) == ','){
		counter++;
	    }
	}
	return counter;
    }

    /**
     * Lets the owner of this fragment be told when quantities change; passing null stops the
     * notifications.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        this.refreshContentListener = listener;
    }

    private void notifyRefresh() {
        if (refreshContentListener != null)
            refreshContentListener.refreshCartList();
    }

    /**
     * Works on whichever custom action bar is showing, so it must follow drawActionBar. With rows
     * present the send button shows and the empty-cart picture and text are hidden; with none the
     * send button is GONE and the picture and text appear.
     */
    private void refreshViews() {
        View mActionBview = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
        TextView btnSend = (TextView) mActionBview.findViewById(R.id.actionbar_right);
        if(adapter.getCount()>0){
        			btnSend.setVisibility(View.VISIBLE);
        			mBagimage.setVisibility(View.INVISIBLE);
        			mBagtext.setVisibility(View.INVISIBLE);
        		}
        		else{
        			btnSend.setVisibility(View.GONE);
        			mBagimage.setVisibility(View.VISIBLE);
        			mBagtext.setVisibility(View.VISIBLE);
        		}
    }

    /**
     * Subtracts b from a under the same parsing and formatting rules as sum, e.g. "5" and "2.5"
     * give "2.50" or "2,50".
     */
    private String rest(String a, String b){
        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#",otherSymbols);
        double a1 = 0.0;
        double b1 = 0.0;
        try {
            a1 = df.parse(a).doubleValue();
            b1 = df.parse(b).doubleValue();
        }
        catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format("%.2f",a1-b1);
    }


    /**
     * Given to CartFragment.openCart; a refresh from that cart screen reloads the rows and header
     * total here.
     */
    CartFragment.RefreshCartsListener refreshCartListener = new CartFragment.RefreshCartsListener() {
        @Override
        public void refreshCartList() {
            refreshTotal();
        }
    };

    /**
     * Given to Cart.openCart for the party planning cart, with the same reload effect.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener(){
        @Override
        public void refreshCartList() {
            refreshTotal();
        }
    };

    /**
     * Created in onViewCreated; refreshTotal and refreshViews must not run before that.
     */
    private OrderItemsAdapter adapter;

    /**
     * Reloads the rows, refills the adapter and sums basePrice × quantity. The header shows the
     * carts table's stored total when it is positive and differs from that sum, otherwise the sum;
     * for example, a sum of 11.5 with 12.0 stored shows 12.0, and with 0 stored shows 11.5.
     */
    private void refreshTotal() {

        items = getOrderItems(cartId);
        // clear and addAll act on the adapter's own list, which then holds the same CartItem
        // objects as items.
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();

        double total = 0d;
        int totalItems = 0;
        double price;

        for(CartItem cartItem: items) {
            // basePrice is parsed as a dot-decimal number, and a malformed value throws here.
            price = Double.parseDouble(cartItem.basePrice);
            total += price * cartItem.quantity;

            totalItems += cartItem.quantity;
        }

        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(String.valueOf(cartId));

        String[] numberParts;

        if(totalGerenal>0 && totalGerenal!=total) {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        } else {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(total));
        }
        String priceValue = numberParts[0];
        String centsValue = numberParts[1];

        priceTv.setText(priceValue);
        centsTv.setText(centsValue);
    }


    /**
     * Maps each row of CartItemsQuery.PROJECTION by fixed column index: 1 description, 2 quantity,
     * 4 base price, 5 sku, 6 drawable path, 7 discriminator. An empty result posts backFragment to
     * a Handler on the calling thread's looper, 300 ms later, so an empty or emptied cart leaves
     * this screen.
     */
    private List<CartItem> getOrderItems(long cartId){

        StencilContentUri content = new StencilContentUri(getActivity());
        List<CartItem> list = new ArrayList<>();
        String selection = "cart_id=?";
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection,
                new String[]{String.valueOf(cartId)}, null);
        CartItem item;

        while (cursor.moveToNext()) {

            item = new CartItem();
            item.sku = cursor.getString(5);
            item.basePrice = cursor.getString(4);
            item.description = cursor.getString(1);
            item.quantity = cursor.getInt(2);
            item.drawablePath = cursor.getString(6);
            item.discriminator = cursor.getString(7);
            list.add(item);
        }

        if(cursor!=null) {
            cursor.close();
        }
        if(list.size()==0){

            // The pop runs after the current call returns, so refreshTotal still finishes with the
            // empty list first.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    backFragment();
                }
            }, 300);

        }
        return list;
    }

    /**
     * No-connection dialog with OK and No buttons, raised by sendOrder when the network is
     * unreachable; it uses request code 0 with this fragment as target.
     */
    private void  showDialog(){

        String title = getString(R.string.stencil__myoder_not_connection_title);
        String messageError = getString(R.string.stencil__myoder_not_connection_message);

        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_GENERAL, title,
                messageError, getString(android.R.string.ok), getString(android.R.string.no),null);
        showDialogOnTop(myAlertDialogFragment);
    }


    /**
     * Builds one of four bars. With bit 0 of syncronized clear, an editable bar whose title link
     * opens the cart, right button sends and left button goes back. Otherwise, syncronized exactly
     * 1 with HAS_PARTY_PLANNING gives a view bar whose right button still sends; cardType 1 shows
     * the cash-and-carry bar built from the cart's stored order data; anything else gives a title
     * with a back button, e.g. syncronized 3 with cardType 2.
     */
    private void drawActionBar() {

        if ((syncronized & 1)==0) {
            String titleName = cartName;
            String rightLink = "";

            String titleLink = getResources().getString(R.string.order_checkout);
            // Party planning builds use Cart.openCart with refreshCartsListener and
            // onReloadDataListener, others use CartFragment.openCart with refreshCartListener, so
            // each cart screen reports back through its own callback type.
            OnClickListener titleOnClickListener = new OnClickListener() {
                @Override
                public void onClick(View v) {
                    boolean hasPP = getResources().getBoolean(R.bool.HAS_PARTY_PLANNING);
                    if (hasPP) {
                    	Cart.openCart(String.valueOf(cartId), "0", cartName, cartTotal,
                                refreshCartsListener, onReloadDataListener, getActivity());
                        showActionBar(false);

                    } else {
                        CartFragment.openCart(getActivity(),String.valueOf(cartId), cartName, cartTotal, refreshCartListener);
                        showActionBar(false);

                    }
                }
            };

            // No item count badge is passed to the bar.
            int qtyItems = 0;
            OnClickListener rightOnCLickListener = new OnClickListener() {
                @Override
                public void onClick(View view) {


                    sendOrder();
                }
            };


            OnClickListener leftOnClickListener = new OnClickListener() {

                @Override
                public void onClick(View v) {
                    backFragment();
                }
            };

            ActionBarCustomizationUtil.makeActionBar(titleName, titleOnClickListener, titleLink, qtyItems, rightOnCLickListener, rightLink, R.drawable.back_big, leftOnClickListener, getActivity());


            // Looked up after makeActionBar, so the icon belongs to the bar just built; it is
            // hidden below when HAS_PARTY_PLANNING is false.
            View mActionBarView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
            ImageView imgDelete = (ImageView) mActionBarView.findViewById(R.id.actionbar__delete);
            imgDelete.setImageResource(R.drawable.ic_update_order);


            // Applies the empty or non-empty state to the send button of the bar just made.
            refreshViews();

            if (!getResources().getBoolean(R.bool.HAS_PARTY_PLANNING)) {
                imgDelete.setVisibility(View.INVISIBLE);
            }
        } else {
            // Only syncronized exactly 1 takes this bar; other odd values fall through to the
            // cardType test.
            if ((syncronized == 1) && getResources().getBoolean(R.bool.HAS_PARTY_PLANNING)) {

                ActionBarCustomizationUtil.makeActionBar(cartName, null,
                        getResources().getString(R.string.orders_view), 0, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                sendOrder();
                            }
                        }, "", R.drawable.back_big, new OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                backFragment();
                            }
                        }, getActivity());


                View mActionBarView = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
                ImageView imgDelete = (ImageView) mActionBarView.findViewById(R.id.actionbar__delete);
                imgDelete.setImageResource(R.drawable.ic_update_order);
            } else {
                // Keeps the previously shown bar only if it is not already ccActionBarView, so a
                // second resume does not overwrite the saved bar with this one.
                if (cardType == 1) {
                    View shownBar = ActionBarCustomizationUtil.getCustomActionBarView(getActivity());
                    if (shownBar != ccActionBarView) {
                        currentActionBarView = shownBar;
                    }
                    ContentUriCarts content = new ContentUriCarts(getActivity());
                    String selection = "cart_id=?";
                    // Column 9 of the cart row holds the order JSON used both for the order
                    // details and for the credit button; the row for cartId must exist.
                    Cursor cursor = content.query(CartsQuery.PROJECTION, selection, new String[]{String.valueOf(cartId)}, null);
                    cursor.moveToFirst();
                    final String extraData = cursor.getString(9);
                    OrderPojo lOrderPojo = gson.fromJson(extraData, OrderPojo.class);
                    cursor.close();

                    ActionBarCustomizationUtil.showCustomActionBar(getActivity(), ccActionBarView);

                    View viewCart = ccActionBarView.findViewById(R.id.actionbar_right);
                    // On this bar, actionbar_right opens the stored order details instead of
                    // sending.
                    viewCart.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            PrivateOrderInfoFragment.viewOrder(getActivity(), extraData);
                        }
                    });

                    View viewSendList = ccActionBarView.findViewById(R.id.actionbar__order_sendlist);
                    viewSendList.setOnClickListener(new OnClickListener() {
                        public void onClick(View view) {
                            // Replaces the content with the send screen, passing every argument
                            // this fragment received plus sendCart=2 and fromCatalogs=false.
                            SendCartFragment sendCartFragment = new SendCartFragment();
                            FragmentManager fm = getActivity().getSupportFragmentManager();
                            Bundle bundle = new Bundle();

                            bundle.putString("cartId", String.valueOf(cartId));
                            bundle.putBoolean("fromCatalogs", false);
                            bundle.putInt("sendCart", 2);
                            bundle.putString("cartName",cartName);
                            bundle.putString("total", cartTotal);
                            bundle.putInt("totalItems",totalItems);
                            bundle.putString("MemberType",memeberType);
                            bundle.putInt("cartType",cardType);
                            bundle.putInt("sincronized",syncronized);

                            sendCartFragment.setArguments(bundle);
                            fm.beginTransaction().replace(R.id.content_frame, sendCartFragment)
                                    .addToBackStack(null).commit();
                        }
                    });

                    View viewBack = ccActionBarView.findViewById(R.id.actionbar_left);
                    viewBack.setOnClickListener(new OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            backFragment();
                        }
                    });
                    View paymentsView = ccActionBarView.findViewById(R.id.actionbar__order_credit);

                    // The credit entry appears only when the stored initial order's CreditAmount
                    // is positive; 0 hides it with GONE.
                    paymentsView.setVisibility(lOrderPojo.totals.initialOrderTotals.CreditAmount > 0 ? View.VISIBLE : View.GONE);
                    paymentsView.setOnClickListener(new OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            OrderDetailInfo.openCreditCart(getActivity(),String.valueOf(cartId),"","");
                        }
                    });
                } else {
                    // Read-only carts that match no other branch get a plain title bar with only a
                    // back button.
                    ActionBarCustomizationUtil.makeActionBar(cartName, "", 0, null,
                            "", R.drawable.back_big, new OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    backFragment();
                                }
                            }, getActivity());
                }
            }
        }
    }

    private TextView mLabProfiling;
    private TextView mLabProfilingTitle;
    private ImageView mImgProfiling;
    private ImageView mImgProfilingAction;
    private RelativeLayout mLayoutProfilingButton;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	/**
	 * optional = true lets injection succeed with no binding, leaving this field null.
	 */
	@Inject(optional = true)
    private ProfilingInfoInterface profilingInfoInterface;

    /**
     * The profiling row appears only when Utils.hasProfiling is true and the user is not
     * anonymous. With no stored extra data it shows the default type without a title; with extra
     * data but no profileDetails it adds the title, and in both cases a click opens
     * ProfilingFragment. With profile details it shows the capitalized Classification and its
     * icon, switches the action icon to a menu and passes clicks to profilingInfoInterface.
     */
    private void setProfiling() {

        CartUtils mCartUtils = new CartUtils(getActivity());

        if(Utils.hasProfiling(getActivity()) && !isUserAnonymous()){

            if(mLabProducts!=null) {
                mLabProducts.setVisibility(View.GONE);
            }
            mLayoutProfilingButton.setVisibility(View.VISIBLE);
            Gson gson = new Gson();
            CheckOutPojo dataCart = gson.fromJson(mCartUtils.getExtraData(String.valueOf(cartId)), CheckOutPojo.class);

            if (dataCart==null) {
                mLabProfiling.setText(R.string.profiling__default_profiling_type);
                mLabProfilingTitle.setVisibility(View.GONE);
                mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));
                mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        goToProfilingFragment();
                    }
                });
            }else {
                ProfilingDetail profilingDetails = dataCart.profileDetails;

                if (profilingDetails==null){
                    mLabProfilingTitle.setVisibility(View.VISIBLE);
                    mLabProfilingTitle.setText(R.string.profiling__profiling_title);
                    mLabProfiling.setText(R.string.profiling__default_profiling_type);
                    mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));
                    mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            goToProfilingFragment();
                        }
                    });
                }else{

                    profilingInfoInterface.setPopupMenu(getActivity(), String.valueOf(cartId), false);

                    String classification = profilingDetails.profile.get("Classification");
                    // Capitalizes only the first letter, e.g. "gold" becomes "Gold".
                    mLabProfiling.setText(classification.substring(0,1).toUpperCase()+classification.substring(1));
                    if (mImgProfilingAction!=null) {
                        mImgProfilingAction.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_menu_menu, null));
                    }
                    mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(),profilingDetails.profile.get("Classification")));
                    mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {

                            @Override
                            public void onClick(View view) {
                                profilingInfoInterface.onProfilingButtonClick(view);
                                // After the interface handles the click, the back stack listener
                                // shows the action bar again once the count returns to two
                                // entries.
                                addBackStack();
                            }
                    });
                }
            }
        }else {
            mLayoutProfilingButton.setVisibility(View.GONE);
        }
    }



    /**
     * True when the current profile carries a non-empty anonymousId; a LeapException from the
     * profile service is printed and gives false.
     */
    public boolean isUserAnonymous(){
        boolean uerAnonymous = false;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (profile.anonymousId!=null && !profile.anonymousId.equals("")){
                uerAnonymous =  true;
            } else {
                uerAnonymous = false;
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
        return uerAnonymous;
    }

    /**
     * Adds the profiling screen for this cart id and arranges for the action bar to return when
     * the back stack falls back to two entries.
     */
    private void goToProfilingFragment(){
        ProfilingFragment profilingFragment = ProfilingFragment.newInstance(false, true, false, String.valueOf(cartId));
        ((BaseFragmentActivity) getActivity()).addFragment2(profilingFragment);
        addBackStack();
    }

    /**
     * The listener runs on every back stack change; once the count is exactly 2 it shows the
     * action bar and unregisters itself. The null check covers changes after this fragment is
     * detached.
     */
    private void addBackStack(){
        getFragmentManager().addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if(getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 2) {
                    showActionBar(true);
                    getFragmentManager().removeOnBackStackChangedListener(this);
                }
            }
        });
    }

	/**
	 * Opens each catalog whose asset custom9 contains "default", with party id "0" and product
	 * count 0. An activity starts only for dynamic catalogs, or for dynamic books on non-tablet
	 * devices, and several matching catalogs each start one.
	 */
	private void goCatalog(){
		List<Catalog> catalogs  = catalogsService.getCatalogs();
		for(Catalog catalog: catalogs){
			if(catalog.getAsset().custom9.contains("default")){
				String name = catalog.getContent().assetId;
				// The catalog id is the asset id minus its last six characters, e.g. "abcdefghij"
				// gives "abcd".
				String catalogName = name.substring(0,name.length()-6);
				String contentPath = catalog.getContent().contentPath;
				String preview = catalog.getPreviewImagePath();
				boolean bookdynamic = catalog.isBookDynamic();
				boolean bookproducts = catalog.isBookWithProducts();
				boolean bookresources = catalog.hasReources();
				boolean dynamic = catalog.isDynamic();
				Bundle args = new Bundle();
				args.putString("catalogId", catalogName);
				// The title is custom1 with every "Name:" removed and the surrounding whitespace
				// trimmed, e.g. "Name: Spring" gives "Spring".
				args.putString("title", catalog.getContent().custom1.replaceAll("Name:","").trim());
				args.putString("name", catalogName);
				args.putString("file", contentPath);
				args.putString("preview", preview);
				args.putBoolean("bookdynamic", bookdynamic);
				args.putBoolean("bookproduct", bookproducts);
				args.putBoolean("bookresources", bookresources);
				args.putBoolean("dynamic", dynamic);
				args.putString("partyid", String.valueOf(0));
				args.putInt("productscount", 0);


				if (dynamic || (bookdynamic && !getResources().getBoolean(R.bool.isTablet))) {
					Intent catalogActivity = new Intent(getActivity(), DynamicCatalogActivity.class);
					catalogActivity.putExtras(args);
					startActivity(catalogActivity);
				}
			}
		}
	}

}
