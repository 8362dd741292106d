package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;

import com.nordenia.stencil.lib.R;

import java.util.ArrayList;

/**
 * La vista del Pin de 6 digitos
 */
public class PinView extends LinearLayout implements PinEditText.OnNextFocusListener, View.OnKeyListener, View.OnFocusChangeListener {

    /**
     * Lista to save all EditText before Insert pin
     */
    private ArrayList<PinEditText> mListPin = new ArrayList<>();

    /**
     * Pin to insert on the fields
     */
    private String pin = "";

    /**
     * True while focus is being moved to the next field after a digit was entered
     */
    private boolean isNextFocus = false;

    /**
     * Interface to call when pin is full
     */
    private OnFullPinListener onFullPinListener;

    /**
     * Style
     * 0 = white
     * else = default
     */
    private int style;

    /**
     * Builds six PinEditText fields from one of two layouts. In edit mode nothing is inflated and
     * mListPin stays empty, so methods that read the first field must not run there.
     */
    public PinView(Context context, AttributeSet attrs) {
        super(context, attrs);

        if (!isInEditMode()) {

            //Instance layoutInflater to load the view
            LayoutInflater inflater = LayoutInflater.from(context);

            TypedArray styles = context.obtainStyledAttributes(attrs,
                    R.styleable.PinView);
            // Without the pinStyle attribute, the default 0 selects the white layout and the white
            // drawables.
            style = styles.getInt(R.styleable.PinView_pinStyle,
                    0);
            styles.recycle();

            if (style == 0) {
                inflater.inflate(R.layout.stencil__view_pin_white, this);
            } else {
                inflater.inflate(R.layout.stencil__view_pin, this);
            }

            int[] views = getViews();

            //Set on all EditText the listener
            for (int i = 0; i < views.length; i++) {
                // Both layouts must contain all six ids as PinEditText, or the cast or the calls
                // below fail.
                PinEditText txtPin = (PinEditText) findViewById(views[i]);
                txtPin.setOnNextFocusListener(this);
                txtPin.setOnKeyListener(this);
                txtPin.setOnFocusChangeListener(this);
                // The position equals the index in mListPin. nextFocus and onFocusChange rely on
                // this to find the field.
                txtPin.setPosition(i);
                mListPin.add(txtPin);
            }
        }
    }

    /**
     * Set listener to call when pin is full
     *
     * @param onPinCompleteListener
     */
    public void setOnFullPinListener(OnFullPinListener onPinCompleteListener) {
        this.onFullPinListener = onPinCompleteListener;
    }

    /**
     * Show keyboard on focus first edit text
     *
     * @param context
     */
    public void showKeyboard(Context context) {
        InputMethodManager imgr = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
        // Needs at least one field, so it fails in edit mode.
        imgr.showSoftInput(mListPin.get(0), InputMethodManager.SHOW_IMPLICIT);
        imgr.toggleSoftInput(InputMethodManager.SHOW_FORCED, InputMethodManager.HIDE_IMPLICIT_ONLY);
    }

    /**
     * @return ids of all EditText inside this view
     */
    private int[] getViews() {
        return new int[]{
                R.id.text_pin0, R.id.text_pin1, R.id.text_pin2,
                R.id.text_pin3, R.id.text_pin4, R.id.text_pin5
        };
    }

    @Override
    public void nextFocus(int position) {
        // The empty check covers edit mode, where no fields exist.
        if (mListPin.size() != 0) {
            //Append digit to pin
            pin += mListPin.get(position).getText().toString();

            // On the last field the listener fires with every field's text in order, e.g. "482913"
            // after six digits, and focus does not move.
            if (position == mListPin.size() - 1) {
                //If is the last pin field
                if (onFullPinListener != null)
                    onFullPinListener.onFullPin(this, pin);
            } else {
                //Next pin field need focus
                isNextFocus = true;
                // isNextFocus is set first because requestFocus runs onFocusChange, which would
                // otherwise treat the move as a tap and reset everything.
                mListPin.get(position + 1).requestFocus();
            }
        }
    }

