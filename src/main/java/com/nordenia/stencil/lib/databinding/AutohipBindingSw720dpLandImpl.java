package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of layout-sw720dp-land/networkbuilder__fragment_autoship_order: the app ships that layout only in its default folder, so this
 * variant binds the same views as AutohipBindingImpl.
 */
public class AutohipBindingSw720dpLandImpl extends AutohipBindingImpl {

    public AutohipBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
