/*
 * Shows products one per page in a ViewPager, each page a NewShoppingExperienceFragment. An extra
 * selects where the products come from. They are either an OrderItem list put in the intent by
 * startFromProductList, or the result of a content query whose URI, projection, selection,
 * arguments and sort come from the extras. A CursorLoader runs that query, with a progress dialog
 * up until the result arrives. Each cursor row becomes an OrderItem by cloning a template item
 * from the extras and filling it from the row. The starting page comes from the extras or saved
 * state and is applied once.
 */
package com.nordenia.stencil.lib.ui.dynamiccatalogs.newshoppingxp;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.view.ViewPager;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.util.LogoutGenericTask;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.entity.ItemCatalog;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class NewShoppingExperienceActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener {

    /**
     * Keys of the extras read in onCreate; a query-mode caller must supply the URI, projection,
     * selection, arguments and sort under them.
     */
    public static final String SKU = "sku";
    public static final String CURRENT_POSITION = "position";
    public static final String CURRENT_URI = "uri";
    public static final String CURRENT_PROJECTION = "projection";
    public static final String CURRENT_SELECTION = "selection";
    public static final String CURRENT_SELECTION_ARGS = "selection_args";
    public static final String CURRENT_SORT = "sort";
    static final String USE_PRODUCT_LIST = "useProductArray";
    static final String PRODUCT_LIST = "productList";
    /**
     * The adapter that provides a fragment for each product.
     */
    private DemoCollectionPagerAdapter mDemoCollectionPagerAdapter;
    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;
    private Uri productUri;
    private String productSelection;
    private String[] selectionArgs;
    private String sort;
    private String[] projection;
    private int initialPosition;
    @Inject
    private SettingsManager sm;
    private String catalogId;
    /**
     * Created only in query mode, which is the only mode that starts the loader whose finish
     * dismisses it.
     */
    private DialogFragment progress;
    private boolean useList;
    private boolean hideAddProduct;
    /**
     * Reads the query fields when the loader is created, so restartLoader in onCreate must come
     * after they are assigned.
     */
    private LoaderManager.LoaderCallbacks<Cursor> productsLoaderCallback = new LoaderManager.LoaderCallbacks<Cursor>() {
        @Override
        public Loader<Cursor> onCreateLoader(int id, Bundle args) {
            return new CursorLoader(getBaseContext(), productUri,
                    projection, productSelection, selectionArgs, sort);
        }

        @Override
        public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
            mDemoCollectionPagerAdapter.swapCursor(data);
            // Applied only on the first load; setting it to -1 keeps a later reload, such as after
            // the provider's data changes, from moving the user back.
            if (initialPosition >= 0) {
                mViewPager.setCurrentItem(initialPosition);
                initialPosition = -1;
            }
            // The load can finish after the activity's state is saved, and a plain dismiss would
            // throw at that point.
            progress.dismissAllowingStateLoss();
        }

        @Override
        public void onLoaderReset(Loader<Cursor> loader) {
            mDemoCollectionPagerAdapter.swapCursor(null);
        }
    };

    /**
     * Wraps the array in an ArrayList so it can be stored as one Serializable extra; like the
     * other overload, it only builds the Intent and the caller must start it.
     */
    public static Intent startFromProductList(Context context, final OrderItem[] products, final int initialPosition) {
        final ArrayList<OrderItem> list = new ArrayList<>();
        list.addAll(Arrays.asList(products));
        return startFromProductList(context, list, initialPosition);
    }

    public static Intent startFromProductList(Context context, final ArrayList<OrderItem> products, final int initialPosition) {

        final Intent intent = new Intent(context, NewShoppingExperienceActivity.class);
        final Bundle args = new Bundle();
        // This intent carries no query extras, so onCreate reads them as null and takes the list
        // branch instead of starting a loader.
        args.putBoolean(USE_PRODUCT_LIST, true);
        args.putSerializable(PRODUCT_LIST, products);
        args.putInt(CURRENT_POSITION, initialPosition);
        intent.putExtras(args);

        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_new_shopping_experience);
        // Create an adapter that when requested, will return a fragment representing an object in
        // the collection.
        mDemoCollectionPagerAdapter = new DemoCollectionPagerAdapter(getSupportFragmentManager(), null);
        // ViewPager and its adapters use support library
        // fragments, so use getSupportFragmentManager.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mDemoCollectionPagerAdapter);

        final Bundle args = getIntent().getExtras();

        productSelection = args.getString(CURRENT_SELECTION);
        selectionArgs = args.getStringArray(CURRENT_SELECTION_ARGS);
        catalogId = args.getString("catalogId");
        // After recreation the saved page is used, defaulting to -1 so no page is forced; on first
        // launch a missing extra gives page 0.
        initialPosition = savedInstanceState != null
                ? savedInstanceState.getInt(CURRENT_POSITION, -1) : args.getInt(CURRENT_POSITION);
        productUri = (Uri) args.getParcelable(CURRENT_URI);
        projection = args.getStringArray(CURRENT_PROJECTION);
        sort = args.getString(CURRENT_SORT);
        useList = args.getBoolean(USE_PRODUCT_LIST, false);

        if (useList) {

            final ArrayList<OrderItem> productList = (ArrayList<OrderItem>) args.getSerializable(PRODUCT_LIST);

            // List mode fills the adapter directly, so the page can be set at once without waiting
            // for a load.
            mDemoCollectionPagerAdapter.items.addAll(productList);
            mDemoCollectionPagerAdapter.notifyDataSetChanged();

            mViewPager.setCurrentItem(initialPosition);
        } else {
            progress = MyProgressDialogFragment.newInstance("", true);
            showDialogOnTop(progress);
            // restartLoader drops any earlier loader with id 0, so each onCreate runs the query
            // afresh.
            getSupportLoaderManager().restartLoader(0, null, productsLoaderCallback);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // While the starting page is still pending (0 or more) it is saved as is; otherwise the
        // page on screen is saved, and onCreate reads it back.
        outState.putInt(CURRENT_POSITION, initialPosition >= 0 ? initialPosition : mViewPager.getCurrentItem());
    }

    @Override
    public void onPositiveClick(int id) {
        // Dialog shown after logout
        if (id == 100) {
            DialogFragment progressDialog =
                    MyProgressDialogFragment.newInstance("");
            (new LogoutGenericTask(this, progressDialog, mobileLibraryManager, sm)).execute();
        }
    }

    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    // Since this is an object collection, use a FragmentStatePagerAdapter,
    // and NOT a FragmentPagerAdapter.
    public class DemoCollectionPagerAdapter extends FragmentStatePagerAdapter {

        final List<OrderItem> items = new ArrayList<>();
        /**
         * Read once from a boolean resource when the adapter is built, then passed to every page
         * as hidePrice.
         */
        final boolean hidePriceCatalog = getResources().getBoolean(R.bool.HIDE_PRICE);

        public DemoCollectionPagerAdapter(FragmentManager fm, Cursor cursor) {
            super(fm);
        }

        @Override
        public Fragment getItem(int i) {

            final OrderItem lItemCatalog = items.get(i);
            final Fragment fragment = new NewShoppingExperienceFragment();

            // Each page's arguments start from the intent extras, then per-page values such as the
            // SKU and the item itself under "name" are set over them.
            final Bundle args = getIntent().getExtras();

            args.putBoolean("hidePrice", hidePriceCatalog);
            args.putString("catalogId", catalogId);
            args.putString(SKU, lItemCatalog.Sku);
            args.putBoolean("isActivePurchase", true);
            args.putSerializable("name", lItemCatalog);
            fragment.setArguments(args);

            return fragment;
        }

        @Override
        public int getCount() {
            return items.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Numbers pages from one, so position 0 is titled "OBJECT 1".
            return "OBJECT " + (position + 1);
        }

        /**
         * Rebuilds the item list from scratch; a null cursor leaves the pager empty.
         */
        public void swapCursor(final Cursor cursor) {

            items.clear();

            if (cursor != null) {
                final Bundle args = getIntent().getExtras();

                while (cursor.moveToNext()) {

                    // Query mode needs an OrderItem under "name" in the extras; each row gets its
                    // own clone so that rows do not all write into one shared template.
                    final OrderItem lItemCatalog = ItemCatalog.initWithAttributesByCursor(
                            ((OrderItem) args.getSerializable("name")).clone(), cursor);

                    items.add(lItemCatalog);
                }
            }
            notifyDataSetChanged();
        }
    }
}
