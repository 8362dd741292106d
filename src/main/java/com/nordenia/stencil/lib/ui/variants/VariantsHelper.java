/*
 * Drives a multi-step variant picker for one catalog item. Each step is a variant type read from
 * the content provider and shows a VariantFragment listing that type's values. The constructor
 * loads the first type and replaces the current fragment. addItem records the value chosen at
 * currentStep. onListFragmentInteraction either finishes, building the description and
 * AdditionalData from all chosen values and passing the item to onResult, or advances currentStep
 * and adds the next fragment. attributes and variantNames are indexed by step, and slot 0 of
 * variantNames holds the parent description.
 */
package com.nordenia.stencil.lib.ui.variants;

import android.content.Context;
import android.content.res.Resources;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.Fragment;

import com.nordenia.networkbuilder.core.common.entity.OrderItem;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.variants.model.VariantAttributeValue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

public class VariantsHelper implements VariantFragment.VariantsHelperListener {
    private final Context mContext;
    private final OnInteractionListener mOnInteractionListener;
    private final StencilContentUri content;
    private final OrderItem itemCatalog;
    private final VariantAttributeValue[] attributes;
    private final Bundle args;
    private final String[] variantNames;
    private final Resources resources;
    /**
     * Set by setCurrentType to the number of types found for the item's sku and catalog; the
     * finishing check itself compares against each value's own maxSteps.
     */
    public int maxSteps;
    /**
     * Starts at 0 and is 1 after construction; step n uses index n in attributes and variantNames
     * and row n - 1 of the types cursor.
     */
    public int currentStep;
    private int currentType;

    public VariantsHelper(Context context, Bundle args, OnInteractionListener onInteractionListener) {
        mContext = context;
        mOnInteractionListener = onInteractionListener;

        content = new StencilContentUri(mContext);
        this.args = args;
        itemCatalog = (OrderItem) args.getSerializable("item_catalog");
        resources = mContext.getResources();

        // currentStep becomes 1, the first type. The arrays get their size from the larger of the
        // argument (default 1) and the type count, plus one for slot 0.
        maxSteps = args.getInt("max_steps", 1);
        currentStep++;

        setCurrentType();

        // Example: max_steps 1 with three types found gives size 4, so steps 1 to 3 each have a
        // slot beside slot 0.
        int size = Math.max(args.getInt("max_steps", 1), maxSteps) + 1;
        variantNames = new String[size];
        variantNames[0] = itemCatalog.Description;
        attributes = new VariantAttributeValue[size];

        // Writes the type count back so the args handed to every VariantFragment carry it.
        args.putInt("max_steps", maxSteps);

        VariantFragment fragment = VariantFragment.newInstance(args, currentStep, currentType, null, new ArrayList<VariantAttributeValue>());
        fragment.setOnListFragmentInteractionListener(this);
        replaceFragment(fragment);
    }

