/*
 * Signs up or logs in an anonymous user in the background, then opens the main screen. call()
 * reuses a stored guid or requests a new one with a clearance list, then logs in with it.
 * onSuccess either calls nextFlow directly or, when shop support is on, both names are given and a
 * stored profile JSON exists, sends the named user info through MessengerTask with this object as
 * listener. onResponse then starts AnonymousUserInfoTask, which matches the returned id to the
 * current profile, re-reads the profile and picks the next screen from its member type. All
 * dialogs go through mDialogInterface, and the activity in contextRef must still be alive when
 * each callback runs.
 */
package com.nordenia.stencil.lib.ui.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.jsonrpc.api.IsoDate;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.shopfactor.ui.LoginBackOfficeActivity;
import com.nordenia.shopfactor.ui.OnBoardingActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import java.lang.ref.WeakReference;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import roboguice.context.event.OnDestroyEvent;
import roboguice.event.Observes;
import roboguice.util.RoboAsyncTask;

/**
 * The result type is the guid used for login; TaskListener lets this object receive the
 * MessengerTask reply in onResponse and onError.
 */
public class AnonymousSignupOrLoginTask extends RoboAsyncTask<String> implements TaskListener {


    /**
     * Dialog id given to the info alert shown when the member type is Promoter.
     */
    private static final int ALERT_SIMPLE = 1;
    private static final int ALERT_SELECT_USER = 2;
    /**
     * Profile extension key; when present after the profile is re-read, its value is stored in the
     * settings manager.
     */
    static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
    private final String name;
    private final String lastName;
    /**
     * Shown in onPreExecute and dismissed in onSuccess or onException; the inner task keeps its
     * own progress dialog.
     */
    protected DialogFragment progress;
    /**
     * Weak, so this task does not keep the activity alive; calls to get() assume it still exists.
     */
    private final WeakReference<Activity> contextRef;
    /**
     * Receives every dialog that this task and its inner task show or dismiss.
     */
    protected final DialogListener mDialogInterface;
    /**
     * Optional; when non-empty, call() requests a second clearance for this realm.
     */
    private String realm;

    /**
     * Lets the host decide how dialog fragments are shown and dismissed.
     */
    public interface DialogListener {
        void onDialogShow(DialogFragment dialog);

        void onDialogDismis(DialogFragment dialog);
    }

    @Inject
    private AuthenticatorService authenticatorModule;
    @Inject
    private FactoryMenu factoryMenu;
    @Inject
    private SettingsManager sm;
    protected Gson gson = new Gson();
    /**
     * Built in onResponse from the reply's names and passed to the inner task.
     */
    private String fullName;
    private String aId;
    @Inject
    protected MobileLibraryManager mobileLibraryManager;
    /**
     * Named user info sent to the messenger in onSuccess; the inner task rewrites its AnonymousId
     * when the reply carries a different id.
     */
    protected String jsonUserInfo;
    /**
     * Subscriber id captured in onResponse before the inner task runs; while empty, no cart is
     * moved.
     */
    private String currentSubscriber = "";

