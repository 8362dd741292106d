/*
 * Declares the shared binding for the checkout info layout: final references to that layout's
 * views, one nested binding for the totals section, and the OrderTotal currently bound. The
 * constructor stores the view references the subclasses pass in and registers the nested totals
 * binding, so subclasses do the view lookup and this class only holds the results. setOrderTotal
 * is left abstract, so each concrete layout variant decides how the value reaches its views, while
 * getOrderTotal reads the mOrderTotal field those subclasses fill. The static factories inflate or
 * bind the layout through DataBindingUtil, and the overloads without a DataBindingComponent use
 * DataBindingUtil's default component.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.ViewDataBinding;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

/**
 * Abstract because the two subclasses, CheckoutInfoBindingImpl and CheckoutInfoBindingLandImpl,
 * map different view hierarchies onto these same fields.
 */
public abstract class CheckoutInfoBinding extends ViewDataBinding {
  /**
   * Every view field is nullable because a variant may lack the view: CheckoutInfoBindingLandImpl
   * passes null for all of them except includeTotal, so code reaching these fields through this
   * type must null-check them first.
   */
  @android.support.annotation.Nullable
  public final android.support.v7.widget.AppCompatCheckBox checkBoxCreateBooking;

  @android.support.annotation.Nullable
  public final android.widget.LinearLayout contentBooking;

  /**
   * Nested binding for the view_totals layout; both subclasses supply it, and the constructor
   * registers it as a contained binding of this one.
   */
  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.databinding.TotalBinding includeTotal;

  @android.support.annotation.Nullable
  public final android.widget.LinearLayout partyplanningBillingAddressLayout;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingAddress1;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingAddress2;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingCity;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingCounty;

  @android.support.annotation.Nullable
  public final android.widget.Button partyplanningHostBillingLookupZip;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingState;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingZipcode;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostCustomerId;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostEmail;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostFirstname;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostLastname;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostPhone;

  @android.support.annotation.Nullable
  public final android.widget.RadioGroup partyplanningHostRdgBillingAddress;

  @android.support.annotation.Nullable
  public final android.widget.Button partyplanningHostSearchBtn;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingAddress1;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingAddress2;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingCity;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingCounty;

  @android.support.annotation.Nullable
  public final android.widget.Button partyplanningHostShippingLookupZip;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingState;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingZipcode;

  @android.support.annotation.Nullable
  public final com.nordenia.networkbuilder.ui.widget.PopupEditDate partyplanningPartyDate;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningPartyName;

  @android.support.annotation.Nullable
  public final android.support.v7.widget.AppCompatRadioButton rdbPPDifferentAddress;

  @android.support.annotation.Nullable
  public final android.support.v7.widget.AppCompatRadioButton rdbPPSameAddress;

  @android.support.annotation.Nullable
  public final android.widget.ScrollView scrollInfoCheckOut;

  @android.support.annotation.Nullable
  public final android.widget.Spinner stencilEnrollPersonalParties;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilEnrollPersonalSponsorId;

  @android.support.annotation.Nullable
  public final android.widget.TextView stencilEnrollPersonalSponsorIdTitle;

  @android.support.annotation.Nullable
  public final android.widget.LinearLayout stencilLinearFocus;

  @android.support.annotation.Nullable
  public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilMyorderGiftMessage;

  @android.support.annotation.Nullable
  public final com.nordenia.networkbuilder.ui.widget.PopupEditDate stencilMyorderPersonalBirthday;

  /**
   * Last value given to setOrderTotal, written by the subclasses and read by getOrderTotal; it
   * stays null until the first call and may be set back to null.
   */
  protected OrderTotal mOrderTotal;

