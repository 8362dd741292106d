/*
 * Keeps the device's record of the current subscriber's feed subscriptions in line with
 * LeapCentral and sends feeding events out to the registered listeners. Subscribe, cancel and list
 * calls go through the CommunicationHubSync proxy first and then write the result through
 * SubscribedFeedDAOImpl, keyed by the subscriber id read from the "Session" shared preferences on
 * each call. Subscribing to a feed that is not on demand hands it straight to UpdateFeedManager,
 * and for non-table feeds it also wakes the DkDownloadManager worker. The notify methods are
 * called from the synchronization and download code, and they walk copy-on-write listener lists,
 * so a listener can register while a notification is running.
 */
package com.nordenia.leaplibrary.feeding.impl;

import android.content.Context;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.AssetContentVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVO;
import com.nordenia.leaplibrary.feeding.api.vo.FeedVOList;
import com.nordenia.leaplibrary.feeding.impl.dao.AssetDownloadDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.DataAccessException;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.litecontent.api.delegates.LiteContentMListenerDelegate;
import com.nordenia.leaplibrary.litecontent.api.vo.FeedEntryLiteContentMVO;
import com.nordenia.leaplibrary.virtualtables.api.delegates.VirtualTablesListenerDelegate;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The current subscriber's feed subscriptions on LeapCentral, kept on the device, and the
 * notifications of the feeding module to the lite-content (document feeds) and virtual-tables
 * (table feeds) listeners. Type numbers: 1 document feeds, 2 table feeds, anything else all.
 */
public class FeedServiceSync {
	/**
	 * Created lazily by getInstance; the listener lists and the pause flag below live on this one
	 * shared object.
	 */
	private static FeedServiceSync instance;

	/** Whether the user paused the downloads of feed files. */
	public boolean isPausedDownload;

	/**
	 * Copy-on-write lets a listener register from another thread while a notification loop runs;
	 * each loop sees the list as it was when the loop began.
	 */
	final List<LiteContentMListenerDelegate> liteContentListeners = new CopyOnWriteArrayList<LiteContentMListenerDelegate>();
	final List<VirtualTablesListenerDelegate> virtualTablesListeners = new CopyOnWriteArrayList<VirtualTablesListenerDelegate>();

	/**
	 * Synchronized so that two threads calling this for the first time at once do not each create
	 * an instance.
	 */
	public static synchronized FeedServiceSync getInstance() {
		if (instance == null)
			instance = new FeedServiceSync();
		return instance;
	}

	/**
	 * Registering an equal listener again is ignored, so each listener gets every notification
	 * only once.
	 */
	public void registerLiteContentMListener(LiteContentMListenerDelegate listener) {
		if (!liteContentListeners.contains(listener))
			liteContentListeners.add(listener);
	}

	public void registerVirtualTablesListener(VirtualTablesListenerDelegate listener) {
		if (!virtualTablesListeners.contains(listener))
			virtualTablesListeners.add(listener);
	}

	/**
	 * Reads the id afresh on every call, so a new stored "currentSubscriber" value applies to the
	 * next DAO call without any reset.
	 */
	static String currentSubscriber() {
		return MobileLibraryFactory.getInstance().getContext().getSharedPreferences("Session", Context.MODE_PRIVATE)
				.getString("currentSubscriber", "");
	}

	/**
	 * Maps type 1 to "Document" and type 2 to "Table"; any other number gives null, which is
	 * passed on as the type filter of findAll.
	 */
	private static String typeName(int type) {
		return type == 1 ? "Document" : type == 2 ? "Table" : null;
	}

