/*
 * Runs the login screen: a username field and a PIN view, where a full PIN starts either a remote
 * login (LoginTask) or, after a session-expired launch, a local check (doLoginLocal). A remote
 * login either opens the next screen at once or, when back-office login is on and the network is
 * reachable, sends a member validation whose answer arrives in onResponse; an active member then
 * passes an optional terms dialog and TwilioLoginTask, which registers chat and picks the next
 * screen. onCreate can instead start an automatic login through RetrieveProfileTask. Some login
 * errors route into FixAccountTask, which looks the username up in the back office over HTTP and
 * signs it up. Shared fields tie these steps together: needChangePin is set by LoginTask and read
 * by TwilioLoginTask, isFlowLoginAutomatic by doLoginAutomatic, and listInventory by the billing
 * callbacks.
 */
package com.nordenia.level.app.ui;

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
import android.text.TextUtils;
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
import com.nordenia.level.R;
import com.nordenia.level.app.chatsupport.ChatService;
import com.nordenia.level.app.entity.PromoterInfoVO;
import com.nordenia.level.app.entity.ValidateMember;
import com.nordenia.level.app.ui.fragments.TermsAgreementDialogFragment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.partyplanning.core.entity.PPValidateUsername;
import com.nordenia.shopfactor.ui.OnBoardingActivity;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.buy.util.Purchase;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.callback.StopCallback;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.authenticator.AboutActivity;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.CheckVersionActivity;
import com.nordenia.stencil.lib.ui.authenticator.ForgotPinActivity;
import com.nordenia.stencil.lib.ui.authenticator.SecurityCodeActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupActivity;
import com.nordenia.stencil.lib.ui.authenticator.SignupPersonalActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.AutoCompleteTextViewLogin;
import com.nordenia.stencil.lib.ui.widget.PinView;
import com.twilio.twiliochat.services.RegistrationIntentService;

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
 * Login screen entry point activity.
 */
