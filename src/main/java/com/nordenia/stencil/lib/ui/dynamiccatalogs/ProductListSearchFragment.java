/*
 * Shows a full-screen product search over one catalog, with an optional panel of catalog resources
 * grouped by category and a cart strip. Setup runs in order: onViewCreated reads the arguments,
 * wires the views and builds the Cart, then onActivityCreated and onStart start the loaders.
 * Typing in the SearchView stores a filter in cursorFilter and restarts the product loader, whose
 * results fill the list. Tapping a row pops this fragment and asks the catalog page listener to
 * jump to that product's page. The resources button switches areResourcesShown, and updateList
 * swaps which views are visible; the categories loader then builds one tappable label per
 * category, each of which reloads the resource grid.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v7.widget.AppCompatTextView;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.ResourcesService;
import com.nordenia.stencil.lib.core.resources.entity.Resource;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesCategoriesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.loaders.ResourcesLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.ProductListItemSearchView;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.resource.Helper;
import com.nordenia.stencil.lib.ui.resource.ResourceItemAdapter;
import com.nordenia.stencil.lib.ui.resource.ResourceType;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.bitmaps.util.ImageFetcherUsingThumbnailGenerator;
import com.nordenia.stencil.lib.ui.widget.TwoWayAdapterView;
import com.nordenia.stencil.lib.ui.widget.TwoWayGridView;

import java.util.List;
import java.util.Locale;

/**
 * Handles its own query text, clicks, resource grid taps and search focus changes, so `this` is
 * registered as the listener on several views.
 */
