/*
 * Covers version checking, the last locally saved profile and push token registration. Each one
 * goes either to LeapCentral through the shared proxy or to the local profile store. checkVersion
 * reports LeapCentral's answer, and any LeapException failure, through the delegate instead of
 * throwing.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.UtilityService;
import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.dao.ProfileDAOImp;
import com.nordenia.leaplibrary.impl.entities.Profile;

import org.json.JSONObject;

import java.util.List;

public class UtilityServiceImpl extends ServiceBase implements UtilityService {

	public UtilityServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * Asks LeapCentral about this application version. A newer one is reported with its message
	 * and update URL as "message AdditionalData=url" in the LeapException's description.
	 */
	@Override
	public void checkVersion(String accountCode, String applicationCode, String platform, String deviceType, UtilityServiceDelegate delegate) {
		try {
			// The application version is sent in its string form.
			String version = String.valueOf(MobileLibraryFactory.getInstance().getApplicationVersion());
			JSONObject answer = (JSONObject) ProfileServiceImpl.proxy().call("Utility.checkVersion", accountCode,
					applicationCode, version, platform, deviceType);
			// A missing "NewerVersion" flag reads as false, so the version counts as up to date.
			if (answer.optBoolean("NewerVersion")) {
				LeapException info = new LeapException();
				// A missing message or URL becomes an empty string. For example, the message
				// "Update" with no URL gives "Update AdditionalData=".
				info.description = answer.optString("Message", "") + " AdditionalData=" + answer.optString("Url", "");
				delegate.checkVersionSuccessfulILocalVersionIsMinor(answer.optBoolean("RequiresUpdate"), answer.optBoolean("IsValidVersion"), info);
			} else {
				delegate.checkVersionSuccessful();
			}
		} catch (LeapException e) {
			// Failures, including no network (318), reach the delegate wrapped in a LeapError.
			delegate.checkVersionFailed(new LeapError(e));
		}
	}

	/** The profile saved last on this device, or null. */
	@Override
	public SubscriberInfoVO getLastSubscriberLoggedIn() {
		List<Profile> profiles = new ProfileDAOImp().findAll();
		// Takes the first profile that findAll returns; an empty store gives null.
		return profiles.isEmpty() ? null : profiles.get(0).toSubscriberInfoVO();
	}

	public void registerPushToken(String token) throws LeapException {
		// The platform is always sent as "Android".
		ProfileServiceImpl.proxy().call("Utility.registerPushToken", token, "Android");
	}
}
