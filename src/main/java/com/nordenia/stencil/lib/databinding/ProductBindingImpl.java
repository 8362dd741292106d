/*
 * Binds an order total into the view_totals include of a layout whose root FrameLayout wraps a
 * RelativeLayout holding the search view, products list, empty-state layout and two plain views.
 * The constructor maps eight slots and hands the found views to ProductBinding, passing null for
 * views this layout does not map, and then calls invalidateAll. setOrderTotal and observed changes
 * set bits in mDirtyFlags under the instance lock. executeBindings takes and clears them together,
 * pushes the total into the include when bit 0x1 or 0x4 is set, and then runs the include's
 * bindings.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ProductBindingImpl extends ProductBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eight slots; the include hangs off the root view in slot 0, and its TotalBinding is
        // stored in slot 4.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(8);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {4},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        // Id-mapped views fill slots 2, 3, 5, 6 and 7, the same indices the private constructor
        // casts from.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.layout_include, 2);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.layout_chunk_total_buttons, 3);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_searchview, 5);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_products_list, 6);
        sViewsWithIds.put(com.nordenia.level.R.id.layout_no_content_myorder_products, 7);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;

    public ProductBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 8, sIncludes, sViewsWithIds));
    }
    private ProductBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The four nulls fill firstLayout, include, networkbuilderMyorderProgress and
        // switchProductsFilter, so those base fields stay null for this layout and must not be
        // dereferenced.
        super(bindingComponent, root, 2
            , null
            , null
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[4]
            , (android.view.View) bindings[3]
            , (android.view.View) bindings[2]
            , (android.widget.LinearLayout) bindings[7]
            , (android.view.View) bindings[6]
            , null
            , (android.support.v7.widget.SearchView) bindings[5]
            , null
            );
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        // The tag that located this view during mapping is no longer needed once the view is
        // stored.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Associates this binding with the root view so it can be looked up from that view.
        setRootTag(root);
        // A full invalidation at the end of construction makes the first pass push mOrderTotal
        // into the include; the value is null until setOrderTotal is called.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Overwrites any single pending bits with only the full-rebind bit 0x4.
                mDirtyFlags = 0x4L;
        }
        // The include's flags are separate from these, so it is invalidated as well.
        includeTotal.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        // Reports pending work in the include even when the local flags are clear.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Id 28 matches the property notified by setOrderTotal; unknown ids return false.
        if (28 == variableId) {
            setOrderTotal((com.nordenia.networkbuilder.core.common.entity.OrderTotal) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOrderTotal(@Nullable com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal) {
        // Field 0 now observes the new total, so its changes come back through onFieldChange case
        // 0.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Announces property 28 to this binding's own listeners before scheduling the rebind.
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local field 1 is the included TotalBinding; its bit 0x2 lies outside the 0x5 mask in
        // executeBindings, so such a change only drives the include's own pass.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((com.nordenia.networkbuilder.core.common.entity.OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal, int fieldId) {
        // Any field id other than 0 returns false and leaves the flags unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(com.nordenia.stencil.lib.databinding.TotalBinding IncludeTotal, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        synchronized(this) {
            // Reading and zeroing in one locked block keeps bits set by a concurrent change for
            // the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // After setOrderTotal the flags hold 0x1, and 0x1 & 0x5 = 1 pushes the total; after
        // invalidateAll, 0x4 & 0x5 = 4 also pushes it.
        if ((dirtyFlags & 0x5L) != 0) {

            this.includeTotal.setOrderTotal(orderTotal);
        }
        // Always runs, so changes pending inside the include are applied even when no new total
        // was pushed.
        executeBindingsOn(includeTotal);
    }
    // dirty flag
    private   long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): orderTotal
        flag 1 (0x2L): IncludeTotal
        flag 2 (0x4L): null
    flag mapping end*/
}
