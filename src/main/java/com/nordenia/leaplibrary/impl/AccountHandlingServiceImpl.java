/*
 * Implements account activation, deactivation, switching and lookup against a remote subscriber
 * service, keeping the logged-in profile and a session preferences store in step. Most public
 * methods follow one shape: set a static busy flag, run ordered input, login and network checks
 * that each throw a numbered error, call the remote service, update and save the active profile,
 * then clear the flag in finally. The static currentAccount field caches the "currentAccount"
 * preference and is shared by all instances. getCurrentAccount, accountResource and
 * setCurrentAccount fill it from preferences when it is null.
 */
package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;

import com.nordenia.leaplibrary.api.AccountHandlingService;
import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.vo.LCAccountResourceVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationRequestVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationResponseVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCActivationWithClearancesVO;
import com.nordenia.leaplibrary.impl.communications.vo.LCClearanceLevelVOList;
import com.nordenia.leaplibrary.impl.communications.vo.LCDeactivationRequestVO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.AccountResource;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.impl.entities.SubscribedAccount;
import com.nordenia.leaplibrary.log.Logger;

import java.util.ArrayList;
import java.util.List;
import java.util.StringTokenizer;

import org.json.JSONArray;

public class AccountHandlingServiceImpl extends ServiceBase implements AccountHandlingService {

	/**
	 * Each operation has its own guard. A call that enters while its flag is set is rejected with
	 * that operation's error code instead of running twice. The flags are static, so each guard
	 * spans all instances.
	 */
	private static boolean activateAccountFlag = false;
	private static boolean deactivateAccountFlag = false;
	private static boolean setCurrentAccountFlag = false;
	private static boolean validateActivationCodeFlag = false;
	private static boolean getClearancesFlag = false;
	private static boolean accountResourcesFlag = false;	
	/**
	 * Null means the value has not yet been loaded from preferences.
	 */
	private static String currentAccount;

	public AccountHandlingServiceImpl() {
		super(LocalizedStringBase.getInstance());		
	}

