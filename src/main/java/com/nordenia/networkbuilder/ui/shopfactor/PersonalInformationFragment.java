/*
 * Collects a prospect's personal details and submits them as a pre-enrollment lead. Form binding,
 * request building and clearing are delegated to the injected
 * PreEnrollPersonalInformationInterface, which gets the inflated view in onViewCreated. The action
 * bar's Done button and the optional submit button share sendPreEnroll: when check(true) returns
 * true, it sends the request JSON through MessengerTask as "RegisterLead". The sponsor id and
 * username in that JSON come from the arguments that SponsorFragment sets. onResponse shows an
 * error dialog for a non-empty status message, and otherwise shows a success dialog and clears the
 * form.
 */
package com.nordenia.networkbuilder.ui.shopfactor;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.core.enroll.entity.PreEnrollRequest;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class PersonalInformationFragment extends BaseFragment implements TaskListener {

	@Inject
	PreEnrollPersonalInformationInterface preEnrollInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.networkbuilder__fragment_pre_enroll_personal_information,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		ActionBarCustomizationUtil.makeActionBar( "",getString(R.string.stencil__done), 0, sendPreEnroll, getString(R.string.stencil__back),R.drawable.back_big, new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	getActivity().getSupportFragmentManager().popBackStackImmediate(); 	
            }
        }, getActivity());
		
		Button submit = (Button) view.findViewById(R.id.stencil__submit_button);
		
		// Layouts may lack the submit button, so it is wired only when present; the action bar's
		// Done button always sends.
		if(submit != null){
			submit.setOnClickListener(sendPreEnroll);
		}

		// Called after the view exists so the interface can bind its form fields to it.
		preEnrollInterface.onViewCreated(view, savedInstanceState);
	}

	/**
	 * Shared by both send buttons; nothing is sent when check(true) returns false.
	 */
	private View.OnClickListener sendPreEnroll = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			if(check(true)){
				MessengerTask.execute(getActivity(),
						PersonalInformationFragment.this, getPreEnrollJson(),
						"RegisterLead");
			}
		}
	};

	private String getPreEnrollJson(){
		PreEnrollRequest request = preEnrollInterface.getPreEnrollRequest();
		
		// getArguments must be non-null here, because the sponsor values are read from the bundle
		// that SponsorFragment builds before adding this fragment.
		request.SponsorId  = getArguments().getString(SponsorFragment.ARG_SPONSOR_ID);
		request.SponsorUserName = getArguments().getString(SponsorFragment.ARG_SPONSOR_USR);

		return gson.toJson(request);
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
		// The reply is parsed as ValidateAddressResponse, and only its ResponseStatus is
		// inspected.
		ValidateAddressResponse response = gson.fromJson(msg, ValidateAddressResponse.class);
		
		// Failure means a non-null, non-empty status message. A null status, a null message or ""
		// counts as success.
		if(response.ResponseStatus != null && response.ResponseStatus.Message != null && !response.ResponseStatus.Message.equals("")){
			com.nordenia.partyplanning.core.entity.Error error =  new com.nordenia.partyplanning.core.entity.Error();
			error.ErrorCode = response.ResponseStatus.ErrorCode;
			error.Message = response.ResponseStatus.Message;

			String errorTitle = getString(R.string.stencil__dialog_alert_title);

			DialogFragment dialog = MyAlertDialogFragment.newInstance(error,errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		} else {
			String title = getString(R.string.networkbuilder__pre_enroll_enrollment);
			String message = getString(R.string.networkbuilder__pre_enroll_success);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 1,
					MyAlertDialogFragment.ARG_DIALOG_SUCCESSFUL, title, message, getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
			// The form is cleared only after a successful reply, so after an error the entered
			// data stays for correction.
			preEnrollInterface.clearForm();
		}
	}

	@Override
	public void onError(String messageType, Exception e) {
	}

}
