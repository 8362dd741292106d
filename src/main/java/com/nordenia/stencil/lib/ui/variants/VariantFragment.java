/*
 * Lets the user choose variant attribute values one step at a time: each instance lists the values
 * of one attribute type for the catalog item, optionally narrowed to variants that contain a value
 * chosen earlier. When the view is created, a background task queries the raw-query provider and
 * builds VariantAttributeValue entries, each carrying a cloned OrderItem priced from the price
 * lists plus any metadata add-ons. The task then hands that list to VariantRecyclerViewAdapter
 * together with the listener. The bundle must carry the values set by newInstance and the host
 * activity's extras (max steps, catalog item, member type) before onCreate reads them. The
 * listener comes from the setter or from the host context.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.interfaces.PriceQuery;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;
import com.nordenia.stencil.lib.ui.variants.model.VariantPriceProductRelation;

import java.io.Serializable;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.List;

import roboguice.util.RoboAsyncTask;

public class VariantFragment extends BaseFragment {

    private static final String ARG_CURRENT_STEP = "current_step";
    private static final String ARG_CURRENT_TYPE = "current_type";
    private static final String ARG_CURRENT_VID = "current_vsku";
    private static final String ARG_CURRENT_STEP_LIST = "current_step_list";

    @Inject
    private AuthenticatorService authenticatorService;
    @Inject
    private CommonsService commonsService;

    private VariantsHelperListener mVariantsHelperListener;
    private RecyclerView recyclerView;
    private int maxSteps = 1;
    private int currentStep;
    private int currentType;
    /**
     * A null value means no earlier selection, so the variant query does not filter by value.
     */
    private Integer currentSelectedValueId = null;
    List<VariantAttributeValue> stepList = new ArrayList<>();

    private OrderItem itemCatalog;
    private String memberType;
    private StencilContentUri content;

    public VariantFragment() {
    }

    /**
     * The caller's bundle is reused and written into, so extras already in it (max steps, catalog
     * item, member type) travel with these keys. value_id is stored only when it is non-null, so
     * onCreate can tell the two cases apart with containsKey.
     */
    public static VariantFragment newInstance(Bundle args, int step, int type, Integer value_id, List<VariantAttributeValue> stepList) {

        VariantFragment fragment = new VariantFragment();
        args.putInt(ARG_CURRENT_STEP, step);
        args.putInt(ARG_CURRENT_TYPE, type);
        args.putSerializable(ARG_CURRENT_STEP_LIST, (Serializable) stepList);
        if (value_id != null) {
            args.putInt(ARG_CURRENT_VID, value_id);
        }
        fragment.setArguments(args);
        return fragment;
    }

    public void setOnListFragmentInteractionListener(VariantsHelperListener mListener) {
        this.mVariantsHelperListener = mListener;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Bundle data = getArguments();
        if (data != null) {
            this.currentStep = data.getInt(ARG_CURRENT_STEP);
            this.currentType = data.getInt(ARG_CURRENT_TYPE);
            this.stepList = (List<VariantAttributeValue>) data.getSerializable(ARG_CURRENT_STEP_LIST);
            // Falls back to 1 when the extra is absent.
            this.maxSteps = data.getInt(VariantDialogActivity.EXTRA_MAX_STEPS, 1);
            if (data.containsKey(ARG_CURRENT_VID)) {
                this.currentSelectedValueId = data.getInt(ARG_CURRENT_VID);
            }
            this.itemCatalog = (OrderItem) data.getSerializable(VariantDialogActivity.EXTRA_PRODUCT_ITEM_CATALOG);
            this.memberType = data.getString(VariantDialogActivity.EXTRA_MEMBER_TYPE);
        }
        // The host is cast to VariantDialogActivity, so any other host throws ClassCastException.
        this.content = new StencilContentUri(getActivity());
        ((VariantDialogActivity) getActivity()).resetToolbarIcon();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.shopfactor__fragment_nsxp_variant_list, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Context context = view.getContext();
        recyclerView = (RecyclerView) view.findViewById(R.id.list);
        recyclerView.setLayoutManager(new LinearLayoutManager(context, LinearLayoutManager.VERTICAL, false));
        // Loading runs each time the view is created, and the result replaces the adapter once it
        // arrives.
        LoaderTask task = new LoaderTask(context);
        task.execute();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A listener set through the setter before attach takes precedence; otherwise the host
        // must implement the interface or attaching fails.
        if (mVariantsHelperListener == null) {
            if (context instanceof VariantsHelperListener) {
                mVariantsHelperListener = (VariantsHelperListener) context;
            } else {
                throw new RuntimeException(context.toString()
                        + " must implement VariantsHelperListener");
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Cleared so the fragment keeps no reference to the host after it detaches.
        mVariantsHelperListener = null;
    }

    public interface VariantsHelperListener {
        void onListFragmentInteraction(VariantAttributeValue dummyCatalogList);
        void addItem(VariantAttributeValue item);
    }

    private class LoaderTask extends RoboAsyncTask<List<VariantAttributeValue>> {

        /**
         * Read when the task is constructed on the UI thread, then passed to the adapter for price
         * display.
         */
        String currency = authenticatorService.getCurrencyCode();
        private DialogFragment progress;

        LoaderTask(Context context) {
            super(context);
        }
        @Override
        protected void onPreExecute() {
            // The progress dialog stays up during the background query and is dismissed in
            // onSuccess.
            progress = MyProgressDialogFragment.newInstance("");
            showDialogOnTop(progress);
        }

        @Override
        public List<VariantAttributeValue> call() throws Exception {
            // currentStep is passed as the step argument, so any depth check inside looks at step
            // currentStep + 1.
            List<VariantAttributeValue> list = getVariantList(currentSelectedValueId, String.valueOf(currentType), currentStep);
            return list;
        }

        @Override
        protected void onSuccess(List<VariantAttributeValue> result) {
            dismissDialogOnTop(progress);
            recyclerView.setAdapter(new VariantRecyclerViewAdapter(result, mVariantsHelperListener, currentStep, currency));
        }

        /**
         * Returns the values of variantType available for the catalog item's SKU. Values whose
         * product cannot be resolved are dropped. Any exception stops the loop, is printed, and
         * returns whatever was collected so far.
         */
        private List<VariantAttributeValue> getVariantList(Integer selectedValueId, String variantType, int nextStep) {

            Cursor mCursor = null;
            List<VariantAttributeValue> localList = new ArrayList<>();

            // For example, at step 4 this gives 5, which is the first value that passes the depth
            // check below.
            int nextSteps = nextStep + 1;
            try {
                // selectedValueId is spliced in as text. When it is null, String.format writes
                // "null", so the CASE condition is false and every vsku qualifies. When it is 7,
                // only vskus containing value_id 7 remain. The two ? placeholders take the type
                // and the SKU.
                String sql = String.format("SELECT DISTINCT v_values.type_id,v_values.value_id,v_values.variant_value," +
                        "v_values.image_name,v_values.priority,v_values.metadata " +
                        "FROM v_variant_value " +
                        "JOIN v_values ON v_variant_value.value_id=v_values.value_id " +
                        "WHERE v_variant_value.vsku IN " +
                        "( SELECT v_variant_value.vsku FROM v_variant_value WHERE  " +
                        "(CASE WHEN %1s is NOT NULL THEN v_variant_value.value_id=%2s ELSE v_variant_value.vsku=v_variant_value.vsku END) ) " +
                        "AND v_values.type_id=? AND v_variant_value.sku=? " +
                        "ORDER BY v_values.priority ASC", selectedValueId, selectedValueId);


                String[] value = new String[]{variantType, itemCatalog.Sku};
                mCursor = getActivity().getContentResolver().query(
                        content.getRawQueryUri(),
                        null, sql, value, null);
                while (mCursor.moveToNext()) {
                    Integer typeId = mCursor.getInt(0);

                    // The metadata column holds a JSON array of MetaDataValue entries.
                    Type listType = new TypeToken<ArrayList<VariantAttributeValue.MetaDataValue>>(){}.getType();

                    VariantAttributeValue stepList = new VariantAttributeValue();
                    stepList.typeId = typeId;
                    stepList.id = mCursor.getInt(1);
                    stepList.value = mCursor.getString(2);
                    stepList.imageName = mCursor.getString(3);
                    stepList.priority = mCursor.getInt(4);
                    stepList.metaData = new Gson().fromJson(mCursor.getString(5), listType);
                    // This is a clone of the catalog item with the related SKU and price, or null
                    // when no relation row exists; null values are skipped.
                    stepList.itemCatalog = getProduct(getVariantPriceProductRelation(stepList.id));
                    if (stepList.itemCatalog != null) {
                        if (stepList.metaData != null){
                            for (VariantAttributeValue.MetaDataValue m: stepList.metaData){
                                if (m.PRICELIST != null){
                                    // Each metadata entry that has a price list adds QTY times
                                    // that list's price. For example, a base of 10.0 with entries
                                    // of qty 2 at 1.5 and qty 1 at 3.0 gives 13.0 and then 16.0.
                                    // OriginPrice holds the price from before the last add-on. A
                                    // QTY that is not numeric throws, which ends the list at this
                                    // point.
                                    int qty = Integer.parseInt(m.QTY);
                                    double amount = getAmountProduct(m.SKU, m.PRICELIST);
                                    stepList.itemCatalog.OriginPrice = stepList.itemCatalog.Price;
                                    stepList.itemCatalog.Price = stepList.itemCatalog.Price + (qty * amount);
                                    stepList.itemCatalog.overridePrice = true;
                                }
                            }
                        }
                        // The description fields are replaced by the value's label, so the clone
                        // reads as the chosen variant.
                        stepList.itemCatalog.Description = stepList.value;
                        stepList.itemCatalog.ProductDetail = stepList.value;
                        // Only past step 4 does it check whether a deeper level exists; at earlier
                        // steps, the global maxSteps is copied.
                        if (nextSteps > 4){
                            // Lists the attribute types for this item within its catalog, ordered
                            // by type priority.
                            Cursor cursor = getActivity().getContentResolver().query(
                                    content.getRawQueryUri(),
                                    null,
                                    "SELECT DISTINCT v_types.type_id, v_types.type " +
                                            "FROM v_variant_value " +
                                            "JOIN v_values ON v_variant_value.value_id=v_values.value_id " +
                                            "JOIN v_types ON v_values.type_id=v_types.type_id " +
                                            "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id " +
                                            "WHERE v_variant_value.sku=? AND v_price_relations.catalogName=? " +
                                            "ORDER BY v_types.priority ASC", new String[]{itemCatalog.Sku, itemCatalog.catalogId}, null);

                            // move(nextSteps) advances from before the first row, landing on the
                            // nextSteps-th type (counted from 1), and returns false when there are
                            // fewer types. For example, with nextSteps 5 and maxSteps 6, it checks
                            // the 5th type. If the recursive call finds no values of that type
                            // under this value, maxSteps becomes currentStep, which marks this
                            // value as the last step.
                            if (nextSteps <= maxSteps && cursor.move(nextSteps)) {
                                // Have to check if this value has more levels
                                int mSteps = getVariantList(stepList.id, String.valueOf(cursor.getInt(0)), nextSteps).size();
                                stepList.maxSteps = (mSteps > 0) ? maxSteps : currentStep;
                            } else {
                                stepList.maxSteps = maxSteps;
                            }
                            cursor.close();
                        }else{
                            stepList.maxSteps = maxSteps;
                        }
                        localList.add(stepList);
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            return localList;
        }

        /**
         * LIMIT 1 keeps a single matching row. Column 1 is the literal 0, so variantId is "0" when
         * a row exists. When no row matches, every field stays null.
         */
        private VariantPriceProductRelation getVariantPriceProductRelation(int value_id) {

            VariantPriceProductRelation productRelation = new VariantPriceProductRelation();
            Cursor mCursor = null;
            try {
                String sql = "SELECT v_variant_value.sku,0,v_price_relations.catalogName,v_price_relations.listName " +
                        "FROM v_variant_value " +
                        "JOIN v_price_relations ON v_price_relations.variant_id=v_variant_value.variant_id " +
                        "WHERE v_variant_value.sku=? AND v_variant_value.value_id=? " +
                        "LIMIT 1";
                String[] value = new String[]{itemCatalog.Sku, String.valueOf(value_id)};
                mCursor = getActivity().getContentResolver().query(
                        content.getRawQueryUri(),
                        null, sql, value, null);

                if (mCursor.moveToFirst()) {
                    productRelation.productSKU = mCursor.getString(0);
                    productRelation.variantId = mCursor.getString(1);
                    productRelation.catalogName = mCursor.getString(2);
                    productRelation.listName = mCursor.getString(3);
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (mCursor != null) {
                    mCursor.close();
                }
            }
            return productRelation;
        }

        private OrderItem getProduct(VariantPriceProductRelation productRelation) {
            OrderItem p = null;
            // A missing SKU leaves the result null, and the caller then drops the value.
            if (productRelation.productSKU != null) {
                p = itemCatalog.clone();
                Cursor mCursor = getActivity().getContentResolver().query(
                        content.getRawQueryUri(),
                        null,
                        "SELECT prices_lists.ammount " +
                                "FROM prices_lists WHERE prices_lists.sku=? AND prices_lists.catalogId=? AND prices_lists.priceList=? ",
                        new String[]{productRelation.productSKU, productRelation.catalogName, productRelation.listName},
                        null);
                // When no price row matches, the clone keeps the original item's SKU and price.
                if (mCursor.moveToFirst()) {
                    p.Sku = productRelation.productSKU;
                    p.Price = mCursor.getDouble(0);
                }
                mCursor.close();
            }
            return p;
        }

        /**
         * Reads column 1 of PriceQuery.PROJECTION as a string from the first matching row only,
         * and returns 0.00 when there is no row; a price that is not numeric makes parseDouble
         * throw.
         */
        private double getAmountProduct(String productSKU, String priceList) {
            double amount = 0;
            String strPrice = "";
            String selection = "sku=? AND priceList=?";
            Cursor cursor = getActivity().getContentResolver().query(content.getPriceUri(), PriceQuery.PROJECTION,
                    selection, new String[]{productSKU, priceList}, null);
            if (cursor != null) {
                while (cursor.moveToNext()) {
                    strPrice = cursor.getString(1);
                    // Only the first row is used. The cursor is closed after the loop.
                    break;
                }
                cursor.close();
            }
            amount = (strPrice.length() > 0) ? Double.parseDouble(strPrice) : 0.00;
            return amount;
        }
    }

}
