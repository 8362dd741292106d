/*
 * Builds the initial-order step of an enrollment flow: a product list filtered by member type,
 * whose chosen items, ship method and totals are written back into the enrollment JSON kept by the
 * navigation manager. On each resume it reloads that JSON into data and restores the ship method.
 * It then either copies an anonymous user's stored shipping address into the consultant's bill and
 * ship addresses, or sends an anonymous user who has none to account creation. calculateTotals
 * rebuilds PV and subtotal from the ordered items and switches drawer navigation, and the action
 * bar's Next button checks those totals before logging order events and moving on. A back stack
 * listener reloads the JSON and the profiling row when the user comes back from a profiling
 * screen.
 */
package com.nordenia.networkbuilder.ui.enroll;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.content.Loader;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v7.widget.SwitchCompat;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.NavegationManager;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.enroll.entity.InitialOrder;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.profiling.core.entity.ProfilingDetail;
import com.nordenia.profiling.core.interfaces.ProfilingInfoInterface;
import com.nordenia.profiling.ui.fragment.ProfilingFragment;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.help.HelpManager;
import com.nordenia.stencil.lib.ui.menu.DrawerItemClickListener;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.NumberUtils;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class InitialOrderFragment extends ProductListFragment {

    @Inject
    private TTAHelper ttaService;
    /**
     * Injected as optional, so Guice leaves this field null when it has no binding for the
     * interface.
     */
    @Inject(optional = true)
    private ProfilingInfoInterface profilingInfoInterface;

    @Inject
    private AuthenticatorService authenticatorService;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private DrawerItemClickListener mDrawerItemClickListener;

    /**
     * Enrollment state parsed from enm's JSON in onResume and in the back stack listener; saveJson
     * serializes it back into enm.
     */
    private EnrollPojo data;
    /**
     * Read from the arguments in onViewCreated, which runs before onActivityCreated restarts the
     * loader; onCreateLoader, onResume and saveJson all call it.
     */
    private NavegationManager enm;

    private ProfilingDetail profilingDetails;

    private ImageView mImgProfiling;
    private ImageView mImgProfilingAction;
    private TextView mLabProfiling;
    private ViewGroup mLayoutProfilingButton;
    private SwitchCompat mSwitchProfilingFilter;
    /**
     * Holds the one listener addBackStack has registered, so it can be swapped on the next call
     * and removed in onDestroy.
     */
    private FragmentManager.OnBackStackChangedListener mBackStackListener;


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // The key must match the one the caller used when putting the manager into the arguments;
        // every later use of enm depends on this line.
        enm = getArguments().getParcelable("NavegationManager_ARG_KEY");

        mImgProfiling = (ImageView) view.findViewById(R.id.img_profiling);
        mImgProfilingAction = (ImageView) view.findViewById(R.id.img_next);
        mLabProfiling = (TextView) view.findViewById(R.id.lab_profiling);
        mLayoutProfilingButton = (ViewGroup) view.findViewById(R.id.layout_profiling_button);
        mSwitchProfilingFilter = (SwitchCompat) view.findViewById (R.id.switch_products_filter);

        // When hasPP is true the shipping method picker is disabled and hidden, so getOption stays
        // where it was and saveJson only writes ShipMethod when that option is above -1.
        if (Utils.hasPP (getActivity ())) {
            shippingMethodPopupEditText.setEnabled(false);
            shippingMethodPopupEditText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // This is checked before the request code, so any cancelled result, including the settings
        // screen, returns home.
        if (resultCode == Activity.RESULT_CANCELED) {
            ((MainActivity) getActivity()).goHome();
        } else if (requestCode == SettingsActivity.CREATE_ACCOUNT && resultCode == Activity.RESULT_OK) {
            // Runs only after account creation returns RESULT_OK; the HelpManager is built for
            // this section and the new member id, and the instance is not kept.
            String memberId = Utils.getCurrentMemberId(getActivity(), mobileLibraryManager);
            new HelpManager(getActivity(), getSectionId(), memberId);
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        drawActionBar();
        // Reloaded on every resume from the JSON that saveJson writes, so the fields below and
        // setProfiling read the latest stored copy.
        data = EnrollPojo.ensureNotNull(gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class));
        InitialOrder orders = data.submitEnroll.InitialOrder;
        // Only a non-negative position is applied to the picker; a negative result leaves the
        // picker's current option unchanged.
        int shipMethodId = getShipMethodPosFromId (orders.ShipMethod);
        if (shipMethodId >= 0) {
            shippingMethodPopupEditText.setOption(shipMethodId);
        }

        ExtensionVO extensionVO = null;
        boolean isAnonymous = false;
        String extensionValue = null;
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            // The profile counts as anonymous only when anonymousId is non-null and non-empty.
            if (profile.anonymousId != null && !profile.anonymousId.equals(""))
                isAnonymous = true;
            else
                isAnonymous = false;

            extensionVO = authenticatorService.getExtension(profile, "AnonymousUserInfo");

        } catch (LeapException e) {
            // If the profile service throws, isAnonymous stays false and extensionVO stays null,
            // so neither branch below runs and the addresses stay unchanged.
            e.printStackTrace();
        }

        // An anonymous user with no stored AnonymousUserInfo is sent to account creation, and
        // onActivityResult returns home if that screen is cancelled.
        if (extensionVO == null && isAnonymous) {
            Intent intent = new Intent(getActivity(), SettingsActivity.class);
            startActivityForResult(intent, SettingsActivity.CREATE_ACCOUNT);
        }
        else if (extensionVO != null) {
            extensionValue = extensionVO.getValue();
            AnonymousUserInfo user = gson.fromJson(extensionValue, AnonymousUserInfo.class);

            // Both bill and ship addresses take the stored shipping address; the change stays in
            // memory until saveJson persists data.
            data.submitEnroll.Consultant.BillAddress = user.ShippingAddress;
            data.submitEnroll.Consultant.ShipAddress = user.ShippingAddress;
        }

        // Must run after data is reloaded, because setProfiling reads data.profileDetails.
        setProfiling();
    }

    @Override
    public String getSectionId() {
        return "EnrollmentInitialOrder";
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String memberType = getArguments().getString("MemberType");

        // Matches products whose custom1 starts with 'I::' and whose custom5 equals the member
        // type. For member type 'Promoter', a row with no price list gives 'Promoter' = 'Promoter'
        // and passes, and a row whose price list is 'Retail' fails.
        String selection = "products.custom1 like 'I::%' AND products.custom5 = '" + memberType + "'";
        selection += " AND (case when prices_lists.priceList is null then '" + memberType + "' else prices_lists.priceList end) = '" + memberType + "'";
        StencilContentUri contentUri = new StencilContentUri(getActivity());
        // Rows are sorted by custom4 ascending; the loader gets this selection, the featured
        // selection and the current enrollment JSON.
        return new ProductCursorLoader(getActivity(), contentUri.getProductPriceUri(),
                ProductsQuery.PROJECTION, selection, null, "products.custom4 ASC", false, getFeaturedProductsSelection(), enm.getJsonData(getActivity()), dataBaseOpenHelper);
    }

    @Override
    public String getFeaturedProductsSelection() {
        String memberType = getArguments().getString("MemberType");
        // The 'I:F' prefix differs from the 'I::' prefix of the main list at the third character,
        // so no product row matches both selections; the member type and price list rules are the
        // same.
        String selection = "products.custom1 like 'I:F%'";
        selection += " AND products.custom5 = '" + memberType + "'";
        selection += " AND (case when prices_lists.priceList is null then '" + memberType + "' else prices_lists.priceList end) = '" + memberType + "'";
        return selection;
    }

    @Override
    public String saveJson() {
        String memberType = getArguments().getString("MemberType");

        // Creates the initial order when the JSON had none, so the writes below always have an
        // object to fill.
        if (data.submitEnroll.InitialOrder == null)
            data.submitEnroll.InitialOrder = new InitialOrder();

        data.submitEnroll.InitialOrder.PriceType = memberType;
        data.submitEnroll.InitialOrder.OrderItems = getOrderItems();

        // Index -1 means no method is chosen, and then any ShipMethod already stored is kept.
        int index = shippingMethodPopupEditText.getOption();
        if (index > -1) {
            data.submitEnroll.InitialOrder.ShipMethod = shippingMethods.get(index).id;
        }
        data.InitialOrderProducts = getOrderProducts();
        data.totals = mTotals;
        // The same JSON string is stored in enm and returned to the caller.
        String result = gson.toJson(data);
        enm.setJsonData(getActivity(), result);

        return result;
    }

    @Override
    public void calculateTotals() {
        // Does nothing until mTotals exists; otherwise the three initial-order figures are zeroed
        // so repeated calls don't add up twice.
        if (mTotals != null) {
            mTotals.initialOrderTotals.TotalAmount = 0d;
            mTotals.initialOrderTotals.TotalPV = 0d;
            mTotals.initialOrderTotals.SubtotalAmount = 0d;
            List<OrderItem> orderProducts = getOrderProducts();
            for (OrderItem det : orderProducts) {
                // Each line adds PV times quantity and price times quantity; two items of PV 10
                // and price 25 at quantity 2 give TotalPV 20 and subtotal 50.
                mTotals.initialOrderTotals.TotalPV += det.PV * det.Qty;
                mTotals.initialOrderTotals.SubtotalAmount += det.Price * det.Qty;
            }
            // calculate runs after the subtotal and PV are summed, so it works on the fresh
            // figures.
            mTotals.calculate();
            mTotalsView.setTotals(mTotals, TotalsHelper.ENROLL);

            if (ammountTextView != null) {
                // Shows the larger of TotalAmount and subtotal with two decimals; with subtotal 50
                // and TotalAmount 0 the label shows the 50.
                ammountTextView.setText("$ " + NumberUtils.formatNumber(Math.max(mTotals.initialOrderTotals.TotalAmount, mTotals.initialOrderTotals.SubtotalAmount), 2));
                ammountTextView.setVisibility(View.VISIBLE);
            }

            // Navigation is switched off when either order has a positive subtotal. Every other
            // case sets it to allowed.
            if (mTotals.initialOrderTotals.SubtotalAmount > 0 || mTotals.autoshipOrderTotals.SubtotalAmount > 0) {
                mDrawerItemClickListener.setNavigationAllowed(false);
            } else {
                mDrawerItemClickListener.setNavigationAllowed(true);
            }
        }
    }

    /**
     * Does nothing unless the activity has profiling. Without stored details it shows the default
     * type with an arrow that opens ProfilingFragment. With details it shows the classification
     * and an options icon that hands the click to the profiling interface.
     */
    private void setProfiling() {
        if (Utils.hasProfiling(getActivity())) {
            profilingDetails = getProfilingDetails();

            if (profilingDetails == null) {
                mLabProfiling.setText(R.string.profiling__default_profiling_type);

                mImgProfiling.setImageDrawable(
                        profilingInfoInterface.getProfileClassificationIcon (getActivity (), "")
                );

                mImgProfilingAction.setVisibility(View.VISIBLE);

                mImgProfilingAction.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        Utils.hideKeyboard(shippingMethodPopupEditText);
                        goToProfilingFragment();
                    }
                });
            } else {
                profilingInfoInterface.setPopupMenu(getActivity(), null, true);

                String profiligText = profilingDetails.profile.get("Classification");
                // Capitalizes only the first letter of the classification, so "gold" is shown as
                // "Gold".
                mLabProfiling.setText(profiligText.substring(0, 1).toUpperCase() + profiligText.substring(1));

                mSwitchProfilingFilter.setVisibility(View.GONE);

                if (mImgProfilingAction != null) {
                    mImgProfilingAction.setImageDrawable(ResourcesCompat.getDrawable (getActivity ().getResources (),
                            R.drawable.ic_options,
                            null));
                    mImgProfilingAction.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
							Utils.hideKeyboard(shippingMethodPopupEditText);
                            profilingInfoInterface.onProfilingButtonClick(view);
                            // Registers the back stack listener so the row is rebuilt once the
                            // profiling screens are popped.
                            addBackStack();
                        }
                    });
                }

                mImgProfiling.setImageDrawable(
                        profilingInfoInterface
                                .getProfileClassificationIcon(
                                        getActivity(),
                                        profilingDetails.profile.get("Classification")
                                )
                );
            }
        }
    }

    private ProfilingDetail getProfilingDetails() {
        return data.profileDetails;
    }

    private void goToProfilingFragment() {
        ProfilingFragment f = ProfilingFragment.newInstance (false, false, true, null);
        ((BaseFragmentActivity)getActivity ()).addFragment2(f);
        // The listener is registered after the profiling fragment is added, so the refresh happens
        // when the back stack shrinks back to one entry.
        addBackStack();
    }

    private void addBackStack() {
        // Each call replaces the listener registered before. When the back stack is down to one
        // entry, the action bar, the stored JSON and the profiling view are refreshed, picking up
        // a profile chosen meanwhile.
        if (mBackStackListener != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        getFragmentManager().addOnBackStackChangedListener(mBackStackListener = new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                // getFragmentManager is checked because the listener can run after the fragment
                // has left its manager.
                if (getFragmentManager() != null && getFragmentManager().getBackStackEntryCount() == 1) {
                    drawActionBar();
                    data = EnrollPojo.ensureNotNull(gson.fromJson(enm.getJsonData(getActivity()), EnrollPojo.class));
                    setProfiling();
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        if (mBackStackListener != null && getFragmentManager() != null) {
            getFragmentManager().removeOnBackStackChangedListener(mBackStackListener);
        }
        super.onDestroy();
    }

    private void drawActionBar() {
        // The minimum count of regular products required before Next will advance.
        final int initialOrderMinQtyMoreProducts = getResources().getInteger(R.integer.InitialOrderMinQtyMoreProducts);
        String title = enm.getFragmentTitle(this);
        // With more than one back stack entry the bar also gets a Back button that pops the stack;
        // otherwise it only gets Next.
        if (getFragmentManager().getBackStackEntryCount() > 1) {
            ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Advances only when the subtotal is positive, the products adapter holds at
                    // least the minimum count, the featured count is not negative and check(false)
                    // passes. For example, with a minimum of 1, a subtotal of 50 and two products
                    // it moves on if check passes.
                    if (mTotals.initialOrderTotals.SubtotalAmount > 0 && mProductsAdapter.getTotalItems() >= initialOrderMinQtyMoreProducts && mFeaturedItemsAdapter.getTotalItems() >= 0 && check(false)) {
                        sendTTA();
                        moveToNextFragment();
                    }
                    else if (mFeaturedItemsAdapter.getTotalItems() < 0) {
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(InitialOrderFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_initial_order_kit_required), getString(android.R.string.ok), null, null);
                        showDialogOnTop(dialog);
                    }
                }
            }, getString(R.string.stencil__back), 0, new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    getFragmentManager().popBackStack();
                }
            }, getActivity());
        } else {
            ActionBarCustomizationUtil.makeActionBar(title, getString(R.string.stencil__next), 0, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mTotals.initialOrderTotals.SubtotalAmount > 0 && mProductsAdapter.getTotalItems() >= initialOrderMinQtyMoreProducts && mFeaturedItemsAdapter.getTotalItems() >= 0 && check(false)) {
                        sendTTA();
                        moveToNextFragment();
                    }
                    else if (mFeaturedItemsAdapter.getTotalItems() < 0) {
                        DialogFragment dialog = MyAlertDialogFragment.newInstance(InitialOrderFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__enroll_initial_order_kit_required), getString(android.R.string.ok), null, null);
                        showDialogOnTop(dialog);
                    }
                }
            }, getActivity());
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // restartLoader drops any earlier loader with id 10, so onCreateLoader builds the query
        // again from the current arguments and JSON.
        getLoaderManager().restartLoader(10, null, this);
    }


    private void sendTTA() {
        // send TTA
        // UseFeature;OrderPlacement;InitialOrder;action=placeOrder;orderTotal=12.34;
        String category = "UseFeature";
        String action = "OrderPlacement";
        // The order entry carries mTotals.subtotal as orderTotal.
        String detailActionParams = "action=placeOrder;orderTotal=" + mTotals.subtotal;
        String label = "InitialOrder";
        ttaService.sendLog(category, action, label, detailActionParams, "", "");
        // UseFeature;OrderPlacement;<sku>;action=orderedSKU;items=1;itemPrice=1.23;
        List<OrderItem> items = mFeaturedItemsAdapter.getItems();
        for (OrderItem orderItem : items) {
            label = orderItem.Sku;
            detailActionParams = "action=orderedSKU;items=" + orderItem.Qty + ";itemPrice=" + orderItem.Price + ";";
            ttaService.sendLog(category, action, label, detailActionParams, "", "");
        }
    }
}