    /**
     * Leaves realm null, so only the Public clearance is requested.
     */
    public AnonymousSignupOrLoginTask(Activity context, DialogListener mDialogInterface, String name, String lastName) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        this.mDialogInterface = mDialogInterface;
        this.name = name;
        this.lastName = lastName;
    }

    public AnonymousSignupOrLoginTask(Activity context, DialogListener mDialogInterface, String name, String lastName, String realm) {
        super(context);
        this.contextRef = new WeakReference<>(context);
        this.mDialogInterface = mDialogInterface;
        this.name = name;
        this.lastName = lastName;
        this.realm = realm;
    }


    /**
     * Runs on the UI thread before call().
     */
    @Override
    protected void onPreExecute() {
        // display the progress dialog
        progress = MyProgressDialogFragment.newInstance(
                contextRef.get().getString(R.string.stencil__authenticator_progress_login)
        );
        mDialogInterface.onDialogShow(progress);
    }

    /**
     * Runs off the UI thread; any exception thrown here is delivered to onException instead of
     * onSuccess.
     */
    @Override
    public String call() throws Exception {

        UserDataUtil dataUtil = new UserDataUtil(contextRef.get().getApplicationContext());
        String guid = dataUtil.getGuid();
        // If we don't have a previous anonymous id, get a new one
        if (guid == null || guid.equals("")) {
            // The clearance list always holds a Public entry at ring 0; both entries share the
            // same fixed expiry.
            JSONArray jsonClearances = new JSONArray();
            JSONObject jsonClearance = new JSONObject();
            jsonClearance.put("Action", "Assign");
            jsonClearance.put("Realm", "Public");
            jsonClearance.put("Ring", "0");
            jsonClearance.put("ExpiresAt", IsoDate.dateToString(new Date(901577600000L), 3));
            jsonClearances.put(jsonClearance);
            // For realm "Sales" the array holds two objects, Public then Sales; for a null or
            // empty realm it holds only Public.
            if (realm != null && !realm.isEmpty()) {
                JSONObject jsonClearance1 = new JSONObject();
                jsonClearance1.put("Action", "Assign");
                jsonClearance1.put("Realm", realm);
                jsonClearance1.put("Ring", "0");
                jsonClearance1.put("ExpiresAt", IsoDate.dateToString(new Date(901577600000L), 3));
                jsonClearances.put(jsonClearance1);
            }
            guid = authenticatorModule.anonymousSignup(
                    contextRef.get().getResources().getString(R.string.app_anonymous_def_pin),
                    contextRef.get().getResources().getString(R.string.ACTIVATION_CODE_ANONYMOUS),
                    jsonClearances);
            // Saved before login, so a later run reuses this guid and skips signup even if the
            // login below throws.
            dataUtil.saveGuid(guid);
        }
        // Runs for both a reused and a new guid, with the default pin from resources.
        authenticatorModule.anonymousLoginAndNotify(
                guid,
                contextRef.get().getResources().getString(R.string.app_anonymous_def_pin),
                true);
        return guid;
    }

    /**
     * Runs on the UI thread with the guid from call(); the guid itself is not used here.
     */
    @Override
    protected void onSuccess(String s) {
        mDialogInterface.onDialogDismis(progress);
        boolean hasShopFactor = context.getResources().getBoolean(R.bool.hasShopFactor);
        // name and lastName must not be null. With shop support, both names present and a stored
        // profile, nextFlow is not called here. Navigation then depends on the messenger reply
        // reaching AnonymousUserInfoTask.
        if(hasShopFactor && !name.isEmpty() && !lastName.isEmpty()){
            // Reads the profile JSON stored in the Session preferences; when it is missing or
            // empty, the flow goes straight to nextFlow.
            SharedPreferences prefs = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
            String facebookProfileJson = prefs.getString("facebookProfileJson", null);
            if (facebookProfileJson != null && !facebookProfileJson.isEmpty()) {
                try {
                    if (!facebookProfileJson.isEmpty()) {
                        JSONObject json = new JSONObject(facebookProfileJson);
                        // The current profile supplies the anonymous id attached to the user info.
                        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

                        // A stored profile without "email" throws JSONException, which is logged
                        // and shown in an alert.
                        String email = json.getString("email");
                        AnonymousUserInfo anonUserInfo = new AnonymousUserInfo();
                        anonUserInfo.FirstName = name;
                        anonUserInfo.LastName = lastName;
                        anonUserInfo.Email = email;
                        anonUserInfo.AnonymousId = profile.anonymousId;

                        // Kept in the field so the inner task can later rewrite its AnonymousId.
                        jsonUserInfo = gson.toJson(anonUserInfo);

                        // Sent as an AnonymousNamed message; the reply comes back to this object
                        // through onResponse or onError.
                        MessengerTask.execute(context, this, jsonUserInfo, "AnonymousNamed");
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    showErrorAlert(e);
                } catch (LeapException e) {
                    e.printStackTrace();
                    showErrorAlert(e);
                }
            } else {
                nextFlow();
            }
        } else {
            nextFlow();
        }
    }

    /**
     * Dismisses progress and shows an alert built from the exception; no navigation follows.
     */
    @Override
    protected void onException(Exception e) {
        mDialogInterface.onDialogDismis(progress);
        String title = contextRef.get().getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                e,
                title,
                contextRef.get().getString(android.R.string.ok)
        );
        mDialogInterface.onDialogShow(dialog);
    }

    /**
     * Cancels the task when the activity's destroy event is observed; passing true allows a
     * running call to be interrupted.
     */
    protected void onActivityDestroy(@Observes OnDestroyEvent event) {
        cancel(true);
    }

    /**
     * Forwards dialogs raised by the messenger task to the host.
     */
    @Override
    public void onDialogShow(DialogFragment dialog) {
        mDialogInterface.onDialogShow(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        mDialogInterface.onDialogDismis(dialog);
    }

    /**
     * There are three outcomes. A reported error other than "202" with a message shows an alert. A
     * usable AnonymousId continues the login. Anything else reads the "Error" object from the raw
     * JSON. Every exception here is logged and shown in an alert.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        try {
            // Raw copy kept so the last branch can read the Error object by key.
            JSONObject mainObject = new JSONObject(msg);
            AnonymousUserInfo anonUserInfo = gson.fromJson(msg, AnonymousUserInfo.class);
            aId = anonUserInfo.AnonymousId;
            String firstName = anonUserInfo.FirstName;
            String lastName = anonUserInfo.LastName;
            // For example "Ana" and "Lee" give "Ana Lee"; two empty names give "" after trim.
            fullName = (firstName + " " + lastName).trim();
            // An error with code 202 is not alerted here; with a usable id it continues, otherwise
            // it falls to the last branch.
            if (anonUserInfo.error != null &&
                    !anonUserInfo.error.ErrorCode.equals("202") &&
                    anonUserInfo.error.Message != null && anonUserInfo.error.Message.length() > 0) {
                String title = contextRef.get().getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        LoginBackOfficeActivity.ALERT_DIALOG_LOGIN_ERROR,
                        anonUserInfo.error,
                        title,
                        contextRef.get().getString(android.R.string.ok)
                );
                mDialogInterface.onDialogShow(dialog);

            } else if (aId != null && !aId.equals("null") && aId.length() > 0) {

                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                // Captured before the inner task runs so carts under this subscriber can move to
                // the subscriber of the re-read profile.
                currentSubscriber = profile.subscriberId;
                new AnonymousUserInfoTask().execute(aId, fullName, currentSubscriber);
            } else {
                // A reply without an Error object throws JSONException and ends in the generic
                // alert; an empty ErrorCode shows nothing at all.
                JSONObject jsonErrorObject = mainObject.getJSONObject("Error");
                String errCode = jsonErrorObject.getString("ErrorCode");
                if (errCode.length() > 0) {
                    com.nordenia.partyplanning.core.entity.Error err = new com.nordenia.partyplanning.core.entity.Error();
                    err.ErrorCode = errCode;
                    err.Message = jsonErrorObject.getString("Message");
                    String title = contextRef.get().getString(R.string.stencil__dialog_alert_title);
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            jsonErrorObject,
                            title,
                            contextRef.get().getString(android.R.string.ok)
                    );
                    mDialogInterface.onDialogShow(dialog);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
            showErrorAlert(e);
        }
    }

    /**
     * A failed messenger call is logged and shown as an alert, with no navigation.
     */
    @Override
    public void onError(String messageType, Exception exception) {
        exception.printStackTrace();
        showErrorAlert(exception);
    }

    /**
     * Shared alert for exceptions from the messenger step.
     */
    private void showErrorAlert(Exception e) {
        String title = contextRef.get().getString(R.string.stencil__dialog_alert_title);
        DialogFragment dialog = MyAlertDialogFragment.newInstance(
                e,
                title,
                contextRef.get().getString(android.R.string.ok)
        );
        mDialogInterface.onDialogShow(dialog);
    }


    /**
     * Second background step, started only from onResponse. Parameters are the anonymous id, the
     * full name and the subscriber id, in that order; the result is the AnonymousMemberType value
     * or null.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, String> {

        /**
         * Set on failure so onPostExecute shows an alert instead of navigating; reset in
         * onPreExecute.
         */
        private Exception exception;
        /**
         * Separate from the outer task's progress field, which it hides inside this class.
         */
        private DialogFragment progress;

        @Override
        protected void onPreExecute() {
            exception = null;
            // display the progress dialog
            progress = MyProgressDialogFragment.newInstance("");
            mDialogInterface.onDialogShow(progress);
        }

        @Override
        protected String doInBackground(String... params) {

            try {
                String guid = params[0];
                String name = params[1];
                String currentSubscriber = params[2];
                ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
                Profile profile = profileService.getCurrentProfile();
                // A different id is adopted everywhere: in the user info JSON, the stored guid and
                // the in-memory profile, followed by login and clearance setup. The same id only
                // refreshes clearances.
                if (!profile.anonymousId.equals(guid)) {

                    Gson gson = new Gson();
                    AnonymousUserInfo aui = gson.fromJson(jsonUserInfo, AnonymousUserInfo.class);
                    aui.AnonymousId = guid;
                    jsonUserInfo = gson.toJson(aui);
                    // persist guid
                    UserDataUtil dataUtil = new UserDataUtil(getContext().getApplicationContext());
                    dataUtil.saveGuid(guid);

                    profile.anonymousId = guid;
                    // The plain login runs only when not already logged in; the notifying login
                    // below runs either way within this branch.
                    if (!authenticatorModule.isLogged()) {
                        authenticatorModule.anonymousLogin(
                                guid,
                                getContext().getResources().getString(R.string.app_anonymous_def_pin),
                                true);
                    }

                    if (!authenticatorModule.hasClearances()) {
                        // A clearance setup failure is only logged, so the notifying login still
                        // runs.
                        try {
                            authenticatorModule.setupClearances(guid, name);
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    }

                    authenticatorModule.anonymousLoginAndNotify(guid, getContext().getResources().getString(R.string.app_anonymous_def_pin), true);
                } else {
                    authenticatorModule.updateClearances();
                }

                try {
                    // Re-fetches the profile so the extensions read below reflect the state after
                    // login.
                    profileService.retrieveProfile();
                    profile = profileService.getCurrentProfile();

                    ExtensionVO extensionAnonymousUserInfo = authenticatorModule.getExtension(profile, EXTENSION_ANONYMOUS_USERINFO);
                    if (extensionAnonymousUserInfo != null) {

                        // Moves carts from the subscriber captured in onResponse to the subscriber
                        // of the re-read profile.
                        if (!AnonymousSignupOrLoginTask.this.currentSubscriber.isEmpty()) {
                            updateSubscriberIdCart(AnonymousSignupOrLoginTask.this.currentSubscriber, profile.subscriberId);
                        }
                        //Extension already exist
                        sm.setAnonymousInfo(extensionAnonymousUserInfo.getValue());
                    }

                    // check if the returned profile is CUSTOMER
                    ExtensionVO extensionMemberType = authenticatorModule.getExtension(profile, "AnonymousMemberType");
                    // For example "Customer" leads to nextFlow and "Promoter" to the wrong-type
                    // alert.
                    if (extensionMemberType != null) {
                        return extensionMemberType.getValue();
                    } else
                        return null;
                } catch (LeapException e) {
                    // A profile retrieval failure keeps the stored guid and only records the
                    // exception.
                    exception = e;
                }
            } catch (Exception e) {
                // Any other failure clears the stored guid, so the next call() signs up again with
                // a new one.
                UserDataUtil dataUtil = new UserDataUtil(getContext().getApplicationContext());
                dataUtil.saveGuid("");
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(String memberType) {
            // Runs on the UI thread; progress is dismissed before any outcome.
            mDialogInterface.onDialogDismis(progress);
            if (exception == null) {

                // null or Customer continue; Promoter shows an info alert; any other value only
                // dismisses progress.
                if (memberType == null || memberType.equals("Customer")) {
                    nextFlow();
                } else if (memberType.equals("Promoter")) {
                    DialogFragment dialog = MyAlertDialogFragment.newInstance(
                            null, ALERT_SIMPLE, MyAlertDialogFragment.ARG_DIALOG_INFO,
                            null,
                            contextRef.get().getString(R.string.stencil__customer_login_wrong_type),
                            contextRef.get().getString(android.R.string.ok),
                            null,
                            null
                    );
                    mDialogInterface.onDialogShow(dialog);
                }
            } else {
                String title = contextRef.get().getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(
                        exception,
                        title,
                        contextRef.get().getString(android.R.string.ok)
                );
                mDialogInterface.onDialogShow(dialog);
            }
        }
    }

    /**
     * Starts the main activity, taking its class from metadata or falling back to MainActivity,
     * then on the first run also the onboarding screen, and finally finishes the host activity.
     */
    public void nextFlow() {
        Intent intent = BaseFragmentActivity.loadActivityFromMetadata(
                contextRef.get(),
                "com.nordenia.stencil.MainActivityClass");

        if (intent == null) {
            intent = new Intent(contextRef.get(), MainActivity.class);
        }

        // The initial menu item tells the started screen what to show first.
        intent.putExtra("option", factoryMenu.getInitialItem());
        contextRef.get().startActivity(intent);

        if (contextRef.get().getResources().getBoolean(R.bool.hasFirstTimeWizard)) {
            SharedPreferences prefs = contextRef.get().getSharedPreferences("firstTime", Context.MODE_PRIVATE);
            // A missing key counts as the first run; the flag is committed as false before
            // launching, so onboarding shows only once.
            boolean isFirstTime = prefs.getBoolean("show_wizard", true);
            if (isFirstTime) {
                contextRef.get().getSharedPreferences("firstTime", Context.MODE_PRIVATE).edit().putBoolean("show_wizard", false).commit();
                intent = BaseFragmentActivity.loadActivityFromMetadata(
                        contextRef.get(),
                        "com.nordenia.stencil.OnboardingClass");

                if (intent == null) {
                    intent = new Intent(contextRef.get(), OnBoardingActivity.class);
                }

                intent.putExtra("option", factoryMenu.getInitialItem());
                // Launched after the main activity, so it opens over it.
                contextRef.get().startActivity(intent);
            }
        }

        // Runs on every path through this method, so Back does not return to the login screen.
        contextRef.get().finish();
    }

    /**
     * Reassigns carts stored under the first subscriber id to the second one.
     */
    private void updateSubscriberIdCart(String registeredSubscriberId, String currentSubscriberId) {
        ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
        contentUriCarts.updateSubscriberCartById(registeredSubscriberId, currentSubscriberId);
    }
}
