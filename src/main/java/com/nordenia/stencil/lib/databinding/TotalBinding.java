package com.nordenia.stencil.lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TableRow;
import android.widget.TextView;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.stencil.lib.R;

/**
 * Abstract holder for the views of view_totals. It only keeps references to them; storing an
 * OrderTotal and updating the views is left to a subclass through setOrderTotal. Callers obtain an
 * instance through inflate or bind.
 */
public abstract class TotalBinding extends ViewDataBinding {
    // views
    @NonNull
    public final TextView cashcarryBalanceAppliedCredits;
    @NonNull
    public final TextView cashcarryBalanceAutoshipShipping;
    @NonNull
    public final TextView cashcarryBalanceAutoshipSubtotal;
    @NonNull
    public final TextView cashcarryBalanceAutoshipTax;
    @NonNull
    public final TextView cashcarryBalanceAutoshipTotal;
    @NonNull
    public final TextView cashcarryBalanceAvailableCredits;
    @NonNull
    public final RelativeLayout layoutTotal;
    @NonNull
    public final LinearLayout linearAutoshipOrder;
    @NonNull
    public final LinearLayout linearCredits;
    @NonNull
    public final CheckBox networkbuilderCheckCredits;
    @NonNull
    public final TextView networkbuilderCreditsTotalsPv;
    @NonNull
    public final TextView networkbuilderOrderShipping;
    @NonNull
    public final TextView networkbuilderOrderSubtotal;
    @NonNull
    public final TextView networkbuilderOrderTaxes;
    @NonNull
    public final TextView networkbuilderOrderTaxesTitle;
    @NonNull
    public final TextView networkbuilderOrderTotal;
    @NonNull
    public final Button networkbuilderTotalsCloseButton;
    @NonNull
    public final TextView networkbuilderTotalsCredits;
    /**
     * This is the only view here that can be null; all the others are non-null, so only this one
     * needs a check before use.
     */
    @Nullable
    public final TextView networkbuilderTotalsCreditsCurrency;
    @NonNull
    public final TextView stencilLabAutoshipOrder;
    @NonNull
    public final TextView stencilLabId;
    @NonNull
    public final TableRow tableRowAppliedCredits;
    @NonNull
    public final TableRow tableRowAutoshipShipping;
    @NonNull
    public final TableRow tableRowAutoshipSubtotal;
    @NonNull
    public final TableRow tableRowAutoshipTax;
    @NonNull
    public final TableRow tableRowAutoshipTotal;
    @NonNull
    public final TableRow tableRowAvailableCredits;
    @NonNull
    public final TableRow tableRowCredits;
    @NonNull
    public final TableRow tableRowOrderId;
    @NonNull
    public final TableRow tableRowPv;
    @NonNull
    public final TableRow tableRowShipping;
    @NonNull
    public final TableRow tableRowSubtotal;
    @NonNull
    public final TableRow tableRowTax;
    @NonNull
    public final TableRow tableRowTotal;
    @NonNull
    public final TextView textView4;
    // variables
    @Nullable
    protected OrderTotal mOrderTotal;

    /**
     * Inflates the view tree defined by layout view_totals.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static TotalBinding inflate(@NonNull LayoutInflater inflater) {
        // Uses DataBindingUtil's default component; pass a component explicitly to bind with a
        // different one.
        return inflate(inflater, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates the view tree defined by layout view_totals.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static TotalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable DataBindingComponent bindingComponent) {
        // With a null parent and attachToRoot false, the view comes back detached, and its root
        // layout attributes wait until it is added to a parent.
        return (TotalBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.view_totals, null, false, bindingComponent);
    }
    /**
     * Inflates the view tree defined by layout view_totals.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param root The parent for the root {@link View} of the view tree being
     *         inflated.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static TotalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Inflates the view tree defined by layout view_totals.xml.
     *
     * @param inflater The {@link LayoutInflater} used to inflate the view tree.
     * @param root The parent for the root {@link View} of the view tree being
     *         inflated.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return The binding for the root of the view tree being inflated.
     */
    @NonNull
    public static TotalBinding inflate(@NonNull LayoutInflater inflater,
            @Nullable ViewGroup root, boolean attachToRoot,
            @Nullable DataBindingComponent bindingComponent) {
        // The cast is checked at run time. If the binding created for this layout is not a
        // TotalBinding, it throws ClassCastException.
        return (TotalBinding)DataBindingUtil.<ViewDataBinding>inflate(inflater, R.layout.view_totals, root, attachToRoot, bindingComponent);
    }
    /**
     * Binds the provided {@link View} to a new instance of the bindings object.
     *
     * @param view The root view of the layout that is being bound.
     *
     * @return A new layout binding instance for the layout defined by this
     *         binding class.
     */
    @NonNull
    public static TotalBinding bind(@NonNull View view) {
        return bind(view, DataBindingUtil.getDefaultComponent());
    }
    /**
     * Binds the provided {@link View} to a new instance of the bindings object.
     *
     * @param view The root view of the layout that is being bound.
     * @param bindingComponent The {@link DataBindingComponent} used to initialize
     *         the binding instance.
     *
     * @return A new layout binding instance for the layout defined by this
     *         binding class.
     */
    @NonNull
    public static TotalBinding bind(@NonNull View view,
            @Nullable DataBindingComponent bindingComponent) {
        // Unlike PromoItemBinding.bind, this method does no tag check of its own. Matching the
        // view to view_totals is left to the base bind call that receives the layout id.
        return (TotalBinding)bind(bindingComponent, view, R.layout.view_totals);
    }

