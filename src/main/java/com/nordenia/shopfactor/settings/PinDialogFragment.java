/*
 * Asks the user for a PIN in a centred dialog and reports whether it matched, and also lets the
 * user request a PIN reset. A full PIN from the PinView is hashed and compared with the current
 * profile's "AnonymousPin" extension; a match closes the dialog with RESULT_OK, and a miss clears
 * the field and shows an error. The forgot button shows a spinner and sends an "AnonymousResetPin"
 * message, whose reply reaches onResponse or onError; a clean reply starts UpdateProfileTask to
 * reload the profile in the background. The PIN outcome goes to PinDialogListener from onDismiss,
 * while reset outcomes go to ForgotPinDialogListener.
 */
package com.nordenia.shopfactor.settings;

import android.content.DialogInterface;
import android.graphics.Point;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Display;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.SHA2;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.security.NoSuchAlgorithmException;

import org.json.JSONObject;

public class PinDialogFragment extends BaseDialogFragment implements TaskListener{

    @Inject
    MobileLibraryManager mobileLibraryManager;

    @Inject
    AuthenticatorService authenticatorService;

    /**
     * Told the PIN outcome on each dismissal; it may stay null, in which case nothing is reported.
     */
    private PinDialogListener listenerPIN;

    private ForgotPinDialogListener listenerForgotPIN;

    private PinView pinView;

    private Button buttonForgotPin;
    /**
     * Handed to listenerPIN on dismissal. It is reset to RESULT_ERROR each time the view is
     * created and becomes RESULT_OK only after a matching PIN, so closing the dialog any other way
     * reports an error.
     */
    private String result;

    public final static String RESULT_OK = "OK";
    public final static String RESULT_ERROR = "ERROR";

    /**
     * Spinner shown while a PIN reset runs. Each way the reset can end hides it again: a thrown
     * LeapException in forgotPIN, onError, an error reply, an unparseable reply, or the end of
     * UpdateProfileTask.
     */
    private DialogFragment progress;


    public static PinDialogFragment newInstance() {
        PinDialogFragment pinDialogFragment = new PinDialogFragment();
        return pinDialogFragment;
    }

    public void setListenerPIN(PinDialogListener listenerPIN) {
        this.listenerPIN = listenerPIN;
    }

