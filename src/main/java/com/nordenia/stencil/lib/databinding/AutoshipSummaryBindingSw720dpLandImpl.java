package com.nordenia.stencil.lib.databinding;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.View;

/**
 * Binding of layout-sw720dp-land/networkbuilder__fragment_autoship_summary: the app ships that layout only in its default folder, so this
 * variant binds the same views as AutoshipSummaryBindingImpl.
 */
public class AutoshipSummaryBindingSw720dpLandImpl extends AutoshipSummaryBindingImpl {

    public AutoshipSummaryBindingSw720dpLandImpl(@Nullable android.databinding.DataBindingComponent bindingComponent, @NonNull View root) {
        super(bindingComponent, root);
    }
}
