/*
 * Holds the shared view references, the OrderTotal variable and the inflate and bind entry points
 * for the networkbuilder__fragment_myorder_products layout, and leaves the binding logic to
 * subclasses. Each subclass passes its layout variant's views, or null where that variant lacks a
 * view, into the protected constructor. Subclasses implement setOrderTotal by storing into
 * mOrderTotal, which getOrderTotal reads back. The overloads that take no component fill in the
 * library's default DataBindingComponent and delegate to the overloads that take one.
 */
package com.nordenia.stencil.lib.databinding;

import android.databinding.ViewDataBinding;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.nordenia.level.R;

public abstract class ProductBinding extends ViewDataBinding {
    /**
     * Fields marked Nullable may receive null from a subclass constructor when its layout does not
     * map that view, so callers must check them before use.
     */
    @Nullable
    public final com.nordenia.stencil.lib.databinding.TotalBinding includeTotal;
    @Nullable
    public final android.widget.LinearLayout firstLayout;
    @Nullable
    public final android.view.View include;
    @Nullable
    public final android.view.View layoutChunkTotalButtons;
    @Nullable
    public final android.view.View layoutInclude;
    @NonNull
    public final android.widget.LinearLayout layoutNoContentMyorderProducts;
    @NonNull
    public final android.view.View networkbuilderMyorderProductsList;
    @Nullable
    public final com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress;
    @NonNull
    public final android.support.v7.widget.SearchView networkbuilderMyorderSearchview;
    @Nullable
    public final android.support.v7.widget.SwitchCompat switchProductsFilter;
    // variables
    protected com.nordenia.networkbuilder.core.common.entity.OrderTotal mOrderTotal;

    protected ProductBinding(@Nullable android.databinding.DataBindingComponent bindingComponent, @Nullable View root, int localFieldCount
        , android.widget.LinearLayout firstLayout
        , android.view.View include
        , com.nordenia.stencil.lib.databinding.TotalBinding includeTotal
        , android.view.View layoutChunkTotalButtons
        , android.view.View layoutInclude
        , android.widget.LinearLayout layoutNoContentMyorderProducts
        , android.view.View networkbuilderMyorderProductsList
        , com.nordenia.stencil.lib.ui.widget.ProgressView networkbuilderMyorderProgress
        , android.support.v7.widget.SearchView networkbuilderMyorderSearchview
        , android.support.v7.widget.SwitchCompat switchProductsFilter
        ) {
        // localFieldCount sizes the base's table of observed fields; the subclasses pass 2, one
        // for the total and one for the include.
        super(bindingComponent, root, localFieldCount);
        this.firstLayout = firstLayout;
        this.include = include;
        this.includeTotal = includeTotal;
        // Links the included binding to this one, so its rebind requests are routed through this
        // binding.
        setContainedBinding(this.includeTotal);
        this.layoutChunkTotalButtons = layoutChunkTotalButtons;
        this.layoutInclude = layoutInclude;
        this.layoutNoContentMyorderProducts = layoutNoContentMyorderProducts;
        this.networkbuilderMyorderProductsList = networkbuilderMyorderProductsList;
        this.networkbuilderMyorderProgress = networkbuilderMyorderProgress;
        this.networkbuilderMyorderSearchview = networkbuilderMyorderSearchview;
        this.switchProductsFilter = switchProductsFilter;
    }
    /**
     * Implementations must assign mOrderTotal, because getOrderTotal reads only that field.
     */
    public abstract void setOrderTotal(@Nullable com.nordenia.networkbuilder.core.common.entity.OrderTotal OrderTotal);
    @Nullable
    public com.nordenia.networkbuilder.core.common.entity.OrderTotal getOrderTotal() {
        return mOrderTotal;
    }
    @NonNull
    public static ProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot) {
        return inflate(inflater, root, attachToRoot, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProductBinding inflate(@NonNull LayoutInflater inflater) {
        return inflate(inflater, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProductBinding bind(@NonNull View view) {
        return bind(view, android.databinding.DataBindingUtil.getDefaultComponent());
    }
    @NonNull
    public static ProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable ViewGroup root, boolean attachToRoot, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // Each inflate path ends in this overload or the next, and both name the same layout
        // resource. The variant resolved for the current configuration therefore determines which
        // subclass is returned.
        return android.databinding.DataBindingUtil.<ProductBinding>inflate(inflater, R.layout.networkbuilder__fragment_myorder_products, root, attachToRoot, bindingComponent);
    }
    @NonNull
    public static ProductBinding inflate(@NonNull LayoutInflater inflater, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        return android.databinding.DataBindingUtil.<ProductBinding>inflate(inflater, R.layout.networkbuilder__fragment_myorder_products, null, false, bindingComponent);
    }
    @NonNull
    public static ProductBinding bind(@NonNull View view, @Nullable android.databinding.DataBindingComponent bindingComponent) {
        // The cast holds only for views inflated from this layout.
        return (ProductBinding)bind(bindingComponent, view, R.layout.networkbuilder__fragment_myorder_products);
    }
}
