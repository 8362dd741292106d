/*
 * Lets a user request a merchant account. Once check(true) passes, the send button posts the data
 * gathered by the injected MerchantAccountInterface under the "CCRequestMerchantAccount" key. When
 * the reply carries an empty error code, the form is cleared and a background task marks the
 * current profile with a "true" extension, after which a confirmation dialog appears. Confirming
 * that dialog, like pressing cancel, either pops the back stack or, when the screen was opened
 * from the main screen, replaces the content with a catalog fragment chosen by whether the user is
 * anonymous.
 */
package com.nordenia.networkbuilder.ui.cashcarry.account;

import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.cashcarry.MerchantAccountInterface;
import com.nordenia.networkbuilder.core.common.entity.Response;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.vcatalogs.VerticalCatalogsFragment;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.catalogs.CatalogsFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;

public class MerchantAccountRequestFragment extends BaseFragment implements
		TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Dialog type given to the confirmation dialog; onPositiveClick acts only on this value.
	 */
	private static final int DIALOG_MERCHANT_ACCOUNT = 2;
	private static final String EXTENSION_REQUEST_MERCHANT_ACCOUNT = "HasBeenRequestedMerchantAccount";

	private boolean isFromMain;

	@Inject
	private MerchantAccountInterface merchantAccountInterface;
	
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	
	@Inject
	private AuthenticatorService authenticatorModule;
	
	/**
	 * Runs the profile update off the main thread; each run needs a fresh instance, since an
	 * AsyncTask executes only once.
	 */
	private class MerchantAccountTask extends AsyncTask<Void, Void, Void> {
		private  Exception exception;
		
		@Override
		protected void onPreExecute() {
			// Cleared on the main thread before the work starts, so onPostExecute reflects only
			// this run.
			exception = null;
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Set the user extension
			try {
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				ExtensionVO requestMerchantAccountExtension = authenticatorModule.createExtension(EXTENSION_REQUEST_MERCHANT_ACCOUNT, "String", "true");
				// The cast needs createExtension to return an Extension; any other type throws
				// ClassCastException, which is not caught here.
				profile.writeExtension((Extension) requestMerchantAccountExtension);
				ProfileServiceImpl profileService = ((ProfileServiceImpl)mobileLibraryManager.getProfileService());
				profileService.updateProfile(profile);
			} catch (LeapException le) {				
				// Only LeapException is kept; when it occurs the task ends silently and no
				// confirmation is shown.
				exception = le;					
			}
			return null;
		}
		
		@Override
		protected void onPostExecute(Void param) {
			if(exception == null) {
				showDialog();
			}
		};
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		return inflater.inflate(
				R.layout.cashcarry__fragment_merchant_account_request,
				container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);

		// getBoolean yields false when the key is missing, so the back-stack path is the default;
		// getArguments must not be null here.
		isFromMain = getArguments().getBoolean("from_main");
		
		ActionBarCustomizationUtil.makeActionBar(
				getString(R.string.stencil__merchant_account_request), 
				getString(R.string.stencil__merchant_send), 0, new View.OnClickListener() {

					@Override
					public void onClick(View view) {
						// The request is sent only when check(true) returns true, and the reply
						// arrives in onResponse.
						if(check(true))
							MessengerTask.execute(getActivity(), MerchantAccountRequestFragment.this, getMerchantJson(), "CCRequestMerchantAccount");
					}
				}, getString(R.string.stencil__cancel), 0, new View.OnClickListener() {
					@Override
					public void onClick(View view) {
						// Uses the same routing as onPositiveClick for the confirmation dialog.
						if (!isFromMain) {
							getFragmentManager().popBackStack();
						} else {
							if (authenticatorModule.isAnonymousUser()) {
								VerticalCatalogsFragment fragment = VerticalCatalogsFragment
										.createNewInstance(((MainActivity) getActivity())
												.isTablet());
								((MainActivity) getActivity()).replaceFragment(fragment);
							} else {
								CatalogsFragment fragment = CatalogsFragment
										.createNewInstance(((MainActivity) getActivity())
												.isTablet());
								((MainActivity) getActivity()).replaceFragment(fragment);
							}
						}
					}
				}, getActivity());
		// The interface receives the view and arguments to set up the form whose contents
		// getMerchantJson later serialises.
		merchantAccountInterface.onViewCreated(view, getArguments());
	}

	public String getMerchantJson() {
		return gson.toJson(merchantAccountInterface.getData());
	}
	
	@Override
	public void onDialogShow(DialogFragment dialogFragment) {
		showDialogOnTop(dialogFragment);
	}

	@Override
	public void onDialogDismis(DialogFragment dialogFragment) {
		dismissDialogOnTop(dialogFragment);
	}
	@Override
	public void onResponse(String msgKey, String jsonResponse) {
		Log.v(msgKey, jsonResponse);
		Response response =gson.fromJson(jsonResponse, Response.class);
		// Success requires ErrorCode to be exactly the empty string; a null or non-empty code
		// leaves the form and profile untouched and shows no message.
		if ("".equals(response.ResponseStatus.ErrorCode)) {
			merchantAccountInterface.clearFields();			
			new MerchantAccountTask().execute();
		}
	}
	@Override
	public void onError(String msgKey, Exception e) {

	}	
	
	private static final int ALERT_SEND = 1;	
	/**
	 * Builds a one-button confirmation with a null title, tagged DIALOG_MERCHANT_ACCOUNT so that
	 * its OK click reaches onPositiveClick.
	 */
	private void showDialog(){
		String  alertTitle = null;
		String alertMessage =  getString(R.string.stencil__merchant_request_send);
		String  positiveText = getContext().getString(android.R.string.ok);
		DialogFragment neAlertD = MyAlertDialogFragment
				.newInstance(this, DIALOG_MERCHANT_ACCOUNT, 3, alertTitle,
						alertMessage, positiveText, null, null);
		showDialogOnTop(neAlertD);
	}
		
	@Override
	public void onPositiveClick(int dialogType) {
		// Any other dialog type is ignored.
		if(dialogType == DIALOG_MERCHANT_ACCOUNT){
			if (!isFromMain) {
				getFragmentManager().popBackStack();
			} else {
				if (authenticatorModule.isAnonymousUser()) {
					VerticalCatalogsFragment fragment = VerticalCatalogsFragment
							.createNewInstance(((MainActivity) getActivity()).isTablet());
					((MainActivity) getActivity()).replaceFragment(fragment);
				} else {
					CatalogsFragment fragment = CatalogsFragment
							.createNewInstance(((MainActivity) getActivity()).isTablet());
					((MainActivity) getActivity()).replaceFragment(fragment);
				}
			}

		}
	}
	@Override
	public void onNegativeClick(int dialogType) {
	}
	
	@Override
	public void onHelpClick(int helpType) {
		
	}


}
