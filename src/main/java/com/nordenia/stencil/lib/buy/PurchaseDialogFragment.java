/*
 * Builds the alert shown when the subscription has expired from the hosting activity: the shared
 * alert title, the expiry message and a single OK button.
 */
package com.nordenia.stencil.lib.buy;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nordenia.stencil.lib.R;

/**
 * Tells the user that the subscription has expired.
 */
public class PurchaseDialogFragment extends DialogFragment {

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stencil__dialog_alert_title)
                .setMessage(R.string.stencil__purchase_expired)
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }
}
