/*
 * Lets a signed-in user replace their PIN. Two PinView fields are checked locally first, and the
 * change is then sent to the injected AuthenticatorService off the UI thread. doChangePin either
 * shows an error dialog and clears both fields, or starts ChangePinTask. That task shows a
 * progress dialog, calls changePassword in the background, then clears the fields and either opens
 * MessageToUserActivity or shows an error dialog. The on-screen back button logs out and returns
 * to the login screen, while the system back key asks for confirmation before restarting the
 * splash screen.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ChangePinActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener,
		View.OnClickListener, PinView.OnFullPinListener {

	private static final Logger LOG = LoggerFactory
			.getLogger(ChangePinActivity.class);
	
	/**
	 * Dialog ids are passed to MyAlertDialogFragment and handed back to
	 * onPositiveClick/onNegativeClick so the handlers can tell dialogs apart. Error dialogs here
	 * use id 0, which neither switch handles, so closing them has no further effect.
	 */
	private static final int ALERT_CHANGE = 1;
	private static final int ALERT_CLOSE_APP = 10;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Orientation is fixed per device class before the layout is set, so the layout is
		// inflated only in the final orientation.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
		}else{
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.stencil__activity_authenticator_changepin);
		
		View view = getWindow().getDecorView();
		ValidatorUtils.getAllPopupEditTextFromView(view);
		
		newpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_newpin);
		confirmpin = (PinView) findViewById(R.id.stencil__authenticator_changepin_confirmpin);
		email = (EditText) findViewById(R.id.stencil__authenticator_changepin_email);
		backBtn = (Button) findViewById(R.id.stencil__back_button);
		// The next button is kept as a plain View with no cast, so the layout may use any view
		// type for it; onClick compares by equality.
		nextBtn = findViewById(R.id.stencil__authenticator_signup_next_button);
		
		backBtn.setOnClickListener(this);
		nextBtn.setOnClickListener(this);
		newpin.setOnFullPinListener(this);
		confirmpin.setOnFullPinListener(this);

		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		// The version label is optional in the layout. If the package lookup fails, the label
		// keeps whatever text the layout gave it.
		if (tvVersion != null) {
			String versionName = null;
			try {
				versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
	}

	@Override
	public void onBackPressed() {
		// Back does not finish the activity directly; it shows an exit confirmation. The exit
		// action is wired to the negative button and runs in onNegativeClick under
		// ALERT_CLOSE_APP.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(
				ALERT_CLOSE_APP, MyAlertDialogFragment.ARG_DIALOG_GENERAL,
				getString(R.string.stencil__dialog_exit),
				getString(R.string.stencil__dialog_sure_exit),
				getString(android.R.string.no),
				getString(android.R.string.ok),
				null);
		showDialogOnTop(dialog);
	}

	@Override
	protected void onStart() {
		super.onStart();

		// Paired with trackActivityStop in onStop, so the library sees each start matched by a
		// stop.
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	public void onClick(View view) {
		if (view.equals(backBtn)) {
			doBack();
		} else if (view.equals(nextBtn)) {
			doChangePin();
		}
	}

	@Override
	public void onFullPin(View v, String pin) {
		// Focus moves from the new PIN to the confirm PIN and then to the next button. The
		// keyboard is hidden only once the last field is full.
		if (v == newpin) {
			confirmpin.requestFocus();
		} else if (v == confirmpin) {
			nextBtn.requestFocus();
			Utils.hideKeyboard(v);
		}
	}

	@Override
	public void onPositiveClick(int id) {
		switch (id) {
		case ALERT_CHANGE:
			startActivity(new Intent(this,MessageToUserActivity.class));
			finish();
			break;
		}

	}

	@Override
	public void onNegativeClick(int id) {
		switch (id) {
		case ALERT_CLOSE_APP:
			// Metadata lets the host app substitute its own splash class, with the built-in
			// SplashActivity as the fallback. NEW_TASK | CLEAR_TASK empty the back stack, so the
			// splash becomes the only activity; the CLEAR_STACK action is set for the receiving
			// activity.
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SplashActivityClass");
			 //Uses default Splash activity located in stencil-commons  
			if (intent == null) {	          
				 intent = new Intent(this, SplashActivity.class); 
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
					| Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setAction("CLEAR_STACK");
			startActivity(intent);
			finish();
			break;
		}
		
	}

	@Override
	public void onHelpClick(int id) {
	}

	// ************************************************ ///
	// *************** Tareas ************************* ///
	// ************************************************ ///

	/**
	 * Enviar solicitud de cambio de pin
	 */
	private class ChangePinTask extends AsyncTask<String, Void, Void> {

		// Errores
		private LeapException exception;
		/**
		 * exception is written in doInBackground and read in onPostExecute. AsyncTask runs
		 * onPostExecute on the main thread after doInBackground returns, so the read sees the
		 * background result.
		 */
		private DialogFragment progress;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment
					.newInstance(getString(R.string.stencil__authenticator_checking));
			showDialogOnTop(progress);
		}

		@Override
		protected Void doInBackground(String... params) {
			// The parameter order (new, then confirm) must match the execute call in doChangePin.
			String newpassword = params[0];
			String confirmpassword = params[1];

			try {
				autenthicatorModule.changePassword(newpassword,
						confirmpassword);
			} catch (LeapException e) {
				exception = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			// Limpiar campos
			confirmpin.clearPin();
			// Both fields are cleared on success and on failure alike, so a rejected PIN has to be
			// typed again.
			newpin.clearPin();
			// Ocultar espera
			dismissDialogOnTop(progress);
			if (exception == null) {
				// Exito
				startActivity(new Intent(ChangePinActivity.this,MessageToUserActivity.class));
				finish();
			} else {
				// Poner error
				DialogFragment dialog;
				// The error message defaults to the exception's description. For errors from the
				// library's own domain, codes 327 and 326 are replaced by localized "PIN required"
				// and "confirm PIN required" texts. Errors from any other domain show the raw
				// description in a dialog of type 2.
				int code = exception.code;
				String message = exception.description;
				if (exception.domain.equals("LeapMobileLibrary")) {
					if (code == 327) {
						message = getString(R.string.stencil__authenticator_pin_required);
					} else if (code == 326) {
						message = getString(R.string.stencil__authenticator_confirm_pin_required);
					}
					dialog = MyAlertDialogFragment.newInstance(
							0,
							MyAlertDialogFragment.ARG_DIALOG_ERROR,
							getString(R.string.stencil__dialog_Error),
							message,
							getString(android.R.string.ok),
							null,
							null);
				}
				else {
					dialog = MyAlertDialogFragment
							.newInstance(
									0,
									2,
									getString(R.string.stencil__dialog_Error),
									message,
									getString(android.R.string.ok), null,
									null);
				}
				showDialogOnTop(dialog);
			}

		}

	}

	// ************************************************ ///
	// *************** Util ************************* ///
	// ************************************************ ///

	/**
	 * Validar los campos y enviar solicitud
	 */
	private void doChangePin() {
		LOG.debug("doChangePin");

		String newpincontent;
		String confirpincontent;
		String msg = null;
		int errorCode = -1;

		// The checks run in order and the first failure wins: empty new PIN, new PIN shorter than
		// 6, empty confirm, confirm shorter than 6, mismatch. For example, "12345" gives
		// pin_invalid, and "123456" against "123457" gives pin_not_match.
		newpincontent = newpin.getPin().trim();
		confirpincontent = confirmpin.getPin().trim();

		if (newpincontent.length() == 0) {
			msg = getString(R.string.stencil__authenticator_pin_required);
			errorCode = 0;
		} else if (newpincontent.length() < 6) {
			msg = getString(R.string.stencil__authenticator_pin_invalid);
			errorCode = 0;
		} else if (confirpincontent.length() == 0) {
			msg = getString(R.string.stencil__authenticator_confirmpin_required);
			errorCode = 0;
		} else if (confirpincontent.length() < 6) {
			msg = getString(R.string.stencil__authenticator_confirmpin_invalid);
			errorCode = 0;
		} else if (!newpincontent.equals(confirpincontent)) {
			msg = getString(R.string.stencil__authenticator_pin_not_match);
			errorCode = 0;
		}

		if (msg != null) {
			// Mostrar mensaje de error
			DialogFragment dialog = MyAlertDialogFragment
					.newInstance(0, 2,
							getString(R.string.stencil__dialog_Error), msg,
							getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
			// Each failing check sets errorCode to 0, so a validation error always clears both PIN
			// fields.
			if (errorCode == 0) {
				confirmpin.clearPin();
				newpin.clearPin();
			} else {
				email.requestFocus();
			}
		} else {
			// Enviar solicitud de cambiar pin
			new ChangePinTask().execute(newpincontent, confirpincontent);
		}
	}

	/**
	 * Logout is attempted first. A LeapException is only logged, and navigation continues anyway.
	 * The login class comes from manifest metadata, with LoginActivity as the fallback, and finish
	 * removes this screen from the back stack.
	 */
	public void doBack() {
		// Log out
		try {
			// Cerrar sesion
			ProfileService profileService = (ProfileServiceImpl) MobileLibraryFactory.getInstance()
					.getProfileService();
			profileService.logout();

		} catch (LeapException e) {
			LOG.error("logout()", e);
		}
		// Cargar pantalla de login
		Intent loginIntent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");  
		if (loginIntent == null) {
			loginIntent = new Intent(this, LoginActivity.class);
		}
		startActivity(loginIntent);
		finish();
	}

	// *****************************************************/
	// ************** Variables y constantes ***************/
	// *****************************************************/

	@Inject
	private MobileLibraryManager mobileLibraryManager;

	/**
	 * Injected service; ChangePinTask calls it from its background thread.
	 */
	@Inject
	private AuthenticatorService autenthicatorModule;

	// **** Autenticacion *****/
	private PinView newpin;
	private PinView confirmpin;
	private EditText email;

	private View nextBtn;
	private Button backBtn;
	
	/**
	 * Returns null, so no drawer layout is supplied to the base activity for this screen.
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}
}