    /**
     * Stores the bound views. The call to the superclass constructor needs
     * localFieldCount to let the superclass know how many binding fields
     * there are (see ViewDataBinding constructor).
     */
    protected TotalBinding(@Nullable DataBindingComponent bindingComponent, @Nullable View root,
            int localFieldCount, TextView cashcarryBalanceAppliedCredits,
            TextView cashcarryBalanceAutoshipShipping, TextView cashcarryBalanceAutoshipSubtotal,
            TextView cashcarryBalanceAutoshipTax, TextView cashcarryBalanceAutoshipTotal,
            TextView cashcarryBalanceAvailableCredits, RelativeLayout layoutTotal,
            LinearLayout linearAutoshipOrder, LinearLayout linearCredits,
            CheckBox networkbuilderCheckCredits, TextView networkbuilderCreditsTotalsPv,
            TextView networkbuilderOrderShipping, TextView networkbuilderOrderSubtotal,
            TextView networkbuilderOrderTaxes, TextView networkbuilderOrderTaxesTitle,
            TextView networkbuilderOrderTotal, Button networkbuilderTotalsCloseButton,
            TextView networkbuilderTotalsCredits, TextView networkbuilderTotalsCreditsCurrency,
            TextView stencilLabAutoshipOrder, TextView stencilLabId, TableRow tableRowAppliedCredits,
            TableRow tableRowAutoshipShipping, TableRow tableRowAutoshipSubtotal,
            TableRow tableRowAutoshipTax, TableRow tableRowAutoshipTotal,
            TableRow tableRowAvailableCredits, TableRow tableRowCredits, TableRow tableRowOrderId,
            TableRow tableRowPv, TableRow tableRowShipping, TableRow tableRowSubtotal,
            TableRow tableRowTax, TableRow tableRowTotal, TextView textView4) {
        // localFieldCount comes from the subclass and tells the base class how many observed
        // fields to track, so it is not fixed here.
        super(bindingComponent, root, localFieldCount);
        // Each argument is stored under the field of the same name. Most of them are TextViews or
        // TableRows, so swapping two of the same type still compiles but binds the wrong view.
        // Keep the parameter order in step with every caller.
        this.cashcarryBalanceAppliedCredits = cashcarryBalanceAppliedCredits;
        this.cashcarryBalanceAutoshipShipping = cashcarryBalanceAutoshipShipping;
        this.cashcarryBalanceAutoshipSubtotal = cashcarryBalanceAutoshipSubtotal;
        this.cashcarryBalanceAutoshipTax = cashcarryBalanceAutoshipTax;
        this.cashcarryBalanceAutoshipTotal = cashcarryBalanceAutoshipTotal;
        this.cashcarryBalanceAvailableCredits = cashcarryBalanceAvailableCredits;
        this.layoutTotal = layoutTotal;
        this.linearAutoshipOrder = linearAutoshipOrder;
        this.linearCredits = linearCredits;
        this.networkbuilderCheckCredits = networkbuilderCheckCredits;
        this.networkbuilderCreditsTotalsPv = networkbuilderCreditsTotalsPv;
        this.networkbuilderOrderShipping = networkbuilderOrderShipping;
        this.networkbuilderOrderSubtotal = networkbuilderOrderSubtotal;
        this.networkbuilderOrderTaxes = networkbuilderOrderTaxes;
        this.networkbuilderOrderTaxesTitle = networkbuilderOrderTaxesTitle;
        this.networkbuilderOrderTotal = networkbuilderOrderTotal;
        this.networkbuilderTotalsCloseButton = networkbuilderTotalsCloseButton;
        this.networkbuilderTotalsCredits = networkbuilderTotalsCredits;
        this.networkbuilderTotalsCreditsCurrency = networkbuilderTotalsCreditsCurrency;
        this.stencilLabAutoshipOrder = stencilLabAutoshipOrder;
        this.stencilLabId = stencilLabId;
        this.tableRowAppliedCredits = tableRowAppliedCredits;
        this.tableRowAutoshipShipping = tableRowAutoshipShipping;
        this.tableRowAutoshipSubtotal = tableRowAutoshipSubtotal;
        this.tableRowAutoshipTax = tableRowAutoshipTax;
        this.tableRowAutoshipTotal = tableRowAutoshipTotal;
        this.tableRowAvailableCredits = tableRowAvailableCredits;
        this.tableRowCredits = tableRowCredits;
        this.tableRowOrderId = tableRowOrderId;
        this.tableRowPv = tableRowPv;
        this.tableRowShipping = tableRowShipping;
        this.tableRowSubtotal = tableRowSubtotal;
        this.tableRowTax = tableRowTax;
        this.tableRowTotal = tableRowTotal;
        this.textView4 = textView4;
    }
    /**
     * Declared without a body, so each subclass decides how a new OrderTotal is stored and pushed
     * to the views.
     */
    public abstract void setOrderTotal(@Nullable OrderTotal OrderTotal);
    /**
     * Returns whatever a subclass stored in mOrderTotal. It is null until one is stored, since
     * nothing in this class assigns it.
     */
    @Nullable
    public OrderTotal getOrderTotal() {
        return mOrderTotal;
    }

}
