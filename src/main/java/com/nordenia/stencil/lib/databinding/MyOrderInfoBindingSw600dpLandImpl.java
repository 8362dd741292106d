package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of layout-sw600dp-land/layout_myorder_shippig_information: the app ships that layout only in its default folder, so this
 * variant binds the same views as MyOrderInfoBindingImpl.
 */
public class MyOrderInfoBindingSw600dpLandImpl extends MyOrderInfoBindingImpl {

    public MyOrderInfoBindingSw600dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
