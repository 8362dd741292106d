/*
 * Shows a product list for building an order, lets the user search it and optionally filter it by
 * profiling classification, and keeps running totals. Products arrive through loader 201, whose
 * query is limited to the price list named by the MemberType argument; onLoadFinished feeds the
 * cursor into ProductsFilterAdapter. Every adapter change reaches mDataSetObserver, which
 * recomputes totals from the selected items, writes the order back to MyOrderNavegationManager as
 * JSON and refreshes the bound totals view. The action bar's Next button saves the same JSON and
 * asks the navigation manager for the following fragment. Android runs onViewCreated before
 * onResume, so enm, the adapter and the views that onResume uses already exist when it runs.
 */
package com.nordenia.networkbuilder.ui.myorder;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.Totals;
import com.nordenia.networkbuilder.core.myorder.MyOrderNavegationManager;
import com.nordenia.networkbuilder.core.myorder.entity.Order;
import com.nordenia.networkbuilder.core.myorder.entity.SubmitOrder;
import com.nordenia.networkbuilder.ui.myorder.adapters.ProductsFilterAdapter;
import com.nordenia.networkbuilder.ui.myorder.loaders.ProductCursorLoader;
import com.nordenia.partyplanning.core.myorder.entity.OrderPojo;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.core.resources.entity.Category;
import com.nordenia.stencil.lib.databinding.ProductBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.total.CommonsTotalInterface;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.json.JSONException;

public class ProductsFragment extends BaseFragment implements View.OnClickListener,LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener, ProductsFilterAdapter.ProductsEventsListenter {

    /**
     * Holds the inflated layout; its OrderTotal variable is reassigned after each recalculation
     * and on every resume.
     */
    private ProductBinding binding;
    
    protected Button totalsBtn;
    @Inject private AuthenticatorService authenticatorService;
    @Inject private CommonsService commonModuleManager;

    /**
     * Created in onViewCreated and used to share the order between steps as a JSON string, both to
     * read the starting order and to store each update.
     */
    protected MyOrderNavegationManager enm;

    /**
     * Running totals, rewritten in place by calculateTotals and serialized with the order by
     * toJson.
     */
    protected final Totals mTotals = new Totals();
    
    @Inject @Named("MyOrderTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;

    protected ProductsFilterAdapter mProductsFilterAdapter;
    /**
     * Order state parsed from enm's JSON; toJson fills in its items and totals before writing it
     * back.
     */
    private OrderPojo data;
    @Inject
    private CatalogsService catalogsService;
    private SearchView searchView;
    /**
     * Last search text, or null when the box is empty, kept so the classification switch can
     * reapply the same text filter.
     */
    private String cursorFilter;

    private ImageView mImgProfiling;
    private ImageView mImgProfilingAction;
    private TextView mLabProfiling;
    private SwitchCompat mSwitchProfilingFilter;
    /**
     * Optional binding, so this field may stay null; setProfiling calls it only after
     * Utils.hasProfiling returns true.
     */
    @Inject(optional = true)
    private ProfilingInfoInterface profilingInfoInterface;
    private RelativeLayout mLayoutProfilingButton;
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    private View mView;
    private LinearLayout layoutNoContent;

    //listener para calcular totales
    private final DataSetObserver mDataSetObserver = new DataSetObserver() {
        // Called after every adapter data change, so the totals, the stored JSON and the
        // empty-state view follow the selection.
        @Override
        public void onChanged() {
            try {
                calculateTotals();
                enm.setJsonData(toJson());

                // Once either the initial or the autoship subtotal is positive, drawer navigation
                // is turned off; nothing in this class turns it back on.
                if (mTotals.initialOrderTotals.SubtotalAmount > 0 || mTotals.autoshipOrderTotals.SubtotalAmount > 0) {
                    if (mDrawerItemClickListener.isNavigationAllowed()) {
                        mDrawerItemClickListener.setNavigationAllowed(false);
                    }
                }

                binding.setOrderTotal(getTotalBinding());
                binding.executePendingBindings();

                // Uses the adapter's current count, so a search or classification filter that
                // leaves no rows also shows the no-content layout.
                if (mProductsFilterAdapter.getCount() > 0) {
                    layoutNoContent.setVisibility(View.GONE);
                } else {
                    layoutNoContent.setVisibility(View.VISIBLE);
                }
            } catch (NullPointerException e) {
                e.printStackTrace();
            }
        }
    };

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        binding = DataBindingUtil.inflate(inflater, R.layout.networkbuilder__fragment_myorder_products, container, false);
        return binding.getRoot();
    }

