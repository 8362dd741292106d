package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;

import com.nordenia.stencil.lib.ui.resource.ListAdapterMenuRight;

/**
 * The catalogs' language menu: one section of language options.
 */
public class LanguageAdapter extends ListAdapterMenuRight {

    public LanguageAdapter(Context context) {
        super(context);
    }
}
