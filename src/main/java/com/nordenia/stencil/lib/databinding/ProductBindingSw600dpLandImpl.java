/*
 * Binds an order total into the view_totals include of a wider layout built from a root
 * LinearLayout and two RelativeLayouts, the second of which hosts the include. The constructor
 * maps eleven slots and passes every ProductBinding view except layoutChunkTotalButtons and
 * layoutInclude, which it leaves null, and then calls invalidateAll. Changes to the observed
 * OrderTotal or to the included binding set bits in mDirtyFlags under the instance lock.
 * executeBindings takes and clears those bits at once, forwards the total to the include when bit
 * 0x1 or 0x4 is present, and always runs the include's pending bindings.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class ProductBindingSw600dpLandImpl extends ProductBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eleven slots; here the include hangs off the RelativeLayout in slot 2 rather than the
        // root, and its binding still lands in slot 4.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(11);
        sIncludes.setIncludes(2, 
            new String[] {"view_totals"},
            new int[] {4},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        // Id-mapped views fill slots 3 and 5 through 10; slots 0 to 2 are the layouts stored in
        // the mboundView fields.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.include, 3);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.networkbuilder__myorder_progress, 5);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.first_layout, 6);
        sViewsWithIds.put(com.nordenia.level.R.id.switch_products_filter, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_searchview, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_products_list, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.layout_no_content_myorder_products, 10);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.RelativeLayout mboundView1;
    @NonNull
    private final android.widget.RelativeLayout mboundView2;

    public ProductBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 11, sIncludes, sViewsWithIds));
    }
    private ProductBindingSw600dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // layoutChunkTotalButtons and layoutInclude get null, while the first layout, include
        // view, progress view and filter switch are all mapped, so callers of the base fields must
        // expect different nulls than with ProductBindingImpl.
        super(bindingComponent, root, 2
            , (android.widget.LinearLayout) bindings[6]
            , (android.view.View) bindings[3]
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[4]
            , null
            , null
            , (android.widget.LinearLayout) bindings[10]
            , (android.view.View) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[5]
            , (android.support.v7.widget.SearchView) bindings[8]
            , (android.support.v7.widget.SwitchCompat) bindings[7]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.RelativeLayout) bindings[1];
        this.mboundView1.setTag(null);
        this.mboundView2 = (android.widget.RelativeLayout) bindings[2];
        // All three layout fields drop the tag used to find them, including the one that hosts the
        // include.
        this.mboundView2.setTag(null);
        // Lets the binding be retrieved later from the root view.
        setRootTag(root);
        // Ensures the first pass pushes the current total, null if setOrderTotal has not been
        // called yet.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces any pending bits with bit 0x4 alone; the 0x5 mask still catches it and
                // pushes the total.
                mDirtyFlags = 0x4L;
        }
        // The include's own flags must be reset too, since they are not part of mDirtyFlags.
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
        // A pending include counts as pending for this binding as well.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 28 is the only one handled, matching the property that setOrderTotal
        // notifies.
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
        // Registers the new total as observed local field 0 in place of the previous one, so its
        // changes reach onFieldChange case 0.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners on this binding learn of the new total before the rebind is scheduled.
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((com.nordenia.networkbuilder.core.common.entity.OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal, int fieldId) {
        // Only field id 0 marks the total dirty; other ids are ignored and return false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(com.nordenia.stencil.lib.databinding.TotalBinding IncludeTotal, int fieldId) {
        // A change in the included binding sets bit 0x2, which never triggers a push of the total.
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
            // Reading and clearing together keeps changes that arrive during the pass for the next
            // one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // If the total was set and the include then changed before a pass, the flags are 0x1 | 0x2
        // = 0x3, and 0x3 & 0x5 = 1, so the total is pushed once.
        if ((dirtyFlags & 0x5L) != 0) {

            this.includeTotal.setOrderTotal(orderTotal);
        }
        // Always executed, so the include applies its own pending changes even when the mask is
        // zero.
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
