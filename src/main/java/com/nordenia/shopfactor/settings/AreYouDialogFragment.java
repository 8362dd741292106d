/*
 * Shows a full-screen yes/no dialog with the full name from its arguments. On yes, it requests a
 * confirmation code for the argument e-mail through MessengerTask. The reply arrives in onResponse
 * as JSON. A non-empty Error.ErrorCode raises an alert on top; otherwise a
 * ConfirmationCodeFragment is built from the code, the SentBy value and the forwarded FullName,
 * AId and CurrentSubscriber arguments and handed to the host activity. The arguments bundle has to
 * be set before the dialog is shown, because onResume, onClick and onResponse all read it without
 * a null check.
 */
package com.nordenia.shopfactor.settings;

import android.app.Activity;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.google.inject.Inject;
import com.nordenia.donation.ui.OnWebAppActivity;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;

import org.json.JSONObject;

public class AreYouDialogFragment extends BaseDialogFragment implements View.OnClickListener, TaskListener {


    @Inject
    MobileLibraryManager mobileLibraryManager;
    @Inject
    private SettingsManager sm;
    public static final String RESULT_OK ="OK";
    public static final String RESULT_ERROR = "ERROR";
    private Button yesBtn;
    private Button noBtn;
    private String result;
    private TextView fullNameView;

    /**
     * Creates the dialog without arguments, so callers must attach a bundle with FullName, Email,
     * AId and CurrentSubscriber before showing it.
     */
    public static AreYouDialogFragment newInstance() {
        AreYouDialogFragment pinDialogFragment = new AreYouDialogFragment();
        return pinDialogFragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The title feature has to be requested before the content view is installed, which is why
        // this happens here rather than in onResume.
        getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);
        // Touches outside the window do not close the dialog, so the user has to answer through
        // the buttons.
        getDialog().setCanceledOnTouchOutside(false);
        return inflater.inflate(R.layout.stencil_are_you_dialog, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        result = RESULT_ERROR;

        fullNameView = (TextView) view.findViewById(R.id.are_you_fullname);

        yesBtn = (Button) view.findViewById(R.id.stencil__are_you_yes);
        noBtn = (Button) view.findViewById(R.id.stencil__are_you_no);

        yesBtn.setOnClickListener(this);
        noBtn.setOnClickListener(this);
    }

    @Override
    public void onResume() {
        super.onResume();
        Window window = getDialog().getWindow();
        // The size is applied once the dialog window exists, stretching it to fill the screen in
        // both directions.
        window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        window.setGravity(Gravity.CENTER);
      
        // The name is read again on every resume, so the label always matches the current
        // arguments.
        String fullName = getArguments().getString("FullName");
        
        fullNameView.setText(fullName);
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {

    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {

    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
    }

    @Override
    public void onClick(View view) {
        
        // Only the yes button sends a request; the listener is set on just the two buttons, so any
        // other click is the no button and closes the dialog.
        if (view == yesBtn) {
            String email = getArguments().getString("Email");

            // The e-mail is quoted and escaped so it cannot break the JSON payload
            String jsonUserInfo = "{"
                    + "\"Email\": " + JSONObject.quote(email) + ","
                    + "\"NotificationType\": \"Email\" "
                    + "}";

            // The reply comes back asynchronously to onResponse, with this dialog as the listener
            // and "ConfirmationCode" as the message type.
            MessengerTask.execute(getActivity(), this, jsonUserInfo, "ConfirmationCode");
            
        } else {
            dismiss();
        }
    }

    @Override
    public void onResponse(String messageType, String msg) {

        // A missing key or malformed JSON throws and lands in the catch below, which only prints
        // the trace and leaves the dialog open.
        try{
            JSONObject response = new JSONObject(msg);
            String confirmationCode = response.getString("ConfirmationCode");
            JSONObject error = response.getJSONObject("Error");
            String errorCode = error.getString("ErrorCode");

            // An empty ErrorCode means success; for example
            // {"ConfirmationCode":"123","SentBy":"Email","Error":{"ErrorCode":""}} takes the else
            // branch.
            if (errorCode.length() > 0) {
                Error errorEntity = new Error();
                errorEntity.ErrorCode = errorCode;
                errorEntity.Message = error.getString("Message");
                String errorTitle = getString(R.string.stencil__dialog_alert_title);
                // The alert is shown over this dialog, which stays open so the user can try again.
                DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1, errorEntity, errorTitle, getString(android.R.string.ok));
                showDialogOnTop(dialog);

            } else {
                String sentBy = response.getString("SentBy");

                BaseFragment fragment = new ConfirmationCodeFragment();

                Bundle confCodeFragmentBundle = new Bundle();
                confCodeFragmentBundle.putString("ConfirmationCode", confirmationCode);
                confCodeFragmentBundle.putString("SentBy", sentBy);

                // FromAreYou tells the confirmation screen it was opened from this dialog; the
                // remaining values are copied straight from this dialog's arguments.
                confCodeFragmentBundle.putBoolean("FromAreYou",true);
                confCodeFragmentBundle.putString("FullName",getArguments().getString("FullName"));
                confCodeFragmentBundle.putString("AId",getArguments().getString("AId"));
                confCodeFragmentBundle.putString("CurrentSubscriber",getArguments().getString("CurrentSubscriber"));

                fragment.setArguments(confCodeFragmentBundle);

                Activity hostActivity = getActivity();

                // Only the three known host types can take the fragment; with any other host
                // nothing is added, yet the dialog is still dismissed below.
                if (hostActivity instanceof WSHMainActivity) {
                    ((WSHMainActivity) hostActivity).addFragment(fragment);
                } else if (hostActivity instanceof SettingsActivity) {
                    ((SettingsActivity) hostActivity).addFragment(fragment);
                } else if (hostActivity instanceof OnWebAppActivity) {
                    ((OnWebAppActivity) hostActivity).addFragment(fragment);
                }

                dismiss();
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }

    @Override
    public void onError(String messageType, Exception e) {

    }

}