    @Override
    public boolean onKey(View v, int keyCode, KeyEvent event) {
        // Delete on key down clears all fields and restarts at the first, instead of removing one
        // digit. Enter is consumed on every action except key down.
        if (event.getAction() == KeyEvent.ACTION_DOWN) {
            if (keyCode == KeyEvent.KEYCODE_DEL) {
                reset(true);
                return true;
            }
        } else {
            if (keyCode == KeyEvent.KEYCODE_ENTER) {
                return true;
            }
        }
        return false;
    }

    @Override
    @SuppressLint("NewApi")
    public void onFocusChange(View v, boolean hasfocus) {
        if (hasfocus) {
            // A field focused any other way than by nextFocus restarts entry. reset moves focus to
            // field 0, which runs this method again for field 0, so only that pass paints the
            // focused background. The tapped field then loses focus and shows as empty.
            if (!isNextFocus) {
                reset(true);

                if (((PinEditText) v).getPosition() == 0) {
                    if (style == 0) {
                        //White
                        v.setBackgroundResource(R.drawable.pinview_edit_text_focused_white);
                    } else {
                        v.setBackgroundResource(R.drawable.pinview_edit_text_focused);
                    }
                }
            } else {
                if (style == 0) {
                    //White
                    v.setBackgroundResource(R.drawable.pinview_edit_text_focused_white);
                } else {
                    v.setBackgroundResource(R.drawable.pinview_edit_text_focused);
                }
            }
            // Cleared on every focus gain, so only the one move requested by nextFocus skips the
            // reset.
            isNextFocus = false;
        } else {
            // On losing focus, the background shows whether the field holds text.
            String pin = ((PinEditText) v).getText().toString();

            if (pin.isEmpty()) {
                if (style == 0) {
                    //White
                    v.setBackgroundResource(R.drawable.pinview_edit_text_normal_white);
                } else {
                    v.setBackgroundResource(R.drawable.pinview_edit_text_normal);
                }
            } else {
                if (style == 0) {
                    //White
                    v.setBackgroundResource(R.drawable.pinview_edit_text_filled_white);
                } else {
                    v.setBackgroundResource(R.drawable.pinview_edit_text_filled);
                }
            }
        }
    }

    /**
     * Reset state of all fields, focusing the first one if requested
     *
     * @param start
     */
    private void reset(boolean start) {
        // start is false only from clearPin, which leaves focus where it is. With start true the
        // list must not be empty.
        pin = "";

        for (int i = 0; i < mListPin.size(); i++) {
            mListPin.get(i).setText("");

            if (style == 0) {
                //White
                mListPin.get(i).setBackgroundResource(R.drawable.pinview_edit_text_normal_white);
            } else {
                mListPin.get(i).setBackgroundResource(R.drawable.pinview_edit_text_normal);
            }

        }
        if (start)
            mListPin.get(0).requestFocus();
    }

    /**
     * Set pin
     *
     * @param pin
     */
    public void setPin(String pin) {
        // pin needs at least as many characters as there are fields, and extra characters are
        // ignored. Only the fields change. The entered pin keeps its value, so getPin and
        // isFullPin do not reflect this one.
        for (int i = 0; i < mListPin.size(); i++) {
            mListPin.get(i).setText(String.valueOf(pin.charAt(i)));
            if (style == 0) {
                //White
                mListPin.get(i).setBackgroundResource(R.drawable.pinview_edit_text_filled_white);
            } else {
                mListPin.get(i).setBackgroundResource(R.drawable.pinview_edit_text_filled);
            }
        }
    }

    /**
     * @return True if all pin is insert
     */
    public boolean isFullPin() {
        // Full means one character per field, e.g. length 6 for six fields.
        return pin.length() == mListPin.size();
    }

    /**
     * @return Pin insert by user if is fulll, else return empty.
     */
    public String getPin() {
        // A partial entry returns "" rather than the digits typed so far.
        return pin.length() == mListPin.size() ? pin : "";
    }

    /**
     * Remove all pin
     */
    public void clearPin() {
        reset(false);
    }

    public static interface OnFullPinListener {
        void onFullPin(View pinview, String pin);
    }
}
