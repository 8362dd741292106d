/*
 * Logs the user out in the background and then moves to a login screen. onPreExecute shows a
 * progress dialog. doInBackground calls the profile service's logout and builds the next intent.
 * onPostExecute dismisses the dialog and then either starts that intent and finishes the activity,
 * or on failure shows an error dialog through the given fragment's manager. The errors flag and
 * message are written in the background step and read afterwards, relying on AsyncTask running
 * onPostExecute after doInBackground returns.
 */
package com.nordenia.level.app.asynctask;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentTransaction;

import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.level.R;
import com.nordenia.level.app.ui.LoginActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

/**
 * AsyncTask to logout user.
 */
public class LogoutTask extends AsyncTask<Void, Void, Intent> {
    /**
     * Identifier passed as the first argument to the error dialog's factory.
     */
    private static final int ALERT_ERROR = 3;
    private Context ctx;
    private ProfileService profileService;
    private ProgressDialog progress;
    private BaseFragment baseFragment;
    private boolean errors;
    private String message;

    /**
     * Constructor
     *
     * @param ctx            {@link Context}
     * @param profileService {@link ProfileService}
     * @param baseFragment   The {@link BaseFragment} used for show dialogs.
     */
    public LogoutTask(Context ctx, ProfileService profileService, BaseFragment baseFragment) {
        this.ctx = ctx;
        this.profileService = profileService;
        this.baseFragment = baseFragment;
    }

    @Override
    protected void onPreExecute() {
        progress = new ProgressDialog(ctx);
        progress.show();
    }

    @Override
    protected Intent doInBackground(Void... args) {
        Intent intent = null;
        try {
            profileService.logout();
            // A login activity named in metadata under this key takes precedence; LoginActivity is
            // used when the lookup returns null.
            intent = BaseFragmentActivity.loadActivityFromMetadata(ctx, "com.nordenia.stencil.LoginClass");
            if (intent == null) {
                intent = new Intent(ctx, LoginActivity.class);
            }
            intent.putExtra("MemberType", "Salesfactor");
        } catch (LeapException e) {
            errors = true;
            message = e.getMessage();
            // On failure the intent is dropped, and the errors flag set above sends onPostExecute
            // to the error branch.
            intent = null;
        }
        return intent;

    }

    @Override
    protected void onPostExecute(Intent intent) {
        progress.dismiss();
        // On success the intent is started if present, and then ctx is finished. That step casts
        // ctx, so ctx must be an Activity.
        if (!errors) {
            if (intent != null) {
                ctx.startActivity(intent);
            }
            ((Activity) ctx).finish();
        } else {
            DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_ERROR, MyAlertDialogFragment.ARG_DIALOG_ERROR,
                    ctx.getString(R.string.stencil__dialog_Error), message,
                    ctx.getString(android.R.string.ok), null, null);
            showDialogOnTop(dialog);
        }
    }

    /**
     * Adds the dialog with no container view and no tag to baseFragment's fragment manager, so it
     * floats over that fragment.
     */
    private void showDialogOnTop(DialogFragment dialog) {
        //showing dialog on top of the current fragment
        FragmentTransaction ft = baseFragment.getFragmentManager().beginTransaction().add(dialog, null);
        ft.commit();
    }
}
