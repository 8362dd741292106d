/*
 * Binds the sw600dp landscape configuration of the autoship payment layout. It locates nineteen
 * views, and unlike the default configuration it includes a progress view. Every view located by
 * id sits one slot later than in the default configuration. OrderTotal changes set dirty bits
 * under the instance lock, and a scheduled pass forwards the value to the included totals binding.
 * invalidateAll, which the constructor calls last, propagates to that child as well, so the first
 * pass refreshes both.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class AutoshipPaymentBindingSw600dpLandImpl extends AutoshipPaymentBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Nineteen slots: 0 is the linear-layout root, 1 and 2 are tagged layouts, 3 is the
        // included view_totals, and 4 to 18 are views located by id.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(19);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        sViewsWithIds = new android.util.SparseIntArray();
        // The progress view takes slot 4, so each later id view sits one slot higher than in the
        // default configuration, for example the add-card image at 7 instead of 6.
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.networkbuilder__myorder_progress, 4);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_adapter_autoship_card, 5);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_adapter_input_card, 6);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.img_add_card, 7);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.img_reader_card, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 10);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_name, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 12);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_address1, 13);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_address2, 14);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_countries, 15);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_state, 16);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_city, 17);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_zip, 18);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public AutoshipPaymentBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The count 19 must agree with the highest index used in the constructor, which is 18 for
        // the zip field.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private AutoshipPaymentBindingSw600dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Unlike the default configuration, the progress view is passed from slot 4 instead of
        // null, so networkbuilderMyorderProgress is set here.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (TotalBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[4]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[12]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[5]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[6]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[13]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[14]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[17]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[15]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[11]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[16]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[18]
            );
        // Views found through layout tags have those tags cleared once they are captured.
        this.linearInfoBilling.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // invalidateAll must come after every field is assigned, because it calls into
        // includeTotal.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x4 is left; it stands for a full refresh and is part of the 0x5 mask
                // used in executeBindings.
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
        // Checks the child after the lock is released, so the child's own state is not read while
        // this instance's lock is held.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Returns true only for id 28, after delegating to setOrderTotal.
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
        // Field 0 stops observing the previous OrderTotal and starts observing this one.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
        // The rebind is only scheduled; views change when executeBindings runs.
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Local id 0 is the OrderTotal registered in setOrderTotal, and 1 is the included totals
        // binding; any other id returns false.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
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
            // A change in the included binding sets bit 0x2 only; the value is not pushed again
            // unless bit 0x1 or 0x4 is also set.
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
        // Example: flags 0x3 after both the value and the child changed; 0x3 & 0x5 = 0x1, so the
        // value is pushed, and executeBindingsOn then settles the child.
        if ((dirtyFlags & 0x5L) != 0) {

                includeTotal.setOrderTotal(orderTotal);
        }
        // Runs whenever a pass runs, so pending work in the child is completed even when no value
        // was pushed.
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