    private void setCurrentType() {
        Cursor cursor = null;
        try {
            String[] selection_args = {itemCatalog.Sku, itemCatalog.catalogId};
            // The selection arguments bind to TYPES_RAW_QUERY's sku and catalogName placeholders
            // in that order, and rows come back ordered by type priority.
            cursor = mContext.getContentResolver().query(content.getRawQueryUri(), null, VariantsQuery.TYPES_RAW_QUERY, selection_args, null);

            this.maxSteps = cursor.getCount();

            // move is relative to the before-first position, so currentStep 1 lands on the first
            // row. Column 0 is the type id and column 1 the type name used as the title. A step
            // past the last row leaves the title and type unchanged.
            if (cursor.move(currentStep)) {
                setTitle(cursor.getString(1));
                currentType = cursor.getInt(0);
            }
        } catch (Exception e) {
            // Any failure, including a null cursor reaching getCount, is only logged, and maxSteps
            // and currentType keep their previous values.
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }

    // Returns the number of selected values if exactly one variant has all of them, otherwise 0
    private int countVariantSteps() {
        List<VariantAttributeValue> s = new ArrayList<>(Arrays.asList(attributes));
        s.removeAll(Collections.singleton(null));
        if (s.isEmpty()) {
            return 0;
        }
        int k = s.size();
        // For chosen ids 5 and 9 this builds "(5,9)" with k = 2, and the query counts the variants
        // that carry both values.
        String temp = "(";
        for (int i = 0; i < k; i++) {
            VariantAttributeValue bean = s.get(i);
            if (i + 1 == k) {
                temp += bean.id + ")";
            } else {
                temp += bean.id + ",";
            }
        }
        String newq = "select count(*) from (select variant_id, count(value_id) val from v_variant_value where value_id in " +
                temp + " group by variant_id having count(value_id)=" + k + " order by 2 desc)";
        Cursor newc = mContext.getContentResolver().query(content.getRawQueryUri(), null, newq, null, null);
        try {
            // Exactly one matching variant means the choices identify a single variant; zero or
            // several matches return 0.
            if (newc.moveToNext() && newc.getInt(0) == 1) {
                return k;
            }
        } finally {
            newc.close();
        }
        return 0;
    }

    /**
     * Adds single attribute value to attributes[] replacing old one.
     * After storing, checks the selected values against the variants to determine maximum allowed steps.
     *
     * @param item attribute value corresponded to current step.
     */
    @Override
    public void addItem(VariantAttributeValue item) {
        // Overwrites any value chosen earlier for the same step, so clicking again in one list
        // keeps only the latest value.
        attributes[currentStep] = item;
        variantNames[currentStep] = item.itemCatalog.Description;
        int newMaxSteps = countVariantSteps();
        if (newMaxSteps > 0) {
            item.maxSteps = newMaxSteps;
        }
    }


    @Override
    public void onListFragmentInteraction(VariantAttributeValue item) {
        if (currentStep == item.maxSteps) {
            // The mask drops the alpha byte, so an opaque 0xFF1E88E5 becomes "1e88e5" for the HTML
            // font colour.
            String purecolor = Integer.toHexString(resources.getColor(R.color.stencil__blue) & 0xffffff);
            String nameItem = "<p>" + variantNames[0] + "<br> <small><FONT COLOR=\"#" + purecolor + "\">";

            HashMap<String, String> adData = new HashMap<>();

            // Needs every slot from 1 to currentStep filled by addItem. When two steps share a
            // metadata SKU, the later step's QTY replaces the earlier one.
            for (int i = 1; i <= currentStep; i++) {
                nameItem += " - " + variantNames[i];

                if (attributes[i].metaData != null) {

                    List<VariantAttributeValue.MetaDataValue> metaData = attributes[i].metaData;
                    for (VariantAttributeValue.MetaDataValue md : metaData) {
                        adData.put(md.SKU, md.QTY);
                    }
                }
            }

            item.itemCatalog.AdditionalData = adData;

            nameItem += "</FONT> </small></p>";

            // The HTML name listing the chosen values is used only when no metadata was collected;
            // otherwise the description is the parent's plain one.
            if (adData.isEmpty()) {
                item.itemCatalog.Description = nameItem;
            } else {
                item.itemCatalog.Description = variantNames[0];
            }

            // The item's Sku is appended to whatever custom4 already holds.
            item.itemCatalog.custom4 = item.itemCatalog.custom4 + item.itemCatalog.Sku;

            setResult(item);
        } else {
            currentStep++;
            setCurrentType();

            // Hands the next step's fragment the chosen values, with empty slots removed, and the
            // clicked value's id.
            List<VariantAttributeValue> s = new ArrayList<>(Arrays.asList(attributes));
            s.removeAll(Collections.singleton(null));

            VariantFragment fragment = VariantFragment.newInstance(args, currentStep, currentType, item.id, s);
            fragment.setOnListFragmentInteractionListener(this);

            addFragment2(fragment);
        }
    }

    private void replaceFragment(Fragment fragment) {
        mOnInteractionListener.replaceFragment(fragment);
    }

    private void addFragment2(Fragment fragment) {
        mOnInteractionListener.addFragment2(fragment);
    }

    private void setTitle(String title) {
        mOnInteractionListener.onTitleChanged(title);
    }

    private void setResult(VariantAttributeValue item) {
        mOnInteractionListener.onResult(item);
    }

    /**
     * Clears the choice stored for the step that was left, then moves the step back and reloads
     * the title and type.
     */
    public void onBackPressed() {
        attributes[currentStep] = null;
        currentStep--;
        setCurrentType();
    }

    public interface OnInteractionListener {
        void addFragment2(Fragment fragment);

        void replaceFragment(Fragment fragment);

        void onTitleChanged(String title);

        void onResult(VariantAttributeValue item);
    }
}