	/**
	 * Subscribes the current subscriber to the feed on LeapCentral, records it and, unless it is an
	 * on-demand feed, synchronizes it at once.
	 */
	public void subscribeToFeed(String feedId, boolean isManaged, int type) throws LeapException {
		// The reply is cast to JSONObject, so LeapCentral must answer with the feed description
		// that save reads; any other shape throws ClassCastException.
		JSONObject json = (JSONObject) CommunicationHubSync.getInstance().getProxy().call("Feeding.subscribeToFeed", feedId);
		Feed feed = save(json, isManaged);
		// A status row is created only when none exists, so resubscribing keeps the stored
		// sequence number; "-1" is the value UpdateFeedManager sends on the first pass.
		if (new StatusFeedDAOImpl().find(feed.idFeed) == null) {
			StatusFeed status = new StatusFeed();
			status.idFeed = feed.idFeed;
			status.name = feed.name;
			status.sequenceNumber = "-1";
			status.optimized = feed.optimized;
			new StatusFeedDAOImpl().save(status);
		}
		// save sets download to !onDemand, so on-demand feeds wait for downloadOnDemandFeed; table
		// feeds queue no files, so only other feed types wake the worker.
		if (feed.download) {
			UpdateFeedManager.getInstance().synchronize(feed.idFeed);
			if (!"Table".equals(feed.type))
				wakeDownloads();
		}
	}

	/**
	 * Lets the download worker fetch newly queued files now instead of after its back-off; done
	 * from another thread, as the worker can be busy with a pass.
	 */
	private static void wakeDownloads() {
		// When no manager is returned the method does nothing, and the queued files stay where
		// they are.
		final DkDownloadManager downloads = DkDownloadManager.getInstance();
		if (downloads == null)
			return;
		Thread wake = new Thread("wake downloads") {
			@Override
			public void run() {
				downloads.resume();
			}
		};
		// The thread is a daemon, so a resume call that is still blocking does not keep the
		// process alive.
		wake.setDaemon(true);
		wake.start();
	}

	/** Records a feed LeapCentral describes as {"IdFeed","Name","Type","OnDemand","OnlyWifi","Optimized"}. */
	private static Feed save(JSONObject json, boolean isManaged) throws LeapException {
		Feed feed = new Feed();
		// Missing keys give null for the strings and false for OnDemand and OnlyWifi, while a
		// missing Optimized defaults to true.
		feed.idFeed = json.optString("IdFeed", null);
		feed.name = json.optString("Name", null);
		feed.type = json.optString("Type", null);
		feed.onDemand = json.optBoolean("OnDemand");
		feed.onlyWifi = json.optBoolean("OnlyWifi");
		feed.optimized = json.optBoolean("Optimized", true);
		feed.isManaged = isManaged;
		// For example, OnDemand true gives download false, and the feed stays that way until
		// downloadOnDemandFeed accepts it.
		feed.download = !feed.onDemand;
		new SubscribedFeedDAOImpl().save(feed, currentSubscriber());
		return feed;
	}

	public void cancelSubscription(String feedId, int type) throws LeapException {
		// LeapCentral is told first; if that call throws, the device record is kept.
		CommunicationHubSync.getInstance().getProxy().call("Feeding.cancelSubscription", feedId);
		new SubscribedFeedDAOImpl().remove(feedId, currentSubscriber());
	}

	/**
	 * The subscriber's feeds as LeapCentral lists them: the device's record is brought in line
	 * first (feeds subscribed elsewhere added, cancelled ones removed).
	 */
	public FeedList retrieveSubscribedFeeds(int type) throws LeapException {
		JSONArray feeds = (JSONArray) CommunicationHubSync.getInstance().getProxy().call("Feeding.retrieveSubscribedFeeds");
		SubscribedFeedDAO dao = new SubscribedFeedDAOImpl();
		// Collects every id LeapCentral lists, so the second loop can find device records that are
		// no longer subscribed.
		List<String> ids = new ArrayList<String>();
		for (int i = 0; i < feeds.length(); i++) {
			JSONObject json = feeds.optJSONObject(i);
			ids.add(json.optString("IdFeed"));
			// Existing records are not overwritten, so local fields such as download and isManaged
			// keep their values.
			if (dao.find(json.optString("IdFeed"), currentSubscriber()) == null)
				save(json, true);
		}
		// Example: LeapCentral lists A and B and the device holds B and C; the first loop saves A,
		// this loop removes C, and B is left as it was.
		for (Feed feed : dao.findAll(currentSubscriber(), null))
			if (!ids.contains(feed.idFeed))
				dao.remove(feed.idFeed, currentSubscriber());
		// The returned list is read back from the device and filtered by the type number.
		return retrieveSubscribedFeedsWithoutCallFlag(type);
	}

