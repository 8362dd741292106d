/*
 * Binds the sw600dp-land variant of the payment totals layout, whose tree maps 14 slots: two
 * LinearLayout containers, linearInfoBilling, the included totals binding, a progress view and the
 * card and name widgets. The address, city, state, zip and country fields are absent here, as are
 * layoutContainer and layoutTotalButton. Their PaymentBinding fields are therefore set to null.
 * Change tracking, rebinding and forwarding of the OrderTotal into the nested totals binding use
 * the same dirty bits 0x1, 0x2 and 0x4 as PaymentBindingImpl.
 */
package com.nordenia.level.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class PaymentBindingSw600dpLandImpl extends PaymentBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Fourteen slots: 0 and 1 are the root and an inner LinearLayout, 2 is linearInfoBilling,
        // 3 is the included totals binding, 4 is the progress view and 5 to 13 are the id-mapped
        // widgets.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(14);
        // Here the include lands in slot 3, not slot 4 as in the default variant, because slot 4
        // holds the progress view.
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {com.nordenia.level.R.layout.view_totals});
        // Indexes must agree with the casts in the private constructor; a mismatch yields a
        // ClassCastException or a field holding the wrong widget.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__myorder_progress, 4);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_adapter_autoship_card, 5);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_adapter_input_card, 6);
        sViewsWithIds.put(com.nordenia.level.R.id.img_add_card, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.img_reader_card, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 10);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_name, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 12);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__autoship_place_order, 13);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    /**
     * Inner container in slot 1; it is kept privately, and layoutContainer stays null in this
     * variant.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public PaymentBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private PaymentBindingSw600dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Nulls mark widgets this layout lacks. The observed-field count stays 2, so onFieldChange
        // slots match the default variant.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[3]
            , (android.widget.LinearLayout) null
            , (android.view.View) null
            , (android.widget.LinearLayout) bindings[2]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[4]
            , (android.widget.Button) bindings[13]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[12]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[5]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[6]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[11]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) null
            );
        // Only linearInfoBilling and the two private containers carried tags for mapBindings, so
        // only they are cleared.
        this.linearInfoBilling.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        // Stores this binding on the root so later lookups from the view find it.
        setRootTag(root);
        // Must follow the field assignments because it dereferences includeTotal.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Leaves only bit 0x4, so the next pass re-sends the OrderTotal even if it never
                // changed.
                mDirtyFlags = 0x4L;
        }
        // Also refreshes the nested totals binding, so a full refresh covers its views.
        includeTotal.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Own mask first under the lock, then the nested binding without holding it.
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
        // Accepts only id 28, the id setOrderTotal notifies; anything else returns false and is
        // not stored.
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
        // Moves observer slot 0 to the new object, so changes to a previously bound OrderTotal no
        // longer trigger rebinds.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listener notification is immediate; requestRebind only schedules the binding pass.
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Dispatches on the observer slot; an unknown slot returns false, so no rebind is
        // requested.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Any fieldId other than 0 is ignored and returns false, leaving the mask unchanged.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(com.nordenia.stencil.lib.databinding.TotalBinding IncludeTotal, int fieldId) {
        // Bit 0x2 alone only reruns the nested pass; it does not re-send the OrderTotal.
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
        // Taking and zeroing the mask together keeps bits set by another thread mid-pass for the
        // following pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // With a mask of 0x3 (value set plus nested change), 0x3 & 0x5 = 0x1, so the value is
        // pushed; with 0x2 alone the result is 0 and this step is skipped.
        if ( (dirtyFlags & 0x5L) != 0) {
            includeTotal.setOrderTotal(orderTotal);
        }
        // Always executed, so pending changes inside the nested binding are applied on every pass.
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
