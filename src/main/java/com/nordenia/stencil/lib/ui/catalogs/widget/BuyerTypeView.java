/*
 * Shows the first letter of a buyer type, upper-cased in the default locale, over a background
 * drawable that CustomerTypes picks for that type.
 */
package com.nordenia.stencil.lib.ui.catalogs.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.widget.TextView;

import com.nordenia.stencil.lib.core.catalogs.entity.CustomerTypes;

import java.util.Locale;

/**
 * Badge of a buyer type: its initial on the type's background.
 */
public class BuyerTypeView extends TextView {

    public BuyerTypeView(Context context) {
        super(context);
        setGravity(Gravity.CENTER);
    }

    public BuyerTypeView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setGravity(Gravity.CENTER);
    }

    public void setBuyerType(String buyerType) {
        // An empty type gives an empty label. The type must not be null, since length() is called
        // on it.
        setText(buyerType.length() > 0 ? buyerType.substring(0, 1).toUpperCase(Locale.getDefault()) : "");
        setBackgroundDrawable(CustomerTypes.getDrawableForCustomerType(getContext(), buyerType));
    }
}
