/*
 * Checks a user's back-office credentials before signup. The Next button validates the two fields,
 * then a background task posts them as JSON to a configured URL, parses the reply with Gson and,
 * depending on the login-field setting, checks whether the resulting username is already
 * registered. The task's fields carry the outcome from the worker thread to onPostExecute. That
 * method either forwards the back-office profile as extras to the signup screen or shows one of
 * several error dialogs. Both the back button and system back return to the login screen and close
 * this one.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.text.method.PasswordTransformationMethod;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.authenticator.entity.BackofficeAuthentication;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;
import com.nordenia.stencil.lib.ui.widget.validator.EmptyValidator;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class checks the back office credentials of the user at signup
 */
public class SignupBackOfficeAuthenticatorActivity extends BaseFragmentActivity implements View.OnClickListener,
        View.OnFocusChangeListener {

    /* Alert dialog ids */
    private static final int ALERT_SIMPLE = 1;

    // Business logic module
    @Inject
    private AuthenticatorService authenticatorModule;

    // controls
    private PopupEditText userNameEdit;
    private PopupEditText passwordEdit;
    private View signupBackOfficeNextBtn;
    private TextView mLabErrorUserName;
    private TextView mLabErrorPassword;
    /**
     * Read once from resources in onCreate and passed on unchanged as the "securityCode" extra
     * when the signup screen is opened.
     */
    private String activationCode;

    // Identify view that have focus changes
    static private final int USERNAME_VIEW = R.id.stencil__signup_backoffice_username;
    static private final int PASSWORD_VIEW = R.id.stencil__signup_backoffice_password;

    /**
     * Injected, and used only to report this activity's start and stop in onStart and onStop.
     */
    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Tablets are locked to sensor landscape and other devices to portrait, so the layout
        // never changes orientation on rotation.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        setContentView(R.layout.stencil__activity_authenticator_signup_backoffice);
        // Initialize the validator from the xml
        final View v = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(v);
        activationCode = getResources().getString(R.string.ACTIVATION_CODE);

        userNameEdit = (PopupEditText) findViewById(USERNAME_VIEW);
        mLabErrorUserName = (TextView) findViewById(R.id.lab_error_username);

        passwordEdit = (PopupEditText) findViewById(PASSWORD_VIEW);
        mLabErrorPassword = (TextView) findViewById(R.id.lab_error_password);

        signupBackOfficeNextBtn = findViewById(R.id.stencil__signup_backoffice_next);
        signupBackOfficeNextBtn.setOnClickListener(this);

        getResources();

        // Only the password gets a validator here; the username's validation comes from whatever
        // getAllPopupEditTextFromView sets up from the layout, and check() calls validate() on
        // both.
        passwordEdit.setValidator(new EmptyValidator(getResources(), R.string.stencil__signup_password_required));

        // The password class and variation flags, together with the transformation method, keep
        // typed characters masked in the field.
        passwordEdit.setInputType(android.text.InputType.TYPE_CLASS_TEXT
                | android.text.InputType.TYPE_TEXT_VARIATION_PASSWORD);
        passwordEdit.setTransformationMethod(new PasswordTransformationMethod());

        Button backBtn = (Button) SignupBackOfficeAuthenticatorActivity.this.findViewById(R.id.stencil__back_button);
        // The back button is optional in the layout; without it only the system back key leads to
        // doCancel.
        if (backBtn != null) {
            backBtn.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    doCancel();
                }
            });
        }

        // Show the application version
        try {
            TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
            // The version label is also optional; when present it shows the installed versionName.
            // A missing package only prints the stack trace and leaves the label unchanged.
            if (tvVersion != null) {
                PackageManager packageManager = getPackageManager();
                PackageInfo packageInfo;
                packageInfo = packageManager.getPackageInfo(getPackageName(), 0);
                String version = packageInfo.versionName; // Get version of Application
                tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
            }

        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // Hide unused components
        try {
            // findViewById returns null when the layout lacks this button, and the
            // NullPointerException from setVisibility is caught so the screen still opens.
            v.findViewById(R.id.stencil__authenticator_signup_next_button).setVisibility(View.GONE);
        } catch (NullPointerException ex) {
            ex.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        // System back is routed to the same path as the on-screen back button instead of just
        // finishing, so the login screen is started again.
        doCancel();
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop so each visible period of the activity is
        // reported to the library manager.
        mobileLibraryManager.trackActivityStart(this);
    }

    @Override
    protected void onStop() {
        super.onStop();
        mobileLibraryManager.trackActivityStop(this);
    }

    @Override
    public void onClick(View view) {

        // check() is true while a field is invalid; the fields then show their own messages.
        if (view.equals(signupBackOfficeNextBtn) && !check(true)) {
            // Both values are trimmed, so "  jdoe " is sent as "jdoe"; the password loses its
            // outer spaces too.
            String username = userNameEdit.getText().toString().trim();
            String password = passwordEdit.getText().toString().trim();

            BackOfficeTask backOfficeTask = new BackOfficeTask();
            // The network call and username lookup run off the UI thread; the result is handled in
            // BackOfficeTask.onPostExecute.
            backOfficeTask.execute(username, password);

        }
    }

    public boolean validateFieldsErrors() {
        // Returns true when a problem is found and shows only the first one in a dialog, checked
        // in this order: empty username, username rejected by isValidStringName, empty password.
        // Example: an empty username with an empty password reports only the username message.
        boolean error = true;
        String username = userNameEdit.getText().toString().trim();

        if (username.length() == 0)
            showError(getString(R.string.stencil__authenticator_username_required));
        else if (!ValidatorUtils.isValidStringName(username))
            showError(getString(R.string.stencil__myaccount_username_invalid));
        else if (passwordEdit.getText().toString().trim().length() == 0)
            showError(getString(R.string.stencil__signup_password_required));

        else
            error = false;

        return error;
    }

    public void doCancel() {
        // End the signup activity
        Intent i = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
        // When the metadata lookup yields no intent, the library's own LoginActivity is opened
        // instead.
        if (i == null)
            i = new Intent(SignupBackOfficeAuthenticatorActivity.this, LoginActivity.class);
        startActivity(i);
        // Finishing after starting the login screen keeps this activity off the back stack.
        finish();
    }

    /**
     * Create and show a simple alert dialog with the passed message
     * 
     * @param message
     */
    private void showError(String message) {
        // Uses dialog id 0 and the error dialog type with a single OK button, and is shown through
        // showDialogOnTop.
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0,
                MyAlertDialogFragment.ARG_DIALOG_ERROR,
                getResources().getString(R.string.stencil__dialog_Error), message,
                getString(android.R.string.ok), null, null);
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * This function checks the validation of the edit text and populates the
     * error messages. If notify parameter is true, it will move the focus to
     * the first invalid edit text. If not, it will just validate and show the
     * error instead of set the focus
     * 
     * @param notify True to move focus automatically to first invalid edit text
     * @return True if any of the edit text is invalid
     */
    private boolean check(boolean notify) {
        // Validation stops at the first invalid field so that focus can go to it. The fields after
        // it are then validated separately so each shows its own message.
        boolean valid = true;
        int k = 0;
        PopupEditText[] views = { userNameEdit, passwordEdit };
        while (k < views.length && valid) {
            valid = views[k].validate();
            k++;
        }
        if (!valid) {
            // When the loop ends on an invalid field, k is one past it. Example: an invalid
            // username leaves k at 1, so views[0] gets focus and the password is validated next.
            // An invalid password alone leaves k at 2, so nothing more is validated.
            if (notify)
                views[k - 1].requestFocus();
            for (int i = k; i < views.length; i++) {
                views[i].validate();
            }
        }
        // Inverted so that true means at least one field is invalid; with both fields valid the
        // result is false.
        return !valid;
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen reports no drawer layout to the base activity.
        return null;
    }

    private String convertStringClearances(BackofficeAuthentication baObject) {
        String[] arr = baObject.clearances;
        StringBuilder builder = new StringBuilder();

        // Each clearance is followed by a comma, so ["A","B"] becomes "A,B," with a trailing
        // comma.
        if (arr != null && arr.length > 0) {
            for (String str : arr)
                builder.append(str + ",");

        } else {
            String memberType = baObject.memberType;
            // With no clearances the member type is used with "|0" appended, so "X" becomes "X|0";
            // a null member type yields "null|0" through string concatenation.
            builder.append(memberType + "|0");

        }

        return builder.toString();
    }

    private String sendBackOfficeConfirmationHttpPost(String email, String password) throws JSONException {
        String responseString = null;

        // 1. create HttpClient
        HttpClient httpclient = new DefaultHttpClient();
        // 2. build the JSON body
        JSONObject jsonObj = new JSONObject();
        // The reply is expected as JSON that Gson maps onto BackofficeAuthentication; the request
        // body carries the Username and Password keys.
        jsonObj.put("Username", email);
        jsonObj.put("Password", password);

        // Both the endpoint and the LFAuth header value come from string resources, so each build
        // can point at its own back office.
        String url = getString(R.string.URL_BACK_OFFICE);
        String LFAuth = getString(R.string.LFAUTH_BACK_OFFICE);

        // 3. make POST request to the given URL and set headers
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("content-type", "application/json");
        httpPost.setHeader("LFAuth", LFAuth);

        try {
            StringEntity se = new StringEntity(jsonObj.toString());

            httpPost.setEntity(se);
            // 4. execute POST request to the given URL
            HttpResponse httpResponse = httpclient.execute(httpPost);
            // 5. receive response as inputStream and convert it to string
            InputStream inputStream = httpResponse.getEntity().getContent();
            // The content stream is read completely here, before the finally block shuts the
            // connection manager down.
            responseString = convertInputStreamToString(inputStream);

        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Runs on success and on failure, so the client is released even when execute throws.
            httpclient.getConnectionManager().shutdown();
        }

        // Null when any of the caught exceptions occurred; doInBackground then gets null back from
        // Gson and reports it as an IOException.
        return responseString;

    }

    // convert the inputstream to String
    private String convertInputStreamToString(InputStream inputStream) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        String line = "";
        String result = "";
        try {
            // readLine drops line terminators, so a reply of "a\nb" becomes "ab"; JSON parsing is
            // unaffected.
            while ((line = bufferedReader.readLine()) != null)
                result += line;
        } finally {
            inputStream.close();
        }
        return result;
    }

    @Override
    public void onFocusChange(View v, boolean hasFocus) {
        // Inline labels are only updated when a field loses focus. The raw text length is tested
        // without trimming, so a field holding only spaces counts as filled here.
        if (!hasFocus) {
            if (v == userNameEdit) {
                if (userNameEdit.getText().length() == 0) {
                    mLabErrorUserName.setVisibility(View.VISIBLE);
                    mLabErrorUserName.setText(getString(R.string.stencil__authenticator_username_required));
                } else
                    mLabErrorUserName.setVisibility(View.GONE);

            } else if (v == passwordEdit) {
                if (passwordEdit.getText().length() == 0) {
                    mLabErrorPassword.setVisibility(View.VISIBLE);
                    mLabErrorPassword.setText(getString(R.string.stencil__signup_password_required));
                } else
                    mLabErrorPassword.setVisibility(View.GONE);
            }
        }
    }

    // This AsyncTask checks the back office credentials and continues to the signup form
    private class BackOfficeTask extends AsyncTask<String, Void, Void> {

        /**
         * Set by doInBackground when any step throws; onPostExecute then shows the generic error
         * unless an earlier branch applies.
         */
        private Exception exception;
        private String response;
        private Gson gson;

        private BackofficeAuthentication backofficeAuthentication;

        /**
         * True when the derived username is already registered; a recovery request has then been
         * sent and onPostExecute shows the already-signed-up dialog.
         */
        private boolean inUse;

        private String password;
        private String username;

        private DialogFragment progress;

        /**
         * Built on the worker thread when an "@" is typed in firstPartOfEmail mode, and shown
         * later on the UI thread unless the back office returned its own error message.
         */
        private MyAlertDialogFragment pendingError;

        @Override
        protected void onPreExecute() {
            // onPreExecute runs on the UI thread before doInBackground, so the progress dialog is
            // visible and inUse is reset before the request starts.
            gson = new Gson();
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__check_singup_progress));
            showDialogOnTop(progress);
            inUse = false;
        }

        @Override
        protected Void doInBackground(String... params) {
            username = params[0];
            password = params[1];
            try {
                response = sendBackOfficeConfirmationHttpPost(username, password);
                // Gson returns null for a null or empty reply; the explicit IOException turns that
                // into the exception branch.
                backofficeAuthentication = gson.fromJson(response, BackofficeAuthentication.class);
                if (backofficeAuthentication == null) {
                    throw new IOException();
                }
                String validateUsername = username;

                // In firstPartOfEmail mode the user types only the part before "@" and the
                // configured suffix is appended. Example: "jdoe" becomes "jdoe" followed by
                // LOGIN_EMAILSUFIX before the in-use lookup.
                if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {

                    // A typed "@" is rejected in this mode: no lookup is made, inUse stays false
                    // and only the pending error dialog is prepared.
                    if (username.indexOf("@") == -1) {

                        final String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                        validateUsername = username.concat(loginEmailSufix);

                        inUse = authenticatorModule.usernameInUse(validateUsername);

                    } else {
                        MyAlertDialogFragment dialogError = MyAlertDialogFragment
                                .newInstance(ALERT_SIMPLE, 2,
                                        getResources().getString(R.string.stencil__dialog_Error),
                                        getString(R.string.stencil__authenticator_error),
                                        getString(android.R.string.ok), null, null);
                        pendingError = dialogError;

                    }

                } else {
                    // In other modes the typed username is looked up as is.
                    inUse = authenticatorModule.usernameInUse(validateUsername);

                }

                // For an already registered username, recoverPassword is called with the same
                // derived name that was checked.
                if (inUse) {
                    authenticatorModule.recoverPassword(validateUsername);
                }

            } catch (Exception e) {
                // Catching every exception keeps the task from crashing the worker thread; the
                // failure is handled in onPostExecute.
                this.exception = e;
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // The progress dialog is dismissed before any branch, so it never stays open after a
            // result or error.
            dismissDialogOnTop(progress);

            // Branch order matters: an error message sent by the back office wins over the pending
            // "@" error, which wins over success, the in-use dialog and finally the generic error.
            if (response != null && backofficeAuthentication != null && backofficeAuthentication.error != null
                    && backofficeAuthentication.error.message != null
                    && !backofficeAuthentication.error.message.isEmpty()) {

                MyAlertDialogFragment dialogError = MyAlertDialogFragment
                        .newInstance(ALERT_SIMPLE,
                                2,
                                getResources().getString(R.string.stencil__dialog_Error),
                                backofficeAuthentication.error.message,
                                getString(android.R.string.ok), null, null);
                showDialogOnTop(dialogError);

            } else if (pendingError != null) {
                showDialogOnTop(pendingError);
            } else if (!inUse && exception == null) {

                // These extras carry the back-office profile to the signup screen. CLEARANCES uses
                // the comma-joined or member type form built by convertStringClearances.
                Bundle savedInstanceState = new Bundle();
                savedInstanceState.putString("FIRST_NAME", backofficeAuthentication.firstName);
                savedInstanceState.putString("LAST_NAME", backofficeAuthentication.lastName);
                savedInstanceState.putString("CORPORATEID", backofficeAuthentication.corporateId);
                savedInstanceState.putString("CLEARANCES", convertStringClearances(backofficeAuthentication));
                savedInstanceState.putString("securityCode", SignupBackOfficeAuthenticatorActivity.this.activationCode);
                savedInstanceState.putString("CORPORATE_EMAIL", backofficeAuthentication.email);
                // In firstPartOfEmail mode EMAIL is the typed name without the suffix, e.g.
                // "jdoe". Otherwise it is the email returned by the back office.
                if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
                    savedInstanceState.putString("EMAIL", username);
                } else {
                    savedInstanceState.putString("EMAIL", backofficeAuthentication.email);
                }
                // As in doCancel, the library's SignupActivity is used when the metadata lookup
                // yields no intent.
                Intent intent = loadActivityFromMetadata(SignupBackOfficeAuthenticatorActivity.this,
                        "com.nordenia.stencil.SignupActivity");
                if (intent == null)
                    intent = new Intent(SignupBackOfficeAuthenticatorActivity.this, SignupActivity.class);
                intent.putExtras(savedInstanceState);

                startActivity(intent);
                // Finishing keeps the credential screen off the back stack once signup continues.
                SignupBackOfficeAuthenticatorActivity.this.finish();

            } else if (inUse) {

                // Reached when inUse is true, including the case where recoverPassword threw after
                // the lookup.
                MyAlertDialogFragment dialogError = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getString(R.string.stencil__authenticator_check_signup),
                        getString(R.string.stencil__authenticator_check_signup_failed),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialogError);

            } else {

                // Reached when an exception was recorded and no back-office error message or
                // pending error applied, such as a failed request or an unparseable reply.
                MyAlertDialogFragment dialogError = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
                        MyAlertDialogFragment.ARG_DIALOG_ERROR,
                        getResources().getString(R.string.stencil__signup_error),
                        getString(R.string.stencil__authenticator_error),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialogError);
            }

        }
    }

}
