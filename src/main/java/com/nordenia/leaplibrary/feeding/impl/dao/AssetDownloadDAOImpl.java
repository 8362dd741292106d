/*
 * Keeps the download queue in the SQLite table feedassetdownload and reads it back as
 * AssetDownload objects. Every read goes through the private query method, which selects the fixed
 * COLUMNS list and maps each cursor row by column position. next builds on query: it adds the
 * downloadable filter and checkIn order, then picks the first row the current network allows. Each
 * database access passes FeedDB.DOWNLOAD to FeedDB.db, which creates the table if it is missing,
 * so no call to createTable is needed first. SQLite runtime errors are wrapped in
 * DataAccessException.
 */
package com.nordenia.leaplibrary.feeding.impl.dao;

import android.app.DownloadManager;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import com.nordenia.leaplibrary.commons.device.DeviceConnection;
import com.nordenia.leaplibrary.feeding.impl.entities.AssetDownload;
import com.nordenia.leaplibrary.impl.MobileLibraryFactory;

import java.util.ArrayList;

/**
 * Table "feedassetdownload", the download queue. A pending row is downloadable and, when marked
 * Wi-Fi only, waits for Wi-Fi; the oldest check-in comes first.
 */
public class AssetDownloadDAOImpl implements AssetDownloadDAO {
	/**
	 * The order here fixes the indexes that query reads, from 0 (feedId) to 14 (downloable);
	 * inserting a column in the middle shifts every getter index below it.
	 */
	private static final String COLUMNS = "feedId, assetId, subscriberId, url, checksum, size, clearances, feedEntry, checkIn, failedCount, downloadManagerId, onDemand, onlyWifi, optimized, downloable";

	/**
	 * Only runs the idempotent CREATE TABLE IF NOT EXISTS, which every other method in this class
	 * also runs on its own.
	 */
	public void createTable() {
		FeedDB.db(FeedDB.DOWNLOAD);
	}

	@Override
	public AssetDownload getAssetDownload(String feedId, String assetId, String subscriberId) throws DataAccessException {
		// The three values form the table's primary key, so the list has at most one row; the
		// result is null when there is none.
		ArrayList<AssetDownload> list = query("feedId=? AND assetId=? AND subscriberId=?", new String[] { feedId, assetId, subscriberId });
		return list.isEmpty() ? null : list.get(0);
	}

	@Override
	public boolean isEmpty() throws DataAccessException {
		// A null where and null args produce a SELECT with no WHERE clause, so this is true only
		// when no row exists for any subscriber.
		return query(null, null).isEmpty();
	}

