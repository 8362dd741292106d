/*
 * Connects document feeds to the module lifecycle. startup registers the lite-content type with
 * the feeding module manager, starts it, then reports success. Events are forwarded to the feeding
 * module; queries return null and no tables are declared. One LiteContentMServiceImpl lives as
 * long as the instance.
 */
package com.nordenia.leaplibrary.litecontent.api;

import android.content.Context;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleManagerImpl;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.litecontent.impl.LiteContentMServiceImpl;

import java.util.Hashtable;
import com.nordenia.leaplibrary.log.Logger;

/** Module of the document feeds ("lite content management"); starts the feeding module. */
@Singleton
public class LiteContentMModuleManager implements Module {
	private final LiteContentMServiceImpl service = new LiteContentMServiceImpl();

	public LiteContentMServiceImpl getLiteContentMService() {
		return service;
	}

	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		// The factory's instance is cast to FeedingModuleManagerImpl to reach registerModule and
		// start; any other implementation would throw ClassCastException here.
		FeedingModuleManagerImpl feeding = (FeedingModuleManagerImpl) FeedingModuleFactory.getInstance();
		feeding.registerModule(FeedingModuleManagerImpl.LITE_CONTENT);
		feeding.start(context, properties);
		// Success is reported once start returns; an exception from the calls above propagates and
		// skips this report.
		delegate.startupSuccessful(this);
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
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
		FeedingModuleFactory.getInstance().handleEvent(eventId, eventParam);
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
