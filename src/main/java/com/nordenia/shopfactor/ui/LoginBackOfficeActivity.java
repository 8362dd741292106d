/*
 * Back-office login screen with username and password fields, a login button and a forgot-password
 * button. The login button validates both fields through check and then runs LoginAnonymous on a
 * single-thread executor. Forgot-password validates only the username and runs LoginAnonymous with
 * an empty password, which makes the task request a password reset. The screen acts as the task's
 * DialogListener, showing and dismissing its dialogs on top, and as the alert listener, logging
 * out on a positive click. Cancel or back opens the first-time screen unless the screen came from
 * settings, then finishes.
 */
package com.nordenia.shopfactor.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginBackOfficeActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener, View.OnClickListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Intent extra; when true, cancelling only finishes this screen instead of opening the
	 * first-time screen.
	 */
	public static final String EXTRA_FROM_SETTINGS = "from_settings";

    /**
     * Alert code for which a positive click logs out without opening the promoter login screen.
     */
    public static int ALERT_DIALOG_LOGIN_ERROR = 12;
    private PopupEditText mTxtUsername;

    private PopupEditText mTxtPassword;
    private Button btnLoginNext;
    private Button btnForgotNext;
    private boolean fromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_authenticator_login_customer);

        final View v = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(v);

        mTxtUsername = (PopupEditText) findViewById(R.id.stencil__signup_backoffice_username);
        mTxtPassword = (PopupEditText) findViewById(R.id.stencil__signup_backoffice_password);

        btnLoginNext = (Button) findViewById(R.id.stencil__signup_backoffice_next);
        btnLoginNext.setOnClickListener(this);
        btnForgotNext = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
        btnForgotNext.setOnClickListener(this);

        mTxtUsername.requestFocus();

        Button backBtn = (Button) findViewById(R.id.stencil__back_button);
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCancel();
                }
            });
        }

        // Reset before the extras are read, so a missing bundle or key means the screen was not
        // opened from settings.
        fromSettings = false;
        Bundle bundle = getIntent().getExtras();
        if ((bundle != null) && (bundle.containsKey(EXTRA_FROM_SETTINGS))) {
            fromSettings = bundle.getBoolean(EXTRA_FROM_SETTINGS);
        }
    }

	@Override
	protected void onStart() {
		super.onStart();

		// handle portrait or landscape orientations
		if (isTablet()) {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		} else {
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

    /**
     * Marks an anonymous session before the task runs. shutdown lets the queued task finish and
     * then ends the thread, so each login uses a new executor.
     */
    private void doLoginWithAttrs(String userName, String pass, int initialItem) {
        UserDataUtil userDataUtil = new UserDataUtil(this);
        userDataUtil.setAnAnonimousSession();
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new LoginAnonymous(this, this, userName, pass, initialItem).future());
        executor.shutdown();
    }

    private void doLoginAnonymous(String userName, String pass) {
        UserDataUtil userDataUtil = new UserDataUtil(this);
        userDataUtil.setAnAnonimousSession();
        Executor executor = Executors.newSingleThreadExecutor();
        executor.execute(new AnonymousSignupOrLoginTask(this, this, userName, pass).future());
    }

    /**
     * Opens the login activity named in metadata, falling back to LoginActivity, and closes this
     * screen.
     */
    private void doLoginPromoters() {
        Intent signupIntent = BaseFragmentActivity.loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
        if (signupIntent == null) {
            signupIntent = new Intent(this, LoginActivity.class);
        }
        startActivity(signupIntent);
        this.finish();
    }

    public void doCancel() {
	    if (!fromSettings) {
            Intent loginIntent = BaseFragmentActivity.loadActivityFromMetadata(this, getString(R.string.FIRST_TIME_CLASS));
            if (loginIntent == null) {
                loginIntent = new Intent(LoginBackOfficeActivity.this, LoginActivity.class);
            }
            startActivity(loginIntent);
        }
        this.finish();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        doCancel();
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onClick(View v) {

        if (v == btnLoginNext){
            // check returns true when a field is invalid, so login only starts when both fields
            // pass.
            boolean errors = check(true);

            if (!errors) {
                doLoginWithAttrs(mTxtUsername.getString(), mTxtPassword.getString(), -1);
            }


        }else if (v == btnForgotNext){
            doForgotPassword();
        }


    }

    /**
     * Returns true on error. Fields are validated in order until one fails. For example, with an
     * invalid username the loop validates it, sets i to 1 and breaks, so index 0 gets focus; the
     * tail loop then validates the password so both fields show their state.
     */
    private boolean check(boolean focusValidator) {
        boolean error = true;

        PopupEditText[] viewsValidator = new PopupEditText[]{
                mTxtUsername,
                mTxtPassword,
        };

        boolean isValid = true;

        int i = 0;
        for (PopupEditText view : viewsValidator) {
            if (!isValid) {
                break;
            }
            isValid = view.validate();
            i++;
        }

        if (!isValid) {
            if (focusValidator) {
                viewsValidator[i - 1].requestFocus();
            }

            for (; i < viewsValidator.length; i++) {
                viewsValidator[i].validate();
            }
            error = true;
        } else {
            error = false;
        }
        return error;
    }

    private void doForgotPassword(){
        // Password focus and error are cleared so that only the username is judged and marked for
        // the reset request.
        if (mTxtPassword.isFocused()){
            mTxtPassword.clearFocus();
        }
        List<PopupEditText> validables = new ArrayList<PopupEditText>();
        validables.add(mTxtUsername);
        mTxtPassword.setError(null);
        mTxtPassword.clearError();
        if (ValidatorUtils.check(validables,true)){
            UserDataUtil userDataUtil = new UserDataUtil(this);
            userDataUtil.setAnAnonimousSession();
            ExecutorService executor = Executors.newSingleThreadExecutor();
            // The empty password makes LoginAnonymous send a ResetPassword message rather than a
            // login.
            executor.execute(new LoginAnonymous(this, this, mTxtUsername.getString(), "").future());
            executor.shutdown();
        }
    }


    @Override
    public void onPositiveClick(int code) {
        try {
            // Logs out on any positive click; a LeapException is only printed, and the code check
            // below still runs.
            ProfileService profileService = mobileLibraryManager.getProfileService();
            profileService.logout();
        } catch (LeapException e) {
            e.printStackTrace();
        }

        if (code != ALERT_DIALOG_LOGIN_ERROR) {
            doLoginPromoters();
        }
    }

    @Override
    public void onNegativeClick(int code) {
    }

    @Override
    public void onHelpClick(int code) {

    }

}
