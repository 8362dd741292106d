/*
 * Horizontal bar with a search button and a single-line text field that fills the remaining width.
 * The button toggles the field between shown and gone, and each toggle reports the new state to
 * the listener. While the field is shown, every text change is passed on as a string. The view
 * starts collapsed before any listener can be attached, so no collapse callback fires for that
 * first state.
 */
package com.nordenia.partyplanning;

import android.content.Context;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;

/**
 * Search field of the cart: collapsed it shows only a search button; expanded it shows a text
 * field whose every change is reported to the listener.
 */
public class SearchView extends LinearLayout implements TextWatcher {

    /**
     * Receives the current search string after each edit, and each switch between collapsed and
     * expanded.
     */
    public interface OnTextSearchChangedListener {
        void onTextSearchChanged(String search);

        void onCollapsedChanged(boolean collapsed);
    }

    private final ImageButton searchButton;
    private final EditText searchText;
    private OnTextSearchChangedListener listener;

    public SearchView(Context context) {
        this(context, null);
    }

    public SearchView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        searchButton = new ImageButton(context);
        searchButton.setImageResource(android.R.drawable.ic_menu_search);
        searchText = new EditText(context);
        searchText.setSingleLine(true);
        addView(searchButton, new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT));
        // Zero width with weight one lets the field take all the space left beside the button.
        addView(searchText, new LayoutParams(0, LayoutParams.WRAP_CONTENT, 1));
        searchText.addTextChangedListener(this);
        searchButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passing the field's current visibility inverts it: a shown field collapses, a
                // gone one expands.
                updateViewsVisibility(searchText.getVisibility() == VISIBLE);
                if (searchText.getVisibility() == VISIBLE) {
                    searchText.requestFocus();
                }
            }
        });
        updateViewsVisibility(true);
    }

    public void setOnTextSearchChangedListener(OnTextSearchChangedListener listener) {
        this.listener = listener;
    }

    /** Collapsing clears the search text. */
    public void updateViewsVisibility(boolean collapsed) {
        // Clearing fires afterTextChanged, so the listener first receives an empty search, then
        // the collapse.
        if (collapsed && searchText.length() > 0) {
            searchText.setText("");
        }
        searchText.setVisibility(collapsed ? GONE : VISIBLE);
        if (listener != null) {
            listener.onCollapsedChanged(collapsed);
        }
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {
    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {
    }

    @Override
    public void afterTextChanged(Editable s) {
        if (listener != null) {
            listener.onTextSearchChanged(s.toString());
        }
    }
}
