/*
 * Declares the typed handle to the checkout payment layout. It has one public final field per view
 * that the layout variants expose, plus the OrderTotal that feeds the included totals section.
 * Concrete subclasses pick the views out of the inflated tree and pass them to the protected
 * constructor. They pass null for views their variant lacks and implement setOrderTotal. Callers
 * get an instance through the static inflate or bind methods, which all reach DataBindingUtil with
 * the payment layout resource and, unless one is given, the default binding component.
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
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.level.R;
import com.nordenia.networkbuilder.core.common.entity.OrderTotal;
import com.nordenia.networkbuilder.ui.widget.PopupEditDate;
import com.nordenia.shopfactor.ui.CCSpinner;
import com.nordenia.stencil.lib.ui.widget.PopupEditAdapter;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

public abstract class CheckoutPaymentBinding extends ViewDataBinding {
  /**
   * Fields marked Nullable are missing from at least one variant. The default variant passes null
   * for includeBtnCard, sponsorshipPaymentTv and the four card images, and the sw600dp-land
   * variant passes null for paymentInfoLayout, so callers must check before use.
   */
  @Nullable
  public final View includeBtnCard;
  @Nullable
  public final TotalBinding includeTotal;
  @NonNull
  public final LinearLayout layoutCreditCardSelection;
  @Nullable
  public final LinearLayout paymentInfoLayout;
  @Nullable
  public final TextView sponsorshipPaymentTv;
  @NonNull
  public final PopupEditAdapter stencilPaymentCardType;
  @NonNull
  public final PopupEditText stencilPaymentCreditCardName;
  @NonNull
  public final PopupEditText stencilPaymentCreditCardNumber;
  @NonNull
  public final CCSpinner stencilPaymentCreditCards;
  @NonNull
  public final PopupEditDate stencilPaymentExpDate;
  @Nullable
  public final ImageView stencilPaymentImageAmex;
  @Nullable
  public final ImageView stencilPaymentImageDiscover;
  @Nullable
  public final ImageView stencilPaymentImageMastercard;
  @Nullable
  public final ImageView stencilPaymentImageVisa;
  @NonNull
  public final Button stencilPaymentNewCard;
  @NonNull
  public final TextView stencilPaymentSelectCc;
  @NonNull
  public final TextView stencilPaymentAmount;
  @NonNull
  public final PopupEditText stencilPaymentVerification;
  /**
   * Holds the last value given to setOrderTotal and is null until then. getOrderTotal returns it,
   * and each subclass's executeBindings reads it to feed the totals section.
   */
  @Nullable
  protected OrderTotal mOrderTotal;

  /**
   * The parameter order differs from the field order: stencilPaymentAmount comes right after
   * sponsorshipPaymentTv. Subclasses pass views by position, so they must follow this list and not
   * the field list. localFieldCount sizes the base class's table of observed objects.
   */
  protected CheckoutPaymentBinding(@Nullable DataBindingComponent bindingComponent, @Nullable View root_, int localFieldCount,
      View includeBtnCard, TotalBinding includeTotal,
      LinearLayout layoutCreditCardSelection, LinearLayout paymentInfoLayout, TextView sponsorshipPaymentTv,
      TextView stencilPaymentAmount, PopupEditAdapter stencilPaymentCardType,
      PopupEditText stencilPaymentCreditCardName, PopupEditText stencilPaymentCreditCardNumber,
      CCSpinner stencilPaymentCreditCards, PopupEditDate stencilPaymentExpDate,
      ImageView stencilPaymentImageAmex, ImageView stencilPaymentImageDiscover,
      ImageView stencilPaymentImageMastercard, ImageView stencilPaymentImageVisa, Button stencilPaymentNewCard,
      TextView stencilPaymentSelectCc, PopupEditText stencilPaymentVerification) {
    super(bindingComponent, root_, localFieldCount);
    this.includeBtnCard = includeBtnCard;
    this.includeTotal = includeTotal;
    // Makes the included totals binding a child of this one, so its rebind requests go through
    // this binding; both subclasses then execute it from their own executeBindings.
    setContainedBinding(this.includeTotal);
    this.layoutCreditCardSelection = layoutCreditCardSelection;
    this.paymentInfoLayout = paymentInfoLayout;
    this.sponsorshipPaymentTv = sponsorshipPaymentTv;
    this.stencilPaymentCardType = stencilPaymentCardType;
    this.stencilPaymentCreditCardName = stencilPaymentCreditCardName;
    this.stencilPaymentCreditCardNumber = stencilPaymentCreditCardNumber;
    this.stencilPaymentCreditCards = stencilPaymentCreditCards;
    this.stencilPaymentExpDate = stencilPaymentExpDate;
    this.stencilPaymentImageAmex = stencilPaymentImageAmex;
    this.stencilPaymentImageDiscover = stencilPaymentImageDiscover;
    this.stencilPaymentImageMastercard = stencilPaymentImageMastercard;
    this.stencilPaymentImageVisa = stencilPaymentImageVisa;
    this.stencilPaymentNewCard = stencilPaymentNewCard;
    this.stencilPaymentSelectCc = stencilPaymentSelectCc;
    this.stencilPaymentAmount = stencilPaymentAmount;
    this.stencilPaymentVerification = stencilPaymentVerification;
  }
  /**
   * Each subclass stores the value in mOrderTotal, starts observing it, sets a dirty bit and
   * requests a rebind that later forwards the value to includeTotal.
   */
  public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);
  @Nullable
  public OrderTotal getOrderTotal() {
    return mOrderTotal;
  }

  @NonNull
  public static CheckoutPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
    // These overloads only fill in the default binding component; the single-argument inflate also
    // uses a null parent without attaching.
    return inflate(inflater, root, attachToRoot, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutPaymentBinding inflate(@NonNull LayoutInflater inflater) {
    return inflate(inflater, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutPaymentBinding bind(@NonNull View view) {
    return bind(view, DataBindingUtil.getDefaultComponent());
  }
  @NonNull
  public static CheckoutPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable DataBindingComponent bindingComponent) {
    // Root may be null. As with LayoutInflater, attachToRoot decides whether the inflated tree is
    // added to root or only used for its layout parameters.
    return DataBindingUtil.<CheckoutPaymentBinding>inflate(inflater, R.layout.stencil__fragment_checkout_payment, root, attachToRoot, bindingComponent);
  }
  @NonNull
  public static CheckoutPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable DataBindingComponent bindingComponent) {
    return DataBindingUtil.<CheckoutPaymentBinding>inflate(inflater, R.layout.stencil__fragment_checkout_payment, null, false, bindingComponent);
  }
  @NonNull
  public static CheckoutPaymentBinding bind(@NonNull View view, @Nullable DataBindingComponent bindingComponent) {
    // Binds an already inflated view instead of inflating one. The cast assumes the view was
    // inflated from the payment layout.
    return (CheckoutPaymentBinding)bind(bindingComponent, view, R.layout.stencil__fragment_checkout_payment);
  }
}
