/*
 * Shows a price split across three text views inflated from a layout: integer part, two-digit
 * fraction and currency. Styling calls apply to all three alike.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;

import java.text.NumberFormat;
import java.util.Locale;

public class PriceView extends LinearLayout {
  TextView intPrice, decPrice, currPrice;

  public PriceView(Context context) {
    super(context);

    initView(context);
  }

  public PriceView(Context context, AttributeSet attrs) {
    super(context, attrs);

    initView(context);
  }

  public PriceView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);

    initView(context);
  }

  private void initView(Context context) {
    // Skipped in the layout editor, so there the three views stay null and the setters must not be
    // called.
    if (!isInEditMode()) {
      inflate(context, R.layout.stencil__view_priceview, this);
      intPrice = (TextView) findViewById(R.id.stencil__price_integer);
      decPrice = (TextView) findViewById(R.id.stencil__price_dec);
      currPrice = (TextView) findViewById(R.id.stencil__price_currency);
    }
  }

  public void setPrice(double price) {
    // US separators with exactly two decimals, then split at the point: 1234.5 gives "1,234.50",
    // so the integer view shows 1,234 and the decimal view 50; 0.5 gives 0 and 50.
    NumberFormat formatter = NumberFormat.getNumberInstance(Locale.US);
    formatter.setMinimumFractionDigits(2);
    formatter.setMaximumFractionDigits(2);
    formatter.setMinimumIntegerDigits(1);
    String output = formatter.format(price);

    intPrice.setText(output.substring(0, output.indexOf(".")));
    decPrice.setText(output.substring(output.indexOf(".") + 1));
  }

  public void setCurrency(String currency) {
    currPrice.setText(currency);
  }

  @SuppressWarnings("deprecation")
  public void setTextAppearance(int style) {
    intPrice.setTextAppearance(getContext(), style);
    decPrice.setTextAppearance(getContext(), style);
    currPrice.setTextAppearance(getContext(), style);
  }

  public void setTextColor(int color) {
    intPrice.setTextColor(color);
    decPrice.setTextColor(color);
    currPrice.setTextColor(color);
  }
}
