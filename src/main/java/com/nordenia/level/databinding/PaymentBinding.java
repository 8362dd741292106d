/*
 * Declares the shared view holder for the checkout payment-and-totals layout. It keeps a final
 * reference to each widget the layout may contain, plus the OrderTotal currently bound. Callers
 * get an instance either by inflating the layout or by attaching to a view that was already
 * inflated. Every static factory funnels into DataBindingUtil with the same layout resource, so
 * the concrete subclass behind the returned reference depends on which layout variant was
 * resolved. Fields marked @Nullable are ones that at least one shown subclass sets to null, so
 * callers must null-check them before use.
 */
package com.nordenia.level.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.stencil.lib.databinding.TotalBinding;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.ProgressView;

/**
 * Abstract because setOrderTotal, dirty tracking and rebinding live in the per-layout subclasses;
 * this class only holds widget references and the factory entry points.
 */
public abstract class PaymentBinding extends android.databinding.ViewDataBinding {
  /**
   * Written by the subclass setOrderTotal implementations before they schedule a rebind;
   * getOrderTotal returns it unchanged, so it is null until a value has been set.
   */
  @Nullable
  protected OrderTotal mOrderTotal;
  @NonNull
  public final ImageView imgAddCard;
  @NonNull
  public final ImageView imgReaderCard;
  /**
   * Nested binding for the included totals layout; subclasses push the current OrderTotal into it
   * during their binding pass.
   */
  @Nullable
  public final TotalBinding includeTotal;
  @Nullable
  public final LinearLayout layoutContainer;
  @Nullable
  public final View layoutTotalButton;
  @NonNull
  public final LinearLayout linearInfoBilling;
  /**
   * PaymentBindingImpl passes null here, while PaymentBindingSw600dpLandImpl supplies a view.
   */
  @Nullable
  public final ProgressView networkbuilderMyorderProgress;
  @NonNull
  public final Button stencilAutoshipPlaceOrder;
  @NonNull
  public final PopupEditAdapter stencilPaymentCardType;
  @NonNull
  public final PopupEditDate stencilPaymentExpDate;
  @NonNull
  public final PopupEditText stencilPaymentVerification;
  @NonNull
  public final PopupEditAdapter stencilTxtAdapterAutoshipCard;
  @NonNull
  public final PopupEditText stencilTxtAdapterInputCard;
  @Nullable
  public final PopupEditText stencilTxtOrderAddress1;
  @Nullable
  public final PopupEditText stencilTxtOrderAddress2;
  @Nullable
  public final PopupEditText stencilTxtOrderCity;
  @Nullable
  public final PopupEditAdapter stencilTxtOrderCountries;
  @NonNull
  public final PopupEditText stencilTxtOrderName;
  @Nullable
  public final PopupEditAdapter stencilTxtOrderState;
  @Nullable
  public final PopupEditText stencilTxtOrderZip;
  /**
   * localFieldCount sizes the slots the base class uses to observe objects; both subclasses pass
   * 2, with slot 0 for the OrderTotal and slot 1 for the included totals binding.
   */
  protected PaymentBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @Nullable View root_, int localFieldCount
    , ImageView imgAddCard, ImageView imgReaderCard, TotalBinding includeTotal, LinearLayout layoutContainer, View layoutTotalButton, LinearLayout linearInfoBilling, ProgressView networkbuilderMyorderProgress, Button stencilAutoshipPlaceOrder, PopupEditAdapter stencilPaymentCardType, PopupEditDate stencilPaymentExpDate, PopupEditText stencilPaymentVerification, PopupEditAdapter stencilTxtAdapterAutoshipCard, PopupEditText stencilTxtAdapterInputCard, PopupEditText stencilTxtOrderAddress1, PopupEditText stencilTxtOrderAddress2, PopupEditText stencilTxtOrderCity, PopupEditAdapter stencilTxtOrderCountries, PopupEditText stencilTxtOrderName, PopupEditAdapter stencilTxtOrderState, PopupEditText stencilTxtOrderZip
  ) {
    super(bindingComponent, root_, localFieldCount);
    this.imgAddCard = imgAddCard;
    this.imgReaderCard = imgReaderCard;
    this.includeTotal = includeTotal;
    // Marks includeTotal as a child of this binding, so the child's rebind requests go through
    // this binding instead of being scheduled on their own.
    setContainedBinding(this.includeTotal);
    this.layoutContainer = layoutContainer;
    this.layoutTotalButton = layoutTotalButton;
    this.linearInfoBilling = linearInfoBilling;
    this.networkbuilderMyorderProgress = networkbuilderMyorderProgress;
    this.stencilAutoshipPlaceOrder = stencilAutoshipPlaceOrder;
    this.stencilPaymentCardType = stencilPaymentCardType;
    this.stencilPaymentExpDate = stencilPaymentExpDate;
    this.stencilPaymentVerification = stencilPaymentVerification;
    this.stencilTxtAdapterAutoshipCard = stencilTxtAdapterAutoshipCard;
    this.stencilTxtAdapterInputCard = stencilTxtAdapterInputCard;
    this.stencilTxtOrderAddress1 = stencilTxtOrderAddress1;
    this.stencilTxtOrderAddress2 = stencilTxtOrderAddress2;
    this.stencilTxtOrderCity = stencilTxtOrderCity;
    this.stencilTxtOrderCountries = stencilTxtOrderCountries;
    this.stencilTxtOrderName = stencilTxtOrderName;
    this.stencilTxtOrderState = stencilTxtOrderState;
    this.stencilTxtOrderZip = stencilTxtOrderZip;
  }
  /**
   * Implementations store the value, observe it for changes and schedule a rebind that forwards it
   * into includeTotal.
   */
  public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);
  @Nullable
  public OrderTotal getOrderTotal() {
    return mOrderTotal;
  }
  @NonNull
  public static PaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static PaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static PaymentBinding bind(@NonNull View view) {
    return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static PaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    return android.databinding.DataBindingUtil.<PaymentBinding>inflate(inflater, R.layout.stencil__fragment_checkout_payment_totals, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static PaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // No parent is given, so the root view comes back detached and without parent layout
    // parameters.
    return android.databinding.DataBindingUtil.<PaymentBinding>inflate(inflater, R.layout.stencil__fragment_checkout_payment_totals, null, false, bindingComponent);
  }
  @NonNull
  public static PaymentBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
    // The cast is needed because the base bind returns a plain ViewDataBinding.
    return (PaymentBinding) bind(bindingComponent, view, R.layout.stencil__fragment_checkout_payment_totals);
  }
}