public class ProductListSearchFragment extends BaseFragment implements
        SearchView.OnQueryTextListener, View.OnClickListener, TwoWayAdapterView.OnItemClickListener,
        View.OnFocusChangeListener {

    public static final String EXTRA_CATALOG_TITLE = "catalogTitle";
    /**
     * Holds the same key string as EXTRA_CATALOG_TITLE, so reading either key returns the same
     * argument value.
     */
    public static final String EXTRA_CATALOG_NAME = "catalogTitle";
    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String EXTRA_CATALOG_PAGE = "catalogPage";
    public static final String EXTRA_CONTAINS_PRODUCTS = "bookProducts";
    public static final String EXTRA_CONTAINS_RESOURCES = "hasResources";
    /**
     * Loader ids must differ within this fragment's LoaderManager; the carts and parties ids are
     * also used by the callbacks that Cart supplies.
     */
    private static final int LOADER_CATALOG_PRODUCT=0;
    private static final int LOADER_CARTS=1;
    private static final int LOADER_PARTIES=2;
    private static final int LOADER_CATEGORIES_RESOURCES = 3;
    private static final int LOADER_RESOURCES = 5;
    @Inject private Application application;
    @Inject private MobileLibraryManager mobileLibraryManager;
    @Inject
    private ResourcesService resourceService;
    @Inject
    private TTAHelper ttaService;
    @Inject
    private AuthenticatorService authenticatorService;
    private TextView labCatalogTitle;
    private TextView tvProductsNotFound;
    private TextView tvResourcesNotFound;
    private SearchView searchView;
    private String cursorFilter;
    private ListView productsListSearchView;
    private ProductsSearchAdapter productsSearchAdapter;
    private Gallery.LoadCatalogPageListener loadCatalogPageListener;
    private ImageView imgSwitch;
    private TwoWayGridView resourcesList;
    private ResourceItemAdapter catGridAdapter;
    private ImageButton resourcesImageButton;
    private LinearLayout categoriesLayout;
    private ImageButton mBtnBack;
    private boolean hidePriceCatalog;
    private String currentCategory;
    private boolean areResourcesLoaded;
    private boolean areResourcesShown;
    private String catalogId;
    private boolean hasResources;
    private int catalogPage;
    private String catalogTitle;
    private boolean bookProducts;
    private ImageFetcherUsingThumbnailGenerator imageFetcher;
    private LinearLayout cartsLinearLayout;
    private ImageView cartIcon;
    /**
     * Built in onViewCreated in both the tablet and phone branches, and later lifecycle methods
     * use it for the cart and party loaders.
     */
    private Cart mCart;
    private LinearLayout mLinearSearch;
    private ContentValues valuesCart;
    private ContentValues valuesTotal;
    /**
     * Runs once a new cart has been created for a single item: it adds a cart item row with
     * quantity 1 to that cart, then updates the matching carts row, selected by cart_id, with
     * valuesTotal.
     */
    CreateCartDialogFragment.NewCartContentListener newCartListContentListener =  new CreateCartDialogFragment.NewCartContentListener() {
        @Override
        public void newCart(String cartId) {

            StencilContentUri sc = new StencilContentUri(getActivity());
            valuesCart.put("cart_id", cartId);
            valuesCart.put("quantity", String.valueOf(1));

            valuesTotal.put("cart_id", cartId);

            getActivity().getContentResolver().insert(sc.getCartItemsUri(), valuesCart);
            getActivity().getContentResolver().update(sc.getCartsUri(), valuesTotal, "cart_id=?", new String[]{cartId});

        }
    };


    /**
     * Re-queries carts and parties after a cart or party changes; setRefreshCart(true) is set
     * first so Cart can tell a refresh from the first load.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {

        @Override
        public void refreshCartList() {
            mCart.setRefreshCart(true);
            try {
                // getLoaderManager throws IllegalStateException when the fragment is no longer
                // attached; catching it skips the refresh instead of crashing.
                getLoaderManager().restartLoader(LOADER_CARTS, null, mCart.getCartsLoaderCallback);
                getLoaderManager().restartLoader(LOADER_PARTIES, null, mCart.getPartiesLoaderCallback);
            }catch(IllegalStateException ex)
            {
                ex.printStackTrace();
            }
        }
    };



    /**
     * Uses the search view's window token, so the keyboard is hidden for whatever window holds the
     * search field.
     */
    private void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(
                Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);

    }

    /**
     * Resource grid tap. Only when Utils.openFile reports success is the resource marked read and
     * a ViewContent log sent.
     */
    @Override
    public void onItemClick(TwoWayAdapterView<?> parent, View view, int position,
                            long id) {
        final Resource c = (Resource) parent.getItemAtPosition(position);
        if (Utils.openFile(getActivity(), ttaService, c)) {
            // mark resource as readed
            final String assetId = c.getContent().assetId;
            // Strips the "Name:" label from custom1 for the log title; for example, "Name: Spring
            // Guide" becomes "Spring Guide".
            String titleCatalog = c.getContent().custom1.replaceAll("Name:", "").trim();
            resourceService.setAsReaded(c.getType(), assetId);
            ttaService.sendLog("ViewContent", c.getType().toString(), titleCatalog, "", c.getFilePath(), "");
        }
    }


    public interface TabProductSearchCatalogListener{
        public void loadProductSearchCatalog();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        return inflater.inflate(R.layout.stencil__activity_dynamiccatalog_list_search,
                container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = getArguments();
        if (bundle != null) {
            catalogId = bundle.getString(EXTRA_CATALOG_ID);
            hasResources = bundle.getBoolean(EXTRA_CONTAINS_RESOURCES);
            // Search is on if the arguments say the catalog has products, or if the launching
            // intent has either the bookproduct or bookdynamic flag; this flag later sets whether
            // the SearchView is visible.
            bookProducts = bundle.getBoolean(EXTRA_CONTAINS_PRODUCTS)
                    || getActivity().getIntent()
                    .getBooleanExtra("bookproduct", false)
                    || getActivity().getIntent()
                    .getBooleanExtra("bookdynamic", false);
            catalogPage = bundle.getInt(EXTRA_CATALOG_PAGE);
            catalogTitle = bundle.getString(EXTRA_CATALOG_NAME);
        }

        tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
        tvResourcesNotFound = (TextView) view.findViewById(R.id.stencil__resources_not_found);
        labCatalogTitle = (TextView) view.findViewById(R.id.stencil__dynamic_title);
        labCatalogTitle.setText(catalogTitle);
        mLinearSearch = (LinearLayout) view.findViewById(R.id.linear_search);
        if(mLinearSearch!=null) {
            mLinearSearch.setOnClickListener(this);
        }
        imgSwitch = (ImageView) view.findViewById(R.id.stencil__dynamic_switch);
        // The view switch appears only for bookdynamic catalogs on tablets; otherwise it keeps its
        // layout visibility.
        if(getActivity().getIntent()
                .getBooleanExtra("bookdynamic",false)
                && isTablet()) {
            imgSwitch.setVisibility(View.VISIBLE);
        }
        imgSwitch.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                // Relaunches DynamicCatalogActivity with the same extras plus switch=true, then
                // finishes this activity so the two views do not stack.
                Intent i = new Intent(getActivity(), DynamicCatalogActivity.class);
                i.putExtras(getActivity().getIntent().getExtras());
                i.putExtra("switch", true);
                startActivity(i);
                getActivity().finish();
            }
        });
        // products
        productsSearchAdapter =
                new ProductsSearchAdapter(getActivity(), null, 0);
        productsListSearchView = (ListView) view
                .findViewById(R.id.stencil__dynamic_catalog_list_search);
        productsListSearchView.setAdapter(productsSearchAdapter);
        // Row taps are handled by the listener each row view gets in bindView, so this list-level
        // listener does nothing.
        productsListSearchView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
            }
        });

        mBtnBack = (ImageButton) view.findViewById(R.id.btn_back);
        mBtnBack.setOnClickListener(this);

        searchView =
                (SearchView) view.findViewById(R.id.stencil__dynamic_catalog_search);
        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(bookProducts ? View.VISIBLE : View.GONE);
        // SearchView keeps a single focus listener, so the wrapper set next replaces this one; the
        // wrapper passes each event on to onFocusChange.
        searchView.setOnQueryTextFocusChangeListener(this);

        searchView.setOnQueryTextFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                // Losing focus clears the query without submitting it and collapses the field,
                // which restores the title. Gaining focus hides the title to make room for the
                // field.
                if(!hasFocus){
                    searchView.setQuery("", false);
                    searchView.onActionViewCollapsed();
                    labCatalogTitle.setVisibility(View.VISIBLE);
                }else{
                    labCatalogTitle.setVisibility(View.GONE);
                }
                ProductListSearchFragment.this.onFocusChange(v, hasFocus);
            }
        });


        // Looks up the platform SearchView's inner text field and search button by resource name,
        // so their color and icon can be restyled.
        int searchTextId = searchView.getContext().getResources().getIdentifier("android:id/search_src_text", null, null);
        TextView txtSearch = ((TextView) searchView.findViewById(searchTextId));
        txtSearch.setTextColor(Color.WHITE);
        int idSearch = searchView.getContext().getResources().getIdentifier("android:id/search_button", null, null);
        ImageView imageSearch = ((ImageView) searchView.findViewById(idSearch));
        // Only replaces the search icon if the platform view has a button with that id.
        if(imageSearch!=null) {
            imageSearch.setImageDrawable(getResources().getDrawable(R.drawable.stencil__selector_button_search_view));
            imageSearch.setBackgroundDrawable(null);
        }
        // resources
        resourcesImageButton = (ImageButton) view
                .findViewById(R.id.stencil__dynamic_catalog_resources_imagebutton);
        resourcesImageButton.setOnClickListener(this);

        resourcesList = (TwoWayGridView) view
                .findViewById(R.id.stencil__dynamic_catalog_list_resources);
        categoriesLayout = (LinearLayout) view
                .findViewById(R.id.stencil__dynamic_catalog_resources_categories);

        // The resource grid, its adapter and its image fetcher exist only when the catalog has
        // resources. Without them the toggle button is hidden, and the resources path never runs.
        if (hasResources) {
            imageFetcher = Helper.createImageFetcher(getActivity(), getActivity().getSupportFragmentManager(), ResourceType.DOCUMENT_AND_VIDEO);
            catGridAdapter = new ResourceItemAdapter(getActivity(), imageFetcher);
            resourcesList.setAdapter(catGridAdapter);
            resourcesList.setOnItemClickListener(this);

            // Fixed height
            DisplayMetrics metrics = getResources().getDisplayMetrics();
            int densityDpi = metrics.densityDpi;
            // Turns 200 dp into pixels for a fixed row height; for example, densityDpi 320 gives
            // 320 * 200 / 160 = 400 px.
            int px = densityDpi * 200 / 160;
            resourcesList.setRowHeight(px);

        } else {
            resourcesImageButton.setVisibility(View.GONE);
        }


        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        boolean isAnonymous = authenticatorService.isAnonymousUser();
        // Tablets get a cart icon and a Party panel linked both ways with a Cart in the carts
        // strip. Phones get a Cart placed in the main container, which also receives the tablet
        // flag and anonymous state.
        if(isTablet()) {

            cartIcon = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // With party planning on, Cart opens its own create-cart flow; otherwise this
                    // fragment's openCreateCart dialog is used. Both pass the discriminators for
                    // this catalog as the buyer type.
                    boolean hasPP = getResources().getBoolean(R.bool.partyPlanning);
                    if (hasPP) {
                        mCart.openCreateCart(false, authenticatorService.getDiscriminators(catalogId),null);
                    } else {
                        openCreateCart(false, authenticatorService.getDiscriminators(catalogId));
                    }
                }
            });

            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            Party mParty = new Party(getContext(), relativeContainer);
            mParty.setRefreshCartsListListener(refreshCartsListListener);

            cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
            mCart = new Cart(getActivity(), cartsLinearLayout, null);
            mParty.setCart(mCart);
            mCart.setParty(mParty);

            mCart.setTypeCatalog(1);

        }else{

            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);

            mCart = new Cart(getActivity(), relativeContainer, isTablet(), isAnonymous);
            mCart.setTypeCatalog(1);
        }

        // Shared Cart setup for both layouts; each setter must run before the cart loaders are
        // started in onActivityCreated.
        mCart.setHidePriceCatalog(hidePriceCatalog);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.setRefreshCartsListListener(refreshCartsListListener);
        mCart.setCatalogId(catalogId);
        mCart.setShowActionBar(false);
        mCart.setBaseFragment(this);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Hide search view
        if (searchView != null) {
            // Hides the search field when the view is torn down, so it does not stay visible.
            searchView.setVisibility(View.GONE);
        }


    }

    @Override
    public void onResume() {
        super.onResume();

        // The action bar is hidden on resume and again on pause, so it stays hidden while this
        // screen is shown.
        if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.hideActionBar(getActivity());
        }

    }

    @Override
    public void onPause() {
        super.onPause();

        if (ActionBarCustomizationUtil.isActionBarShowing(getActivity())) {
            ActionBarCustomizationUtil.hideActionBar(getActivity());
        }

    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Unregisters the cart when the fragment is destroyed; mCart is null if onViewCreated
        // never ran.
        if(mCart!=null)
            mCart.unregister();

    }

    @Override
    public void onClick(View v) {
        // With resources, the button switches panels; the search query is cleared and collapsed
        // either way. While resources are shown, the search strip is made unclickable, because a
        // click on linear_search closes this fragment.
        if (v == resourcesImageButton && hasResources) {
            // Toggle between resources and products

            areResourcesShown = !areResourcesShown;
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
            if(areResourcesShown){
                mLinearSearch.setClickable(false);
            }else{
                mLinearSearch.setClickable(true);
            }
            updateList();
        } else if (v == resourcesImageButton) {
            // Nothing to show
            searchView.setQuery("", false);
            searchView.onActionViewCollapsed();
        }
        // Taps on the root layout or the search strip pop this fragment; the back button also pops
        // it and then forwards a back press.
        if(v!=null && v.getId()==R.id.stencil__dynamiccatalog_layout ||
                (v!=null && v.getId()==R.id.linear_search)) {
            closeFragment();
        }else if(v.getId()==R.id.btn_back) {
            // The activity is taken before closeFragment, because popping the back stack can
            // detach this fragment, after which getActivity() returns null.
            Activity activity = getActivity();
            closeFragment();
            activity.onBackPressed();
        }
    }

    /**
     * If resources are shown, hide products and show results. Else show
     * products
     */
    private void updateList() {
        // Resources mode shows the grid and categories and hides the product list. The "not found"
        // text shows until the categories loader has produced at least one label.
        if (areResourcesShown) {
            labCatalogTitle.setText(catalogTitle+" "+getString(R.string.stencil__catalog_resources_title));
            resourcesImageButton.setImageResource(R.drawable.ic_category_resources_on);
            searchView.setIconified(true);
            productsListSearchView.setVisibility(View.GONE);
            tvProductsNotFound.setVisibility(View.GONE);
            resourcesList.setVisibility(View.VISIBLE);
            categoriesLayout.setVisibility(View.VISIBLE);
            if(!areResourcesLoaded || categoriesLayout.getChildCount()<=0){
                tvResourcesNotFound.setVisibility(View.VISIBLE);
            } else {
                tvResourcesNotFound.setVisibility(View.GONE);
            }
            // Sets the search view to wrap its content in resources mode.
            searchView.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
                    LinearLayout.LayoutParams.WRAP_CONTENT));
        } else { // Show products and hide results
            labCatalogTitle.setText(catalogTitle);
            resourcesImageButton.setImageResource(R.drawable.ic_category_resources);
            productsListSearchView.setVisibility(View.VISIBLE);
            resourcesList.setVisibility(View.GONE);
            categoriesLayout.setVisibility(View.GONE);
            tvResourcesNotFound.setVisibility(View.GONE);
        }
    }

    /**
     * Row clicks use this listener to change the catalog page; while it is null, tapping a row
     * does nothing.
     */
    public void setCatalogPageListener(Gallery.LoadCatalogPageListener catalogPageListener) {
        loadCatalogPageListener = catalogPageListener;

    }

    /**
     * popBackStackImmediate runs the pop at once, before the caller continues.
     */
    private void closeFragment(){
        FragmentManager fm = getActivity().getSupportFragmentManager();
        fm.popBackStackImmediate();
    }

    /**
     * Builds the create-cart dialog. Only when newCartForItem is true does it get the listener
     * that adds an item to the new cart; it always gets the refresh listener so the cart lists
     * reload.
     */
    private void openCreateCart(boolean newCartForItem, String buyerType) {

        final CreateCartDialogFragment shopCartDialogFragment = new CreateCartDialogFragment();
        shopCartDialogFragment.setRefreshCartListContentListener(refreshCartsListListener);
        if (newCartForItem) {
            shopCartDialogFragment.setNewCartListContentListener(newCartListContentListener);
        } else {
            shopCartDialogFragment.setNewCartListContentListener(null);
        }
        Bundle args = new Bundle();
        // The dialog gets type 1, the same catalog type passed to Cart.setTypeCatalog in
        // onViewCreated.
        int type = 1;
        args.putInt("type", type);
        args.putString("buyerType", buyerType);
        shopCartDialogFragment.setArguments(args);
        showDialogOnTop(shopCartDialogFragment);
    }



    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // initLoader reuses a loader that already exists with this id, so it keeps its last
        // results across configuration changes.
        getLoaderManager().initLoader(LOADER_CATALOG_PRODUCT, null,
                productsSearchLoaderCallback);

        // A saved party id is applied to the cart once, then the flag is cleared so later starts
        // do not apply it again.
        if(getActivity()!=null && CartPreferences.getPartyHasBeenSaved(getActivity())){
            String partyId = CartPreferences.getPartyId(getActivity());
            mCart.setPartyId(partyId);
            CartPreferences.setPartyHasBeenSaved(getActivity(), false);
        }

        if(mCart!=null ){
            getLoaderManager().initLoader(LOADER_CARTS, null, mCart.getCartsLoaderCallback);
            getLoaderManager().initLoader(LOADER_PARTIES, null, mCart.getPartiesLoaderCallback);
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // Launch data binding
        if (productsSearchLoaderCallback != null) {
            // Restarting here re-runs the product query every time the fragment starts, so the
            // list reflects the current cursorFilter.
            getLoaderManager().restartLoader(LOADER_CATALOG_PRODUCT, null,
                    productsSearchLoaderCallback);
        }

        if (hasResources) {
            // Categories are reloaded on start only while the products panel is showing.
            if (!areResourcesShown) {
               getLoaderManager().restartLoader(LOADER_CATEGORIES_RESOURCES, null,
                        categoriesLoader);
            }

        }
    }

    @Override
    public boolean onQueryTextSubmit(String query) {
        // Returning true marks the submit as handled, so SearchView does not run its default
        // search action; results already come from onQueryTextChange.
        hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(String newText) {
        // Any typing switches back to the products panel, since search applies only to products.
        if (areResourcesShown) { // If resources are shown, change to products
            areResourcesShown = false;
            updateList();
        }
        // Set filter
        cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(LOADER_CATALOG_PRODUCT, null,
                productsSearchLoaderCallback);
        return true;
    }

    /**
     * Records the page the catalog now shows. The resource loaders read catalogPage when they are
     * created, so categories are reloaded at once only if the resources panel is visible.
     */
    public void showMessage(int page) {
        catalogPage = page;
        if (hasResources) {
            // Reload resources when resources are shown
            if (areResourcesShown) {
                getLoaderManager().restartLoader(LOADER_CATEGORIES_RESOURCES, null,
                        categoriesLoader);
            }
        }
    }

    /**
     * Loads the resources of currentCategory for this catalog and page. The category, catalog and
     * page are taken when the loader is created, so a category tap has to restart it.
     */
    private LoaderManager.LoaderCallbacks<List<Resource>> resourcesLoader =
            new LoaderManager.LoaderCallbacks<List<Resource>>() {

                @Override
                public Loader<List<Resource>> onCreateLoader(int id, Bundle args) {
                    AsyncTaskLoader<List<Resource>> loader = null;
                    loader = new ResourcesLoader(getActivity(), currentCategory, resourceService,
                            catalogId, catalogPage);
                    // Delivers updated results at most once every 100 ms.
                    loader.setUpdateThrottle(100);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<List<Resource>> loader,
                                           List<Resource> resources) {
                    catGridAdapter.swap(resources);
                }

                @Override
                public void onLoaderReset(Loader<List<Resource>> loader) {
                    catGridAdapter.swap(null);
                }
            };

    private LoaderManager.LoaderCallbacks<Cursor> productsSearchLoaderCallback =
            new LoaderManager.LoaderCallbacks<Cursor>() {
                @Override
                public Loader<Cursor> onCreateLoader(int i, Bundle bundle) {
                    CursorLoader loader =  null;
                    // With a filter, matches products in this catalog whose name or SKU contains
                    // the text, priced in the Base price list; for example, a filter "ab" binds
                    // "%ab%" to both LIKE arguments.
                    if (cursorFilter != null) {

                        final String SELECTION = "products.catalogId=? and (products.name like ?"
                                + " OR products.sku like ?) AND prices_lists.priceList=?";
                        String likeFilter = "%" + cursorFilter + "%";
                        StencilContentUri sc = new StencilContentUri(getActivity());
                        loader= new CursorLoader(getActivity(), sc.getProductPriceUri(), ProductsQuery.PROJECTION, SELECTION,
                                new String[]{catalogId, likeFilter, likeFilter, "Base"}, null);
                    } else {
                       // Without a filter, the query is narrowed only by the products.catalogId
                       // selection shown here.
                       final String SELECTION = "products.catalogId=?";

                        StencilContentUri sc = new StencilContentUri(getActivity());
                        loader =new CursorLoader(getActivity(),sc.getProductPriceUri() , ProductsQuery.PROJECTION,SELECTION,
                                new String[]{""}, null);
                    }

                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
                    // swapCursor returns the old cursor without closing it, leaving the
                    // CursorLoader to close it.
                    productsSearchAdapter.swapCursor(cursor);

                    int count = 0;
                    // count stays 0 when the cursor has no first row. The "not found" text shows
                    // only when no product matched and a search filter is active, so an empty
                    // unfiltered catalog shows nothing.
                    if(cursor.moveToNext()){
                       count = cursor.getCount();
                    }
                    if (count<=0 && cursorFilter != null) {
                        // No products in this catalog and search is active, show
                        // no products textview
                        tvProductsNotFound.setVisibility(View.VISIBLE);
                    } else {
                        tvProductsNotFound.setVisibility(View.GONE);
                    }
                }

                @Override
                public void onLoaderReset(Loader<Cursor> loader) {
                    productsSearchAdapter.swapCursor(null);
                }
            };

    /**
     * Rebuilds the row of category labels for this catalog and page, then selects the first
     * category so its resources load right away.
     */
    private final LoaderManager.LoaderCallbacks<List<String>> categoriesLoader =
            new LoaderManager.LoaderCallbacks<List<String>>() {
                @Override
                public Loader<List<String>> onCreateLoader(int id, Bundle args) {
                    AsyncTaskLoader<List<String>> loader = null;
                    loader = new ResourcesCategoriesLoader(getActivity(), resourceService, catalogId,
                            catalogPage);
                    loader.setUpdateThrottle(100);
                    return loader;
                }

                @Override
                public void onLoadFinished(Loader<List<String>> loader, List<String> categories) {
                    // Old labels are removed first, so repeated loads do not duplicate categories.
                    categoriesLayout.removeAllViews();
                    for (final String category : categories) {
                        final CategoryTextView tvCategory = new CategoryTextView(getActivity());
                        tvCategory.setText(category);
                        tvCategory.setPadding(10, 10, 40, 10);
                        // A label tap sets currentCategory, restarts the resources loader, and
                        // redraws every label so only the chosen one is highlighted.
                        tvCategory.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                currentCategory = category;
                                getLoaderManager().restartLoader(LOADER_RESOURCES, null,
                                        resourcesLoader);
                                parseLayoutEntity(categoriesLayout);
                            }

                        });
                        categoriesLayout.addView(tvCategory);
                    }
                    // Launch resources load with first category
                    if (categoriesLayout.getChildCount() > 0) {
                        areResourcesLoaded = true;
                        categoriesLayout.getChildAt(0).performClick();
                        // Show the categories if resources are visible
                        if (areResourcesShown) {
                            categoriesLayout.setVisibility(View.VISIBLE);
                            tvResourcesNotFound.setVisibility(View.GONE);
                        }
                    } else {
                        // No resources applicable
                        areResourcesLoaded = false;
                        if (areResourcesShown) {
                            catGridAdapter.swap(null);
                            categoriesLayout.setVisibility(View.GONE);
                            tvResourcesNotFound.setVisibility(View.VISIBLE);
                        }
                    }
                }

                @Override
                public void onLoaderReset(Loader<List<String>> loader) {
                }

                // Redraws every category view so the selected one is highlighted
                public void parseLayoutEntity(Object object){

                    if(object instanceof LinearLayout){
                           int childcount = ((LinearLayout)object).getChildCount();
                        for (int i=0;i<childcount;i++){
                            View v = ((LinearLayout)object).getChildAt(i);
                            if(v instanceof CategoryTextView){
                                   v.postInvalidate();
                            }else{
                                parseLayoutEntity(v);
                            }
                        }

                    }
                }

            };

    /**
     * Binds product search rows. Each row shows SKU, name and catalog page, and a tap jumps to
     * that page.
     */
    private class ProductsSearchAdapter extends CursorAdapter {

        public ProductsSearchAdapter(Context context, Cursor c,
                                     int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View view, Context context, Cursor cursor) {
            ProductListItemSearchView v = (ProductListItemSearchView) view;

            // Columns are read by position in ProductsQuery.PROJECTION: 5 for SKU, 3 for name and
            // 2 for page.
            final String sku = cursor.getString(5);
            final String name = cursor.getString(3);
            // Pads the page to two digits for display; for example, 7 becomes "07", and parseInt
            // later turns it back into 7.
            final String page = String.format(Locale.getDefault(),
                    "%02d", cursor.getInt(2));

            v.set(sku, name, page);

            // Listener
            v.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The keyboard is hidden and this fragment popped before the page loads, so
                    // the catalog page is visible when the jump happens.
                    if (loadCatalogPageListener != null) {
                        // Navigate to the corresponding page
                        hideKeyboard();
                        closeFragment();
                        loadCatalogPageListener.loadPageCatalog(Integer
                                .parseInt(page));

                    }
                }
            });

            v.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Returning false leaves long presses unconsumed, so they are passed on to
                    // other handlers.
                    return false;
                }
            });
        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup parent) {
            return new ProductListItemSearchView(context);
        }
    }

    /**
     * Called directly as the search focus listener's last step. Focusing the search field while
     * resources are shown switches back to products.
     */
    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        if (hasFocus && areResourcesShown) {
            if(v == searchView) {
                // Show products
                areResourcesShown = false;
                updateList();
            }
        }
    }

    /**
     * A category label whose color shows whether it is the selected category; parseLayoutEntity
     * calls postInvalidate on these labels so the color is set again when they redraw.
     */
    class CategoryTextView extends AppCompatTextView {
        public CategoryTextView(Context context) {
            super(context);
            // set attributes from selected style
            setTextAppearance(context, R.style.Stencil_AssociatedResourceCategory_TextView);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // The color is set on each draw from currentCategory, blue for the selected category
            // and grey for the rest, before the text is drawn.
            if(currentCategory.equals(this.getText().toString()))
              setTextColor(getResources().getColor(R.color.stencil__blue));
            else
              setTextColor(getResources().getColor(R.color.stencil__grey));
            super.onDraw(canvas);
        }
    }


}
