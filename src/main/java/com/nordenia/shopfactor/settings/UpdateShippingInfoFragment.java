/*
 * Lets the user edit the shipping address stored in the saved anonymous user info JSON, with an
 * optional PIN prompt and an optional zip-code lookup. onViewCreated fills the form from the saved
 * JSON and chooses the button label and action bar title by whether an address already exists.
 * Saving goes through saveData, which writes the edited info locally and then starts
 * AnonymousUserInfoTask. That task rewrites the address in the profile extension off the UI thread
 * and pops the back stack on success. Zip lookups are sent through MessengerTask and come back
 * through onResponse, which passes them to proccessZipLookup to show a pick list.
 */
package com.nordenia.shopfactor.settings;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;

import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.core.common.entity.Address;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.enroll.entity.ZipBlock;
import com.nordenia.partyplanning.core.enroll.entity.ZipLookup;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.ui.fragment.BaseFragment;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.util.ActionBarCustomizationUtil;
import com.nordenia.stencil.lib.ui.util.Utils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class UpdateShippingInfoFragment extends BaseFragment implements
MyAlertDialogFragment.MyAlertDialogFragmentListener,
PinDialogFragment.PinDialogListener,
PinDialogFragment.ForgotPinDialogListener,
TaskListener {
	
	public static final String TAG_DEBUG = "UShippingInfoFragment";
	
	/**
	 * Name of the profile extension whose value holds the user info JSON; AnonymousUserInfoTask
	 * reads and rewrites it.
	 */
	final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
	
	@Inject private MobileLibraryManager mobileLibraryManager;
	@Inject private AuthenticatorService authenticatorModule;
	@Inject private SettingsManager sm;
	@Inject private ShippingInfoInterface shippingInfoInterface;
    private Button lookupZipButton;
	
    /**
     * True when the saved user info already has a shipping address; it selects between update
     * wording and first-time setup wording in onViewCreated.
     */
    private boolean hasInfoAddress;
    
	/**
	 * Latest serialized user info. saveData writes it on the UI thread and the background task
	 * writes it again on its worker thread.
	 */
	private String jsonUserInfo;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View view = 
				inflater.inflate(R.layout.shopfactor__fragment_update_shipping_info,
						null);
        return view;
	}
	
	@Override
	public void onViewCreated(final View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		
		// The view is handed over before any other call on shippingInfoInterface in this method,
		// including fillAddress below.
		shippingInfoInterface.onViewCreated(view, isTablet());
		
		Button setUpdateBtn = (Button)view.findViewById(R.id.shopfactor__button_update);
		
		setUpdateBtn.setOnClickListener(new View.OnClickListener() {
		
			
			@Override
			public void onClick(View v) {
				// With security on, saving waits for the PIN dialog, which reports back through
				// onConfirmationCode. Otherwise saving runs at once.
				if(sm.isSecurityOn()){
					FragmentManager fm = getFragmentManager();
					PinDialogFragment signDialogFragment = PinDialogFragment.newInstance();
					signDialogFragment.setListenerPIN(UpdateShippingInfoFragment.this);
					signDialogFragment.setListenerForgotPIN(UpdateShippingInfoFragment.this);
					signDialogFragment.show(fm, "fragment_pin");
				}else {
					try {
					    saveData(); 
					} catch (LeapException leapException) {
						// A LeapException from saveData, including the case where no user info is
						// stored, is shown as an alert on top.
						String errorTitle = getString(R.string.stencil__dialog_alert_title);
						DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
						showDialogOnTop(dialog);
					}
				}
			}
		});
		
		
		// Lookup ZipCode
		lookupZipButton = (Button)view.findViewById(R.id.shopfactor__button_lookup_zip);

		// The lookup listener is attached only when the layout has the button and Utils.hasPP
		// passes for the activity. Otherwise the button stays inert.
		if (lookupZipButton != null && Utils.hasPP(getActivity())) {
			lookupZipButton.setOnClickListener(new View.OnClickListener() {
	
				@SuppressWarnings("ConstantConditions")
				@Override
				public void onClick(View v) {
	
					// The tag holds the button's mode. "Lookup" sends a request, while "Clear"
					// resets the zip and switches the button back. Tags are only ever set from
					// these two literals.
					if (lookupZipButton.getTag() == "Lookup") {
	
						String zipCode = shippingInfoInterface.getZip();
						// Shorter zips are not sent; for example "1234" (length 4) shows the
						// invalid-zip info dialog instead.
						if (zipCode.length() >= 5) {
							try {
								JSONObject lookupZipJS = new JSONObject();
								lookupZipJS.put("Zip", zipCode);
								
								FragmentActivity activity = getActivity();
								// The result arrives later through onResponse or onError with the
								// message type "PPZipLookup".
								MessengerTask.execute(activity, UpdateShippingInfoFragment.this, lookupZipJS, "PPZipLookup");
								
							} catch (JSONException e) {
								// A failure while building the request only prints a stack trace;
								// the user sees nothing.
								e.printStackTrace();
							}
						} else {
							DialogFragment dialog = MyAlertDialogFragment.newInstance(UpdateShippingInfoFragment.this, 
									5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), 
									getString(android.R.string.ok), null, null);
							showDialogOnTop(dialog);
						}
					}
					else if (lookupZipButton.getTag() == "Clear") {
						lookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip));
						lookupZipButton.setTag("Lookup");
						shippingInfoInterface.clearZip();
					}
				}
			});
			// Starts in lookup mode. Further down it switches to "Clear" if a saved address
			// exists.
			lookupZipButton.setTag("Lookup");
		}
		
		
		hasInfoAddress = false;
		// The saved info is JSON. A null value means nothing is stored yet, so hasInfoAddress
		// stays false.
		String aUserInfo = sm.getAnonymousUserInfo();
		if(aUserInfo != null){
			AnonymousUserInfo userInfo = gson.fromJson(aUserInfo, AnonymousUserInfo.class);
			if(userInfo.ShippingAddress != null){
				hasInfoAddress = true;
				
				shippingInfoInterface.fillAddress(userInfo.ShippingAddress);
				
				// Update the Lookup Zip button
				if(lookupZipButton != null) {
				    // A filled saved address already carries a zip, so the button starts in clear
				    // mode.
				    lookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
					lookupZipButton.setTag("Clear");
				}
				
			}
		}
		
		if(!hasInfoAddress){
			// With no saved address the update button reads "done", matching the setup title
			// chosen below.
			setUpdateBtn.setText(R.string.stencil__done);
		}
		
		setUpdateBtn.setVisibility(View.VISIBLE);

		// Setup Action Bar
		ActionBarCustomizationUtil.makeActionBar(
				hasInfoAddress 
				? getString(R.string.stencil__shipping_info_title)
				: getString(R.string.stencil__shipping_info_setup_title), 
				null, 0, null,
				"", R.drawable.ic_previous, new View.OnClickListener() {
					@Override
					public void onClick(View view) {

                        Utils.hideKeyboard(view);

						// The back arrow hides the keyboard and pops the back stack without saving
						// anything.
						getFragmentManager().popBackStack();
					}
				}, getActivity());
	}
	
	/**
	 * No dialog shown by this fragment needs follow-up on its buttons, so these callbacks are
	 * empty.
	 */
	@Override
	public void onPositiveClick(int id) {
		// Pass 
		
	}
	
	@Override
	public void onNegativeClick(int id) {
		// Pass 
		
	}
	
	@Override
	public void onHelpClick(int id) {
		// Pass 
		
	}
	
	@Override
	public void onConfirmationCode(String result) {
		// Only the result "OK" saves. Any other value leaves the data unchanged and shows no
		// message.
		if(result.equals("OK")){
			try {
			    saveData(); 
			} catch (LeapException leapException) {
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(leapException, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
		}
	}
	
	/**
	 * Does nothing when check(true) fails. Otherwise it merges the form's address into the stored
	 * info, writes it locally, then starts the profile update. The LeapException thrown for
	 * missing stored info reaches both callers' alert handlers.
	 */
	private void saveData() throws LeapException {

		// Check the fragment
		if(check(true)) {
		
			// Get user info
			String anonymousUserInfo = sm.getAnonymousUserInfo();
			AnonymousUserInfo userInfo = gson.fromJson(anonymousUserInfo, AnonymousUserInfo.class);
			// Without stored user info nothing is saved; the callers show the error.
			if (userInfo == null) {
				throw new LeapException();
			}
		
			// Set the new shipping address.
			userInfo.ShippingAddress = shippingInfoInterface.getAddress();
		
			jsonUserInfo = gson.toJson(userInfo);

			// Save locally first; the task then updates the stored profile extension
			sm.setAnonymousInfo(jsonUserInfo);

			// The first argument, null, becomes the guid in doInBackground. The six address fields
			// follow in the exact order doInBackground reads them as params[1] through params[6],
			// so that order must stay in step.
			new AnonymousUserInfoTask().execute(null, userInfo.ShippingAddress.Address1, userInfo.ShippingAddress.Address2, userInfo.ShippingAddress.City, userInfo.ShippingAddress.State, userInfo.ShippingAddress.Zip, userInfo.ShippingAddress.County);
		}
	}

	/**
	 * Same validation and local write as saveData, but it pops the back stack itself and never
	 * touches the profile extension.
	 */
	private void saveDataLocal() throws LeapException {

		// Check the fragment
		if(check(true)) {

			// Get user info
			String anonymousUserInfo = sm.getAnonymousUserInfo();
			AnonymousUserInfo userInfo = gson.fromJson(anonymousUserInfo, AnonymousUserInfo.class);

			// Set the new shipping address.
			userInfo.ShippingAddress = shippingInfoInterface.getAddress();

			jsonUserInfo = gson.toJson(userInfo);

			sm.setAnonymousInfo(jsonUserInfo);

			getFragmentManager().popBackStack();
		}
	}
	
	/**
	 * Forgot-PIN outcomes need no action on this screen.
	 */
	@Override
	public void onForgotPinSuccessful() {
		// Pass 
		
	}
	
	@Override
	public void onForgotPinError(String error) {
		// Pass 
		
	}
	
	/**
	 * Lets other components show and dismiss dialogs through this fragment's top-dialog helpers.
	 */
	@Override
	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}
	

	@Override
	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}
	
	/**
	 * Processes server responses.
	 * 
     */
    @Override
    public void onResponse(String messageType, String msg) {

    	// Other message types are ignored.
    	if ("PPZipLookup".equals(messageType)) {
    		  proccessZipLookup(gson.fromJson(msg, ZipLookup.class));
    	}
    		
    }
 
    /**
     * Errors are only logged at debug level. The user gets no dialog and the button stays in
     * lookup mode.
     */
    @Override
    public void onError(String messageType, Exception e) {

		// Add logging error.
		Log.d(TAG_DEBUG, "Message type: " + messageType + "  error: " + e.getMessage());
    }
    
    /**
     * Process the ZipLookup response.
     *  
     */
    private void proccessZipLookup(ZipLookup zipLookup) {
    	

    	// The response counts as success when it has no Error object or an empty error code. An
    	// empty block list is treated like an error: both paths show the invalid-zip info dialog.
    	if (zipLookup.Error == null || zipLookup.Error.ErrorCode.isEmpty()){	
    		
    		final List<ZipBlock> zipBlockList= zipLookup.ZipBlocks;
    		if (zipBlockList.size() > 0)
    		{
    	        	    			
    			// ArrayAdapter shows each ZipBlock by its toString text, in list order.
    			ArrayAdapter<ZipBlock> adapterLeads = new ArrayAdapter<ZipBlock>(
    					getActivity(),
    			        android.R.layout.simple_dropdown_item_1line,
    			        zipBlockList);
    			AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setAdapter(adapterLeads, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // which is the tapped row index. It matches zipBlockList directly
                            // because the adapter wraps that same list.
                            ZipBlock value = zipBlockList.get(which);
                            shippingInfoInterface.setZipBlockData(value);

                            // Once a block is picked, the button switches to clear mode so the
                            // next tap resets the zip.
                            lookupZipButton.setText(getResources().getString(R.string.stencil__enroll_lookup_zip_clear));
                            lookupZipButton.setTag("Clear");

                        }
                    }).create();
    			dialog.show();

    		}    	 
    		else{
    			
    			DialogFragment dialog = MyAlertDialogFragment.newInstance(UpdateShippingInfoFragment.this, 
    					5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), 
    					getString(android.R.string.ok), null, null);
    			showDialogOnTop(dialog);

    		}
        }else{
			
			DialogFragment dialog = MyAlertDialogFragment.newInstance(UpdateShippingInfoFragment.this, 
					5, MyAlertDialogFragment.ARG_DIALOG_INFO, null, getString(R.string.party_planning_zipcode_lookup_invalid), 
					getString(android.R.string.ok), null, null);
			showDialogOnTop(dialog);
        }

    }


    /**
     * onPreExecute shows a progress dialog on the UI thread, doInBackground updates the profile
     * extension, and onPostExecute removes the progress dialog, then either pops the back stack or
     * shows the error.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {
        /**
         * Set on the worker thread and read in onPostExecute; onPreExecute resets it so each run
         * starts clean.
         */
        private Exception exception;
        private DialogFragment progress;
        
        @Override
        protected void onPreExecute() {
        	  exception = null;
        	  progress = MyProgressDialogFragment.newInstance("");
        	   
        	  showDialogOnTop(progress);
        }

        @Override
        protected Void doInBackground(String... params) {
        	
        	try {

        		String guid = params[0];

        		String address1 = params[1];
        		String address2 = params[2];

        		String city = params[3];
        		String state = params[4];
        		String zip = params[5];
        		String county = params[6];

        		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        		ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();

        		// A guid equal to the profile's anonymous id skips the update. Because exception
        		// stays null, onPostExecute still treats the run as a success and pops.
        		if(profile.anonymousId.equals(guid)) {
        			// The anonymous id matches the given guid.
        			// Ignore this set data call.
        			return null;
        		}


        		// Get the stored extension so only its shipping address is edited
        		ExtensionVO extensionVO = authenticatorModule.getExtension(profile, EXTENSION_ANONYMOUS_USERINFO);

        		// If the profile has no such extension, nothing is written, yet the run still
        		// counts as a success.
        		if (extensionVO != null) {

        			String jsonData = extensionVO.getValue();
        			AnonymousUserInfo userInfo = gson.fromJson(jsonData, AnonymousUserInfo.class);

                    // Builds a fresh address from the six strings. Address3 and Phone are set to
                    // empty and Country is fixed to "US", so those parts of the extension's
                    // previous address are replaced. The other fields of userInfo are kept.
                    Address shippingAddress = Address.createEmpty();
 					shippingAddress.Address1=address1;
					shippingAddress.Address2=address2;
					shippingAddress.Address3="";
					shippingAddress.City=city;
					shippingAddress.State=state;
					shippingAddress.Zip=zip;
					shippingAddress.County=county;
					shippingAddress.Phone="";
				    shippingAddress.Country = "US";


                    userInfo.ShippingAddress = shippingAddress;

					jsonUserInfo = gson.toJson(userInfo);

        			extensionVO.setValue(jsonUserInfo);
        			// The extension is written back into the profile before updateProfile sends
        			// it. The cast needs getExtension to return an Extension; otherwise the
        			// ClassCastException is caught below and reported.
        			profile.writeExtension((Extension)extensionVO);

        			profileService.updateProfile(profile);

        			// The local store is overwritten again with JSON built from the extension, so
        			// local data now matches the profile.
        			sm.setAnonymousInfo(jsonUserInfo);
        		}

        	} catch (Exception ex) {
        		// Any failure, including a null profile or a bad cast, is stored rather than
        		// thrown, so onPostExecute can show it on the UI thread.
        		exception = ex;
        	}
        	return null;
        }

        @Override
        protected void onPostExecute(Void param) {
        	
        	// Remove progress bar
        	dismissDialogOnTop(progress);
        	// The fragment may have been detached while the task ran. In that case the progress
        	// dialog is still removed, but no navigation or error dialog follows.
        	BaseFragmentActivity act = (BaseFragmentActivity) getActivity();
        	if (act == null) {
        		return;
        	}
        	
        	if(exception == null){
            	// popBackStackImmediate leaves this screen at once rather than on the next pass of
            	// the message loop.
            	act.getSupportFragmentManager().popBackStackImmediate();
        		
        	}else{
        		
        		String errorTitle = getString(R.string.stencil__dialog_alert_title);
        		DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
        		
        	}
        }
    }
	
}
