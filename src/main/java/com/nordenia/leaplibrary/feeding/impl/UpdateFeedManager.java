/*
 * Runs one synchronization pass per call for a single feed, and the lock on synchronize makes
 * passes for all feeds run one at a time. A pass reads the feed and its status row, sends the
 * stored sequence number to Feeding.synchronizeFeed and branches on the feed type: table entries
 * are applied through TableFeedDAO as they are read, and other entries are handed to
 * DkDownloadManager's queue. The event set through setEvent applies to every later pass until it
 * is changed. notifyFeedEntry is how processed asset entries reach the lite-content listeners.
 */
package com.nordenia.leaplibrary.feeding.impl;

import com.nordenia.leaplibrary.commons.error.LeapException;
import com.nordenia.leaplibrary.feeding.api.vo.FeedEntryVO;
import com.nordenia.leaplibrary.feeding.api.vo.TableContentVO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.dao.StatusFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.SubscribedFeedDAOImpl;
import com.nordenia.leaplibrary.feeding.impl.dao.TableFeedDAO;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetContent;
import com.nordenia.leaplibrary.feeding.impl.entities.Feed;
import com.nordenia.leaplibrary.feeding.impl.entities.FeedEntry;
import com.nordenia.leaplibrary.feeding.impl.entities.HeaderList;
import com.nordenia.leaplibrary.feeding.impl.entities.StatusFeed;
import com.nordenia.leaplibrary.impl.communications.CommunicationHubSync;
import com.nordenia.leaplibrary.log.Logger;
import com.nordenia.leaplibrary.virtualtables.api.vo.FeedEntryVTablesVO;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * Brings one subscribed feed up to date: asks LeapCentral for the entries after the feed's last
 * sequence number, applies table rows at once and queues document assets for download, stores
 * the new sequence number, then tells the listeners. Errors go to the listeners, never to the
 * caller.
 */
public class UpdateFeedManager {
	private static UpdateFeedManager instance;
	/**
	 * Not cleared after a pass, so it stays in effect for every later synchronize call until
	 * setEvent changes it.
	 */
	private String event;

	public static synchronized UpdateFeedManager getInstance() {
		if (instance == null)
			instance = new UpdateFeedManager();
		return instance;
	}

	/** The pass being run; "conciliate" also reconciles the feed's queued files with the disk. */
	public void setEvent(String event) {
		this.event = event;
	}

	/**
	 * The lock on the singleton lets only one feed synchronize at a time, on the caller's thread;
	 * subscribeToFeed and downloadOnDemandFeed call this directly.
	 */
	public synchronized void synchronize(String feedId) {
		FeedServiceSync service = FeedServiceSync.getInstance();
		// Stays null if the feed lookup throws, which sends the error to the lite-content
		// listeners.
		String type = null;
		try {
			Feed feed = new SubscribedFeedDAOImpl().find(feedId, FeedServiceSync.currentSubscriber());
			// A feed that is not recorded for the current subscriber is skipped silently, with no
			// notification.
			if (feed == null)
				return;
			type = feed.type;
			StatusFeedDAO statusDAO = new StatusFeedDAOImpl();
			StatusFeed status = statusDAO.find(feedId);
			// A missing status row starts at "-1", the same value subscribeToFeed stores, but it
			// is saved only if the pass succeeds.
			if (status == null) {
				status = new StatusFeed();
				status.idFeed = feedId;
				status.name = feed.name;
				status.sequenceNumber = "-1";
				status.optimized = feed.optimized;
			}
			// The cast and the getters below throw unless the reply is an object with "Entries"
			// and "SequenceNumber"; the catch blocks turn this into a listener error.
			JSONObject answer = (JSONObject) CommunicationHubSync.getInstance().getProxy().call("Feeding.synchronizeFeed", feedId,
					status.sequenceNumber);
			JSONArray entries = answer.getJSONArray("Entries");
			List<FeedEntryVTablesVO> changes = new ArrayList<FeedEntryVTablesVO>();
			if ("Table".equals(feed.type)) {
				HeaderList headers = new HeaderList();
				JSONArray jh = answer.getJSONArray("Headers");
				// The headers are read once and used for the rows of every entry.
				for (int i = 0; i < jh.length(); i++)
					headers.add(new HeaderList.Header(jh.getJSONObject(i).getString("Name"), jh.getJSONObject(i).getString("Type")));
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					FeedEntryVTablesVO vo = new FeedEntryVTablesVO();
					vo.setIdFeedEntry(entry.optString("IdFeedEntry", null));
					vo.setFeedId(feedId);
					// Rows are written as each entry is read, so if a later entry fails, the
					// earlier rows stay applied while the sequence number is not advanced.
					vo.setTableContent(new TableContentVO(new TableFeedDAO().apply(feedId, headers, entry.getJSONArray("Rows"))));
					changes.add(vo);
				}
			} else {
				for (int i = 0; i < entries.length(); i++) {
					JSONObject entry = entries.getJSONObject(i);
					// A missing Clearances value gives an empty string, while the Asset object is
					// required and getJSONObject throws when it is absent.
					FeedEntry feedEntry = new FeedEntry(entry.optString("IdFeedEntry", null), feedId, entry.optString("Clearances", ""),
							AssetContent.fromJSON(entry.getJSONObject("Asset")));
					DkDownloadManager.getInstance().processQueue(feedEntry, feed.optimized);
				}
			}
			// Saved only after every entry has been handled, so a failure leaves the old number in
			// place and the next pass asks again from it.
			status.sequenceNumber = answer.getString("SequenceNumber");
			statusDAO.save(status);
			// Table listeners are told only after the status is saved, with one call per entry.
			for (FeedEntryVTablesVO vo : changes)
				service.notifyTableChange(vo, feed.toVO());
			// Reconciliation needs both the current event and the conciliate flag of the status
			// row.
			if ("conciliate".equals(event) && status.conciliate)
				DkDownloadManager.getInstance().conciliateFeed(feedId);
			service.notifyReceiveFeedUpdate(status);
		} catch (LeapException e) {
			Logger.log(1, this, e.toString());
			service.notifySynchronizationError(type, e);
		} catch (Exception e) {
			Logger.log(1, this, e.toString());
			// Other exceptions, JSON errors included, are wrapped in a LeapException with code 0
			// and the module name.
			service.notifySynchronizationError(type, new LeapException(0, "LeapFeedingModule", e));
		}
	}

	/** An asset entry was processed (downloaded, deleted or its metadata changed). */
	public void notifyFeedEntry(FeedEntry feedEntry) {
		FeedEntryVO vo = feedEntry.toVO();
		FeedServiceSync.getInstance().notifyEntry(vo);
	}
}
