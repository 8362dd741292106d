/*
 * Runs the first pre-enrollment step: it validates a sponsor code and, if the code is valid, opens
 * PersonalInformationFragment with the sponsor's id and username. The Next button sends a JSON
 * object with MemberId through MessengerTask as "ValidateMember". onResponse sorts the reply into
 * one of three outcomes: a server error, an invalid sponsor, or success. A call-us button opens
 * the phone dialer with a configured number.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.nordenia.networkbuilder.core.enroll.entity.ValidateMemberResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import org.json.JSONException;
import org.json.JSONObject;

public class SponsorFragment extends BaseFragment implements TaskListener {

    /**
     * Bundle keys that PersonalInformationFragment reads back to fill SponsorId and
     * SponsorUserName.
     */
    protected static final String ARG_SPONSOR_ID = "sponsorId";
    protected static final String ARG_SPONSOR_USR = "sponsorUsername";

    private PopupEditText sponsorPopupEditText;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.networkbuilder__fragment_pre_enroll_sponsor, container, false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        sponsorPopupEditText = (PopupEditText) view.findViewById(R.id.limu__sponsor_code);

        ActionBarCustomizationUtil.makeActionBar("", getString(R.string.stencil__next), new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // When check(false) returns false, no request is sent.
                if (check(false)) {
                    JSONObject properties = new JSONObject();
                    try {
                        properties.put("MemberId", sponsorPopupEditText.getText().toString());
                    } catch (JSONException e) {
                        // If put fails, the trace is printed and the request is still sent,
                        // without MemberId.
                        e.printStackTrace();
                    }
                    MessengerTask.execute(getActivity(), SponsorFragment.this, properties, "ValidateMember");
                }
            }
        }, getActivity());

        Button callUsButton = (Button) view.findViewById(R.id.stencil__callus_button);

        callUsButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                String numero = "tel:" + getString(R.string.networkbuilder__pre_enroll_phone_number);

                // ACTION_DIAL opens the dialer prefilled with the "tel:" number without placing
                // the call.
                Intent callIntent = new Intent(Intent.ACTION_DIAL, Uri.parse(numero));
                // FLAG_ACTIVITY_NEW_TASK starts the dialer in its own task.
                callIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                startActivity(callIntent);
            }
        });
    }

    @Override
    public void onDialogShow(DialogFragment dialog) {
        showDialogOnTop(dialog);
    }

    @Override
    public void onDialogDismis(DialogFragment dialog) {
        dismissDialogOnTop(dialog);
    }

    @Override
    public void onResponse(String messageType, String msg) {
        ValidateMemberResponse response = gson.fromJson(msg, ValidateMemberResponse.class);

        // A server error is shown only when no Member came back and the status message is
        // non-empty, for example Member null with Message "Not found".
        if (response.Member == null && response.ResponseStatus != null && response.ResponseStatus.Message != null
                && !response.ResponseStatus.Message.equals("")) {
            com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
            error.ErrorCode = response.ResponseStatus.ErrorCode;
            error.Message = response.ResponseStatus.Message;

            String errorTitle = getString(R.string.stencil__dialog_alert_title);

            DialogFragment dialog = MyAlertDialogFragment.newInstance(error, errorTitle, getString(android.R.string.ok));
            showDialogOnTop(dialog);
        } else if (response.Member == null || response.Member.Status.equals("Invalid")) {
        	DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
        			MyAlertDialogFragment.ARG_DIALOG_ERROR, getString(R.string.stencil__dialog_Error),
        			getString(R.string.stencil__enroll_sponsor_invalid_value), getString(android.R.string.ok), null, null);
        	showDialogOnTop(dialog);
        } else {
            Bundle args = new Bundle();
            // The id is read from the text field again when the reply arrives, while the username
            // comes from the returned Member.
            args.putString(ARG_SPONSOR_ID, sponsorPopupEditText.getText().toString());
            args.putString(ARG_SPONSOR_USR, response.Member.UserName);

            // The next step depends on both argument keys being set, and the host must be a
            // MainActivity for the cast below.
            PersonalInformationFragment messages = new PersonalInformationFragment();
            messages.setArguments(args);
            ((MainActivity) getActivity()).addFragment(messages);
        }

    }

    @Override
    public void onError(String messageType, Exception e) {

    }

}
