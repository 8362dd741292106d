/*
 * An EditText limited to one character that carries an integer position. Its text watcher calls
 * the OnNextFocusListener with that position whenever the text is non-empty after a change. A
 * container holding several of these fields can use that call to move focus on. The position
 * starts at 0 until setPosition is called.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.util.AttributeSet;

/**
 * One digit field of a PIN view: knows its position and reports when its digit is typed.
 */
public class PinEditText extends AppCompatEditText {

    public interface OnNextFocusListener {
        void nextFocus(int position);
    }

    private int position;
    private OnNextFocusListener onNextFocusListener;

    public PinEditText(Context context) {
        this(context, null);
    }

    public PinEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        // LengthFilter(1) rejects input past one character, so a second key press on a full field
        // changes nothing.
        setFilters(new InputFilter[] { new InputFilter.LengthFilter(1) });
        addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Clearing the field leaves it empty, so nothing is reported. Setting a digit in
                // code is also reported, because the watcher sees every text change.
                if (s.length() > 0 && onNextFocusListener != null)
                    onNextFocusListener.nextFocus(position);
            }
        });
    }

    public void setOnNextFocusListener(OnNextFocusListener listener) {
        onNextFocusListener = listener;
    }

    public int getPosition() {
        return position;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
