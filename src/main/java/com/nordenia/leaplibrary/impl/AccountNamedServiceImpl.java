/*
 * Exposes sign-up, login, password and profile queries for named accounts by checking the account
 * code and handing each call to a signup, login or profile service object created per call. Every
 * delegated call passes an empty string and the constant 1 in fixed positions alongside the
 * caller's values. Methods with a try block log failures and rethrow through processException,
 * wrapping non-Leap exceptions as error 0. secretQuestion and existProfile let delegate exceptions
 * pass unchanged.
 */
package com.nordenia.leaplibrary.impl;

import com.nordenia.leaplibrary.api.AccountNamedService;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.commons.utils.Validator;
import com.nordenia.leaplibrary.log.Logger;

import org.json.JSONArray;

/**
 * @see AccountNamedService 
 */
public class AccountNamedServiceImpl extends ServiceBase implements AccountNamedService {

	public  AccountNamedServiceImpl() {
		super(LocalizedStringBase.getInstance());
	}

	/**
	 * Only the account code and activation code are checked here. Email, names, PIN, secret
	 * question and answer, corporate id and clearances are passed on unchecked, with an empty
	 * string inserted after the activation code.
	 */
	public void signup(String email, String firstName, String lastName, String pin, String secretQuestion, String secretAnswer, String accountCode, String activationCode, String corporateId, JSONArray jsonClearances) throws LeapException {
		Logger.log(0, this, "signup()");
		try {
			// A null or empty account code fails with 313 before the format check that gives 311.
			// Every method in this class that takes an account code uses this same order.
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			if (activationCode == null || activationCode.length() == 0) {
				throw processException(312);
			}
			SignupServiceImpl signupServiceSync = new SignupServiceImpl();
			signupServiceSync.signup(email, accountCode, activationCode, "", firstName, lastName, pin, secretQuestion, secretAnswer, corporateId, 1, jsonClearances);
			
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);

		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);	
		} 		
	}

	/**
	 * No email or PIN check happens here, and rememberPin is forwarded as given.
	 */
	public void login(String email, String accountCode, String pin, boolean rememberPin) throws LeapException {
		Logger.log(0, this, "login()");
		try {
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			LoginServiceImpl loginServiceSync = new LoginServiceImpl();
			loginServiceSync.login(email, accountCode, "", pin, rememberPin, 1);

		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);

		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);	
		}
	}

	public boolean isEmailInUse(String email, String accountCode) throws LeapException {
		Logger.log(0, this, "isEmailInUse()");
		try {
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			LoginServiceImpl loginServiceSync = new LoginServiceImpl();
			// Returns the login service's answer unchanged.
			boolean result = loginServiceSync.isEmailInUse(email, accountCode, "", 1);
			return result;
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);

		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);	
		}	
	}
	
	public void resetPassword(String email, String accountCode, String secretAnswer) throws LeapException{
		Logger.log(0, this, "resetPassword()");
		try {
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			LoginServiceImpl loginServiceSync = new LoginServiceImpl();
			loginServiceSync.resetPassword(email, accountCode, "", secretAnswer, 1);
	
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);
	
		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);	
		}	
	}
	
	public void recoverPassword(String email, String accountCode) throws LeapException{
		Logger.log(0, this, "recoverPassword()");
		try {
			if (accountCode == null || accountCode.length() == 0) {
				throw processException(313);
			}
			if (!Validator.isValidAccountCode(accountCode)) {
				throw processException(311);
			}
			LoginServiceImpl loginServiceSync = new LoginServiceImpl();
			loginServiceSync.recoverPassword(email, accountCode, "", 1);	
		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);	
		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception);	
		}	
	}
	
	/**
	 * No try block, so a delegate failure reaches the caller without the level-1 logging or
	 * processException rewrapping used elsewhere.
	 */
	@Override
	public String secretQuestion(String email, String accountCode) throws LeapException{
		Logger.log(0, this, "secretQuestion()");
		if (accountCode == null || accountCode.length() == 0) {
			throw processException(313);
		}
		if (!Validator.isValidAccountCode(accountCode)) {
			throw processException(311);
		}
		LoginServiceImpl loginServiceSync = new LoginServiceImpl();
		return loginServiceSync.secretQuestion(email, accountCode, "", 1);
	}
	
	@Override
	public boolean existProfile(String email, String accountCode) throws LeapException{
		Logger.log(0, this, "existProfile()");
		if (accountCode == null || accountCode.length() == 0) {
			throw processException(313);
		}
		if (!Validator.isValidAccountCode(accountCode)) {
			throw processException(311);
		}
		// Builds a new ProfileServiceImpl just for this single query.
		ProfileServiceImpl profileServiceSync = new ProfileServiceImpl();
		return profileServiceSync.existProfile(email, accountCode, "", 1);
	}

	/**
	 * Performs no login or input check before delegating.
	 */
	public void logout() throws LeapException {		
		Logger.log(0, this, "logout()");
		try {
			LoginServiceImpl loginServiceSync = new LoginServiceImpl();
			loginServiceSync.logout();

		} catch(LeapException le) {				
			Logger.log(1, this, le.toString());			
			throw processException(le);

		} catch(Exception e) {
			LeapException exception = processException(0);						
			exception.exception = e;
			Logger.log(1, this, exception.toString());
			throw processException(exception); 
		}
	}
}