	/**
	 * Checks run in a fixed order and the first failure decides the error, e.g. an empty account
	 * code reports 313 before the format check that gives 311 is tried. A remote failure aborts
	 * before the profile is touched, so nothing is added locally unless activation returns.
	 */
	public void activateAccount(String accountCode, String activationCode, String corporateId, JSONArray jsonClearances) throws LeapException {

		Logger.log(0, this, "activateAccount()");
		try {
			if (activateAccountFlag){
				throw processException(338);
			}
			activateAccountFlag = true;
			ProfileServiceImpl profileServiceSync = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			if (!profileServiceSync.isLogged()) {
				throw processException(314);
			}

			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}

			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}

			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}

			if (corporateId == null || corporateId.length() == 0) {
				throw processException(310);
			}

			if (!validateCorporateId(corporateId)) {
				throw processException(377);
			}

			if (!DeviceConnection.networkReachable()){
				throw processException(318);
			}

			LCActivationResponseVO vo;	

			// Null clearances select the plain activation request. Otherwise the JSON is converted
			// into a clearance list and the clearances variant is called.
			if(jsonClearances == null){
				LCActivationRequestVO params = new LCActivationRequestVO();
				params.accountCode = accountCode;
				params.activationCode = activationCode;
				params.subscriberAlias = corporateId;
				vo = CommunicationHubSync.getInstance().getLCSubscriberService().activateUserAccount(params);
			} else {
				LCActivationWithClearancesVO params = new LCActivationWithClearancesVO();
				params.accountCode = accountCode;
				params.activationCode = activationCode;
				params.subscriberAlias = corporateId;
				params.clearances = new LCClearanceLevelVOList();
				params.clearances.fromJSON(jsonClearances);
				vo = CommunicationHubSync.getInstance().getLCSubscriberService().activateUserAccountWithClearances(params);
			}

			Profile profile = profileServiceSync.getActiveProfile();			
			// Create new SubscribedAccount

			SubscribedAccount mySubscribedAccount = (SubscribedAccount)profile.createSubscribedAccountVO();
			// The stored code comes from the server response, not from the caller's argument, and
			// the new entry starts active.
			mySubscribedAccount.accountCode = vo.accountCode;
			mySubscribedAccount.corporateId = corporateId;	
			mySubscribedAccount.active = true;

			// Set new SubscribedAccount

			profile.subscribedAccounts.add(mySubscribedAccount);

			// Update Profile

			profileServiceSync.updateProfile(profile);
			profileServiceSync.setActiveProfile(profile);			

			// Save Profile

			ProfileDAO profileDAO = new ProfileDAOImp();
			// Saving runs after the in-memory profile has been updated and set active, so the
			// persisted copy includes the new subscription.
			profileDAO.save(profile);

		} catch(LeapException le) {				
			// Known errors are logged and rethrown through processException. Any other exception
			// is wrapped as error 0 with its cause attached, and this pattern repeats in each
			// guarded method.
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);
			exception.exception = e; 			
			Logger.log(1, this, exception.toString());
			throw processException(exception); 
		} finally {
			activateAccountFlag = false;
		}
	}

	public void deactivateAccount(String accountCode, String activationCode) throws LeapException {
		Logger.log(0, this, "deactivateAccount()");
		try {
			if (deactivateAccountFlag){
				throw processException(339);
			}
			deactivateAccountFlag = true;
			ProfileServiceImpl profileServiceSync = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			if (!profileServiceSync.isLogged()) {
				throw processException(314);
			}

			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}

			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}

			Profile profile = profileServiceSync.getActiveProfile();
			// The entry is looked up before the remaining checks, so the removal below uses the
			// same object.
			SubscribedAccount subscribedAccount = profile.findSubscribedAccount(accountCode);

			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}

			if (!DeviceConnection.networkReachable()){
				throw processException(318);
			}

			LCDeactivationRequestVO params = new LCDeactivationRequestVO();
			params.accountCode = accountCode;
			params.activationCode = activationCode;

			// Remote deactivation happens first. The local entry is removed and the profile saved
			// only if this call returns without throwing.
			CommunicationHubSync.getInstance().getLCSubscriberService().deactivateUserAccount(params);

			profile.subscribedAccounts.remove(subscribedAccount);

			profileServiceSync.setActiveProfile(profile);

			// Save Profile

			ProfileDAO profileDAO = new ProfileDAOImp();
			profileDAO.save(profile);

		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);			
			exception.exception = e;			
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		} finally {
			deactivateAccountFlag = false;
		}
	}

	/**
	 * Not guarded by a busy flag and not wrapped in try, so the login error reaches the caller
	 * without the level-1 logging the other methods do. A missing "isLogged" preference parses as
	 * false and is treated as logged out.
	 */
	@Override
	public String getCurrentAccount() throws LeapException {
		Logger.log(0, this, "getCurrentAccount()");

		SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
		String sIsLogged = prefs.getString("isLogged", null);
		if(!Boolean.parseBoolean(sIsLogged)){
			throw processException(314);
		}

		if(currentAccount == null){
			currentAccount = prefs.getString("currentAccount", null);
		}

		return currentAccount;

	}

	public ClearanceLevelVOList getClearances(String accountCode) throws LeapException {
		Logger.log(0, this, "getClearances()");
		try {
			if (getClearancesFlag){
				throw processException(341);
			}
			getClearancesFlag = true;
			ProfileServiceImpl profileServiceSync = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			if (!profileServiceSync.isLogged()) {
				throw processException(314);
			}
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}

			Profile profile = profileServiceSync.getActiveProfile();
			SubscribedAccount ma = profile.findSubscribedAccount(accountCode);
			// Only an active subscription already on the local profile may fetch clearances. A
			// missing or inactive entry gives 362.
			if (ma == null || !ma.active){
				throw processException(362);
			}

			if (!DeviceConnection.networkReachable()){
				throw processException(318);
			}

			LCClearanceLevelVOList response = CommunicationHubSync.getInstance().getLCSubscriberService().getClearances(accountCode);
			ClearanceLevelVOList vol = new ClearanceLevelVOList();
			vol.fromLCVO(response);
			return vol;
		
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);
			exception.exception = e;			
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		} finally {
			getClearancesFlag = false;
		}
	}
	
	public AccountResourceVO accountResource(String keyName) throws LeapException{
		Logger.log(0, this, "accountResource()");
		try {
			if (accountResourcesFlag){
				throw processException(366);
			}
			accountResourcesFlag = true;
			// Login state here is read from the session preferences rather than from the profile
			// service.
			SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
			String sIsLogged = prefs.getString("isLogged", null);
			if(!Boolean.parseBoolean(sIsLogged)){
				throw processException(314);
			}
			if (keyName == null || keyName.length() == 0) {
				throw processException(365);
			}
			if (!DeviceConnection.networkReachable()){
				throw processException(318);
			}
			// If no account was ever stored, the account argument passed below is null.
			if(currentAccount == null){
				currentAccount = prefs.getString("currentAccount", null);
			}
			LCAccountResourceVO vol = CommunicationHubSync.getInstance().getLCAccountService().getResource(keyName, currentAccount);
			AccountResource ar = new AccountResource();
			ar.fromLCVO(vol);
			AccountResourceVO advo = ar.toVO();
			return advo;
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);
			exception.exception = e;			
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		} finally {
			accountResourcesFlag = false;
		}
	}
	
	/**
	 * Writes the preference synchronously with commit and then updates the cache, so later lazy
	 * loads and the cache agree.
	 */
	public void setCurrentAccountInternal(String accountCode){
		SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();
		editor.putString("currentAccount", accountCode);
		editor.commit(); 
		currentAccount=accountCode;
	}

	/**
	 * Membership is checked twice. isSubscribed matches the code regardless of state, then the
	 * profile entry must also be active, and both failures give 362. Unlike
	 * setCurrentAccountInternal, this method only changes the static cache and does not write the
	 * preference.
	 */
	public void setCurrentAccount(String accountCode) throws LeapException {
		try {
			if (setCurrentAccountFlag){
				throw processException(340);
			}
			setCurrentAccountFlag = true;
			SharedPreferences prefs = MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
			String sIsLogged = prefs.getString("isLogged", null);
			if(!Boolean.parseBoolean(sIsLogged)){
				throw processException(314);
			}

			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}

			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}

			if (!isSubscribed(accountCode)){
				throw processException(362);
			}

			ProfileServiceImpl profileServiceSync = (ProfileServiceImpl) MobileLibraryFactory.getInstance().getProfileService();
			Profile profile = profileServiceSync.getActiveProfile();
			SubscribedAccount ma = profile.findSubscribedAccount(accountCode);
			if (ma == null || !ma.active){
				throw processException(362);	
			}
			String appCode  = MobileLibraryFactory.getInstance().getApplicationCode();
			String commandACK = "";
			try{
				// Any failure of the switch validation is swallowed and leaves the acknowledgement
				// empty, so the switch proceeds as if no command were pending.
				commandACK = CommunicationHubSync.getInstance().getLCAccountService().validateSwitch(accountCode, appCode);		 
				}catch(Exception e){
				}
			// A pending wipe command for this account triggers the poison pill
			if (commandACK != null && commandACK.length() != 0){
				List<String> arguments = new ArrayList<String>();
				String currentSubscriber = profileServiceSync.getCurrentSubscriber();
				arguments.add(currentSubscriber);
				arguments.add(accountCode);
				MobileLibraryFactory.getInstance().executeEvent("PoisonPill", arguments);
				CommunicationHubSync.getInstance().getLCSubscriberService().wipeCommandACK(commandACK);
				// Throwing after the acknowledgement leaves the current account unchanged.
				throw processException(368);	
			}
		    if(currentAccount == null)
		    	currentAccount =prefs.getString("currentAccount", null);

			// The event fires only on an actual change. For example, with cached "A", an argument
			// of "A" fires nothing, while "B" replaces the cache and fires SetCurrentAccount.
			if(! accountCode.equals(currentAccount)) {
				currentAccount = accountCode;
				MobileLibraryFactory.getInstance().executeEvent("SetCurrentAccount",null);
			}         

		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);			
			exception.exception = e;			
			Logger.log(1, this, exception.toString());
			throw processException(exception); 
		} finally {
			setCurrentAccountFlag = false;
		}
	}

	/**
	 * Needs no login, only the account code, activation code and network checks; the result is the
	 * remote service's answer.
	 */
	public boolean validateActivationCode(String activationCode, String accountCode) throws LeapException{
		Logger.log(0, this, "validateActivationCode()");
		try {
			if (validateActivationCodeFlag){
				throw processException(372);
			}
			validateActivationCodeFlag = true;

			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}			
			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}
			if (!DeviceConnection.networkReachable()){
				throw processException(318);
			}
			return CommunicationHubSync.getInstance().getLCLoginService().validateActivationCode(activationCode, accountCode);

		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
		} catch(Exception e) {
			LeapException exception = processException(0);
			exception.exception=e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);
		} finally {
			validateActivationCodeFlag = false;
		}		
	}

	// A corporate id is valid only if it contains no whitespace
	private boolean validateCorporateId(String query){
		// Concatenates the tokens split on StringTokenizer's default delimiters (space, tab,
		// newline, carriage return, form feed) and compares the result with the input. For
		// example, "ACME CORP" becomes "ACMECORP", which differs from the input, so the method
		// returns false.
		String result = "";
		StringTokenizer stTexto = new StringTokenizer(query);	
		while (stTexto.hasMoreElements()) { 
			result+=stTexto.nextElement();
		}
		return query.equals(result);
	}

	/**
	 * Matches account codes exactly and ignores the active flag. It uses a freshly built
	 * ProfileServiceImpl rather than the factory's instance.
	 */
	private boolean isSubscribed(String accountCode){
		boolean result = false;
		ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
		Profile profile = profileServiceSync.getActiveProfile();
		List<SubscribedAccount>lsa = profile.subscribedAccounts;
		for(int i=0; i < lsa.size(); i++){
			SubscribedAccount sa = lsa.get(i);
			if(sa.accountCode.equals(accountCode)){
				result = true;
				break;
			}
		}
		return result;
	}
}
