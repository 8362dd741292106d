package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.commons.error.LeapError;

/** Result of MobileLibraryManager startup/shutdown, called on the library's worker thread. */
public interface MobileLibraryManagerDelegate {
	void startupSuccessful();
	void startupFailed(LeapError leapError);
	void shutdownSuccessful();
	void shutdownFailed(LeapError leapError);
	void startupDetectedNonCriticalError(LeapError leapError);
}
