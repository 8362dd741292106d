/*
 * A login user-name field that offers locally stored user names in a dropdown, shows a clear icon
 * at its right edge and hands focus to a paired PinView. A touch on the icon empties the text.
 * Other touches alternate between two modes: the dropdown with the soft keyboard suppressed, where
 * setKeyBoard saves the input type and switches to TYPE_NULL, and the keyboard with the saved
 * input type restored. The showKeyboard flag carries that alternation from one touch to the next
 * and is reset when focus leaves. Picking an item or losing focus moves focus to the PinView, and
 * regaining focus clears its pin.
 */
package com.nordenia.stencil.lib.ui.widget;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.text.InputType;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.Filterable;
import android.widget.ListAdapter;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

public class AutoCompleteTextViewLogin extends AutoCompleteTextView implements AdapterView.OnItemClickListener {

    private PinView pinView;
    private final Drawable xDrawable;
    /**
     * Intrinsic width of the clear icon, used as the touch zone measured from the right edge; it
     * stays 0 if no drawable was loaded.
     */
    private int width = 0;
    /**
     * True once setKeyBoard has hidden the keyboard for the dropdown, so the next non-icon touch
     * takes the keyboard branch and resets it.
     */
    private boolean showKeyboard = false;
    /**
     * Input type saved before switching to TYPE_NULL; 0 means nothing has been saved yet, and the
     * restore is then skipped.
     */
    private int originalInputType;
    private ArrayAdapter<String> adapterUserName;
    /**
     * Whether a non-icon touch in keyboard mode may request focus; changed through setFocus.
     */
    private boolean focus = true;

    public AutoCompleteTextViewLogin(Context context, AttributeSet attrs) {
        super(context, attrs);
        setThreshold(0);
        requestFocus();

        setOnItemClickListener(this);

        setDropDownVerticalOffset(1);

        setDropDownBackgroundResource(R.drawable.stencil__selector_dropdown);
        xDrawable = getResources().getDrawable(R.drawable.stencil__ic_clean);
        if (xDrawable != null) {
            width = xDrawable.getIntrinsicWidth();
            // Bounds must be set by hand because setCompoundDrawables draws the drawable with
            // whatever bounds it already has.
            xDrawable.setBounds(0, 0, width, xDrawable.getIntrinsicHeight());
            // The icon is shown only while the view is enabled, the same rule that setEnabled
            // applies later.
            setCompoundDrawables(null, null, isEnabled() ? xDrawable : null, null);
        }
    }

    public void setPinView(PinView pinView) {
        this.pinView = pinView;
    }

    public void setAuthModule(AuthenticatorService authenticatorModule) {
        try {
            // If localUsers throws, no adapter is set and hasItems stays false, so touches always
            // take the keyboard branch.
            List<String> userList = authenticatorModule.localUsers();
            adapterUserName = new ArrayAdapter<>(getContext(), R.layout.stencil_simple_dropdown_item, userList);

            // With exactly one user, the dropdown height is fixed at 3 times the dimension on
            // tablets and 2 times otherwise; any other count keeps the default height.
            if (userList.size() == 1) {
                if (isTablet()) {
                    setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 3);
                } else
                    setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 2);
            }

            setAdapter(adapterUserName);
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    public <T extends ListAdapter & Filterable> void setAdapterCustom(
            T adapter) {

        // Same one-item sizing with larger factors, 5 and 3. This adapter is not stored in
        // adapterUserName, so hasItems ignores it when onTouchEvent chooses the dropdown branch.
        if (adapter.getCount() == 1) {
            if (isTablet()) {
                setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 5);
            } else
                setDropDownHeight(getResources().getDimensionPixelSize(R.dimen.stencil__paddin_radio_button) * 3);
        }

        setInputType(InputType.TYPE_CLASS_TEXT);
        setAdapter(adapter);
    }

    @Override
    public void setEnabled(boolean enabled) {
        super.setEnabled(enabled);

        setCompoundDrawables(null, null, enabled ? xDrawable : null, null);
    }

    @SuppressLint("ClickableViewAccessibility")
    @Override
    public boolean onTouchEvent(MotionEvent event) {

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            float x = event.getX();

            // Left edge of the icon zone. For example, with a view width of 600, an icon width of
            // 48 and a right padding of 16, touches with x above 536 clear the text.
            int left = (getWidth() - (width + getPaddingRight()));

            // Touch on the clear icon empties the field
            if (isEnabled() && x > left) {
                this.setText("");
                // Returning here skips super.onTouchEvent, so the clear touch does not also move
                // the cursor.
                return true;
            } else {
                // The dropdown branch needs user names, focus and the keyboard not already hidden;
                // after it runs, showKeyboard is true and the next touch restores the keyboard.
                if (hasItems() && hasFocus() && !showKeyboard) {
                    showDropDown();
                    setKeyBoard();
                } else {
                    showKeyboard = false;
                    if (focus)
                        requestFocus();

                    Utils.showKeyboard(this);
                    if (originalInputType != 0) {
                        setInputType(originalInputType);
                    }
                }
            }
        }

        // Every touch except a clear-icon press still reaches the normal text-view handling.
        return super.onTouchEvent(event);
    }

    public void setFocus(boolean focus) {
        this.focus = focus;
    }

    /**
     * The current type is saved only when nonzero, so a repeated call, which would read TYPE_NULL
     * (0), does not overwrite the saved type.
     */
    public void setKeyBoard() {
        showKeyboard = true;
        int inputType = getInputType();
        if (inputType != 0) {
            originalInputType = inputType;
        }
        setInputType(InputType.TYPE_NULL);
        // The window mode change that follows casts the context to Activity, so this view must
        // live in an Activity context.
        Utils.hideKeyboard(this);
        ((Activity)getContext()).getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING | WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (pinView != null) {
            pinView.clearPin();
            pinView.requestFocus();
        }
    }

    @Override
    protected void onFocusChanged(boolean focused, int direction,
                                  Rect previouslyFocusedRect) {
        super.onFocusChanged(focused, direction, previouslyFocusedRect);
        if (pinView != null) {
            // On losing focus the keyboard is shown and focus goes to the PinView; on gaining
            // focus any entered pin is cleared.
            if (!focused) {
                Utils.showKeyboard(this);
                pinView.requestFocus();
                showKeyboard = false;
            } else
                pinView.clearPin();
        }
    }

    public boolean isTablet() {
        // Screen-size bits of LARGE or bigger count as a tablet.
        return (getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE;
    }

    private boolean hasItems() {
        return (adapterUserName != null && adapterUserName.getCount() > 0);
    }
}