    public void setListenerForgotPIN(ForgotPinDialogListener listenerForgotPIN) {
        this.listenerForgotPIN = listenerForgotPIN;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Request a window without the title
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Taps outside the dialog do not close it, so it cannot be dismissed by accident with an
        // ERROR result.
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.stencil_pin_dialog, container, false);
    }

    @Override
    public void onResume(){
        super.onResume();

        Window window = getDialog().getWindow();
        Point size = new Point();
        // Store dimensions of the screen in `size`
        Display display = window.getWindowManager().getDefaultDisplay();
        display.getSize(size);
        // Set the width of the dialog proportional to 85% of the screen width
        int width = size.x;
        // On a screen 1080 pixels wide the dialog gets 918 pixels, truncated by the int cast, and
        // its height wraps the content.
        window.setLayout((int) (width * 0.85), WindowManager.LayoutParams.WRAP_CONTENT);
        window.setGravity(Gravity.CENTER);


    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        result = RESULT_ERROR;
        pinView = (PinView) view.findViewById(R.id.stencil__authenticator_login_pin_edit);
        buttonForgotPin = (Button) view.findViewById(R.id.stencil__authenticator_login_forgot_button);
        // Fires once the PinView holds a complete PIN. The keyboard is hidden first, then the
        // dialog either closes with RESULT_OK or clears the entry and shows an error so the user
        // can retry.
        pinView.setOnFullPinListener(new PinView.OnFullPinListener() {
            @Override
            public void onFullPin(View paramView, String pin) {
                Utils.hideKeyboard(paramView);
                if(isValidPIN(pin)){
                    result = RESULT_OK;
                    // result must be set before dismiss, because onDismiss reads it to notify the
                    // listener.
                    PinDialogFragment.this.dismiss();
                }else{
                    pinView.clearPin();
                    showDialogError();
                }
            }
        });

        buttonForgotPin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Kept in the field so whichever callback ends the reset can remove it.
                progress = MyProgressDialogFragment.newInstance("");
                showDialogOnTop(progress);
                forgotPIN();
            }
        });
        pinView.showKeyboard(getActivity());
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        if(listenerPIN != null){
            listenerPIN.onConfirmationCode(result);
        }
    }

    /**
     * Hashes the typed PIN with SHA2.createHash and compares it, as an exact string match, with
     * the value stored in the current profile's "AnonymousPin" extension. A missing extension, a
     * LeapException from the profile lookup or a missing hash algorithm all give false, so any
     * failure reads as a wrong PIN.
     */
    private boolean isValidPIN(String password){
        try {
            String pinHash = SHA2.createHash(password);

            ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

            Profile profile = profileService.getCurrentProfile();
            ExtensionVO anonymousPINExtension = this.authenticatorService.getExtension(profile, "AnonymousPin");
            if (anonymousPINExtension != null && anonymousPINExtension.getValue().equals(pinHash)) {
                return true;
            }
        }
        catch (LeapException e) {
            e.printStackTrace();
        }
        catch (NoSuchAlgorithmException e) {
            e.printStackTrace();
        }
        return false;
    }

    private void showDialogError(){
        String message = getResources().getString(R.string.stencil_invalid_confirmation_code);
        MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.
                newInstance(0, 2,
                        getResources().getString(R.string.stencil__dialog_Error),
                        message,getString(android.R.string.ok),
                        null,null);
        showDialogOnTop(myAlertDialogFragment);
    }

    /**
     * Sends a reset request for the current profile's subscriber id as an "AnonymousResetPin"
     * message, asking for an email notification. This fragment is passed as the TaskListener, so
     * the reply arrives in onResponse or onError. If the profile cannot be read, the spinner is
     * hidden here and no listener is notified.
     */
    private void forgotPIN(){
        try {
            ProfileService profileService = mobileLibraryManager.getProfileService();
            Profile profile = profileService.getCurrentProfile();

            String subscId = profile.subscriberId;
            String jsonUserInfo = "{\"SubscriberId\": \"" + subscId + "\",\"NotificationType\": \"Email\"}";
            MessengerTask.execute(getActivity(), this, jsonUserInfo, "AnonymousResetPin");
        } catch (LeapException e) {
            dismissDialogOnTop(progress);
            e.printStackTrace();
        }
    }
    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

    /**
     * Handles the reset reply in one of three ways. A non-empty ErrorCode hides the spinner and
     * shows the server's error object in an alert. An empty ErrorCode reloads the profile through
     * UpdateProfileTask, which then reports success or failure. Any parse failure falls into the
     * catch. Only the catch path and UpdateProfileTask notify listenerForgotPIN.
     */
    @Override
    public void onResponse(String messageType, String msg) {
        try {
            JSONObject response = new JSONObject(msg);

            // Fails when the response carries no pin
            response.getString("AnonymousPin");

            // A missing "Error" object or "ErrorCode" also throws. The catch below then closes
            // the spinner, shows an error and notifies the listener.
            JSONObject error = response.getJSONObject("Error");
            String errorCode = error.getString("ErrorCode");

            if(errorCode.length() > 0 )
            {
                dismissDialogOnTop(progress);
                com.nordenia.partyplanning.core.entity.Error errorEntity = new com.nordenia.partyplanning.core.entity.Error();
                errorEntity.ErrorCode = errorCode;
                errorEntity.Message = error.getString("Message");
                String errorTitle =  getString(R.string.stencil__dialog_alert_title);
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0, error, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);
            }else{
                // The spinner stays visible here; UpdateProfileTask hides it in onPostExecute.
                new UpdateProfileTask().execute();
            }


        }
        catch (Exception ex){
            dismissDialogOnTop(progress);
            ex.printStackTrace();
            MyAlertDialogFragment myAlertDialogFragment = MyAlertDialogFragment.
                    newInstance(0, 2,
                            getResources().getString(R.string.stencil__dialog_Error),
                            getString(R.string.stencil__error_generic),getString(android.R.string.ok),
                            null,null);
            showDialogOnTop(myAlertDialogFragment);
            if(listenerForgotPIN != null){
                listenerForgotPIN.onForgotPinError(ex.getMessage());
            }
        }

    }

    @Override
    public void onError(String messageType, Exception e) {
        // Only hides the spinner; neither listener is told that the request failed.
        dismissDialogOnTop(progress);
    }

    /**
     * Reloads the profile off the main thread after a reset is accepted. A LeapException from
     * retrieveProfile is kept in a field instead of being thrown. onPostExecute, which AsyncTask
     * runs on the main thread, uses that field to choose between the success alert with
     * onForgotPinSuccessful and onForgotPinError.
     */
    private class UpdateProfileTask extends AsyncTask<Void, Void, Void> {

        private LeapException exception;

        @Override
        protected void onPreExecute() {
            exception = null;
        }

        @Override
        protected Void doInBackground(Void... args) {
            ProfileServiceImpl profileService = new ProfileServiceImpl();
            try {
                profileService.retrieveProfile();
            } catch (LeapException e) {
                exception = e;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void param) {
            dismissDialogOnTop(progress);
            if(exception == null){
                //show message
                DialogFragment myAlertDialogFragment = MyAlertDialogFragment.
                        newInstance(0, 1,
                                getString(R.string.stencil__authenticator_forgotpin),
                                getString(R.string.shopfactor_reset_pin_message),
                                getString(android.R.string.ok),null,null);
                showDialogOnTop(myAlertDialogFragment);
                if(listenerForgotPIN != null){
                    listenerForgotPIN.onForgotPinSuccessful();
                }
            }
            else{
                if(listenerForgotPIN != null){
                    listenerForgotPIN.onForgotPinError(exception.getMessage());
                }
            }

        }
    }

    /**
     * Receives RESULT_OK or RESULT_ERROR from onDismiss.
     */
    public interface PinDialogListener {
        void onConfirmationCode(String result);
    }

    /**
     * Receives the outcome of a reset request: success after the profile reloads, or an error
     * message from an unparseable reply or a failed reload.
     */
    public interface ForgotPinDialogListener {
        void onForgotPinSuccessful();
        void onForgotPinError(String message);
    }

}
