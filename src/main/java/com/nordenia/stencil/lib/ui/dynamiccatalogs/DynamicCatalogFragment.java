/*
 * Shows the products of one catalog in a grid read through a content provider, narrowed by a
 * search box and by a category tree in a side drawer, together with a cart and party panel and a
 * flow for closing a party. Loader 0 queries the products and loader 3 loads the categories; the
 * tree is built only after both have finished, in whichever order they arrive, and each tree click
 * or keystroke rewrites the selection and restarts loader 0. Loaders 1 and 2 belong to the cart,
 * which is created in initCart before onActivityCreated starts them. Closing a party runs in
 * order: party data and cart sync state give partyStatus, then a sampler-order status request is
 * sent, its reply opens a dialog, and the dialog's positive button sends the close request whose
 * reply updates the local party row.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs;

import android.app.Activity;
import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.AsyncTaskLoader;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.DrawerLayout;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.SearchView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.commons.PartyPlanningService;
import com.nordenia.partyplanning.core.entity.PartyPojo;
import com.nordenia.partyplanning.core.entity.responses.ClosePartyResponse;
import com.nordenia.partyplanning.core.samplerorder.entity.SamplerOrder;
import com.nordenia.partyplanning.ui.activities.PartySamplerOrderActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.catalogs.entity.ProductCategory;
import com.nordenia.stencil.lib.core.dynamiccatalogs.DynamicCatalogService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.ui.atv.holder.CategoryTreeItemHolder;
import com.nordenia.stencil.lib.ui.atv.holder.HeaderItemHolder;
import com.nordenia.stencil.lib.ui.atv.holder.SelectableItemHolder;
import com.nordenia.stencil.lib.ui.atv.model.TreeNode;
import com.nordenia.stencil.lib.ui.atv.view.AndroidTreeView;
import com.nordenia.stencil.lib.ui.catalogs.ProductCategoryLoader;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.CartsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PartyQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp.NewShoppingExperienceActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.widget.DynamicViewItem;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.gallery3d.Gallery;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NameUtils;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.util.bitmaps.ui.SquareImageView;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.List;
import java.util.Observable;
import java.util.Observer;

import org.json.JSONException;
import org.json.JSONObject;

public class DynamicCatalogFragment extends BaseFragment
        implements SearchView.OnQueryTextListener, TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Argument key for the catalog id that every product query filters on; onViewCreated reads it
     * from the fragment arguments.
     */
    public static final String EXTRA_CATALOG_ID = "catalogId";
    public static final String SUFIX_IMAGE_LARGE = "-01";
    /**
     * Argument key for the party id; when the arguments lack it, the id stored in CartPreferences
     * is used instead.
     */
    public static final String EXTRA_PARTY_ID = "partyid";
    @Inject
    private CatalogsService catalogsService;
    @Inject
    private DynamicCatalogService dynamicCatalogService;
    /**
     * Built in onCreateView, which runs before onViewCreated, so productInCatalog can already use
     * it for the product price URI.
     */
    private StencilContentUri content;
    private String catalogId;
    private String catalogName;
    private ProductsAdapter productsAdapter;
    /**
     * Raw search text, or null when the box is empty; quotes are doubled only when the selection
     * is built.
     */
    private String cursorFilter;
    /**
     * SQL fragment that nodeClickListener builds from the selected leaves; it starts with " and ("
     * and is inserted right after "products.catalogId=?". Null means no category restriction.
     */
    private String cursorCategoryFilter;
    @Inject
    private Application application;
    private Observer observer;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    PartyPlanningService partyPlanningService;

    private TextView tvProductsNotFound;
    private String catalogTitle;
    private GridView productsGridView;
    /**
     * The next four maps are keyed by a category's dotted hierarchy string, for example "1.2.3",
     * and are filled by prepareProductCategories.
     */
    private Hashtable<String, String> productCategoriesIdMatrix;
    private Hashtable<String, String> productCategoriesNamesMatrix;
    private HashMap<String, String> productCategoriesSquencesMatrix;
    /**
     * Maps a hierarchy prefix such as "1.2", or the key "root", to the distinct segments directly
     * below it; createCategoriesTreeView walks it three levels deep.
     */
    private Hashtable<String, ArrayList<String>> productCategoriesMatrix;
    private SearchView searchView;
    private AndroidTreeView categoriesTreeView;
    /**
     * Number of categories from the last category load; while it is zero the filter button in the
     * action bar stays hidden.
     */
    private int categoriesCount;
    /**
     * Total products in the catalog regardless of search or category filters; it is the
     * denominator of the "shown/total" counter.
     */
    private int productsCount;
    private boolean hasResources;
    private TextView itemsCount;
    /**
     * When set on a tablet, the screen is forced to landscape and the action bar gets an extra
     * gallery button.
     */
    private boolean bookdynamic;
    /**
     * firstLoad, loadedProducts and preparedCategories together make sure the tree is built
     * exactly once from unfiltered data, whichever loader finishes last.
     */
    private boolean firstLoad = true;
    private boolean loadedProducts = false;
    private boolean preparedCategories = false;
    private boolean hidePriceCatalog;
    private Cart mCart;
    private String mPartyId;
    private boolean hideDiscriminators;
    private Party mParty;
    private String mCorporateId;
    private String mMemberId;
    private String mPartyDate;

    /**
     * Starts at -1; getPartyStatus sets 2 when the party is ready to close and 1 otherwise.
     * validatePartyClosing accepts only 2.
     */
    private int partyStatus = -1;

    /**
     * Dialog callback ids; MyAlertDialogFragment hands them back to onPositiveClick and
     * onNegativeClick, which pick the next step by them.
     */
    private final int DIALOG_CLOSE_PARTY = 2;
    private final int CLOSE_PARTY = 3;
    private final int DIALOG_CREATE_SAMPLE_ORDER = 4;
    private final int DIALOG_CONFIRM_CLOSE_PARTY = 5;
    private final int DIALOG_UPDATE_SAMPLE_ORDER = 6;

    /**
     * Distinct category ids found in the product rows of the first load; createCategoriesTreeView
     * drops tree leaves whose id is missing from it.
     */
    private ArrayList<String> catalogCategoriesId;

    /**
     * Number of top-level nodes kept in the last built tree; zero hides the filter button and
     * disables the drawer.
     */
    private int nodesCount = 0;

    /**
     * Each keystroke restarts the products loader, so the grid follows the typed text; an empty
     * box turns the filter back off.
     */
    @Override
    public boolean onQueryTextChange(String newText) {
        cursorFilter = TextUtils.isEmpty(newText) ? null : newText;
        getLoaderManager().restartLoader(0, null, productsLoaderCallback);
        return true;
    }

    /**
     * Returning false leaves the submit to the SearchView's own handling, because filtering
     * already happens while typing.
     */
    @Override
    public boolean onQueryTextSubmit(String query) {
        return false;
    }

    /**
     * The layout depends on Utils.hasPP; only the layout with the party panel has the views that
     * the tablet branch of initCart looks up.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        content = new StencilContentUri(getActivity());

        // Inflate the layout for this fragment
        return Utils.hasPP(getActivity())
                ? inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog, container, false)
                : inflater.inflate(R.layout.stencil__activity_dynamiccatalog_catalog_shopfactor, container, false);
    }

    /**
     * Reads the arguments, sets up the grid and the close-party button, then draws the action bar,
     * registers the back stack listener and creates the cart. The cart has to exist before
     * onActivityCreated starts the cart loaders.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle args = getArguments();

        String title = getString(R.string.stencil__catalog_title);
        if (args != null) {
            catalogId = args.getString(EXTRA_CATALOG_ID);
            mPartyId = args.getString(EXTRA_PARTY_ID, null);
            if (mPartyId == null) {
                mPartyId = CartPreferences.getPartyId(getActivity());
            }

            // With a "name" argument, the title comes from the "title" argument with hyphens
            // turned into spaces, so "spring-sale" shows as "spring sale". Without one, the title
            // is derived from the catalog id.
            if (args.containsKey("name")) {
                catalogName = args.getString("name");
                title = args.getString("title").replace('-', ' ');
            } else
                title = NameUtils.beautifyCatalogName(catalogId);

            catalogTitle = title;
            hasResources = args.getBoolean("bookresources", false);
            bookdynamic = args.getBoolean("bookdynamic");
            // Counted once here, before drawActionBar first writes the counter as "total/total".
            productsCount = productInCatalog();
            if (bookdynamic) {
                if (isTablet()) {
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                }
            }
        }

        // The category maps are created here, so a category load that finishes later has somewhere
        // to write.
        productCategoriesIdMatrix = new Hashtable<>();
        productCategoriesNamesMatrix = new Hashtable<>();
        productCategoriesSquencesMatrix = new HashMap<>();
        productCategoriesMatrix = new Hashtable<>();

        tvProductsNotFound = (TextView) view.findViewById(R.id.stencil__dynamic_catalog_not_found);
        productsAdapter = new ProductsAdapter(getActivity(), null, 0);

        productsGridView = (GridView) view.findViewById(R.id.stencil__dynamic_catalog_grid);
        productsGridView.setAdapter(productsAdapter);
        // Both flags come from boolean resources and are passed to each grid cell and to the cart.
        hidePriceCatalog = application.getResources().getBoolean(R.bool.HIDE_PRICE);
        hideDiscriminators = application.getResources().getBoolean(R.bool.HIDE_DISC);

        // close party party planning
        Button mBtnCloseParty = (Button) view.findViewById(R.id.stencil__party_close);
        if (mBtnCloseParty != null) {
            mBtnCloseParty.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    validatePartyClosing();
                }
            });

            // The button is shown only for a real party id; a null id or "0" hides it.
            if (mPartyId != null && !mPartyId.equalsIgnoreCase("0")) {
                mBtnCloseParty.setVisibility(View.VISIBLE);
            } else {
                mBtnCloseParty.setVisibility(View.GONE);
            }

        }

        // end close party planning

        drawActionBar();
        addBackStack();
        initCart(view);

    }

    @Override
    public String getSectionId() {
        return "DinamicCatalog";
    }

    /**
     * Counts every product row of the catalog with no price-list condition. The loop overwrites
     * the same value on each row, so a non-empty cursor gives getCount() and an empty one gives 0.
     */
    private int productInCatalog() {
        int productsCount = 0;
        String productSelection = "products.catalogId=?";

        Cursor cursor = getActivity().getContentResolver().query(content.getProductPriceUri(),
                ProductsQuery.PROJECTION, productSelection, new String[]{catalogId}, null);

        while (cursor.moveToNext()) {
            productsCount = cursor.getCount();
        }

        if (cursor != null)
            cursor.close();

        return productsCount;
    }

    /**
     * Builds the cart in one of two ways. On a tablet with the party layout, a Party and a Cart
     * are created over separate containers and linked to each other, and a cart icon opens the
     * create-cart dialog with the catalog's discriminators. Otherwise a single Cart of type 1
     * fills the shared container. The settings that follow apply to both.
     */
    private void initCart(View view) {
        boolean isAnonymous;

        isAnonymous = authenticatorService.isAnonymousUser();

        if (isTablet() && Utils.hasPP(getActivity())) {

            ImageView cartIcon = (ImageView) view.findViewById(R.id.stencil__img_add_cart);
            cartIcon.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    mCart.openCreateCart(false, authenticatorService.getDiscriminators(catalogId), null);
                }
            });

            // parties
            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            mParty = new Party(getContext(), relativeContainer);
            mParty.setRefreshCartsListListener(refreshCartsListListener);

            // carts
            LinearLayout cartsLinearLayout = (LinearLayout) view.findViewById(R.id.stencil__linear_carts_products);
            mCart = new Cart(getActivity(), cartsLinearLayout, mPartyId, isAnonymous);
            mParty.setCart(mCart);
            mCart.setParty(mParty);

        } else {
            RelativeLayout relativeContainer = (RelativeLayout) view.findViewById(R.id.stencil__relative_container);
            mCart = new Cart(getActivity(), relativeContainer, isTablet(), isAnonymous);
            mCart.setTypeCatalog(1);
        }

        mCart.setHidePriceCatalog(hidePriceCatalog);
        mCart.setMobileLibraryManager(mobileLibraryManager);
        mCart.setRefreshCartsListListener(refreshCartsListListener);
        mCart.setDynamicCatalogService(dynamicCatalogService);
        mCart.setCatalogId(catalogId);
        mCart.setShowActionBar(false);
        mCart.setBaseFragment(this);
        // The currency is read from the authenticator here; bindView reads it again for every
        // cell.
        mCart.currency = authenticatorService.getCurrencyCode();
    }

    public interface RefreshCartContentListener {
        void refreshCartList();
    }

    /**
     * Party data and partyStatus are recomputed on every resume, so carts synced on another screen
     * count by the time the close button is tapped.
     */
    @Override
    public void onResume() {
        super.onResume();
        drawActionBar();
        obtainPartyData();

    }

    /**
     * The search view lives in the activity's custom action bar and outlives this view, so it is
     * hidden here; the back stack listener from addBackStack is removed too.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (searchView != null)
            searchView.setVisibility(View.GONE);
        if (getFragmentManager() != null)
            getFragmentManager().removeOnBackStackChangedListener(backStackListener);
    }

    @Override
    public void onStart() {
        super.onStart();
        getLoaderManager().restartLoader(0, null, productsLoaderCallback);
    }

    /**
     * Loaders 1 and 2 use initLoader so an existing cart or party load is reused, while products
     * and categories are restarted. A pending "party saved" flag is consumed here: the stored
     * party id goes into the cart and the flag is cleared.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        getLoaderManager().restartLoader(0, null, productsLoaderCallback);
        if (getActivity() != null && CartPreferences.getPartyHasBeenSaved(getActivity())) {
            String partyId = CartPreferences.getPartyId(getActivity());
            mCart.setPartyId(partyId);
            CartPreferences.setPartyHasBeenSaved(getActivity(), false);
        }

        if (mCart != null) {
            getLoaderManager().initLoader(1, null, mCart.getCartsLoaderCallback);
            getLoaderManager().initLoader(2, null, mCart.getPartiesLoaderCallback);
        }
        getLoaderManager().restartLoader(3, null, productCategoriesLoader);

        // Registered once per fragment instance under key 3 and removed in onDestroy; each
        // notification reloads the carts only while the fragment is attached.
        if (observer == null) {
            observer = new Observer() {
                @Override
                public void update(Observable observable, Object o) {
                    if (isAdded()) {
                        getLoaderManager().restartLoader(1, null, mCart.getCartsLoaderCallback);
                    }
                }
            };
            partyPlanningService.registerObserver(3, observer);
        }
    }

    /**
     * Given to both Party and Cart. It copies the cart's current party id, refreshes party data
     * and status, then restarts the cart and party loaders; an IllegalStateException from the
     * loader manager is only logged.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {

        @Override
        public void refreshCartList() {
            mCart.setRefreshCart(true);
            mPartyId = mCart.mPartyId;
            obtainPartyData();

            try {
                if (isAdded()) {
                    getLoaderManager().restartLoader(LOADER_CART_ID, null, mCart.getCartsLoaderCallback);
                    getLoaderManager().restartLoader(LOADER_PARTY_ID, null, mCart.getPartiesLoaderCallback);
                }
            } catch (IllegalStateException ex) {
                ex.printStackTrace();
            }

        }
    };

    /**
     * Both branches end the same way, restarting the carts loader and, when a Party exists, the
     * parties loader. The saved branch also clears the "party saved" flag first.
     */
    DynamicCatalogListFragment.RefreshCartListContentListener refreshCartsListener = new DynamicCatalogListFragment.RefreshCartListContentListener() {

        @Override
        public void refreshCartList() {
            try {
                if (!isDetached()) {
                    if (!CartPreferences.getPartyHasBeenSaved(getActivity())) {
                        mCart.setRefreshCart(true);
                        getLoaderManager().restartLoader(LOADER_CART_ID, null, mCart.getCartsLoaderCallback);
                        if (mParty != null) {
                            getLoaderManager().restartLoader(LOADER_PARTY_ID, null, mCart.getPartiesLoaderCallback);
                        }
                    } else {
                        CartPreferences.setPartyHasBeenSaved(getActivity(), false);
                        mCart.setRefreshCart(true);
                        getLoaderManager().restartLoader(LOADER_CART_ID, null, mCart.getCartsLoaderCallback);
                        if (mParty != null) {
                            getLoaderManager().restartLoader(LOADER_PARTY_ID, null, mCart.getPartiesLoaderCallback);
                        }
                    }
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Holds the selection built by the last products load; the image click handler sends it on so
     * the detail screen can query the same rows in the same order.
     */
    private String productSelection = "";
    private final int LOADER_ID = 0;
    private final int LOADER_CART_ID = 1;
    private final int LOADER_PARTY_ID = 2;
    /**
     * Builds one of four selections, depending on whether a category filter, a search text, both
     * or neither is active. The arguments are always the catalog id and "Base" as the price list.
     */
    private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {

        @Override
        public Loader<Cursor> onCreateLoader(int loaderId, Bundle args) {
            // After any completed load, later loads are not first loads, so the category id list
            // is not rebuilt from filtered results.
            if (loadedProducts)
                firstLoad = false;
            // escape quotes in the search text so it stays inside the LIKE literal
            String filter = cursorFilter != null ? cursorFilter.replace("'", "''") : null;
            // With a category filter and search "ab", the selection reads "products.catalogId=?
            // and (...)  AND (products.name like '%ab%' OR products.sku like '%ab%') AND (case
            // ...) = ?". The case expression turns a null priceList into '' before it is compared
            // with the second argument.
            if (cursorCategoryFilter != null && cursorFilter != null) {
                productSelection = "products.catalogId=? " + cursorCategoryFilter + " AND "
                        + "(products.name like '%" + filter
                        + "%' OR products.sku like '%" + filter
                        + "%') AND (case when prices_lists.priceList is null then '' else prices_lists.priceList end) = ?";

            } else if (cursorFilter != null) {
                productSelection = "products.catalogId=? and (products.name like '%" + filter
                        + "%' OR products.sku like '%" + filter
                        + "%') AND prices_lists.priceList=?";
            } else if (cursorCategoryFilter != null) {
                productSelection = "products.catalogId=? " + cursorCategoryFilter
                        + " AND (case when prices_lists.priceList is null then '' else prices_lists.priceList end) = ?";
            } else {
                productSelection = "products.catalogId=? AND prices_lists.priceList=?";
            }
            // Sorted by custom4, then name, then sku; the image click handler passes this same
            // sort order on.
            return new CursorLoader(getActivity(), content.getProductPriceUri(),
                    ProductsQuery.PROJECTION, productSelection, new String[]{catalogId, "Base"}, "products.custom4 ASC,products.name ASC,products.sku ASC");

        }

        // Swaps the new cursor into the grid and, on the first load only, collects category ids.
        // Column 16 of each row is split on "|", so rows "12|15" and "15|20" give the list [12,
        // 15, 20].
        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            productsAdapter.swapCursor(data);
            if (firstLoad) {
                catalogCategoriesId = new ArrayList<String>();
                while (data.moveToNext()) {
                    String[] categoriesId = data.getString(16).split("\\|");
                    for (String category : categoriesId) {
                        if (!catalogCategoriesId.contains(category))
                            catalogCategoriesId.add(category);
                    }
                }
            }
            // If categories are not prepared yet, prepareProductCategories builds the tree once
            // they are.
            if (preparedCategories && firstLoad) {
                if (categoriesTreeView == null) {
                    createCategoriesTreeView();
                }
            }
            loadedProducts = true;
            int count = 0;
            if (data != null) {
                count = data.getCount();
            }
            if (count > 0) {
                tvProductsNotFound.setVisibility(View.GONE);
            } else {
                tvProductsNotFound.setVisibility(View.VISIBLE);
            }

            // Shows the filtered count against the catalog total, for example "7/40" when seven of
            // forty products match.
            String countLab = count + "/" + productsCount;
            itemsCount.setText(countLab);
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            productsAdapter.swapCursor(null);
        }
    };

    /**
     * Given to the activity to clear the category filter. It deselects and collapses the tree,
     * drops it and turns the first-load state back on, so the next products load rebuilds the id
     * list and the tree. Search text in cursorFilter is kept, so that rebuild uses any active
     * search.
     */
    private ResetFilterListener resetFilterListener = new ResetFilterListener() {

        @Override
        public void resetFilter() {

            categoriesTreeView.deselectAll();
            categoriesTreeView.collapseAll();
            loadedProducts = false;
            firstLoad = true;
            cursorCategoryFilter = null;
            categoriesTreeView = null;

            getLoaderManager().restartLoader(LOADER_ID, null, productsLoaderCallback);

        }
    };

    /**
     * Implemented by resetFilterListener and handed to DynamicCatalogActivity when the tree is
     * shown.
     */
    public interface ResetFilterListener {
        void resetFilter();
    }

    /**
     * For each category, stores id, name and sequence rule under its hierarchy and records parent
     * to child links. For "1.2.3" the loop adds "2" under "1" and "3" under "1.2"; the last step
     * finds no child and is skipped. A one-segment hierarchy such as "4" is added under "root".
     * Only one-segment hierarchies add entries under "root".
     */
    private void prepareProductCategories(List<Category> categoryTreeItems) {
        // sets organized matrices with required information for building the tree

        for (Category treeItem : categoryTreeItems) {
            String family = treeItem.getHierarchy();
            String name = treeItem.getName();
            String sequenceRule = treeItem.getSequenceRule();

            productCategoriesIdMatrix.put(family, treeItem.getId());
            productCategoriesNamesMatrix.put(family, name);
            productCategoriesSquencesMatrix.put(family, sequenceRule);

            // The dot is escaped because split takes a regular expression, and a bare "." would
            // match every character.
            String[] parts = family.split("\\.");
            String tmp = "";
            if (parts.length > 1) {
                for (int i = 0; i < (parts.length); i++) {
                    tmp += parts[i];
                    String child = getHijo(family, tmp);
                    ArrayList<String> childs = productCategoriesMatrix.get(tmp);
                    if (!child.equals(""))
                        if (childs != null) {
                            if (!childs.contains(child)) {
                                childs.add(child);
                                productCategoriesMatrix.put(tmp, childs);
                            }
                        } else {
                            ArrayList<String> tmpChild = new ArrayList<>();
                            tmpChild.add(child);
                            productCategoriesMatrix.put(tmp, tmpChild);
                        }
                    if ((i + 1) <= parts.length)
                        tmp += ".";
                }
            } else {
                String child = parts[0];
                ArrayList<String> childs = productCategoriesMatrix.get("root");
                if (childs != null) {
                    if (!childs.contains(child)) {
                        childs.add(child);
                        productCategoriesMatrix.put("root", childs);
                    }
                } else {
                    ArrayList<String> tmpChild = new ArrayList<>();
                    tmpChild.add(child);
                    productCategoriesMatrix.put("root", tmpChild);
                }
            }

        }

        // Marks categories as ready and builds the tree now if the first products load has already
        // finished. That load has already filled catalogCategoriesId by then.
        preparedCategories = true;

        if (loadedProducts && firstLoad) {
            if (categoriesTreeView == null) {
                createCategoriesTreeView();
            }
        }

    }

    /**
     * Returns the first segment after the given prefix in a hierarchy. For hierarchy "1.2.3" and
     * prefix "1" it strips the prefix to get ".2.3", drops the leading dot, then cuts at the next
     * dot to give "2". It returns "" when the prefix text is not found or nothing follows it.
     */
    private String getHijo(String familia, String padres) {
        String hijo = familia.replace(padres, "");
        if (hijo.equals(familia)) {
            hijo = "";
        } else {
            if (hijo.length() > 0) {
                hijo = hijo.substring(1);
            }
            int idxFirstDot = hijo.indexOf(".");
            if (idxFirstDot > 0) {
                hijo = hijo.substring(0, idxFirstDot);
            }
        }
        return hijo;

    }

    /**
     * Builds at most three levels from the "root" list. A leaf is kept only when its id is in
     * catalogCategoriesId, a second-level node only when it keeps at least one leaf, and a
     * top-level node when its own id is present or it has children. Callers run it only after
     * catalogCategoriesId is filled.
     */
    private void createCategoriesTreeView() {
        // Create a full tree with all hierarchies and categories, but removing
        // those categories that doesn't have products on this catalog to make
        // the tree lighter to the user.

        TreeNode rootNode = TreeNode.root();
        ArrayList<String> parents = productCategoriesMatrix.get("root");
        if (parents != null)
            for (String parent : parents) {
                ProductCategory category = new ProductCategory();
                category.id = productCategoriesIdMatrix.get(parent);
                category.hierarchy = parent;
                category.name = productCategoriesNamesMatrix.get(parent);
                category.sequenceRule = productCategoriesSquencesMatrix.get(parent);
                TreeNode parentNode = new TreeNode(category);

                ArrayList<String> childs = productCategoriesMatrix.get(parent);
                if (childs != null) {
                    for (String child : childs) {
                        ProductCategory subcategory = new ProductCategory();
                        subcategory.id = productCategoriesIdMatrix.get(parent + "." +
                                child);
                        subcategory.hierarchy = parent + "." +
                                child;
                        subcategory.name = productCategoriesNamesMatrix
                                .get(parent + "." + child);
                        subcategory.sequenceRule = productCategoriesSquencesMatrix
                                .get(parent + "." + child);
                        // Second-level nodes use HeaderItemHolder and leaves use
                        // SelectableItemHolder; top-level nodes fall back to the default
                        // CategoryTreeItemHolder set below.
                        TreeNode childNode = new TreeNode(subcategory)
                                .setViewHolder(new HeaderItemHolder(getActivity()));

                        ArrayList<String> subchilds = productCategoriesMatrix.get(parent + "." + child);
                        if (subchilds != null) {
                            for (String subchild : subchilds) {
                                ProductCategory subsubcategory = new ProductCategory();
                                subsubcategory.id = productCategoriesIdMatrix
                                        .get(parent + "." + child + "." + subchild);
                                subsubcategory.hierarchy = parent + "." + child + "."
                                        + subchild;
                                subsubcategory.name = productCategoriesNamesMatrix.get(parent
                                        + "."
                                        + child + "." + subchild);
                                subsubcategory.sequenceRule = productCategoriesSquencesMatrix.get(parent
                                        + "." + child + "." + subchild);

                                TreeNode subchildNode = new TreeNode(
                                        subsubcategory)
                                        .setViewHolder(new SelectableItemHolder(
                                                getActivity()));
                                if (catalogCategoriesId.contains(subsubcategory.id))
                                    childNode.addChild(subchildNode);
                            }
                        }
                        if (childNode.getChildren().size() > 0)
                            parentNode.addChild(childNode);
                    }
                }
                if (catalogCategoriesId.contains(category.id) || parentNode.getChildren().size() > 0)
                    rootNode.addChild(parentNode);
            }
        nodesCount = rootNode.getChildren().size();
        categoriesTreeView = new
                AndroidTreeView(getActivity(), rootNode);
        categoriesTreeView.setDefaultAnimation(true);
        categoriesTreeView.setDefaultContainerStyle
                (R.style.TreeNodeStyleCustom);
        categoriesTreeView.setDefaultViewHolder(CategoryTreeItemHolder.class);
        // Every node click goes to nodeClickListener, and selection mode lets getSelected return
        // the toggled leaves.
        categoriesTreeView.setDefaultNodeClickListener(nodeClickListener);
        categoriesTreeView.setSelectionModeEnabled(true);

        // The drawer receives the tree and the reset listener only when categories exist and at
        // least one top-level node survived pruning; otherwise the activity disables the
        // categories view. The host must be a DynamicCatalogActivity.
        if (categoriesCount > 0 && nodesCount > 0) {
            ((DynamicCatalogActivity) getActivity()).setResetFilterListener(resetFilterListener);
            ((DynamicCatalogActivity) getActivity()).setCategoriesView(categoriesTreeView
                    .getView());
            TextView rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity())
                    .findViewById(R.id.actionbar_right);
            rightButton.setVisibility(View.VISIBLE);
        } else {
            ((DynamicCatalogActivity) getActivity()).disableCategoriesView();
        }

    }

    /**
     * Releases the cart and removes the observer registered under key 3 in onActivityCreated.
     */
    @Override
    public void onDestroy() {
        super.onDestroy();
        if (mCart != null) {
            mCart.unregister();
        }
        partyPlanningService.unregisterObserver(3, observer);
    }

    /**
     * Loader 3 returns the category list; its size feeds categoriesCount, and
     * prepareProductCategories merges it into the maps. Repeated loads overwrite entries with the
     * same hierarchy, and child lists skip duplicates.
     */
    private LoaderManager.LoaderCallbacks<List<Category>> productCategoriesLoader = new LoaderManager.LoaderCallbacks<List<Category>>() {

        @Override
        public void onLoaderReset(Loader<List<Category>> arg0) {

        }

        @Override
        public void onLoadFinished(Loader<List<Category>> arg0, List<Category> data) {

            categoriesCount = data.size();

            prepareProductCategories(data);

        }

        @Override

        public Loader<List<Category>> onCreateLoader(int arg0, Bundle arg1) {

            AsyncTaskLoader<List<Category>> cl = new ProductCategoryLoader(
                    getActivity(), catalogsService);
            // Limits how often the loader can deliver results to once every 100 milliseconds.
            cl.setUpdateThrottle(100);
            return cl;
        }

    };

    private FragmentManager.OnBackStackChangedListener backStackListener;

    /**
     * Redraws the action bar whenever the back stack count becomes exactly one. A fragment shown
     * on top, such as the gallery, may have changed the shared custom action bar.
     */
    private void addBackStack() {
        backStackListener =
                new FragmentManager.OnBackStackChangedListener() {
                    public void onBackStackChanged() {
                        if (getFragmentManager() != null) {
                            int entryCount = getFragmentManager().getBackStackEntryCount();
                            if (entryCount == 1) {
                                drawActionBar();
                            }
                        }
                    }
                };
        this.getFragmentManager().addOnBackStackChangedListener(backStackListener);
    }

    /**
     * Fills the activity's shared custom action bar. On a tablet catalog with bookdynamic the bar
     * gets a gallery button that replaces this fragment with a Gallery built from the activity's
     * extras; otherwise the dynamic-catalog bar is used and shown. In both, the filter icon
     * toggles the end drawer and back hides the keyboard and finishes the activity.
     */
    private void drawActionBar() {
        if (isTablet() && bookdynamic) {
            ActionBarCustomizationUtil.makeActionBar(catalogTitle,
                    "", R.drawable.ic_filter, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DrawerLayout dLayout = ((DynamicCatalogActivity) getActivity()).getDrawerLayout();
                            dLayout.closeDrawers();
                            if (dLayout.isDrawerOpen(Gravity.END)) {
                                dLayout.closeDrawer(Gravity.END);
                            } else {
                                dLayout.openDrawer(Gravity.END);
                            }

                        }
                    }, "", R.drawable.back_big, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (searchView != null)
                                Utils.hideKeyboard(searchView);
                            getActivity().finish();
                        }
                    }, new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Gallery gallery = new Gallery();
                            gallery.setArguments(getActivity().getIntent().getExtras());
                            ((BaseFragmentActivity) getActivity())
                                    .replaceFragment(gallery);
                        }
                    }, true, getActivity());
        } else {
            ActionBarCustomizationUtil.makeDynamicCatalogActionBar(
                    catalogTitle, "", R.drawable.ic_filter, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            DrawerLayout dLayout = ((DynamicCatalogActivity) getActivity()).getDrawerLayout();
                            dLayout.closeDrawers();
                            if (dLayout.isDrawerOpen(Gravity.END)) {
                                dLayout.closeDrawer(Gravity.END);
                            } else {
                                dLayout.openDrawer(Gravity.END);
                            }

                        }
                    }, "", R.drawable.back_big, new View.OnClickListener() {

                        @Override
                        public void onClick(View v) {
                            if (searchView != null)
                                Utils.hideKeyboard(searchView);
                            getActivity().finish();
                        }
                    }, true, getActivity());
            ActionBarCustomizationUtil.showActionBar(getActivity());
        }

        // Re-looked up on every draw because the bar views are recreated; the counter is reset to
        // "total/total" and hidden until a load writes the real value.
        itemsCount = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(
                getActivity()).findViewById(R.id.actionbar_items_count);
        itemsCount.setVisibility(View.GONE);
        itemsCount.setText(productsCount + "/" + productsCount);

        searchView = (SearchView) ActionBarCustomizationUtil.getCustomActionBarView(
                getActivity())
                .findViewById(R.id.stencil__dynamic_catalog_search);

        searchView.setOnQueryTextListener(this);
        searchView.setVisibility(View.VISIBLE);
        // When the search opens, a tablet keeps the title but moves it to the start, padded by the
        // left button's width; a phone hides the title and gives the search view that width as a
        // left margin. The close listener below undoes both.
        searchView.setOnSearchClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                TextView title = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(
                        getActivity()).findViewById(
                        R.id.actionbar_title);
                if (isTablet()) {
                    title.setGravity(Gravity.CENTER_VERTICAL
                            | Gravity.START);
                    title.setPadding(
                            ActionBarCustomizationUtil.getCustomActionBarView(
                                    getActivity()).findViewById(R.id.actionbar_left)
                                    .getWidth(), 0, 0, 0);
                } else {
                    title.setVisibility(View.GONE);
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
                    params.setMargins(ActionBarCustomizationUtil.getCustomActionBarView(
                                    getActivity()).findViewById(R.id.actionbar_left)
                            .getWidth(), 0, 0, 0);
                    searchView.setLayoutParams(params);
                }

            }
        });

        searchView.setOnCloseListener(new SearchView.OnCloseListener() {

            @Override
            public boolean onClose() {
                TextView title = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(
                        getActivity()).findViewById(
                        R.id.actionbar_title);
                if (isTablet()) {
                    title.setGravity(Gravity.CENTER);
                    title.setPadding(0, 0, 0, 0);
                } else {
                    RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) searchView.getLayoutParams();
                    params.setMargins(0, 0, 0, 0);
                    searchView.setLayoutParams(params);
                    title.setVisibility(View.VISIBLE);
                }
                return false;
            }
        });

        // The inner text field is found through the appcompat id; if the lookup or the cast fails,
        // the default colors stay and the error is only logged.
        try {
            EditText searchEditText = (EditText) searchView.findViewById(android.support.v7.appcompat.R.id.search_src_text);
            if (searchEditText != null) {
                searchEditText.setTextColor(getResources().getColor(R.color.white));
                searchEditText.setHintTextColor(getResources().getColor(R.color.stencil__greyhint));
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        // Both counts start at 0, so the first draw hides the filter button;
        // createCategoriesTreeView shows it again once a non-empty tree exists.
        if (categoriesCount == 0 || nodesCount == 0) {
            TextView rightButton = (TextView) ActionBarCustomizationUtil.getCustomActionBarView(getActivity())
                    .findViewById(R.id.actionbar_right);
            rightButton.setVisibility(View.GONE);
        }

        searchView.setIconifiedByDefault(false);

    }

    TreeNode.TreeNodeClickListener nodeClickListener = new TreeNode.TreeNodeClickListener() {
        @Override
        public void onClick(TreeNode node, Object value) {
            // Only leaf (third-level) nodes filter. Selected leaves are grouped by parent: leaves
            // under the same parent are ORed, groups are ANDed. For example, ids 12 and 15 under
            // one parent and 20 under another give " and ( ('|' || products.productCategory || '|')
            // LIKE '%|12|%' OR ... LIKE '%|15|%')  and ( ... LIKE '%|20|%') ", so an id matches only
            // a whole entry of the pipe-separated list. A new group starts whenever the parent
            // changes, so this relies on getSelected returning siblings next to each other.
            if (node.isLeaf()) {
                TextView tvValue = (TextView) node.getViewHolder().getView()
                        .findViewById(R.id.node_value);
                node.setSelected(node.isSelected() ? false : true);
                if (node.isSelected()) {
                    tvValue.setTextColor(getResources().getColor(
                            R.color.stencil__blue));
                } else {
                    tvValue.setTextColor(getResources().getColor(
                            R.color.stencil__products_filter_option_unselected));
                }

                List<TreeNode> selectedNodes = categoriesTreeView.getSelected();
                if (selectedNodes.size() > 0) {
                    StringBuilder ids = new StringBuilder("");
                    String sql = "";
                    TreeNode parent = null;
                    for (TreeNode selectedNode : selectedNodes) {
                        if (parent == null)
                            parent = selectedNode.getParent();
                        if (selectedNode.getParent() != parent) {
                            parent = selectedNode.getParent();
                            // substring(4) removes the leading " OR " of the first term in each
                            // group, so " OR a OR b" becomes "a OR b" inside the parentheses.
                            sql = (sql + " and ("
                                    + ids.toString()
                                    .substring(
                                            4) + ") ");
                            ids = new StringBuilder("");
                        }
                        ProductCategory selectedCategory = (ProductCategory) selectedNode
                                .getValue();

                        ids.append(" OR "
                                + "('|' || products.productCategory || '|')"
                                + " LIKE '%|"
                                + selectedCategory.id + "|%'");
                    }
                    sql = (sql + " and ("
                            + ids.toString()
                            .substring(
                                    4) + ") ");
                    cursorCategoryFilter = sql;
                } else
                    cursorCategoryFilter = null;
            } else {
                // A click on a top-level node clears every selection and the category filter.
                // Second-level clicks change nothing here, yet the products loader below is still
                // restarted.
                if (node.getLevel() == 1) {
                    categoriesTreeView.deselectAll();
                    if (cursorCategoryFilter != null)
                        cursorCategoryFilter = null;
                }
            }
            getLoaderManager().restartLoader(LOADER_ID, null, productsLoaderCallback);
        }
    };

    /**
     * Grid adapter that creates a DynamicViewItem for each cell and fills it from fixed cursor
     * columns of ProductsQuery.PROJECTION; the column indexes must stay in step with that
     * projection.
     */
    private class ProductsAdapter extends CursorAdapter {

        private int clickedPos = -1;

        /**
         * Constructor
         *
         * @param c     The cursor from which to get the data.
         * @param flags Flags used to determine the behavior of the adapter.
         */
        public ProductsAdapter(Context context, Cursor c, int flags) {
            super(context, c, flags);
        }

        @Override
        public void bindView(View v, Context arg1, Cursor arg2) {
            final Cursor c = arg2;
            DynamicViewItem v2 = (DynamicViewItem) v;

            // hide keyboard on "Done" action
            ValidatorUtils.getAllPopupEditTextFromView(v2);

            String name = c.getString(3).trim();
            final String sku = c.getString(5);
            String price = String.valueOf(c.getDouble(7));
            String image_path = c.getString(18);
            String discriminardores = c.getString(4);
            String catdisc = c.getString(19);
            String productCategory = c.getString(13);
            final OrderItem lItemCatalog;
            String currency = authenticatorService.getCurrencyCode();
            final DynamicViewItem v1 = v2;
            // The cursor position is stored in the cell so the image click handler can pass it as
            // "position" to the detail screen.
            v1.set(sku, name, price == null ? "0" : price, image_path, hidePriceCatalog, hideDiscriminators, catdisc, arg2.getPosition(), currency);

            // Built on every bind with the cart and captured by both listeners below, so each
            // click uses the item of the row this cell last showed.
            lItemCatalog = ItemCatalog.initWithAttributesByCursor(arg2, mCart);
            lItemCatalog.Path = image_path;
            SquareImageView image = v1.getPicture();
            // On phones with USE_NEW_SHOPPING_XP the new shopping screen opens; otherwise the
            // product detail screen does. Both receive the current selection, arguments,
            // projection, sort and URI, so they can re-query the same result set and start at this
            // position.
            image.setOnClickListener(new View.OnClickListener() {

                public void onClick(View v) {
                    int position = v1.getPositionCursor();
                    Intent intent;
                    if (!isTablet() && getResources().getBoolean(R.bool.USE_NEW_SHOPPING_XP)) {
                        intent = new Intent(getActivity(), NewShoppingExperienceActivity.class);
                    } else {
                        intent = new Intent(getActivity(), ProductDetailActivity.class);
                    }

                    Bundle args = new Bundle();
                    args.putBoolean("hidePrice", hidePriceCatalog);
                    args.putString("catalogId", catalogId);
                    args.putString("sku", sku);
                    args.putBoolean("bookresources", hasResources);
                    args.putBoolean("isActivePurchase", true);
                    args.putInt("position", position);

                    args.putString("selection", productSelection);
                    args.putStringArray("selection_args", new String[]{catalogId, "Base"});
                    args.putStringArray("projection", ProductsQuery.PROJECTION);
                    args.putString("sort", "products.custom4 ASC,products.name ASC,products.sku ASC");
                    args.putParcelable(
                            "uri",
                            content
                                    .getProductPriceUri());
                    // The cart id and total are read at click time rather than bind time, so they
                    // reflect the cart currently selected.
                    lItemCatalog.cartId = mCart.getCartId();
                    lItemCatalog.totalCart = mCart.getCartTotalAmount();
                    args.putSerializable("name", lItemCatalog);
                    intent.putExtras(args);
                    startActivity(intent);
                }
            });

            // The row position comes from the button's tag and the cursor is moved there first.
            // With a selected cart the item goes to onFragmentInteraction; without one, an item
            // built from the cursor alone opens the create-cart dialog with its customer type, so
            // the product can be added once the cart exists.
            v1.imgAddItemCart.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    Cursor cursor = c;
                    int position = (int) v.getTag();
                    if (cursor.moveToPosition(position)) {
                        if (mCart.hasCartSelected()) {
                            onFragmentInteraction(lItemCatalog);
                        } else {
                            OrderItem itemCatalog = ItemCatalog.initWithAttributesByCursor(cursor);
                            mCart.openCreateCart(true, itemCatalog.customerType, itemCatalog);
                        }
                    }
                }
            });

        }

        @Override
        public View newView(Context context, Cursor cursor, ViewGroup arg2) {

            return new DynamicViewItem(context);
        }

        public int getClickedPos() {
            return clickedPos;
        }

        public void setClickedPos(int pos) {
            this.clickedPos = pos;
        }
    }

    /**
     * Adds a product to the current cart. Products with variants go to VariantDialogActivity with
     * the fragment's own arguments plus the item, and the chosen variant returns through
     * onActivityResult. Other products are added directly and the carts loader is restarted so the
     * panel updates.
     */
    public void onFragmentInteraction(OrderItem itemCatalog) {
        Intent intent = new Intent(getActivity(),
                VariantDialogActivity.class);
        intent.putExtras(getArguments());

        itemCatalog.cartId = mCart.getCartId();
        itemCatalog.totalCart = mCart.getCartTotalAmount();
        if (itemCatalog.hasVariants()) {
            intent.putExtra("max_steps", itemCatalog.variantsCount);
            intent.putExtra("item_catalog", itemCatalog);
            // The member type is the FIXED_PRICE_LIST string when it is non-empty, otherwise
            // "Promoter" for a signed-in user and "Base" for an anonymous one.
            String memberTypePrice = getString(R.string.FIXED_PRICE_LIST);
            if (!memberTypePrice.isEmpty()) {
                intent.putExtra("member_type", memberTypePrice);
            } else if (!authenticatorService.isAnonymousUser()) {
                intent.putExtra("member_type", "Promoter");

            } else {
                intent.putExtra("member_type", "Base");
            }
            // Support fragments only accept request codes up to 0xFFFF (65535), and REQUEST_ITEM
            // (65065) fits.
            startActivityForResult(intent, REQUEST_ITEM);
        } else {
            mCart.addItemCart(itemCatalog);
            if (mCart != null) {
                getLoaderManager().restartLoader(LOADER_CART_ID, null, mCart.getCartsLoaderCallback);
            }
        }

    }

    /**
     * Checks in order that every party cart is synced (partyStatus 2) and that the party date
     * allows closing, and shows an error dialog with id 1 when either check fails. Only when the
     * app has sampler orders is the status request sent; its reply arrives in onResponse. Without
     * sampler orders nothing further happens.
     */
    private void validatePartyClosing() {
        if (partyStatus != 2) {
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title),
                    getString(R.string.party_planning_closing_not_ready_dialog_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(promotionsDialogFragment);
        } else if (!Utils.isValidPartyClosingDate(mPartyDate)) {
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    getString(R.string.party_planning_closing_error_dialog_title),
                    getString(R.string.party_planning_closing_outdated_dialog_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(promotionsDialogFragment);
        } else if (Utils.hasSamplerOrder(getActivity())) {
            com.nordenia.partyplanning.core.entity.Party party = new com.nordenia.partyplanning.core.entity.Party();
            party.PartyId = String.valueOf(mPartyId);
            party.CorporateId = mCorporateId;
            String json = gson.toJson(party);
            MessengerTask.execute(getActivity(), this, json, "PPSamplerOrderStatus");
        }
    }

    /**
     * Loads the current party's date, corporate id and host member id from the local parties
     * table, keyed by subscriber and party id, then recomputes partyStatus. A profile error leaves
     * the subscriber id empty, and an unparsable JSON in column 6 sets the date to "" and skips
     * the status update.
     */
    private void obtainPartyData() {

        String subscriberId;
        String selection;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            subscriberId = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
            subscriberId = "";
        }

        selection = "subscriber_id=? AND party_id=?";
        if (getActivity() != null) {
            Cursor cursor = getActivity().getContentResolver().query(content.getPartiesUri(), PartyQuery.PROJECTION,
                    selection, new String[]{subscriberId, String.valueOf(mPartyId)}, null);

            if (cursor.moveToNext()) {
                PartyPojo partyData = gson.fromJson(cursor.getString(6), PartyPojo.class);
                if (partyData == null) {
                    mPartyDate = "";
                    cursor.close();
                    return;
                }
                mPartyDate = partyData.PartyDate;
                mCorporateId = partyData.CorporateId;
                mMemberId = partyData.Host.MemberId;
            }

            cursor.close();
            getPartyStatus();

        }

    }

    /**
     * Marks the party ready (2) only when it has at least one cart for this buyer and every cart
     * has bit 1 of column 7 set. Flags 1 and 3 give 2; flags 1 and 2 give 1, because 2 & 1 is 0;
     * no carts also give 1.
     */
    private int getPartyStatus() {
        String buyer = "";
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            buyer = profile.subscriberId;
        } catch (LeapException e) {
            e.printStackTrace();
        }

        String cart_selection = "buyer=? AND party_id=?";
        String[] selectionArgs = new String[]{buyer, String.valueOf(mPartyId)};

        ContentUriCarts content = new ContentUriCarts(getActivity());
        Cursor cursor = content.query(CartsQuery.PROJECTION,
                cart_selection, selectionArgs, "name ASC");

        boolean readyToClose = true;
        if (cursor.getCount() == 0) {
            readyToClose = false;
        }
        while (cursor.moveToNext()) {
            com.nordenia.stencil.lib.core.catalogs.entity.Cart cart = new com.nordenia.stencil.lib.core.catalogs.entity.Cart();

            cart.syncronized = cursor.getInt(7);

            if (readyToClose && (cart.syncronized & 1) > 0) {
                readyToClose = true;
            } else {
                readyToClose = false;
            }
        }
        if (cursor != null)
            cursor.close();

        if (readyToClose) {
            partyStatus = 2;
        } else {
            partyStatus = 1;
        }
        return partyStatus;

    }

    private static final int REQUEST_ITEM = 65065;

    /**
     * The variant dialog reports a chosen variant with RESULT_FIRST_USER and the item in the
     * "variants" extra; the item is added and the carts loader is restarted.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_ITEM && resultCode == Activity.RESULT_FIRST_USER) {
            OrderItem itemCatalog = (OrderItem) data.getSerializableExtra("variants");
            mCart.addItemCart(itemCatalog);
            if (mCart != null) {
                getLoaderManager().restartLoader(LOADER_CART_ID, null, mCart.getCartsLoaderCallback);
            }
        }
    }

    /**
     * Both tags come from MessengerTask requests sent by this fragment: the sampler-order status
     * check and the close-party call.
     */
    @Override
    public void onResponse(String tag, String result) {
        if ("PPSamplerOrderStatus".equals(tag)) {
            SamplerOrder samplerOrder = gson.fromJson(result, SamplerOrder.class);
            proccessResponse(samplerOrder);
        } else if ("PPCloseParty".equals(tag)) {
            ClosePartyResponse partyResponse = gson.fromJson(result, ClosePartyResponse.class);
            proccessCloseParty(partyResponse);
        }

    }

    /**
     * A failed request shows nothing and leaves partyStatus and the dialogs unchanged.
     */
    @Override
    public void onError(String tag, Exception e) {

    }

    /**
     * Picks the dialog from the sampler-order reply. An error code shows an error. "Empty" and
     * unknown statuses offer to create a sampler order through dialog 4, handled by
     * onPositiveClick. "Created" opens a dialog whose negative button opens the sampler order
     * screen. "Shipped" asks to confirm, and its positive button calls closeParty.
     */
    private void proccessResponse(SamplerOrder samplerOrder) {
        if (samplerOrder.Error != null && !samplerOrder.Error.ErrorCode.equals("")) {
            String title = getString(R.string.stencil__dialog_alert_title);
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(samplerOrder.Error, title,
                    getString(android.R.string.ok));
            showDialogOnTop(promotionsDialogFragment);
        } else if (samplerOrder.SamplerStatus.equals("Empty")) {
            String titleDialog = getString(R.string.party_planning_created_order_sample_dialog_title);
            String messageDialog = getString(R.string.party_planning_created_order_sample_dialog_message);
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    titleDialog, messageDialog,
                    getString(R.string.proceed),
                    getString(R.string.maybe_later), null);
            showDialogOnTop(promotionsDialogFragment);
        } else if (samplerOrder.SamplerStatus.equals("Created")) {
            String titleDialog = null;
            String messageDialog = getString(R.string.party_planning_closing_sampler_order_not_shipped_dialog_message);
            MyAlertDialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this,
                    DIALOG_UPDATE_SAMPLE_ORDER, DIALOG_CONFIRM_CLOSE_PARTY,
                    titleDialog, messageDialog,
                    getString(R.string.party_planning_already_created_sampler_order_button),
                    getString(R.string.party_planning_created_sampler_order_button), null);
            promotionsDialogFragment.toggleOrientation(1);
            showDialogOnTop(promotionsDialogFragment);
        } else if (samplerOrder.SamplerStatus.equals("Shipped")) {
            String titleDialog = getString(R.string.party_planning_close_party_title_dialog);
            String messageDialog = getString(R.string.party_planning_close_party_message_dialog);
            MyAlertDialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this,
                    DIALOG_CONFIRM_CLOSE_PARTY, DIALOG_CONFIRM_CLOSE_PARTY,
                    titleDialog, messageDialog,
                    getString(R.string.party_planning_close_party_dialog_confirm),
                    getString(R.string.party_planning_close_party_dialog_cancel), null);
            showDialogOnTop(promotionsDialogFragment);
        } else {
            String titleDialog = getString(R.string.party_planning_created_order_sample_dialog_title);
            String messageDialog = getString(R.string.party_planning_created_order_sample_dialog_message);
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this, 4, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
                    titleDialog, messageDialog,
                    getString(R.string.proceed),
                    getString(R.string.maybe_later), null);
            showDialogOnTop(promotionsDialogFragment);
        }

    }

    /**
     * An error code shows an error dialog. A "closed" status in any letter case updates local
     * storage first, then shows a success dialog whose positive button finishes the activity. Any
     * other status shows a problem dialog with id 0, which no click handler acts on.
     */
    private void proccessCloseParty(ClosePartyResponse response) {
        if (response.Error != null && !response.Error.ErrorCode.isEmpty()) {
            String title = getString(R.string.stencil__dialog_alert_title);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(response.Error, title,
                    getString(R.string.stencil__ok));
            showDialogOnTop(stencilDialogFragment);
        } else if (response.PartyStatus.equalsIgnoreCase("closed")) {
            updateCloseParty();
            String titleDialog = getString(R.string.party_planning_close_party);
            String messageDialog = getString(R.string.party_planning_close_party_message_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, DIALOG_CLOSE_PARTY, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
                    titleDialog, messageDialog, getString(R.string.stencil__ok), null, null);

            showDialogOnTop(stencilDialogFragment);
        } else {
            String titleDialog = getString(R.string.party_planning_close_party);
            String messageDialog = getString(R.string.party_planning_close_party_message_problem_close);
            MyAlertDialogFragment stencilDialogFragment = MyAlertDialogFragment.newInstance(this, 0, DIALOG_CLOSE_PARTY,
                    titleDialog, messageDialog, getString(R.string.stencil__ok), null, null);

            showDialogOnTop(stencilDialogFragment);
        }

    }

    /**
     * Clears the stored current party id and writes state 3 to this party's row in the local
     * parties table.
     */
    private void updateCloseParty() {
        CartPreferences.setPartyId(getActivity(), null);
        StencilContentUri content = new StencilContentUri(getActivity());

        ContentValues valuesParty = new ContentValues();
        valuesParty.put("state", Integer.valueOf(3));
        getActivity().getContentResolver().update(content.getPartiesUri(), valuesParty,
                "party_id=?", new String[]{String.valueOf(mPartyId)});
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

    /**
     * Both sampler-order branches need mPartyId to parse as a long, because it is passed as
     * "partyId" with Long.valueOf.
     */
    @Override
    public void onPositiveClick(int id) {
        if (id == DIALOG_CREATE_SAMPLE_ORDER) {
            Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("partyId", Long.valueOf(mPartyId));
            intent.putExtras(bundle);
            startActivity(intent);
        } else if (id == DIALOG_CLOSE_PARTY) {
            getActivity().finish();
        } else if (id == DIALOG_CONFIRM_CLOSE_PARTY) {
            closeParty();
        }

    }

    /**
     * Only the "Created" sampler dialog uses this id; its negative button opens the sampler order
     * screen so the order can be updated.
     */
    @Override
    public void onNegativeClick(int dialogCallbackId) {
        if (dialogCallbackId == DIALOG_UPDATE_SAMPLE_ORDER) {
            Intent intent = new Intent(getActivity(), PartySamplerOrderActivity.class);
            Bundle bundle = new Bundle();
            bundle.putLong("partyId", Long.valueOf(mPartyId));
            intent.putExtras(bundle);
            startActivity(intent);

        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Sends the close request only when the network is reachable; otherwise an informational
     * dialog with id 0 is shown and nothing is sent.
     */
    private void closeParty() {
        if (DeviceConnection.networkReachable()) {
            MessengerTask.execute(getActivity(), this, getCloseParty(), "PPCloseParty");
        } else {
            DialogFragment promotionsDialogFragment = MyAlertDialogFragment.newInstance(this, 0, CLOSE_PARTY,
                    null, getString(R.string.party_planning_closing_not_connection_dialog_message),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(promotionsDialogFragment);
        }

    }

    /**
     * Builds the close-party body from values set by obtainPartyData. org.json drops a key whose
     * value is null, so a missing id is left out rather than sent as null, and a JSONException is
     * only logged.
     */
    private String getCloseParty() {
        JSONObject jsonObject = new JSONObject();
        try {
            jsonObject.put("CorporateId", mCorporateId);
            jsonObject.put("PartyId", mPartyId);
            jsonObject.put("HostId", mMemberId);
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return jsonObject.toString();
    }

}
