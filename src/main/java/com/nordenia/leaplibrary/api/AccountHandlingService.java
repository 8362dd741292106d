/*
 * Manages which accounts the subscriber is activated on and which one is current, and every call
 * reports failure as a LeapException.
 */
package com.nordenia.leaplibrary.api;

import com.nordenia.leaplibrary.api.vo.AccountResourceVO;
import com.nordenia.leaplibrary.api.vo.ClearanceLevelVOList;
import com.nordenia.leaplibrary.commons.error.LeapException;

import org.json.JSONArray;

/** Accounts the logged-in subscriber is activated on, their clearances and resources. */
public interface AccountHandlingService {
	void activateAccount(String accountCode, String activationCode, String corporateId, JSONArray jsonClearances) throws LeapException;
	void deactivateAccount(String accountCode, String activationCode) throws LeapException;
	String getCurrentAccount() throws LeapException;
	void setCurrentAccount(String accountCode) throws LeapException;
	/**
	 * Returns the realm and ring pairs the subscriber holds on the given account, as a
	 * ClearanceLevelVOList.
	 */
	ClearanceLevelVOList getClearances(String accountCode) throws LeapException;
	AccountResourceVO accountResource(String keyName) throws LeapException;
	/**
	 * Takes activationCode before accountCode, the reverse of deactivateAccount's order; both are
	 * Strings, so swapped arguments still compile.
	 */
	boolean validateActivationCode(String activationCode, String accountCode) throws LeapException;
}
