/*
 * Builds the autoship order step: it inflates a data-bound layout, puts Next and Back buttons in
 * the action bar, and restores earlier product choices from the JSON held by
 * AutoshipNavegationManager. It also loads the catalog of autoship products through a cursor
 * loader filtered by member type and master catalog. Android calls onCreateView before
 * onViewCreated, and onViewCreated before onResume, so binding, enm and mView are set before
 * onResume uses them. Totals are recalculated from the chosen products into the inherited mTotals
 * and shown through the binding. On Next, the order is validated, merged back into the shared JSON
 * by saveJson, and the next fragment from the manager is added with the same MemberType and
 * editable arguments.
 */
package com.nordenia.networkbuilder.ui.autoship;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.databinding.DataBindingUtil;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.content.Loader;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Spinner;

import com.google.inject.Inject;
import com.google.inject.name.Named;
import com.nordenia.networkbuilder.core.autoship.AutoshipNavegationManager;
import com.nordenia.networkbuilder.core.autoship.AutoshipSumaryInterface;
import com.nordenia.networkbuilder.core.autoship.entity.NBGetAutoOrder;
import com.nordenia.networkbuilder.core.autoship.entity.NBPlaceAutoship;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.core.enroll.entity.AutoshipOrder;
import com.nordenia.networkbuilder.core.enroll.entity.Frequency;
import com.nordenia.networkbuilder.core.enroll.entity.Starting;
import com.nordenia.networkbuilder.ui.enroll.ProductListFragment;
import com.nordenia.networkbuilder.ui.enroll.entity.ShippingMethod;
import com.nordenia.networkbuilder.ui.enroll.loaders.ProductCursorLoader;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.catalogs.CatalogsService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.commons.entity.Setting;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.databinding.AutohipBinding;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.ProductsQuery;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.variants.VariantDialogActivity;
import com.nordenia.total.CommonsTotalInterface;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AutoShipFragment extends ProductListFragment {

    @Inject
    private CatalogsService catalogsService;
    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private CommonsService commonModuleManager;
    /**
     * The named binding selects the autoship-specific totals module, which onResume attaches to
     * the view and tells to hide its "info" fields.
     */
    @Inject
    @Named("AutoshipTotalInterfaceImpl")
    private CommonsTotalInterface totalsModule;
    @Inject
    private AutoshipSumaryInterface sumaryInterface;

    /**
     * Created in onCreateView; onResume and calculateTotals push a fresh OrderTotal snapshot into
     * it.
     */
    private AutohipBinding binding;
    /**
     * Assigned in onViewCreated; onResume reads the shared JSON through it, so it must be set
     * before the fragment resumes.
     */
    private AutoshipNavegationManager enm;
    /**
     * loadSettingsData fills it with frequency choices parsed from settings and makes it visible.
     */
    private Spinner spinnerFrecuency;
    /**
     * Root view kept so onResume can hand it to the totals module on every resume.
     */
    private View mView;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment manager attaches the returned root itself.
        this.binding = DataBindingUtil.inflate(inflater,
                R.layout.networkbuilder__fragment_autoship_order, container, false);
        return binding.getRoot();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        enm = new AutoshipNavegationManager(getActivity());

        mView = view;
        String title = enm.getFragmentTitle(this);
        ActionBarCustomizationUtil.makeActionBar(title,
                getString(R.string.stencil__next),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Next needs both a positive autoship subtotal and at least one order
                        // product. Either failure shows the same "product mandatory" error dialog
                        // with request code 1.
                        if (mTotals.autoshipOrderTotals.SubtotalAmount > 0.00) {
                            if (getOrderProducts().size() > 0) {
                                moveToNextFragment();
                            } else {
                                String title = getString(R.string.stencil__dialog_Error);
                                String message = getString(R.string.stencil__product_mandatory);

                                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                        AutoShipFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message,
                                        getString(android.R.string.ok), null, null);

                                showDialogOnTop(dialog);
                            }
                        } else {
                            String title = getString(R.string.stencil__dialog_Error);
                            String message = getString(R.string.stencil__product_mandatory);

                            DialogFragment dialog = MyAlertDialogFragment.newInstance(
                                    AutoShipFragment.this, 1, MyAlertDialogFragment.ARG_DIALOG_ERROR, title, message,
                                    getString(android.R.string.ok), null, null);

                            showDialogOnTop(dialog);
                        }
                    }
                },
                getString(R.string.stencil__back),
                new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        // Back pops this step off the back stack without saving.
                        getFragmentManager().popBackStack();
                    }
                },
                getActivity());

        // The summary module binds its own widgets to this view before onResume passes shipping
        // method and autoship info to it.
        sumaryInterface.onViewCreated(view);

        try {
            // Restores items saved earlier under PLACE_AUTOSHIP_TAG > AutoshipOrder, so returning
            // to this step shows the previous selection. Any parse failure is printed and the
            // adapter keeps its current products.
            JSONObject jsonObj = new JSONObject(enm.getJsonData());

            if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                String response = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").getJSONObject("AutoshipOrder").toString();
                AutoshipOrder autoOrder = gson.fromJson(response, AutoshipOrder.class);

                List<OrderItem> orderItems = autoOrder.OrderItems;
                mProductsAdapter.setProducts(orderItems);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        ValidatorUtils.getAllPopupEditTextFromView(view);
    }

    @Override
    public void onResume() {
        super.onResume();
        System.gc();

        // The JSON is read again on every resume. If PLACE_AUTOSHIP_TAG is absent, getJSONObject
        // throws JSONException, which skips the shipping and info updates, but the totals and
        // loader steps below still run.
        String jsonData = enm.getJsonData();

        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            String response = jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString();
            NBPlaceAutoship placeAutoship = gson.fromJson(response, NBPlaceAutoship.class);

            if (placeAutoship.AutoshipOrder != null && placeAutoship.AutoshipOrder.ShipMethod != null) {
                // The stored ship method is an id and is converted to a list position. A negative
                // result means it was not found, and the current selection is left untouched.
                int shipMethodId = getShipMethodPosFromId(placeAutoship.AutoshipOrder.ShipMethod);
                if (shipMethodId >= 0) {
                    sumaryInterface.setAutoshipShippingMethod(shipMethodId);
                }
            }

            if (placeAutoship.AutoshipOrder != null) {
                sumaryInterface.setAutoshipInfo(placeAutoship.AutoshipOrder);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }

        totalsModule.onViewCreated(getActivity(), mView, isTablet());
        totalsModule.hideFields("info");

        // executePendingBindings applies the new totals at once instead of on the next frame.
        binding.setOrderTotal(getTotalBinding());
        binding.executePendingBindings();

        String masterCatalogId = catalogsService.getMasterCatalogId();

        // The product loader, id 0xC9, restarts only when no variants feed is pending for the
        // master catalog. onDecreasseListener reuses the same id, so both replace one loader.
        if (!Utils.hasVariantsFeedPending(getActivity(), masterCatalogId)) {
            getLoaderManager().restartLoader(0xC9, null, this);
        }
    }

    /**
     * Copies the autoship totals into a new OrderTotal with credits forced off. If mTotals is
     * null, it returns an OrderTotal with default field values.
     */
    private OrderTotal getTotalBinding() {
        OrderTotal orderTotalBinding = new OrderTotal();
        if (mTotals != null) {
            orderTotalBinding.TaxAmount = mTotals.autoshipOrderTotals.TaxAmount;
            orderTotalBinding.SubtotalAmount = mTotals.autoshipOrderTotals.SubtotalAmount;
            orderTotalBinding.ShippingCost = mTotals.autoshipOrderTotals.ShippingCost;
            orderTotalBinding.ShipCost = mTotals.autoshipOrderTotals.ShipCost;
            orderTotalBinding.TotalPV = mTotals.autoshipOrderTotals.TotalPV;
            orderTotalBinding.Donations = mTotals.autoshipOrderTotals.Donations;
            orderTotalBinding.TotalAmount = mTotals.autoshipOrderTotals.TotalAmount;
            orderTotalBinding.AvailableCredits = mTotals.autoshipOrderTotals.AvailableCredits;
            orderTotalBinding.AppliedCredits = mTotals.autoshipOrderTotals.AppliedCredits;
            orderTotalBinding.ApplyCredits = false;
            orderTotalBinding.hasCredits = false;
        }
        return orderTotalBinding;
    }

    /**
     * Creates the loader for the autoship products of the member type.
     */
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Base filter: products whose custom1 begins with "A::" and whose catalogPage is not 0.
        String selection = "products.custom1 like 'A::%' AND products.catalogPage!=0 ";

        String memberType = getArguments().getString("MemberType");
        // Both the price list and custom5 must equal the member type. Each value is quoted by
        // sqlLiteral; for example, Retail becomes 'Retail'.
        selection = selection + " AND prices_lists.priceList = " + sqlLiteral(memberType) + " AND products.custom5 = "
                + sqlLiteral(memberType);

        String masterCatalogId = catalogsService.getMasterCatalogId();
        // The filter is also restricted to the master catalog, whose id is quoted the same way.
        selection = selection + " AND products.catalogId=" + sqlLiteral(masterCatalogId);

        // Non-editable orders load no products
        boolean isEditable = getArguments().getBoolean("editable");
        if (!isEditable) {
            // Appending the always-false 1=2 keeps the loader running but yields an empty cursor.
            selection = selection + " and 1=2";
        }

        StencilContentUri content = new StencilContentUri(getActivity());
        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());

        // Rows are sorted by custom4 ascending, then catalogId descending. The featured-products
        // selection and the shared JSON are handed to the loader as well.
        return new ProductCursorLoader(getActivity(), content.getProductPriceUri(), ProductsQuery.PROJECTION
                , selection, null, "products.custom4 ASC, products.catalogId DESC", true,
                getFeaturedProductsSelection(), enm.getJsonData(), dataBaseOpenHelper);
    }

    @Override
    public String getFeaturedProductsSelection() {
        String memberType = getArguments().getString("MemberType");
        // Featured products are those whose custom1 begins with "A:F", with the same member-type
        // conditions as the main list.
        String selection = "products.custom1 like 'A:F%'";
        return selection + " AND prices_lists.priceList = " + sqlLiteral(memberType) + " AND products.custom5 = "
                + sqlLiteral(memberType);
    }

    /**
     * String.valueOf turns null into the text "null", so the escaper always gets a string. The
     * result is wrapped in single quotes with inner quotes doubled; for example, O'Neil becomes
     * 'O''Neil'.
     */
    private static String sqlLiteral(String value) {
        return DatabaseUtils.sqlEscapeString(String.valueOf(value));
    }


    /**
     * Fills the frequency spinner and shipping method choices from app settings. In both setting
     * scans, the last entry with a matching key wins because the loops never break.
     */
    private void loadSettingsData() {

        String frecuencyValue = null;
        List<Setting> settings = commonModuleManager.getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals("AutoShipFrequency_en")) {
                frecuencyValue = setting.value;
            }
        }

        if (frecuencyValue != null) {
            try {
                // The setting value is expected to be a JSON array of objects, each with an id and
                // a description.
                JSONArray frecuencyJson = new JSONArray(frecuencyValue);

                List<Frequency> frequencies = new ArrayList<Frequency>();
                for (int i = 0; i < frecuencyJson.length(); i++) {

                    JSONObject stateObj = frecuencyJson.getJSONObject(i);
                    Frequency state = new Frequency();
                    state.id = stateObj.getString("id");
                    state.description = stateObj.getString("description");
                    frequencies.add(state);
                }

                ArrayAdapter<Frequency> frequencyAdapter = new ArrayAdapter<Frequency>(getActivity(), R.layout.item_dropdown_1_line, frequencies);
                frequencyAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

                spinnerFrecuency.setAdapter(frequencyAdapter);
                // The preselected index is today's day of the month, capped at the list size,
                // minus one. With 28 entries on day 15 it is 14; with 10 entries on day 15 it is
                // 9.
                int day = Math.min(frequencies.size(), Calendar.getInstance().get(Calendar.DATE)) - 1;
                spinnerFrecuency.setSelection(day);

                spinnerFrecuency.setVisibility(View.VISIBLE);

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        String shippingMethodsKeyName = "ShippingMethods";
        // Upper-casing with Locale.ENGLISH maps "es" to "ES" regardless of device case rules.
        // Languages other than ES and EN keep the generic "ShippingMethods" key.
        String language = Locale.getDefault().getLanguage().toUpperCase(Locale.ENGLISH);

        if (language.equals("ES")) {
            shippingMethodsKeyName = "ShippingMethodsAutoship_es";
        } else if (language.equals("EN")) {
            shippingMethodsKeyName = "ShippingMethodsAutoship_en";
        }

        String shippingMethodsValue = null;
        settings = commonModuleManager.getSettings();
        for (int i = 0; i < settings.size(); i++) {
            Setting setting = settings.get(i);
            if (setting.key.equals(shippingMethodsKeyName)) {
                shippingMethodsValue = setting.value;
            }
        }

        // A new list is made on every call, so the adapter always gets a list. If parsing fails
        // partway, the entries parsed before the failure are kept.
        shippingMethods = new ArrayList<ShippingMethod>();

        if (shippingMethodsValue != null) {
            try {
                JSONArray shippingMethodsValueJs = new JSONArray(shippingMethodsValue);


                for (int i = 0; i < shippingMethodsValueJs.length(); i++) {

                    JSONObject shippingMethodObj = shippingMethodsValueJs.getJSONObject(i);
                    ShippingMethod shippingMethod = new ShippingMethod();

                    shippingMethod.id = shippingMethodObj.getString("id");
                    shippingMethod.description = shippingMethodObj.getString("description");

                    shippingMethods.add(shippingMethod);
                }

            } catch (JSONException e) {
                e.printStackTrace();
            }
        }

        ArrayAdapter<ShippingMethod> adapterShippingMethods = new ArrayAdapter<ShippingMethod>(getActivity(), android.R.layout.simple_dropdown_item_1line, shippingMethods);
        shippingMethodPopupEditText.setAdapter(adapterShippingMethods);
    }

    /**
     * Merges the current screen state into the shared JSON, stores it through the manager, and
     * returns it. On JSONException the local jsonData is still the string read at the start, so
     * that unchanged text is stored and returned.
     */
    @Override
    public String saveJson() {
        Frequency freq = (Frequency) sumaryInterface.getAutoshipFrecuency();
        Starting starting = (Starting) sumaryInterface.getAutoshipStarting();

        AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
        NBPlaceAutoship submitOrder;

        String jsonData = enm.getJsonData();
        try {
            JSONObject jsonObj = new JSONObject(jsonData);

            // An existing PLACE_AUTOSHIP_TAG is updated in place so that fields not set here
            // survive; otherwise an empty order is started.
            if (jsonObj.has("PLACE_AUTOSHIP_TAG")) {
                submitOrder = gson.fromJson(jsonObj.getJSONObject("PLACE_AUTOSHIP_TAG").toString(), NBPlaceAutoship.class);
            } else {
                submitOrder = new NBPlaceAutoship();
                submitOrder.AutoshipOrder = new AutoshipOrder();
            }

            AutoshipOrder autoshipOrder = submitOrder.AutoshipOrder;
            autoshipOrder.OrderItems = getOrderProducts();
            // The chosen frequency id is stored as the autoship day and is also used below as the
            // day part of NextRun.
            autoshipOrder.AutoshipDay = freq.id;
            autoshipOrder.ShipMethod = sumaryInterface.getAutoshipShippingMethod();

            if (starting != null && !starting.id.isEmpty()) {
                autoshipOrder.StartDate = starting.id;
                // NextRun is built as year-MM-DD. For example, starting id "3" and frequency id
                // "15" give "<year>-03-15".
                autoshipOrder.NextRun = starting.year + "-" + completeDate(starting.id) + "-" + completeDate(freq.id);
            }

            submitOrder.AutoshipOrder = autoshipOrder;
            jsonObj.put("PLACE_AUTOSHIP_TAG", new JSONObject(gson.toJson(submitOrder)));

            if (jsonObj.has("AUTOSHIP_ORDERS_TAG")) {
                String response = jsonObj.getJSONObject("AUTOSHIP_ORDERS_TAG").toString();

                NBGetAutoOrder orders = gson.fromJson(response, NBGetAutoOrder.class);

                // Only the first order under AUTOSHIP_ORDERS_TAG gets its items replaced, and it
                // uses getOrderItems rather than getOrderProducts.
                orders.getAutoOrders().get(0).OrderItems = getOrderItems();
                jsonObj.put("AUTOSHIP_ORDERS_TAG", new JSONObject(gson.toJson(orders)));
            }

            List<OrderItem> products = getOrderProducts();

            String listJson = gson.toJson(products);
            JSONArray jsonProductList = new JSONArray(listJson);
            // The products are also stored separately under AutoshipOrderProducts, and the totals
            // under TOTALS.
            jsonObj.put("AutoshipOrderProducts", jsonProductList);

            String result = gson.toJson(mTotals);
            jsonObj.put("TOTALS", new JSONObject(result));

            jsonData = jsonObj.toString();

        } catch (JSONException e) {
            e.printStackTrace();
        }

        // Writing the JSON back lets later steps, and this fragment's onViewCreated and onResume,
        // see the saved order.
        enm.setJsonData(jsonData);
        return jsonData;
    }

    private String completeDate(String date) {
        // Pads a single character with a leading zero: "7" becomes "07", and "12" is unchanged.
        return date.length() == 1 ? "0" + date : date;
    }

    @Override
    public void calculateTotals() {

        // The totals are reset before summing, so repeated calls do not accumulate.
        mTotals.autoshipOrderTotals.TotalAmount = 0;
        mTotals.autoshipOrderTotals.TotalPV = 0;
        mTotals.autoshipOrderTotals.SubtotalAmount = 0;

        List<OrderItem> products = getOrderProducts();
        for (OrderItem product : products) {
            // Example: items priced 10.00 with Qty 2 and 5.00 with Qty 1 give a subtotal of 25.00.
            // With a ShipCost of 4.00, the total is 29.00. An empty list gives a subtotal of 0 and
            // a total equal to ShipCost.
            mTotals.autoshipOrderTotals.TotalAmount += product.Price * product.Qty;
            mTotals.autoshipOrderTotals.TotalPV += product.PV * product.Qty;

            mTotals.autoshipOrderTotals.SubtotalAmount = mTotals.autoshipOrderTotals.TotalAmount;
        }
        mTotals.autoshipOrderTotals.TotalAmount = mTotals.autoshipOrderTotals.TotalAmount + mTotals.autoshipOrderTotals.ShipCost;

        mTotals.calculate();

        // The refreshed totals are pushed to the binding after mTotals.calculate() so the screen
        // shows its result.
        binding.setOrderTotal(getTotalBinding());
        binding.executePendingBindings();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // RESULT_FIRST_USER from the variants activity carries the chosen variant in the
        // "variants" extra.
        if (requestCode == VariantDialogActivity.REQUEST_VARIANTS && resultCode == Activity.RESULT_FIRST_USER) {
            OrderItem itemCatalog = (OrderItem) data.getSerializableExtra("variants");

            // When the variant's price differs from its origin price, a SKU-specific image from
            // settings replaces the large image, if one exists.
            if (itemCatalog.Price != itemCatalog.OriginPrice) {
                String newImageSKU = commonModuleManager.getImageFromSettings(itemCatalog.Sku);
                if (newImageSKU != null) {
                    itemCatalog.drawablePathLarge = newImageSKU;
                }
            }

            mProductsAdapter.increase(itemCatalog);
        }
    }

    @Override
    public void moveToNextFragment() {

        // Stops unless both check(true) and the shipping method field validate. saveJson runs
        // before navigating so the next fragment reads the updated JSON.
        if (!check(true) || !shippingMethodPopupEditText.validate()) {
            return;
        }

        try {

            saveJson();

            AutoshipNavegationManager enm = new AutoshipNavegationManager(getActivity());
            // The manager picks the next step's fragment. MemberType and editable are copied into
            // its arguments so it filters products the same way.
            Fragment fragment = enm.next(this);
            String memberType = getArguments().getString("MemberType");

            boolean isEditable = getArguments().getBoolean("editable");

            Bundle extra = new Bundle();
            extra.putString("MemberType", memberType);
            extra.putBoolean("editable", isEditable);
            fragment.setArguments(extra);
            ((MainActivity) getActivity()).addFragment(fragment);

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

    @Override
    public void onDecreasseListener(OrderItem item) {
        // Decreasing an item restarts the same 0xC9 loader so the product list is queried again.
        getLoaderManager().restartLoader(0xC9, null, this);
    }
}
