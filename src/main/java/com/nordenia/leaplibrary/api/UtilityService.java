/*
 * Version check and last-login lookup. checkVersion returns nothing and reports through the
 * checkVersion callbacks of UtilityServiceDelegate instead.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.delegates.UtilityServiceDelegate;
import com.nordenia.leaplibrary.api.vo.SubscriberInfoVO;
import com.nordenia.leaplibrary.commons.error.LeapException;

public interface UtilityService {
	void checkVersion(String accountCode, String applicationCode, String platform, String deviceType, UtilityServiceDelegate delegate) throws LeapException;
	SubscriberInfoVO getLastSubscriberLoggedIn() throws LeapException;
}
