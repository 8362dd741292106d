/*
 * Collects first name, last name and e-mail on the personal step of signup, validates them
 * locally, asks the server whether the e-mail is already taken, and only then forwards everything
 * to the next signup screen. Tablets validate through validateFieldsErrors, which shows the first
 * failure in a dialog, plus per-field error labels that update when a field loses focus. Phones
 * attach a validator to each PopupEditText and run them through check(). When local validation
 * passes, ValidateUsernameTask queries AuthenticatorService in the background and calls doSignup
 * only if the address is free. The securityCode, fromLogin and CLEARANCES values from the starting
 * intent are carried forward by doSignup, and doCancel uses securityCode and fromLogin to choose
 * the screen to return to.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmailValidator;
import com.nordenia.stencil.lib.ui.widget.validator.NameValidator;

/**
 * Collects first name, last name and e-mail during signup.
 */
public class SignupPersonalActivity extends BaseFragmentActivity implements View.OnClickListener, View.OnFocusChangeListener{

	/**
	 * Request id for the "e-mail already in use" alert; showError passes 0 instead.
	 */
	private static final int ALERT_SIMPLE			= 1;
	
	private static final int NAME_VIEW 				= R.id.stencil__signup_personal_firstname;
	private static final int LAST_NAME_VIEW 		= R.id.stencil__signup_personal_lastname;
	private static final int EMAIL_VIEW 			= R.id.stencil__signup_personal_email;
	
	private PopupEditText firstNameEdit; 
	private PopupEditText surNameEdit;
	private PopupEditText emailEdit;

	private Button signupPersonalNextBtn, aboutBtn, helpBtn;

	@Inject 
	private AuthenticatorService authenticatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	/**
	 * Read in onCreate only when the intent has extras; otherwise they stay null and false, and
	 * doSignup and doCancel pass those defaults along.
	 */
	private String securityCode;
	private boolean fromLogin; 

	/**
	 * These labels are written only by onFocusChange, which is registered only on tablets, so on
	 * phones they never change here.
	 */
	private TextView mLabErrorName;
	private TextView mLabErrorLastName;
	private TextView mLabErrorEmail;
	private String clearances;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Tablets are locked to sensor landscape and phones to portrait; the same isTablet() test
		// later picks the validation style.
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
		setContentView(R.layout.stencil__activity_authenticator_signup_personal);

		View view = getWindow().getDecorView();		
		ValidatorUtils.getAllPopupEditTextFromView(view);

		if (getIntent()!=null){
			Bundle bundle = getIntent().getExtras();
			if (bundle!=null){
				securityCode = getIntent().getStringExtra("securityCode");
				fromLogin = getIntent().getBooleanExtra("fromLogin", false);
				clearances = getIntent().getStringExtra("CLEARANCES");
			}
		}
		
		firstNameEdit	= (PopupEditText) this.findViewById(NAME_VIEW);
		mLabErrorName = (TextView) findViewById(R.id.lab_error_name);
		
		surNameEdit		= (PopupEditText) this.findViewById(LAST_NAME_VIEW);
		mLabErrorLastName = (TextView) findViewById(R.id.lab_error_last_name);
		
		emailEdit		= (PopupEditText) this.findViewById(EMAIL_VIEW);
		mLabErrorEmail = (TextView) findViewById(R.id.lab_error_email);
		
		signupPersonalNextBtn		= (Button) this.findViewById(R.id.stencil__signup_personal_next);
		signupPersonalNextBtn.setOnClickListener(this);
		
		aboutBtn					= (Button) this.findViewById(R.id.stencil__authenticator_login_about_button);
		helpBtn						= (Button) this.findViewById(R.id.stencil__authenticator_login_help_button);
		if( aboutBtn != null )
		aboutBtn.setOnClickListener(this);
		
		if( helpBtn != null )
		helpBtn.setOnClickListener(this);
		
		// Tablets get focus listeners instead of validators, which is why onClick uses
		// validateFieldsErrors there rather than check().
		if( isTablet() ){
			firstNameEdit.setOnFocusChangeListener( this );
			surNameEdit.setOnFocusChangeListener( this );
			emailEdit.setOnFocusChangeListener( this );
		} else {
		
			Resources res = getResources();
			firstNameEdit.setValidator(new NameValidator(res, 
					R.string.stencil__authenticator_firstname_required,
					R.string.stencil__authenticator_firstname_invalid));		

			surNameEdit.setValidator(new NameValidator(res, 
					R.string.stencil__authenticator_lastname_required,
					R.string.stencil__authenticator_lastname_invalid));		

			emailEdit.setValidator(new EmailValidator(res,	
					R.string.stencil__authenticator_email_required,	
					R.string.stencil__authenticator_email_invalid));
		
		}
		
