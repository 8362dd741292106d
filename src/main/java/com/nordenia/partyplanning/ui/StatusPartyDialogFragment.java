/*
 * Builds a plain alert that lists the legend from a string array, with item taps ignored and an OK
 * button. onStart pins the dialog window to the top of the screen and moves it down by the offset
 * given to setHeightButton. That offset must be set before the dialog starts for it to apply.
 */
package com.nordenia.partyplanning.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.WindowManager;

import com.nordenia.stencil.lib.R;

/**
 * Legend of the party states shown in the party lists, placed just below the help button that
 * opened it.
 */
public class StatusPartyDialogFragment extends DialogFragment {
    public static final String TAG = "StatusPartyDialogFragment";
    /**
     * Vertical window offset from the top; 0 if never set, which puts the dialog at the very top.
     */
    private int heightButton;

    public static StatusPartyDialogFragment newInstance() {
        return new StatusPartyDialogFragment();
    }

    public void setHeightButton(int heightButton) {
        this.heightButton = heightButton;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.partyplanning__status_party_title)
                .setItems(R.array.partyplanning__status_party_legend, null)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    @Override
    public void onStart() {
        super.onStart();
        // The window exists only once the dialog has been created, so without one the placement is
        // skipped.
        if (getDialog() != null && getDialog().getWindow() != null) {
            WindowManager.LayoutParams params = getDialog().getWindow().getAttributes();
            params.gravity = Gravity.TOP;
            params.y = heightButton;
            getDialog().getWindow().setAttributes(params);
        }
    }
}
