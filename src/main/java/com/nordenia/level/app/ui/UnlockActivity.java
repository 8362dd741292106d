/*
 * Drives a PIN unlock screen that either logs the user in remotely or, after an expired session,
 * checks the PIN locally. onCreate fills the username from the "username" or "SessionExpired"
 * extras and installs a full-PIN listener that calls doLoginLocal or doLogin. doLogin runs
 * LoginTask in the background, and its result either navigates straight on or, with back-office
 * login and network, sends a member check through MessengerTask whose answer arrives in onResponse
 * or onError. onResponse may show a terms dialog whose acceptance calls continueFlow, or logout
 * dialogs handled in onPositiveClick. needChangePin and isLoginLocal carry state from login time
 * to continueFlow.
 */
package com.nordenia.level.app.ui;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.DialogFragment;
import android.support.v4.widget.DrawerLayout;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.level.R;
import com.nordenia.level.app.entity.ValidateMember;
import com.nordenia.level.app.ui.fragments.TermsAgreementDialogFragment;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.networkbuilder.ui.tasks.TaskListener;
import com.nordenia.partyplanning.core.entity.Error;
import com.nordenia.partyplanning.core.entity.PPValidateMember;
import com.nordenia.stencil.lib.ApplicationBack;
import com.nordenia.stencil.lib.buy.BuySubscriptionHelperImpl;
import com.nordenia.stencil.lib.buy.util.Purchase;
import com.nordenia.stencil.lib.core.authenticator.AuthenticatorService;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.utils.FeedUtil;
import com.nordenia.stencil.lib.ui.activity.SplashActivity;
import com.nordenia.stencil.lib.ui.authenticator.AboutActivity;
import com.nordenia.stencil.lib.ui.authenticator.AnonymousSignupOrLoginTask;
import com.nordenia.stencil.lib.ui.authenticator.ChangePinActivity;
import com.nordenia.stencil.lib.ui.authenticator.CheckVersionActivity;
import com.nordenia.stencil.lib.ui.authenticator.LoginActivity;
import com.nordenia.stencil.lib.ui.authenticator.UserDataUtil;
import com.nordenia.stencil.lib.ui.fragment.BaseFragmentActivity;
import com.nordenia.stencil.lib.ui.fragment.MyAlertDialogFragment;
import com.nordenia.stencil.lib.ui.fragment.MyProgressDialogFragment;
import com.nordenia.stencil.lib.ui.menu.FactoryMenu;
import com.nordenia.stencil.lib.ui.util.Utils;
import com.nordenia.stencil.lib.ui.util.ValidatorUtils;
import com.nordenia.stencil.lib.ui.widget.PinView;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Acts as its own listener for alert dialogs, button clicks, billing events, task dialogs and
 * messenger responses, so every callback lands back in this activity and is told apart by view or
 * dialog number.
 */
