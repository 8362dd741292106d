/*
 * Shows an indeterminate progress dialog whose message and back-button cancelability are set once
 * in newInstance. The message is kept in the fragment's argument bundle, so onCreateDialog can
 * read it again when the system recreates the fragment.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.DialogFragment;

/**
 * Indeterminate progress dialog with an optional message.
 */
public class MyProgressDialogFragment extends DialogFragment {

    private static final String ARG_MESSAGE = "message";
    private static final String ARG_CANCELABLE = "cancelable";

    public static MyProgressDialogFragment newInstance(String message) {
        // The one-argument form makes a dialog that the back button can't dismiss.
        return newInstance(message, false);
    }

    public static MyProgressDialogFragment newInstance(String message, boolean cancelable) {
        MyProgressDialogFragment fragment = new MyProgressDialogFragment();
        Bundle args = new Bundle();
        args.putString(ARG_MESSAGE, message);
        args.putBoolean(ARG_CANCELABLE, cancelable);
        fragment.setArguments(args);
        // Set on the fragment, this controls back-button dismissal; touches outside the dialog are
        // turned off separately in onCreateDialog.
        fragment.setCancelable(cancelable);
        return fragment;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        ProgressDialog dialog = new ProgressDialog(getActivity());
        dialog.setIndeterminate(true);
        String message = getArguments() != null ? getArguments().getString(ARG_MESSAGE) : null;
        // A null or empty message leaves only the spinner.
        if (message != null && message.length() > 0) {
            dialog.setMessage(message);
        }
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }
}
