/*
 * Binds the sw600dp-land variant of the checkout payment layout, which has the card button,
 * sponsorship text and four card images but no paymentInfoLayout. It maps 19 views and passes them
 * by position to CheckoutPaymentBinding. It then runs the same dirty-flag cycle as the default
 * variant. Setters and change callbacks set bits in mDirtyFlags under a lock and request a rebind.
 * executeBindings takes and clears the mask, pushes the OrderTotal into the included totals
 * binding when needed and then executes that binding.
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

public class CheckoutPaymentBindingSw600dpLandImpl extends CheckoutPaymentBinding {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Nineteen slots are used; the view_totals layout included inside slot 0 lands in slot 3.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(19);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {R.layout.view_totals});
        // Slots 2 and 4 to 18 are found by view id; slots 0 and 1 are the tagged containers kept
        // as mboundView0 and mboundView1.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.include_btn_card, 2);
        sViewsWithIds.put(R.id.layout_credit_card_selection, 4);
        sViewsWithIds.put(R.id.stencil__payment_select_cc, 5);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_cards, 6);
        sViewsWithIds.put(R.id.stencil__payment_new_card, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.sponsorship_payment_tv, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_amount, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_image_visa, 10);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_image_mastercard, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_image_amex, 12);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_image_discover, 13);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_card_name, 14);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_credit_card_number, 15);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 16);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 17);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 18);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public CheckoutPaymentBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 19, sIncludes, sViewsWithIds));
    }
    private CheckoutPaymentBindingSw600dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Slot numbers do not follow the parameter order. The images go in as amex 12, discover
        // 13, mastercard 11 and visa 10, so any change to sViewsWithIds means checking each cast
        // here.
        super(bindingComponent, root, 2
            , (android.view.View) bindings[2]
            , (TotalBinding) bindings[3]
            , (android.widget.LinearLayout) bindings[4]
            , null
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[9]
            , (PopupEditAdapter) bindings[18]
            , (PopupEditText) bindings[14]
            , (PopupEditText) bindings[15]
            , (CCSpinner) bindings[6]
            , (PopupEditDate) bindings[16]
            , (android.widget.ImageView) bindings[12]
            , (android.widget.ImageView) bindings[13]
            , (android.widget.ImageView) bindings[11]
            , (android.widget.ImageView) bindings[10]
            , (android.widget.Button) bindings[7]
            , (android.widget.TextView) bindings[5]
            , (PopupEditText) bindings[17]
            );
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Runs last, after every field is assigned, because invalidateAll uses includeTotal and
        // requests a rebind.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // mDirtyFlags starts as all ones, but this call from the constructor overwrites
                // it, leaving only the invalidateAll bit.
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
        // Observation of the new object starts before the dirty bit is set;
        // notifyPropertyChanged(28) then tells listeners on this binding that orderTotal changed.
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
        // Any slot other than 0 or 1 returns false, meaning no rebind is needed.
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
                return true;
            }
        }
        return false;
    }
    private boolean onChangeIncludeTotal(TotalBinding includeTotal, int fieldId) {
        if (fieldId == 0) {
            synchronized(this) {
                    // Sets only bit 0x2. executeBindings does not push the order total again for
                    // this bit, but it still executes the totals binding.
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
            // Reading and resetting happen under one lock, so a bit set by another thread after
            // this point is kept for the next pass and not lost.
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        if ((dirtyFlags & 0x5L) != 0) {
            // For example, a fresh binding has mask 0x4 from invalidateAll; 0x4 & 0x5 is 0x4, so
            // the current OrderTotal, possibly null, is pushed.
            includeTotal.setOrderTotal(orderTotal);
        }
        // Runs the child's own pending bindings now, after it has received any new value.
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
