/*
 * Shows one stored cart as a list of product rows and lets the user change quantities, edit or
 * discount each row's unit price, override the cart total, delete the cart, check out or send it.
 * Rows are read through the content resolver by cart_id. Every change is written back first, then
 * the rows are re-read, the cart's stored total is rewritten, and the views are refreshed. The
 * three refresh listeners are told about the change, and setIndicator recomputes a red, yellow or
 * green margin light from the displayed total. The fields editTextSelected, priceLayoutSelected
 * and priceViewSelected are shared by the total editor and every row editor, so only one price
 * editor is open at a time.
 */
package com.nordenia.networkbuilder.ui.order;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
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
import com.nordenia.partyplanning.core.checkout.CheckOutCartFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.Cart;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.DynamicCatalogListFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.SendCartFragment;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * The fragment is its own dialog listener. deleteCart passes this instance to
 * MyAlertDialogFragment, and the confirm button comes back through onPositiveClick with the dialog
 * id.
 */
public class CartFragment extends BaseFragment implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * These are the Bundle keys read in onViewCreated. Any caller building the arguments must use
     * these same keys, as openCart does.
     */
    public static final String EXTRA_CART_ID = "cartId";
    public static final String EXTRA_CART_NAME = "cartName";
    public static final String EXTRA_CART_TOTAL = "total";
    public static final String EXTRA_TYPE_DYNAMICCATALOG = "type";
    /**
     * These are the values stored under EXTRA_TYPE_DYNAMICCATALOG. onResume and onStop compare the
     * stored value with the literal 1, so only DYNAMIC_CATALOG hides the action bar while this
     * screen is resumed.
     */
    public static final int DYNAMIC_CATALOG = 1;
    public static final int DYNAMIC_CATALOG_LIST = 2;

    /**
     * This id is handed to the delete confirmation dialog and matched in onPositiveClick. Any
     * other id reaching that method does nothing.
     */
    private static int DIALOG_DELETE_ORDER = 8;

    private CartItemsAdapter adapter;
    private ListView cartItemsList;
    /**
     * Holds the cart rows last read from the provider. The adapter starts out sharing this list.
     * notifyChange and several handlers later replace it with a fresh getCartItems result, which
     * is then passed to updateCartItem and deleteCartItem for their total calculation.
     */
    private List<ProductItem> items;
    private TextView totalTitle;
    private TextView total;
    private TextView cents;
    private ImageView imageEditPriceTotal;
    private ImageView imageResetPriceTotal;
    private PopupEditText editPriceTotal;
    private Button mBtnCheckout;
    private ImageView mImgSend;
    private String cartId;
    private String cartName;
    private String cartTotal;
    private TextView titleTv;
    /**
     * These configuration flags are read from resources once per onViewCreated. hideEditPrice
     * suppresses both the total's and each row's edit icons and the long-press discount menu.
     */
    private boolean hidePriceCatalog;
    private boolean hideEditPrice;
    private boolean hideTrafficLight;
    /**
     * acceptableMarginPercentage plus or minus tolerancePercentage forms the yellow band in
     * setIndicator. For example, 20 and 5 give a band of 15 to 25.
     */
    private int acceptableMarginPercentage;
    private int tolerancePercentage;
    /**
     * Holds the discount rates from PERCENTAGE_LISTS, used both as labels and as percentages. The
     * row binder reads indexes 0, 1 and 2, so the array needs at least three entries.
     */
    private String[] percentages;
    private ImageView imageRed;
    private ImageView imageYellow;
    private ImageView imageGreen;
    private LinearLayout layoutLight;
    private int typeDynamicCatalog;
    /**
     * These three fields remember the price editor that is currently open. Each one holds the edit
     * text, the price layout and the second price view that the editor hid. Opening another editor
     * first hides the remembered edit text and makes the other two visible again.
     */
    private View priceViewSelected;
    private View priceLayoutSelected;
    private View editTextSelected;

    @Inject
    private TTAHelper ttaService;
    @Inject
    private Application application;
    @Inject
    private AuthenticatorService authenticatorService;

    /**
     * This price list name is paired with a sku in getAmountProduct to look up the member price
     * used as cost in the margin calculation.
     */
    private String memberPrice;

    /**
     * A new Cart is created in every onViewCreated and is only consulted to decide whether the
     * delete icon is shown.
     */
    private Cart mCart;
    /**
     * This listener and the two below are called by notifyRefresh. Any of them may be null, and
     * null ones are skipped.
     */
    private RefreshCartsListener refreshCartsListener;
    private DynamicCatalogFragment.RefreshCartContentListener refreshContentListener;
    private DynamicCatalogListFragment.RefreshCartListContentListener refreshListContentListener;

    /**
     * Builds the fragment with its cart arguments and swaps it into content_frame with replace.
     * The transaction goes on the back stack, so closeFragment's popBackStack returns to the
     * previous screen. The type is always DYNAMIC_CATALOG, so the action bar is hidden while this
     * cart is resumed.
     */
    public static void openCart(FragmentActivity activity, String cartId, String cartName, String cartTotal, RefreshCartsListener listener) {
        CartFragment cartFragment = new CartFragment();
        Bundle args = new Bundle();
        args.putString(CartFragment.EXTRA_CART_ID, cartId);
        args.putString(CartFragment.EXTRA_CART_NAME, cartName);
        args.putString(CartFragment.EXTRA_CART_TOTAL, cartTotal);
        args.putInt(CartFragment.EXTRA_TYPE_DYNAMICCATALOG, DYNAMIC_CATALOG);
        cartFragment.setArguments(args);
        cartFragment.setRefreshCartsListener(listener);
        FragmentManager fm = activity.getSupportFragmentManager();
        fm.beginTransaction()
                .replace(R.id.content_frame, cartFragment)
                .addToBackStack(null)
                .commit();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The layout is inflated with attachToRoot false because the fragment manager attaches the
        // returned view itself.
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_cart, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        mCart = new Cart();
        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        hideEditPrice = application.getResources().getBoolean(R.bool.HIDE_EDIT_PRICE_SHOPFACTOR);
        hideTrafficLight = application.getResources().getBoolean(R.bool.HIDE_TRAFFIC_LIGHT);
        acceptableMarginPercentage = application.getResources().getInteger(R.integer.ACCEPTABLE_MARGIN_PERCENTAGE);
        tolerancePercentage = application.getResources().getInteger(R.integer.TOLERANCE_PERCENTAGE);
        percentages = application.getResources().getStringArray(R.array.PERCENTAGE_LISTS);
        memberPrice = application.getResources().getString(R.string.MEMBER_PRICE);

        // hasCashCarry is captured by the checkout click listener below, so its value is fixed for
        // this view's lifetime.
        boolean hasCashCarry = getResources().getBoolean(R.bool.cashCarry);
        boolean showShoppingCart = getResources().getBoolean(R.bool.SHOW_SHOPPING_CART);

        // Without arguments the total shows "0" and "00". With arguments the EXTRA_CART_TOTAL
        // string is split by NumberUtils into a whole part and a cents part. These values are
        // later overwritten by notifyChange, which reads the stored total.
        String priceValue = "0";
        String centsValue = "00";
        Bundle args = getArguments();
        if (args != null) {
            cartId = args.getString(CartFragment.EXTRA_CART_ID);
            cartName = args.getString(CartFragment.EXTRA_CART_NAME);
            cartTotal = args.getString(CartFragment.EXTRA_CART_TOTAL);
            typeDynamicCatalog = args.getInt(CartFragment.EXTRA_TYPE_DYNAMICCATALOG);
            String[] numberParts = NumberUtils.getDecimalNumberParts(cartTotal);
            priceValue = numberParts[0];
            centsValue = numberParts[1];
        }
        // The rows must be loaded before the adapter is built, because the adapter is constructed
        // over this list.
        items = getCartItems(cartId);

        titleTv = (TextView) view.findViewById(R.id.stencil__title_textview);

        adapter = new CartItemsAdapter(getActivity(), R.layout.stencil__view_item, items);
        cartItemsList = (ListView) view.findViewById(R.id.stencil_cart_items_list);
        cartItemsList.setAdapter(adapter);
        totalTitle = (TextView) view.findViewById(R.id.titleSendCartTextView);
        total = (TextView) view.findViewById(R.id.stencil__total_textview);
        cents = (TextView) view.findViewById(R.id.stencil__total_cents_textview);
        imageEditPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_edit_price_total_image);
        imageResetPriceTotal = (ImageView) view.findViewById(R.id.stencil__dynamic_reset_price_total_image);
        // The icon starts in its unedited state. notifyChange at the end of this method switches
        // it if the stored total differs from the row sum.
        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
        imageEditPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Any other open editor is closed first, and the views it hid are restored, so the
                // row editors and the total editor never show at the same time.
                if(editTextSelected != null) {
                    editTextSelected.setVisibility(View.GONE);
                    priceLayoutSelected.setVisibility(View.VISIBLE);
                    priceViewSelected.setVisibility(View.VISIBLE);
                }
                // The total editor registers itself in the shared trio, with total and cents as
                // the views to restore when another editor opens.
                editTextSelected = editPriceTotal;
                priceLayoutSelected = total;
                priceViewSelected = cents;
                total.setVisibility(View.GONE);
                cents.setVisibility(View.GONE);
                editPriceTotal.setVisibility(View.VISIBLE);
                editPriceTotal.requestFocus();
                // showKeyboard toggles the soft keyboard with SHOW_FORCED instead of showing it
                // only for the focused field.
                showKeyboard();
            }
        });
        imageResetPriceTotal.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Discards a hand-entered cart total and restores the sum of Price times Qty over
                // the stored rows. On phones the edit icon reappears and the reset icon hides. On
                // tablets both icons keep their current visibility.
                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                if(!isTablet()) {
                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                    imageResetPriceTotal.setVisibility(View.GONE);
                }
                // The rows are re-read from the provider because the in-memory list may hold
                // prices or quantities that were changed since it was loaded.
                items = getCartItems(cartId);
                Double totalGeneral = 0.0;
                for (ProductItem productItem : items) {
                    totalGeneral += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
                }

                // The sum is stored as String.valueOf of the double. For example, rows 2 x 10.0
                // and 1 x 5.5 store "25.5", which is then split for display.
                updateTotalCarts(cartId, String.valueOf(totalGeneral));
                String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                String priceValue = numberParts[0];
                String centsValue = numberParts[1];
                total.setText(priceValue);
                cents.setText(centsValue);
                editPriceTotal.setText(priceValue + "." + centsValue);

                // The listeners are notified only after the database write, so they read the new
                // total. setIndicator parses the total and cents TextViews, so it must run after
                // their text is set.
                notifyRefresh();
                setIndicator();
            }
        });
        layoutLight = (LinearLayout) view.findViewById(R.id.stencil__layout_light);
        imageRed = (ImageView) view.findViewById(R.id.stencil__light_red);
        imageYellow = (ImageView) view.findViewById(R.id.stencil__light_yellow);
        imageGreen = (ImageView) view.findViewById(R.id.stencil__light_green);
        if(hideEditPrice) {
            imageEditPriceTotal.setVisibility(View.GONE);
        }
        if (hideTrafficLight) {
            layoutLight.setVisibility(View.GONE);
        }
        // editPriceTotal is looked up after the edit icon's listener is installed. That listener
        // only runs on a later click, by which time the field is assigned.
        editPriceTotal = (PopupEditText) view.findViewById(R.id.stencil__dynamic_edit_price_total_edit);
        editPriceTotal.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                // Only the Done action commits the edit. There are three outcomes: non-empty and
                // positive text, non-empty but not positive text, and empty text.
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    hideKeyboard(editPriceTotal);
                    total.setVisibility(View.VISIBLE);
                    cents.setVisibility(View.VISIBLE);
                    editPriceTotal.setVisibility(View.GONE);
                    String newPrice = editPriceTotal.getText().toString();
                    String[] numberParts;
                    if(newPrice.length() > 0) {
                        numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                        if(NumberUtils.isPositive(numberParts)) {
                            // The comparison sum is taken from the in-memory items list, not
                            // re-read from the provider as in the other two branches.
                            double totalGeneral = 0.0;
                            for (ProductItem productItem : items) {
                                totalGeneral += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
                            }
                            double totalEdited = Double.parseDouble(newPrice);
                            // Compared in whole cents, so "24" and "24.00" both match a sum of 24.0.
                            if(Math.round(totalGeneral * 100) == Math.round(totalEdited * 100)) {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                                if(!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.VISIBLE);
                                }
                            }
                            else {
                                imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
                                if(!isTablet()) {
                                    imageEditPriceTotal.setVisibility(View.GONE);
                                    imageResetPriceTotal.setVisibility(View.VISIBLE);
                                }
                            }
                            // The typed text is stored unchanged as the cart total, for example
                            // "24.5". This is the override that notifyChange later prefers when it
                            // is above 0 and differs from the row sum.
                            updateTotalCarts(cartId, newPrice);
                        } else {
                            // Text that NumberUtils.isPositive rejects falls back to the row sum,
                            // re-read from the provider. The displayed parts are then taken from
                            // that sum, not from the typed text.
                            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                            if(!isTablet()) {
                                imageEditPriceTotal.setVisibility(View.VISIBLE);
                            }
                            items = getCartItems(cartId);
                            Double totalGeneral = 0.0;
                            for (ProductItem productItem : items) {
                                totalGeneral += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
                            }
                            updateTotalCarts(cartId, String.valueOf(totalGeneral));
                            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                        }
                    } else {
                        // Empty text has the same result as a non-positive value: the stored total
                        // goes back to the sum of the stored rows.
                        imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                        if(!isTablet()) {
                            imageEditPriceTotal.setVisibility(View.VISIBLE);
                        }
                        items = getCartItems(cartId);
                        Double totalGeneral = 0.0;
                        for (ProductItem productItem : items) {
                            totalGeneral += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
                        }
                        updateTotalCarts(cartId, String.valueOf(totalGeneral));
                        numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGeneral));
                    }
                    // numberParts was assigned in each of the three branches. In the positive case
                    // it holds the typed text, so the display shows what the user entered.
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];

                    total.setText(priceValue);
                    cents.setText(centsValue);
                    editPriceTotal.setText(priceValue + "." + centsValue);
                }
                // These calls sit outside the Done check, so they also run for every other editor
                // action. Returning false leaves the event unconsumed, so the widget's default
                // handling still runs.
                notifyRefresh();
                setIndicator();
                return false;
            }
        });
        // Hiding the price only changes visibility. The TextViews still hold the total text, which
        // getSpecialMarginPercentage parses.
        if (hidePriceCatalog) {
            totalTitle.setVisibility(View.GONE);
            total.setVisibility(View.GONE);
            cents.setVisibility(View.GONE);
        } else {
            totalTitle.setVisibility(View.VISIBLE);
            total.setVisibility(View.VISIBLE);
            cents.setVisibility(View.VISIBLE);
            total.setText(priceValue);
            cents.setText(centsValue);
        }


        ImageView deleteIv = (ImageView) view.findViewById(R.id.stencil__delete_imageview);
        // The delete icon is hidden when the Cart's selected item reports isMyShoppingCart.
        // Otherwise the icon is shown, including when no item is selected.
        if (mCart.getmCartItemSelected() != null && mCart.getmCartItemSelected().isMyShoppingCart()) {
            deleteIv.setVisibility(View.GONE);
        } else {
            deleteIv.setVisibility(View.VISIBLE);
        }
        // Tapping delete only opens the confirmation dialog. Rows are removed in onPositiveClick.
        deleteIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                deleteCart();
            }
        });

        ImageView swtichCarts = (ImageView) view.findViewById(R.id.stencil__swtich_carts);
        // The outer cart list is refreshed before the pop is requested. The static
        // Cart.isShowCarts flag is then set to true.
        swtichCarts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshCartsListener != null) {
                    refreshCartsListener.refreshCartList();
                }
                closeFragment();
                Cart.isShowCarts = true;
            }
        });

        if(showShoppingCart) {
            swtichCarts.setVisibility(View.VISIBLE);
        } else {
            swtichCarts.setVisibility(View.GONE);
        }


        mImgSend = (ImageView) view.findViewById(R.id.stencil__send_imageview);
        mImgSend.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                openSendCreateCart();
            }
        });
        // This is only the initial visibility. refreshViews runs at the end of onViewCreated and
        // sets the send icon from the item count.
        if (hasCashCarry) {
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mImgSend.setVisibility(View.GONE);
        }

        ImageView closeIv = (ImageView) view.findViewById(R.id.stencil__close_imageview);
        closeIv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (refreshCartsListener != null) {
                    refreshCartsListener.refreshCartList();
                }
                closeFragment();
            }
        });

        mBtnCheckout = (Button) view.findViewById(R.id.stencil__checkout_background);
        // For cash-and-carry builds only the label changes here. The click listener below picks
        // the action.
        if (hasCashCarry) {
            mBtnCheckout.setText(R.string.cash_carry__checkout);
        }
        mBtnCheckout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The checks run in order. If validatePurchaseExpiration returns true, only
                // BaseFragmentActivity.notifyPurchase runs. Otherwise, non-cash-and-carry builds
                // go to checkoutCart and cash-and-carry builds open the send screen.
                if(authenticatorService.validatePurchaseExpiration()) {
                    BaseFragmentActivity.notifyPurchase();
                } else if (!hasCashCarry) {
                    checkoutCart();
                } else {
                    openSendCreateCart();
                }
            }
        });

        // The order of these calls matters. notifyChange reloads the rows and writes the total
        // text and icons. refreshViews depends on the adapter count that notifyChange fills.
        // setIndicator parses the total text written by notifyChange.
        notifyChange();
        refreshViews();
        setIndicator();
    }

    public void setRefreshCartsListener(RefreshCartsListener refreshCartsListener) {
        this.refreshCartsListener = refreshCartsListener;
    }

    /**
     * SendCartFragment is added on top with add instead of replace, so this cart stays underneath
     * and is shown again when the back stack pops. The Bundle keys are literals that the receiving
     * fragment must read.
     */
    private void openSendCreateCart() {
        SendCartFragment sendCartFragment = new SendCartFragment();
        FragmentManager fm = getActivity().getSupportFragmentManager();
        Bundle bundle = new Bundle();
        bundle.putString("cartId", cartId);
        bundle.putBoolean("fromCatalogs", true);
        bundle.putInt("sendCart", 4);
        sendCartFragment.setArguments(bundle);
        fm.beginTransaction()
                .add(R.id.content_frame, sendCartFragment)
                .addToBackStack(null)
                .commit();
    }

    /**
     * Serializes the current stored rows with getJsonItems and hands them to
     * CheckOutCartFragment.viewCheckOutCart under the key "extraData".
     */
    private void checkoutCart() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String extraData = content.getExtraData(cartId);
        String jsonData = getJsonItems();
        Bundle extras = new Bundle();
        extras.putString("extraData", jsonData);
        if(extraData != null && extraData.length() >= 3) {
            CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
        } else {
            CheckOutCartFragment.viewCheckOutCart(getActivity(), extras);
        }
    }

    /**
     * Queries the cart-items URI for rows whose cart_id matches, using the columns in
     * CartItemsQuery.PROJECTION. Each row becomes a ProductItem through initWithCursor, and the
     * cursor is closed before returning. A cart with no rows gives an empty list.
     */
    private List<ProductItem> getCartItems(String cartId) {
        StencilContentUri content = new StencilContentUri(getActivity());
        List<ProductItem> list = new ArrayList<ProductItem>();
        String selection = String.format("%s=?", new Object[]{"cart_id"});
        Cursor cursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, selection, new String[]{cartId}, null);
        while (cursor.moveToNext()) {
            ProductItem item = ProductItem.initWithCursor(cursor);
            list.add(item);
        }
        if (cursor != null) {
            cursor.close();
        }

        return list;
    }

    /**
     * The dialog has no title and offers ok and no buttons. Its answer comes back to
     * onPositiveClick with DIALOG_DELETE_ORDER.
     */
    private void deleteCart() {
        String title = null;
        String messageError = getString(R.string.stencil__catalog_delete_order);
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_DELETE_ORDER,
                MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                title,
                messageError,
                getString(android.R.string.ok),
                getString(android.R.string.no),
                null);
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Deletes the row matching both cartId and sku. The cart total is written as the sum of Price
     * times Qty over the passed items, skipping that sku. For example, with A 2 x 10 and B 1 x 5,
     * deleting B stores "20.0". With a null list, the returned string is stored instead.
     */
    public String deleteCartItem(String cartId, String sku, String price, String qty,
                                 String cartTotal, List<ProductItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String where = String.format("%s=? AND %s=?", new Object[]{"cart_id", "sku"});
        getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{cartId, sku});
        // The returned value is cartTotal minus qty times price, formatted with two decimals in
        // the default locale. For example, "25", "1" and "5" give "20.00" where the separator is a
        // dot.
        String mult = rest(cartTotal, mult(qty, price));

        double totalProducts = 0.0;

        if (items != null) {
            for (ProductItem productItem : items) {
                // Rows are matched by Sku alone, so every passed item with the deleted sku is left
                // out of the new total.
                if (!productItem.Sku.equals(sku)) {
                    totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
                }
            }
        }

        String where1 = String.format("%s=?", new Object[]{"cart_id"});
        ContentValues values = new ContentValues();
        values.put("total", items != null ? String.valueOf(totalProducts) : mult);
        content.update(values, where1, new String[]{cartId});
        return mult;
    }

    /**
     * Writes quantity and unit_price to the row matching cartId and sku. The cart total is written
     * from the passed items list, not from the new values. Every caller in this class then calls
     * updateTotalCarts with freshly read rows, which overwrites the total written here.
     */
    public String updateCartItem(String cartId, String sku, String price, String qty,
                                 String cartTotal, List<ProductItem> items) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String where = String.format("%s=? AND %s=?", new Object[]{"cart_id", "sku"});
        ContentValues item = new ContentValues();
        // Minus signs are stripped, so a qty of "-3" is stored as "3".
        item.put("quantity", qty.replace("-", ""));
        item.put("unit_price", price);

        getActivity().getContentResolver()
                .update(content.getCartItemsUri(), item, where, new String[]{cartId, sku});
        // The returned value is cartTotal plus qty times price with two decimals. For example,
        // "0", "3" and "10.5" give "31.50" where the separator is a dot.
        String sum = sum(cartTotal, mult(qty, price));
        double totalProducts = 0.0;

        if (items != null) {
            for (ProductItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
            }
        }

        String where1 = String.format("%s=?", new Object[]{"cart_id"});
        ContentValues values = new ContentValues();
        values.put("total", items != null ? String.valueOf(totalProducts) : sum);
        content.update(values, where1, new String[]{cartId});
        return sum;
    }

    /**
     * Writes the given string unchanged as the total of the cart row matching cartId. The value is
     * neither formatted nor validated here.
     */
    public void updateTotalCarts(String cartId, String total) {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        String where = String.format("%s=?", new Object[]{"cart_id"});
        ContentValues values = new ContentValues();
        values.put("total", total);
        content.update(values, where, new String[]{cartId});
    }

    /**
     * Sums Price times Qty over the given list and stores the result as String.valueOf of the
     * double. A null or empty list stores "0.0".
     */
    public void updateTotalCarts(String cartId, List<ProductItem> items) {
        double totalProducts = 0.0;

        if (items != null) {
            for (ProductItem productItem : items) {
                totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
            }
        }
        updateTotalCarts(cartId, String.valueOf(totalProducts));
    }

    /**
     * Both strings are parsed with a dot as the decimal separator. If the first parse fails,
     * neither value is read and both stay 0. If only the second fails, b stays 0. The result uses
     * the default locale, so "1.5" plus "2" gives "3.50" or "3,50".
     */
    private String sum(String valueA, String valueB) { //Add
        DecimalFormatSymbols otherSymbols;
        double a = 0, b = 0;
        otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        try {
            a = df.parse(valueA).doubleValue();
            b = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", a + b);
    }

    /**
     * The total is read back from the provider, not summed from the rows, so the display shows
     * exactly what was last stored. setIndicator runs last because it parses the text set here.
     */
    private void notifyChangeItemTotalGeneral() {
        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);
        String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);
        editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);
        setIndicator();
    }

    /**
     * The light is green above the band, red below it, and yellow inside it with both edges
     * included. With 20 and 5 from resources, 30 is green, 10 is red and 15 is yellow. A NaN
     * margin fails both comparisons and shows yellow.
     */
    private void setIndicator() {
        double specialMarginPercentage = getSpecialMarginPercentage();
        if(specialMarginPercentage > acceptableMarginPercentage + tolerancePercentage) {
            imageRed.setImageResource(R.drawable.ic_light_red_off);
            imageYellow.setImageResource(R.drawable.ic_light_yellow_off);
            imageGreen.setImageResource(R.drawable.ic_light_green_on);
        } else if(specialMarginPercentage < acceptableMarginPercentage - tolerancePercentage) {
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
     * The margin is the selling amount minus the qty-weighted member-price cost, as a percentage
     * of the qty-weighted suggested margins (OriginPrice minus member price, times Qty).
     * Example, one item with OriginPrice 100, member price 60, Price 90, Qty 1: (90 - 60) *
     * 100 / 40 = 75. With an empty cart the divisor is 0, so the result is NaN or infinite.
     */
    private double getSpecialMarginPercentage() {
        double specialMarginPercentage;
        double suggestedMarginTotal = 0;
        List<ProductItem> items = getCartItems(cartId);
        double totalSecondaryPrice = 0.0;
        double totalModifiedPrice = 0.0;
        for (ProductItem productItem : items) {
            // OriginPrice is the base price, the member price from the price table is the cost (0
            // when no row exists), and Price is the current, possibly edited, unit price.
            double basePrice = Double.parseDouble(productItem.OriginPrice);
            double secondaryPrice = getAmountProduct(productItem.Sku);
            double modifiedPrice = Double.parseDouble(productItem.Price);

            double suggestedMargin = basePrice - secondaryPrice;
            suggestedMarginTotal += Integer.parseInt(productItem.Qty) * suggestedMargin;

            totalSecondaryPrice += Integer.parseInt(productItem.Qty) * secondaryPrice;
            totalModifiedPrice += Integer.parseInt(productItem.Qty) * modifiedPrice;
        }
        // The displayed total is rebuilt from the two TextViews, so "12" and "50" parse as 12.5.
        // This depends on both views holding plain digits.
        String totalNow = total.getText().toString();
        String centsNow = cents.getText().toString();
        double modifiedTotal = Double.parseDouble(totalNow + "." + centsNow);
        // If the displayed total differs from the sum of Qty times current item Price, the
        // displayed total is the selling amount. Otherwise that sum is used.
        if(Math.round(modifiedTotal * 100) != Math.round(totalModifiedPrice * 100)) {
            specialMarginPercentage = (modifiedTotal - totalSecondaryPrice) * 100 / suggestedMarginTotal;
        } else {
            specialMarginPercentage = (totalModifiedPrice - totalSecondaryPrice) * 100 / suggestedMarginTotal;
        }
        return specialMarginPercentage;
    }

    /**
     * Returns the first matching row for the sku in the memberPrice price list, reading column
     * index 1 of PriceQuery.PROJECTION. If there is no row or the value is empty, the result is 0.
     */
    private double getAmountProduct(String sku) {
        StencilContentUri content = new StencilContentUri(getActivity());
        String selection = String.format("%s=? AND %s=?", new Object[]{"sku", "priceList"});
        Cursor cursor = getActivity().getContentResolver().query(content.getPriceUri(), PriceQuery.PROJECTION, selection, new String[]{sku, memberPrice}, null);
        String amountProduct = "";
        if (cursor.moveToNext()) {
            amountProduct = cursor.getString(1);
        }
        cursor.close();
        return amountProduct.length() > 0 ? Double.parseDouble(amountProduct) : 0;
    }

    /**
     * Set by the dynamic catalog screen so that changes here refresh its cart content through
     * notifyRefresh.
     */
    public void setRefreshCartContentListener(DynamicCatalogFragment.RefreshCartContentListener listener) {
        this.refreshContentListener = listener;
    }

    /**
     * Set by the dynamic catalog list screen for the same purpose as the setter above.
     */
    public void setRefreshCartListContentListener(DynamicCatalogListFragment.RefreshCartListContentListener listener) {
        this.refreshListContentListener = listener;
    }

    /**
     * All three listeners are called in turn. Each caller invokes this only after its database
     * writes are done.
     */
    private void notifyRefresh() {
        if (refreshContentListener != null) {
            refreshContentListener.refreshCartList();
        }
        if (refreshListContentListener != null) {
            refreshListContentListener.refreshCartList();
        }
        if (refreshCartsListener != null) {
            refreshCartsListener.refreshCartList();
        }
    }

    /**
     * Checkout and send are enabled only when the adapter holds at least one row. With items
     * present the send icon is made visible, and with none it is hidden.
     */
    private void refreshViews() {
        if (adapter.getCount() > 0) {
            mBtnCheckout.setEnabled(true);
            mImgSend.setEnabled(true);
            mImgSend.setVisibility(View.VISIBLE);
        } else {
            mBtnCheckout.setEnabled(false);
            mImgSend.setEnabled(false);
            mImgSend.setVisibility(View.GONE);
        }
    }

    /**
     * Notify the data change in the adapter and update the total price of the cart
     */
    private void notifyChange() {
        // The adapter is cleared and refilled from the fresh list. After the first call the
        // adapter's list and the items field are separate lists with the same contents.
        items = getCartItems(cartId);
        adapter.clear();
        adapter.addAll(items);
        adapter.notifyDataSetChanged();
        double totalProducts = 0.0;
        int totalItems = 0;
        // totalItems counts units, not rows. For example, quantities 2 and 3 give 5 in the tablet
        // title.
        for (ProductItem productItem : items) {
            totalItems += Integer.parseInt(productItem.Qty);
            totalProducts += Double.parseDouble(productItem.Price) * Integer.parseInt(productItem.Qty);
        }
        // On tablets the title is built from the cart name and the unit count. Phones show only
        // the cart name.
        if(isTablet()) {
            titleTv.setText(getResources().getString(R.string.stencil__catalog_dimamic_title, cartName, String.valueOf(totalItems)));
        }
        else {
            titleTv.setText(cartName);
        }
        ContentUriCarts content = new ContentUriCarts(getActivity());
        double totalGerenal = content.getTotal(cartId);
        String[] numberParts;
        // A stored total is shown only when it is above 0 and differs from the row sum. For
        // example, stored 20 with sum 25.5 shows 20, while stored 0 with sum 25.5 shows 25.5.
        if(totalGerenal > 0 && totalGerenal != totalProducts) {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalGerenal));
        }
        else  {
            numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(totalProducts));
        }

        // Compared in whole cents. Any difference, including a stored 0 with a non-empty cart,
        // shows the edited-price icon with the reset icon.
        if(Math.round(totalGerenal * 100) == Math.round(totalProducts * 100)) {
            // In the unchanged case the edit icon is shown only when hideEditPrice is false. In
            // the edited branch it is hidden regardless of that flag.
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
            if(!hideEditPrice) {
                imageEditPriceTotal.setVisibility(View.VISIBLE);
            }
            imageResetPriceTotal.setVisibility(View.GONE);
        }
        else {
            imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_on);
            imageEditPriceTotal.setVisibility(View.GONE);
            imageResetPriceTotal.setVisibility(View.VISIBLE);
        }
        total.setText(numberParts[0]);
        cents.setText(numberParts[1]);
        editPriceTotal.setText(numberParts[0] + "." + numberParts[1]);
    }

    /**
     * Pops the top back-stack entry. When the fragment was opened through openCart, that entry is
     * this fragment's replace transaction.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStack();
    }

    /**
     * The action bar is hidden only for DYNAMIC_CATALOG. onStop shows it again under the same
     * check, before calling super.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (typeDynamicCatalog == 1) {
            showActionBar(false);
        }
    }

    @Override
    public void onStop() {
        if (typeDynamicCatalog == 1) {
            showActionBar(true);
        }
        super.onStop();
    }

    /**
     * Adapter to be able to have a custom view in the list items.
     */
    private class CartItemsAdapter extends ArrayAdapter<ProductItem> {

        private final LayoutInflater inflater;

        public CartItemsAdapter(Context context, int textViewResourceId, List<ProductItem> objects) {
            super(context, textViewResourceId, objects);
            inflater = LayoutInflater.from(context);
        }

        /**
         * Each newly inflated row caches its child views as tags keyed by their own ids, so
         * findViewById runs once per inflated view. A recycled view reuses the cached children,
         * and every listener is installed again on each bind.
         */
        @Override
        public View getView(final int i, View view, ViewGroup viewGroup) {
            View v = view;
            if (v == null) {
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
                v.setTag(R.id.stencil__dynamic_catalog_detail_sku, v.findViewById(R.id.stencil__dynamic_catalog_detail_sku));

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
            // Each label is "%" followed by the configured value, so "10" is shown as "%10".
            percentage1.setText("%" + percentages[0]);
            percentage2.setText("%" + percentages[1]);
            percentage3.setText("%" + percentages[2]);


            final ProductItem item = getItem(i);
            final ImageView editPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_edit_price);
            final ImageView resetPriceImage = (ImageView) v.getTag(R.id.stencil__dynamic_reset_price);
            // Price and OriginPrice are compared as strings, so "10" and "10.0" count as edited.
            // Tablets keep the reset icon visible and only swap the edit icon's image. Phones show
            // either the edit icon or the reset icon.
            if(!hideEditPrice) {
                if(isTablet()) {
                    if(item.Price.equals(item.OriginPrice)) {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                    }
                    else {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                    }
                    resetPriceImage.setVisibility(View.VISIBLE);
                }
                else {
                    if(item.Price.equals(item.OriginPrice)) {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                        editPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setVisibility(View.GONE);
                    }
                    else {
                        editPriceImage.setImageResource(R.drawable.ic_edit_price_on);
                        editPriceImage.setVisibility(View.GONE);
                        resetPriceImage.setVisibility(View.VISIBLE);
                        resetPriceImage.setImageResource(R.drawable.ic_undo_price_on);
                    }
                }
            }
            // The row price is split by NumberUtils into a whole part and a cents part for the two
            // price TextViews and the editor text.
            String[] numberParts = NumberUtils.getDecimalNumberParts(item.Price);

            CustomerTypes.fillBuyerTypeLinearlayout(buyerTypeLinearlayout, item.customerType);
            String priceValue = numberParts[0];
            String centsValue = numberParts[1];

            // The image is decoded from the file on each bind. Without a path the image is
            // cleared, so a recycled view does not keep the previous row's picture.
            if (item.drawablePathLarge != null && !item.drawablePathLarge.isEmpty()) {
                picture.setImageBitmap(BitmapFactory.decodeFile(item.drawablePathLarge));
            } else {
                picture.setImageDrawable(null);
            }
            title.setText(item.Description);
            if (hidePriceCatalog) {
                priceTitle.setVisibility(View.GONE);
                priceRow.setVisibility(View.GONE);
                centsRow.setVisibility(View.GONE);
            } else {
                priceTitle.setVisibility(View.VISIBLE);
                priceRow.setVisibility(View.VISIBLE);
                centsRow.setVisibility(View.VISIBLE);
                priceRow.setText(priceValue);
                centsRow.setText(centsValue);
                editPriceText.setText(priceValue + "." + centsValue);
            }

            // The quantity is zero-padded to at least two digits, so 3 is shown as "03" and 12 as
            // "12".
            qty.setText(String.format("%02d", new Object[]{Integer.parseInt(item.Qty)}));


            // A tap resets the total's edit icon image, then reloads the rows, refreshes the
            // listeners and recomputes the light.
            layoutParent.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    notifyChange();
                    notifyRefresh();
                    setIndicator();
                }
            });
            if(!hideEditPrice) {
                // A long press shows the three discount choices and, on phones, hides the picture.
                // Returning false leaves the long press unconsumed, so on release the platform
                // also delivers the click and the tap listener above runs.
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


            // Each press adds one unit. updateCartItem is given "0" as the total because the
            // returned string is not used, and the stored total is then rewritten from the re-read
            // rows.
            addPic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    // The in-memory item is incremented first, and the stored total is then
                    // re-summed from the database rows.
                    item.Qty = String.valueOf(Integer.parseInt(item.Qty) + 1);
                    qty.setText(String.format("%02d", new Object[]{Integer.parseInt(item.Qty)}));
                    updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
                    updateTotalCarts(cartId, getCartItems(cartId));
                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });

            deletePic.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    imageEditPriceTotal.setImageResource(R.drawable.ic_edit_price_off);
                    // Reaching zero removes the row. The stored total is then re-summed from the
                    // remaining database rows and the "1" and "0" only feed the returned
                    // string.
                    item.Qty = String.valueOf(Integer.parseInt(item.Qty) - 1);
                    qty.setText(String.format("%02d", new Object[]{Integer.parseInt(item.Qty)}));
                    if (Integer.parseInt(item.Qty) == 0) {
                        deleteCartItem(cartId, item.Sku, item.Price, "1", "0", items);
                    } else {
                        updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
                    }
                    updateTotalCarts(cartId, getCartItems(cartId));
                    notifyChange();
                    notifyRefresh();
                    refreshViews();
                }
            });

            // Opens this row's inline price editor, after closing whichever editor the shared trio
            // remembers. The price title is set INVISIBLE, not GONE, so it keeps its space. The
            // discount choices are closed if they are showing.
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

            // Restores the catalog price. item.Price is set to OriginPrice before the write, so
            // later string comparisons treat the row as unedited. The stored total is then
            // recomputed from all rows, which replaces any hand-entered cart total.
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
                    updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty, "0", items);
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);
                    notifyChangeItemTotalGeneral();
                    notifyRefresh();
                    setIndicator();
                }
            });


            // The discount is always taken from OriginPrice, not from the current price. For
            // example, OriginPrice 80 with percentages[0] of "12.5" gives 80 - 0.125 x 80 = 70.0,
            // which is stored as "70.0".
            layoutPercentage1.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double priceCalculate = Double.parseDouble(item.OriginPrice);
                    priceCalculate -= (Double.parseDouble(percentages[0]) / 100) * priceCalculate;
                    // The computed double is stored without rounding through String.valueOf. The
                    // in-memory item.Price is not changed here, and notifyChange reloads the rows
                    // right after.
                    updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);
                    // The rows are re-read so the total is summed from the new stored price, which
                    // discards any hand-entered cart total.
                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);
                    notifyChange();
                    setIndicator();
                }
            });

            // This handler does the same as the first discount choice, using percentages[1].
            layoutPercentage2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double priceCalculate = Double.parseDouble(item.OriginPrice);
                    priceCalculate -= (Double.parseDouble(percentages[1]) / 100) * priceCalculate;
                    updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);
                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);
                    notifyChange();
                    setIndicator();
                }
            });

            // This handler does the same as the first discount choice, using percentages[2].
            layoutPercentage3.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    double priceCalculate = Double.parseDouble(item.OriginPrice);
                    priceCalculate -= (Double.parseDouble(percentages[2]) / 100) * priceCalculate;
                    updateCartItem(cartId, item.Sku, String.valueOf(priceCalculate), item.Qty, "0", items);
                    String[] numberParts = NumberUtils.getDecimalNumberParts(String.valueOf(priceCalculate));
                    String priceValue = numberParts[0];
                    String centsValue = numberParts[1];
                    priceRow.setText(priceValue);
                    centsRow.setText(centsValue);
                    editPriceText.setText(priceValue + "." + centsValue);
                    layoutPercentages.setVisibility(View.GONE);
                    picture.setVisibility(View.VISIBLE);
                    items = getCartItems(cartId);
                    updateTotalCarts(cartId, items);
                    notifyChange();
                    setIndicator();
                }
            });

            editPriceText.setOnEditorActionListener(new TextView.OnEditorActionListener() {
                @Override
                public boolean onEditorAction(TextView textView, int actionId, KeyEvent keyEvent) {
                    // Done commits the row price and restores the price views, showing the picture
                    // again if the long-press menu had hidden it.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        Utils.hideKeyboard(editPriceText);
                        hideKeyboard(editPriceText);
                        layoutPrice.setVisibility(View.VISIBLE);
                        priceTitle.setVisibility(View.VISIBLE);
                        editPriceText.setVisibility(View.GONE);
                        if(!picture.isShown()) {
                            picture.setVisibility(View.VISIBLE);

                        }
                        String newPrice = editPriceText.getText().toString();
                        String[] numberParts;
                        if(newPrice.length() > 0) {
                            numberParts = NumberUtils.getDecimalNumberParts(newPrice);
                            if(NumberUtils.isPositive(numberParts)) {
                                // If the typed value splits into the same parts as OriginPrice,
                                // the exact OriginPrice string is stored. This keeps the string
                                // equality in the binder reporting the row as unedited, for
                                // example when "10.00" is typed for an OriginPrice of "10".
                                if(NumberUtils.equals(numberParts, NumberUtils.getDecimalNumberParts(item.OriginPrice))) {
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
                                    // Any other positive value is stored exactly as typed, for
                                    // example "9.5".
                                    item.Price = newPrice;
                                }
                            } else {
                                // Text that NumberUtils.isPositive rejects reverts to OriginPrice,
                                // and the displayed parts come from OriginPrice as well.
                                numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
                                editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                                if(!isTablet()) {
                                    editPriceImage.setVisibility(View.VISIBLE);
                                }
                                item.Price = item.OriginPrice;
                            }
                            // The quantity is written again unchanged together with the new price.
                            updateCartItem(cartId, item.Sku, item.Price, item.Qty, "0", items);
                        } else {
                            editPriceImage.setImageResource(R.drawable.ic_edit_price_off);
                            if(!isTablet()) {
                                editPriceImage.setVisibility(View.VISIBLE);
                            }
                            item.Price = item.OriginPrice;
                            numberParts = NumberUtils.getDecimalNumberParts(item.OriginPrice);
                            updateCartItem(cartId, item.Sku, item.OriginPrice, item.Qty, "0", items);
                        }
                        String priceValue = numberParts[0];
                        String centsValue = numberParts[1];
                        priceRow.setText(priceValue);
                        centsRow.setText(centsValue);
                        editPriceText.setText(priceValue + "." + centsValue);
                        // After a row price edit the cart total is recomputed from the stored rows
                        // and read back, so a hand-entered cart total is replaced by the sum.
                        items = getCartItems(cartId);
                        updateTotalCarts(cartId, items);
                        notifyChangeItemTotalGeneral();
                        notifyRefresh();
                        setIndicator();
                    }
                    return false;
                }
            });
            return v;
        }
    }

    /**
     * Parses and formats the same way as sum but subtracts. For example, "25" and "5" give "20.00"
     * where the separator is a dot, and a failed first parse leaves both operands 0.
     */
    private String rest(String valueA, String valueB) { //Rest
        DecimalFormatSymbols otherSymbols;
        double a = 0, b = 0;
        otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        try {
            a = df.parse(valueA).doubleValue();
            b = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        return String.format(Locale.getDefault(), "%.2f", a - b);

    }

    /**
     * Multiplies the two parsed values and formats the product with two decimals in the default
     * locale. For example, "3" and "10.5" give "31.50" where the separator is a dot.
     */
    private String mult(String valueA, String valueB) { //Mult
        DecimalFormatSymbols otherSymbols;
        double a = 0, b = 0;
        otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        try {
            a = df.parse(valueA).doubleValue();
            b = df.parse(valueB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }

        String mult = String.format(Locale.getDefault(), "%.2f", a * b);

        if (countDecimal(mult) > 1) {
            int index = mult.indexOf(",");
            if (index > 0) {
                mult = mult.substring(0, index + 2);
            }
        }

        return mult;
    }

    /**
     * Counts the comma characters in the formatted product. An empty string gives 0.
     */
    private int countDecimal(String mult) {
        int counter = 0;
        for (int i = 0; i < mult.length(); i++) {
            if (mult.charAt(i) == ',') {
                counter++;
            }
        }

        return counter;
    }

    /**
     * Builds the checkout JSON from freshly read rows: the cartId, then Order.OrderItems with one
     * object per row, then a TOTALS block. Qty is written as an int and Price as a double, while
     * PV, AvailQty, UV and BkOdrQty are always 0.
     */
    private String getJsonItems() {
        new ContentUriCarts(getActivity());

        JsonObject json = new JsonObject();
        json.addProperty("cartId", cartId);

        JsonObject orderJson = new JsonObject();

        double subTotal = 0.0;
        JsonArray orderItemsJsonArray = new JsonArray();
        List<ProductItem> itemsUpdating = getCartItems(cartId);
        for (ProductItem productItem : itemsUpdating) {
            JsonObject orderItemJson = new JsonObject();
            orderItemJson.addProperty("Sku", productItem.Sku);
            orderItemJson.addProperty("Qty", Integer.parseInt(productItem.Qty));
            orderItemJson.addProperty("PV", Integer.valueOf(0));
            orderItemJson.addProperty("AvailQty", Integer.valueOf(0));
            orderItemJson.addProperty("UV", Integer.valueOf(0));
            orderItemJson.addProperty("BkOdrQty", Integer.valueOf(0));
            orderItemJson.addProperty("Price", Double.parseDouble(productItem.Price));
            orderItemJson.addProperty("Description", productItem.Description);
            orderItemJson.addProperty("Path", productItem.drawablePathLarge);
            orderItemsJsonArray.add(orderItemJson);
            // The subtotal is the sum of Qty times Price. For example, 2 x 10.5 and 1 x 4 give
            // 25.0.
            subTotal += Integer.parseInt(productItem.Qty) * Double.parseDouble(productItem.Price);
        }

        orderJson.add("OrderItems", orderItemsJsonArray);
        json.add("Order", orderJson);


        // Every totals field is 0.0 except subtotal, which carries the row sum computed above.
        JsonObject totalsJson = new JsonObject();
        totalsJson.addProperty("initialOrderTaxesAmount", Double.valueOf(0.0));
        totalsJson.addProperty("total", Double.valueOf(0.0));
        totalsJson.addProperty("totalUv", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderTaxesPercent", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderPv", Double.valueOf(0.0));
        totalsJson.addProperty("subtotal", Double.valueOf(subTotal));
        totalsJson.addProperty("initialOrderShippingCost", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderTaxesPercent", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderPv", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderShipTaxPercent", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderShippingTax", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderShipTaxPercent", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderShippingCost", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderSubtotal", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderTotal", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderShippingTax", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderUv", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderSubtotal", Double.valueOf(0.0));
        totalsJson.addProperty("initialOrderUv", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderTotal", Double.valueOf(0.0));
        totalsJson.addProperty("totalPv", Double.valueOf(0.0));
        totalsJson.addProperty("autoshipOrderTaxesAmount", Double.valueOf(0.0));

        json.add("TOTALS", totalsJson);

        return json.toString();
    }

    /**
     * The keyboard is hidden using the given field's window token, so the field must still be
     * attached to a window.
     */
    private void hideKeyboard(PopupEditText editText) {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(editText.getWindowToken(), 0);
    }

    /**
     * The keyboard is toggled, not explicitly shown, so it is hidden if it is already open.
     */
    private void showKeyboard() {
        InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
    }

    @Override
    public void onPositiveClick(int id) {
        // Only the delete-order dialog is handled. The cart's item rows are deleted first, then
        // the cart row itself, both matched by cart_id.
        if (id == DIALOG_DELETE_ORDER) {
            String where = String.format("%s=?", new Object[]{"cart_id"});
            ContentUriCarts content = new ContentUriCarts(getActivity());
            getActivity().getContentResolver().delete(content.getCartItemsUri(), where, new String[]{cartId});
            content.delete(where, new String[]{cartId});
            String detailActionParams = ";action=delete;";
            // After the deletion a usage log entry is sent with action=delete, the listeners are
            // refreshed, and this fragment is popped.
            ttaService.sendLog("UseFeature", "List", "0", detailActionParams, "", "");
            notifyRefresh();
            closeFragment();

        }
    }

    /**
     * Declining the dialog leaves the cart untouched.
     */
    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Implemented by the screen that opened the cart. refreshCartList is called when the cart
     * changes, is deleted, or is left through the close or switch icons.
     */
    public interface RefreshCartsListener {
        public void refreshCartList();
    }
}
