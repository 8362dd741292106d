/*
 * Binds the full checkout info hierarchy. A static table maps 35 view ids to slots 2 through 36 of
 * a 37-entry array; slot 0 is the RelativeLayout root and slot 1 the included view_totals layout.
 * The constructor casts each slot into the matching base class field. The only variable is the
 * OrderTotal: setting it, or a change reported by it, sets dirty bits and schedules a rebind, and
 * executeBindings later pushes the value into the nested totals binding. mDirtyFlags is shared
 * between setters, change callbacks and the rebind pass, and it is read or changed only while
 * holding this object's lock.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public class CheckoutInfoBindingImpl extends CheckoutInfoBinding  {

    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes;
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        // 37 is the total slot count, counting the root and the include. setIncludes on slot 0
        // records that the root holds one view_totals include, whose binding goes to slot 1.
        sIncludes = new android.databinding.ViewDataBinding.IncludedLayouts(37);
        sIncludes.setIncludes(0, 
            new String[] {"view_totals"},
            new int[] {1},
            new int[] {com.nordenia.stencil.lib.R.layout.view_totals});
        // Each entry maps a view id to its slot in the bindings array, and these slot numbers must
        // match the indices the private constructor reads. For example, check_box_create_booking
        // goes to slot 33, and bindings[33] is the first view cast there, to AppCompatCheckBox.
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.scroll_info_check_out, 2);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__linear_focus, 3);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_parties, 4);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_sponsor_id_title, 5);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__enroll_personal_sponsor_id, 6);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_firstname, 7);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_lastname, 8);
        // Some ids come from com.nordenia.level.R rather than com.nordenia.stencil.lib.R, so keep
        // each id tied to the R class that declares it.
        sViewsWithIds.put(com.nordenia.level.R.id.partyplanning_host_search_btn, 9);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_customer_id, 10);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_phone, 11);
        sViewsWithIds.put(com.nordenia.level.R.id.partyplanning_host_email, 12);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__myorder_personal_birthday, 13);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.stencil__myorder_gift_message, 14);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_address1, 15);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_address2, 16);
        sViewsWithIds.put(com.nordenia.level.R.id.partyplanning_host_billing_lookup_zip, 17);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_zipcode, 18);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_state, 19);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_city, 20);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_billing_county, 21);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning__host_rdgBillingAddress, 22);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.rdbPPSameAddress, 23);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.rdbPPDifferentAddress, 24);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_billing_address_layout, 25);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_address1, 26);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_address2, 27);
        sViewsWithIds.put(com.nordenia.level.R.id.partyplanning_host_shipping_lookup_zip, 28);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_zipcode, 29);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_state, 30);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_city, 31);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_host_shipping_county, 32);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.check_box_create_booking, 33);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.content_booking, 34);
        sViewsWithIds.put(com.nordenia.stencil.lib.R.id.partyplanning_party_name, 35);
        sViewsWithIds.put(com.nordenia.level.R.id.partyplanning_party_date, 36);
    }
    // views
    @NonNull
    private final android.widget.RelativeLayout mboundView0;
    // all bits set: everything needs binding on first pass
    private long mDirtyFlags = 0xffffffffffffffffL;

    /**
     * mapBindings walks root and fills the 37-slot array using sIncludes and sViewsWithIds; the
     * private constructor then casts the slots into fields.
     */
    public CheckoutInfoBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 37, sIncludes, sViewsWithIds));
    }
    private CheckoutInfoBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The casts must agree with the view types in the layout, or a ClassCastException is
        // thrown here. The 2 is the local field count: slot 0 for the OrderTotal and slot 1 for
        // the totals binding.
        super(bindingComponent, root, 2
            , (android.support.v7.widget.AppCompatCheckBox) bindings[33]
            , (android.widget.LinearLayout) bindings[34]
            , (com.nordenia.stencil.lib.databinding.TotalBinding) bindings[1]
            , (android.widget.LinearLayout) bindings[25]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[15]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[16]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[20]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[21]
            , (android.widget.Button) bindings[17]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[19]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[18]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[10]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[12]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[7]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[8]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[11]
            , (android.widget.RadioGroup) bindings[22]
            , (android.widget.Button) bindings[9]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[26]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[27]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[31]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[32]
            , (android.widget.Button) bindings[28]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[30]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[29]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[36]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[35]
            , (android.support.v7.widget.AppCompatRadioButton) bindings[24]
            , (android.support.v7.widget.AppCompatRadioButton) bindings[23]
            , (android.widget.ScrollView) bindings[2]
            , (android.widget.Spinner) bindings[4]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[6]
            , (android.widget.TextView) bindings[5]
            , (android.widget.LinearLayout) bindings[3]
            , (com.nordenia.stencil.lib.ui.widget.PopupEditText) bindings[14]
            , (com.nordenia.networkbuilder.ui.widget.PopupEditDate) bindings[13]
            );
        this.mboundView0 = (android.widget.RelativeLayout) bindings[0];
        this.mboundView0.setTag(null);
        // setRootTag stores this binding on the root view, so binding lookups that start from the
        // view find this object.
        setRootTag(root);
        // Schedules the first bind. invalidateAll replaces the all-ones starting value of
        // mDirtyFlags with 0x4.
        invalidateAll();
    }

    @Override
    public void invalidateAll() {
        synchronized(this) {
                // 0x4 is the full-refresh bit, which executeBindings treats like an OrderTotal
                // change through its 0x5 mask. The nested binding is invalidated too, so it also
                // refreshes completely.
                mDirtyFlags = 0x4L;
        }
        includeTotal.invalidateAll();
        requestRebind();
    }

    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            // Bindings are pending if this binding has dirty bits or the totals binding does, so
            // work for either one is not skipped.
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
        // Any id other than 28 returns false, which tells the caller this layout has no such
        // variable. For id 28, an object that is not an OrderTotal makes the cast throw.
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
        // Moves the change listener in slot 0 from the old value to the new one, so changes to an
        // OrderTotal that is no longer bound stop marking this binding dirty.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Notifies observers of this binding that property 28 changed. requestRebind then queues
        // executeBindings instead of running it now.
        notifyPropertyChanged(28);
        super.requestRebind();
    }

    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // localFieldId is the slot given to updateRegistration: 0 for the OrderTotal and 1 for the
        // totals binding. Returning true lets the base class schedule a rebind.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
            case 1 :
                return onChangeIncludeTotal((com.nordenia.stencil.lib.databinding.TotalBinding) object, fieldId);
        }
        return false;
    }
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // fieldId 0 means every property of the object changed. A change to a single named
        // property returns false and is ignored here.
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
                    // Bit 0x2 is recorded, but executeBindings masks with 0x5, so a change in the
                    // totals binding never pushes the OrderTotal again by itself.
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        return false;
    }

    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // The flags are copied and cleared under the lock, so a change that arrives during this
        // pass sets fresh bits for the next pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        OrderTotal orderTotal = mOrderTotal;
        // Three traced cases. After setOrderTotal, 0x1 & 0x5 = 1, so the value is pushed. With
        // only 0x2 set, 0x2 & 0x5 = 0, so it is skipped. After invalidateAll, 0x4 & 0x5 = 4, so it
        // is pushed even when mOrderTotal is null.
        if ((dirtyFlags & 0x5L) != 0) {

            this.includeTotal.setOrderTotal(orderTotal);
        }
        // Always runs the nested binding's pending work, whether or not the value was pushed
        // above.
        executeBindingsOn(includeTotal);
    }
}
