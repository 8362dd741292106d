/*
 * Runs the enrollment info step. It shows totals, and its action-bar next button, once check(true)
 * passes and the terms are accepted, posts the enrollee JSON as a "CCValidateEnrollee" message.
 * The reply is read as address validation results: validated ship and bill addresses are copied
 * into the form and, if none failed, the next step is opened. Enroll data lives as JSON in
 * EnrollNavegationManager; onResume loads it into enrollInterface and the totals, and onPause
 * writes enrollInterface's data back, so each step sees the previous one's edits.
 */
package com.nordenia.networkbuilder.ui.cashcarry;

import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.networkbuilder.core.cashcarry.EnrollInfoInterface;
import com.nordenia.networkbuilder.core.cashcarry.EnrollNavegationManager;
import com.nordenia.networkbuilder.core.cashcarry.entity.EnrollPojo;
import com.nordenia.networkbuilder.core.common.entity.ResultAddr;
import com.nordenia.networkbuilder.core.common.entity.ValidateAddressResponse;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.networkbuilder.util.TotalsHelper;
import com.nordenia.shopfactor.ui.WSHMainActivity;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class InfoFragment extends BaseFragment implements TaskListener{

	/**
	 * Bound to the view in onViewCreated and given totals in onResume, which runs later.
	 */
	private TotalsHelper mTotalsHelper = new TotalsHelper();
	@Inject
    private EnrollInfoInterface enrollInterface;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(R.layout.cashcarry__fragment_enroll_info,container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		mTotalsHelper.onViewCreated(view, savedInstanceState);
		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
        String title = enm.getFragmentTitle(this);
        getActivity().setTitle(title);
		ActionBarCustomizationUtil.makeActionBar(title,
				getString(R.string.stencil__next),
				new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						if (check(true)) {
							// Unaccepted terms show an error dialog with request code 1 instead of
							// sending.
							if(enrollInterface.acceptTermsAndCondition()){
								// Only the submitEnroll part of the data is sent; the result
								// arrives in onResponse or onError.
								MessengerTask
								.execute(getActivity(),InfoFragment.this, getEnrollJson(),"CCValidateEnrollee");
							}else{
								String title =getString(R.string.stencil__dialog_Error);
					            String message =getString(R.string.stencil__enroll_disclaimer_agree_dialgo);
								DialogFragment dialog = MyAlertDialogFragment.newInstance(InfoFragment.this,
												1,MyAlertDialogFragment.ARG_DIALOG_ERROR,
				                                title,
				                                message,
				                                getString(android.R.string.ok),
				                                null,
				                                null);
					            showDialogOnTop(dialog);
							}
						}
					}
				}, getActivity());
		// enrollInterface gets the view and this fragment's arguments, which are passed on
		// unchanged to the next step.
		enrollInterface.onViewCreated(view, getArguments());
	}

	@Override
	public void onResume() {
		super.onResume();
		EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
		EnrollPojo data = gson.fromJson(enm.getJsonData(), EnrollPojo.class);
		enrollInterface.setData(data);
		// Totals come from the stored data, not from enrollInterface.
		mTotalsHelper.mTotals = data.totals;
		mTotalsHelper.updateTotals(TotalsHelper.ENROLL);
	}

	@Override
    public void onPause() {
        super.onPause();
        EnrollNavegationManager enm = new EnrollNavegationManager(getActivity());
		// Saving on pause pairs with the load in onResume.
		String jsonData = gson.toJson(enrollInterface.getData());
		enm.setJsonData(jsonData);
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
			Log.v(messageType, msg);

			// Every response is parsed as an address validation result, whatever its message type.
			ValidateAddressResponse result = gson.fromJson(msg, ValidateAddressResponse.class);
			proccessValidateAddress(result);

	}

	@Override
	public void onError(String messageType, Exception e) {
		Log.e(messageType, "Request failed", e);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(e,
				getString(R.string.stencil__dialog_Error), getString(android.R.string.ok));
		showDialogOnTop(dialog);
	}

	public String getEnrollJson() {
		return gson.toJson(enrollInterface.getData().submitEnroll);
	}

	private void proccessValidateAddress(
			ValidateAddressResponse jsonresult) {

		// Results are handled in order. The first one with no address or with status "Invalid"
		// shows its error and stops the loop, and valid results before it are already filled in.
		// Results with ids other than ShipAddress and BillAddress are skipped.
		boolean firstOk = true;
		for (ResultAddr localResult : jsonresult.ResultAddr) {

			boolean addressIsnull = (localResult.Address == null);
			if (addressIsnull
					|| localResult.ValidationStatus.equals("Invalid")) {
				firstOk = false;
				com.nordenia.partyplanning.core.entity.Error error = new com.nordenia.partyplanning.core.entity.Error();
				error.ErrorCode = localResult.ErrorCode;
				error.Message = localResult.Message;
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(error,
						errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
				break;
			} else {
				if (localResult.Id.equals("ShipAddress")) {
					enrollInterface.fillShipAddress(localResult.Address);
				} else if (localResult.Id.equals("BillAddress")) {
					enrollInterface.fillBillAddress(localResult.Address);
				}
			}
		}
		// Also true for an empty result list, in which case the step advances without filling any
		// address.
		if (firstOk) {
			EnrollNavegationManager enm = new EnrollNavegationManager(
					getActivity());
			Fragment fragment = enm.next(this);
			// The next fragment gets this fragment's arguments bundle, and the host activity must
			// be a WSHMainActivity.
			fragment.setArguments(getArguments());
			((WSHMainActivity) getActivity()).addFragment(fragment);
		}
	}
}
