/*
 * Shows a reward-points redemption list by reusing the parent order screen's list, totals and
 * order items, with product prices labelled in points. On every resume, loader 201 is restarted,
 * and onCreateLoader builds a ProductCursorLoader that keeps only products of the redeem-points
 * catalog. The data-set observer recalculates totals and rewrites the totals button whenever the
 * adapter changes. The action bar's Next button checks purchase expiration first, then calls
 * moveToNextFragment, which requires at least one order item before it serializes the order and
 * opens the shipping-info step.
 */
package com.nordenia.networkbuilder.ui.reward;

import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.SearchView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.ui.myorder.loaders.ProductCursorLoader;
import com.nordenia.shopfactor.settings.UpdateShippingInfoRewardsFragment;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

public class ProductsFragment extends com.nordenia.networkbuilder.ui.myorder.ProductsFragment implements
        View.OnClickListener, LoaderManager.LoaderCallbacks<Cursor>, SearchView.OnQueryTextListener {

    @Inject
    private CatalogsService catalogsService;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    /**
     * Set in onViewCreated from Utils.getPoints using the injected authenticator and library
     * manager.
     */
    private int points;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.networkbuilder__fragment_myorder_products, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        drawActionBar();

        points = Utils.getPoints(authenticatorService, mobileLibraryManager);

        // The adapter labels amounts with the points currency string instead of money.
        mProductsFilterAdapter.setCurrency(getString(R.string.stencil__currency_points));
        // The subtotal is cast to int, which truncates it, so a subtotal of 149.9 is shown as
        // "149".
        totalsBtn.setText(getString(R.string.stencil__rewards_reedem_points_total, String.valueOf((int) mTotals.subtotal)));

        Animation slideIn = AnimationUtils.loadAnimation(getActivity(), R.anim.slide_in_up);
        slideIn.setAnimationListener(new Animation.AnimationListener() {

            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }
        });

    }

    @Override
    public void moveToNextFragment() {
        // With no order items, no navigation happens and an error dialog is shown instead.
        if (getOrderItems().size() > 0) {
            // The order's JSON is stored through enm before the next fragment is created, so it is
            // in place when the shipping step starts.
            enm.setJsonData(toJson());

            // The host activity must be a WSHMainActivity, because the cast below throws
            // ClassCastException for any other activity.
            BaseFragment fragmenuto = new UpdateShippingInfoRewardsFragment();
            Bundle args = new Bundle();
            fragmenuto.setArguments(args);
            ((WSHMainActivity) getActivity()).addFragment(fragmenuto);

        } else {
            String messageError = getString(R.string.party_planning__closing_rewards_items);
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0,
                    MyAlertDialogFragment.ARG_DIALOG_ERROR, getResources().getString(R.string.stencil__dialog_Error),
                    messageError, getString(android.R.string.ok), null, null);
            showDialogOnTop(myAlertDialogFragment);
        }
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The catalog id both builds the selection and is passed to the loader itself, so the list
        // holds only that catalog's products.
        String catalogId = catalogsService.getCatalogReedemPointsId();
        String sel = "products.catalogId='" + catalogId + "'";

        StencilContentUri uri = new StencilContentUri(getActivity());
        // Rows come from the product-price URI with the shared ProductsQuery projection, sorted by
        // custom4 ascending.
        ProductCursorLoader loader = new ProductCursorLoader(getActivity(), uri.getProductPriceUri(),
                ProductsQuery.PROJECTION, sel, null, "products.custom4 ASC", catalogId);

        return loader;

    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        // restartLoader discards any earlier loader with id 201 and calls onCreateLoader again, so
        // the list is re-queried on every resume instead of reusing cached results.
        getLoaderManager().restartLoader(201, null, this);
    }

    /**
     * Recomputes totals and refreshes the totals label each time the adapter reports changed data.
     */
    protected RecyclerView.AdapterDataObserver mDataSetObserver = new RecyclerView.AdapterDataObserver() {

        @Override
        public void onChanged() {
            // Any NullPointerException thrown by calculateTotals or the label update is printed
            // and swallowed, and the previous label text stays in place.
            try {
                calculateTotals();
                int subtotal = (int) mTotals.subtotal;
                // The label always shows the current subtotal, including zero and amounts above
                // the balance.
                totalsBtn.setText(getString(R.string.stencil__rewards_reedem_points_total, String.valueOf(subtotal)));
            } catch (NullPointerException n) {
                n.printStackTrace();
            }
        }
    };

    /**
     * Builds a titled action bar with Next on the right and Back on the left.
     */
    private void drawActionBar() {
        String btnRightLabel = getString(R.string.stencil__next);
        String title = getString(R.string.stencil__rewards_reedem_points);

        String btnLeftLabel = getString(R.string.stencil__back);

        ActionBarCustomizationUtil.makeActionBar(title, btnRightLabel, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // check purchase expiration
                if (authenticatorService.validatePurchaseExpiration()) {
                    // When validatePurchaseExpiration returns true, only the purchase notification
                    // fires and the screen does not advance.
                    BaseFragmentActivity.notifyPurchase();
                } else {
                    moveToNextFragment();
                }
            }
        }, btnLeftLabel, 0, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Back pops the fragment back stack, returning to whatever screen added this one.
                getFragmentManager().popBackStack();
            }
        }, getActivity());
    }

}
