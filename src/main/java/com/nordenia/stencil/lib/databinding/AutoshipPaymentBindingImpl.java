/*
 * Binds the default configuration of the autoship payment layout. It locates eighteen views,
 * including a relative-layout root and an included totals binding, and passes them to the base
 * class. It has no progress view, so that field is null. Setting the OrderTotal marks bit 0x1 and
 * schedules a rebind. executeBindings then pushes the value into the included totals binding
 * whenever bit 0x1 or the full-invalidation bit 0x4 is set, and it always runs that child's own
 * pending bindings.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class AutoshipPaymentBindingImpl extends AutoshipPaymentBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Eighteen slots in all; slot 0, the root, includes view_totals at index 3, and slots 1
        // and 2 are filled from layout tags.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(18);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        // Views located by id take slots 4 to 17; there is no entry for a progress view in this
        // configuration.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_adapter_autoship_card, 4);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_adapter_input_card, 5);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.img_add_card, 6);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.img_reader_card, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 9);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_name, 10);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 11);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_address1, 12);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_address2, 13);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_countries, 14);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_state, 15);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_city, 16);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__txt_order_zip, 17);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public AutoshipPaymentBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // The array indexes must match the casts in the private constructor; for example, slot 3
        // holds the TotalBinding and slot 6 the add-card image.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 18, sIncludes, sViewsWithIds));
    }
    private AutoshipPaymentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Local field count 2 covers the OrderTotal as field 0 and includeTotal as field 1. The
        // null argument is the progress view, which this layout lacks.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[6]
            , (android.widget.ImageView) bindings[7]
            , (TotalBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[11]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[8]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[4]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[5]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[12]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[13]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[16]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[14]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[15]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[17]
            );
        // Clears the tag mapBindings used to locate this view, leaving the tag free.
        this.linearInfoBilling.setTag(null);
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root view so it can be looked up from that view later.
        setRootTag(root);
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Replaces the all-ones starting value with 0x4 alone, then invalidates the child
                // so both rebind fully on the next pass.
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
        // The parent reports pending work when its own flags are nonzero or when the child has
        // pending bindings.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        // Variable id 28 is the only one routed to setOrderTotal; a value of another type passed
        // with id 28 fails the cast.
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
        // Registering before storing makes the listener track the new object; passing null leaves
        // local field 0 unobserved.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding itself, separate from the rebind request that
        // follows.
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
        // A report from the OrderTotal with field id 0 marks it dirty; reports with other field
        // ids are ignored.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(TotalBinding IncludeTotal, int fieldId) {
        // Sets bit 0x2, which makes hasPendingBindings true but is outside the 0x5 mask, so it
        // does not cause the value to be forwarded again.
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
            // Flags are copied and zeroed under the lock, so a change that arrives during the pass
            // is kept for the next pass.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        // Example: setOrderTotal after construction leaves flags at 0x1; 0x1 & 0x5 = 0x1, so the
        // child receives the value and then rebinds through executeBindingsOn.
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
