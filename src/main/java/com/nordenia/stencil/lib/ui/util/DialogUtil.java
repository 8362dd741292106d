package com.nordenia.stencil.lib.ui.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;

/**
 * Dialogs shared by the start screens.
 */
public class DialogUtil {

	private DialogUtil() {}

	/**
	 * An alert whose only button closes the activity that shows it.
	 */
	public static Dialog closeDialog(final Activity activity, String title, String message) {
		return new AlertDialog.Builder(activity)
				.setTitle(title)
				.setMessage(message)
				.setCancelable(false)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						activity.finish();
					}
				})
				.create();
	}
}
