/*
 * Forwards the OrderTotal of the my-order shipping-information layout to its totals include.
 * setOrderTotal and the observer callbacks record changes as bits in mDirtyFlags: 0x1 for the
 * total, 0x2 for the include, 0x4 for a full invalidation. executeBindings takes and clears the
 * bits under the lock, hands the total to includeTotal when 0x1 or 0x4 is set, then executes the
 * include's pending bindings. invalidateAll also invalidates the include, and hasPendingBindings
 * checks both.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

/**
 * Binding of layout/layout_myorder_shippig_information: slot 0 is the root, 1 the view_totals include.
 */
public class MyOrderInfoBindingImpl extends MyOrderInfoBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0,
            new String[] {"view_totals"},
            new int[] {1},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        sViewsWithIds = new android.util.SparseIntArray();
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    public MyOrderInfoBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // Two slots, the root and the include, are mapped in one walk and consumed by the private
        // constructor.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private MyOrderInfoBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (TotalBinding) bindings[1]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        // The root's tag is cleared after mapping; setRootTag then attaches this binding to the
        // root.
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigned, not ORed: only 0x4 remains, and executeBindings treats it like a newly
                // set total.
                mDirtyFlags = 0x4L;
        }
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
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Only the orderTotal variable id is accepted; any other id returns false and changes
        // nothing.
        if (com.nordenia.stencil.lib.BR.orderTotal == variableId) {
            setOrderTotal((OrderTotal) variable);
        }
        else {
            variableSet = false;
        }
        return variableSet;
    }

    @Override
    public void setOrderTotal(@Nullable OrderTotal OrderTotal) {
        // Moves observation of local field 0 to this OrderTotal, so its notifications reach
        // onChangeOrderTotal.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(com.nordenia.stencil.lib.BR.orderTotal);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
                // Local field 1 is the include; its changes set bit 0x2 in onChangeIncludeTotal.
                return onChangeIncludeTotal((TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(TotalBinding IncludeTotal, int fieldId) {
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
            // Snapshot and clear happen in one locked step, so a bit that another thread sets
            // meanwhile is kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        // For example, after invalidateAll the flags are 0x4, and 0x4 & 0x5 is non-zero, so the
        // total is sent; with only 0x2 set, it is not.
        if ((dirtyFlags & 0x5L) != 0) {

                includeTotal.setOrderTotal(orderTotal);
        }
        executeBindingsOn(includeTotal);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): orderTotal
        flag 1 (0x2L): includeTotal
        flag 2 (0x4L): null
    flag mapping end*/
}
