/*
 * Provides the first step of PIN recovery. The user enters a login, which may be completed with a
 * configured email suffix, and a background task asks the injected AuthenticatorService to recover
 * the password. onViewCreated wires the cancel, reset, about and optional help buttons and fills
 * the version label, and onClick routes those buttons. ResetPasswordTask shows progress, calls
 * recoverPassword, and then shows either a success dialog with id ALERT_DONE, whose positive
 * button returns to the login screen, or an error dialog built from the exception.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;

/**
 * Pantalla olvide mi pin step1
 */
public class ForgotPinL1Fragment extends BaseFragment implements View.OnClickListener , MyAlertDialogFragment.MyAlertDialogFragmentListener{

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.stencil__fragment_authenticator_forgotpin_1,
				container, false);
		return view;

	}

	@SuppressLint("WrongViewCast")
	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
        ValidatorUtils.getAllPopupEditTextFromView(view);
		
		popupEditText = (AutoCompleteTextViewLogin) view.findViewById(R.id.popupEditTextEmail);
		popupEditText.setAuthModule(autenthicatorModule);
		
		buttonCancel = (Button) view.findViewById(R.id.stencil__back_button);
		// The reset button is held as an Object, so it is cast to View to attach the listener;
		// onClick matches it with equals.
		buttonReset = view.findViewById(R.id.buttonResetForgotPin);
		((View) buttonReset).setOnClickListener(this);
		
		aboutBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) view.findViewById(R.id.stencil__authenticator_login_help_button);

		
		buttonCancel.setOnClickListener(this);
		// The about and help buttons are wired only when both exist in the inflated layout.
		if (aboutBtn != null && helpBtn!= null) {
			aboutBtn.setOnClickListener(this);
			helpBtn.setOnClickListener(this);
		}

		
		String versionName = null;
		try {
			versionName = getActivity().getPackageManager().getPackageInfo(
					getActivity().getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e2) {
			e2.printStackTrace();
		}
		
		textViewVersion = (TextView) view.findViewById(R.id.textViewVersion);
		textViewVersion.setText(getString(R.string.stencil__myaccount_version,versionName));
		
		// The next button from the shared layout is hidden on this screen. A layout without it
		// throws NullPointerException, which is caught so the view still finishes setting up.
		try{
		View lloginButton= view.findViewById(R.id.stencil__authenticator_signup_next_button);
		lloginButton.setVisibility(View.GONE);
		}catch(NullPointerException e){
			e.printStackTrace();
			
		}
	}

	@Override
	public void onClick(View v) {
		if (v.equals(buttonCancel)) {
			getActivity().finish();
		} else if (v.equals(buttonReset)) {
			doReset();
		} else if (v.equals(aboutBtn)) {
			// The about screen is opened only when the network is reachable. Otherwise an alert is
			// built from a LeapException carrying code 414.
			if (DeviceConnection.networkReachable()) {
				Intent intent = new Intent(getActivity(), AboutActivity.class);
				startActivity(intent);
			} else {
				LeapException leapException = new LeapException();
				leapException.code = 414;
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment
						.newInstance(leapException, errorTitle,
								getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		} else if (v.equals(helpBtn)) {
		}
	}
	
	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case ALERT_DONE:
			// A login class from the manifest metadata takes precedence. Only the LoginActivity
			// fallback gets NEW_TASK | CLEAR_TASK; an overridden intent is started without flags.
			Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(getActivity(),
					"com.nordenia.stencil.LoginClass");
			if (loginIntent == null) {
				loginIntent = new Intent(getActivity(), LoginActivity.class).addFlags(
						Intent.FLAG_ACTIVITY_NEW_TASK |
						Intent.FLAG_ACTIVITY_CLEAR_TASK);
			}
			startActivity(loginIntent);
			getActivity().finish();
			break;
		}
		
	}

	@Override
	public void onNegativeClick(int id) {
	}

	@Override
	public void onHelpClick(int id) {
	}

	// ************************************ //
	// **************** Util ************** //
	// ************************************ //

	private void doReset() {
		// Verificar el email
		String username = popupEditText.getText().toString();

		// When LOGIN_FIELD is "firstPartOfEmail", the user types only the part before "@" and the
		// suffix resource is appended: "abc" becomes "abc" plus LOGIN_EMAILSUFIX. Input that
		// already contains "@" is rejected with an error dialog and no request is sent. In other
		// modes the text is sent unchanged.
		if (getString(R.string.LOGIN_FIELD).equals(
				"firstPartOfEmail")) {
			if (username.indexOf("@") == -1) {
				String loginEmailSufix = getString(R.string.LOGIN_EMAILSUFIX);
				username = username.concat(loginEmailSufix);
				// Pedir reset password
				new ResetPasswordTask().execute(username);
			} else {
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
						MyAlertDialogFragment.ARG_DIALOG_ERROR,
								getString(R.string.stencil__dialog_Error),
								getString(R.string.stencil__authenticator_error),
								getString(android.R.string.ok),
								null,
								null);
				showDialogOnTop(dialog);
			}
		} else {
			// Pedir reset password
			new ResetPasswordTask().execute(username);
		}

	}

	// ***********************************************///
	// ***************** Tareas *********************///
	// ***********************************************///

	private class ResetPasswordTask extends
			AsyncTask<String, Void, Void> {

		// Errores
		private LeapException exception;
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(
					getString(R.string.stencil__authenticator_progress_forgotpin));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			// A single parameter: the full login, already completed by doReset.
			String email = params[0];

			try {
				autenthicatorModule.recoverPassword(email);
			} catch (LeapException e) {
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			DialogFragment dialog;
			// Passing this fragment as the listener routes the ALERT_DONE button click to
			// onPositiveClick here, which then navigates to login.
			if (exception == null) {
			dialog = MyAlertDialogFragment.newInstance(ForgotPinL1Fragment.this,
					ALERT_DONE, MyAlertDialogFragment.ARG_DIALOG_INFO,
					getString(R.string.stencil__authenticator_forgotpin),
					getString(R.string.stencil__authenticator_forgotpin_request),
					getString(android.R.string.ok),
					null,
					null);				
			}else {
				// The exception is converted into an Error entity carrying its code as a string.
				// Library-domain codes 26 and 307 get the localized "username invalid" message in
				// place of the description.
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = String.valueOf(exception.code);
				String message = exception.description;
				// Agregamos mensaje de error predeterminado
				if (exception.domain.equals("LeapMobileLibrary") 
						&& (
						exception.code == 26 ||
						exception.code == 307)
					) {
					// Codigo de error no valido
					message = getResources().getString(R.string.stencil__authenticator_username_invalid);	
				}
				error.Message = message;
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				// Uses id 0, which onPositiveClick ignores, so dismissing an error leaves the user
				// on this screen to retry.
				dialog = MyAlertDialogFragment.newInstance(ForgotPinL1Fragment.this,
						0, error, errorTitle,
						getString(android.R.string.ok));
				}
			showDialogOnTop(dialog);
		}
	}
	
	// *****************************************************/
	// ************** Variables y constantes ***************/
	// *****************************************************/
	
	private static final int ALERT_DONE = 1;
	/**
	 * ALERT_SIMPLE marks the rejected-input dialog from doReset; no handler acts on it.
	 */
	private static final int ALERT_SIMPLE = 2;

	@Inject
	private AuthenticatorService autenthicatorModule;
		

	// **** Autenticacion *****/
	private AutoCompleteTextViewLogin popupEditText;
	
	// **** Layout general ****/
	private Button aboutBtn;
	private Button helpBtn;
	private Button buttonCancel;
	/**
	 * Typed as Object rather than View, so it is compared by equals in onClick and cast where a
	 * View is needed.
	 */
	private Object buttonReset;
	private TextView textViewVersion;
}
