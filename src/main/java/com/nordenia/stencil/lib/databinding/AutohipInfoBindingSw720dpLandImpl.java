/*
 * Passes an OrderTotal from this layout into its included totals binding, and also holds two
 * linear layouts and a progress view. setOrderTotal, called directly or through setVariable,
 * stores the value and sets a dirty bit under the instance lock. requestRebind later runs
 * executeBindings, which takes and clears the bits and forwards the value to includeTotal. The
 * constructor ends with invalidateAll, so the first pass always forwards the current value, which
 * is null if none was set.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class AutohipInfoBindingSw720dpLandImpl extends AutohipInfoBinding {

    /**
     * Slot 0, the root, includes view_totals, and mapBindings stores that binding at index 2 of
     * the four-slot array.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(4);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {2},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.networkbuilder__myorder_progress, 3);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public AutohipInfoBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings fills four slots: 0 is the root, 1 the inner layout, 2 the included totals
        // and 3 the progress view; the private constructor then unpacks them.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 4, sIncludes, sViewsWithIds));
    }
    private AutohipInfoBindingSw720dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        super(bindingComponent, root, 2
            , (TotalBinding) bindings[2]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[3]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns rather than ORs, so the initial all-ones value is replaced by 0x4
                // alone; executeBindings still forwards the value because its mask 0x5 includes
                // this bit.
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
        // A clean parent with a dirty included binding still reports true.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // 28 is the only id mapped to setOrderTotal; any other id returns false, so the caller can
        // tell the variable does not belong to this layout.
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
        // Moves the change listener for local field 0 to the new object, so its later change
        // reports arrive at onFieldChange case 0.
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
                return onChangeIncludeTotal((TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Only field id 0 sets the bit; any other id returns false and requests no rebind.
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
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        // Trace: after construction the flags are 0x4, and 0x4 & 0x5 is nonzero, so the value is
        // forwarded. If only includeTotal changed, the flags are 0x2, 0x2 & 0x5 is 0, and the
        // forward is skipped, but executeBindingsOn still runs the child.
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
