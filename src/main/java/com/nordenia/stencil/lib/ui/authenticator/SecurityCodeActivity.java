/*
 * Lets the user type a security code to continue signup or, as the other choice, open a screen to
 * request access. onCreate finds the views, locks the orientation and sets up listeners. On
 * tablets whose layout has a radio group, the group switches between the two choices and changes
 * the field's validator, focus and keyboard. The request-access controls are hidden when the
 * authenticator service gives no URL. Pressing next validates the field, then SecurityCodeTask
 * checks the code off the UI thread; a valid code opens SignupPersonalActivity with the code,
 * while a rejected code or an exception shows a dialog. onStart and onStop report the screen to
 * mobileLibraryManager.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

public class SecurityCodeActivity extends BaseFragmentActivity implements
		View.OnClickListener {

	/**
	 * Set only on tablets whose layout has the group, and null otherwise; later code checks for
	 * null before using it.
	 */
	private RadioGroup mRadioGroup;
	/**
	 * Read once in onCreate; a null or empty value hides every request-access control.
	 */
	private String requestAccessUrl;

	@Inject
	private AuthenticatorService autenthicatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;

	private PopupEditText securityCodeEdit;
	private Button signupNextBtn;
	private Button requestBtn;
	private Button aboutBtn;
	private Button helpBtn;
	private RadioButton nextRadioButton;
	private RadioButton requestRadioButton;
	private TextView optionTwoText;
	private TextView optionTwoTitleText;

	/**
	 * Dialog type passed to MyAlertDialogFragment for the offline alerts raised from the about and
	 * request buttons.
	 */
	private static final int ALERT_SIMPLE = 1;

	/**
	 * Switches between the two choices. Choosing request access enables only the request button,
	 * removes the field's validator, takes its focus away and hides the keyboard. Any other
	 * checked id enables only next, installs an EmptyValidator, focuses the field and shows the
	 * keyboard.
	 */
	private RadioGroup.OnCheckedChangeListener mOnCheckedChangeListener = new RadioGroup.OnCheckedChangeListener() {

		@Override
		public void onCheckedChanged(RadioGroup group, int checkedId) {

			if (checkedId == R.id.stencil__signup_request_access_radio) {
				requestBtn.setEnabled(true);
				signupNextBtn.setEnabled(false);
				// With no validator, an empty field is not flagged while the request choice is
				// active.
				securityCodeEdit.setValidator(null);
				securityCodeEdit.setFocusable(false);
				securityCodeEdit.setFocusableInTouchMode(false);
				securityCodeEdit.clearFocus();
				Utils.hideKeyboard(requestRadioButton);
			} else {
				requestBtn.setEnabled(false);
				signupNextBtn.setEnabled(true);
				Resources res = getResources();
				securityCodeEdit
						.setValidator(new EmptyValidator(
								res,
								R.string.stencil__authenticator_activationcode_required));
				securityCodeEdit.setFocusable(true);
				securityCodeEdit.setFocusableInTouchMode(true);
				securityCodeEdit.requestFocus();
				Utils.showKeyboard(securityCodeEdit);
			}
		}
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Orientation is requested before the layout is inflated.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		
		setContentView(R.layout.stencil__activity_authenticator_securitycode);

		securityCodeEdit = (PopupEditText) findViewById(R.id.stencil__signup_security_code);
		signupNextBtn = (Button) findViewById(R.id.stencil__signup_next);
		requestBtn = (Button) findViewById(R.id.stencil__signup_request_access);
		requestAccessUrl = autenthicatorModule.getRequestAccessUrl();
		aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);

		optionTwoText = (TextView) findViewById(R.id.stencil__request_access_textview);

		signupNextBtn.setOnClickListener(this);
		requestBtn.setOnClickListener(this);
		if (aboutBtn != null) {
			aboutBtn.setOnClickListener(this);
		}
		if (helpBtn != null) {
			helpBtn.setOnClickListener(this);
		}
		// Starts without a validator; on tablets the listener installs one only after the next
		// choice is checked.
		securityCodeEdit.setValidator(null);

		if (isTablet()) {
			mRadioGroup = (RadioGroup) findViewById(R.id.stencil__signup_request_access_radiogroup);
			if (mRadioGroup != null) {
				// Next stays disabled until a radio choice is made. The field is made
				// non-focusable so a tap reaches onClick, which checks the next radio and lets the
				// listener enable the field.
				signupNextBtn.setEnabled(false);
				mRadioGroup.setOnCheckedChangeListener(mOnCheckedChangeListener);
				nextRadioButton = (RadioButton)findViewById(R.id.stencil__signup_next_radio);
				requestRadioButton = (RadioButton)findViewById(R.id.stencil__signup_request_access_radio);
				optionTwoText.setOnClickListener(this);
				securityCodeEdit.setOnClickListener(this);
				securityCodeEdit.setFocusable(false);
				securityCodeEdit.setFocusableInTouchMode(false);
				securityCodeEdit.clearFocus();
			}
		}

		if (requestAccessUrl == null || requestAccessUrl.equals("")) {
			optionTwoText.setVisibility(View.GONE);
			if (optionTwoTitleText != null) {
				optionTwoTitleText.setVisibility(View.GONE);
			}
			requestBtn.setVisibility(View.GONE);

			if (mRadioGroup != null) {
				mRadioGroup.setVisibility(View.GONE);
			}
		}
		
		// Optional in the layout; it is matched by id in onClick because no field holds it.
		Button backBtn = (Button) findViewById(R.id.stencil__back_button);
		if (backBtn != null) {
			backBtn.setOnClickListener(this);
		}

		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		if (tvVersion != null) {
			// If the package lookup fails, the trace is printed and the version text is left as
			// the layout set it.
			try {
				PackageInfo pInfo = getPackageManager().getPackageInfo(
						getPackageName(), 0);
				String version = pInfo.versionName;

				tvVersion
						.setText(getString(R.string.stencil__myaccount_version,
								version));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}

		Bundle extras = getIntent().getExtras();

		// Both keys must be present, but only the securityCode value is read. On tablets, checking
		// the next radio fires the listener before the text is filled in, so the validator and
		// focus are already set.
		if (extras != null && extras.containsKey("securityCode") && extras.containsKey("securityCodeSelected")) {
			String securityCode = extras.getString("securityCode");
			if(nextRadioButton != null){
				nextRadioButton.setChecked(true);
			}
			securityCodeEdit.setText(securityCode);
		}

		// Hands the background view to the base class, as with getDrawerLayout below.
		setBackground(findViewById(R.id.stencil_imageview_background));
	}

	@Override
	protected void onStart() {
		super.onStart();
		mobileLibraryManager.trackActivityStart(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		mobileLibraryManager.trackActivityStop(this);
	}

	@Override
	public void onBackPressed() {
		doCancel();
	}

	/**
	 * Dispatches clicks; the about and help buttons are compared by reference because they may be
	 * absent from the layout.
	 */
	@Override
	public void onClick(View view) {
		if (view.equals(signupNextBtn)) {
			doSecurityCode();
		} else if (view.equals(requestBtn)) {
			doRequest();
		} else if (view.getId() == R.id.stencil__back_button) {
			doCancel();
		} else if (view.equals(optionTwoText)) {
			requestRadioButton.setChecked(true);
		} else if (view.equals(securityCodeEdit)) {
			nextRadioButton.setChecked(true);
		} else if (view == aboutBtn) {
			// Offline, no activity starts; a LeapException with code 414 is built only to fill the
			// alert dialog.
			if(DeviceConnection.networkReachable()) {
				Intent intent = new Intent(this, AboutActivity.class);
				startActivity(intent);
			} else {
				LeapException leapException = new LeapException();
				leapException.code = 414;
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(null, ALERT_SIMPLE, leapException, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		} else if (view == helpBtn) {
			
		}
	}

	/**
	 * check returns true when there are errors, so the task runs only when every validator passes.
	 */
	public void doSecurityCode() {
		boolean errors = check(true);
		if (errors) {
			showError(getString(R.string.stencil__authenticator_signup_reviewerrors));
		} else {
			String securityCode = securityCodeEdit.getText().toString();

			new SecurityCodeTask().execute(securityCode);
		}
	}

	private void doRequest() {
		// Offline, RequestAccessActivity is not started and the same alert as the about button is
		// shown.
		if(DeviceConnection.networkReachable()) {
			Intent launchBrowser = new Intent(this, RequestAccessActivity.class);
			startActivity(launchBrowser);
		} else {
			LeapException leapException = new LeapException();
			leapException.code = 414;
			String errorTitle = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(null, ALERT_SIMPLE, leapException, errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
	}

	public void doCancel() {
		finish();
	}

	private void showError(String error) {
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getString(R.string.stencil__dialog_Error), error,
				getString(android.R.string.ok), null, null);
		showDialogOnTop(dialog);
	}

	/**
	 * Stops at the first validator that fails, so validators[i - 1] is the failing view. The rest
	 * are still validated to mark them. For example, an empty field: validate returns false, the
	 * loop ends with i = 1, validators[0] takes focus, and the method returns true. The result is
	 * inverted, so true means errors.
	 */
	private boolean check(boolean takeFocus) {
		// should iterate all the views and validate them
		boolean validationResult = true;
		PopupEditText[] validators = { securityCodeEdit };
		int i = 0;
		for (; i < validators.length && validationResult; i++) {
			validationResult = validators[i].validate();
		}

		if (!validationResult) {
			if (takeFocus) {
				validators[i - 1].requestFocus();
			}

			// for all other views connected to validators, call validate. this
			// is to mark
			// those views as 'invalid' for form validation, without actually
			// showing errors
			for (; i < validators.length; i++) {
				validators[i].validate();
			}
		}
		return !validationResult;
	}

	/**
	 * Sets the enabled state on the view and, recursively, on every descendant of a ViewGroup.
	 */
	private void enableDisableView(View view, boolean enabled) {
		view.setEnabled(enabled);

		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;

			for (int idx = 0; idx < group.getChildCount(); idx++) {
				enableDisableView(group.getChildAt(idx), enabled);
			}
		}
	}

	/**
	 * The screen has no navigation drawer, so it reports none to the base class.
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	/**
	 * Shows a progress dialog, validates the code on a background thread, then acts on the result
	 * on the UI thread. The exception and code fields are written in doInBackground and read in
	 * onPostExecute.
	 */
	private class SecurityCodeTask extends AsyncTask<String, Void, Boolean> {

		private DialogFragment progress;
		private LeapException exception;
		private String securityCode;

		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment
					.newInstance(getString(R.string.stencil__authenticator_check_securytcode));
			showDialogOnTop(progress);
		}

		@Override
		protected Boolean doInBackground(String... params) {
			securityCode = params[0];
			// Stays null when the service throws; onPostExecute checks the exception first, so a
			// null result is never unboxed.
			Boolean result = null;
			try {
				result = autenthicatorModule.validateActivationCode(securityCode);
			} catch (LeapException e) {
				exception = e;
			}
			return result;
		}

		@Override
		protected void onPostExecute(Boolean securityCodeValid) {
			// The progress dialog is dismissed before either branch runs.
			dismissDialogOnTop(progress);
			if (exception == null) {
				if (securityCodeValid) {
					Intent intent = new Intent(SecurityCodeActivity.this,
							SignupPersonalActivity.class);
					Bundle bundle = new Bundle();
					// fromLogin is always true on this path; the code is passed along to the
					// signup screen.
					bundle.putString("securityCode", securityCode);
					bundle.putBoolean("fromLogin", true);
					intent.putExtras(bundle);
					startActivity(intent);
					// Finishing removes this screen from the back stack once signup has started.
					finish();
				} else {
					showError(getString(R.string.stencil__authenticator_securitycode_invalid));
				}
			} else {
				// Wraps the failure in the error entity that the dialog takes, with the numeric
				// code stored as a string.
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = String.valueOf(exception.code);
				String message;
				// One domain and code pair maps to a localized message; any other exception shows
				// its own message.
				if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
					message = getString(R.string.stencil__authenticator_login_poison_pill);
				} else {
					message = exception.getMessage();
				}
				error.Message = message;

				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		}
	}
}
