package com.nordenia.stencil.lib.ui.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.PorterDuff;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

/**
 * Full-screen translucent dialog with no title that the user cannot cancel.
 */
public class LeapProgressDialog extends Dialog {
    //constructor
    public LeapProgressDialog(Context context) {
        super(context, android.R.style.Theme_Translucent_NoTitleBar);
        initView();
    }

    //constructor with custom theme
    public LeapProgressDialog(Context context, int theme) {
        super(context, theme);
        initView();
    }

    //inflate the layout and call findviewbyid stuff from dialog
    private void initView() {
        // Include the progress dialog layout
        setContentView(R.layout.stencil__dialog_leapprogress);

        ProgressBar progressBar = (ProgressBar) findViewById(R.id.stencil__dialog_progress);
        // Tints the spinner by multiplying it with stencil__blue.
        progressBar.getIndeterminateDrawable().
                setColorFilter(getContext().getResources().getColor(R.color.stencil__blue),
                        PorterDuff.Mode.MULTIPLY);

        // Not cancelable by the user
        setCancelable(false);

        ValidatorUtils
                .getAllPopupEditTextFromView(getWindow().getDecorView());
    }

    //don't allow to start search while loading..
    @Override
    public boolean onSearchRequested() {
        return false;
    }

    /**
     * Set text to display in the progress dialog
     *
     * @param text text that will be displayed in the dialog
     */
    public void setText(CharSequence text) {
        // The layout must contain a TextView with id android.R.id.text1.
        TextView content = (TextView) findViewById(android.R.id.text1);
        content.setText(text);
    }

    /**
     * Set text to display in the progress dialog
     *
     * @param resId integer ID of the string that will be displayed in the dialog
     */
    public void setText(int resId) {
        CharSequence text = getContext().getResources().getString(resId);
        setText(text);
    }
}
