package com.nordenia.shopfactor.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.Spinner;

/**
 * The spinner that lists the user's stored credit cards on the payment screens.
 */
public class CCSpinner extends Spinner {

    public CCSpinner(Context context) {
        super(context);
    }

    public CCSpinner(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public CCSpinner(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }
}
