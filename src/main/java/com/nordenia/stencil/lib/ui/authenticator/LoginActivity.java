/*
 * Runs the PIN login screen and the routes out of it: remote login, local re-login after an
 * expired session, automatic login for remembered users, anonymous login, account creation and
 * back-office member checks. onCreate first tries automatic login, whose RetrieveProfileTask skips
 * the form; otherwise a full PIN from PinView starts LoginTask or doLoginLocal. LoginTask and
 * RetrieveProfileTask may end in validateMember, whose MessengerTask answer arrives in onResponse
 * or onError and decides between logging out and moving on to ChangePinActivity or
 * CheckVersionActivity. The fields needChangePin and isFlowLoginAutomatic carry task results into
 * onResponse, and listInventory, created in onStart and filled by the billing helper, decides
 * whether the subscription timer starts.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.drawee.view.SimpleDraweeView;
import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.partyplanning.core.entity.PPValidateUsername;
import com.nordenia.level.app.ui.FirstTimeActivity;
import com.nordenia.shopfactor.ui.OnBoardingActivity;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.buy.util.Purchase;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.entity.StringEntity;
import org.apache.http.impl.client.DefaultHttpClient;
import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Implements several listener interfaces so the billing helper, the alert dialogs,
 * AnonymousSignupOrLoginTask and MessengerTask all call back into this one activity, and each
 * callback runs the next step of the login flow.
 */
public class LoginActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener, BuySubscriptionHelperImpl.ItemsLoadedListener, AnonymousSignupOrLoginTask.DialogListener, TaskListener {

    private static final Logger LOG = LoggerFactory.getLogger(LoginActivity.class);

    /**
     * Dialog identifiers that onPositiveClick compares against to choose between finishing the
     * activity, exiting the process and logging out; an id with no branch there, such as
     * ALERT_SIMPLE, does nothing on OK.
     */
    private static final int ALERT_SIMPLE = 1;
    private static final int ALERT_POISON = 2;
    private static final int ALERT_ERROR = 3;
    private static final int ALERT_LOGOUT = 4;
    private static final int ALERT_CHANGE_PIN = 5;

    @Inject
    private AuthenticatorService authenticatorModule;

    @Inject
    private MobileLibraryManager mobileLibraryManager;

    @Inject
    private CommonsService commonModuleManager;

    @Inject
    private FactoryMenu factoryMenu;

    @Inject
    private Application application;

    @Inject
    private MessagingModuleManager messagingModuleManager;

    private AutoCompleteTextViewLogin autoCompleteTextViewUsername;
    private Button buttonCreateAccount;
    private Button buttonForgotPin;
    private Button buttonBack;
    private PinView pinView;
    /**
     * Username passed in the "username" extra; when present it pre-fills the username field, and
     * doCreateAccount resets it to an empty string.
     */
    private String buyUsername;
    /**
     * True only when the launching intent carried SessionExpired=true; a full PIN is then checked
     * with doLoginLocal instead of the remote LoginTask, and the username field is pre-filled from
     * the current profile.
     */
    private boolean hasEventSessionExpired;
    /**
     * Result of the last remote LoginTask, kept so onResponse can still choose ChangePinActivity
     * over CheckVersionActivity after the back-office member check.
     */
    private boolean needChangePin;
    /**
     * Resource flags: loginBackOffice sends a successful login through validateMember when the
     * network is reachable; signupBackOffice sends account creation to the back-office signup
     * activity and enables the email extension step in FixAccountTask.
     */
    private boolean loginBackOffice;
    private boolean signupBackOffice;
    private ImageView imageViewLoginIcon;
    private CheckBox rememberMeCB;
    private Button guestBtn;
    private Button buttonAbout;
    /**
     * Purchases reported by the billing helper. onStart resets it to an empty list, and both login
     * tasks start the subscription check only while it is still empty, so it must exist before
     * their results are posted.
     */
    private List<Purchase> listInventory;
    /**
     * Overlay made visible while automatic login runs.
     */
    private View viewLoginAutomatic;
    /**
     * Set by doLoginAutomatic; when true, onResponse notifies the authenticator of the automatic
     * login and goes straight to CheckVersionActivity without looking at needChangePin.
     */
    private boolean isFlowLoginAutomatic;

    /**
     * Created in onStart only when billing is enabled; stays null otherwise.
     */
    private BuySubscriptionHelperImpl subscriptionItemHelper;

