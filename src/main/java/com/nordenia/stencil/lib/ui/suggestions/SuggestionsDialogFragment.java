/*
 * A dialog where the user types a suggestion and sends it on a background task. The send button is
 * enabled only while the field is non-empty, and a click sends only when the trimmed text is
 * non-empty. If the purchase-expiration check returns true, the purchase notice is shown and
 * nothing is sent. SendSuggestionsTask shows a progress dialog, sends the text off the main
 * thread, then closes this dialog and shows a thank-you alert on success, or shows an error alert
 * and logs an error event on failure. Close hides the keyboard and dismisses the dialog whatever
 * the text holds.
 */
package com.nordenia.stencil.lib.ui.suggestions;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;

import com.google.inject.Inject;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.messages.MessagesService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;

import roboguice.fragment.RoboDialogFragment;

public class SuggestionsDialogFragment extends RoboDialogFragment implements View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {

	@Inject private MessagesService messagesModule;
	@Inject private AuthenticatorService authenticatorService;
	
	/**
	 * Used to log a feature-use event after a successful send and an error event after a failed
	 * one.
	 */
	@Inject TTAHelper ttaService;

	private EditText bodyEditText;
	private Button sendBtn, closeBtn;

	/**
	 * The success alert is created with this id. onPositiveClick is empty, so the id triggers
	 * nothing in this class.
	 */
	private static final int ALERT_SIMPLE = 100;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// STYLE_NO_FRAME removes the dialog frame, and theme 0 keeps the default theme.
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.stencil__dialogfragment_suggestions,
				container, false);
		ValidatorUtils.getAllPopupEditTextFromView(v);
		return v;
	}
	
	
	
	public void onViewCreated(View view, Bundle savedInstanceState) {
		// ADJUST_RESIZE shrinks the dialog window when the soft keyboard opens, so the field and
		// buttons stay visible above it.
		getDialog().getWindow().setSoftInputMode(
				WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
		super.onViewCreated(view, savedInstanceState);

		bodyEditText = (EditText) view.findViewById(R.id.stencil__suggestions_edit);
		sendBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonsend);
		closeBtn = (Button) view.findViewById(R.id.stencil__suggestions_buttonclose);

		bodyEditText.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// This checks the raw length, so text made only of spaces enables the button, but
				// onClick's trim check still keeps it from being sent.
				if (s.length() == 0)
					sendBtn.setEnabled(false);
				else
					sendBtn.setEnabled(true);
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {
			}

			@Override
			public void afterTextChanged(Editable s) {
			}
		});

		sendBtn.setOnClickListener(this);
		closeBtn.setOnClickListener(this);

	}

	@Override
	public void onClick(View view) {

		// This gate covers only the send path; the close check below runs whether or not any text
		// was entered.
		if (bodyEditText.getText().toString().trim().length() > 0) {
			if (view.equals(sendBtn)){
				// A true result sends the user to the purchase notice instead, and no task is
				// started.
				if (authenticatorService.validatePurchaseExpiration()) {
					BaseFragmentActivity.notifyPurchase();
				} else {
					new SendSuggestionsTask().execute();
				}
			}
		}

		if (view.equals(closeBtn)) {
			Utils.hideKeyboard(bodyEditText);
			nextActivity();
		}
	}

	/**
	 * progress carries the dialog from onPreExecute to onPostExecute, and send carries the service
	 * result from the background thread back to the main thread.
	 */
	private class SendSuggestionsTask extends
			AsyncTask<Void, Void, Void> {

		private DialogFragment progress;

		private String bodySuggestions;
		private boolean send;

		@Override
		protected void onPreExecute() {
			// The progress dialog is added through the host activity's fragment manager. This
			// works here because the task starts from a click, while the fragment is attached.
			progress = MyProgressDialogFragment
					.newInstance(getString(R.string.stencil__processing));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(Void... params) {

			// The text is read when the background work begins, not when the button was clicked.
			bodySuggestions = bodyEditText.getText().toString();

			send = messagesModule.sendSugesstions(bodySuggestions);

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			// The progress dialog is dismissed first, so it goes away in every outcome, including
			// the detached case below.
			dismissDialogOnTop(progress);
			// The reply can come back after this dialog was closed or rebuilt with its screen;
			// getString and getActivity need an attached fragment, so nothing more is shown then.
			if (!isAdded()) {
				return;
			}

			if (send) {
				ttaService.sendLog("UseFeature", "SendSuggestion", "", "", "",
						"");

				// This dialog is dismissed before the alert is shown. The alert is added to the
				// activity's fragment manager, so it does not depend on this dialog staying open.
				nextActivity();

				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						ALERT_SIMPLE, MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL,
						getString(R.string.stencil__suggestions_sent),
						getString(R.string.stencil__suggestions_thanks),
						getString(R.string.stencil__ok), null, null);
				showDialogOnTop(dialog);
			} else {
				// A local Error gets its code and message from string resources and is passed to
				// the alert builder.
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();

				error.ErrorCode = getString(R.string.stencil__dialog_error_iep_code_11000);
				error.Message = getString(R.string.stencil__dialog_error_iep_message_11000);

				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						error, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
				// The error event is logged after the alert is queued, with "Suggestions" as its
				// third value.
				ttaService.sendLog("Error", getString(R.string.stencil__leapcentralerror), "Suggestions",
				"", "", "");
			}

		}

		/**
		 * Adds the dialog with a null tag in its own transaction. getActivity() must be non-null
		 * here, which is why onPostExecute returns early when the fragment is detached.
		 */
		protected final void showDialogOnTop(DialogFragment dialog) {
			FragmentTransaction ft = getActivity().getSupportFragmentManager().beginTransaction();
			ft.add(dialog,null);
			ft.commit();

		}

		protected final void dismissDialogOnTop(DialogFragment dialog) {
			dialog.dismiss();
		}

	}

	/**
	 * Only dismisses this dialog; no other screen is started.
	 */
	private void nextActivity() {
		dismiss();
	}

	@Override
	public void onPositiveClick(int id) {

	}

	@Override
	public void onNegativeClick(int id) {

	}

	@Override
	public void onHelpClick(int id){
		//No help button
	}
	
}
