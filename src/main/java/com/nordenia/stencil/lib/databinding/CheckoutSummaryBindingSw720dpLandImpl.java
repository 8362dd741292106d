package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of layout-sw720dp-land/cashcarry__layout_check_out_summary: the app ships that layout only in its default folder, so this
 * variant binds the same views as CheckoutSummaryBindingImpl.
 */
public class CheckoutSummaryBindingSw720dpLandImpl extends CheckoutSummaryBindingImpl {

    public CheckoutSummaryBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
