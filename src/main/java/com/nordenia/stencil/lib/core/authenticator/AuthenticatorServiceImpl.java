/*
 * Implements account authentication and management on top of the injected mobile library: named
 * and anonymous signup and login, password changes, activation codes and user message retrieval.
 * Login paths call the library and then updateClearances, which refreshes the cached clearance
 * list from the server and mirrors it as "realm|ring;" text in the local settings table, so
 * getClearances can rebuild it later without a server call. Member type, access level, currency,
 * country and language decisions all read that cached list. The language step of login may post a
 * set-clearances message and keeps a LanguageClearances JSON in the "Session" preferences. Profile
 * extensions such as AppVersion, autoPIN, email and CampaignData are written on the current
 * profile and only persisted when updateProfile is called; logins end by notifying the director.
 */
package com.nordenia.stencil.lib.core.authenticator;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.preference.PreferenceManager;

import com.google.gson.Gson;
import com.google.inject.Inject;
import com.nordenia.leaplibrary.api.MobileLibraryManager;
import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.GUID;
import com.nordenia.leaplibrary.impl.AccountAnonymousServiceImpl;
import com.nordenia.leaplibrary.impl.AccountHandlingServiceImpl;
import com.nordenia.leaplibrary.impl.AccountNamedServiceImpl;
import com.nordenia.leaplibrary.impl.LoginServiceImpl;
import com.nordenia.leaplibrary.impl.ProfileServiceImpl;
import com.nordenia.leaplibrary.impl.entities.Extension;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.Setting;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.messaging.api.MessagingModuleManager;
import com.nordenia.leaplibrary.messaging.api.delegates.UserMessageServiceDelegate;
import com.nordenia.leaplibrary.messaging.api.vo.MessageForUserVOList;
import com.nordenia.leaplibrary.messaging.api.vo.SubscriberMessageVO;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.networkbuilder.ui.enroll.entity.State;
import com.nordenia.networkbuilder.ui.tasks.MessengerTask;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.shopfactor.data.AffiliateResponse;
import com.nordenia.stencil.lib.R;
import com.nordenia.stencil.lib.core.account.entity.LanguageClearances;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;
import com.nordenia.stencil.lib.core.commons.CommonsService;
import com.nordenia.stencil.lib.core.database.SettingsDAO;
import com.nordenia.stencil.lib.core.database.SettingsDAOImp;
import com.nordenia.stencil.lib.core.director.DirectorService;
import com.nordenia.stencil.lib.core.director.TTAHelper;
import com.nordenia.stencil.lib.core.language.ComparatorLanguage;
import com.nordenia.stencil.lib.core.language.LanguageDN;
import com.nordenia.stencil.lib.core.provider.DatabaseOpenHelper;
import com.nordenia.stencil.lib.core.provider.StencilContentUri;
import com.nordenia.stencil.lib.ui.dynamiccatalogs.CartPreferences;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthenticatorServiceImpl extends com.nordenia.stencil.lib.core.director.Module implements AuthenticatorService {
	/**
	 * Passed to the Module base constructor as this module's priority.
	 */
	private static final int PRIORITY = 1;
	private static final String TYPESTRING = "String";

	private static final String EXTENSIONKEY_AUTOPIN = "autoPIN";
	private static final String EXTENSIONKEY_APPVERSION = "AppVersion";
	private static final String VALUETRUE = "true";
	private static final String VALUEFALSE = "false";
	private static final String EXTENSION_EXPIRATION_DATE = "purchaseExpirationDate";
	private static final String EXTENSION_EMAIL = "email";


	/**
	 * Configuration read once from string resources in the constructor; the account and
	 * application codes scope every extension, setting and library call made here.
	 */
	private final String configAccountCode;
	private final String configActivationCode;
	private final String configApplicationCode;
	private final String configApplicationVersion;
	private final String configRequestAccessUrl;
	private final String configSetClearancesMessageType;

	/**
	 * Resource flags: languageActivate enables the language-clearance step in login, hasCampaign
	 * enables updateCampaign after login.
	 */
	private boolean languageActivate; 
	private boolean hasCampaign;
	private boolean disableDownload;
	
	@Inject
 private AuthenticatorService authenticatorService; 
	@Inject
	private DatabaseOpenHelper dataBaseOpenHelper;
	@Inject
	private Context context;
	@Inject
	private MobileLibraryManager mobileLibraryManager;
	@Inject
	private MessagingModuleManager messagingModuleManager;
	@Inject
	private CommonsService commonModuleManager;
	@Inject
	TTAHelper ttaService;
	/**
	 * Cached clearances; stays null until updateClearances, getClearances or notifyLoginAutomatic
	 * fills it, and several getters iterate it directly, so they depend on one of those having run
	 * first.
	 */
	private ClearanceLevelVOList clearances;
	/**
	 * Set to true by the anonymous signup and login methods and to false by the named ones;
	 * isAnonymousUser reports it.
	 */
	private boolean isAnnonymous = false;
	//States used to resolve affiliate state descriptions
	private final ArrayList<State> states = new ArrayList<State>();


	private final DirectorService director;

	private Application application;

	/**
	 * Registers itself with the director before any other field is set, then copies configuration
	 * from the application's resources.
	 */
	@Inject
	public AuthenticatorServiceImpl(DirectorService director, Application application) {
		super(PRIORITY);

		director.addModule(this);
		this.director = director;
		this.application = application;

		this.configAccountCode = application.getString(R.string.ACCOUNT_CODE);
		this.configActivationCode = application.getString(R.string.ACTIVATION_CODE);
		this.configApplicationCode = application.getString(R.string.APPLICATION_CODE);
		this.configApplicationVersion = application.getString(R.string.APPLICATION_VERSION);
		this.configRequestAccessUrl = application.getString(R.string.APPREQUEST_ACCESSURL);
		this.configSetClearancesMessageType = application.getString(R.string.SETCLEARANCES_MESSAGETYPE);
		this.languageActivate = application.getResources().getBoolean(R.bool.STENCIL_LANGUAGE_ACTIVATE);
		this.hasCampaign = application.getResources().getBoolean(R.bool.STENCIL_USE_AFFILIATES);
		this.disableDownload = false;
	}

	
	/**
	 * Must run before messaging calls so the library manager knows the messaging module.
	 */
	public void prepare() {
		mobileLibraryManager.registerModule(messagingModuleManager);
	}


	/**
	 * Returns one entry per locally stored profile that has an email; profiles with a null email
	 * are skipped.
	 */
	public List<String> localUsers() throws LeapException {
		List<String> userList = new ArrayList<String>();
		ProfileService profileService = mobileLibraryManager.getProfileService();
		SubscriberInfoVOList subscriberInfoVOList = profileService.localProfileEmailList();

		for(SubscriberInfoVO subscriberInfoVO : subscriberInfoVOList){
			String email = subscriberInfoVO.email;
			if (email != null) {
				// When the LOGIN_FIELD resource is "firstPartOfEmail", only the text before the
				// first '@' is kept, so the list matches what the user types as a login name.
				if(context.getString(R.string.LOGIN_FIELD).equals("firstPartOfEmail")) 
				{
					email = email.substring(0, email.indexOf("@"));
				}
				userList.add(email);
			}
		}

		return userList;
	}


	public String localProfile() throws LeapException {
		ProfileService profileService = mobileLibraryManager.getProfileService();
		return profileService.getCurrentSubscriber();
	}
	
	public boolean isLogged() throws LeapException{
		ProfileService profileService = mobileLibraryManager.getProfileService();
		return profileService.isLogged();
	}



	/**
	 * Checks the name within the configured account only; errors whose domain matches the checked
	 * value are logged through the TTA helper and every error is rethrown.
	 */
	public boolean usernameInUse(String username) throws LeapException {
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();

			return accountNamedService.isEmailInUse(username, configAccountCode);
		} catch (LeapException ex) {
			if (ex.domain.equals("LeapCentral"))
				ttaService.sendLog("Error", ex.description, "", "", "", "");
			throw ex;
		}
	}

	/**
	 * Signs up a named user, logs in through login(email, pin), then stores the email extension
	 * and adds autoPIN=false if the profile lacks it before saving the profile.
	 */
	public void signup(String firstName, String lastName, String pin, String email,  String activationCode, String memberId, JSONArray jsonClearances) throws LeapException {
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();

			accountNamedService.signup(email, firstName, lastName, pin, "", "", configAccountCode, activationCode, memberId, jsonClearances);
		} catch (LeapException ex) {
			if (ex.domain.equals("LeapCentral"))
			{
				ttaService.sendLog("Error", ex.description, "", "", "", "");

				// For error codes 6 or 19 the signup error is not rethrown: it tries a direct
				// login with "email#accountCode" and activates the configured account if the
				// profile has no subscribed account for it; failures of that attempt are only
				// printed and control continues to the login below.
				if (ex.code == 6 || ex.code == 19) {
					ex.printStackTrace();
					try {
						ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();

						Profile profile = profileServiceSync.subscriberLogin(email + "#" + configAccountCode, pin, "NordeNia");

						if (profile != null) {
							profileServiceSync.setLogged(true);

							// Account activation
							// If the subscriber doesn't have a subscribed account for this account
							boolean existaSubscribedAccount = false;
							for (SubscribedAccount sa : profile.subscribedAccounts)
								if (sa.accountCode.equals(configAccountCode))
									existaSubscribedAccount = true;
							if (!existaSubscribedAccount) {
								AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
								accountHandlingService.activateAccount(configAccountCode, activationCode, memberId, null);
							}
						}
					} catch (Exception ex2) {
						ex2.printStackTrace();
					}
				} else {
					throw ex;
				}
			} else {
				throw ex;
			}
		}

		// Runs the full two-argument login, so clearances, version extension, language and
		// campaign steps all happen before the extensions below are written.
		login(email, pin);

		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        ExtensionVO extensionEmail = this.createExtension(EXTENSION_EMAIL,"string",email);
        profile.writeExtension((Extension)extensionEmail);


        ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
		// Adds autoPIN only when missing, so an existing value is kept; login returns false when
		// this value is "false".
		ExtensionVO autoPinExtension  = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if (autoPinExtension == null) {
			autoPinExtension = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profile.writeExtension((Extension) autoPinExtension);
		}
		profileService.updateProfile(profile);


		director.notifyLogin(profile.subscriberId);
		isAnnonymous = false;
	}

	/**
	 * Creates an anonymous account and logs in with the returned GUID without remembering the PIN;
	 * the caller must keep the GUID to log in again.
	 */
	public String anonymousSignupAndLogin(String pin, String activationCode, JSONArray jsonClearances) throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();

		String guid = aas.signup(pin, configAccountCode, activationCode, jsonClearances);

		aas.login(guid, configAccountCode, pin, false);
		isAnnonymous = true;
		return guid;
	}

	/**
	 * Only creates the account; no login happens, yet the anonymous flag is still set.
	 */
	public String anonymousSignup(String pin, String activationCode, JSONArray jsonClearances) throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		String guid = aas.signup(pin, configAccountCode, activationCode, jsonClearances);
        isAnnonymous = true;
		return guid;
	}

	/**
	 * Logs in without refreshing clearances or notifying the director; use anonymousLoginAndNotify
	 * when those are needed.
	 */
	public void anonymousLogin(String guid, String pin, boolean rememberPin) throws LeapException {
		AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
		aas.login(guid, configAccountCode, pin,  rememberPin);
		isAnnonymous = true;
        CartPreferences.resetPartyAndOrderId(context);
	}

    /**
     * Same login as anonymousLogin, then refreshes clearances (and campaigns when enabled) before
     * notifying the director with the current subscriber id.
     */
    public void anonymousLoginAndNotify(String guid, String pin, boolean rememberPin) throws LeapException {
        AccountAnonymousServiceImpl aas = new AccountAnonymousServiceImpl();
        aas.login(guid, configAccountCode, pin,  rememberPin);
        updateClearances();
		if (hasCampaign)
		{
			updateCampaign();
		}
        Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
        director.notifyLogin(profile.subscriberId);
        isAnnonymous = true;
        CartPreferences.resetPartyAndOrderId(context);
    }

	/**
	 * Queries the server each time rather than the cache; on a library error the empty list makes
	 * it return false.
	 */
	public boolean hasClearances() {
		ClearanceLevelVOList clearanceLevelVOList = new ClearanceLevelVOList();
		boolean hasClearances;

		try {
			AccountHandlingServiceImpl accountHandlingService = new AccountHandlingServiceImpl();
			clearanceLevelVOList = accountHandlingService.getClearances(configAccountCode);
		} catch (LeapException e) {
			e.printStackTrace();
		}

		hasClearances = clearanceLevelVOList.size() > 0 ? true : false;
		return hasClearances;
	}

	/**
	 * Assigns the Public realm at ring 0 to an anonymous subscriber, whose email is formed as
	 * "anonymous" + GUID + "#" + account code.
	 */
	public void setupClearances(String subscriberGuid, String subscriberName) throws LeapException, JSONException {
		// Reduces the millisecond clock modulo 4294967296 so the value that seeds the message GUID
		// stays below that bound.
		long time = System.currentTimeMillis() % 4294967296L;
		String id = (new GUID(time)).toString();

		// Clearances
		JSONObject jsonClearance = new JSONObject();
		jsonClearance.put("Action", "Assign");
		jsonClearance.put("Realm", "Public");
		jsonClearance.put("Ring", "0");

		JSONArray jsonClearances = new JSONArray();
		jsonClearances.put(jsonClearance);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Clearances", jsonClearances);
		jsonObject.put("RegionMissing", "false");
		jsonObject.put("SubscriberEmail", "anonymous" + subscriberGuid + "#" + configAccountCode);
		jsonObject.put("SubscriberName", subscriberName);

		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(id);
		subscriberMessageVO.setMessageType(configSetClearancesMessageType);
		// A TTL of 0 is set on the message along with JSON encoding; the content carries the
		// Clearances array and subscriber identity.
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date()); // now

		MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
		messagingService.sendMessage(subscriberMessageVO);
		// Reloads the cache after sending so later getters see whatever the server now reports.
		updateClearances();
	}

	/**
	 * Assigns one clearance with the given realm and ring; login uses this to request a language
	 * realm at ring "0".
	 */
	public void setupClearances(String subscriberEmail, String subscriberName, String realm, String ring) throws LeapException, JSONException {
		long time = System.currentTimeMillis() % 4294967296L;
		String id = (new GUID(time)).toString();

		// Clearances
		JSONObject jsonClearance = new JSONObject();
		jsonClearance.put("Action", "Assign");
		jsonClearance.put("Realm", realm);
		jsonClearance.put("Ring", ring);

		JSONArray jsonClearances = new JSONArray();
		jsonClearances.put(jsonClearance);
		JSONObject jsonObject = new JSONObject();
		jsonObject.put("Clearances", jsonClearances);
		jsonObject.put("RegionMissing", "false");
		jsonObject.put("SubscriberEmail", subscriberEmail);
		jsonObject.put("SubscriberName", subscriberName);

		SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
		subscriberMessageVO.setId(id);
		subscriberMessageVO.setMessageType(configSetClearancesMessageType);
		subscriberMessageVO.setTtl(0);
		subscriberMessageVO.setMessageEncoding("json");
		subscriberMessageVO.setContent(jsonObject.toString());
		subscriberMessageVO.setPostedAt(new Date()); // now

		MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
		messagingService.sendMessage(subscriberMessageVO);
		updateClearances();
	}

	/**
	 * Sends the caller's clearance array as is; an empty array sends nothing and leaves the cache
	 * untouched.
	 */
	public void setupClearances(String subscriberEmail, String subscriberName,  JSONArray jsonClearances) throws LeapException, JSONException {
		if (jsonClearances.length() != 0) {
			long time = System.currentTimeMillis() % 4294967296L;
			String id = (new GUID(time)).toString();

			JSONObject jsonObject = new JSONObject();
			jsonObject.put("Clearances", jsonClearances);
			jsonObject.put("RegionMissing", "false");
			jsonObject.put("SubscriberEmail", subscriberEmail);
			jsonObject.put("SubscriberName", subscriberName);

			SubscriberMessageVO subscriberMessageVO = new SubscriberMessageVO();
			subscriberMessageVO.setId(id);
			subscriberMessageVO.setMessageType(configSetClearancesMessageType);
			subscriberMessageVO.setTtl(0);
			subscriberMessageVO.setMessageEncoding("json");
			subscriberMessageVO.setContent(jsonObject.toString());
			subscriberMessageVO.setPostedAt(new Date()); // now

			MessagingServiceImpl messagingService = messagingModuleManager.getMessagingService();
			messagingService.sendMessage(subscriberMessageVO);
			updateClearances();
		}
	}

	/**
	 * The first cached clearance whose realm is "Promoter" or "Customer" decides, so list order
	 * matters when both exist; null when neither is present.
	 */
	public String getMemberType() {
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			if (clearanceLevelVO.realm.equals("Promoter")) {
				return "Promoter";
			} else if (clearanceLevelVO.realm.equals("Customer")) {
				return "Customer";
			}
		}
		return null;
	}

	/**
	 * Works like getMemberType for the "Std" and "Pro" realms; null when neither is present.
	 */
	public String getAccessLevel() {
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			if (clearanceLevelVO.realm.equals("Std")) {
				return "Std";				
			} else if (clearanceLevelVO.realm.equals("Pro")) {
				return "Pro";
			}
		}
		return null;
	}

	/**
	 * Builds a setting scoped to the configured application code; nothing is stored until
	 * writeSetting is called.
	 */
	public SettingVO createSetting(String key, String type, String value) throws LeapException {
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

		SettingVO result = profile.createSettingVO();
		result.setApplication(configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);

		return result;
	}

	/**
	 * Writes the setting into the current profile and persists it through updateProfile.
	 */
	public void writeSetting(SettingVO setting) throws LeapException {
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		profile.writeSetting((Setting) setting);

		((ProfileServiceImpl) mobileLibraryManager.getProfileService()).updateProfile(profile);
	}

	/**
	 * Returns the first setting matching both the application code and key, or null.
	 */
	public SettingVO getSetting(String key) throws LeapException {
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

		List<Setting> settings = profile.settings;
		for(Setting vo : settings)
			if (vo.getApplication().equals(configApplicationCode))
				if (vo.getKey().equals(key))
					return vo;

		return null;
	}

	/**
	 * Builds an extension scoped to both account and application code; callers must write it to a
	 * profile and save the profile.
	 */
	public ExtensionVO createExtension(String key, String type, String value) throws LeapException {
		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();

		ExtensionVO result = profile.createExtensionVO();
		result.setAccountCode(configAccountCode);
		result.setApplication(configApplicationCode);
		result.setKey(key);
		result.setType(type);
		result.setValue(value);

		return result;
	}

	/**
	 * Records the installed versionCode in the "currentversion" settings row, then refreshes the
	 * clearance cache and mirrors it to the "clearances" row.
	 */
	public void updateClearances() {
		try {
			SQLiteDatabase database = dataBaseOpenHelper.getWritableDatabase();
			SettingsDAO settingsDAO = new SettingsDAOImp(database);
			String currentversion = settingsDAO.getValue("currentversion");
			int mCurrentVersionCode = context.getPackageManager()
					.getPackageInfo(context.getPackageName(), 0).versionCode;
			// An empty stored version means first run, so the row is inserted rather than updated.
			if (currentversion.equals("")) {				
				// Insert new version code into the settings table
				settingsDAO.insert("currentversion", String.valueOf(mCurrentVersionCode));				
			} else {
				// Only an upgrade is recorded and logged with old and new codes; an equal or lower
				// stored value changes nothing.
				if (Integer.parseInt(currentversion) < mCurrentVersionCode) {											
					// Update new version code in the settings table
					settingsDAO.update("currentversion", String.valueOf(mCurrentVersionCode));
					ttaService.sendLog("ChangeVersion", "", "", "", currentversion, String.valueOf(mCurrentVersionCode));
				} 
			}	
			// Reset first so a failed server call leaves an empty list rather than stale
			// clearances.
			clearances = new ClearanceLevelVOList();
			try {
				AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();
				clearances = accountHandlingService.getClearances(configAccountCode);
			} catch (Exception ex) {
				ex.printStackTrace();
			}

			settingsDAO.getValues("clearances");
			String values = "";
			// Serializes each clearance as "realm|ring;", e.g. Public ring 0 and Pro ring 1 give
			// "Public|0;Pro|1;", which getClearances parses back.
			for (ClearanceLevelVO clearanceLevelVO : clearances) {
				values +=  clearanceLevelVO.realm + "|" + clearanceLevelVO.ring + ";";
			}

			// Delete then insert replaces the single "clearances" row; an empty cache stores an
			// empty string.
			settingsDAO.delete("clearances");
			settingsDAO.insert("clearances", values);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Matches on account code and key only, not application code, unlike getSetting.
	 */
	public ExtensionVO getExtension(Profile profile, String key) {
		for(Extension vo : profile.extensions)
			if (vo.getAccountCode().equals(configAccountCode))
				if (vo.getKey().equals(key))
					return vo;

		return null;
	}

	/**
	 * Named login that does not remember the password and skips clearance refresh and director
	 * notification.
	 */
	public void signupLogin(String username, String password) throws LeapException {
		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
		accountNamedService.login(username, configAccountCode, password, false);
		isAnnonymous = false;
        CartPreferences.resetPartyAndOrderId(context);
	}

	/**
	 * Checks credentials against local data only; the anonymous flag and cart ids are reset before
	 * the result is known, so they change even when it returns false.
	 */
	public boolean loginLocal(String username, String password) {
		LoginServiceImpl loginServiceSync = new LoginServiceImpl();

		isAnnonymous = false;
        CartPreferences.resetPartyAndOrderId(context);
		return loginServiceSync.loginLocal(username, password, configAccountCode,"", 1);
	}

	/**
	 * Same flow as login(username, password) except that the library login uses the given account
	 * code and campaigns are not updated; extension lookups still use the configured account code.
	 */
	public boolean login(String username, String password, String accountCode) throws LeapException {
		
		boolean needChangeExtension = true;

		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
		accountNamedService.login(username, accountCode, password, true);
		updateClearances();

		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		
		boolean needUpdateProfile = false;
		// Keeps an AppVersion extension equal to the configured version; the profile is saved only
		// when it was missing or differed.
		ExtensionVO checkVersionExtension = getExtension(profile, EXTENSIONKEY_APPVERSION);
		//write Checkversion extension
		if (checkVersionExtension== null) {
			needUpdateProfile = true;
			checkVersionExtension = createExtension(EXTENSIONKEY_APPVERSION, TYPESTRING, configApplicationVersion);

			try {
				profile.writeExtension((Extension) checkVersionExtension);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		} else if (!checkVersionExtension.getValue().equals(configApplicationVersion)) {
			needUpdateProfile = true;
			checkVersionExtension.setValue(configApplicationVersion);			
		}
				
		if (needUpdateProfile) {
			try {
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
				profileService.updateProfile(profile);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		
		//read autopin extension
		ExtensionVO autoPinExtension  = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		// Returns true unless an autoPIN extension exists with value "false".
		if(autoPinExtension != null) {		
			if (autoPinExtension.getValue().equals(VALUEFALSE)) {
				needChangeExtension = false;					
			}
		}
		
		// Language step: find which configured languages the user already holds a clearance for,
		// request one for the device language if none, and keep the result in "Session"
		// preferences.
		if (languageActivate) {
			String[] langIsos = context.getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
			List<LanguageDN> languagesSort = this.sortListLanguange(langIsos);
			int maxLanguages =  context.getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
			// Skipped when the max-count resource is zero or less or no language codes are
			// configured.
			if (maxLanguages > 0 && langIsos.length > 0) {
				SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				Gson gson = new Gson();
				// Missing preferences parse from "{}", so the object then starts with the
				// LanguageClearances defaults.
				LanguageClearances mLanguageClearances = gson.fromJson(preferences.getString("languageJson", "{}"), LanguageClearances.class);
				boolean hasLanguageClearance = false;
				// A language matches when some clearance realm equals its display name in US
				// English, e.g. "fr" gives "French"; EN_US gets " USA" appended to match its
				// realm.
				for (LanguageDN languageDN : languagesSort) {
					Locale locale = new Locale(languageDN.langIso);
					String localeDisplayLanguage = locale.getDisplayLanguage(Locale.US);
					if(languageDN.langIso.equalsIgnoreCase("EN_US"))
					{
						localeDisplayLanguage +=" USA"; 
					}
                    for (ClearanceLevelVO clearance : clearances) {
                        if (clearance.realm.equals(localeDisplayLanguage)) {
							hasLanguageClearance = true;
							mLanguageClearances.DownloadableIsos.add(languageDN.langIso);
							break;
						}
					}
					// Once any match is found and a home filter is already stored, the scan stops
					// early.
					if (hasLanguageClearance && !mLanguageClearances.HomeFilter.equals("")) {
						break;
					}
				}
				// With no matching clearance, requests one for the device language via getLanguage
				// and makes the device language the home filter and a downloadable iso.
				if (!hasLanguageClearance)
				{
					try {
						String language = getLanguage(langIsos);
						setupClearances(profile.email, profile.firstName + " " + profile.lastName, language, "0");
						mLanguageClearances.HomeFilter = Locale.getDefault().getLanguage();
						mLanguageClearances.DownloadableIsos.add(Locale.getDefault().getLanguage());
						preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				// If no home filter is set yet, the first downloadable iso becomes the home
				// filter.
				if (mLanguageClearances.HomeFilter.equals(""))
				{
					mLanguageClearances.HomeFilter = mLanguageClearances.DownloadableIsos.get(0);
					preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
				}
			}
		}

		// Listeners are notified only after profile, clearance and language updates finish.
		director.notifyLogin(profile.subscriberId);

		reviewAttribution();

		isAnnonymous = false;

        CartPreferences.resetPartyAndOrderId(context);

		return needChangeExtension;
	}

	/**
	 * Named login with the configured account code; returns whether the autoPIN flow is still
	 * needed (see the autoPIN check).
	 */
	public boolean login(String username, String password) throws LeapException {
		
		boolean needChangeExtension = true;

		AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
		accountNamedService.login(username, configAccountCode, password, true);
		updateClearances();

		Profile profile = mobileLibraryManager.getProfileService().getCurrentProfile();
		
		boolean needUpdateProfile = false;
		ExtensionVO checkVersionExtension = getExtension(profile, EXTENSIONKEY_APPVERSION);
		//write Checkversion extension
		if (checkVersionExtension== null) {
			needUpdateProfile = true;
			checkVersionExtension = createExtension(EXTENSIONKEY_APPVERSION, TYPESTRING, configApplicationVersion);

			try {
				profile.writeExtension((Extension) checkVersionExtension);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		} else if (!checkVersionExtension.getValue().equals(configApplicationVersion)) {
			needUpdateProfile = true;
			checkVersionExtension.setValue(configApplicationVersion);			
		}
				
		if (needUpdateProfile) {
			try {
				ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
				profileService.updateProfile(profile);
			} catch (LeapException e) {
				e.printStackTrace();
			}
		}
		
		//read autopin extension
		ExtensionVO autoPinExtension  = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if(autoPinExtension != null) {		
			if (autoPinExtension.getValue().equals(VALUEFALSE)) {
				needChangeExtension = false;					
			}
		}
		
		if (languageActivate) {
			String[] langIsos = context.getResources().getStringArray(R.array.STENCIL_LANGUAGE_CODES);
			List<LanguageDN> languagesSort = this.sortListLanguange(langIsos);
			int maxLanguages =  context.getResources().getInteger(R.integer.STENCIL_MAX_CAMPAING);
			if (maxLanguages > 0 && langIsos.length > 0) {
				SharedPreferences preferences = context.getSharedPreferences("Session", Context.MODE_PRIVATE);
				Gson gson = new Gson();
				LanguageClearances mLanguageClearances = gson.fromJson(preferences.getString("languageJson", "{}"), LanguageClearances.class);
				boolean hasLanguageClearance = false;
				for (LanguageDN languageDN : languagesSort) {
					Locale locale = new Locale(languageDN.langIso);
					String localeDisplayLanguage = locale.getDisplayLanguage(Locale.US); 
					if(languageDN.langIso.equalsIgnoreCase("EN_US"))
					{
						localeDisplayLanguage +=" USA"; 
					}
					for (ClearanceLevelVO vo : clearances) {
						if (vo.realm.equals(localeDisplayLanguage)) {
							hasLanguageClearance = true;
							mLanguageClearances.DownloadableIsos.add(languageDN.langIso);
							break;
						}
					}
					if (hasLanguageClearance && !mLanguageClearances.HomeFilter.equals("")) {
						break;
					}
				}
				if (!hasLanguageClearance)
				{
					try {
						String language = getLanguage(langIsos);
						setupClearances(profile.email, profile.firstName + " " + profile.lastName, language, "0");
						mLanguageClearances.HomeFilter = Locale.getDefault().getLanguage();
						mLanguageClearances.DownloadableIsos.add(Locale.getDefault().getLanguage());
						preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
					} catch (JSONException e) {
						e.printStackTrace();
					}
				}
				if (mLanguageClearances.HomeFilter.equals(""))
				{
					mLanguageClearances.HomeFilter = mLanguageClearances.DownloadableIsos.get(0);
					preferences.edit().putString("languageJson", gson.toJson(mLanguageClearances)).apply();
				}
			}
		}

		// Campaign data is fetched only on this overload and only when the affiliate flag is set.
		if(hasCampaign)
		{
			updateCampaign();
		}
		director.notifyLogin(profile.subscriberId);

		reviewAttribution();

		isAnnonymous = false;

		// The cart party and order ids are kept when the cashCarry resource is true.
		if (!application.getResources().getBoolean(R.bool.cashCarry)) {
            CartPreferences.resetPartyAndOrderId(context);
        }

		return needChangeExtension;
	}
	
	/**
	 * Returns the device language's US-English name when its code matches a configured iso
	 * ignoring case, e.g. device "de" with "DE" configured gives "German"; otherwise "English".
	 */
	private String getLanguage(String[] langIsos) {
		String lang = "English";
		String locale = Locale.getDefault().getLanguage();
		for (String langIso : langIsos)
		{
			if (langIso.equalsIgnoreCase(locale))
			{
				lang  = Locale.getDefault().getDisplayLanguage(Locale.US);
			}
		}
		return lang;
	}


	/**
	 * Builds LanguageDN entries holding a localized display name, a US-English name and the iso,
	 * then sorts them with ComparatorLanguage.
	 */
	private  List<LanguageDN> sortListLanguange (String[] langIsos) {
		List<LanguageDN> listLanguage = new ArrayList<>();

		for (String iso:langIsos)
		{
			LanguageDN language = new LanguageDN();
			Locale locale;
			// EN_US is built from the "EN" locale with " USA" added to both names.
			if(iso.equals("EN_US"))
			{
				locale = new Locale("EN");
				language.dn = locale.getDisplayName() + " USA";
				language.dnClearance = locale.getDisplayName(Locale.US) + " USA";
			}
			else
			{
				locale = new Locale(iso);
				language.dn = locale.getDisplayName();
				language.dnClearance = locale.getDisplayName(Locale.US);
			}

			// Capitalizes the first character of the localized name, e.g. "français" becomes
			// "Français".
			language.dn = language.dn.substring(0, 1).toUpperCase() + language.dn.substring(1);
			language.langIso = iso;
			listLanguage.add(language);
		}
		ComparatorLanguage comparatorLanguage = new ComparatorLanguage();
		Collections.sort(listLanguage, comparatorLanguage);

		return listLanguage;
	}

	/**
	 * Sends the attribution log at most once: it requires a registered campaign, and after sending
	 * it marks "sentAttributionLog" in "Session" preferences.
	 */
	private void reviewAttribution() {
		SharedPreferences session = context.getSharedPreferences("Session",android.content.Context.MODE_PRIVATE);
		boolean isCampaignRegistered = session.getBoolean("isCampaignRegistered", false);
		boolean sentAttributionLog = session.getBoolean("sentAttributionLog", false);
		if (isCampaignRegistered && !sentAttributionLog) {
			Profile profile = null;
			try {
				profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			} catch (LeapException e) {
				e.printStackTrace();
			}
			if (profile != null) {
				ttaService.sendLog("UseFeature", "Attribution", session.getString("attributionId", ""), "action=attribute;name=" + profile.firstName + " " + profile.lastName + ";email=" + profile.email + ";", "", "");
				SharedPreferences.Editor editor = session.edit();
				editor.putBoolean("sentAttributionLog", true);
				editor.commit();
			}
		}
	}


	/**
	 * Used when the library is already logged in: loads clearances (from the local row if the
	 * cache is null), fires the library "Login" event and notifies the director; library errors
	 * are only printed.
	 */
	public void notifyLoginAutomatic() {
		Profile profile = null;
		try {
			clearances = getClearances();
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			mobileLibraryManager.executeEvent("Login", null);
			director.notifyLogin(profile.subscriberId);
		} catch (LeapException e) {
			e.printStackTrace();
		}
		
	}

	/**
	 * Empty body; calls have no effect.
	 */
	public void executePoissonPill(String subscriberId) {
		
	}

	public void notifyLogin(String subscriberId) {
		
	}


	/**
	 * Delegates with a null email, so the email extension is left unchanged.
	 */
	public void changePassword(String newPassword, String confirmPassword)
			throws LeapException {
		changePasswordAndEmail(newPassword, confirmPassword, null);
	}
	
	/**
	 * Changes the password, then forces autoPIN to "false", optionally writes the email extension,
	 * and saves the profile once.
	 */
	public void changePasswordAndEmail(String newPassword, String confirmPassword, String email)
			throws LeapException {
		ProfileServiceImpl profileService;
		try {
			profileService= (ProfileServiceImpl) mobileLibraryManager.getProfileService();
			profileService.changePassword(newPassword, confirmPassword);
		} catch (LeapException ex) {
			if (ex.domain.equals("LeapCentral"))
				ttaService.sendLog("Error", ex.description, "", "", "", "");
			throw ex;
		}		
		

		Profile profile = profileService.getCurrentProfile();
		ExtensionVO autoPinExtension  = getExtension(profile, EXTENSIONKEY_AUTOPIN);
		if (autoPinExtension == null) {
			autoPinExtension = createExtension(EXTENSIONKEY_AUTOPIN, TYPESTRING, VALUEFALSE);
			profile.writeExtension((Extension) autoPinExtension);
		} else if(!autoPinExtension.getValue().equals(VALUEFALSE)){
			autoPinExtension.setValue(VALUEFALSE);
		}
		
		// A null email skips the email extension entirely.
		if(email != null) {
		ExtensionVO extensionEmail = createExtension(EXTENSION_EMAIL,"string",email);
		profile.writeExtension((Extension)extensionEmail);
		}
		
		profileService.updateProfile(profile);
	}

	/**
	 * Asks the library to reset the password for the email in the configured account; errors are
	 * logged when their domain matches and rethrown.
	 */
	public void recoverPassword(String email) throws LeapException {
		try {
			AccountNamedServiceImpl accountNamedService = (AccountNamedServiceImpl) mobileLibraryManager.getAccountNamedService();
			accountNamedService.resetPassword(email, configAccountCode, "");
		} catch (LeapException ex) {
			if (ex.domain.equals("LeapCentral"))
				ttaService.sendLog("Error", ex.description, "", "", "", "");
			throw ex;
		}
	}

	
	/**
	 * Forwards both asynchronous outcomes to the callback; a synchronous library error is wrapped
	 * in a LeapError and reported as a failure, and a null callback silences all results.
	 */
	public void getMessagesToUser(final ReadMessagesToUserCallback callback) {
		try {
			messagingModuleManager.getUserMessageService().getMessagesToUser(new UserMessageServiceDelegate() {
				
				public void getMessagesToUserSuccessful(MessageForUserVOList messageForUserVOList) {
					if (callback != null)
						callback.readMessagesToUserSuccessful(messageForUserVOList);
				}
				
				public void getMessagesToUserFailed(LeapError error) {
					if (callback != null)
						callback.readMessagesToUserFailed(error);
					
				}
			});
		} catch (LeapException leapException) {
			if (callback != null)
				callback.readMessagesToUserFailed(new LeapError(leapException));
		}
	}


	/**
	 * True when no activation code is configured in resources.
	 */
	public boolean needValidateActivationCode() {
		return configActivationCode == null || configActivationCode.equals("") ? true : false;
	}


	/**
	 * Validates against the configured account; errors are logged when their domain matches and
	 * rethrown.
	 */
	public boolean validateActivationCode(String activationCode) throws LeapException {
		try {
			AccountHandlingServiceImpl accountHandlingService = (AccountHandlingServiceImpl) mobileLibraryManager.getAccountHandlingService();
			return accountHandlingService.validateActivationCode(activationCode, configAccountCode);
		} catch (LeapException ex) {
			if (ex.domain.equals("LeapCentral"))
				ttaService.sendLog("Error", ex.description, "", "", "", "");
			throw ex;
		}
	}


	public String getActivationCode() {
		return configActivationCode;
	}


	public String getRequestAccessUrl() {
		return configRequestAccessUrl;
	}


	/**
	 * Lazily rebuilds the cache from the "clearances" settings row, using the second element of
	 * the stored row as the "realm|ring;" text; a non-null cache is returned without touching
	 * storage.
	 */
	public ClearanceLevelVOList getClearances() {
		if (clearances == null) {
			clearances = new ClearanceLevelVOList();
			
			SQLiteDatabase database = dataBaseOpenHelper.getWritableDatabase();
			SettingsDAO settingsDAO = new SettingsDAOImp(database);
			
			String[] storedClearances = settingsDAO.getValues("clearances");
			
			// No stored row leaves an empty list; an empty string also returns the empty list.
			if (storedClearances.length > 0) {
				String values = storedClearances[1];
				// clearances are empty
				if (values.length() == 0) {
					return clearances;
				}
				
				// Splitting "Public|0;Pro|1;" on ";" gives "Public|0" and "Pro|1"; the trailing
				// separator adds no element.
				String[] clearancesSetting = values.split(";");
				for (int i = 0; i < clearancesSetting.length; i++) {
					ClearanceLevelVO clearanceLevelVO = new ClearanceLevelVO();
					// The bar is escaped because split takes a regex; the part after it is parsed
					// as the integer ring.
					String[] valueInternal = clearancesSetting[i].split("\\|");
					if (valueInternal.length > 0) {
						clearanceLevelVO.realm = valueInternal[0];
						clearanceLevelVO.ring = Integer.parseInt(valueInternal[1]);
						clearances.add(clearanceLevelVO);
					}
				}
				
			}
		}

		return clearances;
	}

	/**
	 * Looks up each cached clearance realm in the "CurrencyMap" setting, parsed as JSON into a
	 * realm-to-code map, and returns the first code found; "$" when none match.
	 */
	public String getCurrencyCode() {
		for (ClearanceLevelVO clearance : clearances) {
			try {
				String jsonCodes = commonModuleManager.getValueFromSettings("CurrencyMap");
				Gson gson = new Gson();
				HashMap currencies = gson.fromJson(jsonCodes, HashMap.class);

				String currencycode = (String) currencies.get(clearance.realm);
				if (currencycode != null) {
					return currencycode;
				}
			} catch (Exception ex) {
				ex.printStackTrace();
			}
		}

		return "$";
	}

	/**
	 * Checks whether the purchase expiration date has passed; if so, disables downloads and returns true
	 */
	@Override
	public boolean validatePurchaseExpiration() {
		// Reset at the start so each call recomputes the flag from the profile.
		this.disableDownload = false;
		SimpleDateFormat formatDate = new SimpleDateFormat( "MM/dd/yyyy HH:mm:ss" , Locale.getDefault());
		Profile profile = null;
		try {
			profile = mobileLibraryManager.getProfileService().getCurrentProfile();
			for (int ix = 0; ix < profile.extensions.size(); ix++) {
				Extension extension = profile.extensions.get(ix);
				if (extension.getAccountCode().equals(configAccountCode)) {
					if (extension.getApplication().equals(configApplicationCode)) {
						if (extension.getKey().equals(EXTENSION_EXPIRATION_DATE)) {
								// The stored value is read as "yyyy-MM-dd HH:mm:ss" and
								// re-formatted as "MM/dd/yyyy HH:mm:ss" in the device locale for
								// storage.
								DateFormat df = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
								Date extensionValue;
								try {
									extensionValue = df.parse(extension.getValue());
									String dateInitiString = formatDate.format(extensionValue);
									Date currentDate = new Date();
									// Only a date strictly in the past triggers; an unparseable
									// value is printed and the scan continues.
									if(currentDate.getTime() > extensionValue.getTime()){
										// Stores the re-formatted date under "TO_DELINCUENCY_INIT"
										// in the "dateDelincuencyInit" preferences before
										// disabling downloads.
										application.getSharedPreferences("dateDelincuencyInit",0).edit().putString("TO_DELINCUENCY_INIT",dateInitiString).commit();
										this.disableDownload = true;
										return true;
									}
								} catch (ParseException e) {
									e.printStackTrace();
								}
							}
						}
					}
				}
		} catch (LeapException e) {
			e.printStackTrace();
		}
		return false;
	}

	@Override
	public boolean isDisableDownload() {
		return disableDownload;
	}

	public void setDisableDownload(boolean disableDownload) {
		this.disableDownload = disableDownload;
	}


	/**
	 * Collects the distinct '|'-separated values of products.customerType across all discriminator
	 * rows; a null cursor gives "".
	 */
	public String getDiscriminators(String catalogId){

		StencilContentUri content = new StencilContentUri(context);
		 Cursor cursor = context.getContentResolver()
				.query(content.getProductDiscriminatorUri()
						, ProductsQueryDiscriminator.PROJECTION
						, null
						, null,
						null);
		String returnDiscriminator = "";
		if(cursor != null) {
			while( cursor.moveToNext()){
				String [] discriminators = cursor.getString(0).split("[|]");
				// Prefixing "|" lets a whole-token test work: rows "A|B" and "B|C" give "A|",
				// "A|B|", then skip B and end as "A|B|C|".
				for(String discriminator : discriminators)
					if(!("|" + returnDiscriminator).contains("|" + discriminator + "|"))
						returnDiscriminator = returnDiscriminator+ discriminator+"|";
			}
			cursor.close();
		}
		
		return returnDiscriminator;			
	}
	/**
	 * Projection for the discriminator query; DESCRIMINATOR is the column index read by
	 * getString(0).
	 */
	public interface ProductsQueryDiscriminator {		
		public static final String[] PROJECTION = new String[] {			
		"products.customerType"
		};
		public static final int DESCRIMINATOR = 0;
	}

	@Override
	public boolean isAnonymousUser() {
		return isAnnonymous;
	}

	/**
	 * Fetches affiliates for the user's country, caches them in default preferences, and stores
	 * the first one as a CampaignData extension if the profile lacks one; every failure is only
	 * printed.
	 */
	@Override
	public void updateCampaign() {
		String jsonRequest = "";
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		JSONObject jsonObject = new JSONObject();
		try {
			// With no country derivable from the clearances, the request asks for all affiliates
			// without a Country field.
			String country = this.getCountryFromRealm();
			if (country != null) {
				jsonObject.put("AffiliateId", "All");
				jsonObject.put("Country", country);
				jsonRequest = jsonObject.toString();
			} else {
				jsonRequest = "{ \"AffiliateId\":\"All\"}";
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}


		try {
			Gson gson = new Gson();
			// Synchronous request, so the calling login blocks until the response arrives.
			String response = MessengerTask.syncExecute(context, jsonRequest, "PPGetAffiliate");
			AffiliateResponse affiliateResponse = gson.fromJson(response, AffiliateResponse.class);
			// The cache is replaced only when affiliates are returned; state ids are first swapped
			// for their descriptions.
			if (affiliateResponse.Affiliates.size() > 0) {
				affiliateResponse.Affiliates = updateData(affiliateResponse.Affiliates);
				prefs.edit().putString("CAMPAIGN_LIST_JSON", gson.toJson(affiliateResponse)).commit();
			}

			ProfileServiceImpl profileService = (ProfileServiceImpl) mobileLibraryManager.getProfileService();
			Profile profile = profileService.getCurrentProfile();
			// Uses the injected AuthenticatorService for lookup and creation; an existing
			// CampaignData extension is never overwritten.
			ExtensionVO merchantAccountExtension = authenticatorService.getExtension(profile, "CampaignData");
			if (merchantAccountExtension == null) {
				ExtensionVO extension = authenticatorService.createExtension("CampaignData", "String", gson.toJson(affiliateResponse.Affiliates.get(0)));
				profile.writeExtension((Extension) extension);
				profileService.updateProfile(profile);
			}
		} catch (Exception ex) {
		ex.printStackTrace();
		}

	}

	/**
	 * Counts hyphens in the first cached realm, e.g. "A-B-C" gives 2.
	 */
	private int countMatches() {
		String realm = clearances.get(0).realm;
		int count  = 0;
		for (int index =0 ;index < realm.length(); index++) {
			if(realm.charAt(index)=='-') {
				count++;
			}
		}
		return count;
	}


	/**
	 * Takes the two characters after the first hyphen of each realm, e.g. "Retail-MX" gives "MX",
	 * and returns it if listed in clearance_countries; null when no realm yields a listed code.
	 */
	public String getCountryFromRealm() {
		String[] countries = context.getResources().getStringArray(R.array.clearance_countries);
		for (ClearanceLevelVO clearanceLevelVO : clearances) {
			int index = clearanceLevelVO.realm.indexOf("-");
			if(index > 0) {
				// A hyphen at index 0 is ignored because the test requires index > 0.
				String s = clearanceLevelVO.realm.substring(index + 1, (index + 3));
				for (int i=0; i < countries.length; i++) {
					if (s.equals(countries[i])) {
						return s;
					}
				}
			}
		}
		return null;
	}

	/**
	 * For each clearance, adds the first cached affiliate whose Realm equals the clearance realm;
	 * clearances without a match add nothing.
	 */
	public List<Affiliate> getAffiliatesFromClearances() {
		List<Affiliate> affiliatesWithClearances = new ArrayList<>();
		SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
		Gson gson = new Gson();
		// Reads the list cached by updateCampaign.
		List<Affiliate> affiliates = gson.fromJson(pref.getString("CAMPAIGN_LIST_JSON", "{}"), AffiliateResponse.class).Affiliates;
		for (ClearanceLevelVO clearanceLevelVO : this.getClearances()) {
			for (Affiliate affiliate : affiliates) {
				if(affiliate.Realm.equals(clearanceLevelVO.realm))
				{
					affiliatesWithClearances.add(affiliate);
					break;
				}
			}
		}
		return affiliatesWithClearances;
	}

	/**
	 * Replaces each affiliate's Custom1 state id with its description from the freshly loaded
	 * states; unmatched values are left as they are.
	 */
	private List<Affiliate> updateData(List<Affiliate> affiliates) {
		this.loadSetting();

		List<Affiliate> updateAffiliates = new ArrayList<>();

		for (Affiliate affiliate : affiliates) {
			for (State state : this.states) {
				if (state.id.equals(affiliate.Custom1)) {
					affiliate.Custom1 = state.description;
					break;
				}
			}
			updateAffiliates.add(affiliate);
		}

		return updateAffiliates;
	}

	// Loads the list of states from settings, falling back to the default resource
	private void loadSetting() {
		List<com.nordenia.stencil.lib.core.commons.entity.Setting> settings = commonModuleManager.getSettings();
		// Cleared first so repeated loads do not accumulate duplicates.
		this.states.clear();
		int i;
		String statesValue = null;

		// Only the first "States_en" setting is used.
		for (i=0; i < settings.size(); i++) {
			com.nordenia.stencil.lib.core.commons.entity.Setting setting = settings.get(i);
			if (setting.key.equals("States_en")) {
				statesValue = setting.value;
				break;
			}
		}

		if (statesValue == null) {
			statesValue = context.getString(R.string.SETTINGS_STATES_DEFAULT);
		}

		try {
			// Expects a JSON array of objects with "id" and "description"; a parse error is
			// printed and leaves the states read so far.
			JSONArray statesJs = new JSONArray(statesValue);
			for (i=0; i < statesJs.length(); i++) {
				JSONObject stateObj = statesJs.getJSONObject(i);
				State state = new State();
				state.id = stateObj.getString("id");
				state.description = stateObj.getString("description");
				this.states.add(state);
			}
		}
		catch(JSONException e) {
			e.printStackTrace();
		}
	}
}
