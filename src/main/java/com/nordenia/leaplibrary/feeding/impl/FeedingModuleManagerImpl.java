/*
 * Starts the feeding module once per process and answers the library's module queries, most of
 * them with fixed values. start creates the three feeding tables, stores the auto-accept setting
 * in the "Session" preferences and hands the worker settings to a daemon thread, which waits for
 * the library to initialize before calling DkDownloadManager.create. registerModule records which
 * of the lite-content and virtual-tables modules use feeding. The Login event and notifyDK are
 * passed on to the worker only when one is returned.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;

import com.nordenia.leaplibrary.api.Module;
import com.nordenia.leaplibrary.api.delegates.ModuleManagerDelegate;
import com.nordenia.leaplibrary.commons.utils.StringUtil;
import com.nordenia.leaplibrary.feeding.api.FeedingModuleManager;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetVisibilityDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.jsonrpc.api.JSONRPCClient;
import com.nordenia.leaplibrary.log.Logger;

import java.util.Hashtable;
import java.util.Vector;

/**
 * The feeding module, shared by the lite-content and virtual-tables modules: its first startup
 * creates the feeding tables and starts the DkDownloadManager worker that keeps the subscribed
 * feeds synchronized. Properties read: priorityfeeds (comma-separated feed names, "*TABLE*",
 * "*ASSET*"), urlwebsocket, autoacceptoondemand.
 */
public class FeedingModuleManagerImpl implements FeedingModuleManager {
	/**
	 * The type numbers registerModule accepts; any other number is ignored.
	 */
	public static final int LITE_CONTENT = 1;
	public static final int VIRTUAL_TABLES = 2;

	/**
	 * Set only by registerModule and start, and read by the matching getters.
	 */
	private boolean liteContent;
	private boolean virtualTables;
	private boolean initialized;

	/**
	 * Logs at level 0 with no source object and prefixes the text with "download ".
	 */
	public static void writeDownLog(String text) {
		Logger.log(0, null, "download " + text);
	}

	/**
	 * Runs once per process; later calls do nothing. The download worker is created only once the
	 * library has started, so the listeners of its first pass find the library's services ready.
	 */
	public synchronized void start(Context context, Hashtable<String, String> properties) {
		// Being synchronized, a second caller waits until the first start has finished and then
		// returns here.
		if (initialized)
			return;
		new StatusFeedDAOImpl().createTable();
		new AssetDownloadDAOImpl().createTable();
		new AssetVisibilityDAOImpl().createTable();
		// An absent value, or any value other than "true" in any case, stores "false"; for example
		// "TRUE" gives "true" and null gives "false".
		String autoAccept = properties.get("autoacceptoondemand");
		// commit writes synchronously, so the value is stored before start returns.
		context.getSharedPreferences("Session", Context.MODE_PRIVATE).edit()
				.putString("autoAcceptOnDemand", String.valueOf(Boolean.parseBoolean(autoAccept))).commit();
		String priority = properties.get("priorityfeeds");
		// A null or blank property gives an empty vector, otherwise StringUtil.splitToVector
		// divides it at ','; the locals are final so the thread below can read them.
		final Vector<String> priorityFeeds = priority == null || priority.trim().length() == 0 ? new Vector<String>()
				: StringUtil.splitToVector(priority, ',');
		final String urlWebSocket = properties.get("urlwebsocket");
		Thread starter = new Thread("feeding start") {
			@Override
			public void run() {
				try {
					// Polls every 100 ms with no time limit; an interrupt ends the thread without
					// creating the worker, and the exception is only logged.
					while (!MobileLibraryFactory.getInstance().isInitialized())
						Thread.sleep(100);
					DkDownloadManager.create(urlWebSocket, priorityFeeds);
				} catch (InterruptedException e) {
					Logger.log(e);
				}
			}
		};
		// The thread is a daemon, so a library that never initializes does not keep the process
		// alive.
		starter.setDaemon(true);
		starter.start();
		// Set before the starter thread has run, so a true isInitialized does not mean the worker
		// exists yet.
		initialized = true;
	}

	@Override
	public void startup(Context context, Hashtable<String, String> properties, JSONRPCClient jsonRPCClient, ModuleManagerDelegate delegate) {
		start(context, properties);
		// Success is reported as soon as start returns, which can be before the worker is created.
		delegate.startupSuccessful(this);
	}

	@Override
	public void shutdown(ModuleManagerDelegate delegate) {
		try {
			// A delegate exception is logged at level 1 and not rethrown.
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

	/** A login stops the current download pass so the next one serves the new subscriber. */
	@Override
	public void handleEvent(String eventId, Object eventParam) {
		// The event id is compared case-sensitively, and the event is dropped when no worker is
		// returned.
		if ("Login".equals(eventId) && DkDownloadManager.getInstance() != null)
			DkDownloadManager.getInstance().notifyLogin();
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

	@Override
	public boolean isVirtualTables() {
		return virtualTables;
	}

	@Override
	public boolean isRealTimeFeeds() {
		return false;
	}

	@Override
	public boolean ignoreNochecksumDowns() {
		return false;
	}

	@Override
	public String getFeedsBatchSize() {
		return "50";
	}

	@Override
	public String getFeedsDefaultBatchSize() {
		return "50";
	}

	@Override
	public void notifyDK() {
		DkDownloadManager manager = DkDownloadManager.getInstance();
		// The call is dropped when no manager is returned.
		if (manager != null)
			manager.notifyDK();
	}

	@Override
	public boolean isLiteContetManagement() {
		return liteContent;
	}

	@Override
	public boolean isInitialized() {
		return initialized;
	}

	@Override
	public String getSleepTimeForSizeNotifications() {
		return "1000";
	}

	@Override
	public void registerModule(int type) {
		// The flags only accumulate, so registering both types sets both, and nothing here clears
		// them.
		if (type == LITE_CONTENT)
			liteContent = true;
		else if (type == VIRTUAL_TABLES)
			virtualTables = true;
	}

	@Override
	public FeedServiceSync getFeedService() {
		return FeedServiceSync.getInstance();
	}

	@Override
	public Context getContext() {
		return MobileLibraryFactory.getInstance().getContext();
	}

	@Override
	public boolean persistVt() {
		return true;
	}
}
