/*
 * Owns one MessagingServiceImpl and one UserMessageServiceImpl for its lifetime and does nothing
 * at startup beyond reporting success. The user-message service is handed out only while the
 * profile service reports a logged-in subscriber; the messaging service has no such check. Events
 * and dependencies are ignored, queries answer null and no tables are declared.
 */
package com.nordenia.leaplibrary.messaging.api;

import android.content.Context;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.impl.LocalizedStringBase;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.ServiceBase;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.messaging.impl.MessagingServiceImpl;
import com.nordenia.leaplibrary.messaging.impl.UserMessageServiceImpl;

import java.util.Hashtable;
import com.nordenia.leaplibrary.log.Logger;

/** Module of the subscriber's messages to and from LeapCentral. */
@Singleton
public class MessagingModuleManager implements Module {
	private final MessagingServiceImpl messagingService = new MessagingServiceImpl();
	private final UserMessageServiceImpl userMessageService = new UserMessageServiceImpl();

	public MessagingServiceImpl getMessagingService() {
		return messagingService;
	}

	/** Needs a logged-in subscriber (314). */
	public UserMessageServiceImpl getUserMessageService() throws LeapException {
		// The login check runs on every call, so once the subscriber logs out the next request
		// fails, even though the same instance is kept.
		if (!MobileLibraryFactory.getInstance().getProfileService().isLogged())
			throw new ServiceBase(LocalizedStringBase.getInstance()).processException(314);
		return userMessageService;
	}

	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		delegate.startupSuccessful(this);
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		try {
			// An exception thrown by the delegate while it acknowledges shutdown is logged at
			// level 1 instead of propagating.
			delegate.shutdownSuccessful(this);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
		}
	}

	@Override
	public Module getModule() {
		return this;
	}

	@Override
	public Object handleQuery(String name, Object queryParam) {
		return null;
	}

	@Override
	public void handleEvent(String eventId, Object eventParam) {
	}

	@Override
	public void dependencyInjection(Object dependencies) {
	}

	@Override
	public String[] getDBTableCreate() {
		return null;
	}

	@Override
	public String[] getDBTableUpdate() {
		return null;
	}
}
