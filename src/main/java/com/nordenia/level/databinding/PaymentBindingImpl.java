/*
 * Binds the default variant of the payment totals layout. The constructor maps 20 slots, holding
 * tagged views and the included view_totals layout, into an array. It hands those slots to
 * PaymentBinding and then schedules a first binding pass. Change state lives in the bitmask
 * mDirtyFlags, guarded by synchronizing on this. setOrderTotal and the change callbacks set bits
 * in it, and invalidateAll resets it. executeBindings takes and clears the mask, forwards the
 * current OrderTotal into the nested totals binding, then runs that binding's own pass.
 */
package com.nordenia.level.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class PaymentBindingImpl extends PaymentBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // Twenty slots: 0 is the FrameLayout root, 1 to 3 are layoutContainer, linearInfoBilling
        // and layoutTotalButton, 4 is the included totals binding, and 5 to 19 are the id-mapped
        // widgets below.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(20);
        // The view_totals include sits under the view in slot 0, and its binding is stored in slot
        // 4.
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {4},
            new int[] {com.nordenia.level.R.layout.view_totals});
        // Maps each layout id to its slot in the bindings array; the casts in the private
        // constructor must use the same indexes or a field gets the wrong widget or a
        // ClassCastException.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.level.R.id.layout_total_button, 3);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_adapter_autoship_card, 5);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_adapter_input_card, 6);
        sViewsWithIds.put(com.nordenia.level.R.id.img_add_card, 7);
        sViewsWithIds.put(com.nordenia.level.R.id.img_reader_card, 8);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_exp_date, 9);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_verification, 10);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_name, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__payment_card_type, 12);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_countries, 13);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_address1, 14);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_address2, 15);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_zip, 16);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_state, 17);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__txt_order_city, 18);
        sViewsWithIds.put(com.nordenia.level.R.id.stencil__autoship_place_order, 19);
    }
    // views
    @NonNull
    private final android.widget.FrameLayout mboundView0;

    public PaymentBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        // mapBindings walks the root once and fills the array that the private constructor
        // unpacks.
        this(bindingComponent, root, mapBindings(bindingComponent, root, 20, sIncludes, sViewsWithIds));
    }
    private PaymentBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // Observed-field count 2 matches the two cases in onFieldChange; the progress view is null
        // because this layout has none.
        super(bindingComponent, root, 2
            , (android.widget.ImageView) bindings[7]
            , (android.widget.ImageView) bindings[8]
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[4]
            , (android.widget.LinearLayout) bindings[1]
            , (android.view.View) bindings[3]
            , (android.widget.LinearLayout) bindings[2]
            , (com.nordenia.stencil.lib.ui.widget.ProgressView) null
            , (android.widget.Button) bindings[19]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[12]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[5]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[6]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[14]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[15]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[18]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[13]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[11]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditAdapter) bindings[17]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[16]
            );
        // These tags were only needed for mapBindings to locate the views, so they are cleared
        // once references are held.
        this.layoutContainer.setTag(null);
        this.linearInfoBilling.setTag(null);
        this.mboundView0 = (android.widget.FrameLayout) bindings[0];
        this.mboundView0.setTag(null);
        // Stores this binding on the root view so it can later be looked up from that view.
        setRootTag(root);
        // Called last, since invalidateAll touches includeTotal and requests a rebind, which needs
        // every field assigned.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // Assigns rather than ORs, leaving only the full-refresh bit 0x4, which
                // executeBindings treats like a changed OrderTotal.
                mDirtyFlags = 0x4L;
        }
        // The nested binding is invalidated too, so a full refresh also reaches the totals view.
        includeTotal.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Checks this binding's mask under the lock first, then asks the nested binding
            // outside the lock.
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
        // Only variable id 28 is accepted, the same id setOrderTotal announces; any other id
        // returns false. A value for id 28 that is not an OrderTotal throws ClassCastException.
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
        // Points observer slot 0 at the new object in place of the previous one, so changes to the
        // old object stop marking this binding dirty.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Listeners are notified at once, but the actual rebinding happens later through
        // requestRebind, not inside this call.
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot number given to updateRegistration; returning true tells the
        // base class a rebind is needed.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Only fieldId 0 marks the OrderTotal dirty; notifications for any other property id are
        // ignored and return false.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        return false;
    }
    private boolean onChangeIncludeTotal(com.nordenia.stencil.lib.databinding.TotalBinding IncludeTotal, int fieldId) {
        // A change reported by the nested binding sets 0x2, so the next pass reruns that binding
        // without re-sending the OrderTotal.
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
        // Reads and clears the mask in one locked step, so bits set by another thread during this
        // pass are kept for the next pass.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        // 0x5 combines bit 0x1 (OrderTotal set or changed) and bit 0x4 (full refresh). After
        // invalidateAll the mask is 0x4, and 0x4 & 0x5 = 0x4, so the value is pushed; a mask of
        // only 0x2 gives 0 and skips this step.
        if ( (dirtyFlags & 0x5L) != 0) {
            includeTotal.setOrderTotal(orderTotal);
        }
        // Runs every pass, so the nested binding applies its own pending changes even when only
        // 0x2 was set.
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
