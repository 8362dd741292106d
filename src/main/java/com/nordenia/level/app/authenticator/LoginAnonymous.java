/*
 * Anonymous signup or login task that runs a follow-up step after the base task succeeds.
 * onSuccess chooses that step from the hasShopFactor flag and whether username and password are
 * empty: send the credentials, request a password reset, or go straight to nextFlow. Messages go
 * out through MessengerTask. In onResponse, ResetPassword replies show a dialog and every other
 * type goes to the base class. nextFlow decides what the host activity does next from its concrete
 * type, and doNext opens the main screen and, only once, the onboarding wizard.
 */
package com.nordenia.level.app.authenticator;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.level.R;
import com.nordenia.level.app.ui.LoginBackOfficeActivity;
import com.nordenia.level.app.ui.SettingsActivity;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.ui.OnBoardingActivity;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;

import org.json.JSONException;
import org.json.JSONObject;

public class LoginAnonymous extends AnonymousSignupOrLoginTask {
    private Context ctx;
    private String username;
    /**
     * onSuccess calls isEmpty on both credentials, so they must not be null.
     */
    private String password;

    /**
     * Filled by Guice field injection; doNext reads the initial menu item from it.
     */
    @Inject
    private FactoryMenu factoryMenu;

    public LoginAnonymous(Activity context, DialogListener dialogInterface, String updatedID, String updatedPassword) {
        super((BaseFragmentActivity) context, dialogInterface, updatedID, updatedPassword);
        this.username = updatedID;
        this.password = updatedPassword;
        // Kept as a plain Context; nextFlow casts it back to BaseFragmentActivity.
        ctx = context;
    }

    @Override
    protected void onSuccess(String anonymousId) {
        mDialogInterface.onDialogDismis(progress);
        boolean hasShopFactor = context.getResources().getBoolean(R.bool.hasShopFactor);
        // The last branch calls nextFlow directly. If reading the profile throws, nothing is
        // sent and the flow continues with nextFlow.
        if(hasShopFactor && !username.isEmpty() && !password.isEmpty()){
            try {
                Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
                AnonymousUserInfo userInfo = new AnonymousUserInfo();
                userInfo.UserName = username;
                userInfo.Password = password;
                userInfo.AnonymousId = profile.anonymousId;
                jsonUserInfo = gson.toJson(userInfo);
                MessengerTask.execute(context, this, jsonUserInfo, "AnonymousNamed");
            } catch (LeapException e) {
                e.printStackTrace();
                nextFlow();
            }
        }else if(hasShopFactor && !username.isEmpty() && password.isEmpty()){
            jsonUserInfo = "{\"Username\":" + JSONObject.quote(username) + "}";
            MessengerTask.execute(context, this, jsonUserInfo, "ResetPassword");
        } else{
            nextFlow();
        }
    }

    @Override
    public void onResponse(String messageType, String msg) {
        // Only ResetPassword replies are handled here; AnonymousNamed and all other types go to
        // the base class.
        if(messageType.equals("ResetPassword")){
            // Because these default to empty, a reply with no Error object, an unparsable reply,
            // or an empty ErrorCode is treated as success and shows the forgot-pin confirmation.
            String errorCode = "";
            String errorMessage = "";
            try {
                JSONObject response = new JSONObject(msg);
                JSONObject error = response.getJSONObject("Error");
                errorCode = error.getString("ErrorCode");
                errorMessage = error.getString("Message");
            } catch (JSONException e) {
                e.printStackTrace();
            }
            if(errorCode.length()>0){
                Error error = new Error();
                String title = context.getString(R.string.stencil__dialog_alert_title);
                error.ErrorCode = errorCode;
                error.Message = errorMessage;
                DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title, context.getString(android.R.string.ok));
                mDialogInterface.onDialogShow(dialog);

            } else{
                DialogFragment dialog = MyAlertDialogFragment.newInstance(1, MyAlertDialogFragment.ARG_DIALOG_INFO,
                        context.getString(R.string.stencil__authenticator_forgotpin), context.getString(R.string.stencil__authenticator_forgotpin_request), context.getString(android.R.string.ok), null, null);
                mDialogInterface.onDialogShow(dialog);
            }
        }else{
            super.onResponse(messageType, msg);
        }

    }

    @Override
    public void nextFlow() {
        // ctx must be a BaseFragmentActivity. Only LoginBackOfficeActivity, SettingsActivity and
        // WSHMainActivity are handled; for any other activity nextFlow does nothing.
        BaseFragmentActivity act = (BaseFragmentActivity) ctx;
        if (act instanceof LoginBackOfficeActivity){
            Bundle extras = ((LoginBackOfficeActivity) act).getIntent().getExtras();
            // With no extras the login screen just returns RESULT_OK. With extras but none of the
            // three flags set, it neither finishes nor navigates.
            if(extras != null) {
                boolean isfromFirstTime = extras.getBoolean("fromFirstTime", false);
                boolean isfromShareMenu = extras.getBoolean("fromShareMenu", false);
                boolean isfromCheckout = extras.getBoolean("fromCheckout", false);
                if (isfromFirstTime) {
                    doNext(act);
                }else if(isfromShareMenu || isfromCheckout){
                    act.setResult(Activity.RESULT_OK);
                    act.finish();
                }
            }else{
                act.setResult(Activity.RESULT_OK);
                act.finish();
            }
        } else if (act instanceof SettingsActivity) {
            act.setResult(Activity.RESULT_OK);
            act.finish();
        }else if(act instanceof WSHMainActivity){
            ((WSHMainActivity)act).reloadMenuHeader();
            ((WSHMainActivity)act).reloadMenuItems();
            ((WSHMainActivity)act).reloadMenuButtons();
            ((WSHMainActivity)act).goHome();
        }
    }

    /**
     * Starts the main activity, resolved from metadata or else MainActivity, with the initial menu
     * option, then finishes act.
     */
    private void doNext(BaseFragmentActivity act) {
        Intent intent =
                BaseFragmentActivity.loadActivityFromMetadata(ctx, "com.nordenia.stencil.MainActivityClass");
        if (intent == null) {
            intent = new Intent(ctx, MainActivity.class);
        }
        intent.putExtra("option", factoryMenu.getInitialItem());
        ctx.startActivity(intent);
        // The wizard shows only when the resource flag is on and show_wizard is missing or true.
        // commit() writes false synchronously before OnBoardingActivity starts, so later runs skip
        // the wizard.
        if(ctx.getResources().getBoolean(R.bool.hasFirstTimeWizard) && ctx.getSharedPreferences("firstTime", Context.MODE_PRIVATE).getBoolean("show_wizard", true)){
            ctx.getSharedPreferences("firstTime", Context.MODE_PRIVATE).edit().putBoolean("show_wizard", false).commit();
            intent = new Intent(ctx, OnBoardingActivity.class);
            intent.putExtra("option", factoryMenu.getInitialItem());
            ctx.startActivity(intent);
        }
        // act is finished after both activities are started, so the login screen is closed once
        // the main screen, and possibly the wizard, are launched.
        act.finish();
    }
}
