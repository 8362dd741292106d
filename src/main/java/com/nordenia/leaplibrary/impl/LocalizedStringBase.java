/*
 * Maps the library's numeric error codes to English descriptions. The map lives in a single lazily
 * created instance that the services share. getString falls back to a generic text for any code it
 * does not list.
 */
package com.nordenia.leaplibrary.impl;

import java.util.HashMap;
import java.util.Map;

/** Descriptions of the library's own error codes. */
public class LocalizedStringBase {
	/**
	 * Created on the first getInstance call and kept for the life of the process.
	 */
	private static LocalizedStringBase instance;
	/**
	 * Filled only in the constructor; nothing in this class changes it afterwards.
	 */
	private final Map<Integer, String> strings = new HashMap<Integer, String>();

	private LocalizedStringBase() {
		strings.put(0, "Unknown error");
		strings.put(307, "Invalid e-mail");
		strings.put(310, "Corporate id required");
		strings.put(311, "Invalid account code");
		strings.put(312, "Activation code required");
		strings.put(313, "Account code required");
		strings.put(314, "Login needed");
		strings.put(317, "LeapCentral could not be reached");
		strings.put(318, "No network connection");
		strings.put(326, "PIN confirmation required");
		strings.put(327, "PIN required");
		strings.put(328, "PIN and confirmation differ");
		strings.put(329, "Wrong PIN");
		strings.put(330, "No local profile for this user");
		strings.put(338, "Account activation already running");
		strings.put(339, "Account deactivation already running");
		strings.put(340, "Account switch already running");
		strings.put(341, "Clearances request already running");
		strings.put(360, "Library not initialized");
		strings.put(362, "Not subscribed to the account");
		strings.put(365, "Resource key required");
		strings.put(366, "Resource request already running");
		strings.put(367, "The data of this user was wiped");
		strings.put(368, "The data of this account was wiped");
		strings.put(369, "Extension key required");
		strings.put(372, "Activation code check already running");
		strings.put(377, "Invalid corporate id");
	}

	/**
	 * Synchronized so that two threads calling at once cannot each build their own instance.
	 */
	public static synchronized LocalizedStringBase getInstance() {
		if (instance == null)
			instance = new LocalizedStringBase();
		return instance;
	}

	public String getString(int code) {
		String s = strings.get(code);
		// Unknown codes get a generic text, so 999 gives "Error 999". Code 0 has its own entry, so
		// it gives "Unknown error".
		return s != null ? s : "Error " + code;
	}
}