  /**
   * _localFieldCount tells the base class how many observable slots to track. Both subclasses pass
   * 2: slot 0 holds the OrderTotal and slot 1 the included totals binding, matching the cases in
   * their onFieldChange.
   */
  protected CheckoutInfoBinding(@android.support.annotation.Nullable android.databinding.DataBindingComponent _bindingComponent, @android.support.annotation.Nullable android.view.View _root, int _localFieldCount
    , android.support.v7.widget.AppCompatCheckBox checkBoxCreateBooking
    , android.widget.LinearLayout contentBooking
    , com.nordenia.stencil.lib.databinding.TotalBinding includeTotal
    , android.widget.LinearLayout partyplanningBillingAddressLayout
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingAddress1
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingAddress2
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingCity
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingCounty
    , android.widget.Button partyplanningHostBillingLookupZip
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingState
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostBillingZipcode
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostCustomerId
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostEmail
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostFirstname
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostLastname
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostPhone
    , android.widget.RadioGroup partyplanningHostRdgBillingAddress
    , android.widget.Button partyplanningHostSearchBtn
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingAddress1
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingAddress2
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingCity
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingCounty
    , android.widget.Button partyplanningHostShippingLookupZip
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingState
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningHostShippingZipcode
    , com.nordenia.networkbuilder.ui.widget.PopupEditDate partyplanningPartyDate
    , com.nordenia.stencil.lib.ui.widget.PopupEditText partyplanningPartyName
    , android.support.v7.widget.AppCompatRadioButton rdbPPDifferentAddress
    , android.support.v7.widget.AppCompatRadioButton rdbPPSameAddress
    , android.widget.ScrollView scrollInfoCheckOut
    , android.widget.Spinner stencilEnrollPersonalParties
    , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilEnrollPersonalSponsorId
    , android.widget.TextView stencilEnrollPersonalSponsorIdTitle
    , android.widget.LinearLayout stencilLinearFocus
    , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilMyorderGiftMessage
    , com.nordenia.networkbuilder.ui.widget.PopupEditDate stencilMyorderPersonalBirthday
  ) {
    super(_bindingComponent, _root, _localFieldCount);
    this.checkBoxCreateBooking = checkBoxCreateBooking;
    this.contentBooking = contentBooking;
    this.includeTotal = includeTotal;
    // Marks this binding as the parent of the totals binding, so rebind requests from the nested
    // binding are routed through this one. It must come after the assignment above, because it
    // reads this.includeTotal.
    setContainedBinding(this.includeTotal);
    this.partyplanningBillingAddressLayout = partyplanningBillingAddressLayout;
    this.partyplanningHostBillingAddress1 = partyplanningHostBillingAddress1;
    this.partyplanningHostBillingAddress2 = partyplanningHostBillingAddress2;
    this.partyplanningHostBillingCity = partyplanningHostBillingCity;
    this.partyplanningHostBillingCounty = partyplanningHostBillingCounty;
    this.partyplanningHostBillingLookupZip = partyplanningHostBillingLookupZip;
    this.partyplanningHostBillingState = partyplanningHostBillingState;
    this.partyplanningHostBillingZipcode = partyplanningHostBillingZipcode;
    this.partyplanningHostCustomerId = partyplanningHostCustomerId;
    this.partyplanningHostEmail = partyplanningHostEmail;
    this.partyplanningHostFirstname = partyplanningHostFirstname;
    this.partyplanningHostLastname = partyplanningHostLastname;
    this.partyplanningHostPhone = partyplanningHostPhone;
    this.partyplanningHostRdgBillingAddress = partyplanningHostRdgBillingAddress;
    this.partyplanningHostSearchBtn = partyplanningHostSearchBtn;
    this.partyplanningHostShippingAddress1 = partyplanningHostShippingAddress1;
    this.partyplanningHostShippingAddress2 = partyplanningHostShippingAddress2;
    this.partyplanningHostShippingCity = partyplanningHostShippingCity;
    this.partyplanningHostShippingCounty = partyplanningHostShippingCounty;
    this.partyplanningHostShippingLookupZip = partyplanningHostShippingLookupZip;
    this.partyplanningHostShippingState = partyplanningHostShippingState;
    this.partyplanningHostShippingZipcode = partyplanningHostShippingZipcode;
    this.partyplanningPartyDate = partyplanningPartyDate;
    this.partyplanningPartyName = partyplanningPartyName;
    this.rdbPPDifferentAddress = rdbPPDifferentAddress;
    this.rdbPPSameAddress = rdbPPSameAddress;
    this.scrollInfoCheckOut = scrollInfoCheckOut;
    this.stencilEnrollPersonalParties = stencilEnrollPersonalParties;
    this.stencilEnrollPersonalSponsorId = stencilEnrollPersonalSponsorId;
    this.stencilEnrollPersonalSponsorIdTitle = stencilEnrollPersonalSponsorIdTitle;
    this.stencilLinearFocus = stencilLinearFocus;
    this.stencilMyorderGiftMessage = stencilMyorderGiftMessage;
    this.stencilMyorderPersonalBirthday = stencilMyorderPersonalBirthday;
  }
  /**
   * Each subclass registers the new value for change tracking, stores it in mOrderTotal, sets
   * dirty bit 0x1 and requests a rebind. The value is then pushed into includeTotal during the
   * next executeBindings pass, not at once, and null is accepted.
   */
  public abstract void setOrderTotal(@android.support.annotation.Nullable OrderTotal orderTotal);
  @android.support.annotation.Nullable
  public OrderTotal getOrderTotal() {
    // Returns the value most recently stored by setOrderTotal, or null if it has never been
    // called.
    return mOrderTotal;
  }
  /**
   * Inflates with DataBindingUtil's default component. attachToRoot follows LayoutInflater: when
   * true, the inflated view is added to root.
   */
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot) {
    return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * Inflates with no parent and without attaching, so the caller must add getRoot() to a container
   * itself.
   */
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater) {
    return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * Binds a view that is already inflated, using the default component; the view must be the root
   * of this checkout info layout.
   */
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding bind(@android.support.annotation.NonNull android.view.View view) {
    return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
  }
  /**
   * The layout id is fixed, and the data binding library, not this class, decides which concrete
   * subclass it builds for the hierarchy it inflates.
   */
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.view.ViewGroup root, boolean attachToRoot, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
    // The layout id comes from the com.nordenia.level R class, not from com.nordenia.stencil.lib.R
    // as most view ids in the subclasses do.
    return android.databinding.DataBindingUtil.<CheckoutInfoBinding>inflate(inflater, com.nordenia.level.R.layout.partyplanning__fragment_check_out_cart_info, root, attachToRoot, bindingComponent);
  }
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding inflate(@android.support.annotation.NonNull android.view.LayoutInflater inflater, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
    // A null root with attachToRoot false returns a detached view; the four-argument overload with
    // root null would behave the same way.
    return android.databinding.DataBindingUtil.<CheckoutInfoBinding>inflate(inflater, com.nordenia.level.R.layout.partyplanning__fragment_check_out_cart_info, null, false, bindingComponent);
  }
  /**
   * Hands the fixed layout id to the base class's bind so the library can pick the binding class
   * for the view. The cast assumes that class is a CheckoutInfoBinding subclass.
   */
  @android.support.annotation.NonNull
  public static CheckoutInfoBinding bind(@android.support.annotation.NonNull android.view.View view, @android.support.annotation.Nullable android.databinding.DataBindingComponent bindingComponent) {
    return (CheckoutInfoBinding)bind(bindingComponent, view, com.nordenia.level.R.layout.partyplanning__fragment_check_out_cart_info);
  }
}