	/**
	 * The feeds recorded on the device: "LITE_CONTENT_MANAGEMENT" gives the document feeds,
	 * "VIRTUAL_TABLES" the table feeds.
	 */
	public FeedVOList retrieveSubscribedFeeds(String module) throws LeapException {
		// Any module other than "VIRTUAL_TABLES", null included, is treated as document feeds
		// (type 1).
		FeedList feeds = retrieveSubscribedFeedsWithoutCallFlag("VIRTUAL_TABLES".equals(module) ? 2 : 1);
		FeedVOList list = new FeedVOList();
		for (Feed feed : feeds)
			list.add(feed.toVO());
		return list;
	}

	/** The feeds recorded on the device, without asking LeapCentral. */
	public FeedList retrieveSubscribedFeedsWithoutCallFlag(int type) throws LeapException {
		return new SubscribedFeedDAOImpl().findAll(currentSubscriber(), typeName(type));
	}

	/**
	 * Accepts (or declines) the pending content of an on-demand feed: accepted, its queued files
	 * become downloadable and the feed is synchronized.
	 */
	public void downloadOnDemandFeed(String feedId, boolean accept, String type) throws LeapException {
		SubscribedFeedDAO dao = new SubscribedFeedDAOImpl();
		Feed feed = dao.find(feedId, currentSubscriber());
		// An unknown feed id is ignored without an error.
		if (feed == null)
			return;
		// Declining stores download false, so AssetDAOImpl.isDownloable refuses the feed's
		// on-demand assets; accepting lets them through.
		feed.download = accept;
		dao.save(feed, currentSubscriber());
		if (accept) {
			AssetDownloadDAOImpl downloads = new AssetDownloadDAOImpl();
			// Files already queued as pending for this feed are made downloadable before the
			// synchronization queues any newer entries.
			for (AssetDownload d : downloads.getFeedPendingDownload(feedId)) {
				d.downloable = true;
				downloads.save(d);
			}
			UpdateFeedManager.getInstance().synchronize(feedId);
			wakeDownloads();
		}
	}

	public void pauseDownloads() throws DataAccessException {
		// The field mirrors the pause state handed to the manager, for callers that read
		// isPausedDownload.
		isPausedDownload = true;
		DkDownloadManager.getInstance().setPauseAllDownload(true);
	}

	public void resumeDownloads() throws DataAccessException {
		isPausedDownload = false;
		DkDownloadManager.getInstance().setPauseAllDownload(false);
	}

	// Notifications

	/** Listeners of both kinds, each once. */
	private List<Object> allListeners() {
		// Starts from the lite-content listeners, so an object registered in both lists appears
		// once and is treated as a lite-content listener in notifyReceiveFeedUpdate.
		List<Object> all = new ArrayList<Object>(liteContentListeners);
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			if (!all.contains(l))
				all.add(l);
		return all;
	}

	private static FeedEntryLiteContentMVO liteContentEntry(FeedEntryVO entry) {
		// Copies the three fields into the lite-content type and builds a new object on each call.
		FeedEntryLiteContentMVO vo = new FeedEntryLiteContentMVO();
		vo.setIdFeedEntry(entry.getIdFeedEntry());
		vo.setFeedId(entry.getFeedId());
		vo.setAssetContent(entry.getAssetContent());
		return vo;
	}

