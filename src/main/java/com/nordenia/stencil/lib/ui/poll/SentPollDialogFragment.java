/*
 * Dialog fragment that builds a plain alert with the sent-poll message and an OK button.
 */
package com.nordenia.stencil.lib.ui.poll;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.nordenia.stencil.lib.R;

/**
 * Tells the user that the poll answer was sent.
 */
public class SentPollDialogFragment extends DialogFragment {

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// The positive button has a null listener, so OK only dismisses the dialog, which
		// AlertDialog buttons do by default.
		return new AlertDialog.Builder(getActivity())
				.setMessage(R.string.stencil__poll_sent_message)
				.setPositiveButton(android.R.string.ok, null)
				.create();
	}
}
