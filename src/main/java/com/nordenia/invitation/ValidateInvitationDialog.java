/*
 * A phone-number dialog confirms a party invitation that is stored as JSON in the default shared
 * preferences under PARTY_INVITATIONS_JSON, keyed by party id. When the entered digits match the
 * host phone and the current profile is anonymous with no AnonymousUserInfo extension, it builds
 * host user info, saves it through the settings manager and sends it with MessengerTask. The reply
 * arrives in onResponse, which shows an error, asks "Are you this?" when the names differ, or
 * starts AnonymousUserInfoTask. That task may log in under the returned anonymous id, reloads the
 * profile, moves cart rows to the new subscriber id and closes the dialog. The guest button, or
 * answering no, marks the invitation as Guest and dismisses.
 */
package com.nordenia.invitation;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.deeplink.entity.PartyInvitation;
import com.nordenia.deeplink.entity.PartyInvitations;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.shopfactor.data.AnonymousUserInfo;
import com.nordenia.shopfactor.settings.SettingsManager;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.provider.ContentUriCarts;
import com.nordenia.stencil.lib.ui.activity.MainActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.widget.MasqueradeTextWatcher;
import com.nordenia.stencil.lib.ui.widget.PopupEditText;

import java.util.HashMap;

import org.json.JSONObject;

/**
 * The fragment is its own click, task and alert listener, so the ok and guest buttons,
 * MessengerTask replies and the answers to the confirmation prompt all come back into this object.
 */
