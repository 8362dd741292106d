/*
 * Each callback names the reporting module, so one delegate can serve all modules and still tell
 * their results apart.
 */
package com.nordenia.leaplibrary.api.delegates;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.commons.error.LeapError;

/** What each module reports back to MobileLibraryManager. */
public interface ModuleManagerDelegate {
	void startupSuccessful(Module module);
	void startupFailed(Module module, LeapError error);
	void shutdownSuccessful(Module module);
	void shutdownFailed(Module module, LeapError error);
}
