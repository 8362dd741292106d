/*
 * Shows an OrderTotal's amounts, credits, point value and two visibility switches in an
 * order-totals layout. The constructors collect the layout's views into a 36-slot array, pass them
 * to the superclass and request a first full bind. Replacing the OrderTotal, or a change in one of
 * its observed properties, sets bits in mDirtyFlags under a lock. executeBindings then takes and
 * clears those bits, reads and formats only the values whose masks match, and writes the results
 * to the views. Bits 0x1 (object replaced) and 0x4000 (invalidateAll) appear in every mask, so
 * either one refreshes every bound view.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.DynamicUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.SparseIntArray;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.NumberUtils;

/**
 * Fills the view fields declared by TotalBinding and keeps the single observed OrderTotal in sync
 * with the views through the dirty-bit scheme described in the flag mapping at the end.
 */
public class TotalBindingImpl extends TotalBinding  {

    /**
     * Null because this layout's view map lists no included layouts for mapBindings to resolve.
     */
    @Nullable
    private static final ViewDataBinding.IncludedLayouts sIncludes;
    /**
     * Maps view ids to slots 14 to 35 of the bindings array, so mapBindings can place views that
     * are found by id rather than by binding tag.
     */
    @Nullable
    private static final SparseIntArray sViewsWithIds;
    static {
        sIncludes = null;
        // Slot numbers start at 14 because slots 0 to 13 belong to the views that carry
        // data-binding expressions, with slot 0 being the root LinearLayout.
        sViewsWithIds = new SparseIntArray();
        sViewsWithIds.put(R.id.layout_total, 14);
        // The close button and the taxes title use ids from com.nordenia.level.R, yet they are
        // placed in slots exactly as the local ids are.
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__totals_close_button, 15);
        sViewsWithIds.put(R.id.tableRow_orderId, 16);
        sViewsWithIds.put(R.id.stencil__lab_id, 17);
        sViewsWithIds.put(R.id.tableRow_subtotal, 18);
        sViewsWithIds.put(R.id.tableRow_credits, 19);
        sViewsWithIds.put(R.id.networkbuilder__check_credits, 20);
        sViewsWithIds.put(R.id.networkbuilder__totals_credits_currency, 21);
        sViewsWithIds.put(R.id.tableRow_shipping, 22);
        sViewsWithIds.put(R.id.tableRow_tax, 23);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__order_taxes_title, 24);
        sViewsWithIds.put(R.id.tableRow_pv, 25);
        sViewsWithIds.put(R.id.textView4, 26);
        sViewsWithIds.put(R.id.tableRow_total, 27);
        sViewsWithIds.put(R.id.linear_credits, 28);
        sViewsWithIds.put(R.id.tableRow_available_credits, 29);
        sViewsWithIds.put(R.id.tableRow_applied_credits, 30);
        sViewsWithIds.put(R.id.stencil__lab_autoship_order, 31);
        sViewsWithIds.put(R.id.tableRow_autoship_subtotal, 32);
        sViewsWithIds.put(R.id.tableRow_autoship_shipping, 33);
        sViewsWithIds.put(R.id.tableRow_autoship_tax, 34);
        sViewsWithIds.put(R.id.tableRow_autoship_total, 35);
    }
    // views
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * Public entry point: mapBindings walks the view tree under root and returns 36 slots, which
     * the private constructor then splits into typed views.
     */
    public TotalBindingImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 36, sIncludes, sViewsWithIds));
    }
    /**
     * The bindings array is indexed by the slot numbers above, so every cast below must match the
     * view type found at that slot.
     */
    private TotalBindingImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the count of observable locals; only orderTotal, registered as local field 0,
        // is watched. The casts must follow TotalBinding's constructor parameter order, and a
        // swapped index would hand the wrong view to a field.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[7]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[28]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[24]
            , (android.widget.TextView) bindings[6]
            , (android.widget.Button) bindings[15]
            , (android.widget.TextView) bindings[2]
            , (android.widget.TextView) bindings[21]
            , (android.widget.TextView) bindings[31]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TableRow) bindings[30]
            , (android.widget.TableRow) bindings[33]
            , (android.widget.TableRow) bindings[32]
            , (android.widget.TableRow) bindings[34]
            , (android.widget.TableRow) bindings[35]
            , (android.widget.TableRow) bindings[29]
            , (android.widget.TableRow) bindings[19]
            , (android.widget.TableRow) bindings[16]
            , (android.widget.TableRow) bindings[25]
            , (android.widget.TableRow) bindings[22]
            , (android.widget.TableRow) bindings[18]
            , (android.widget.TableRow) bindings[23]
            , (android.widget.TableRow) bindings[27]
            , (android.widget.TextView) bindings[26]
            );
        // Clearing the tags on the fourteen expression-bound views removes the binding markers
        // that mapBindings used to find them, so a view does not carry them after setup.
        this.cashcarryBalanceAppliedCredits.setTag(null);
        this.cashcarryBalanceAutoshipShipping.setTag(null);
        this.cashcarryBalanceAutoshipSubtotal.setTag(null);
        this.cashcarryBalanceAutoshipTax.setTag(null);
        this.cashcarryBalanceAutoshipTotal.setTag(null);
        this.cashcarryBalanceAvailableCredits.setTag(null);
        this.linearAutoshipOrder.setTag(null);
        // Slot 0 is the layout root; it is stored here because TotalBinding has no field for it.
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.networkbuilderCreditsTotalsPv.setTag(null);
        this.networkbuilderOrderShipping.setTag(null);
        this.networkbuilderOrderSubtotal.setTag(null);
        this.networkbuilderOrderTaxes.setTag(null);
        this.networkbuilderOrderTotal.setTag(null);
        this.networkbuilderTotalsCredits.setTag(null);
        // Stores this binding as the root view's tag, so the binding can be looked up from the
        // view later.
        setRootTag(root);
        // Sets only bit 0x4000, which overwrites the all-ones starting value of mDirtyFlags, and
        // schedules the first bind; with no OrderTotal set yet, each amount is formatted from 0.0
        // with a null currency.
        invalidateAll();
    }

    /**
     * Forces a full refresh, because bit 0x4000 is part of every mask tested in executeBindings.
     */
    @Override
    public void invalidateAll() {
        // Assignment rather than OR: any earlier partial bits are made redundant by the
        // full-refresh bit.
        synchronized(this) {
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    /**
     * Any nonzero bit means executeBindings still has work to do. The lock pairs with the one that
     * writers take.
     */
    @Override
    public boolean hasPendingBindings() {
        synchronized(this) {
            if (mDirtyFlags != 0) {
                return true;
            }
        }
        return false;
    }

    /**
     * Accepts only variable id 28, the same id setOrderTotal passes to notifyPropertyChanged; any
     * other id is left untouched and reported back as false.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (28 == variableId) {
            // The cast throws ClassCastException if the value is not an OrderTotal; null passes
            // through and clears the displayed data.
            setOrderTotal((OrderTotal) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Swaps in a new OrderTotal and marks every value for re-reading, since bit 0x1 is part of
     * every mask in executeBindings.
     */
    @Override
    public void setOrderTotal(@Nullable OrderTotal OrderTotal) {
        // Moves the property-change listener for local field 0 onto the new object, so later
        // changes to it reach onFieldChange.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            mDirtyFlags |= 0x1L;
        }
        // Lets observers of this binding know its OrderTotal variable changed.
        notifyPropertyChanged(28);
        // Schedules executeBindings; the bits set above decide what that pass reads and writes.
        super.requestRebind();
    }

    /**
     * Local field 0 is the only one registered, so any other id is ignored and leads to no rebind.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
        }
        return false;
    }
    /**
     * Turns a property-change id into one dirty bit according to the flag mapping. For example, id
     * 22 sets 0x20 (TaxAmount) and id 30 sets 0x8 (showAppliedCredits). Returning true tells the
     * framework to schedule a rebind, and ids not listed return false and cause none.
     */
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Id 0 reports that the whole object changed, so it uses bit 0x1, the same bit
        // setOrderTotal sets.
        if (fieldId == 0) {
            synchronized(this) {
                    mDirtyFlags |= 0x1L;
            }
            return true;
        }
        else if (fieldId == 21) {
            synchronized(this) {
                    mDirtyFlags |= 0x2L;
            }
            return true;
        }
        else if (fieldId == 2) {
            synchronized(this) {
                    mDirtyFlags |= 0x4L;
            }
            return true;
        }
        else if (fieldId == 30) {
            synchronized(this) {
                    mDirtyFlags |= 0x8L;
            }
            return true;
        }
        else if (fieldId == 17) {
            synchronized(this) {
                    mDirtyFlags |= 0x10L;
            }
            return true;
        }
        else if (fieldId == 22) {
            synchronized(this) {
                    mDirtyFlags |= 0x20L;
            }
            return true;
        }
        else if (fieldId == 25) {
            synchronized(this) {
                    mDirtyFlags |= 0x40L;
            }
            return true;
        }
        else if (fieldId == 24) {
            synchronized(this) {
                    mDirtyFlags |= 0x80L;
            }
            return true;
        }
        else if (fieldId == 14) {
            synchronized(this) {
                    mDirtyFlags |= 0x100L;
            }
            return true;
        }
        else if (fieldId == 31) {
            synchronized(this) {
                    mDirtyFlags |= 0x200L;
            }
            return true;
        }
        else if (fieldId == 10) {
            synchronized(this) {
                    mDirtyFlags |= 0x400L;
            }
            return true;
        }
        else if (fieldId == 8) {
            synchronized(this) {
                    mDirtyFlags |= 0x800L;
            }
            return true;
        }
        else if (fieldId == 11) {
            synchronized(this) {
                    mDirtyFlags |= 0x1000L;
            }
            return true;
        }
        else if (fieldId == 12) {
            synchronized(this) {
                    mDirtyFlags |= 0x2000L;
            }
            return true;
        }
        // OrderTotal.currency has no bit of its own, so a new currency is shown only after bit 0x1
        // or 0x4000 is set.
        return false;
    }

    /**
     * Runs in two phases: first it reads and formats the values whose masks match the captured
     * bits, and then it writes them to the views. A value left unread stays at its default of 0.0,
     * null or 0, but because read and write use the same mask, no view is written from an unread
     * default.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Taking and clearing the bits together means any change that arrives during this pass
        // sets fresh bits and triggers a later pass instead of being lost.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        // When orderTotal is null every null check below is skipped, so each amount formats as 0.0
        // with a null currency and both visibility switches unbox to false.
        com.nordenia.networkbuilder.core.common.entity.OrderTotal orderTotal = mOrderTotal;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalTaxAmountInt2OrderTotalCurrency = null;
        double orderTotalAutoshipTotalAmount = 0.0;
        java.lang.String numberUtilsFormatNumberWithSimbolAndroidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCreditsInt2OrderTotalCurrency = null;
        double orderTotalAppliedCredits = 0.0;
        double orderTotalTotalAmount = 0.0;
        double orderTotalAvailableCredits = 0.0;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalShipCostInt2OrderTotalCurrency = null;
        double orderTotalAutoshipSubtotalAmount = 0.0;
        double androidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCredits = 0.0;
        int androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCreditsViewVISIBLEViewINVISIBLE = 0;
        double orderTotalSubtotalAmount = 0.0;
        double orderTotalTotalPV = 0.0;
        java.lang.Boolean orderTotalShowAppliedCredits = null;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAutoshipShipCostInt2OrderTotalCurrency = null;
        int androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSectionViewVISIBLEViewGONE = 0;
        java.lang.Boolean orderTotalShowAutoshipSection = null;
        double orderTotalShipCost = 0.0;
        java.lang.String orderTotalCurrency = null;
        double orderTotalAutoshipTaxAmount = 0.0;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAvailableCreditsInt2OrderTotalCurrency = null;
        java.lang.String doubleToStringOrderTotalTotalPV = null;
        double orderTotalAutoshipShipCost = 0.0;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAppliedCreditsInt2OrderTotalCurrency = null;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAutoshipSubtotalAmountInt2OrderTotalCurrency = null;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalSubtotalAmountInt2OrderTotalCurrency = null;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTotalAmountInt2OrderTotalCurrency = null;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTaxAmountInt2OrderTotalCurrency = null;
        double orderTotalTaxAmount = 0.0;
        java.lang.String numberUtilsFormatNumberWithSimbolOrderTotalTotalAmountInt2OrderTotalCurrency = null;

        // 0x7fff covers bits 0 to 14, so this block runs for any real change.
        if ((dirtyFlags & 0x7fffL) != 0) {

            // Each mask is bit 0x4000, plus bit 0x1, plus the one property bit it depends on;
            // 0x6001 adds 0x2000, AutoshipTotalAmount.
            if ((dirtyFlags & 0x6001L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AutoshipTotalAmount
                    orderTotalAutoshipTotalAmount = orderTotal.AutoshipTotalAmount;
                }
            }
            // AppliedCredits feeds two texts: the applied-credits row and the credits total view.
            // The value is boxed and then unboxed again, which leaves it unchanged, so both views
            // are given the same formatted string.
            if ((dirtyFlags & 0x4005L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AppliedCredits
                    orderTotalAppliedCredits = orderTotal.AppliedCredits;
                }
                // read DynamicUtil.safeUnbox(orderTotal.AppliedCredits)
                androidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCredits = DynamicUtil.safeUnbox(java.lang.Double.valueOf(orderTotalAppliedCredits));
            }
            if ((dirtyFlags & 0x4081L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.TotalAmount
                    orderTotalTotalAmount = orderTotal.TotalAmount;
                }
            }
            if ((dirtyFlags & 0x4101L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AvailableCredits
                    orderTotalAvailableCredits = orderTotal.AvailableCredits;
                }
            }
            if ((dirtyFlags & 0x4401L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AutoshipSubtotalAmount
                    orderTotalAutoshipSubtotalAmount = orderTotal.AutoshipSubtotalAmount;
                }
            }
            if ((dirtyFlags & 0x4003L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.SubtotalAmount
                    orderTotalSubtotalAmount = orderTotal.SubtotalAmount;
                }
            }
            // TotalPV is shown through Double.toString with no currency. For example, 125 becomes
            // "125.0", and a null orderTotal gives "0.0".
            if ((dirtyFlags & 0x4041L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.TotalPV
                    orderTotalTotalPV = orderTotal.TotalPV;
                }
                // read Double.toString(orderTotal.TotalPV)
                doubleToStringOrderTotalTotalPV = java.lang.Double.toString(orderTotalTotalPV);
            }
            // Mask 0x4009 is reached by bit 0x8 alone, so toggling showAppliedCredits changes only
            // that view's visibility and skips the currency read.
            if ((dirtyFlags & 0x4009L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.showAppliedCredits
                    orderTotalShowAppliedCredits = orderTotal.getShowAppliedCredits();
                }
                // safeUnbox turns a null Boolean into false, whether it came from a null
                // orderTotal or from a getter that returned null.
                boolean androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCredits = DynamicUtil.safeUnbox(orderTotalShowAppliedCredits);
                if ((dirtyFlags & 0x4009L) != 0) {
                    if (androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCredits) {
                            // Bits 0x10000 and 0x8000 are set only in the local copy to record
                            // which branch was taken, as the flag mapping names them; they are
                            // never written back to mDirtyFlags.
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                // read showAppliedCredits ? View.VISIBLE : View.INVISIBLE
                androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCreditsViewVISIBLEViewINVISIBLE = androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCredits ? View.VISIBLE : View.INVISIBLE;
            }
            if ((dirtyFlags & 0x4201L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.showAutoshipSection
                    orderTotalShowAutoshipSection = orderTotal.getShowAutoshipSection();
                }
                boolean androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSection = DynamicUtil.safeUnbox(orderTotalShowAutoshipSection);
                if ((dirtyFlags & 0x4201L) != 0) {
                    if (androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSection) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                // read showAutoshipSection ? View.VISIBLE : View.GONE
                androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSectionViewVISIBLEViewGONE = androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSection ? View.VISIBLE : View.GONE;
            }
            if ((dirtyFlags & 0x4011L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.ShipCost
                    orderTotalShipCost = orderTotal.ShipCost;
                }
            }
            // 0x7db7 is 0x7fff minus 0x8, 0x40 and 0x200, which are the two visibility switches
            // and TotalPV, the only values that do not need the currency.
            if ((dirtyFlags & 0x7db7L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.currency
                    orderTotalCurrency = orderTotal.currency;
                }
                if ((dirtyFlags & 0x4005L) != 0) {
                    // Trace for a TaxAmount change (bits 0x20): the 0x7db7 test passes, so
                    // currency is read, but this 0x4005 test fails and the credit texts are left
                    // alone.
                    numberUtilsFormatNumberWithSimbolAndroidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCreditsInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(androidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCredits, 2, orderTotalCurrency);
                    numberUtilsFormatNumberWithSimbolOrderTotalAppliedCreditsInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAppliedCredits, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x4011L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalShipCostInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalShipCost, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x4101L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalAvailableCreditsInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAvailableCredits, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x4401L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalAutoshipSubtotalAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAutoshipSubtotalAmount, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x4003L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalSubtotalAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalSubtotalAmount, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x6001L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTotalAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAutoshipTotalAmount, 2, orderTotalCurrency);
                }
                if ((dirtyFlags & 0x4081L) != 0) {
                    numberUtilsFormatNumberWithSimbolOrderTotalTotalAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalTotalAmount, 2, orderTotalCurrency);
                }
            }
            // This block and the two after it format with orderTotalCurrency, which was read in
            // the 0x7db7 block above. Their property bits, 0x1000, 0x800 and 0x20, are all in
            // 0x7db7, so the blocks must stay after that read, or they would format with a null
            // currency.
            if ((dirtyFlags & 0x5001L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AutoshipTaxAmount
                    orderTotalAutoshipTaxAmount = orderTotal.AutoshipTaxAmount;
                }
                numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTaxAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAutoshipTaxAmount, 2, orderTotalCurrency);
            }
            if ((dirtyFlags & 0x4801L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.AutoshipShipCost
                    orderTotalAutoshipShipCost = orderTotal.AutoshipShipCost;
                }
                numberUtilsFormatNumberWithSimbolOrderTotalAutoshipShipCostInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalAutoshipShipCost, 2, orderTotalCurrency);
            }
            // Completing the TaxAmount trace, mask 0x4021 matches 0x20, so TaxAmount is read and
            // formatted, and only networkbuilderOrderTaxes is written below.
            if ((dirtyFlags & 0x4021L) != 0) {
                if (orderTotal != null) {
                    // read orderTotal.TaxAmount
                    orderTotalTaxAmount = orderTotal.TaxAmount;
                }
                numberUtilsFormatNumberWithSimbolOrderTotalTaxAmountInt2OrderTotalCurrency = NumberUtils.formatNumberWithSimbol(orderTotalTaxAmount, 2, orderTotalCurrency);
            }
        }
        // batch finished
        if ((dirtyFlags & 0x4005L) != 0) {
            // Each write below repeats the mask of the read that produced its value, so a view is
            // updated only when its source was read during this pass.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAppliedCredits, numberUtilsFormatNumberWithSimbolOrderTotalAppliedCreditsInt2OrderTotalCurrency);
            // networkbuilderTotalsCredits is written here for text and again at the end for
            // visibility, under different masks, so a change to either one leaves the other in
            // place.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderTotalsCredits, numberUtilsFormatNumberWithSimbolAndroidDatabindingDynamicUtilSafeUnboxOrderTotalAppliedCreditsInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4801L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipShipping, numberUtilsFormatNumberWithSimbolOrderTotalAutoshipShipCostInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4401L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipSubtotal, numberUtilsFormatNumberWithSimbolOrderTotalAutoshipSubtotalAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x5001L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipTax, numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTaxAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x6001L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipTotal, numberUtilsFormatNumberWithSimbolOrderTotalAutoshipTotalAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4101L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAvailableCredits, numberUtilsFormatNumberWithSimbolOrderTotalAvailableCreditsInt2OrderTotalCurrency);
        }
        // When showAutoshipSection is false, the entire autoship container is collapsed, together
        // with all four autoship rows inside it.
        if ((dirtyFlags & 0x4201L) != 0) {
            this.linearAutoshipOrder.setVisibility(androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAutoshipSectionViewVISIBLEViewGONE);
        }
        // The PV text is written from the Double.toString result, not from NumberUtils, so it
        // shows no currency symbol or fixed decimal count.
        if ((dirtyFlags & 0x4041L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderCreditsTotalsPv, doubleToStringOrderTotalTotalPV);
        }
        if ((dirtyFlags & 0x4011L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderShipping, numberUtilsFormatNumberWithSimbolOrderTotalShipCostInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4003L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderSubtotal, numberUtilsFormatNumberWithSimbolOrderTotalSubtotalAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4021L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderTaxes, numberUtilsFormatNumberWithSimbolOrderTotalTaxAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4081L) != 0) {
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderTotal, numberUtilsFormatNumberWithSimbolOrderTotalTotalAmountInt2OrderTotalCurrency);
        }
        if ((dirtyFlags & 0x4009L) != 0) {
            // The visibility comes from safeUnbox, so a missing flag or a null orderTotal makes
            // the credits view INVISIBLE.
            this.networkbuilderTotalsCredits.setVisibility(androidDatabindingDynamicUtilSafeUnboxOrderTotalShowAppliedCreditsViewVISIBLEViewINVISIBLE);
        }
    }
    // dirty flag
    private  long mDirtyFlags = 0xffffffffffffffffL;
    /* flag mapping
        flag 0 (0x1L): orderTotal
        flag 1 (0x2L): orderTotal.SubtotalAmount
        flag 2 (0x4L): orderTotal.AppliedCredits
        flag 3 (0x8L): orderTotal.showAppliedCredits
        flag 4 (0x10L): orderTotal.ShipCost
        flag 5 (0x20L): orderTotal.TaxAmount
        flag 6 (0x40L): orderTotal.TotalPV
        flag 7 (0x80L): orderTotal.TotalAmount
        flag 8 (0x100L): orderTotal.AvailableCredits
        flag 9 (0x200L): orderTotal.showAutoshipSection
        flag 10 (0x400L): orderTotal.AutoshipSubtotalAmount
        flag 11 (0x800L): orderTotal.AutoshipShipCost
        flag 12 (0x1000L): orderTotal.AutoshipTaxAmount
        flag 13 (0x2000L): orderTotal.AutoshipTotalAmount
        flag 14 (0x4000L): null
        flag 15 (0x8000L): showAppliedCredits ? View.VISIBLE : View.INVISIBLE
        flag 16 (0x10000L): showAppliedCredits ? View.VISIBLE : View.INVISIBLE
        flag 17 (0x20000L): showAutoshipSection ? View.VISIBLE : View.GONE
        flag 18 (0x40000L): showAutoshipSection ? View.VISIBLE : View.GONE
    flag mapping end*/
}
