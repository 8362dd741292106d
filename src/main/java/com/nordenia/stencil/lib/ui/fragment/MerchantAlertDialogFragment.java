/*
 * Asks, with a titled message, whether to request a merchant account. OK builds a
 * MerchantAccountRequestFragment with "from_main" set to true and adds it through the host
 * activity. Cancel only closes the dialog.
 */
package com.nordenia.stencil.lib.ui.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nordenia.networkbuilder.ui.cashcarry.account.MerchantAccountRequestFragment;
import com.nordenia.stencil.lib.R;

/**
 * Offers a user without a merchant account to request one; accepting opens the request form.
 */
public class MerchantAlertDialogFragment extends DialogFragment {

    public static MerchantAlertDialogFragment newInstance() {
        return new MerchantAlertDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        return new AlertDialog.Builder(getActivity())
                .setTitle(R.string.stencil__merchant_account_request)
                .setMessage(R.string.stencil__merchant_account_alert)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The host activity must be a BaseFragmentActivity, since the handler
                        // casts to it to add the form. Any other host fails with
                        // ClassCastException on OK.
                        MerchantAccountRequestFragment fragment = new MerchantAccountRequestFragment();
                        Bundle bundle = new Bundle();
                        bundle.putBoolean("from_main", true);
                        fragment.setArguments(bundle);
                        ((BaseFragmentActivity) getActivity()).addFragment(fragment);
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }
}
