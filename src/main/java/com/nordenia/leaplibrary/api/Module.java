package com.nordenia.leaplibrary.api;

import android.content.Context;

import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;

import java.util.Hashtable;

/**
 * A part of the library that MobileLibraryManager starts, stops and hands events and queries to.
 * Each module reports its startup/shutdown result to the delegate, possibly from inside the call.
 */
public interface Module {
	Module getModule();
	void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate);
	void shutdown(ModuleManagerDelegate delegate);
	Object handleQuery(String name, Object queryParam);
	void handleEvent(String eventId, Object eventParam);
	/** Receives a Hashtable<String,Object> with the shared dependencies ("proxy"). */
	void dependencyInjection(Object dependencies);
	/** SQL run once on the library database to create the module's tables, or null. */
	String[] getDBTableCreate();
	String[] getDBTableUpdate();
}
