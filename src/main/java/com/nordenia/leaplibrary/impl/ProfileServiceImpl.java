package com.nordenia.leaplibrary.impl;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;

import com.nordenia.leaplibrary.api.ProfileService;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVOList;
import com.nordenia.leaplibrary.commons.device.DeviceInformation;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.SHA2;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.impl.communications.Proxy;
import com.nordenia.leaplibrary.impl.dao.ProfileDAO;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONException;
import org.json.JSONObject;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

/**
 * The logged-in subscriber's profile. It is kept in the library database and, while logged in,
 * in memory; the "Session" preferences hold currentSubscriber, currentAccount, isLogged and the
 * LeapCentral session id (sessionId).
 */
public class ProfileServiceImpl extends ServiceBase implements ProfileService {
	private static volatile Profile activeProfile;

	public ProfileServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	static SharedPreferences session() {
		return MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE);
	}

	static Proxy proxy() {
		return CommunicationHubSync.getInstance().getProxy();
	}

	static String deviceId() {
		return DeviceInformation.getDeviceId(MobileLibraryFactory.getInstance().getContext());
	}

	/** The PIN as kept for the local login: "salt:key", PBKDF2 of the PIN with the salt (a new random one when null). */
	static String pinHash(String pin, String salt) throws GeneralSecurityException {
		byte[] bytes = new byte[16];
		if (salt == null)
			new SecureRandom().nextBytes(bytes);
		else
			bytes = Base64.decode(salt, Base64.NO_WRAP);
		byte[] key = SecretKeyFactory.getInstance("PBKDF2WithHmacSHA1").generateSecret(new PBEKeySpec(pin.toCharArray(), bytes, 10000, 256)).getEncoded();
		return Base64.encodeToString(bytes, Base64.NO_WRAP) + ":" + Base64.encodeToString(key, Base64.NO_WRAP);
	}

	/** True when the PIN gives the stored hash; one stored without a salt is the PIN's SHA-256. */
	static boolean pinMatches(String pin, String stored) throws GeneralSecurityException {
		int colon = stored == null ? -1 : stored.indexOf(':');
		return (colon < 0 ? SHA2.createHash(pin) : pinHash(pin, stored.substring(0, colon))).equals(stored);
	}

	/** Loads the current subscriber's stored profile at startup; a wiped one gives 367 once. */
	public void loadProfile() throws LeapException {
		String subscriberId = getCurrentSubscriber();
		activeProfile = null;
		if (subscriberId.length() == 0)
			return;
		Profile profile = new ProfileDAOImp().find(subscriberId);
		if (profile == null) {
			session().edit().putString("currentSubscriber", "").putString("isLogged", "false").commit();
			throw processException(367);
		}
		activeProfile = profile;
		proxy().getClient().setSession(session().getString("sessionId", null));
	}

	/**
	 * Completes a login answered by LeapCentral with {"Session", "Profile"}: stores the profile
	 * with the PIN hash and makes it the logged-in one.
	 */
	Profile startSession(JSONObject answer, String pin, boolean rememberPin, String accountCode) throws LeapException {
		try {
			Profile profile = Profile.fromJSON(answer.getJSONObject("Profile"));
			profile.pinHash = pinHash(pin, null);
			profile.rememberPin = rememberPin;
			profile.accountCode = accountCode;
			new ProfileDAOImp().save(profile);
			String sessionId = answer.getString("Session");
			proxy().getClient().setSession(sessionId);
			session().edit().putString("sessionId", sessionId).putString("currentSubscriber", profile.subscriberId)
					.putString("currentAccount", accountCode).putString("isLogged", "true").commit();
			activeProfile = profile;
			return profile;
		} catch (Exception e) {
			LeapException exception = processException(0);
			exception.exception = e;
			throw exception;
		}
	}

	@Override
	public Profile getCurrentProfile() throws LeapException {
		if (activeProfile == null)
			throw processException(314);
		return activeProfile;
	}

	@Override
	public String getCurrentSubscriber() {
		return session().getString("currentSubscriber", "");
	}

	@Override
	public boolean isLogged() {
		return activeProfile != null && Boolean.parseBoolean(session().getString("isLogged", "false"));
	}

	public void setLogged(boolean logged) {
		session().edit().putString("isLogged", String.valueOf(logged)).commit();
	}

	public Profile getActiveProfile() {
		return activeProfile;
	}

	public void setActiveProfile(Profile profile) {
		activeProfile = profile;
	}

	/**
	 * Logs out on the device at once and ends the LeapCentral session in the background; the
	 * profile stays on the device for the local login.
	 */
	@Override
	public void logout() throws LeapException {
		final String sessionId = session().getString("sessionId", null);
		setLogged(false);
		session().edit().remove("sessionId").commit();
		proxy().getClient().setSession(null);
		if (sessionId == null)
			return;
		new Thread("logout") {
			@Override
			public void run() {
				try {
					proxy().call("Login.logout", sessionId);
				} catch (LeapException e) {
					Logger.log(1, ProfileServiceImpl.this, e.toString());
				}
			}
		}.start();
	}

	@Override
	public SubscriberInfoVOList localProfileEmailList() {
		SubscriberInfoVOList list = new SubscriberInfoVOList();
		for (Profile p : new ProfileDAOImp().findAll())
			list.add(p.toSubscriberInfoVO());
		return list;
	}

	/** Fetches the logged-in subscriber's profile from LeapCentral and stores it. */
	public Profile retrieveProfile() throws LeapException {
		Profile local = getCurrentProfile();
		Profile profile = Profile.fromJSON((JSONObject) proxy().call("Profile.retrieveProfile"));
		profile.pinHash = local.pinHash;
		profile.rememberPin = local.rememberPin;
		profile.accountCode = local.accountCode;
		new ProfileDAOImp().save(profile);
		activeProfile = profile;
		return profile;
	}

	/**
	 * Sends the profile (names, phones, extensions, settings) to LeapCentral while logged in, and
	 * stores it; after logout the change is kept on the device only.
	 */
	public void updateProfile(Profile profile) throws LeapException {
		if (isLogged())
		try {
			proxy().call("Profile.updateProfile", profile.toJSON());
		} catch (JSONException e) {
			LeapException exception = processException(0);
			exception.exception = e;
			throw exception;
		}
		new ProfileDAOImp().save(profile);
		activeProfile = profile;
	}

	public void changePassword(String newPassword, String confirmPassword) throws LeapException {
		if (newPassword == null || newPassword.length() == 0)
			throw processException(327);
		if (confirmPassword == null || confirmPassword.length() == 0)
			throw processException(326);
		if (!newPassword.equals(confirmPassword))
			throw processException(328);
		Profile profile = getCurrentProfile();
		proxy().call("Login.changePassword", newPassword);
		try {
			profile.pinHash = pinHash(newPassword, null);
		} catch (Exception e) {
			throw processException(0);
		}
		new ProfileDAOImp().save(profile);
	}

	/**
	 * Logs in with the full subscriber name ("email#accountCode") in the given realm, as used when
	 * a signup finds the subscriber already known.
	 */
	public Profile subscriberLogin(String subscriberName, String pin, String realm) throws LeapException {
		String accountCode = subscriberName.substring(subscriberName.indexOf('#') + 1);
		JSONObject answer = (JSONObject) proxy().call("Login.subscriberLogin", subscriberName, pin, realm, deviceId());
		return startSession(answer, pin, false, accountCode);
	}

	public boolean existProfile(String email, String accountCode, String realm, int subscriberType) {
		ProfileDAO dao = new ProfileDAOImp();
		return dao.findByLogin(email, accountCode) != null;
	}
}
