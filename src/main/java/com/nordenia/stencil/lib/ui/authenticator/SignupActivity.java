/*
 * Runs the last step of a signup flow: the user accepts the terms and picks a 6-or-more character
 * PIN, and an account is created from data passed in by earlier screens. onCreate wires the views,
 * and a tap on the finish button runs doSignup. doSignup validates the form and starts SignupTask
 * with eight positional arguments. The task calls AuthenticatorService off the UI thread, then
 * either opens MessageToUserActivity and finishes, or shows an error dialog. The
 * SIGNUP_BACK_OFFICE resource flag, read once in onCreate, turns on the extra profile write and
 * the member validation call. Back and cancel return to the previous screen with the same extras.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.Html;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SignupActivity extends BaseFragmentActivity implements View.OnClickListener, TaskListener {
    /**
     * Request code for SignupTermsActivity; onActivityResult uses it to tell that screen's result
     * apart.
     */
    private static final int      REQUEST_TERMS       = 1;

    /**
     * Dialog id used only for the error shown when the email already contains "@" in
     * firstPartOfEmail login mode.
     */
    private static final int      ALERT_SIMPLE        = 1;

    @Inject
    private AuthenticatorService  autenthicatorModule;

    @Inject
    private Application           application;

    @Inject
    private MobileLibraryManager  mobileLibraryManager;

    private Button                aboutBtn;
    private Button                helpBtn;

    private Button                signupBtn;
    private TextView              txtShowTermAndConditions;
    private CheckBox              acceptConditionsCheck;

    private PinView               newPin;
    private PinView               confirmPin;
    /**
     * Activation code from the "securityCode" extra; it stays null when the extra is absent and is
     * then passed to signup as null.
     */
    private String                securityCode;

    /**
     * Set from a boolean resource in onCreate; it gates both the profile extension write in
     * SignupTask and validateMember after success.
     */
    private boolean               signupBackOffice;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Orientation is requested before setContentView, so the layout is inflated for the locked
        // orientation.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.stencil__activity_authenticator_signup);
        signupBackOffice = getResources().getBoolean(R.bool.SIGNUP_BACK_OFFICE);
        View layout = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(layout);
        Intent intent = getIntent();

        // Only the security code comes from the launch intent here; the personal data extras are
        // read later, at each doSignup call.
        if (intent != null && intent.hasExtra("securityCode")) {
            securityCode = intent.getStringExtra("securityCode");
        }
        // Terms
        acceptConditionsCheck = (CheckBox) findViewById(R.id.stencil__signup_terms);
        txtShowTermAndConditions = (TextView) findViewById(R.id.stencil__signup_showterms);
        txtShowTermAndConditions.setText(Html.fromHtml(getString(R.string.stencil__authenticator_terms_condition)));
        txtShowTermAndConditions.setTextColor(getResources().getColor(R.color.stencil__blue));
        txtShowTermAndConditions.setOnClickListener(this);

        signupBtn = (Button) findViewById(R.id.stencil__signup_finish);

        aboutBtn = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
        helpBtn = (Button) findViewById(R.id.stencil__authenticator_login_help_button);

        // The about, help and back buttons and the version label are optional in the layout, so
        // each is wired only when findViewById finds it.
        if (aboutBtn != null) {
            aboutBtn.setOnClickListener(this);
        }
        if (helpBtn != null) {
            helpBtn.setOnClickListener(this);
        }

        newPin = (PinView) findViewById(R.id.stencil__signup_pin);
        // Full-PIN callbacks chain the focus: a full first PIN moves to the confirmation PIN, and
        // a full confirmation moves to the finish button and hides the keyboard. confirmPin is
        // still unassigned here, but the callback only runs after onCreate has set it.
        newPin.setOnFullPinListener(new PinView.OnFullPinListener() {

            @Override
            public void onFullPin(View v, String pin) {
                confirmPin.requestFocus();
            }
        });
        confirmPin = (PinView) findViewById(R.id.stencil__signup_confirmPin);
        confirmPin.setOnFullPinListener(new PinView.OnFullPinListener() {

            @Override
            public void onFullPin(View v, String pin) {
                signupBtn.requestFocus();
                Utils.hideKeyboard(v);
            }
        });
        signupBtn.setOnClickListener(this);
        Button backBtn = (Button) findViewById(R.id.stencil__back_button);
        if (backBtn!=null){
            backBtn.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    doCancel();
                }
            });
        }

        // version
        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if (tvVersion != null) {
            PackageInfo packageInfo;
            try {
                // The version name comes from this package's own PackageInfo. A lookup failure is
                // only logged, and the label keeps its layout text.
                packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName;
                tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        setBackground(findViewById(R.id.stencil_imageview_background));
    }

    @Override
    public void onBackPressed() {
        // Back is routed to doCancel, so it reopens the previous step with the current extras
        // instead of just closing this screen.
        doCancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop, so the library sees each visible period of this
        // screen.
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode == REQUEST_TERMS) {
            // The terms screen's result drives the checkbox: OK checks it and CANCELED clears it.
            // Any other result code leaves it unchanged.
            if (resultCode == RESULT_OK) {
                acceptConditionsCheck.setChecked(true);
            } else if (resultCode == RESULT_CANCELED) {
                acceptConditionsCheck.setChecked(false);
            }
        }
    }

    @Override
    public void onClick(View view) {
        if (view.equals(txtShowTermAndConditions)) {
                startActivityForResult(new Intent(this, SignupTermsActivity.class), REQUEST_TERMS);
                // Passing 0 for both animations shows the terms screen with no transition.
                overridePendingTransition(0, 0);
        } else if (view.equals(signupBtn)) {
            doSignup();
        } else if (view == aboutBtn) {
            Intent intent = new Intent(this, AboutActivity.class);
            startActivity(intent);
        }else if (view == helpBtn) {
        }
    }

    /**
     * Sign up task
     */
    private class SignupTask extends AsyncTask<String, Void, Void> {
        /**
         * Set in doInBackground and read in onPostExecute on the UI thread. A null value means
         * signup succeeded.
         */
        private LeapException  exception;
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before the background work and dismissed first in
            // onPostExecute, on both the success and the error path.
            progress = MyProgressDialogFragment.newInstance(SignupActivity.this.getString(R.string.stencil__authenticator_progress_signup));
            showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params) {
            try {
                // Arguments are positional and must match the order in doSignup: first name, last
                // name, email, PIN, security code, clearances, corporate id, corporate email.
                // Names are trimmed, and the email is lower-cased and trimmed; the PIN is passed
                // as is.
                String firstname = params[0].trim();
                String lastname = params[1].trim();
                String email = params[2].toLowerCase().trim();
                String password = params[3];
                String activationCode = params[4];
                String clearances = params[5];
                String corporateId = params[6];
                String corporateEmail = params[7];
                JSONArray jsonArrayClearances = fillClearances(clearances);

                // With no corporate id, the email is passed in the corporate id position, so
                // signup always receives a non-null value there unless the email itself is null.
                if (corporateId == null) {
                    autenthicatorModule.signup(firstname, lastname, password, email, activationCode, email, jsonArrayClearances);
                } else {
                    autenthicatorModule.signup(firstname, lastname, password, email, activationCode, corporateId, jsonArrayClearances);
                }
                String loginField = application.getString(R.string.LOGIN_FIELD);
                if (signupBackOffice) {
                    // Only in back-office mode with firstPartOfEmail login does the corporate
                    // email get stored. It goes in as a string "email" extension on the current
                    // profile, which is then saved through the profile service.
                    if (loginField.equals("firstPartOfEmail")) {
                        ExtensionVO extension = autenthicatorModule.createExtension("email", "string", corporateEmail);
                        ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                        Profile profile = profileService.getCurrentProfile();
                        profile.writeExtension((Extension) extension);
                        profileService.updateProfile(profile);
                    }
                }
            } catch (LeapException e) {
                // Only LeapException is caught and kept for onPostExecute; the UI thread then
                // reports it.
                this.exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            dismissDialogOnTop(progress);

            if (exception == null) {
                if (signupBackOffice) {
                    // On success the member is validated first in back-office mode, then the
                    // message screen opens and this activity finishes so it cannot be returned to.
                    validateMember();
                }
                startActivity(new Intent(SignupActivity.this, MessageToUserActivity.class));
                SignupActivity.this.finish();
            } else {
                int code = exception.code;
                String message = exception.description;
                // Only code 6 from the "LeapMobileLibrary" domain gets the localized
                // username-in-use text. Every other error shows the exception's own description,
                // in a dialog with no title.
                if (exception.domain.equals("LeapMobileLibrary")) {
                    switch (code) {
                        case 6:
                            message = SignupActivity.this.getString(R.string.stencil__authenticator_username_inuse);
                            break;
                    }
                }

                DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        null, message, SignupActivity.this
                                .getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
            }
        }
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

   /**
    * Validation stops at the first failure and shows one error dialog. For example, the PIN
    * "12345" gives the invalid-format error, while "123456" with confirmation "123457" passes the
    * length checks and gives the mismatch error. The intent extras are read again on each tap.
    */
   public void doSignup() {
        Intent intent = getIntent();
        String firstName = intent.getStringExtra("FIRST_NAME");
        String surName = intent.getStringExtra("LAST_NAME");
        String email = intent.getStringExtra("EMAIL");
        String clearances = intent.getStringExtra("CLEARANCES");
        String corporateId = intent.getStringExtra("CORPORATEID");
        String corporateEmail = intent.getStringExtra("CORPORATE_EMAIL");

        String nPin = newPin.getPin().trim();
        String cnPin = confirmPin.getPin().trim();
        String message=null;
        String loginField = null;
        String loginEmailSufix = null;

        // The terms check runs first and returns early, so PIN errors show only once the terms are
        // accepted.
        if (!acceptConditionsCheck.isChecked()) {
            message = getString(R.string.stencil__authenticator_signup_must_accept_terms);
            showError(message);
            return;
        }

        if (nPin.length() == 0) {
            message = getString(R.string.stencil__authenticator_pin_required);
            showError(message);
        } else if (nPin.length() < 6) {
            message = getString(R.string.stencil__authenticator_invalidformat);
            showError(message);
        } else if (cnPin.length() == 0) {
            message = getString(R.string.stencil__authenticator_confirm_pin_required);
            showError(message);
        } else if (cnPin.length() < 6) {
            message = getString(R.string.stencil__authenticator_confirm_pin_invalidformat);
            showError(message);
        } else if (!nPin.equals(cnPin)) {
            message = getString(R.string.stencil__authenticator_pin_not_match);
            showError(message);
        } else {
            loginField = application.getString(R.string.LOGIN_FIELD);
            // In firstPartOfEmail mode the user enters only the part before the domain. An input
            // such as "jdoe" gets LOGIN_EMAILSUFIX appended as is, with no separator added here.
            // An input that already contains "@" is refused with a generic error instead.
            if (loginField.equals("firstPartOfEmail")) {
                if (email.indexOf("@") == -1) {
                    loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                    email = email.concat(loginEmailSufix);
                    new SignupTask().execute(firstName, surName, email, nPin, securityCode, clearances, corporateId, corporateEmail);
                } else {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                            MyAlertDialogFragment.ARG_DIALOG_INFO, getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__authenticator_error),
                            getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                }
            } else {
                new SignupTask().execute(firstName, surName, email, nPin, securityCode, clearances, corporateId, corporateEmail);
            }
        }
    }

    @Override
    public void onResponse(String messageType, String msg) {
    }

    @Override
    public void onError(String messageType, Exception e) {
    }

    /**
     * Builds a JSON object holding only MemberId and sends it as a "PPValidateMember" message
     * through MessengerTask. This activity is both the context and the TaskListener, so any reply
     * arrives in onResponse or onError.
     */
    private void validateMember() {
        JSONObject jsonObject = new JSONObject();
        String memberId;
        try {
            memberId = Utils.getCurrentMemberId(this, mobileLibraryManager);
            jsonObject.put("MemberId", memberId);
            MessengerTask.execute(this, this, jsonObject.toString(), "PPValidateMember", true);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turns a string such as "A|B,C|D" into two objects, each with Action "Assign", Realm before
     * the "|" and Ring after it. Every entry gets the same fixed ExpiresAt, formatted by IsoDate.
     * A null or empty input returns null rather than an empty array.
     */
    private JSONArray fillClearances(String clearance) {
        JSONArray jsonClearances = null;
        String[] clearances = null;
        if (null != clearance) {
            try {
                if (!clearance.isEmpty()) {
                    jsonClearances = new JSONArray();
                    clearances = clearance.split(",");
                    for (int i = 0; i < clearances.length; i++) {
                        // The "|" is escaped because split takes a regular expression, where a
                        // bare "|" would match the empty string.
                        String[] element = clearances[i].split("\\|");
                        JSONObject jsonClearance = new JSONObject();
                        jsonClearance.put("Action", "Assign");
                        jsonClearance.put("Realm", element[0]);
                        jsonClearance.put("Ring", element[1]);
                        Date date = new Date(901577600000L);
                        jsonClearance.put("ExpiresAt", IsoDate.dateToString(date, 3));
                        jsonClearances.put(jsonClearance);
                    }
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return jsonClearances;
    }

    /**
     * On cancel, start the SecurityCodeActivity declared in the metadata,
     * or SignupPersonalActivity if none is declared.
     * 
     */
    public void doCancel() {
        Intent intent = getIntent();
        Bundle bundle = intent.getExtras();
        // Extras are taken from the current intent before the variable is reused, so the previous
        // step gets back the same data it passed in.
        intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
        if (intent == null) {
            intent = new Intent(this, SignupPersonalActivity.class);
        }
        intent.putExtras(bundle);
        startActivity(intent);
        // Finishing after starting the previous step keeps this screen out of the back stack.
        finish();
    }

    private void showError(String error) {
        DialogFragment dialog = MyAlertDialogFragment.newInstance(0, MyAlertDialogFragment.ARG_DIALOG_INFO,
                getString(R.string.stencil__dialog_Error), error, getString(android.R.string.ok), null, null);
        showDialogOnTop(dialog);
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen has no navigation drawer, so it gives the base activity null.
        return null;
    }
}
