/*
 * Binds an order total to a layout that nests a view_totals include, a progress view and a list
 * view, and forwards the total into the included TotalBinding. The constructor maps the root's
 * views into five slots, hands them to the MyOrdersSummaryBinding base and then calls
 * invalidateAll, so the first pass pushes the current total. setOrderTotal and observed changes
 * raise bits in mDirtyFlags under the instance lock. executeBindings takes and clears those bits
 * in one locked step, decides whether to push the total, and then runs the include's own bindings.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class MyOrdersSummaryBindingSw720dpLandImpl extends MyOrdersSummaryBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Five binding slots; the view in slot 0 hosts the view_totals include, and the include's
        // binding is stored in slot 2.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(5);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {2},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        // These views are found by id: the progress view goes to slot 3 and the products list to
        // slot 4, matching the casts in the private constructor.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.networkbuilder__myorder_progress, 3);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_products_list, 4);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public MyOrdersSummaryBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 5, sIncludes, sViewsWithIds));
    }
    private MyOrdersSummaryBindingSw720dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 2 covers field 0, the observed OrderTotal, and field 1, the included
        // TotalBinding, as dispatched in onFieldChange. The trailing null leaves the base's last
        // view reference empty for this layout.
        super(bindingComponent, root, 2
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[2]
            , (android.widget.ListView) bindings[4]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[3]
            , null
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The view is now held in a field, so the tag used to find it during mapping is cleared.
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Ties this binding to the root view so the library can later find this instance from the
        // root.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigning replaces any pending bits with only 0x4, which the 0x5 mask in
                // executeBindings treats as a reason to push the total.
                mDirtyFlags = 0x4L;
        }
        // The include keeps its own dirty flags, so it must be invalidated separately.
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
        // Pending work in the include is not reflected in the local flags, so it is checked after
        // them.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only variable id 28 is accepted, the same id that setOrderTotal notifies; any other id
        // returns false and changes nothing.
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
        // Registers the new total as local field 0, replacing the previous one, so its later
        // changes arrive in onFieldChange as case 0.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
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
        // Only field id 0 marks the total dirty; any other id returns false and leaves the flags
        // untouched.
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
            // Copying and zeroing under one lock means a change that arrives during this pass sets
            // fresh bits for the next pass instead of being wiped.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // Mask 0x5 joins bit 0x1 (new total) and bit 0x4 (full invalidation). After invalidateAll,
        // 0x4 & 0x5 = 4 pushes the total, while an include-only change gives 0x2 & 0x5 = 0 and
        // skips the push.
        if ((dirtyFlags & 0x5L) != 0) {

            this.includeTotal.setOrderTotal(orderTotal);
        }
        // Runs whatever the mask says, so the include still applies its own pending changes.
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
