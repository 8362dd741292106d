/*
 * Shows an editable text field prefilled from the arguments. It reports the final text when OK is
 * pressed, and reports cancellation both for the Cancel button and for a cancel such as the back
 * key. Each callback is skipped when no listener is set.
 */
package com.nordenia.stencil.lib.ui.drawingtool.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.widget.EditText;

/**
 * Asks for the text to place on the drawing.
 */
public class RequestTextDialog extends DialogFragment {

    private static final String ARG_TEXT = "text";

    public interface OnRequestTextListener {
        void onRequestTextConfirmed(String text);

        void onRequestTextCancelled();
    }

    private OnRequestTextListener listener;

    public static RequestTextDialog newInstance(String text) {
        RequestTextDialog dialog = new RequestTextDialog();
        Bundle args = new Bundle();
        // Keeping the text in the arguments lets onCreateDialog find it again after the fragment
        // is recreated.
        args.putString(ARG_TEXT, text);
        dialog.setArguments(args);
        return dialog;
    }

    public void setOnRequestTextListener(OnRequestTextListener listener) {
        this.listener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText editText = new EditText(getActivity());
        // A null argument gives an empty field.
        editText.setText(getArguments().getString(ARG_TEXT));
        return new AlertDialog.Builder(getActivity())
                .setView(editText)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (listener != null)
                            listener.onRequestTextConfirmed(editText.getText().toString());
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // A button press dismisses the dialog rather than cancelling it, so
                        // onCancel does not run as well and the listener hears about it once.
                        if (listener != null)
                            listener.onRequestTextCancelled();
                    }
                })
                .create();
    }

    @Override
    public void onCancel(DialogInterface dialog) {
        // Covers cancels that come from the back key or a touch outside, which fire no button
        // callback.
        super.onCancel(dialog);
        if (listener != null)
            listener.onRequestTextCancelled();
    }
}
