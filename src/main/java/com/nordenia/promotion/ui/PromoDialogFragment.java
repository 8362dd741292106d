/*
 * Shows an alert dialog with a single-line text field for a promotion code. OK trims the text and
 * passes it to the listener set through setmOnPromoAcceptedListener; cancel, empty text or a
 * missing listener passes nothing.
 */
package com.nordenia.promotion.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.nordenia.stencil.lib.R;

/**
 * Asks for a promotion code; a non-empty code is handed to the listener.
 */
public class PromoDialogFragment extends DialogFragment {

    public interface OnPromoAcceptedListener {
        void onAcceptPromo(String codePromo);
    }

    /**
     * Not kept with the fragment's saved state, so after the dialog is recreated it is null until
     * set again, and a code entered meanwhile is dropped.
     */
    private OnPromoAcceptedListener mOnPromoAcceptedListener;

    public void setmOnPromoAcceptedListener(OnPromoAcceptedListener listener) {
        mOnPromoAcceptedListener = listener;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText code = new EditText(getActivity());
        // The capital-letters flag is a hint to the soft keyboard; it does not convert typed text.
        code.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        code.setSingleLine(true);
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.promotion__promo_code_title)
                .setView(code)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Whitespace-only input trims to empty and is not reported, while " ab12 "
                        // is handed on as "ab12".
                        String value = code.getText().toString().trim();
                        if (value.length() > 0 && mOnPromoAcceptedListener != null) {
                            mOnPromoAcceptedListener.onAcceptPromo(value);
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
