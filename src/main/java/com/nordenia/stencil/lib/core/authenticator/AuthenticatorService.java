/*
 * Declares the authentication and account contract that the rest of the library calls through:
 * local and remote login, named and anonymous signup, password changes, clearance setup and
 * lookup, and reading and writing settings and extensions. Most remote operations declare
 * LeapException, so callers must handle failures from the backing service. A few plain queries
 * report state such as access level, member type, currency and country, and a download-disable
 * flag is set and read through a matching setter and getter.
 */
package com.nordenia.stencil.lib.core.authenticator;

import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.api.vo.ExtensionVO;
import com.nordenia.leaplibrary.api.vo.SettingVO;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.shopfactor.data.Affiliate;
import com.nordenia.stencil.lib.core.authenticator.callback.ReadMessagesToUserCallback;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

public interface AuthenticatorService
{
	
	/**
	 * Unlike the two login overloads, declares no LeapException, so a failure here can only show
	 * up as a false result or an unchecked exception.
	 */
	public boolean loginLocal(String user, String password);

	public boolean login(String user, String password) throws LeapException;

	/**
	 * Same as the two-argument login but also names the profile to log in with.
	 */
	public boolean login(String user, String password, String profile) throws LeapException;

	public void signup(String activationCode, String password, String name, String nick, String countryCode, String email, JSONArray extras) throws LeapException;
	
 	public boolean usernameInUse(String user) throws LeapException;

	public void signupLogin(String user, String password) throws LeapException;

	public boolean isLogged() throws LeapException;

	public SettingVO getSetting(String key) throws LeapException;

	public SettingVO createSetting(String key, String value, String hash) throws LeapException;
	
	public ExtensionVO createExtension(String key, String value, String hash) throws LeapException;
	
	public void writeSetting(SettingVO setting) throws LeapException;	
	
	public String getAccessLevel();
	
	public String getDiscriminators(String resourceClass);

	public void changePassword(String password, String newPassword) throws LeapException;
	
	public void changePasswordAndEmail(String password, String email, String passwordConfirmation) throws LeapException;
	
	public void recoverPassword(String email) throws LeapException; 

	/**
	 * Takes the same arguments as anonymousLoginAndNotify, and both carry their own notifyLogin
	 * flag.
	 */
	public void anonymousLogin(String password, String name, boolean notifyLogin) throws LeapException;
	
	public void anonymousLoginAndNotify(String password, String name, boolean notifyLogin) throws LeapException;
	
	public boolean isAnonymousUser();

	public boolean hasClearances();

	/**
	 * Returns a String, while anonymousSignupAndLogin takes the same three arguments and also
	 * returns a String.
	 */
	public String anonymousSignup(String playerId, String name, JSONArray clearances) throws LeapException;

	public String anonymousSignupAndLogin(String playerId, String name, JSONArray clearances) throws LeapException;
	
	public void updateCampaign();
	
	public void updateClearances();
	
	public ClearanceLevelVOList getClearances();
	
	public List<Affiliate> getAffiliatesFromClearances();
	
	public void getMessagesToUser(ReadMessagesToUserCallback callback);

	public void notifyLoginAutomatic();
	
	public String getActivationCode();
	
	public String getMemberType();

	public boolean validateActivationCode(String activationCode) throws LeapException;
	
	public String localProfile() throws LeapException;
	
	public String getRequestAccessUrl();
	
	/**
	 * Three overloads share the first two arguments. They add either discriminators and a
	 * description, or a ready JSONArray, and all may raise JSONException as well as LeapException.
	 */
	public void setupClearances(String clearanceType, String clearances) throws LeapException, JSONException;

	public void setupClearances(String clearanceType, String clearances, String disciminators, String description) throws LeapException, JSONException;

	public void setupClearances(String clearanceType, String clearances, final JSONArray clearancesArray) throws LeapException, JSONException;

	public String getCountryFromRealm();
	
	public String getCurrencyCode();
	
	public boolean validatePurchaseExpiration();

	public List<String> localUsers() throws LeapException;
	
	public boolean needValidateActivationCode();
	

	/** Extensions */
	public static final String EXTENSION_ANONYMOUS_USERINFO = "AnonymousUserInfo";

	/**
	 * Looks up an extension by its owning profile and a type string.
	 */
	public ExtensionVO getExtension(Profile owner, String type);

	/** Disable download from contentpackages*/
	public void setDisableDownload(boolean disabled);

	/**
	 * Reads the flag that setDisableDownload writes.
	 */
	public boolean isDisableDownload();	
}