	@Override
	public void save(AssetDownload d) throws DataAccessException {
		try {
			ContentValues v = new ContentValues();
			v.put("feedId", d.feedId);
			v.put("assetId", d.assetId);
			v.put("subscriberId", d.subscriberId);
			v.put("url", d.url);
			v.put("checksum", d.checksum);
			v.put("size", d.size);
			v.put("clearances", d.clearances);
			v.put("feedEntry", d.feedEntry);
			v.put("checkIn", d.checkIn);
			v.put("failedCount", d.failedCount);
			v.put("downloadManagerId", d.downloadManagerId);
			v.put("onDemand", d.onDemand);
			v.put("onlyWifi", d.onlyWifi);
			// Booleans are stored as 1 or 0, matching the "!= 0" reads in query and the "=1"
			// filters in next and getPendingFailedDownload.
			v.put("optimized", d.optimized ? 1 : 0);
			v.put("downloable", d.downloable ? 1 : 0);
			// CONFLICT_REPLACE on the primary key (feedId, assetId, subscriberId) makes saving an
			// existing row overwrite all of its columns, for example after a new failedCount or
			// downloadManagerId.
			FeedDB.db(FeedDB.DOWNLOAD).insertWithOnConflict("feedassetdownload", null, v, SQLiteDatabase.CONFLICT_REPLACE);
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public void finishDownload(AssetDownload d) throws DataAccessException {
		try {
			// Deletes by the full primary key; when no row matches, nothing is removed and no
			// error is raised.
			FeedDB.db(FeedDB.DOWNLOAD).delete("feedassetdownload", "feedId=? AND assetId=? AND subscriberId=?",
					new String[] { d.feedId, d.assetId, d.subscriberId });
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}

	@Override
	public ArrayList<AssetDownload> getFeedPendingDownload(String feedId) throws DataAccessException {
		// Returns every row of the feed, for all subscribers, with no downloadable filter and no
		// ordering.
		return query("feedId=?", new String[] { feedId });
	}

	@Override
	public ArrayList<AssetDownload> getPendingFailedDownload(String subscriberId) throws DataAccessException {
		return query("subscriberId=? AND downloable=1 AND failedCount>0", new String[] { subscriberId });
	}

	public AssetDownload getNextPendingDownload(String subscriberId) throws DataAccessException {
		return next("subscriberId=?", new String[] { subscriberId });
	}

	public AssetDownload getNextPendingDownload(String subscriberId, String feedId) throws DataAccessException {
		return next("subscriberId=? AND feedId=?", new String[] { subscriberId, feedId });
	}

	public AssetDownload getNextPendingDownloadOptimized(String subscriberId) throws DataAccessException {
		return next("subscriberId=? AND optimized=1", new String[] { subscriberId });
	}

	public AssetDownload getNextPendingDownloadOptimized(String subscriberId, String feedId) throws DataAccessException {
		return next("subscriberId=? AND optimized=1 AND feedId=?", new String[] { subscriberId, feedId });
	}

	/** The oldest downloadable row; Wi-Fi is looked at only for a Wi-Fi-only row. */
	private AssetDownload next(String where, String[] args) throws DataAccessException {
		// The caller's condition comes before the added text, giving for example "subscriberId=?
		// AND downloable=1 ORDER BY checkIn". Wi-Fi is checked only for Wi-Fi-only rows. So if the
		// oldest row needs Wi-Fi and Wi-Fi is unreachable, a newer row without that flag is
		// returned.
		for (AssetDownload d : query(where + " AND downloable=1 ORDER BY checkIn", args))
			if (d.onlyWifi == 0 || DeviceConnection.networkWifiReachable())
				return d;
		// Reached when no row is downloadable, or when every downloadable row needs Wi-Fi that is
		// unreachable.
		return null;
	}

	/** Rows whose system download finished while nobody was watching it. */
	public ArrayList<AssetDownload> getDownloadedOnBackground(String subscriberId) throws DataAccessException {
		ArrayList<AssetDownload> done = new ArrayList<AssetDownload>();
		Context context = MobileLibraryFactory.getInstance().getContext();
		DownloadManager manager = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
		// A downloadManagerId of 0 means the row was never handed to DownloadManager, so it is not
		// looked up.
		for (AssetDownload d : query("subscriberId=? AND downloadManagerId<>0", new String[] { subscriberId })) {
			Cursor c = manager.query(new DownloadManager.Query().setFilterById(d.downloadManagerId));
			try {
				// Only STATUS_SUCCESSFUL counts. Pending, running or failed downloads are left
				// out, and so are ids DownloadManager returns no cursor or no row for.
				if (c != null && c.moveToFirst()
						&& c.getInt(c.getColumnIndex(DownloadManager.COLUMN_STATUS)) == DownloadManager.STATUS_SUCCESSFUL)
					done.add(d);
			} finally {
				// Each row's cursor is closed in finally, even when reading the status column
				// throws.
				if (c != null)
					c.close();
			}
		}
		return done;
	}

	private ArrayList<AssetDownload> query(String where, String[] args) throws DataAccessException {
		try {
			// args must match the "?" count in where; when where is null, no WHERE clause is
			// added.
			Cursor c = FeedDB.db(FeedDB.DOWNLOAD).rawQuery("SELECT " + COLUMNS + " FROM feedassetdownload" + (where == null ? "" : " WHERE " + where), args);
			ArrayList<AssetDownload> list = new ArrayList<AssetDownload>();
			try {
				// Each row is visited once; an empty result gives an empty list, never null.
				while (c.moveToNext()) {
					AssetDownload d = new AssetDownload();
					d.feedId = c.getString(0);
					d.assetId = c.getString(1);
					d.subscriberId = c.getString(2);
					d.url = c.getString(3);
					d.checksum = c.getString(4);
					d.size = c.getLong(5);
					d.clearances = c.getString(6);
					d.feedEntry = c.getString(7);
					d.checkIn = c.getLong(8);
					d.failedCount = c.getInt(9);
					d.downloadManagerId = c.getLong(10);
					d.onDemand = c.getInt(11);
					d.onlyWifi = c.getInt(12);
					d.optimized = c.getInt(13) != 0;
					d.downloable = c.getInt(14) != 0;
					list.add(d);
				}
			} finally {
				// The cursor is closed even when mapping a row throws; the outer catch then wraps
				// that error.
				c.close();
			}
			return list;
		} catch (RuntimeException e) {
			throw new DataAccessException(e);
		}
	}
}
