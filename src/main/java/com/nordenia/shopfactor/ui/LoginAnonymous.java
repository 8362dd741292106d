/*
 * Completes the back-office login that runs as an anonymous signup-or-login task. After the
 * inherited task succeeds, onSuccess dismisses the progress dialog and, when the shopfactor flag
 * is on, sends either the named credentials with the profile's anonymous id (AnonymousNamed) or,
 * with an empty password, a password reset request (ResetPassword); otherwise it calls nextFlow.
 * onResponse shows a dialog for reset replies and passes every other type to the superclass.
 * nextFlow then finishes or redirects the hosting activity based on its type and intent extras.
 */
package com.nordenia.shopfactor.ui;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAnonymous extends AnonymousSignupOrLoginTask {
    /**
     * Menu option passed to the main screen as the option extra; a negative value means use the
     * menu's own initial item instead.
     */
    private final int initialItem;
    private Context ctx;
    private String username;
    private String password;
    @Inject
    private FactoryMenu factoryMenu;

    public LoginAnonymous(Activity context, DialogListener listener, String userName, String pass) {
        // Passes -1 as initialItem, so doNext falls back to factoryMenu.getInitialItem().
        this(context, listener, userName, pass, -1);
    }

    public LoginAnonymous(Activity context, DialogListener listener, String userName, String pass, int initialItem) {
        // The cast requires the activity to be a BaseFragmentActivity; nextFlow casts the stored
        // ctx the same way.
        super((BaseFragmentActivity) context, listener, userName, pass);
        this.username = userName;
        this.password = pass;
        this.ctx = context;
        this.initialItem = initialItem;

    }

    @Override
    protected void onSuccess(String result) {
        mDialogInterface.onDialogDismis(this.progress);
        boolean hasShopFactor = context.getResources().getBoolean(R.bool.hasShopFactor);

        // The isEmpty checks need non-null username and password. LoginBackOfficeActivity passes
        // an empty password for its forgot-password path, which selects the second branch.
        if (hasShopFactor && !username.isEmpty() && !password.isEmpty()) {
            try {
                // If the profile service throws LeapException, it is logged: no request is
                // sent and the flow goes straight to nextFlow.
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

                AnonymousUserInfo userinfo = new AnonymousUserInfo();
                userinfo.UserName = username;
                userinfo.Password = password;
                userinfo.AnonymousId = profile.anonymousId;
                jsonUserInfo = gson.toJson(userinfo);

                MessengerTask.execute(context, this, jsonUserInfo, "AnonymousNamed");
            } catch (LeapException e) {
                e.printStackTrace();
                nextFlow();
            }
        } else if (hasShopFactor && !username.isEmpty() && password.isEmpty()) {
            // JSONObject.quote escapes the username, so the hand-built body stays valid JSON even
            // when the name contains a quote or backslash.
            jsonUserInfo = "{\"Username\":" + JSONObject.quote(username) + "}";

            MessengerTask.execute(context, this, jsonUserInfo, "ResetPassword");
        } else {
            nextFlow();
        }
    }


    @Override
    public void onResponse(String messageType, String msg) {
        // Only reset replies are handled here; AnonymousNamed and every other type go to the
        // superclass handler.
        if (messageType.equals("ResetPassword")) {
            String errorCode = "";
            String message = "";
            // A reply without an Error object throws JSONException, which leaves errorCode empty,
            // so the forgot-PIN confirmation dialog is shown.
            try {
                JSONObject jsonObj = new JSONObject(msg);
                JSONObject errorObj = jsonObj.getJSONObject("Error");
                errorCode = errorObj.getString("ErrorCode");
                message = errorObj.getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }

            if (errorCode.length() > 0) {
                com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
                String title = context.getString(R.string.stencil__dialog_alert_title);
                error.ErrorCode = errorCode;
                error.Message = message;
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title, context.getString(android.R.string.ok));
                mDialogInterface.onDialogShow(dialog);
            } else {
                DialogFragment dialog = MyAlertDialogFragment.newInstance(1, MyAlertDialogFragment.ARG_DIALOG_INFO, context.getString(R.string.stencil__authenticator_forgotpin), context.getString(R.string.stencil__authenticator_forgotpin_request), context.getString(android.R.string.ok), null, null);
                mDialogInterface.onDialogShow(dialog);
            }
        } else {
            super.onResponse(messageType, msg);
        }
    }


    @Override
    public void nextFlow() {
        final BaseFragmentActivity act = (BaseFragmentActivity) ctx;
        // Only LoginBackOfficeActivity reads extras. fromFirstTime opens the main screen, while
        // fromShareMenu or no extras at all return RESULT_OK. Extras with neither flag set leave
        // the activity open.
        if (act instanceof LoginBackOfficeActivity) {
            Bundle bdl = (((LoginBackOfficeActivity) act).getIntent()).getExtras();
            if (bdl != null) {
                boolean isfromFirstTime = bdl.getBoolean("fromFirstTime", false);
                boolean isfromShareMenu = bdl.getBoolean("fromShareMenu", false);
                if (isfromFirstTime) {
                    doNext(act);
                } else if (isfromShareMenu) {
                    act.setResult(Activity.RESULT_OK);
                    act.finish();
                }
            } else {
                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
        } else if (act instanceof SettingsActivity) {
            act.setResult(Activity.RESULT_OK);
            act.finish();
        } else if (act instanceof WSHMainActivity) {
            ((WSHMainActivity) act).reloadMenuHeader();
            ((WSHMainActivity) act).reloadMenuItems();
            ((WSHMainActivity) act).reloadMenuButtons();
            ((WSHMainActivity) act).goHome();
            // The null check allows for a task built without a dialog listener.
            if (this.mDialogInterface != null) {
                mDialogInterface.onDialogDismis(null);
            }
        }
    }


    /**
     * Starts the main activity class named in metadata, or MainActivity when none is found. For
     * example, an initialItem of -1 sends factoryMenu.getInitialItem() as the option.
     */
    private void doNext(BaseFragmentActivity act) {
        Intent mainIntent = BaseFragmentActivity.loadActivityFromMetadata(ctx, "com.nordenia.stencil.MainActivityClass");
        if (mainIntent == null) {
            mainIntent = new Intent(ctx, MainActivity.class);
        }
        mainIntent.putExtra("option", initialItem < 0 ? factoryMenu.getInitialItem() : initialItem);
        ctx.startActivity(mainIntent);
        // Show the onboarding wizard only once
        if (ctx.getResources().getBoolean(R.bool.hasFirstTimeWizard) && ctx.getSharedPreferences("firstTime", Context.MODE_PRIVATE).getBoolean("show_wizard", true)) {
            ctx.getSharedPreferences("firstTime", Context.MODE_PRIVATE).edit().putBoolean("show_wizard", false).commit();
            Intent mainIntent1 = new Intent(ctx, OnBoardingActivity.class);
            mainIntent1.putExtra("option", factoryMenu.getInitialItem());
            ctx.startActivity(mainIntent1);
        }
        // The login activity is finished only after both starts have been issued.
        act.finish();
    }


}