    @SuppressWarnings("checkstyle:MagicNumber")
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Must run before the parse below, which reads the order JSON this manager holds.
        enm = new MyOrderNavegationManager(getActivity());
        data = gson.fromJson(enm.getJsonData(), OrderPojo.class);
        mView = view;

        totalsBtn = view.findViewById(R.id.networkbuilder__myorder_totals_button);
        totalsBtn.setOnClickListener(this);

        List<OrderItem> mListProducts = new ArrayList<>();
        // Starts from an empty list; rows are filled later by onLoadFinished.
        mProductsFilterAdapter = new ProductsFilterAdapter(this, mListProducts, isTablet(), this);
        mProductsFilterAdapter.setCurrency(authenticatorService.getCurrencyCode());
        // Registering here ties every later adapter change to the totals refresh above.
        mProductsFilterAdapter.registerDataSetObserver(mDataSetObserver);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        llm.setOrientation(LinearLayoutManager.VERTICAL);

        ListView productsList = view.findViewById(R.id.networkbuilder__myorder_products_list);
        productsList.setAdapter(mProductsFilterAdapter);

        searchView = view.findViewById(R.id.networkbuilder__myorder_searchview);
        searchView.setOnQueryTextListener(this);

        mImgProfiling = view.findViewById(R.id.img_profiling);
        mImgProfilingAction = view.findViewById(R.id.img_next);
        mLabProfiling = view.findViewById(R.id.lab_profiling);
        mLayoutProfilingButton = view.findViewById(R.id.layout_profiling_button);
        mSwitchProfilingFilter = view.findViewById(R.id.switch_products_filter);
        layoutNoContent = view.findViewById(R.id.layout_no_content_myorder_products);

