/*
 * Abstract binding for the order summary screen: it holds the views found in the layout (products
 * list, progress view, optional shipping method view), the included totals binding and the current
 * order total. A subclass implements setOrderTotal to store the value and pass it on to the
 * included binding, and getOrderTotal reads the stored value back. The constructor attaches the
 * include to this binding as a contained binding, so its bindings are run together with this one.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

/**
 * Binding of networkbuilder__fragment_myorder_summary: the order total goes to the included view_totals.
 */
public abstract class MyOrdersSummaryBinding extends ViewDataBinding {
  @Nullable
  public final TotalBinding includeTotal;
  @NonNull
  public final android.widget.ListView networkbuilderMyorderProductsList;
  @NonNull
  public final com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress;
  /**
   * Nullable because a layout variant may have no view with this id, in which case the field stays
   * null.
   */
  @Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilMyorderShippingMethod;
  /**
   * Last value given to setOrderTotal and returned by getOrderTotal; null until a total is set.
   */
  @Nullable
  protected OrderTotal mOrderTotal;

  protected MyOrdersSummaryBinding(@Nullable DataBindingComponent bindingComponent, @Nullable View root_, int localFieldCount,
      TotalBinding includeTotal, android.widget.ListView networkbuilderMyorderProductsList, com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress, com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilMyorderShippingMethod) {
    super(bindingComponent, root_, localFieldCount);
    this.includeTotal = includeTotal;
    // Registers the include as a child of this binding, so the include's work is run through this
    // one.
    setContainedBinding(this.includeTotal);
    this.networkbuilderMyorderProductsList = networkbuilderMyorderProductsList;
    this.networkbuilderMyorderProgress = networkbuilderMyorderProgress;
    this.stencilMyorderShippingMethod = stencilMyorderShippingMethod;
  }

  public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);

  @Nullable
  public OrderTotal getOrderTotal() {
    return mOrderTotal;
  }
}
