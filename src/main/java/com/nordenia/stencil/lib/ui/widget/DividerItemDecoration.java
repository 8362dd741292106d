package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;

/**
 * Divider between the rows of a list, drawn in the theme's list divider.
 */
public class DividerItemDecoration extends android.support.v7.widget.DividerItemDecoration {

    public DividerItemDecoration(Context context, int orientation) {
        super(context, orientation);
    }
}
