/*
 * Module hook for table feeds: startup registers VIRTUAL_TABLES with the feeding module manager,
 * starts that manager with the app context and properties, then reports success, while shutdown
 * only reports success. It answers no queries, handles no events or dependencies, declares no
 * database tables, and gives callers the one VirtualTablesServiceImpl it creates.
 */
package com.nordenia.leaplibrary.virtualtables;

import android.content.Context;

import com.google.inject.Singleton;
import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleFactory;
import com.nordenia.leaplibrary.feeding.impl.FeedingModuleManagerImpl;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.virtualtables.impl.VirtualTablesServiceImpl;

import java.util.Hashtable;
import com.nordenia.leaplibrary.log.Logger;

/** Module of the table feeds ("virtual tables"); starts the feeding module. */
@Singleton
public class VirtualTablesModuleManager implements Module {
	/**
	 * Created with the manager; as a Guice singleton the injector shares one manager and so one
	 * service.
	 */
	private final VirtualTablesServiceImpl service = new VirtualTablesServiceImpl();

	public VirtualTablesServiceImpl getVirtualTablesService() {
		return service;
	}

	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		// The cast requires the factory to return a FeedingModuleManagerImpl; otherwise a
		// ClassCastException is thrown before anything is registered or the delegate is told.
		FeedingModuleManagerImpl feeding = (FeedingModuleManagerImpl) FeedingModuleFactory.getInstance();
		feeding.registerModule(FeedingModuleManagerImpl.VIRTUAL_TABLES);
		feeding.start(context, properties);
		delegate.startupSuccessful(this);
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		try {
			// An exception from the delegate is logged and swallowed, so shutdown does not throw.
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
