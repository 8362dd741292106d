/*
 * Typed handle for the checkout summary layout, which holds the included totals binding, a
 * PopupEditAdapter and a ListView. As with the payment binding, a subclass supplies the views and
 * implements setOrderTotal. The static inflate and bind methods reach DataBindingUtil with this
 * layout resource, using the default component unless one is passed.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.DataBindingComponent;
import android.databinding.DataBindingUtil;
import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;

public abstract class CheckoutSummaryBinding extends ViewDataBinding {
  @Nullable
  public final TotalBinding includeTotal;
  @NonNull
  public final PopupEditAdapter stencilEnrollShippingMethod;
  @NonNull
  public final ListView summaryInitialOrderLv;
  /**
   * Holds the value last given to setOrderTotal and is null until then; getOrderTotal returns it.
   */
  @Nullable
  protected OrderTotal mOrderTotal;

  /**
   * localFieldCount goes straight to ViewDataBinding. includeTotal is made a contained binding so
   * that its rebind requests go through this one.
   */
  protected CheckoutSummaryBinding(@Nullable DataBindingComponent bindingComponent, @Nullable View root_, int localFieldCount, TotalBinding includeTotal,
      PopupEditAdapter stencilEnrollShippingMethod, ListView summaryInitialOrderLv) {
    super(bindingComponent, root_, localFieldCount);
    this.includeTotal = includeTotal;
    setContainedBinding(this.includeTotal);
    this.stencilEnrollShippingMethod = stencilEnrollShippingMethod;
    this.summaryInitialOrderLv = summaryInitialOrderLv;
  }
  public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);
  @Nullable
  public OrderTotal getOrderTotal() {
    return mOrderTotal;
  }

  @NonNull
  public static CheckoutSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // Fills in the default binding component; the single-argument inflate also uses a null parent
    // and does not attach.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutSummaryBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutSummaryBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    return DataBindingUtil.<CheckoutSummaryBinding>inflate(inflater, R.layout.cashcarry__layout_check_out_summary, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static CheckoutSummaryBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
    return DataBindingUtil.<CheckoutSummaryBinding>inflate(inflater, R.layout.cashcarry__layout_check_out_summary, null, false, bindingComponent);
  }
  @NonNull
  public static CheckoutSummaryBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
    // The cast holds only for a view inflated from the summary layout.
    return (CheckoutSummaryBinding)bind(bindingComponent, view, R.layout.cashcarry__layout_check_out_summary);
  }
}