public class ValidateInvitationDialog extends BaseDialogFragment implements View.OnClickListener,
		TaskListener, MyAlertDialogFragment.MyAlertDialogFragmentListener {
	/**
	 * Shared by getInstance so repeated calls return the same fragment until onDestroy clears it.
	 */
	private static ValidateInvitationDialog instance;
	private PopupEditText phoneET;
	private Button okBtn, guestBtn;
	@Inject
	private SettingsManager sm;
	@Inject
	private Context context;
	private String mPartyId;
	private TextView errorTV;
	@Inject
	private AuthenticatorService authenticatorService;
	@Inject
	private AuthenticatorService authenticatorModule;
	
	/**
	 * jsonUserInfo is set in verifyPhone and read and rewritten in AnonymousUserInfoTask; fullName
	 * is set in onResponse and passed to that task.
	 */
	private String fullName,jsonUserInfo;
	@Inject
    private MobileLibraryManager mobileLibraryManager;
	/**
	 * Anonymous id returned by the server in onResponse, kept for onPositiveClick.
	 */
	private String aId;
	static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";
	private OnInvitationListener listener;
	/**
	 * Subscriber id captured in verifyPhone before any login; an empty string means the cart
	 * transfer in AnonymousUserInfoTask is skipped.
	 */
	private String currentSubscriber="";

	public void setListener(OnInvitationListener mListener) {
		this.listener = mListener;
	}

	/**
	 * Each call overwrites the arguments, so the party id read in onCreate is the one from the
	 * latest call.
	 */
	public static ValidateInvitationDialog getInstance(String partyId) {
		if (instance == null)
			instance = new ValidateInvitationDialog();
		Bundle args = new Bundle();
		args.putString("partyId", partyId);
		instance.setArguments(args);
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setStyle(DialogFragment.STYLE_NO_FRAME, 0);
		mPartyId = getArguments().getString("partyId");
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		// The identity check keeps a newer instance from being cleared when an older one is
		// destroyed.
		if (instance == this)
			instance = null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// With both flags off, neither an outside touch nor the back key closes the dialog; only
		// the buttons and task outcomes dismiss it.
		getDialog().setCanceledOnTouchOutside(false);
		getDialog().setCancelable(false);
		return inflater.inflate(R.layout.stencil__dialogfragment_invitation_phone, container, false);
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		phoneET = (PopupEditText) view.findViewById(R.id.stencil__inviatation_phone);
		MasqueradeTextWatcher masqueradeTextWatcher = new MasqueradeTextWatcher(phoneET);
		// Input is shown as (###)###-####; verifyPhone strips those brackets and dashes before
		// comparing.
		masqueradeTextWatcher.setMask("(###)###-####");
		phoneET.addTextChangedListener(new TextWatcher() {
			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {
			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count, int after) {
			}

			@Override
			public void afterTextChanged(Editable editable) {
				// The ok button stays enabled while any text is present, and the error label hides
				// as soon as the user edits after a mismatch.
				if (editable.length() > 0) {
					okBtn.setEnabled(true);
					errorTV.setVisibility(View.GONE);
				} else {
					okBtn.setEnabled(false);
				}
			}
		});
		guestBtn = (Button) view.findViewById(R.id.stencil__inviatation_guest_button);
		guestBtn.setOnClickListener(this);
		okBtn = (Button) view.findViewById(R.id.stencil__inviatation_ok_button);
		okBtn.setOnClickListener(this);
		// Starts disabled because the field begins empty.
		okBtn.setEnabled(false);
		errorTV = (TextView) view.findViewById(R.id.stencil__inviatation_error);
	}

	@Override
	public void onResume() {
		super.onResume();
		// Setting empty text fires afterTextChanged, so okBtn is disabled again on every resume.
		phoneET.setText("");
	}

	public void onClick(View view) {
		if (view == guestBtn) {
			setAsGuestInvitation();
		} else if (view == okBtn) {
			verifyPhone();
		}
	}

	/**
	 * Normalises both numbers the same way, e.g. "(123)456-7890" becomes "1234567890"; spaces
	 * inside the number are not removed, only trimmed at the ends.
	 */
	private void verifyPhone() {
		String phone = phoneET.getText().toString();
		phone = phone.replace("(", "");
		phone = phone.replace(")", "");
		phone = phone.replace("-", "");
		phone = phone.trim();
		Gson gson = new Gson();
		SharedPreferences prefs;
		prefs = PreferenceManager.getDefaultSharedPreferences(context);
		String pInvitationsJson = prefs.getString("PARTY_INVITATIONS_JSON", null);
		HashMap<String, PartyInvitation> pInvitatios;
		// With no stored JSON the map is empty, the lookup yields null and the method returns
		// without showing anything.
		if (pInvitationsJson != null)
			pInvitatios = gson.fromJson(pInvitationsJson, PartyInvitations.class);
		else
			pInvitatios = new HashMap<String, PartyInvitation>();
		PartyInvitation mInvitation = pInvitatios.get(mPartyId);
		if (mInvitation != null) {
			String hostPhone = mInvitation.HostPhone;
			hostPhone = hostPhone.replace("(", "");
			hostPhone = hostPhone.replace(")", "");
			hostPhone = hostPhone.replace("-", "");
			hostPhone = hostPhone.trim();
			// Only an exact digit match proceeds; any other input shows the error label.
			if (hostPhone.equals(phone)) {
				try {
					Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
					currentSubscriber = profile.subscriberId;
					boolean isAnonymous=false;
					// A profile counts as anonymous only when anonymousId is non-null and
					// non-empty.
					if(profile.anonymousId!=null && !profile.anonymousId.equals("")){
						isAnonymous = true;
					}
					ExtensionVO anonymousUserInfoExtension = authenticatorService.getExtension(profile, EXTENSION_ANONYMOUS_USERINFO);
					AnonymousUserInfo userInfo = new AnonymousUserInfo();
					// The server call happens only for an anonymous profile without the extension
					// and an invitation of type Host; with another type nothing happens and the
					// dialog stays open, while an existing extension or a non-anonymous profile
					// just dismisses.
					if(anonymousUserInfoExtension==null && isAnonymous){
						if (mInvitation.InvitationType.equals("Host")) {
							userInfo.FirstName = mInvitation.HostFirstName;
							userInfo.LastName = mInvitation.HostLastName;
							userInfo.Mobile = mInvitation.HostPhone;
							userInfo.AnonymousId = profile.anonymousId;
							userInfo.UserId = mInvitation.HostId;
							jsonUserInfo = gson.toJson(userInfo);
							sm.setAnonymousInfo(jsonUserInfo);
							// The reply is delivered to onResponse or onError of this listener
							// under the message type "AnonymousNamed".
							MessengerTask.execute(getActivity(), this, jsonUserInfo, "AnonymousNamed");
						}
					}else{
						dismiss();
					}				
				} catch (LeapException e) {
					e.printStackTrace();
				}
			} else {
				errorTV.setVisibility(View.VISIBLE);
			}
		}
	}

	/**
	 * The whole map is written back even when the party id is missing, so with nothing stored the
	 * preference becomes the JSON of an empty map; commit writes synchronously before dismiss.
	 */
	private void setAsGuestInvitation() {
		Gson gson = new Gson();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		SharedPreferences.Editor prefEditor = prefs.edit();
		String pInvitationsJson = prefs.getString("PARTY_INVITATIONS_JSON", null);
		HashMap<String, PartyInvitation> pInvitatios;
		if (pInvitationsJson != null)
			pInvitatios = gson.fromJson(pInvitationsJson,
					com.nordenia.deeplink.entity.PartyInvitations.class);
		else
			pInvitatios = new HashMap<String, com.nordenia.deeplink.entity.PartyInvitation>();
		PartyInvitation pInvitation = null;
		pInvitation = pInvitatios.get(mPartyId);
		if (pInvitation != null) {
			pInvitation.InvitationType = "Guest";
			pInvitatios.put(mPartyId, pInvitation);
		}
		prefEditor.putString("PARTY_INVITATIONS_JSON", gson.toJson(pInvitatios));
		prefEditor.commit();
		dismiss();
	}

	public void onDialogShow(DialogFragment dialog) {
		showDialogOnTop(dialog);
	}

	public void onDialogDismis(DialogFragment dialog) {
		dismissDialogOnTop(dialog);
	}

	/**
	 * Any MessengerTask failure is shown as an alert above this dialog, which stays open.
	 */
	public void onError(String messageType, Exception exception) {
		String errorTitle = getString(R.string.stencil__dialog_alert_title);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
		showDialogOnTop(dialog);
	}

	/**
	 * Three outcomes: a server error, a missing anonymous id, or a valid id that leads either to
	 * the prompt or straight to AnonymousUserInfoTask.
	 */
	public void onResponse(String messageType, String response) {
		try {
			Gson gson = new Gson();
			JSONObject jsonObj = new JSONObject(response);
			AnonymousUserInfo responseInfo = gson.fromJson(response, AnonymousUserInfo.class);
			aId = responseInfo.AnonymousId;
			String fName = responseInfo.FirstName;
			String lName = responseInfo.LastName;
			// Trimming drops the separator when a name is empty, e.g. "Ana" and "" give "Ana".
			fullName = (fName + " " + lName).trim();
			// Error code "202" is not treated as a failure, and an error with an empty message
			// falls through to the id checks.
			if (responseInfo.error != null
					&& (!responseInfo.error.ErrorCode.equals("202"))
					&& responseInfo.error.Message != null && responseInfo.error.Message.length() > 0) {
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(responseInfo.error,
						errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			} else if (aId == null || aId.equals("null") || aId.length() <= 0) {
				JSONObject error = jsonObj.getJSONObject("Error");
				String errorCode = error.getString("ErrorCode");
				if (errorCode.length() > 0) {
					com.nordenia.partyplanning.core.entity.Error errorEntity = new com.nordenia.partyplanning.core.entity.Error();
					errorEntity.ErrorCode = errorCode;
					errorEntity.Message = error.getString("Message");
					String errorTitle = getString(R.string.stencil__dialog_alert_title);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(errorEntity, errorTitle,
							getString(android.R.string.ok));
					showDialogOnTop(dialog);
				}
			} else {
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				// When the returned id equals the current anonymous id, no confirmation is asked.
				if(!profile.anonymousId.equals(aId)){
					if (!fName.equals(profile.firstName) || !lName.equals(profile.lastName)) {
						String title = "Are you this?";
						// Action type 0 comes back in onPositiveClick or onNegativeClick, which
						// either continue with aId and fullName or mark the invitation as Guest.
						DialogFragment dialog = MyAlertDialogFragment.newInstance(this, 0,
								MyAlertDialogFragment.ARG_DIALOG_GENERAL, title, fullName, getString(android.R.string.yes), getString(android.R.string.no), null);
						showDialogOnTop(dialog);
					}else{
						new AnonymousUserInfoTask().execute(new String[]{aId,fullName});
					}
				}else{
					new AnonymousUserInfoTask().execute(new String[]{aId,fullName});
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			String errorTitle = getString(R.string.stencil__dialog_alert_title);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(e, errorTitle, getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
	}

    /**
     * Takes the anonymous id and the full name as its two string parameters.
     */
    private class AnonymousUserInfoTask extends AsyncTask<String, Void, Void> {
        private Exception exception;
        private DialogFragment progress;

        protected void onPreExecute() {
            exception = null;
            progress = MyProgressDialogFragment.newInstance("");
            // The progress dialog is shown on the UI thread before the background work starts and
            // is removed in onPostExecute.
            showDialogOnTop(progress);
        }

        protected Void doInBackground(String... params) {
            try {
            	String guid = params[0];
            	String fullName = params[1];
            	ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
        		Profile profile = profileService.getCurrentProfile();
	        	// The login steps run only when the id differs from the profile's current
	        	// anonymous id; otherwise only the profile refresh below runs.
	        	if(!profile.anonymousId.equals(guid)){
	        		 //save updated user info:
		            Gson gson = new Gson();
	                // Reuses the host info built in verifyPhone and swaps in the server's id.
	                AnonymousUserInfo aui = gson.fromJson(jsonUserInfo, AnonymousUserInfo.class);
	                aui.AnonymousId = guid;
	                jsonUserInfo = gson.toJson(aui);
	                UserDataUtil dataUtil = new UserDataUtil(getContext().getApplicationContext());
	        		dataUtil.saveGuid(guid);
				    profile.anonymousId = guid;
				    // Login must happen before the clearances check; a failure in setupClearances
				    // is only printed, so anonymousLoginAndNotify still runs.
				    if(!authenticatorModule.isLogged()){
				    	authenticatorModule.anonymousLogin(guid, getContext().getResources().getString(R.string.app_anonymous_def_pin), true);
					}
			        if(!authenticatorModule.hasClearances()){
				          try {
				        	  authenticatorModule.setupClearances(guid, fullName);
					      } catch (Exception e) {
					           e.printStackTrace();
					      }
			        } 
			        authenticatorModule.anonymousLoginAndNotify(guid, getContext().getResources().getString(R.string.app_anonymous_def_pin), true);		        		
	        	}				    
			    //call retrieveProfile:
		        try {
		        	// The extension is read only after the refresh, so it reflects the server
		        	// state after any login above.
		        	profileService.retrieveProfile();
		        	Profile currentProfile = profileService.getCurrentProfile();
				    ExtensionVO extensionVO = authenticatorModule.getExtension(currentProfile, EXTENSION_ANONYMOUS_USERINFO);
				    if(extensionVO!=null){
						// Carts saved under the subscriber id seen before login are moved to the
						// refreshed profile's subscriber id.
						if(!currentSubscriber.isEmpty()){
							updateSubscriberIdCart(currentSubscriber, currentProfile.subscriberId);
						}
						sm.setAnonymousInfo(extensionVO.getValue());
				    }	        	 
		        } catch (LeapException e) {
		        	exception = e;
				}
            } catch (Exception e) {
            	// Failures are kept rather than thrown so onPostExecute can report them on the UI
            	// thread.
            	exception = e;
            }
            return null;
        }

        protected void onPostExecute(Void result) {
        	// If the fragment is no longer attached, all UI updates are skipped, including
        	// removing the progress dialog.
        	if (getActivity() == null)
        		return;
        	dismissDialogOnTop(progress);
			// On success the menu is reloaded and the dialog dismissed; the navigation and the
			// listener callback run only when a listener was set.
			if (exception == null) {
				((MainActivity) getActivity()).reloadMenuHeader();
				((MainActivity) getActivity()).reloadMenuItems();
				dismiss();
				if (listener != null){
					((MainActivity) getActivity()).goPos(6);
					listener.onActionInvitation();
				}
			} else {
				String errorTitle = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(exception, errorTitle, getString(android.R.string.ok));
				showDialogOnTop(dialog);
			}
        }
	}
       
	public void onPositiveClick(int actionType) {
        // Confirming the prompt continues with the id and name kept from onResponse.
        new AnonymousUserInfoTask().execute(new String[]{aId, fullName});
	}

	public void onNegativeClick(int actionType) {
		// Declining the prompt treats the user as a guest for this party.
		setAsGuestInvitation();
	}

	public void onHelpClick(int actionType) {

	}
	
	/**
	 * Runs on the AsyncTask's background thread, changing cart rows from the old subscriber id to
	 * the new one.
	 */
	private void updateSubscriberIdCart(String oldSubscriber, String currentSubscriber) {
	    ContentUriCarts contentUriCarts = new ContentUriCarts(getContext());
	    contentUriCarts.updateSubscriberCartById(oldSubscriber, currentSubscriber);
	}

	/**
	 * Called after a successful invitation flow, just after navigation in onPostExecute.
	 */
	public interface OnInvitationListener {
		void onActionInvitation();
	}

}