	/**
	 * Each synchronization event goes to the lite-content listeners first and then to the
	 * virtual-tables listeners.
	 */
	public void feedingSynchronizationStartedNotification(int size, int toReconcile) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidFeedingSynchronizationStart(size, toReconcile);
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesDidFeedingSynchronizationStart(size, toReconcile);
	}

	public void feedingFeedsAvailableForSyncNotification(int activeFeeds) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMFeedingFeedsAvailableForSync(activeFeeds);
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesFeedingFeedsAvailableForSync(activeFeeds);
	}

	public void feedingFeedSyncStartedNotification(String feedId, boolean result) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidFeedingFeedSyncStart(feedId, result);
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesDidFeedingFeedSyncStart(feedId, result);
	}

	public void feedingFeedSyncFinishedNotification(String feedId, boolean result, LeapException exception) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidFeedingFeedSyncFinish(feedId, result, exception);
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesDidFeedingFeedSyncFinish(feedId, result, exception);
	}

	public void feedingSynchronizationFinishedNotification() {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidFeedingSynchronizationFinish();
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesDidFeedingSynchronizationFinish();
	}

	/**
	 * Only lite-content listeners receive the pending count.
	 */
	public void feedingSynchronizationFinishedWithPendingNotification(int pending) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.feedingSynchronizationFinishedWithPendingNotification(pending);
	}

	public void notifyReceiveOnDemandContent(Feed feed) {
		// A feed whose type is not exactly "Table", null included, is reported to the lite-content
		// listeners.
		if ("Table".equals(feed.type)) {
			for (VirtualTablesListenerDelegate l : virtualTablesListeners)
				l.virtualTablesDidReceiveOnDemandContent(feed.toVO());
		} else {
			for (LiteContentMListenerDelegate l : liteContentListeners)
				l.liteContentMDidReceiveOnDemandContent(feed.toVO());
		}
	}

	public void notifyConciliation(FeedEntryVO entry, FeedVO feedVO) {
		// feedVO is not passed on, and the entry is converted again for each listener.
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.notifyConciliationDetected(liteContentEntry(entry));
	}

	/** True when any listener wants the missing file downloaded again. */
	public boolean confirmConciliationDownload(AssetContentVO asset, FeedVO feedVO) {
		// Every listener is asked even after one has confirmed, because |= does not short-circuit;
		// with no listeners the result is false.
		boolean confirmed = false;
		for (LiteContentMListenerDelegate l : liteContentListeners)
			confirmed |= l.confirmConciliationDownload(asset, feedVO);
		return confirmed;
	}

	public void notifyCancelDownload(AssetContentVO asset, FeedVO feedVO) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidCancelDownload(asset, feedVO);
	}

	public void notifyProgress(float progress, int speed, AssetContentVO asset, FeedVO feedVO) {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidReceiveDownloadProgress(progress, speed, asset, feedVO);
	}

	public void notifyDownloadError(LeapException exception, FeedEntryVO entry, FeedVO feedVO) {
		// entry must not be null, and only its asset content reaches the listeners.
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidDetectDownloadError(exception, entry.getAssetContent(), feedVO);
	}

	public void notifyReconcileStarted() {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.notifyReconcileStarted();
	}

	public void notifyReconcileFinished() {
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.notifyReconcileFinished();
	}

	void notifyEntry(FeedEntryVO entry) {
		// One value object is built and shared by all listeners, unlike notifyConciliation.
		FeedEntryLiteContentMVO vo = liteContentEntry(entry);
		for (LiteContentMListenerDelegate l : liteContentListeners)
			l.liteContentMDidReceiveChange(vo);
	}

	void notifyTableChange(FeedEntryVTablesVO entry, FeedVO feedVO) {
		for (VirtualTablesListenerDelegate l : virtualTablesListeners)
			l.virtualTablesDidReceiveChange(entry, feedVO);
	}

	void notifyReceiveFeedUpdate(StatusFeed status) {
		// Iterates the combined list from allListeners, so an object registered in both lists is
		// called only once.
		for (Object l : allListeners()) {
			if (l instanceof LiteContentMListenerDelegate)
				((LiteContentMListenerDelegate) l).notifyReceiveFeedUpdate(status);
			else
				((VirtualTablesListenerDelegate) l).notifyReceiveFeedUpdate(status);
		}
	}

	void notifySynchronizationError(String type, LeapException exception) {
		// type is null when UpdateFeedManager failed before reading the feed, so such errors reach
		// the lite-content listeners.
		if ("Table".equals(type)) {
			for (VirtualTablesListenerDelegate l : virtualTablesListeners)
				l.virtualTablesDidDetectedFeedSynchronizationError(exception);
		} else {
			for (LiteContentMListenerDelegate l : liteContentListeners)
				l.liteContentMDidDetectedFeedSynchronizationError(exception);
		}
	}
}