		// Prefills the fields using the same keys doSignup writes, so a bundle built there fills
		// the form again when it starts this screen.
		Bundle persons = getIntent().getExtras();
		if(persons !=  null){
			String first_name = persons.getString("FIRST_NAME");
			String last_name = persons.getString("LAST_NAME");
			String email = persons.getString("EMAIL");

			firstNameEdit.setText(first_name);
			surNameEdit.setText(last_name);
			emailEdit.setText(email);
		}
		
		Button backBtn = (Button) findViewById(R.id.stencil__back_button);
		if (backBtn!=null) {
			backBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					doCancel();
				}
			});
		}
		
		// The version label is optional in the layout; if the package lookup fails, the error is
		// only printed and the label keeps its layout text.
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		if( tvVersion != null ){
			try {
				String versionName = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
				tvVersion.setText(getString(R.string.stencil__myaccount_version, versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}		
	    setBackground(findViewById(R.id.stencil_imageview_background));	
	}
	
	/**
	 * The hardware back button follows the same routing as the on-screen back button, rather than
	 * simply finishing.
	 */
	@Override
	public void onBackPressed() {
		doCancel();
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
	
	/*
	 * Validates the fields when the NEXT button is pressed and, if they are valid,
	 * checks whether the e-mail is already in use.
	 */
	public void onClick(View view) {
		// Any local validation error stops here, so the server is queried only for well-formed
		// input; the e-mail is trimmed before it is sent.
		if( view.equals(signupPersonalNextBtn ) ){
			boolean errors = false;
			
			if( isTablet() ){
				errors = validateFieldsErrors();
			} 
			else {
				errors = check(true);
			}
			
			if( !errors )
				new ValidateUsernameTask()
					.execute(emailEdit.getText().toString().trim());
		}
		else  if (view == aboutBtn) {
			Intent intent = new Intent(this, AboutActivity.class);
			startActivity(intent);
		}else if( view == helpBtn ){
		}
	}
	
	/**
	 * Fields are written in doInBackground and read in onPostExecute on the UI thread; errors and
	 * leapException are set together, so leapException is non-null whenever errors is true.
	 */
	private class ValidateUsernameTask extends AsyncTask<String, Void, Void> {
		private DialogFragment progress;
		private boolean errors;
		private LeapException leapException;
		private String username;
		private boolean inUse;
		
		@Override
		protected void onPreExecute() {
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_signup));
			showDialogOnTop(progress);			
		}

		@Override
		protected Void doInBackground(String... params) {
			username = params[0];
			try {
				inUse = authenticatorModule.usernameInUse(username);
			} catch (LeapException e) {
				errors = true;
				leapException = e;
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			dismissDialogOnTop(progress);
			// Three outcomes: the address is taken (error alert, stay on this screen), it is free
			// (doSignup), or the service threw (alert built from the LeapException).
			if( !errors ) {
				if( inUse ) {
					DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
							MyAlertDialogFragment.ARG_DIALOG_ERROR,
							getString(R.string.stencil__dialog_Error),
							getString(R.string.stencil__authenticator_check_signup_failed),
							getString(android.R.string.ok),
							null,
							null);
					showDialogOnTop(dialog);
				} else {
					doSignup();
				}
			} else {    
				String errorTitle =  getString(R.string.stencil__dialog_alert_title);    
				DialogFragment dialog = MyAlertDialogFragment.newInstance(
						leapException, 
						errorTitle,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		}
	}
	
	public void doSignup() {
		Bundle bundle = new Bundle();
		bundle.putString("FIRST_NAME", firstNameEdit.getText().toString().trim());
		bundle.putString("LAST_NAME", surNameEdit.getText().toString().trim());
		bundle.putString("EMAIL", emailEdit.getText().toString().trim().toLowerCase());
		bundle.putString("securityCode", securityCode);
		bundle.putBoolean("fromLogin", fromLogin);
		bundle.putString("CLEARANCES", clearances);
		// An activity named in manifest metadata takes precedence, with SignupActivity as the
		// fallback; finish() takes this screen off the back stack.
		Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SignupActivity");
		if (intent==null) {
			intent = new Intent(this, SignupActivity.class);
		}
		intent.putExtras(bundle);
		startActivity(intent);
		finish();
	}
	
	/**
	 * Validate all fields.
	 * @return true is any field violates validation criteria, otherwise false.
	 */
	public boolean validateFieldsErrors() {
		// The checks are nested, so only the first failing field is reported: an empty first name
		// together with a bad e-mail shows just the "first name required" dialog.
		boolean errors = false;
		String nameText = firstNameEdit.getText().toString().trim();
		if(nameText.length()==0){
			showError(getString(R.string.stencil__authenticator_firstname_required)); errors = true;
		} else if(!ValidatorUtils.isValidStringName(nameText)){
			showError(getString(R.string.stencil__authenticator_firstname_invalid)); errors = true;
		} else {
			nameText = surNameEdit.getText().toString().trim();
			if(nameText.length()==0)
			{showError(getString(R.string.stencil__authenticator_lastname_required)); errors = true;
			} else if(!ValidatorUtils.isValidStringName(nameText)){
				showError(getString(R.string.stencil__authenticator_lastname_invalid)); errors = true;
			} else {
				nameText = emailEdit.getText().toString().trim();
				if(nameText.length()==0){
					showError(getString(R.string.stencil__authenticator_email_required)); errors = true;
				}else if(!ValidatorUtils.isValidEmail(nameText)){
					showError(getString(R.string.stencil__authenticator_email_invalid)); errors = true;
				}
			}
		}

		return errors; 
	}
	
	/*
	 * Leaves the signup, going back to the security code or login screen when needed.
	 */
	public void doCancel() {
		Bundle bundle = new Bundle();
		bundle.putString("securityCode", securityCode);
		// securityCodeSelected is always true here, whichever branch runs below.
		bundle.putBoolean("securityCodeSelected", true);
		
		// When an activation code must be validated, control goes back to the security code
		// screen; otherwise it goes to login if signup started there, or this screen simply
		// closes.
		if (authenticatorModule.needValidateActivationCode()) {
			Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
			if (intent==null) {
				intent = new Intent(this, SecurityCodeActivity.class);
			}
			intent.putExtras(bundle);
			startActivity(intent);
			finish();
		} else {
			if (!fromLogin) {
				finish();
			} else {
				Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
				if (intent==null) {
					intent = new Intent(this, LoginActivity.class);
				}
				startActivity(intent);
				finish();
			}
		}
	}
	
	
	/**
	 * Show an error message.
	 * @param error the message.
	 */
	private void showError(String error) {
		// Uses request id 0, unlike the in-use alert, which uses ALERT_SIMPLE.
		DialogFragment dialog = MyAlertDialogFragment.newInstance(0,
				MyAlertDialogFragment.ARG_DIALOG_ERROR,
				getString(R.string.stencil__dialog_Error),
				error,
				getString(android.R.string.ok),
				null,
				null);
		showDialogOnTop(dialog);
	}
	
	/**
	 * Validates the fields in order. If one fails, it optionally receives focus
	 * and the remaining fields are validated too, so their errors are shown.
	 * @param takeFocus indicates if the field who didn't validate should receive focus
	 * @return true if there are error in the validation, false if everything validated correctly
	 */
	private boolean check(boolean takeFocus)
	{
		// Example: the first name is valid and the surname fails, so the loop exits with i = 2.
		// Focus goes to index 1, then index 2 is still validated so the e-mail error shows as
		// well.
		PopupEditText[] validationArray = { firstNameEdit, surNameEdit, emailEdit};
		
		boolean valid = true;
		int i = 0;
		for( i=0; i<validationArray.length && valid; i++ )
			valid = validationArray[i].validate();
		
		if (!valid) {		
			if (takeFocus)
				validationArray[ i-1 ].requestFocus();
			
			for( ; i<validationArray.length; i++ )
				validationArray[i].validate();
		}
		
		return !valid;
	}

	/**
	 * This screen provides no drawer layout.
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	public void onFocusChange(View v, boolean hasFocus) {
		// Only focus loss is handled. The name fields are checked only for emptiness, while the
		// e-mail is also checked for format.
		if( !hasFocus ) {
			if( v == firstNameEdit ) {
				if( firstNameEdit.getText().length() == 0 ) {
					mLabErrorName.setVisibility( View.VISIBLE );
					mLabErrorName.setText( getString( R.string.stencil__authenticator_firstname_required )  );
				} else {
					mLabErrorName.setVisibility( View.GONE );
				}
			} else if( v == surNameEdit ) {
				if( surNameEdit.getText().length() == 0 ) {
					mLabErrorLastName.setVisibility( View.VISIBLE );
					mLabErrorLastName.setText( getString( R.string.stencil__authenticator_lastname_required )  );
				} else {
					mLabErrorLastName.setVisibility( View.GONE );
				}
			} else if( v == emailEdit ) {
				if( emailEdit.getText().length() == 0 ) {
					mLabErrorEmail.setVisibility( View.VISIBLE );
					mLabErrorEmail.setText( getString( R.string.stencil__authenticator_email_required )  );
				} else if( !ValidatorUtils.isValidEmail( emailEdit.getText().toString().trim() ) ) {
					mLabErrorEmail.setVisibility( View.VISIBLE );
					mLabErrorEmail.setText( getString( R.string.stencil__authenticator_email_invalid )  );
				} else {
					mLabErrorEmail.setVisibility( View.GONE );
				}
			}  
		}
	}
}
