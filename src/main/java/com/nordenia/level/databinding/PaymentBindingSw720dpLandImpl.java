/*
 * Binds the large-screen landscape payment layout to the fields of PaymentBinding and passes an
 * OrderTotal on to the included totals layout. The static tables tell mapBindings which of 14
 * array slots each view goes into. The constructor then casts those slots into the superclass
 * fields. setOrderTotal records the total, sets dirty bit 0x1 and requests a rebind.
 * executeBindings then takes the flags under lock, pushes the total into the included binding when
 * bit 0x1 or 0x4 is set, and runs that binding's own pending work.
 */
package com.nordenia.level.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

public class PaymentBindingSw720dpLandImpl extends PaymentBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // The count of 14 matches the binding array size passed to mapBindings. Slot 3 holds the
        // included view_totals binding, found inside the view at slot 0.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(14);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {3},
            new int[] {com.nordenia.level.R.layout.view_totals});
        sViewsWithIds = new android.util.SparseIntArray();
        // Each id is mapped to a fixed slot from 4 to 13. The constructor casts by these same
        // indices, so changing a number here without changing the matching cast gives the wrong
        // view or a ClassCastException.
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
    @NonNull
    private final android.widget.LinearLayout mboundView1;

    public PaymentBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root view and fills the 14-slot array that the private constructor
        // unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 14, sIncludes, sViewsWithIds));
    }
    private PaymentBindingSw720dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 2 is the number of locally observed fields, the OrderTotal and the included total
        // binding. Every argument passed as null leaves that superclass field null for this
        // layout, so shared code must tolerate it.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[3]
            , null
            , null
            , (android.widget.LinearLayout) bindings[2]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) bindings[4]
            , (android.widget.Button) bindings[13]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[12]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[5]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[6]
            , null
            , null
            , null
            , null
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[11]
            , null
            , null
            );
        this.linearInfoBilling.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.mboundView1 = (android.widget.LinearLayout) bindings[1];
        this.mboundView1.setTag(null);
        setRootTag(root);
        // Runs the first full bind as soon as construction finishes.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Only bit 0x4 is set. It falls inside executeBindings' 0x5 mask, so the first
                // pass pushes mOrderTotal into the included layout even if it was never set.
                mDirtyFlags = 0x4L;
        }
        // The included binding keeps its own dirty flags, so it is invalidated separately.
        includeTotal.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Pending work exists if this binding or the included one has dirty flags.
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
        switch (variableId) {
            // Id 28 is the same id that setOrderTotal passes to notifyPropertyChanged. Any other
            // id returns false, meaning this layout has no such variable.
            case 28 :
                setOrderTotal((com.nordenia.networkbuilder.core.common.entity.OrderTotal) variable);
                break;
            default:
                variableSet = false;
        }
            return variableSet;
    }

    @Override
    public void setOrderTotal(@Nullable com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal) {
        // Registers the object under local field id 0, which onFieldChange routes to
        // onChangeOrderTotal.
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
        // A true result reports a change that needs a rebind. Unknown field ids return false.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((com.nordenia.networkbuilder.core.common.entity.OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal, int fieldId) {
        // Only field id 0 marks the total dirty. Changes to any other property id are ignored
        // here.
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
                    // Bit 0x2 is outside executeBindings' 0x5 mask. An include-only change
                    // therefore does not push the total again, but the included binding still runs
                    // through executeBindingsOn.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the same lock the setters use. A change that
        // arrives during the pass sets fresh bits for the next pass instead of being wiped.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // After setOrderTotal, flags are 0x1, and 0x1 & 0x5 is nonzero, so the total is pushed.
        // After an include-only change, flags are 0x2, and 0x2 & 0x5 is 0, so the push is skipped.
        if ((dirtyFlags & 0x5L) != 0) {
                includeTotal.setOrderTotal(orderTotal);
        }
        // Runs on every pass, whatever the flags are.
        executeBindingsOn(includeTotal);
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): OrderTotal
        flag 1 (0x2L): includeTotal
        flag 2 (0x4L): null
    flag mapping end*/
}
