/*
 * Lists the products on a catalog page and its facing page, and adds a chosen product to a cart
 * through a Cart helper. Three loaders share the loader manager: 0 loads products for the adapter,
 * 1 loads carts and 2 loads parties, both through Cart's callbacks. On a tablet the cart and party
 * panels are built and linked to each other. On a phone only a Cart is built, and mParty stays
 * null. A product with variants goes through VariantDialogActivity first, and a product added with
 * no cart selected opens cart creation with that product. The one-shot "party saved" flag in
 * CartPreferences decides whether onStart reloads carts or only clears the flag.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;

/**
 * Listing of Products
 */

public class DialogCatalogListFragment  extends BaseFragment implements View.OnClickListener,
        ProductsListAdapter.OnAddItemCartListener, DynamicCatalogListFragment.RefreshCartListContentListener {


    @Inject
    private MobileLibraryManager mMobileLibraryManager;
    @Inject
    private DynamicCatalogService mDynamicCatalogService;
    @Inject
    private AuthenticatorService mAuthenticatorService;
    @Inject
    private Application mApplication;

    private ProductsListAdapter mProductsListAdapter;
    private String mCatalogId;
    private int mCatalogPageIndex;
    private Cart mCart;
    /**
     * Created only on tablets. refreshCartList restarts the parties loader only when this is
     * non-null.
     */
    private Party mParty;
    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
    /**
     * Request code for the create-cart result. REQUEST_VARIANTS is used separately for the variant
     * picker.
     */
    public static final int NEW_CART = 101;
    /**
     * Optional "partyid" argument, passed to the tablet Cart. It stays null when absent.
     */
    private String mPartyId;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__dialog_catalog_list_fragment, container, false);
    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();
        if (args != null) {
            mCatalogId = args.getString(EXTRA_CATALOG_ID);
            mCatalogPageIndex = args.getInt(EXTRA_CATALOG_PAGE);
            // Reads the "partyid" key, which differs from CreateCartDialogFragment's "partyId"
            // extra.
            mPartyId = args.getString("partyid", null);
        }

        boolean mHidePriceCatalog = mApplication.getResources().getBoolean(R.bool.HIDE_PRICE);

        //Hide discriminators option
        boolean hideDiscriminators = mApplication.getResources().getBoolean(R.bool.HIDE_DISC);

        ListView listProducts = (ListView) view.findViewById(R.id.stencil__dynamic_catalog_list);

        mProductsListAdapter = new ProductsListAdapter(this, mHidePriceCatalog, hideDiscriminators, mCatalogId);

        ImageView imgCloseProducts = (ImageView) view.findViewById(R.id.stencil_img_close_fragment);
        imgCloseProducts.setOnClickListener(this);

        boolean isAnonymous = mAuthenticatorService.isAnonymousUser();

        if (isTablet()) {

            ImageView imgNewCart = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
            imgNewCart.setOnClickListener(this);

            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            // Party and Cart keep references to each other, and both call back into this fragment
            // through refreshCartList.
            mParty = new Party(getContext(), relativeContainer);

            LinearLayout mLinearCartsProducts = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
            if (mPartyId != null) {
                mCart = new Cart(getActivity(), mLinearCartsProducts, mPartyId);
            } else {
                mCart = new Cart(getActivity(), mLinearCartsProducts,null);
            }
            mParty.setRefreshCartsListListener(this);
            mParty.setCart(mCart);
            mCart.setParty(mParty);

            mCart.setTypeCatalog(1);

        } else {
            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            // On a phone the Cart draws into the same container and also receives the
            // anonymous-user state.
            mCart = new Cart(getActivity(), relativeContainer, isTablet(), isAnonymous);

            mCart.setTypeCatalog(1);
        }

        mCart.setHidePriceCatalog(mHidePriceCatalog);
        mCart.setMobileLibraryManager(mMobileLibraryManager);
        mCart.setDynamicCatalogService(mDynamicCatalogService);
        mCart.setRefreshCartsListListener(this);
        mCart.setBaseFragment(this);

        mCart.setShowActionBar(false);

        mProductsListAdapter.setCart(mCart);
        mProductsListAdapter.setOnAddItemCartListener(this);
        listProducts.setAdapter(mProductsListAdapter);

        // Static field on Cart, so the change is visible to every Cart, not only this one.
        Cart.mFromMenu = false;
    }


    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must run after the adapter is set in onViewCreated, because onLoadFinished swaps cursors
        // into it.
        getLoaderManager().initLoader(0, null, getProductsLoaderCallback);

        // A saved party makes the cart use the party id stored in preferences.
        if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())) {
            String partyId = CartPreferences.getPartyId(getActivity());
            mCart.setPartyId(partyId);
        }

        if (mCart != null) {
            // Carts and parties are loaded with ids 1 and 2. refreshCartList and the add-item
            // paths restart these same ids.
            getLoaderManager().initLoader(1, null, mCart.getCartsLoaderCallback);
            getLoaderManager().initLoader(2, null, mCart.getPartiesLoaderCallback);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // A create-cart result is accepted whatever the result code, as long as it carries data.
        // The cart is added only when a "cartId" extra is present.
        if (requestCode == NEW_CART && data != null) {
            ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
            String cartId = data.getStringExtra("cartId");
            if (cartId != null)
                mCart.addNewCart(contentUriCarts.getCartItemById(cartId));
        } else if (requestCode == VariantDialogActivity.REQUEST_VARIANTS
                && resultCode == Activity.RESULT_FIRST_USER) {

            //Add the selected variant to the cart
            OrderItem itemCatalog = data.getParcelableExtra("variants");
            // Same rule as for items without variants: add to the selected cart and reload carts,
            // or else open cart creation with the item so it goes into the new cart.
            if (mCart.hasCartSelected()) {
                mCart.addItemCart(itemCatalog);

                //Reload the carts list
                getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
            } else
                mCart.openCreateCart(true, itemCatalog.customerType, itemCatalog);
        }
    }

    @Override
    public void onStart() {
        super.onStart();

        // initLoader reuses loader 0 if onActivityCreated already created it, so this does not
        // reload products.
        getLoaderManager().initLoader(0, null, getProductsLoaderCallback);

        if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())){
            String partyId = CartPreferences.getPartyId(getActivity());
            mCart.setPartyId(partyId);
        }

        // The saved flag is consumed here. When it is set, onStart clears it without reloading
        // carts, and the next onStart reloads them as usual.
        if (!CartPreferences.getPartyHasBeenSaved(getActivity())) {

            if (mCart.getCartsLoaderCallback != null) {
                getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
                getLoaderManager().initLoader(2,
                        null, mCart.getPartiesLoaderCallback);
            }
        } else {
            CartPreferences.setPartyHasBeenSaved(getActivity(),false);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Releases whatever the Cart registered.
        if (mCart != null)
            mCart.unregister();
    }

    @Override
    public void onClick(View v) {
        int i = v.getId();
        if (i == R.id.stencil_img_close_fragment) {
            Utils.closeFragment(getActivity());

        } else if (i == R.id.stencil__img_add_cart) {
            // Only reachable on tablets, where this view gets the click listener. It opens cart
            // creation with this catalog's discriminators and no item.
            mCart.openCreateCart(false, mAuthenticatorService.getDiscriminators(mCatalogId), null);
        }
    }

    @Override
    public void refreshCartList() {
        // Sets the cart's refresh flag before the reloads below run.
        mCart.setRefreshCart(true);

        // An IllegalStateException from the loader manager is printed and swallowed, so the
        // refresh is dropped.
        try {
            getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);

            if (mParty != null) {
                getLoaderManager().restartLoader(2,
                        null, mCart.getPartiesLoaderCallback);
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }

    }

    @Override
    public void onAddItemCart(Cursor cursor, int position) {

        // An out-of-range position does nothing.
        if (cursor.moveToPosition(position)) {

            OrderItem itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor,mCart);

            // Items with variants go through VariantDialogActivity first. Its result comes back
            // under REQUEST_VARIANTS in onActivityResult.
            if (itemCatalog.hasVariants()) {
                Intent intent = new Intent(getActivity(), VariantDialogActivity.class);
                // The variant screen gets this fragment's arguments, the number of variant steps
                // and the item itself.
                intent.putExtras(getArguments());
                intent.putExtra("max_steps", itemCatalog.variantsCount);
                intent.putExtra("item_catalog", itemCatalog);
                String priceList = getString(R.string.FIXED_PRICE_LIST);
                // member_type is sent only when the FIXED_PRICE_LIST string resource is non-empty.
                if (!priceList.isEmpty())
                    intent.putExtra("member_type", priceList);
                startActivityForResult(intent, VariantDialogActivity.REQUEST_VARIANTS);
            } else {
                if (mCart.hasCartSelected()) {
                    mCart.addItemCart(itemCatalog);
                    //Reload the carts list
                    getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
                } else
                    mCart.openCreateCart(true, itemCatalog.customerType, itemCatalog);
            }
        }
    }

    private LoaderManager.LoaderCallbacks<Cursor> getProductsLoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int id, Bundle args) {
                    // Returns a new CursorLoader
                    StencilContentUri content = new StencilContentUri(getActivity());

                    int newCatalogPage;

                    // Also load the facing page of the spread
                    if (mCatalogPageIndex % 2 == 0){
                        newCatalogPage = mCatalogPageIndex + 1;
                    }else {
                        newCatalogPage = mCatalogPageIndex - 1;
                    }

                    // Only prices from the "Base" price list are joined in.
                    String selection = "products.catalogId=?"
                            + " AND " + "(" + "products.catalogPage=?"
                            + " OR " + "products.catalogPage=?)"
                            + " AND " + "prices_lists.priceList=?";
                    return new CursorLoader(getActivity(),
                            content.getProductPriceUri(),
                            ProductsQuery.PROJECTION,
                            selection,
                            new String[]{mCatalogId, String.valueOf(mCatalogPageIndex),
                                    String.valueOf(newCatalogPage), "Base"},
                            null);
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
                    mProductsListAdapter.swapCursor(data);
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    // Releases the adapter's cursor when the loader is reset.
                    mProductsListAdapter.swapCursor(null);
                }
            };

}