        ValidatorUtils.getAllPopupEditTextFromView(view);
    }

    @Override
    public void onClick(View view) {
        // Only the totals button is routed here; other views that use this class as click listener
        // are ignored.
        if (view == totalsBtn) {
            onAllButtonClick();
        }
    }

    // listener boton siguiente en actionbar
    public void moveToNextFragment() {
        try {
            calculateTotals();
            // Moves on when any total is positive or at least one item has a quantity above zero;
            // otherwise the required-items error dialog is shown instead.
            if (mTotals.initialOrderTotals.TotalAmount > 0 || mTotals.initialOrderTotals.SubtotalAmount > 0
                    || getOrderItems().size() > 0) {
                searchView.clearFocus();
                // Stores the latest order before enm.next builds the next fragment, which may read
                // it.
                enm.setJsonData(toJson());
                Fragment fragment = enm.next(this);

                // Passes the MemberType argument on unchanged, so the next step uses the same
                // price list as this query.
                String memberType = getArguments().getString("MemberType");
                Bundle extra = new Bundle();
                extra.putString("MemberType", memberType);
                fragment.setArguments(extra);
                ((MainActivity)getActivity()).addFragment2(fragment);

            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__dialog_Error), getString(R.string.stencil__myorder_select_items_required),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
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

    /**
     * Copies only the initial order's totals into a new object for the layout, with both credit
     * flags forced off.
     */
    private OrderTotal getTotalBinding() {
        OrderTotal orderTotalBinding = new OrderTotal();

        orderTotalBinding.TaxAmount = mTotals.initialOrderTotals.TaxAmount;
        orderTotalBinding.SubtotalAmount = mTotals.initialOrderTotals.SubtotalAmount;
        orderTotalBinding.ShippingCost = mTotals.initialOrderTotals.ShippingCost;
        orderTotalBinding.ShipCost = mTotals.initialOrderTotals.ShipCost;
        orderTotalBinding.TotalPV = mTotals.initialOrderTotals.TotalPV;
        orderTotalBinding.Donations = mTotals.initialOrderTotals.Donations;
        orderTotalBinding.TotalAmount = mTotals.initialOrderTotals.TotalAmount;
        orderTotalBinding.AvailableCredits = mTotals.initialOrderTotals.AvailableCredits;
        orderTotalBinding.AppliedCredits = mTotals.initialOrderTotals.AppliedCredits;
        orderTotalBinding.ApplyCredits = false;
        orderTotalBinding.hasCredits = false;

        return orderTotalBinding;
    }

    private void onAllButtonClick() {
    }

    /**
     * Converts the loader's map of order items to JSON and gives it to the adapter along with the
     * cursor.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        final ProductCursorLoader localProductCursorLoader = (ProductCursorLoader) loader;
        final Collection<OrderItem> collection = localProductCursorLoader.getOrderItems().values();
        final ArrayList<OrderItem> list = new ArrayList<>(collection);
        final Gson gson = new Gson();
        mProductsFilterAdapter.setMaxItems(localProductCursorLoader.getMaxItems()[1]);
        mProductsFilterAdapter.setListProductsByCursor(getContext(), data, gson.toJson(list));
        mProductsFilterAdapter.notifyDataSetChanged();

        // Uses the raw cursor count, before any search or classification filter is applied.
        if (data.getCount() > 0) {
            layoutNoContent.setVisibility(View.GONE);
        } else {
            layoutNoContent.setVisibility(View.VISIBLE);
        }

        System.gc();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {

    }

    @Override
    public Loader<Cursor> onCreateLoader(final int id, final Bundle args) {
        final String masterCatalogId = catalogsService.getMasterCatalogId();
        String memberType = getArguments().getString("MemberType");

        final String selection = "products.catalogPage!=0 AND products.custom1 like 'o::%' AND prices_lists.priceList = '"
                + memberType + "' AND products.catalogId like '%" + masterCatalogId + "%'";

        StencilContentUri stencilContentUri = new StencilContentUri(getActivity());

        return new ProductCursorLoader(getActivity(),
                stencilContentUri.getProductPriceUri(), ProductsQuery.PROJECTION, selection, null,
                "products.custom4 ASC");
    }

    @Override
    public void onDecreasseListener(final OrderItem item) {
        // Restarting loader 201 throws away the old result and queries again, so the list shows
        // stored quantities after a decrease.
        getLoaderManager().restartLoader(201, null, this);
    }

    /**
     * Only selected products with Qty above zero count; a product set back to zero drops out of
     * totals and the saved order.
     */
    protected List<OrderItem> getOrderItems() {
        final List<OrderItem> items = new ArrayList<>();
        final List<OrderItem> products = mProductsFilterAdapter.getListSelectedProducts();
        for (final OrderItem product : products) {
            if (product.Qty > 0) {
                items.add(product);
            }
        }
        return items;
    }

    /**
     * Example: items of 2 × 12.50 with PV 10 and 1 × 5.00 with PV 4 give SubtotalAmount 30.00 and
     * TotalPV 24 before mTotals.calculate derives the other values.
     */
    public void calculateTotals() {
        int quantity;
        double price;
        // Both sums are reset first because mTotals is reused on every call; without this, each
        // data change would add the items again.
        mTotals.initialOrderTotals.SubtotalAmount = 0;
        mTotals.initialOrderTotals.TotalPV = 0;
        final List<OrderItem> products = getOrderItems();
        for (final OrderItem product : products) {
            quantity = product.Qty;
            price = product.Price;
            mTotals.initialOrderTotals.SubtotalAmount += (quantity * price);
            mTotals.initialOrderTotals.TotalPV += product.PV * product.Qty;
        }
        mTotals.calculate();
    }

    /**
     * Fills in a missing order or submitOrder first, then replaces the item list and totals on
     * data, so the shared object itself changes.
     */
    @SuppressWarnings("PMD.AvoidInstantiatingObjectsInLoops")
    public String toJson() {
        if (data.order == null) {
            data.order = new Order();
        }

        if (data.submitOrder == null) {
            data.submitOrder = new SubmitOrder();
        }

        data.submitOrder.Items = getOrderItems();
        data.totals = mTotals;
        return gson.toJson(data);
    }

    @Override
    public boolean onQueryTextSubmit(final String s) {
        hideKeyboard();
        return true;
    }

    @Override
    public boolean onQueryTextChange(final String s) {
        // An empty query becomes null, which is the same value the classification switch passes
        // when no search text is set.
        cursorFilter = TextUtils.isEmpty(s) ? null : s;
        mProductsFilterAdapter.getFilter().filter(cursorFilter);
        return true;
    }

    @Override
    public void onResume() {
        super.onResume();

        drawActionBar();
        setProfiling();
        totalsModule.onViewCreated(getActivity(), mView, isTablet());
        totalsModule.hideFields("info");
        binding.setOrderTotal(getTotalBinding());
        binding.executePendingBindings();

        final String masterCatalogId = catalogsService.getMasterCatalogId();

        if (!Utils.hasVariantsFeedPending(getActivity(), masterCatalogId)) {
            // The loader runs again on each resume unless a variants feed is still pending for the
            // master catalog.
            getLoaderManager().restartLoader(201, null, this);
        }
    }

    private void hideKeyboard() {
        final InputMethodManager imm = (InputMethodManager) getActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(searchView.getWindowToken(), 0);
    }

    private void drawActionBar() {
        String title = enm.getFragmentTitle(this);
        // Falls back to the products title when the navigation manager has none for this fragment.
        if (title == null) {
            title = getString(R.string.myorder_title_products);
        }
        ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next),
                0, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // When validatePurchaseExpiration returns true, notifyPurchase runs
                        // instead and the user does not move to the next step.
                        if (authenticatorService.validatePurchaseExpiration()) {
                            BaseFragmentActivity.notifyPurchase();
                        } else {
                            moveToNextFragment();
                        }
                    }
                }, getActivity());

        String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
        new HelpManager(getActivity(), getSectionId(), memberId);
    }

    @Override
    public String getSectionId() {
        return "MyOrderProducts";
    }

    private void setProfiling() {
        if (Utils.hasProfiling(getActivity())) {
            mLayoutProfilingButton.setVisibility(View.VISIBLE);

            ProfilingDetail profilingDetails = getProfilingDetails();

            // With no saved profiling details, the button shows the default label and icon and
            // opens ProfilingFragment.
            if (profilingDetails == null) {

                mLabProfiling.setText(R.string.profiling__default_profiling_type);
                mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), ""));

                mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchView.clearFocus();
                        goToProfilingFragment();
                    }
                });
            } else {
                profilingInfoInterface.setPopupMenu(getActivity(), null, false);
                String classification = profilingDetails.profile.get("Classification");
                // Capitalizes the first letter only, e.g. "wellness" is shown as "Wellness".
                mLabProfiling.setText(classification.substring(0, 1).toUpperCase() + classification.substring(1));

                // The key is the matching category name without hyphens, lowercased; if no
                // category matches, "dummy" is used as the filter value.
                final String classificationType = getProductCategoryKey(classification).toLowerCase();

                mSwitchProfilingFilter.setVisibility(View.VISIBLE);
                mSwitchProfilingFilter.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                    @Override
                    public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                        // Both branches reapply the current search text, so toggling keeps any
                        // query the user typed.
                        if (isChecked) {
                            mProductsFilterAdapter.setClassificationFilter(classificationType);
                            mProductsFilterAdapter.getFilter().filter(cursorFilter);
                        } else {
                            mProductsFilterAdapter.setClassificationFilter(null);
                            mProductsFilterAdapter.getFilter().filter(cursorFilter);
                        }
                    }
                });

                if (mImgProfilingAction != null) {
                    mImgProfilingAction.setImageDrawable(ResourcesCompat.getDrawable(getActivity().getResources(), R.drawable.ic_options, null));
                }
                mImgProfiling.setImageDrawable(profilingInfoInterface.getProfileClassificationIcon(getActivity(), profilingDetails.profile.get("Classification")));
                mLayoutProfilingButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        searchView.clearFocus();
                        profilingInfoInterface.onProfilingButtonClick(v);
                        // Registers the back stack listener so the action bar and profiling row
                        // are redrawn when the user returns.
                        addBackStack();
                    }
                });
            }
        }
    }

    /**
     * Reads the "profilingDetails" extension of the current profile and parses it with Gson;
     * returns null when there is no extension or a LeapException is thrown.
     */
    private ProfilingDetail getProfilingDetails() {
        ProfilingDetail profilingDetails = null;

        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            ExtensionVO extension = authenticatorService.getExtension(profile, "profilingDetails");
            if (extension != null) {
                profilingDetails = gson.fromJson(extension.getValue(), ProfilingDetail.class);
            }
        } catch (LeapException le) {

        }
        return profilingDetails;
    }

    private void goToProfilingFragment() {
        ProfilingFragment fragment = ProfilingFragment.newInstance(false, false, false, null);
        ((BaseFragmentActivity)getActivity()).addFragment2(fragment);
        addBackStack();
    }

    /**
     * Each call registers the single listener once. When the back stack empties, the action bar and
     * profiling controls are redrawn, because the pushed fragment may have changed them.
     */
    private void addBackStack() {
        getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener);
    }

    @Override
    public void onDestroy() {
        // getFragmentManager can return null once the fragment is detached, so it is checked
        // before removing the listener.
        if (getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onDestroy();
    }

    private final FragmentManager.OnBackStackChangedListener mBackStackListener =
            new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (getFragmentManager() != null) {
                    // Redraws only when the back stack is empty, meaning this fragment's screen is
                    // showing again.
                    int backCount = getFragmentManager().getBackStackEntryCount();
                    if (backCount == 0) {
                        drawActionBar();
                        setProfiling();
                    }
                }
            }
        };

    /**
     * Example: classification "skincare" matches a category named "Skin-Care" and returns
     * "SkinCare".
     */
    private String getProductCategoryKey(String classification) {
        List<Category> categories = new ArrayList<>(catalogsService.getProductCategories());
        for (Category category : categories) {
            if (category.getName().replace("-", "").equalsIgnoreCase(classification)) {
                return category.getName().replace("-", "");
            }
        }
        return "dummy";
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only a variants result with RESULT_FIRST_USER is handled; other results and request
        // codes only go to the superclass.
        if (requestCode == VariantDialogActivity.REQUEST_VARIANTS && resultCode == Activity.RESULT_FIRST_USER) {
            OrderItem itemCatalog = (OrderItem) data.getSerializableExtra("variants");
            // For an item with overridePrice, the image path is replaced only when settings return
            // a non-null image for its Sku.
            if (itemCatalog.overridePrice) {
                String newImageSKU = commonModuleManager.getImageFromSettings(itemCatalog.Sku);
                if (newImageSKU != null) {
                    itemCatalog.drawablePathLarge = newImageSKU;
                }
            }
            // Adds the chosen variant through the adapter, then hides the keyboard and clears
            // search focus.
            mProductsFilterAdapter.increase(itemCatalog);
            Utils.hideKeyboard(searchView);
            searchView.clearFocus();
        }
    }
}
