/*
 * An edit text that writes every change to its text into the name of the bound presentation, and
 * that can be focused and clicked only while a presentation is bound. Each constructor registers
 * the watcher, so every way of creating the view keeps the name in step.
 */
package com.nordenia.stencil.lib.ui.presentations;

import android.content.Context;
import android.support.v7.widget.AppCompatEditText;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.AttributeSet;

import com.nordenia.stencil.lib.core.presentations.entity.Presentation;

public class PresentationNameEditText extends AppCompatEditText {
    private Presentation mPresentation;

    private TextWatcher textWatcher = new TextWatcher() {

        @Override
        public void beforeTextChanged(CharSequence charSequence, int start, int count, int after) {}

        @Override
        public void onTextChanged(CharSequence charSequence, int start, int before, int count) {}

        @Override
        public void afterTextChanged(Editable editable) {
            // Without a bound presentation, typed text goes nowhere.
            if (mPresentation != null) {
                mPresentation.name = editable.toString();
            }
        }
    };

    public PresentationNameEditText(Context context) {
        super(context);
        addTextChangedListener(textWatcher);
    }

    public PresentationNameEditText(Context context, AttributeSet attrs) {
        super(context, attrs);
        addTextChangedListener(textWatcher);
    }

    public PresentationNameEditText(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        addTextChangedListener(textWatcher);
    }

    /**
     * Passing null unbinds it: later text changes are ignored, and the field stops taking focus or
     * clicks.
     */
    public void setPresentation(Presentation presentation) {
        mPresentation = presentation;

        if (presentation == null) {
            setFocusable   (false);
            setFocusableInTouchMode(false);
            setClickable   (false);
        } else {
            setFocusable   (true);
            setFocusableInTouchMode(true);
            setClickable   (true);
        }
    }

}
