/*
 * Back-office login screen that validates a username and password and starts a login task in the
 * background. doLoginWithAttrs checks both PopupEditText fields through ValidatorUtils, marks an
 * anonymous session with UserDataUtil, then runs a LoginAnonymous task on a single-thread executor
 * created for that call. Forgot-password runs the same task after checking only the username, and
 * passes an empty password. Dialogs raised by those tasks come back through the DialogListener
 * callbacks and are shown or dismissed on top of this activity. Cancel and back either launch the
 * activity configured for first-time use or, when opened from settings, simply finish.
 */
package com.nordenia.level.app.ui;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.Button;

import com.nordenia.level.R;
import com.nordenia.level.app.authenticator.LoginAnonymous;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class LoginBackOfficeActivity extends BaseFragmentActivity implements AnonymousSignupOrLoginTask.DialogListener, View.OnClickListener {

    /**
     * Intent extra key whose boolean value, when true, makes doCancel only finish instead of also
     * starting another activity.
     */
    public static final String EXTRA_FROM_SETTINGS = "from_settings";
    private PopupEditText mTxtUsername;
    private PopupEditText mTxtPassword;
    /**
     * Read in onCreate and used only by doCancel; stays false when the intent has no extras or
     * lacks EXTRA_FROM_SETTINGS.
     */
    private boolean fromSettings;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_authenticator_login_customer);
        // Get all the PopupEditText in the form
        View v = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(v);

        mTxtUsername = (PopupEditText) findViewById(R.id.stencil__signup_backoffice_username);
        mTxtPassword = (PopupEditText) findViewById(R.id.stencil__signup_backoffice_password);

        final Button btnForgotPassword = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
        btnForgotPassword.setOnClickListener(this);

        final Button btnLoginNext = (Button) findViewById(R.id.stencil__signup_backoffice_next);
        btnLoginNext.setOnClickListener(this);

        mTxtUsername.requestFocus();

        //Associate back onclick event for backbutton
        final Button backBtn = (Button) findViewById(R.id.stencil__back_button);
        // The back button is optional in the layout, so the listener is attached only if the view
        // exists.
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCancel();
                }
            });
        }
        fromSettings = false;
        Bundle args = getIntent().getExtras();
        if (args != null && args.containsKey(EXTRA_FROM_SETTINGS)) {
            fromSettings = args.getBoolean(EXTRA_FROM_SETTINGS);
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Runs on every onStart, so the orientation lock is applied again each time the screen
        // becomes visible: sensor landscape on tablets, portrait elsewhere.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
    }

    /**
     * Nothing happens unless both fields pass validation; the session flag and the login task run
     * only after the check succeeds.
     */
    private void doLoginWithAttrs() {
        final List<PopupEditText> validables = new ArrayList<>();
        validables.add(mTxtUsername);
        validables.add(mTxtPassword);

        if (ValidatorUtils.check(validables, true)) {
            UserDataUtil util = new UserDataUtil(this);
            util.setAnAnonimousSession();
            // A new executor is made for each attempt, and shutdown right after execute lets the
            // queued task finish before its thread ends; no reference to the executor is kept.
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            executor.execute(new LoginAnonymous(this, this, mTxtUsername.getString(), mTxtPassword.getString()).future());
            executor.shutdown();
        }
    }

    /**
     * Same executor pattern as doLoginWithAttrs but with AnonymousSignupOrLoginTask; onClick
     * passes empty strings for both names.
     */
    private void doLoginAnonymous(String name, String last){

        final UserDataUtil util = new UserDataUtil(this);
        util.setAnAnonimousSession();
        final ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new AnonymousSignupOrLoginTask(this, this,  name, last).future());
        executor.shutdown();

    }

    private void doLoginPromoters() {
        // Uses the activity named under this metadata key when one is found, and otherwise falls
        // back to LoginActivity; finish keeps this screen off the back stack.
        Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
        if (intent == null) {
            intent = new Intent(this, LoginActivity.class);
        }
        startActivity(intent);
        finish();
    }

    private void doForgotPassword() {
        // Focus and any earlier error are cleared from the password field, because this path
        // validates only the username and a leftover password error would stay on screen.
        if (mTxtPassword.isFocused()) {
            mTxtPassword.clearFocus();
        }
        final List<PopupEditText> validables = new ArrayList<>();
        validables.add(mTxtUsername);

        mTxtPassword.setError(null);
        mTxtPassword.clearError();
        if (ValidatorUtils.check(validables, true)) {
            UserDataUtil util = new UserDataUtil(this);
            util.setAnAnonimousSession();
            final ExecutorService executor = Executors.newSingleThreadExecutor();
            // Same task as a normal login, but with an empty string as the password.
            executor.execute(new LoginAnonymous(this, this, mTxtUsername.getString(), "").future());
            executor.shutdown();
        }
    }

    public void doCancel() {

        // When not opened from settings, the configured first-time activity (or LoginActivity) is
        // started before this screen closes.
        if (!fromSettings) {
            Intent intent = loadActivityFromMetadata(this, this.getString(R.string.FIRST_TIME_CLASS));
            if (intent == null) {
                intent = new Intent(this, LoginActivity.class);
            }
            startActivity(intent);
        }
        finish();
    }

    @Override
    public void onBackPressed() {
        // The default back handling runs first, and doCancel still runs afterwards, so the
        // navigation target is started and finish is called again.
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
        // Dispatches on the clicked view id; ids that match no branch are ignored.
        final int id = v.getId();
        if (id == R.id.btn_login_promoters) {
            doLoginPromoters();
        } else if (id == R.id.btn_login_new_user) {
            doLoginAnonymous("", "");
        } else if (id == R.id.stencil__signup_backoffice_next) {
            doLoginWithAttrs();
        } else if (id == R.id.stencil__authenticator_login_forgot_button) {
            doForgotPassword();
        }
    }
}
