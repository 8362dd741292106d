/*
 * Binds one OrderTotal object to a totals layout, turning its amounts into currency-formatted text
 * and its two show flags into view visibility. The constructors locate the views with mapBindings.
 * setOrderTotal or setVariable registers the object, and onChangeOrderTotal turns each field
 * notification into one dirty bit. executeBindings then reads and formats only the fields whose
 * bits are set and pushes the results to the views. mDirtyFlags is the state shared by these paths
 * and is always touched under synchronized(this): writers OR bits in, and executeBindings copies
 * and clears them in a single step.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.stencil.lib.R;

/**
 * The view fields used below are declared in TotalBinding and filled through its constructor; this
 * class adds only the root view and the binding logic.
 */
public class TotalBindingSw600dpLandImpl extends TotalBinding  {

    /**
     * Null because this layout pulls in no included layouts, so mapBindings has nothing of that
     * kind to resolve.
     */
    @Nullable
    private static final android.databinding.ViewDataBinding.IncludedLayouts sIncludes = null;
    /**
     * Maps view ids to slots 14 to 34 of the bindings array; slots 0 to 13 are filled by
     * mapBindings from view tags instead, and those are the views whose tags the constructor
     * clears.
     */
    @Nullable
    private static final android.util.SparseIntArray sViewsWithIds;
    static {
        sViewsWithIds = new android.util.SparseIntArray();
        sViewsWithIds.put(R.id.layout_total, 14);
        // This entry and the one for the taxes title take their ids from a different R class than
        // the rest; only the id value matters for the lookup.
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__totals_close_button, 15);
        sViewsWithIds.put(R.id.tableRow_orderId, 16);
        sViewsWithIds.put(R.id.stencil__lab_id, 17);
        sViewsWithIds.put(R.id.tableRow_subtotal, 18);
        sViewsWithIds.put(R.id.tableRow_credits, 19);
        sViewsWithIds.put(R.id.networkbuilder__check_credits, 20);
        sViewsWithIds.put(R.id.tableRow_shipping, 21);
        sViewsWithIds.put(R.id.tableRow_tax, 22);
        sViewsWithIds.put(com.nordenia.level.R.id.networkbuilder__order_taxes_title, 23);
        sViewsWithIds.put(R.id.tableRow_pv, 24);
        sViewsWithIds.put(R.id.textView4, 25);
        sViewsWithIds.put(R.id.tableRow_total, 26);
        sViewsWithIds.put(R.id.linear_credits, 27);
        sViewsWithIds.put(R.id.tableRow_available_credits, 28);
        sViewsWithIds.put(R.id.tableRow_applied_credits, 29);
        sViewsWithIds.put(R.id.stencil__lab_autoship_order, 30);
        sViewsWithIds.put(R.id.tableRow_autoship_subtotal, 31);
        sViewsWithIds.put(R.id.tableRow_autoship_shipping, 32);
        sViewsWithIds.put(R.id.tableRow_autoship_tax, 33);
        sViewsWithIds.put(R.id.tableRow_autoship_total, 34);
    }
    /**
     * The root LinearLayout from slot 0; TotalBinding takes no parameter for it, so it is kept
     * here only to clear its tag.
     */
    @NonNull
    private final android.widget.LinearLayout mboundView0;

    /**
     * Asks mapBindings for 35 slots, indices 0 to 34, which matches the highest slot in
     * sViewsWithIds; a smaller count would leave no room for the id-mapped views.
     */
    public TotalBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        this(bindingComponent, root, mapBindings(bindingComponent, root, 35, sIncludes, sViewsWithIds));
    }
    /**
     * Casts each slot to the view type TotalBinding expects, in TotalBinding's parameter order, so
     * a cast fails if a slot holds the wrong kind of view.
     */
    private TotalBindingSw600dpLandImpl(android.databinding.DataBindingComponent bindingComponent, View root, Object[] bindings) {
        // The 1 is the number of observable objects tracked, matching the single local field id 0
        // used by updateRegistration and onFieldChange; the one null argument leaves that parent
        // field null in this class.
        super(bindingComponent, root, 1
            , (android.widget.TextView) bindings[8]
            , (android.widget.TextView) bindings[11]
            , (android.widget.TextView) bindings[10]
            , (android.widget.TextView) bindings[12]
            , (android.widget.TextView) bindings[13]
            , (android.widget.TextView) bindings[7]
            , (android.widget.RelativeLayout) bindings[14]
            , (android.widget.LinearLayout) bindings[9]
            , (android.widget.LinearLayout) bindings[27]
            , (android.widget.CheckBox) bindings[20]
            , (android.widget.TextView) bindings[5]
            , (android.widget.TextView) bindings[3]
            , (android.widget.TextView) bindings[1]
            , (android.widget.TextView) bindings[4]
            , (android.widget.TextView) bindings[23]
            , (android.widget.TextView) bindings[6]
            , (android.widget.Button) bindings[15]
            , (android.widget.TextView) bindings[2]
            , null
            , (android.widget.TextView) bindings[30]
            , (android.widget.TextView) bindings[17]
            , (android.widget.TableRow) bindings[29]
            , (android.widget.TableRow) bindings[32]
            , (android.widget.TableRow) bindings[31]
            , (android.widget.TableRow) bindings[33]
            , (android.widget.TableRow) bindings[34]
            , (android.widget.TableRow) bindings[28]
            , (android.widget.TableRow) bindings[19]
            , (android.widget.TableRow) bindings[16]
            , (android.widget.TableRow) bindings[24]
            , (android.widget.TableRow) bindings[21]
            , (android.widget.TableRow) bindings[18]
            , (android.widget.TableRow) bindings[22]
            , (android.widget.TableRow) bindings[26]
            , (android.widget.TextView) bindings[25]
            );
        // Clears the tags that mapBindings used to find these views, now that each view is held in
        // a field.
        this.cashcarryBalanceAppliedCredits.setTag(null);
        this.cashcarryBalanceAutoshipShipping.setTag(null);
        this.cashcarryBalanceAutoshipSubtotal.setTag(null);
        this.cashcarryBalanceAutoshipTax.setTag(null);
        this.cashcarryBalanceAutoshipTotal.setTag(null);
        this.cashcarryBalanceAvailableCredits.setTag(null);
        this.linearAutoshipOrder.setTag(null);
        this.mboundView0 = (android.widget.LinearLayout) bindings[0];
        this.mboundView0.setTag(null);
        this.networkbuilderCreditsTotalsPv.setTag(null);
        this.networkbuilderOrderShipping.setTag(null);
        this.networkbuilderOrderSubtotal.setTag(null);
        this.networkbuilderOrderTaxes.setTag(null);
        this.networkbuilderOrderTotal.setTag(null);
        this.networkbuilderTotalsCredits.setTag(null);
        // Ties this binding to the root view so it can later be looked up from that view.
        setRootTag(root);
        // Schedules the first full bind; until executeBindings runs, the views keep their layout
        // defaults.
        invalidateAll();
    }

    /**
     * Replaces rather than ORs the flags with 0x4000 (bit 14). Every mask tested in
     * executeBindings contains 0x4000, so each section runs on the next pass, with or without an
     * object set.
     */
    @Override
    public void invalidateAll() {
        synchronized(this) {
                mDirtyFlags = 0x4000L;
        }
        requestRebind();
    }

    /**
     * Any set bit counts as pending, including the bit 14 left by invalidateAll before the first
     * bind.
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
     * Only variable id 28 is accepted. For any other id it returns false and stores nothing, which
     * tells the caller this layout has no such variable.
     */
    @Override
    public boolean setVariable(int variableId, @Nullable Object variable)  {
        boolean variableSet = true;
        if (28 == variableId) {
            // The cast throws ClassCastException if id 28 is given something other than an
            // OrderTotal; null passes through.
            setOrderTotal((OrderTotal) variable);
        }
        else {
            variableSet = false;
        }
            return variableSet;
    }

    /**
     * Accepts null; executeBindings then leaves every amount at 0.0, the currency null and both
     * flags false.
     */
    @Override
    public void setOrderTotal(@Nullable com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal) {
        // Moves the observer for local field 0 to the new object, so change notifications from the
        // previous object no longer reach onFieldChange.
        updateRegistration(0, OrderTotal);
        this.mOrderTotal = OrderTotal;
        synchronized(this) {
            // Bit 0 appears in every mask in executeBindings, so replacing the object recomputes
            // every text and visibility.
            mDirtyFlags |= 0x1L;
        }
        notifyPropertyChanged(28);
        // Asks for a rebind pass; the binding runs in that pass, not inside this call.
        super.requestRebind();
    }

    /**
     * Reached when an observed object sends a change notification. Returning true tells the data
     * binding base class to schedule a rebind; false means the change is ignored.
     */
    @Override
    protected boolean onFieldChange(int localFieldId, Object object, int fieldId) {
        // Only local field id 0, the OrderTotal registered in setOrderTotal, is observed.
        switch (localFieldId) {
            case 0 :
                return onChangeOrderTotal((OrderTotal) object, fieldId);
        }
        return false;
    }
    /**
     * Gives each recognised field id its own bit, 0x2 through 0x2000, so a single field change
     * later redoes only the reads and view updates whose masks include that bit.
     */
    private boolean onChangeOrderTotal(OrderTotal OrderTotal, int fieldId) {
        // Field id 0 marks the same bit as replacing the object, so every value is re-read.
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
        // Unknown field ids return false, so no bit is set and no rebind is scheduled.
        return false;
    }

    /**
     * Works in two phases: the first computes strings and visibility values for the set bits, and
     * the second applies them to the views under the same masks. Example: a notification for field
     * id 24 leaves only 0x80 set. That passes the 0x4081 test to read TotalAmount and the 0x7db7
     * test to read currency and format it, and only networkbuilderOrderTotal receives new text.
     */
    @Override
    protected void executeBindings() {
        long dirtyFlags = 0;
        // Copying and clearing under the lock means a change that arrives while binding is still
        // running sets fresh bits, which the next pass picks up instead of losing.
        synchronized(this) {
            dirtyFlags = mDirtyFlags;
            mDirtyFlags = 0;
        }
        java.lang.String networkbuilderOrderShippingGetShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringShipCostCurrency = null;
        java.lang.String networkbuilderOrderShippingAutoshipShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipShipCostCurrency = null;
        java.lang.String networkbuilderCreditsTotalsTotalsCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency = null;
        java.lang.String networkbuilderOrderSubtotalSubtotalAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringSubtotalAmountCurrency = null;
        java.lang.Boolean showAppliedCredits = null;
        int networkbuilderCreditsTotalsCreditsTotalsVisibilityJavaLangObjectNullIntegerNetworkbuilderCreditsTotalsToggleGetVisibiliyAppliedCredits = 0;
        java.lang.String cashcarryBalanceAvailableCreditsAvailableCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAvailableCreditsCurrency = null;
        double availableCredits = 0.0;
        java.lang.String cashcarryBalanceAutoshipTotalAutoshipTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTotalAmountCurrency = null;
        java.lang.String cashcarryBalanceAutoshipSubtotalAutoshipSubtotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipSubtotalAmountCurrency = null;
        double totalPV = 0.0;
        double shipCost = 0.0;
        double autoshipShipCost = 0.0;
        double subtotalAmount = 0.0;
        // Read once, so every value in this pass comes from the same object even if setOrderTotal
        // runs concurrently.
        com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal = mOrderTotal;
        java.lang.String networkbuilderCreditsTotalsPvUnboundTotalPV = null;
        java.lang.Boolean showAutoshipSection = null;
        double autoshipSubtotalAmount = 0.0;
        java.lang.String networkbuilderOrderTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTotalAmountCurrency = null;
        java.lang.String cashcarryBalanceAutoshipTaxAutoshipTaxJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTaxAmountCurrency = null;
        java.lang.String cashcarryBalanceAppliedCreditsAppliedCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency = null;
        java.lang.String currency = null;
        double autoshipTotalAmount = 0.0;
        java.lang.String networkbuilderOrderTaxesTaxAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTaxAmountCurrency = null;
        double appliedCredits = 0.0;
        double safeUnboxAppliedCredits = 0.0;
        double totalAmount = 0.0;
        double autoshipTaxAmount = 0.0;
        int linearAutoshipOrderAutoshipSectionVisibilityAndroidViewViewGONEAndroidViewViewVISIBLE = 0;
        double taxAmount = 0.0;

        // 0x7fff covers bits 0 to 14, every bit the setters and invalidateAll can set, so the
        // compute phase is skipped only when nothing is dirty.
        if ((dirtyFlags & 0x7fffL) != 0) {


            if ((dirtyFlags & 0x6001L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AutoshipTotalAmount
                        autoshipTotalAmount = OrderTotal.AutoshipTotalAmount;
                    }
            }
            // Bit 0x4 covers applied credits. When the object is null, 0.0 goes on to be formatted
            // with a null currency.
            if ((dirtyFlags & 0x4005L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AppliedCredits
                        appliedCredits = OrderTotal.AppliedCredits;
                    }
                    // Boxing and then safely unboxing gives back the same number, so both
                    // applied-credit strings below are formatted from the same value.
                    safeUnboxAppliedCredits = android.databinding.DynamicUtil.safeUnbox(java.lang.Double.valueOf(appliedCredits));
            }
            if ((dirtyFlags & 0x4081L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.TotalAmount
                        totalAmount = OrderTotal.TotalAmount;
                    }
            }
            if ((dirtyFlags & 0x4101L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AvailableCredits
                        availableCredits = OrderTotal.AvailableCredits;
                    }
            }
            if ((dirtyFlags & 0x4401L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AutoshipSubtotalAmount
                        autoshipSubtotalAmount = OrderTotal.AutoshipSubtotalAmount;
                    }
            }
            if ((dirtyFlags & 0x4003L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.SubtotalAmount
                        subtotalAmount = OrderTotal.SubtotalAmount;
                    }
            }
            // TotalPV is shown without currency formatting; Double.toString turns 12.5 into
            // "12.5", and a null object gives "0.0".
            if ((dirtyFlags & 0x4041L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.TotalPV
                        totalPV = OrderTotal.TotalPV;
                    }


                    // read Double.toString(OrderTotal.TotalPV)
                    networkbuilderCreditsTotalsPvUnboundTotalPV = Double.toString(totalPV);
            }
            // Bit 0x8 covers showAppliedCredits. The getter's Boolean may be null, and safeUnbox
            // turns null into false.
            if ((dirtyFlags & 0x4009L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.getShowAppliedCredits()
                        showAppliedCredits = OrderTotal.getShowAppliedCredits();
                    }
                boolean safeUnboxShowAppliedCredits = android.databinding.DynamicUtil.safeUnbox(showAppliedCredits);
                if((dirtyFlags & 0x4009L) != 0) {
                    if(safeUnboxShowAppliedCredits) {
                            dirtyFlags |= 0x10000L;
                    }
                    else {
                            dirtyFlags |= 0x8000L;
                    }
                }
                // A false flag leaves the credits text INVISIBLE rather than GONE, so the view
                // still takes up its space.
                if(safeUnboxShowAppliedCredits) {
                        networkbuilderCreditsTotalsCreditsTotalsVisibilityJavaLangObjectNullIntegerNetworkbuilderCreditsTotalsToggleGetVisibiliyAppliedCredits = android.view.View.VISIBLE;
                }
                else {
                        networkbuilderCreditsTotalsCreditsTotalsVisibilityJavaLangObjectNullIntegerNetworkbuilderCreditsTotalsToggleGetVisibiliyAppliedCredits = android.view.View.INVISIBLE;
                }
            }
            // Bit 0x200 covers showAutoshipSection; null or false gives GONE, which removes the
            // autoship block from layout, and true gives VISIBLE.
            if ((dirtyFlags & 0x4201L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.getShowAutoshipSection()
                        showAutoshipSection = OrderTotal.getShowAutoshipSection();
                    }
                boolean safeUnboxShowAutoshipSection = android.databinding.DynamicUtil.safeUnbox(showAutoshipSection);
                if((dirtyFlags & 0x4201L) != 0) {
                    if(safeUnboxShowAutoshipSection) {
                            dirtyFlags |= 0x40000L;
                    }
                    else {
                            dirtyFlags |= 0x20000L;
                    }
                }
                if(safeUnboxShowAutoshipSection) {
                        linearAutoshipOrderAutoshipSectionVisibilityAndroidViewViewGONEAndroidViewViewVISIBLE = android.view.View.VISIBLE;
                }
                else {
                        linearAutoshipOrderAutoshipSectionVisibilityAndroidViewViewGONEAndroidViewViewVISIBLE = android.view.View.GONE;
                }
            }
            if ((dirtyFlags & 0x4011L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.ShipCost
                        shipCost = OrderTotal.ShipCost;
                    }
            }
            // 0x7db7 has every bit set except 0x8, 0x40 and 0x200, the three values not shown with
            // a currency. Changing only a show flag or TotalPV therefore skips reading currency
            // and formatting money.
            if ((dirtyFlags & 0x7db7L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.currency
                        currency = OrderTotal.currency;
                    }
                // Each inner mask repeats the matching read's mask, so a value is formatted only
                // when it was just read. The values then use the same 2 and currency arguments.
                if((dirtyFlags & 0x4005L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(DynamicUtil.safeUnbox(appliedCredits), 2, currency)
                    networkbuilderCreditsTotalsTotalsCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(safeUnboxAppliedCredits, 2, currency);
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(appliedCredits, 2, currency)
                    cashcarryBalanceAppliedCreditsAppliedCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(appliedCredits, 2, currency);
                }
                if((dirtyFlags & 0x4011L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(shipCost, 2, currency)
                    networkbuilderOrderShippingGetShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringShipCostCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(shipCost, 2, currency);
                }
                if((dirtyFlags & 0x4101L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(availableCredits, 2, currency)
                    cashcarryBalanceAvailableCreditsAvailableCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAvailableCreditsCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(availableCredits, 2, currency);
                }
                if((dirtyFlags & 0x4401L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipSubtotalAmount, 2, currency)
                    cashcarryBalanceAutoshipSubtotalAutoshipSubtotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipSubtotalAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipSubtotalAmount, 2, currency);
                }
                if((dirtyFlags & 0x4003L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(subtotalAmount, 2, currency)
                    networkbuilderOrderSubtotalSubtotalAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringSubtotalAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(subtotalAmount, 2, currency);
                }
                // Autoship total has its own bit, 0x2000, and the mask 0x6001 adds bit 0 and bit
                // 14.
                if((dirtyFlags & 0x6001L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipTotalAmount, 2, currency)
                    cashcarryBalanceAutoshipTotalAutoshipTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTotalAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipTotalAmount, 2, currency);
                }
                if((dirtyFlags & 0x4081L) != 0) {
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(totalAmount, 2, currency)
                    networkbuilderOrderTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTotalAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(totalAmount, 2, currency);
                }
            }
            // This block and the two after it format with currency, so they must stay after the
            // currency block. Their bits (0x1000, 0x800, 0x20) are inside 0x7db7, which means
            // currency has already been read when they run.
            if ((dirtyFlags & 0x5001L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AutoshipTaxAmount
                        autoshipTaxAmount = OrderTotal.AutoshipTaxAmount;
                    }
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipTaxAmount, 2, currency)
                    cashcarryBalanceAutoshipTaxAutoshipTaxJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTaxAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipTaxAmount, 2, currency);
            }
            if ((dirtyFlags & 0x4801L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.AutoshipShipCost
                        autoshipShipCost = OrderTotal.AutoshipShipCost;
                    }
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipShipCost, 2, currency)
                    networkbuilderOrderShippingAutoshipShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipShipCostCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(autoshipShipCost, 2, currency);
            }
            // Bit 0x20 covers tax, read and formatted here in one step.
            if ((dirtyFlags & 0x4021L) != 0) {

                    if (OrderTotal != null) {
                        // read OrderTotal.TaxAmount
                        taxAmount = OrderTotal.TaxAmount;
                    }
                    // read com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(taxAmount, 2, currency)
                    networkbuilderOrderTaxesTaxAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTaxAmountCurrency = com.nordenia.stencil.lib.ui.util.NumberUtils.formatNumberWithSimbol(taxAmount, 2, currency);
            }
        }
        // The apply phase tests the same masks as the compute phase, so a view is updated only
        // when its value was just computed. Strings that were not computed are never written as
        // null.
        if ((dirtyFlags & 0x4005L) != 0) {

            // Both views get the applied-credits string, formatted from the same number.
            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAppliedCredits, cashcarryBalanceAppliedCreditsAppliedCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency);
            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderTotalsCredits, networkbuilderCreditsTotalsTotalsCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAppliedCreditsCurrency);
        }
        if ((dirtyFlags & 0x4801L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipShipping, networkbuilderOrderShippingAutoshipShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipShipCostCurrency);
        }
        if ((dirtyFlags & 0x4401L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipSubtotal, cashcarryBalanceAutoshipSubtotalAutoshipSubtotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipSubtotalAmountCurrency);
        }
        if ((dirtyFlags & 0x5001L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipTax, cashcarryBalanceAutoshipTaxAutoshipTaxJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTaxAmountCurrency);
        }
        if ((dirtyFlags & 0x6001L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAutoshipTotal, cashcarryBalanceAutoshipTotalAutoshipTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAutoshipTotalAmountCurrency);
        }
        if ((dirtyFlags & 0x4101L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.cashcarryBalanceAvailableCredits, cashcarryBalanceAvailableCreditsAvailableCreditsJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringAvailableCreditsCurrency);
        }
        // Only visibility is bound on linearAutoshipOrder; its child rows are set by the blocks
        // above.
        if ((dirtyFlags & 0x4201L) != 0) {

            this.linearAutoshipOrder.setVisibility(linearAutoshipOrderAutoshipSectionVisibilityAndroidViewViewGONEAndroidViewViewVISIBLE);
        }
        // Shows the plain Double.toString form of TotalPV, with no currency symbol.
        if ((dirtyFlags & 0x4041L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderCreditsTotalsPv, networkbuilderCreditsTotalsPvUnboundTotalPV);
        }
        if ((dirtyFlags & 0x4011L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderShipping, networkbuilderOrderShippingGetShipCostJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringShipCostCurrency);
        }
        if ((dirtyFlags & 0x4003L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderSubtotal, networkbuilderOrderSubtotalSubtotalAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringSubtotalAmountCurrency);
        }
        if ((dirtyFlags & 0x4021L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderTaxes, networkbuilderOrderTaxesTaxAmountJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTaxAmountCurrency);
        }
        if ((dirtyFlags & 0x4081L) != 0) {

            android.databinding.adapters.TextViewBindingAdapter.setText(this.networkbuilderOrderTotal, networkbuilderOrderTotalJavaLangObjectNullDoubleNumberUtilsFormatNumberWithSimbolEmptyStringTotalAmountCurrency);
        }
        // networkbuilderTotalsCredits gets its text under 0x4005 and its visibility under 0x4009,
        // so an applied-credits change and a show-flag change each update it without redoing the
        // other.
        if ((dirtyFlags & 0x4009L) != 0) {

            this.networkbuilderTotalsCredits.setVisibility(networkbuilderCreditsTotalsCreditsTotalsVisibilityJavaLangObjectNullIntegerNetworkbuilderCreditsTotalsToggleGetVisibiliyAppliedCredits);
        }
    }
    // bit 0: orderTotal, bits 1-13: its observed fields, bit 14: invalidate all
    private  long mDirtyFlags = 0xffffffffffffffffL;
}
