/*
 * Declares the library entry point. Modules are added with registerModule, and startup and
 * shutdown report their outcome to a MobileLibraryManagerDelegate rather than returning it. The
 * service getters hand out the account, profile, utility and slot services and fail with a
 * LeapException. executeEvent and executeQuery take the same id-plus-parameter shape as
 * Module.handleEvent and handleQuery.
 */
package com.nordenia.leaplibrary.api;

import android.app.Activity;
import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.MobileLibraryManagerDelegate;
import com.nordenia.leaplibrary.api.delegates.PoisonPillDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.MobileLibraryManagerImpl;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/** Entry point of the library: startup/shutdown, its services and the registered modules. */
public interface MobileLibraryManager {
	void registerModule(Module module);
	/**
	 * The outcome reaches the delegate's startupSuccessful, startupFailed or
	 * startupDetectedNonCriticalError instead of a return value. jsonRPCMock has the JSONRPCClient
	 * type that each Module.startup receives, and properties is a string-to-string table.
	 */
	void startup(Context applicationContext, Hashtable<String, String> properties, JSONRPCClient jsonRPCMock, MobileLibraryManagerDelegate delegate);
	void shutdown(MobileLibraryManagerDelegate delegate);
	AccountHandlingService getAccountHandlingService() throws LeapException;
	ProfileService getProfileService() throws LeapException;
	AppSpecificAnonymousService getAppSpecificAnonymousService() throws LeapException;
	AppSpecificNamedService getAppSpecifNamedService() throws LeapException;
	AccountAnonymousService getAccountAnonymousService() throws LeapException;
	AccountNamedService getAccountNamedService() throws LeapException;
	SystemWideAnonymousService getSystemWideAnonymousService() throws LeapException;
	SystemWideNamedService getSystemWideNamedService() throws LeapException;
	UtilityService getUtilityService() throws LeapException;
	void executeEvent(String eventId, Object eventParam);
	Object executeQuery(String queryId, Object queryParam);
	String getApplicationCode();
	String getUrlLeapCentral();
	Integer getApplicationVersion();
	Context getContext();
	void setContext(Context context);
	void registerPoisonPill(PoisonPillDelegate poisonPillDelegate);
	boolean isInitialized();
	String getLanguage();
	boolean isConciliationMode();
	void setInConciliationMode(boolean inConciliationMode);
	long getSessionTime();
	void trackActivityStart(Activity activity);
	void trackActivityStop(Activity activity);
	void setTimeoutListener(MobileLibraryManagerImpl.TimeOutListener timeoutListener);
}
