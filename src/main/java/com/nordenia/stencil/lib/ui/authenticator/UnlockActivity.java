/*
 * Unlocks the app with a PIN for the username shown on screen. When the PinView reports a full
 * PIN, an intent flagged with an expired session triggers a synchronous local login; otherwise
 * LoginTask runs a full login in the background. After a full login, if back-office login is
 * enabled and the network is reachable, the member is first validated through MessengerTask, and
 * onResponse routes onward. Otherwise LoginTask routes straight to ChangePinActivity or
 * CheckVersionActivity. needChangePin and isLoginLocal carry state from the login step to
 * onResponse, and alert dialogs report their button presses back through onPositiveClick and
 * onNegativeClick by dialog id.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.annotation.TargetApi;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.level.app.ui.FirstTimeActivity;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.buy.util.Purchase;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class UnlockActivity extends BaseFragmentActivity implements MyAlertDialogFragment.MyAlertDialogFragmentListener, View.OnClickListener, BuySubscriptionHelperImpl.ItemsLoadedListener, AnonymousSignupOrLoginTask.DialogListener, TaskListener{

    /**
     * Dialog ids passed to MyAlertDialogFragment. onPositiveClick acts only on ALERT_POISON
     * (finish) and ALERT_LOGOUT (logout), and onNegativeClick acts only on ALERT_CLOSE_APP.
     */
    private static final int ALERT_SIMPLE = 1;
    private static final int ALERT_POISON = 2;
    private static final int ALERT_LOGOUT = 3;
    private static final Logger LOG = LoggerFactory.getLogger(UnlockActivity.class);
    private static final int ALERT_CLOSE_APP = 10;

    @Inject
    private MobileLibraryManager mobileLibraryManager;
    @Inject
    private MessagingModuleManager messagingModuleManager;
    @Inject
    private AuthenticatorService authenticatorModule;

    private Button buttonAbout;
    private Button buttonHelp;
    private Button buttonCustomer;
    private ImageView imageViewLoginIcon;
    private PinView pinView;
    private TextView textViewUsername;
    /**
     * Reset to an empty list in each onStart and replaced when the billing helper reports
     * purchases. LoginTask.onPostExecute reads its size, so it must not be null when a login
     * completes.
     */
    private List<Purchase> listInventory;
    private Button buttonSwitchUser;
    /**
     * Holds LoginTask's result so that onResponse can still choose between ChangePinActivity and
     * CheckVersionActivity after the asynchronous member validation.
     */
    private boolean needChangePin;
    /**
     * Read from a boolean resource. When true and the network is reachable, a successful login
     * waits for member validation instead of routing at once.
     */
    private boolean loginBackOffice;

    /**
     * Set from the "SessionExpired" extra. The PIN listener uses it to choose a local login over a
     * full one.
     */
    private boolean hasEventSessionExpired;
    private String buyUsername;
    /**
     * Records which login path ran, for onResponse. It is false whenever a full login started the
     * validation.
     */
    private boolean isLoginLocal;

    /**
     * Stays null when billing is disabled, and purchasedProductsLoaded is then never triggered by
     * this activity.
     */
    private BuySubscriptionHelperImpl subscriptionItemHelper;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.stencil__activity_authenticator_unlock);
        View content = getWindow().getDecorView();
        ValidatorUtils.getAllPopupEditTextFromView(content);
        loginBackOffice = getResources().getBoolean(R.bool.LOGIN_BACK_OFFICE);
        imageViewLoginIcon = (ImageView) findViewById(R.id.stencil__authenticator_login_logo_image);
        buttonSwitchUser = (Button) findViewById(R.id.stencil__authenticator_switch_user_button);
        buttonAbout = (Button) findViewById(R.id.stencil__authenticator_login_about_button);
        buttonHelp = (Button) findViewById(R.id.stencil__authenticator_login_help_button);
        buttonCustomer = (Button) findViewById(R.id.stencil__unlock_customer);
        pinView = (PinView) findViewById(R.id.stencil__authenticator_login_pin_edit);
        textViewUsername = (TextView) findViewById(R.id.stencil__authenticator_login_username_textview);
        Intent intent = getIntent();
        if (intent != null && intent.hasExtra("username")) {
            buyUsername = intent.getStringExtra("username");
        }
        // setCurrentProfile runs before the "username" extra is shown below, so when both extras
        // are present the extra's text wins.
        if (intent != null && intent.hasExtra("SessionExpired")) {
            hasEventSessionExpired = intent.getBooleanExtra("SessionExpired", false);
            if (hasEventSessionExpired) {
                setCurrentProfile();
            }
        }
        buttonSwitchUser.setOnClickListener(this);

        // findViewById returns null when a layout lacks these buttons, so they get listeners only
        // when both are present.
        if (buttonAbout != null && buttonHelp != null) {
            buttonAbout.setOnClickListener(this);
            buttonHelp.setOnClickListener(this);
        }
        if (buttonCustomer != null) {
            buttonCustomer.setOnClickListener(this);
        }

        if (buyUsername != null) {
            textViewUsername.setText(buyUsername);
        }

        // Fires with the complete PIN. The username comes from the text view, so whichever
        // prefilled value is on screen, or what the user typed, is used.
        pinView.setOnFullPinListener((view, pin) -> {
            if (imageViewLoginIcon != null) {
                imageViewLoginIcon.requestFocus();
            }

            String user = textViewUsername.getText().toString();
            // An expired session is unlocked locally, otherwise a full login is done
            if (!hasEventSessionExpired) {
                isLoginLocal = false;
                doLogin(user, pin);
            } else {
                isLoginLocal = true;
                doLoginLocal(user, pin);
            }

            Utils.hideKeyboard(view);
        });



        TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
        if (tvVersion != null) {
            // If the version name cannot be read, the failure is only printed and the version text
            // keeps its layout value.
            try {
                tvVersion.setText(getString(R.string.stencil__myaccount_version, getPackageManager().getPackageInfo(getPackageName(), 0).versionName));
            } catch (PackageManager.NameNotFoundException e) {
                e.printStackTrace();
            }
        }
        // Both the background and the login icon come from brand feed files. When a file is
        // missing, the layout defaults stay.
        setBackground(findViewById(R.id.stencil__authenticator_login_background));
        setLoginIcon();
    }

    /**
     * Prefills the username from the current profile's email. With LOGIN_FIELD set to
     * "firstPartOfEmail", the text before the first '@' is shown. Otherwise the email is cut at a
     * '#' found after index 0; with no '#' (index -1) or a '#' at index 0, the whole email is
     * shown. A LeapException is only printed, and the field keeps its text.
     */
    private void setCurrentProfile() {
        String loginField = application.getString(R.string.LOGIN_FIELD);
        try {
            Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
            if (loginField.equals("firstPartOfEmail")) {
                int pos = profile.email.indexOf("@");
                textViewUsername.setText(profile.email.substring(0, pos));
            } else {
                int pos = profile.email.indexOf("#");
                if (pos > 0) {
                    textViewUsername.setText(profile.email.substring(0, pos));
                } else {
                    textViewUsername.setText(profile.email);
                }
            }
        } catch (LeapException e) {
            e.printStackTrace();
        }
    }

    /**
     * Under "firstPartOfEmail", a name without '@' gets LOGIN_EMAILSUFIX appended. For example,
     * "anna" becomes "anna" followed by the suffix. A name already containing '@' is passed on
     * unchanged here, whereas doLogin rejects it. loginLocal runs on the calling thread, and
     * success simply finishes this activity.
     */
    private void doLoginLocal(final String username, final String password) {
        String user = username;
        if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
            if (user.indexOf("@") == -1) {
                String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                user = user.concat(loginEmailSufix);
            }
        }
        boolean login = authenticatorModule.loginLocal(user, password);
        if (login) {
            finish();
        } else {
            // ALERT_SIMPLE is the dialog id (ALERT_POISON only the type), so OK keeps this activity
            // open (see onPositiveClick).
            DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error_login), getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
            // Clearing the PIN lets the user type a new one, since the listener fires only on a
            // full PIN.
            pinView.clearPin();
        }
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Paired with trackActivityStop in onStop.
        mobileLibraryManager.trackActivityStart(this);

        if (isTablet()) {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
        } else {
            setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
        }
        // Reset on every start so that purchases from an earlier start are not reused before the
        // helper reports again.
        listInventory = new ArrayList<>();

        // Billing is enabled only when the string resource is exactly "TRUE"; the comparison is
        // case-sensitive.
        boolean enableBill = getString(R.string.STENCIL_ENABLE_BILLING).equals("TRUE");
        if (enableBill) {
            subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager, messagingModuleManager);
            subscriptionItemHelper.setItemsLoadedListener(this);
            // The helper reports back through the ItemsLoadedListener methods below. Only
            // purchasedProductsLoaded has an effect.
            subscriptionItemHelper.init(UnlockActivity.this, true, true);
        }

    }

    @Override
    protected void onStop() {
        super.onStop();
        // The null check and the catch-all keep a failure in stop tracking from propagating out of
        // onStop.
        if(mobileLibraryManager != null) {
            try {
                mobileLibraryManager.trackActivityStop(this);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Uses id ALERT_CLOSE_APP, so only the negative button is handled, in onNegativeClick.
        // Dismissing the dialog in any other way keeps the activity open.
        DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_CLOSE_APP, 5,
                getString(R.string.stencil__dialog_exit), getString(R.string.stencil__dialog_sure_exit),
                getString(android.R.string.no),getString(android.R.string.ok),null);
        showDialogOnTop(dialog);
    }

    @Override
    public DrawerLayout getDrawerLayout() {
        // This screen has no navigation drawer.
        return null;
    }

    @Override
    public void onClick(View v) {
        if (v.equals(buttonSwitchUser)) {
            goToLogin();
        } else if (v.equals(buttonAbout)) {
            // About needs the network. When offline, a LeapException with code 414 is built only
            // to feed the alert dialog.
            if (DeviceConnection.networkReachable()) {
                Intent intent = new Intent(this, AboutActivity.class);
                startActivity(intent);
            } else {
                LeapException exception = new LeapException();
                exception.code = 414;
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(null, 1, exception, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }
        } else if (v.equals(buttonCustomer)) {
            // An activity class configured in metadata takes priority, and only that intent gets
            // the "fromFirstTime" extra. Finishing keeps this screen out of the back stack.
            Intent intent = loadActivityFromMetadata(this, "com.nordenia.stencil.FirstTimeClass");
            if (intent == null) {
                intent = new Intent(this, FirstTimeActivity.class);
            } else {
                intent.putExtra("fromFirstTime", true);
            }
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onPositiveClick(int id) {
        if (id == ALERT_POISON) {
            finish();
        } else if (id == ALERT_LOGOUT) {
            logout();
        }
    }

    @Override
    public void onNegativeClick(int id) {
        // The negative button of the exit dialog closes the app through the splash screen
        if(id == ALERT_CLOSE_APP){
            Intent intent = loadActivityFromMetadata(UnlockActivity.this, "com.nordenia.stencil.SplashActivityClass");
            if (intent == null) {
                intent = new Intent(UnlockActivity.this, SplashActivity.class);
            }
            // CLEAR_TASK together with NEW_TASK empties the task, so the splash screen starts as
            // its only activity.
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK |
                    Intent.FLAG_ACTIVITY_NEW_TASK);
            intent.setAction("CLEAR_STACK");
            startActivity(intent);
            finish();
        }
    }

    @Override
    public void onHelpClick(int id) {

    }

    /**
     * Logs out the profile, then opens the login activity from metadata or falls back to
     * LoginActivity. If getProfileService or logout throws a LeapException, the error is only
     * logged and this activity stays open.
     */
    private void logout() {
        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();
            profileService.logout();
            Intent intent = BaseFragmentActivity.loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
            if (intent == null) {
                intent = new Intent(this, LoginActivity.class);
            }
            startActivity(intent);
            finish();
        } catch (LeapException e) {
            LOG.error("logout()", e);
        }
    }

    /**
     * Performs the same steps as logout(); the switch-user button uses this path.
     */
    private void goToLogin() {
            try {
                ProfileService profileService = mobileLibraryManager.getProfileService();
                profileService.logout();
                Intent intent = BaseFragmentActivity.loadActivityFromMetadata(this, "com.nordenia.stencil.LoginClass");
                if (intent == null) {
                    intent = new Intent(this, LoginActivity.class);
                }
                startActivity(intent);
                finish();
            } catch (LeapException e) {
                LOG.error("logout()", e);
            }
    }

    /**
     * Sends {"MemberId": id} as message type "PPValidateMember". The reply arrives in onResponse,
     * and a failure arrives in onError, because this activity is passed as the listener.
     */
    private void validateMember(){
        JSONObject jsonParams =  new JSONObject();
        try {
            String memberId = Utils.getCurrentMemberId(this, mobileLibraryManager);
            jsonParams.put("MemberId", memberId);
            MessengerTask.execute(this, this, jsonParams.toString(), "PPValidateMember");
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Session bookkeeping runs before any login attempt. Under "firstPartOfEmail", a name
     * containing '@' is refused with an error dialog and no login is tried. A name without '@'
     * gets the suffix appended. For other LOGIN_FIELD values, the name is used as typed.
     */
    private void doLogin(String username, String password) {
        LOG.debug("{}", username);
        clearSyncStatus(false);
        if (application.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) {
            if (username.indexOf("@") == -1) {
                String loginEmailSufix = application.getString(R.string.LOGIN_EMAILSUFIX);
                username = username.concat(loginEmailSufix);
                new LoginTask().execute(username, password);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE, ALERT_POISON, getString(R.string.stencil__dialog_Error), getString(R.string.stencil__authenticator_error), getString(android.R.string.ok), null, null);
                showDialogOnTop(dialog);
                pinView.clearPin();
            }
        } else {
            new LoginTask().execute(username, password);
        }
    }

    /**
     * Called here only with false. In that case, if an anonymous session exists and no regular
     * one, all status feeds are removed before a regular session is marked; otherwise a regular
     * session is just marked. With true, the mirror rule applies: feeds are removed when only a
     * regular session exists, and then an anonymous session is marked. A DataAccessException is
     * only printed, and the session flag is still switched.
     */
    private void clearSyncStatus(boolean fromAnonymous){
        UserDataUtil userDataUtil = new UserDataUtil(getApplicationContext());
        if(userDataUtil.isThereAnAnonymousSession() && !userDataUtil.isThereASession() && !fromAnonymous) {
            //If before the login we have an anonymous session, then delete all the feeds of the anonymous one
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            userDataUtil.setASession();
        } else if(userDataUtil.isThereASession() && !userDataUtil.isThereAnAnonymousSession() && fromAnonymous){
            StatusFeedDAO statusFeedDAO = new StatusFeedDAOImpl();
            try {
                statusFeedDAO.removeAll();
            } catch (DataAccessException e) {
                e.printStackTrace();
            }
            userDataUtil.setAnAnonimousSession();
        } else if(fromAnonymous){
            userDataUtil.setAnAnonimousSession();
        } else{
            userDataUtil.setASession();
        }

    }

    /**
     * Billing start results need no handling on this screen.
     */
    @Override
    public void iabStartedSuccess() {

    }

    @Override
    public void iabStartedFail() {

    }

    @Override
    public void purchasedProductsLoaded() {

        // Replaces the list that LoginTask checks, so a non-empty result keeps the subscription
        // timer from starting.
        listInventory = subscriptionItemHelper.getPurcahsedItems();
        System.out.println(listInventory);

    }

    @Override
    public void inventoryLoaded() {

    }

    /**
     * Expects the username in params[0] and the password in params[1]. A LeapException is kept in
     * the task and yields a null result, and onPostExecute branches on the exception rather than
     * on the result.
     */
    private class LoginTask extends AsyncTask<String, Void, Boolean> {
        private DialogFragment progress;
        private LeapException exception;

        @Override
        protected void onPreExecute() {
            // The progress dialog is shown before the background work starts and dismissed in
            // onPostExecute on both success and error.
            progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
            showDialogOnTop(progress);
        }

        @Override
        protected Boolean doInBackground(String... params) {
            String username = params[0];
            String password = params[1];
            Boolean result;
            try {
                // Runs off the UI thread. The Boolean result is stored in needChangePin and
                // decides whether a PIN change screen follows.
                result = authenticatorModule.login(username, password);
            } catch (LeapException e) {
                result = null;
                exception = e;
            }
            return result;
        }

        @Override
        protected void onPostExecute(Boolean result) {
            dismissDialogOnTop(progress);

            if (exception == null) {
                needChangePin = result;
                // The subscription check timer starts only when no purchases have been loaded, an
                // activity is active, and validatePurchaseExpiration returns true.
                if(listInventory.size() == 0){
                    if(BaseFragmentActivity.hasActiveActivity() && authenticatorModule.validatePurchaseExpiration()){
                        ApplicationBack.startCheckSubscriptionTimer(authenticatorModule,application);
                    }
                }
                // When offline, member validation is skipped even if back-office login is on, and
                // routing happens immediately.
                if (loginBackOffice && DeviceConnection.networkReachable()) {
                    validateMember();
                } else {
                    if (needChangePin) {
                        startActivity(new Intent(UnlockActivity.this, ChangePinActivity.class));
                    } else {
                        startActivity(new Intent(UnlockActivity.this, CheckVersionActivity.class));
                    }
                    finish();
                }
            } else {
                Error error = new Error();
                error.ErrorCode = String.valueOf(exception.code);
                String msg;
                // Only code 367 from the domain "LeapMobileLibrary" gets the poison pill text.
                // Every other error shows the exception's own message, with its code copied as a
                // string into the Error.
                if (exception.domain.equals("LeapMobileLibrary") && exception.code == 367) {
                    msg = getString(R.string.stencil__authenticator_login_poison_pill);
                } else {
                    msg = exception.getMessage();
                }
                error.Message = msg;
                String title = getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title, getString(android.R.string.ok));
                showDialogOnTop(dialog);
                pinView.clearPin();
            }
        }
    }

    /**
     * View.setBackground needs API 16, hence the TargetApi annotation.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN)
    @Override
    protected void setBackground(View v) {
        // The feed id is derived from the FEED_PREFIX resource plus "_Brand"; a prefix "X" gives
        // the name "X_Brand" before name2Id. A null path or a missing file leaves the background
        // unchanged.
        String feedId = FeedUtil.name2Id(application.getString(R.string.FEED_PREFIX) + "_Brand");
        String path = commonModuleManager.getLoginBackground(feedId);
        if (path != null) {
            File file = new File(path);
            if (v != null && file.exists()) {
                Drawable bitmap = Drawable.createFromPath(file.getAbsolutePath());
                v.setBackground(bitmap);
            }
        }
    }

    private void setLoginIcon() {
        String feedId = FeedUtil.name2Id(application.getString(R.string.FEED_PREFIX) + "_Brand");
        // Uses the same brand feed id as setBackground. Unlike the PIN listener, this method does
        // not null-check imageViewLoginIcon.
        String path = commonModuleManager.getLoginIcon(feedId);
        if (path != null) {
            File file = new File(path);
            if (file.exists()) {
                Bitmap bitmap = BitmapFactory.decodeFile(file.getAbsolutePath());
                imageViewLoginIcon.setImageBitmap(bitmap);
            }
        }
    }

    /**
     * Dialogs from AnonymousSignupOrLoginTask go through the activity's top-dialog handling, like
     * its own dialogs.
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
     * Handles the PPValidateMember reply. A non-empty error message, or a Status of "Inactive",
     * shows an alert, and the activity stays open. Otherwise, when the "rememberMePin" preference
     * is true, the current time in milliseconds is saved under "timeVerifyUser" and verifyUser
     * runs. The activity then finishes, first opening ChangePinActivity or CheckVersionActivity on
     * the full-login path.
     */
    @Override
    public void onResponse(String messageType, String response) {
        Gson gson = new Gson();
        PPValidateMember ppValidateMember = gson.fromJson(response, PPValidateMember.class);
        if (ppValidateMember.Error != null && ppValidateMember.Error.Message != null && !ppValidateMember.Error.Message.isEmpty()) {
            String title = getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(null, 3, ppValidateMember.Error, title, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if(ppValidateMember.Status.equals("Inactive")){
            String title = getString(R.string.stencil__dialog_alert_title);
            Error error = new Error();
            error.ErrorCode = "0";
            error.Message = getString(R.string.inactive_accout_message);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(null, 3, error, title, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(application);
            SharedPreferences.Editor prefEditor = prefs.edit();
            if (prefs.getBoolean("rememberMePin", false)) {
                prefEditor.putLong("timeVerifyUser", new Date().getTime());
                prefEditor.apply();
                verifyUser();
            }
            if (isLoginLocal) {
                finish();
            } else {
                if (needChangePin) {
                    startActivity(new Intent(this, ChangePinActivity.class));
                } else {
                    startActivity(new Intent(this, CheckVersionActivity.class));
                }
                finish();
            }
        }
    }

    /**
     * A failed validation request shows nothing and leaves the activity as it is.
     */
    @Override
    public void onError(String messageType, Exception e) {

    }
}
