package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface UtilityServiceDelegate {
	void isDeviceInUseSuccessful(boolean used);
	void isDeviceInUseFailed(LeapError err);
	void getTermsURLSuccessful(String result);
	void getTermsURLFailed(LeapError err);
	void getBaseURLSuccessful(String str);
	void getBaseURLFailed(LeapError err);
	/**
	 * The server knows a newer version: requiresUpdate tells whether the local one must be
	 * replaced, isValidVersion whether it may still be used; leapEx carries the server's message
	 * ("...AdditionalData=<update url>").
	 */
	void checkVersionSuccessfulILocalVersionIsMinor(boolean requiresUpdate, boolean isValidVersion, LeapException leapEx);
	void checkVersionSuccessful();
	void checkVersionFailed(LeapError err);
	void registerPushTokenSuccesful();
	void registerPushTokenFailed(LeapError err);
}
