/*
 * Binds a reduced checkout info hierarchy whose LinearLayout root holds only the included
 * view_totals layout, so every view field of the base class is null here except includeTotal.
 * Variable handling, dirty bits and the rebind pass work as in CheckoutInfoBindingImpl. Setting
 * the OrderTotal sets bit 0x1 and requests a rebind, and executeBindings then passes the value to
 * the totals binding.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class CheckoutInfoBindingLandImpl extends CheckoutInfoBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Two slots: 0 is the root and 1 the included totals layout. No other view is mapped by
        // id, so sViewsWithIds is null.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(2);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {1},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        sViewsWithIds = null;
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    // all bits set: everything needs binding on first pass
    private long mDirtyFlags = 0xffffffffffffffffL;

    public CheckoutInfoBindingLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 2, sIncludes, sViewsWithIds));
    }
    private CheckoutInfoBindingLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Passes null for every view this layout lacks, so code that holds a CheckoutInfoBinding
        // must null-check those fields. The local field count stays 2, matching the same
        // onFieldChange slots.
        super(bindingComponent, root, 2
            , null
            , null
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[1]
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            , null
            );
        // The root here is a LinearLayout, while the other variant's root is a RelativeLayout, so
        // code casting getRoot() must not assume either type.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // The same 0x4 full-refresh bit as in the other variant; the nested totals binding
                // is invalidated along with this one.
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
        // 28 is the binding id of orderTotal
        if (28 == variableId) {
            setOrderTotal((OrderTotal) variable);
        }
        else {
            variableSet = false;
            }
        return variableSet;
    }

    @Override
    public void setOrderTotal(@Nullable OrderTotal OrderTotal) {
        // Moves the slot 0 change listener from the old OrderTotal to the new one before storing
        // it.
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
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Only fieldId 0, meaning every property of the object changed, marks the binding dirty; a
        // change to a single named property returns false.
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
            // The flags are copied and cleared under the lock, so changes that arrive during the
            // pass are kept for the next one.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        // Same mask as the other variant: bit 0x1 or 0x4 pushes the OrderTotal, while 0x2 alone
        // does not.
        if ((dirtyFlags & 0x5L) != 0) {

            this.includeTotal.setOrderTotal(orderTotal);
        }
        // Always flushes the nested totals binding, even when nothing was pushed.
        executeBindingsOn(includeTotal);
    }
}