public class UnlockActivity extends BaseFragmentActivity 
								implements MyAlertDialogFragment.MyAlertDialogFragmentListener, 
										   View.OnClickListener,
										   BuySubscriptionHelperImpl.ItemsLoadedListener, 
										   AnonymousSignupOrLoginTask.DialogListener, 
										   TaskListener{
	private static final Logger LOG = LoggerFactory.getLogger(UnlockActivity.class);
	/**
	 * Dialog numbers that come back through onPositiveClick and onNegativeClick: ALERT_POISON
	 * finishes on positive, ALERT_LOGOUT logs out on positive, ALERT_CLOSE_APP restarts from the
	 * splash on negative, and ALERT_SIMPLE has no branch.
	 */
	private static final int ALERT_SIMPLE = 1;
	private static final int ALERT_POISON = 2;
	private static final int ALERT_LOGOUT = 3;
	private static final int ALERT_CLOSE_APP = 10;
	/**
	 * Read from a boolean resource; when true and the network is reachable, a successful login
	 * waits for member validation instead of navigating at once.
	 */
	private boolean loginBackOffice;
	/**
	 * Set by the full-PIN listener before each login attempt and read later by continueFlow to
	 * decide between simply finishing and opening the next screen.
	 */
	private boolean isLoginLocal;
	
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	private DirectorService director;
	@Inject
	private AuthenticatorService authenticatorModule;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;
	@Inject
	private Application application;
	@Inject
	private FactoryMenu factoryMenu;
	
	private Button buttonSwitchUser;
	/**
	 * From the "SessionExpired" extra; true routes the PIN to local login and prefills the
	 * username from the current profile.
	 */
	private boolean hasEventSessionExpired;
	private PinView pinView;
	private Button buttonAbout;
	private Button buttonHelp;
	private Button buttonCustomer;
	private TextView textViewUsername;
	/**
	 * Only displayed; the login always reads the username back from textViewUsername, not from
	 * this field.
	 */
	private String buyUsername;
	/**
	 * Holds the Boolean returned by the remote login so continueFlow, which may run only after
	 * validation, still knows whether to open ChangePinActivity.
	 */
	private boolean needChangePin;
	private BuySubscriptionHelperImpl subscriptionItemHelper;
	/**
	 * Emptied on every onStart and replaced when the billing helper reports purchases; LoginTask
	 * only starts the subscription timer while it is still empty.
	 */
	private List<Purchase> listInventory;
	private ImageView imageViewLoginIcon;
	@Override	   
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.stencil__activity_authenticator_unlock);
		
		final View rootView = getWindow().getDecorView();
		
		
		ValidatorUtils.getAllPopupEditTextFromView(rootView);
		Resources resources = this.getResources();
		loginBackOffice = resources.getBoolean(R.bool.LOGIN_BACK_OFFICE);
		
		imageViewLoginIcon = (ImageView)findViewById(R.id.stencil__authenticator_login_logo_image);
		buttonSwitchUser = (Button)findViewById(R.id.stencil__authenticator_switch_user_button);
		buttonAbout = (Button)findViewById(R.id.stencil__authenticator_login_about_button);
		buttonHelp = (Button)findViewById(R.id.stencil__authenticator_login_help_button);
		buttonCustomer = (Button)findViewById(R.id.stencil__unlock_customer);
		pinView = (PinView)findViewById(R.id.stencil__authenticator_login_pin_edit);
		textViewUsername = (TextView) findViewById(R.id.stencil__authenticator_login_username_textview);
		
		Intent intent = getIntent();
		if (intent != null && intent.hasExtra("username"))
			buyUsername = intent.getStringExtra("username");
		// When both extras are present, the profile name set here is overwritten further down by
		// the "username" extra, because that text is applied later.
		if(intent!=null && intent.hasExtra("SessionExpired")){
			hasEventSessionExpired = intent.getBooleanExtra("SessionExpired",false);
			if(hasEventSessionExpired)
				setCurrentProfile();
		}
		
		buttonSwitchUser.setOnClickListener(this);
		// These buttons are optional in the layout; About and Help get listeners only if both
		// exist, Customer independently.
		if (buttonAbout != null && buttonHelp != null){
			buttonAbout.setOnClickListener(this);
			buttonHelp.setOnClickListener(this);
		}
		if (buttonCustomer != null) buttonCustomer.setOnClickListener(this);
		if (buyUsername != null){
			textViewUsername.setText(buyUsername);
		}
		
		// Fires once the PIN is complete; the username is whatever textViewUsername shows at that
		// moment, whether it came from the extra or from the profile.
		pinView.setOnFullPinListener(new PinView.OnFullPinListener() {
			
			@Override
			public void onFullPin(View focusedPin, String pin) {
				// Moves focus off the PIN fields to the logo image before the login starts.
				if (imageViewLoginIcon != null)
					imageViewLoginIcon.requestFocus();
				String usernameToLogin = textViewUsername.getText().toString();
				String pwdToLogin = pin;
				
				// The mode is fixed at creation by the extra, so every attempt on this screen
				// instance uses the same login path.
				if (!hasEventSessionExpired) {
					isLoginLocal = false;
					doLogin(usernameToLogin, pwdToLogin);
				}else{
					isLoginLocal = true;
					doLoginLocal(usernameToLogin, pwdToLogin);
				}			  
				Utils.hideKeyboard(focusedPin);
			}
		});
		
		
		// The version label is optional; if the package lookup fails the label keeps its layout
		// text.
		TextView tvVersion = (TextView) findViewById(R.id.textViewVersion);
		if (tvVersion != null) {
			PackageInfo packageInfo;
			try {
				packageInfo = getPackageManager().getPackageInfo(getPackageName(), 0);
				tvVersion.setText(getString(R.string.stencil__myaccount_version, packageInfo.versionName));
			} catch (PackageManager.NameNotFoundException e) {
				e.printStackTrace();
			}
		}
		
		// Both images come from the brand feed; the layout's own background and icon stay when no
		// file is found.
		setBackground(findViewById(R.id.stencil__authenticator_login_background));
		setLoginIcon();
		
		
	}
	private void setCurrentProfile(){
		String LoginField = application.getString(R.string.LOGIN_FIELD);
		try {
			Profile mProfile = mobileLibraryManager.getProfileService().getCurrentProfile();
			if(LoginField.equals("firstPartOfEmail")){
				int index = mProfile.email.indexOf("@");
				textViewUsername.setText(mProfile.email.substring(0,index));
			}else{
				int index = mProfile.email.indexOf("#");
				if (index > 0)
					textViewUsername.setText(mProfile.email.substring(0, index));
				else
					textViewUsername.setText(mProfile.email);
			}
		} catch (LeapException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Checks the PIN synchronously on the UI thread, with no sync-status reset and no member
	 * validation. With "firstPartOfEmail" and no '@', "ann" becomes "ann" plus LOGIN_EMAILSUFIX;
	 * unlike doLogin, a name that already holds '@' is used as typed. Success finishes this
	 * activity without starting another.
	 */
	private void doLoginLocal(String tempUsername, String pwdToLogin) {
		String username = tempUsername;
		String mLoginField = application.getString(R.string.LOGIN_FIELD);
		
		if(mLoginField.equals("firstPartOfEmail") 
				&& (username.indexOf("@") == -1)){
			String prefix =application.getString(R.string.LOGIN_EMAILSUFIX);
			username=username.concat(prefix);
		}			
		boolean loginSuccessful = authenticatorModule.loginLocal(username, pwdToLogin);
		if(loginSuccessful)finish();
		else{
			// ALERT_SIMPLE is the id, so pressing OK on this error leaves the activity open.
			DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
					ALERT_POISON, 
					getString(R.string.stencil__dialog_Error), 
					getString(R.string.stencil__authenticator_error_login),
					getString(android.R.string.ok), 
					null,
					null);
			showDialogOnTop(dialog);
			// Clears the entered digits so the user can try again at once.
			pinView.clearPin();
		}
	}
	@Override
	protected void onStart() {
		super.onStart();
		// Paired with trackActivityStop in onStop, so each visible period is reported once.
		mobileLibraryManager.trackActivityStart(UnlockActivity.this);
		if (isTablet())
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		else
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		
		// Reset on each start so purchases reported during an earlier start count only after the
		// helper reports them again.
		listInventory = new ArrayList<>();
		// Billing is on only when the string resource is exactly "TRUE"; the comparison is
		// case-sensitive, so "true" leaves it off. A new helper is built on each start and reports
		// back through purchasedProductsLoaded.
		boolean isBillingAvailable = (getString(R.string.STENCIL_ENABLE_BILLING)).equals("TRUE");
		if (isBillingAvailable) {
			subscriptionItemHelper = new BuySubscriptionHelperImpl(application, mobileLibraryManager, messagingModuleManager);
			subscriptionItemHelper.setItemsLoadedListener(this);
			subscriptionItemHelper.init(UnlockActivity.this, true, true);
		}
	}
	
	@Override
	protected void onStop() {
		super.onStop();
		// Any failure while reporting the stop is swallowed, so onStop itself never throws from
		// tracking.
		if (mobileLibraryManager != null) {
			try {
				mobileLibraryManager.trackActivityStop(UnlockActivity.this);
			} catch (Exception e) {
			}
		}
	}
	/**
	 * Back never closes the screen directly and super is not called; it opens an exit dialog
	 * numbered ALERT_CLOSE_APP, and only its negative callback leaves, through onNegativeClick.
	 */
	@Override
	public void onBackPressed() {
		
		DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_CLOSE_APP, 5,
				getString(R.string.stencil__dialog_exit), 
				getString(R.string.stencil__dialog_sure_exit),
				getString(android.R.string.no),
				getString(android.R.string.ok),
				null);
		showDialogOnTop(dialog);
		
	}
	
	@Override
	public void onClick(View view) {
		 // Views are matched by equals against the stored buttons; a button missing from the
		 // layout is null and so never matches.
		 if (view.equals(buttonSwitchUser)){
			 goToLogin();
		 }else if (view.equals(buttonAbout)){
			 // About opens only with a reachable network; otherwise an alert is built from a
			 // LeapException carrying the fixed code 414.
			 if (DeviceConnection.networkReachable()){
				 Intent aboutIntent = new Intent(this, AboutActivity.class); 
				 startActivity(aboutIntent);
			 }else{
				LeapException leapException = new LeapException();
				leapException.code = 414;
				String title = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(null, ALERT_SIMPLE,
						leapException, title,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);
			 }
		 }else if (view.equals(buttonHelp)){
			 // help button has no action here
		 }else if(view.equals(buttonCustomer)){
				// Opens the activity named in the "com.nordenia.stencil.FirstTimeClass"
				// metadata, or FirstTimeActivity when none is set. "fromFirstTime" is added only
				// to the metadata-resolved intent.
				Intent intent = loadActivityFromMetadata(this,
						"com.nordenia.stencil.FirstTimeClass");
				if (intent == null){
					intent = new Intent(this,FirstTimeActivity.class);
				}else{
					intent.putExtra("fromFirstTime", true);
				}
				
				startActivity(intent);
				// Finishing removes the unlock screen so going back from the opened screen does
				// not return to it.
				finish();
		 }
	}
	
	
	
	@Override
	public void onPositiveClick(int dialogNumber) {
		if (dialogNumber == ALERT_POISON)
			finish();
		else if (dialogNumber == ALERT_LOGOUT)
			logout();
	}
	
	@Override
	public void onNegativeClick(int dialogNumber) {
		if(dialogNumber == ALERT_CLOSE_APP){
			// Restarts from the splash activity named in metadata, or SplashActivity by default;
			// NEW_TASK with CLEAR_TASK empties the back stack, and the "CLEAR_STACK" action is set
			// on the intent.
			Intent intent = loadActivityFromMetadata(this,
					"com.nordenia.stencil.SplashActivityClass");
			if (intent == null){
				intent = new Intent(this,SplashActivity.class);
			}
			intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK|Intent.FLAG_ACTIVITY_CLEAR_TASK);
			intent.setAction("CLEAR_STACK");
			startActivity(intent);
			finish();
		}
	}

	@Override
	public void onHelpClick(int dialogNumber) {
		
	}
	
	/**
	 * Reached from the OK of any ALERT_LOGOUT dialog. The login screen class comes from metadata
	 * whose key is the LOGIN_ACTIVITY string resource, falling back to LoginActivity; if the
	 * profile logout throws, the error is logged and the user stays here.
	 */
	private void logout() {
		try {
			ProfileService profileService = mobileLibraryManager.getProfileService();
			profileService.logout();
			Intent intent = loadActivityFromMetadata(this, getString(R.string.LOGIN_ACTIVITY));
			if (intent == null){
				intent = new Intent(this,LoginActivity.class);
			}
			startActivity(intent);
			finish();
		} catch (LeapException e) {
			LOG.error("logout()", e);
		}
	}
	
	/**
	 * Same as logout() except that the metadata key is a fixed literal; used by the switch-user
	 * button.
	 */
	private void goToLogin() {
		try {
			ProfileService profileService = mobileLibraryManager.getProfileService();
			profileService.logout();
			Intent loginIntent = loadActivityFromMetadata(this,"com.nordenia.stencil.LoginClass");
			if(loginIntent == null)
				loginIntent = new Intent(this, LoginActivity.class);
			startActivity(loginIntent);
			finish();
		} catch (LeapException e) {
			LOG.error("logout()", e);
		}
	}
	/**
	 * Sends {"MemberId": id} with message type "PPValidateMember"; this activity is passed as both
	 * context and TaskListener, so the answer comes back in onResponse or onError. forceIEPCall is
	 * true right after login and false on a retry. A JSON failure only prints, and the user is
	 * left waiting.
	 */
	private void validateMember(final boolean forceIEPCall) {
		JSONObject msg = new JSONObject();
		
		try {
			String memberId = Utils.getCurrentMemberId(this,mobileLibraryManager);
			msg.put("MemberId", memberId);
			MessengerTask.execute(UnlockActivity.this,
					UnlockActivity.this,
					msg.toString(),
					"PPValidateMember",forceIEPCall);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
	public void doLogin(String tempUsername, String pwdToLogin) {
		LOG.debug("{}",tempUsername);
		clearSyncStatus(false);
		String username = tempUsername;
		
		String mLoginField = application.getString(R.string.LOGIN_FIELD);
		
		if(mLoginField.equals("firstPartOfEmail")){
			if(username.indexOf("@") == -1){
				String prefix =application.getString(R.string.LOGIN_EMAILSUFIX);
				username=username.concat(prefix);
				new LoginTask().execute(username, pwdToLogin);
			}else{
				DialogFragment dialog = MyAlertDialogFragment.newInstance(ALERT_SIMPLE,
						ALERT_POISON, 
						getString(R.string.stencil__dialog_Error), 
						getString(R.string.stencil__authenticator_error),
						getString(android.R.string.ok), 
						null,
						null);
				showDialogOnTop(dialog);
				pinView.clearPin();
			}
		}else{
			new LoginTask().execute(username, pwdToLogin);
		}
	}
	private void doLoginAutomatic() {
		try {
			final Boolean LOGIN_AUTOMATIC = Boolean.valueOf(application.getResources().getBoolean(R.bool.LOGIN_AUTOMATIC));
			boolean isLogged = mobileLibraryManager.getProfileService().isLogged();
			if(LOGIN_AUTOMATIC && isLogged){
				Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
				Boolean rememberCheck = Boolean.valueOf(profile.rememberPin);
				if(rememberCheck){
					authenticatorModule.notifyLoginAutomatic();
					startActivity(new Intent(this,CheckVersionActivity.class));
					this.finish();
				}
			}
		} catch (LeapException e1) {
			e1.printStackTrace();
		}
	}
	/**
	 * Keeps the status feed from mixing anonymous and regular data. An anonymous session without a
	 * regular one, reached from a regular login, wipes the feed and marks a regular session; the
	 * reverse case wipes it and marks an anonymous one. Every other case only marks the session
	 * type given by fromAnonymous. A failed wipe is printed but the session is still marked.
	 */
	private void clearSyncStatus(boolean fromAnonymous) {
		UserDataUtil userData = new UserDataUtil(getApplicationContext());
		if (userData.isThereAnAnonymousSession() && !userData.isThereASession() && !fromAnonymous){
			StatusFeedDAO dao = new StatusFeedDAOImpl();
			try {
				dao.removeAll();
			} catch (DataAccessException daExc) {
				daExc.printStackTrace();
			}
			userData.setASession();
		}else if (userData.isThereASession() && !userData.isThereAnAnonymousSession() && fromAnonymous){
			StatusFeedDAO dao = new StatusFeedDAOImpl();
			try {
				dao.removeAll();
			} catch (DataAccessException daExc) {
				daExc.printStackTrace();
			}
			userData.setAnAnonimousSession();
		}else if (fromAnonymous){
			userData.setAnAnonimousSession();
		}else{
			userData.setASession();
		}
	}
	
	/**
	 * Runs authenticatorModule.login off the UI thread; the returned Boolean means a PIN change is
	 * needed, and a LeapException is kept in a field because only onPostExecute may touch the UI.
	 */
	private class LoginTask extends AsyncTask<String, Void, Boolean>{	
		private LeapException leapException;
		private DialogFragment progress;
		
		@Override
		protected void onPreExecute() {
			// Shown before the background work starts and always dismissed first in onPostExecute,
			// on success or failure.
			progress = MyProgressDialogFragment.newInstance(getString(R.string.stencil__authenticator_progress_login));
			showDialogOnTop(progress);
		}
	
		@Override
		protected Boolean doInBackground(String... data) {
			String username = data[0];
			String password = data[1];
			Boolean result = null;
			
			try {
				result = authenticatorModule.login(username, password);
			} catch (LeapException lExc) {
				// On failure result stays null; onPostExecute checks leapException first, so that
				// null is not read.
				leapException = lExc;		
			}		
			return result;
		}
		
		@Override
		protected void onPostExecute(Boolean result) {
			dismissDialogOnTop(progress);
			if (leapException == null){ 
				needChangePin = result;
				// && short-circuits, so validatePurchaseExpiration runs only when no purchases
				// have been loaded yet and hasActiveActivity returns true.
				if (listInventory.size() == 0 && hasActiveActivity() && authenticatorModule.validatePurchaseExpiration()){
					ApplicationBack.startCheckSubscriptionTimer(authenticatorModule,application);
				}
				// On the back-office path navigation is deferred to onResponse, which relies on
				// needChangePin set just above.
				if (loginBackOffice && DeviceConnection.networkReachable())
					validateMember(true);
				else{
					if (result){
						startActivity(new Intent(UnlockActivity.this,ChangePinActivity.class));
					}else{
						startActivity(new Intent(UnlockActivity.this,CheckVersionActivity.class));
					}
					finish();
				}
			}else{
				Error error = new Error();
				error.ErrorCode = String.valueOf(leapException.code);
				String message;
				
				// Only code 367 from domain "LeapMobileLibrary" gets a fixed localized message;
				// every other failure shows the exception's own message.
				if (leapException.domain.equals("LeapMobileLibrary") 
						&& (leapException.code == 367)){
					message = getString(R.string.stencil__authenticator_login_poison_pill);
				}else{
					message = leapException.getMessage();
				}
				error.Message = message;
				String title = getString(R.string.stencil__dialog_alert_title);
				DialogFragment dialog = MyAlertDialogFragment.newInstance(error, title,
						getString(android.R.string.ok));
				showDialogOnTop(dialog);
				
				pinView.clearPin();
			}
		}
	}

	/**
	 * No drawer on this screen, so null is returned to the base activity.
	 */
	@Override
	public DrawerLayout getDrawerLayout() {
		return null;
	}

	@Override
	public void iabStartedSuccess() {
		
	}

	@Override
	public void iabStartedFail() {
		
	}

	@Override
	public void purchasedProductsLoaded() {
		// Replaces the list that LoginTask checks before starting the subscription timer; a login
		// finishing before this callback sees the empty list from onStart.
		listInventory = subscriptionItemHelper.getPurcahsedItems();
		
		System.out.println(listInventory);
	}

	@Override
	public void inventoryLoaded() {
	}
	@Override
	@TargetApi(16)
	protected void setBackground(View view) {
		String feed = application.getString(R.string.FEED_PREFIX);
		String bkgr_url = commonModuleManager.getLoginBackground(FeedUtil.name2Id(feed+"_Brand"));

		if (bkgr_url !=null) {
			File imgFile = new  File(bkgr_url);
			if(view!=null &&  imgFile.exists()){
				
				Drawable drawable =Drawable.createFromPath(imgFile.getAbsolutePath());   
				view.setBackground(drawable);
			}
		} 
	}
	/**
	 * Uses the same brand feed id as setBackground and decodes the file into a bitmap only when it
	 * exists on disk.
	 */
	private void setLoginIcon() {
		String feed = application.getString(R.string.FEED_PREFIX);
		String bkgr_url = commonModuleManager.getLoginIcon(FeedUtil.name2Id(feed+"_Brand"));

		if (bkgr_url !=null) {
			File imgFile = new  File(bkgr_url);
			if(imgFile.exists()){
				Bitmap bitmap = BitmapFactory.decodeFile(imgFile.getAbsolutePath());
				imageViewLoginIcon.setImageBitmap(bitmap);
			}
		}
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
	public void onResponse(String messageType, String response) {
		Gson gson = new Gson();
		if (!response.equals("null")) {
			PPValidateMember validateMemberBO = gson.fromJson(response,	PPValidateMember.class);
		if (validateMemberBO.Status != null) {
				if (validateMemberBO.Error != null
					&& validateMemberBO.Error.ErrorCode != null
					&& (validateMemberBO.Error.ErrorCode.equals("100") || validateMemberBO.Error.ErrorCode
						.equals("101") || validateMemberBO.Error.ErrorCode.equals("601"))) {
					String title = getString(R.string.stencil__dialog_alert_title);
					Error bo = new Error();
					bo.ErrorCode = validateMemberBO.Error.ErrorCode;
					bo.Message = getString(R.string.level_memberid_not_found);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(
						null, ALERT_LOGOUT, bo, title,
						getString(android.R.string.ok));
					showDialogOnTop(dialog);
				} else {
					if (validateMemberBO.Status.equals("Active")) {
						String mustAgree = (String) validateMemberBO.AdditionalData
							.get("MustAgree");
						String currentVersion = (String) validateMemberBO.AdditionalData
							.get("CurrentVersion");
						String repId = (String) validateMemberBO.AdditionalData
							.get("RepId");
						// new Boolean(String) is true only for "true" in any case, so "TRUE" asks
						// for agreement while null or "yes" go straight to continueFlow.
						if (new Boolean(mustAgree)) {						
							// RepId must parse as an int; accepting the terms reaches continueFlow
							// through acceptAgreementListener.
							TermsAgreementDialogFragment taDialog = TermsAgreementDialogFragment
								.newInstance(Integer.parseInt(repId),
										currentVersion);
							taDialog
								.setAcceptAgreementListener(acceptAgreementListener);
							showDialogOnTop(taDialog);
						} else {
							continueFlow();
						}
					}else if (validateMemberBO.Status.equals("Inactive")){
						String title = getString(R.string.stencil__dialog_alert_title);
						Error bo = new Error();
						bo.ErrorCode = "0";
						bo.Message = getString(R.string.inactive_accout_message);
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
								null, ALERT_LOGOUT, bo, title,
								getString(android.R.string.ok));
						showDialogOnTop(dialog);
					}else {
						// An unknown status resends the check with forceIEPCall false.
						validateMember(false);
					}
				}
			} else {
				ValidateMember validateMember = gson.fromJson(response,	ValidateMember.class);
				// Comparisons are exact: only "True" counts as active and only "REP" passes the
				// type check; a non-REP member gets the invalid-member logout dialog.
				if(validateMember.IsActive.equals("True")){					
					if(validateMember.Type.equals("REP")){						
						if(validateMember.TermsAgreement.MustAgree){									
							TermsAgreementDialogFragment taDialog = TermsAgreementDialogFragment
								.newInstance(Integer.parseInt(validateMember.RepId),validateMember.TermsAgreement.CurrentVersion);
							taDialog.setAcceptAgreementListener(acceptAgreementListener);
							showDialogOnTop(taDialog);
						}else{
							continueFlow();								
						}
					}else{
						String title = getString(R.string.stencil__dialog_alert_title);
						Error bo = new Error();
						bo.ErrorCode = "0";
						bo.Message = getString(R.string.level_memberid_invalid);
						DialogFragment dialog = MyAlertDialogFragment.newInstance(
							null, ALERT_LOGOUT, bo, title,
							getString(android.R.string.ok));
						showDialogOnTop(dialog);
					}
				}else{					
					String title = getString(R.string.stencil__dialog_alert_title);
					Error bo = new Error();
					bo.ErrorCode = "0";
					bo.Message = getString(R.string.inactive_accout_message);
					DialogFragment dialog = MyAlertDialogFragment.newInstance(
						null, ALERT_LOGOUT, bo, title,
						getString(android.R.string.ok));
					showDialogOnTop(dialog);
				}
			}
		} else {
			String title = getString(R.string.stencil__dialog_alert_title);
			Error bo = new Error();
			bo.ErrorCode = "0";
			bo.Message = getString(R.string.level_memberid_not_found);
			DialogFragment dialog = MyAlertDialogFragment.newInstance(
				null, ALERT_LOGOUT, bo, title,
				getString(android.R.string.ok));
			showDialogOnTop(dialog);
		}
	}
	@Override
	public void onError(String messageType, Exception exception) {
		LOG.error("onError()", exception);
		Error error = new Error();
		error.ErrorCode = "0";
		error.Message = getString(R.string.stencil__authenticator_error);
		DialogFragment dialog = MyAlertDialogFragment.newInstance(error,
				getString(R.string.stencil__dialog_alert_title),
				getString(android.R.string.ok));
		showDialogOnTop(dialog);
		pinView.clearPin();
		
	}
	
	/**
	 * Shared by both terms dialogs; accepting continues exactly as if no agreement had been
	 * needed.
	 */
	TermsAgreementDialogFragment.AcceptAgreementListener acceptAgreementListener = new TermsAgreementDialogFragment.AcceptAgreementListener() {
		@Override
		public void acceptAgreement() {
			continueFlow();

		}

	};

	/**
	 * When the "rememberMePin" preference is set, the current time is stored under
	 * "timeVerifyUser" and committed synchronously before verifyUser() runs. After a local login
	 * it only finishes; otherwise needChangePin picks ChangePinActivity or CheckVersionActivity,
	 * and the screen then finishes.
	 */
	private void continueFlow() {

		SharedPreferences settings = PreferenceManager
				.getDefaultSharedPreferences(application);
		SharedPreferences.Editor prefEditor = settings.edit();

		if (settings.getBoolean("rememberMePin", false)) {
			prefEditor.putLong("timeVerifyUser", new Date().getTime());
			prefEditor.commit();
			verifyUser();
		}
		if(isLoginLocal)
			finish();
		else{
		if (needChangePin) {
			startActivity(new Intent(UnlockActivity.this,ChangePinActivity.class));
		} else {
			startActivity(new Intent(UnlockActivity.this,CheckVersionActivity.class));
		}
		finish();
		}
	}

}
