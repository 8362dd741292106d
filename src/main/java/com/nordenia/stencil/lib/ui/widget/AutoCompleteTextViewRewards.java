/*
 * Opens its suggestion list when it gains focus, even with the field empty.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.graphics.Rect;
import android.support.v7.widget.AppCompatAutoCompleteTextView;
import android.util.AttributeSet;

/**
 * Search field of the rewards list: shows its suggestions as soon as it gets focus.
 */
public class AutoCompleteTextViewRewards extends AppCompatAutoCompleteTextView {

    public AutoCompleteTextViewRewards(Context context) {
        super(context);
    }

    public AutoCompleteTextViewRewards(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    public boolean enoughToFilter() {
        // Always true, so text of any length, including none, is enough to filter.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        // The dropdown is shown only when an adapter exists and the window is visible. Filtering
        // the current text first fills the list before it opens.
        if (focused && getAdapter() != null && getWindowVisibility() == VISIBLE) {
            performFiltering(getText(), 0);
            showDropDown();
        }
    }
}
