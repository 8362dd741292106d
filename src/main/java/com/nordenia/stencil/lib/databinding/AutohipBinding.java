/*
 * Abstract binding for the autoship order layout: it holds the OrderTotal variable and the
 * included totals binding, and leaves setOrderTotal to the subclass, which stores the value in
 * mOrderTotal and forwards it to includeTotal.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

/**
 * Binding of networkbuilder__fragment_autoship_order: the order total goes to the included view_totals.
 */
public abstract class AutohipBinding extends ViewDataBinding {
  @Nullable
  public final TotalBinding includeTotal;
  @Nullable
  protected OrderTotal mOrderTotal;

  protected AutohipBinding(@Nullable DataBindingComponent bindingComponent, @Nullable View root_, int localFieldCount,
      TotalBinding includeTotal) {
    super(bindingComponent, root_, localFieldCount);
    this.includeTotal = includeTotal;
    // Makes this binding the container of the include, whose bindings are then driven from here.
    setContainedBinding(this.includeTotal);
  }

  public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);

  @Nullable
  public OrderTotal getOrderTotal() {
    return mOrderTotal;
  }
}
