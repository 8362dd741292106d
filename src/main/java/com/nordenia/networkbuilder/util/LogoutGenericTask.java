/*
 * Logs the user out on a background thread and then opens a login screen. onPreExecute shows the
 * optional progress dialog. doInBackground calls the profile service logout, clears the anonymous
 * info and the stored guid, and builds the login intent; a LeapException instead sets errors and
 * is kept for later. onPostExecute dismisses the dialog and then takes one of two paths. On
 * success it starts the intent, resets the remember-me PIN preference and finishes the activity;
 * on failure it shows an alert built from the kept exception.
 */
package com.nordenia.networkbuilder.util;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;

import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

public class LogoutGenericTask extends AsyncTask<String, Void, Intent> {

    BaseFragmentActivity mActivity;
    DialogFragment progressDialog ;
    private LeapException leapException;
    /**
     * Set in doInBackground and read in onPostExecute; it stays false when logout completes, and
     * leapException is then null.
     */
    private boolean errors;
    private MobileLibraryManager mMobileLibraryManager;
    private SettingsManager mSettingManager;

    public LogoutGenericTask(BaseFragmentActivity activity, DialogFragment progress, MobileLibraryManager mobileLibraryManager, SettingsManager settingsManager){
        this.mActivity = activity;
        this.progressDialog = progress;
        this.mMobileLibraryManager = mobileLibraryManager;
        this.mSettingManager = settingsManager;
    }

    /**
     * Stores the same four fields as the BaseFragmentActivity constructor; the assignment to
     * mActivity compiles only because MainActivity is assignable to BaseFragmentActivity.
     */
    public LogoutGenericTask(MainActivity activity, DialogFragment progress, MobileLibraryManager mobileLibraryManager, SettingsManager settingsManager){
        this.mActivity = activity;
        this.progressDialog = progress;
        this.mMobileLibraryManager = mobileLibraryManager;
        this.mSettingManager = settingsManager;
    }

    @Override
    protected void onPreExecute(){
        super.onPreExecute();
        if(progressDialog != null) {
            mActivity.showDialogOnTop(progressDialog);
        }
    }

    @Override
    protected Intent doInBackground(String... strings){
        // Stays null if logout throws, so onPostExecute gets null on the error path and relies on
        // errors to choose the branch.
        Intent intent = null;

        try {
            ProfileService profileService = mMobileLibraryManager.getProfileService();
            // If logout throws, the following steps that clear the anonymous info and guid are
            // skipped, so local user data is left unchanged on failure.
            profileService.logout();
            mSettingManager.setAnonymousInfo(null);
            new UserDataUtil(mActivity).saveGuid("");

            // Use the login activity configured in metadata, falling back to the default one
            intent = BaseFragmentActivity.loadActivityFromMetadata(mActivity, mActivity.getString(R.string.LOGIN_ACTIVITY));
            if (intent == null) {
                intent = new Intent(mActivity, LoginActivity.class);
            }
        } catch (LeapException e) {
            this.errors = true;
            this.leapException = e;
        }
        return intent;
    }

    protected void onPostExecute(Intent result) {
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        if (!errors) {
            // A null intent is not started, but the preference reset and finish() still run.
            if (result != null) {
                mActivity.startActivity(result);
            }

            // Reset the remember-me PIN option on logout
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(mActivity);
            SharedPreferences.Editor prefEditor = prefs.edit();
            prefEditor.putBoolean("rememberMePin", false);
            prefEditor.commit();
            // Closes the current activity after the login activity is started, so back navigation
            // does not return to the logged-in screen.
            mActivity.finish();
        } else {
            // The activity stays open on failure so the alert can be shown over it.
            String errorTitle = mActivity.getString(R.string.stencil__dialog_alert_title);
            DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, mActivity.getString(android.R.string.ok));
            mActivity.showDialogOnTop(dialog);
        }
    }
}
