/*
 * Shows the products of one pair of facing catalog pages in a list, beside a strip of the current
 * buyer's open carts, and lets a product be dragged onto a cart or onto the new-cart icon. Two
 * loaders feed the screen: loader 0 fills ProductsAdapter from the product/price provider, and
 * loader 1 rebuilds the cart views from the carts provider. A long press records the row position
 * in the adapter and starts a drag. MyDragListener then calls putItem, which reads that row back
 * from the adapter's cursor and writes cart items and cart totals through content providers.
 * putItem also stores the pending item in valuesCart and valuesTotal, which the new-cart callback
 * uses after the create-cart dialog returns a cart id.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ClipData;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.view.DragEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductItem;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.AssetQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartItemsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.CartsView;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;

import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class DynamicCatalogListFragment extends BaseFragment {

    /**
     * Argument keys read in onViewCreated; the page number is paired with its facing page in the
     * products loader.
     */
    public static final String EXTRA_CATALOG_ID = "catalogId";

    public static final String EXTRA_CATALOG_PAGE = "catalogPage";

    private String catalogId;

    private int catalogPage;

    /**
     * Facing page of catalogPage, computed in the products loader and reused for the selection
     * arguments sent to the detail screen.
     */
    private int newCatalogPage;

    private ProductsAdapter productsAdapter;

    private ListView productsListView;

    private LinearLayout cartsLinearLayout;

    @Inject
    private Application application;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private AuthenticatorService authenticatorService;

    private boolean hidePriceCatalog;

    private StencilContentUri content;

    /**
     * Filled by putItem with the dragged product's columns, and later completed with cart_id and
     * quantity by newCartListContentListener.
     */
    private ContentValues valuesCart;

    /**
     * Holds the cart's new total computed in putItem; cart_id is added just before the update.
     */
    private ContentValues valuesTotal;

    private ImageView cartIcon;

    private ImageView closeImage;

    /**
     * Matches products of one catalog on either of two pages, priced with one price list; its
     * arguments are catalogId, catalogPage, newCatalogPage and "Base".
     */
    private static final String productSelection = "products.catalogId=? AND (products.catalogPage=? OR products.catalogPage=?) AND prices_lists.priceList=?";

    /**
     * Appended to a SKU to find the large image asset for the detail screen, e.g. "ABC" becomes
     * "ABC-01".
     */
    private static final String SUFIX_IMAGE_LARGE = "-01";

    @Inject
    private DynamicCatalogService dynamicCatalogService;

    /**
     * Runs when the create-cart dialog reports a new cart made for a dropped product; it depends
     * on putItem having already filled valuesCart and valuesTotal for that product.
     */
    CreateCartDialogFragment.NewCartContentListener newCartListContentListener = new CreateCartDialogFragment.NewCartContentListener() {
        @Override
        public void newCart(String cartId) {

            ContentUriCarts content = new ContentUriCarts(getActivity());

            valuesCart.put("cart_id", cartId);
            // A cart just created for one dropped product starts with quantity 1, and the total
            // putItem stored equals that single price.
            valuesCart.put("quantity", String.valueOf(1));
            valuesTotal.put("cart_id", cartId);

            getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
            content.update(valuesTotal, "cart_id=?", new String[] { cartId });

        }
    };

    /**
     * Passed to the cart dialog and cart screen so they can ask this fragment to reload its cart
     * strip.
     */
    public interface RefreshCartListContentListener {
        void refreshCartList();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        content = new StencilContentUri(getActivity());

        // Tablets are held in landscape, following the device sensor between the two landscape
        // directions.
        if (isTablet()) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        }

        /* Method used to avoid the onClick event go up to the parent view */
        LinearLayout clickLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamiccatalog_layout);
        // An empty listener still consumes the click, so it does not reach the views behind the
        // fragment.
        clickLinearLayout.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
            }
        });

        Bundle args = getArguments();
        // Without arguments catalogId stays null and catalogPage stays 0; a missing page key also
        // gives 0.
        if (args != null) {
            catalogId = args.getString(EXTRA_CATALOG_ID);
            catalogPage = args.getInt(EXTRA_CATALOG_PAGE);
        }

        closeImage = (ImageView) view.findViewById(R.id.stencil__dynamiccatalog_list_title_close_imageview);
        closeImage.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                closeFragment();
            }
        });

        // init products list adapter
        productsAdapter = new ProductsAdapter(getActivity(), null, 0);

        // Setup the ListView
        productsListView = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list);
        productsListView.setAdapter(productsAdapter);

        // Drag and drop with ClipData and DragShadowBuilder needs API 11 (Honeycomb) or later, so
        // older devices get a dialog instead.
        if (Build.VERSION.SDK_INT > 10) {
            productsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @TargetApi(Build.VERSION_CODES.HONEYCOMB)
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int pos, long id) {

                    // putItem later reads this position back from the adapter cursor, so it must
                    // be set before the drag starts.
                    productsAdapter.setClickedPos(pos);

                    ClipData data = ClipData.newPlainText("", "");
                    View.DragShadowBuilder shadowBuilder = new View.DragShadowBuilder(view);
                    // The row view is passed as local state; MyDragListener hides it on drag start
                    // and shows it again on drag end.
                    view.startDrag(data, shadowBuilder, view, 0);
                    view.setVisibility(View.VISIBLE);

                    return true;
                }

            });
        } else {
            productsListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {

                    // Fallback for devices without drag and drop: both buttons only dismiss the
                    // dialog.
                    new AlertDialog.Builder(getActivity()).setMessage("Agregar a carrito").setCancelable(false).setPositiveButton(R.string.stencil__ok, null)
                            .setNegativeButton(R.string.stencil__cancel, null).show();

                    return true;
                }
            });
        }

        // Setup the cart imageview
        cartIcon = (ImageView) view.findViewById(R.id.stencil__dynamic_catalog_addcart_icon_list);
        // The icon is a drop target for making a new cart from a product; a plain tap opens the
        // create-cart dialog without any pending item.
        cartIcon.setOnDragListener(new MyDragListener());
        cartIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Create new cart
                openCreateCart(false, DynamicCatalogListFragment.this.authenticatorService.getDiscriminators(catalogId));
            }
        });

        // Setup the carts layout
        cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__dynamic_catalog_carts_layout_list);

        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
    }

    /**
     * Pops this fragment off the back stack at once, so the screen below it is shown again.
     */
    private void closeFragment() {
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * newCartForItem chooses whether the dialog gets newCartListContentListener, the path that
     * inserts the dragged item into the new cart; with false no listener is set.
     */
    private void openCreateCart(boolean newCartForItem, String buyerType) {

        CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        shopCartDialogFragment.setRefreshCartListContentListener(refreshCartsListListener);

        if (newCartForItem) {
            shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
        } else {
            shopCartDialogFragment.setNewCartListContentListener(null);
        }

        Bundle args = new Bundle();
        // The same type value 2 is also passed to CartFragment in openCart.
        args.putInt("type", 2);
        args.putString("buyerType", buyerType);

        shopCartDialogFragment.setArguments(args);

        showDialogOnTop(shopCartDialogFragment);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Loader id 0 is the product list and id 1 is the cart strip; refreshCartsListListener and
        // putItem restart id 1 by that number.
        getLoaderManager().initLoader(0, null, productsLoaderCallback);

        getLoaderManager().initLoader(1, null, cartsLoaderCallback);
    }

    @Override
    public void onStart() {
        super.onStart();

        // The carts are reloaded on every start, so totals changed on another screen show up when
        // the user returns here.
        if (cartsLoaderCallback != null) {
            getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
        }
    }

    private boolean addItem = false;

    /**
     * Checks or performs the addition of the long-pressed product to the drop target v. With
     * clickedView false it only validates, used on drag enter. With true it writes to the cart or
     * opens the create-cart dialog. An ImageView target means the new-cart icon; any other view is
     * a cart view, whose tags were set in the carts loader. Returns whether the item can go into
     * that target.
     */
    private boolean putItem(View v, boolean clickedView) {

        ContentUriCarts content = new ContentUriCarts(getActivity());

        String cartId = (String) v.getTag(R.id.stencil__cart_id);
        String name = (String) v.getTag(R.id.stencil__cart_name);
        String total = (String) v.getTag(R.id.stencil__cart_amount);

        Cursor c = productsAdapter.getCursor();

        // Column indices below follow ProductsQuery.PROJECTION; the position is the one saved at
        // long press.
        c.moveToPosition(productsAdapter.getClickedPos());

        // String.valueOf of a double is never null, so a missing price is read as "0.0".
        String price = String.valueOf(c.getDouble(7));
        String productName = c.getString(3);
        String sku = c.getString(5);
        String description = c.getString(4);
        String catalogId = c.getString(1);
        String catalogPage = c.getString(2);
        String path = c.getString(8);

        String buyerDiscriminator = c.getString(19);

        if (path == null) {
            path = "";
        }

        // For the new-cart icon the total is just this product's price; for an existing cart it is
        // the cart total plus the price, e.g. "10.50" plus "4.25" gives "14.75".
        if (v instanceof ImageView) {
            if (price == null) {
                total = "0";
            } else {
                total = price;
            }
        } else {

            if (price == null) {
                price = "0";
            }

            total = sum(total, price);

        }

        valuesCart = new ContentValues();

        valuesCart.put("drawable_path", path);
        valuesCart.put("product_name", productName);
        valuesCart.put("description", description);
        valuesCart.put("catalog_id", catalogId);
        valuesCart.put("catalog_page", catalogPage);
        valuesCart.put("sku", sku);
        valuesCart.put("origin_price", price);
        valuesCart.put("unit_price", price);
        valuesCart.put("customs", "");
        valuesCart.put("buyerType", buyerDiscriminator);
        // The currency is fixed to USD for every cart item written from this screen.
        valuesCart.put("uom", "USD");

        valuesTotal = new ContentValues();

        valuesTotal.put("total", total);

        // dropping a Product on the new cart icon
        if (v instanceof ImageView) {

            // Drag enter only validates; the dialog opens only on the real drop.
            if (clickedView) {
                openCreateCart(true, buyerDiscriminator);
            }
            return true;
        }
        // dropping a Product on an existing cart
        else {// ShopCartLayout

            if (clickedView) {

                // The provider decides whether a product with this buyer discriminator may join
                // the cart; a refusal makes the drag listener show red.
                if (content.isValidProductInCart(cartId, buyerDiscriminator)) {

                    final String[] CART_ITEM_PROJECTION = { "cart_items.quantity" };

                    int quantity = 1;

                    Cursor cur = getActivity().getContentResolver().query(content.getCartItemsUri(), CART_ITEM_PROJECTION,
                            "cart_id=? AND sku=?", new String[] { cartId, sku }, null);

                    // If the SKU is already in the cart, its stored quantity is raised by one,
                    // e.g. 2 becomes 3; otherwise quantity stays 1 and a new row is inserted.
                    if (cur.moveToNext()) {

                        String quant = cur.getString(0);
                        int quan = Integer.parseInt(quant);
                        quantity = quan + 1;
                    }
                    cur.close();

                    valuesCart.put("cart_id", cartId);
                    valuesCart.put("quantity", String.valueOf(quantity));

                    valuesTotal.put("cart_id", cartId);

                    // Quantity above 1 means a row already exists, so it is updated by cart_id and
                    // SKU instead of inserted twice.
                    if (quantity > 1) {
                        getActivity().getContentResolver().update(content.getCartItemsUri(), valuesCart,
                                "cart_id=? AND sku=?", new String[] { cartId, sku });
                    } else {
                        getActivity().getContentResolver().insert(content.getCartItemsUri(), valuesCart);
                    }

                    content.update(valuesTotal, "cart_id=?", new String[] { cartId });

                    /* sync cart items with the catalog service */
                    List<ProductItem> productItems = getCartItems(cartId);
                    // After the local write, every item in the cart is sent to the catalog service
                    // at its original price, followed by the cart total.
                    for (ProductItem productItem : productItems) {
                        productItem.Price = productItem.OriginPrice;
                        dynamicCatalogService.updateCartItem(cartId, productItem.Sku, productItem.OriginPrice, productItem.Qty);
                    }

                    dynamicCatalogService.updateTotalCarts(cartId, productItems);

                    // Reloads the cart strip so the changed total is shown.
                    getLoaderManager().restartLoader(1, null, cartsLoaderCallback);

                } else {
                    // Item can't be added to this cart
                    return false;
                }

            } else {
                // Drag-enter check only: nothing is written, the answer just sets the highlight.
                if (content.isValidProductInCart(cartId, buyerDiscriminator)) {
                    return true;
                }

                return false;
            }

        }

        return false;
    }

    /**
     * Reads every stored item of one cart into ProductItem objects, one per row; an empty cart
     * gives an empty list.
     */
    private List<ProductItem> getCartItems(String cartId) {

        List<ProductItem> productItemList = new ArrayList<ProductItem>();

        String where = "cart_id=?";

        Cursor cartItemsCursor = getActivity().getContentResolver().query(content.getCartItemsUri(), CartItemsQuery.PROJECTION, where, new String[] { cartId }, null);

        while (cartItemsCursor.moveToNext()) {
            ProductItem item = ProductItem.initWithCursor(cartItemsCursor);
            // Add Item
            productItemList.add(item);
        }

        if (cartItemsCursor != null) {
            cartItemsCursor.close();
        }

        return productItemList;

    }

    /**
     * Looks up the asset whose id equals the given value and returns its column 5; if several rows
     * match the last one wins, and none gives "".
     */
    private String getPathImageProduct(String sku) {

        String where = "assetid=?";

        Cursor cmProduct = getActivity().getContentResolver().query(content.getAssetUri(), AssetQuery.PROJECTION, where, new String[] { sku }, null);

        String path = "";
        while (cmProduct.moveToNext()) {
            path = cmProduct.getString(5);
        }
        cmProduct.close();

        return path;
    }

    /**
     * Opens the cart contents screen through the host activity, which must be a
     * BaseFragmentActivity; the cart screen gets the refresh listener so edits there reload this
     * strip.
     */
    private void openCart(String cartId, String cartName, String total) {

        final CartFragment cartContentFragment = new CartFragment();

        cartContentFragment.setRefreshCartListContentListener(refreshCartsListListener);

        Bundle args = new Bundle();
        args.putString("cartId", cartId);
        args.putString("cartName", cartName);
        args.putString("total", total);

        args.putInt("type", 2);

        cartContentFragment.setArguments(args);

        ((BaseFragmentActivity) getActivity()).addFragment2(cartContentFragment);
    }

    private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            // Pages are shown in pairs: an even page joins the next one and an odd page the one
            // before, e.g. 4 with 5 and 7 with 6.
            if (catalogPage % 2 == 0) {
                newCatalogPage = catalogPage + 1;
            } else {
                newCatalogPage = catalogPage - 1;
            }

            return new CursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION, productSelection, new String[] { catalogId,
                    String.valueOf(catalogPage), String.valueOf(newCatalogPage), "Base" }, null);

        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            // swapCursor leaves closing the old cursor to the loader that owns it.
            productsAdapter.swapCursor(data);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            productsAdapter.swapCursor(null);
        }
    };

    private class ProductsAdapter extends CursorAdapter {

        /**
         * Row chosen by the last long press; it stays INVALID_POSITION until the first long press.
         */
        private int clickedPos = AdapterView.INVALID_POSITION;

        public ProductsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {

            // The newView method is defined as the second argument
            ProductListItemView productView = (ProductListItemView) view;

            final String name = cursor.getString(3);
            final String sku = cursor.getString(5);
            final String price = String.valueOf(cursor.getDouble(7));
            final String path = cursor.getString(8);
            final String description = cursor.getString(4);

            final String discriminator = cursor.getString(19);

            // Runs one asset query each time a row is bound, to get the large image path for the
            // detail screen.
            final String pathImage = getPathImageProduct(sku + SUFIX_IMAGE_LARGE);

            productView.set(sku, name, price, path, hidePriceCatalog, discriminator);
            // The cursor itself is stored as the tag; it is the adapter's shared cursor, so its
            // position changes as other rows bind.
            productView.setTag(cursor);

            // The position is copied now, because the cursor will have moved by the time the row
            // is clicked.
            final int position = cursor.getPosition();

            productView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Intent detailCatalog = null;

                    // Tablets, or builds with the new shopping experience turned off, use
                    // ProductDetailActivity; other phones use NewShoppingExperienceActivity.
                    if (isTablet() || !getResources().getBoolean(R.bool.USE_NEW_SHOPPING_XP)) {
                        detailCatalog = new Intent(getActivity(), ProductDetailActivity.class);
                    } else {
                        detailCatalog = new Intent(getActivity(), NewShoppingExperienceActivity.class);
                    }

                    Bundle parameters = new Bundle();
                    parameters.putString("name", name);
                    parameters.putString("sku", sku);
                    parameters.putString("price", price);
                    parameters.putString("discriminator", discriminator);
                    parameters.putString("path", pathImage);
                    parameters.putString("detail", description);
                    parameters.putBoolean("hidePrice", hidePriceCatalog);

                    String priceList = "Base";

                    parameters.putString("catalogId", catalogId);
                    parameters.putBoolean("fromCatalog", true);
                    parameters.putBoolean("isActivePurchase", true);
                    parameters.putInt("position", position);
                    // The detail screen gets the same uri, projection, selection and arguments as
                    // this list, so it can rerun the product query and start at the clicked
                    // position.
                    parameters.putString("selection", productSelection);
                    parameters.putStringArray("selection_args", new String[] { catalogId, String.valueOf(catalogPage), String.valueOf(newCatalogPage), priceList });
                    parameters.putStringArray("projection", ProductsQuery.PROJECTION);
                    parameters.putString("sort", null);
                    parameters.putParcelable("uri", content.getProductPriceUri());

                    detailCatalog.putExtras(parameters);

                    startActivity(detailCatalog);

                }
            });

            // Returning false passes the long press on to the ListView, whose item long-click
            // listener starts the drag.
            productView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View arg0) {
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {

            return new ProductListItemView(context);
        }

        public int getClickedPos() {
            return clickedPos;
        }

        public void setClickedPos(int clickedPos) {
            this.clickedPos = clickedPos;
        }
    }

    /**
     * Attached to the new-cart icon and to each cart view; v is the drop target and the local
     * state is the dragged product row.
     */
    private class MyDragListener implements View.OnDragListener {

        @Override
        public boolean onDrag(View v, DragEvent event) {

            View currentView = (View) event.getLocalState();

            switch (event.getAction()) {

            case DragEvent.ACTION_DRAG_STARTED:

                // Every listener gets DRAG_STARTED, so the row is hidden even when there are
                // several targets.
                currentView.setVisibility(View.INVISIBLE);

                break;

            case DragEvent.ACTION_DRAG_ENTERED:

                // A cart that refuses the product turns red; an accepted target gets the highlight
                // background.
                if (!putItem(v, false)) {
                    // Item can't be added to the current Cart
                    // Show error color

                    v.setBackgroundColor(Color.RED);
                    addItem = false;
                } else {
                    v.setBackgroundResource(R.drawable.stencil__navbar_topbg);
                    addItem = true;

                }

                break;

            case DragEvent.ACTION_DRAG_EXITED:
                v.setBackgroundResource(0);
                addItem = false;
                break;

            case DragEvent.ACTION_DROP:

                // The return value is ignored here; a refused drop simply writes nothing.
                putItem(v, true);

                break;

            case DragEvent.ACTION_DRAG_ENDED:

                // Every target is reset on drag end, whether or not the drop landed on it.
                v.setBackgroundColor(Color.TRANSPARENT);

                currentView.setVisibility(View.VISIBLE);

                break;

            default:
                break;
            }

            // Returning true for every event keeps this view receiving the later events of the
            // drag, including the drop.
            return true;
        }

    }

    /**
     * Restarts loader 1 so the cart strip is rebuilt from the provider.
     */
    RefreshCartListContentListener refreshCartsListListener = new RefreshCartListContentListener() {
        @Override
        public void refreshCartList() {
            getLoaderManager().restartLoader(1, null, cartsLoaderCallback);
        }
    };

    private LoaderManager.LoaderCallbacks<Cursor> cartsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {

            String buyer = "";
            try {
                // If the profile call fails, buyer stays "" and the query keeps that empty value
                // as the buyer filter.
                Profile perfil = mobileLibraryManager.getProfileService().getCurrentProfile();
                buyer = perfil.subscriberId;
            } catch (LeapException e) {
                e.printStackTrace();
            }

            // Keeps carts of the current buyer with type_order 0 whose sync state is 0 or 4,
            // newest first.
            String where = "buyer=? AND type_order =? AND (sincronized=? OR (sincronized = 4 ))";
            String syncro = String.valueOf(0);
            String orderBy = "creation_date DESC";

            return new CursorLoader(getActivity(), content.getCartsUri(), CartsQuery.PROJECTION, where, new String[] { buyer,
                    "0", syncro }, orderBy);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {

            // Views are rebuilt from scratch on each load, so they never double up after a reload.
            cartsLinearLayout.removeAllViews();
            while (data.moveToNext()) {
                CartsView cartsView = new CartsView(getActivity());
                final String cartId = data.getString(1);
                final String name = data.getString(3);
                final String total = data.getString(4);
                final String buyerType = data.getString(5);

                cartsView.set(name, total, hidePriceCatalog, buyerType);

                // These tags are what putItem reads from the drop target to find the cart and its
                // current total.
                cartsView.setTag(R.id.stencil__cart_id, cartId);
                cartsView.setTag(R.id.stencil__cart_name, name);
                cartsView.setTag(R.id.stencil__cart_amount, total);
                cartsView.setTag(R.id.stencil__cart_buyer_type, buyerType);

                // Cart views become drop targets only where drag and drop exists; on older devices
                // they are only clickable.
                if (Build.VERSION.SDK_INT > 10) {
                    cartsView.setOnDragListener(new MyDragListener());
                }
                cartsView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View arg0) {
                        openCart(cartId, name, total);
                    }
                });
                cartsLinearLayout.addView(cartsView);
            }

        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            cartsLinearLayout.removeAllViews();
        }
    };

    /**
     * Adds two decimal strings and formats the result with two decimals in US style, e.g. "10.5"
     * and "4.25" give "14.75". The parser takes '.' as decimal separator whatever the default
     * locale is.
     */
    private String sum(String stringA, String stringB) {

        DecimalFormatSymbols otherSymbols = new DecimalFormatSymbols(Locale.getDefault());
        otherSymbols.setDecimalSeparator('.');
        DecimalFormat df = new DecimalFormat("0.#", otherSymbols);

        double numA = 0;
        double numB = 0;

        // If a parse fails, the stack trace is printed and the values parsed so far are kept: a
        // bad first value gives 0, and a bad second one keeps the first.
        try {
            numA = df.parse(stringA).doubleValue();
            numB = df.parse(stringB).doubleValue();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return String.format(Locale.US, "%.2f", numA + numB);
    }

}