    /**
     * Used only by stopApp.
     */
    @Inject
    private DirectorService director;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Keeps the soft keyboard hidden on entry and stops the layout from resizing when it
        // appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN |
                WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);

        setContentView(R.layout.stencil__activity_authenticator_login);

        viewLoginAutomatic = findViewById(R.id.view_login_automatic);

        // Runs before the other views are looked up because it needs only viewLoginAutomatic; it
        // may start RetrieveProfileTask or, on library error 360, replace this screen with
        // SplashActivity.
        doLoginAutomatic();

        View root = this.getWindow().getDecorView();

        ValidatorUtils.getAllPopupEditTextFromView(root);

        signupBackOffice = getResources().getBoolean(R.bool.SIGNUP_BACK_OFFICE);
        loginBackOffice = getResources().getBoolean(R.bool.LOGIN_BACK_OFFICE);
        rememberMeCB = (CheckBox) findViewById(R.id.stencil__authenticator_login_remember);
        buttonBack = (Button) findViewById(R.id.stencil__authenticator_login_back);
        imageViewLoginIcon = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
        buttonCreateAccount = (Button) findViewById(R.id.stencil__authenticator_login_create_account_button);
        guestBtn = (Button) findViewById(R.id.stencil__authenticator_login_anonymous_button);

        buttonForgotPin = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
        buttonAbout = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
        Button buttonHelp = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
        pinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
        autoCompleteTextViewUsername = (AutoCompleteTextViewLogin) findViewById(R.id.stencil__authenticator_login_username_edit);
        autoCompleteTextViewUsername.setPinView(pinView);
        autoCompleteTextViewUsername.setAuthModule(authenticatorModule);

        Intent intent = getIntent();
        // Both extras are optional; a missing intent or extra leaves buyUsername null and the
        // field as the layout sets it.
        if (intent != null && intent.hasExtra("username"))
            buyUsername = intent.getStringExtra("username");

        if (intent != null && intent.hasExtra("SessionExpired")) {
            hasEventSessionExpired = intent.getBooleanExtra("SessionExpired", false);
            // Only a true SessionExpired value pre-fills the username from the stored profile.
            if (hasEventSessionExpired)
                setCurrentProfile();
        }

        // Back, guest, about and help buttons may be absent from some layouts, hence the null
        // checks; the create-account and forgot-PIN buttons are used without a check.
        if (buttonBack != null)
            buttonBack.setOnClickListener(this);
        buttonCreateAccount.setOnClickListener(this);
        if (guestBtn != null)
            guestBtn.setOnClickListener(this);

        buttonForgotPin.setOnClickListener(this);
        if (buttonAbout != null && buttonHelp != null) {
            buttonAbout.setOnClickListener(this);
            buttonHelp.setOnClickListener(this);
        }

        if (buyUsername != null) {
            autoCompleteTextViewUsername.setText(buyUsername);
        }

        // Fires once the PIN is complete; this listener is the only caller of doLogin and
        // doLoginLocal.
        pinView.setOnFullPinListener(new PinView.OnFullPinListener() {
            @Override
            public void onFullPin(View view, String pin) {

                // Moves focus to the logo, off the PIN and username inputs, before the login
                // starts.
                if (imageViewLoginIcon != null)
                    imageViewLoginIcon.requestFocus();

                String username = autoCompleteTextViewUsername.getText().toString();

                boolean isCheckRememberMe;

                if (rememberMeCB != null && rememberMeCB.isChecked()) {
                    isCheckRememberMe = true;
                } else {
                    isCheckRememberMe = false;
                }

                // The remember-me choice is stored on every full PIN, before the login result is
                // known; doLoginAutomatic on a later launch and onResponse both read
                // "rememberMePin".
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor prefEditor = prefs.edit();
                if (isCheckRememberMe) {
                    prefEditor.putBoolean("rememberMePin", true);
                } else {
                    prefEditor.putBoolean("rememberMePin", false);
                }
                // commit writes synchronously, so the preference is saved before either login path
                // starts.
                prefEditor.commit();


                // Example: a screen opened with SessionExpired=true hands the PIN to
                // authenticatorModule.loginLocal and skips LoginTask, the purchase check and the
                // back-office member check.
                if (!hasEventSessionExpired) {
                    doLogin(username, pin);
                } else {
                    doLoginLocal(username, pin);
                }

                Utils.hideKeyboard(view);

            }
        });


        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if (tvVersion != null) {
            try {
                // Shows the installed versionName through a format string; a NameNotFoundException
                // is only printed and leaves the label as it is.
                String version = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
                tvVersion.setText(getString(R.string.stencil__myaccount_version, version));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // Guest login is offered only in builds with hasShopFactor or cashCarry set; otherwise the
        // button is removed from the layout.
        if (guestBtn != null && !getResources().getBoolean(R.bool.hasShopFactor) && !getResources().getBoolean(R.bool.cashCarry)) {
            guestBtn.setVisibility(View.GONE);
        }

        setBackground((SimpleDraweeView) findViewById(R.id.stencil_imageview_background));

        setLoginIcon();

        // Without automatic login the remember-me box is hidden and the forgot-PIN button is
        // aligned to the start.
        boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
        if (!isLoginAutomatic) {
            if (rememberMeCB != null)
                rememberMeCB.setVisibility(View.GONE);

            buttonForgotPin.setGravity(Gravity.START);
        }

    }

    /**
     * Pre-fills the username with the part of the profile email before the first "#". Example:
     * "jdoe#42" gives "jdoe"; with no "#", or one at position 0, the whole email is used because
     * only an index above 0 cuts it. A LeapException is printed and the field is left unchanged.
     */
    private void setCurrentProfile() {
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            int indexOf = profile.email.indexOf("#");
            if (indexOf > 0)
                autoCompleteTextViewUsername.setText(profile.email.substring(0, indexOf));
            else
                autoCompleteTextViewUsername.setText(profile.email);
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }


    /**
     * Checks the PIN with loginLocal. Success opens the main activity named in manifest metadata,
     * falling back to MainActivity, with the menu's initial item in the "option" extra, and
     * finishes this screen; failure shows an error dialog and clears the PIN for another try.
     */
    private void doLoginLocal(String username, String pin) {

        boolean retorno = authenticatorModule.loginLocal(username, pin);

        if (retorno) {

            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.MainActivityClass");
            if (intent == null) {
                intent = new Intent(this, MainActivity.class);
            }

            intent.putExtra("option", factoryMenu.getInitialItem());
            startActivity(intent);

            finish();


        } else {
            // Oops problem on login
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON, getString(R.string.stencil__dialog_alert_title), getString(R.string.stencil__authenticator_error_login), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialogFragment);
            pinView.clearPin();
        }
    }


    @Override
    protected void onStart() {
        super.onStart();
        // Tracking start is paired with trackActivityStop in onStop.
        mobileLibraryManager.trackActivityStart(this);

        // Tablets are locked to sensor landscape and phones to portrait on every start.
        if (isTablet())
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        else
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);

        // Recreated on every start, so purchases from a previous start are dropped until the
        // billing helper reports again through purchasedProductsLoaded.
        listInventory = new ArrayList<>();

        // Billing is on only when the string resource is exactly "TRUE"; any other value,
        // including lowercase "true", leaves subscriptionItemHelper null.
        boolean useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
        if (useBilling) {
            subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager, messagingModuleManager);
            subscriptionItemHelper.setItemsLoadedListener(this);
            subscriptionItemHelper.init(this, true, true);
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // In builds with hasSalesfactorOnBoarding, opens onboarding on the first resume only. The
        // flag is written false before the activity starts, so coming back to this screen resumes
        // again without reopening onboarding.
        if (getResources().getBoolean(R.bool.hasSalesfactorOnBoarding)) {
            if (getSharedPreferences("firstTimeSalesfactor", MODE_PRIVATE).getBoolean("show_wizard", true)) {

                getSharedPreferences("firstTimeSalesfactor", MODE_PRIVATE).edit().putBoolean("show_wizard", false).apply();
                Intent intentOnBoardingActivity = loadActivityFromMetadata(this, "com.nordenia.stencil.OnBoardingClass");
                if (intentOnBoardingActivity == null) {
                    intentOnBoardingActivity = new Intent(this, OnBoardingActivity.class);
                }
                intentOnBoardingActivity.putExtra("MemberType", "Salesfactor");
                startActivity(intentOnBoardingActivity);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // Errors from tracking the stop are printed and ignored so the rest of onStop is not
        // interrupted.
        if (mobileLibraryManager != null) {
            try {
                mobileLibraryManager.trackActivityStop(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Only phones whose layout has a back button can return to the first-time screen; tablets and
     * layouts without that button stop the whole app through stopApp. A LeapException while
     * reading the profile is handled the same as having no profile.
     */
    @Override
    public void onBackPressed() {

        if (!isTablet()) {
            // without a current profile go back to the first time screen, otherwise stop the app
            if (buttonBack != null) {
                try {
                    Profile currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
                    if (currentProfile == null)
                        goToFirstTime();
                    else
                        stopApp();
                } catch (LeapException e) {
                    goToFirstTime();
                }

            } else
                stopApp();
        } else
            stopApp();

    }

    /**
     * Dispatches by comparing the clicked view with each stored button; a view that matches none
     * of them does nothing.
     */
    @Override
    public void onClick(View v) {

        if (v.equals(buttonCreateAccount)) {
            doCreateAccount();
        } else if (v.equals(buttonForgotPin)) {
            doForgotPin();
        } else if (v.equals(buttonAbout)) {

            // About needs the network; offline it shows a no-connection error dialog instead of
            // opening AboutActivity.
            if (DeviceConnection.networkReachable()) {

                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);

            } else {

                DialogFragment retorno = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_ERROR, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection), getString(android.R.string.ok), null, null);
                showDialogOnTop(retorno);
            }

        } else if (v.equals(guestBtn)) {
            doAnonymousLogin();
        } else if (v.equals(buttonBack)) {
            // A back target declared in metadata gets fromFirstTime=true; the default
            // FirstTimeActivity does not. Either way this screen finishes.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginBackActivity");
            if (intent == null)
                intent = new Intent(this, FirstTimeActivity.class);
            else
                intent.putExtra("fromFirstTime", true);
            startActivity(intent);
            finish();
        }
    }

    //used for alert dialog interface

    @Override
    public void onPositiveClick(int id) {
        // ALERT_POISON finishes this activity, ALERT_ERROR ends the whole process with
        // System.exit(0), and both ALERT_LOGOUT and ALERT_CHANGE_PIN log out and clear the PIN so
        // the user must sign in again.
        if (id == ALERT_POISON)
            finish();
        else if (id == ALERT_LOGOUT)
            logout();
        else if (id == ALERT_ERROR)
            System.exit(0);
        else if (id == ALERT_CHANGE_PIN)
            logout();

    }

    /**
     * Negative and help buttons need no action on this screen.
     */
    @Override
    public void onNegativeClick(int id) {

    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Opens the first-time screen named in metadata, marked with fromFirstTime=true, or
     * FirstTimeActivity without that extra. A failing startActivity is only printed, and this
     * screen finishes in both cases.
     */
    private void goToFirstTime() {

        Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.FirstTimeClass");
        if (intent == null) {
            intent = new Intent(this, FirstTimeActivity.class);
        } else {
            intent.putExtra("fromFirstTime", true);
        }
        try {
            startActivity(intent);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        finish();


    }

    private void doForgotPin() {

        Intent intent = new Intent(this, ForgotPinActivity.class);
        startActivity(intent);
    }

    /**
     * Asks the director to stop and exits the process only when the stop succeeds; on failure the
     * callback does nothing and the login screen stays open.
     */
    private void stopApp() {
        director.stop(new StopCallback() {
            @Override
            public void stopSuccessful() {
                System.exit(0);
            }

            @Override
            public void stopFailed(LeapError error) {

            }
        });
    }

    /**
     * Chooses one of three signup routes. With signupBackOffice the activity from metadata is
     * started directly. With a typed username and EMAIL_VALIDATION_BEFORE_SIGNUP,
     * ValidateUsernameTask first checks that the name is free. Otherwise the user goes to
     * SecurityCodeActivity when an activation code must be entered, or straight to
     * SignupPersonalActivity with the stored activation code and fromLogin=true.
     */
    private void doCreateAccount() {

        buyUsername = "";
        String username = autoCompleteTextViewUsername.getText().toString();
        boolean validateEmail = application.getResources().getBoolean(R.bool.EMAIL_VALIDATION_BEFORE_SIGNUP);
        if (signupBackOffice) {
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.BackOfficeSignupClass");
            startActivity(intent);
            finish();
        } else if (buyUsername != null && username.length() > 0 && validateEmail) {

            new ValidateUsernameTask().execute(username);

        } else {

            Intent intent;
            if (authenticatorModule.needValidateActivationCode()) {
                intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
                if (intent == null)
                    intent = new Intent(this, SecurityCodeActivity.class);
            } else {
                Bundle extras = new Bundle();
                extras.putString("securityCode", authenticatorModule.getActivationCode());
                extras.putBoolean("fromLogin", true);
                intent = new Intent(this, SignupPersonalActivity.class);
                intent.putExtras(extras);
            }

            startActivity(intent);
            finish();
        }
    }

    /**
     * Records a named session through clearSyncStatus, then starts LoginTask. When LOGIN_FIELD is
     * "firstPartOfEmail" the user types only the part before "@": "jdoe" is sent as "jdoe"
     * followed by LOGIN_EMAILSUFIX, while input that already contains "@" is rejected with a
     * dialog and the PIN is cleared without a login attempt.
     */
    private void doLogin(String username, String password) {
        LOG.debug("{}", username);

        clearSyncStatus(false);

        String firstPart = application.getString(R.string.LOGIN_FIELD);

        if (firstPart.equals("firstPartOfEmail")) {
            if (username.indexOf("@") == -1) {
                String emailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                String newUserName = username.concat(emailSufix);
                new LoginTask().execute(newUserName, password);
            } else {
                String msg = getString(R.string.stencil__authenticator_error);
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, ALERT_POISON, getResources().getString(R.string.stencil__dialog_alert_title), msg, getString(android.R.string.ok), null, null);
                showDialogOnTop(myAlertDialogFragment);
                pinView.clearPin();
            }

        } else {
            new LoginTask().execute(username, password);

        }
    }

    /**
     * Sends the current member id as {"MemberId": id} through MessengerTask with request type
     * PPValidateMember; the answer comes back to this activity in onResponse or onError. A
     * JSONException is thrown before the request, so it is only printed and nothing is sent.
     */
    private void validateMember() {
        JSONObject jsonRequest = new JSONObject();
        try {
            String memberId = Utils.getCurrentMemberId(this, mobileLibraryManager);
            jsonRequest.put("MemberId", memberId);
            MessengerTask.execute(this, this, jsonRequest.toString(), "PPValidateMember");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Automatic login needs four things: LOGIN_AUTOMATIC enabled, a logged-in profile, the
     * "rememberMePin" preference saved by a previous PIN entry, and the current profile's
     * rememberPin. Only then is the overlay shown and the profile fetched again in the background.
     * With the fourth missing, isFlowLoginAutomatic stays false.
     */
    private void doLoginAutomatic() {
        try {
            boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
            boolean isLogged = mobileLibraryManager.getProfileService().isLogged();
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            boolean isRememberMeActivated = prefs.getBoolean("rememberMePin", false);
            if (isLoginAutomatic && isLogged && isRememberMeActivated) {
                Profile currentProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
                boolean rememberPin = currentProfile.rememberPin;
                if (rememberPin) {
                    isFlowLoginAutomatic = true;
                    viewLoginAutomatic.setVisibility(View.VISIBLE);
                    new RetrieveProfileTask().execute();
                }
            } else {
                isFlowLoginAutomatic = false;
                viewLoginAutomatic.setVisibility(View.GONE);
            }
        } catch (LeapException e) {
            e.printStackTrace();
            // Any LeapException leaves the login form in use; only code 360 replaces this screen
            // with SplashActivity.
            int errorCode = e.code;
            if (errorCode == 360) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        }
    }

    /**
     * Records an anonymous session, then runs the future of AnonymousSignupOrLoginTask with empty
     * credentials on a new single-thread executor, passing this activity as both its context and
     * listener. shutdown lets the queued task finish and then releases the thread.
     */
    private void doAnonymousLogin() {
        clearSyncStatus(true);
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new AnonymousSignupOrLoginTask(this, this, "", "").future());
        executor.shutdown();
    }

    /**
     * Deletes all stored status feeds when the session kind changes, then records the new kind.
     * Example: an anonymous session, no named session and fromAnonymous false removes the feeds
     * and calls setASession; a named-only state with an anonymous login removes them and marks the
     * session anonymous. In every other case only the kind is recorded.
     */
    private void clearSyncStatus(boolean fromAnonymous) {
        UserDataUtil userDataUtil = new UserDataUtil(getApplicationContext());
        if (userDataUtil.isThereAnAnonymousSession() && !userDataUtil.isThereASession() && !fromAnonymous) {
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                // A failed delete is printed and the session kind is still switched.
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }

            userDataUtil.setASession();

        } else if (userDataUtil.isThereASession() && !userDataUtil.isThereAnAnonymousSession() && fromAnonymous) {

            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }

            userDataUtil.setAnAnonimousSession();
        } else if (fromAnonymous) {
            userDataUtil.setAnAnonimousSession();
        } else {
            userDataUtil.setASession();
        }

    }

    //DRAWER LAYOUT SHOP


    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen has no drawer, so it returns null.
        return null;
    }


    @Override
    public void iabStartedSuccess() {

    }

    @Override
    public void iabStartedFail() {

    }

    @Override
    public void purchasedProductsLoaded() {
        // Replaces the empty list from onStart with the helper's purchased items; a non-empty list
        // makes both login tasks skip the subscription-expiration check.
        listInventory = subscriptionItemHelper.getPurcahsedItems();
        System.out.println(listInventory);
    }

    @Override
    public void inventoryLoaded() {

    }

    /**
     * Loads the login background for the brand feed, whose id is FeedUtil.name2Id of FEED_PREFIX
     * plus "_Brand"; a null path keeps the layout's default image.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setBackground(SimpleDraweeView imageViewBackground) {
        String config_feed_prefix = application.getString(R.string.FEED_PREFIX);
        String feedBrandId = FeedUtil.name2Id(config_feed_prefix + "_Brand");

        String filePath = commonModuleManager.getLoginBackground(feedBrandId);
        if (filePath != null) {

            Uri uri = Uri.fromFile(new File(filePath));
            imageViewBackground.setImageURI(uri);
        }
    }

    /**
     * Decodes the brand logo only when its path is known and the file exists; otherwise the
     * layout's image stays. STENCIL_HIDE_LOGIN_LOGO uses INVISIBLE rather than GONE, so the logo
     * still takes its place in the layout.
     */
    private void setLoginIcon() {
        String config_feed_prefix = application.getString(R.string.FEED_PREFIX);
        String feedBrandId = FeedUtil.name2Id(config_feed_prefix + "_Brand");

        // set the brand logo as login icon
        String filePath = commonModuleManager.getLoginIcon(feedBrandId);

        if (filePath != null) {
            File image = new File(filePath);
            if (image.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(image.getAbsolutePath());
                imageViewLoginIcon.setImageBitmap(bitmap);
            }
        }
        if (getResources().getBoolean(R.bool.STENCIL_HIDE_LOGIN_LOGO)) {
            imageViewLoginIcon.setVisibility(View.INVISIBLE);
        } else {
            imageViewLoginIcon.setVisibility(View.VISIBLE);
        }

    }


    /**
     * Runs the remote login off the main thread behind a progress dialog. doInBackground returns
     * whether the PIN must be changed; on a LeapException the result stays null and the exception
     * is kept, so onPostExecute tests exception before reading the result.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        private DialogFragment progress;
        private LeapException exception;

        private String username;
        private String password;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {

            username = params[0];
            password = params[1];

            Boolean needChangePin = null;
            try {
                needChangePin = authenticatorModule.login(username, password);
            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            }
            return needChangePin;
        }

        @Override
        protected void onPostExecute(Boolean needChangePin) {
            dismissDialogOnTop(progress);
            if (exception == null) {

                // Stored so onResponse can still choose the change-PIN screen after the
                // back-office check.
                LoginActivity.this.needChangePin = needChangePin;

                // validate purchase
                if (listInventory.size() == 0) {
                    // The subscription timer starts only when billing reported no purchases,
                    // hasActiveActivity returns true and validatePurchaseExpiration agrees.
                    if (BaseFragmentActivity.hasActiveActivity()) {
                        if (authenticatorModule.validatePurchaseExpiration()) {
                            ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                        }
                    }
                }

                // With back-office login and a reachable network the next screen is chosen in
                // onResponse; offline, or without back-office login, the member check is skipped
                // and this task opens ChangePinActivity or CheckVersionActivity itself.
                if (loginBackOffice && DeviceConnection.networkReachable()) {
                    validateMember();
                } else {
                    if (needChangePin) {
                        startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));
                    } else {
                        startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
                    }
                    finish();
                }

            } else {
                // LeapCentral codes 42 and 37 go to FixAccountTask with the username as typed, not
                // suffixed, and the same PIN. Other errors become a dialog: LeapCentral 26 shows
                // the subscriber-not-found text, LeapMobileLibrary 367 the poison-pill text,
                // anything else the exception message.
                if (exception.domain.equals("LeapCentral") && (exception.code == 42 || exception.code == 37)) {
                    String username = autoCompleteTextViewUsername.getText().toString();
                    new FixAccountTask().execute(username, password);
                } else {
                    com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                    error.ErrorCode = String.valueOf(exception.code);

                    String title = getString(R.string.stencil__dialog_alert_title);
                    if (exception.domain.equals("LeapCentral") && exception.code == 26) {
                        error.Message = getString(R.string.LFDK_ERROR__SUBSCRIBER_NOT_FOUND);
                    } else if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                        error.Message = getString(R.string.stencil__authenticator_login_poison_pill);
                    } else {
                        error.Message = exception.getMessage();
                    }

                    DialogFragment dialog = MyAlertDialogFragment.newInstance(null, error, ALERT_SIMPLE, title, getString(android.R.string.ok));
                    showDialogOnTop(dialog);

                }
                // The PIN is cleared after every failure, including the FixAccountTask path, so a
                // new PIN can be entered.
                pinView.clearPin();
            }
        }
    }

    /**
     * Signs the user up again with the data returned by the back office, then validates the member.
     */
    private class FixAccountTask extends AsyncTask<String, Void, Boolean> {

        private DialogFragment progress;
        private LeapException exception;

        private String username;
        private String password;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        /**
         * Steps run in order and any exception stops them and returns false: fetch the back-office
         * record for the username, parse it as PPValidateUsername, sign up again with its member
         * id and names, the ACTIVATION_CODE resource and the formatted username, then, for
         * back-office signup with email login, save the full email as an "email" extension on the
         * profile.
         */
        @Override
        protected Boolean doInBackground(String... params) {

            username = params[0];
            password = params[1];
            boolean succeeded = false;
            try {
                String strResponse = sendBackOfficeConfirmationHttpPost(username);

                Gson gson = new Gson();
                PPValidateUsername ppValidateUsername = gson.fromJson(strResponse, PPValidateUsername.class);

                String memberId = ppValidateUsername.memberId;
                String firstName = ppValidateUsername.firstName;
                String lastName = ppValidateUsername.lastName;
                String currentActivationCode = getString(R.string.ACTIVATION_CODE);
                String newUserName = formatUsername(username);

                // re attempt to signup the user
                authenticatorModule.signup(firstName, lastName, password, newUserName, currentActivationCode, memberId, null);

                // Obtain the loginField
                String firstPart = application.getString(R.string.LOGIN_FIELD);

                // Insert the email as extension
                if (signupBackOffice && firstPart.equals("firstPartOfEmail")) {
                    ExtensionVO emailExt = authenticatorModule.createExtension("email", "string", newUserName);
                    ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                    Profile currentProfile = profileService.getCurrentProfile();
                    currentProfile.writeExtension((Extension) emailExt);
                    profileService.updateProfile(currentProfile);
                }

                succeeded = true;
            } catch (Exception e) {
                e.printStackTrace();
            }

            return succeeded;
        }

        /**
         * Only a successful fix continues to validateMember; a failed one just dismisses the
         * progress dialog, with the PIN already cleared by LoginTask.
         */
        @Override
        protected void onPostExecute(Boolean fixed) {
            super.onPostExecute(fixed);
            dismissDialogOnTop(progress);

            if (fixed) {
                // validate the member in the back office
                validateMember();
            }
        }

        /**
         * Applies the same email-suffix rule as doLogin. Input that already contains "@" shows an
         * error dialog and is returned unchanged, so the signup still goes ahead with it.
         */
        private String formatUsername(String username) {

            String newUserName = username;

            String firstPart = application.getString(R.string.LOGIN_FIELD);

            if (firstPart.equals("firstPartOfEmail")) {
                if (username.indexOf("@") == -1) {
                    String emailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                    newUserName = username.concat(emailSufix);
                } else {
                    DialogFragment retorno = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null, null);
                    showDialogOnTop(retorno);
                }

            }
            return newUserName;
        }

    }

    /**
     * Used only by automatic login: fetches the profile again through retrieveProfile and reads
     * its "autoPIN" extension. A value equal to "true" in any letter case means the PIN must be
     * changed; a missing extension or value means it need not. A LeapException leaves the result
     * null and is reported in onPostExecute.
     */
    private class RetrieveProfileTask extends AsyncTask<Void, Void, Boolean> {
        private DialogFragment progress;
        private LeapException exception;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean needChangePin = null;
            try {
                ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileService.retrieveProfile();

                ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "autoPIN");
                if (extensionVO != null && extensionVO.getValue() != null)
                    needChangePin = extensionVO.getValue().equalsIgnoreCase("true");
                else
                    needChangePin = false;

            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            }
            return needChangePin;
        }

        @Override
        protected void onPostExecute(Boolean needChangePin) {
            dismissDialogOnTop(progress);
            if (exception == null) {

                // validate purchase
                if (listInventory.size() == 0) {
                    if (BaseFragmentActivity.hasActiveActivity()) {
                        if (authenticatorModule.validatePurchaseExpiration()) {
                            ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                        }
                    }
                }
                // A required PIN change shows a dialog and stops here; otherwise the member check
                // runs whatever loginBackOffice says, unlike in LoginTask.
                if (needChangePin) {
                    // Redirect to change pin
                    String changePinMsg = getString(R.string.stencil__dialog_change_pin_message);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_CHANGE_PIN, ALERT_ERROR, null, changePinMsg, getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                } else {
                    validateMember();
                }

            } else {

                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                error.ErrorCode = String.valueOf(exception.code);

                // Only the LeapMobileLibrary 367 error gets a translated message here; every other
                // error shows the exception message.
                if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                    error.Message = getString(R.string.stencil__authenticator_login_poison_pill);
                } else {
                    error.Message = exception.getMessage();
                }

                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(null, error, ALERT_SIMPLE, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);

            }

        }
    }

    /**
     * Let AnonymousSignupOrLoginTask show and dismiss its dialogs through showDialogOnTop and
     * dismissDialogOnTop.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }


    /**
     * Handles the PPValidateMember answer. An error with a non-empty message, or Status
     * "Inactive", shows an ALERT_LOGOUT dialog; any other answer counts as valid. Then, if
     * remember-me was saved, the check time is stored as "timeVerifyUser" in epoch milliseconds
     * and verifyUser runs before the next screen opens and this one finishes.
     */
    @Override
    public void onResponse(String requestType, String responseRawData) {
        Gson gson = new Gson();
        PPValidateMember pPValidateMember = gson.fromJson(responseRawData, PPValidateMember.class);

        if (pPValidateMember.Error != null && pPValidateMember.Error.Message != null && !pPValidateMember.Error.Message.isEmpty()) {
            String title = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, pPValidateMember.Error, title, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (pPValidateMember.Status.equals("Inactive")) {
            String title = getString(R.string.stencil__dialog_alert_title);
            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = "0";
            error.Message = getString(R.string.inactive_accout_message);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, error, title, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor prefEditor = prefs.edit();

            boolean rememberMe = prefs.getBoolean("rememberMePin", false);
            if (rememberMe) {
                prefEditor.putLong("timeVerifyUser", new Date().getTime());
                prefEditor.commit();
                verifyUser();
            }

            // Automatic login always goes on to CheckVersionActivity, because RetrieveProfileTask
            // stops before validateMember when a PIN change is needed; a manual login uses
            // needChangePin from LoginTask.
            if (isFlowLoginAutomatic) {
                authenticatorModule.notifyLoginAutomatic();
                startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
            } else {
                if (needChangePin)
                    startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));
                else {
                    startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
                }
            }
            finish();
        }

    }

    /**
     * A failed member request shows an ALERT_ERROR dialog built from the exception and the user
     * stays on this screen.
     */
    @Override
    public void onError(String requestType, Exception exception) {
        String title = getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(null, exception, ALERT_ERROR, title, getString(android.R.string.ok));
        showDialogOnTop(dialog);
    }


    /**
     * Logs the profile out and clears the PIN; a LeapException is logged and the PIN stays as
     * typed.
     */
    private void logout() {
        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();
            profileService.logout();
            pinView.clearPin();
        } catch (LeapException e) {
            LOG.error("logout()", e);
        }
    }

    /**
     * Posts {"UserName": userName} as JSON, with the LFAuth header from resources, to the
     * back-office validate-username URL and returns the response body as a string. Encoding,
     * protocol and IO errors are printed and give null; once the request is sent or fails, the
     * client's connection manager is shut down. Only building the JSON can throw to the caller.
     */
    private String sendBackOfficeConfirmationHttpPost(String userName) throws JSONException {

        String respStr = null;

        HttpClient httpClient = new DefaultHttpClient();

        JSONObject jsonObject = new JSONObject();
        jsonObject.put("UserName", userName);

        String URL_SERVICE = getString(R.string.URL_BACK_OFFICE_VALIDATE_USERNAME);
        String LFAUTH = getString(R.string.LFAUTH_BACK_OFFICE);

        HttpPost httpPost = new HttpPost(URL_SERVICE);
        httpPost.setHeader("content-type", "application/json");
        httpPost.setHeader("LFAuth", LFAUTH);

        String jsonString = jsonObject.toString();

        Log.v("REQUEST", jsonString);

        try {
            StringEntity stringEntity = new StringEntity(jsonString);
            httpPost.setEntity(stringEntity);

            HttpResponse resp = httpClient.execute(httpPost);

            InputStream is = resp.getEntity().getContent();
            respStr = Utils.convertInputStreamToString(is);


        } catch (UnsupportedEncodingException e) {
            e.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            httpClient.getConnectionManager().shutdown();
        }

        return respStr;
    }


    /**
     * Checks whether the typed username is already registered before signup. In use: an error
     * dialog and the user stays. Free: the back-office signup activity, or the signup activity
     * from metadata or SignupActivity with the username passed along, then this screen finishes. A
     * LeapException shows a dialog built from it.
     */
    private class ValidateUsernameTask extends AsyncTask<String, Void, Void> {

        private DialogFragment progress;
        private boolean inUse;
        private LeapException leapException;
        private boolean errors;
        private String username;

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
            if (!errors) {
                if (inUse) {

                    DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_check_signup_failed), getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                } else {

                    Intent intent;
                    if (signupBackOffice) {

                        // The back-office route does not receive the username extra.
                        intent = BaseFragmentActivity.loadActivityFromMetadata(LoginActivity.this, "com.nordenia.stencil.BackOfficeSignupClass");
                    } else {
                        intent = BaseFragmentActivity.loadActivityFromMetadata(LoginActivity.this, "com.nordenia.stencil.SignupActivity");
                        if (intent == null) {
                            intent = new Intent(LoginActivity.this, SignupActivity.class);
                        }

                        intent.putExtra("username", username);
                    }

                    startActivity(intent);
                    finish();
                }
            } else {
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }

        }
    }
}
