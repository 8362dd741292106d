/*
 * Binds the default checkout payment layout: it finds 14 views, hands them to
 * CheckoutPaymentBinding and keeps the included totals section in step with the current
 * OrderTotal. A bit mask, guarded by synchronizing on this, records what changed. setOrderTotal,
 * the field-change callbacks and invalidateAll set bits and request a rebind, and executeBindings
 * later takes and clears the mask and acts on the bits it saw. This variant has no card button,
 * sponsorship text or card images, so those base fields stay null.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.shopfactor.ui.CCSpinner;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public class CheckoutPaymentBindingImpl extends CheckoutPaymentBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Fourteen view slots are used; the view_totals layout included inside slot 0 fills slot
        // 3, which becomes includeTotal.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {R.layout.view_totals});
        // Views found by id go to slots 4 to 13; slots 0 to 2 have no id entry here and are
        // matched through their binding tags instead.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.layout_credit_card_selection, 4);
        sViewsWithIds.put(R.id.stencil__payment_select_cc, 5);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_cards, 6);
        sViewsWithIds.put(R.id.stencil__payment_new_card, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_amount, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_card_name, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_card_number, 10);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 12);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 13);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView2;

    public CheckoutPaymentBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private CheckoutPaymentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the count of observed local fields: slot 0 is the OrderTotal and slot 1 the
        // totals binding, matching the cases in onFieldChange. Each null stands for a view this
        // layout does not have.
        super(bindingComponent, root, 2
            , null
            , (TotalBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , null
            , (android.widget.TextView) bindings[8]
            , (PopupEditAdapter) bindings[11]
            , (PopupEditText) bindings[9]
            , (PopupEditText) bindings[10]
            , (CCSpinner) bindings[6]
            , (PopupEditDate) bindings[12]
            , null
            , null
            , null
            , null
            , (android.widget.Button) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (PopupEditText) bindings[13]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        // Clears the tag that was used to find this view during mapping; the same is done for
        // mboundView2 and paymentInfoLayout.
        this.mboundView0.setTag(null);
        this.mboundView2 = (android.widget.LinearLayout) bindings[2];
        this.mboundView2.setTag(null);
        this.paymentInfoLayout.setTag(null);
        setRootTag(root);
        // Queues a full rebind, so the first executeBindings pushes whatever OrderTotal is set at
        // that point, even null.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // This assigns the mask rather than ORing into it: bit 0x4 alone is enough,
                // because executeBindings tests it together with 0x1.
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
        // Pending work in the included totals binding also counts, since executeBindings runs it.
        if (includeTotal.hasPendingBindings()) {
            return true;
        }
        return false;
    }

    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
            // 28 is the id used here for orderTotal and again in notifyPropertyChanged. Any other
            // id returns false, so the caller can tell the variable was not set.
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
        // Moves observation in slot 0 from the previous object to the new one, so the new object's
        // later changes reach onChangeOrderTotal.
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
        // Field id 0 means the whole object changed. A change to any single property returns false
        // and causes no rebind.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
                return true;
            }
        }
        return false;
    }
    private boolean onChangeIncludeTotal(TotalBinding includeTotal, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
                return true;
            }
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
        // 0x5 covers orderTotal (0x1) and invalidateAll (0x4). For example, after only a totals
        // change the mask is 0x2, and 0x2 & 0x5 is 0, so the order total is not pushed again, but
        // the totals binding still executes below.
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
        flag 2 (0x4L): invalidateAll
    flag mapping end*/
}