public class LoginActivity extends BaseFragmentActivity implements
        MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener,
        BuySubscriptionHelperImpl.ItemsLoadedListener, AnonymousSignupOrLoginTask.DialogListener, TaskListener {

    private static final Logger LOG = LoggerFactory.getLogger(LoginActivity.class);

    //Alerts types
    private static final int ALERT_SIMPLE = 1;
    /**
     * Alert ids handed to MyAlertDialogFragment and matched again in onPositiveClick. There,
     * POISON finishes the activity, LOGOUT and CHANGE_PIN log the profile out, and ERROR ends the
     * process; SIMPLE has no branch, so its OK does nothing here.
     */
    private static final int ALERT_POISON = 2;
    private static final int ALERT_ERROR = 3;
    private static final int ALERT_LOGOUT = 4;
    private static final int ALERT_CHANGE_PIN = 5;

    /**
     * The code reads application and authenticatorModule directly in onCreate, so these injected
     * fields must already be filled by the time onCreate runs.
     */
    @Inject
    private CommonsService commonModuleManager;
    @Inject
    private DirectorService director;
    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private Application application;
    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private ChatService chatService;
    @Inject
    private FactoryMenu factoryMenu;

    private AutoCompleteTextViewLogin autoCompleteTextViewUsername;

    private PinView pinView;
    //buttons
    private Button buttonCreateAccount;
    private Button buttonForgotPin;
    private Button guestBtn;
    private Button buttonAbout;
    private Button buttonBack;
    private CheckBox rememberMeCB;
    private ImageView imageViewLoginIcon;
    /**
     * Set to true only by doLoginAutomatic when the automatic path starts. TwilioLoginTask reads
     * it to call notifyLoginAutomatic and go straight to the version check, ahead of the
     * needChangePin branch.
     */
    private boolean isFlowLoginAutomatic;
    /**
     * True when the launching intent carried SessionExpired=true. A full PIN is then checked
     * locally by doLoginLocal instead of going through LoginTask.
     */
    private boolean hasEventSessionExpired;

    /**
     * Username from the launching intent's "username" extra, used only to prefill the field.
     * doCreateAccount overwrites it with an empty string.
     */
    private String buyUsername;

    /**
     * Created in onStart only when billing is enabled, so it stays null otherwise;
     * purchasedProductsLoaded must only be reached through this helper's listener.
     */
    private BuySubscriptionHelperImpl subscriptionItemHelper;
    /**
     * Reset to an empty list on every onStart and replaced when the helper reports purchased
     * items. LoginTask and RetrieveProfileTask run the purchase-expiration check only while it is
     * empty.
     */
    private List<Purchase> listInventory;
    /**
     * Both flags come from boolean resources in onCreate. signupBackOffice picks the back-office
     * signup screens; loginBackOffice makes a successful login validate the member before moving
     * on.
     */
    private boolean signupBackOffice;
    private boolean loginBackOffice;
    /**
     * Holds LoginTask's result so TwilioLoginTask, which runs after member validation, can still
     * open ChangePinActivity.
     */
    private boolean needChangePin;

    /**
     * Overlay shown while an automatic login is running. doLoginAutomatic shows or hides it, which
     * is why it is looked up before doLoginAutomatic is called.
     */
    private View viewLoginAutomatic;

    /**
     * Builds the screen, may start an automatic login, wires the buttons, and installs the
     * full-PIN listener that drives manual login.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Keeps the soft keyboard hidden on entry and stops the window from resizing or panning
        // when it appears.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN|WindowManager.LayoutParams.SOFT_INPUT_ADJUST_NOTHING);
        setContentView(R.layout.stencil__activity_authenticator_login);
        viewLoginAutomatic = findViewById(R.id.view_login_automatic);

        // Runs before the other views are looked up; it only touches viewLoginAutomatic. Even if
        // it starts SplashActivity and calls finish, the rest of onCreate still runs, because
        // finish does not return from this method.
        doLoginAutomatic();

        View rootView = this.getWindow().getDecorView();

        ValidatorUtils.getAllPopupEditTextFromView(rootView);

        signupBackOffice = getResources().getBoolean(R.bool.SIGNUP_BACK_OFFICE);
        loginBackOffice = getResources().getBoolean(R.bool.LOGIN_BACK_OFFICE);

        rememberMeCB = (CheckBox) findViewById(R.id.stencil__authenticator_login_remember);
        buttonBack = (Button) findViewById(R.id.stencil__authenticator_login_back);
        imageViewLoginIcon = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
        buttonCreateAccount = (Button) findViewById(R.id.stencil__authenticator_login_create_account_button);
        guestBtn = (Button) findViewById(R.id.stencil__authenticator_login_anonymous_button);
        buttonForgotPin = (Button) findViewById(R.id.stencil__authenticator_login_forgot_button);
        buttonAbout = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
        // Kept local because it is only needed here; it gets a listener only when the about button
        // is also present in the layout. onClick has no branch for it, so a help click does
        // nothing in this class.
        Button buttonHelp = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
        pinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);

        autoCompleteTextViewUsername = (AutoCompleteTextViewLogin) findViewById(R.id.stencil__authenticator_login_username_edit);
        autoCompleteTextViewUsername.setPinView(pinView);
        autoCompleteTextViewUsername.setAuthModule(authenticatorModule);

        Intent intent = getIntent();
        // Without an intent or this extra, buyUsername stays null and the field is not prefilled
        // below.
        if (intent != null && intent.hasExtra("username")) {
            buyUsername = intent.getStringExtra("username");
        }

        // A session-expired launch prefills the username from the stored profile, so the user only
        // has to enter the PIN for the local check.
        if (intent != null && intent.hasExtra("SessionExpired")) {
            hasEventSessionExpired = intent.getBooleanExtra("SessionExpired", false);
            if (hasEventSessionExpired) {
                setCurrentProfile();
            }
        }

        // The back, guest, about and help buttons may be missing from the layout and are
        // null-checked. Create-account and forgot-PIN are used without a check, so the layout must
        // provide them.
        if (buttonBack != null) {
            buttonBack.setOnClickListener(this);
        }

        buttonCreateAccount.setOnClickListener(this);

        if (guestBtn != null) {
            guestBtn.setOnClickListener(this);
        }

        buttonForgotPin.setOnClickListener(this);

        if (buttonAbout != null && buttonHelp != null) {
            buttonAbout.setOnClickListener(this);
            buttonHelp.setOnClickListener(this);
        }
        if (buyUsername != null) {
            autoCompleteTextViewUsername.setText(buyUsername);
        }

        // Fires once the PIN view holds a complete PIN and receives that PIN; this is the only
        // trigger for a manual login.
        pinView.setOnFullPinListener(new PinView.OnFullPinListener() {
            @Override
            public void onFullPin(View view, String pin) {

                // Takes focus off the PIN view before the login starts.
                if (imageViewLoginIcon != null) {
                    imageViewLoginIcon.requestFocus();
                }

                String username = autoCompleteTextViewUsername.getText().toString();

                // A missing checkbox counts as unchecked, so "rememberMePin" is then stored as
                // false.
                boolean isCheckRememberMe = false;
                if (rememberMeCB != null) {
                    if (rememberMeCB.isChecked()) {
                        isCheckRememberMe = true;
                    }
                }
                // "rememberMePin" is read again by doLoginAutomatic on the next launch and by
                // TwilioLoginTask after a successful login.
                SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
                SharedPreferences.Editor prefEditor = preferences.edit();


                if (isCheckRememberMe) {
                    prefEditor.putBoolean("rememberMePin", true);
                } else {
                    prefEditor.putBoolean("rememberMePin", false);
                }
                // commit writes synchronously, so the flag is stored before the login task starts
                // and later reads see the new value.
                prefEditor.commit();

                // Remote login needs the network and may fall into account fixing; the
                // session-expired path checks the credentials locally and opens the main screen
                // directly.
                if (!hasEventSessionExpired) {
                    doLogin(username, pin);
                } else {
                    doLoginLocal(username, pin);
                }

                Utils.hideKeyboard(view);
            }
        });

        // Shows the app's versionName; if the package lookup fails the text keeps its layout
        // default.
        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if (tvVersion != null) {
            try {
                tvVersion.setText(getString(R.string.stencil__myaccount_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }

        // The guest button is hidden unless hasShopFactor or cashCarry is true; either flag alone
        // keeps it visible.
        if (guestBtn != null && !getResources().getBoolean(R.bool.hasShopFactor) && !getResources().getBoolean(R.bool.cashCarry)) {
            guestBtn.setVisibility(View.GONE);
        }

        SimpleDraweeView draweeView = (SimpleDraweeView) findViewById(R.id.stencil_imageview_background);
        setBackground(draweeView);

        setLoginIcon();

        boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);

        // With automatic login off, remember-me has no effect, so its checkbox is hidden and the
        // forgot-PIN text is aligned to the start.
        if(!isLoginAutomatic){
            if(rememberMeCB != null){
                rememberMeCB.setVisibility(View.GONE);
            }
            buttonForgotPin.setGravity(Gravity.START);
        }
    }

    /**
     * Fill the username field from the current profile
     */
    private void setCurrentProfile(){
        // A missing profile ends in a LeapException, which is only printed; the field then stays
        // as it was.
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

            // Only the part before the first '#' is shown when '#' appears after index 0. For
            // example, "abc#1" gives "abc", while "#abc" (loc 0) and "abc" (loc -1) are shown
            // unchanged.
            int loc=profile.email.indexOf("#");

            if(loc>0){
                autoCompleteTextViewUsername.setText(profile.email.substring(0,loc));
            }
            else{
                autoCompleteTextViewUsername.setText(profile.email);
            }

        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Login local
     */
    private void doLoginLocal(String username, String password) {
        // Checks the credentials through authenticatorModule.loginLocal without starting a
        // background task or showing a progress dialog.
        boolean loginSuccessful = authenticatorModule.loginLocal(username, password);
        if (loginSuccessful) {
            // The main activity class can come from manifest metadata; a null result falls back to
            // the library MainActivity.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.MainActivityClass");
            if (intent == null) {
                intent = new Intent(this, MainActivity.class);
            }
            // The "option" extra carries factoryMenu's initial item, so the main screen opens on
            // that menu entry.
            intent.putExtra("option", factoryMenu.getInitialItem());
            startActivity(intent);
            finish();
        } else {
            // On failure the alert is shown and the PIN is cleared, so the next full PIN triggers
            // a new attempt.
            DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON,
                    getString(R.string.stencil__dialog_alert_title), getString(R.string.stencil__authenticator_error_login),
                    getString(android.R.string.ok), null, null);
            showDialogOnTop(dialogFragment);
            pinView.clearPin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop.
        mobileLibraryManager.trackActivityStart(this);

        // Tablets are locked to landscape (either way round, by sensor) and phones to portrait;
        // this is reapplied on every start.
        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }

        // Replaced on each start, so purchases loaded during an earlier visible period are dropped
        // until the helper reports them again.
        listInventory = new ArrayList<Purchase>();

        // Billing is on only when the string resource is exactly "TRUE"; "true" or "True" leave it
        // off.
        boolean useBilling = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
        if (useBilling) {
            subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager,
                    messagingModuleManager);
            subscriptionItemHelper.setItemsLoadedListener(this);
            // The helper reports back through the ItemsLoadedListener methods of this activity,
            // which fill listInventory.
            subscriptionItemHelper.init(this, true, true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();

        // Onboarding is shown at most once. The "show_wizard" flag is switched to false before the
        // activity starts, so a later resume skips it even if onboarding is left early.
        if (getResources().getBoolean(R.bool.hasSalesfactorOnBoarding)) {
            if (getSharedPreferences("firstTimeSalesfactor", MODE_PRIVATE).getBoolean("show_wizard", true)) {
                getSharedPreferences("firstTimeSalesfactor",
                        MODE_PRIVATE).edit().putBoolean("show_wizard", false).apply();
                // The onboarding activity can be replaced through manifest metadata; a null result
                // uses OnBoardingActivity, and both get MemberType "Salesfactor".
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
        // Tracking failures are caught and printed so that stopping the activity is never
        // interrupted by them.
        if (mobileLibraryManager != null) {
            try {
                mobileLibraryManager.trackActivityStop(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Only a phone whose layout has a back button can go to the first-time screen, and only
        // when there is no current profile or the lookup throws. Tablets, layouts without the
        // button, and phones with a profile all stop the app.
        if (!isTablet()) {
            if (buttonBack != null) {
                try {
                    Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

                    if (profile == null) {
                        goToFirstTime();
                    } else {
                        stopApp();
                    }

                } catch (LeapException e) {
                    goToFirstTime();
                }
            } else {
                stopApp();
            }

        } else {
            stopApp();
        }
    }

    /**
     * Matches the clicked view against the stored button references; an unmatched view, such as
     * the help button, does nothing.
     */
    @Override
    public void onClick(View view) {
        if (view.equals(buttonCreateAccount)) {
            doCreateAccount();
        } else if (view.equals(buttonForgotPin)) {
            doForgotPin();
        } else if (view.equals(buttonAbout)) {
            //Network connection
            boolean isConnected = DeviceConnection.networkReachable();
            // About needs the network; without it an error alert is shown instead. If that alert
            // reports ALERT_ERROR to onPositiveClick, its OK ends the process.
            if (isConnected) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } else {
                DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_ERROR,
                        getString(R.string.stencil__dialog_Error), getString(R.string.stencil__no_internet_connection),
                        getString(android.R.string.ok), null, null);
                showDialogOnTop(dialogFragment);
            }
        } else if (view.equals(guestBtn)) {
            doAnonymousLogin();
        } else if (view.equals(buttonBack)) {
            // A metadata-configured back target receives fromFirstTime=true; the default
            // FirstTimeActivity is started without that extra. The login screen is finished either
            // way.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.LoginBackActivity");
            if (intent == null) {
                intent = new Intent(this, FirstTimeActivity.class);
            } else {
                intent.putExtra("fromFirstTime", true);
            }
            startActivity(intent);
            finish();
        }
    }


    /**
     * Call back from alert dialog
     */
    @Override
    public void onPositiveClick(int alertId) {
        // Dispatches on the alert id reported by the dialog; ids without a branch, including
        // ALERT_SIMPLE, are ignored.
        if (alertId == ALERT_POISON) {
            finish();
        } else if (alertId == ALERT_LOGOUT) {
            logout();
        } else if (alertId == ALERT_ERROR) {
            // Ends the whole process immediately with status 0, without finishing the activity
            // first.
            System.exit(0);
        } else if(alertId == ALERT_CHANGE_PIN){
            logout();
        }
    }

    /**
     * Negative and help buttons need no handling on this screen.
     */
    @Override
    public void onNegativeClick(int alertId) {

    }

    @Override
    public void onHelpClick(int alertId) {
    }

    /**
     * Uses the same target choice as the back button (metadata class with fromFirstTime, or
     * FirstTimeActivity), but under a different metadata key.
     */
    private void goToFirstTime() {
        Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.FirstTimeClass");
        if (intent == null) {
            intent = new Intent(this, FirstTimeActivity.class);
        } else {
            intent.putExtra("fromFirstTime", true);
        }
        // If the start fails the error is printed and the activity still finishes, which can leave
        // no screen of this app in front.
        try {
            startActivity(intent);
        }catch (Exception ex){
            ex.printStackTrace();
        }
        finish();
    }

    /**
     * Start forgot PIN activity
     */
    private void doForgotPin() {
        Intent intent = new Intent(this, ForgotPinActivity.class);
        startActivity(intent);
    }

    /**
     * Stop the Application
     */
    private void stopApp() {
        // The process exits only when the director reports a successful stop; on failure nothing
        // happens and the login screen stays open.
        director.stop(new StopCallback() {
            public void stopSuccessful() {
                System.exit(0);
            }

            public void stopFailed(LeapError error) {

            }
        });
    }

    /**
     * Start the account creation flow
     */
    private void doCreateAccount() {
        // Three paths: back-office signup, a username check before signup, or the activation-code
        // flow. buyUsername is set to an empty string here, not null, so the middle branch depends
        // on the typed username and the email-validation flag.
        buyUsername = "";
        Intent intent;
        String username = autoCompleteTextViewUsername.getText().toString();
        boolean validateEmail = application.getResources().getBoolean(R.bool.EMAIL_VALIDATION_BEFORE_SIGNUP);
        // The back-office signup class is read only from metadata, with no fallback class.
        if (signupBackOffice) {
            intent = loadActivityFromMetadata(this, "com.nordenia.stencil.BackOfficeSignupClass");
            startActivity(intent);
            finish();
        } else if (buyUsername != null && username.length() > 0 && validateEmail) {
            new ValidateUsernameTask().execute(username);
        } else {
            // When no activation code has to be entered, SignupPersonalActivity gets the stored
            // activation code and fromLogin=true; otherwise the security-code screen comes first.
            if (authenticatorModule.needValidateActivationCode()) {
                intent = loadActivityFromMetadata(this, "com.nordenia.stencil.SecurityCodeActivity");
                if (intent == null) {
                    intent = new Intent(this, SecurityCodeActivity.class);
                }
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
     * Do Authenticator Login
     */
    private void doLogin(String username, String password) {
        // Logs the username at debug level, before any suffix is added.
        LOG.debug("{}", username);

        // false marks this as a named-user session, wiping the status feed when the previous
        // session was anonymous.
        clearSyncStatus(false);

        // In "firstPartOfEmail" mode the user types only the local part. For example, "abc" is
        // sent as "abc" followed by LOGIN_EMAILSUFIX, while any input already containing '@' is
        // rejected without a network call.
        if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
            if (username.indexOf("@") == -1) {
                String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                username = username.concat(loginEmailSufix);
                new LoginTask().execute(username, password);
            } else {
                // The rejected input also clears the PIN, so the user can retype both fields.
                String msg = getString(R.string.stencil__authenticator_error);
                MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.newInstance(0, ALERT_POISON,
                        getResources().getString(R.string.stencil__dialog_alert_title), msg, getString(android.R.string.ok), null, null);
                showDialogOnTop(myAlertDialogFragment);
                pinView.clearPin();
            }
        } else {
            new LoginTask().execute(username, password);
        }
    }

    /**
     * Method for validate the current member
     */
    private void validateMember(boolean forceIEPCall) {
        // Sends {"MemberId": id} as a "PPValidateMember" message. This activity is both context
        // and TaskListener, so the answer arrives in onResponse and failures in onError.
        JSONObject jsonObject = new JSONObject();
        try {
            String memberId = Utils.getCurrentMemberId(this, mobileLibraryManager);
            jsonObject.put("MemberId", memberId);
            // forceIEPCall is passed through unchanged. Callers use true after a login or account
            // fix and false when repeating after an unrecognised answer.
            MessengerTask.execute(this, this, jsonObject.toString(), "PPValidateMember", forceIEPCall);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Do the login automatically if it's necessary
     */
    private void doLoginAutomatic() {
        try {
            // All three conditions are required: the LOGIN_AUTOMATIC resource, a logged-in
            // profile, and a stored "rememberMePin" true from an earlier manual login.
            boolean isLoginAutomatic = application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC);
            boolean isLogged = (mobileLibraryManager.getProfileService().isLogged()) ? true : false;
            boolean isRememberMeActivated = PreferenceManager.getDefaultSharedPreferences(application).getBoolean("rememberMePin", false);
            if (isLoginAutomatic && isLogged && isRememberMeActivated) {

                // The profile's own rememberPin flag is a fourth, per-profile condition checked
                // only once the other three hold.
                boolean rememberPin = mobileLibraryManager.getProfileService().getCurrentProfile().rememberPin;

                // If the profile's rememberPin is false, the flow is not marked automatic, no
                // task starts and the overlay keeps its layout visibility.
                if (rememberPin) {
                    isFlowLoginAutomatic = true;
                    viewLoginAutomatic.setVisibility(View.VISIBLE);
                    // RetrieveProfileTask refreshes the profile in the background and continues
                    // into member validation or the change-PIN alert.
                    new RetrieveProfileTask().execute();
                }

            } else {
                isFlowLoginAutomatic = false;
                viewLoginAutomatic.setVisibility(View.GONE);
            }
        } catch (LeapException e) {
            e.printStackTrace();
            // Only code 360 leaves this screen, restarting from SplashActivity; other codes are
            // printed and the normal login screen stays.
            if (e.code == 360) {
                Intent intent = new Intent(this, SplashActivity.class);
                startActivity(intent);
                finish();
            }
        }


    }


    /**
     * Starts a guest session; the task reports dialogs back through onDialogShow and
     * onDialogDismis.
     */
    private void doAnonymousLogin() {

        // true marks an anonymous session, wiping the status feed when the previous session was a
        // named one.
        clearSyncStatus(true);

        // A new single-thread executor runs the task's runnable. shutdown right after submitting
        // lets that task finish and then releases the thread, without blocking this call.
        ExecutorService executor = Executors.newSingleThreadExecutor();
        executor.execute(new AnonymousSignupOrLoginTask(this, this, "", "").future());
        executor.shutdown();
    }

    /**
     * statusD is true for an anonymous session and false for a named one. The status feed is wiped
     * only when switching between the two kinds. For example, with only an anonymous session
     * stored, a named login (false) wipes the feed and then marks a named session.
     */
    private void clearSyncStatus(boolean statusD){
        UserDataUtil dataUtil = new UserDataUtil(getApplicationContext());
        // A wipe failure is only printed, and the session is still marked, so a stale feed can
        // survive a switch.
        if(dataUtil.isThereAnAnonymousSession() == true && dataUtil.isThereASession() == false && !statusD) {
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            dataUtil.setASession();
        }else if(dataUtil.isThereASession() == true && dataUtil.isThereAnAnonymousSession() == false && statusD) {
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            dataUtil.setAnAnonimousSession();
        }else if(statusD){
            dataUtil.setAnAnonimousSession();
        }else{
            dataUtil.setASession();
        }
    }

    /**
     * This screen has no navigation drawer, so callers always get null.
     */
    public DrawerLayout getDrawerLayout() {
        return null;
    }

    /**
     * Billing start results need no handling on the login screen.
     */
    @Override
    public void iabStartedSuccess() {

    }

    @Override
    public void iabStartedFail() {

    }

    /**
     * Stores the purchased items once they are loaded.
     */
    @Override
    public void purchasedProductsLoaded() {
        // After this, listInventory holds the purchased items, so a later login skips the
        // purchase-expiration check if any were found.
        listInventory = subscriptionItemHelper.getPurcahsedItems();
        System.out.println(listInventory);
    }

    /**
     * Inventory results are not used on this screen.
     */
    @Override
    public void inventoryLoaded() {

    }

    /**
     * Set background
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    protected void setBackground(SimpleDraweeView draweeView) {
        // The brand feed id comes from FEED_PREFIX plus "_Brand", converted by FeedUtil.name2Id;
        // setLoginIcon derives the same id.
        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
        String absoluteImagePath = commonModuleManager.getLoginBackground(brandFeedId);
        // With no stored background path, the drawee keeps its layout image.
        if (absoluteImagePath != null) {
            Uri uri = Uri.fromFile(new File(absoluteImagePath));
            draweeView.setImageURI(uri);
        }
    }

    /**
     * Set login icon
     */
    private void setLoginIcon() {
        // Uses the same brand feed id as setBackground, but asks for the login icon instead of the
        // background.
        String configFeedPrefix = application.getString(R.string.FEED_PREFIX);
        String brandFeedId = FeedUtil.name2Id(configFeedPrefix + "_Brand");
        String absoluteImagePath = commonModuleManager.getLoginIcon(brandFeedId);
        if (absoluteImagePath != null) {
            File image = new File(absoluteImagePath);
            // Decodes only when the file exists on disk; otherwise the layout icon is kept.
            // Visibility is applied in either case.
            if (image.exists()) {
                Bitmap realImage = BitmapFactory.decodeFile(image.getAbsolutePath());
                imageViewLoginIcon.setImageBitmap(realImage);
            }
        }
        // INVISIBLE keeps the logo's space in the layout, so the other views do not move when it
        // is hidden.
        if (getResources().getBoolean(R.bool.STENCIL_HIDE_LOGIN_LOGO)) {
            imageViewLoginIcon.setVisibility(View.INVISIBLE);
        } else {
            imageViewLoginIcon.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Dialog callbacks from AnonymousSignupOrLoginTask, forwarded to the activity's own dialog
     * handling.
     */
    @Override
    public void onDialogShow(DialogFragment newDialog) {
        showDialogOnTop(newDialog);
    }

    @Override
    public void onDialogDismis(DialogFragment newDialog) {
        dismissDialogOnTop(newDialog);
    }

    /**
     * Handles the member-validation answer. The body is first read as PPValidateMember and, if
     * that has no Status, read again as ValidateMember. Accepted members continue through the
     * terms dialog or straight to continueFlowLogin. Rejected ones get an alert built with
     * ALERT_LOGOUT, and unrecognised answers send validateMember(false) again.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        Gson gson = new Gson();
        DialogFragment dialogFragment;
        // The literal text "null", not a null reference, is treated as a member that was not
        // found.
        if (!msg.equals("null")) {
            PPValidateMember ppValidateMember = gson.fromJson(msg, PPValidateMember.class);
            if (ppValidateMember.Status != null) {
                // Error codes "100", "101" and "601" are checked before Status, so they show the
                // not-found alert even when Status is "Active".
                if (ppValidateMember.Error != null && ppValidateMember.Error.ErrorCode != null && (ppValidateMember.Error.ErrorCode.equals("100") || ppValidateMember.Error.ErrorCode.equals("101") || ppValidateMember.Error.ErrorCode.equals("601"))) {
                    String title = getString(R.string.stencil__dialog_alert_title);
                    com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                    e.ErrorCode = ppValidateMember.Error.ErrorCode;
                    e.Message = getString(R.string.level_memberid_not_found);
                    dialogFragment = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, e, title, getString(android.R.string.ok));
                    showDialogOnTop(dialogFragment);
                } else if (ppValidateMember.Status.equals("Active")) {
                    String mustAgree = (String) ppValidateMember.AdditionalData.get("MustAgree");
                    String currentVersion = (String) ppValidateMember.AdditionalData.get("CurrentVersion");
                    String repId = (String) ppValidateMember.AdditionalData.get("RepId");
                    // Boolean(String) is true only for "true" in any letter case. For example,
                    // "True" asks for agreement, while "yes" or a missing MustAgree continues
                    // without it.
                    if (new Boolean(mustAgree)) {
                        // RepId must be a decimal integer string, since parseInt throws on
                        // anything else, including a missing value.
                        TermsAgreementDialogFragment acceptDialog = TermsAgreementDialogFragment.newInstance(Integer.parseInt(repId), currentVersion);
                        acceptDialog.setAcceptAgreementListener(acceptAgreementListener);
                        showDialogOnTop(acceptDialog);
                    } else {
                        continueFlowLogin();
                    }
                } else if (ppValidateMember.Status.equals("Inactive")) {
                    String title = getString(R.string.stencil__dialog_alert_title);
                    com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                    e.ErrorCode = "0";
                    e.Message = getString(R.string.inactive_accout_message);
                    dialogFragment = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, e, title, getString(android.R.string.ok));
                    showDialogOnTop(dialogFragment);
                } else {
                    // Repeats the validation without forceIEPCall; each unrecognised answer starts
                    // another request.
                    validateMember(false);
                }
            } else {
                // Second format: IsActive "True" plus Type "REP" is the only accepted combination;
                // the comparisons are exact and case-sensitive.
                ValidateMember validateMember = gson.fromJson(msg, ValidateMember.class);
                if (validateMember != null && validateMember.IsActive != null) {
                    if (validateMember.IsActive.equals("True")) {
                        if (validateMember.Type.equals("REP")) {
                            // TermsAgreement is read as a boolean here, unlike the string
                            // MustAgree of the first format, and RepId again goes through
                            // parseInt.
                            if (validateMember.TermsAgreement.MustAgree) {
                                TermsAgreementDialogFragment acceptDialog = TermsAgreementDialogFragment.newInstance(Integer.parseInt(validateMember.RepId), validateMember.TermsAgreement.CurrentVersion);
                                acceptDialog.setAcceptAgreementListener(acceptAgreementListener);
                                showDialogOnTop(acceptDialog);
                            } else {
                                continueFlowLogin();
                            }
                        } else {
                            String title = getString(R.string.stencil__dialog_alert_title);
                            com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                            e.ErrorCode = "0";
                            e.Message = getString(R.string.level_memberid_not_found);
                            dialogFragment = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, e, title, getString(android.R.string.ok));
                            showDialogOnTop(dialogFragment);
                        }
                    } else {
                        String title = getString(R.string.stencil__dialog_alert_title);
                        com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                        e.ErrorCode = "0";
                        e.Message = getString(R.string.inactive_accout_message);
                        dialogFragment = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, e, title, getString(android.R.string.ok));
                        showDialogOnTop(dialogFragment);
                    }
                } else {
                    // A body with no usable IsActive, including one that parses to null, triggers
                    // another validation request.
                    validateMember(false);
                }
            }
        } else {
            // Same not-found alert as above, with error code "0" because the answer carried none.
            String title = getString(R.string.stencil__dialog_alert_title);
            com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
            e.ErrorCode = "0";
            e.Message = getString(R.string.level_memberid_not_found);
            dialogFragment = MyAlertDialogFragment.newInstance(null, ALERT_LOGOUT, e, title, getString(android.R.string.ok));
            showDialogOnTop(dialogFragment);
        }
    }

    @Override
    public void onError(String messageType, Exception exception) {
        DialogFragment dialogFragment;
        // The exception is cast to LeapException, so the messenger is expected to report only that
        // type.
        com.nordenia.leaplibrary.commons.error.LeapException le = (com.nordenia.leaplibrary.commons.error.LeapException) exception;
        // For code 420, when the pin view still holds a PIN, the account fix is retried using the
        // username field and that PIN.
        if (le.code == 420 && !TextUtils.isEmpty(pinView.getPin())) {
            String username = autoCompleteTextViewUsername.getText().toString();
            String password = pinView.getPin();
            new FixAccountTask().execute(username, password);
        } else {
            // Any other error is shown with its own text using the ALERT_ERROR id; if the dialog
            // reports that id to onPositiveClick, OK ends the process.
            String title = getString(R.string.stencil__dialog_alert_title);
            dialogFragment = MyAlertDialogFragment.newInstance(null, exception, ALERT_ERROR, title, getString(android.R.string.ok));
            showDialogOnTop(dialogFragment);
        }

    }

    /**
     * Shared by both answer formats in onResponse, so accepting the terms always continues the
     * login the same way.
     */
    TermsAgreementDialogFragment.AcceptAgreementListener acceptAgreementListener = new TermsAgreementDialogFragment.AcceptAgreementListener() {
        @Override
        public void acceptAgreement() {
            continueFlowLogin();
        }
    };

    /**
     * Runs the chat registration and final navigation after member validation, or after the terms
     * are accepted.
     */
    private void continueFlowLogin() {
        new TwilioLoginTask().execute();
    }

    /**
     * The PIN is cleared only after a successful logout; on a LeapException the error is logged
     * and the PIN stays.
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
     * Blocking network call, so it is only called from FixAccountTask.doInBackground. It posts
     * {"UserName": userName} as JSON and returns the response body. It returns null when any
     * encoding, protocol or I/O exception is caught, and a JSONException from building the body
     * goes to the caller.
     */
    private String sendBackOfficeConfirmationHttpPost(String userName) throws JSONException {
        String respStr = null;
        HttpClient httpclient = new DefaultHttpClient();
        JSONObject jsonData = new JSONObject();
        jsonData.put("UserName", userName);
        // The endpoint and the LFAuth header value both come from string resources.
        String url = getString(R.string.URL_BACK_OFFICE_VALIDATE_USERNAME);
        String lfAtuh = getString(R.string.LFAUTH_BACK_OFFICE);
        HttpPost httpPost = new HttpPost(url);
        httpPost.setHeader("content-type", "application/json");
        httpPost.setHeader("LFAuth", lfAtuh);
        // Writes the request body to the verbose log.
        Log.v("REQUEST", jsonData.toString());

        try {
            StringEntity stringEntity = new StringEntity(jsonData.toString());
            httpPost.setEntity(stringEntity);

            HttpResponse httpResponse = httpclient.execute(httpPost);

            InputStream inputStream = httpResponse.getEntity().getContent();

            respStr = Utils.convertInputStreamToString(inputStream);

        } catch (UnsupportedEncodingException e1) {
            e1.printStackTrace();
        } catch (ClientProtocolException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Shuts down this call's client on every path, so each call opens a fresh connection.
            httpclient.getConnectionManager().shutdown();
        }

        return respStr;
    }

    /**
     * Do the login
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {

        /**
         * State filled in doInBackground and read back in onPostExecute on the main thread.
         */
        private DialogFragment progress;
        private LeapException exception;
        private String username;
        private String password;

        /**
         * Shows a progress dialog, which onPostExecute dismisses before any other handling.
         */
        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        /**
         * authenticatorModule.login returns whether the PIN must be changed. On a LeapException
         * the result is null and the exception is kept for onPostExecute.
         */
        @Override
        protected Boolean doInBackground(String... param) {
            username = param[0];
            password = param[1];
            Boolean changePin = null;
            try {
                changePin = authenticatorModule.login(username, password);
            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            }
            return changePin;
        }

        @Override
        protected void onPostExecute(Boolean changePin) {
            // A stored exception, not the result value, decides between the success and failure
            // paths.
            dismissDialogOnTop(progress);

            if (exception == null) {

                // Saved on the activity so TwilioLoginTask still knows it after member validation.
                needChangePin = changePin;

                // The purchase-expiration check runs only when no purchases were loaded; a true
                // result starts the subscription-check timer.
                if (listInventory.size() == 0) {

                    boolean canValidatePurchaseExpiration = hasActiveActivity();

                    if (canValidatePurchaseExpiration) {
                        boolean expirationValidationResult = authenticatorModule.validatePurchaseExpiration();
                        if (expirationValidationResult) {
                            ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                        }
                    }
                }

                // With back-office login and a reachable network, the activity stays open:
                // onResponse and TwilioLoginTask choose the next screen. Otherwise member
                // validation and chat login are skipped and the next screen opens here.
                if (loginBackOffice && DeviceConnection.networkReachable()) {
                    validateMember(true);
                } else {
                    if (changePin) {
                        startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));
                    } else //validate app version in all the logins
                    {
                        startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
                    }
                    finish();
                }

            } else {
                // LeapCentral codes 42 and 37 retry through account fixing. That task gets the raw
                // username field (without any suffix added by doLogin) and the password this task
                // was given.
                if (exception.domain.equals("LeapCentral")
                        && (exception.code == 42 || exception.code == 37)) {

                    String username = autoCompleteTextViewUsername.getText().toString();
                    new LoginActivity.FixAccountTask().execute(username, password);

                } else {
                    // LeapCentral 26 and LeapMobileLibrary 367 get local messages; every other
                    // error shows the exception's own message.
                    com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                    e.ErrorCode = String.valueOf(exception.code);
                    String title = getString(R.string.stencil__dialog_alert_title);
                    if (exception.domain.equals("LeapCentral") && exception.code == 26) {
                        e.Message = getString(R.string.LFDK_ERROR__SUBSCRIBER_NOT_FOUND);
                    } else if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                        e.Message = getString(R.string.stencil__authenticator_login_poison_pill);
                    } else {
                        e.Message = exception.getMessage();
                    }
                    DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(null, e, ALERT_SIMPLE, title, getString(android.R.string.ok));
                    showDialogOnTop(dialogFragment);
                }
                // Cleared on every failure, including the account-fix branch, which already holds
                // its own copy of the password.
                pinView.clearPin();
            }
        }
    }

    /**
     * Fix the account of users that are already registered in the back office
     */
    private class FixAccountTask extends AsyncTask<String, Void, Boolean> {

        /**
         * Same progress handling as LoginTask; the code reaches this task from a login failure or
         * from onError.
         */
        private DialogFragment progress;
        /**
         * May be set by formatUsername on the background thread; onPostExecute shows it in place
         * of the generic error alert.
         */
        private DialogFragment errorDialog;
        private LeapException exception;
        private String username;
        private String password;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        /**
         * Steps run in order: back-office lookup, parse, signup with the looked-up member id and
         * names, then an optional email extension.
         */
        @Override
        protected Boolean doInBackground(String... param) {
            username = param[0];
            password = param[1];
            boolean fixResponse = false;
            PPValidateUsername ppValidate = null;
            try {

                //Fetch the back office data for the username and sign the user up with it.
                String response = sendBackOfficeConfirmationHttpPost(username);
                Gson gson = new Gson();
                // If the POST returned null, Gson returns null here, and reading memberId below
                // throws; the catch turns this into a false result.
                ppValidate = gson.fromJson(response, PPValidateUsername.class);

                String memberIdBO = ppValidate.memberId;
                String firstName = ppValidate.firstName;
                String lastName = ppValidate.lastName;
                // Every fixed account is signed up with the activation code from resources.
                String activationCode = getString(R.string.ACTIVATION_CODE);
                // The lookup above uses the raw username; only the signup and extension below use
                // the formatted one, which may throw and end the task with false.
                username = formatUsername(username);

                authenticatorModule.signup(firstName, lastName, password, username, activationCode,
                        memberIdBO, null);

                String LOGIN_FIELD = application.getString(R.string.LOGIN_FIELD);
                // In back-office signup with "firstPartOfEmail" login, the full formatted address
                // is also stored as an "email" string extension on the current profile and saved.
                if(signupBackOffice && LOGIN_FIELD.equals("firstPartOfEmail")){
                    ExtensionVO extensionVO = authenticatorModule.createExtension("email","string",username);
                    ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                    Profile profile = profileServiceImpl.getCurrentProfile();
                    profile.writeExtension((Extension) extensionVO);
                    profileServiceImpl.updateProfile(profile);
                }

                fixResponse = true;
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Any failure during lookup, signup or extension update yields false. onPostExecute
            // then dismisses the progress dialog and shows an error dialog.
            return fixResponse;
        }

        @Override
        protected void onPostExecute(Boolean fixResponse) {

            dismissDialogOnTop(progress);

            // A fixed account goes straight into member validation, whose answer arrives in
            // onResponse.
            if (fixResponse) {
                validateMember(true);
            } else {
                // Falls back to a generic error alert only when formatUsername has not already
                // prepared one.
                if (errorDialog == null) {
                    errorDialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_SIMPLE,
                            getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error),
                            getString(android.R.string.ok), null, null);
                }
                showDialogOnTop(errorDialog);
            }

        }

        /**
         * When "firstPartOfEmail" is set, LOGIN_EMAILSUFIX is appended to input without '@'. Input
         * with '@' throws IllegalArgumentException, and its error dialog is shown when the task ends.
         */
        private String formatUsername(String usernameValue){
            // Without "firstPartOfEmail" the username is returned unchanged.
            String validateUsername = usernameValue;

            String LOGIN_FIELD = application.getString(R.string.LOGIN_FIELD);
            if (LOGIN_FIELD.equals("firstPartOfEmail")) {
                if (usernameValue.indexOf("@") == -1) {
                    String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                    validateUsername = usernameValue.concat(loginEmailSufix);
                } else {
                    DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON,
                            getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error),
                            getString(android.R.string.ok), null, null);
                    errorDialog = dialogFragment;
                    throw new IllegalArgumentException(usernameValue);
                }
            }

            return validateUsername;
        }
    }

    /**
     * Retrieve the profile
     */
    private class RetrieveProfileTask extends AsyncTask<Void, Void, Boolean> {

        /**
         * Used only by the automatic-login path started from doLoginAutomatic.
         */
        private DialogFragment progress;
        private LeapException exception;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        /**
         * Fetches the profile again and reads its "autoPIN" extension. A value equal to "true" in
         * any case, such as "TRUE", means a PIN change is required; a missing extension or value
         * means false; a LeapException leaves null.
         */
        @Override
        protected Boolean doInBackground(Void... params) {

            Boolean changePin = null;
            try {
                ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileServiceImpl.retrieveProfile();
                ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "autoPIN");
                if (extensionVO != null && extensionVO.getValue() != null) {
                    changePin = extensionVO.getValue().equalsIgnoreCase("true");
                } else {
                    changePin = false;
                }

            } catch (LeapException e) {
                exception = e;
                e.printStackTrace();
            }
            return changePin;
        }

        @Override
        protected void onPostExecute(Boolean changePin) {
            dismissDialogOnTop(progress);

            // The exception, not the Boolean, decides success, so the null result of a failure is
            // never unboxed below.
            if (exception == null) {

                // Same purchase-expiration check as LoginTask, run only when no purchases were
                // loaded.
                if (listInventory.size() == 0) {

                    boolean canValidatePurchaseExpiration = hasActiveActivity();

                    if (canValidatePurchaseExpiration) {
                        boolean expirationValidationResult = authenticatorModule.validatePurchaseExpiration();
                        if (expirationValidationResult) {
                            ApplicationBack.startCheckSubscriptionTimer(authenticatorModule, application);
                        }
                    }
                }

                if (changePin) {
                    String message = getString(R.string.stencil__dialog_change_pin_message);
                    // The dialog id passed here is ALERT_CHANGE_PIN (ALERT_ERROR is only the dialog
                    // type). Pressing OK therefore reaches the ALERT_CHANGE_PIN branch of
                    // onPositiveClick and logs the profile out.
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_CHANGE_PIN, ALERT_ERROR, null, message, getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialog);
                } else {
                    // No PIN change needed: validates the member, which leads into onResponse and
                    // then TwilioLoginTask with isFlowLoginAutomatic set.
                    validateMember(true);
                }

            } else {

                // LeapMobileLibrary 367 gets a local message; other errors show the exception's
                // text.
                com.nordenia.partyplanning.core.entity.Error e = new com.nordenia.partyplanning.core.entity.Error();
                e.ErrorCode = String.valueOf(exception.code);
                String message;
                if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                    message = getString(R.string.stencil__authenticator_login_poison_pill);
                } else {
                    message = exception.getMessage();
                }
                e.Message = message;
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(null, e, ALERT_SIMPLE, title, getString(android.R.string.ok));
                showDialogOnTop(dialogFragment);
            }
        }
    }

    /**
     * Check whether the username is already in use before signing up
     */
    private class ValidateUsernameTask extends AsyncTask<String, Void, Void> {

        /**
         * Fields written in doInBackground and read in onPostExecute; errors decides which path
         * runs.
         */
        private DialogFragment progress;
        private LeapException leapException;
        private String username;
        private boolean errors;
        private boolean inUse;

        @Override
        protected void onPreExecute() {
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_check_signup));
            showDialogOnTop(progress);
        }

        /**
         * Asks the authenticator whether the username is taken; a LeapException sets errors and
         * keeps the exception for the alert.
         */
        @Override
        protected Void doInBackground(String... param) {
            username = param[0];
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
                // A taken name shows an alert and keeps the login screen; a free name opens signup
                // and finishes this activity.
                if (inUse) {
                    DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON,
                            getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_check_signup_failed),
                            getString(android.R.string.ok), null, null);
                    showDialogOnTop(dialogFragment);
                } else {
                    Intent intent;
                    // Back-office signup comes only from metadata and gets no username extra; the
                    // standard signup falls back to SignupActivity and is prefilled with the
                    // checked username.
                    if (signupBackOffice) {
                        intent = loadActivityFromMetadata(LoginActivity.this, "com.nordenia.stencil.BackOfficeSignupClass");
                    } else {
                        intent = loadActivityFromMetadata(LoginActivity.this, "com.nordenia.stencil.SignupActivity");
                        if (intent == null) {
                            intent = new Intent(LoginActivity.this, SignupActivity.class);
                        }
                        intent.putExtra("username", username);
                    }
                    startActivity(intent);
                    finish();
                }
            } else {
                // Shows the lookup failure's own message and stays on the login screen.
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialogFragment = MyAlertDialogFragment.newInstance(leapException, title, getString(android.R.string.ok));
                showDialogOnTop(dialogFragment);
            }
        }
    }

    /**
     * Call twilio login
     */
    private class TwilioLoginTask extends AsyncTask<String, Void, Void> {

        /**
         * Runs on a background thread. It starts the registration service, then logs the member
         * into chat with attributes from the "PromoterInfo" extension.
         */
        @Override
        protected Void doInBackground(String... params) {
            try {
                Intent intent = new Intent(LoginActivity.this, RegistrationIntentService.class);
                startService(intent);

                ProfileServiceImpl profileServiceImpl = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileServiceImpl.retrieveProfile();
                String memberId = Utils.getCurrentMemberId(LoginActivity.this, mobileLibraryManager);
                // Without the extension, chat login is sent an empty attribute object; with it,
                // level comes from the promoter rank and the names come from the fetched profile.
                ExtensionVO extensionVO = authenticatorModule.getExtension(profile, "PromoterInfo");
                JSONObject attributes = new JSONObject();
                if (extensionVO != null) {
                    PromoterInfoVO promoterInfoVO = new Gson().fromJson(extensionVO.getValue(), PromoterInfoVO.class);
                    try {
                        attributes.put("level", promoterInfoVO.getRankName());
                        attributes.put("firstName", profile.firstName);
                        attributes.put("lastName", profile.lastName);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                chatService.login(memberId, attributes);
            }catch (LeapException e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread after chat login, whether or not that succeeded.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor prefEditor = preferences.edit();
            // With remember-me on, the current time in milliseconds is stored as "timeVerifyUser"
            // before verifyUser is called.
            boolean isRememberMeActivated = preferences.getBoolean("rememberMePin", false);
            if (isRememberMeActivated) {
                prefEditor.putLong("timeVerifyUser", new Date().getTime());
                prefEditor.apply();
                verifyUser();
            }

            // The automatic flow takes priority: it notifies the authenticator and opens the
            // version check even if needChangePin is set. Otherwise a required PIN change wins
            // over the version check.
            if (isFlowLoginAutomatic) {
                authenticatorModule.notifyLoginAutomatic();
                startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
            } else if (needChangePin) {
                startActivity(new Intent(LoginActivity.this, ChangePinActivity.class));
            } else //validate app version in all the logins
            {
                startActivity(new Intent(LoginActivity.this, CheckVersionActivity.class));
            }
            // Every path through this task leaves the login screen.
            finish();
        }
    }
}
