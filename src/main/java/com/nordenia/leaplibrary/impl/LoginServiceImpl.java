package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Named subscribers' login against LeapCentral, the local login with the PIN stored on the device,
 * and PIN recovery. realm and subscriberType are passed through to LeapCentral.
 */
public class LoginServiceImpl extends ServiceBase {

	public LoginServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	public void login(String email, String accountCode, String realm, String pin, boolean rememberPin, int subscriberType) throws LeapException {
		if (pin == null || pin.length() == 0)
			throw processException(327);
		JSONObject answer = (JSONObject) ProfileServiceImpl.proxy().call("Login.login", email, accountCode, pin,
				realm, subscriberType, ProfileServiceImpl.deviceId());
		Profile profile = new ProfileServiceImpl().startSession(answer, pin, rememberPin, accountCode);
		checkWipe(answer, profile, accountCode);
	}

	/**
	 * A login answer carrying a "WipeCommand" means the server wants this subscriber's data on the
	 * account removed: the poison pill runs, the command is acknowledged and the login fails with
	 * 367.
	 */
	static void checkWipe(JSONObject answer, Profile profile, String accountCode) throws LeapException {
		String wipe = answer.optString("WipeCommand", "");
		if (wipe.length() == 0)
			return;
		List<String> arguments = new ArrayList<String>();
		arguments.add(profile.subscriberId);
		arguments.add(accountCode);
		MobileLibraryFactory.getInstance().executeEvent("PoisonPill", arguments);
		ProfileServiceImpl.proxy().call("Subscriber.wipeCommandACK", wipe);
		ProfileServiceImpl.session().edit().putString("currentSubscriber", "").putString("isLogged", "false").commit();
		new ProfileServiceImpl().setActiveProfile(null);
		throw new LeapException(367, "LeapMobileLibrary", null);
	}

	/** Logs in with the profile and PIN kept on the device, without LeapCentral. */
	public boolean loginLocal(String email, String pin, String accountCode, String realm, int subscriberType) {
		try {
			Profile profile = new ProfileDAOImp().findByLogin(email, accountCode);
			if (profile == null || pin == null || !ProfileServiceImpl.pinMatches(pin, profile.pinHash))
				return false;
			ProfileServiceImpl.session().edit().putString("currentSubscriber", profile.subscriberId)
					.putString("currentAccount", accountCode).putString("isLogged", "true").commit();
			new ProfileServiceImpl().setActiveProfile(profile);
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	public boolean isEmailInUse(String email, String accountCode, String realm, int subscriberType) throws LeapException {
		return Boolean.TRUE.equals(ProfileServiceImpl.proxy().call("Login.isEmailInUse", email, accountCode));
	}

	/** Asks LeapCentral for a new PIN, proving the subscriber by the secret answer. */
	public void resetPassword(String email, String accountCode, String realm, String secretAnswer, int subscriberType) throws LeapException {
		ProfileServiceImpl.proxy().call("Login.resetPassword", email, accountCode, secretAnswer);
	}

	/** Asks LeapCentral to send the subscriber the way to recover the PIN. */
	public void recoverPassword(String email, String accountCode, String realm, int subscriberType) throws LeapException {
		if (!Validator.isValidMail(email))
			throw processException(307);
		ProfileServiceImpl.proxy().call("Login.recoverPassword", email, accountCode);
	}

	public String secretQuestion(String email, String accountCode, String realm, int subscriberType) throws LeapException {
		return (String) ProfileServiceImpl.proxy().call("Login.secretQuestion", email, accountCode);
	}

	public void logout() throws LeapException {
		new ProfileServiceImpl().logout();
	}
}
