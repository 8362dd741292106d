/*
 * Declares the views of the stencil__fragment_autoship_payment layout as public final fields and
 * holds the bound OrderTotal. Subclasses supply the views through the constructor and implement
 * setOrderTotal. The static inflate and bind methods all resolve that one layout id. The overloads
 * without a component fill in DataBindingUtil's default component and then call the overloads that
 * take one. The included totals binding is registered as contained, so its pending work is tied to
 * this binding.
 */
package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.networkbuilder.core.common.entity.OrderTotal;

public abstract class AutoshipPaymentBinding extends android.databinding.ViewDataBinding {

    // views

    @NonNull
    public final android.widget.ImageView imgAddCard;
    @NonNull
    public final android.widget.ImageView imgReaderCard;
    /**
     * Child binding for the included view_totals layout; the subclasses shown read it without a
     * null check.
     */
    @Nullable
    public final TotalBinding includeTotal;
    @NonNull
    public final android.widget.LinearLayout linearInfoBilling;
    /**
     * May be null: the default-configuration subclass passes null here because its layout has no
     * progress view, while the sw600dp-land subclass supplies one.
     */
    @Nullable
    public final com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilPaymentCardType;
    @NonNull
    public final com.nordenia.networkbuilder.ui.widget.PopupEditDate stencilPaymentExpDate;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilPaymentVerification;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtAdapterAutoshipCard;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtAdapterInputCard;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderAddress1;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderAddress2;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderCity;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtOrderCountries;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderName;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtOrderState;
    @NonNull
    public final com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderZip;
    // variables
    @Nullable
    protected OrderTotal mOrderTotal;

    /**
     * localFieldCount sets how many observable local fields the binding tracks; the subclasses
     * pass 2, one for the OrderTotal and one for includeTotal.
     */
    protected AutoshipPaymentBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @Nullable View root, int localFieldCount
        , android.widget.ImageView imgAddCard
        , android.widget.ImageView imgReaderCard
        , TotalBinding includeTotal
        , android.widget.LinearLayout linearInfoBilling
        , com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress
        , com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilPaymentCardType
        , com.nordenia.networkbuilder.ui.widget.PopupEditDate stencilPaymentExpDate
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilPaymentVerification
        , com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtAdapterAutoshipCard
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtAdapterInputCard
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderAddress1
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderAddress2
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderCity
        , com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtOrderCountries
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderName
        , com.nordenia.stencil.lib.ui.widget.PopupEditAdapter stencilTxtOrderState
        , com.nordenia.stencil.lib.ui.widget.PopupEditText stencilTxtOrderZip
        ) {
        super(bindingComponent, root, localFieldCount);
        this.imgAddCard = imgAddCard;
        this.imgReaderCard = imgReaderCard;
        this.includeTotal = includeTotal;
        // Links the included binding to this one so they are treated together, which lets the
        // subclasses' invalidateAll and hasPendingBindings also reach into it.
        setContainedBinding(this.includeTotal);
        this.linearInfoBilling = linearInfoBilling;
        this.networkbuilderMyorderProgress = networkbuilderMyorderProgress;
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
     * Each layout configuration implements this to register the value, mark it dirty and schedule
     * a rebind.
     */
    public abstract void setOrderTotal(@Nullable OrderTotal orderTotal);
    @Nullable
    public OrderTotal getOrderTotal() {
        return mOrderTotal;
    }
    @NonNull
    public static AutoshipPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        // Delegates to the four-argument overload using the default component, which may be null
        // if none was configured.
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static AutoshipPaymentBinding inflate(@NonNull LayoutInflater inflater) {
        // Inflates without a parent and without attaching, through the two-argument overload.
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static AutoshipPaymentBinding bind(@NonNull View view) {
        // The view must already be the root of this layout, or the cast in the two-argument bind
        // fails.
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static AutoshipPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // DataBindingUtil chooses the concrete subclass that matches the resource configuration
        // for this layout id.
        return android.databinding.DataBindingUtil.<AutoshipPaymentBinding>inflate(inflater, com.nordenia.stencil.lib.R.layout.stencil__fragment_autoship_payment, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static AutoshipPaymentBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The null parent and false attach mean the caller must add the returned root view to a
        // hierarchy.
        return android.databinding.DataBindingUtil.<AutoshipPaymentBinding>inflate(inflater, com.nordenia.stencil.lib.R.layout.stencil__fragment_autoship_payment, null, false, bindingComponent);
    }
    @NonNull
    public static AutoshipPaymentBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The base bind returns a ViewDataBinding, so the cast narrows it to this type; a view
        // inflated from another layout would make it throw.
        return (AutoshipPaymentBinding) bind(bindingComponent, view, com.nordenia.stencil.lib.R.layout.stencil__fragment_autoship_payment);
    }
}
