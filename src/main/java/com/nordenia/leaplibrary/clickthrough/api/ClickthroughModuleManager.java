/*
 * Implements Module with no behaviour of its own. startup and shutdown report success at once,
 * from inside the call, and queries answer null. Events and injected dependencies are ignored, and
 * the module creates no database tables.
 */
package com.nordenia.leaplibrary.clickthrough.api;

import android.content.Context;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;
import com.nordenia.leaplibrary.log.Logger;

/** Module slot for usage (click-through) reports; the app only registers it. */
@Singleton
public class ClickthroughModuleManager implements Module {

	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		// The context, properties and client are unused, and success is reported before startup
		// returns.
		delegate.startupSuccessful(this);
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		// An exception thrown by the delegate is logged at level 1 and not passed to the caller.
		try {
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
